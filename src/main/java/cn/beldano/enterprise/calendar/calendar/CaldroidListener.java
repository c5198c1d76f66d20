package cn.beldano.enterprise.calendar.calendar;

import android.view.View;

import java.util.Date;

/** What a CaldroidFragment reports to its screen. Months are 1-based. */
public abstract class CaldroidListener {

	/** A day was tapped; position is its cell in the grid (7 a row). */
	public abstract void onSelectDate(Date date, View view, int position);

	public void onLongClickDate(Date date, View view) {
	}

	public void onChangeMonth(int month, int year) {
	}

	public void onCaldroidViewCreated() {
	}

	public void onTitleClick(int year, int month) {
	}

	public void onTodayClick(View v) {
	}
}
