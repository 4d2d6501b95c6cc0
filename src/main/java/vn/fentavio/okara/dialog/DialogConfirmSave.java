/*
 * Asks whether to save as private or public in a title-less dialog, sending each button to its own
 * callback method, while a close icon just closes it. createDialog builds the dialog and wires all
 * three views to this listener, so it must be called before show.
 */
package vn.fentavio.okara.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import vn.fentavio.okara.R;

public class DialogConfirmSave implements View.OnClickListener {
    Context mContext;
    Dialog dialog;

    DialogConfirmSaveCallBack dialogConfirmSaveCallBack;

    public void createDialog(Context context) {
        mContext = context;

        dialog = new Dialog(context, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_confirm_save);

        dialog.findViewById(R.id.imv_close_dialog).setOnClickListener(this);
        dialog.findViewById(R.id.rl_btn_popup_private).setOnClickListener(this);
        dialog.findViewById(R.id.rl_btn_popup_public).setOnClickListener(this);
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
        switch (v.getId()) {
            // Closing by the icon reports neither choice, so the caller cannot tell it apart from
            // a dialog that is still unanswered.
            case R.id.imv_close_dialog:
                dismiss();
                break;

            case R.id.rl_btn_popup_private:
                // Here the callback runs while the dialog is still showing and the dismissal comes
                // after; if the callback throws, the dismiss is never reached and the dialog stays
                // open.
                if (dialogConfirmSaveCallBack != null) {
                    dialogConfirmSaveCallBack.onPrivate();
                }
                dismiss();
                break;

            case R.id.rl_btn_popup_public:
                if (dialogConfirmSaveCallBack != null) {
                    dialogConfirmSaveCallBack.onPublic();
                }
                dismiss();
                break;
        }
    }

    public void setDialogConfirmSaveCallBack(DialogConfirmSaveCallBack dialogConfirmSaveCallBack) {
        this.dialogConfirmSaveCallBack = dialogConfirmSaveCallBack;
    }

    public interface DialogConfirmSaveCallBack {
        void onPrivate();

        void onPublic();
    }
}
