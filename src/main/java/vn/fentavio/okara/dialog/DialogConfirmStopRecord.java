/*
 * Asks whether to stop or continue a recording and turns each way of closing into one of two
 * callback methods. The two buttons call their method directly. Any other dismissal goes through
 * the dismiss listener set in createDialog, which reports continue. Because the buttons also
 * dismiss the dialog, they must detach that listener first.
 */
package vn.fentavio.okara.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import vn.fentavio.okara.R;

public class DialogConfirmStopRecord implements View.OnClickListener {
    Context mContext;
    Dialog dialog;

    DialogConfirmStopRecordCallBack dialogConfirmStopRecordCallBack;

    public void createDialog(Context context) {
        mContext = context;

        dialog = new Dialog(context, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_confirm_stop_record);

        dialog.findViewById(R.id.imv_close_dialog).setOnClickListener(this);
        dialog.findViewById(R.id.rl_btn_popup_continue).setOnClickListener(this);
        dialog.findViewById(R.id.rl_btn_popup_stop).setOnClickListener(this);

        // Fires on dismissal by the close icon and the back key: closing without a choice is
        // reported as continue. The continue and stop buttons clear it first, as they report their
        // own choice.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialogConfirmStopRecordCallBack != null) {
                    dialogConfirmStopRecordCallBack.onContinueRecord();
                }
            }
        });
    }

    /**
     * Requires createDialog to have run; the dismiss listener is only attached there.
     */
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
            case R.id.imv_close_dialog:
                dismiss();
                break;

            case R.id.rl_btn_popup_continue:
                // Without removing the dismiss listener, the dismiss below would fire it, and a
                // tap on continue would report onContinueRecord twice.
                dialog.setOnDismissListener(null);
                if (dialogConfirmStopRecordCallBack != null) {
                    dialogConfirmStopRecordCallBack.onContinueRecord();
                }
                dismiss();
                break;

            case R.id.rl_btn_popup_stop:
                // Clearing the listener matters most here: otherwise dismissing would send
                // onContinueRecord right after onStopRecord, and the caller would see a stop
                // followed by a continue.
                dialog.setOnDismissListener(null);
                if (dialogConfirmStopRecordCallBack != null) {
                    dialogConfirmStopRecordCallBack.onStopRecord();
                }
                dismiss();
                break;
        }
    }

    public void setDialogConfirmStopRecordCallBack(DialogConfirmStopRecordCallBack dialogConfirmStopRecordCallBack) {
        this.dialogConfirmStopRecordCallBack = dialogConfirmStopRecordCallBack;
    }

    public interface DialogConfirmStopRecordCallBack {
        void onContinueRecord();

        void onStopRecord();
    }
}
