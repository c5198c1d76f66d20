/*
 * Shows a full-width drop-down popup that lets the user choose between no date filter and a
 * start/end date range, and reports the choice through DateListener. The outer class builds the
 * PopupWindow from the inflated layout and owns the listener. The inner Panel binds the three text
 * rows and the filter button, opens a WheelDataDialog for each date and writes the picked value
 * back into that row's text. Those row texts are the only stored dates; the filter button reads
 * them back to decide which Type to report. setStatus and setDate only change what is shown and do
 * not themselves call the listener.
 */
package cn.beldano.business.lytax.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.WheelDataDialog;
import cn.beldano.umlxe.R;

import java.util.Date;

public class PlusTplDatePopup 
{
	Context context;
	View root=null;
	PopupWindow popup;
	
	public enum Type{
		all,time
	}
	
	public interface DateListener{
		public void onDateChange(Type type, String sDate,String eDate);
	}
	
	/**
	 * Stays null until setListener is called; each handler that reports a choice checks for null,
	 * so without a listener a tap only dismisses the popup.
	 */
	DateListener listener = null;
	
	public PlusTplDatePopup(Context c)
	{
		context =c;
		init();
	}
	
	
	public void setListener(DateListener listener) 
	{
		this.listener = listener;
	}


	Panel panel=null;
	
	/**
	 * Width is the full screen width and height is 150 dp converted to pixels. Panel is created
	 * last because its constructor reads root.
	 */
	private void init()
	{
		root = LayoutInflater.from(context).inflate(R.layout.tax_plus_date_popup, null);
		popup = new PopupWindow(context);
		popup.setOutsideTouchable(true);
		popup.setContentView(root);
		
		int w = UIToolKit.GetScreenWidth(context);
		int h = UIToolKit.dip2px(context, 150);
		popup.setWidth(w);
		popup.setHeight(h);
		panel = new Panel(root);
	}
	
	/**
	 * Gives the accent color to the rows for the given type and greys the rest; for time both date
	 * rows are highlighted together.
	 */
	public void setStatus(Type type)
	{
		switch (type) 
		{
		case all:
			panel.all.setTextColor(Color.parseColor("#ff3492ce"));
			panel.startDate.setTextColor(Color.parseColor("#4c4c4c"));
			panel.endDate.setTextColor(Color.parseColor("#4c4c4c"));
			break;
			
		case time:
			panel.all.setTextColor(Color.parseColor("#4c4c4c"));
			panel.startDate.setTextColor(Color.parseColor("#ff3492ce"));
			panel.endDate.setTextColor(Color.parseColor("#ff3492ce"));
			break;
		}
	}
	

	public void setDate(String startDate,String endDate)
	{
		panel.text(panel.startDate, startDate);
		panel.text(panel.endDate, endDate);
	}
	
	public void show(View index)
	{
		popup.showAsDropDown(index);
	}
	
	public void dismiss()
	{
		popup.dismiss();
	}
	
	/**
	 * Constructor order matters: init creates finishListener before setAction hands it to the date
	 * dialogs, so swapping the two calls would pass null to every WheelDataDialog.
	 */
	public class Panel extends BasePanel
	{
		TextView all,startDate,endDate;
		Button btn_filter;
		public Panel(View v) {
			super(v);
			init();
			setAction();
		}
		private void init()
		{
			all = loadText(root, R.id.all);
			startDate = loadText(root, R.id.startDate);
			endDate = loadText(root, R.id.endDate);
			btn_filter = loadButton(root, R.id.btn_filter);
			
			// One listener serves both date rows; the flag given to WheelDataDialog tells which
			// row the picked result belongs to.
			finishListener = new InputDialog.OnFinishListener() 
			{
				@Override
				public void Finish(int flag, String result, long lTimeRange) 
				{
					switch (flag) 
					{
					case 1://set Start Time
						
						String tend = getEndDate();
						// The range check runs only when the other bound is already filled. A
						// start later than the end is refused with a toast and the old text stays;
						// an equal start and end is accepted because the test is strictly greater.
						if(StringToolKit.notBlank(tend))
						{
							Date end = StringToolKit.String2Date(tend);
							Date start = StringToolKit.String2Date(result);
							
							if(start.getTime()>end.getTime())
							{
								UIToolKit.showToastShort(context, "起始时间不能大于结束时间");
								return;
							}
							text(Panel.this.startDate, result);
						}
						else
						{
							text(Panel.this.startDate, result);
						}
						break;
					case 2://set End Time
						String tstart = getStartDate();
						// Mirrors the start case, with result now the end bound compared against
						// the stored start.
						if(StringToolKit.notBlank(tstart))
						{
							Date end = StringToolKit.String2Date(result);
							Date start = StringToolKit.String2Date(tstart);
							
							if(start.getTime()>end.getTime())
							{
								UIToolKit.showToastShort(context, "起始时间不能大于结束时间");
								return;
							}
								text(Panel.this.endDate, result);
						}
						else
						{
							text(Panel.this.endDate, result);
						}
						
						break;
					}
				}
			};
		}
		
		InputDialog.OnFinishListener finishListener=null;
		
		private void setAction()
		{
			all.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if(listener!=null)
						listener.onDateChange(PlusTplDatePopup.Type.all, "", "");
					
					dismiss();
				}
			});
			
			startDate.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					String date = getStartDate();
					// Passing the current text preselects it in the wheel; a blank row leaves the
					// dialog at its own starting value.
					WheelDataDialog wdd = new WheelDataDialog(context, finishListener, 1);
					if(StringToolKit.notBlank(date))
						wdd.setData(date);
					wdd.show();
				}
			});
			
			endDate.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					String date = getEndDate();
					WheelDataDialog wdd = new WheelDataDialog(context, finishListener, 2);
					if(StringToolKit.notBlank(date))
						wdd.setData(date);
					wdd.show();
				}
			});
			
			btn_filter.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					
					// Both bounds must be non-blank to report a time range; if either is empty the
					// filter falls back to all with empty strings, the same as tapping the all
					// row.
					if(listener!=null)
					{
						String start = getStartDate();
						String end = getEndDate();
						if(StringToolKit.notBlank(start)&&StringToolKit.notBlank(end))
							listener.onDateChange(PlusTplDatePopup.Type.time, ""+start, ""+end);
						else
							listener.onDateChange(PlusTplDatePopup.Type.all, "", "");
					}
					
					dismiss();
				}
			});
		}
		
		/**
		 * The row text is where the chosen dates live, so these getters return whatever setDate or
		 * the last accepted pick wrote.
		 */
		public String getStartDate()
		{
			return startDate.getText().toString();
		}
		
		public String getEndDate()
		{
			return endDate.getText().toString();
		}
		
	}
}
