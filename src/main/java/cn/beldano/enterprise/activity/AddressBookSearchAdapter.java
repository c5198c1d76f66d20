/*
 * Binds staff search results to list rows showing an icon, name, company and job title. Tapping a
 * row opens that staff member's personal card through MultiCardUtils. Row views are recycled: the
 * ViewHolder stored as the view's tag saves repeated findViewById calls, and each bind refreshes
 * the text, icon and click listener for the current position.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.List;

public class AddressBookSearchAdapter extends BaseAdapter {
	
	/**
	 * The caller's list is kept by reference, so count, items and rows always reflect its current
	 * contents.
	 */
	private List<StaffInfoBean> list = null;
	private Context mContext=null;
	private LayoutInflater mInflater = null;
	
	public AddressBookSearchAdapter(List<StaffInfoBean> list, Context mContext) {
		super();
		this.list = list;
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(mContext);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final StaffInfoBean bean = this.list.get(position);
		ViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ViewHolder();
			// The row is inflated without a parent; the views it needs are looked up once here and
			// cached in the holder.
			convertView = mInflater.inflate(R.layout.item_enterprise_search,null);
			viewHolder.icon = new IconPanel(convertView);
			viewHolder.name = (TextView) convertView.findViewById(R.id.contactName_contact);
			viewHolder.company = (TextView) convertView.findViewById(R.id.contactPart_contact);
			viewHolder.number = (TextView) convertView.findViewById(R.id.contactNum_contact);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(null == bean){
			convertView = null;
		}else{
			this.setIcon(viewHolder.icon, bean, position);
			viewHolder.name.setText(""+bean.getName());
			viewHolder.company.setText(""+bean.getScompany());
			// The "number" field shows the job title, or "成员" (member) when the job is blank.
			viewHolder.number.setText(StringToolKit.notBlank(bean.getJob())?bean.getJob():"成员");
			// The listener is replaced on every bind and captures this position's bean, so a
			// recycled row opens the staff member it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(mContext,Personal_Card.class);
					mIntent.putExtra(Personal_Card.TARGET,"enterprise");
					// Phone, group number and the whole bean are packed into the intent, which
					// MultiCardUtils.go then uses along with name, phone and umid.
					mIntent.putExtra("phone",bean.getPhone());
					mIntent.putExtra("clickgroupno",bean.getGroupNo());
					mIntent.putExtra("staff",bean);
					mIntent.putExtra("LXMultiCardPathName",TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
					MultiCardUtils.go(mContext,mIntent,LXMultiCard.MultiCardType.Card,bean.getName(),bean.getPhone(),bean.getUmid(),"enterprise",false);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * This holds one row's views between binds; it is static so it keeps no reference to the
	 * adapter.
	 */
	private static class ViewHolder{
		public IconPanel icon;
		public TextView name;
		public TextView company;
		public TextView number;
	}
	
	/**
	 * A cached bitmap keyed by umid is used when present; otherwise the icon panel is given the
	 * name to draw from.
	 */
	private void setIcon(IconPanel ip, StaffInfoBean u, int position) {
		Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(u.getUmid());
		if (bm_um != null) {
			ip.setIcon(bm_um);
		} else {
			ip.setIcon(u.getName());
		}
	}
}
