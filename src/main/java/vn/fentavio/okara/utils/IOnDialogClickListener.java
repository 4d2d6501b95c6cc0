/*
 * These are the callbacks AlertDialogUtils invokes for positive and negative button presses.
 */
package vn.fentavio.okara.utils;

public interface IOnDialogClickListener {

	void onClickOk();

	void onClickCancel();
}
