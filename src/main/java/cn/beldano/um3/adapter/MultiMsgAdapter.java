/*
 * Binds the rows of MessageActivity_Ver3's static act.tempData to multi_msg_item views. The list
 * is fetched again on every getCount and getItem, so edits to tempData appear on the next notify.
 * Message rows get a draft marker and a loaded contact icon. Any other row is cast to DeviceBean,
 * and its unread count is queried from the database during the bind. unReadQueue stores positions,
 * so initUnReadQueue has to run again whenever tempData changes.
 */
package cn.beldano.um3.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.DeviceBean;
import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation list of MessageActivity_Ver3: its tempData, device rows first, then one row per
 * conversation (name, last content, time, unread count). unReadQueue holds the positions of the
 * rows with unread messages, which the title tap steps through.
 */
public class MultiMsgAdapter extends BaseAdapter {

	private Activity act;
	/**
	 * Public; the positions index tempData as it was at the last initUnReadQueue call.
	 */
	public List<Integer> unReadQueue = new ArrayList<Integer>();

	public MultiMsgAdapter(Activity act) {
		this.act = act;
		initUnReadQueue();
	}

	private List<Object> getData() {
		// With no activity instance the adapter shows an empty list.
		return MessageActivity_Ver3.act != null ? MessageActivity_Ver3.act.tempData : new ArrayList<Object>();
	}

	/** Collects the positions of the rows that have unread messages. */
	public void initUnReadQueue() {
		unReadQueue.clear();
		List<Object> data = getData();
		for (int i = 0; i < data.size(); i++) {
			// Only Message rows count. Rows [device, msg with 0 unread, msg with 3 unread] give
			// the queue [2].
			if (data.get(i) instanceof Message && ((Message) data.get(i)).unreadNum() > 0) {
				unReadQueue.add(i);
			}
		}
	}

	@Override
	public int getCount() {
		return getData().size();
	}

	@Override
	public Object getItem(int position) {
		return getData().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(act).inflate(R.layout.multi_msg_item, parent, false);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.msg_icon);
		TextView name = (TextView) convertView.findViewById(R.id.msg_name);
		TextView content = (TextView) convertView.findViewById(R.id.msg_content);
		TextView time = (TextView) convertView.findViewById(R.id.msg_time);
		TextView unread = (TextView) convertView.findViewById(R.id.unreadmsNum);
		Object item = getItem(position);
		// Set in both branches so the badge code below works for either kind of row.
		int unreadNum;
		if (item instanceof Message) {
			Message msg = (Message) item;
			name.setText(msg.name() == null || msg.name().length() == 0 ? msg.number() : msg.name());
			// A drafts flag of 1 puts the draft marker before the last content.
			content.setText(msg.getDrafts() == 1 ? "[草稿] " + msg.lastContent() : msg.lastContent());
			time.setText(msg.lastDate() > 0 ? DateFormat.format("MM-dd kk:mm", msg.lastDate()) : "");
			unreadNum = msg.unreadNum();
			Bitmap bm = null;
			// Only message types 0 and 8 try a contact icon. A non-numeric umid makes parseInt
			// throw, and the row then falls back to a picture.
			if (msg.getMsgType() == 0 || msg.getMsgType() == 8) {
				try {
					bm = MyApp.myApp.iconLoader.getIcon(Integer.parseInt(msg.umid()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bm != null) {
				icon.setImageBitmap(bm);
			} else {
				// Type 5 shows the notice picture; any other type shows the default user picture.
				icon.setImageResource(msg.getMsgType() == 5 ? R.drawable.msg_notice : R.drawable.userpic_0);
			}
		} else {
			DeviceBean device = (DeviceBean) item;
			// Platform -1 or an empty name shows the generic "我的设备" label.
			name.setText(device.getPlatform() == -1 || device.getName() == null || device.getName().length() == 0
					? "我的设备" : device.getName());
			content.setText("");
			time.setText("");
			icon.setImageResource(R.drawable.default_orglogo);
			// A database is opened and closed for every device row that is bound.
			MessageDBAdapter db = new MessageDBAdapter(act);
			db.open();
			// For platform -1, null is passed in place of the device's uuid.
			unreadNum = db.getUnreadNumByDevice(device.getUmid(), device.getPlatform() == -1 ? null : device.getUuid());
			db.close();
		}
		unread.setText(unreadNum > 99 ? "99+" : String.valueOf(unreadNum));
		unread.setVisibility(unreadNum > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
