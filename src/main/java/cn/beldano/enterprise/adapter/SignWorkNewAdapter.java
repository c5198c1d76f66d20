/*
 * Lists attendance records newest first and groups them by calendar day: a row shows its month,
 * its day and the up/down views only when its date differs from the row above. Each row also shows
 * the time to the minute, a label chosen by whether the type is even, status and range notes from
 * the sign status, a category text from the type pair, and the address and remark. The
 * nosynchronize view shows when isLocalStatus is false. A tap opens the detail activity with the
 * record as an extra. The constructor sorts the caller's list in place, so the caller sees the new
 * order.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.SignWorkDetail;
import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 考勤记录列表适配器
 * 
 */
public class SignWorkNewAdapter  extends BaseAdapter {
	private List<SignWorkRecordBean> list = null;
	// 上下文变量
	private Context mContext = null;
	private LayoutInflater mInflater = null;

	public SignWorkNewAdapter(List<SignWorkRecordBean> list, Context mContext) {
		// Sorting happens only here, so later changes to the list are not re-sorted, and the day
		// grouping in getView depends on that order being kept.
		Collections.sort(list, new SignWorkRecordBeanComparator());
		this.list = list;
		this.mContext = mContext;
		mInflater = LayoutInflater.from(this.mContext);
	}

	public int getCount() {
		return list.size();
	}

