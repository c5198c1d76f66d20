/*
 * Turns the caller's PublicNumberMsgBean list into rows of caption, send date and introduction.
 * Recycled rows are reused through a holder kept in the row's tag. getCount treats a null list as
 * empty; getItem and getView index it directly.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.PublicNumberMsgBean;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 * The stored messages of one public number: caption, date and introduction, over the caller's
 * list held by reference.
 */
public class PublicNumberAdatper extends BaseAdapter {
	/**
	 * Held by reference, so the caller's changes to it show after notifyDataSetChanged.
	 */
	private List<PublicNumberMsgBean> list;
	private LayoutInflater mInflater;

	public PublicNumberAdatper(List<PublicNumberMsgBean> list, Context context) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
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
		ViewHolder holder;
		// A new row is inflated and its three text views cached once; later binds of the same view
		// skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.public_number_item, null);
			holder = new ViewHolder();
			holder.caption = (TextView) convertView.findViewById(R.id.caption);
			holder.date = (TextView) convertView.findViewById(R.id.senddate);
			holder.introduction = (TextView) convertView.findViewById(R.id.introduction);
			convertView.setTag(holder);
		} else {
			// The tag is a ViewHolder because only this adapter tags the rows it inflates.
			holder = (ViewHolder) convertView.getTag();
		}
		PublicNumberMsgBean bean = list.get(position);
		holder.caption.setText(bean.getCaption());
		// Shown through String.valueOf of the stored value, with no date formatting.
		holder.date.setText(String.valueOf(bean.getSenddate()));
		holder.introduction.setText(bean.getIntroduction());
		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	private static class ViewHolder {
		TextView caption, date, introduction;
	}
}
