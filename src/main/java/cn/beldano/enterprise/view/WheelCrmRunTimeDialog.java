/*
 * Builds a date picker and a 24-hour time picker in an inner Dialog, preset to the current moment;
 * show and dismiss act on that inner dialog. The confirm button formats the chosen minute, with
 * seconds at zero, and passes it to the listener with the index and the epoch milliseconds. Cancel
 * only closes the dialog.
 */
package cn.beldano.enterprise.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import cn.beldano.um3.ui.view.InputDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and a time of day (the run time of a CRM record, the start of a live). The
 * choice goes back as "yyyy-MM-dd HH:mm:ss" with the index given at construction.
 */
public class WheelCrmRunTimeDialog extends InputDialog {

	private final Dialog dialog;
	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private final InputDialog.OnFinishListener ofl;

	public WheelCrmRunTimeDialog(Context context, InputDialog.OnFinishListener ofl, int index) {
		super(context);
		setIndex(index);
		this.ofl = ofl;
		dialog = new Dialog(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		datePicker.setCalendarViewShown(false);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		root.addView(datePicker);
		root.addView(timePicker);
		LinearLayout buttons = new LinearLayout(context);
		Button cancel = new Button(context);
		cancel.setText("取消");
		Button sure = new Button(context);
		sure.setText("确定");
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(sure, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		dialog.setContentView(root);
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
		// The pickers start at now, so confirming without changes returns the current minute.
		setData(new Date());
	}

	/**
	 * A null date leaves the pickers as they are.
	 */
	public void setData(Date d) {
		if (d == null) {
			return;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Calendar months and DatePicker months both count from 0, so the value passes through
		// unchanged.
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(c.get(Calendar.MINUTE));
	}

	public void callBack() {
		Calendar c = Calendar.getInstance();
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(),
				timePicker.getMinute(), 0);
		// HH gives 24-hour time, and the seconds always read 00 because the calendar's second was
		// set to 0 above.
		String str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
		ofl.Finish(getIndex(), str, c.getTimeInMillis());
		dismiss();
	}

	@Override
	public void show() {
		dialog.show();
	}

	@Override
	public void dismiss() {
		dialog.dismiss();
	}
}
