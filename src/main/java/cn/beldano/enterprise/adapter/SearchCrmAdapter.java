/*
 * Displays CrmSearchCustomer search hits in rows inflated from search_crm_item, each with an
 * IconPanel, a contact name and an organisation name. Row views are cached in a holder stored as
 * the row's tag and reused on later binds.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmSearchCustomer;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class SearchCrmAdapter extends BaseAdapter {
	/**
	 * Backing list for all row lookups; it must be non-null because getCount reads its size
	 * directly.
	 */
	private ArrayList<CrmSearchCustomer> list;
	private Context mContext;
	private LayoutInflater mInflater;

	public SearchCrmAdapter(ArrayList<CrmSearchCustomer> list, Context context) {
		super();
		this.list = list;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		viewHolder holder;
		CrmSearchCustomer bean = (CrmSearchCustomer) getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_crm_item, null);
			holder = new viewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.iconPanel = new IconPanel(convertView);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		// The icon and name both come from the linkman value, with null turned into an empty
		// string before either use.
		holder.iconPanel.setIcon(bean.getLinkman() == null ? "" : bean.getLinkman());
		holder.tv_name.setText(bean.getLinkman() == null ? "" : bean.getLinkman());
		// The second line shows the organisation name, empty when it is null.
		holder.tv_address.setText(bean.getOrgname() == null ? "" : bean.getOrgname());

		return convertView;
	}

	private static class viewHolder {
		public IconPanel iconPanel;
		public TextView tv_name;
		public TextView tv_address;

	}

}
