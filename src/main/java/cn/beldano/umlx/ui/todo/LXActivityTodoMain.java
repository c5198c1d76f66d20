/*
 * Shows the current organization's work tasks in two swipeable tabs. The left list holds jobs
 * whose status is not 1 and the right list holds jobs whose status is 1. Both lists are first
 * loaded from the local FinalDb. Each resume registers the screen on the shared protocol event
 * maps and asks the server for tasks. Responses are merged into the in-memory lists by jobid and
 * orgid and saved locally, and the redraw is posted through the Handler. Deletes are sent to the
 * server while the row position and side are kept in fields; the result message removes that row,
 * and 15-second delayed messages cover fetches and deletes that get no answer.
 */
package cn.beldano.umlx.ui.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.todo.Protocol_GetMyToDo;
import cn.beldano.umlx.protocol.todo.Protocol_ToDo_Manager;
import cn.beldano.umlx.ui.adapter.LXAdapterTodoList;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LXActivityTodoMain extends BaseActivity implements
		Protocol_GetMyToDo.IGetMyToDo,Protocol_ToDo_Manager.IToDo_Manager {

	/**
	 * Set in onCreate and cleared in onDestroy; getMyToDo and deleteOneItem use it as the context
	 * for their toasts.
	 */
	public static LXActivityTodoMain act;

	/*
	 * 整体标题
	 */
	private TitlePanel tp;
	/*
	 * 选项卡面板
	 */
	private Panel p;

	/*
	 * 二级分页界面布局容器
	 */
	private ViewPager vp;
	private MyPagerAdapter myAdapter;
	/**
	 * Holds the two page views in tab order, so a ViewPager position, currIndex and an index into
	 * this list all mean the same page.
	 */
	private List<View> vessel = new ArrayList<View>();

	/*
	 * 两个子布局界面
	 */
	private View view1, view2;
	/*
	 * 两个子布局界面的listview
	 */
	private ListView list_left, list_right;

	/*
	 * 页面选项卡滚动横线的宽度
	 */
	private int bmpW;
	/*
	 * 横线对应位移参数
	 */
	private int offset = 0;
	/*
	 * 当前子界面
	 */
	private int currIndex = 0;

	/*
	 * 进度对话框
	 */
	private ProgressDialog progressDialog;

	/*
	 * 两个子界面界下面对应的数据集
	 */
	private List<LXTodoBean> leftDataList = new ArrayList<LXTodoBean>();
	/**
	 * Unlike the left list, buildData does not re-read this list from the database, so it stays
	 * the same object the right adapter was built with; ltbListAdd changes it in place, which is
	 * why notifyDataSetChanged is enough to show merged items.
	 */
	private List<LXTodoBean> rightDataList = new ArrayList<LXTodoBean>();

	/**
	 * 左列表listview适配器
	 */
	private LXAdapterTodoList adapterLeft = null;
	/**
	 * 右列表listview适配器
	 */
	private LXAdapterTodoList adapterRight = null;

	/**
	 * 是否第一次加载
	 */
	private boolean isfirstload = false;

	/*
	 * 主线程
	 */
	private Handler hd = new Handler() {
		// Messages come from protocol callbacks, the loadData runnable and delayed timeouts: 0
		// redraws, 5 is a fetch timeout, 1 and -1 are delete results, 6 is a delete timeout and 3
		// removes a row without a toast.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			/*
			 * 数据ok，将数据显示到界面上
			 */
			case 0:
				// onGetMyToDoresponse sets arg1 to 1 when the response carried at least one entry
				// for the right list.
				int get_finish_tag = msg.arg1;
				Logger.O("handle 0 get_finish_tag:"+get_finish_tag);
				buildData(get_finish_tag>0);
				break;
			/** 数据获取超时 */
			case 5:
				dismissProgress();
				UIToolKit.showToastShort(context, "获取数据超时");
				break;
			/** 删除成功 */
			case 1:
				dismissProgress();
				// delete picks the row from the leftdelPos or rightdelPos that deleteOneItem
				// recorded; the bean in msg.obj is not used for matching.
				delete(true,(LXTodoBean)msg.obj);
				UIToolKit.showToastShort(context, "删除成功");
				break;
			/** 删除失败 */
			case -1:
				dismissProgress();
				UIToolKit.showToastShort(context, "删除失败");
				break;
			/** 删除超时 */
			case 6:
				dismissProgress();
				UIToolKit.showToastShort(context, "删除超时");
				break;
			case 3:
				delete(false,(LXTodoBean)msg.obj);
				break;
			/** 删除日志超时 */
			case -11:
				// Clears any further pending -11 messages so the toast shows once for this batch.
				hd.removeMessages(-11);
				UIToolKit.showToastShort(context, "删除日志超时");
				break;
			}
		};
	};

	/**
	 * 加载界面数据
	 */
	private Runnable loadData = new Runnable() {

		@Override
		public void run() {
			// Only posts message 0, so buildData runs on the Handler's thread even though this
			// runnable is started from ThreadPool.
			hd.sendEmptyMessage(0);
		}
	};

	/**
	 * 当前用户的umid
	 */
	private int umid;

	/**
	 * 数据库
	 */
	private FinalDb db;

	/**
	 * 当前企业的orgid
	 */
	private int orgId = 0;

	
	private TextView leftTips;
	
	/**
	 * A value of -1 means no delete is pending on that side; delete resets each one to -1 after
	 * use so a repeated message does not remove a second row.
	 */
	private int leftdelPos = -1;
	private int rightdelPos = -1;
	
	/**
	 * Chooses the side delete works on; deleteOneItem sets it to the flag passed with the last
	 * delete request.
	 */
	private boolean isfinish = false;
	
	/**
	 * Set from outside this class; onResume clears it and then reloads the visible tab from the
	 * database.
	 */
	public static boolean isdeleteFromDetail = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Users outside an enterprise are sent back, and the layout, lists and database field are
		// set up only in the else branch.
		if (!app.isEnterprise) {
			UIToolKit.showToastShort(context, "使用此功能必须先登录企业");
			finish();
		}else{
			layout(R.layout.lx_activity_todo);
			init();
			// init has already started loadData before db and orgId are assigned, but message 0 is
			// handled on the main looper only after onCreate returns, so buildData sees both
			// values.
			db = MyApp.db;
			orgId = getCurOrgid_Base();
			act = this;
			List<LXTodoBean> templist = queryLocalData(false);
			if (templist!=null&&templist.size()>0) {
				leftDataList = templist;
			}
			templist = queryLocalData(true);
			if (templist!=null&&templist.size()>0) {
				Collections.sort(templist, new LXTodoBeanComparator());
				rightDataList = templist;
			}
			// The local lists are shown at once, before any server reply arrives.
			buildData(false);
			// Makes the next onResume read umid once.
			isfirstload = true;
			// The dialog is only created here; getMyToDo shows it when both lists are empty.
			initProgress("", "正在获取数据...");
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration on each resume pairs with removal in onPause and onDestroy.
		addProtocol();
		// 判断是否在通知栏里面
		if (getIntent().getIntExtra("noticeTAG", -1) == 1026
				&& UMService.isHasTempNotificationShow) {
			UMService.isHasTempNotificationShow = false;
		}
		if (isfirstload) {
			isfirstload = false;
			// umid is read once, then used for server requests and to decide who may delete a job.
			umid = DataManager.getInstance().mySelf().UMId();
		}
		if (isdeleteFromDetail) {
			isdeleteFromDetail = false;
			// 先删除指定数据
			delete(false,null);
			if (currIndex==0) {
				leftDataList = queryLocalData(false);
				adapterLeft.list0 = leftDataList;
				adapterLeft.notifyDataSetChanged();
			}else if (currIndex==1) {
				rightDataList = queryLocalData(true);
				adapterRight.list0 = rightDataList;
				adapterRight.notifyDataSetChanged();
			}
		}
		// 写入获取数据协议
		getMyToDo(umid, orgId);
	}

	@Override
	protected void onDestroy() {
		// Listeners are unregistered before the fields they use are cleared.
		remvoeProtocol();
		super.onDestroy();
		p = null;
		tp = null;
		vp = null;
		myAdapter = null;
		vessel = null;
		view1 = null;
		view2 = null;
		list_left = null;
		list_right = null;
		hd = null;
		act = null;
	}

	/**
	 * 添加Protocol到缓存中
	 */
	private void addProtocol() {
		// The key is a fixed string, so a newer instance overwrites an older one's entry instead
		// of adding a second listener.
		app.ToDoEntrance.getMyToDo.event.put("LXActivityTodoMain", this);
		app.ToDoEntrance.managerToDo.event.put("LXActivityTodoMain", this);
	}

	/**
	 * 从缓存中删除所有的Protocol
	 */
	private void remvoeProtocol() {
		app.ToDoEntrance.getMyToDo.event.remove("LXActivityTodoMain");
		app.ToDoEntrance.managerToDo.event.remove("LXActivityTodoMain");
	}

	@Override
	protected void onPause() {
		super.onPause();
		remvoeProtocol();
		dismissProgress();
	}

	/**
	 * 界面整体构造
	 */
	private void init() {
		tp = new TitlePanel(this);
		tp.setTtile("工作任务");
		tp.setRightTitle("新建");
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent edit = new Intent(context, LXActivityTodoEdit.class);
				// Opens the editor in add mode to create a new task.
				edit.putExtra("LXActivityTodoEditType", LXActivityTodoEdit.ToDoEditType.add);
				context.startActivity(edit);
			}
		});
		p = new Panel(this);

		// 开启线程，加载本地数据
		ThreadPool.runMethod(loadData);

		// initView must run before setListInit because it creates list_left and list_right.
		initView();
		setListInit();
	}

	/**
	 * 为listview添加点击事件
	 */
	private void setListInit() {
		// 为listview添加点击事件
		list_left.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent edit = new Intent(LXActivityTodoMain.this.context,
						LXActivityTodoDetail.class);
				LXTodoBean ltb = (LXTodoBean) adapterLeft.getItem(position);
				// A job the user created opens the detail screen as Creator; any other job opens
				// it as Exector.
				if (ltb.getCreateumid() == DataManager.getInstance().mySelf().UMId()) {
					edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Creator);
				}else {
					if (ltb.getCreateumid()!=DataManager.getInstance().mySelf().UMId()) {
						edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
					}
				}
				edit.putExtra("lxtodobean", ltb);
				LXActivityTodoMain.this.context.startActivity(edit);
			}
		});
		list_left.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final LXTodoBean ltb = (LXTodoBean) adapterLeft.getItem(position);
				final int pos = position;
				// Deleting is offered only for jobs created by umid. The method returns true in
				// both cases, so the long press is always consumed.
				if (ltb.getCreateumid()==umid) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LXActivityTodoMain.this.context);
					builder.setTitle("提示");
					builder.setMessage("确定删除该工作任务吗?");
					builder.setNegativeButton("取消", null);
					builder.setNeutralButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// pos is the adapter position at the time of the long press;
									// deleteOneItem keeps it until the server answers.
									deleteOneItem(ltb,pos,false);
								}
							});
					builder.show();
				}
				return true;
			}
		});
		list_right.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent edit = new Intent(LXActivityTodoMain.this.context,
						LXActivityTodoDetail.class);
				LXTodoBean ltb = (LXTodoBean) adapterRight.getItem(position);
				if (ltb.getCreateumid() == DataManager.getInstance().mySelf().UMId()) {
					// On the right list even the creator gets the Exector view unless edittype is
					// 0.
					if (ltb.getEdittype()==0) {
						edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Creator);
					}else {
						edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
					}
				}else {
					if (ltb.getCreateumid()!=DataManager.getInstance().mySelf().UMId()) {
						edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
					}
				}
				edit.putExtra("lxtodobean", ltb);
				LXActivityTodoMain.this.context.startActivity(edit);
			}
		});
		list_right.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final LXTodoBean ltb = (LXTodoBean) adapterRight.getItem(position);
				final int pos = position;
				if (ltb.getCreateumid()==umid) {
					 AlertDialog.Builder builder = new AlertDialog.Builder(
							 LXActivityTodoMain.this.context);
					 builder.setTitle("提示");
					 builder.setMessage("确定要删除“" + ltb.getSname()+ "”吗?");
					 builder.setNegativeButton("取消", null);
					 builder.setNeutralButton("确定",
					 new DialogInterface.OnClickListener() {
					
						 public void onClick(
								 DialogInterface dialog,
								 int which) {
							 deleteOneItem(ltb,pos,true);
						 }
					 });
					 builder.show();
				}
				return true;
			}
		});
	}

	/**
	 * 加载数据，并显示数据到界面上
	 * 
	 * @param isneedquery
	 */
	private void buildData(boolean isneedquery) {
		Logger.O("buildData=>>>>>>>>>>>>>>>isneedquery:"+isneedquery);
		// Each call re-reads the left list from the database and builds a new adapter for it; the
		// right adapter is only created on the first call and is refreshed after that.
		List<LXTodoBean> templist = queryLocalData(false);
		if (templist!=null) {
			leftDataList = templist;
			adapterLeft = new LXAdapterTodoList(this, leftDataList);
			list_left.setAdapter(adapterLeft);
		}
		if (adapterLeft!=null) {
			adapterLeft.notifyDataSetChanged();
		}else {
			adapterLeft = new LXAdapterTodoList(this, leftDataList);
			list_left.setAdapter(adapterLeft);
		}
		if (adapterRight!=null) {
			adapterRight.notifyDataSetChanged();
		}else {
			adapterRight = new LXAdapterTodoList(this, rightDataList);
			list_right.setAdapter(adapterRight);
		}
		setLeftTipsShow(leftDataList);
	}

	/**
	 * Example: a long press on right row 2 stores rightdelPos = 2 and isfinish = true, so the
	 * following message 1 removes rightDataList[2] and sets rightdelPos back to -1.
	 */
	private void delete(boolean isOwn,LXTodoBean bean){
		if(!isfinish){
			if(leftdelPos>=0){
				leftDataList.remove(leftdelPos);
				leftdelPos = -1;
				adapterLeft.notifyDataSetChanged();
			}
		}else{
			if(rightdelPos>=0){
				rightDataList.remove(rightdelPos);
				rightdelPos = -1;
				adapterRight.notifyDataSetChanged();
			}
		}
		// The empty-list tip depends on the left list only.
		setLeftTipsShow(leftDataList);
	}
	
	/**
	 * 初始化页面控件，以及为按件添加点击事件
	 */
	private void initView() {
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.viewpage_line).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centres the line under the first half-screen tab; for example, with screenW 720 and bmpW
		// 120 the offset is (360 - 120) / 2 = 120.
		offset = ((screenW / 2) - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		p.tab_line.setImageMatrix(matrix);

		p.tab_btn_owns.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currIndex != 0) {
					vp.setCurrentItem(0);
					currIndex = 0;
				
				}
			}
		});

		p.tab_btn_others.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currIndex != 1) {
					vp.setCurrentItem(1);
					currIndex = 1;
				
				}
			}
		});
		/** 给viewpage添加适配器及布局 */
		view1 = getLayoutInflater().inflate(R.layout.lx_plus_log_owns, null);
		view2 = getLayoutInflater().inflate(R.layout.lx_plus_log_others, null);

		list_left = (ListView) load(view1, R.id.list);
		list_right = (ListView) load(view2, R.id.list);
		leftTips = (TextView) load(view1, R.id.left_tip);
		leftTips.setBackgroundResource(R.drawable.todo_tips);
		vessel.add(view1);
		vessel.add(view2);

		// Setting the adapter last means both page views and their lists already exist when the
		// pager first asks for pages.
		vp = (ViewPager) findViewById(R.id.viewpagerLayout);
		myAdapter = new MyPagerAdapter();
		vp.setAdapter(myAdapter);
		vp.setCurrentItem(0);
		vp.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	
	/*
	 * 分页选项卡适配器
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(vessel.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return vessel.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(vessel.get(position), 0);
			return vessel.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}

	/**
	 * 分页选项卡改变事件
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Computed when the listener is constructed in initView, after offset and bmpW are set;
		 * with the numbers above it is 120 * 2 + 120 = 360, one tab width.
		 */
		int one = offset * 2 + bmpW;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				// An animation is built only when the page really changes from the other tab,
				// sliding the line between x = offset and x = one and swapping the tab text
				// colours.
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
					p.tab_btn_owns.setTextColor(Color
							.parseColor("#005999"));
					p.tab_btn_others.setTextColor(Color
							.parseColor("#333333"));
				}
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
					p.tab_btn_others.setTextColor(Color
							.parseColor("#005999"));
					p.tab_btn_owns.setTextColor(Color
							.parseColor("#333333"));
				}
				break;
			}
			currIndex = arg0;
			animation.setFillAfter(true);
			animation.setDuration(300);
			p.tab_line.startAnimation(animation);
		}
	}

	private class Panel extends BasePanel {
		public Panel(Activity act) {
			super(act);
		}

		/**
		 * Field initializers run after super(act), so these lookups search the layout that
		 * onCreate set before calling init.
		 */
		TextView tab_btn_owns = loadText(R.id.tab_btn_owns);
		TextView tab_btn_others = loadText(R.id.tab_btn_others);
		ImageView tab_line = loadImage(R.id.tab_line);

	}

	/**
	 * 返回工作任务结果
	 */
	@Override
	public void onGetMyToDoresponse(List<LXTodoBean> list0,
			List<LXTodoBean> list1, int count, int orgid,double lasteditdate) {
		Logger.i("LXActivityTodoMain", "count:" + count + " orgid:" + orgid);
		// The screen is not redrawn here; message 0 is posted to hd and buildData runs from there.
		int get_finish_item = 0;
		if (hd.hasMessages(5)) {
			hd.removeMessages(5);
		}
		dismissProgress();
		if (list0 != null&&list0.size()>0) {
			// Merges new jobs into the left list and saves them locally; the left list is later
			// re-read from the database by buildData anyway.
			ltbListAdd(list0,0);
			saveToDo(list0);
			
		}
		if (list1!=null&&list1.size()>0) {
			ltbListAdd(list1,1);
			saveToDo(list1);
			get_finish_item=1;
		}
		// The last edit date is recorded and a redraw requested only when count is positive; with
		// count 0 the merged data waits for the next redraw.
		if (count>0) {
			Protocol_GetMyToDo.setLastDate(lasteditdate, orgid);
			Message msg = hd.obtainMessage();
			msg.what=0;
			msg.arg1 = get_finish_item;
			msg.sendToTarget();
		}
	}
	
	/**
	 * 向服务器请求工作任务
	 * @param umid
	 * @param orgid
	 */
	private void getMyToDo(int umid,int orgid){
		// A connection state of 2 is taken as connected; any other value only shows a toast.
		if(app.connNotificationState==2){
			//无本地数据时
			if (leftDataList.size()==0&&rightDataList.size()==0) {
				// The spinner and the 15-second message 5 timeout are used only when there is
				// nothing local to show.
				progressDialog.show();
				hd.sendEmptyMessageDelayed(5, 15000);
			}
			app.ToDoEntrance.getMyToDo.sendGetMyToDo(umid, orgid, 1, 0, 0);
		}else {
			UIToolKit.showToastShort(act,getString(R.string.net_contect_timeout));
		}
		
	}
	
	private void saveToDo(List<LXTodoBean> todoList){
		if (todoList==null) {
			return;
		}
		for (int i = 0; i < todoList.size(); i++) {
			LXTodoBean ltb = todoList.get(i);
			// Rows are matched by jobid and orgid. When a row exists, the local haswarn1 to
			// haswarn3 flags are copied onto the incoming bean so the update keeps the reminder
			// state; otherwise the bean is inserted.
			List<LXTodoBean> ltbList = db.findAllByWhere(LXTodoBean.class, "jobid=="+ltb.getJobid()+" and orgid=="+ltb.getOrgid());
			if (ltbList!=null&&ltbList.size()>0) {
				//找到数据库中的数据
				LXTodoBean localBean = ltbList.get(0);
				//保留本地的提醒标志
				ltb.setHaswarn1(localBean.getHaswarn1());
				ltb.setHaswarn2(localBean.getHaswarn2());
				ltb.setHaswarn3(localBean.getHaswarn3());
				//更新数据
				db.update(ltb, "jobid=="+ltb.getJobid()+" and orgid=="+ltb.getOrgid());
			}else {
				//保存数据
				db.save(ltb);
			}
		}
	}
	
	/**
	 * 展示数据
	 * @param list
	 * @param tag  0,将数据插入到左边存放界面；1，将数据插入到右边存放界面
	 */
	private void ltbListAdd(List<LXTodoBean> list,int tag) {
		// A job with the same jobid and orgid replaces the old entry in place, and a new job is
		// put at the front. For example, [A1, B2] merged with [B2', C3] becomes [C3, A1, B2'].
		if (list != null) {
			List<LXTodoBean> templist = null;
			if (tag==0) {
				templist = leftDataList;
			}else if (tag==1) {
				templist = rightDataList;
			}
			for (int i = 0; i < list.size(); i++) {
				LXTodoBean ltb = list.get(i);
				boolean isupdate = false;
				for (int j = 0; j < templist.size(); j++) {
					LXTodoBean ltbj = templist.get(j);
					if (ltb.getJobid()==ltbj.getJobid()&&ltb.getOrgid()==ltbj.getOrgid()) {
						templist.set(j, ltb);
						isupdate = true;
						break;
					}
				}
				//不是更新则添加数据
				if (!isupdate&&tag==0) {
					templist.add(0, ltb);
				}else if (!isupdate&&tag==1) {
					templist.add(0, ltb);
				}
			}
			// templist is the same list object as the field, so these assignments keep the
			// reference the adapters hold.
			if (tag==0) {
				leftDataList = templist;
			}else if (tag==1) {
				rightDataList = templist;
			}
		}
	}

	/**
	 * 查询本地数据库数据
	 */
	private List<LXTodoBean> queryLocalData(boolean isFinish) {
		// Status 1 marks the right-hand list and every other status the left, always within the
		// screen's orgId; results are ordered by createdate and then sorted with
		// LXTodoBeanComparator.
		String sql = "status !=1" + " And orgid==" + orgId;
		if (isFinish) {
			sql = "status ==1" + " And orgid==" + orgId;
		}
		List<LXTodoBean> templist = db.findAllByWhere(LXTodoBean.class, sql,"createdate");
		if (templist!=null&&templist.size()>0) {
			Collections.sort(templist, new LXTodoBeanComparator());
		}
		return templist;
	}

	/**
	 * 初始化进度对话框
	 * 
	 * @param str1
	 *            标题
	 * @param str2
	 *            提示内容
	 */
	private void initProgress(String str1, String str2) {
		// Each call creates a new dialog and replaces the field, so dismissProgress acts on the
		// most recent one.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(str2);
		progressDialog.setTitle(str1);
	}

	/**
	 * 关闭进度对话框
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

	}

	/**
	 * 删除工作任务
	 * 
	 * @param pos
	 *            删除项在左右列表中的位置
	 * @param isfinish
	 *            是否已完成的工作任务删除
	 */
	private void deleteOneItem(LXTodoBean ltb,int pos,boolean isfinish) {
		if (app.connNotificationState!=2) {
			UIToolKit.showToastShort(act,getString(R.string.no_network_prompt));
		}else {
			// The request is sent first; the row is removed only when message 1 arrives from
			// onToDo_ManagerResponse.
			app.ToDoEntrance.managerToDo.sendDeleteToDo(umid, ltb.getOrgid(), 0, 2, ltb.getJobid());
			initProgress("", "正在删除...");
			progressDialog.show();
			if (isfinish) {
				rightdelPos = pos;
			}else {
				leftdelPos = pos;
			}
			this.isfinish = isfinish;
			// Message 6 fires after 15 seconds unless onToDo_ManagerResponse removes it first.
			hd.sendEmptyMessageDelayed(6, 15000);
		}
		
	}

	/** 删除结果返回回调接口 */
	@Override
	public void onToDo_ManagerResponse(int result, int orgid, int jobid,
			int etype) {
		Logger.O("LxTodomain onToDo_ManagerResponse result:"+result+" jobid:"+jobid+" etype:"+etype);
		// Cancels the delete timeout whatever the result is.
		hd.removeMessages(6);
		if (result==0) {
			// On success the job and its commit-detail rows are removed from the database by this
			// screen's orgId and the returned jobid, before message 1 updates the list.
			db.deleteByWhere(LXTodoBean.class, "orgid==" + orgId + " And jobid==" + jobid);
			db.deleteByWhere(LXToDoCommitDetailBean.class, "orgid==" + orgId + " And jobid==" + jobid);
			Message msg = hd.obtainMessage();
			LXTodoBean ltb = new LXTodoBean();
			ltb.setJobid(jobid);
			ltb.setOrgid(orgid);
			msg.obj = ltb;
			msg.what = 1;
			msg.sendToTarget();
		}else {
			Message msg = hd.obtainMessage();
			LXTodoBean ltb = new LXTodoBean();
			ltb.setJobid(jobid);
			ltb.setOrgid(orgid);
			msg.obj = ltb;
			msg.what = -1;
			msg.sendToTarget();
		}
		
	}
	
	private void setLeftTipsShow(List<LXTodoBean> dataList){
		// The tip is shown when the list is null or empty and hidden otherwise.
		if(dataList==null||dataList.size()==0){
			leftTips.setVisibility(View.VISIBLE);
		}else{
			leftTips.setVisibility(View.GONE);
		}
	}
	
}
