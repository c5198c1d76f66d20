package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.beldano.umlxe.R;

/**
 * Base of the app's input dialogs: a dialog on one layout, with an index that the finished
 * value is reported under (OnFinishListener.Finish), so one listener can serve several fields.
 */
public class InputDialog {

	public interface OnFinishListener {
		void Finish(int index, String result, long extra);
	}

	protected Context context;
	public Dialog dialog;
	private int index;

	public InputDialog(Context context) {
		this.context = context;
	}

	/** Makes the dialog (no title) on the layout and keeps it as this dialog. */
	public Dialog getDialog(Context context, int layout) {
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(layout);
		return dialog;
	}

	public Dialog getDialog(int layout) {
		return getDialog(context, layout);
	}

	public View getView(int id) {
		return dialog.findViewById(id);
	}

	public View load(int id) {
		return dialog.findViewById(id);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void show() {
		if (dialog != null) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
