package cn.beldano.enterprise.calendar.calendar;

import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

/**
 * The Chinese lunar date of a day, for the small second line of the calendar cells.
 */
public class ChinaDate {

	/** Lunar month names by month number 1..12 ("正" is the first month). */
	public static final String[] nStr1 = { "", "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };

	private static final String[] nStr2 = { "初", "十", "廿", "卅" };
	private static final String[] nStr3 = { "十", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	/**
	 * Lunar year, month (1-based) and day of a solar date, month 1-based; index 6 is 1 in a leap
	 * month.
	 */
	public static long[] calElement(int y, int m, int d) {
		ChineseCalendar cc = new ChineseCalendar();
		cc.setTimeInMillis(new GregorianCalendar(y, m - 1, d, 12, 0).getTimeInMillis());
		long[] nongDate = new long[7];
		nongDate[0] = cc.get(ChineseCalendar.EXTENDED_YEAR) - 2637;
		nongDate[1] = cc.get(ChineseCalendar.MONTH) + 1;
		nongDate[2] = cc.get(ChineseCalendar.DAY_OF_MONTH);
		nongDate[6] = cc.get(ChineseCalendar.IS_LEAP_MONTH);
		return nongDate;
	}

	/** The day of a lunar month as written: 初一 … 初十, 十一 … 二十, 廿一 … 三十. */
	public static String getChinaDate(int day) {
		if (day == 10) {
			return "初十";
		}
		if (day == 20) {
			return "二十";
		}
		if (day == 30) {
			return "三十";
		}
		return nStr2[day / 10] + nStr3[day % 10];
	}
}
