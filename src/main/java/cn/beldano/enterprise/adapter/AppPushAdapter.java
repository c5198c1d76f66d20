/*
 * Shows push notifications as list rows, one inflated app_push_item row per AppPushBean, and
 * reuses rows through a holder stored in the view tag. For each row, getView looks up the
 * creator's name through StaffInforBeanDao, picks an icon and title from the bean's type, and puts
 * that name in front of the content text. It also adds date headers by comparing each item's
 * formatted edit date with the item just above it. Headers therefore merge only for neighbouring
 * items whose dates format the same.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Date;

public class AppPushAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<AppPushBean> list; 
	
	public AppPushAdapter(Context context,ArrayList<AppPushBean> list){
		this.context = context;
		// A null list becomes an empty one, so getCount and getView never see null. A non-null
		// list is kept by reference, so the caller's later changes show up after
		// notifyDataSetChanged.
		this.list = list == null ? new ArrayList<AppPushBean>() : list;
		mInflater = LayoutInflater.from(context);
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
		// The id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppPushBean bean = list.get(position);
		viewHolder holder = null;
		// A row is inflated and its holder built only once. Recycled rows read the holder back
		// from the tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.app_push_item,null);
			holder = new viewHolder(convertView);
			convertView.setTag(holder);
		}else {
			holder = (viewHolder) convertView.getTag();
		}
		// The name is looked up on every bind. It is later used as the prefix of the content text.
		String name = StaffInforBeanDao.queryNameByUmid(bean.getCreateumid());
		CrmMember crm = null;
		if(bean.getChangeid() != null){
			// The lookup runs only when the bean has a change id. It opens and closes its own
			// database adapter while holding the shared crmLock, so it does not overlap other code
			// that holds the same lock.
			synchronized (MyApp.myApp.crmLock) {
				OrgCrmUserDBSAdapter crmDB = new OrgCrmUserDBSAdapter(context);
				crmDB.open();
				crm = crmDB.queryCrmFromUserid(bean.getChangeid());
				crmDB.close();
			}
		}
		if(crm != null){
			crm.getUmname();
		}
		int usertype = bean.getUsertype();
		int edittype = bean.getEdittype();
		// The title is cleared first because a recycled row keeps the previous row's text. Type
		// 16, unmatched types, and type 4 with user type 0 and a non-zero edit type all leave it
		// blank.
		holder.tv_title.setText("");
		if(bean.getType() == 16){
			holder.iv_icon.setImageResource(R.drawable.app_push_cancelorg);
		}else if(bean.getType() == 0){
			holder.iv_icon.setImageResource(R.drawable.app_push_agenda);
			holder.tv_title.setText(bean.getScaption());
		}else if(bean.getType() == 1){
			holder.iv_icon.setImageResource(R.drawable.app_push_project);
			holder.tv_title.setText(bean.getScaption());
		}else if(bean.getType() == 2){
			holder.iv_icon.setImageResource(R.drawable.app_push_todo);
			holder.tv_title.setText(bean.getScaption());
		}else if(bean.getType() == 4){
			holder.iv_icon.setImageResource(R.drawable.crm_push_crm);
			// For type 4 with user type 0 and edit type 0, the name is blanked, so the content is
			// shown without a prefix.
			if(usertype == 0){
				if(edittype == 0){
					name = "";
					holder.tv_title.setText(bean.getName());
				}
			}else if(usertype == 1){
				holder.tv_title.setText(bean.getName());
			}else if(usertype == 2){
				holder.tv_title.setText(bean.getScaption());
			}
		}else if(bean.getType() == 5){
			holder.iv_icon.setImageResource(R.drawable.app_push_approval);
			holder.tv_title.setText(bean.getScaption());
			switch (bean.getStatus()) {
             case 0:
            	 
            	 if(bean.getCreateumid() == DataManager.getInstance().mySelf().UMId()){
            		 
            	 }
            	 
                 break;
             default:
                 break;
         }
		}else if(bean.getType() == 7){
			holder.iv_icon.setImageResource(R.drawable.app_push_live);
			holder.tv_title.setText(bean.getScaption());
		}else if(bean.getType() == 8){
			name = bean.getName();
			
			holder.iv_icon.setImageResource(R.drawable.app_push_invite);
			holder.tv_title.setText(bean.getScaption());
		}
		// Type 8 shows the content on its own. Every other type puts the name in front, e.g. name
		// "A" and content " joined" give "A joined".
		if(bean.getType() == 8){
			holder.tv_content.setText(bean.getContent());
		}else {
			holder.tv_content.setText(name + bean.getContent());
		}
		holder.tv_time.setText(StringToolKit.Long2WordHM(bean.getEditdate()));
		// The first row always shows its date header.
		if(position == 0){
			holder.ln_title.setVisibility(View.VISIBLE);
			holder.tv_date.setText(StringToolKit.Date2Word(new Date(bean.getEditdate()),13));
		}
		// A later row hides its header when date format 13 gives the same string as for the row
		// above. Both branches set the visibility because a recycled row may carry the other
		// state.
		if(position > 0){
			AppPushBean abovebean = list.get(position - 1);
			String abovetime = StringToolKit.Date2Word(new Date(abovebean.getEditdate()), 13);
			String time = StringToolKit.Date2Word(new Date(bean.getEditdate()), 13);
			if(time.equals(abovetime)){
				holder.ln_title.setVisibility(View.GONE);
			}else {
				holder.ln_title.setVisibility(View.VISIBLE);
				holder.tv_date.setText(StringToolKit.Date2Word(new Date(bean.getEditdate()), 13));
			}
		}
		
		
		return convertView;
	}
	/**
	 * Holds the row's child views, found once in init, so rebinding skips findViewById.
	 */
	private class viewHolder{
		public LinearLayout ln_title;
		public TextView tv_date;
		public TextView tv_time;
		public TextView tv_content;
		public TextView tv_title;
		public ImageView iv_icon;
		public viewHolder(View v){
			init(v);
		}
		private void init(View v){
			ln_title = v.findViewById(R.id.ln_title);
			tv_date = v.findViewById(R.id.tv_date);
			tv_time = v.findViewById(R.id.tv_time);
			tv_content = v.findViewById(R.id.tv_content);
			tv_title = v.findViewById(R.id.tv_title);
			iv_icon = v.findViewById(R.id.iv_icon);
		}
	}
}
