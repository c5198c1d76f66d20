/*
 * Binds CardSignBean labels to the platform two-line row, with the key in the first text and the
 * value in the second. A null list becomes an empty one, so every count and lookup works on a real
 * list.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CardSignBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels of a staff card (LXMultiCardPersonalCard): one row per label, its name over its value.
 */
public class LxCardSignAdapter extends BaseAdapter {
	private Context context;
	private List<CardSignBean> list;

	public LxCardSignAdapter(Context context, List<CardSignBean> list) {
		this.context = context;
		// Any non-null list is kept by reference, so edits made by the caller appear after
		// notifyDataSetChanged.
		this.list = list == null ? new ArrayList<CardSignBean>() : list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CardSignBean getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent and no holder, so both text views are looked up again on
			// every bind.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, null);
		}
		CardSignBean bean = getItem(pos);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(bean.getSignkey());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(bean.getSignvluae());
		return convertView;
	}
}
