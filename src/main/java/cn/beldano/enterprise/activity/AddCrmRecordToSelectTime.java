/*
 * Lets the user pick a follow-up run time and any of six reminder offsets, then returns them to
 * the calling screen as a result. The date and its display string arrive as intent extras. In edit
 * mode, the stored reminder timestamps are loaded from the database, turned back into offsets on a
 * pool thread, and drawn through messageHandler. Each tap on an offset flips its flag, redraws its
 * square and rebuilds the summary text with setWarnTime. Saving packs the date, the summary and
 * one absolute reminder timestamp per chosen offset into the result intent, then finishes.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.WheelCrmRunTimeDialog;
import cn.beldano.um3.data.OrgCrmMsgWarnAdapter;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AddCrmRecordToSelectTime extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout ln_time1,ln_time2;
	private AddCrmRecordToSelectTime act;
	private TitlePanel titlePanel;
	private TextView tv_runtime,tv_warn,tv_five,tv_ten,tv_thirty,tv_onehour,tv_oneday,tv_threeday;
	private RelativeLayout rl_warn;
	/**
	 * Whether the two rows of offset options are shown; it starts false to match setCanLook(false)
	 * in initview.
	 */
	boolean isShowTime;
	/**
	 * One flag per reminder offset, in the order 5 min, 10 min, 30 min, 1 h, 1 day, 3 days;
	 * setWarnTime and getDate take them in this same order.
	 */
	boolean isSelectFive,isSelectTen,isSelectThirty,isSelectOneHour,isSelectOneDay,isSelectThreeDay;
	/**
	 * Run time in epoch milliseconds; every reminder timestamp is computed as this value minus an
	 * offset.
	 */
	private long date;
	private String dateStr;
	/**
	 * Mode from the caller, TYPE_ADDCRMRECORD or TYPE_EDITCRMRECORD; it chooses the result target
	 * on save and whether stored reminders are loaded.
	 */
	private int tag;
	public static final int TYPE_ADDCRMRECORD = 1; // 新增跟进
	public static final int TYPE_EDITCRMRECORD = 2; // 编辑跟进
	/**
	 * Stored absolute reminder timestamps for the edited record, filled only in edit mode.
	 */
	private ArrayList<Long> list;
	/**
	 * Offsets recovered from list, each being date minus a stored timestamp.
	 */
	private ArrayList<Long> selectlist;
	private CrmMessage crmMessage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		setContentView(R.layout.activity_addcrmrecord_selecttime);
		selectlist = new ArrayList<Long>();
		getIntentData();
		initview();
		setAction();
		// Literal 2 equals TYPE_EDITCRMRECORD. The query runs before thread01 starts because the
		// thread iterates list, which is null until this assignment.
		if (tag == 2) {
			crmMessage = (CrmMessage) getIntent().getSerializableExtra(
					"CrmMessage");
			OrgCrmMsgWarnAdapter warnDB = new OrgCrmMsgWarnAdapter(context);
			warnDB.open();
			list = warnDB.QueryWarnTime(crmMessage.getPackid());
			warnDB.close();
			ThreadPool.runMethod(thread01);
		}
	}

	private void getIntentData() {
		// Missing extras give date 0 and tag 0; with tag 0 no stored reminders are loaded and no
		// result target class is set.
		date = getIntent().getLongExtra("date", 0);
		dateStr = getIntent().getStringExtra("dateStr");
		tag = getIntent().getIntExtra("tag", 0);
	}

	private void setAction() {
		rl_warn.setOnClickListener(this);
		tv_runtime.setOnClickListener(this);
		tv_five.setOnClickListener(this);
		tv_ten.setOnClickListener(this);
		tv_thirty.setOnClickListener(this);
		tv_onehour.setOnClickListener(this);
		tv_oneday.setOnClickListener(this);
		tv_threeday.setOnClickListener(this);
		titlePanel.right.setOnClickListener(this);
	}

	private void initview() {
		titlePanel = new TitlePanel(act);
		titlePanel.setTtile("新建记录");
		titlePanel.setRightTitle("保存");
		tv_runtime=(TextView)findViewById(R.id.tv_runtime);
		
		ln_time1=(LinearLayout)findViewById(R.id.ln_time1);
		ln_time2=(LinearLayout)findViewById(R.id.ln_time2);
		tv_warn=(TextView)findViewById(R.id.tv_warn);
		tv_five=(TextView)findViewById(R.id.tv_five);
		tv_ten=(TextView)findViewById(R.id.tv_ten);
		tv_thirty=(TextView)findViewById(R.id.tv_thirty);
		tv_onehour=(TextView)findViewById(R.id.tv_onehour);
		tv_oneday=(TextView)findViewById(R.id.tv_oneday);
		tv_threeday=(TextView)findViewById(R.id.tv_threeday);
		rl_warn=(RelativeLayout)findViewById(R.id.rl_warn);
		
		tv_warn.setFocusableInTouchMode(true);
		// Offset rows start hidden; tapping rl_warn shows them.
		setCanLook(false);
		tv_runtime.setText(dateStr);
	}

	private void setCanLook(boolean isShow){
		ln_time1.setVisibility(isShow ? View.VISIBLE : View.GONE);
		ln_time2.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Builds the reminder summary by joining the selected labels with commas in fixed order and
	 * adding the suffix 前 once at the end. For example, five and thirty selected give 5分钟,30分钟前,
	 * while nothing selected gives an empty string with no suffix.
	 */
	private String setWarnTime(boolean isfive,boolean isten,boolean isthirty,boolean isonehour,boolean isoneday,boolean isthreeday){
		StringBuffer builder = new StringBuffer();
		if(isfive){
			if(builder.length()==0){
				builder.append("5分钟");
			}else{
				builder.append(",5分钟");
			}
		}
		if(isten){
			if(builder.length()==0){
				builder.append("10分钟");
			}else{
				builder.append(",10分钟");
			}
		}
		if(isthirty){
			if(builder.length()==0){
				builder.append("30分钟");
			}else{
				builder.append(",30分钟");
			}
		}
		if(isonehour){
			if(builder.length()==0){
				builder.append("1小时");
			}else{
				builder.append(",1小时");
			}
		}
		if(isoneday){
			if(builder.length()==0){
				builder.append("1天");
			}else{
				builder.append(",1天");
			}
		}
		if(isthreeday){
			if(builder.length()==0){
				builder.append("3天");
			}else{
				builder.append(",3天");
			}
		}
		return "".equals(builder.toString()) ? "" : builder.append("前").toString();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rl_warn) {
			// Toggles both option rows together.
			isShowTime=isShowTime?false:true;
			setCanLook(isShowTime);
		} else if (id == R.id.tv_runtime) {
				WheelCrmRunTimeDialog wdd = new WheelCrmRunTimeDialog(context,finishListener, 0);
				// The picker opens preset to the current run time; its result comes back through
				// finishListener, which overwrites date and dateStr.
				Date d = new Date(date);
				wdd.setData(d);
				wdd.show();
		} else if (id == R.id.tv_five) {
			// Each offset button follows the same pattern: flip its flag, swap the square
			// drawable, then rebuild tv_warn from all six flags.
			isSelectFive=isSelectFive?false:true;
			if(isSelectFive){
				tv_five.setBackgroundResource(R.drawable.crm_square_yes);
			}else{
				tv_five.setBackgroundResource(R.drawable.crm_square_no);
			}
			tv_warn.setText(setWarnTime(isSelectFive,isSelectTen,isSelectThirty,isSelectOneHour,isSelectOneDay,isSelectThreeDay));
		} else if (id == R.id.tv_ten) {
			isSelectTen=isSelectTen?false:true;
			if(isSelectTen){
				tv_ten.setBackgroundResource(R.drawable.crm_square_yes);
			}else{
				tv_ten.setBackgroundResource(R.drawable.crm_square_no);
			}
			tv_warn.setText(setWarnTime(isSelectFive,isSelectTen,isSelectThirty,isSelectOneHour,isSelectOneDay,isSelectThreeDay));
		} else if (id == R.id.tv_thirty) {
			isSelectThirty=isSelectThirty?false:true;
			if(isSelectThirty){
				tv_thirty.setBackgroundResource(R.drawable.crm_square_yes);
			}else{
				tv_thirty.setBackgroundResource(R.drawable.crm_square_no);
			}
			tv_warn.setText(setWarnTime(isSelectFive,isSelectTen,isSelectThirty,isSelectOneHour,isSelectOneDay,isSelectThreeDay));
		} else if (id == R.id.tv_onehour) {
			isSelectOneHour=isSelectOneHour?false:true;
			if(isSelectOneHour){
				tv_onehour.setBackgroundResource(R.drawable.crm_square_yes);
			}else{
				tv_onehour.setBackgroundResource(R.drawable.crm_square_no);
			}
			tv_warn.setText(setWarnTime(isSelectFive,isSelectTen,isSelectThirty,isSelectOneHour,isSelectOneDay,isSelectThreeDay));
		} else if (id == R.id.tv_oneday) {
			isSelectOneDay=isSelectOneDay?false:true;
			if(isSelectOneDay){
				tv_oneday.setBackgroundResource(R.drawable.crm_square_yes);
			}else{
				tv_oneday.setBackgroundResource(R.drawable.crm_square_no);
			}
			tv_warn.setText(setWarnTime(isSelectFive,isSelectTen,isSelectThirty,isSelectOneHour,isSelectOneDay,isSelectThreeDay));
		} else if (id == R.id.tv_threeday) {
			isSelectThreeDay=isSelectThreeDay?false:true;
			if(isSelectThreeDay){
				tv_threeday.setBackgroundResource(R.drawable.crm_square_yes);
			}else{
				tv_threeday.setBackgroundResource(R.drawable.crm_square_no);
			}
			tv_warn.setText(setWarnTime(isSelectFive,isSelectTen,isSelectThirty,isSelectOneHour,isSelectOneDay,isSelectThreeDay));
		} else if (id == R.id.titlebar_right_button) {
			
			Intent intent = new Intent();
			// Any other tag leaves the intent without a target class, but the result is still set
			// and returned.
			if (tag == TYPE_ADDCRMRECORD) {
				intent.setClass(context,
						AddCrmRecordActivity.class);
			} else if (tag == TYPE_EDITCRMRECORD) {
				intent.setClass(context,
						EditCrmRecordActivity.class);
			}
			intent.putExtra("dateStr", dateStr);
			intent.putExtra("date", date);
			intent.putExtra("warnStr", tv_warn.getText().toString());
			// Timestamps are computed from date at save time, so a run time changed in the picker
			// moves every reminder with it.
			intent.putExtra("warntime", getDate(isSelectFive,isSelectTen,isSelectThirty,isSelectOneHour,isSelectOneDay,isSelectThreeDay));
			setResult(RESULT_YES, intent);
			finish();
		}
	}
	/**
	 * Converts the selected offsets into absolute reminder times by subtracting fixed millisecond
	 * amounts from date: 300000 is 5 minutes, 600000 is 10 minutes, 1800000 is 30 minutes, 3600000
	 * is one hour, 86400000 is one day and 259200000 is three days. For example, date
	 * 10,000,000,000 with only the five-minute flag gives [9,999,700,000].
	 */
	private ArrayList<Long> getDate(boolean isfive,boolean isten,boolean isthirty,boolean isonehour,boolean isoneday,boolean isthreeday){
		ArrayList<Long> list=new ArrayList<Long>();
		if(isfive){
			list.add(date-300000);
		}
		if(isten){
			list.add(date-600000);
		}
		if(isthirty){
			list.add(date-1800000);
		}
		if(isonehour){
			list.add(date-3600000);
		}
		if(isoneday){
			list.add(date-86400000);
		}
		if(isthreeday){
			list.add(date-259200000);
		}
		return list;
	}
	/**
	 * Reverses getDate for edit mode: each stored timestamp becomes an offset from date and sets
	 * the flag whose constant it matches exactly. Offsets matching none of the six values stay in
	 * selectlist but set no flag. It touches no views; drawing goes through messageHandler.
	 */
	private Thread thread01 = new Thread() {

		@Override
		public void run() {
			long time;
			for (int i = 0; i < list.size(); i++) {
				time=date-list.get(i);
				selectlist.add(time);
			}
			for (int i = 0; i < selectlist.size(); i++) {
				time=selectlist.get(i);
				// Example: date 10,000,000,000 and stored 9,999,700,000 give 300000, which selects
				// five minutes.
				if(time==300000){
					isSelectFive=true;
				}else if(time==600000){
					isSelectTen=true;
				}else if(time==1800000){
					isSelectThirty=true;
				}else if(time==3600000){
					isSelectOneHour=true;
				}else if(time==86400000){
					isSelectOneDay=true;
				}else if(time==259200000){
					isSelectThreeDay=true;
				}
			}
			// Message 1 hands the recovered flags to the main thread for drawing.
			messageHandler.sendEmptyMessage(1);
		}
	};
	/**
	 * Receives the picker result: date is parsed from str with StringToolKit.String2Date2 and
	 * dateStr is rebuilt from it for display; index and valuelong are not used.
	 */
	InputDialog.OnFinishListener finishListener = new InputDialog.OnFinishListener() {
		@Override
		public void Finish(int index, String str, long valuelong) {
			date=StringToolKit.String2Date2(str).getTime();
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(date));
			int year=cal.get(Calendar.YEAR);		//年
			// Calendar.MONTH is zero-based, hence plus one.
			int month=cal.get(Calendar.MONTH)+1;			//月
			int day=cal.get(Calendar.DAY_OF_MONTH);		//日
			int hour=cal.get(Calendar.HOUR_OF_DAY);		//时
			int minutes=cal.get(Calendar.MINUTE);	//分
			String weekStr = null;
			// Calendar numbers weekdays from 1 for Sunday to 7 for Saturday, which the switch maps
			// to Chinese labels.
			int indexx = cal.get(Calendar.DAY_OF_WEEK);
			switch (indexx) {
			case 1:
				weekStr = "周日";
				break;
			case 2:
				weekStr = "周一";
				break;
			case 3:
				weekStr = "周二";
				break;
			case 4:
				weekStr = "周三";
				break;
			case 5:
				weekStr = "周四";
				break;
			case 6:
				weekStr = "周五";
				break;
			case 7:
				weekStr = "周六";
				break;
			}
			// Hour is not padded while minutes below 10 get a leading zero, so hour 9 with minute
			// 5 shows as 9:05.
			dateStr=year+"."+month+"."+day+"  "+weekStr+"  "+hour+":"+(minutes<10?"0"+minutes:minutes);
			tv_runtime.setText(dateStr);
		}
	};
	
	/**
	 * Runs on the main thread; case 1 rewrites the summary and marks the square of each flag set
	 * by thread01. It only sets selected squares and never resets unselected ones.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				tv_warn.setText(setWarnTime(isSelectFive,isSelectTen,isSelectThirty,isSelectOneHour,isSelectOneDay,isSelectThreeDay));
				if(isSelectFive){
					tv_five.setBackgroundResource(R.drawable.crm_square_yes);
				}if(isSelectTen){
					tv_ten.setBackgroundResource(R.drawable.crm_square_yes);
				}if(isSelectThirty){
					tv_thirty.setBackgroundResource(R.drawable.crm_square_yes);
				}if(isSelectOneHour){
					tv_onehour.setBackgroundResource(R.drawable.crm_square_yes);
				}if(isSelectOneDay){
					tv_oneday.setBackgroundResource(R.drawable.crm_square_yes);
				}if(isSelectThreeDay){
					tv_threeday.setBackgroundResource(R.drawable.crm_square_yes);
				}
				break;
			}
		};
	};

}
