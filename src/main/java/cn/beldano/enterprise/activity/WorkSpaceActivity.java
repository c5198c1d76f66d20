/*
 * Shows one month of work records as a single sorted list, and pulling down or up moves to the
 * next or previous month. The records are project plans and their executions, tasks and their
 * executions, work logs, cloud notes, sign-ins, agenda items, customers and customer records. A
 * WorkSpaceQueryRunable thread rebuilds the month from the local database and posts the rows to
 * mHandler, which replaces mListData, the list the adapter draws. Protocol and service replies are
 * registered in onResume and dropped in onPause; they reach the updateData overloads through
 * mHandler, which edit, insert or remove single rows. While a query is running, those changes are
 * parked on mStackUpdateCache and replayed when it ends. Each row is a list of a
 * WorkPanelCategory, a label, a timestamp and a bean, and some rows add a related bean at index 4
 * that item clicks read.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.WorkSpaceAdapter;
import cn.beldano.enterprise.calendar.action.CreateEdit;
import cn.beldano.enterprise.calendar.action.See;
import cn.beldano.enterprise.calendar.view.PopCircleMenu;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWork;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWorkRecord;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.WorkSpaceComparator;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.enums.WorkPanelCategory;
import cn.beldano.umlx.protocol.notepad.LXProtocol_NotePadEdit;
import cn.beldano.umlx.protocol.todo.Protocol_GetMyToDo;
import cn.beldano.umlx.ui.notepad.DailylogActivity;
import cn.beldano.umlx.ui.notepad.LXActivityEdit;
import cn.beldano.umlx.ui.notepad.LXActivityLogDetail;
import cn.beldano.umlx.ui.notepad.LXActivityNotePad;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanDetail;
import cn.beldano.umlx.ui.todo.LXActivityTodoDetail;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Acts as listener for pull-to-refresh, note edit and delete results, app data updates, sign-in
 * and sign-in record replies, and task list replies; each reply is turned into a mHandler message
 * or a direct updateData call.
 */
