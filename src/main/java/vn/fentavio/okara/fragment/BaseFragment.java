package vn.fentavio.okara.fragment;

import androidx.fragment.app.Fragment;

import vn.fentavio.okara.main.BaseActivity;

/**
 * Base of the app's fragments: the loading dialog of the hosting screen.
 */
public class BaseFragment extends Fragment {

	public void showLoading() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showLoading();
		}
	}

	public void hideLoading() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).hideLoading();
		}
	}
}
