/*
 * Lists attendance records newest first, and shows a date-and-weekday header only on the first
 * record of each day. Each row shows the full date, the time with seconds, the remark, the
 * address, a category text from the type, a sign label chosen by whether the type is even, and an
 * icon chosen by isLocalStatus. When the effective flag is 1, a suffix is added to the address and
 * colored red. A tap opens the detail activity with the record as an extra; the constructor sorts
 * the passed list in place, and getCount and getItem check for a null list.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class SignworkAdapter extends BaseAdapter { 
	private List<SignWorkRecordBean> list = null; 
	private Context mContext = null; 
	private LayoutInflater mInflater = null; 
	private int length;
	public SignworkAdapter(List<SignWorkRecordBean> list, Context mContext) { 
		// Sorting happens once, in place, and needTitle depends on it, because records from one
		// day must sit next to each other for the header to show only once.
		Collections.sort(list, new SignWorkRecordBeanComparator());
		this.list = list;
		this.mContext = mContext; 
		mInflater = LayoutInflater.from(this.mContext); 
	} 
	@Override 
	public int getCount() { 
		if (list!=null) { 
			return list.size(); 
		} 
		return 0; 
	} 
	@Override 
	public Object getItem(int position) { 
		// Positions at or past the count give null, and getView then returns the view without
		// binding it.
		if (list!=null && position<getCount()) { 
			return list.get(position); 
		} 
		return null; 
	} 
	@Override 
	public long getItemId(int position) { 
		return position; 
	} 
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
		length=list.size();
		ViewHolder viewHolder = null; 
		if (convertView==null) { 
			convertView = mInflater.inflate(R.layout.signwork_listview, null); 
			viewHolder = new ViewHolder(); 
			viewHolder.showdate = (LinearLayout) convertView.findViewById(R.id.showdate);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.week = (TextView) convertView.findViewById(R.id.week);
			viewHolder.tv_sign = (TextView) convertView.findViewById(R.id.tv_sign);
			viewHolder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			viewHolder.tv_category = (TextView) convertView.findViewById(R.id.tv_category);
			viewHolder.tv_beizhu = (TextView) convertView.findViewById(R.id.tv_beizhu);
			viewHolder.tv_title_sign = (TextView) convertView.findViewById(R.id.tv_title_sign);
			viewHolder.localStatusImg = (ImageView) convertView.findViewById(R.id.localstatus);
			convertView.setTag(viewHolder); 
		} else { 
			viewHolder = (ViewHolder) convertView.getTag(); 
		} 
		// When no bean is found, the row is returned as is and keeps whatever the recycled view
		// last showed.
		final SignWorkRecordBean bean=(SignWorkRecordBean) getItem(position);
		if(bean!=null) {
			
			//星期
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(bean.getDate()));
			// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), and all seven values are handled,
			// each with its own escaped weekday text.
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				viewHolder.week.setText("\u5468\u65e5");
				break;
			case Calendar.MONDAY:
				viewHolder.week.setText("\u5468\u4e00");
				break;
			case Calendar.TUESDAY:
				viewHolder.week.setText("\u5468\u4e8c");
				break;
			case Calendar.WEDNESDAY:
				viewHolder.week.setText("\u5468\u4e09");
				break;
			case Calendar.THURSDAY:
				viewHolder.week.setText("\u5468\u56db");
				break;
			case Calendar.FRIDAY:
				viewHolder.week.setText("\u5468\u4e94");
				break;
			case Calendar.SATURDAY:
				viewHolder.week.setText("\u5468\u516d");
				break;
			}
		
	    //日期 
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		// The formatters use the device's default time zone, so one timestamp can land on
		// different dates, and change the grouping, on devices set to different zones.
		String str=sf.format(new Date(bean.getDate()));
		viewHolder.date.setText(str);
		
		//签到
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
		String str1=sdf1.format(new Date(bean.getDate()));
		viewHolder.tv_sign.setText(str1);
		
		//备注
		viewHolder.tv_beizhu.setText(bean.getRemark());
		//地址
		if (bean.getEffective()==1) {
			// The suffix is appended first, and the span then colors from the address length to
			// the end of the text so that only the suffix turns red. For a 5-character address,
			// index 5 through the end is red.
			viewHolder.tv_address.setText(bean.getAddress()+"\uff08\u4e0d\u5728\u8303\u56f4\u5185\uff09");
			// This local hides the field of the same name and holds only the address length, which
			// marks where the span starts.
			int length=bean.getAddress().length();
			SpannableStringBuilder builder = new SpannableStringBuilder(viewHolder.tv_address.getText().toString());
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
			// SPAN_EXCLUSIVE_EXCLUSIVE keeps text that is later inserted at either edge outside
			// the red span.
			builder.setSpan(redSpan, length, viewHolder.tv_address.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.tv_address.setText(builder);

		}else {
			viewHolder.tv_address.setText(bean.getAddress());
		}
		
		//类别
		switch (bean.getType()) {
		// Types pair as 0-1, 2-3, 4-5 and 6-7, each pair sharing one category text; any other
		// value keeps the recycled row's text.
		case 0:
			viewHolder.tv_category.setText("\u5de5\u4f5c\u8003\u52e4");
			break;
		case 1:
			viewHolder.tv_category.setText("\u5de5\u4f5c\u8003\u52e4");
			break;
		case 2:
			viewHolder.tv_category.setText("\u4f1a\u8bae");
			break;
		case 3:
			viewHolder.tv_category.setText("\u4f1a\u8bae");
			break;
		case 4:
			viewHolder.tv_category.setText("\u503c\u73ed");
			break;
		case 5:
			viewHolder.tv_category.setText("\u503c\u73ed");
			break;
		case 6:
			viewHolder.tv_category.setText("\u5348\u9910");
			break;
		case 7:
			viewHolder.tv_category.setText("\u5348\u9910");
			break;
		}
		//签到签退
		  if(bean.getType()==0||bean.getType()==2||bean.getType()==4||bean.getType()==6) {
			   // Types 0, 2, 4 and 6 take the first label, and every other type takes the second.
			   viewHolder.tv_title_sign.setText("\u7b7e\u5230 \uff1a"); 
		   }else { 
			   viewHolder.tv_title_sign.setText("\u7b7e\u9000 \uff1a"); 
		   }
		  // Visibility is set on both branches because a recycled row may carry the other state.
		  if (needTitle(position)) {
			  viewHolder.showdate.setVisibility(View.VISIBLE);		
		  }else {
			  viewHolder.showdate.setVisibility(View.GONE);
		  }
		  // true sets the notepad icon and false sets the local-mark icon, so a recycled row
		  // always gets replaced.
		  if (bean.isLocalStatus()){
			  viewHolder.localStatusImg.setImageResource(R.drawable.notepad_icon);
		  }else{
			  viewHolder.localStatusImg.setImageResource(R.drawable.notepad_local_mark);
		  }
		  
		  // The listener is replaced on each bind so a recycled view opens the record it now
		  // shows.
		  convertView.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(mContext, SignWorkDetail.class);
					intent.putExtra("bean", bean);
					mContext.startActivity(intent);
					
				}
			});
		
		}
		return convertView;
		
	}
	/**
     * 控制是否显示日期逻辑
     * @param position
     * @return
     */
	private boolean needTitle(int position) {
		// Position 0 always needs a header. Any other position compares its yyyy-MM-dd string with
		// the row above, so all times on one day share the header of that day's first row.
		boolean ret = true;
		if (position != 0) {
			// 日期
			SignWorkRecordBean record = (SignWorkRecordBean) getItem(position);
			long date = record.getDate();
			
			// 上一条
			record = (SignWorkRecordBean) getItem(position - 1);
			long date_top = record.getDate();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String str1 = sdf.format(new Date(date));
			String str2 = sdf.format(new Date(date_top));

			// A record at 23:59 and one at 00:01 the next day give different strings, so the later
			// row gets its own header.
			ret = !str1.equals(str2);
		}
		return ret;

	}
	/**
	 * Keeps the row's views in the view's tag so a recycled row skips the findViewById calls.
	 */
	private class ViewHolder {
		public LinearLayout showdate;
		public TextView date;
		public TextView week;
		public TextView tv_sign;
		public TextView tv_address;
		public TextView tv_category;
		public TextView tv_beizhu;
		public TextView tv_title_sign;
		public ImageView localStatusImg;
		}
	 /**
	  * Orders records newest first by date. Equal dates return 0.
	  */
	 private class SignWorkRecordBeanComparator implements Comparator {
		    @Override
		    public int compare(Object arg0, Object arg1) {
		    	SignWorkRecordBean s1 = (SignWorkRecordBean)arg0;
		    	SignWorkRecordBean s2 = (SignWorkRecordBean)arg1;
		    	// Using explicit comparisons avoids the overflow that subtracting two long dates
		    	// and casting the result to int could cause.
		    	return  s1.getDate() > s2.getDate()?-1:(s1.getDate() < s2.getDate()?1:0);
		    }
		  }
}
