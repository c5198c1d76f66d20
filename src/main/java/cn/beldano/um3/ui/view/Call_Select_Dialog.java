/*
 * Builds its dialog in code as a title above a list and exposes only what a caller needs: set the
 * title, adapter and item listener, then show and dismiss.
 */
package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A dialog with a title over a list, used to choose which of a contact's numbers to call or
 * message.
 */
public class Call_Select_Dialog {

	private Dialog dialog;
	private TextView title;
	private ListView list;

	public Call_Select_Dialog(Context context) {
		dialog = new Dialog(context);
		// The no-title feature is requested before setContentView, because Android requires window
		// features to be set first.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(context);
		// The padding is 12 dp converted to pixels, so at density 2 it is 24 px on each side.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		title.setPadding(pad, pad, pad, pad);
		title.setTextSize(18);
		list = new ListView(context);
		root.addView(title);
		root.addView(list);
		dialog.setContentView(root);
		dialog.setCanceledOnTouchOutside(true);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setAdapter(ListAdapter adapter) {
		list.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list.setOnItemClickListener(listener);
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
