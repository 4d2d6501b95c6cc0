/*
 * Error dialog whose message travels in the fragment arguments under "message", so it survives
 * recreation. Create it through newInstance, because onCreateDialog reads those arguments.
 */
package vn.fentavio.okara.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog with an error message and an OK button.
 */
public class ErrorDialogFragment extends DialogFragment {

	public static ErrorDialogFragment newInstance(String message) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		// The fragment manager restores arguments after rotation, which it does not do for a plain
		// field.
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("message"))
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
