/*
 * Shows a title-less dialog with a Facebook login option and a close icon, and passes only the
 * Facebook choice to a registered callback as TYPE_LOGIN_FACEBOOK. createDialog has to be called
 * before show, which uses the dialog without a null check.
 */
package vn.fentavio.okara.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import vn.fentavio.okara.R;

public class DialogChoseLoginType implements View.OnClickListener {
    Context mContext;
    Dialog dialog;

    DialogChoseLoginTypeCallBack dialogChoseLoginTypeCallBack;

    /**
     * The only type code this dialog ever sends to its callback.
     */
    public static final int TYPE_LOGIN_FACEBOOK = 1;


    public void createDialog(Context context) {
        mContext = context;

        dialog = new Dialog(context, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_chose_login_type);

        dialog.findViewById(R.id.imv_close_dialog).setOnClickListener(this);
        dialog.findViewById(R.id.ll_btn_fb).setOnClickListener(this);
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
            // The close icon only dismisses and makes no callback, so the caller is not told when
            // the user backs out.
            case R.id.imv_close_dialog:
                dismiss();
                break;

            case R.id.ll_btn_fb:
                dismiss();
                if (dialogChoseLoginTypeCallBack != null) {
                    dialogChoseLoginTypeCallBack.onSelectedLoginType(TYPE_LOGIN_FACEBOOK);
                }
                break;
        }
    }

    public void setDialogChoseLoginTypeCallBack(DialogChoseLoginTypeCallBack dialogChoseLoginTypeCallBack) {
        this.dialogChoseLoginTypeCallBack = dialogChoseLoginTypeCallBack;
    }

    public interface DialogChoseLoginTypeCallBack {
        void onSelectedLoginType(int type);
    }
}