public class WorkSpaceActivity  extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener,
PullToRefreshView.OnFooterRefreshListener, LXProtocol_NotePadEdit.NotePadDelListener,
LXProtocol_NotePadEdit.NotePadEditListener, UMService.IGetAppDataUpdate, Protocol_SignWorkRecord.SignWorkRecordListener,
Protocol_SignWork.SignWorkListener, Protocol_GetMyToDo.IGetMyToDo{

	/**
	 * Public, and both pull directions are routed to this activity in setPullRefresh.
	 */
	public PullToRefreshView mPullToRefreshView = null;
	private LinearLayout mLLayoutRoot = null;
	private ListView mListView = null;
	private WorkSpaceAdapter mWorkSpaceAdapter = null;
	/**
	 * Backing list of WorkSpaceAdapter, so it must keep its identity: it is cleared and refilled,
	 * never reassigned. When a month has no rows it holds a single empty row as a placeholder,
	 * which the updateData overloads clear before adding anything.
	 */
	private List<List<Object>> mListData = new ArrayList<List<Object>>();
	private TextView mTextMonth;
	private SimpleDateFormat mFormatMonth;
	/**
	 * One instance is reused for every query, and its month bounds also decide which incoming
	 * beans updateData accepts.
	 */
	private WorkSpaceQueryRunable mWorkSpaceQueryRunable = new WorkSpaceQueryRunable();
	/**
	 * Any instant inside the displayed month. It is null only until the first showMonth call,
	 * which sets it to now.
	 */
	private Date mDisplayDateOfMonth = null;
	/**
	 * Each entry maps "obj" to a bean and "etype" to a Boolean, where true means edit or insert
	 * and false means remove. Entries are pushed by updateData while a query runs and consumed
	 * from index 0 by run and finishQuery.
	 */
	public Stack<Map<String, Object>> mStackUpdateCache = new Stack<Map<String, Object>>();
	private GestureDetectorCompat mGestureDetector;
	/**
	 * Backgrounds cycled by horizontal flings; mIBgIndex selects the current one and stays within
	 * 0 to length minus 1.
	 */
	private int[] mIBgImg = { R.drawable.work_space_main_bg_1,
			R.drawable.work_space_main_bg_2, R.drawable.work_space_main_bg_3,
			R.drawable.work_space_main_bg_4 };


	/**
	 * Set in onCreate and used as the Context for the pop-up menu.
	 */
	public static WorkSpaceActivity act=null;
	/**
	 * IMAGES and COLORS are read in pairs by index when building the menu; only the first four
	 * entries of each are used by the menu built here.
	 */
	private static final int []IMAGES={
		R.drawable.enterprise_version_9,
		R.drawable.enterprise_version_2,
		R.drawable.enterprise_version_3,
		R.drawable.enterprise_version_4,
		R.drawable.enterprise_version_12,
		R.drawable.enterprise_version_15,
		R.drawable.enterprise_version_11
	};
	private static final String[] COLORS={
		"#3dcc72",
		"#ffb303",
		"#02bcf5",
		"#f6583f",
		"#6bc628",
		"#f2c62c",
		"#41d9cc"
	};
	private PopCircleMenu popMenu;
	
	
	private int mIBgIndex = 0;
	private ProgressDialog mProgressDialog;
	/**
	 * Request code for the note editor; onActivityResult handles only this code.
	 */
	private final int REQUEST_CODE=1;
	private TitlePanel mTitlePanel;
	/**
	 * Loop condition of the location polling thread. It is cleared when a position is found or
	 * when HANDLER_LOCATING_FAILED is handled.
	 */
	private boolean mBLocating = false;
	private double mLongitude = 0;
	private double mLatitude = 0;
	private String mStrAddrInfo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_space);
		act=this;
		// Pattern gives a four-digit year and a two-digit month framed by Chinese characters,
		// shown in mTextMonth.
		mFormatMonth = new SimpleDateFormat("yyyy年MM月");
		mGestureDetector = new GestureDetectorCompat(this, new MyGestureListener());
		initTitlePanel();
		initViews();
		initListView();
		// The order matters here. mFormatMonth and mTextMonth must exist before showMonth.
		// showMonth must set mDisplayDateOfMonth, whose first call picks the current month because
		// the field is still null, before exeQueryOperate reads it.
		showMonth(true);
		exeQueryOperate();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are registered before the requests below start, so replies that come back
		// quickly are not missed.
		addProtocol();
		// Runs the network requests off the main thread; their replies arrive through the
		// listeners registered in addProtocol and are applied via mHandler.
		ThreadPool.runMethod(new Runnable() {
			
			@Override
			public void run() {
				MyApp.myApp.projectplan.getMyplan.getMyOwnPlan ();
				MyApp.myApp.ToDoEntrance.getMyToDo.sendGetMyToDo(umid, orgid, 1, 0, 0);
				MyApp.myApp.logBus.own.getOwnLog();
				MyApp.myApp.notePadBus.update.getUpdate();
				MyApp.myApp.enterprise.getAgenda.query(CreateEdit.random(),20);
			}
		});
		
		// Passes this activity as the notepad sync argument; the sync's replies are handled by the
		// notepad listeners registered in addProtocol above.
		MyApp.myApp.notePadBus.edit.synchLocalNotePad(this);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters with the same getMyName() keys, so no reply reaches this activity while it
		// is paused.
		removeProtocol();
	}

	private void addProtocol() {
		// Listener maps are keyed by getMyName(), so registering twice replaces the earlier entry
		// instead of adding a duplicate.
		MyApp.myApp.notePadBus.edit.editEvent.put(getMyName(), this);
		MyApp.myApp.notePadBus.edit.deleteEvent.put(getMyName(), this);
		// The service instance may not exist yet; in that case no app-update events reach this
		// activity until a later onResume finds it.
		if (UMService.umService != null) {
			UMService.umService.mAppUpdateEvent.put(getMyName(), this);
		}
		app.enterprise.signWork.event.put(getMyName(),this);
		app.enterprise.signWorkRecord.event.put(getMyName(),this);
		app.ToDoEntrance.getMyToDo.event.put(getMyName(),this);
	}

	private void removeProtocol() {
		MyApp.myApp.notePadBus.edit.editEvent.remove(getMyName());
		MyApp.myApp.notePadBus.edit.deleteEvent.remove(getMyName());
		if (UMService.umService != null) {
			UMService.umService.mAppUpdateEvent.remove(getMyName());
		}
		app.enterprise.signWork.event.remove(getMyName());
		app.enterprise.signWorkRecord.event.remove(getMyName());
		app.ToDoEntrance.getMyToDo.event.remove(getMyName());
	}
	private void initTitlePanel(){
		mTitlePanel=new TitlePanel(this);
		mTitlePanel.doRight(false);
		mTitlePanel.setTtile("工作记录");
		mTitlePanel.setRightImg1(R.drawable.circle_more_n);
		mTitlePanel.rightImg1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isOpen tracks whether the circular menu is showing, so a second tap on the same
				// icon closes it instead of opening another.
				if(isOpen){
					popDismiss();
					
				}else{

					// The four entries are built from the first four IMAGES/COLORS pairs; their
					// order must match the cases in popClick.
					List<PopCircleMenu.MenuPopBean> data = new ArrayList<PopCircleMenu.MenuPopBean>(6);
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[0],COLORS[0],"项目计划"));
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[1],COLORS[1],"工作任务"));
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[2],COLORS[2],"工作日志"));
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[3],COLORS[3],"云记事本"));

					// popClick handles taps, and popDismiss (the listener) resets isOpen when the
					// window closes by any route.
					popMenu= new PopCircleMenu(act, data,popClick,popDismiss);
					popMenu.showAsDropDown(mTitlePanel.rightImg1);
					// Always flips false to true here, because this branch runs only when isOpen
					// is false.
					isOpen=isOpen?false:true;
				}
			}
		});
	}
	/**
	 * Called from the icon tap, from popClick, and from the dismiss listener, and it clears isOpen
	 * in each case so the next tap opens a fresh menu.
	 */
	private void popDismiss(){
		popMenu.dismiss();
		if(isOpen){
			isOpen=false;
		}
	}
	/**
	 * Listener form of popDismiss(), given to PopCircleMenu so that closing the window by touching
	 * outside also resets isOpen.
	 */
	private PopupWindow.OnDismissListener popDismiss=new PopupWindow.OnDismissListener() {
		
		@Override
		public void onDismiss() {
			popDismiss();
			
		}
	};
	private boolean isOpen=false;
	/**
	 * Positions 0 to 3 match the order of entries added in initTitlePanel. The menu is closed
	 * first, then the chosen screen is opened, and any other position only closes the menu.
	 */
	private AdapterView.OnItemClickListener popClick=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,final int pos,
				long id) {
			popDismiss();
			switch (pos) {

			case 0:
				startActivity(new Intent(context,LXActivityProjectPlanMain.class));
				break;
			case 1:
				startActivity(new Intent(context,WorkTaskMainActivity.class));
				break;
			case 2:
				context.startActivity(new Intent(context,DailylogActivity.class));
				break;
			case 3:
				context.startActivity(new Intent(context, LXActivityNotePad.class));
				break;
			}
		}
	};
	
	private void initViews() {
		mLLayoutRoot = (LinearLayout) findViewById(R.id.root_activity_work_space);
		// Starts with the first background; MyGestureListener changes it later.
		mLLayoutRoot.setBackgroundResource(mIBgImg[mIBgIndex]);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_activity_work_space);
		// Header and footer start hidden, before any pull begins.
		mPullToRefreshView.getHeaderView().setVisibility(View.INVISIBLE);
		mPullToRefreshView.getFooterView().setVisibility(View.INVISIBLE);
		mTextMonth = (TextView) findViewById(R.id.month_text_activity_work_space);
		mListView = (ListView) findViewById(R.id.list_activity_work_space);
		setPullRefresh();

	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		// The adapter receives mListData itself, so notifyDataSetChanged after changing that list
		// is enough to redraw.
		mWorkSpaceAdapter = new WorkSpaceAdapter(this, 0, mListData);
		mListView.setAdapter(mWorkSpaceAdapter);
		mListView.setOnItemClickListener(new MyItemClickListener());
	}

	/**
	 * 显示月份（首次为当前月，否则前后翻一个月）
	 */
	private void showMonth(boolean isPull) {
		Calendar calendar = Calendar.getInstance();
		// First call: shows the current month and ignores isPull. Later calls move one month from
		// the shown date.
		if(mDisplayDateOfMonth == null) {
			mDisplayDateOfMonth = new Date();
			calendar.setTime(mDisplayDateOfMonth);
		} else {
			// Pull-down (header) moves forward a month and pull-up (footer) moves back. Calendar
			// clamps the day, so from the 31st of a 31-day month, adding one month into a 30-day
			// month gives the 30th, which still lies in the intended month.
			if(isPull) {
				calendar.setTime(mDisplayDateOfMonth);
				calendar.add(Calendar.MONTH, +1);
			} else {
				calendar.setTime(mDisplayDateOfMonth);
				calendar.add(Calendar.MONTH, -1);
			}
		}
		// The new month is stored before exeQueryOperate reads it to compute the query bounds.
		mDisplayDateOfMonth = calendar.getTime();

		String strTemp = mFormatMonth.format(calendar.getTime());
		mTextMonth.setText(strTemp);

	}

	private void setPullRefresh() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The refresh indicator is cleared later, when HANDLER_LIST_INIT arrives with the new
		// rows.
		showMonth(true);
		exeQueryOperate();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		showMonth(false);
		exeQueryOperate();
	}

	private void pullToRefreshComolete(boolean isTimeOut) {
		if (mPullToRefreshView != null) {
			// Both header and footer are completed, since which one was pulled is not recorded.
			if (isTimeOut) {
				mPullToRefreshView.onHeaderRefreshTimeout();
				mPullToRefreshView.onFooterRefreshTimeOut();
			} else {
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	private void exeQueryOperate() {
		// The two bounds come from StringToolKit for the displayed date. The query and updateData
		// use them as an inclusive range on each bean's timestamp.
		long lFirstDayOfMonth = StringToolKit.getFirstOrLastDayMillis(
				mDisplayDateOfMonth, true);
		long lLastDayOfMonth = StringToolKit.getFirstOrLastDayMillis(
				mDisplayDateOfMonth, false);
		// start() interrupts any query still running, so repeated pulls leave only the newest
		// query able to post rows or end the parking.
		if(mWorkSpaceQueryRunable == null) {
			mWorkSpaceQueryRunable = new WorkSpaceQueryRunable();
		}
		mWorkSpaceQueryRunable.setLFirstDayOfMonth(lFirstDayOfMonth);
		mWorkSpaceQueryRunable.setLLastDayOfMonth(lLastDayOfMonth);
		mWorkSpaceQueryRunable.start();
	}

	@Override
	public void onNotePadEdit(int result, int packId, int eType, int msgType, int msgId, long date) {
		// result 0 means success. The edited note is then re-read from the local database by
		// packId, used as its local id, and merged into the list as an edit.
		if(result == 0) {
			List<NotePadBean> notePadList = MyApp.db.findAllByWhere(NotePadBean.class, "id = " + packId);
			if (notePadList.size() > 0) {
				updateData(notePadList.get(0), true);
			}

		}
	}

	@Override
	public void onNotePadDel(int result, int msgType, int msgId, long date) {
		if (result == 0) {
			// A delete reply cancels the 15-second timeout set by exeDelete.
			mHandler.removeMessages(HANDLER_NOTEPAD_CONNECTION_TIME_OUT);
			// The note is found by server msgId. It is removed from the list first, while its
			// fields are still readable, and then deleted from the database by local id.
			List<NotePadBean> blist = MyApp.db.findAllByWhere(NotePadBean.class, "msgId==" + msgId);
			if (blist.size() > 0) {
				NotePadBean bean = blist.get(0);
				if (bean != null) {
					updateData(bean, false);
					MyApp.db.deleteById(NotePadBean.class, "" + bean.getId());
				} else {
					Logger.d("onNotePadDel bean is null.");
				}
			} else {
				Logger.d("onNotePadDel bean list size is zero.");
			}
		} else {
			Logger.i("onNotePadDel fail.");
			// Failure shows a toast through mHandler, and that handler case also cancels the
			// pending timeout.
			mHandler.sendEmptyMessage(HANDLER_NOTEPAD_DELETE_FAIL);
		}
	}

	/**
	 * Message codes for mHandler. The code that posts a message and handleMessage below must agree
	 * on these values and on the obj/arg1 each one carries.
	 */
	public static final int HANDLER_LIST_INIT = 0;
	public static final int HANDLER_LIST_DISPLAY = 1;
	public static final int HANDLER_UPDATE_BY_BEAN = 2;
	public static final int HANDLER_UPDATE_BY_OBJECT = 3;
	public static final int HANDLER_NOTEPAD_CONNECTION_TIME_OUT = 6;
	public static final int HANDLER_NOTEPAD_DELETE_FAIL = -1;
	public static final int HANDLER_LOCATING_FAILED = 7;
	public static final int HANDLER_DISPLAY_LOCATED = 8;
	public static final int HANDLER_LOCATED_TIME_OUT = 9;
	public static final int HANDLER_SIGNWORK_SUSSESS = 10;
	public static final int HANDLER_SIGNWORK_FAIL = 11;
	/**
	 * Created on the main thread during activity construction, so handleMessage runs there.
	 * Background query results and protocol replies reach mListData and the adapter through it.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			/*<summary>列表初始化显示</summary>*/
			case HANDLER_LIST_INIT:
				pullToRefreshComolete(false);
				// msg.obj is the runnable's newly built row list for the displayed month, already
				// sorted.
				List<List<Object>> listData = (List<List<Object>>) msg.obj;
				mListData.clear();
				// Copies the rows instead of keeping the runnable's list.
				mListData.addAll(listData);

			// HANDLER_LIST_INIT has no break and falls into this case, so a new month also gets
			// the placeholder check and an adapter refresh.
			case HANDLER_LIST_DISPLAY:
				// An empty month gets a single empty row, so the adapter still has one item. Later
				// updates recognise that row as the placeholder.
				if (mListData.size() <= 0) {
					List<Object> concreteList = new ArrayList<Object>();
					mListData.add(concreteList);

				}
				mWorkSpaceAdapter.notifyDataSetChanged();
				break;
			/*<summary>根据bean更新对应显示</summary>*/
			case HANDLER_UPDATE_BY_BEAN:
				List<Object> listBean = (List<Object>) msg.obj;
				updateData(listBean);

				break;
			/*<summary>根据object(包括BEAN)更新对应显示</summary>*/
			case HANDLER_UPDATE_BY_OBJECT:
				Object objBean = msg.obj;
				boolean isSort = true;
				// arg1 carries the type from onGetAppUpdate(int, Object). Type 2 makes isSort
				// false, and isSort is passed as the isEdit argument, so the object is removed
				// instead of merged.
				if (msg.arg1 == 2) {
					isSort = false;
				}
				updateData(objBean, isSort);
				break;
			case HANDLER_NOTEPAD_CONNECTION_TIME_OUT:
				// The timeout has fired, so the code is also removed from the queue in case it was
				// posted more than once.
				mHandler.removeMessages(HANDLER_NOTEPAD_CONNECTION_TIME_OUT);
				UIToolKit.showToastShort(WorkSpaceActivity.this, "删除云记事本网络超时");
				break;
			case HANDLER_NOTEPAD_DELETE_FAIL:
				mHandler.removeMessages(HANDLER_NOTEPAD_CONNECTION_TIME_OUT);
				UIToolKit.showToastShort(WorkSpaceActivity.this, "删除失败！");
				break;
			case HANDLER_LOCATING_FAILED:
				// The dialog may never have been created, hence the null check before dismissing.
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				mBLocating = false;
				UIToolKit.showToastShort(context, "定位失败");

				break;
			case HANDLER_DISPLAY_LOCATED:
				// A position was found, so any pending HANDLER_LOCATING_FAILED is dropped before
				// the sign-in upload starts.
				mHandler.removeMessages(HANDLER_LOCATING_FAILED);
				UIToolKit.showToastShort(context, "定位成功，正在上传当前位置信息到服务器");
				// Uploads the found coordinates and address with sign type 8. The reply comes back
				// through OnSignWorkResponse.
				app.enterprise.signWork.sendSignWorkRequest(umid, orgid, 8, "", mLongitude, mLatitude, mStrAddrInfo);
				// If no sign-in reply comes within 8 seconds, a timeout toast is shown.
				// OnSignWorkResponse removes this message when the reply arrives.
				mHandler.sendEmptyMessageDelayed(HANDLER_LOCATED_TIME_OUT, 8 * 1000);
				break;
			case HANDLER_LOCATED_TIME_OUT:
				UIToolKit.showToastShort(context, "上传当前位置信息超时！");
				break;
			case HANDLER_SIGNWORK_SUSSESS:
				UIToolKit.showToastShort(context, "上传当前位置信息成功！");
				// Makes sure a month exists before querying, then reloads the month so the new
				// sign-in record appears.
				if (mDisplayDateOfMonth == null) {
					showMonth(true);
				}
				exeQueryOperate();
				break;
			case HANDLER_SIGNWORK_FAIL:
				UIToolKit.showToastShort(context, "上传当前位置信息失败！");
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 根据bean更新
	 * 
	 * @param objBean
	 * @param isEdit
	 */
	public void updateData(Object objBean, boolean isEdit) {
		// Result code, as in the three-argument overload: 0 means nothing changed, 1 means redraw
		// only, and 2 means sort and redraw. Removing the placeholder alone counts as 1.
		int iChangeAndSort = 0;
		if (objBean != null) {
			// While a query builds a new list, a change applied to mListData would be overwritten
			// by HANDLER_LIST_INIT. It is therefore parked and replayed into the new list instead.
			if (mWorkSpaceQueryRunable.isBIsRunning()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("etype", isEdit);
				map.put("obj", objBean);
				mStackUpdateCache.push(map);
			} else {

				// A single empty row is the placeholder from HANDLER_LIST_DISPLAY. It is removed
				// so that real rows do not sit next to it.
				if ((mListData.size() == 1) && (mListData.get(0).size() == 0)) {
					mListData.clear();
					iChangeAndSort = 1;
				}
				int iRetVal = updateData(objBean, isEdit, mListData);
				// A zero result keeps the 1 set by placeholder removal, so the now-empty list is
				// still redrawn.
				if (iRetVal != 0) {
					iChangeAndSort = iRetVal;
				}
				// Example: a new note in the displayed month returns 2, so the list is sorted with
				// WorkSpaceComparator and redrawn. A note outside the month returns 0 and returns
				// early without posting.
				switch (iChangeAndSort) {
				case 1: // 需要更新显示

					break;
				case 2: // 需要排序并更新显示
					Collections.sort(mListData, new WorkSpaceComparator());
					break;
				default: // 无需更新
					return;
				}
				mHandler.obtainMessage(HANDLER_LIST_DISPLAY).sendToTarget();
			}
		}
	}

	/**
	 * 根据工作台List更新
	 * 
	 * @param listBean
	 */
	public void updateData(List<Object> listBean) {
		// Applies a batch. Each element gets its own isEdit, and the strongest result code across
		// the batch decides whether to sort once at the end.
		boolean isEdit = true;
		int iChangeAndSort = 0;
		for (Object objBean : listBean) {
			isEdit = true;
			if (objBean instanceof LXTodoBean) {
				// An edittype of 2 turns the task into a removal; any other value edits or inserts
				// it.
				if (((LXTodoBean) objBean).getEdittype() != 2) {
					isEdit = true;
				} else {
					isEdit = false;
				}
			} else if (objBean instanceof AgendaBean) {
				isEdit = true;
			} else if (objBean instanceof HashMap) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> logBeanMap = (HashMap<String, Object>) objBean;
				// A log update arrives as a map: "etype" 2 means delete, and "logbean" is
				// unwrapped below so that the three-argument overload sees the LXLogBean itself. A
				// map lacking either key is passed on unchanged and matches no row type.
				if (logBeanMap.get("etype") != null
						&& logBeanMap.get("logbean") != null) {
					if (((Integer) logBeanMap.get("etype")) != 2) {
						isEdit = true;
					} else {
						isEdit = false;
					}
					objBean = logBeanMap.get("logbean");
				}
			}
			// 在更新线程中
			if (mWorkSpaceQueryRunable.isBIsRunning()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("etype", isEdit);
				map.put("obj", objBean);
				mStackUpdateCache.push(map);
			} else {
				// The placeholder check runs per element, but after the first real row is added
				// the list no longer looks like the placeholder.
				if ((mListData.size() == 1) && (mListData.get(0).size() == 0)) {
					mListData.clear();
					iChangeAndSort = 1;
				}
				int iRetVal = updateData(objBean, isEdit, mListData);
				// Keeps the maximum: for example, one in-place edit (1) and one insert (2) give 2,
				// so a single sort covers both.
				if (iRetVal > iChangeAndSort) {
					iChangeAndSort = iRetVal;
				}
			}
		}
		// Parked elements add nothing to iChangeAndSort, so a batch that was fully parked posts no
		// redraw.
		switch (iChangeAndSort) {
		case 1:
			mHandler.obtainMessage(HANDLER_LIST_DISPLAY).sendToTarget();
			break;
		case 2:
			Collections.sort(mListData, new WorkSpaceComparator());
			mHandler.obtainMessage(HANDLER_LIST_DISPLAY).sendToTarget();
			break;
		default:
			break;
		}
	}

	/**
	 * 更新工作台显示
	 * 
	 * @param objBean
	 *            数据实体
	 * @param isEdit
	 *            更新显示还是删除
	 * @param listData
	 *            工作台数据
	 */
	public int updateData(Object objBean, boolean isEdit,
			List<List<Object>> listData) {
		// Matches objBean against rows of its own kind and edits, removes or inserts one row. It
		// returns 0 when nothing changed (unknown type, timestamp outside the month, or a removal
		// with no match), 1 for an in-place edit or removal, and 2 when a new row was put at index
		// 0, which the caller must sort.
		boolean isExist = false;
		int iChangeAndSort = 0;
		long lCreateDate;
		if (objBean instanceof NotePadBean) {// 云记事本
			NotePadBean notePadBean = (NotePadBean) objBean;
			lCreateDate = notePadBean.getCreateDate();
			
			// Beans whose timestamp is outside the displayed month are ignored, so the list holds
			// only that month.
			if ((lCreateDate >= mWorkSpaceQueryRunable.getLFirstDayOfMonth() && lCreateDate <= mWorkSpaceQueryRunable.getLLastDayOfMonth())) {

				// Each row's index 0 is a WorkPanelCategory; the row kind decides what type sits
				// at index 3.
				for (Object obj : listData) {
					@SuppressWarnings("unchecked")
					List<Object> concreteList = (List<Object>) obj;

					WorkPanelCategory category = (WorkPanelCategory) concreteList.get(0);
					if (category != WorkPanelCategory.CLOUDNOTE_NEW) {
						continue;
					}
					NotePadBean localNotePad = (NotePadBean) concreteList.get(3);
					// A note matches on server msgId when it has one (above 0), or otherwise on
					// local id, so a note saved locally and later given a msgId is still found.
					if ((notePadBean.getMsgId() > 0 && notePadBean.getMsgId() == localNotePad.getMsgId())
							|| (notePadBean.getId() == localNotePad.getId())) {
						// Copies fields onto the bean already in the row rather than replacing it,
						// so other holders of that object also see the change.
						if (isEdit) {
							localNotePad.setTitle(notePadBean.getTitle());
							localNotePad.setLocalStatus(notePadBean.getLocalStatus());
							localNotePad.setLastDate(notePadBean.getLastDate());
							localNotePad.setContent(notePadBean.getContent());
							localNotePad.setRemark(notePadBean.getRemark());
							localNotePad.setType(notePadBean.getType());
							localNotePad.setMsgId(notePadBean.getMsgId());

						} else {
							// Breaking right after removal means the for-each iterator is never
							// advanced over the changed list.
							listData.remove(obj);
						}
						isExist = true;
						iChangeAndSort = 1;
						break;
					}
				}
				// A removal with no match changes nothing. An edit with no match becomes a new
				// row, since it is new to this month.
				if (!isExist && isEdit) {
					iChangeAndSort = 2;
					List<Object> concreteList = new ArrayList<Object>();
					concreteList.add(WorkPanelCategory.CLOUDNOTE_NEW);
					concreteList.add("云记事本-新建");
					concreteList.add(lCreateDate);
					concreteList.add(notePadBean);
					// Inserted at the front with code 2; the caller's sort moves it to its final
					// place.
					listData.add(0, concreteList);
				}
			}

		} else if (objBean instanceof LXProjectPlanBean) {// 项目计划
			LXProjectPlanBean bean = (LXProjectPlanBean) objBean;
			lCreateDate = bean.getCreatedate();

			if ((lCreateDate >= mWorkSpaceQueryRunable.getLFirstDayOfMonth() && lCreateDate <= mWorkSpaceQueryRunable.getLLastDayOfMonth())) {
				for (Object obj : listData) {
					@SuppressWarnings("unchecked")
					List<Object> concreteList = (List<Object>) obj;
					WorkPanelCategory category = (WorkPanelCategory) concreteList.get(0);
					// Covers every plan row kind except execution rows. Matching uses both orgid
					// and projectid, and only plan rows whose stored bean has type 0 are changed.
					if (category == WorkPanelCategory.PLAN_NEW || category == WorkPanelCategory.PLAN_TODO || category == WorkPanelCategory.PLAN_COMPLETION) {
						LXProjectPlanBean localBean = (LXProjectPlanBean) concreteList.get(3);
						if (bean.getOrgid() == localBean.getOrgid() && bean.getProjectid() == localBean.getProjectid()) {
							// Status 1 relabels the row as completed, and any other status
							// relabels it as new; the incoming bean replaces the stored one.
							if (localBean.getType() == 0) {
								if (isEdit) {
									if (bean.getStatus() == 1) {
										concreteList.set(0, WorkPanelCategory.PLAN_COMPLETION);
										concreteList.set(1, "项目计划-完成");
									} else {
										concreteList.set(0, WorkPanelCategory.PLAN_NEW);
										concreteList.set(1, "项目计划-新建");
									}
									concreteList.set(3, bean);
								} else {
									// Deleting a plan also drops every PLAN_EXECUTE row for the
									// same project and org.
									listData.remove(obj);
									// Walks backwards by index so that removing row k does not
									// shift rows that are still to be visited. The outer for-each
									// is left by the break that follows.
									for (int k = listData.size() - 1; k >= 0; k--) {
										Object innerObj = listData.get(k);
										@SuppressWarnings("unchecked")
										List<Object> concreteList1 = (List<Object>) innerObj;
										WorkPanelCategory category1 = (WorkPanelCategory) concreteList1.get(0);
										if (category1 == WorkPanelCategory.PLAN_EXECUTE && !isEdit) { // 删除
											// 执行任务
											LXProjectPlanCommitDetail localInnerBean = (LXProjectPlanCommitDetail) concreteList1.get(3);
											if (localInnerBean.getProjectid() == bean.getProjectid() && localInnerBean.getOrgid() == bean.getOrgid()) {
												listData.remove(k);
											}
										}
									}
								}
								isExist = true;
								iChangeAndSort = 1;
								break;
							}
						}
					}
				}
				// Label and category for an unmatched plan follow the same status rule as in
				// queryLocalData.
				if (!isExist && isEdit) {
					iChangeAndSort = 2;
					List<Object> concreteList = new ArrayList<Object>();
					if (bean.getStatus() == 1) {
						concreteList.add(WorkPanelCategory.PLAN_COMPLETION);
						concreteList.add("项目计划-完成");
					} else {
						concreteList.add(WorkPanelCategory.PLAN_NEW);
						concreteList.add("项目计划-新建");
					}
					concreteList.add(lCreateDate);
					concreteList.add(bean);
					listData.add(0, concreteList);
				}
			}

		} else if (objBean instanceof LXTodoBean) {// 工作任务
			LXTodoBean bean = (LXTodoBean) objBean;
			lCreateDate = bean.getCreatedate();
			if ((lCreateDate >= mWorkSpaceQueryRunable.getLFirstDayOfMonth() && lCreateDate <= mWorkSpaceQueryRunable.getLLastDayOfMonth())) {
				// Index loop, so rows can be removed mid-scan without an iterator.
				for (int i = 0; i < listData.size(); i++) {
					Object obj = listData.get(i);
					@SuppressWarnings("unchecked")
					List<Object> concreteList = (List<Object>) obj;
					WorkPanelCategory category = (WorkPanelCategory) concreteList.get(0);
					if (category == WorkPanelCategory.TODO_NEW || category == WorkPanelCategory.TODO_TODO || category == WorkPanelCategory.TODO_COMPLETION) {
						LXTodoBean localBean = (LXTodoBean) concreteList.get(3);
						// Task rows match on orgid and jobid; status 1 means completed.
						if (bean.getOrgid() == localBean.getOrgid() && bean.getJobid() == localBean.getJobid()) {
							if (isEdit) {
								if (bean.getStatus() == 1) {
									concreteList.set(0, WorkPanelCategory.TODO_COMPLETION);
									concreteList.set(1, "工作任务-完成");
								} else {
									concreteList.set(0, WorkPanelCategory.TODO_NEW);
									concreteList.set(1, "工作任务-新建");
								}
								concreteList.set(3, bean);
							} else {
								listData.remove(obj);
							}
							isExist = true;
							iChangeAndSort = 1;
							break;
						}

					} else if (category == WorkPanelCategory.TODO_EXECUTE && !isEdit) { // 删除执行任务
						LXToDoCommitDetailBean localBean = (LXToDoCommitDetailBean) concreteList.get(3);
						if (localBean.getJobid() == bean.getJobid() && localBean.getOrgid() == bean.getOrgid()) {
							// Removing at i-- steps the index back, so the row that slides into
							// position i is checked next.
							listData.remove(i--);
							iChangeAndSort = 1;
						}
					}
				}
				if (!isExist && isEdit) {
					iChangeAndSort = 2;
					List<Object> concreteList = new ArrayList<Object>();
					if (bean.getStatus() == 1) {
						concreteList.add(WorkPanelCategory.TODO_COMPLETION);
						concreteList.add("工作任务-完成");
					} else {
						concreteList.add(WorkPanelCategory.TODO_NEW);
						concreteList.add("工作任务-新建");
					}
					concreteList.add(lCreateDate);
					concreteList.add(bean);
					listData.add(0, concreteList);
				}
			}

		} else if (objBean instanceof LXLogBean) {// 工作日志
			LXLogBean bean = (LXLogBean) objBean;
			lCreateDate = bean.getCreateDate();
			if ((lCreateDate >= mWorkSpaceQueryRunable.getLFirstDayOfMonth() && lCreateDate <= mWorkSpaceQueryRunable.getLLastDayOfMonth())) {
				for (Object obj : listData) {
					@SuppressWarnings("unchecked")
					List<Object> concreteList = (List<Object>) obj;
					WorkPanelCategory category = (WorkPanelCategory) concreteList.get(0);
					if (category == WorkPanelCategory.WORKLOG_NEW) {
						LXLogBean localBean = (LXLogBean) concreteList.get(3);
						// Only rows whose stored log has isOwn 0 can match, which is the same
						// filter queryLocalData uses to load logs.
						if (bean.getMsgId() == localBean.getMsgId() && bean.getOrgId() == localBean.getOrgId()
								&& localBean.getIsOwn() == 0) {
							if (isEdit) {
								concreteList.set(3, bean);
							} else {
								listData.remove(obj);
							}
							isExist = true;
							iChangeAndSort = 1;
							break;
						}
					}
				}
				if (!isExist && isEdit) {
					iChangeAndSort = 2;
					List<Object> concreteList = new ArrayList<Object>();
					concreteList.add(WorkPanelCategory.WORKLOG_NEW);
					concreteList.add("工作日志-新建");
					concreteList.add(lCreateDate);
					concreteList.add(bean);
					listData.add(0, concreteList);
				}

			}

		} else if (objBean instanceof AgendaBean) {// 网络日程
			AgendaBean bean = (AgendaBean) objBean;
			lCreateDate = bean.getCreatedate();
			if ((lCreateDate >= mWorkSpaceQueryRunable.getLFirstDayOfMonth() && lCreateDate <= mWorkSpaceQueryRunable.getLLastDayOfMonth())) {
				for (Object obj : listData) {
					@SuppressWarnings("unchecked")
					List<Object> concreteList = (List<Object>) obj;
					WorkPanelCategory category = (WorkPanelCategory) concreteList.get(0);
					if (category == WorkPanelCategory.NETAGENDA_COMPLETION
							|| category == WorkPanelCategory.NETAGENDA_TODO) {
						AgendaBean localBean = (AgendaBean) concreteList.get(3);
						// Agenda rows match on agendaId alone.
						if (bean.getAgendaId() == localBean.getAgendaId()) {
							if (isEdit) {
								concreteList.set(3, bean);
							} else {
								listData.remove(obj);
							}
							isExist = true;
							iChangeAndSort = 1;
							break;
						}
					}
				}
				if (!isExist && isEdit) {
					List<Object> concreteList = new ArrayList<Object>();
					// Only agenda beans with extra2 equal to 1 become new rows; other unmatched
					// ones are dropped and the method returns 0.
					if (bean.getExtra2() == 1) {
						iChangeAndSort = 2;
						concreteList.add(WorkPanelCategory.NETAGENDA_COMPLETION);
						concreteList.add("日程Todo-完成");
						concreteList.add(lCreateDate);
						concreteList.add(bean);
						listData.add(0, concreteList);
					}
				}
			}

		} else if (objBean instanceof SignWorkRecordBean) {// 签到
		
		SignWorkRecordBean bean = (SignWorkRecordBean) objBean;
		lCreateDate = bean.getDate();
		// Sign-in records are keyed by their date value, so two records with the same date are
		// treated as the same row.
		if ((lCreateDate >= mWorkSpaceQueryRunable.getLFirstDayOfMonth() && lCreateDate <= mWorkSpaceQueryRunable.getLLastDayOfMonth())) {
			for (Object obj : listData) {
				@SuppressWarnings("unchecked")
				List<Object> concreteList = (List<Object>) obj;
				WorkPanelCategory category = (WorkPanelCategory) concreteList.get(0);
				if (category == WorkPanelCategory.SIGNWORK) {
					SignWorkRecordBean localBean = (SignWorkRecordBean) concreteList.get(3);
					if (bean.getDate() == localBean.getDate()) {
						if (isEdit) {
							concreteList.set(3, bean);
						} else {
							listData.remove(obj);
						}
						isExist = true;
						iChangeAndSort = 1;
						break;
					}
				}
			}
			if (!isExist && isEdit) {
				List<Object> concreteList = new ArrayList<Object>();
					iChangeAndSort = 2;
					concreteList.add(WorkPanelCategory.SIGNWORK);
					concreteList.add("签到");
					concreteList.add(lCreateDate);
					concreteList.add(bean);
					listData.add(0, concreteList);
				
			}
		}

		}
		// For a type not handled above, this is still 0.
		return iChangeAndSort;
	}

	/**
	 * 删除云记事本
	 * 
	 * @param bean
	 */
	public void exeDelete(NotePadBean bean) {
		// A note that exists on the server (local status set or a msgId above 0) is deleted
		// through the server, and the list is updated later in onNotePadDel. A note that is only
		// local is deleted from the database and the list right away.
		if (bean.getLocalStatus() || (bean.getMsgId() > 0)) {
			// With no network, nothing is sent and nothing is removed.
			if (UIToolKit.checkNet(this, false)) {
				MyApp.myApp.notePadBus.edit.DeleteNotePad(bean);
				// Allows 15 seconds for the server delete. A reply cancels this timeout.
				mHandler.sendEmptyMessageDelayed(
						HANDLER_NOTEPAD_CONNECTION_TIME_OUT, 15 * 1000);
			}

		} else {
			MyApp.db.delete(bean);
			updateData(bean, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the note editor is started with REQUEST_CODE, so only its results are handled here.
		switch (requestCode) {
		case REQUEST_CODE:
			try {
				NotePadBean bean = (NotePadBean) data
						.getSerializableExtra("data");
				if (bean != null) {
					// resultCode 0 merges the returned note as an edit, and any other code deletes
					// it through exeDelete.
					if (resultCode == 0) {
						updateData(bean, true);
					} else {
						exeDelete(bean);
					}
				}
			} catch (Exception e) {
				// A missing Intent or extra raises an exception here; it is logged and the list
				// stays as it was.
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onGetMyToDoresponse(List<LXTodoBean> listFirst,
			List<LXTodoBean> listSecond, int count, int orgid, double lastEditTime) {
		// Merges both reply lists into one batch, so HANDLER_UPDATE_BY_BEAN sorts and redraws at
		// most once.
		List<Object> listTemp = new ArrayList<Object>();
		if (listFirst != null && listFirst.size() > 0)
			listTemp.addAll(listFirst);
		if (listSecond != null && listSecond.size() > 0)
			listTemp.addAll(listSecond);
		if (listTemp.size() > 0)
			mHandler.obtainMessage(HANDLER_UPDATE_BY_BEAN, listTemp)
					.sendToTarget();
	}

	@Override
	public void onGetAppUpdate(List<Object> listBean) {
		// Empty or null batches post nothing.
		if(listBean != null && listBean.size() > 0){
			mHandler.obtainMessage(HANDLER_UPDATE_BY_BEAN, listBean).sendToTarget();
		}
	}

	@Override
	public void onGetAppUpdate(int type, Object bean) {
		// The type goes in arg1, and HANDLER_UPDATE_BY_OBJECT reads type 2 as a removal.
		mHandler.obtainMessage(HANDLER_UPDATE_BY_OBJECT, type, 0, bean)
		.sendToTarget();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector before normal dispatch, so flings over the list
		// still change the background, and the list's own scrolling is kept.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private class MyItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, final int pos, long id) {
			// Each item is a row list whose index 3 decides which detail screen opens.
			List<Object> data = (List<Object>) parent.getAdapter().getItem(pos);
			if (data != null && data.size() > 0) {
				if (data.get(3) instanceof LXProjectPlanBean) {
					LXProjectPlanBean b = (LXProjectPlanBean) data.get(3);
					Intent edit = new Intent(WorkSpaceActivity.this, LXActivityProjectPlanDetail.class);
					// Opens the plan screen in creator mode when the current user created the
					// plan, and in executor mode otherwise.
					if (umid == b.getCreateumid()) {
						edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Creator);
					} else {
						edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Exector);
					}
					edit.putExtra("id", b.getProjectid());
					startActivity(edit);
				} else if (data.get(3) instanceof LXProjectPlanCommitDetail) {
					LXProjectPlanCommitDetail detail = (LXProjectPlanCommitDetail) data.get(3);
					// Execution rows carry the parent plan at index 4, as built in queryLocalData,
					// and the plan's creator and id are taken from there.
					LXProjectPlanBean planBean = (LXProjectPlanBean) data.get(4);
					Intent edit = new Intent(WorkSpaceActivity.this, LXActivityProjectPlanDetail.class);
					if (umid == planBean.getCreateumid()) {
						edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Creator);
					} else {
						edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Exector);
					}
					edit.putExtra("id", planBean.getProjectid());
					startActivity(edit);
				} else if (data.get(3) instanceof LXTodoBean) {// 工作任务
					LXTodoBean b = (LXTodoBean) data.get(3);
					Intent edit = new Intent(WorkSpaceActivity.this, LXActivityTodoDetail.class);
					if (b.getCreateumid() == umid) {
						edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Creator);
					} else if (b.getCreateumid() != umid) {
						edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
					}
					edit.putExtra("lxtodobean", b);
					startActivity(edit);
				} else if (data.get(3) instanceof LXToDoCommitDetailBean) {// 工作任务
					// Task execution rows also carry the parent task at index 4; the task is what
					// is passed to the detail screen.
					LXTodoBean b = (LXTodoBean) data.get(4);
					Intent edit = new Intent(WorkSpaceActivity.this, LXActivityTodoDetail.class);
					if (b.getCreateumid() == umid) {
						edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Creator);
					} else if (b.getCreateumid() != umid) {
						edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
					}
					edit.putExtra("lxtodobean", b);
					startActivity(edit);
				} else if (data.get(3) instanceof LXLogBean) {// 工作日志
					LXLogBean b = (LXLogBean) data.get(3);
					Intent edit = new Intent(WorkSpaceActivity.this, LXActivityLogDetail.class);
					edit.putExtra("LXActivityLogEdit_TYPE", 1);
					edit.putExtra("data", b);
					startActivity(edit);
				} else if (data.get(3) instanceof NotePadBean) {// 云记事本
					NotePadBean b = (NotePadBean) data.get(3);
					Intent edit = new Intent(WorkSpaceActivity.this, LXActivityEdit.class);
					edit.putExtra("LXActivityEdit_TYPE", 2);
					edit.putExtra("data", b);
					// Started for a result with REQUEST_CODE, so edits or deletes made in the
					// editor come back through onActivityResult.
					startActivityForResult(edit, REQUEST_CODE);
				} else if (data.get(3) instanceof SignWorkRecordBean) {// 签到
					SignWorkRecordBean b = (SignWorkRecordBean) data.get(3);
					Intent edit = new Intent(WorkSpaceActivity.this, SignWorkDetail.class);
					edit.putExtra("bean", b);
					startActivity(edit);
				}  else if (data.get(3) instanceof AgendaBean) {// 日程
					AgendaBean a = (AgendaBean) data.get(3);
					Intent in = new Intent(WorkSpaceActivity.this, See.class);
					in.putExtra("See_data", a);
					startActivity(in);
				} else if (data.get(3) instanceof CrmMember || data.get(3) instanceof CrmMessage) {// 客户记录
					CrmMember crmMember = null;
					if (data.get(3) instanceof CrmMember) {
						crmMember = (CrmMember) data.get(3);
					} else if (data.size() > 4) {
						crmMember = (CrmMember) data.get(4);
					}
					// Starts three requests for the customer's labels, sharing and message details
					// before the card screen opens, so their replies can fill that screen.
					MyApp.myApp.enterprise.getCrmAndLable.sendGetCrmAndLableRequest(umid, orgid, crmMember.getUserid(), 0);
					MyApp.myApp.enterprise.getCrmShareUM.sendGetCrmShareUMRequest(umid, orgid, crmMember.getUserid(), 0);
					MyApp.myApp.enterprise.getAllCrmMessageDetail.sendGetAllCrmMessageDetailRequest(umid, orgid, 0, "", crmMember.getUserid());
					Intent intent = new Intent(WorkSpaceActivity.this, CrmCardActivity.class);
					Bundle bd = new Bundle();
					bd.putSerializable("CrmMember", crmMember);
					intent.putExtras(bd);
					startActivity(intent);
				}

			}
		}
	}

	
	Thread thread=new Thread(){
		@Override
		public void run() {
			// Polls every 2 seconds until mBLocating is cleared, either here once a position is
			// found or by HANDLER_LOCATING_FAILED.
			while(mBLocating){
				mLongitude = MyApp.myApp.getLontitude();
				mLatitude = MyApp.myApp.getLatitude();
				mStrAddrInfo = MyApp.myApp.getAddressInfor();
				// A position counts as found only when it differs from the fixed reference point
				// by more than 0.0001 in latitude or longitude, and the address is not "info".
				if((Math.abs(mLatitude - 39.9087241069) > 0.0001 || Math.abs(mLongitude - 116.3975323161) > 0.0001) && !mStrAddrInfo.equals("info")) {
					mBLocating = false;
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					// Posted after the dialog is dismissed; the upload itself runs in the handler
					// on the main thread.
					mHandler.sendEmptyMessage(HANDLER_DISPLAY_LOCATED);
				}
				try {
					
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Runs whenever the loop ends, so the location client is stopped in every case.
			MyApp.myApp.getLocationClient().stop();
		}
	};
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Thresholds in pixels and pixels per second: a fling must move more than 150 horizontally
		 * and faster than 10 to count.
		 */
		private int minDistanceX = 150;
		private int minVelocity = 10;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			float disX = e2.getX() - e1.getX();
			Log.e("workspaceactivity", "" + disX);
			if (Math.abs(disX) > minDistanceX
					&& Math.abs(velocityX) > minVelocity) {
				// A rightward fling goes back one background and a leftward fling goes forward,
				// wrapping around. With 4 images at index 0, right gives (0 - 1 + 4) % 4 = 3; at
				// index 3, left gives (3 + 1 + 4) % 4 = 0.
				if (disX > 0) {
					mIBgIndex = (mIBgIndex - 1 + mIBgImg.length) % mIBgImg.length;
				} else {
					mIBgIndex = (mIBgIndex + 1 + mIBgImg.length) % mIBgImg.length;
				}
				mLLayoutRoot.setBackgroundResource(mIBgImg[mIBgIndex]);
			}
			return true;
		}

	}

	/**
	 * Builds one month of rows on a worker thread. The same instance is the Runnable for every
	 * thread it starts, so its fields are shared by them, and its month bounds double as the
	 * filter for updateData.
	 */
	class WorkSpaceQueryRunable implements Runnable {
		/**
		 * The most recently started thread. finishQuery compares against it to ignore queries that
		 * were replaced.
		 */
		private Thread mThread = null;
		/**
		 * Read by the main thread in updateData to decide whether to park changes.
		 */
		private boolean mBIsRunning = false;
		private long mLFirstDayOfMonth = 0;
		private long mLLastDayOfMonth = 0;
		/**
		 * Built by queryLocalData and posted to mHandler, which copies it into mListData.
		 */
		private List<List<Object>> mListInnerData = new ArrayList<List<Object>>();

		/**
		 * 是否正在执行
		 */
		public boolean isBIsRunning() {
			return mBIsRunning;
		}

		public void setBIsRunning(boolean bIsRunning) {
			this.mBIsRunning = bIsRunning;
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

		public List<List<Object>> getListData() {
			return mListInnerData;
		}

		public void start() {
			// Interrupts the previous query so that it stops at its next interrupt check and posts
			// nothing.
			interrupt();
			// The flag stays true until the main thread handles the end of this query.
			setBIsRunning(true);
			mThread = new Thread(this);
			mThread.start();
		}
		public void interrupt() {
			if(mThread != null) {
				mThread.interrupt();
			}
		}
		/**
		 * synchronized on the shared instance, so a newly started thread waits until the previous
		 * run, already interrupted, has left, and no two queries build rows at the same time.
		 */
		@Override
		public synchronized void run() {
			try {
				// Asks the server for this month's sign-in records; the reply arrives later in
				// OnSignWorkRecordResponse as an update.
				app.enterprise.signWorkRecord.sendSignWorkRecordRequest(umid, orgid, mLFirstDayOfMonth);
				queryLocalData();
				// An interrupted query returns before replaying or posting, leaving parked updates
				// for the newer query.
				if(Thread.currentThread().isInterrupted()) return;
				// Updates that arrived while this query ran were parked on mStackUpdateCache by
				// updateData. They are replayed here into the fresh list before sorting, so none
				// are lost. They are taken oldest first, so when two parked changes hit the same
				// item, the newer one is applied last.
				while (mStackUpdateCache.size() > 0) {
					Map<String, Object> map = mStackUpdateCache.remove(0);
					updateData(map.get("obj"), (Boolean) (map.get("etype")),
							mListInnerData);
				}
				// Sorting here, off the main thread, means HANDLER_LIST_INIT only has to copy the
				// rows.
				Collections.sort(mListInnerData, new WorkSpaceComparator());
				mHandler.obtainMessage(HANDLER_LIST_INIT, mListInnerData).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit, including exceptions and interrupts. After any posted
				// result, the main thread stops parking updates, so later ones go straight to
				// mListData.
				final Thread self = Thread.currentThread();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						finishQuery(self);
					}
				});
			}
		}

		private void finishQuery(Thread thread) {
			// Only the latest query ends the parking. Updates still parked are applied to
			// mListData, oldest first.
			if (mThread != thread) {
				return;
			}
			mThread = null;
			setBIsRunning(false);
			while (mStackUpdateCache.size() > 0) {
				Map<String, Object> map = mStackUpdateCache.remove(0);
				updateData(map.get("obj"), (Boolean) map.get("etype"));
			}
		}

		/**
		 * 查询本地数据
		 * 
		 */
		private void queryLocalData() {
			// A new list is made for each query, so a list already posted to HANDLER_LIST_INIT is
			// not changed afterwards.
			mListInnerData = new ArrayList<List<Object>>();
			List<?> queryList = null;
			List<?> detailList = null;
			List<List<Object>> listTemp;
			if(Thread.currentThread().isInterrupted()) return;
			// The user id text is used for the committelist matches below. The LIKE patterns match
			// it as a whole ';'-separated entry: alone, first, middle or last. For example, in
			// "12;34;56", the id 34 matches '%;34;%'.
			String strMyuserid = StaffInforBeanDao.queryUseridByUmid(umid, orgid);

			// 项目计划
			queryList = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "((orgid = " + orgid + " and createumid = " + umid +") " 
					+ "or ((committelist = '"+ strMyuserid + "' or committelist like '"+ strMyuserid + ";%' or committelist like '%;"+ strMyuserid + ";%' or committelist like '%;"+ strMyuserid + "') and status = 1)) " 
					+ "and createdate >= " + mLFirstDayOfMonth + " and createdate <= " + mLLastDayOfMonth, "createdate desc");
			int queryListCount = 0;
			if (queryList != null) {
				queryListCount = queryList.size();
			}
			if (queryListCount > 0) {
				for (Object obj : queryList) {
					LXProjectPlanBean bean = (LXProjectPlanBean) obj;
					List<Object> concreteList = new ArrayList<Object>();
					// Plans in the month that the user created in this org, or completed ones
					// (status 1) listing the user as committer, become rows. Status 1 is labelled
					// completed, and anything else new.
					if (bean.getStatus() != 1) {
						concreteList.add(WorkPanelCategory.PLAN_NEW);
						concreteList.add("项目计划-新建");
					} else {
						concreteList.add(WorkPanelCategory.PLAN_COMPLETION);
						concreteList.add("项目计划-完成");
					}
					concreteList.add(bean.getCreatedate());
					concreteList.add(bean);
					mListInnerData.add(concreteList);
				}
			}

			//项目计划执行
			if(Thread.currentThread().isInterrupted()) return;
			// listTemp is the same list object as mListInnerData, so adding to either adds to the
			// list.
			listTemp = mListInnerData;
			// The user's plan commits in the month become execution rows, dated by commit date.
			detailList = MyApp.db.findAllByWhere(LXProjectPlanCommitDetail.class, "orgid=" + orgid + " and userid = '" + strMyuserid + "' and committedate >= " + mLFirstDayOfMonth + " and committedate <= " + mLLastDayOfMonth, "committedate desc");
			for (int i = 0; detailList != null && i < detailList.size(); i++) {
				// Each commit is joined to its plan by projectid. Commits whose plan is not stored
				// locally are skipped, since the row and item clicks need the plan at index 4.
				queryList = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "projectid = " + ((LXProjectPlanCommitDetail) detailList.get(i)).getProjectid());
				if (queryList != null && queryList.size() > 0) {
					List<Object> concreteList = new ArrayList<Object>();
					concreteList.add(WorkPanelCategory.PLAN_EXECUTE);
					concreteList.add("项目计划-执行");
					concreteList.add(((LXProjectPlanCommitDetail) detailList.get(i)).getCommittedate());
					concreteList.add(detailList.get(i));
					concreteList.add(queryList.get(0));
					listTemp.add(concreteList);
				}
			}

			// 工作任务
			if(Thread.currentThread().isInterrupted()) return;
			listTemp = mListInnerData;
			// Tasks use the same ownership, committer and status rules as plans.
			queryList = MyApp.db.findAllByWhere(LXTodoBean.class, "((orgid = " + orgid + " and createumid = " + umid +") " 
					+ "or ((committelist = '"+ strMyuserid + "' or committelist like '"+ strMyuserid + ";%' or committelist like '%;"+ strMyuserid + ";%' or committelist like '%;"+ strMyuserid + "') and status = 1)) " 
					+ "and createdate >= " + mLFirstDayOfMonth + " and createdate <= " + mLLastDayOfMonth, "createdate desc");
			if (queryList == null) {
				queryListCount = 0;
			} else {
				queryListCount = queryList.size();
			}
			if (queryListCount > 0) {
				for (Object obj : queryList) {
					LXTodoBean bean = (LXTodoBean) obj;
					List<Object> concreteList = new ArrayList<Object>();
					if (bean.getStatus() != 1) {
						concreteList.add(WorkPanelCategory.TODO_NEW);
						concreteList.add("工作任务-新建");
					} else {
						concreteList.add(WorkPanelCategory.TODO_COMPLETION);
						concreteList.add("工作任务-完成");
					}
					concreteList.add(bean.getCreatedate());
					concreteList.add(bean);
					mListInnerData.add(concreteList);
				}
			}

			//任务执行
			if(Thread.currentThread().isInterrupted()) return;
			listTemp = mListInnerData;
			// Task commits are joined to their task by jobid, and the task is kept at index 4 for
			// item clicks.
			detailList = MyApp.db.findAllByWhere(LXToDoCommitDetailBean.class, "orgid=" + orgid + " and userid = '" + strMyuserid + "' and committedate >= " + mLFirstDayOfMonth + " and committedate <= " + mLLastDayOfMonth, "committedate desc");
			for (int i = 0; detailList != null && i < detailList.size(); i++) {
				queryList = MyApp.db.findAllByWhere(LXTodoBean.class, "jobid = " + ((LXToDoCommitDetailBean) detailList.get(i)).getJobid());
				if (queryList != null && queryList.size() > 0) {
					List<Object> concreteList = new ArrayList<Object>();
					concreteList.add(WorkPanelCategory.TODO_EXECUTE);
					concreteList.add("工作任务-执行");
					concreteList.add(((LXToDoCommitDetailBean) detailList.get(i)).getCommittedate());
					concreteList.add(detailList.get(i));
					concreteList.add(queryList.get(0));
					mListInnerData.add(concreteList);
				}
			}

			// 工作日志
			if(Thread.currentThread().isInterrupted()) return;
			listTemp = mListInnerData;
			// Only logs with isOwn 0 in this org are loaded, matching the filter updateData
			// applies to log rows.
			queryList = MyApp.db.findAllByWhere(LXLogBean.class, "isOwn == 0 and orgId==" + orgid + " and createDate between " + mLFirstDayOfMonth + " and " + mLLastDayOfMonth, " createDate desc");
			for (int i = 0; queryList != null && i < queryList.size(); i++) {
				List<Object> concreteList = new ArrayList<Object>();
				concreteList.add(WorkPanelCategory.WORKLOG_NEW);
				concreteList.add("工作日志-新建");
				concreteList.add(((LXLogBean) queryList.get(i)).getCreateDate());
				concreteList.add(queryList.get(i));
				listTemp.add(concreteList);
			}

			// 云记事本
			if(Thread.currentThread().isInterrupted()) return;
			listTemp = mListInnerData;
			// Notes are selected by creation date alone, with no org or user condition.
			queryList = MyApp.db.findAllByWhere(NotePadBean.class, "createDate between " + mLFirstDayOfMonth + " and " + mLLastDayOfMonth, " createDate desc");
			for (int i = 0; queryList != null && i < queryList.size(); i++) {
				List<Object> concreteList = new ArrayList<Object>();
				concreteList.add(WorkPanelCategory.CLOUDNOTE_NEW);
				concreteList.add("云记事本-新建");
				concreteList.add( ((NotePadBean) queryList.get(i)).getCreateDate());
				concreteList.add(queryList.get(i));
				listTemp.add(concreteList);
			}

			// 签到
			if(Thread.currentThread().isInterrupted()) return;
			listTemp = mListInnerData;
			// Sign-in records are selected by their date field only.
			queryList = MyApp.db.findAllByWhere(SignWorkRecordBean.class, "date between " + mLFirstDayOfMonth + " and " + mLLastDayOfMonth);
			for (int i = 0; queryList != null && i < queryList.size(); i++) {
				List<Object> concreteList = new ArrayList<Object>();
				concreteList.add(WorkPanelCategory.SIGNWORK);
				concreteList.add("签到");
				concreteList.add(((SignWorkRecordBean) queryList.get(i)).getDate());
				concreteList.add(queryList.get(i));
				listTemp.add(concreteList);
			}

			// 网络日程
			if(Thread.currentThread().isInterrupted()) return;
			listTemp = mListInnerData;
			// Only agenda items in this org with status 0 and extra2 equal to 1 are loaded, shown
			// as completed, the same extra2 rule updateData uses for new agenda rows.
			queryList = MyApp.db.findAllByWhere(AgendaBean.class, "orgid=" + orgid + " and status= 0 " + " and createdate between " + mLFirstDayOfMonth + " and " + mLLastDayOfMonth + " and extra2 = 1", "startdate desc");
			if (queryList == null) {
				queryListCount = 0;
			} else {
				queryListCount = queryList.size();
			}
			if (queryListCount > 0) {
				for (Object obj : queryList) {
					AgendaBean b = (AgendaBean) obj;
					List<Object> concreteList = new ArrayList<Object>();
					concreteList.add(WorkPanelCategory.NETAGENDA_COMPLETION);
					concreteList.add("日程Todo-完成");
					concreteList.add(b.getCreatedate());
					concreteList.add(b);
					mListInnerData.add(concreteList);
				}
			}

			//客户
			if(Thread.currentThread().isInterrupted()) return;
			// The CRM tables are read through their own adapters, which are opened for each query
			// and closed once it is done.
			OrgCrmUserDBSAdapter CrmUserDB = new OrgCrmUserDBSAdapter(WorkSpaceActivity.this);
			listTemp = mListInnerData;
			CrmUserDB.open();
			String sqlStmt = "iedittype<>? and createdate between ? and ? and createumid = ?";
			// Customers created by this user in the month, excluding those whose iedittype is 2.
			queryList = CrmUserDB.queryCrmMember(sqlStmt, new String[] {"2", "" + mLFirstDayOfMonth, "" + mLLastDayOfMonth, "" + umid}, "createdate desc");
			CrmUserDB.close();
			for (int i = 0; queryList != null && i < queryList.size(); i++) {
				List<Object> concreteList = new ArrayList<Object>();
				concreteList.add(WorkPanelCategory.CUSTOMER_NEW);
				concreteList.add("我的客户-新建");
				concreteList.add(((CrmMember) queryList.get(i)).getCreatedate());
				concreteList.add(queryList.get(i));
				listTemp.add(concreteList);
			}

			// 客户记录
			if(Thread.currentThread().isInterrupted()) return;
			OrgCrmMsgAdapter CrmMsgDB = new OrgCrmMsgAdapter(WorkSpaceActivity.this);
			listTemp = mListInnerData;
			CrmMsgDB.open();
			sqlStmt = "edittype<>? and umid=? and createdate between ? and ?";
			// This user's customer messages in the month, excluding those with edittype 2.
			List<CrmMessage> msgList = CrmMsgDB.queryMsg(sqlStmt, new String[] { "2", "" + umid, "" + mLFirstDayOfMonth, "" + mLLastDayOfMonth }, "createdate desc");
			for (int i = 0; msgList != null && i < msgList.size(); i++) {
				OrgCrmUserDBSAdapter CrmUserDB1 = new OrgCrmUserDBSAdapter(WorkSpaceActivity.this);
				CrmUserDB1.open();
				sqlStmt = "iedittype<>? and userid = ?";
				// Each message is joined to its customer by crmuserid with a newly opened adapter.
				// Messages whose customer is missing or has iedittype 2 get no row.
				queryList = CrmUserDB1.queryCrmMember(sqlStmt, new String[] { "2", msgList.get(i).getCrmuserid() }, null);
				CrmUserDB1.close();
				if (queryList != null && queryList.size() > 0) {
					List<Object> concreteList = new ArrayList<Object>();
					concreteList.add(WorkPanelCategory.RECORD_NEW);
					concreteList.add("客户记录-新建");
					concreteList.add(msgList.get(i).getCreatedate());
					concreteList.add(msgList.get(i));
					// The customer goes at index 4, where the item click handler looks for it.
					concreteList.add(queryList.get(0));
					mListInnerData.add(concreteList);
					
				}
			}
		}
		
	}

	@Override
	public void OnSignWorkRecordResponse(int umid, int result, int orgid,
			int count, List<SignWorkRecordBean> list) {
		List<Object> listTemp = new ArrayList<Object>();
		// Only a successful, non-empty reply is forwarded, as one batch, so sign-in rows are
		// merged by date through updateData.
		if (result == 0 &&list != null && list.size() > 0) {
			listTemp.addAll(list);
			mHandler.obtainMessage(HANDLER_UPDATE_BY_BEAN, listTemp)
					.sendToTarget();
		}
	}

	@Override
	public void OnSignWorkResponse(int umid, int result, int orgid, int type,
			 String date, int effective, String guid) {
		// Any reply, success or failure, cancels the 8-second upload timeout set in
		// HANDLER_DISPLAY_LOCATED.
		mHandler.removeMessages(HANDLER_LOCATED_TIME_OUT);
		if(result == 0) {
			mHandler.sendEmptyMessage(HANDLER_SIGNWORK_SUSSESS);
		} else {
			mHandler.sendEmptyMessage(HANDLER_SIGNWORK_FAIL);
		}
	}
}
