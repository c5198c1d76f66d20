/*
 * Builds a small confirmation dialog in code: a fixed message and two equally wide buttons whose
 * click behaviour the caller supplies.
 */
package cn.beldano.enterprise.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Asks the host of a live broadcast whether to end it on leaving the room. */
public class LiveExitTipDialog extends Dialog {

	private final Button exit;
	private final Button cancle;

	public LiveExitTipDialog(Context context) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(30, 30, 30, 30);
		TextView tip = new TextView(context);
		tip.setText("离开直播间将结束直播，确定退出吗？");
		root.addView(tip);
		LinearLayout buttons = new LinearLayout(context);
		cancle = new Button(context);
		cancle.setText("取消");
		exit = new Button(context);
		exit.setText("退出");
		// Cancel sits on the left and exit on the right; zero width with weight 1 splits the row
		// evenly between them.
		buttons.addView(cancle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(exit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	/**
	 * Neither button does anything, not even close the dialog, until a listener is set, and the
	 * listener must dismiss the dialog itself.
	 */
	public void setExitListener(View.OnClickListener l) {
		exit.setOnClickListener(l);
	}

	public void setCancleListener(View.OnClickListener l) {
		cancle.setOnClickListener(l);
	}
}
