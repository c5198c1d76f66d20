/*
 * Backs a picker list of strings, drawing each as a padded TextView and tinting the background of
 * the one row whose position equals the stored selection.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list of choices in a picker dialog, with one chosen row (-1 for none) drawn highlighted.
 */
public class SelectItemAdapter extends BaseAdapter {

	private Context context;
	private List<String> items;
	/**
	 * -1 matches no position, so nothing is highlighted at first; setting it does not redraw rows
	 * by itself and only shows the next time getView runs.
	 */
	private int selected = -1;

	public SelectItemAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
	}

	public void setSelectedItemPosition(int position) {
		selected = position;
	}

	public int getSelectedItemPosition() {
		return selected;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setText(items.get(position));
		// A recycled row keeps its old background, so the transparent branch is needed to clear a
		// highlight left on a reused view.
		tv.setBackgroundColor(position == selected ? Color.parseColor("#DDEEFF") : Color.TRANSPARENT);
		return tv;
	}
}
