/*
 * Shows one staff member's attendance for a chosen month: a header with name, company and group
 * and job, a list of sign records and five counters. exeQueryOpt sets the month label and the time
 * range. It then asks the server for that month's records through app.enterprise.signWorkRecord
 * and restarts SignWorkAcountQueryRunable. That runnable reads the local database off the UI
 * thread and hands its results back through hd, as what 2 for the list and what 1 for the
 * counters. The server reply reaches OnSignWorkRecordResponse only while the activity is resumed,
 * because onResume adds it to the listener map and onPause removes it; the reply reruns the same
 * query over the stored range.
 */
package cn.beldano.enterprise.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.SignWorkNewAdapter;
import cn.beldano.enterprise.calendar.view.WheelTwoDataDialog;
import cn.beldano.enterprise.db.bean.SignWorkAccountBean;
import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWorkRecord;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 
 * @ClassName: SignWorkNewRecordAcitivity
 * @Description: 考勤本月综合页面
 *
 */
public class SignWorkNewRecordAcitivity extends BaseActivity implements Protocol_SignWorkRecord.SignWorkRecordListener {
	
	private SignWorkNewRecordAcitivity act;
	private TitlePanel tp;
	private LinearLayout ln_date;
	private TextView tv_date;
	private IconPanel iconPanel;
	private TextView company;
	private TextView name;
	private TextView position;
	
	private ListView lv_record;
	private SignWorkNewAdapter mAdapter;
	
	/**
	 * Label of today's month in the same format as tv_date. It is compared with the shown label to
	 * spot the current month, whose range ends at today and whose counts are never cached.
	 */
	private String mStrCurMonth;
	private String clsName;
	private long startdate, enddate;
	/**
	 * Backing list shared with mAdapter. The handler refills this same instance, so
	 * notifyDataSetChanged is enough to redraw.
	 */
	private List<SignWorkRecordBean> mListData = new ArrayList<SignWorkRecordBean>();
	
	private TextView mTextSignIn, mTextSignOut, mTextComeLate, mTextLeaveEarly, mTextScopeOut;
	/**
	 * A single worker reused for every query. Each restart interrupts the previous thread and
	 * starts a new one on this same object, so the new thread reads whatever range fields were set
	 * before start.
	 */
	private SignWorkAcountQueryRunable mAcountQueryRunable = new SignWorkAcountQueryRunable();
	
