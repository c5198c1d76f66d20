package cn.beldano.enterprise.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The search radius choices of the nearby-customer search. */
public class CrmSelectDistanceDialog extends Dialog {

	private final TextView threehundred, fivehundred, onethousand, threethousand, fivethousand;

	public CrmSelectDistanceDialog(Context context) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(30, 20, 30, 20);
		threehundred = item(context, root, "300m");
		fivehundred = item(context, root, "500m");
		onethousand = item(context, root, "1000m");
		threethousand = item(context, root, "3000m");
		fivethousand = item(context, root, "5000m");
		setContentView(root);
	}

	private static TextView item(Context context, LinearLayout root, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(16);
		tv.setPadding(10, 20, 10, 20);
		root.addView(tv);
		return tv;
	}

	public TextView getthreehundred() {
		return threehundred;
	}

	public TextView getfivehundred() {
		return fivehundred;
	}

	public TextView getonethousand() {
		return onethousand;
	}

	public TextView getthreethousand() {
		return threethousand;
	}

	public TextView getfivethousand() {
		return fivethousand;
	}
}
