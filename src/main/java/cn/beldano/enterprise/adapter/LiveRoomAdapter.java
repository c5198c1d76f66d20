package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.LiveMsgBean;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 * The chat lines of a live room (LiveRoomActivity): the sender's name (the umid when not in the
 * address book) and the text; systemmsg 0 marks an entered/left line, shown in grey.
 */
public class LiveRoomAdapter extends BaseAdapter {
	private Context context;
	private List<LiveMsgBean> list;

	public LiveRoomAdapter(Context context, List<LiveMsgBean> list) {
		this.context = context;
		this.list = list;
	}

	public void setList(List<LiveMsgBean> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public LiveMsgBean getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.live_room_item, null);
		}
		LiveMsgBean bean = getItem(pos);
		TextView name = (TextView) convertView.findViewById(R.id.tv_live_name);
		TextView msg = (TextView) convertView.findViewById(R.id.tv_live_msg);
		name.setText((bean.getName() != null ? bean.getName() : String.valueOf(bean.getSendumid())) + ":");
		msg.setText(bean.getMsg());
		msg.setTextColor(bean.getSystemmsg() == 0 ? 0xff999999 : 0xffffffff);
		return convertView;
	}
}
