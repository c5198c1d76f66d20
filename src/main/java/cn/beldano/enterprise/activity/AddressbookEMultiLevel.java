/*
 * Shows the enterprise address book inside a pager host, AddressbookVPMain. Departments and
 * members come from the local database one level at a time, with a breadcrumb path of opened
 * departments kept in groupStack. The page also has a "my devices" expandable list, popup menus
 * for admins and for other users, and pull-to-refresh at root level. onResume registers this page
 * on the protocol event maps and the data bus, and onPause removes it again. Responses arrive
 * through the listener methods, which post delayed messages to uiHandler or delayHandler. Before
 * posting, each removes any message of the same code still waiting, so a burst of responses ends
 * in a single refresh.
 */
package cn.beldano.enterprise.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditGroup;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.protocol.enterprise.Protocol_GetOrgUpdate;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.GroupComparator;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StaffComparator;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.um3.ui.view.MenuDialog;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.data.backstage.ChangeNotifier;
import cn.beldano.umlx.data.backstage.DataBus;
import cn.beldano.umlx.data.backstage.DataBusListener;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.db.bean.DeviceBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.searchcard.Protocol_QueryStaff;
import cn.beldano.enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class AddressbookEMultiLevel extends BaseActivity implements
		Protocol_EditGroup.ModifyGroupListener,
		Protocol_EditStaff.ModifyStaffListener,
		Protocol_QueryStaff.QueryStaffListener,OnHeaderRefreshListener{

	/**
	 * Set in onCreate and in every onResume, and set back to null in onPause.
	 */
	public static AddressbookEMultiLevel instance = null;
	public static boolean staffDataLoaded = false;

	// 日志标记
	private final String logTag = "addressbookmultiLevel";

	/**
	 * Codes posted to delayHandler. dialogTimeoutMsg goes 15 s after the progress dialog shows.
	 * reloadMsg goes 500 ms after a resume with an empty root, or after some edit responses.
	 */
	final int dialogTimeoutMsg = 17;
	final int reloadMsg = 18;
	// 刷新地址薄刷新msg
	public final int refreshMsg = 1;

	public static String currentGroupNo = null;
	public static String currentStaffNo = null;
	private int enterpriseId;

	/**
	 * Set when a successful staff edit arrives with no selectedStaff. Cleared by
	 * onStaffResponseExecute.
	 */
	public boolean pendingStaffDelete = false;

	ListView enterpriseList = null;
	TitlePanel titleBar = null;
	PopupMenu popupMenu = null;
	private MenuDialog menuPopup = null;

	PullToRefreshView pullRefreshView = null;

	private Object lock = new Object();
	private Dialog progressDialog = null;

	/**
	 * True from onResume to onPause. While it is false, no progress dialog is created or shown.
	 */
	public boolean isActivityLive = false;

	/** The pager that hosts this page; AddressbookVPMain sets it. */
	public AddressbookVPMain parentActivity = null;

	CenterLockHorizontalScrollview horizontalScrollView = null;

	// 待删除的成员对象
	private StaffInfoBean selectedStaff = null;
	// 待删除的部门对象
	private GroupInfoBean selectedGroup = null;
	Object syncLock = new Object();

	private String className = null;
	/**
	 * Breadcrumb path. showGroup clears it at root, appends a newly opened department, and cuts it
	 * back when a department already on the path is opened again.
	 */
	List<GroupInfoBean> groupStack = new ArrayList<GroupInfoBean>(8);
	private ExpandableListView expandableList = null;
	TextView headerText = null;
	/**
	 * When true, bindDeviceAdapter expands the device group. onDestroy resets it.
	 */
	boolean expandOnLoad = false;

	View upDivider = null;
	private RelativeLayout titleLayout = null;
	private TextView companyTitleView = null;
	TextView companyArrowView = null;

	boolean firstLoad = true;
	/**
	 * Number of rows in the last root load. It stays 0 until the root loads with at least one row,
	 * and while it is 0 each resume schedules a reload.
	 */
	private int rootItemCount = 0;
	GroupInfoBean currentGroup = null;

	private Handler delayHandler = new DelayHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.addressbook_multileveldetail);
		className = getClass().getSimpleName();
		initRefreshView();
		initTitleViews();

		// createdInstance is dereferenced without a check, so the pager host must exist before
		// this page is created.
		if (AddressbookVPMain.createdInstance.viewPager == null) {
			AddressbookVPMain.createdInstance.initViewPager();
		}
		horizontalScrollView.setVp(AddressbookVPMain.createdInstance.viewPager);
	}

	/** 地址薄分组数据回调 */
	private DataBusListener addressGroupListener = new GroupDataListener(this);

	/** 地址薄人员数据回调 */
	private DataBusListener staffListener = new StaffDataListener(this);

	private DataBusListener editStaffListener = new EditStaffDataListener(this);

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		isActivityLive = true;
		// Read before showGroup, because the database queries in loadGroupData filter on
		// enterpriseId.
		enterpriseId = MyApp.myApp.company.getOrgId();
		registerDataBus();
		// 显示提示信息
		showTips();
		// An empty path means no department is open, so the stale currentGroup is dropped and the
		// root is shown.
		if (groupStack.size() == 0)
			currentGroup = null;
		if (currentGroup == null) {
			showGroup(null, true);
		} else {
			showGroup(currentGroup, false);
		}

		// Covers both a root that loaded no rows and a page that has only shown departments so
		// far.
		if (rootItemCount == 0) {
			delayHandler.sendEmptyMessageDelayed(reloadMsg, 500);
			showProgress();
		}

		// showDevices takes the devices grouped in lists; the service keeps one flat list.
		showDevices(new ArrayList<List<DeviceBean>>(Collections.singletonList(UMService.deviceList)));
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityLive = false;
		instance = null;
		dismissProgress();
		unregisterDataBus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		expandOnLoad = false;
	}

	/**
	 * Makes sure the first device list starts with an entry whose platform is -2. For example, [A,
	 * B] with neither at -2 becomes [new -2 entry, A, B]. Only the first list is checked; when an
	 * entry is prepended, the passed list is cleared in place, so any lists after the first are
	 * dropped. With no devices, it builds a -2 entry plus a -1 entry for this device, filled with
	 * the org id, the own UMId and the service's device UUID.
	 */
	public void showDevices(List<List<DeviceBean>> devices) {
		if (devices != null && devices.size() > 0 && devices.get(0).size() > 0) {
			boolean hasFeiQ = false;
			for (DeviceBean bean : devices.get(0)) {
				if (bean.getPlatform() == -2) {
					hasFeiQ = true;
					break;
				}
			}
			if (!hasFeiQ) {
				List<DeviceBean> myDevices = new ArrayList<DeviceBean>(8);
				DeviceBean fBean = new DeviceBean();
				fBean.setName("");
				fBean.setPlatform(-2);
				myDevices.add(fBean);
				myDevices.addAll(devices.get(0));
				devices.clear();
				devices.add(0, myDevices);
			}
			bindDeviceAdapter(devices);
			return;
		}
		List<List<DeviceBean>> deviceList = new ArrayList<List<DeviceBean>>(2);
		List<DeviceBean> myDevices = new ArrayList<DeviceBean>(2);
		DeviceBean fBean = new DeviceBean();
		fBean.setName("");
		fBean.setPlatform(-2);
		myDevices.add(fBean);
		DeviceBean bean = new DeviceBean();
		bean.setOrgid(MyApp.myApp.company.getOrgId());
		bean.setUmid(DataManager.getInstance().mySelf().UMId());
		bean.setUuid(UMService.mySelfDeviceUUID);
		bean.setName("");
		bean.setPlatform(-1);
		myDevices.add(bean);
		deviceList.add(0, myDevices);
		bindDeviceAdapter(deviceList);
	}

	/**
	 * Binds a single header, "我的设备", over the given child lists. The collapse and expand listeners
	 * are set again on every bind.
	 */
	private void bindDeviceAdapter(List<List<DeviceBean>> list) {
		if (expandableList == null)
			expandableList = (ExpandableListView) findViewById(R.id.E_expandlistview);
		List<String> gList = new ArrayList<String>();
		gList.add("我的设备");
		expandableList.setVisibility(View.VISIBLE);
		expandableList.setGroupIndicator(null);
		expandableList.setAdapter(new DeviceListAdapter(this, gList,
				list));
		// Only group 0 exists, so this index always names the device group.
		if (expandOnLoad)
			expandableList.expandGroup(0);
		expandableList.setOnGroupCollapseListener(new DeviceGroupCollapseListener(this));
		expandableList.setOnGroupExpandListener(new DeviceGroupExpandListener(this));
	}

	private void initTitleViews() {
		upDivider = findViewById(R.id.upDivideLine);
		companyTitleView = (TextView) findViewById(R.id.companyTitle);
		companyArrowView = (TextView) findViewById(R.id.companyArrow);
		titleLayout = (RelativeLayout) findViewById(R.id.companyTitleLayout);
		enterpriseList = (ListView) findViewById(R.id.enterpriselist);
		horizontalScrollView = (CenterLockHorizontalScrollview) findViewById(R.id.myhorizonstalscrollview);
		// If there is no company, the title keeps the visibility the layout gives it.
		if (MyApp.myApp.company != null) {
			if (StringToolKit.notBlank(MyApp.myApp.company.getShortname())) {
				companyTitleView.setVisibility(View.VISIBLE);
				companyTitleView.setText(MyApp.myApp.company.getShortname());
			} else
				companyTitleView.setVisibility(View.GONE);
		}
		horizontalScrollView.setOnTouchListener(new ScrollTouchListener(this));
		titleLayout.setOnClickListener(new CompanyTitleClickListener(this));
	}

	private boolean isViewVisible(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/**
	 * The host passes in its title bar; the right button is replaced with the "more" button, which
	 * opens this page's menu.
	 */
	public void bindTitleBar(TitlePanel titleBar) {
		this.titleBar = titleBar;
		this.titleBar.doLeft(false);
		this.titleBar.right.setBackgroundResource(R.drawable.x_bg_btn_more);
		this.titleBar.right.setOnClickListener(new TitleMoreClickListener(this));
	}

	/**
	 * Builds a new PopupMenu on every call. Admins get four entries (add department, add member,
	 * add from contacts, card scan), and other users get two (change password, query
	 * organisation).
	 */
	public void showPopupMenu(boolean isAdmin) {
		List<PopupMenu.MenuBean> menuItems = null;
		if (isAdmin) {
			menuItems = new ArrayList<PopupMenu.MenuBean>();
			PopupMenu.MenuBean item1 = new PopupMenu.MenuBean(R.drawable.icon_addgroup, "添加部门");
			PopupMenu.MenuBean item2 = new PopupMenu.MenuBean(R.drawable.pop_add_contact, "添加成员");
			PopupMenu.MenuBean item3 = new PopupMenu.MenuBean(R.drawable.pop_add_addressbook_contact,
					"通讯录添加");
			PopupMenu.MenuBean item4 = new PopupMenu.MenuBean(R.drawable.cardscan, "名片扫描");
			menuItems.add(item1);
			menuItems.add(item2);
			menuItems.add(item3);
			menuItems.add(item4);

			popupMenu = new PopupMenu(context,
					menuItems);
			AdminMenuListener listener = new AdminMenuListener(this);
			popupMenu.setOnItemClickListener(listener);
		} else {
			menuItems = new ArrayList<PopupMenu.MenuBean>();
			PopupMenu.MenuBean item1 = new PopupMenu.MenuBean(R.drawable.pop_conf_password, "修改密码");
			PopupMenu.MenuBean item2 = new PopupMenu.MenuBean(R.drawable.pop_conf_e, "查询组织");
			menuItems.add(item1);
			menuItems.add(item2);

			UserMenuListener listener = new UserMenuListener(this);

			popupMenu = new PopupMenu(context,
					menuItems);
			popupMenu.setOnItemClickListener(listener);
		}
	}

	/**
	 * showGroup passes GONE at root and VISIBLE inside a department. So pull-to-refresh works only
	 * at root, and the path bar only shows inside a department.
	 */
	public void setContentVisible(int visible) {
		horizontalScrollView.setVisibility(visible);
		upDivider.setVisibility(visible);
		if (visible == View.VISIBLE)
			pullRefreshView.setEnablePullTorefresh(false);
		else
			pullRefreshView.setEnablePullTorefresh(true);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The last update date is reset to 0, so the request fetches everything. The header is
		// closed after 5 s by the runnable, whether or not a response has come.
		Protocol_GetOrgUpdate.setLastDate(0);
		requestStaffSync();
		pullRefreshView.postDelayed(new RefreshCompleteRunnable(this), 5000);
	}

	private void initRefreshView() {
		pullRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		pullRefreshView.setOnHeaderRefreshListener(this);
		pullRefreshView.setEnablePullLoadMoreDataStatus(false);
	}

	/**
	 * Asks the service for an organisation update, keyed by the user's own key.
	 */
	final void requestStaffSync(){
		MyApp.myApp.enterprise.getOrgUpdate.update(3,"",DataManager.getInstance().mySelf().key(),"");
	}

	/**
	 * Does nothing but log and reschedule. Because the pending refresh is removed first, responses
	 * at 0 s, 1 s and 1.5 s give one refresh at 3.5 s.
	 */
	final void onGroupResponseExecute(int type, GroupInfoBean bean,
			int orgid, int version) {

		Logger.debug(logTag, "onGroupResponseExecute >>>" + "result:" + type
				+ " bean null:" + (bean == null));

		uiHandler.removeMessages(refreshMsg);
		uiHandler.sendEmptyMessageDelayed(refreshMsg, 2000);
	}

	public Handler uiHandler = new UiHandler(this);

	/**
	 * 关闭进度框
	 */
	final void dismissProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * 显示进度框
	 */
	private void showProgress() {
		// 创建一个进度对话框
		createProgressDialog();
		// Shows the dialog only if it is not already up and the page is live. Showing it re-arms
		// the 15 s timeout.
		if (progressDialog != null && !progressDialog.isShowing()
				&& isActivityLive) {
			progressDialog.show();
			delayHandler.removeMessages(dialogTimeoutMsg);
			delayHandler.sendEmptyMessageDelayed(dialogTimeoutMsg, 15 * 1000);
		}
	}

	/**
	 * 创建一个进度对话框
	 */
	private void createProgressDialog() {
		// Created at most once. Its window belongs to the pager host, not to this page, and it is
		// not created while the host is null or the page is not live.
		if (progressDialog == null && AddressbookVPMain.createdInstance != null) {
			if (isActivityLive) {
				progressDialog = new Dialog(AddressbookVPMain.createdInstance,
						R.style.Dialog_Fullscreen);
				progressDialog.setContentView(R.layout.fullscreenprogressbar);
			}
		}
	}

	/**
	 * unregisterDataBus removes the same three className entries and the same three bus types. The
	 * event maps are keyed by class name, so a second instance of this page would replace the
	 * first one's entry.
	 */
	private void registerDataBus() {
		MyApp.myApp.enterprise.editGroup.event.put(className, this);
		MyApp.myApp.enterprise.editStaff.event.put(className, this);
		MyApp.myApp.enterprise.queryStaff.event.put(className, this);
		if (UMService.dataBus != null) {
			UMService.dataBus.register(DataBus.Type.AddressGetStaff,
					staffListener);
			UMService.dataBus.register(
					DataBus.Type.AddressGetGroup,
					addressGroupListener);
			UMService.dataBus.register(
					DataBus.Type.ReceiveEditStaff, editStaffListener);
		}
	}

	private void unregisterDataBus() {
		MyApp.myApp.enterprise.editGroup.event.remove(className);
		MyApp.myApp.enterprise.editStaff.event.remove(className);
		MyApp.myApp.enterprise.queryStaff.event.remove(className);
		if (UMService.dataBus != null) {
			UMService.dataBus.unregister(DataBus.Type.AddressGetStaff);
			UMService.dataBus.unregister(DataBus.Type.AddressGetGroup);
			UMService.dataBus.unregister(DataBus.Type.ReceiveEditStaff);
		}
	}

	@Override
	public void onModifyGroupResponse(int cmdType, int result, int orgid, int version) {
		Logger.e(logTag, "onModifyGroupResponse type=" + cmdType + ",result="
				+ result + ",orgid=" + orgid + ",version=" + version
				+ " isActivityLive:" + isActivityLive + " del_staff null:"
				+ (selectedStaff == null));
		// A non-null selectedGroup marks a pending department delete. On success (0) its local row
		// is removed and the view is refreshed sooner (500 ms). Any other response just triggers a
		// reload.
		if (selectedGroup != null && result == 0) {
			// The change is announced before the local row is deleted, while selectedGroup still
			// holds the bean.
			ChangeNotifier.notifyChange(selectedGroup, 2);
			MyApp.db.deleteByWhere(GroupInfoBean.class,
						"enterpriseId=="
								+ enterpriseId+
								" and no=="
								+ DatabaseUtils.sqlEscapeString(String.valueOf(selectedGroup.getNo())));
			// Cleared so that later group responses take the reload branch.
			selectedGroup = null;
			uiHandler.obtainMessage(0, "删除部门成功！").sendToTarget();
			uiHandler.removeMessages(refreshMsg);
			uiHandler.sendEmptyMessageDelayed(refreshMsg, 500);
		} else {
			delayHandler.removeMessages(reloadMsg);
			delayHandler.sendEmptyMessageDelayed(reloadMsg, 500);
		}
	}

	@Override
	public void onModifyStaffResponse(
			int cmdType, int result, int enterpriseid, int version, int staffid) {
		Logger.e(logTag, "onModifyStaffResponse type=" + cmdType + ",result="
				+ result + ",orgid=" + enterpriseid + ",version=" + version
				+ " isActivityLive:" + isActivityLive + " del_staff null:"
				+ (selectedStaff == null));
		// A non-zero result is ignored: nothing is reloaded or cleared.
		if (result == 0) {
			if (selectedStaff != null) {
				// This is a soft delete: the row stays in the database with deleteTag 1, which the
				// root query (deleteTag==0) filters out. The member is also removed from the
				// unified contacts.
				selectedStaff.setDeleteTag(1);
				ChangeNotifier.notifyChange(selectedStaff, 2);
				MyApp.db.update(
								selectedStaff,
								"enterpriseId=="
										+ enterpriseId
										+ " and staffNo=="
										+ DatabaseUtils.sqlEscapeString(String.valueOf(selectedStaff.getStaffNo())));
				new UnityContactDAO(context).deleteOne(selectedStaff);
				selectedStaff = null;
				uiHandler.obtainMessage(0, "删除人员成功！").sendToTarget();
				uiHandler.removeMessages(refreshMsg);
				uiHandler.sendEmptyMessageDelayed(refreshMsg, 500);
			} else {
				// A success with no member pending delete still means the data changed, so it is
				// flagged and reloaded.
				pendingStaffDelete = true;
				delayHandler.removeMessages(reloadMsg);
				delayHandler.sendEmptyMessageDelayed(reloadMsg, 500);
			}
		}
	}

	/**
	 * 修改密码
	 */
	final void openModifyPassword() {
		// Looks up the user's own staff record by their own key and current org. If it is missing,
		// a toast is shown and this page closes instead of opening the password screen.
		StaffInfoBean user = StaffInforBeanDao.queryOneByPhone(
				DataManager.getInstance().mySelf().key(),
				MyApp.myApp.company.getOrgId());
		if (user == null) {
			UIToolKit.showToastShort(context, "数据异常！");
			finish();
			return;
		}
		Intent i = new Intent(context,
				ModifyPassword.class);
		i.putExtra("mode", ModifyPassword.TAG_USER_PWD);
		i.putExtra("id", user.getStaffNo());
		context.startActivity(i);
	}

	/**
	 * Clears the pending-delete flag, then debounces a refresh 2 s after the last staff response.
	 */
	final void onStaffResponseExecute(int type, int orgid,
			int staffNo, StaffInfoBean bean, int version, int editType) {
		Logger.debug(logTag, "onStaffReponseExecute>>>>>>" + "bean null:"
				+ (bean == null) + " edittype:" + editType);

		pendingStaffDelete = false;
		uiHandler.removeMessages(refreshMsg);
		uiHandler.sendEmptyMessageDelayed(refreshMsg, 2000);
	}

	private void showTips() {

		try {
			// Admins, by either the app flag or the MobileToolKit check, get the admin tip image;
			// everyone else gets the normal one. A JSONException is printed and no tip is shown.
			if (UIToolKit.isNeedToShowPageTipsAccordingAccount(context, 2, true)) {
				if (!MyApp.myApp.isEnterpriseAdmin && !MobileToolKit.isAdmain())
					UIToolKit.showPopupWindowPageTip(context,
							R.layout.enterprise_page_tips,
							R.drawable.addressbook_normal_tips, null, MainActivity.mView);
				else
					UIToolKit.showPopupWindowPageTip(context,
							R.layout.enterprise_page_tips,
							R.drawable.addressbook_admin_tips, null, MainActivity.mView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each menu key press builds a new MenuDialog over the pager host. The method returns
		// false for every key and never calls super.onKeyDown.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {

			try {
				if (AddressbookVPMain.createdInstance != null) {
					menuPopup = new MenuDialog(
							AddressbookVPMain.createdInstance);
					menuPopup.init();
					menuPopup.show();

					MainActivity.act.ismenuShow = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	@Override
	public void OnQueryStaffResponse(int cmdType,
			int result, int enterpriseid, List<StaffInfoBean> staffBean) {
		// Forwards the list, as message 2, to the resumed pager host's handler without checking
		// result. resumedInstance must be non-null here.
		Message msg = Message.obtain();
		msg.obj = staffBean;
		msg.what = 2;
		AddressbookVPMain.resumedInstance.handler.sendMessage(msg);
	}

	/**
	 * 显示部门中的内容
	 * 
	 * @param bean
	 *            GroupInfoBean 部门信息
	 */
	public void showGroup(GroupInfoBean bean, boolean isRoot) {
		// Example: with an empty path, opening A gives [A, A], opening B gives [A, A, B], and
		// opening C gives [A, A, B, C]. Tapping B cuts the path back to [A, A, B]. Tapping A
		// matches its last copy at index 1, because the loop does not break, which leaves [A, A].
		currentGroup = bean;
		if (isRoot) {
			groupStack.clear();
			setContentVisible(View.GONE);
		} else {
			if (groupStack.size() != 0) {
				int temp = groupStack.size();
				boolean equals = false;
				int i = 0;
				for (int index = 0; index < temp; index++) {
					// bean must be non-null whenever isRoot is false.
					if (bean.getNo().equals(groupStack.get(index).getNo())) {
						i = index;
						equals = true;
					}
				}

				if (!equals)
					groupStack.add(bean);
				else {
					temp = i + 1;
					// 移除所选部门之后的路径
					while (temp < groupStack.size()) {
						groupStack.remove(temp);
					}
				}
			} else {
				// The first department goes in twice: index 0 is the root crumb, which
				// GroupPathAdapter draws as the root icon, and index 1 is the department itself.
				groupStack.add(bean);
				groupStack.add(bean);
			}
			setContentVisible(View.VISIBLE);
		}
		loadGroupData(bean, isRoot);
		if (!isRoot)
			updateScrollItems(bean);
	}

	/**
	 * 加载部门对象数据
	 */
	private void loadGroupData(GroupInfoBean bean, boolean isRoot) {
		// At root, loads the top departments (empty parentNode) and the members with no group that
		// are not soft-deleted; otherwise, loads the child departments of bean and its members.
		// Departments come first, each part sorted, and rootItemCount is updated only at root.
		List items = new ArrayList(16);
		if (isRoot) {
			List<GroupInfoBean> nodeGroups = MyApp.db.findAllByWhere(
					GroupInfoBean.class,
					"enterpriseId=" + enterpriseId+" and parentNode=''");
			List<StaffInfoBean> staffs = MyApp.db.findAllByWhere(
					StaffInfoBean.class,
						"(groupNo is null or groupNo='') and enterpriseId="
								+ enterpriseId+" and deleteTag==0");
			Collections.sort(nodeGroups, new GroupComparator());
			Collections.sort(staffs, new StaffComparator());
			items.addAll(nodeGroups);
			items.addAll(staffs);
			rootItemCount = items.size();
		} else {
			List<GroupInfoBean> nodeGroups = MyApp.db.findAllByWhere(
					GroupInfoBean.class,
						"enterpriseId=" + enterpriseId
								+ " and parentNode=" + DatabaseUtils.sqlEscapeString(String.valueOf(bean.getNo())));
			List<StaffInfoBean> staffs = StaffInforBeanDao.queryOneGroupByGroupNo(
					bean.getNo(), enterpriseId);
			Collections.sort(nodeGroups, new GroupComparator());
			Collections.sort(staffs, new StaffComparator());
			items.addAll(nodeGroups);
			items.addAll(staffs);
		}
		// Each row shows the department's or the member's name.
		enterpriseList.setAdapter(new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				Object item = getItem(position);
				// Any item that is not a GroupInfoBean is cast to StaffInfoBean.
				row.setText(item instanceof GroupInfoBean ? ((GroupInfoBean) item).getName() : ((StaffInfoBean) item).getName());
				return row;
			}
		});
	}

	/**
	 * 更新顶部的部门路径
	 */
	private void updateScrollItems(GroupInfoBean currentGroup) {
		// Builds a new path adapter over the live groupStack list every time the path changes.
		horizontalScrollView.setAdapter(context, new GroupPathAdapter(this,
				groupStack));
	}

}
