/*
 * Shows a dialog with date wheels and reports the chosen value through an
 * InputDialog.OnFinishListener. The constructor inflates the dialog layout and builds a WheelMain
 * over it. Each show sets the wheels from the calendar field, which is today unless setData
 * changed it. The confirm button passes the formatted year-month string to the listener together
 * with this dialog's index.
 */
package cn.beldano.enterprise.calendar.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.umlxe.R;

import com.su.wheelview.WheelMain;
import com.su.wheelview.WheelView;

import java.util.Calendar;
import java.util.Date;

public class WheelTwoDataDialog extends InputDialog{

	private Dialog dialog;
	
	private WheelMain wm;
	
	private WheelView dayView;
	
	private Button sure;
	
	private Button cancel;
	
	private LinearLayout liner;
	
	private Context context;
	
	private InputDialog.OnFinishListener ofl;
	
	private Calendar calendar;
	
	public WheelTwoDataDialog(Context context,InputDialog.OnFinishListener ofl,int index,boolean isHideDay){
		super(context);
		this.setIndex(index);
		this.context = context;
		this.ofl = ofl;
		dialog = super.getDialog(context, R.layout.dialog_wheeldate);
		calendar = Calendar.getInstance();
		// init is given true, so the day wheel is always hidden.
		init(true);
	}
	
	private void init(boolean isHideDay){
		sure = dialog.findViewById(R.id.btn_sure);
		cancel = dialog.findViewById(R.id.btn_cancel);
		liner = dialog.findViewById(R.id.date);
		if(isHideDay){
			dayView = (WheelView) dialog.findViewById(R.id.day);
			dayView.setVisibility(View.GONE);
		}
		
		int year_now = Calendar.getInstance().get(Calendar.YEAR);
		
		wm = new WheelMain(liner);
		// These setters are static, so they set the range for every WheelMain. For a current year
		// Y, the wheels cover Y-50 to Y.
		WheelMain.setSTART_YEAR(year_now - 50);
		WheelMain.setEND_YEAR(year_now);
		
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

	public void setData(String date){
		try{
			Date d = StringToolKit.String2Date1(date);
			// If the string parses to null, the dialog is dismissed. If parsing throws, the error
			// is printed and the calendar keeps its old value.
			if(d!=null)
			calendar.setTime(d);
			else
				dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void callBack(){
		String time = wm.getYearMonth();
		time = StringToolKit.FormatDate1(time);
		ofl.Finish(getIndex(), time, -1l);
		dismiss();
	}

	@Override
	public void show(){
		// The wheels are set up again on each show, so setData must be called before show for its
		// date to appear.
		wm.initDateTimePicker(calendar);
		dialog.show();
	}
	
	@Override
	public void dismiss(){
		dialog.dismiss();
	}
}
