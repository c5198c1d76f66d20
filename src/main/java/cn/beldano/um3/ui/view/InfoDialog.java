package cn.beldano.um3.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A message box with an icon, a title, a text and up to three buttons. The OK button calls the
 * listener; the cancel button calls cancelListener when one is given; either closes the box.
 */
public class InfoDialog {
	public static interface OnDlgButtonClick {
		public void onClick();
	}

	private Context context;
	private OnDlgButtonClick listener;
	private AlertDialog.Builder builder;

	public InfoDialog(Context context) {
		this.context = context;
	}

	public void setListener(OnDlgButtonClick listener) {
		this.listener = listener;
	}

	/**
	 * Null texts leave their button out; content, when given, is shown below the text.
	 */
	public void setAction(int icon, String title, String text, boolean cancelable, String okText, String cancelText,
			String neutralText, final OnDlgButtonClick neutralListener, final OnDlgButtonClick cancelListener,
			View content, DialogInterface.OnCancelListener onCancel, DialogInterface.OnDismissListener onDismiss) {
		builder = new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(text)
				.setCancelable(cancelable).setView(content).setOnCancelListener(onCancel).setOnDismissListener(onDismiss);
		if (okText != null) {
			builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) listener.onClick();
				}
			});
		}
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (cancelListener != null) cancelListener.onClick();
				}
			});
		}
		if (neutralText != null) {
			builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (neutralListener != null) neutralListener.onClick();
				}
			});
		}
	}

	public void show() {
		builder.show();
	}
}
