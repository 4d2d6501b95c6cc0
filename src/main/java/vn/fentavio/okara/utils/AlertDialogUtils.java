/*
 * Builds and shows modal dialogs from a Context and reports button presses through an
 * IOnDialogClickListener, skipping the callback whenever the listener is null. The first variant
 * inflates the fragment_dialog_alert layout with a single close button. The others go through
 * AlertDialog.Builder with a centered custom TextView title, a positive button mapped to
 * onClickOk, and an optional negative button mapped to onClickCancel. Every method shows its
 * dialog before returning and returns nothing, so the caller learns the outcome only through the
 * listener.
 */
package vn.fentavio.okara.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import vn.fentavio.okara.R;

public class AlertDialogUtils {
	/**
	 * Back press can dismiss this dialog because it is cancelable, but no cancel listener is set,
	 * so that path reaches neither callback; only the close button notifies the listener.
	 */
	public static void showInfoDialog(Context mContext, String mMsg,
			final IOnDialogClickListener mIOnDialogClickListener) {
		final Dialog dialog = new Dialog(mContext,
				android.R.style.Theme_Dialog);
		// The title feature has to be requested before setContentView, because Android rejects
		// window feature requests once content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.fragment_dialog_alert);
		Button btnClose = (Button) dialog
				.findViewById(R.id.btn_alert_dialog_close);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener runs before dismiss, so onClickOk executes while the dialog is
				// still on screen.
				if (mIOnDialogClickListener != null) {
					mIOnDialogClickListener.onClickOk();
				}
				dialog.dismiss();
			}
		});
		TextView info = (TextView) dialog
				.findViewById(R.id.lbl_alert_dialog_text);
		info.setText(mMsg);
		dialog.show();
	}

	/**
	 * AlertDialog's own button handling closes the dialog after either click, so the listeners
	 * only forward the choice; with mHasNegativeBt false there is no onClickCancel path at all.
	 */
	public static void showInfoDialog(Context mContext, String mTitle,
			String mMsg, boolean mHasNegativeBt,
			final IOnDialogClickListener mIOnDialogClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		TextView title = new TextView(mContext);
		title.setText(mTitle);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		// The single-argument setTextSize is in sp, while the padding values are raw pixels.
		title.setTextSize(20);
		title.setPadding(20, 20, 20, 20);
		builder.setCustomTitle(title);

		builder.setMessage(mMsg).setPositiveButton(
				mContext.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mIOnDialogClickListener != null) {
							mIOnDialogClickListener.onClickOk();
						}
					}
				});
		if (mHasNegativeBt) {
			builder.setNegativeButton(
					mContext.getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mIOnDialogClickListener != null) {
								mIOnDialogClickListener.onClickCancel();
							}
						}
					});
		}
		// The standard message view exists only after the builder has created and shown the
		// dialog, so the lookup of android.R.id.message must follow this call.
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(true);
		TextView messageText = (TextView) dialog
				.findViewById(android.R.id.message);
		// The guard covers a dialog layout that has no view with the platform message id.
		if (messageText != null) {
			messageText.setGravity(Gravity.CENTER);
		}

		dialog.show();
	}

	/**
	 * Uses the light device-default theme with a fixed title and button labels given as literal
	 * strings. Because it is not cancelable, neither back press nor an outside touch closes it, so
	 * it ends only through a button.
	 */
	public static void showInfoDialogUpdate(Context mContext, String mMsg,
			boolean mHasNegativeBt,
			final IOnDialogClickListener mIOnDialogClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		TextView title = new TextView(mContext);
		title.setText("Thông báo");
		// The style is applied first so that the explicit color, gravity and size set afterwards
		// override whatever it defines.
		title.setTextAppearance(mContext, R.style.boldText);
		title.setTextColor(mContext.getResources().getColor(R.color.black));
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextSize(20);
		title.setPadding(20, 20, 20, 20);
		builder.setCustomTitle(title);

		builder.setMessage(mMsg).setPositiveButton("Cập nhật",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mIOnDialogClickListener != null) {
							mIOnDialogClickListener.onClickOk();
						}
					}
				});
		if (mHasNegativeBt) {
			builder.setNegativeButton("Bỏ qua",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mIOnDialogClickListener != null) {
								mIOnDialogClickListener.onClickCancel();
							}
							dialog.dismiss();
						}
					});
		}
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(true);
		// This call comes after setCanceledOnTouchOutside, and Dialog only cancels on an outside
		// touch when it is also cancelable, so outside touches are ignored here.
		dialog.setCancelable(false);
		TextView messageText = (TextView) dialog
				.findViewById(android.R.id.message);
		if (messageText != null) {
			messageText.setGravity(Gravity.CENTER);

		}
		dialog.show();

	}

	/**
	 * Title and message come from string resources, while the yes/no button labels are literal
	 * strings. It uses the same non-cancelable setup as the update dialog.
	 */
	public static void showInfoDialogUpload(Context mContext,
			boolean mHasNegativeBt,
			final IOnDialogClickListener mIOnDialogClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		TextView title = new TextView(mContext);
		title.setText(mContext.getResources().getString(R.string.dialog_title));
		title.setTextAppearance(mContext, R.style.boldText);
		title.setTextColor(mContext.getResources().getColor(R.color.black));
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextSize(20);
		title.setPadding(20, 20, 20, 20);
		builder.setCustomTitle(title);

		builder.setMessage(
				mContext.getResources().getString(R.string.dialog_message))
				.setPositiveButton("Có", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mIOnDialogClickListener != null) {
							mIOnDialogClickListener.onClickOk();
						}
					}
				});
		if (mHasNegativeBt) {
			builder.setNegativeButton("Không",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mIOnDialogClickListener != null) {
								mIOnDialogClickListener.onClickCancel();
							}
							dialog.dismiss();
						}
					});
		}
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(false);
		TextView messageText = (TextView) dialog
				.findViewById(android.R.id.message);
		if (messageText != null) {
			messageText.setGravity(Gravity.CENTER);

		}
		dialog.show();

	}
}
