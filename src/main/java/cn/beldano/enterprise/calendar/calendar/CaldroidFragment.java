/*
 * Builds the calendar entirely in code: a header row, the weekday labels and a 7-column grid whose
 * cells come from the dates list. Month and year live in fields. moveMonth changes them,
 * buildDates refills dates and the title, and refresh redraws the grid. Colours are kept in maps
 * keyed by day, so a setter works for any date and applies whenever that date is shown. Every user
 * action goes to the CaldroidListener, which must be set before onCreateView to hear the first
 * onChangeMonth.
 */
package cn.beldano.enterprise.calendar.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A month calendar: title (tap to pick a month), arrows and a "today" button, and a 7-column
 * grid of days from Sunday. Arguments: "month" (1-based), "year", "enableSwipe" (fling to
 * change month) and "sixWeeksInCalendar" (always six rows, else only the rows needed).
 * Dates given a background or text colour keep them while the month is shown.
 */
public class CaldroidFragment extends Fragment {

	/**
	 * 1-based, so January is 1, unlike Calendar.MONTH, which counts from 0.
	 */
	private int month;
	private int year;
	private boolean enableSwipe = true;
	private boolean sixWeeksInCalendar = true;
	/**
	 * May stay null; every callback site checks it first.
	 */
	private CaldroidListener caldroidListener;
	/**
	 * Keyed by KEY-formatted day, so any time on the same day hits the same entry. Values are
	 * drawable resource ids.
	 */
	private final HashMap<String, Integer> backgroundForDate = new HashMap<String, Integer>();
	/**
	 * Values are colour resource ids, turned into colours with getResources when a cell binds.
	 */
	private final HashMap<String, Integer> textColorForDate = new HashMap<String, Integer>();
	/**
	 * Grid cells in grid order; the click handlers index this list by adapter position.
	 */
	private final List<Date> dates = new ArrayList<Date>();
	private TextView titleView;
	private DayAdapter dayAdapter;
	/**
	 * Day-level key: 09:00 and 18:00 on the same day format to the same string.
	 */
	private static final SimpleDateFormat KEY = new SimpleDateFormat("yyyy-MM-dd");

	public void setCaldroidListener(CaldroidListener listener) {
		this.caldroidListener = listener;
	}

	/**
	 * Called before the view exists, this only stores the entry, because refresh skips a null
	 * dayAdapter; the first bind then applies it.
	 */
	public void setBackgroundResourceForDate(int resId, Date date) {
		if (date != null) {
			backgroundForDate.put(KEY.format(date), resId);
			refresh();
		}
	}

