/*
 * Lists the signed-in user's attendance records for one month, first from the local database and
 * again after the server answers. onResume registers the activity as the record listener and
 * computes the current month's range on a ThreadPool thread. It then posts the stored rows to hd
 * as what 2 and asks the server for that month. Picking another month in WheelTwoDataDialog does
 * the same on the UI thread through ofl. A server reply arrives in OnSignWorkRecordResponse and is
 * posted as what 1, which reloads the stored rows for the saved range.
 */
package cn.beldano.enterprise.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.SignworkAdapter;
import cn.beldano.enterprise.calendar.view.WheelTwoDataDialog;
import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWorkRecord;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 考勤记录
 */
public class SignWorkRecord extends BaseActivity implements Protocol_SignWorkRecord.SignWorkRecordListener {
	
	private SignWorkRecord act;
	private TitlePanel tp;
	private ImageView iv_downsanjiao;
	private ListView listview;
	private TextView tv_time;//月份
	private List<SignWorkRecordBean> list;
	private SignworkAdapter signworkAdapter;
	private MyApp app;
	private String clsName; 
	private int umid,orgid;
	/**
	 * Range of the shown month, from its first instant to the first instant of the next month,
	 * both included in queries. The what 1 reload reads this range.
	 */
	private long startdate, enddate;
	
	InputDialog.OnFinishListener ofl = new InputDialog.OnFinishListener() {
		
		@Override
		public void Finish(int index, String result, long lTimeRange) {
			tv_time.setText(result);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月");
			long date = 0;
			long date2 = 0;
			try {
				date = sdf.parse(result).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar cal = Calendar.getInstance();
			try {
				cal.setTime(sdf.parse(result));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// The end is the start of the following month, so picking month 12 gives an end in
			// January of the next year.
			cal.add(Calendar.MONTH, 1);
			date2 = cal.getTime().getTime();
			
			startdate = date;
			enddate = date2;
			
			// Shows the stored rows at once. This query runs on the UI thread and has no sort
			// order, unlike the one in onResume.
			List<SignWorkRecordBean> list = MyApp.db.findAllByWhere(
					SignWorkRecordBean.class,
					"date >=" + date + " and date <=" + date2);
			signworkAdapter = new SignworkAdapter(list, context);
			listview.setAdapter(signworkAdapter);
			app.enterprise.signWorkRecord.sendSignWorkRecordRequest(umid,orgid, date);
		}
	};
	Handler hd = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				//获取考勤记录
				list = (List<SignWorkRecordBean>) msg.obj;
				// An empty server list leaves the current list in place. Otherwise the rows are
				// read again from the database for startdate to enddate rather than shown as
				// delivered.
				if(list.size()>0){
					//查询列表
					list = MyApp.db.findAllByWhere(
							SignWorkRecordBean.class,
							"date >=" + startdate + " and date <="
									+ enddate);
					signworkAdapter = new SignworkAdapter(list, context);
					listview.setAdapter(signworkAdapter);
				}
				break;
			case 2://更新列表
				list = (List<SignWorkRecordBean>) msg.obj;
				signworkAdapter = new SignworkAdapter(list, context);
				listview.setAdapter(signworkAdapter);
				break;
			default: 
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.signworkrecord);
		clsName = this.getClass().getSimpleName();
		// Creates the application holder when it has not been set, so app below has a value.
		if (MyApp.myApp == null) {
			MyApp.myApp = new MyApp();
		}
		app = MyApp.myApp;
		act = this;
		this.init();
		this.setAction();
	}
	
	private void setAction(){
		iv_downsanjiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String dateshow = tv_time.getText().toString();
				WheelTwoDataDialog wdd = new WheelTwoDataDialog(context, ofl, 0, true);
				if(StringToolKit.notBlank(dateshow)){
					wdd.setData(dateshow);
				}
				wdd.show();
			}
		});
		
		tv_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String dateshow = tv_time.getText().toString();
				WheelTwoDataDialog wdd = new WheelTwoDataDialog(context, ofl, 0, true);
				if(StringToolKit.notBlank(dateshow)){
					wdd.setData(dateshow);
				}
				wdd.show();
			}
		});
	}
	
	
	private void init(){
		tp = new TitlePanel(act);
		tp.setTtile("考勤记录");
		listview = (ListView) findViewById(R.id.alllist);
		iv_downsanjiao = (ImageView) findViewById(R.id.iv_downsanjiao);
		tv_time = (TextView) findViewById(R.id.tv_time);//日期
		this.getNowDate();
	}
	private void getNowDate(){
		//获取本月的日期
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int Month = cal.get(Calendar.MONTH) + 1;
		int Year = cal.get(Calendar.YEAR);
		// Pads one-digit months so the label matches the picker's yyyy年MM月 text; for example,
		// month 3 gives 03月.
		if(Month<10){
			tv_time.setText(Year+"年"+"0"+Month+"月");
		}else{
			tv_time.setText(Year+"年"+Month+"月");
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		app.enterprise.signWorkRecord.event.put(this.clsName, this);
		// umid and orgid are read on every resume, before the background task uses them.
		umid = DataManager.getInstance().mySelf().UMId();
		orgid = MyApp.myApp.getOrgid();
		ThreadPool.runMethod(new Thread() {
			@Override
			public void run() {
				// 获取本月的日期
				Date date = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				int Month = cal.get(Calendar.MONTH) + 1;
				int Year = cal.get(Calendar.YEAR);
				String yearandmonth = "";
				String yearnextmonth = "";
				yearandmonth = Year + "年" + Month + "月";
				// In December this builds month 13. SimpleDateFormat is lenient by default and
				// rolls that into January of the next year, so the end is still the next month's
				// start.
				yearnextmonth = Year + "年" + (Month + 1) + "月";
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月");
				long date1 = 0;
				long date2 = 0;
				try {
					date1 = sdf.parse(yearandmonth).getTime();
					date2 = sdf.parse(yearnextmonth).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}

				startdate = date1;
				enddate = date2;

				// 加数据库刚进来展示
				List<SignWorkRecordBean> list = MyApp.db.findAllByWhere(SignWorkRecordBean.class,
						"date >=" + date1 + " and date <=" + date2, "date desc");
				Message msg = new Message();
				msg.obj = list;
				msg.what = 2;
				hd.sendMessage(msg);

				// 去服务器拿下数据库中没有的数据
				app.enterprise.signWorkRecord.sendSignWorkRecordRequest(umid, orgid, date1);
			}
		});
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the listener stops server replies from reaching a paused activity.
		app.enterprise.signWorkRecord.event.remove(this.clsName);
	}


	@Override
	public void OnSignWorkRecordResponse(int umid, int result,
			int orgid, int count, List<SignWorkRecordBean> list) {
		//获取考勤记录成功的回调函数
		if(result == 0){
			Message msg = new Message();
			msg.obj = list;
			msg.what = 1;
			hd.sendMessage(msg);
		}
	}

}
