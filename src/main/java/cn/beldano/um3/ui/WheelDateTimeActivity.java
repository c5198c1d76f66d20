/*
 * Lets the user pick a start and an end date-time, either by tapping a day on the Caldroid month
 * grid or by turning five wheels for year, month, day, hour and minute. Two text fields hold the
 * start and the end as text, and the wheels write to them in yyyy-MM-dd HH:mm form. Only one field
 * is current at a time: the wheels edit that field, and they reload from it whenever the user
 * switches fields. An optional fixed range, picked with four mutually exclusive check boxes, keeps
 * the other field that far from the one being edited. The title's right button returns both
 * strings only if the end is not before the start.
 */
package cn.beldano.um3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.calendar.calendar.CaldroidFragment;
import cn.beldano.enterprise.calendar.calendar.CaldroidListener;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.su.wheelview.NumericWheelAdapter;
import com.su.wheelview.OnWheelChangedListener;
import com.su.wheelview.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 调用方式：通过 "starttime"、"endtime" 传入起止时间，
 * 结果通过 "retstarttime"、"retendtime" 返回。
 */
public class WheelDateTimeActivity extends FragmentActivity  {
	private TitlePanel mTitlePanel;
	/**
	 * mTextCurrentDate points at either mTextStartDate or mTextEndDate and is compared by
	 * reference. It decides which field the wheel changes write to and which field
	 * setTimeRangeData treats as the source.
	 */
	private TextView mTextStartDate, mTextEndDate, mTextCurrentDate;
	private LinearLayout mLLayoutStartDate, mLLayoutEndDate;
	private LinearLayout mLLayoutPicker;
	private LinearLayout mLLayoutTimeRange;

	private WheelView mWheelYear;
	private WheelView mWheelMonth;
	private WheelView mWheelDay;
	private WheelView mWheelHour;
	private WheelView mWheelMin;

	/**
	 * Bounds of the year wheel, fixed in initData at 50 years either side of the initial year; the
	 * wheel index is year - START_YEAR.
	 */
	private int START_YEAR, END_YEAR;
	private CaldroidFragment mCaldroidFragment = null;

	/**
	 * Working values behind the wheels. mNMonth is zero-based as in Calendar.MONTH, while mNDay is
	 * 1-based, so the day wheel index is mNDay - 1.
	 */
	private int mNYear = 0;
	private int mNMonth = 0;
	private int mNDay = 0;
	private int mNHour = 0;
	private int mNMinute = 0;
	/**
	 * Milliseconds between start and end, set by the check boxes; 0 means no fixed range, and
	 * setTimeRangeData then does nothing.
	 */
	private long mLTimeRange = 0;
	
	private CheckBox mCheckBox_1, mCheckBox_2, mCheckBox_3, mCheckBox_4;


