/*
 * Lists nearby customers. Each row shows an avatar icon and the name from the linkman field, the
 * organisation name, and a distance with an "m" suffix. Null text fields are shown as empty
 * strings and a null distance as "0m". The holder and its IconPanel are built once per inflated
 * row and reused through the view tag.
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

public class CrmNearbyAdapter extends BaseAdapter {

	private ArrayList<CrmSearchCustomer> list;
	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * The list is kept by reference, so changes the caller makes show after notifyDataSetChanged.
	 */
	public CrmNearbyAdapter(ArrayList<CrmSearchCustomer> list, Context mContext) {
		super();
		this.list = list;
		this.mContext = mContext;

		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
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
	public View getView(int position, View view, ViewGroup viewGroup) {
		
		CrmSearchCustomer crmSearchCustomer = (CrmSearchCustomer) getItem(position);
		
		viewHolder holder = null;
		if(view == null){
			view = mInflater.inflate(R.layout.crm_nearby_item, null);
			holder = new viewHolder();
			
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_part = (TextView) view.findViewById(R.id.tv_part);
			holder.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
			
			// IconPanel wraps the row view; it is given the linkman name on each bind to draw the
			// avatar.
			holder.iconPanel = new IconPanel(view);
			view.setTag(holder);  
		} else {
			holder = (viewHolder) view.getTag();
		}
		
		holder.iconPanel.setIcon(crmSearchCustomer.getLinkman()==null?"":crmSearchCustomer.getLinkman());
		holder.tv_name.setText(crmSearchCustomer.getLinkman()==null?"":crmSearchCustomer.getLinkman());
		holder.tv_part.setText(crmSearchCustomer.getOrgname()==null?"":crmSearchCustomer.getOrgname());
		// The distance is shown with a metre suffix, so a value of 350 displays as "350m".
		holder.tv_distance.setText(crmSearchCustomer.getDistance()==null?"0m":crmSearchCustomer.getDistance()+"m");
		
		return view;
	}

	private static class viewHolder {
		public IconPanel iconPanel;//头像
		public TextView tv_name; //客户名字
		public TextView tv_part; //客户所属
		public TextView tv_distance; //Crm到当时位置距离
	}
}