	public void setTextColorForDate(int colorRes, Date date) {
		if (date != null) {
			textColorForDate.put(KEY.format(date), colorRes);
			refresh();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Calendar now = Calendar.getInstance();
		// Starts from the current month and year, so a missing argument keeps today's value.
		month = now.get(Calendar.MONTH) + 1;
		year = now.get(Calendar.YEAR);
		Bundle args = getArguments();
		if (args != null) {
			// getInt returns the current value when the key is absent.
			month = args.getInt("month", month);
			year = args.getInt("year", year);
			enableSwipe = args.getBoolean("enableSwipe", true);
			sixWeeksInCalendar = args.getBoolean("sixWeeksInCalendar", true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout head = new LinearLayout(getActivity());
		head.setGravity(Gravity.CENTER_VERTICAL);
		Button prev = new Button(getActivity());
		prev.setText("<");
		titleView = new TextView(getActivity());
		titleView.setGravity(Gravity.CENTER);
		Button next = new Button(getActivity());
		next.setText(">");
		Button today = new Button(getActivity());
		today.setText("今天");
		head.addView(prev);
		head.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		head.addView(today);
		head.addView(next);
		root.addView(head);

		LinearLayout week = new LinearLayout(getActivity());
		String[] names = { "日", "一", "二", "三", "四", "五", "六" };
		for (String n : names) {
			TextView tv = new TextView(getActivity());
			tv.setText(n);
			tv.setGravity(Gravity.CENTER);
			week.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(week);

		GridView grid = new GridView(getActivity());
		grid.setNumColumns(7);
		dayAdapter = new DayAdapter();
		grid.setAdapter(dayAdapter);
		root.addView(grid);

		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(-1);
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(1);
			}
		});
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (caldroidListener != null) {
					// Year comes first here, while onChangeMonth receives month first.
					caldroidListener.onTitleClick(year, month);
				}
			}
		});
		today.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (caldroidListener != null) {
					caldroidListener.onTodayClick(v);
				}
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (caldroidListener != null) {
					// The position indexes dates directly, as the adapter does.
					caldroidListener.onSelectDate(dates.get(position), view, position);
				}
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (caldroidListener != null) {
					caldroidListener.onLongClickDate(dates.get(position), view);
				}
				// Always consumed, even with no listener, so no item click follows a long press.
				return true;
			}
		});
		// A mostly horizontal fling changes the month. A leftward swipe (negative vx) goes forward
		// and a rightward one goes back.
		final GestureDetector swipe = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// e1 can be null when the detector missed the down event; such flings, and mostly
				// vertical ones, are left unhandled.
				if (e1 == null || Math.abs(vx) < Math.abs(vy)) {
					return false;
				}
				moveMonth(vx < 0 ? 1 : -1);
				return true;
			}
		});
		grid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// With swipe off, the grid always gets the touch unconsumed. With swipe on,
				// SimpleOnGestureListener's defaults return false, so mostly a recognised fling is
				// consumed, and taps still reach the item listeners.
				return enableSwipe && swipe.onTouchEvent(event);
			}
		});
		// Dates are built before the view is returned, so the grid has cells on first layout; the
		// listener then hears the starting month.
		buildDates();
		if (caldroidListener != null) {
			caldroidListener.onChangeMonth(month, year);
		}
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (caldroidListener != null) {
			caldroidListener.onCaldroidViewCreated();
		}
	}

	private void moveMonth(int step) {
		Calendar c = Calendar.getInstance();
		// Starting from day 1 keeps add from overflowing into a later month. Example: month 12
		// with step 1 gives month 1 of year+1, and month 1 with step -1 gives month 12 of year-1.
		c.set(year, month - 1, 1);
		c.add(Calendar.MONTH, step);
		month = c.get(Calendar.MONTH) + 1;
		year = c.get(Calendar.YEAR);
		buildDates();
		if (caldroidListener != null) {
			caldroidListener.onChangeMonth(month, year);
		}
	}

	/** The days shown: from the Sunday on or before the 1st, whole weeks to the month's end. */
	private void buildDates() {
		dates.clear();
		Calendar c = Calendar.getInstance();
		// clear drops the time of day, so every date in the list falls at midnight.
		c.clear();
		c.set(year, month - 1, 1);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Counts the cells before the 1st in its week, 0 when the 1st is a Sunday and 6 when it is
		// a Saturday.
		int lead = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// Rounds up to whole weeks. Example: 31 days with lead 5 gives (5+31+6)/7*7 = 42, and 28
		// days with lead 0 gives 34/7*7 = 28.
		int cells = (lead + days + 6) / 7 * 7;
		if (sixWeeksInCalendar) {
			// 42 is six weeks of seven days, which covers any month.
			cells = 42;
		}
		// Steps back to the Sunday, so the first cell sits under the 日 label.
		c.add(Calendar.DAY_OF_MONTH, -lead);
		for (int i = 0; i < cells; i++) {
			// getTime makes a new Date each time, so later adds do not change the stored dates.
			dates.add(c.getTime());
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (titleView != null) {
			titleView.setText(year + "年" + month + "月");
		}
		refresh();
	}

	private void refresh() {
		if (dayAdapter != null) {
			dayAdapter.notifyDataSetChanged();
		}
	}

	private class DayAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dates.size();
		}

		@Override
		public Object getItem(int position) {
			return dates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled cell when it is a SquareTextView, otherwise creates one.
			SquareTextView cell = convertView instanceof SquareTextView ? (SquareTextView) convertView
					: new SquareTextView(getActivity());
			cell.setGravity(Gravity.CENTER);
			Date d = dates.get(position);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			cell.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
			String key = KEY.format(d);
			Integer bg = backgroundForDate.get(key);
			if (bg != null) {
				cell.setBackgroundResource(bg);
			} else {
				// Cleared explicitly because a recycled cell may still carry another date's
				// background.
				cell.setBackgroundColor(Color.TRANSPARENT);
			}
			Integer tc = textColorForDate.get(key);
			if (tc != null) {
				cell.setTextColor(getResources().getColor(tc));
			} else {
				// Cells from the neighbouring months, before the 1st and after the last day, are
				// drawn grey; the +1 matches the 1-based month field.
				cell.setTextColor(c.get(Calendar.MONTH) + 1 == month ? Color.BLACK : Color.LTGRAY);
			}
			return cell;
		}
	}
}
