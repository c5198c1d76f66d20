/*
 * Shows traffic and call statistics kept on the MyApp application object: this month and all time,
 * each split into wifi and mobile bytes, plus call durations and the time of the last clear.
 * onCreate sets the layout, binds the views and fills them. onResume fills them again, so values
 * changed elsewhere show when the screen returns. The clear button asks for confirmation, then
 * zeroes the counters, saves them with the clear time and redraws. bindViews must run before
 * updateStats, since updateStats writes to every bound view.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;

public class FlowStatActivity1 extends Activity
{
	MyApp app;
	/**
	 * Used only for the last clear time, at minute precision.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Reads every value fresh from app on each call, so it can run again after a reset. Byte
	 * counts go through getByteString and durations through getTimeStringSecond.
	 */
	final void updateStats()
	{
		// These zero starts are overwritten below before they are shown.
		long month_all_wifi  = 0;
		long month_all_mobile  = 0;
		long total_all_wifi = 0;
		long total_all_mobile = 0;
		
		long month_call_wifi = app.flowInfo.monthCallWifiFlow;
		long month_call_mobile = app.flowInfo.monthCallMobileFlow;
		long total_call_wifi = app.flowInfo.totalCallWifiFlow;
		long total_call_mobile = app.flowInfo.totalCallMobileFlow;
		
		
		// Totals here are down plus up; for example, 3000 down and 1000 up show as the string for
		// 4000 bytes.
		month_all_total.setText(StringToolKit.getByteString(app.flowInfo.monthDown+app.flowInfo.monthUp));
		total_all_total_text.setText(StringToolKit.getByteString(app.flowInfo.totalDown+app.flowInfo.totalUp));
		// The all-time call time and call flow come from fields on app, not on flowInfo, and the
		// clear button zeroes them separately.
		total_call_time.setText("累计通话时长 "+StringToolKit.getTimeStringSecond(app.totalCallDuration));
		total_call_total_text.setText(StringToolKit.getByteString(app.totalCallFlow));
		last_clear_time.setText(dateFormat.format(app.clearFlowTimestamp));
		
		month_all_wifi = app.flowInfo.monthWifiDown + app.flowInfo.monthWifiUp;
		month_all_mobile  =app.flowInfo.monthMobileDown + app.flowInfo.monthMobileUp;
		
		total_all_wifi = app.flowInfo.totalWifiDown + app.flowInfo.totalWifiUp;
		total_all_mobile = app.flowInfo.totalMobileDown + app.flowInfo.totalMobileUp;
		
			
		month_all_wifi_text.setText(StringToolKit.getByteString(month_all_wifi));    //本月流量
		month_all_mobile_text.setText(StringToolKit.getByteString(month_all_mobile));
		total_all_wifi_text.setText(StringToolKit.getByteString(total_all_wifi));
		total_all_mobile_text.setText(StringToolKit.getByteString(total_all_mobile));
		
		
		month_call_wifi_text.setText(StringToolKit.getByteString(month_call_wifi));
		month_call_mobile_text.setText(StringToolKit.getByteString(month_call_mobile));
		// Call totals are the sum of the wifi and mobile call figures, not a stored total.
		this.month_call_total_text.setText(StringToolKit.getByteString(month_call_mobile+month_call_wifi));
		total_call_wifi_text.setText(StringToolKit.getByteString(total_call_wifi));
		
		this.total_call_mobile_text.setText(StringToolKit.getByteString(total_call_mobile));
		// total_call_total_text was set from app.totalCallFlow above; this overwrites it, so the
		// screen shows wifi plus mobile.
		this.total_call_total_text.setText(StringToolKit.getByteString(total_call_wifi+total_call_mobile));
		
		// The month duration comes from flowInfo, while the all-time duration comes from app.
		long stime = app.flowInfo.monthCallDuration;
		month_call_time.setText("本月通话时长 "+StringToolKit.getTimeStringSecond(stime));
	}
	
	TextView month_call_wifi_text,month_call_mobile_text,month_call_total_text;
	TextView month_all_wifi_text,month_all_mobile_text,month_all_total,month_call_time;
	Button clear_all;
	
	TextView total_call_wifi_text,total_call_mobile_text,total_call_total_text;
	TextView total_all_wifi_text,total_all_mobile_text,total_all_total_text,total_call_time;
	
	TextView last_clear_time;
	

	/**
	 * Must run after setContentView, because findViewById searches the layout set there. It also
	 * attaches the clear button's listener.
	 */
	public void bindViews()
	{
		month_call_wifi_text = (TextView)findViewById(R.id.flowsstat_tv_month_call_wifi);
		month_call_mobile_text = (TextView)findViewById(R.id.flowsstat_tv_month_call_mobile);
		month_call_total_text = (TextView)findViewById(R.id.flowsstat_tv_month_call_total);
		
		month_all_wifi_text = (TextView)findViewById(R.id.flowsstat_tv_month_all_wifi);
		month_all_mobile_text = (TextView)findViewById(R.id.flowsstat_tv_month_all_mobile);
		month_all_total = (TextView)findViewById(R.id.flowsstat_tv_month_all_total);
		month_call_time = (TextView)findViewById(R.id.flowsstat_tv_month_all_time);
		
		clear_all = (Button)findViewById(R.id.flowsstat_btn_clearAll);
		
		total_call_wifi_text = (TextView)findViewById(R.id.flowsstat_tv_total_call_wifi);
		total_call_mobile_text = (TextView)findViewById(R.id.flowsstat_tv_total_call_mobile);
		total_call_total_text = (TextView)findViewById(R.id.flowsstat_tv_total_call_toatal);
		
		total_all_wifi_text = (TextView)findViewById(R.id.flowsstat_tv_total_all_wifi);
		total_all_mobile_text = (TextView)findViewById(R.id.flowsstat_tv_total_all_mobile);
		total_all_total_text = (TextView)findViewById(R.id.flowsstat_tv_total_all_toatal);
		
		total_call_time = (TextView)findViewById(R.id.flowsstat_tv_total_call_time);
		last_clear_time = (TextView)findViewById(R.id.flowsstat_tv_lastcleartime);
		
		clear_all.setOnClickListener(new ClearAllClickListener(this));
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app =(MyApp)getApplication();
		
		// requestWindowFeature has to come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.flowstat1);
		
		this.findViewById(R.id.flowsstat_imgbtn_back).setOnClickListener(new BackClickListener(this));
		bindViews();
		updateStats();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	
	@Override
	protected void onPause() 
	{
		// MobclickAgent's pause and resume calls are paired across onPause and onResume.
		com.mobclick.android.MobclickAgent.onPause(this);
		super.onPause();
		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		com.mobclick.android.MobclickAgent.onResume(this);
		// This also runs right after onCreate, so the first start fills the views twice.
		updateStats();
		// Records this screen on the shared static of MyApp.
		MyApp.currentActivity = this;
	}

	/** The clear button: after a confirmation, zeroes the counters, stores them and the clear time. */
	static class ClearAllClickListener implements android.view.View.OnClickListener {
		/**
		 * Kept so the dialog can reach the activity's app and updateStats.
		 */
		private final FlowStatActivity1 act;

		ClearAllClickListener(FlowStatActivity1 act) {
			this.act = act;
		}

		@Override
		public void onClick(android.view.View v) {
			new android.app.AlertDialog.Builder(act).setTitle(R.string.delete_flow_title)
					.setMessage(R.string.delete_flow_prompt).setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog, int which) {
							MyApp app = act.app;
							// flowInfo is reset and saved under the key flow first; the timestamp
							// and call totals, which live outside flowInfo, are reset after it.
							app.flowInfo.resetAll((byte) -1);
							app.saveFlowData("flow", app.flowInfo);
							app.clearFlowTimestamp = System.currentTimeMillis();
							app.totalCallDuration = 0;
							app.totalCallFlow = 0;
							// The same three values are written to the UM2config preferences.
							// commit writes them at once, with the timestamp as a long and the two
							// totals as ints.
							act.getSharedPreferences("UM2config", MODE_PRIVATE).edit()
									.putLong("clearFlowTimestamp", app.clearFlowTimestamp)
									.putInt("totalCallDuration", 0).putInt("totalCallFlow", 0).commit();
							// Redraws every view from the values just cleared.
							act.updateStats();
						}
					}).show();
		}
	}

	/** The back button. */
	static class BackClickListener implements android.view.View.OnClickListener {
		private final Activity act;

		BackClickListener(Activity act) {
			this.act = act;
		}

		@Override
		public void onClick(android.view.View v) {
			// Ends the activity, returning to the screen below it.
			act.finish();
		}
	}
}
