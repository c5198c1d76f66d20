/*
 * Lets the user pick a date on wheels and returns the formatted choice through OnFinishListener. A
 * constructor stores the index and listener, inflates the layout and builds the WheelMain with a
 * year range of 50 years on each side of the current year. setData replaces the calendar, and show
 * loads it into the wheels. Confirming reads the wheels, formats the value and passes it with the
 * stored index before dismissing.
 */
package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlxe.R;

import com.su.wheelview.WheelMain;
import com.su.wheelview.WheelView;

import java.util.Calendar;
import java.util.Date;

public class WheelDataDialog extends InputDialog {

	private Context context;
	private Calendar calendar;
	private Dialog dialog;
	private OnFinishListener ofl;
	private Button sure, cancel;
	private LinearLayout liner;
	private WheelView dayView;

	private WheelMain wm;

	/**
	 * The index is stored through setIndex and sent back in every Finish call, so one listener can
	 * serve several fields.
	 */
	public WheelDataDialog(Context context, OnFinishListener ofl, int index) {
		super(context);
		setIndex(index);
		this.context = context;
		this.ofl = ofl;
		dialog = getDialog(context, R.layout.dialog_wheeldate);
		calendar = Calendar.getInstance();
		init(false);
	}

	public WheelDataDialog(Context context, OnFinishListener ofl, int index,
			boolean isHideDay) {
		super(context);
		setIndex(index);
		this.context = context;
		this.ofl = ofl;
		dialog = getDialog(context, R.layout.dialog_wheeldate);
		calendar = Calendar.getInstance();
		init(isHideDay);
	}

	/**
	 * When isHideDay is true, the day wheel is hidden before WheelMain is built on the date row.
	 */
	private void init(boolean isHideDay) {
		sure = (Button) dialog.findViewById(R.id.btn_sure);
		cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		liner = (LinearLayout) dialog.findViewById(R.id.date);
		if (isHideDay) {
			dayView = (WheelView) dialog.findViewById(R.id.day);
			dayView.setVisibility(View.GONE);
		}

		int year_now = Calendar.getInstance().get(Calendar.YEAR);
		wm = new WheelMain(liner);
		// The year bounds are set through static setters, so they apply to every WheelMain, not
		// just this one. With current year Y the range is Y-50 to Y+50.
		WheelMain.setSTART_YEAR(year_now - 50);
		WheelMain.setEND_YEAR(year_now + 50);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * An unparsable string gives null, and the dialog is dismissed instead of changing the
	 * calendar.
	 */
	public void setData(String date) {
		try {
			Date d = StringToolKit.String2Date(date);
			if (d != null) {
				Logger.i("year:" + d.getYear() + ",month:" + d.getMonth()
						+ ",day:" + d.getDay());
				this.calendar.setTime(d);
			} else {
				dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The caller's Calendar is kept, not copied, and show reads it later.
	 */
	public void setData(Calendar cal) {
		if (cal != null) {
			this.calendar = cal;
		} else {
			dismiss();
		}
	}

	/**
	 * The listener gets the stored index, the formatted wheel date and -1L, then the dialog
	 * closes.
	 */
	public void callBack() {
		String d = wm.getTime();
		String newDate = StringToolKit.FormatDate(d);
		ofl.Finish(this.getIndex(), newDate, -1L);
		dismiss();
	}

	/**
	 * The wheels are loaded from the calendar on each show, so setData must be called before show
	 * to take effect.
	 */
	@Override
	public void show() {
		wm.initDateTimePicker(calendar);
		this.dialog.show();
	}

	@Override
	public void dismiss() {
		this.dialog.dismiss();
	}

}
