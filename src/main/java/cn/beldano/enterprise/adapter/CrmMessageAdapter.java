/*
 * Binds CRM message rows. Each row shows the creator name looked up by umid, a formatted run time,
 * alarm, address and attachment markers, and the message text shortened to fit. One snapshot of
 * the current time sets each row's time colour (gold if later, gray otherwise) and the background
 * of the top and bottom timeline segments. The red segment marks where neighbouring rows cross
 * from future to past. The attachment check reads the enclosure table on every bind, under the
 * crmLock shared with CrmEnclosureAdapter's download callback.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgEnclosureAdapter;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Calendar;

public class CrmMessageAdapter extends BaseAdapter {
	private ArrayList<CrmMessage> list;
	private Context context;

	public CrmMessageAdapter(ArrayList<CrmMessage> list, Context context) {
		super();
		this.context = context;
		this.list = list;
		// Only a null input list is swapped for a new list, so items the caller later adds to
		// its own empty list are shown.
		if (this.list == null) {
			this.list = new ArrayList<CrmMessage>();
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CrmMessage getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CrmMessage crmMessage = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.crm_message_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The creator name is queried synchronously on each bind.
		String name =StaffInforBeanDao.queryNameByUmid(crmMessage.getUmid());
		viewHolder.tv_createname.setText(name);
		
		viewHolder.tv_runtime.setText(long2Word(crmMessage.getRuntime()));
		if (crmMessage.getIswarn() == 0) {
			viewHolder.iv_alarm.setVisibility(View.GONE);
		} else {
			viewHolder.iv_alarm.setVisibility(View.VISIBLE);
		}
		// An empty address hides the address marker.
		if ("".equals(crmMessage.getAddress().toString())) {
			viewHolder.iv_address.setVisibility(View.GONE);
		} else {
			viewHolder.iv_address.setVisibility(View.VISIBLE);
		}

		boolean ishave;
		// The enclosure table is opened, queried by packid and closed on each bind. The lock keeps
		// this from overlapping the download callback's path update.
		synchronized (MyApp.myApp.crmLock) {
			OrgCrmMsgEnclosureAdapter enclosure = new OrgCrmMsgEnclosureAdapter(
					context);
			enclosure.open();
			ishave = enclosure.QueryisHaveEnclosure(crmMessage
					.getPackid());
			enclosure.close();
		}
		if (ishave) {
			viewHolder.iv_enclosure.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iv_enclosure.setVisibility(View.GONE);
		}

		String msg = crmMessage.getMsg();
		// Example: a 20-character message becomes its first 12 characters plus "...", 15 in total;
		// a message of 15 or fewer characters is shown whole.
		if (msg.length() > 15) {
			msg = msg.substring(0, 12) + "...";
		}
		viewHolder.tv_msg.setText(msg);

		// Every comparison below uses this one value, so colour and segment choices in one bind
		// agree.
		Calendar calendar = Calendar.getInstance();
		long locate = calendar.getTimeInMillis();
		// Strictly later than now is gold; a run time equal to now counts as gray here.
		if (getItem(position).getRuntime() > locate) {
			viewHolder.tv_runtime.setTextColor(context.getResources().getColor(
					R.color.gold));
		} else {
			viewHolder.tv_runtime.setTextColor(context.getResources().getColor(
					R.color.gray));
		}

		// Both segments are reset to visible because recycled rows may carry a hidden bottom
		// segment from an earlier bind.
		viewHolder.v_line_bottom.setVisibility(View.VISIBLE);
		viewHolder.v_line_top.setVisibility(View.VISIBLE);
		
		if(getCount()==0){
			viewHolder.v_line_bottom.setBackgroundResource(R.drawable.line_new);
			viewHolder.v_line_top.setBackgroundResource(R.drawable.line_new);
		}else{
			if (position >= 0) {
				// For the last row with a predecessor, red goes on the bottom if this item is now
				// or later. Otherwise it goes on top when the previous item is still in the
				// future. Example: previous at now+1h and this at now-1h gives a red top.
				if ((position + 1) == getCount()) { // bottom last
					viewHolder.v_line_bottom.setVisibility(View.VISIBLE);
					
					if(position > 0){ // 1- n
						if (getItem(position).getRuntime() >= locate) {
							viewHolder.v_line_bottom.setBackgroundResource(R.drawable.line_new_red);
							viewHolder.v_line_top.setBackgroundResource(R.drawable.line_new);
						} else if (getItem(position-1).getRuntime() > locate) {
							viewHolder.v_line_bottom.setBackgroundResource(R.drawable.line_new);
							viewHolder.v_line_top.setBackgroundResource(R.drawable.line_new_red);
						} else {
							viewHolder.v_line_bottom.setBackgroundResource(R.drawable.line_new);
							viewHolder.v_line_top.setBackgroundResource(R.drawable.line_new);
						}
					}else{ //only one
						if (getItem(position).getRuntime() >= locate) {
							viewHolder.v_line_bottom.setBackgroundResource(R.drawable.line_new_red);
							viewHolder.v_line_top.setBackgroundResource(R.drawable.line_new);
						} else{
							viewHolder.v_line_bottom.setBackgroundResource(R.drawable.line_new);
							viewHolder.v_line_top.setBackgroundResource(R.drawable.line_new_red);
						} 
					}
				} else {
					// Rows other than the last hide the bottom segment. A red top marks the first
					// past row after future ones, or a first row already in the past.
					viewHolder.v_line_bottom.setVisibility(View.GONE);
					if(position ==0){//first one
						if (getItem(position).getRuntime()  < locate) {
							viewHolder.v_line_top.setBackgroundResource(R.drawable.line_new_red);
						} else{
							viewHolder.v_line_top.setBackgroundResource(R.drawable.line_new);
						}
					}else{
						if (getItem(position).getRuntime() < locate
								&& getItem(position - 1).getRuntime() > locate) {
							viewHolder.v_line_top.setBackgroundResource(R.drawable.line_new_red);
						} else {
							viewHolder.v_line_top.setBackgroundResource(R.drawable.line_new);
						}
					}
				}
			}
		}
		
		return convertView;
	}

	static class ViewHolder extends BasePanel {
		private TextView tv_createname;
		private TextView tv_msg;
		private TextView tv_runtime;
		private ImageView iv_alarm;
		private ImageView iv_enclosure;
		public View v_line_top;
		public View v_line_bottom;
		private ImageView iv_address;

		public ViewHolder(View v) {
			super(v);
			init(v);
		}

		public void init(View v) {

			v_line_top = v.findViewById(R.id.v_line_top);
			v_line_bottom = v.findViewById(R.id.v_line_bottom);
			
			tv_msg = (TextView) v.findViewById(R.id.tv_msg);
			tv_runtime = (TextView) v.findViewById(R.id.tv_runtime);
			iv_alarm = (ImageView) v.findViewById(R.id.iv_alarm);
			iv_enclosure = (ImageView) v.findViewById(R.id.iv_enclosure);
			iv_address = (ImageView) v.findViewById(R.id.iv_address);
			
			tv_createname = (TextView) v.findViewById(R.id.tv_createname);

		}

	}

	/**
	 * Builds "year.MM.dd  weekday  HH:mm" with zero-padded fields in the default time zone. MONTH
	 * starts at 0, hence +1: month index 2, day 5, hour 9 and minute 7 give "03.05" and "09:07".
	 */
	private String long2Word(long time) {
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		String week = null;
		// Picks one of seven fixed weekday labels from DAY_OF_WEEK.
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			week = "\u5468\u65e5";
			break;
		case Calendar.MONDAY:
			week = "\u5468\u4e00";
			break;
		case Calendar.TUESDAY:
			week = "\u5468\u4e8c";
			break;
		case Calendar.WEDNESDAY:
			week = "\u5468\u4e09";
			break;
		case Calendar.THURSDAY:
			week = "\u5468\u56db";
			break;
		case Calendar.FRIDAY:
			week = "\u5468\u4e94";
			break;
		case Calendar.SATURDAY:
			week = "\u5468\u516d";
			break;
		}
		
		String dateStr = year+"."+(month<10?"0"+month:month)+"."+(day<10?"0"+day:day)+"  "+week+"  "+(hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute);
		 
		return dateStr;
	}


}
