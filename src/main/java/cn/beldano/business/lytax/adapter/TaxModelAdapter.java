/*
 * Feeds a ListView from a list of module beans. Each row is the platform's single-line text item,
 * showing the module's caption.
 */
package cn.beldano.business.lytax.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the module lists of ManageModelActivity: one caption a module.
 */
public class TaxModelAdapter extends BaseAdapter {
	private List<UMTaxBean> items = new ArrayList<UMTaxBean>();
	Context context;

	public TaxModelAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the given list itself, not a copy. The view refreshes only after notifyDataSetChanged,
	 * and a null list makes getCount throw.
	 */
	public void setItems(List<UMTaxBean> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The row id is just the position, so it is not stable if the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The root of simple_list_item_1 is a TextView, which the cast below relies on.
			// Recycled rows skip inflation.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText("" + items.get(position).getSCaption());
		return convertView;
	}
}
