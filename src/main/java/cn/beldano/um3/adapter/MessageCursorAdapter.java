/*
 * Copies every row of a conversation cursor into Message objects in the constructor. It then binds
 * them to multi_msg_item rows with a default picture, the name or number, the last content, the
 * time and an unread badge. The cursor is read with moveToNext from its current position onward,
 * so a freshly queried cursor yields all its rows, and it is left positioned past the end.
 */
package cn.beldano.um3.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.umlxe.R;

/**
 * The conversations of a MessageDBAdapter.queryAll cursor (name, last content, time, unread
 * count). The rows are read when the adapter is made, so the caller may close the cursor at once.
 */
public class MessageCursorAdapter extends BaseAdapter {

	private final Activity act;
	private final List<Message> items = new ArrayList<Message>();

	public MessageCursorAdapter(Activity act, Cursor cursor) {
		this.act = act;
		// A null cursor leaves the list empty; the loop ends when moveToNext returns false after
		// the last row.
		while (cursor != null && cursor.moveToNext()) {
			Message m = new Message();
			m.setName(cursor.getString(cursor.getColumnIndex(MessageDBAdapter.NAME)));
			m.setNumber(cursor.getString(cursor.getColumnIndex(MessageDBAdapter.NUMBER)));
			m.setUmid(cursor.getString(cursor.getColumnIndex(MessageDBAdapter.UMID)));
			m.setLastContent(cursor.getString(cursor.getColumnIndex(MessageDBAdapter.LASTCONTENT)));
			m.setLastDate(cursor.getLong(cursor.getColumnIndex(MessageDBAdapter.LASTDATE)));
			m.setUnreadNum(cursor.getInt(cursor.getColumnIndex(MessageDBAdapter.UNREADNUM)));
			// The LOGTYPE column fills the message type, which these rows do not display.
			m.setMsgType(cursor.getInt(cursor.getColumnIndex(MessageDBAdapter.LOGTYPE)));
			items.add(m);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Message getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, because every field below is set again on each bind.
		if (convertView == null)
			convertView = LayoutInflater.from(act).inflate(R.layout.multi_msg_item, parent, false);
		// The row with this position's Message supplies all shown values; an empty or null name
		// shows the number instead.
		Message m = items.get(position);
		((ImageView) convertView.findViewById(R.id.msg_icon)).setImageResource(R.drawable.userpic_0);
		((TextView) convertView.findViewById(R.id.msg_name)).setText(
				m.name() == null || m.name().length() == 0 ? m.number() : m.name());
		((TextView) convertView.findViewById(R.id.msg_content)).setText(m.lastContent());
		((TextView) convertView.findViewById(R.id.msg_time)).setText(
				m.lastDate() > 0 ? DateFormat.format("MM-dd kk:mm", m.lastDate()) : "");
		TextView unread = (TextView) convertView.findViewById(R.id.unreadmsNum);
		// Counts above 99 show as "99+", and the badge is hidden when the count is 0 or less.
		unread.setText(m.unreadNum() > 99 ? "99+" : String.valueOf(m.unreadNum()));
		unread.setVisibility(m.unreadNum() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
