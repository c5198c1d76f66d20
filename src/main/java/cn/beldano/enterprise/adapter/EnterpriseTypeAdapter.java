/*
 * Adapts a list of EnterpriseTypeBean to the platform's single-line rows, each showing
 * getEnterpriseName. The list is held as given, and null reads as zero rows.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.EnterpriseTypeBean;

import java.util.List;

/**
 * The organisation types of RegisterEnterprise's type dialog, one name a row, in list order.
 */
public class EnterpriseTypeAdapter extends BaseAdapter {
	private List<EnterpriseTypeBean> list;
	private LayoutInflater mInflater;

	public EnterpriseTypeAdapter(Context context, List<EnterpriseTypeBean> list) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// getItem and getView index the list without a null check, so they are reached only when
		// this count is above zero.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against the parent with attachToRoot false keeps the row's layout
			// parameters without adding it to the parent. The platform layout's root is a
			// TextView, which the cast below relies on.
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(list.get(position).getEnterpriseName());
		return convertView;
	}
}
