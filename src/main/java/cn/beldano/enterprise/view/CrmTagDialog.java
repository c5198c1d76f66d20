package cn.beldano.enterprise.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for one line of text (a customer label, a group name). The positive button is the
 * "cancel" one and the negative button the "ok" one, as the callers use them.
 */
public class CrmTagDialog extends Dialog {

	private final TextView titleView;
	private final EditText editText;
	private final Button positive;
	private final Button negative;

	public CrmTagDialog(Context context) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(30, 30, 30, 30);
		titleView = new TextView(context);
		titleView.setText("添加标签");
		titleView.setTextSize(18);
		root.addView(titleView);
		editText = new EditText(context);
		editText.setSingleLine(true);
		root.addView(editText);
		LinearLayout buttons = new LinearLayout(context);
		positive = new Button(context);
		positive.setText("取消");
		negative = new Button(context);
		negative.setText("确定");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		buttons.addView(positive, lp);
		buttons.addView(negative, new LinearLayout.LayoutParams(lp));
		root.addView(buttons);
		setContentView(root);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public EditText getEditText() {
		return editText;
	}

	public void setOnPositiveListener(View.OnClickListener l) {
		positive.setOnClickListener(l);
	}

	public void setOnNegativeListener(View.OnClickListener l) {
		negative.setOnClickListener(l);
	}
}
