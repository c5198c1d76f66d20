/*
 * Edits one stored CRM record for a contact. The record and contact come from the launching intent
 * and fill the views. Four background queries, sharing a lock, load reviews, attachments and
 * warning times. Their results reach the UI through the handler, which rebinds adapters and builds
 * the warning label. The time, address, file and camera screens are opened for results, and
 * onActivityResult folds their data back into crmMessage, list and warntimes. Save rewrites the
 * record row, deletes and reinserts its warning and attachment rows, queues an upload and closes.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.CrmEnclosureAdapter;
import cn.beldano.enterprise.adapter.CrmReviewAdapter;
import cn.beldano.enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.CrmReviewMsg;
import cn.beldano.enterprise.protocol.crm.upcrmprotocol.UpLoadCrmThread;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuCreator;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuItem;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmMsgEnclosureAdapter;
import cn.beldano.um3.data.OrgCrmMsgReviewAdapter;
import cn.beldano.um3.data.OrgCrmMsgWarnAdapter;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.baidu.location.LocationClient;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;

public class EditCrmRecordActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Static handle to the running instance; initview passes it to TitlePanel, so onCreate must
	 * assign it before initview runs.
	 */
	public static EditCrmRecordActivity act;
	/**
	 * The record being edited, taken from the intent in getData; its runtime, coordinates and
	 * address are overwritten by returned screen data and written to the database on save.
	 */
	private CrmMessage crmMessage;
	private CrmMember crmMember;						//CRM联系人传递过来的实体类
	private TitlePanel tp;								//上方的标题栏实体类
	private SwipeMenuListView lv_enclosure; //可滑动的listview，实现附件的右滑动删除
	private ListView lv_review;								//点评的列表
	private RelativeLayout rl_title_bottom;						//点击当前时间，进入时间选择类
	private RelativeLayout rl_locateaddress;					//位置布局
	private RelativeLayout rl_enclosure_review;					//点评布局
	private RelativeLayout rl_enclosure;							//点击，进入附件选择
	private RelativeLayout rl_makephoto;						//点击照相
	private RelativeLayout rl_address;							//地址，点击进入地图
	private TextView tv_show_time;									//显示当前时间、日期、周几
	private EditText et_msg;										//显示输入的文字
	public View rootview;											//主界面
	private TextView tv_address;									//地址信息
	private TextView tv_warntime;									//警告列表
	private ImageView iv_warn;										//是否有警告标志
	
	private CrmEnclosureAdapter adapter;							//附件的适配器
	private CrmReviewAdapter reviewadapter;
	private ArrayList<CrmEnclosureBean> list;							//查询的附件的结果集（List集合）
	private ArrayList<CrmReviewMsg> reviewlist;						//查询的点评的结果集（List集合）
	/**
	 * Warning trigger times read by thread04; handler case 7 subtracts each from the record
	 * runtime to recover lead intervals.
	 */
	private ArrayList<Long> timelist;									//数据查询库得来的
	private ArrayList<Long> selectlist;								//记录时间与各警告时间的差值，用于判断选中的提前量
	/**
	 * Warning trigger times that save inserts, one row each; loaded by thread03 and replaced by
	 * data returned from the time picker or camera screen.
	 */
	private ArrayList<Long> warntimes;
	/**
	 * Set only by handler case 7 when a lead interval exactly equals one of the six fixed
	 * intervals.
	 */
	private boolean isSelectFive,isSelectTen,isSelectThirty;           	//警告时间是否有选中
	private boolean isSelectOneHour,isSelectOneDay,isSelectThreeDay;

	private String msg;												//要发送的消息
	/**
	 * Record time in milliseconds, kept equal to crmMessage's runtime and passed to the time
	 * picker and camera screen.
	 */
	private long date,runtime;											//记录时间的毫秒值
	private String clsName;											//该类的类名
	private int CrmAddressRequestCode = 1;							//进入地址的请求吗
	private int EditCrmRecordToSelectTimeRequestCode = 2;			//编辑界面设置警告时间请求码
	private int CrmFileExplorerRequestCode = 3;					//添加附件界面请求码
	private int CrmMakePhotoRequestCode = 4;						//查看从拍照进入的界面的请求码
	/**
	 * Formatted record time shown in tv_show_time; also handed to the camera screen.
	 */
	private String dateStr ;
	/**
	 * Warning label returned by the time picker; empty or null means no warning is set.
	 */
	private String warnString;
	public LocationClient mLocationClient;
	
	/**
	 * 主线程的实现类
	 */
	Handler hd = new Handler(){
		// Runs on the main thread, so it may touch views: 4 rebinds the attachment list, 5 shows
		// the review list, 7 rebuilds the warning label from timelist.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 4:
				// A fresh adapter is built each time, because list may have been replaced by a new
				// object from the query thread or from onActivityResult.
				adapter = new CrmEnclosureAdapter(context,list,false);
				lv_enclosure.setAdapter(adapter);
				break;
			case 5:
				// The review section is hidden entirely when the record has no reviews.
				if(reviewlist.size() > 0){
					rl_enclosure_review.setVisibility(View.VISIBLE);
				}else{
					rl_enclosure_review.setVisibility(View.GONE);
				}
				reviewadapter = new CrmReviewAdapter(context, reviewlist);
				lv_review.setAdapter(reviewadapter);
				break;
			case 7:
				setCanlookWarn(true);
				for(int i = 0;i < timelist.size();i++){
					// Lead interval equals runtime minus trigger time; a record at 10:00 with a
					// warning at 9:55 gives 300000 ms, the five-minute case.
					selectlist.add(crmMessage.getRuntime()-timelist.get(i).longValue());
				}
				for(int i= 0;i < selectlist.size();i ++){
					// Each Long is unboxed and compared numerically; intervals matching none of
					// the six cases set no flag and never reach the label.
					if(selectlist.get(i) == 1000*60*5){
						isSelectFive = true;
					}else if(selectlist.get(i) == 1000*60*10){
						isSelectTen = true;
					}else if (selectlist.get(i) == 1000*60*30) {
						isSelectThirty = true;
					}else if (selectlist.get(i) == 1000*60*60) {
						isSelectOneHour = true;
					}else if (selectlist.get(i) == 1000*60*60*24) {
						// One day is 86,400,000 ms and three days 259,200,000 ms, both within int
						// range, so these products do not overflow.
						isSelectOneDay = true;
					}else if (selectlist.get(i) == 1000*60*60*24*3) {
						isSelectThreeDay = true;
					}
				}
				tv_warntime.setText(setWarnTime(isSelectFive, isSelectTen, isSelectThirty, isSelectOneHour, isSelectOneDay, isSelectThreeDay));
				break;
			default:
				break;
			}
		}
		/**
		 * $ 传递布尔值，返回组合成的最终String
		 * @param isSelectFive
		 * @param isSelectTen
		 * @param isSelectThirty
		 * @param isSelectOneHour
		 * @param isSelectOneDay
		 * @param isSelectThreeDay
		 * @return
		 */
		private CharSequence setWarnTime(boolean isSelectFive,boolean isSelectTen,boolean isSelectThirty,boolean isSelectOneHour,boolean isSelectOneDay,boolean isSelectThreeDay) {
			// Joins the chosen intervals in fixed order, comma-separated, then appends 前; five
			// minutes plus one day gives "5分钟,1天前", and with no flag set the result is only "前".
			StringBuffer builder = new StringBuffer();
			if(isSelectFive){
				if(builder.length() == 0){
					builder.append("5分钟");
				}else{
					builder.append(",5分钟");
				}
			}
			if(isSelectTen){
				if(builder.length() == 0){
					builder.append("10分钟");
				}else{
					builder.append(",10分钟");
				}
			}
			if(isSelectThirty){
				if(builder.length() == 0){
					builder.append("30分钟");
				}else{
					builder.append(",30分钟");
				}
			}
			if(isSelectOneHour){
				if(builder.length() == 0){
					builder.append("1小时");
				}else{
					builder.append(",1小时");
				}
			}
			if(isSelectOneDay){
				if(builder.length() == 0){
					builder.append("1天");
				}else{
					builder.append(",1天");
				}
			}
			if(isSelectThreeDay){
				if(builder.length() == 0){
					builder.append("3天");
				}else{
					builder.append(",3天");
				}
			}
			builder.append("前");
			return builder.toString();
		}
	};
	
	/**
	 * 查询点评的子线程
	 */
		Thread thread01 = new Thread(){
		// Reads the record's reviews while holding the CRM lock, then signals case 5 after
		// releasing it so the UI update runs on the main thread.
		public void run() {
			synchronized (MyApp.myApp.crmLock) {
					OrgCrmMsgReviewAdapter msgreview = new OrgCrmMsgReviewAdapter(context);
					msgreview.open();								//开启点评的数据库
					reviewlist = msgreview.queryall(crmMessage.getPackid());
					msgreview.close();							//关闭点评的数据库
			}
			hd.sendEmptyMessage(5);					//向点评的Handler发送空消息
		};
	};
		/**
		 * 查询附件表的子线程
		 */
		Thread thread02 = new Thread(){
		// Discards any attachments already held and replaces list with the database rows for this
		// record, then signals case 4 to rebind.
		public void run() {
			synchronized (app.crmLock) {
					OrgCrmMsgEnclosureAdapter crmenclosure = new OrgCrmMsgEnclosureAdapter(context);
					crmenclosure.open();							//开启附件的数据库
					if(list != null && list.size() != 0){
						list.clear();
						list = null;
					}
					list = crmenclosure.QueryAllFromPackId(crmMessage.getPackid());
					crmenclosure.close();							//关闭附件的数据库
			}
			
			hd.sendEmptyMessage(4);					//向附件的Handler发送空消息
		};
	};
		
	/**
	 * 查询警告的子线程
	 */
	Thread thread03 = new Thread(){
		// Loads the stored warning times into warntimes so an unchanged save writes them back; it
		// sends no message and updates no view.
		public void run() {
			synchronized (app.crmLock) {
					OrgCrmMsgWarnAdapter crmwarn = new OrgCrmMsgWarnAdapter(context);
					crmwarn.open();									//开启警告的数据库
					warntimes = crmwarn.QueryWarnTime(crmMessage.getPackid());
					crmwarn.close();								//关闭警告的数据库
			}
		};
		};
		
	/**
	 * 查询警告表的另一个子线程，用于主界面显示是否设置有警告
	 */
	Thread thread04 = new Thread(){
		// Decides the warning icon: a null or empty result hides it, otherwise case 7 shows it and
		// builds the label.
		public void run() {
			synchronized (MyApp.myApp.crmLock) {
					OrgCrmMsgWarnAdapter warnDB = new OrgCrmMsgWarnAdapter(context);
					warnDB.open();
					timelist = warnDB.QueryWarnTime(crmMessage.getPackid());
					warnDB.close();
			}
			if(timelist == null || timelist.size() == 0){
				setCanlookWarn(false);
			}else{
				hd.sendEmptyMessage(7);
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the lists exist before any thread uses them, getData runs before initview
		// reads crmMessage, the views exist before listeners are set, and the queries start last.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_crm);
		selectlist = new  ArrayList<Long>();
		list = new ArrayList<CrmEnclosureBean>();
		clsName= this.getClass().getSimpleName();
		// act is set here and in onResume and cleared in onPause.
		act = this;
		getData();
		initview();
		setCanlookWarn(false);
		setAction();
		setlistToRightDel();
		// The four queries run through the thread pool with no fixed completion order; each result
		// reaches the views only through the handler.
		ThreadPool.runMethod(thread01);
		ThreadPool.runMethod(thread02);
		ThreadPool.runMethod(thread03);
		ThreadPool.runMethod(thread04);
	}
	
	/**
	 * $ 为滑动列表设置向右侧滑出现一个删除按钮
	 */
	private void setlistToRightDel() {
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			// Adds one delete item, so the click listener sees it as index 0.
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						EditCrmRecordActivity.this);
				// set item background
				deleteItem
						.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set item title
				deleteItem.setTitle("删除");
				// set item title fontsize
				deleteItem.setTitleSize(14);
				// set item title font color
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setIcon(R.drawable.del_icon_normal);//为按钮设置图标
				// add to menu
				menu.addMenuItem(deleteItem);
			}

			// $ 将dp转换为px
			private int dp2px(int dp) {
				// Converts using the screen density and truncates; 90 dp at density 2.0 yields 180
				// px.
				return (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
								.getDisplayMetrics());
			}
		};
		// set creator
		lv_enclosure.setMenuCreator(creator);
		// step 2. listener item click event
		lv_enclosure.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			// position是点击的位置，menu是哪一个按钮，index是第几个按钮
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				CrmEnclosureBean bean = list.get(position);
				switch (index) {
				// Removes the attachment only from the in-memory list; the database changes on
				// save, which deletes all rows for the record and reinserts what list holds.
				case 0:
					//移除list中的数据
					list.remove(position);
					//更新数据
					adapter.notifyDataSetChanged();
					break;
				}
				// false : close the menu; true : not close the menu
				return false;
			}
		});
		// set item click and swipe listeners
		lv_enclosure.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				
			}
		});
		lv_enclosure.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				
			}

			@Override
			public void onSwipeEnd(int position) {
				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	/**
	 * 获取传过来的实体类
	 */
	private void getData() {
		// The intent must carry a CrmMessage extra, since its runtime is read at once and initview
		// reads its text and address.
		crmMember = (CrmMember) getIntent().getSerializableExtra("CrmMember");
		crmMessage = (CrmMessage) getIntent().getSerializableExtra("CrmMessage");
		date = crmMessage.getRuntime();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		// The location row is shown only while an address is filled in, rechecked whenever the
		// screen returns to the foreground.
		if(tv_address.getText().toString().equals("")){
			rl_locateaddress.setVisibility(View.GONE);
		}else{
			rl_locateaddress.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Camera accepted: every editing field is restored from the returned data, including the
		// whole attachment list, and the new photo is appended as a type 1 attachment.
		if(resultCode == RESULT_YES && requestCode == CrmMakePhotoRequestCode)
		{
			CrmEnclosureBean crmEnclosureBean = new CrmEnclosureBean();
			String filepath = data.getStringExtra("filepath");
			list = (ArrayList<CrmEnclosureBean>) data.getSerializableExtra("list");
			et_msg.setText(data.getStringExtra("edittext"));
			crmMessage.setLatitude(data.getDoubleExtra("Latitude", 0));
			crmMessage.setLongitude(data.getDoubleExtra("Lontitude", 0));
			crmMessage.setAddress(data.getStringExtra("addressinfor"));
			tv_address.setText(data.getStringExtra("addressinfor"));
			date = data.getLongExtra("date",0);
			crmMessage.setRuntime(date);
			dateStr = data.getStringExtra("dateStr");
			tv_show_time.setText(dateStr);
			warntimes = (ArrayList<Long>) data.getSerializableExtra("warntime");
			// The photo's path serves as both path and node; its MD5 is null if the path is not a
			// regular file or cannot be read.
			File file = new File(filepath);
			crmEnclosureBean.setEnclosurename(file.getName());
			crmEnclosureBean.setEnclosurepath(file.getPath());
			crmEnclosureBean.setEnclosurenode(file.getPath());
			crmEnclosureBean.setEnclosuremd5(getFileMD5(file));
			crmEnclosureBean.setEnclosuretype(1);
			crmEnclosureBean.setUserid(crmMember.getUserid());
			list.add(crmEnclosureBean);
			hd.sendEmptyMessage(4);	//向Handler发送附件的空消息
		}
		// Result code 0 is Activity.RESULT_CANCELED; the state is still restored from data, so the
		// camera screen must return data here too, only no photo is added.
		if(resultCode == 0 && requestCode == CrmMakePhotoRequestCode)
		{
			list = (ArrayList<CrmEnclosureBean>) data.getSerializableExtra("list");
			et_msg.setText(data.getStringExtra("edittext"));
			crmMessage.setLatitude(data.getDoubleExtra("Latitude", 0));
			crmMessage.setLongitude(data.getDoubleExtra("Lontitude", 0));
			crmMessage.setAddress(data.getStringExtra("addressinfor"));
			tv_address.setText(data.getStringExtra("addressinfor"));
			date = data.getLongExtra("date",0);
			crmMessage.setRuntime(date);
			dateStr = data.getStringExtra("dateStr");
			tv_show_time.setText(dateStr);
			warntimes = (ArrayList<Long>) data.getSerializableExtra("warntime");
			hd.sendEmptyMessage(4);	//向Handler发送附件的空消息
		}
		// A file chosen in the explorer is appended as a type 0 attachment, stamped with the
		// contact's user id and this record's pack id.
		if(resultCode == RESULT_YES && requestCode == CrmFileExplorerRequestCode)
		{
			CrmEnclosureBean crmEnclosureBean = (CrmEnclosureBean) data.getSerializableExtra("enclosureBean");
			crmEnclosureBean.setUserid(crmMember.getUserid());
			crmEnclosureBean.setPackid(crmMessage.getPackid());
			crmEnclosureBean.setEnclosuretype(0);
			list.add(crmEnclosureBean);
			hd.sendEmptyMessage(4);	
		}
		// The time picker returns a new record time, its display text, the warning times and a
		// warning label together.
		if(requestCode == EditCrmRecordToSelectTimeRequestCode && resultCode == RESULT_YES){
			date = data.getLongExtra("date",0);
			crmMessage.setRuntime(date);
			dateStr = data.getStringExtra("dateStr");
			warntimes = (ArrayList<Long>) data.getSerializableExtra("warntime");
			warnString = data.getStringExtra("warnStr");
			tv_show_time.setText(dateStr);
			// A non-empty label shows the icon; an empty one clears the label, which makes save
			// store the warning flag as 0.
			if(warnString != null && !"".equals(warnString)){
				setCanlookWarn(true);
				tv_warntime.setText(warnString);
			}else{
				setCanlookWarn(false);
				tv_warntime.setText("");
			}
		}
		// Only the location fields change; tv_address is set, so onResume will show the location
		// row.
		if(requestCode == CrmAddressRequestCode && resultCode == RESULT_YES){
			crmMessage.setLatitude(data.getDoubleExtra("Latitude", 0));
			crmMessage.setLongitude(data.getDoubleExtra("Lontitude", 0));
			crmMessage.setAddress(data.getStringExtra("addressinfor"));
			tv_address.setText(data.getStringExtra("addressinfor"));
		}
	}
	
	/**
	 * Shows or hides the warning icon.
	 */
	private void setCanlookWarn(boolean iswarn) {
		if(iswarn){
			iv_warn.setVisibility(View.VISIBLE);
		}else{
			iv_warn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 获取文件的md5，唯一的一串字符，通常是16进制
	 * @param file
	 * @return
	 */
	private String getFileMD5(File file){
		// Non-files yield null; the content is digested in 1024-byte chunks, and any read or
		// digest error prints its trace and returns null.
		if (!file.isFile()) {    
            return null;    
        }    
        MessageDigest digest = null;    
        FileInputStream in = null;    
        byte buffer[] = new byte[1024];    
        int len;    
        try {    
            digest = MessageDigest.getInstance("MD5");    
            in = new FileInputStream(file);    
            while ((len = in.read(buffer, 0, 1024)) != -1) {    
                digest.update(buffer, 0, len);    
            }    
            in.close();    
        } catch (Exception e) {    
            e.printStackTrace();    
            return null;    
        }    
        // The signum 1 keeps the digest non-negative. Leading zero nibbles are kept, so the hex
        // string is always 32 characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());    
        return String.format("%032x", bigInt);    
	}
	
	/**
	 * Removes the given bean by equality; nothing happens if it is not in the list.
	 */
	public void addRemoveList(CrmEnclosureBean bean){
		list.remove(bean);
	}
	
	/**
	 * 为控件设置监听
	 */
	private void setAction() {
		// Every listener here is this activity; onClick picks the action by view id.
		rl_title_bottom.setOnClickListener(this);
		tp.right.setOnClickListener(this);
		rl_enclosure.setOnClickListener(this);
		rl_makephoto.setOnClickListener(this);
		rl_address.setOnClickListener(this);
	}

	/**
	 * 初始化各个控件
	 */
	private void initview() {
		rootview = findViewById(R.id.rl_all);
		// Uses act, which onCreate has already set to this instance.
		tp = new TitlePanel(act);
		tp.setTtile("编辑记录");
		tp.left.setText("查看客户");
		tp.doRight(true);
		tp.setRightTitle("保存");
		tv_show_time = (TextView) findViewById(R.id.tv_show_time);
		et_msg = (EditText) findViewById(R.id.et_msg);
		et_msg.setText(crmMessage.getMsg());
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(crmMessage.getRuntime());			//向cal中添入毫秒
		// The formatted time is kept in dateStr so the camera screen receives it.
		dateStr = long2Calender(cal);
		tv_show_time.setText(long2Calender(cal));				//该方法是将Calender格式转换成String，并返回String
		tv_show_time.setFocusable(true);
		tv_show_time.setFocusableInTouchMode(true);
		tv_show_time.requestFocus();
		// These views must be found here, since setlistToRightDel, onResume and the handler use
		// them afterwards.
		lv_enclosure = (SwipeMenuListView) findViewById(R.id.lv_enclosure);
		lv_review = (ListView) findViewById(R.id.lv_review);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_address.setFocusable(true);
		tv_address.setFocusableInTouchMode(true);
		tv_address.requestFocus();
		tv_address.setText(crmMessage.getAddress());
		rl_locateaddress = (RelativeLayout) findViewById(R.id.rl_locateaddress);
		rl_enclosure = (RelativeLayout) findViewById(R.id.rl_file);
		rl_makephoto = (RelativeLayout) findViewById(R.id.rl_phone);
		rl_address = (RelativeLayout) findViewById(R.id.rl_location);
		tv_warntime = (TextView) findViewById(R.id.tv_warntime);
		iv_warn = (ImageView) findViewById(R.id.iv_warn);
		rl_title_bottom = (RelativeLayout) findViewById(R.id.rl_title_bottom);
		rl_enclosure_review = (RelativeLayout) findViewById(R.id.rl_enclosure_review);
	}

	/**
	 * 该方法是将Calender转化为String,并返回String
	 * @param cal
	 * @return
	 */
	private String long2Calender(Calendar cal) {
		
		int year = cal.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added.
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		String week = null;
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
	        case 1:
	            week = "周日";
	            break;
	        case 2:
	            week = "周一";
	            break;
	        case 3:
	            week = "周二";
	            break;
	        case 4:
	            week = "周三";
	            break;
	        case 5:
	            week = "周四";
	            break;
	        case 6:
	            week = "周五";
	            break;
	        case 7:
	            week = "周六";
	            break;
	    }
		// Minutes are zero-padded but hours are not; March 2nd, a Monday, at 9:05 gives the year
		// then ".3.2  周一  9:05".
		String dateStr = year+"."+month+"."+day+"  "+week+"  "+hour+":"+(minute<10?("0"+minute):minute);
		return dateStr;
	}
	
	//测量View的宽度
	public static int getWidth(View view){
		// Measuring with UNSPECIFIED specs of size 0 lets the view report its natural width, even
		// before layout.
		int w = View.MeasureSpec.makeMeasureSpec(0,   
                View.MeasureSpec.UNSPECIFIED);   
       int h = View.MeasureSpec.makeMeasureSpec(0,   
                View.MeasureSpec.UNSPECIFIED);   
       //获得measured宽高
       view.measure(w, h);
       return view.getMeasuredWidth();
	}
	//测量View的高度
	public static int getHeight(View view){
		// Same unconstrained measurement as getWidth, returning the natural height.
		int w = View.MeasureSpec.makeMeasureSpec(0,   
                View.MeasureSpec.UNSPECIFIED);   
       int h = View.MeasureSpec.makeMeasureSpec(0,   
                View.MeasureSpec.UNSPECIFIED);   
       view.measure(w, h);
       return view.getMeasuredHeight();
	}
	//用于设置控件的布局，
	public static void setLayout(View view,int x,int y){
		  ViewGroup.MarginLayoutParams margin=new ViewGroup.MarginLayoutParams(view.getLayoutParams());
		  // Left and top margins become x and y; right and bottom become x plus width and y plus
		  // height, so width 100 at x 10 gives a right margin of 110.
		  margin.setMargins(x, y, x+margin.width, y+margin.height);
		  // The result replaces the view's params with RelativeLayout params built from those
		  // margins.
		  RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
		  view.setLayoutParams(layoutParams);
	}

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		if (id == R.id.rl_title_bottom) {			//转跳时间选择界面
				// The time picker receives the current text, the time in milliseconds, tag 2 and
				// the record itself.
				Intent showtime = new Intent(context,AddCrmRecordToSelectTime.class);
				showtime.putExtra("dateStr", tv_show_time.getText().toString());
				showtime.putExtra("date", date);
				showtime.putExtra("tag", 2);
				Bundle extras = new Bundle();
				extras.putSerializable("CrmMessage", crmMessage);
				showtime.putExtras(extras);
				startActivityForResult(showtime, EditCrmRecordToSelectTimeRequestCode);
		} else if (id == R.id.titlebar_right_button) {
				String address = tv_address.getText().toString();
				// A blank message is replaced: with "[空记录]" when there are no attachments and no
				// address, otherwise with tags, so both present give "[文件][位置]".
				if(StringToolKit.isBlank(et_msg.getText().toString())){
					et_msg.setText("[空记录]");
					StringBuilder msgBuilder = new StringBuilder();
					if(list != null && list.size() != 0){
						msgBuilder.append("[文件]");
					}
					if(address != null && !"".equals(address)){
						msgBuilder.append("[位置]");
					}
					if((list != null && list.size() != 0)||(address != null && !address.equals(""))){
						et_msg.setText(msgBuilder.toString());
					}
				}
				int iswarn;
				// The warning flag is 1 whenever the warning label has any text, 0 otherwise.
				if(tv_warntime.getText().toString().equals("")){
					iswarn = 0;
				}else{
					iswarn = 1;
				}
				synchronized (app.crmLock) {
					OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(context);
					msgDB.open();
					msgDB.updateData(umid, crmMessage.getPackid(),et_msg.getText().toString(),0L,crmMessage.getRuntime(),crmMessage.getLongitude(),crmMessage.getLatitude(),tv_address.getText().toString(),iswarn,1,1,0,"");
					msgDB.close();
				}
				// Warnings are replaced wholesale: all rows for the pack id are deleted, then one
				// row per warntimes entry is inserted; a null warntimes leaves none.
				synchronized (app.crmLock) {
					OrgCrmMsgWarnAdapter warnDB = new OrgCrmMsgWarnAdapter(context);
					warnDB.open();
					warnDB.deleteDataFromPackid(crmMessage.getPackid());
					warnDB.close();
				}
				if(warntimes != null){
					for(int i = 0;i < warntimes.size();i++){
						// Each insert opens and closes its own adapter under the lock.
						synchronized (app.crmLock) {
							OrgCrmMsgWarnAdapter warnDB = new OrgCrmMsgWarnAdapter(context);
							warnDB.open();
							warnDB.insertData(orgid, umid,crmMember.getUserid(),crmMessage.getPackid(),warntimes.get(i).longValue(),"",1,0);
							warnDB.close();
						}
					}
				}
				// Attachments are handled the same way, delete then reinsert from list, which is
				// how swipe deletions reach the database.
				synchronized (app.crmLock) {
					OrgCrmMsgEnclosureAdapter enclosureDB = new OrgCrmMsgEnclosureAdapter(context);
					enclosureDB.open();
					enclosureDB.deleteEnclosureFromPackid(crmMessage.getPackid());
					enclosureDB.close();
				}
				if(list != null){
					for(int i= 0;i < list.size();i++){
						synchronized (app.crmLock) {
							OrgCrmMsgEnclosureAdapter enclosureDB = new OrgCrmMsgEnclosureAdapter(context);
							enclosureDB.open();
							enclosureDB.insertData(orgid, umid, crmMember.getUserid(), crmMessage.getPackid(), 0, list.get(i).getEnclosuretype(), list.get(i).getEnclosurename(), 0L, 0, list.get(i).getEnclosurepath(), list.get(i).getEnclosuremd5(), list.get(i).getEnclosurenode(), 1,0, 0);
							enclosureDB.close();
						}
					}
				}
				// The database writes above run on the main thread; only the upload is queued
				// before the toast and finish.
				ThreadPool.runMethod(new UpLoadCrmThread(context, 1));
				UIToolKit.showToastLong(context, "编辑记录成功");
				finish();
		} else if (id == R.id.rl_location) {
				// The shared location client is started if it is not running, so the address
				// screen can get a position fix.
				mLocationClient = MyApp.myApp.getLocationClient();
				MyApp.myApp.setMove(true);
				if(!mLocationClient.isStarted()){
					//弹出Toast
					app.showLocationInvokeToast("对话界面发送地图,跳转到地图");
					mLocationClient.start();
				}
				Intent address = new Intent(context,CrmAddressActivity.class);
				address.putExtra("tag", 2);
				startActivityForResult(address,CrmAddressRequestCode);
		} else if (id == R.id.rl_file) {
				// The explorer's chosen file returns through onActivityResult as "enclosureBean".
				Intent enclosure = new Intent(context,CrmFileExplorer.class);
				enclosure.putExtra("tag", 2);
				startActivityForResult(enclosure,CrmFileExplorerRequestCode);
		} else if (id == R.id.rl_phone) {
				// The camera screen receives the full editing state, because onActivityResult
				// restores every field from what it returns.
				Intent makephoto = new Intent(context,CrmMakePhotoActivity.class);
				makephoto.putExtra("tag", 2);
				makephoto.putExtra("list", list);
				makephoto.putExtra("edittext",et_msg.getText().toString());
				makephoto.putExtra("Latitude", crmMessage.getLatitude());
				makephoto.putExtra("Lontitude", crmMessage.getLongitude());
				makephoto.putExtra("addressinfor", tv_address.getText().toString());
				makephoto.putExtra("date", date);
				makephoto.putExtra("dateStr", dateStr);
				makephoto.putExtra("warntime", warntimes);
				startActivityForResult(makephoto,CrmMakePhotoRequestCode);
		}
	}
	
}
