/*
 * Serves a fixed string array to a list, one padded TextView per entry. The array is read
 * directly, so it must be non-null, and its length is the row count.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of ExecutorView: one text row per string, the whole text shown.
 */
public class ExecutorAdapter extends BaseAdapter {
	private Context context;
	private String[] list;

	public ExecutorAdapter(Context context, String[] list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.length;
	}

	@Override
	public Object getItem(int position) {
		return list[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The passed view is cast to a TextView, which works because every row this adapter makes
		// is one; 12 dp of padding becomes 36 px at density 3.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			tv.setPadding(pad, pad, pad, pad);
			tv.setTextSize(16);
		}
		tv.setText(list[position]);
		return tv;
	}
}
