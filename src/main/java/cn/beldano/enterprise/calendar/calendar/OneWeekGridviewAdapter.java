/*
 * Backs a grid of day cells, one per Calendar in the list, showing the day of month with a Chinese
 * lunar label beneath it. Each cell first gets a near-white background. The OneWeekDate passed in
 * is drawn with the selected drawable; failing that, the device's current date gets the today
 * drawable and dark text. The current date is read once in the constructor and stays fixed for the
 * adapter's life.
 */
package cn.beldano.enterprise.calendar.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.umlxe.R;

import java.util.Calendar;
import java.util.List;

public class OneWeekGridviewAdapter extends BaseAdapter {
	private List<Calendar> weekDate;
	private LayoutInflater inflater = null;

	/**
	 * Year, zero-based month and day of month of the device date in the default time zone,
	 * compared field by field against each cell.
	 */
	private int[] curDayYYYYMMdd = new int[3];
	/**
	 * Held by reference, so setDate on the same object changes which cell is marked the next time
	 * the grid redraws.
	 */
	private OneWeekDate mSelectedDate;

	public OneWeekGridviewAdapter(Context context, List<Calendar> week_date, OneWeekDate currentDay) {
		super();
		this.weekDate = week_date;
		curDayYYYYMMdd = initCurrentDate();
		this.mSelectedDate = currentDay;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return weekDate.size();
	}

	public Calendar getItem(int position) {
		return weekDate.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled cell brings its ViewHolder as the tag, so findViewById runs only when a cell
		// is inflated.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.calendar_oneweek_griditem, null);
			holder.mRLayout = (RelativeLayout) convertView.findViewById(R.id.oneWeekItemLayout);
			holder.mLLayout = (LinearLayout) convertView.findViewById(R.id.item_llayout);
			holder.mTextView = (TextView) convertView.findViewById(R.id.item_text);
			holder.mTextChinaDay = (TextView) convertView.findViewById(R.id.chinadate_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Calendar day = weekDate.get(position);
		holder.mTextView.setText("" + day.get(Calendar.DAY_OF_MONTH));
		// The background is reset before the checks because a recycled cell may still carry the
		// previous day's selected or today drawable. Selected takes precedence over today when
		// both match.
		holder.mLLayout.setBackgroundColor(Color.parseColor("#FFFEFF"));
		if (isSelectedDay(day)) {// 选中日期
			holder.mLLayout.setBackgroundResource(R.drawable.calendar_select_back_old_white);
		} else if (isCurrentDay(day)) {
			holder.mLLayout.setBackgroundResource(R.drawable.calendar_today_back);
			holder.mTextView.setTextColor(Color.parseColor("#FF333333"));
		}

		// Calendar months start at 0, so the month is passed plus one. Element 2 of the result
		// chooses the day label and element 1 the month label.
		long[] chinaElements = ChinaDate.calElement(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		String strChinaDay = ChinaDate.getChinaDate((int) chinaElements[2]);
		// On the first lunar day the cell shows the month name from nStr1 followed by 月 in place
		// of the day label.
		if (strChinaDay.equals("初一")) {
			strChinaDay = ChinaDate.nStr1[(int) chinaElements[1]] + "月";
		}
		holder.mTextChinaDay.setText(strChinaDay);
		return convertView;
	}

	/**
	 * 判断传进来的日期是否是当天日期
	 * 
	 * @param date
	 * @return
	 */
	private boolean isCurrentDay(Calendar date) {
		if (curDayYYYYMMdd[0] == date.get(Calendar.YEAR)
				&& curDayYYYYMMdd[1] == date.get(Calendar.MONTH)
				&& curDayYYYYMMdd[2] == date.get(Calendar.DAY_OF_MONTH)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断时间是不是点击的那三个样式
	 * 
	 * @param date
	 * @return
	 */
	private boolean isSelectedDay(Calendar date) {
		if (mSelectedDate.getYear() == date.get(Calendar.YEAR)
				&& mSelectedDate.getMonth() == date.get(Calendar.MONTH)
				&& mSelectedDate.getDay() == date.get(Calendar.DAY_OF_MONTH)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 初始化当前日期
	 */
	private int[] initCurrentDate() {
		Calendar cal = Calendar.getInstance();
		int[] date = new int[3];
		date[0] = cal.get(Calendar.YEAR);
		date[1] = cal.get(Calendar.MONTH);
		date[2] = cal.get(Calendar.DAY_OF_MONTH);
		return date;
	}

	static class ViewHolder {
		public RelativeLayout mRLayout;
		public LinearLayout mLLayout;
		public TextView mTextView;
		public TextView mTextChinaDay;

		public ViewHolder() {
			mRLayout = null;
			mLLayout = null;
			mTextView = null;
			mTextChinaDay = null;
		}
	}

}
