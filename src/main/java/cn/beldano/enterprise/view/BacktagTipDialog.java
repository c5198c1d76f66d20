package cn.beldano.enterprise.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tells the organisation's manager that the back office opens as a web page, then goes on. */
public class BacktagTipDialog extends Dialog {

	private final Button button;

	public BacktagTipDialog(Context context) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(30, 30, 30, 30);
		TextView tip = new TextView(context);
		tip.setText("后台管理功能更完整，建议在电脑浏览器中登录使用。");
		root.addView(tip);
		button = new Button(context);
		button.setText("继续");
		root.addView(button);
		setContentView(root);
	}

	public void setButtonListener(View.OnClickListener l) {
		button.setOnClickListener(l);
	}
}
