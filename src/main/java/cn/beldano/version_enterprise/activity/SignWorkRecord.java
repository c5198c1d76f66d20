/*
 * Shows the attendance record list for the current user. onCreate builds the views and labels the
 * time field with the current month. Each onResume registers this activity under its class name as
 * a record listener, refreshes the user and enterprise ids and starts a RecordLoadThread, while
 * onPause unregisters it. onRecordsLoaded forwards a successful list to the handler as message 1,
 * and any other status code produces no message.
 */
package cn.beldano.version_enterprise.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.DatePickListener;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.SignWorkRecordAdapter;
import cn.beldano.version_enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.version_enterprise.protocol.SignWorkProtocol;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 考勤记录列表
 */

public class SignWorkRecord extends BaseActivity implements
		SignWorkProtocol.RecordListener {
	MyApp app;
	private SignWorkRecord activity;

	TextView timeText;
	ListView recordList;
	private TitleBar titleBar;
	private String className;
	int userId, enterpriseId;
	List<SignWorkRecordBean> records;
	SignWorkRecordAdapter recordAdapter;
	long startMillis, endMillis;

	private ImageView arrowIcon;
	DatePickListener dateListener = new RecordDatePickListener(this);

	/**
	 * Receives message 1, whose obj is the loaded List of SignWorkRecordBean.
	 */
	Handler handler = new SignWorkRecordHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signworkrecord);
		className = getClass().getSimpleName();
		// Creates the shared MyApp when none exists, so app is non-null once onCreate has run.
		if (MyApp.instance == null) {
			MyApp.instance = new MyApp();
		}
		app = MyApp.instance;
		activity = this;
		initViews();
		bindListeners();
	}

	private void bindListeners() {
		arrowIcon.setOnClickListener(new RecordArrowClickListener(this));

		timeText.setOnClickListener(new RecordTimeClickListener(this));
		
	}

	private void initViews() {

		titleBar = new TitleBar(activity);
		titleBar.setTitle("考勤记录");
		recordList = (ListView) findViewById(R.id.alllist);
		arrowIcon = (ImageView) findViewById(R.id.iv_downsanjiao);
		timeText = (TextView) findViewById(R.id.tv_time);
		showCurrentMonth();
	}

	/**
	 * Calendar.MONTH counts from zero, which is why 1 is added, and months below 10 get a leading
	 * zero: index 2 becomes 3 and prints as "年03月", while index 10 prints as "年11月".
	 */
	private void showCurrentMonth() {
		Date date = new Date();
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTime(date);
		int month = mCalendar.get(Calendar.MONTH) + 1;
		if (month < 10) {
			timeText.setText(mCalendar.get(Calendar.YEAR) + "年0" + month + "月");
		} else {
			timeText.setText(mCalendar.get(Calendar.YEAR) + "年" + month + "月");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		activity = this;
		app.protocolManager.signRecord.listeners.put(className, this);
		// The ids are re-read on each resume, so a user or enterprise change between visits is
		// picked up before the load starts.
		userId = AppContext.getInstance().getCurrentUser().getUserId();
		enterpriseId = MyApp.instance.getEnterpriseId();
		// A new load task runs on every resume, so returning to this screen reloads the list.
		TaskRunner.execute(new RecordLoadThread(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.protocolManager.signRecord.listeners.remove(className);
	}

	@Override
	public void onRecordsLoaded(int userid, int statusCode, int startdate,
			int enddate, List<SignWorkRecordBean> resultinfor) {
		// Failures are dropped here: only status 0 reaches the handler, so on any other status the
		// list keeps its current contents.
		if (statusCode == 0) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = resultinfor;
			handler.sendMessage(msg);
		}
	}
}
