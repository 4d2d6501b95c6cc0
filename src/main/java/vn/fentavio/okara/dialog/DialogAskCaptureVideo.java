/*
 * Builds a title-less dialog on a transparent window with two buttons, and reports which one was
 * tapped as an int code (TYPE_RECORD_AUDIO or TYPE_RECORD_VIDEO) through one registered callback.
 * createDialog must run before show, because show uses the dialog without a null check; dismiss
 * tolerates a dialog that was never built. The object itself is the click listener for both
 * buttons.
 */
package vn.fentavio.okara.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import vn.fentavio.okara.R;

public class DialogAskCaptureVideo implements View.OnClickListener {
    Context mContext;
    Dialog dialog;

    private DialogAskCaptureVideoCallback dialogAskCaptureVideoCallback;

    public static final int TYPE_RECORD_AUDIO = 1;
    public static final int TYPE_RECORD_VIDEO = 2;


    public void createDialog(Context context) {
        mContext = context;

        dialog = new Dialog(context, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A colour value of 0 is fully transparent, so only the layout's own drawing shows around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_ask_capture_video);

        dialog.findViewById(R.id.rl_btn_popup_record_audio).setOnClickListener(this);
        dialog.findViewById(R.id.rl_btn_popup_record_video).setOnClickListener(this);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the callback runs, so a tap on either button always ends it;
        // with no callback set, the tap just closes the dialog and reports nothing.
        dismiss();
        switch (v.getId()) {
            case R.id.rl_btn_popup_record_audio:
                if (dialogAskCaptureVideoCallback != null) {
                    dialogAskCaptureVideoCallback.onSelected(TYPE_RECORD_AUDIO);
                }
                break;

            case R.id.rl_btn_popup_record_video:
                if (dialogAskCaptureVideoCallback != null) {
                    dialogAskCaptureVideoCallback.onSelected(TYPE_RECORD_VIDEO);
                }
                break;
        }
    }

    public void setDialogAskCaptureVideoCallback(DialogAskCaptureVideoCallback dialogAskCaptureVideoCallback) {
        this.dialogAskCaptureVideoCallback = dialogAskCaptureVideoCallback;
    }

    public interface DialogAskCaptureVideoCallback {
        void onSelected(int type);
    }
}