	public SignWorkRecordBean getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获取当前节点view
	 */
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final SignWorkRecordBean bean = getItem(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.signworknewactivity_item,
					null);
			holder.month = (TextView) convertView.findViewById(R.id.tv_month);
			holder.day = (TextView) convertView.findViewById(R.id.tv_day);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.sign = (TextView) convertView.findViewById(R.id.tv_sign);
			holder.leixing = (TextView) convertView
					.findViewById(R.id.tv_leixing);
			holder.address = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.range = (TextView) convertView.findViewById(R.id.tv_range);
			holder.remark = (TextView) convertView.findViewById(R.id.tv_remark);
			holder.nosynchronize = (TextView) convertView
					.findViewById(R.id.tv_nosynchronize);
			holder.up = (TextView) convertView.findViewById(R.id.tv_up);
			holder.down = (TextView) convertView.findViewById(R.id.tv_down);
			holder.ln_month = (LinearLayout)convertView.findViewById(R.id.ln_month);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 日期
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(bean.getDate()));
		SimpleDateFormat sfone = new SimpleDateFormat("yyyy-MM-dd");
		// The yyyy-MM-dd string is used twice: it is split for the month and day views, and it is
		// compared with the previous row's string to decide grouping.
		String strone = sfone.format(new Date(bean.getDate()));
		
		// 时间
		SimpleDateFormat sdftwo = new SimpleDateFormat("HH:mm:ss");
		String strtwo = sdftwo.format(new Date(bean.getDate()));
		
		// 年月
		SimpleDateFormat sdfthree = new SimpleDateFormat("yyyy\u5e74MM\u6708");
		sdfthree.format(new Date(bean.getDate()));
		
		// The first row always shows its header, and later rows hide it when their day string
		// equals the row above. For example, records at 09:00 and 17:30 on one day get a single
		// header, on the 17:30 row, because the list runs newest first.
		if (position==0) {
			holder.up.setVisibility(View.VISIBLE);
			holder.down.setVisibility(View.VISIBLE);
			holder.ln_month.setVisibility(View.VISIBLE);
		}else {
			SignWorkRecordBean bean_top = getItem(position - 1);
			String strfour = sfone.format(new Date(bean_top.getDate()));
			if (strone.equals(strfour)) {
				holder.up.setVisibility(View.GONE);
				holder.down.setVisibility(View.GONE);
				holder.ln_month.setVisibility(View.GONE);
			} else {
				holder.up.setVisibility(View.VISIBLE);
				holder.down.setVisibility(View.VISIBLE);
				holder.ln_month.setVisibility(View.VISIBLE);
			}

		}

		// Parts 1 and 2 of the split are the month and the day with leading zeros kept (for
		// example 03 and 07), and an escaped suffix is added after the month.
		holder.month.setText(strone.split("-")[1] + "\u6708"); // 获取月份
		holder.day.setText(strone.split("-")[2]); // 获取日期
		
		// Only the hour and minute are kept from the HH:mm:ss string, so 08:05:42 is shown as
		// 08:05.
		holder.time.setText(strtwo.split(":")[0]+":"+strtwo.split(":")[1]); // 截取时间

		// 签到签退
		if (bean.getType() == 0 || bean.getType() == 2 || bean.getType() == 4
				|| bean.getType() == 6) {
			// Types 0, 2, 4 and 6 take this label. Sign status 0 hides both notes, 1 shows only
			// status, 2 shows only range, and 3 shows both. Any other status leaves both views as
			// the recycled row had them.
			holder.sign.setText("\u7b7e\u5230 ");
			switch (bean.getSignstatus()) {
			case 0:
				holder.status.setVisibility(View.GONE);
				holder.range.setVisibility(View.GONE);
				break;
			case 1:
				holder.status.setText("\u8fdf\u5230");
				holder.status.setVisibility(View.VISIBLE);
				holder.range.setVisibility(View.GONE);
				break;
			case 2:
				holder.range.setText("\u4e0d\u5728\u8303\u56f4\u5185");
				holder.status.setVisibility(View.GONE);
				holder.range.setVisibility(View.VISIBLE);
				break;
			case 3:
				holder.status.setText("\u8fdf\u5230");
				holder.range.setText("\u4e0d\u5728\u8303\u56f4\u5185");
				holder.status.setVisibility(View.VISIBLE);
				holder.range.setVisibility(View.VISIBLE);
				break;

			}
		} else {
			// Every other type takes this label, with the same status mapping as above but a
			// different status text.
			holder.sign.setText("\u7b7e\u9000 ");
			switch (bean.getSignstatus()) {
			case 0:
				holder.status.setVisibility(View.GONE);
				holder.range.setVisibility(View.GONE);
				break;
			case 1:
				holder.status.setText("\u65e9\u9000");
				holder.status.setVisibility(View.VISIBLE);
				holder.range.setVisibility(View.GONE);
				break;
			case 2:
				holder.range.setText("\u4e0d\u5728\u8303\u56f4\u5185");
				holder.status.setVisibility(View.GONE);
				holder.range.setVisibility(View.VISIBLE);
				break;
			case 3:
				holder.status.setText("\u65e9\u9000");
				holder.range.setText("\u4e0d\u5728\u8303\u56f4\u5185");
				holder.status.setVisibility(View.VISIBLE);
				holder.range.setVisibility(View.VISIBLE);
				break;
			}
		}

		// 类型
		switch (bean.getType()) {
		// Types pair into categories as 0-1, 2-3, 4-5 and 6-7, and the even member of each pair
		// takes the first sign label above; a type outside 0-7 keeps the recycled row's text.
		case 0:
		case 1:
			holder.leixing.setText("\u5de5\u4f5c\u8003\u52e4");
			break;
		case 2:
		case 3:
			holder.leixing.setText("\u4f1a\u8bae");
			break;
		case 4:
		case 5:
			holder.leixing.setText("\u503c\u73ed");
			break;
		case 6:
		case 7:
			holder.leixing.setText("\u5348\u9910");
			break;
		}

		holder.address.setText(bean.getAddress());// 地址
		holder.remark.setText(bean.getRemark());// 备注
		if (!bean.isLocalStatus()) {
			holder.nosynchronize.setVisibility(View.VISIBLE);
		} else {
			holder.nosynchronize.setVisibility(View.GONE);
		}

		// A new listener is set on each bind so that the captured final bean matches the position
		// this recycled view now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, SignWorkDetail.class);
				// For putExtra to accept the bean, its class must be Serializable or Parcelable.
				intent.putExtra("bean", bean);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Keeps the row's views in the view's tag so a recycled row skips thirteen findViewById calls.
	 */
	private static class ViewHolder {
		public LinearLayout ln_month;
		public TextView month;
		public TextView day;
		public TextView time;
		public TextView sign;
		public TextView leixing;
		public TextView address;
		public TextView status;
		public TextView range;
		public TextView nosynchronize;
		public TextView remark;
		public TextView up;
		public TextView down;
	}

	/**
	 * Orders by date in descending order, because comparing s2 against s1 puts larger timestamps
	 * first; for example, 2000 sorts before 1000. If either side is null, it returns -1.
	 */
	private class SignWorkRecordBeanComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			SignWorkRecordBean s1 = (SignWorkRecordBean) arg0;
			SignWorkRecordBean s2 = (SignWorkRecordBean) arg1;
			if (s1 != null && s2 != null) {
				return Long.compare(s2.getDate(), s1.getDate());
			} else {
				return -1;
			}
		}
	}

}
