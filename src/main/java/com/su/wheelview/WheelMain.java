package com.su.wheelview;

import android.view.View;

import cn.beldano.umlxe.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The year, month and day wheels of a date picker view (ids year, month, day): fills them from a
 * calendar, keeps the day wheel to the length of the chosen month, and reads the date back.
 */
public class WheelMain {
    private static int START_YEAR = 1990, END_YEAR = 2100;

    private View view;
    private WheelView wv_year;
    private WheelView wv_month;
    private WheelView wv_day;

    private static final List<String> BIG_MONTHS = Arrays.asList("1", "3", "5", "7", "8", "10", "12");
    private static final List<String> LITTLE_MONTHS = Arrays.asList("4", "6", "9", "11");

    public WheelMain(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public static int getSTART_YEAR() {
        return START_YEAR;
    }

    public static void setSTART_YEAR(int year) {
        START_YEAR = year;
    }

    public static int getEND_YEAR() {
        return END_YEAR;
    }

    public static void setEND_YEAR(int year) {
        END_YEAR = year;
    }

    /**
     * Sets the wheels to the calendar's date. A year outside START_YEAR..END_YEAR leaves the year
     * wheel on its first item.
     */
    public void initDateTimePicker(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        wv_year = (WheelView) view.findViewById(R.id.year);
        wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
        wv_year.setCyclic(true);
        wv_year.setLabel("年");
        wv_year.setCurrentItem(year - START_YEAR);

        wv_month = (WheelView) view.findViewById(R.id.month);
        wv_month.setAdapter(new NumericWheelAdapter(1, 12));
        wv_month.setCyclic(true);
        wv_month.setLabel("月");
        wv_month.setCurrentItem(month);

        wv_day = (WheelView) view.findViewById(R.id.day);
        wv_day.setCyclic(true);
        wv_day.setAdapter(new NumericWheelAdapter(1, daysOf(year, month + 1)));
        wv_day.setLabel("日");
        wv_day.setCurrentItem(day - 1);

        OnWheelChangedListener lengthOfMonth = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                wv_day.setAdapter(new NumericWheelAdapter(1, daysOf(wv_year.getCurrentItem() + START_YEAR,
                        wv_month.getCurrentItem() + 1)));
            }
        };
        wv_year.addChangingListener(lengthOfMonth);
        wv_month.addChangingListener(lengthOfMonth);
    }

    private static int daysOf(int year, int month) {
        if (BIG_MONTHS.contains(String.valueOf(month))) {
            return 31;
        }
        if (LITTLE_MONTHS.contains(String.valueOf(month))) {
            return 30;
        }
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 29 : 28;
    }

    /** The picked date as yyyy-M-d, e.g. 2015-3-7. */
    public String getTime() {
        return getYearMonth() + "-" + (wv_day.getCurrentItem() + 1);
    }

    /** The picked month as yyyy-M, e.g. 2015-3. */
    public String getYearMonth() {
        return (wv_year.getCurrentItem() + START_YEAR) + "-" + (wv_month.getCurrentItem() + 1);
    }
}
