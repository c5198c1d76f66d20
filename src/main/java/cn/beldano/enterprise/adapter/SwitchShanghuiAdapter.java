/*
 * Lists AccountBean entries for switching between organisations, each row giving getTitle and
 * getCompany through a cached holder. The list is kept by reference, and a null list gives zero
 * rows.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.AccountBean;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 * The organisations of one phone number in SwitchShangHuiActivity: the account (phone@orgid) and
 * the organisation's name, over the caller's list held by reference.
 */
public class SwitchShanghuiAdapter extends BaseAdapter {
	private List<AccountBean> list;
	private LayoutInflater mInflater;

	public SwitchShanghuiAdapter(List<AccountBean> list, Context context) {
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
		if (convertView == null) {
			// Inflated with no parent, so the XML root's layout parameters are not applied.
			convertView = mInflater.inflate(R.layout.popupmenu_enter_account_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			// The account row layout has a delete control. It is hidden once when the row is
			// inflated, and recycled rows keep it hidden because nothing here shows it again.
			convertView.findViewById(R.id.account_del).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			// A reused row already holds its holder in the tag, so only the two texts are set
			// again.
			holder = (ViewHolder) convertView.getTag();
		}
		AccountBean bean = list.get(position);
		holder.title.setText(bean.getTitle());
		holder.company.setText(bean.getCompany());
		return convertView;
	}

	private static class ViewHolder {
		TextView title, company;
	}
}
