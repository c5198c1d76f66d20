/*
 * Shows an enterprise address book as a drill-down list of departments and staff read from the
 * local database, with a breadcrumb strip for moving between levels, pull-to-refresh, HTTP
 * load-more and admin actions to add members or departments or invite people. onResume registers
 * the activity with edit, online-status, icon and HTTP request listeners, and onPause removes them
 * again. Those callbacks post messages to mHandler and loadHandler, which rebuild the current
 * level on the main thread through refreshCurrenPage and close the progress dialog and refresh
 * indicators after short delays or timeouts. refreshCurrenPage keeps scrollviewData as the
 * breadcrumb path and calls refreshListView, which queries, annotates with online status, sorts
 * and installs a fresh OrgInfoAdapter. EnterpriseAndStaffTask separately builds an online-ordered
 * list and a pinyin-ordered list of every staff member for the lists inflated in v2 and v3.
 */
package cn.beldano.enterprise.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.EnterpriseSortAdapter;
import cn.beldano.enterprise.adapter.OrgInfoAdapter;
import cn.beldano.enterprise.adapter.StaffSortAdapter;
import cn.beldano.enterprise.db.bean.OnlineStatus;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.http.GroupHttpRequest;
import cn.beldano.enterprise.http.StaffHttpRequest;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.toolkit.EnterpriseStaffStatusUtil;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.PopGridMenu;
import cn.beldano.enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditGroup;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.protocol.enterprise.Protocol_GetOrgUpdate;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.GroupComparator;
import cn.beldano.um3.toolKits.GroupStaffComparator;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.StaffComparator;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.data.backstage.DataBus;
import cn.beldano.umlx.data.backstage.DataListener;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class OrgInfo extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, Protocol_EditStaff.ModifyStaffListener,
		Protocol_EditGroup.ModifyGroupListener, IconLoader.IconListener,
		StaffHttpRequest.StaffHttpListener, GroupHttpRequest.GroupHttpListener,
		Protocol_GetStaffOnlineStatus.IStaffOnlineStatus {
	/**
	 * Static flag that is true only between onResume and onPause; both message handlers drop every
	 * message while it is false, and the progress dialog is neither created nor shown then.
	 */
	public static boolean isActivityLive = false;

	/**
	 * Only v1 is put into viewList and so into the pager; v2 and v3 supply the two lists that
	 * EnterpriseAndStaffTask fills.
	 */
	private View v1, v2, v3;
	private ViewPager vp;
	private MyPagerAdapter myAdapter;
	/**
	 * MyPagerAdapter keeps this same list reference, so its page count is this list's size.
	 */
	private List<View> viewList = new ArrayList<View>(2);

	// mlistview
	private ListView mListView = null;

	// mlistview 底部添加员工添加群组
	private View mFooterView;
	/**
	 * Taken from a footer that refreshListView inflates anew on every call; clicks open the
	 * add-department and add-member screens.
	 */
	private LinearLayout Ln_group, Ln_staff;

	// 企业通讯录 员工
	private ListView lv_enterprise, lv_staff;

	/**
	 * Both adapters are created in EnterpriseAndStaffTask.onPostExecute on each run of the task.
	 */
	private StaffSortAdapter adapter3;
	private EnterpriseSortAdapter adapter2;

	// 下拉刷新的look
	public PullToRefreshView mPullToRefreshView = null;
	// 等待层
	private Dialog progressBarDialog = null;

	// 导航
	private int currenOrgid;
	/**
	 * Current user's id, sent as the acting user in delete-group and check-login requests.
	 */
	private int currenUmid;
	/**
	 * Breadcrumb strip; refreshGridView gives it a new GridAdapter over scrollviewData after each
	 * move into a department.
	 */
	private CenterLockHorizontalScrollview mHorizontalScrollview = null;

	/**
	 * Message codes for loadHandler; they start above the what values 0 to 3 that loadHandler and
	 * mHandler also handle.
	 */
	private final int DismissDialogTag = 17;
	private final int ReloadDataTag = 18;
	private final int PullRefreshComplete = 19;
	private final int PullRefreshTimeOut = 20;
	private final int OnlineStatusRequest = 21;
	private final int FootRefreshComplete = 22;
	private final int FootRefreshTimeOut = 23;
	private final int RefreshPage = 24;

	/**
	 * Set by sendDelStaffInfo and sendDelDepartment so the modify responses can tell their own
	 * delete apart from other edits; cleared once that response is handled.
	 */
	private StaffInfoBean del_staff = null;
	private GroupInfoBean del_group = null;

	/**
	 * Staff and group counts at the current level from the last refreshListView; onFooterRefresh
	 * turns them into page numbers at 100 rows per page.
	 */
	private int curStaffNum;
	private int curGroupNum;

	/**
	 * onResume sets this to 3 before its own refresh, so along that path the footer is added to
	 * the list only when fromsettings is true.
	 */
	private int allcount;

	/**
	 * Static handle to the resumed instance, set in onCreate and onResume and cleared in onPause;
	 * the progress dialog and the inflater use it as their context.
	 */
	public static OrgInfo act = null;

	/**
	 * mHandler's level refresh and OnGetOnlineStatus both lock on this object, so a status update
	 * never runs during one of those refreshes.
	 */
	private Object SyncRefreshObj = new Object();

	/**
	 * Key under which this activity adds itself to, and removes itself from, the listener maps.
	 */
	private String clsName = null;

	/**
	 * Breadcrumb path. The first department entered is added twice, because index 0 draws as the
	 * root icon and index 1 as the first named level: root, then A, then B gives [A, A, B]. A root
	 * refresh clears it.
	 */
	private List<GroupInfoBean> scrollviewData = new ArrayList<GroupInfoBean>(4);

	/**
	 * Divider that is shown and hidden together with the breadcrumb strip.
	 */
	private View groupDownLine = null;
	/**
	 * 当前层的数据量
	 */
	private int currentDataSize = 0;
	
	/**
	 * Department whose contents are shown, or null at the root; refreshCurrenPage sets it, and
	 * receiveEditGroup and onStaffHttpRequest may replace or clear it.
	 */
	private volatile GroupInfoBean curGroupBean = null;

	private LayoutInflater mInflater = null;
	private TitlePanel tp;
	private TextView partCount, clickArea;
	private RelativeLayout scrollviewLayout;

	/**
	 * These flags are true from the start of a header or footer refresh until the matching
	 * completion method ends it, so a completion and a later timeout act only once.
	 */
	private boolean isPullToRefreshing = false;
	private boolean isFootToRefreshing = false;

	/**
	 * Re-read from MConfiguration on every resume.
	 */
	private boolean isShowGroupFirst = true;

	/**
	 * True when the activity was started with the "settings" extra; it allows the add footer to be
	 * shown.
	 */
	private boolean fromsettings;

	/**
	 * Receives every touch from dispatchTouchEvent, so a right swipe anywhere in the activity goes
	 * up a level.
	 */
	private GestureDetectorCompat mGestureDetector;

	private EnterpriseAndStaffTask task;

	/**
	 * Every staff member of the company, loaded once by EnterpriseAndStaffTask while it is null
	 * and passed back to later runs of the task.
	 */
	private volatile List<StaffInfoBean> requestStaff = null;

	/**
	 * Handler for timed and deferred work: reloads, dialog dismissal, refresh completion or
	 * timeout, online status requests and re-sorting.
	 */
	private Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isActivityLive) {
				switch (msg.what) {
				case 0:
					refreshCurrenPage(null, true);
					break;
				case DismissDialogTag:
					// Removing other pending copies lets several scheduled dismissals collapse
					// into this one.
					removeMessages(DismissDialogTag);
					dismissProgressbar();
					break;
				case ReloadDataTag:
					sendGetAllRequest(false);
					break;
				case PullRefreshComplete:
					// Cancels the 15-second timeout so a refresh that finished is not later
					// reported as timed out.
					removeMessages(PullRefreshTimeOut);
					pullToRefreshComolete(false);
					break;
				case PullRefreshTimeOut:
					pullToRefreshComolete(true);
					break;
				case OnlineStatusRequest:
					// The online status request is run through ThreadPool so that it leaves the
					// main thread.
					ThreadPool.runMethod(new Thread(){
						public void run() {
							sendOnlineStatusRequest();
						}
					});
					break;
				case FootRefreshComplete:
					// Cancels the footer timeout for the same reason as the header case.
					removeMessages(FootRefreshTimeOut);
					footToRefreshComolete(false);
					break;
				case FootRefreshTimeOut:
					footToRefreshComolete(true);
					break;
				case RefreshPage:
					// After online status or icon changes the current rows are re-sorted in place
					// and redrawn, then the task is restarted with requestStaff so the other two
					// lists pick up the new status.
					if (adapter != null) {
						Collections.sort(curData, new GroupStaffComparator());
						adapter.notifyDataSetChanged();
					}
					task = new EnterpriseAndStaffTask();
					task.execute(requestStaff);
					break;
				default:break;
				}
			}
		};
	};

	/**
	 * Public flag that refreshCurrenPage sets true; the scroll listener sets it false only once
	 * the user has scrolled, the last scroll was not downward and the first row is visible.
	 */
	public volatile boolean isNeedToGetIcon = true;
	/**
	 * Both set by MyGestureListener.onScroll and read by the list's scroll listener.
	 */
	private boolean isScrollToDowm = false;
	private boolean isHaveScrolled = false;

	/**
	 * Handles only dismissal: what 0 and DismissDialogTag both close the progress dialog.
	 */
	public Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			case DismissDialogTag: {
				removeMessages(DismissDialogTag);
				dismissProgressbar();
			}
				break;
			}
		}
	};

	/** 右上角按钮旋转动画标志 */
	private boolean isRotate = false;
	private PopGridMenu popMenu;
	/**
	 * For non-admins the position is shifted by 2, so their first menu row maps to invite:
	 * position 0 becomes 2.
	 */
	private AdapterView.OnItemClickListener popClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			popDismiss();
			int pos = position;

			if (!MyApp.myApp.isEnterpriseAdmin) {
				pos = pos + 2;
			}

			switch (pos) {
			case 0:
				addPersonAction();// 添加人员
				break;
			case 1:
				addGroup(); // 添加分组
				break;
			case 2:
				Intent invite = new Intent(context, InvitePeopleMainActivity.class);// 邀请加入
				startActivity(invite);
				break;
			default:
				break;

			}

		}
	};
	/**
	 * Runs popDismiss when the popup closes by other means, so the title button rotates back in
	 * that case too.
	 */
	private PopupWindow.OnDismissListener popDismiss = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			popDismiss();
		}
	};
	/**
	 * After a group or staff data bus event, the current level is redrawn at once, and 500 ms
	 * later the dialog and the pull refresh indicator are closed.
	 */
	private DataListener groupDataListener = new DataListener() {

		public void onDataReceiver(Intent intent) {
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessage(1);
			loadHandler.sendEmptyMessageDelayed(DismissDialogTag, 500);
			loadHandler.sendEmptyMessageDelayed(PullRefreshComplete, 500);
		}
	};

	private DataListener staffDataListener = new DataListener() {

		public void onDataReceiver(Intent intent) {
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessage(1);
			loadHandler.sendEmptyMessageDelayed(DismissDialogTag, 500);
			loadHandler.sendEmptyMessageDelayed(PullRefreshComplete, 500);
		}
	};

	/**
	 * A staff edit pushed from elsewhere only redraws the current level; a pending redraw is
	 * replaced rather than duplicated.
	 */
	private DataListener receiveEditStaff = new DataListener() {

		public void onDataReceiver(Intent intent) {
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessage(1);
		}
	};

	/**
	 * When the pushed edit has type 2 and names the department being shown, that department is
	 * deleted locally, a toast naming it is shown and curGroupBean becomes null, so the redraw 500
	 * ms later shows the root.
	 */
	private DataListener receiveEditGroup = new DataListener() {

		public void onDataReceiver(Intent intent) {
			if (intent != null) {
				GroupInfoBean b = (GroupInfoBean) intent.getSerializableExtra("editGroup");
				if (b != null && b.getEditType() == 2) {
					if (curGroupBean != null && curGroupBean.getNo().equals(b.getNo())) {
						StaffInforBeanDao.deleteOneGroupByGroupNo(b.getNo(), currenOrgid);
						mHandler.obtainMessage(3,"\"" + curGroupBean.getName() + "\"已被管理员删除").sendToTarget();
						curGroupBean = null;
					}
				}
			}
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, 500);
		}
	};

	/**
	 * Main-thread handler: what 0 and 3 show a toast with msg.obj, what 1 redraws the current
	 * level.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isActivityLive) {
				switch (msg.what) {
				case 0:
					UIToolKit.showToastShort(context, msg.obj.toString());
					break;
				case 1:
					// 刷新当前层级
					if (curGroupBean != null) {
						synchronized (SyncRefreshObj) {
							refreshCurrenPage(curGroupBean, false);
						}
					} else {
						synchronized (SyncRefreshObj) {
							refreshCurrenPage(null, true);
						}
					}
					break;
				case 3:
					UIToolKit.showToastShort(context, (String) msg.obj);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * 工具栏图标选项
	 * 
	 * @return
	 */
	public List<PopupMenu.MenuBean> getMenuList() {
		// Three entries with their icons and labels, in display order.
		List<PopupMenu.MenuBean> menulist = new ArrayList<PopupMenu.MenuBean>(6);
		PopupMenu.MenuBean mb1 = new PopupMenu.MenuBean(R.drawable.pop_enterprise, "组织架构");
		PopupMenu.MenuBean mb2 = new PopupMenu.MenuBean(R.drawable.pop_part, "部门排序");
		PopupMenu.MenuBean mb3 = new PopupMenu.MenuBean(R.drawable.pop_name, "姓名排序");
		
		menulist.add(mb1);
		menulist.add(mb2);
		menulist.add(mb3);
		return menulist;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before any view work, because the footer rule in refreshListView depends on it.
		fromsettings = getIntent().getBooleanExtra("settings", false);
		act = this;
		clsName = getClass().getSimpleName();
		currenOrgid = getCurOrgid_Base();
		currenUmid = DataManager.getInstance().mySelf().UMId();
		Log.e("OrgInfo", "onCreate()" + getTaskId() + ":" + toString());

		Intent intent = getIntent();

		// For a share intent, a user who is not logged in is sent to the login screen; the intent
		// is then kept in MyApp, and onBackPressed clears it.
		if (intent != null && "android.intent.action.SEND".equals(intent.getAction())) {
			if (!MyApp.isLogin) {
				// 没有登录直接提示用户登入 直接跳转到登入界面
				startActivity(new Intent(this, ActivateMainActivity.class));
				finish();
			}
			MyApp.myApp.gShareIntent = intent;

		}

		// initView must run first, because setTitlePanel, setPullRefresh and the strip setup use
		// tp, v1 and the views it finds.
		setContentView(R.layout.addressbookvmain);
		initView();
		setTitlePanel(tp);
		setPullRefresh();
		// The breadcrumb strip is given the pager.
		mHorizontalScrollview.setVp(vp);
		mGestureDetector = new GestureDetectorCompat(act,new MyGestureListener());
		// Only onScroll does work: it recomputes isNeedToGetIcon from the gesture state on every
		// scroll callback.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 抛动状态
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 空闲状态
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 触摸后滚动
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 滚动中
				isNeedToGetIcon = !isHaveScrolled || isScrollToDowm
						|| firstVisibleItem != 0;
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("OrgInfo", "onNewIntent()" + getTaskId() + ":" + toString());
		// setIntent makes later getIntent calls return this new intent.
		setIntent(intent);
		if (intent != null
				&& "android.intent.action.SEND".equals(intent.getAction())) {
			if (!MyApp.isLogin) {
				// 没有登录直接提示用户登入 直接跳转到登入界面
				startActivity(new Intent(this, ActivateMainActivity.class));
				finish();
			}
			MyApp.myApp.gShareIntent = intent;

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs and refresh indicators are closed while the activity is still live; then
		// listeners are removed and the flags cleared, so queued messages arriving after this are
		// ignored.
		dismissProgressbar();
		pullToRefreshComolete(false);
		footToRefreshComolete(false);
		removeProtocol();
		isActivityLive = false;
		act = null;
	}

	/**
	 * Department number of the last non-footer HTTP request; requestHttpData skips a repeat for
	 * the same department until a header refresh resets this to null.
	 */
	private String lastRequestGroupNo = null;

	protected void onResume() {
		super.onResume();

		Log.e("OrgInfo", "onResume()" + getTaskId() + ":" + toString());

		act = this;
		isActivityLive = true;
		MyApp.currentActivity = this;
		// Organisation id is read again on every resume rather than kept from onCreate.
		currenOrgid = getCurOrgid_Base();
		addProtocol();
		allcount = 3;

		isShowGroupFirst = MConfiguration.getInstance().getGroupSorder(act);
		// An empty breadcrumb means the root level, so any department left in curGroupBean is
		// dropped.
		if (scrollviewData.size() == 0) {
			curGroupBean = null;
		}
		if (curGroupBean == null) {
			Log.i("onResume", ": zheer1");
			refreshCurrenPage(null, true);
			// When the level holds no rows, a full reload is scheduled 500 ms later, except when
			// the app runs under one specific package name.
			if (currentDataSize == 0
					&& !MyApp.myApp.getPackageName().equals(
							"cn.beldano.rongcheng")) {
				loadHandler.sendEmptyMessageDelayed(ReloadDataTag, 500);
			}
		} else {
			Log.i("onResume", ": zheer2");
			refreshCurrenPage(curGroupBean, false);
			if (currentDataSize == 0
					&& !MyApp.myApp.getPackageName().equals(
							"cn.beldano.rongcheng")) {
				loadHandler.sendEmptyMessageDelayed(ReloadDataTag, 500);
			}
		}

		// Set by another screen when the company changes; the title is refreshed once and the flag
		// reset.
		if (MoreApp_EnterpriseVersion.isCompanyChange) {
			setTitleName();
			MoreApp_EnterpriseVersion.isCompanyChange = false;
		}

		// Once the full staff list exists, the task runs again on each resume; the first run comes
		// from the RefreshPage message.
		if (requestStaff != null) {
			Log.i("onResume", ": zheer3");
			task = new EnterpriseAndStaffTask();
			task.execute(requestStaff);
		}
	}

	private void initView() {
		tp = new TitlePanel(this);

		vp = (ViewPager) findViewById(R.id.viewpagerLayout);

		if (mInflater == null) {
			mInflater = LayoutInflater.from(act);
		}
		v1 = mInflater.inflate(R.layout.orginfo, null);
		v2 = mInflater.inflate(R.layout.orginfo_enterprise, null);
		v3 = mInflater.inflate(R.layout.orginfo_staff, null);

		// Only the first page is registered with the pager; the other two inflated layouts are
		// used just for their lists.
		viewList.add(v1);
		myAdapter = new MyPagerAdapter(viewList);
		vp.setAdapter(myAdapter);
		vp.setOnPageChangeListener(new MyOnPageChangeListener());
		vp.setCurrentItem(0);

		partCount = (TextView) v1.findViewById(R.id.partcount);
		clickArea = (TextView) v1.findViewById(R.id.clickArea);
		
		setTitleName();

		groupDownLine = v1.findViewById(R.id.groupDownLine);

		// 通讯录列表
		mListView = (ListView) v1.findViewById(R.id.enterpriselist);

		// 多级目录显示
		scrollviewLayout = (RelativeLayout) v1.findViewById(R.id.hScrollviewLayout);
		mHorizontalScrollview = (CenterLockHorizontalScrollview) v1.findViewById(R.id.myhorizonstalscrollview);

		lv_enterprise = (ListView) v2.findViewById(R.id.lv_enterprise);
		lv_staff = (ListView) v3.findViewById(R.id.lv_staff);

		// 点击多级目录返回上一级
		mHorizontalScrollview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showUpperLevel();
				}
				return false;
			}
		});

		// At the root the click area leaves the screen; inside a department it goes up one level.
		clickArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (curGroupBean == null) {
					onBackPressed();
				} else {
					showUpperLevel();
				}
			}
		});
		
	}

	/**
	 * With a path [A, A, B] of size 3 this opens index 1, which is A; with size 2 or less it
	 * returns to the root.
	 */
	private void showUpperLevel() {
		if (scrollviewData != null) {
			final int size = scrollviewData.size();
			if(size > 2){
				refreshCurrenPage(scrollviewData.get(size - 2), false);
			}else{
				refreshCurrenPage(null, true);
			}
		}
	}

	/**
	 * Falls back to the address book tab name when the company name is blank.
	 */
	private void setTitleName() {
		String orgNameStr = getCurCompanyName_Base();
		tp.setTtile(StringToolKit.isBlank(orgNameStr) ? TabInfoUtil
				.getTabNameByTag(TabInfoUtil.TabTAG.addressbook) : orgNameStr);
	}

	/**
	 * The add button exists only for enterprise admins; a tap opens the popup and rotates the
	 * icon, and a second tap closes both.
	 */
	private void setTitlePanel(TitlePanel p) {
		tp = p;
		tp.doLeft(true);
		if (MyApp.myApp.isEnterpriseAdmin) {
			tp.setRightImg(R.drawable.title_add);
			tp.rightImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(isRotate){
						popDismiss();
					}else{
						List<PopGridMenu.MenuBean> popData = new ArrayList<PopGridMenu.MenuBean>(2);
						popData.add(new PopGridMenu.MenuBean(R.drawable.add_staff, "添加成员"));
						popData.add(new PopGridMenu.MenuBean(R.drawable.add_group, "添加部门"));
						popData.add(new PopGridMenu.MenuBean(R.drawable.msg_invite, "邀请加入"));
						popMenu = new PopGridMenu(context, popData, popClick,
								popDismiss);
						popMenu.showAsDropDown(tp.main);
						// The animation is built from isRotate before it is toggled, so the first
						// tap rotates from 0 to -45 degrees.
						tp.rightImg.startAnimation(createHintSwitchAnimation(isRotate));
						isRotate = !isRotate;
					}
					
				}
			});
		}
	}
	
	/**
	 * Called both from an item click and from the dismiss listener; after the first call isRotate
	 * is false, so the second does not rotate the icon again.
	 */
	private void popDismiss(){
		popMenu.dismiss();
		if(isRotate){
			tp.rightImg.startAnimation(createHintSwitchAnimation(isRotate));
			isRotate =false;
		}
	}
	
	/**
	 * 创建一个记录切换状态的动画
	 * @return
	 */
	private static Animation createHintSwitchAnimation(boolean isRotate) {
        // Pivot type 1 is Animation.RELATIVE_TO_SELF, so the icon turns about its centre; isRotate
        // true turns it from -45 back to 0, and setFillAfter keeps the final angle.
        Animation animation = new RotateAnimation(isRotate?-45:0, isRotate?0:-45, 1,0.5f,1,0.5f);
        animation.setStartOffset( 0);
        animation.setDuration(100);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
	}

	/**
	 * 设置多级目录是否可见
	 * 
	 * @param visibility
	 *            View.VISIBLE | View.INVISIBLE | View.GONE
	 */
	public void setHorizonViewVisible(int visibility) {
		// Also hides or shows the member count, so the root level never displays it.
		scrollviewLayout.setVisibility(visibility);
		mHorizontalScrollview.setVisibility(visibility);
		groupDownLine.setVisibility(visibility);	
		partCount.setVisibility(visibility);
	}
	
	/**
	 * Last visible row recorded before a load-more or a level change;
	 * setListViewLastVisiblePosition scrolls back to it after the adapter is replaced.
	 */
	private int lastIndexFootRefresh;

	/**
	 * In HTTP mode lastRequestGroupNo is cleared so requestHttpData cannot skip the request;
	 * otherwise the update date is reset to 0 before a full request. A 15-second timeout ends the
	 * indicator if no completion arrives.
	 */
	public void onHeaderRefresh(PullToRefreshView view) {
		isPullToRefreshing = true;
		if (HttpUtils.isHttp) {
			lastRequestGroupNo = null;
			requestHttpData(0, 0, false);
		} else {
			Protocol_GetOrgUpdate.setLastDate(0);
			sendGetAllRequest(true);
		}
		loadHandler.sendEmptyMessageDelayed(PullRefreshTimeOut, 15 * 1000);
	}
	
	/**
	 * Load-more works only in HTTP mode; 250 staff rows give staff page 250 / 100 = 2. The footer
	 * timeout is 25 minutes.
	 */
	public void onFooterRefresh(PullToRefreshView view) {
		if (HttpUtils.isHttp) {
			isFootToRefreshing = true;
			markListViewLastVisiblePosition();
			int gPage = curGroupNum / 100;
			int sPage = curStaffNum / 100;
			loadHandler.sendEmptyMessageDelayed(FootRefreshTimeOut, 25 * 60 * 1000);
			if(gPage == 0)
				gPage = 0;
			if(sPage == 0)
				sPage = 0;
			requestHttpData(gPage, sPage, true);

		}
	}
	
	private void markListViewLastVisiblePosition() {
		if (mListView != null) {
			lastIndexFootRefresh = mListView.getLastVisiblePosition();
		}
	}
	
	/**
	 * Keeps the saved row only when moving from a department to that same department; moving from
	 * the root into a department, back to the root, or to another department resets it to 0.
	 */
	private void markListViewLastVisiblePosition(GroupInfoBean g) {
		// 开始多级目录
		if (curGroupBean == null) {
			if (g != null) {
				lastIndexFootRefresh = 0;
			}
		} else {
			// 从末级返回首级
			if (g == null) {
				lastIndexFootRefresh = 0;
			} else {
				// 如果不是列表底部的同一部门
				if (!curGroupBean.getNo().equals(g.getNo())) {
					lastIndexFootRefresh = 0;
				}
			}
		}
	}

	/**
	 * Position 0 is never restored, since the new adapter already starts at the top.
	 */
	private void setListViewLastVisiblePosition() {
		// 如果是从非起始部门返回首级部门
		if (mListView != null && lastIndexFootRefresh > 0) {
			mListView.setSelection(lastIndexFootRefresh);
		}
	}

	private void setPullRefresh() {
		mPullToRefreshView = (PullToRefreshView) v1
				.findViewById(R.id.addressbook_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// Pulling up for more data is enabled only in HTTP mode.
		mPullToRefreshView.setEnablePullLoadMoreDataStatus(HttpUtils.isHttp);
	}

	/**
	 * In HTTP mode only a pull refresh sends requests; otherwise an organisation update and, for
	 * pull refresh, an icon list request run on ThreadPool. A non-pull call shows the progress
	 * dialog and closes it after at most 6 seconds.
	 */
	private void sendGetAllRequest(final boolean isPullToRefresh) {
		if (HttpUtils.isHttp) {
			if(isPullToRefresh){
				requestHttpData(0, 0, false);
				try {
					MyApp.myApp.enterprise.getGrouperIconList.getIconList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			ThreadPool.runMethod(new Runnable() {
				@Override
				public void run() {
					MyApp.myApp.enterprise.getOrgUpdate.update(
							3, "", DataManager
									.getInstance().mySelf().key(), "");
					if (isPullToRefresh) {
						try {
							MyApp.myApp.enterprise.getGrouperIconList.getIconList();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

		if (!isPullToRefresh) {
			showProgressbar("正在加载内容...");
			loadHandler.sendEmptyMessageDelayed(DismissDialogTag, 6 * 1000);
		}
	}

	private void dismissProgressbar() {
		if (progressBarDialog != null && progressBarDialog.isShowing()) {
			progressBarDialog.dismiss();
		}
	}

	/**
	 * Does nothing unless a header refresh is in progress, so late completions and timeouts are
	 * ignored.
	 */
	private void pullToRefreshComolete(boolean isTimeOut) {
		// 处于下拉过程中
		if (isPullToRefreshing && mPullToRefreshView != null) {
			isPullToRefreshing = false;
			if (isTimeOut) {
				mPullToRefreshView.onHeaderRefreshTimeout();
			} else {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}
	}

	private void footToRefreshComolete(boolean isTimeOut) {
		// 处于上拉过程中
		if (isFootToRefreshing && mPullToRefreshView != null) {
			isFootToRefreshing = false;
			if (isTimeOut) {
				mPullToRefreshView.onFooterRefreshTimeOut();
			} else {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	/**
	 * The dialog is created on demand and shown only while the activity is live; the tip text
	 * changes only for a non-blank message.
	 */
	private void showProgressbar(String str) {
		initProgressbar();
		if (progressBarDialog != null && !progressBarDialog.isShowing()
				&& isActivityLive) {
			progressBarDialog.show();
			TextView tip = (TextView) progressBarDialog.findViewById(R.id.progressTip);
			if (tip != null && StringToolKit.notBlank(str)) {
				tip.setText(str);
			}
		}
	}

	private void initProgressbar() {
		// Created once per activity instance and reused afterwards.
		if (progressBarDialog == null && act != null && isActivityLive) {
			progressBarDialog = new Dialog(act, R.style.Dialog_Fullscreen);
			progressBarDialog.setContentView(R.layout.fullscreenprogressbar);
		}
	}

	/**
	 * Registers this activity under clsName with every source whose callbacks it implements, plus
	 * the four data bus listeners when the service exists.
	 */
	private void addProtocol() {

		MyApp.myApp.enterprise.editStaff.event.put(clsName, this);
		MyApp.myApp.enterprise.editGroup.event.put(clsName, this);
		MyApp.myApp.enterprise.staffOnlineStatus.event.put(clsName, this);
		MyApp.myApp.iconLoader.event.put(clsName, this);
		if (UMService.umService != null) {
			UMService.umService.addBackListener(DataBus.Type.AddressGetStaff,
					staffDataListener);
			UMService.umService.addBackListener(DataBus.Type.AddressGetGroup,
					groupDataListener);
			UMService.umService.addBackListener(DataBus.Type.ReceiveEditStaff,
					receiveEditStaff);
			UMService.umService.addBackListener(DataBus.Type.ReceiveEditDepartment,
					receiveEditGroup);
		}
		StaffHttpRequest.event.put(clsName, this);
		GroupHttpRequest.event.put(clsName, this);

	}

	private void removeProtocol() {
		// Any failure here is only logged, so onPause always completes.
		try {
			MyApp.myApp.enterprise.editStaff.event.remove(clsName);
			MyApp.myApp.enterprise.editGroup.event.remove(clsName);
			MyApp.myApp.enterprise.staffOnlineStatus.event.remove(clsName);
			MyApp.myApp.iconLoader.event.remove(clsName);
			if (UMService.umService != null) {
				UMService.umService.removeBackListener(DataBus.Type.AddressGetStaff);
				UMService.umService.removeBackListener(DataBus.Type.AddressGetGroup);
				UMService.umService.removeBackListener(DataBus.Type.ReceiveEditStaff);
				UMService.umService.removeBackListener(DataBus.Type.ReceiveEditDepartment);
			}
			StaffHttpRequest.event.remove(clsName);
			GroupHttpRequest.event.remove(clsName);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onModifyGroupResponse(int type, int result, int orgid,
			int version) {
		// A non-null del_group means this response answers this page's own delete request. Any
		// other group edit triggers a full reload. Only result 0 removes the local department.
		if (del_group != null) {
			if (result == 0) {
				// The department number goes through toSqlLiteral, so it is quoted and escaped
				// inside the where clause.
				MyApp.db.deleteByWhere(GroupInfoBean.class,
						"enterpriseId==" + currenOrgid + " and no=="
								+ toSqlLiteral(del_group.getNo()));
				mHandler.obtainMessage(0, "删除部门成功！").sendToTarget();
			} else {
				mHandler.obtainMessage(0, "删除部门失败！").sendToTarget();
			}
			del_group = null;
			// Any pending redraw is replaced by one 500 ms later, after the local delete.
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, 500);
		} else {
			loadHandler.removeMessages(ReloadDataTag);
			loadHandler.sendEmptyMessageDelayed(ReloadDataTag, 500);
		}

	}

	/**
	 * Only result 0 is handled. A non-zero umid matching the pending delete marks that row
	 * deleted, which refreshListView's deleteTag=0 filter hides; another umid triggers an
	 * immediate reload. A umid of 0 with a pending delete reports failure.
	 */
	@Override
	public void onModifyStaffResponse(int type, int result, int orgid,
			int version, int umid) {
		if (result == 0) {
			if (umid != 0) {
				if (del_staff != null && del_staff.getUmid() == umid) {
					del_staff.setDeleteTag(1);
					MyApp.db.update(
							del_staff,
							"enterpriseId==" + currenOrgid + " and umid="
									+ umid);
					mHandler.obtainMessage(0, "删除人员成功！").sendToTarget();
					mHandler.sendEmptyMessage(1);
					del_staff = null;
				} else {
					loadHandler.removeMessages(ReloadDataTag);
					loadHandler.sendEmptyMessage(ReloadDataTag);
				}
			} else {
				if (del_staff != null) {
					mHandler.obtainMessage(0, "删除人员失败！").sendToTarget();
					del_staff = null;
				}
			}
		}
	}

	/**
	 * Null is ignored; the staff member is remembered so onModifyStaffResponse can match the reply
	 * by umid.
	 */
	public void sendDelStaffInfo(StaffInfoBean staff) {
		if (staff != null) {
			del_staff = staff;
			MyApp.myApp.enterprise.editStaff.DeleteStaff(staff);
		}
	}

	public void sendDelDepartment(GroupInfoBean group) {
		if (InputActivity.act != null) {
			// Cancels InputActivity's pending what 1 message when that screen is alive.
			InputActivity.act.hd.removeMessages(1);
		}
		if (group != null) {
			del_group = group;
			MyApp.myApp.enterprise.editGroup.DeleteGroup(currenUmid, group);
		}
	}

	/**
	 * 推送|参数槽控关键方法
	 */
	public void refreshCurrenPage(GroupInfoBean g, boolean isHorizonViewRoot) {
		// 多级目录的根视图
		markListViewLastVisiblePosition(g);
		this.curGroupBean = g;
		isNeedToGetIcon = true;
		// 通知头像加载器可以开始加载了
		if (isHorizonViewRoot) {
			scrollviewData.clear();
			setHorizonViewVisible(View.GONE);
			refreshListView(g, isHorizonViewRoot);
		} else {
			int position = 0;
			boolean isExist = false, isfirst = scrollviewData.size() == 0;
			if (isfirst) {
				scrollviewData.add(g);
				scrollviewData.add(g);
			} else {
				final int size = scrollviewData.size();
				String gNo = g.getNo();
				// The loop keeps the last match: for [A, A, B, C] and g = A the position is 1, and
				// the trim leaves [A, A]; for g = B it leaves [A, A, B].
				for (int i = 0; i < size; i++) {
					String deptNo = scrollviewData.get(i).getNo();
					if (gNo.equals(deptNo)) {
						isExist = true;
						position = i;
					}
				}
				if (isExist) {
					// The index stays fixed while the list shrinks, so each removal drops the next
					// entry after the match.
					for (int i = position + 1; i < scrollviewData.size();) {
						scrollviewData.remove(i);
					}
				} else {
					scrollviewData.add(g);
				}
			}

			setHorizonViewVisible(View.VISIBLE);
			refreshListView(g, isHorizonViewRoot);
			refreshGridView();
		}

	}
	
	/**
	 * Groups and staff at the current level; sendOnlineStatusRequest and OnGetOnlineStatus also
	 * read staffList.
	 */
	private volatile List<GroupInfoBean> groupList = null;
	private volatile List<StaffInfoBean> staffList = null;
	
	private OrgInfoAdapter adapter = null;
	
	/**
	 * Mixed groups and staff backing the adapter; RefreshPage re-sorts this same list.
	 */
	private List<Object> curData = null;

	/**
	 * 重新刷新数据
	 */
	private void refreshListView(GroupInfoBean group, boolean isHorizonViewRoot) {
		// Root level: groups with authority type 0 and no parent node, and staff with no
		// department, deleteTag 0 and version 0.
		if (isHorizonViewRoot || group == null) {
			groupList = MyApp.db.findAllByWhere(
					GroupInfoBean.class,
					new StringBuffer("enterpriseId=").append(currenOrgid).append(
							" and authoritytype ==").append(0)
							.append(
							" and (parentNode is null or parentNode='')").toString());
			staffList = MyApp.db.findAllByWhere(
					StaffInfoBean.class,
					new StringBuffer("(groupNo is null or groupNo='')").append(
							" and enterpriseId=").append(currenOrgid).append(
							" and authoritytype ==").append(0)
							.append(
							" and deleteTag=0 and version=0").toString());
			if (groupList != null && groupList.size() > 0) {
				Collections.sort(groupList, new GroupComparator());
			}

			if (staffList != null && staffList.size() > 0) {
				Collections.sort(staffList, new StaffComparator());
			}

			curGroupNum = groupList == null ? 0 : groupList.size();
			curStaffNum = staffList == null ? 0 : staffList.size();
			currentDataSize = curGroupNum + curStaffNum;
			
			// Applies statuses already in EnterpriseStaffStatusUtil, so rows show a status before
			// the fresh request answers.
			if(curStaffNum > 0){
				HashMap<Integer, OnlineStatus> statusMap = EnterpriseStaffStatusUtil.getInstance().getStatusMap();
				for(StaffInfoBean s : staffList){
					OnlineStatus o = statusMap.get(s.getUmid());
					if (o != null) {
						// 用户在线状态
						s.setOnline(o.getStatus());
						s.setPcOnline(o.isPcOnline());
						s.setPhoneOnline(o.isPhoneOnline());
					}
				}
			}

			curData = new ArrayList<Object>(currentDataSize + 1);
			if (isShowGroupFirst) {
				if (groupList != null) {
					curData.addAll(groupList);
				} 
				if (staffList != null) {
					curData.addAll(staffList);
				} 
			} else {
				if (groupList != null) {
					curData.addAll(groupList);
				} 
				if (staffList != null) {
					curData.addAll(staffList);
				} 
			}

			// At the root an HTTP request is made only when the local data is empty.
			if (HttpUtils.isHttp && (curData == null || curData.size() == 0)) {
				requestHttpData(0, 0, false);
			}
		} else {
			// Department level: child groups whose parent node is this department, and its staff
			// through StaffInforBeanDao.
			groupList = MyApp.db.findAllByWhere(GroupInfoBean.class,
					new StringBuffer("enterpriseId=").append(currenOrgid).append(
							" and authoritytype ==").append(0)
							.append(" and parentNode=").append(toSqlLiteral(group.getNo())).toString());
			staffList = StaffInforBeanDao.queryOneGroupByGroupNo(group.getNo(), currenOrgid);
			if (groupList != null && groupList.size() > 0) {
				Collections.sort(groupList, new GroupComparator());
			}

			if (staffList != null && staffList.size() > 0) {
				Collections.sort(staffList, new StaffComparator());
			}

			curGroupNum = groupList == null ? 0 : groupList.size();
			curStaffNum = staffList == null ? 0 : staffList.size();
			currentDataSize = curGroupNum + curStaffNum;
			
			if(curStaffNum > 0){
				HashMap<Integer, OnlineStatus> statusMap = EnterpriseStaffStatusUtil.getInstance().getStatusMap();
				for(StaffInfoBean s : staffList){
					OnlineStatus o = statusMap.get(s.getUmid());
					if (o != null) {
						// 用户在线状态
						s.setOnline(o.getStatus());
						s.setPcOnline(o.isPcOnline());
						s.setPhoneOnline(o.isPhoneOnline());
					}
				}
			}

			curData = new ArrayList<Object>(currentDataSize + 1);
			if (isShowGroupFirst) {
				if (groupList != null) {
					curData.addAll(groupList);
				}
				if (staffList != null) {
					curData.addAll(staffList);
				}
			} else {
				if (groupList != null) {
					curData.addAll(groupList);
				}
				if (staffList != null) {
					curData.addAll(staffList);
				}
			}

			// 显示人数
			setMemberCount(curStaffNum, curGroupNum);
			if (HttpUtils.isHttp) {
				// A department level always asks the server; requestHttpData drops repeats for the
				// same department.
				requestHttpData(0, 0, false);
			}
		}
		// This final ordering by GroupStaffComparator replaces the group-then-staff order built
		// above.
		Collections.sort(curData, new GroupStaffComparator());

		// A new footer is inflated on every call and added only if the list has no footer yet.
		mFooterView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_addgroupstaff, null);
		Ln_group = (LinearLayout) mFooterView.findViewById(R.id.Ln_group);
		Ln_staff = (LinearLayout) mFooterView.findViewById(R.id.Ln_staff);

		/**
		 * 判断mFooterView是否应该加入到mListView中
		 */
		if (mListView.getFooterViewsCount() == 0) {
			if (allcount < 2||fromsettings) {
				mListView.addFooterView(mFooterView);
			}

		}
		Ln_group.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addGroup();
			}
		});

		Ln_staff.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addPersonAction();
			}
		});
		// A new adapter on every refresh puts the list back at the top, so the saved row is
		// restored right after.
		adapter = new OrgInfoAdapter(curData, context, act);
		mListView.setAdapter(adapter);
		setListViewLastVisiblePosition();

		if (curStaffNum > 0) {
			// With staff at this level, the status request is queued and a check-login request for
			// the same list is sent on ThreadPool.
			loadHandler.sendEmptyMessage(OnlineStatusRequest);
			ThreadPool.runMethod(new Runnable() {

				@Override
				public void run() {
					MyApp.myApp.enterprise.checkLogin.sendCheckLoginRequest(currenUmid, currenOrgid, staffList);
					
				}
			});
		}

	}

	private void refreshGridView() {
		mHorizontalScrollview.setAdapter(context, new GridAdapter(scrollviewData));
	}

	/**
	 * String.valueOf turns null into the text null; sqlEscapeString then wraps the value in single
	 * quotes and doubles inner quotes, so O'Neil becomes 'O''Neil'.
	 */
	private static String toSqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	private void requestHttpData(int groupPage, int staffPage, boolean isFootRefresh) {
		if (HttpUtils.isHttp) {
			// Footer requests always go out, for the current department or "" at the root, with
			// the computed page numbers.
			if(isFootRefresh){
				String deptNo = "";
				if(curGroupBean != null){
					deptNo = curGroupBean.getNo();
				}
				GroupHttpRequest.getInstance().requestDept(deptNo, groupPage);
				StaffHttpRequest.getInstance().requestDept(deptNo, staffPage);
			}else{
				String deptNo = "blank";
				if(curGroupBean != null){
					deptNo = curGroupBean.getNo();
				}
				// The root is sent as an empty department number; the same root request twice in a
				// row is skipped until lastRequestGroupNo changes.
				if(deptNo.equals("blank")){
					deptNo = "";
				}
				if(lastRequestGroupNo == null || !deptNo.equals(lastRequestGroupNo)){
					lastRequestGroupNo = deptNo;
					GroupHttpRequest.getInstance().requestDept(deptNo, groupPage);
					StaffHttpRequest.getInstance().requestDept(deptNo, staffPage);
				}
			}
		}
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees each event first, and normal dispatch continues unchanged.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 适配器
	 * 
	 * */
	private class GridAdapter extends BaseAdapter {

		private List<GroupInfoBean> gridData = null;

		public GridAdapter(List<GroupInfoBean> list) {
			gridData = list;
		}

		@Override
		public int getCount() {
			return gridData.size();
		}

		@Override
		public Object getItem(int position) {
			return gridData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Null observers are ignored instead of being passed to BaseAdapter.
			if (observer != null) {
				super.registerDataSetObserver(observer);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_multilevel_detail_title, null);
			}
			final int pos = position;
			LinearLayout lineTitle = (LinearLayout) convertView
					.findViewById(R.id.line_title_btn);
			TextView btn = (TextView) convertView.findViewById(R.id.title_btn);
			ImageView tv = (ImageView) convertView.findViewById(R.id.title_point);
			ImageView backImg = (ImageView) convertView.findViewById(R.id.backImg);
			final GroupInfoBean g = gridData.get(position);
			String name = g.getName();
			// Index 0 shows only the root icon, index 1 the first department without a separator
			// point, and later entries show the point before their name.
			if (pos == 0) {
				btn.setText("");
				tv.setVisibility(View.GONE);
				backImg.setVisibility(View.VISIBLE);
				backImg.setImageResource(R.drawable.multilevel_root_bg);
			} else {
				btn.setText(name);
				lineTitle.setBackgroundResource(0);
				backImg.setVisibility(View.GONE);
				// 首级目录
				tv.setVisibility(pos == 1 ? View.GONE : View.VISIBLE);
			}

			lineTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With the path [A, A, B], tapping index 1 opens A and trims the path to [A,
					// A]; tapping index 0, or index 1 of a two-entry path, returns to the root.
					if (pos == 0 || (pos == 1 && getCount() == 2)) {
						refreshCurrenPage(null, true);
					} else {
						refreshCurrenPage(g, false);
					}
				}
			});
			return convertView;
		}

	}
	/**
	 * 设置部门人数 通讯录顶部显示的文字
	 * 
	 * */
	private void setMemberCount(int staffCount, int groupCount) {
		if (HttpUtils.isHttp && curGroupBean != null) {
			int count = curGroupBean.getMemberCount();
			partCount.setVisibility(View.VISIBLE);
			partCount.setText(count + "  ");

		} else {
			partCount.setVisibility(View.VISIBLE);
			partCount.setText(staffCount + "  ");
		}

	}

	/**
	 * Passes the deepest department of the path so the new member goes there; at the root no
	 * extras are added.
	 */
	private void addPersonAction() {
		Intent next = new Intent(context, NewAddStaffActivity.class);
		int size = scrollviewData.size();
		if (size > 0) {
			GroupInfoBean g = scrollviewData.get(size - 1);
			next.putExtra("group", g);
			next.putExtra("groupbean", g);
			next.putExtra("gNo", g.getNo());
			next.putExtra("mode", true);
		}
		startActivity(next);
	}
	
	/**
	 * Opens InputActivity with the deepest department of the path given as parent; at the root no
	 * extras are added.
	 */
	private void addScanOrGroupAction() {
		Intent next = new Intent(context, InputActivity.class);
		int size = scrollviewData.size();
		if (size > 0) {
			GroupInfoBean m = scrollviewData.get(size - 1);
			next.putExtra("type", true);
			next.putExtra("group", m);
			next.putExtra("no", m.getNo());
			next.putExtra("parentNode", m.getNo());
			next.putExtra("parentName", m.getName());
		}
		startActivity(next);
	}

	/**
	 * 跳转到添加次级群的页面
	 * */
	private void addGroup() {
		GroupInfoBean group = null;
		int size = scrollviewData.size();
		if (size > 0) {
			group = scrollviewData.get(size - 1);
		}
		Intent i = new Intent();
		i.setClass(act, EnterpriseGroupSelect.class);
		i.putExtra("EnterpriseGroupSelect", group);
		i.putExtra("EnterpriseGroupSelect_isAddGroup", true);
		startActivity(i);
	}
	
	/**
	 * Acts only while the list is at its top and the icon belongs to someone in the shown
	 * department; repeated icons within one second collapse into one RefreshPage.
	 */
	@Override
	public void onUMIconSuccess(int iconId) {
		if(isActivityLive){
			if (mListView != null && mListView.getFirstVisiblePosition() == 0) {
				if (StaffInforBeanDao.isOneExistInGroup(iconId,
						curGroupBean == null ? "" : curGroupBean.getNo(),
						currenOrgid)) {
					if (loadHandler != null) {
						if (loadHandler.hasMessages(RefreshPage)) {
							loadHandler.removeMessages(RefreshPage);
						}
						loadHandler.sendEmptyMessageDelayed(RefreshPage, 1000);
					}
				}
			}
		}
	}

	@Override
	public void onStaffHttpRequest(boolean isSuccess, String deptNo) {
		// Cancels any pending redraw; a successful response schedules a fresh one.
		mHandler.removeMessages(1);
		if (isSuccess) {
			if(curGroupBean != null && StringToolKit.notBlank(deptNo)){
				String no = curGroupBean.getNo();
				if(deptNo.equals(no)){
					// When the response is for the shown department, its bean is reloaded so
					// values such as the member count are current.
					curGroupBean = StaffInforBeanDao.queryOneGroup(no, currenOrgid);
				}
			}
			mHandler.sendEmptyMessage(1);
		}
		// Dialog, pull and footer indicators are closed 100, 200 and 300 ms later, whether or not
		// the request succeeded.
		loadHandler.sendEmptyMessageDelayed(DismissDialogTag, 100);
		loadHandler.sendEmptyMessageDelayed(PullRefreshComplete, 200);
		loadHandler.sendEmptyMessageDelayed(FootRefreshComplete, 300);
	}

	@Override
	public void onGroupHttpRequest(boolean isSuccess) {
		mHandler.removeMessages(1);
		if (isSuccess) {
			mHandler.sendEmptyMessage(1);
		}
		loadHandler.sendEmptyMessageDelayed(DismissDialogTag, 100);
		loadHandler.sendEmptyMessageDelayed(PullRefreshComplete, 200);
		loadHandler.sendEmptyMessageDelayed(FootRefreshComplete, 300);
	}

	private void sendOnlineStatusRequest() {
		// Sent only when the current level has staff.
		if (staffList != null && staffList.size() > 0) {
			MyApp.myApp.enterprise.staffOnlineStatus.sendGetOnlineStatusReq(staffList);
		}
	}

	@Override
	public void OnGetOnlineStatus(int requestType,HashMap<Integer, OnlineStatus> statusMap) {
		// Type 0 carries a map looked up for every staff row; type 1 walks the changed ids and
		// stops at the first matching row for each. Both post RefreshPage.
		switch (requestType) {
		case 0:
			synchronized (SyncRefreshObj) {
				for(StaffInfoBean s : staffList){
					OnlineStatus o = statusMap.get(s.getUmid());
					if (o != null) {
						s.setOnline(o.getStatus());
						s.setPcOnline(o.isPcOnline());
						s.setPhoneOnline(o.isPhoneOnline());
					}
				}
				loadHandler.sendEmptyMessage(RefreshPage);
			}
			break;
		case 1:
			synchronized (SyncRefreshObj) {
				for (Integer i : statusMap.keySet()) {
					for(StaffInfoBean s : staffList){
						if (s.getUmid() == i) {
							OnlineStatus o = statusMap.get(i);
							if (o != null) {
								s.setOnline(o.getStatus());
								s.setPcOnline(o.isPcOnline());
								s.setPhoneOnline(o.isPhoneOnline());
							}
							break;
						}
					}
				}
				loadHandler.sendEmptyMessage(RefreshPage);
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Clears the stored share intent so later screens do not act on it.
		if (MyApp.myApp.gShareIntent != null) {
			MyApp.myApp.gShareIntent = null;
		}
		super.onBackPressed();
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Any page change sets the title again.
			setTitleName();
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	private class MyPagerAdapter extends PagerAdapter {

		private List mListViews;

		public MyPagerAdapter(List mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page view is inserted at index 0 of the container and returned as its own key.
			container.addView((View) mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		private int minDistanceX = 80; // 滑动距离
		private int maxDistanceY = 30;
		private int minVelocity = 10; // 滑动速度

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float disX = e2.getX() - e1.getX();
			float disY = e2.getY() - e1.getY();
			// A qualifying swipe moves more than 80 px to the right and less than 30 px
			// vertically, with a horizontal speed above 10. It goes up one department level, or
			// leaves the page when already at the root.
			if (disX > minDistanceX && Math.abs(disY) < maxDistanceY&& Math.abs(velocityX) > minVelocity) {
				if (curGroupBean == null) {
					onBackPressed();
				} else {
					showUpperLevel();
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			isHaveScrolled = true;
			// distanceY is positive when the finger moves up, which the list uses as the downward
			// flag.
			isScrollToDowm = (distanceY > 0);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
	
	/**
	 * doInBackground loads or reuses the full staff list, sorts it two ways, builds department
	 * paths and the alphabet index; onPostExecute installs both adapters on the main thread.
	 */
	class EnterpriseAndStaffTask extends AsyncTask<List<StaffInfoBean>, Integer, Integer>{
		
		/**
		 * Department number mapped to its path of names, such as Sales>East.
		 */
		private HashMap<String, String> groupidmap = new HashMap<String, String>();
		/**
		 * Every department in depth-first order, as loadlist visits them.
		 */
		private List<GroupInfoBean> tmlist = new ArrayList<GroupInfoBean>();
		private List<StaffInfoBean> enterprisesortlist;
		private List<StaffInfoBean> staffsortlist;
		private List<StaffInfoBean> allcurData = new ArrayList<StaffInfoBean>();

		/**
		 * 用来标识相同的每一个字母的第一次出现的位置
		 * */
		private HashMap<Integer, String> letterEachPosition = new HashMap<Integer, String>(128);

		/**
		 * 用于Header的标签可用字母集合
		 * */
		private List<String> tagList = new ArrayList<String>();
		private HashMap<String, Integer> alphaIndexer;
		
		
		@Override
		protected Integer doInBackground(List<StaffInfoBean>... params) {
			// The first run queries every staff member of the company and asks for their online
			// status; later runs use the list passed to execute.
			if(requestStaff == null){
				requestStaff = MyApp.db.findAllByWhere(StaffInfoBean.class, new StringBuffer("enterpriseId=").append(MyApp.myApp
						.company.getOrgId()).append(" and deleteTag=0 and version=0").toString());
				MyApp.myApp.enterprise.staffOnlineStatus.sendGetOnlineStatusReq(requestStaff);
				// enterprisesortlist is the same list object as requestStaff, so its sort reorders
				// requestStaff; staffsortlist is a separate copy.
				enterprisesortlist = requestStaff;
				staffsortlist = requestStaff == null ? null : new ArrayList<StaffInfoBean>(requestStaff);
			}else{
				enterprisesortlist = params[0];
				staffsortlist = params[0] == null ? null : new ArrayList<StaffInfoBean>(params[0]);
			}
			
			if (enterprisesortlist != null) {
				Collections.sort(enterprisesortlist, new enterprisesortComparator());
			}
			if (staffsortlist != null) {
				Collections.sort(staffsortlist, new staffsortComparator());
			}
			// 首级部门显示
			loadlist("","");
			
			loadData();
			
			initSections();
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			/**
			 * 在线和不在线排序
			 * */
			adapter2 = new EnterpriseSortAdapter(context, allcurData, groupidmap);
			lv_enterprise.setAdapter(adapter2);
			
			/**
			 * A~Z排序
			 * */
			adapter3 = new StaffSortAdapter(context, staffsortlist, alphaIndexer, letterEachPosition, tagList);
			lv_staff.setAdapter(adapter3);
		}

		/**
		 * Walks from the end so each letter in alphaIndexer ends at its lowest index: A rows at 3
		 * and 4 store 4, then 3. Only A to Z go into alphaIndexer, while every first letter is
		 * recorded per row and in tagList.
		 */
		private void initSections(){
			alphaIndexer = new HashMap<String, Integer>();
			
			Im im = new Im();
			int count = staffsortlist == null?0:staffsortlist.size();
			for (int i = count - 1; i >= 0; i--) {
				String name=staffsortlist.get(i).getName();
				String element = im.strToPinYin(name);
				if(element==null || element.length()<=0){
					continue;
				}
				String firstChar =	element.substring(0, 1).toUpperCase();
				letterEachPosition.put(i, firstChar);
				if ('A' <= firstChar.charAt(0) && 'Z' >= firstChar.charAt(0)) {
					alphaIndexer.put(firstChar,i);
				}
				if (!tagList.contains(firstChar)) {
					tagList.add(firstChar);
				}
			}
		}
		
		/**
		 * Staff without a department come first, counting a group number of two quote characters
		 * as none; then each department's staff in tmlist order. A department with no staff gets a
		 * placeholder with umid 0 and its number so it still appears.
		 */
		private void loadData(){
			if (enterprisesortlist != null) {
				for (int j = 0; j < enterprisesortlist.size(); j++) {
					if (enterprisesortlist.get(j).getGroupNo()==null || enterprisesortlist.get(j).getGroupNo().equals("''") || enterprisesortlist.get(j).getGroupNo().equals("")) {
						allcurData.add(enterprisesortlist.get(j));
					}
				}
				for (int i = 0; i < tmlist.size(); i++) {
					boolean ishave =false;
					for (int j = 0; j < enterprisesortlist.size(); j++) {
						if (enterprisesortlist.get(j).getGroupNo() != null && enterprisesortlist.get(j).getGroupNo().equals(tmlist.get(i).getNo())){
							ishave =true;
							allcurData.add(enterprisesortlist.get(j));
						}
					}
					if(!ishave){
						StaffInfoBean bean = new StaffInfoBean();
						bean.setUmid(0);
						bean.setGroupNo(tmlist.get(i).getNo());
						allcurData.add(bean);
					}
				}
			}
		}
		
		/**
		 * Depth-first walk from the top level: if Sales has child East, the map gets Sales to
		 * Sales and East to Sales>East, and tmlist becomes [Sales, East].
		 */
		private HashMap<String, String> loadlist(String no, String name) {
			List<GroupInfoBean> grouplist = MyApp.db.findAllByWhere(GroupInfoBean.class, new StringBuffer("enterpriseId=").append(MyApp.myApp.getOrgid()).append(" and parentNode=").append(toSqlLiteral(no)).toString());

			if (grouplist.size() != 0) {
				tmlist.addAll(grouplist);
				for (int i = 0; i < grouplist.size(); i++) {
					String selfno = grouplist.get(i).getNo();
					if (name.equals("")){
						groupidmap.put(selfno, name + grouplist.get(i).getName());
					}else{
						groupidmap.put(selfno, name + ">" + grouplist.get(i).getName());
					}
					String n = groupidmap.get(selfno);
					loadlist(selfno, n);

				}
			}
			return groupidmap;
		}
		
		/**
		 * 按在线和不在线排序
		 * */
		private class enterprisesortComparator implements Comparator<StaffInfoBean> {

			public int compare(StaffInfoBean s1, StaffInfoBean s2) {
				// An online staff member placed before an offline one is reported as greater.
				// Members with the same online state compare as equal.
				int o1 = s1.getOnline() != 0 ? 1 : 0;
				int o2 = s2.getOnline() != 0 ? 1 : 0;
				return o1 - o2;
			}
		}
		
		/**
		 * 姓名排序
		 * */
		private class staffsortComparator implements Comparator<StaffInfoBean> {

			/**
			 * Only the first pinyin letter, upper-cased, is compared; a name that fails becomes
			 * '#', which sorts before 'A' since 35 is less than 65.
			 */
			public int compare(StaffInfoBean c1, StaffInfoBean c2) {
				String firstChar1;
				String firstChar2;
				Im im = new Im();
				try {
					firstChar1 = im.strToPinYin(c1.getName()).substring(0, 1).toUpperCase();
				} catch (Exception e) {
					firstChar1 = "#";
					e.printStackTrace();
				}
				try {
					firstChar2 = im.strToPinYin(c2.getName()).substring(0, 1).toUpperCase();
				} catch (Exception e) {
					firstChar2 = "#";
					e.printStackTrace();
				}
				return firstChar1.charAt(0) - firstChar2.charAt(0);
			}
		}

	}
	
}
