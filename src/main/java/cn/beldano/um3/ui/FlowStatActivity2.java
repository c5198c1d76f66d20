/*
 * Shows traffic and call statistics read from MyApp.flowInfo and lets the user reset them.
 * onCreate builds the title panel, finds the views in init and fills them in initialData, and
 * onResume fills them again each time the screen returns. Byte counts go through
 * StringToolKit.getByteString, and call durations also give an estimated saving at 0.2 per 60
 * duration units. The clear button asks for confirmation, then zeroes the counters in memory,
 * saves them with the clear timestamp, and redraws.
 */
package cn.beldano.um3.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.beldano.um3.data.CallFlowStatistic;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class FlowStatActivity2 extends BaseActivity {

	TitlePanel tp;
	TextView tv_month_call_total,tv_month_call_wifi,tv_month_call_mobile;
	TextView tv_month_all_wifi,tv_month_all_mobile,tv_month_all_total,tv_month_all_time;
	TextView tv_total_call_wifi,tv_total_call_mobile,tv_total_call_total;
	TextView tv_total_all_wifi,tv_total_all_mobile,tv_total_all_total,tv_total_all_time;
	TextView totalCallDurationTV,lastClearedTV;
	Button clearBtn;
	CallFlowStatistic callflowstat;
	private MyApp myApp;
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.flowstat2);
		
		tp=new TitlePanel(this);
		tp.setTtile("流量统计");
		tp.left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// init must run first, since initialData writes into the views it looks up.
		init();
		initialData();
	}

	/**
	 * Looks up every view by id and wires the clear button; it depends on setContentView having
	 * inflated the layout, or findViewById finds nothing.
	 */
	public void init(){
		
		tv_month_call_total = (TextView)findViewById(R.id.status_call_month_monery);
		tv_month_call_wifi = (TextView)findViewById(R.id.flowsstat_tv_month_call_wifi);
		tv_month_call_mobile = (TextView)findViewById(R.id.flowsstat_tv_month_call_mobile);
		
		tv_month_all_wifi = (TextView)findViewById(R.id.flowsstat_tv_month_all_wifi);
		tv_month_all_mobile = (TextView)findViewById(R.id.flowsstat_tv_month_all_mobile);
		tv_month_all_total = (TextView)findViewById(R.id.flowsstat_tv_month_all_total);
		tv_month_all_time = (TextView)findViewById(R.id.flowsstat_tv_month_all_time);
		
		clearBtn = (Button)findViewById(R.id.flowsstat_btn_clearAll);
		
		tv_total_call_wifi  = (TextView)findViewById(R.id.flowsstat_tv_total_call_wifi);
		tv_total_call_mobile = (TextView)findViewById(R.id.flowsstat_tv_total_call_mobile);
		tv_total_call_total = (TextView)findViewById(R.id.status_call_totle_monery);
		
		tv_total_all_wifi = (TextView)findViewById(R.id.flowsstat_tv_total_all_wifi);
		tv_total_all_mobile = (TextView)findViewById(R.id.flowsstat_tv_total_all_mobile);
		tv_total_all_total = (TextView)findViewById(R.id.flowsstat_tv_total_all_toatal);
		tv_total_all_time  = (TextView)findViewById(R.id.flowsstat_tv_total_call_time);
		
		lastClearedTV = (TextView)findViewById(R.id.flowsstat_tv_lastcleartime);
		
		clearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FlowStatActivity2.this);
				builder.setTitle(R.string.delete_flow_title);
				builder.setMessage(R.string.delete_flow_prompt);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// flowInfo is reset with argument -1 and stored under the key flow before
						// the preferences are written.
						myApp.flowInfo.resetAll((byte) -1);
						myApp.saveFlowData("flow",  myApp.flowInfo);
						
						// The clear time and both call counters are reset in memory and then
						// written to the private UM2config preferences under the same names as the
						// fields.
						myApp.clearFlowTimestamp  = System.currentTimeMillis();
						myApp.totalCallDuration = 0;
						myApp.totalCallFlow = 0;
						SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putLong("clearFlowTimestamp", myApp.clearFlowTimestamp);
						
						editor.putInt("totalCallDuration", myApp.totalCallDuration);
						editor.putInt("totalCallFlow", myApp.totalCallFlow);
						// commit writes synchronously, so the values are stored before the screen
						// is redrawn.
						editor.commit();
						
						lastClearedTV.setText("统计起始时间:"+sdf.format(myApp.clearFlowTimestamp));
						
						initialData();
					}
				});
				builder.show();
			}
		});
	}
	
	
	/**
	 * Reads only in-memory fields of myApp and flowInfo and sums down and up traffic for each
	 * period and network; for example, monthWifiDown 1024 plus monthWifiUp 512 passes 1536 to
	 * getByteString.
	 */
	private void initialData() {
		
		//本月所有流量
		tv_month_all_total.setText(StringToolKit.getByteString(
				myApp.flowInfo.monthDown+myApp.flowInfo.monthUp
				));
		
		//总共所有流量
		tv_total_all_total.setText(StringToolKit.getByteString(
				myApp.flowInfo.totalDown+myApp.flowInfo.totalUp
				));
		
		lastClearedTV.setText("统计起始时间:"+sdf.format(myApp.clearFlowTimestamp));
		
		//wifi总流量
		long month_all_wifi = myApp.flowInfo.monthWifiDown+myApp.flowInfo.monthWifiUp;
		
		//移动网络总流量
		long month_all_mobile = myApp.flowInfo.monthMobileDown+myApp.flowInfo.monthMobileUp;
		
		tv_month_all_wifi.setText(StringToolKit.getByteString(month_all_wifi));
		tv_month_all_mobile.setText(StringToolKit.getByteString(month_all_mobile));
		
		long toatal_all_wifi = myApp.flowInfo.totalWifiDown+myApp.flowInfo.totalWifiUp;
		long toatal_all_mobile = myApp.flowInfo.totalMobileDown+myApp.flowInfo.totalMobileUp;
		
		tv_total_all_wifi.setText(StringToolKit.getByteString(toatal_all_wifi));
		tv_total_all_mobile.setText(StringToolKit.getByteString(toatal_all_mobile));
		
		//本月wifi通话流量
		long month_call_wifi = myApp.flowInfo.monthCallWifiFlow;
		//总共wifi通话流量
		long all_call_wifi = myApp.flowInfo.totalCallWifiFlow;
		long month_call_mobile = myApp.flowInfo.monthCallMobileFlow;
		long all_call_mobile =  myApp.flowInfo.totalCallMobileFlow;
		
		tv_month_call_wifi.setText(StringToolKit.getByteString(month_call_wifi));
		tv_month_call_mobile.setText(StringToolKit.getByteString(month_call_mobile));
		
		tv_total_call_wifi.setText(StringToolKit.getByteString(all_call_wifi));
		tv_total_call_mobile.setText(StringToolKit.getByteString(all_call_mobile));
		tv_total_call_total.setText(
				StringToolKit.getByteString(all_call_mobile+all_call_wifi));
		
		// The total duration comes from myApp.totalCallDuration, which the clear action zeroes,
		// while the month figure comes from flowInfo; dialTime is only logged.
		long gobletime = myApp.totalCallDuration;
		long gobletime2 = myApp.flowInfo.dialTime;
		long mothtime =  myApp.flowInfo.monthCallDuration;
		
		Logger.w("g1:"+gobletime+",G2:"+gobletime2+",m:"+mothtime);
		
		tv_total_all_time.setText("统计通话时长 "+StringToolKit.getTimeStringSecond(gobletime));
		tv_month_all_time.setText("本月通话时长 "+StringToolKit.getTimeStringSecond(mothtime));
		
		//本月通话节省话费
		double callmonery = mothtime*0.2/60;
		//累计通话节省话费
		double goblemonery = gobletime*0.2/60;
		
		DecimalFormat df = new DecimalFormat("0.00");
		tv_month_call_total.setText("节省话费约为 "+df.format(callmonery)+"元");
		// This replaces the byte total written to tv_total_call_total earlier, so that field ends
		// up showing the money estimate.
		tv_total_call_total.setText("节省话费约为 "+df.format(goblemonery)+"元");
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Because this runs on every return, initialData runs twice on first start: once from
		// onCreate and once here.
		initialData();
		MyApp.currentActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
}
