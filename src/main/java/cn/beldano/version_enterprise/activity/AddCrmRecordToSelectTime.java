/*
 * Chooses a record's time and which reminder offsets apply: 5, 10 or 30 minutes, 1 hour, 1 day or
 * 3 days before. It reads the base time, its display text and a mode tag from the launching
 * intent. Mode 1 returns to AddCrmRecordActivity and mode 2 to EditCrmRecordActivity. In mode 2 it
 * also loads the stored reminder times for the message and runs loadThread. Each offset view
 * toggles a flag. The six flags drive the summary text in tvWarn and, on save, the list of
 * absolute reminder times returned along with the time.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.CrmWarnTimeDao;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.DatePickListener;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.bean.CrmMessage;
import cn.beldano.version_enterprise.view.DatePickerDialog;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import java.util.ArrayList;
import java.util.Date;

/**
 * 设置时间和提醒时间
 * 
 */
public class AddCrmRecordToSelectTime extends BaseActivity implements View.OnClickListener {
	/**
	 * Record time in milliseconds, or 0 if the caller sent no date. Each reminder time is this
	 * value minus an offset.
	 */
	long baseTime;
	private AddCrmRecordToSelectTime context;
	private TitleBar titleBar;
	private RelativeLayout rlWarn;
	private LinearLayout lnTime1;
	private LinearLayout lnTime2;
	TextView tvWarn;
	TextView tvFive;
	TextView tvTen;
	TextView tvThirty;
	TextView tvOneHour;
	TextView tvOneDay;
	TextView tvThreeDay;
	/**
	 * One flag per reminder offset, each toggled by its own view. All start false.
	 */
	boolean fiveMinSelected;
	boolean tenMinSelected;
	boolean thirtyMinSelected;
	boolean oneHourSelected;
	boolean oneDaySelected;
	boolean threeDaySelected;
	ArrayList<Long> warnList;
	/**
	 * Toggled by rl_warn to show or hide the two rows of offset options. Hiding them does not
	 * clear the offsets already chosen.
	 */
	boolean warnEnabled;
	TextView tvRunTime;
	String dateStr;
	/**
	 * Value of the tag extra. A value of 1 or 2 picks the result's target class, and any other
	 * value leaves the result intent without one.
	 */
	private int mode;
	private CrmMessage message;
	ArrayList<Long> warnTimes;
	private Thread loadThread = new WarnTimeLoadThread(this);
	DatePickListener pickerListener = new WarnPickerListener(this);
	Handler handler = new WarnTimeHandler(this);
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_addcrmrecord_selecttime);
		warnList = new ArrayList<Long>();
		// 获取跳转的模式和时间
		readIntentExtras();
		initViews();
		// 添加监听
		bindListeners();
		// Edit mode only. It needs a CrmMessage extra, reads the stored reminder times for its
		// packid synchronously, and then queues loadThread.
		if (mode == 2) {
			message = (CrmMessage) getIntent().getSerializableExtra("CrmMessage");
			CrmWarnTimeDao warnList = new CrmWarnTimeDao(ctx);
			warnList.open();
			warnTimes = warnList.queryWarnTimes(message.getPackid());
			warnList.close();
			TaskRunner.execute(loadThread);
		}
	}
	
	private void readIntentExtras() {
		baseTime = getIntent().getLongExtra("date", 0);
		dateStr = getIntent().getStringExtra("dateStr");
		// A missing date or tag defaults to 0, and a missing dateStr is null.
		mode = getIntent().getIntExtra("tag", 0);
	}
	
	private void bindListeners() {
		rlWarn.setOnClickListener(this);
		tvRunTime.setOnClickListener(this);
		tvFive.setOnClickListener(this);
		tvTen.setOnClickListener(this);
		tvThirty.setOnClickListener(this);
		tvOneHour.setOnClickListener(this);
		tvOneDay.setOnClickListener(this);
		tvThreeDay.setOnClickListener(this);
		titleBar.rightButton.setOnClickListener(this);
	}

	private void initViews() {
		titleBar = new TitleBar(context);
		titleBar.setTitle("新建记录");
		titleBar.setRightButtonText("保存");
		tvRunTime = (TextView) findViewById(R.id.tv_runtime);
		lnTime1 = (LinearLayout) findViewById(R.id.ln_time1);
		lnTime2 = (LinearLayout) findViewById(R.id.ln_time2);
		tvWarn = (TextView) findViewById(R.id.tv_warn);
		tvFive = (TextView) findViewById(R.id.tv_five);
		tvTen = (TextView) findViewById(R.id.tv_ten);
		tvThirty = (TextView) findViewById(R.id.tv_thirty);
		tvOneHour = (TextView) findViewById(R.id.tv_onehour);
		tvOneDay = (TextView) findViewById(R.id.tv_oneday);
		tvThreeDay = (TextView) findViewById(R.id.tv_threeday);
		rlWarn = (RelativeLayout) findViewById(R.id.rl_warn);
		tvWarn.setFocusableInTouchMode(true); // 获取焦点
		// Offset options start hidden, matching warnEnabled's initial false.
		setTimeLayoutsVisible(false);
		tvRunTime.setText(dateStr);
	}
	
	private void setTimeLayoutsVisible(boolean visible) {
		lnTime1.setVisibility(visible ? View.VISIBLE : View.GONE);
		lnTime2.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Joins the labels of the chosen offsets in fixed order with commas, then appends 前. For
	 * example, 5 minutes and 1 day give "5分钟,1天前". With none chosen it returns "", which the
	 * record screen treats as no reminder.
	 */
	final String buildWarnText(boolean min5, boolean min10, boolean min30, boolean hour1, boolean day1, boolean day3) {
		StringBuffer bf = new StringBuffer();
		if (min5) {
			if (bf.length() == 0) {
				bf.append("5分钟");
			} else {
				bf.append(",5分钟");
			}
		}
		if (min10) {
			if (bf.length() == 0) {
				bf.append("10分钟");
			} else {
				bf.append(",10分钟");
			}
		}
		if (min30) {
			if (bf.length() == 0) {
				bf.append("30分钟");
			} else {
				bf.append(",30分钟");
			}
		}
		if (hour1) {
			if (bf.length() == 0) {
				bf.append("1小时");
			} else {
				bf.append(",1小时");
			}
		}
		if (day1) {
			if (bf.length() == 0) {
				bf.append("1天");
			} else {
				bf.append(",1天");
			}
		}
		if (day3) {
			if (bf.length() == 0) {
				bf.append("3天");
			} else {
				bf.append(",3天");
			}
		}
		String str = bf.toString();
		if ("".equals(str)) {
			return "";
		} else {
			bf.append("前");
			return bf.toString();
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// 选择时间
		case R.id.tv_runtime:
			// The picker opens at baseTime and reports the chosen value to pickerListener.
			DatePickerDialog dialog = new DatePickerDialog(ctx, pickerListener, 0);
			dialog.setDate(new Date(baseTime));
			dialog.show();
			break;
		case R.id.rl_warn:
			warnEnabled = !warnEnabled;
			setTimeLayoutsVisible(warnEnabled);
			break;
		// 点击五分钟提醒
		case R.id.tv_five:
			// Each offset case flips its flag, swaps the square drawable, and rebuilds the summary
			// from all six flags, not only the one that changed.
			fiveMinSelected = !fiveMinSelected;
			if (fiveMinSelected) {
				tvFive.setBackgroundResource(R.drawable.crm_square_yes);
			} else {
				tvFive.setBackgroundResource(R.drawable.crm_square_no);
			}
			tvWarn.setText(buildWarnText(fiveMinSelected, tenMinSelected, thirtyMinSelected, oneHourSelected, oneDaySelected, threeDaySelected));
			break;
		// 点击十分钟提醒
		case R.id.tv_ten:
			tenMinSelected = !tenMinSelected;
			if (tenMinSelected) {
				tvTen.setBackgroundResource(R.drawable.crm_square_yes);
			} else {
				tvTen.setBackgroundResource(R.drawable.crm_square_no);
			}
			tvWarn.setText(buildWarnText(fiveMinSelected, tenMinSelected, thirtyMinSelected, oneHourSelected, oneDaySelected, threeDaySelected));
			break;
		// 点击三十分钟提醒
		case R.id.tv_thirty:
			thirtyMinSelected = !thirtyMinSelected;
			if (thirtyMinSelected) {
				tvThirty.setBackgroundResource(R.drawable.crm_square_yes);
			} else {
				tvThirty.setBackgroundResource(R.drawable.crm_square_no);
			}
			tvWarn.setText(buildWarnText(fiveMinSelected, tenMinSelected, thirtyMinSelected, oneHourSelected, oneDaySelected, threeDaySelected));
			break;
		// 点击一小时提醒
		case R.id.tv_onehour:
			oneHourSelected = !oneHourSelected;
			if (oneHourSelected) {
				tvOneHour.setBackgroundResource(R.drawable.crm_square_yes);
			} else {
				tvOneHour.setBackgroundResource(R.drawable.crm_square_no);
			}
			tvWarn.setText(buildWarnText(fiveMinSelected, tenMinSelected, thirtyMinSelected, oneHourSelected, oneDaySelected, threeDaySelected));
			break;
			// 一天提醒
		case R.id.tv_oneday:
			oneDaySelected = !oneDaySelected;
			if (oneDaySelected) {
				tvOneDay.setBackgroundResource(R.drawable.crm_square_yes);
			} else {
				tvOneDay.setBackgroundResource(R.drawable.crm_square_no);
			}
			tvWarn.setText(buildWarnText(fiveMinSelected, tenMinSelected, thirtyMinSelected, oneHourSelected, oneDaySelected, threeDaySelected));
			break;
		// 三天前提醒
		case R.id.tv_threeday:
			threeDaySelected = !threeDaySelected;
			if (threeDaySelected) {
				tvThreeDay.setBackgroundResource(R.drawable.crm_square_yes);
			} else {
				tvThreeDay.setBackgroundResource(R.drawable.crm_square_no);
			}
			tvWarn.setText(buildWarnText(fiveMinSelected, tenMinSelected, thirtyMinSelected, oneHourSelected, oneDaySelected, threeDaySelected));
			break;
		// 保存并返回记录页面
		case R.id.titlebar_right_button:		//保存
			intent = new Intent();
			// The result's target class follows mode.
			if (mode == 1) {
				intent.setClass(ctx, AddCrmRecordActivity.class);
			} else if (mode == 2) {
				intent.setClass(ctx, EditCrmRecordActivity.class);
			}
			intent.putExtra("dateStr", dateStr);
			intent.putExtra("date", baseTime);
			intent.putExtra("warnStr", tvWarn.getText().toString());
			// Reminder times are computed from baseTime when saving, so they follow the most
			// recently held base time.
			intent.putExtra("warntime", buildWarnTimes(fiveMinSelected, tenMinSelected, thirtyMinSelected, oneHourSelected, oneDaySelected, threeDaySelected));
			setResult(RESULT_NORMAL, intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取warnTimes
	 * @param min5
	 * @param min10
	 * @param min30
	 * @param hour1
	 * @param day1
	 * @param day3
	 * @return
	 */
	private ArrayList<Long> buildWarnTimes(boolean min5, boolean min10, boolean min30, boolean hour1, boolean day1, boolean day3) {
		// Returns one absolute time per chosen offset, in the same order as the summary text. For
		// example, baseTime 1,000,000,000 with 10 minutes chosen gives 1,000,000,000 − 600,000 =
		// 999,400,000. No offsets chosen gives an empty list.
		ArrayList<Long> list = new ArrayList<Long>();
		if (min5) {
			list.add(baseTime - (5 * 60 * 1000));
		}
		if (min10) {
			list.add(baseTime - (10 * 60 * 1000));
		}
		if (min30) {
			list.add(baseTime - (30 * 60 * 1000));
		}
		if (hour1) {
			list.add(baseTime - (60 * 60 * 1000));
		}
		if (day1) {
			list.add(baseTime - (24 * 60 * 60 * 1000));
		}
		if (day3) {
			// Offsets are computed in int arithmetic. The largest, 3 days, is 259,200,000 ms,
			// which is within int range, and it is widened to long when subtracted from baseTime.
			list.add(baseTime - (3 * 24 * 60 * 60 * 1000));
		}
		return list;
	}
}