	private Calendar mCalendar;
	/**
	 * Month numbers are stored 1-based as strings, so lookups convert with String.valueOf(month
	 * index + 1). February is in neither list and falls through to the leap-year test.
	 */
	private List<String> mListBigMonth = new ArrayList<String>();
	private List<String> mListLittleMonth = new ArrayList<String>();
	private String mStartTime ;
	private String mEndTime ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wheel_date_time);

		initView();
		mCalendar = Calendar.getInstance();
		// The default range runs from now to one hour later. The calendar is moved back afterwards
		// so the wheels and the month grid start at now, not at the end time.
		mStartTime = StringToolKit.Long2WordYMD(mCalendar.getTimeInMillis());
		mCalendar.add(Calendar.HOUR_OF_DAY, 1);
		mEndTime = StringToolKit.Long2WordYMD(mCalendar.getTimeInMillis());
		mCalendar.add(Calendar.HOUR_OF_DAY, -1);
		

		// Both extras must be present. Only the start is parsed, and if it parses to null the
		// defaults stay; the end string is taken as given.
		if (getIntent().getStringExtra("starttime") != null
				&& getIntent().getStringExtra("endtime") != null) {
			try {
				Date d = StringToolKit.String2Date2(getIntent().getStringExtra("starttime"));
				if(d!=null){
					mCalendar.setTime(d);
					mStartTime = getIntent().getStringExtra("starttime");
					mEndTime = getIntent().getStringExtra("endtime");
				}
			} catch (Exception e) {
				// Any parse exception leaves the defaults in place.
				e.printStackTrace();
			}
		}

		// The grid is created only after mCalendar is settled, since it reads its month and year
		// from it. initData then reads the same calendar for the wheels.
		initCaldroid(mCalendar, false, false);
		initData();

	}

	private void initView() {
		mTitlePanel = new TitlePanel(this);
		mLLayoutStartDate = (LinearLayout) findViewById(R.id.start_date_llayout_activity_wheel_date_time);
		mLLayoutStartDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs before the current field changes, so tapping the field already being edited
				// toggles the picker, while tapping the other field always shows it.
				switchWheelViewShow(mTextStartDate);

				// Wheels are reloaded only when switching fields, so re-tapping the current field
				// leaves them where they are.
				if(mTextCurrentDate!=mTextStartDate){
					setSelectedTime(v, mTextStartDate);
				}
			}
		});

		mLLayoutEndDate = (LinearLayout) findViewById(R.id.end_date_llayout_activity_wheel_date_time);
		mLLayoutEndDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchWheelViewShow(mTextEndDate);

				if(mTextCurrentDate!=mTextEndDate){
					setSelectedTime(v, mTextEndDate);
				}
			}
		});

		mTextStartDate = (TextView) findViewById(R.id.start_date_text_activity_wheel_date_time);
		// The start is current at launch, which matches the wheels, since initData fills them from
		// the start time.
		mTextCurrentDate = mTextStartDate;
		mTextEndDate = (TextView) findViewById(R.id.end_date_text_activity_wheel_date_time);

		mLLayoutPicker = (LinearLayout) findViewById(R.id.time_picker_llayout_activity_wheel_date_time);

		mWheelYear = (WheelView) findViewById(R.id.year_wheel_activity_wheel_date_time);
		mWheelMonth = (WheelView) findViewById(R.id.month_wheel_activity_wheel_date_time);
		mWheelDay = (WheelView) findViewById(R.id.day_wheel_activity_wheel_date_time);
		mWheelHour = (WheelView) findViewById(R.id.hour_wheel_activity_wheel_date_time);
		mWheelMin = (WheelView) findViewById(R.id.mins_wheel_activity_wheel_date_time);

		mLLayoutTimeRange = (LinearLayout) findViewById(R.id.time_range_llayout_activity_wheel_date_time);
		mCheckBox_1 = (CheckBox) findViewById(R.id.checkbox1_activity_wheel_date_time);
		mCheckBox_1.setOnClickListener(new OnClickListener() {//30分钟
			
			@Override
			public void onClick(View v) {
				// Reset first so that unchecking a box clears the range. The other boxes are then
				// unchecked, so at most one range is active. For example, 30*60*1000 = 1,800,000
				// ms.
				mLTimeRange = 0;
				if(mCheckBox_1.isChecked()){
					mLTimeRange = 30*60*1000;
					setTimeRangeData();
				}
				mCheckBox_2.setChecked(false);
				mCheckBox_3.setChecked(false);
				mCheckBox_4.setChecked(false);
			}
		});

		mCheckBox_2 = (CheckBox) findViewById(R.id.checkbox2_activity_wheel_date_time);
		mCheckBox_2.setOnClickListener(new OnClickListener() {//2小时
			
			@Override
			public void onClick(View v) {
				mLTimeRange = 0;
				if(mCheckBox_2.isChecked()){
					mLTimeRange = 2*60*60*1000;
					setTimeRangeData();
				}
				mCheckBox_1.setChecked(false);
				mCheckBox_3.setChecked(false);
				mCheckBox_4.setChecked(false);
			}
		});

		mCheckBox_3 = (CheckBox) findViewById(R.id.checkbox3_activity_wheel_date_time);
		mCheckBox_3.setOnClickListener(new OnClickListener() {//1天
			
			@Override
			public void onClick(View v) {
				mLTimeRange = 0;
				if(mCheckBox_3.isChecked()){
					// One day less one second: 86,400,000 - 1,000 = 86,399,000 ms, so a start at
					// 00:00:00 gives an end at 23:59:59 the same day.
					mLTimeRange = 24*60*60*1000-1000;
					setTimeRangeData();
				}
				mCheckBox_1.setChecked(false);
				mCheckBox_2.setChecked(false);
				mCheckBox_4.setChecked(false);
			}
		});

		mCheckBox_4 = (CheckBox) findViewById(R.id.checkbox4_activity_wheel_date_time);
		mCheckBox_4.setOnClickListener(new OnClickListener() {//7天
			
			@Override
			public void onClick(View v) {
				mLTimeRange = 0;
				if(mCheckBox_4.isChecked()){
					// 7*24*60*60*1000 = 604,800,000, which still fits in an int before it is
					// widened to long.
					mLTimeRange = 7*24*60*60*1000;
					setTimeRangeData();
				}
				mCheckBox_1.setChecked(false);
				mCheckBox_2.setChecked(false);
				mCheckBox_3.setChecked(false);
			}
		});
	}

	private void initData() {
		mTitlePanel.setTtile("起止时间");
		mTitlePanel.setRightTitle("确定");

		mTitlePanel.right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				
				// Both fields are re-parsed from their text, so the check compares exactly the
				// strings that will be returned.
				Date startDate = StringToolKit.String2Date2(mTextStartDate.getText().toString());
				Date endDate = StringToolKit.String2Date2(mTextEndDate.getText().toString());
				
				// An equal start and end is accepted; only a strictly earlier end is rejected, and
				// the screen then stays open.
				if(endDate.getTime() < startDate.getTime()){
					UIToolKit.showToastShort(WheelDateTimeActivity.this, "结束时间不能早于开始时间");
				}else{
					intent.putExtra("retstarttime", mTextStartDate.getText().toString());
					intent.putExtra("retendtime", mTextEndDate.getText().toString());
					setResult(RESULT_OK, intent);
					finish();
				}
			
			}
		});
		// 添加大小月月份并将其转换为list,方便之后的判断
		String[] strBigMonths = { "1", "3", "5", "7", "8", "10", "12" };
		String[] strLittleMonths = { "4", "6", "9", "11" };
		mListBigMonth.addAll(Arrays.asList(strBigMonths));
		mListLittleMonth.addAll(Arrays.asList(strLittleMonths));
		// 获取日历中的时间
		mNYear = mCalendar.get(Calendar.YEAR);
		mNMonth = mCalendar.get(Calendar.MONTH);
		mNDay = mCalendar.get(Calendar.DATE);
		mNHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		mNMinute = mCalendar.get(Calendar.MINUTE);

		// An initial year Y gives a wheel from Y-50 to Y+50, with the current item at index 50.
		START_YEAR = mNYear - 50;
		END_YEAR = mNYear + 50;
		
		mTextStartDate.setText(mStartTime);
		mTextEndDate.setText(mEndTime);

		// 年
		mWheelYear.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		mWheelYear.setCyclic(true);
		mWheelYear.setLabel("年");
		mWheelYear.setCurrentItem(mNYear - START_YEAR);
		// 月
		mWheelMonth.setAdapter(new NumericWheelAdapter(1, 12));
		mWheelMonth.setCyclic(true);
		mWheelMonth.setLabel("月");
		// NumericWheelAdapter(1, 12) puts month 1 at index 0, so the zero-based Calendar month is
		// used directly as the index.
		mWheelMonth.setCurrentItem(mNMonth);
		// 日
		mWheelDay.setCyclic(true);
		// 判断大小月及是否闰年,用来确定"日"的数据
		if (mListBigMonth.contains(String.valueOf(mNMonth + 1))) {
			mWheelDay.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (mListLittleMonth
				.contains(String.valueOf(mNMonth + 1))) {
			mWheelDay.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			if ((mNYear % 4 == 0 && mNYear % 100 != 0)
					|| mNYear % 400 == 0) {
				mWheelDay.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				mWheelDay.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		mWheelDay.setLabel("日");
		// The day adapter must be set first so that index mNDay - 1 falls inside its range; for
		// example, day 31 needs the 1..31 adapter at index 30.
		mWheelDay.setCurrentItem(mNDay - 1);
		mWheelDay.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Day index 0 is day 1.
				mNDay = newValue + 1;
				setCurrentDateData();
			}
		});
		
		// 时
		mWheelHour.setAdapter(new NumericWheelAdapter(0, 23));
		mWheelHour.setCyclic(true);
		mWheelHour.setCurrentItem(mNHour);
		mWheelHour.setLabel("时");
		mWheelHour.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mNHour = newValue;
				setCurrentDateData();
			}
		});
		// 分
		mWheelMin.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mWheelMin.setCyclic(true);
		mWheelMin.setLabel("分");
		mWheelMin.setCurrentItem(mNMinute);
		mWheelMin.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mNMinute = newValue;
				setCurrentDateData();
			}
		});

		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue,
					int newValue) {
				// 判断是否为闰年,在2月内调用
				int year_num = newValue + START_YEAR;
				// Only February depends on the year, so the other months keep their day adapter.
				if (mWheelMonth.getCurrentItem() + 1 == 2) {
					if (year_num % 4 == 0 && year_num % 100 != 0
							|| year_num % 400 == 0) {
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}

				mNYear = year_num;
				setCurrentDateData();
			}
		};

		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue,
					int newValue) {
				Logger.e("OnWheelChangedListener", "Month:"+newValue);
				// 判断大小月及是否闰年,用来确定"日"的数据
				int month_num = newValue + 1;
				if (mListBigMonth.contains(String.valueOf(month_num))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (mListLittleMonth.contains(String
						.valueOf(month_num))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((mWheelYear.getCurrentItem() + START_YEAR) % 4 == 0 && (mWheelYear
							.getCurrentItem() + START_YEAR) % 100 != 0)
							|| (mWheelYear.getCurrentItem() + START_YEAR)
									% 400 == 0) {
						mWheelDay
								.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						mWheelDay
								.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}

				mNMonth = newValue;
				Calendar monthCalendar = Calendar.getInstance();
				monthCalendar.clear();
				// clear() drops the time fields so that getActualMaximum sees only the year, the
				// month and day 1. Calendar's month is zero-based, so newValue is passed
				// unchanged.
				monthCalendar.set(mWheelYear.getCurrentItem() + START_YEAR, newValue, 1);
				int maxDay = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				// Example: day 31 followed by a switch to April gives maxDay 30, so mNDay becomes
				// 30 and the day wheel moves to index 29 before the text is rebuilt.
				if (mNDay > maxDay) {
					mNDay = maxDay;
					mWheelDay.setCurrentItem(mNDay - 1);
				}
				setCurrentDateData();
			}
		};

		mWheelYear.addChangingListener(wheelListener_year);
		mWheelMonth.addChangingListener(wheelListener_month);

		// 16 dp are converted to pixels for this device and written into each wheel's TEXT_SIZE
		// field.
		int textSize =  UIToolKit.dip2px(this, 16);
		mWheelDay.TEXT_SIZE = textSize;
		mWheelHour.TEXT_SIZE = textSize;
		mWheelMin.TEXT_SIZE = textSize;
		mWheelMonth.TEXT_SIZE = textSize;
		mWheelYear.TEXT_SIZE = textSize;
	}
	
	
    public void initCaldroid(Calendar calendar, boolean isNeedTransition, boolean isDisplaySeletedDay) {
    	
        // A new fragment is built on every call and replaces the previous one in the container, so
        // the listener is attached again below.
        mCaldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();

        // The arguments take a 1-based month, hence the + 1 on Calendar.MONTH.
        args.putInt("month", calendar.get(Calendar.MONTH) + 1);
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putBoolean("enableSwipe", true);
        args.putBoolean("sixWeeksInCalendar", false);
        mCaldroidFragment.setArguments(args);

        // onCreate passes false, so nothing is highlighted at launch; setCurrentDateData(Date)
        // passes true to mark the tapped day.
        if(isDisplaySeletedDay){
            mCaldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_select_back, calendar.getTime());
            mCaldroidFragment.setTextColorForDate(R.color.caldroid_date_color, calendar.getTime());
        }

        repalceLayoutWithFragment(R.id.calendar_activity_wheel_date_time, mCaldroidFragment, isNeedTransition);
        mCaldroidFragment.setCaldroidListener(listener);
    }
    
    private void repalceLayoutWithFragment(int layoutID, Fragment fragment, boolean isNeedTransition) {
        FragmentTransaction t = getFragTransaction();
        // The transition applies only when asked for; both calls in this class pass false.
        if(isNeedTransition) {
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        if(t != null) {
            t.replace(layoutID, fragment);
            t.commit();
        }
    }
    
    private FragmentTransaction getFragTransaction() {
        return getSupportFragmentManager().beginTransaction();
    }
    
    final private CaldroidListener listener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view, int position) {
        	// Positions run row by row, seven to a week, so position / 7 is the row. Positions 0-6
        	// get the white background, 7-13 the blue one, and so on alternating.
        	if((position/7)%2==0){
        		view.setBackgroundResource(R.drawable.calendar_select_back_old_white);
        	}else{
        		view.setBackgroundResource(R.drawable.calendar_select_back_old_blue);
        	}
        	
            setCurrentDateData(date);
        }

        @Override
        public void onChangeMonth(int month, int year) {

        }

        @Override
        public void onLongClickDate(Date date, View view) {

        }

        @Override
        public void onCaldroidViewCreated() {

        }

		@Override
		public void onTodayClick(View v) {
			// The today button goes through the same path as tapping a date, using the current
			// moment.
			setCurrentDateData(new Date());
		}

		@Override
		public void onTitleClick(int year, int month) {
			
		}

    };

	private void setCurrentDateData() {//yyyy-MM-dd HH:mm
		// Pads month, day, hour and minute to two digits. For example, mNMonth 2, mNDay 5, mNHour
		// 9 and mNMinute 7 give "-03-05 09:07" after the year.
		mTextCurrentDate.setText(mNYear + "-"
				+ ((mNMonth + 1) > 9 ? (mNMonth + 1) : ("0" + (mNMonth + 1)))
				+ "-" + (mNDay > 9 ? mNDay : ("0" + mNDay)) + " "
				+ (mNHour > 9 ? mNHour : ("0" + mNHour)) + ":"
				+ (mNMinute > 9 ? mNMinute : ("0" + mNMinute)));
		// After each wheel change the other field follows the edited one when a range is active.
		setTimeRangeData();
	}

	private void setCurrentDateData(Date date) {
		// Both fields are rewritten from the tapped day, whichever one is current. With a range,
		// the end is the start value plus mLTimeRange; without one, get24HourMillis(date, false)
		// supplies it.
		mStartTime = StringToolKit.Long2WordYMD(StringToolKit.get24HourMillis(date, true));
		if(mLTimeRange == 0){
			mEndTime = StringToolKit.Long2WordYMD(StringToolKit.get24HourMillis(date, false));
		}else{
			Date dateDes = new Date(StringToolKit.get24HourMillis(date, true)+mLTimeRange);
			mEndTime = StringToolKit.Long2WordYMD(dateDes.getTime());
		}
		mTextStartDate.setText(mStartTime);
		mTextEndDate.setText(mEndTime);
		
		mCalendar.setTime(date);
		// Rebuilds the grid on the tapped month with that day highlighted.
		initCaldroid(mCalendar, false, true);
		
		// Reloads the wheels from the current field's new text. Passing the matching layout keeps
		// the highlight on the row being edited.
		if(mTextCurrentDate == mTextStartDate){
			setSelectedTime(mLLayoutStartDate, mTextCurrentDate);
		}else{
			setSelectedTime(mLLayoutEndDate, mTextCurrentDate);
		}
	}
	
	private void setTimeRangeData(){
		if(mLTimeRange == 0){
			return;
		}
		
		Date dateSource = StringToolKit.String2Date2(mTextCurrentDate.getText().toString());
		// Compared by view id. When the start is current, the end moves forward by the range;
		// otherwise the start moves back. Example: with the 2-hour box, a start of 08:00 gives an
		// end of 10:00, and editing the end to 18:00 gives a start of 16:00.
		if(mTextCurrentDate.getId() == R.id.start_date_text_activity_wheel_date_time){
			Date dateDes = new Date(dateSource.getTime()+mLTimeRange);
			mTextEndDate.setText(StringToolKit.Long2WordYMD(dateDes.getTime()));
		}else{
			Date dateDes = new Date(dateSource.getTime()-mLTimeRange);
			mTextStartDate.setText(StringToolKit.Long2WordYMD(dateDes.getTime()));
		}
	}
	
	private void setSelectedTime(View v, TextView textCurrentDate){
		mTextCurrentDate = textCurrentDate;
		
		// Both rows are reset before the tapped one is highlighted, so only one row shows as
		// selected.
		mLLayoutStartDate.setBackgroundResource(R.drawable.goble_list_bg);
		mLLayoutEndDate.setBackgroundResource(R.drawable.goble_list_bg);
		v.setBackgroundResource(R.drawable.gobel_btn_blue_n);
		
		// The wheels always reload from this field's text, so wheel positions left from the other
		// field are not carried over.
		Date date = StringToolKit.String2Date2(mTextCurrentDate.getText().toString());
		
		mCalendar.setTime(date);
		mNYear = mCalendar.get(Calendar.YEAR);
		mNMonth = mCalendar.get(Calendar.MONTH);
		mNDay = mCalendar.get(Calendar.DATE);
		mNHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		mNMinute = mCalendar.get(Calendar.MINUTE);
		
		// The year index assumes the parsed year lies within START_YEAR..END_YEAR.
		mWheelYear.setCurrentItem(mNYear - START_YEAR);
		mWheelMonth.setCurrentItem(mNMonth);
		mWheelDay.setCurrentItem(mNDay - 1);
		mWheelHour.setCurrentItem(mNHour);
		mWheelMin.setCurrentItem(mNMinute);
	}
	
	private void switchWheelViewShow(TextView textCurrentDate){
		// The same field toggles the picker; a different field always opens it.
		if(mTextCurrentDate == textCurrentDate){
			if(mLLayoutPicker.getVisibility() == View.VISIBLE){
				mLLayoutPicker.setVisibility(View.GONE);
			}else{
				mLLayoutPicker.setVisibility(View.VISIBLE);
			}
		}else{
			mLLayoutPicker.setVisibility(View.VISIBLE);
		}
	}


}
