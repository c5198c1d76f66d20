/*
 * Shows each GroupItem as a single-choice system row whose check mark follows the item's selected
 * flag.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * The departments of TransferGroupActivity, one checked row per GroupItem, checked when selected.
 */
public class GroupAdapter extends BaseAdapter {
	private Context context;
	private List<GroupItem> items;

	public GroupAdapter(Context context, List<GroupItem> items) {
		this.context = context;
		this.items = items;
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
		if (convertView == null) {
			// The root of simple_list_item_single_choice is a CheckedTextView, and the cast below
			// relies on that.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		GroupItem item = items.get(position);
		CheckedTextView tv = (CheckedTextView) convertView;
		tv.setText(item.getName());
		// The check state is read from the item on every bind, so a recycled row never keeps an
		// earlier row's state.
		tv.setChecked(item.isSelected());
		return convertView;
	}
}
