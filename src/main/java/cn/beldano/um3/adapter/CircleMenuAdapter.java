/*
 * Lists a fixed array of labels. Each row is a two-line system item with the label on the first
 * line and the entry of items at the same position on the second.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Circle_Board's menu: one row per label, showing beside it the value at the same place in
 * items (empty while items has none there).
 */
public class CircleMenuAdapter extends BaseAdapter {
	private Context context;
	private String[] labels;
	/**
	 * Public and filled by the caller. It may be shorter than labels: 2 values for 4 labels leave
	 * the second lines of rows 2 and 3 blank.
	 */
	public List<String> items = new ArrayList<String>();

	public CircleMenuAdapter(Context context, String[] labels) {
		this.context = context;
		this.labels = labels;
	}

	@Override
	public int getCount() {
		// The row count depends only on labels, not on items.
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the label, not the value shown beside it.
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(labels[position]);
		((TextView) convertView.findViewById(android.R.id.text2)).setText(position < items.size() ? items.get(position) : "");
		return convertView;
	}
}
