package cn.beldano.um3.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.umlxe.R;

import java.util.List;

/**
 * The numbers offered by Call_Select_Dialog: one row per number, marked with the UM icon when the
 * number belongs to a UM user.
 */
public class CallSelectDialogAdapter extends BaseAdapter {

	private Context context;
	private List<ItemBean> data;

	public CallSelectDialogAdapter(Context context, List<ItemBean> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ItemBean getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		ItemBean item = getItem(position);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setTextSize(16);
		tv.setText(item.getTitle());
		tv.setCompoundDrawablesWithIntrinsicBounds(item.isIcon() ? R.drawable.ic_launcher : 0, 0, 0, 0);
		return tv;
	}

	/** One number: its text, whether it is a UM user's, and that user's umid. */
	public static class ItemBean {
		private boolean icon;
		private String title;
		private int umid;

		public ItemBean(boolean icon, String title, int umid) {
			this.icon = icon;
			this.title = title;
			this.umid = umid;
		}

		public boolean isIcon() {
			return icon;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getUmid() {
			return umid;
		}
	}
}
