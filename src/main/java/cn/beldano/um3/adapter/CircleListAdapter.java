/*
 * Shows CircleBean rows in the shared multi_msg_item layout, reusing convertView. Each row gets
 * the circle icon, name, introduction, last-message time and unread badge. The list passed in is
 * kept by reference, so the caller's later changes appear after the next notifyDataSetChanged.
 */
package cn.beldano.um3.adapter;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.umlxe.R;

/**
 * The circles of the message screen's circle tab (CircleBean rows): name, introduction, time of
 * the last message and unread count.
 */
public class CircleListAdapter extends BaseAdapter {

	private final Activity act;
	private final List<?> items;

	public CircleListAdapter(Activity act) {
		// Starts with an empty list, so getCount is 0 until items are supplied another way.
		this(act, new ArrayList<Object>());
	}

	public CircleListAdapter(Activity act, List<?> items) {
		this.act = act;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CircleBean getItem(int position) {
		// Every element must be a CircleBean; the wildcard list leaves that to the caller, and any
		// other type throws ClassCastException here.
		return (CircleBean) items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(act).inflate(R.layout.multi_msg_item, parent, false);
		// A null introduction shows as empty, and a last-message time of 0 or less leaves the time
		// blank.
		CircleBean c = getItem(position);
		((ImageView) convertView.findViewById(R.id.msg_icon)).setImageResource(R.drawable.msg_circle);
		((TextView) convertView.findViewById(R.id.msg_name)).setText(c.getCircleName());
		((TextView) convertView.findViewById(R.id.msg_content)).setText(
				c.getCircleIntroduce() == null ? "" : c.getCircleIntroduce());
		((TextView) convertView.findViewById(R.id.msg_time)).setText(
				c.getLastmsgdate() > 0 ? DateFormat.format("MM-dd kk:mm", c.getLastmsgdate()) : "");
		TextView unread = (TextView) convertView.findViewById(R.id.unreadmsNum);
		// Counts above 99 are capped in the text, so 150 shows "99+".
		unread.setText(c.getUnreadmsgcount() > 99 ? "99+" : String.valueOf(c.getUnreadmsgcount()));
		// The badge is hidden when the count is 0 or less.
		unread.setVisibility(c.getUnreadmsgcount() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
