/*
 * Shows an enterprise address book: a list that mixes the sub-departments and staff of the group
 * being browsed, with a horizontal breadcrumb of the groups visited so far. navigateToGroup is the
 * main path: it updates groupStack and calls loadGroupData, which reads the local database, sorts
 * the rows, builds a GroupStaffAdapter and, when paging is on, asks GroupLoader and StaffLoader
 * for server pages through saveCounts. Listeners are registered under the class name in onResume
 * and removed in onPause. Their callbacks, like the pull-to-refresh gestures, mostly post delayed
 * messages to uiHandler or dataHandler, and a message that is removed before it is sent again runs
 * only once. The static instance and resumed fields record whether this screen is in the
 * foreground.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.GroupEditListener;
import cn.beldano.um3.protocol.enterprise.OrgVersion;
import cn.beldano.um3.protocol.enterprise.StaffEditListener;
import cn.beldano.um3.service.StaffCountListener;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.GroupComparator;
import cn.beldano.um3.toolKits.StaffComparator;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.data.backstage.DataBus;
import cn.beldano.umlx.data.backstage.DataBusListener;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.GroupStaffAdapter;
import cn.beldano.version_enterprise.db.bean.OnlineStatus;
import cn.beldano.version_enterprise.db.config.PagingConfig;
import cn.beldano.version_enterprise.db.config.SettingsStore;
import cn.beldano.version_enterprise.db.dao.StaffDao;
import cn.beldano.version_enterprise.loader.GroupLoadListener;
import cn.beldano.version_enterprise.loader.GroupLoader;
import cn.beldano.version_enterprise.loader.StaffLoadListener;
import cn.beldano.version_enterprise.loader.StaffLoader;
import cn.beldano.version_enterprise.protocol.staff.StaffListListener;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import cn.beldano.version_enterprise.toolkit.TabInfoUtil;
import cn.beldano.version_enterprise.toolkit.TabInfoUtil.TabTAG;
import cn.beldano.version_enterprise.view.PopupMenu;
import cn.beldano.version_enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshFooterListener;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshHeaderListener;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class OrgInfo extends BaseActivity implements GroupEditListener, StaffEditListener, StaffCountListener, GroupLoadListener, StaffLoadListener, StaffListListener,PullToRefreshHeaderListener,PullToRefreshFooterListener{
	
	/**
	 * Set true in onResume and false in onPause; showProgress, ensureProgressDialog and
	 * onStaffCountChanged only act while it is true.
	 */
	public static boolean resumed = false;

	/**
	 * Set in onCreate and onResume and cleared in onPause, so other code that reads it gets null
	 * while the screen is paused.
	 */
	public static OrgInfo instance = null;
	
	/**
	 * Read again in every onResume, and used in each database query and server request in this
	 * class.
	 */
	int enterpriseId = 0;
	private int accountType = 0;
	public PullToRefreshView pullRefreshView = null;
	private Dialog progressDialog = null;
	private CenterLockHorizontalScrollview horizontalScrollView = null;
	private TextView partCountView;
	private TextView clickAreaView;
	ViewPager viewPager;
	List<View> pageViews = new ArrayList<View>(2);
	OrgPagerAdapter pagerAdapter;
	private View pageView;
	private LayoutInflater inflater;
	TitleBar titleBar;
	PopupMenu popupMenu;
	private RelativeLayout scrollLayout;
	private ListView listView = null;
	
	// 分页整理
	private int itemCount = 0;
	/**
	 * Counts from the last loadGroupData; onFooterRefresh divides them by 100 to get the page
	 * number to request next.
	 */
	private int groupCount = 0;
	private int staffCount = 0;

	// 滑动位置
	private int scrollPosition = 0;

	/**
	 * The group whose children are listed; null means the root level, which holds groups with an
	 * empty parentNode and staff with no groupNo.
	 */
	volatile GroupInfoBean selectedGroup = null; // 当前位置

	// 刷新动作
	private final int msgRefreshAll = 17;
	/**
	 * Message codes for uiHandler, all different, so that removeMessages and hasMessages can act
	 * on one kind of refresh at a time.
	 */
	private final int msgRefreshGroup = 18;
	private final int msgRefreshStaff = 19;
	private final int msgPullTimeout = 20;
	private final int msgLoadCount = 21;
	private final int msgRefreshSection = 22;
	private final int msgSyncTimeout = 23;
	private final int msgOnlineUpdate = 24;

	private android.support.v4.view.n gestureDetector;

	/**
	 * Bean whose delete request is waiting for a server reply; onStaffEdit and onGroupEdit check
	 * these to tell their own deletes from edits pushed by others.
	 */
	private StaffInfoBean pendingStaff = null;
	private GroupInfoBean pendingGroup = null;
	/**
	 * True while the title bar's add button is shown rotated; dismissPopup rotates it back and
	 * clears the flag.
	 */
	boolean addRotated = false;
	private String className = null;

	// 组目录
	private List<GroupInfoBean> groupStack = new ArrayList<GroupInfoBean>(4);
	/**
	 * Breadcrumb of visited groups, with the top entry as the current group. The first group
	 * entered is stored twice, so a stack one level deep has size 2.
	 */
	private View groupDownLine = null;
	/**
	 * Set true on every navigateToGroup call.
	 */
	public volatile boolean needReload = true;
	boolean initialized = false;
	boolean suppressed = false;
	/**
	 * Handler objects are built when the activity object is built, so each one is bound to the
	 * looper of the thread that creates the activity.
	 */
	Handler uiHandler = new RefreshHandler(this);
	public Handler replyHandler = new ReplyHandler(this);
	AdapterView.OnItemClickListener itemClickListener = new GroupItemClickListener(this);
	PopupWindow.OnDismissListener dismissListener = new PopupDismissListener(this);
	private DataBusListener groupListener = new GroupDataListener(this);
	private DataBusListener staffListener = new StaffDataListener(this);
	private DataBusListener staffEditListener = new StaffEditDataListener(this);
	private DataBusListener deptEditListener = new DeptEditDataListener(this);
	private boolean headerRefreshing = false;
	private boolean footerRefreshing = false;
	/**
	 * Filled from isGroupsFirst; when true, loadGroupData puts groups before staff in the list.
	 */
	private boolean staffFirst = true;
	
	public Handler dataHandler = new DataHandler(this);
	/**
	 * Guards the loops in onOnlineStatusChanged that write online flags into the staffList beans.
	 */
	Object lock = new Object();
	private volatile List<GroupInfoBean> groupList = null;
	private volatile List<StaffInfoBean> staffList = null;
	GroupStaffAdapter adapter = null;
	List<Object> listItems = null;
	/**
	 * Group number of the last unpaged load request; saveCounts uses it to skip a second request
	 * for the same group.
	 */
	private String lastGroupNo = null;
	
	/**
	 * A share intent kept on MyApp is dropped when the user backs out, so it is not handled again
	 * later.
	 */
	@Override
	public void onBackPressed() {
		// 如果当前要退出的页面是从外部分享intent进来的话要一并将该intent清除
		if(MyApp.instance.shareIntent != null){
			MyApp.instance.shareIntent = null;
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		className = this.getClass().getSimpleName();
		enterpriseId = getEnterpriseId();
		accountType = AppContext.getInstance().getAccount().getType();
		
		Log.e("OrgInfo", "onCreate()" + getTaskId() + ":" + toString());
		
		Intent intent = getIntent();
		// A SEND intent is kept in MyApp.instance.shareIntent. If the app is not yet activated,
		// the activation screen is opened and this activity is finished.
		if (intent != null && "android.intent.action.SEND".equals(intent.getAction())) {
			if (!MyApp.activated) {
				startActivity(new Intent(this, ActivateMainActivity.class));
				finish();
			}
			MyApp.instance.shareIntent = intent;
		}
		
		setContentView(R.layout.addressbookvmain);
		initViews();
		setTitleBar(this.titleBar);
		initPullRefresh();
		
		horizontalScrollView.setVp(viewPager);
		gestureDetector = new android.support.v4.view.n(instance, new GestureCallback(this));
		listView.setOnScrollListener(new ScrollListener(this));
	}
	
	/**
	 * Same share-intent handling as onCreate, for when the activity already exists and receives a
	 * new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("OrgInfo", "onNewIntent()" + getTaskId() + ":" + toString());
		// setIntent makes later getIntent calls return the new intent rather than the one that
		// first started the activity.
		setIntent(intent);

		if (intent != null && "android.intent.action.SEND".equals(intent.getAction())) {
			if (!MyApp.activated) {
				startActivity(new Intent(this, ActivateMainActivity.class));
				finish();
			}
			MyApp.instance.shareIntent = intent;
		}
	}
	
	/**
	 * Closes the progress dialog and any running refresh without the updated state, then removes
	 * every listener, so no callback reaches this activity while it is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		dismissProgress();
		stopHeaderRefresh(false);
		stopFooterRefresh(false);
		unregisterListeners();
		OrgInfo.resumed = false;
		OrgInfo.instance = null;
	}

	/**
	 * The enterprise id is read again and the listeners are registered again because onPause
	 * removed them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("OrgInfo", "onResume()" + getTaskId() + ":" + toString());
		OrgInfo.instance = this;
		OrgInfo.resumed = true;
		MyApp.currentActivity = this;
		enterpriseId = getEnterpriseId();
		registerListeners();
		staffFirst = SettingsStore.getInstance().isGroupsFirst(instance);
		
		// An empty breadcrumb means there is no group to return to, so the view falls back to the
		// root.
		if(groupStack.size() == 0){
			selectedGroup = null;
		}
		
		// Both branches reload from the database; when the list comes out empty, a group refresh
		// is posted 500 ms later.
		if (selectedGroup == null) {
			navigateToGroup((GroupInfoBean)null, true);
			if (itemCount == 0) {
				uiHandler.sendEmptyMessageDelayed(msgRefreshGroup, 500);
			}
		} else {
			navigateToGroup(selectedGroup, false);
			if (itemCount == 0) {
				uiHandler.sendEmptyMessageDelayed(msgRefreshGroup, 500);
			}
		}
		
		// Flag set by MoreApp_EnterpriseVersion; it is cleared once the title has been rebuilt.
		if(MoreApp_EnterpriseVersion.shortNameChanged){
			updateTitle();
			MoreApp_EnterpriseVersion.shortNameChanged = false;
		}
	}
	
	/**
	 * The ViewPager holds a single inflated page, and every list and breadcrumb view is looked up
	 * in that page, not in the activity layout.
	 */
	private void initViews() {
		
		titleBar = new TitleBar(this);
		viewPager = (ViewPager)findViewById(R.id.viewpagerLayout);
		if(this.inflater == null){
			this.inflater = LayoutInflater.from(instance);
		}
		pageView = this.inflater.inflate(R.layout.orginfo, null);
		
		pageViews.add(pageView);
		pagerAdapter = new OrgPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
		
		partCountView = (TextView) pageView.findViewById(R.id.partcount);
		clickAreaView = (TextView) pageView.findViewById(R.id.clickArea);
		updateTitle();
		
		groupDownLine = pageView.findViewById(R.id.groupDownLine);
		listView = (ListView) pageView.findViewById(R.id.enterpriselist);
		scrollLayout = (RelativeLayout)pageView.findViewById(R.id.hScrollviewLayout);
		horizontalScrollView = (CenterLockHorizontalScrollview)pageView.findViewById(R.id.myhorizonstalscrollview);
		horizontalScrollView.setOnTouchListener(new TouchListener(this));
		clickAreaView.setOnClickListener(new ClickListener(this));
	}
	
	/**
	 * 返回到上一个组
	 * 
	 */
	final void selectPreviousGroup() {
		// Steps back only when the stack has more than two entries, for example [A, A, B] goes to
		// A. Sizes 1 and 2, such as [A, A], return to the root and clear the stack.
		if (groupStack != null) {
			final int size = groupStack.size();
			if (size > 2) {
				navigateToGroup(groupStack.get(size - 2), false);
			} else {
				GroupInfoBean firstGroupInfo = null;
				navigateToGroup(firstGroupInfo, true);
			}
		}
	}
	
	// 更新标题文字
	final void updateTitle() {
		// Falls back to the address-book tab name when the enterprise name is empty.
		String entName = getEnterpriseName();
		// 标题文字
		titleBar.setTitle(DateRangeUtils.isEmpty(entName) ? TabInfoUtil.getTabNameByTag(TabTAG.addressbook):entName);
	}
	
	/**
	 * The add button is shown, and its click listener set, only when MyApp.instance.canEdit is
	 * true.
	 */
	private void setTitleBar(TitleBar titleBar) {
		this.titleBar = titleBar;
		this.titleBar.setBackVisible(true);
		if (MyApp.instance.canEdit) {
			this.titleBar.setRightImage(R.drawable.title_add);
			this.titleBar.rightButton.setOnClickListener(new AddClickListener(this));
		}
	}

	/**
	 * If the add button was rotated when the menu opened, createRotation(true) turns it from -45
	 * degrees back to 0.
	 */
	final void dismissPopup() {
		popupMenu.dismiss();
		if (addRotated) {
			titleBar.rightButton.startAnimation(createRotation(addRotated));
			addRotated = false;
		}
	}
	
	/**
	 * Rotates about the view's center in 100 ms. toPlus=true goes from -45 to 0 degrees, false
	 * goes from 0 to -45, and setFillAfter keeps the final angle after the animation ends.
	 */
	private static Animation createRotation(boolean toPlus) {
		RotateAnimation rotation;
		rotation = new RotateAnimation(toPlus ? -45 : 0, toPlus ? 0 : -45,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotation.setStartOffset(0);
		rotation.setDuration(100);
		rotation.setInterpolator(new DecelerateInterpolator());
		rotation.setFillAfter(true);
		return rotation;
	}
	
	/**
	 * Shows or hides the breadcrumb area and the count label together. Root navigation passes GONE
	 * and group navigation passes VISIBLE.
	 */
	public void setContentVisible(int status){
		scrollLayout.setVisibility(status);
		horizontalScrollView.setVisibility(status);
		groupDownLine.setVisibility(status);
		partCountView.setVisibility(status);
	}
	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// With paging on, the first page is requested again; without it, the stored org version is
		// reset to 0.0 so that loadData reloads everything.
		headerRefreshing = true;
		if(PagingConfig.enabled){
			saveCounts(0, 0, false);
		}else{
			OrgVersion.setVersion(0.0);
			loadData(true);
		}
		// If nothing has stopped the pull-down after 15 seconds, msgPullTimeout is sent.
		uiHandler.sendEmptyMessageDelayed(msgPullTimeout, 15 * 1000);
	}
	
	/**
	 * 上拉
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Only acts with paging on. The page index is the number of rows already loaded divided by
		// 100; for example, 250 groups gives page 2. The scroll position is saved first so the
		// list can return to it after reloading.
		if(PagingConfig.enabled){
			footerRefreshing = true;
			saveScrollPosition();
			int groupPageCount = groupCount / 100;
			int staffPageCount = staffCount / 100;
			// A 25-minute timeout is posted for the page sync.
			uiHandler.sendEmptyMessageDelayed(msgSyncTimeout, 25 * 60 * 1000);
			saveCounts((groupPageCount==0?0:groupPageCount), (staffPageCount==0?0:staffPageCount), true);
		}
	}
	
	/**
	 * Remembers the last visible row so that restoreScrollPosition can jump back to it after the
	 * adapter is replaced.
	 */
	private void saveScrollPosition(){
		if(listView != null){
			scrollPosition = listView.getLastVisiblePosition();
		}
	}
	
	/**
	 * Resets the saved scroll to 0 only when the group changes. Staying in group 5 keeps it; going
	 * from group 5 to 6, or between the root and a group, clears it. Root to root keeps it.
	 */
	private void updateScrollPosition(GroupInfoBean group){
		if(this.selectedGroup == null){
			if(group != null){
				scrollPosition = 0;
			}
		}else {
			if (group == null) {
				scrollPosition = 0;
			} else {
				if (!this.selectedGroup.getNo().equals(group.getNo())) {
					scrollPosition = 0;
				}
			}
		}		
	}
	
	/**
	 * A value of 0 leaves the list at its natural top after a new adapter is set.
	 */
	private void restoreScrollPosition(){
		if(listView != null){
			if(scrollPosition>0){
				listView.setSelection(scrollPosition);
			}
		}
	}
	
	// 刷新相关的界面
	private void initPullRefresh() {
		
		// The pull-up action is enabled only when PagingConfig.enabled is true.
		pullRefreshView = (PullToRefreshView) pageView.findViewById(R.id.addressbook_pull_refresh_view);
		
		// 下拉刷新
		pullRefreshView.setOnHeaderRefreshListener(this);
		// 上拉加载更多
		pullRefreshView.setOnFooterRefreshListener(this);
		// 初始化
		pullRefreshView.setEnablePullLoadMoreDataStatus(PagingConfig.enabled);
	}
	
	/**
	 * With paging, a refresh resets the first-page request and sends the sync protocol request;
	 * without paging, LoadRunnable runs through TaskRunner. A load that is not a refresh also
	 * shows a progress dialog and posts msgRefreshAll after 6 seconds.
	 */
	private void loadData(final boolean fromRefresh) {
		if(PagingConfig.enabled){
			if (fromRefresh) {
				saveCounts(0, 0, false);
				try {
					MyApp.instance.protocols.syncProtocol.sendRequest();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			TaskRunner.execute(new LoadRunnable(this, fromRefresh));
		}
		
		if(!fromRefresh){
			showProgress("正在加载内容...");
			uiHandler.sendEmptyMessageDelayed(msgRefreshAll, 6000);
		}
	}

	/**
	 * Safe to call when no dialog has been created.
	 */
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * 停止下拉刷新与更新界面
	 */
	private void stopHeaderRefresh(boolean updated) {
		// The flag is cleared before the view is told, so a second call, such as the one from
		// onPause, does nothing. updated chooses the view's updated or plain completion call.
		if (headerRefreshing && pullRefreshView != null) {
			headerRefreshing = false;
			if (updated) {
				pullRefreshView.completeHeaderRefreshUpdated();
			} else {
				pullRefreshView.completeHeaderRefresh();
			}
		}
	}

	/**
	 * 停止上拉更多操作并更新界面
	 */
	final void stopFooterRefresh(boolean updated) {
		// Same pattern as stopHeaderRefresh for the pull-up footer.
		if (footerRefreshing && pullRefreshView != null) {
			footerRefreshing = false;
			if (updated) {
				pullRefreshView.completeFooterRefreshUpdated();
			} else {
				pullRefreshView.completeFooterRefresh();
			}
		}
	}

	/**
	 * 进度栏消息提示
	 */
	private void showProgress(String msg) {
		// The dialog is created lazily. It is not shown while the activity is paused, and the tip
		// text is only replaced when msg is non-empty.
		ensureProgressDialog();
		if (progressDialog != null) {
			if (!progressDialog.isShowing()) {
				if (OrgInfo.resumed) {
					progressDialog.show();
					TextView progressTip = (TextView) progressDialog
							.findViewById(R.id.progressTip);
					if (progressTip != null) {
						if (DateRangeUtils.isNotEmpty(msg)) {
							progressTip.setText(msg);
						}
					}
				}
			}
		}
	}

	/**
	 * 创建Dialog
	 */
	private void ensureProgressDialog() {
		// A dialog is only built when an instance exists and the screen is resumed; otherwise
		// progressDialog stays null and showProgress does nothing.
		if (progressDialog == null) {
			if (instance != null && OrgInfo.resumed) {
				progressDialog = new Dialog(instance, R.style.Dialog_Fullscreen);
				progressDialog.setContentView(R.layout.fullscreenprogressbar);
			}
		}
	}

	// 注册接口
	private void registerListeners() {
		// Every listener map is keyed by the simple class name, so registering again replaces the
		// earlier entry rather than adding a second one.
		MyApp.instance.protocols.staffProtocol.listeners.put(className, this);
		MyApp.instance.protocols.groupProtocol.listeners.put(className, this);
		MyApp.instance.protocols.onlineStatusProtocol.listeners.put(className, this);
		MyApp.instance.staffCountNotifier.listeners.put(className, this);
		if(UMService.instance!=null){
			UMService.instance.registerDataListener(DataBus.Type.AddressGetStaff, staffListener);
			UMService.instance.registerDataListener(DataBus.Type.AddressGetGroup,groupListener);
			UMService.instance.registerDataListener(DataBus.Type.ReceiveEditStaff, staffEditListener);
			UMService.instance.registerDataListener(DataBus.Type.ReceiveEditDepartment, deptEditListener);
		}
		
		StaffLoader.listeners.put(className, this);
		GroupLoader.listeners.put(className, this);
	}

	// 清除接口
	private void unregisterListeners() {
		// The four data-bus types are unregistered by type alone, and the block is wrapped so that
		// a failure while removing does not break onPause.
		try {
			MyApp.instance.protocols.staffProtocol.listeners.remove(className);
			MyApp.instance.protocols.groupProtocol.listeners.remove(className);
			MyApp.instance.protocols.onlineStatusProtocol.listeners.remove(className);
			MyApp.instance.staffCountNotifier.listeners.remove(className);
			if(UMService.instance!=null){
				UMService.instance.unregisterDataListener(DataBus.Type.AddressGetStaff);
				UMService.instance.unregisterDataListener(DataBus.Type.AddressGetGroup);
				UMService.instance.unregisterDataListener(DataBus.Type.ReceiveEditStaff);
				UMService.instance.unregisterDataListener(DataBus.Type.ReceiveEditDepartment);
			}
			StaffLoader.listeners.remove(className);
			GroupLoader.listeners.remove(className);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value can go inside a quoted SQL literal; for example
		// a'b becomes a''b. Null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	// 当组删除
	@Override
	public void onGroupEdit(int method, int enterpriseID, int groupNo, int staffNo) {
		// A pending delete removes the local group row. Message 1 on dataHandler is removed and
		// posted again 500 ms later, so quick repeated calls lead to one run. Any other group edit
		// triggers a delayed group refresh.
		if(pendingGroup != null){
			MyApp.db.deleteByWhere(GroupInfoBean.class, "enterpriseId==" + enterpriseId + " and no=='"+ escapeSql(pendingGroup.getNo()) + "'");
			pendingGroup = null;
			dataHandler.obtainMessage(0, "删除部门成功！").sendToTarget();
			dataHandler.removeMessages(1);
			dataHandler.sendEmptyMessageDelayed(1, 500);
		}else{
			uiHandler.removeMessages(msgRefreshGroup);
			uiHandler.sendEmptyMessageDelayed(msgRefreshGroup, 500);
		}
	}
	
	// 当人删除
	@Override
	public void onStaffEdit(int mode, int reply, int method, int enterpriseId, int umid) {
		// Only reply 0 is handled. A non-zero umid marks the pending staff as deleted (deleteTag
		// 1) in the database. Without a pending staff it refreshes the group list, and a zero umid
		// reports that the delete failed.
		if (reply == 0) {
			if (umid != 0) {
				if (pendingStaff != null) {
					pendingStaff.setDeleteTag(1);
					MyApp.db.update(pendingStaff, "enterpriseId=="
							+ this.enterpriseId + " and umid=" + umid);
					dataHandler.obtainMessage(0, "删除人员成功！").sendToTarget();
					dataHandler.sendEmptyMessage(1);
					pendingStaff = null;
				} else {
					uiHandler.removeMessages(msgRefreshGroup);
					uiHandler.sendEmptyMessage(msgRefreshGroup);
				}
			} else {
				if (pendingStaff != null) {
					dataHandler.obtainMessage(0, "删除人员失败！").sendToTarget();
					pendingStaff = null;
				}
			}
		}
	}
	
	/**
	 * 请求删除人员
	 */
	public void setPendingStaff(StaffInfoBean staff) {
		// Keeps the bean before the request is sent, so that onStaffEdit can find it when the
		// reply arrives.
		if (staff != null) {
			pendingStaff = staff;
			MyApp.instance.protocols.staffProtocol.deleteStaff(staff);
		}
	}

	/**
	 * 请求删除部门
	 */
	public void setPendingGroup(GroupInfoBean group) {
		// Removes message 1 from InputActivity's handler if that screen exists, before the group
		// delete request is sent.
		if (InputActivity.instance != null) {
			InputActivity.instance.handler.removeMessages(1);
		}
		if (group != null) {
			pendingGroup = group;
			MyApp.instance.protocols.groupProtocol.deleteGroup(accountType, group);
		}
	}
	
	// 设置当前的组导航位置
	public void navigateToGroup(GroupInfoBean currentGroup, boolean cleanPageStack) {
		// Every caller goes through here. The scroll reset is checked before selectedGroup is
		// replaced, because updateScrollPosition compares the old group with the new one.
		updateScrollPosition(currentGroup);
		selectedGroup = currentGroup;
		// 重新加载定位
		needReload = true;
		
		// cleanPageStack is used for the root: the stack is emptied, the breadcrumb is hidden, and
		// loadGroupData runs the root queries.
		if (cleanPageStack) {
			groupStack.clear();
			setContentVisible(View.GONE);
			loadGroupData(currentGroup, cleanPageStack);
		} else {
			if (groupStack.size() == 0) {
				groupStack.add(currentGroup);
				// Stored twice so the stack reads [A, A]; selectPreviousGroup then sees size 2 and
				// goes back to the root.
				groupStack.add(currentGroup);;
			} else {
				final int size = groupStack.size();
				String nextNo = currentGroup.getNo();
				boolean removeItems = false;
				int last = 0;
				// 判断是否是要删除
				for (int i = 0; i < size; i++) {
					// Finds the last stack entry with the same group number, so a group that is
					// already in the breadcrumb is treated as a jump back to it.
					if (nextNo.equals(groupStack.get(i).getNo())) {
						removeItems = true;
						last = i;
					}
				}
				// 移除之前的历史记录
				if (removeItems) {
					// index stays at last+1, so each pass removes the element that has moved into
					// that slot. For example, [A, A, B, C] with target B ends as [A, A, B].
					int index = last + 1;
					while (index < groupStack.size()) {
						groupStack.remove(index);
						index = index - 1;
						index++;
					}
				} else {
					groupStack.add(currentGroup);
				}
			}
			// 加载组信息
			setContentVisible(View.VISIBLE);
			loadGroupData(currentGroup, cleanPageStack);
			refreshGroupScroll();
		}
	}
		
	// 获取组与人员信息
	private void loadGroupData(GroupInfoBean group, boolean notSelectGroup) {
		
		// Root level: groups with an empty parentNode and staff with no group number, limited to
		// deleteTag=0 and version=0, then sorted by the comparators.
		if (notSelectGroup || group == null) {
			groupList = MyApp.db.findAllByWhere(GroupInfoBean.class, new StringBuffer("enterpriseId=").append(enterpriseId).append(" and parentNode=''").toString());
			staffList = MyApp.db.findAllByWhere(StaffInfoBean.class, new StringBuffer("(groupNo is null or groupNo='') and enterpriseId=").append(enterpriseId).append(" and deleteTag=0 and version=0").toString());
			Collections.sort(groupList, new GroupComparator());
			Collections.sort(staffList, new StaffComparator());
			groupCount = groupList == null ? 0 : groupList.size();
			staffCount = staffList == null ? 0 : staffList.size();
			itemCount = groupCount + staffCount;
			listItems = new ArrayList<Object>(itemCount+1);
			// staffFirst comes from isGroupsFirst; true puts groups first and false puts staff
			// first.
			if(staffFirst){
				listItems.addAll(groupList);
				listItems.addAll(staffList);
			}else{
				listItems.addAll(staffList);
				listItems.addAll(groupList);
			}
			// At the root, a first-page server request is made only when nothing is stored locally
			// yet.
			if (PagingConfig.enabled && (listItems == null || listItems.size() == 0)) {
				saveCounts(0, 0, false);
			}
			
		} else {
			// Child level: groups whose parentNode is this group's number (quotes escaped) and
			// staff from StaffDao.findByGroup.
			groupList = MyApp.db.findAllByWhere(GroupInfoBean.class,new StringBuffer("enterpriseId=").append(enterpriseId).append(" and parentNode='").append(escapeSql(group.getNo())).append("'").toString());
			staffList = StaffDao.findByGroup(group.getNo(), enterpriseId);
			Collections.sort(groupList, new GroupComparator());
			Collections.sort(staffList, new StaffComparator());
			groupCount = groupList == null ? 0 : groupList.size();
			staffCount = staffList == null ? 0 : staffList.size();
			itemCount = groupCount + staffCount;
			listItems = new ArrayList<Object>(itemCount+1);
			if(staffFirst){
				listItems.addAll(groupList);
				listItems.addAll(staffList);
			}else{
				listItems.addAll(staffList);
				listItems.addAll(groupList);
			}
			// Only the child branch refreshes the count label; at the root the label is hidden.
			updateCount(staffCount, groupCount);
			if (PagingConfig.enabled) {
				saveCounts(0, 0, false);
			}
		}
		
		// A new adapter is built on each load rather than updating the old one, so the scroll
		// position is restored afterwards.
		adapter = new GroupStaffAdapter(listItems, context, instance);
		listView.setAdapter(adapter);
		restoreScrollPosition();
		
		// When staff are listed, msgLoadCount is posted and their status is requested from
		// staffStatusProtocol.
		if(staffCount > 0){
			uiHandler.sendEmptyMessage(msgLoadCount);
			// 拉取状态
			MyApp.instance.protocols.staffStatusProtocol.request(accountType, enterpriseId, staffList);
		}
	}
	
	/**
	 * Rebuilds the breadcrumb from the current stack through RefreshCallback.
	 */
	private void refreshGroupScroll() {
		horizontalScrollView.refresh(context, new RefreshCallback(this, groupStack));
	}
	
	/**
	 * Does nothing unless paging is on. sync=true always requests the given page indexes for the
	 * current group, with an empty string for the root.
	 */
	private void saveCounts(int groupC, int staffC, boolean sync){
		if (PagingConfig.enabled) {
			if(sync){
				String groupNo = "";
				if(this.selectedGroup != null){
					groupNo = this.selectedGroup.getNo();
				}
				GroupLoader.getInstance().load(groupNo, groupC);
				StaffLoader.getInstance().load(groupNo, staffC);
			}else{
				// In the non-sync path, "blank" marks the root and becomes an empty group number
				// before the repeat check.
				String groupNo = "blank";
				if (this.selectedGroup != null) {
					groupNo = this.selectedGroup.getNo();
				}
				if(groupNo.equals("blank")){
					groupNo = "";
				}
				
				// 同一组不重复请求
				if (lastGroupNo == null) {
					lastGroupNo = groupNo;
				} else {
					// A request repeated for the same group number returns early. Going from the
					// root ("") to group 7 loads, and asking for 7 again does not.
					if (!groupNo.equals(lastGroupNo)) {
						lastGroupNo = groupNo;
					} else {
						return;
					}
				}
				
				GroupLoader.getInstance().load(groupNo, groupC);
				StaffLoader.getInstance().load(groupNo, staffC);
			}
		}
	}
	
	// 触摸消息
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.a(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * With paging on and a group selected, the label shows the group's stored member count;
	 * otherwise it shows the number of staff loaded. Either way it is followed by two spaces.
	 */
	private void updateCount(int staffCount, int groupCount) {
		if (PagingConfig.enabled && (selectedGroup != null)) {
			int count = selectedGroup.getMemberCount();
			partCountView.setVisibility(View.VISIBLE);
			partCountView.setText(count + "  ");
		} else {
			partCountView.setVisibility(View.VISIBLE);
			partCountView.setText(staffCount + "  ");
		}
	}

	// 添加新人
	final void addStaff() {
		// The current group is the top of the stack, passed under several extra keys. At the root
		// the stack is empty and no group extras are sent.
		Intent intent = new Intent(context, NewAddStaffActivity.class);
		if (groupStack.size() > 0) {
			GroupInfoBean curGroupbean = groupStack.get(groupStack.size() - 1);
			intent.putExtra("group", curGroupbean);
			intent.putExtra("groupbean", curGroupbean);
			intent.putExtra("gNo", curGroupbean.getNo());
			intent.putExtra("mode", true);
		}
		startActivity(intent);
	}

	/**
	 * Opens the group picker in add-group mode with the current group, or with null at the root.
	 */
	final void openGroupSelect() {
		GroupInfoBean currentGroup = null;
		if (groupStack.size() > 0) {
			currentGroup = groupStack.get(groupStack.size() - 1);
		}
		Intent intent = new Intent();
		intent.setClass(instance, EnterpriseGroupSelect.class);
		intent.putExtra("EnterpriseGroupSelect", currentGroup);
		intent.putExtra("EnterpriseGroupSelect_isAddGroup", true);
		startActivity(intent);
	}

	// 更新数据
	@Override
	public void onStaffCountChanged(int counts) {
		// Only reacts while the screen is resumed, the list is scrolled to its first row, and
		// StaffDao reports a different count for the current group.
		if (OrgInfo.resumed
				&& listView != null
				&& listView.getFirstVisiblePosition() == 0
				&& StaffDao.isCountChanged(counts, (selectedGroup == null ? ""
						: selectedGroup.getNo()), enterpriseId)) {
			if (uiHandler != null) {
				// Any pending online update is removed before a new one is posted, so a burst of
				// count changes causes one update one second after the last change.
				if (uiHandler.hasMessages(msgOnlineUpdate)) {
					uiHandler.removeMessages(msgOnlineUpdate);
				} 
				uiHandler.sendEmptyMessageDelayed(msgOnlineUpdate,1000);
			}
		} 
	}
	
	@Override
	public void onStaffLoaded(boolean added, String toGroup) {
		
		// Removes any pending message 1 and posts it again only when rows were added.
		dataHandler.removeMessages(1);
		if (added) {
			if (selectedGroup != null && DateRangeUtils.isNotEmpty(toGroup)) {
				String currentGroup = selectedGroup.getNo();
				if (toGroup.equals(currentGroup)) {
					// If staff were added to the group on screen, selectedGroup is read again from
					// the database so that its member count is current.
					selectedGroup = StaffDao.findGroup(currentGroup, enterpriseId);
				}
			}
			dataHandler.sendEmptyMessage(1);
		}
		
		// Refresh messages are spaced at 100, 200 and 300 ms so they run in a fixed order.
		uiHandler.sendEmptyMessageDelayed(msgRefreshAll, 100);
		uiHandler.sendEmptyMessageDelayed(msgRefreshStaff, 200);
		uiHandler.sendEmptyMessageDelayed(msgRefreshSection, 300);
	}

	@Override
	public void onGroupsLoaded(boolean added) {
		
		// Same message sequence as onStaffLoaded, without reloading selectedGroup.
		dataHandler.removeMessages(1);
		if (added) {
			dataHandler.sendEmptyMessage(1);
		} 
		
		uiHandler.sendEmptyMessageDelayed(msgRefreshAll, 100);
		uiHandler.sendEmptyMessageDelayed(msgRefreshStaff, 200);
		uiHandler.sendEmptyMessageDelayed(msgRefreshSection, 300);
	}
	
	/**
	 * Asks for the online status of the staff on screen; an empty or null list sends nothing.
	 */
	final void pushStaffList(){
		if(staffList != null && staffList.size() >0){
			MyApp.instance.protocols.onlineStatusProtocol.query(staffList);
		}
	}
	
	@Override
	public void onOnlineStatusChanged(int change, HashMap<Integer, OnlineStatus> onlineList) {
		// 0 means the map covers everyone, so each listed staff is looked up by umid; 1 means only
		// the changed umids are in the map. Other values are ignored.
		switch(change){
			// 全体改变
			case 0:{
				synchronized (lock) {
					OnlineStatus staffStatus = null;
					// Staff with no entry in the map keep their current online flags.
					for (StaffInfoBean staff : staffList) {
						staffStatus = onlineList.get(staff.getUmid());
						if(staffStatus!=null){
							staff.setOnline(staffStatus.getStatus());
							staff.setPcOnline(staffStatus.isPcOnline());
							staff.setPhoneOnline(staffStatus.isPhoneOnline());
						}
					}
					uiHandler.sendEmptyMessage(msgOnlineUpdate);
				}
				break;
			}
			// 部分改变
			case 1: {
				synchronized (lock) {
					OnlineStatus staffStatus = null;
					// Each changed umid is matched by a linear search of staffList, which takes
					// changed count times list size steps.
					for (Integer umid : onlineList.keySet()) 
					{
						// 找到对应的人
						StaffInfoBean staff = null;
						for (StaffInfoBean member : staffList) {
							if(member.getUmid() == umid){
								staff = member;
								break;
							}
						}
						// 更新在线状态
						if(staff != null){
							staffStatus = onlineList.get(umid);
							if(staffStatus!=null){
								staff.setOnline(staffStatus.getStatus());
								staff.setPcOnline(staffStatus.isPcOnline());
								staff.setPhoneOnline(staffStatus.isPhoneOnline());
							}
						}
					}
					uiHandler.sendEmptyMessage(msgOnlineUpdate);
				}
				break;
			}
		}
	}
}