	/**
	 * Receives the month picked in WheelTwoDataDialog as text in the pattern yyyy年MM月. Text that
	 * does not parse only prints the trace and leaves the screen unchanged.
	 */
	InputDialog.OnFinishListener ofl = new InputDialog.OnFinishListener() {
		
		@Override
		public void Finish(int index, String result, long lTimeRange) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月");
			try{
				Date date = sdf.parse(result);
				exeQueryOpt(date);
			}catch(ParseException e){
				e.printStackTrace();
			}
		}
	};
	
	Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1://本月考勤统计
				// The counters arrive as numbers; appending an empty string turns each one into
				// text for setText.
				SignWorkAccountBean accountBean = (SignWorkAccountBean)msg.obj;
				mTextSignIn.setText(accountBean.getSignin()+"");
				mTextSignOut.setText(accountBean.getSignout()+"");
				mTextComeLate.setText(accountBean.getComelate()+"");
				mTextLeaveEarly.setText(accountBean.getLeaveearly()+"");
				mTextScopeOut.setText(accountBean.getScopeout()+"");
				break;
			case 2://考勤列表
				// Replaces the contents rather than the list object, because the adapter holds
				// this instance.
				mListData.clear();
				mListData.addAll((List<SignWorkRecordBean>) msg.obj);
				mAdapter.notifyDataSetChanged();
				break;
			default: 
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_signwork_new);
		// act must be set before initview, which builds TitlePanel and IconPanel from it.
		act = this;
		clsName = getClass().getSimpleName();
		initview();
		initListView();
		this.setAction();
		
		Date curDate = new Date();
		mStrCurMonth = StringToolKit.Date2Word(curDate, 11);
		exeQueryOpt(curDate);
	}
	
	private void exeQueryOpt(Date date){
		//点击选择月份之后的操作以及一打开页面的操作
		String strMonth = StringToolKit.Date2Word(date, 11);
		tv_date.setText(strMonth);
		// The range runs from the first to the last instant of the chosen month. For the current
		// month the end is pulled back to the end of today, so counting stops after today.
		long firstDayOfMonth = StringToolKit.getFirstOrLastDayMillis(date, true);
		long lastDayOfMonth = StringToolKit.getFirstOrLastDayMillis(date, false);
		if(mStrCurMonth.equals(strMonth)){//如果查询月份与当前月份相同（则查询月份的结尾为当前日期的最后一刻）
			lastDayOfMonth = StringToolKit.get24HourMillis(new Date(), false);
		}
		
		startdate = firstDayOfMonth;
		enddate = lastDayOfMonth;
		
		// The request carries only the month start; its reply is handled in
		// OnSignWorkRecordResponse.
		app.enterprise.signWorkRecord.sendSignWorkRecordRequest(umid, orgid, firstDayOfMonth);//获取考勤记录
		if(mAcountQueryRunable == null){//获取考勤统计信息
			mAcountQueryRunable = new SignWorkAcountQueryRunable();
		}
		// Interrupting first makes a still-running query stop at its next check. It then releases
		// queryLock to the new thread instead of finishing a stale month.
		mAcountQueryRunable.interrupt();
		mAcountQueryRunable.setLFirstDayOfMonth(firstDayOfMonth);
		mAcountQueryRunable.setLLastDayOfMonth(lastDayOfMonth);
		mAcountQueryRunable.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		app.enterprise.signWorkRecord.event.put(this.clsName, this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		app.enterprise.signWorkRecord.event.remove(this.clsName);
	}
	
	private void setAction(){
		ln_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The label must contain '/' with the month before it and the year after it. It is
				// rebuilt as year年month月 to preselect the picker.
				String[] date =  tv_date.getText().toString().split("/");
				String dateshow = date[1] + "年" + date[0] + "月";
				WheelTwoDataDialog wdd = new WheelTwoDataDialog(context, ofl, 0, true);
				if(StringToolKit.notBlank(dateshow)){
					wdd.setData(dateshow);
				}
				wdd.show();
			}
		});
	}
	
	/**
	 * 初始化界面控件
	 */
	private void initview(){
		mTextSignIn = (TextView) this.findViewById(R.id.signin_text_activity_signwork_new);
		mTextSignOut = (TextView) this.findViewById(R.id.signout_text_activity_signwork_new);
		mTextComeLate = (TextView) this.findViewById(R.id.comelate_text_activity_signwork_new);
		mTextLeaveEarly = (TextView) this.findViewById(R.id.leaveearly_text_activity_signwork_new);
		mTextScopeOut = (TextView) this.findViewById(R.id.scopeout_text_activity_signwork_new);
		lv_record = (ListView) findViewById(R.id.lv_record);
		
		tp = new TitlePanel(act);
		tp.setTtile("考勤记录");
		tv_date = (TextView) findViewById(R.id.tv_date);
		iconPanel = new IconPanel(act);
		
		name = (TextView) findViewById(R.id.tv_name);
		company = (TextView) findViewById(R.id.tv_company);
		position = (TextView) findViewById(R.id.tv_position);
		
		ln_date = (LinearLayout) findViewById(R.id.ln_date);
		
		// The header fields stay empty when no staff row exists for umid and orgid, or when the
		// staff member has an empty group number.
		StaffInfoBean bean = StaffInforBeanDao.queryOneByUmid(umid, orgid);
		if (bean == null) {
			return;
		}
		if (bean.getGroupNo().equals("")) {
			return;
		}
		
		// Looks up the group name by enterprise id and group number; when no row is found, part
		// stays empty.
		List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(GroupInfoBean.class,
				new StringBuffer("enterpriseId=").append(orgid).append(" and no='")
				.append(bean.getGroupNo()).append("'").toString());
		String part = "";
		if (groupList != null && groupList.size() > 0) {
			part = groupList.get(0).getName();
		}
		
		setIcon(iconPanel, umid, bean.getName());
		company.setText(bean.getScompany());
		name.setText(bean.getName());
		// For example, group Sales and job Clerk give (Sales-Clerk); with no group name only
		// (Clerk) is shown.
		position.setText(part.equals("") ? "(" + bean.getJob() + ")" : "(" + part + "-" + bean.getJob() + ")");
	}
	
	/**
	 * 初始化考勤记录的List显示
	 */
	private void initListView(){
		mAdapter = new SignWorkNewAdapter(mListData, this);
		lv_record.setAdapter(mAdapter);
	}
	
	/**
	 * 
	 * @Description: 设置头像
	 * @param view
	 * @param umid
	 * @param name
	 */
	private void setIcon(IconPanel view, int umid, String name) {
		// Uses the cached avatar bitmap when the loader has one; otherwise IconPanel draws from
		// the name.
		Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
		if (bm != null)
			view.setIcon(bm);
		else {
			view.setIcon(name);
		}
	}
	
	@Override
	public void OnSignWorkRecordResponse(int umid, int result,
			int orgid, int count, List<SignWorkRecordBean> list) {
		//获取考勤记录成功的回调函数
		if(result == 0){
			if(mAcountQueryRunable == null){//获取考勤统计信息
				mAcountQueryRunable = new SignWorkAcountQueryRunable();
			}
			mAcountQueryRunable.interrupt();
			mAcountQueryRunable.start();
		}
	}
	
	/**
	 * Runs the local list query and the monthly statistics on its own thread. The range setters
	 * must be called before start.
	 */
	class SignWorkAcountQueryRunable implements Runnable{

		private Thread mThread = null;
		private boolean mBIsRunning = false;
		private long mLFirstDayOfMonth = 0, mLLastDayOfMonth = 0;
		private SignWorkAccountBean mAccountBean;
		/**
		 * Held for a whole run, so a thread started while another is still counting waits until
		 * that one returns.
		 */
		public Object queryLock=new Object();

		
		public boolean isBIsRunning() {
			return mBIsRunning;
		}

		public void setBIsRunning(boolean bIsRunning) {
			mBIsRunning = bIsRunning;
		}

		public long getLFirstDayOfMonth() {
			return mLFirstDayOfMonth;
		}


		public void setLFirstDayOfMonth(long lFirstDayOfMonth) {
			this.mLFirstDayOfMonth = lFirstDayOfMonth;
		}


		public long getLLastDayOfMonth() {
			return mLLastDayOfMonth;
		}


		public void setLLastDayOfMonth(long lLastDayOfMonth) {
			this.mLLastDayOfMonth = lLastDayOfMonth;
		}


		public void start(){
			mThread = new Thread(this);
			mThread.start();
			setBIsRunning(true);
		}
		
		public void interrupt(){
			if(mThread != null){
				mThread.interrupt();
			}
		}
		
		@Override
		public void run() {
			try{
				synchronized(queryLock){//防止在短时间内多次触发记录查询，造成统计数据重复
					//创建查询列表
					List<SignWorkRecordBean> list = MyApp.db.findAllByWhere(
							SignWorkRecordBean.class,"type != 8 and date >=" + mLFirstDayOfMonth + " and date <=" + mLLastDayOfMonth,
							"date desc");
					// The list is posted before counting so it appears without waiting for the day
					// loop.
					hd.obtainMessage(2, list).sendToTarget();
					
					if(Thread.currentThread().isInterrupted()){
						return;
					}
					
					//创建查询本月考勤统计
					mAccountBean = new SignWorkAccountBean();
					// The cache key is the month label text as shown in tv_date.
					mAccountBean.setYearmonth(tv_date.getText().toString());
					// Past months use a stored summary when one exists. The current month is
					// recounted every time.
					if(!mStrCurMonth.equals(mAccountBean.getYearmonth())){
						List<SignWorkAccountBean> listAccount = MyApp.db.findAllByWhere(
								SignWorkAccountBean.class,
								"yearmonth = '" + mAccountBean.getYearmonth() + "'");
						if(listAccount != null && listAccount.size() > 0){//说明本月已经统计完毕，此时读取数据库显示统计值，不再统计
							mAccountBean = listAccount.get(0);
							hd.obtainMessage(1, mAccountBean).sendToTarget();
							return;
						}
					}
					
					// Walks the range day by day; the first pass uses the range start and the end
					// of that same day.
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(mLFirstDayOfMonth);
					long lFirstTimeOfDay = mLFirstDayOfMonth;
					long lEndTimeOfDay = StringToolKit.get24HourMillis(calendar.getTime(), false);
					
					// Each day adds at most one sign-in outcome, checked in the order normal
					// (signstatus 0), late (1), then out of range (2 or 3), so a normal sign-in
					// hides a late one on the same day. Sign-outs are checked the same way:
					// normal, leave early, then out of range. A single day can therefore add two
					// to scopeout. A 30-day past month makes 30 passes; for the current month the
					// loop ends after today.
					while(lFirstTimeOfDay < mLLastDayOfMonth){
						//只要一天中有一个正常则该天统计为正常，所以先查询signstatus = 0
						List<SignWorkRecordBean> listDay = MyApp.db.findAllByWhere(SignWorkRecordBean.class, 
								"date >=" + lFirstTimeOfDay + " and date <=" + lEndTimeOfDay + " and type = 0 " + " and signstatus = 0");//正常签到
						if(listDay != null && listDay.size() > 0){
							mAccountBean.setSignin(mAccountBean.getSignin() + 1);
						}else{
							listDay = MyApp.db.findAllByWhere(SignWorkRecordBean.class, 
									"date >=" + lFirstTimeOfDay + " and date <=" + lEndTimeOfDay + " and type = 0 " + " and signstatus = 1");//迟到签到
							if(listDay != null && listDay.size() > 0){
								mAccountBean.setComelate(mAccountBean.getComelate() + 1);
							}else{
								listDay = MyApp.db.findAllByWhere(SignWorkRecordBean.class, 
										"date >=" + lFirstTimeOfDay + " and date <=" + lEndTimeOfDay + " and type = 0 " + " and (signstatus = 2 or signstatus = 3)");//范围外签到
								if(listDay != null && listDay.size() > 0){
									mAccountBean.setScopeout(mAccountBean.getScopeout() + 1);
								}
							}
						}
						
						listDay = MyApp.db.findAllByWhere(SignWorkRecordBean.class, 
								"date >=" + lFirstTimeOfDay + " and date <=" + lEndTimeOfDay + " and type = 1 " + " and signstatus = 0");//正常签退
						if(listDay != null && listDay.size() > 0){
							mAccountBean.setSignout(mAccountBean.getSignout() + 1);
						}else{
							listDay = MyApp.db.findAllByWhere(SignWorkRecordBean.class, 
									"date >=" + lFirstTimeOfDay + " and date <=" + lEndTimeOfDay + " and type = 1 " + " and signstatus = 1");//早退签退
							if(listDay != null && listDay.size() > 0){
								mAccountBean.setLeaveearly(mAccountBean.getLeaveearly() + 1);
							}else{
								listDay = MyApp.db.findAllByWhere(SignWorkRecordBean.class, 
										"date >=" + lFirstTimeOfDay + " and date <=" + lEndTimeOfDay + " and type = 1 " + " and (signstatus = 2 or signstatus = 3)");//范围外签退
								if(listDay != null && listDay.size() > 0){
									mAccountBean.setScopeout(mAccountBean.getScopeout() + 1);
								}
							}
						}
						
						// Moves the calendar to the next day and recomputes that day's start and
						// end instants.
						calendar.add(Calendar.DAY_OF_MONTH, 1);
						lFirstTimeOfDay = StringToolKit.get24HourMillis(calendar.getTime(), true);
						lEndTimeOfDay = StringToolKit.get24HourMillis(calendar.getTime(), false);
						
						// An interrupted run returns here without posting or saving partial
						// counts.
						if(Thread.currentThread().isInterrupted()){
							return;
						}
					}
					// Only past months are written, and only after a full pass. An existing row
					// for the label is updated; otherwise a new row is saved.
					if(!mStrCurMonth.equals(mAccountBean.getYearmonth())){//说明已经查询完该月份内所有时间记录，可以将该月考勤统计写入数据库
						List<SignWorkAccountBean> listAccount = MyApp.db.findAllByWhere(
								SignWorkAccountBean.class,
								"yearmonth = '" + mAccountBean.getYearmonth() + "'");
						if(listAccount != null && listAccount.size() > 0){
							mAccountBean = listAccount.get(0);
							mAccountBean.setId(listAccount.get(0).getId());
							MyApp.db.update(mAccountBean);
						}else{
							MyApp.db.save(mAccountBean);
						}
					}
					hd.obtainMessage(1, mAccountBean).sendToTarget();

				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Only the thread that start created last clears mThread, so an older thread that
				// finishes late does not drop the reference to a newer one.
				if(mThread == Thread.currentThread()){
					mThread = null;
					setBIsRunning(false);
				}
			}
		}
		
	}

}
