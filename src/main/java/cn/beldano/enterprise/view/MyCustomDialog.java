package cn.beldano.enterprise.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A dialog showing the given layout in the given style; the caller binds the views through
 * DialogCallBack.setView.
 */
public class MyCustomDialog extends Dialog {

	public interface DialogCallBack {
		void setView(View mView);
	}

	public MyCustomDialog(Context context, int layoutId, int theme, DialogCallBack callBack) {
		super(context, theme);
		View view = LayoutInflater.from(context).inflate(layoutId, null);
		setContentView(view);
		if (callBack != null) {
			callBack.setView(view);
		}
	}
}
