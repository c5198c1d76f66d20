/*
 * Holds one date in a GregorianCalendar fixed to the GMT+8 zone. It keeps cached year, zero-based
 * month, day-of-month and day-of-week fields, which every constructor and the public setDate
 * refresh straight after changing the calendar.
 */
package cn.beldano.enterprise.calendar.calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class OneWeekDate {
	private GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"), Locale.ENGLISH);
	private int weeknum;
	private int year;
	private int month;
	private int day;

	public OneWeekDate() {
		setDate(c);
	}

	public OneWeekDate(int year, int month, int day) {
		// Month is zero-based, so (y, 0, 31) means January 31. The hour and minute of construction
		// are kept.
		c.set(year, month, day);
		setDate(c);
	}

	public GregorianCalendar getC() {
		return c;
	}

	public int getWeeknum() {
		return weeknum;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public void setDate(int year, int month, int day) {
		if (c == null) {
			c = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"), Locale.ENGLISH);
		}
		c.set(year, month, day);
		setDate(c);
	}

	/**
	 * The getters read only these cached copies, so a change made through getC() shows only after
	 * a later setDate call. weeknum follows Calendar.DAY_OF_WEEK, where Sunday is 1.
	 */
	private void setDate(GregorianCalendar c) {
		this.year = c.get(Calendar.YEAR);
		this.month = c.get(Calendar.MONTH);
		this.day = c.get(Calendar.DAY_OF_MONTH);
		this.weeknum = c.get(Calendar.DAY_OF_WEEK);
	}
}
