package cn.beldano.um3.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.AsyncTask;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.business.lytax.StaffMerger;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.adapter.EnterpriseMemberAdapter;
import cn.beldano.um3.data.ContactDB;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Protocol_login;
import cn.beldano.um3.protocol.enterprise.Protocol_EditGroup;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.service.ServiceEventCallback;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.ContactCompareThread;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.ui.circle.Circle_Name;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EnterpriseLogin_Ver4;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice_Send;
import cn.beldano.um3.ui.enterprise.EnterpriseOpener;
import cn.beldano.um3.ui.enterprise.EnterpriseSelectAddDedpartment;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.circle.Circle_Main;
import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.activity.NewEditStaffActivity;
import cn.beldano.umlx.data.backstage.ReceiveEditDepartmentListener;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.um3.ui.enterprise.StaffCheckEnterpriseActivity1;
import cn.beldano.um3.ui.view.MenuDialog;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.PopupMenu.MenuBean;
import cn.beldano.um3.ui.view.StaffAvatarHolder;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.data.backstage.DataBus;
import cn.beldano.umlx.data.backstage.DataBusListener;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.activity.GroupStaffAdapter;

import com.afinal.FinalDb;
import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class AddressBookActivity_Ver3ViewPager extends BaseActivity implements
		View.OnTouchListener, Protocol_EditGroup.ModifyGroupListener,
		Protocol_EditStaff.ModifyStaffListener,
		ServiceEventCallback, Protocol_login.EventHandler,
		MySideBar.OnTouchingLetterChangedListener, IconLoader.LocalIconListener {

	/**
	 * Set in onCreate and again in onResume when null; loadStaffAsync runs its database task
	 * through this instance rather than through this.
	 */
	public static AddressBookActivity_Ver3ViewPager activeInstance;
	/**
	 * Static and replaced by buildContactAdapter and reloadContacts, so a new instance only shows
	 * after contactsListView.setAdapter is called again; AddressBookMessageHandler and the search
	 * watcher read this field directly.
	 */
	public static ContactAdapter contactAdapter;
	FinalDb dbHelper = null;
	/**
	 * Starts empty; loadEnterpriseStaff replaces it with an adapter over the database rows when
	 * the organisation has staff, and addStaffToAdapter merges single staff into its data list.
	 */
	public EnterpriseMemberAdapter enterpriseAdapter = new EnterpriseMemberAdapter(
			context, new ArrayList<>());
	/**
	 * Set true in onResume and cleared in onPause; hideLoadingState shows the network tips only
	 * while it is true and then clears it, so the tips appear at most once per resume.
	 */
	boolean tipsNetFlag = false;
	/**
	 * Read once when the activity object is built; getMyGroupNo reads its own fresh value instead
	 * of this one.
	 */
	int myUmid = DataManager.getInstance().mySelf().UMId();
	/**
	 * True when page 1 (organisation) is current, false for page 0 (contacts); it also picks which
	 * adapter getLetterPosition and AddressBookPositionHandler use for side-bar jumps.
	 */
	public boolean showEnterprise = false;
	/**
	 * True shows the department tree, false the flat staff list; toggleListMode flips it, and
	 * showAddPopup reads it to label the first menu item with the mode you would switch to.
	 */
	boolean isOrgListMode = true;
	/**
	 * True between onCreate/onResume and onPause; showProgressDialog refuses to show the dialog
	 * while false.
	 */
	boolean isForeground = false;
	Object syncLock = new Object();
	/**
	 * Department waiting for a server delete answer; when onModifyGroupResponse gets result 0 it
	 * deletes this department's rows by number and clears the field.
	 */
	GroupInfoBean pendingGroup = null;
	/**
	 * Set by the admin's delete confirmation before the request is sent, so onModifyStaffResponse
	 * can find the row to mark as deleted.
	 */
	StaffInfoBean pendingStaff = null;
	/**
	 * Passed to groupAdapter by initGroupAdapter, so AddressBookLoadHandler and
	 * clearEnterpriseData clear and refill this list in place rather than replacing it.
	 */
	List<GroupInfoBean> groupList = new ArrayList<>();
	/**
	 * Staff per department number, shared with groupAdapter like groupList; only departments with
	 * at least one non-deleted staff get an entry.
	 */
	Hashtable<String, List<StaffInfoBean>> groupStaffMap = new Hashtable<>();
	/**
	 * 0, 1 and 2 select the branches of updateNetworkStatus; any other value takes no branch.
	 */
	public int netStatus = 0;
	/**
	 * Posted 500 ms after each side-bar touch to hide the big letter; each new touch removes and
	 * re-posts it, so the letter stays visible while the finger moves.
	 */
	private AddressBookDelayedRefresh refreshRunnable = new AddressBookDelayedRefresh(
			this);
	/**
	 * The pager's pages: refreshPages keeps normalListView at index 0, and orgListView is appended
	 * as index 1 once the organisation is shown.
	 */
	List<View> headerViews = new ArrayList<>();
	/**
	 * onResume rebuilds the circle entries once while this is true, then clears it.
	 */
	public boolean needBuildContacts = true;
	/**
	 * Recomputed as app.isEnterprise && app.company != null by loadData2 and initListeners, and
	 * set true by onEnterpriseLoggedIn; toggleMode opens the organisation chooser when it is
	 * false.
	 */
	public boolean isEnterpriseUser = false;
	int emptyCount = 0;
	public int contactCount = 0;
	int resumeCount = 0;
	int eListCount = 0;
	boolean firstSync = true;

	// 扩散菜单
	PopupMenu tipsPopup;
	/**
	 * Rebuilt on each press of the title's more button; the order of its items must match the
	 * position switch in the listener attached to it.
	 */
	PopupMenu addPopup;
	PopupMenu dismissiblePanel;

	// 扩展页
	public ViewPager viewPager;
	AddressBookPagerAdapter pagerAdapter;

	// 标题及右侧的搜索和更多菜单
	public TitlePanel titleBar;

	// 普通列表布局
	private View normalListView;
	// 组织目录布局
	private View orgListView;
	// 修复状态提示展示
	private ImageView repairTipImage;
	/**
	 * Holds the department tree; showRepairTip and dismissRepairTip swap its visibility with
	 * repairTipImage.
	 */
	private View orgExpandListContainer;
	/**
	 * Created once by initGroupAdapter and shared with the handlers that add departments and
	 * staff.
	 */
	public GroupStaffAdapter groupAdapter;
	public ListView contactsListView;
	public ListView enterpriseListView;
	public ExpandableListView groupExpandableList;
	// 网络提示
	public RelativeLayout netTipsView;
	// 搜索headerview
	private View searchHeaderView;
	/**
	 * A second inflation of the same header layout for the flat staff list; its network tips are
	 * hidden so only the contacts page shows them.
	 */
	private View orgSearchHeaderView;

	Button setNetButton;
	// 搜索框
	public VoiceEditTextForAddressbook searchBox;
	Button clearSearchButton;
	public VoiceEditTextForAddressbook orgSearchBox;
	Button orgClearSearchButton;

	// 首字母选中的文本
	TextView letterTextView;
	// 快速滚动条
	MySideBar sideBar;

	// 整个模块主窗口
	private LinearLayout addressbookLayout;

	/**
	 * The contact chosen for editing on a long press; updateContact needs it when the system
	 * editor returns request 1.
	 */
	User currentUser;
	/**
	 * Row in ContactAdapter.userList that updateContact replaces with the edited contact.
	 */
	int pendingIndex; // 用于记录当前编辑联系人的索引

	String pendingTitle;
	boolean pendingFlag;
	/**
	 * Lets onResume rebuild the contact adapter only once for app.isHasSortUserList.
	 */
	public boolean sortShown;
	/**
	 * Public flags set from outside; onResume consumes the first one that is set and clears it.
	 */
	public boolean listRefreshPending;
	public boolean sortPending;

	/**
	 * Cached by getMyGroupNo; requestGroupList moves the department with this number to the top
	 * when fromAddressbook is set.
	 */
	public String myGroupNo;
	/**
	 * Consumed and cleared by requestGroupList and cleared again by onEnterpriseLoggedIn.
	 */
	public boolean fromAddressbook;
	Handler enterpriseHandler;

	public void initViews() {
		// Both page layouts are inflated without a parent because the pager adds them itself;
		// initViewsAndPager looks up the list views inside them, so this must run first.
		normalListView = LayoutInflater.from(context).inflate(
				R.layout.addressbook_normal, null);
		orgListView = LayoutInflater.from(context).inflate(
				R.layout.addressbook_org, null);

		// 修复状态
		repairTipImage = (ImageView) orgListView
				.findViewById(R.id.repairorg_tip);
		orgExpandListContainer = orgListView
				.findViewById(R.id.addressbook_expandlistview);

		// Hook called after the page views exist; it is empty here.
		onInitData();
	}

	/***
	 * onInitData 在initViews之后执行
	 */
	public void onInitData() {

	}

	// 显示企业通讯录
	public void showEnterpriseView() {
		// With no pages yet the organisation view is added first; refreshPagerAdapter then inserts
		// the contacts view at index 0, so [] becomes [org] and then [contacts, org].
		if (pagerAdapter.getPageCount() <= 0) {
			headerViews.add(orgListView);
		}
		show(titleBar.rightImg);
		refreshPagerAdapter();
		notifyAdaptersChanged();
	}

	public void refreshPagerAdapter() {
		if (pagerAdapter != null) {
			pagerAdapter.refreshPages();
		}
	}

	public void refreshContactAdapter() {
		if (contactAdapter != null) {
			contactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only the two organisation adapters are notified; the contacts list uses
	 * refreshContactAdapter.
	 */
	public void notifyAdaptersChanged() {
		if (groupAdapter != null) {
			groupAdapter.notifyDataSetChanged();
		}
		if (enterpriseAdapter != null) {
			enterpriseAdapter.notifyDataSetChanged();
		}
	}

	public void reloadContacts() {
		contactCount = 0;
		// Circle entries and a new adapter over a copy of MyApp.myApp.userList are built only when
		// an organisation is logged in and shown; the new adapter is not attached to
		// contactsListView here, and showContactList then switches to page 0.
		if (app.isEnterprise && showEnterprise) {
			addCircleEntries();
			contactAdapter = new ContactAdapter(context,
					R.layout.contactitem, new ArrayList<>(
							MyApp.myApp.userList), true);
		}
		showContactList();
	}

	public void updateNetworkStatus() {
		Logger.verbose("setTitleStatus11111111111111111111>>>>>>isTipsNet:"
				+ tipsNetFlag + " netStatus:" + netStatus);
		// The title of AddressbookVMain is refreshed first when that screen exists.
		if (AddressbookVMain.act != null) {
			AddressbookVMain.act.setTitleStatus();
		}
		// A non-empty connection name means some connection is up; app.lastNetStatus remembers
		// this so the no-network toast shows once per loss, e.g. connected sets 0, the first loss
		// toasts and sets -1, a second offline call stays silent and reconnecting sets 0 again.
		if (!MobileToolKit.getCurrrentConnectionName(context).equals("")) {
			app.lastNetStatus = 0;
			switch (netStatus) {
			case 0:

				hide(netTipsView);
				if (UIToolKit.checkNet(context, false)) {
					titleBar.showLink();
					Logger.debug("setTitleStatus011111111111111111111showLink>>>>>>");
				} else {
					Logger.debug("setTitleStatus02222222222222showNetOffline>>>>>>");
				}
				break;
			case 1:
				titleBar.hideLeft();

				hide(netTipsView);
				break;
			case 2: // 离线

				hideLoadingState();
				String offLineTip = context.getString(R.string.no_net_contect);
				UIToolKit.showToastShort(context, offLineTip);

				break;
			}
		} else {
			if (app.lastNetStatus == 0) {
				UIToolKit.showToastShort(context,getString(R.string.no_network_prompt));
				app.lastNetStatus = -1;
			}
			hideLoadingState();
		}
	}

	/**
	 * Same branches as updateNetworkStatus, but the no-network toast depends only on isneedTip and
	 * app.lastNetStatus is left alone; onResume passes false.
	 */
	public void updateNetworkStatusWithTip(boolean isneedTip) {
		Logger
				.info("addressbook",
						"setTitleStatus isneedtip 2222>>>>>>isTipsNet:"
								+ tipsNetFlag + " netStatus:" + netStatus);
		if (!MobileToolKit.getCurrrentConnectionName(context).equals("")) {

			switch (netStatus) {
			case 0:

				hide(netTipsView);
				if (UIToolKit.checkNet(context, false)) {
					titleBar.showLink();
					Logger.debug("setTitleStatus011111111111111111111showLink>>>>>>");
				} else {
					Logger.debug("setTitleStatus02222222222222showNetOffline>>>>>>");
				}
				break;
			case 1:
				titleBar.hideLeft();
				hide(netTipsView);
				break;
			case 2: // 离线

				hideLoadingState();
				String offLineTip = context.getString(R.string.no_net_contect);
				UIToolKit.showToastShort(context, offLineTip);

				break;
			}
		} else {
			if (isneedTip) {
				UIToolKit.showToastShort(context,getString(R.string.no_network_prompt));
			}

			hideLoadingState();
		}

	}

	public void hideLoadingState() {
		// Shows the offline title, shows the tips only if tipsNetFlag is set, and queues
		// dataHandler message 4 to hide the tips 10 seconds later.
		titleBar.showOffline();
		if (tipsNetFlag){
			show(netTipsView);
		}
		dataHandler.sendEmptyMessageDelayed(4, 10000);
		tipsNetFlag = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initLayout builds the pager, lists and contact adapter,
		// initGroupAdapter needs groupExpandableList from it, and restoreLastOrg then loads the
		// last organisation into those views.
		super.onCreate(savedInstanceState);

		Logger.info("addressbook", "addressbook onCreate >>>>>>>>>>>");
		long startTime = System.currentTimeMillis();

		dbHelper = MyApp.db;

		isForeground = true;

		activeInstance = this;

		setContentView(R.layout.addressbook_viewpager);

		initLayout();

		initGroupAdapter();

		showEnterpriseList();

		restoreLastOrg();

		// Each locally loaded icon comes back through onLocalIconSuccess and redraws the lists.
		app.iconLoader.setIconListener(this);

		// The three data-bus listeners are registered only if the bus already exists; otherwise
		// the service is started and registration happens only if the bus exists right after
		// startService returns.
		if (UMService.dataBus != null) {
			UMService.dataBus.register(DataBus.Type.AddressGetStaff, getStaffBus);
			UMService.dataBus.register(DataBus.Type.AddressGetGroup, getGroupBus);
			UMService.dataBus.register(DataBus.Type.ReceiveEditStaff, editStaffBus);

		} else {
			Context c = context;
			// Falls back to the application instance when context is still null.
			if (c == null && MyApp.myApp != null)
				c = MyApp.myApp;
			startService(new Intent(c, UMService.class));
			if (UMService.dataBus != null) {
				UMService.dataBus.register(DataBus.Type.AddressGetStaff, getStaffBus);
				UMService.dataBus.register(DataBus.Type.AddressGetGroup, getGroupBus);
				UMService.dataBus.register(DataBus.Type.ReceiveEditStaff, editStaffBus);
			}
		}

		Logger.info("addressbook",
				"addressbook onCreate end <<<<<<<<<<inerval:"
						+ (System.currentTimeMillis() - startTime));
	}

	// 恢复上次登录的组织
	public void restoreLastOrg() {
		Logger.trace("load un login out Enterprise>>>>>>>>>>>>>>");
		show(titleBar.rightImg);
		// LastOrg is stored as a long and read back as an int; logoutEnterprise and
		// onRemovedFromEnterprise write 0, so values of 0 or less mean no organisation to restore.
		int lastOrg = (int) app.getLong("LastOrg");
		if (lastOrg > 0) {
			// The first stored row with that organisation id becomes app.company; with no row
			// nothing changes apart from the log.
			List<EnterpriseInfoBean> list = dbHelper.findAllByWhere(EnterpriseInfoBean.class, "orgId=="+lastOrg);
			if (list.size()>0){
				app.company = list.get(0);
				app.isEnterprise = true;
				enterLastOrg();
			}else{
				Logger.info("database don't have the org which orgId is "+lastOrg);
			}
		} else {
			Logger.info("don't hava org which last time not exit.");
		}
	}
	
	// 进入上次退出的组织
	public void enterLastOrg() {
		// loadData2 shows the organisation and queues the database load, showEnterpriseList moves
		// to page 1, and clearEnterpriseInfo resets the tax account fields.
		loadData2();
		showEnterpriseList();
		clearEnterpriseInfo();
	}

	public void initLayout() {
		long startTime = System.currentTimeMillis();

		initViewsAndPager();

		// While users are neither loaded nor loading this returns early, before the headers, click
		// listeners, menu and contact adapter below are set up.
		if (!app.hasLoadedUser) {
			if (!app.loadingContacts) {
				return;
			}
			
			createProgressDialog();
			showProgressDialog();
			// After a 3 second delay the timer task checks once a second and closes the dialog
			// when the users are loaded.
			app.timer
					.scheduleAtFixedRate(
							new AddressBookLoadTimerTask(this), 3000, 1000);
		}
		addressbookLayout.setOnClickListener(new AddressBookLayoutClickListener(this));

		searchHeaderView = LayoutInflater.from(this).inflate(
				R.layout.plus_address_list_header, null);
		searchBox = (VoiceEditTextForAddressbook) searchHeaderView
				.findViewById(R.id.searchBox_addressBook);
		clearSearchButton = (Button) searchHeaderView
				.findViewById(R.id.btn_del);
		hide(clearSearchButton);
		netTipsView = (RelativeLayout) searchHeaderView
				.findViewById(R.id.net_tips);

		orgSearchHeaderView = LayoutInflater.from(this).inflate(
				R.layout.plus_address_list_header, null);
		orgSearchBox = (VoiceEditTextForAddressbook) orgSearchHeaderView
				.findViewById(R.id.searchBox_addressBook);
		orgClearSearchButton = (Button) orgSearchHeaderView
				.findViewById(R.id.btn_del);
		hide(orgClearSearchButton);
		hide(orgSearchHeaderView.findViewById(
				R.id.net_tips));

		// Headers are added only while a list has no adapter; the header becomes row 0, which is
		// why the row listeners subtract 1 from the position.
		if (contactsListView.getAdapter() == null) {
			contactsListView.addHeaderView(searchHeaderView);

		}
		if (enterpriseListView.getAdapter() == null) {
			enterpriseListView.addHeaderView(orgSearchHeaderView);

		}

		// click
		titleBar.title.setOnClickListener(titleClickListener);
		setNetButton = (Button) searchHeaderView.findViewById(R.id.btn_setNet);
		setNetButton.setOnClickListener(new AddressBookSetNetClickListener(this));

		Logger.info("AddressBook",
				"onCreate:" + (System.currentTimeMillis() - startTime) + "ms");

		// 组装初始化数据
		menuPopup.init();
		buildContactAdapter();
		initListeners();
	}

	// 更新标题栏展示文字
	public void updateTitle(boolean isCallAnim) {
		// In organisation mode the company's short name is the title and nothing changes when no
		// company is set; otherwise the fixed contacts title is used.
		if (showEnterprise) {
			if (app.company != null) {
				String title = app.company.getShortname() + "";
				titleBar.setTtile(title);
			}
		} else {
			String title = "通讯录 " + "";
			titleBar.setTtile(title);
		}
	}

	/** 登录组织 */
	private void gotoEnterpriseLogin(EnterpriseSimpleBean infor, int position) {
		Logger.trace("gotoEnterpriseLogin showEnterprise:" + activeInstance.showEnterprise);
		// Passes the organisation and its list position to the login screen.
		Intent loginIntent = new Intent(context, EnterpriseLogin_Ver4.class);
		loginIntent.putExtra("ORG", infor);
		loginIntent.putExtra("index", position);
		startActivity(loginIntent);
	}

	/***
	 * 显示数据源
	 */
	public void loadData2() {
		Logger.info("loadData()>>>>>>>>000000000000000000000000000000000");

		// Recomputed on every call so a company set or cleared elsewhere is picked up.
		isEnterpriseUser = app.isEnterprise
				&& app.company != null;
		Logger.info("local isEnterprise:" + isEnterpriseUser);
		updateTitle(false);
		if (showEnterprise) {
			// Adds the organisation page only when fewer than two pages exist, so repeated calls
			// keep a single copy.
			if (headerViews.size() < 2) {
				headerViews.add(orgListView);
			}
			showEnterpriseList();
		} else {
			showContactList();
		}

		// 设置title点击监听
		titleBar.rightImg.setOnClickListener(new AddressBookTabOneClickListener(this));
		titleBar.right.setOnClickListener(new AddressBookTabTwoClickListener(this));

		// Message 1 reloads the organisation from the database; it is skipped while
		// AddressBookLoadHandler is already loading.
		if (isEnterpriseUser && !enterpriseLoading) {
			netHandler.sendEmptyMessage(1);
		}

	}

	final void addAllStaffToAdapter() {
		if (enterpriseAdapter != null) {
			// Every staff of every department goes through addStaffToAdapter, which merges it with
			// a row of the same id instead of adding a duplicate.
			Set<Map.Entry<String, List<StaffInfoBean>>> alls = groupAdapter.staffsByGroup
					.entrySet();
			for (Map.Entry<String, List<StaffInfoBean>> s : alls) {
				List<StaffInfoBean> slist = s.getValue();
				if (slist != null && slist.size() > 0) {
					for (StaffInfoBean staff : slist) {
						addStaffToAdapter(staff);
					}
				}
			}
		}

	}

	private void addStaffToAdapter(StaffInfoBean staff) {

		// Only staff of the current organisation are taken, which needs app.company to be set.
		if (staff != null
				&& staff.getEnterpriseId() == app.company.getOrgId()) {
			boolean yes = false;
			if (enterpriseAdapter != null) {
				// A staff with the same id is merged into the existing row, e.g. with ids 3 and 5
				// present, id 5 is merged into the row with id 5 and id 7 is appended.
				for (StaffInfoBean s : enterpriseAdapter.data) {
					if (staff.getId() == s.getId()) {
						yes = true;
						StaffMerger.merge(staff, s);
					}
				}
			} else {
				enterpriseAdapter = new EnterpriseMemberAdapter(context,
						new ArrayList<StaffInfoBean>());
			}

			if (!yes) {
				enterpriseAdapter.data.add(staff);
			}
			// The adapter is notified once for every staff passed in.
			enterpriseAdapter.notifyDataSetChanged();
		}
	}

	/** 显示通讯录视图 */
	public void showContactList() {
		// showEnterprise is cleared before switchView so its check moves the pager to page 0.
		showEnterprise = false;
		updateTitle(false);
		resetMoreButton();
		switchView(false);
	}
	
	public void resetMoreButton() {
		titleBar.rightImg.setBackgroundResource(R.drawable.x_bg_btn_more);
	}

	public void showEnterpriseList() {
		Logger.trace("showEnterpriseList>>>>>>>>>11111111111111111111111111111111111");
		// Set before switchView so the page-change listener sees a matching state and does not
		// switch back.
		showEnterprise = true;
		updateTitle(false);
		switchView(true);
		setEnterpriseButtonIcon();
	}
	
	public void setEnterpriseButtonIcon () {
		titleBar.setRightImg1(R.drawable.x_bg_btn_more);
	}

	/***
	 * 初始化view
	 */
	private void initViewsAndPager() {
		titleBar = new TitlePanel(this);

		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		pagerAdapter = new AddressBookPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new AddressBookPageChangeListener(this));

		initViews();

		letterTextView = (TextView) findViewById(R.id.tvLetter);
		letterTextView.setVisibility(View.GONE);
		sideBar = (MySideBar) findViewById(R.id.mySideBarView);
		sideBar.setOnTouchingLetterChangedListener(this);
		sideBar.showSearch = true;
		addressbookLayout = (LinearLayout) findViewById(R.id.addressbook_layout);
		contactsListView = (ListView) normalListView.findViewById(R.id.contactsList_addressBook);
		enterpriseListView = (ListView) orgListView.findViewById(R.id.elist);
		groupExpandableList = (ExpandableListView) orgListView.findViewById(R.id.addressbook_expandlistview);
	}

	/** 初始化事件监听 */
	private void initListeners() {
		resetMoreButton();
		showAddPopup(false);
		enterpriseHandler = new AddressBookEnterpriseHandler(this);
		clearSearchButton.setOnClickListener(new AddressBookClearSearchListener(this));
		orgClearSearchButton.setOnClickListener(new AddressBookOrgClearSearchListener(this));
		contactAdapter.setNotifyOnChange(true);
		scheduleDelayedLoad();
		contactsListView.setAdapter(contactAdapter);
		onDataReady();
		contactsListView.setOnScrollListener(new AddressBookScrollListener(this));
		searchBox.setOnClickListener(new AddressBookSearchClickListener(this));
		orgSearchBox.setOnClickListener(new AddressBookOrgSearchClickListener(this));
		searchBox.addTextChangedListener(new AddressBookSearchWatcher(this));
		orgSearchBox.addTextChangedListener(new AddressBookOrgSearchWatcher(this));
		Logger.info("isEnterprise:" + app.isEnterprise + ",isCompanyNull:"
				+ (app.company != null));
		isEnterpriseUser = app.isEnterprise && app.company != null;
		Logger.info("local isEnterprise:" + isEnterpriseUser);
		isOrgListMode = true;
		loadEnterpriseStaff();
	}

	public void switchView(boolean showEnterpise) {
		// refreshPages keeps the contacts page first before a page is chosen.
		pagerAdapter.refreshPages();
		Logger.info("swapeView myadapter size:" + pagerAdapter.getPageCount()
				+ ">>>>>>>>>");
		Logger.info("flag:" + showEnterpise);
		if (showEnterpise) {
			// firstLoad is set by onResume and cleared by requestGroupList, so the group list is
			// requested once per resume.
			if (firstLoad) {
				requestGroupList();
			}
			this.showEnterprise = true;
			// ViewPager clamps the index to its last page, so with only the contacts page this
			// stays on page 0; because showEnterprise already matches, the page-change listener
			// does not call back into this method.
			viewPager.setCurrentItem(1);
		} else {// 切换到普通列表
			if (!this.showEnterprise){
				viewPager.setCurrentItem(0);
			}
			
		}
	}

	/** 获得通讯录数量 */
	final int getContactCount() {
		// Counts the rows of the system contacts table; a null or empty cursor gives 0, and any
		// exception is printed and also gives 0.
		int count = 0;
		try {
			ContentResolver cr = getContentResolver(); // 取得内容访问者对象
			Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				count = cursor.getCount();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	public void scheduleDelayedLoad() {
		// mainHandler redraws the contacts 200 ms later.
		mainHandler.sendEmptyMessageDelayed(0, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.trace("requestCode:" + requestCode + ",resultCode" + resultCode + "data:" + data);
		// Request 0 comes from the contacts menu's new-contact screen and request 1 from the
		// long-press edit screen; the last path segment of the returned contact URI is the contact
		// id.
		if (requestCode == 0) {
			// Without result data for request 0 only ContactCompareThread runs, and the method
			// returns before the keyboard message and the superclass call.
			if (data == null){
				ContactCompareThread.ExcuteThread();
				return;
			}
			if (resultCode == RESULT_OK) {
				String contactId = data.getData().getLastPathSegment();
				Logger.trace("contactId:" + contactId);
				try {
					PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(Integer.parseInt(contactId),
							context);
					if (pinfor != null) {
						String name = pinfor.getName();
						String number1 = pinfor.getMobile();
						String number2 = pinfor.getPhone();
						Logger.trace("name:" + name + " number1:" + number1
								+ " number2:" + number2);
						// Only the mobile number is checked and saved; the phone number is read
						// for the log only.
						if (number1 != null && number1.length() > 0) {
							handleContactPicked(number1, name, contactId);
						}
					} else {
						Logger.trace("addressbookbook_ver3 requestCode == 0 onActivityResult>>>>>>>>>pinfor null:");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 1) {
			if (data == null)
				return;
			if (resultCode == RESULT_OK) {
				String contactId = data.getData().getLastPathSegment();
				Logger.trace("contactId:" + contactId);
				try {
					int id = Integer.parseInt(contactId);
					PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(id, context);
					if (pinfor != null) {
						String name = pinfor.getName();
						String number1 = pinfor.getMobile();
						String number2 = pinfor.getPhone();
						Logger.trace("name:" + name + " number1:" + number1
								+ " number2:" + number2);
						// The edited contact replaces row pendingIndex, and arg1 2 makes
						// msgHandler redraw the lists.
						updateContact(number1, name, id);
						Message msg = msgHandler.obtainMessage();
						msg.arg1 = 2;
						msg.sendToTarget();
					} else {
						Logger.trace("addressbookbook_ver3 requestCode == 1 onActivityResult>>>>>>>>>pinfor null:");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Message -110 hides the soft keyboard on every path except the early return above.
		dataHandler.obtainMessage(-110).sendToTarget();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 删除确认 */
	private void confirmDeleteContact(User user) {
		// The confirmation's positive button runs ContactDeleteConfirmListener for this user.
		ContactDeleteConfirmListener cdcl = new ContactDeleteConfirmListener(this,user);
		SysDialogToolKit.ShowInfoBuilder(context,"提示", "将同时删除系统通讯录对应联系人，确定删除？", "确定", "", "取消", cdcl, null, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("addressbook.....onpause isExpand......"+ isOrgListMode);

		// Clearing the flag here means hideLoadingState shows no tips until the next onResume.
		tipsNetFlag = false;
		
		if(dismissiblePanel != null) {
			dismissiblePanel.dismiss();
		}
		
		if (addPopup != null) {
			addPopup.dismiss();
		}
		
		if (tipsPopup != null) {
			tipsPopup.dismiss();
		}

		// Cleared before dismissProgressDialog so showProgressDialog cannot reopen the dialog
		// while paused.
		isForeground = false;
		dismissProgressDialog();
		Logger.debug("addressbook.....onpause...setEListCount..."
				+ eListCount);
		eListCount = 1;
	}

	@Override
	protected void onDestroy() {
		Logger.debug("addressbook...destory...");
		// Removes this screen's edit-group and edit-staff callbacks, the icon listener and the
		// three data-bus registrations before the activity goes away.
		unregisterBusListeners();
		app.iconLoader.removeListener();
		UMService.dataBus.unregister(DataBus.Type.AddressGetStaff);
		UMService.dataBus.unregister(DataBus.Type.AddressGetGroup);
		UMService.dataBus.unregister(DataBus.Type.ReceiveEditStaff);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back does not call super; it goes to UIToolKit.showMainWindow instead of the default
		// handling.
		UIToolKit.showMainWindow();
	}

	@Override
	protected void onResume() {
		super.onResume();
		long startTime = System.currentTimeMillis();
		// firstLoad is reset so switchView below requests the group list again when the
		// organisation page is shown.
		isForeground = true;
		firstLoad = true;
		// Registered here and removed only in onDestroy; each put under tagName replaces the
		// earlier entry.
		registerBusListeners();
		app.iconLoader.setIconListener(this);

		showRepairTip();
		if (activeInstance == null) {
			activeInstance = this;
		}
		MyApp.currentActivity = this;

		// Reloads title and data before switchView restores the page stored in showEnterprise.
		loadData2();

		app.callLogOrMessageDetailActivityFlag = 0;

		switchView(showEnterprise);

		scheduleDelayedLoad();

		input(getCurrentFocus(), false);

		resumeCount = 0;

		tipsNetFlag = true;
		updateNetworkStatusWithTip(false);

		// Circle entries are rebuilt once on the first resume, then only by the paths that rebuild
		// the adapter.
		if (needBuildContacts) {
			// 通讯录
			addCircleEntries();
			if (contactAdapter != null)
				contactAdapter.notifyDataSetChanged();
			needBuildContacts = false;
		}
		// Reselects the first visible row so the list keeps its scroll position after the adapters
		// changed.
		contactsListView.setSelection(contactsListView
				.getFirstVisiblePosition());
		Logger.trace("addressbook_ver3 onresume isHasSortUserList:"
				+ app.isHasSortUserList + " isHasShowSortUserlist:"
				+ sortShown + " UserListTookit.isSortUserList:"
				+ UserListTookit.isSortUserList);
		// Only the first true branch runs: e.g. with isHasSortUserList set and sortShown false the
		// adapter is rebuilt (unless an organisation user) and sortShown becomes true, so later
		// resumes fall to the next checks.
		if (app.isHasSortUserList && !sortShown) {
			if (!isEnterpriseUser) {
				buildContactAdapter();
				contactsListView.setAdapter(contactAdapter);
			}
			sortShown = true;
		} else if (UserListTookit.isSortUserList) {
			if (!isEnterpriseUser) {
				buildContactAdapter();
				contactsListView.setAdapter(contactAdapter);
			}
			UserListTookit.isSortUserList = false;
		} else if (sortPending) {
			buildContactAdapter();
			contactsListView.setAdapter(contactAdapter);
			sortPending = false;
		} else if (listRefreshPending) {
			listRefreshPending = false;
			contactAdapter.notifyDataSetChanged();
		}
		Logger.info("addressbook",
				"addressbook onResume end <<<<<<<<<<inerval:"
						+ (System.currentTimeMillis() - startTime));
	}

	public void buildContactAdapter() {
		Logger.trace("buildNormalData showEnterprise "+ showEnterprise);

		// Outside the organisation view the circle entries are put in front of the user list
		// before it is copied.
		if (!showEnterprise) {
			addCircleEntries();
		}
		// The adapter gets a copy of MyApp.myApp.userList. Circle entries are prepended only
		// outside the enterprise view.
		contactAdapter = new ContactAdapter(context,
				R.layout.contactitem, new ArrayList<>(
						MyApp.myApp.userList), true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touch still reaches the view after the keyboard is closed.
		input(v,false);
		return false;
	}

	/** 初始化按键事件 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Showing the menu also sets MainActivity.act.ismenuShow; an exception is only logged.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			try {
				Logger.debug("KeyEvent.KEYCODE_MENU");
				menuPopup.show();
				MainActivity.act.ismenuShow = true;
			} catch (Exception e) {
				Logger.debug("KeyEvent.KEYCODE_MENU Exception");
			}
		}
		// Every key, including the menu key after the menu is shown, is then passed to the
		// superclass, which tracks the back key.
		return super.onKeyDown(keyCode, event);
	}


	/** 切换主列表 */
	public void showContactsPage() {
		// Only moves to page 0 when the organisation is not shown, and hides the repair tip.
		if (!showEnterprise){
			viewPager.setCurrentItem(0);
			dismissRepairTip();
		}
		
	}

	/***
	 * 切换展示模式
	 * @param showGroup
	 */
	public void switchListMode(boolean showGroup) {
		// true shows the department tree and clears the flat list's search; false shows the flat
		// list and reloads it from the database through loadEnterpriseStaff.
		if (showGroup) {
			Logger.info("显示组织结构");
			show(groupExpandableList);
			hide(enterpriseListView);
			if (orgSearchBox != null) {
				orgSearchBox.setText("");
			}
		} else {
			Logger.info("显示单列表结构");
			hide(groupExpandableList);
			dismissProgressDialog();
			show(enterpriseListView);
			dismissRepairTip();
			orgSearchBox.setText("");
			loadEnterpriseStaff();
			Logger.info("elistadapter data size:"
					+ enterpriseAdapter.data.size());
			Logger.info("elistadapter data1 size:"
					+ enterpriseAdapter.data1.size());
		}
	}

	/***
	 * 加载组织成员列表
	 */
	public void loadEnterpriseStaff() {
		// Message 0 redraws the contacts, and the contacts list gets the current adapter and its
		// row listeners again.
		mainHandler.obtainMessage(0).sendToTarget();
		contactsListView.setAdapter(contactAdapter);
		contactsListView.setOnItemClickListener(new AddressBookContactItemClickListener(this));
		contactsListView.setOnItemLongClickListener(new AddressBookContactItemLongClickListener(this));
		if (app.company != null && app.isEnterprise) {
			// Reads the organisation's staff that are not marked deleted; when there are none the
			// previous flat-list adapter stays in place.
			List<StaffInfoBean> slist = dbHelper
					.findAllByWhere(
							StaffInfoBean.class,
							"enterpriseId=="
									+ app.company.getOrgId()
									+ " and deleteTag==0");
			if (slist == null || slist.size() == 0) {
				Logger.debug("local db size: slist==null || slist.size()==0 ");
			} else {
				Logger.info("local db size:" + slist.size());
				Logger.debug("this is db list data in");
				// 组织成员搜索
				buildSearchIndex(slist);
				// An empty search over the new index returns the staff in the index's order; that
				// order is used when it is not empty, otherwise the database order is kept.
				List<StaffInfoBean> staffs = searchStaffList();
				if (staffs != null && staffs.size() > 0) {
					slist = staffs;
				}
				enterpriseAdapter = new EnterpriseMemberAdapter(
						context, slist);
				enterpriseListView.setAdapter(enterpriseAdapter);
				Logger.info("elist adapter");
				// 添加组织成员列表事件
				enterpriseListView.setOnItemClickListener(new AddressBookEnterpriseItemClickListener(this));
				enterpriseListView.setOnItemLongClickListener(new AddressBookEnterpriseItemLongClickListener(this));
			}
		} else {
			Logger.error("没有初始化企业单列表部分");
		}
	}


	public void onDataReady() {
	}

	/***
	 * 登录后业务流程
	 */
	public void onEnterpriseLoggedIn() {
		// Clears the loading flag so loadData2 queues a fresh database load of the organisation.
		enterpriseLoading = false;

		isEnterpriseUser = true;
		loadData2();

		showEnterpriseView();
		clearEnterpriseInfo();

		showEnterpriseList();

		fromAddressbook = false;
	}

	public void clearEnterpriseData(){
		// Resets the organisation flags and empties the shared department and staff collections in
		// place, so groupAdapter and enterpriseAdapter show nothing afterwards.
		app.isEnterprise = false;
		isEnterpriseUser = false;
		app.company =null;
		showEnterprise = false;
		app.isEnterpriseAdmin =false;
		contactCount = 0;
		if (enterpriseAdapter!=null)
			enterpriseAdapter.data.clear();
		MessageActivity_Ver3.isHaveNew = true;
		groupStaffMap.clear();
		groupList.clear();
		groupAdapter.staffsByGroup.clear();
		groupAdapter.groups.clear();
		app.EnterpriseType = 0;
		
		// Only the first more-app screen that has a live instance is refreshed.
		if (MoreAppActivity_ViewPage_LX.instance != null) {
			MoreAppActivity_ViewPage_LX.instance.updateLoginButton();
			MoreAppActivity_ViewPage_LX.instance.initTopGrid();
		} else if (MoreApp_UmTax.instance != null) {
			MoreApp_UmTax.instance.bindTitleBar();
		} else if (MoreApp_AlumniRecord.instance != null) {
			MoreApp_AlumniRecord.instance.updateLoginButton();
			MoreApp_AlumniRecord.instance.refresh();
		} else if (MoreApp_AlumniRecord_Ver3.currentInstance != null){
			MoreApp_AlumniRecord_Ver3.currentInstance.refreshLoginButton();
			MoreApp_AlumniRecord_Ver3.currentInstance.refreshLeftGrid();
		}
	}
	
	/** 登出企业通讯录 */
	public void logoutEnterprise() {
		// 修改数据库状态
		if (app.company!=null){
			// The stored organisation row gets autoLogin false.
			EnterpriseInfoBean infor =null;
			List<EnterpriseInfoBean> elist = dbHelper.findAllByWhere(EnterpriseInfoBean.class,"orgId=="+app.company.getOrgId());
			if (elist.size()>0)
				infor = elist.get(0);
			if (infor!=null){
				infor.setAutoLogin(false);
				dbHelper.update(infor);
			}
		}
		
		// Reads app.company without a null check, so this method needs an organisation to be
		// logged in.
		String orgName = app.company.getShortname();
		if (app.taxOrgId==app.company.getOrgId()){
			clearEnterpriseInfo();
			app.taxType = MyApp.TaxType.unlogin;
		}
		
		// Clears the repair-tip tags when they point at the organisation being left.
		if (ConfigEnterpriseActivity1.createOrgidMoreTag==app.company.getOrgId()){
			ConfigEnterpriseActivity1.createOrgidMoreTag = -1;
			ConfigEnterpriseActivity1.createOrgidAddressTag = -1;
		}
		
		// 恢复组织状态
		mainHandler.removeMessages(0);
		// LastOrg 0 makes restoreLastOrg skip the restore on the next start.
		app.setLong("LastOrg", 0l);
		app.logout.logout();
		
		// The organisation state is cleared after app.logout.logout() and before the database
		// reset.
		clearEnterpriseData();
		DBWorker.getInstance().resetDB();
		if (MainActivity.act != null) {
			MainActivity.act.setUnreadCallAndMsgNum();
		}
		
		if (StringToolKit.notBlank(orgName)) {
			UIToolKit.showToastShort(app,"退出“"+orgName+"”成功");
		} else {
			UIToolKit.showToastShort(app,"退出成功");
		}
		
		// Restarts at ActivateMainActivity in a new task and finishes the main activity and this
		// one.
		Intent intent = new Intent(context,ActivateMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		startActivity(intent);
		if (MainActivity.act != null) {
			MainActivity.act.finish();
		}
		finish();
	}

	/** 强登出登录 */
	public void onRemovedFromEnterprise(boolean sendSMS) {
		// Unlike logoutEnterprise, a missing company is allowed here, the database is not reset
		// and the screen is not restarted.
		String orgName = "";
		if (app.company!=null){
			EnterpriseInfoBean infor =null;
			List<EnterpriseInfoBean> elist = dbHelper.findAllByWhere(EnterpriseInfoBean.class,"orgId=="+app.company.getOrgId());
			if (elist.size()>0){
				infor = elist.get(0);
			}
			if (infor!=null){
				infor.setAutoLogin(false);
				dbHelper.update(infor);
			}
			
			orgName = app.company.getShortname();
			if (app.taxOrgId==app.company.getOrgId()){
				clearEnterpriseInfo();
				app.taxType = MyApp.TaxType.unlogin;
			}
			
			if (ConfigEnterpriseActivity1.createOrgidMoreTag==app.company.getOrgId()){
				ConfigEnterpriseActivity1.createOrgidMoreTag = -1;
				ConfigEnterpriseActivity1.createOrgidAddressTag = -1;
			}
		}
		
		// 恢复组织状态
		mainHandler.removeMessages(0);
		app.setLong("LastOrg", 0l);
		// Groups are collapsed while groupAdapter.groups still holds them; clearEnterpriseData
		// empties it right after.
		for (int i = 0; i < groupAdapter.groups.size(); i++) {
			groupExpandableList.collapseGroup(i);
		}

		clearEnterpriseData();
		if (MainActivity.act != null) {
			MainActivity.act.setUnreadCallAndMsgNum();
		}
		
		if (StringToolKit.notBlank(orgName)) {
			UIToolKit.ServiceToastLong(app, "你已被“"+orgName+"”组织管理员移出！");
		} else {
			UIToolKit.ServiceToastLong(app, "你已被组织管理员移出！");
		}

		// Only when the message screen is current is it told to refresh through its handler
		// message 3.
		if (MyApp.currentActivity == MessageActivity_Ver3.act
				&& MessageActivity_Ver3.act != null) {
			MessageActivity_Ver3.isHaveNew = true;
			MessageActivity_Ver3.act.myHandler.sendEmptyMessage(3);
		}
	}

	/** 构建扩展菜单 */
	public void showAddPopup(boolean isOrgMode) {
		// The first item's label and icon come from isOrgListMode and offer the other display
		// mode.
		String title = "组织显示";
		if (isOrgListMode) {
			title = "列表显示";
		} else {
			title = "组织显示";
		}
		int iconId = isOrgListMode ? R.drawable.icon_enterprise_list: R.drawable.icon_enterprise_group;
		// Admin order: mode, add department, add staff, add from address book, new group, group
		// message, matching cases 0 to 5 of AddressBookAddPopupListener.
		if (isOrgMode) {
			List<MenuBean> orgMode = new ArrayList<>();
			MenuBean item11 = new MenuBean(iconId, title);
			MenuBean item1 = new MenuBean(R.drawable.pop_add_contact,"添加成员");
			MenuBean item20 = new MenuBean(R.drawable.icon_addgroup,"添加部门");
			MenuBean item2 = new MenuBean(R.drawable.pop_echat, "新建群组");
			MenuBean item12 = new MenuBean(R.drawable.pop_eexit, "登出组织");
			MenuBean item5 = new MenuBean(R.drawable.pop_conf_e, "维护组织");
			MenuBean item3 = new MenuBean(R.drawable.pop_add_addressbook_contact, "通讯录添加");
			MenuBean item4 = new MenuBean(R.drawable.pop_multisendmsg, "群发消息");
			orgMode.add(item11);// 切换
			orgMode.add(item20);
			orgMode.add(item1);
			orgMode.add(item3);
			orgMode.add(item2); // 新建群组
			orgMode.add(item4);
			addPopup = new PopupMenu(context, orgMode);
			AddressBookAddPopupListener listener = new AddressBookAddPopupListener(this);

			addPopup.setOnItemClickListener(listener);
		} else {
			// Member order: mode, new group, group message, change password, find organisation,
			// matching cases 0 to 4 of AddressBookEnterpriseMenuListener.
			List<MenuBean> groupMode = new ArrayList<>();
			MenuBean groupItem11 = new MenuBean(iconId, title);
			MenuBean groupItem1 = new MenuBean(R.drawable.pop_conf_e, "修改密码");
			MenuBean groupItem2 = new MenuBean(R.drawable.pop_echat, "新建群组");
			MenuBean groupItem12 = new MenuBean(R.drawable.pop_eexit, "登出组织");
			MenuBean groupItem3 = new MenuBean(R.drawable.pop_multisendmsg, "群发消息");
			MenuBean groupItem4 = new MenuBean(R.drawable.pop_conf_e, "查询组织");
			groupMode.add(groupItem11); // 切换视图
			groupMode.add(groupItem2); // 新建群组
			groupMode.add(groupItem3);// 群发消息
			groupMode.add(groupItem1); // 修改密码
			groupMode.add(groupItem4);
			addPopup = new PopupMenu(context, groupMode);
			AddressBookEnterpriseMenuListener groupListener = new AddressBookEnterpriseMenuListener(this);
			addPopup.setOnItemClickListener(groupListener);
		}
	}

	final void showAddContactPopup() {
		// Position 0 adds a contact; any other position opens the multi-select, as
		// AddressBookGroupMenuListener expects.
		List<MenuBean> groupItems = new ArrayList<>();
		MenuBean item1 = new MenuBean(R.drawable.pop_add_contact, "添加联系人");
		MenuBean item2 = new MenuBean(R.drawable.pop_multisendmsg, "群发消息");
		groupItems.add(item1);
		groupItems.add(item2);
		addPopup = new PopupMenu(context, groupItems);
		AddressBookGroupMenuListener groupListener = new AddressBookGroupMenuListener(this);
		addPopup.setOnItemClickListener(groupListener);
	}

	/***
	 * 打开组织公告发送界面
	 */
	public void openEnterpriseNotice() {
		Intent intent = new Intent();
		intent.setClass(context, EnterpriseNotice_Send.class);
		startActivity(intent);
	}

	/**
	 * 进入组织维护
	 */
	final void openEnterpriseControl() {
		// Finds the user's own staff row by phone in the current organisation; type 0 opens the
		// configuration screen, any other type the create screen, and no row shows an error toast.
		String phone = DataManager.getInstance().mySelf().key();
		List<StaffInfoBean> slist = EnterpriseDB.getDB(context)
				.findAllByWhere(
						StaffInfoBean.class,
						"phone=='"
								+ phone
								+ "' and enterpriseId=="
								+ app.company
										.getOrgId()
								+ " and deleteTag==0");
		Logger.info("bean size:" + slist.size());
		if (slist.size() > 0) {
			StaffInfoBean staffInfoBean = slist.get(0);
			if (staffInfoBean.getType() == 0) {
				Logger.verbose("admin in to control");
				Intent con = new Intent(context,
						ConfigEnterpriseActivity1.class);
				con.putExtra("type", false);
				startActivity(con);
			} else {
				Logger.verbose("user in to control");
				Intent user = new Intent(context,
						CreateEnterPriseActivity1.class);
				user.putExtra("type", false);
				startActivity(user);
			}
		} else {
			UIToolKit.showToastShort(context, "数据异常");
		}
	}

	final void openStaffCheck() {
		Intent intent = new Intent(context, StaffCheckEnterpriseActivity1.class);
		context.startActivity(intent);
	}

	final void openModifyPassword() {
		// Without the user's staff row this shows an error toast and finishes the whole activity;
		// otherwise the staff number is passed to ModifyPassword.
		String account = DataManager.getInstance().mySelf().key();
		StaffInfoBean bean = null;
		List<StaffInfoBean> slist = dbHelper
				.findAllByWhere(
						StaffInfoBean.class,
						"phone=='"
								+ account
								+ "' and enterpriseId=="
								+ app.company
										.getOrgId());
		if (slist.size() > 0) {
			bean = slist.get(0);
			Logger.verbose(bean.toString());
		} else {
			UIToolKit.showToastShort(context, "数据异常！");
			finish();
			return;
		}
		Intent intent = new Intent(context,ModifyPassword.class);
		intent.putExtra("mode", ModifyPassword.TAG_USER_PWD);
		intent.putExtra("id", bean.getStaffNo());
		context.startActivity(intent);
	}

	final void openCircleName() {
		Intent intent = new Intent(context, Circle_Name.class);
		intent.putExtra("mode", false);
		intent.putExtra("isnew", true);
		startActivity(intent);
	}

	/***
	 * 打开多选界面
	 * @param showEnterprise
	 */
	private void openMultiSelect(boolean showEnterprise) {
		// true opens the organisation's multi-select for a group message, false the contact
		// multi-select started from the address book.
		if (showEnterprise) {
			Intent multiSendIntent = new Intent(context,EnterpriseMultiSelect.class);
			multiSendIntent.putExtra("mode", EnterpriseMultiSelect.MODE_EMULTI_SENDMSG_SELECT);
			startActivity(multiSendIntent);
		} else {
			Intent mul = new Intent(context,MutilSelectPeopleActivity.class);
			mul.putExtra("title", "选择联系人");
			mul.putExtra("type", false);
			mul.putExtra("From_TAG",MutilSelectPeopleActivity.AddressBook_TAG);
			startActivity(mul);
		}
	}

	public void requestGroupList() {
		if (app.company != null) {
			updateTitle(false);
			initGroupAdapter();

			Logger.verbose("send get group request start. isfromAddbook:"
					+ fromAddressbook);
			// The database reload is queued before the runnable below, so on the same looper the
			// list is refilled before it is reordered.
			netHandler.sendEmptyMessage(1);

			if (fromAddressbook) {
				fromAddressbook = false;
				// Posted after the queued load, so the reload runs before the move.
				netHandler.post(new Runnable() {
					@Override
					public void run() {
						if (groupList.size() > 0) {
							for (int i = 0; i < groupList.size(); i++) {
								GroupInfoBean gb = groupList.get(i);
								// Moves your own department to the top, e.g. [A, B, C] with
								// myGroupNo equal to C's number becomes [C, A, B].
								if (gb != null && gb.getNo().equals(myGroupNo)) {
									groupList.remove(i);
									groupList.add(0, gb);
									groupAdapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				});
			}
			Logger.info("isfromAddbook == " + fromAddressbook);
		}
		// Cleared even without a company, so switchView asks again only after the next resume.
		firstLoad = false;
	}

	private void initGroupAdapter() {
		// Runs once; the lists created here are the ones the handlers later clear and refill.
		if (groupAdapter == null) {
			groupList = new ArrayList<>();
			groupStaffMap = new Hashtable<>();
			groupAdapter = new GroupStaffAdapter(this, groupList,
					groupStaffMap);
			// A null indicator removes the expandable list's default arrow.
			groupExpandableList.setGroupIndicator(null);
			Logger.info("set adapter");
			groupExpandableList.setAdapter(groupAdapter);
		}
	}

	public void expandGroupAt(int index) {
		// Expands the group and selects it as a group row (child -1), locking the shared map while
		// doing so.
		synchronized (groupStaffMap) {
			groupExpandableList.expandGroup(index);
			groupExpandableList.setSelectedChild(index, -1, true);
		}
	}

	public void collapseGroupAt(int index) {
		groupExpandableList.collapseGroup(index);
	}

	public void loadStaffAvatar(StaffAvatarHolder staffAvatarHolder,
			StaffInfoBean bean) {
		// Only an icon already held by the icon loader is shown; a null result leaves the holder
		// as it is.
		Bitmap bitmap = app.iconLoader.getIcon(bean.getUmid());
		if (bitmap != null) {
			staffAvatarHolder.setAvatar(bitmap);
		}
	}

	@Override
	public void onUpdate(int state) {
		// Message 2 makes msgHandler redraw the contacts and organisation lists.
		msgHandler.obtainMessage(2).sendToTarget();
	}

	@Override
	public void onLocalIconSuccess(int contactId) {
		msgHandler.obtainMessage(2).sendToTarget();
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		letterTextView.setText(s);
		letterTextView.setVisibility(View.VISIBLE);
		input(letterTextView,false);

		// Removing before posting restarts the 500 ms timer on each new letter.
		letterHandler.removeCallbacks(refreshRunnable);
		letterHandler.postDelayed(refreshRunnable, 500);

		Logger.info("s:" + s);
		// "搜" jumps to row 0, the search header; "#" to row 1, the first contact; other letters go
		// through the adapter's index.
		if ("搜".equals(s)) {
			contactsListView.setSelectionFromTop(0, 0);
		} else if ("#".equals(s)) {
			contactsListView.setSelectionFromTop(1, 0);
		} else if (getLetterPosition(s) >= 0) {
			int position = getLetterPosition(s);
			Log.i("coder", "position:" + position);
			// The row is passed as the message's what, and AddressBookPositionHandler scrolls the
			// list that is currently shown.
			positionHandler.obtainMessage(position).sendToTarget();
		}

	}

	@Override
	public void onGetLoginResult(int state) {
		msgHandler.obtainMessage(2).sendToTarget();
	}

	/***
	 * 按首字母获取列表位置
	 * @param s
	 * @return
	 */
	public int getLetterPosition(String s) {
		// Returns -1 when the letter has no entry; the flat staff list's index is used only in
		// organisation list mode, otherwise the contacts index.
		int position = -1;
		if (showEnterprise && !isOrgListMode) {
			Logger.verbose("企业列表模式显示");
			if (enterpriseAdapter.alphaIndexer.get(s) != null) {
				position = enterpriseAdapter.alphaIndexer.get(s);
			}
			Logger.trace("elistadapter position:" + position);
		} else {
			if (contactAdapter.alphaIndexer.get(s) != null) {
				position = contactAdapter.alphaIndexer.get(s);
			}
			Logger.trace("addressbookactivity position:" + position);
		}
		return position;
	}

	public void registerBusListeners() {
		// Keyed by the simple class name, so repeated registrations replace the same entry.
		app.enterprise.editGroup.event.put(tagName, this);
		app.enterprise.editStaff.event.put(tagName, this);
	}

	public void unregisterBusListeners() {
		app.enterprise.editGroup.event.remove(tagName);
		app.enterprise.editStaff.event.remove(tagName);
	}

	public void onStaffResponse(int type, int result, int version,
			StaffInfoBean bean, int pos) {
		Logger.info("addressbook", "onStaffReponseExecute bean null:"
				+ (bean == null));
		// Only a non-null staff is posted as dataHandler message 1; AddressBookGetStaffBus passes
		// null, so only its reload request has effect.
		if (bean != null) {
			Logger.info("addressbook", "addressbook onStaffReponseExecute:" + bean.toString());
			Message msg = dataHandler.obtainMessage();
			msg.what = 1;
			msg.obj = bean;
			msg.arg1 = pos;
			msg.sendToTarget();
		}
	}

	public void onGroupResponse(int type, GroupInfoBean bean, int result, int pos) {
		Logger.info("onGroupResponseExecute bean null:" + (bean == null));
		// Closes the dialog and cancels the pending message 5 timeout whether or not a department
		// came with the response.
		dismissProgressDialog();
		netHandler.removeMessages(5);
		if (bean != null) {
			Logger.info("onGroupResponseExecute:"+ bean.toString());
			Message msg = dataHandler.obtainMessage();
			msg.what = 2;
			msg.obj = bean;
			msg.arg1 = pos;
			msg.sendToTarget();
		}
	}

	@Override
	public void onModifyGroupResponse(int type, int result, int orgid, int version) {
		Logger.verbose("onModifyGroupResponse type=" + type + ",result=" + result
				+ ",orgid=" + orgid + ",version=" + version);
		// Result 0 with a pending department deletes its stored rows; the reload at the end is
		// queued for every answer.
		if (result == 0 && pendingGroup != null) {
			dbHelper
					.deleteByWhere(
							GroupInfoBean.class,
							"enterpriseId=="
									+ app.company
											.getOrgId()
									+ " and no=='"
									+ pendingGroup.getNo() + "'");
			pendingGroup = null;
			dataHandler.obtainMessage(0, "删除部门成功！").sendToTarget();
		}
		dataHandler.obtainMessage(3).sendToTarget();
	}

	@Override
	public void onModifyStaffResponse(int type, int result, int orgid, int version,
			int count) {
		Logger.verbose("onModifyStaffResponse type=" + type + ",result=" + result
				+ ",orgid=" + orgid + ",version=" + version);
		if (result == 0 && pendingStaff != null) {
			// Deleted staff are only marked with deleteTag 1; the loads filter on deleteTag==0, so
			// the row drops out at the reload queued below.
			pendingStaff.setDeleteTag(1);
			dbHelper
					.update(pendingStaff,
							"enterpriseId=="
									+ app.company
											.getOrgId()
									+ " and groupNo=='"
									+ pendingStaff.getGroupNo()
									+ "' and phone=='"
									+ pendingStaff.getPhone()
									+ "'");
			pendingStaff = null;
			dataHandler.obtainMessage(0, "删除人员成功！").sendToTarget();
		}
		dataHandler.obtainMessage(3).sendToTarget();
	}

	/** 添加联系圈入口到我的通讯录列表开头 */
	public void addCircleEntries() {
		// Builds [social entry, shown circles..., address-book entry] and puts it in front of both
		// user lists, e.g. users [a, b] with one personal circle X become [social, X, address
		// book, a, b].
		Logger.trace("void AddCircleInAddressBook");
		CircleBean emptyCircle = new CircleBean();
		emptyCircle.setCircleName("");
		emptyCircle.setMsgcount(0);
		emptyCircle.setUsercount(0);

		User circle = new User();
		circle.setName("我的社交");
		circle.defaultUmer().setKey("circle");
		circle.setUsertype(1);
		circle.setUser_Infor(emptyCircle);
		circle.defaultUmer().setStatus(4);

		CircleDB cache = new CircleDB(context);
		cache.open();
		List<CircleBean> clist = cache.queryCircleShow_In_Addressbook(1);
		cache.close();
		List<User> ulist = new ArrayList<>();
		ulist.add(circle);
		for (int i = 0; i < clist.size(); i++) {
			CircleBean item = clist.get(i);
			// Circles of big type 1 belong to an organisation and are listed only when that
			// organisation is the one logged in.
			if (item.getBigType() == 1) {
				if (!app.isEnterprise) {
					Logger.warn("enterprise not login");
					continue;
				}
				Logger.info("now getOrgId=" + app.company.getOrgId());
				if (app.company.getOrgId() != item.getOrgId()) {
					Logger.warn("enterprise not now login");
					continue;
				}
			}
			User circleUser = new User();
			circleUser.setName(item.getCircleName());
			circleUser.defaultUmer().setKey(item.getCircleid() + "");
			circleUser.setUsertype(1);
			circleUser.setUser_Infor(item);
			circleUser.defaultUmer().setStatus(4);

			ulist.add(circleUser);
		}
		//删除在通讯录中的群和联系圈
		for (int i= 0; i< app.userList.size(); i++){
			User ub = app.userList.get(i);
			if (ub.getUsertype()==1 || ub.getUsertype()==-1){
				app.userList.remove(i);
				i--;
			}
		}
		// ContactAdapter.userList is static and is touched only when an adapter exists.
		if (contactAdapter!=null && ContactAdapter.userList.size()>0){
			for (int i= 0; i< ContactAdapter.userList.size(); i++){
				User ub = ContactAdapter.userList.get(i);
				if (ub.getUsertype()==1 || ub.getUsertype()==-1){
					ContactAdapter.userList.remove(i);
					i--;
				}
			}
		}
	
		User contactsEntry = new User();
		contactsEntry.setName("通讯录");
		contactsEntry.defaultUmer().setKey("circle");
		contactsEntry.setUsertype(-1);
		contactsEntry.setUser_Infor(emptyCircle);
		contactsEntry.defaultUmer().setStatus(4);
		ulist.add(contactsEntry);
		
		if(ulist.size() > 0){
			app.userList.addAll(0, ulist);
			if (contactAdapter!=null){
				ContactAdapter.userList.addAll(0,ulist);
			}
		}
	}

	private void handleContactPicked(String number, String name, String name2) {
		// A blank number saves nothing; otherwise the contact is saved and msgHandler arg1 3
		// rebuilds the contact adapter.
		if (!StringToolKit.isBlank(number)) {
			UserListTookit.saveContactRefresh(number, name, name2, context);
			notifyContactsChanged(context);
		}
	}

	private void updateContact(String number, String name, int id) {
		// Needs currentUser from the long-press edit; a null result from EditContactRefresh leaves
		// the list unchanged.
		if (!StringToolKit.isBlank(number) && currentUser != null) {
			User user = UserListTookit.EditContactRefresh(number, name, id, context,currentUser);
			if (user!=null){
				// pendingIndex must point at the edited row in ContactAdapter.userList.
				ContactAdapter.userList.set(pendingIndex, user);
			}
		}
	}

	private void notifyContactsChanged(Context c) {
		// arg1 3 makes msgHandler rebuild the contact adapter and attach it to the list.
		Message msg = msgHandler.obtainMessage();
		msg.arg1 = 3;
		msg.sendToTarget();
	}

	public void clearEnterpriseInfo() {
		// Resets the tax account type and credentials held by the application.
		app.accountType = 0;
		app.tax_username = "";
		app.tax_password = "";
	}

	// 创建组织加载界面进度条
	@SuppressWarnings("deprecation")
	final void createProgressDialog() {
		// Created once and reused by showProgressDialog and dismissProgressDialog.
		if (progressDialog == null) {
			progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
			progressDialog.setContentView(R.layout.fullscreenprogressbar);
		}
	}
	
	public void dismissProgressDialog() {
		Logger.debug("addressbook","addressbook dismissProgressbar >>>>>>>>>>");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	final void showProgressDialog() {
		// Shown only when created, not already showing and in the foreground.
		if (progressDialog != null && !progressDialog.isShowing()
				&& isForeground) {
			progressDialog.show();
		}
	}

	public String getMyGroupNo(int enterpriseId) {
		// The first staff row of the organisation with your own UM id gives the department number;
		// with no row the previous myGroupNo is returned.
		int myUmid = DataManager.getInstance().mySelf().UMId();
		List<StaffInfoBean> slist = dbHelper
				.findAllByWhere(
						StaffInfoBean.class,
						"enterpriseId=="
								+ enterpriseId
								+ " And umid==" + myUmid);
		if (slist != null && slist.size() > 0) {
			myGroupNo = slist.get(0).getGroupNo();
		}
		Logger.trace("getMyGroupNo myGroupNo:" + myGroupNo);

		return myGroupNo;
	}

	private void buildSearchIndex(List<StaffInfoBean> slist) {
		int id = 0;
		// Each staff becomes a search entry with a running gid and the texts name, phone and, for
		// a UM id above 0, "um"; the bean rides along in user_data so searchStaffList can return
		// it.
		contactSearch = new ContactSearch(3);
		String name;
		String number;
		for (int i = 0; i < slist.size(); i++) {
			StaffInfoBean infor = slist.get(i);
			name = infor.getName();
			number = infor.getPhone();
			ContactSearch.Contact contact = contactSearch.new Contact();
			contact.gid = id;
			contact.infos.add(name);
			contact.infos.add(number);
			if (infor.getUmid() > 0) {
				contact.infos.add("um");
			}
			contact.user_data = infor;

			try {
				contactSearch.add(contact);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The id still advances when adding an entry fails, so later entries keep their list
			// position as gid.
			id++;
		}
	}

	private List<StaffInfoBean> searchStaffList() {
		ArrayList<ContactSearch.Contact> contactTemp = new ArrayList<>();
		List<StaffInfoBean> staffList = new ArrayList<StaffInfoBean>();
		contactTemp.clear();
		try {
			// An empty query returns the indexed entries, which are mapped back to their beans; an
			// encoding error yields the beans collected so far.
			contactTemp = contactSearch.search("", 0);
			Logger.trace("contactTemp:" + contactTemp.size());

			for (int i = 0; i < contactTemp.size(); i++) {
				ContactSearch.Contact temp = contactTemp.get(i);
				StaffInfoBean item = (StaffInfoBean) temp.user_data;
				staffList.add(item);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return staffList;
	}

	private void showRepairTip() {
		Logger.trace("showRepairTip createOrgidAddressTag:" + ConfigEnterpriseActivity1.createOrgidAddressTag + " orgid:");
		
		if (repairTipImage != null) {
			// One-shot tip: when the tag set by ConfigEnterpriseActivity1 equals the current
			// organisation, the repair image replaces the tree and the tag goes back to -1, so the
			// next resume shows the tree.
			if (app.company != null && app.company.getOrgId() == ConfigEnterpriseActivity1.createOrgidAddressTag) {
				repairTipImage.setVisibility(View.VISIBLE);
				orgExpandListContainer
						.setVisibility(View.GONE);
				ConfigEnterpriseActivity1.createOrgidAddressTag = -1;
			} else {
				dismissRepairTip();
			}
		}

	}

	//不显示修复提示
	private void dismissRepairTip() {
		Logger.trace("dismissRepairTip repairImagetips!=null:"
				+ (repairTipImage != null));
		if (repairTipImage != null) {
			
			repairTipImage.setVisibility(View.GONE);
			orgExpandListContainer
					.setVisibility(View.VISIBLE);
		}

	}
	
	private void loadStaffAsync(int pos, int id) {
		// Remembers the clicked row, then loads the staff by id on a background task that opens
		// its card.
		pendingPosition = pos;
		if (activeInstance != null) {
			new EnterpriseLoadTask(activeInstance).execute(id, pos);
		}
	}

	View.OnClickListener titleClickListener = new AddressBookTitleClickListener(this);
	View.OnClickListener moreClickListener = new AddressBookMoreClickListener(this);
	private View.OnClickListener menuClickListener = new AddressBookMenuClickListener(this);
	AdapterView.OnItemClickListener itemClickListener = new AddressBookItemClickListener(this);

	Dialog progressDialog;

	public Handler dataHandler = new AddressBookDataHandler(this);

	Handler positionHandler = new AddressBookPositionHandler(this);

	public Handler msgHandler = new AddressBookMessageHandler(this);

	MenuDialog menuPopup = new MenuDialog(context);

	public boolean enterpriseLoading = false;

	private Handler letterHandler = new AddressBookLetterHandler(this);

	boolean firstLoad = true;
	Handler mainHandler = new AddressBookMainHandler(this);
	String tagName = getClass().getSimpleName();
	DataBusListener getStaffBus = new AddressBookGetStaffBus(this);
	DataBusListener getGroupBus = new AddressBookGetGroupBus(this);
	DataBusListener editStaffBus = new AddressBookEditStaffBus(this);
	Handler netHandler = new AddressBookLoadHandler(this);
	public ContactSearch contactSearch = null;
	public boolean busy = false;
	public Handler addressHandler = new AddressBookHandler(this);
	Runnable refreshTask = new AddressBookRefreshRunnable(this);
	Runnable scrollTask = new AddressBookScrollRunnable(this);
	public int pendingPosition = -1;

	// ---------------------------------------------------------------- listeners, handlers and tasks of this screen

	/** The two pages: the contacts (page 0) and, once an organisation is shown, the organisation (page 1). */
	static class AddressBookPagerAdapter extends PagerAdapter {
		/**
		 * Pages come from act.headerViews; refreshPages keeps the contacts view at index 0.
		 */
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookPagerAdapter(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		public int getPageCount() {
			return act.headerViews.size();
		}

		/** Puts the contacts page first and redraws the pager. */
		public void refreshPages() {
			if (act.normalListView != null && !act.headerViews.contains(act.normalListView)) {
				act.headerViews.add(0, act.normalListView);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return act.headerViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = act.headerViews.get(position);
			// Page views are reused, so a view is added only when it has no parent yet.
			if (page.getParent() == null) {
				container.addView(page);
			}
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
			// which is needed because refreshPages can insert a page at index 0 and shift the
			// others.
			return POSITION_NONE;
		}
	}

	/** Swiping to a page switches the mode: page 0 the contacts, page 1 the organisation. */
	static class AddressBookPageChangeListener implements ViewPager.OnPageChangeListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookPageChangeListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onPageSelected(int position) {
			// Acts only when the page and showEnterprise disagree, so the setCurrentItem calls
			// made by switchView do not switch again.
			if (position == 0 && act.showEnterprise) {
				act.showContactList();
			} else if (position == 1 && !act.showEnterprise) {
				act.showEnterpriseList();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/** Hides the side-bar letter. */
	static class AddressBookDelayedRefresh implements Runnable {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookDelayedRefresh(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void run() {
			act.letterTextView.setVisibility(View.GONE);
		}
	}

	/** Redraws the contacts and the organisation lists. */
	static class AddressBookRefreshRunnable implements Runnable {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookRefreshRunnable(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void run() {
			act.refreshContactAdapter();
			act.notifyAdaptersChanged();
		}
	}

	/** Scrolls the contacts back to the first row (the search header). */
	static class AddressBookScrollRunnable implements Runnable {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookScrollRunnable(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void run() {
			act.contactsListView.setSelection(0);
		}
	}

	/** The dialog shown while the contacts load: closed once they are loaded. */
	static class AddressBookLoadTimerTask extends TimerTask {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookLoadTimerTask(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void run() {
			// Runs on the timer's thread once a second; after the users are loaded it closes the
			// dialog, ends the loading state and cancels itself.
			if (MyApp.myApp.hasLoadedUser) {
				act.dismissProgressDialog();
				MyApp.myApp.loadingContacts = false;
				cancel();
			}
		}
	}

	/** Loads a staff of the flat list from the local database, then opens the staff's card. */
	static class EnterpriseLoadTask extends AsyncTask<Integer, Void, StaffInfoBean> {
		private final AddressBookActivity_Ver3ViewPager act;

		EnterpriseLoadTask(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		protected StaffInfoBean doInBackground(Integer... params) {
			// params[0] is the staff id; the first stored row with that id is returned, or null
			// when there is none.
			List<StaffInfoBean> list = act.dbHelper.findAllByWhere(StaffInfoBean.class, "id==" + params[0].intValue());
			return list != null && list.size() > 0 ? list.get(0) : null;
		}

		@Override
		protected void onPostExecute(StaffInfoBean staff) {
			// No stored row means no card is opened.
			if (staff == null) {
				return;
			}
			Intent card = new Intent(act.context, Personal_Card.class);
			card.putExtra(Personal_Card.TARGET, "enterprise");
			card.putExtra("phone", staff.getPhone());
			card.putExtra("clickgroupno", staff.getGroupNo());
			// The card gets both the clicked staff's department and your own, read from the
			// database by getMyGroupNo.
			card.putExtra("mygroupno", act.getMyGroupNo(staff.getEnterpriseId()));
			act.startActivity(card);
		}
	}

	/** Staff were synchronised (and stored by UMService): the organisation is reloaded. */
	static class AddressBookGetStaffBus implements DataBusListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookGetStaffBus(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onDataReceiver(Intent intent) {
			// Passes no staff, so only the reload message below changes the screen.
			act.onStaffResponse(0, 0, 0, null, 0);
			act.dataHandler.sendEmptyMessage(3);
		}
	}

	/** Departments were synchronised or one was edited ("editGroup"): the organisation is reloaded. */
	static class AddressBookGetGroupBus implements DataBusListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookGetGroupBus(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onDataReceiver(Intent intent) {
			// The edited department may be missing; onGroupResponse then only closes the dialog
			// and cancels the timeout.
			GroupInfoBean group = (GroupInfoBean) intent.getSerializableExtra(ReceiveEditDepartmentListener.EditedGroup);
			act.onGroupResponse(0, group, 0, 0);
			act.dataHandler.sendEmptyMessage(3);
		}
	}

	/** A staff was edited elsewhere: the organisation is reloaded. */
	static class AddressBookEditStaffBus implements DataBusListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookEditStaffBus(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onDataReceiver(Intent intent) {
			act.dataHandler.sendEmptyMessage(3);
		}
	}

	/** what 1: fills the organisation (tree and flat list) from the local database; 5: gives up waiting. */
	static class AddressBookLoadHandler extends Handler {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookLoadHandler(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// Message 5 is a timeout that only closes the dialog; onGroupResponse removes it when
			// an answer arrives.
			if (msg.what == 5) {
				act.dismissProgressDialog();
				return;
			}
			if (msg.what != 1 || act.app.company == null || act.groupAdapter == null) {
				return;
			}
			// loadData2 skips queuing another load while this flag is set.
			act.enterpriseLoading = true;
			int orgId = act.app.company.getOrgId();
			act.groupList.clear();
			act.groupStaffMap.clear();
			List<GroupInfoBean> groups = act.dbHelper.findAllByWhere(GroupInfoBean.class, "enterpriseId==" + orgId);
			for (GroupInfoBean g : groups) {
				act.groupList.add(g);
				List<StaffInfoBean> staffs = act.dbHelper.findAllByWhere(StaffInfoBean.class, "enterpriseId==" + orgId
						+ " and deleteTag==0 and groupNo=='" + String.valueOf(g.getNo()).replace("'", "''") + "'");
				// Departments with no non-deleted staff get no map entry.
				if (staffs != null && staffs.size() > 0) {
					act.groupStaffMap.put(g.getNo(), staffs);
				}
			}
			act.groupAdapter.notifyDataSetChanged();
			// After the tree is refilled, every staff is merged into the flat list by id.
			act.addAllStaffToAdapter();
			act.enterpriseLoading = false;
		}
	}

	/**
	 * 0 shows msg.obj as a toast, 1 puts a staff into the tree and the flat list, 2 a department, 3
	 * reloads the organisation, 4 hides the network tips, -110 hides the soft keyboard.
	 */
	static class AddressBookDataHandler extends Handler {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookDataHandler(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (msg.obj != null) {
					UIToolKit.showToastShort(act.context, (String) msg.obj);
				}
				break;
			case 1:
				// A staff goes into the tree when it exists, and into the flat list through
				// addStaffToAdapter.
				if (act.groupAdapter != null) {
					act.groupAdapter.addStaff((StaffInfoBean) msg.obj);
					act.groupAdapter.notifyDataSetChanged();
				}
				act.addStaffToAdapter((StaffInfoBean) msg.obj);
				break;
			case 2:
				if (act.groupAdapter != null) {
					act.groupAdapter.addGroup((GroupInfoBean) msg.obj);
					act.groupAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				// Message 3 is a request to reload the organisation from the database.
				act.netHandler.sendEmptyMessage(1);
				break;
			case 4:
				act.hide(act.netTipsView);
				break;
			case -110:
				act.input(act.getCurrentFocus(), false);
				break;
			}
		}
	}

	/** what 2 or arg1 2: redraws the lists (an icon or a contact changed); arg1 3: rebuilds the contacts. */
	static class AddressBookMessageHandler extends Handler {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookMessageHandler(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// arg1 3 is checked first: the adapter is rebuilt and the static instance is attached
			// to the list.
			if (msg.arg1 == 3) {
				act.buildContactAdapter();
				act.contactsListView.setAdapter(contactAdapter);
			} else if (msg.what == 2 || msg.arg1 == 2) {
				act.refreshContactAdapter();
				act.notifyAdaptersChanged();
			}
		}
	}

	/** Redraws the contacts. */
	static class AddressBookMainHandler extends Handler {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookMainHandler(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			act.refreshContactAdapter();
		}
	}

	/** Redraws the contacts. */
	static class AddressBookHandler extends Handler {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookHandler(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			act.refreshContactAdapter();
		}
	}

	/** Redraws the organisation lists. */
	static class AddressBookEnterpriseHandler extends Handler {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookEnterpriseHandler(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			act.notifyAdaptersChanged();
		}
	}

	/** Hides the side-bar letter. */
	static class AddressBookLetterHandler extends Handler {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookLetterHandler(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			act.letterTextView.setVisibility(View.GONE);
		}
	}

	/** Scrolls the shown list to the row given as what; a stale position leaves the list where it is. */
	static class AddressBookPositionHandler extends Handler {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookPositionHandler(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// Mirrors getLetterPosition's choice of list; an exception while scrolling is ignored.
			try {
				if (act.showEnterprise && !act.isOrgListMode) {
					act.enterpriseListView.setSelection(msg.what);
				} else {
					act.contactsListView.setSelection(msg.what);
				}
			} catch (Exception e) {
			}
		}
	}

	/** A click on the screen outside the inputs closes the soft keyboard. */
	static class AddressBookLayoutClickListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookLayoutClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.input(v, false);
		}
	}

	/** The network tips' button opens the wireless settings. */
	static class AddressBookSetNetClickListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookSetNetClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			act.startActivity(intent);
		}
	}

	/** Scrolling the contacts closes the soft keyboard. */
	static class AddressBookScrollListener implements AbsListView.OnScrollListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookScrollListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			act.input(view, false);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	/** A click on the contacts' search box opens the soft keyboard. */
	static class AddressBookSearchClickListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookSearchClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.input(v, true);
		}
	}

	/** A click on the organisation's search box opens the soft keyboard. */
	static class AddressBookOrgSearchClickListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookOrgSearchClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.input(v, true);
		}
	}

	/** The contacts' clear button empties their search box. */
	static class AddressBookClearSearchListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookClearSearchListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.searchBox.setText("");
			act.refreshContactAdapter();
		}
	}

	/** The organisation's clear button empties its search box. */
	static class AddressBookOrgClearSearchListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookOrgClearSearchListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.orgSearchBox.setText("");
			act.notifyAdaptersChanged();
		}
	}

	/** Filters the contacts by their search text; the clear button shows while there is text. */
	static class AddressBookSearchWatcher implements TextWatcher {
		private final AddressBookActivity_Ver3ViewPager act;
		private int length = 0;

		AddressBookSearchWatcher(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The second argument is true only when the text is non-empty and longer than before,
			// e.g. "zh" to "zha" gives true, "zha" to "zh" or clearing gives false.
			String text = s.toString();
			if (text.length() > 0) {
				act.show(act.clearSearchButton);
			} else {
				act.hide(act.clearSearchButton);
			}
			if (contactAdapter != null) {
				contactAdapter.addressbookQuery(text, text.length() > 0 && text.length() > length);
			}
			length = text.length();
		}
	}

	/** Filters the organisation's flat list by its search text. */
	static class AddressBookOrgSearchWatcher implements TextWatcher {
		private final AddressBookActivity_Ver3ViewPager act;
		private int length = 0;

		AddressBookOrgSearchWatcher(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Same as the contacts watcher without the non-empty check, e.g. "ab" to "a" gives
			// false and "a" to "ab" true.
			String text = s.toString();
			if (text.length() > 0) {
				act.show(act.orgClearSearchButton);
			} else {
				act.hide(act.orgClearSearchButton);
			}
			if (act.enterpriseAdapter != null) {
				act.enterpriseAdapter.addressbookQuery(text, text.length() > length);
			}
			length = text.length();
		}
	}

	/** Switches between the contacts and the organisation; without one, the organisation chooser opens. */
	static void toggleMode(AddressBookActivity_Ver3ViewPager act) {
		// Contacts and organisation swap; without a logged-in organisation EnterpriseOpener is
		// opened instead.
		if (act.showEnterprise) {
			act.showContactList();
		} else if (act.isEnterpriseUser) {
			act.showEnterpriseList();
		} else {
			new EnterpriseOpener(act.context).open();
		}
	}

	/** The title switches between the contacts and the organisation. */
	static class AddressBookTitleClickListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookTitleClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			toggleMode(act);
		}
	}

	/** The title's second button switches between the contacts and the organisation. */
	static class AddressBookTabTwoClickListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookTabTwoClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			toggleMode(act);
		}
	}

	/** The title's "more" button: the organisation menu (an admin's or a member's), or the contacts menu. */
	static class AddressBookTabOneClickListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookTabOneClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// The popup is rebuilt on each press from the current mode and the admin flag, then
			// shown under the button.
			if (act.showEnterprise) {
				act.showAddPopup(MyApp.myApp.isEnterpriseAdmin);
			} else {
				act.showAddContactPopup();
			}
			act.addPopup.showAsDropDown(v);
		}
	}

	/** Opens the current "more" menu under the clicked view. */
	static class AddressBookMoreClickListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookMoreClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// Shows the last built menu, if any.
			if (act.addPopup != null) {
				act.addPopup.showAsDropDown(v);
			}
		}
	}

	/** Opens the menu-key menu. */
	static class AddressBookMenuClickListener implements View.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookMenuClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.menuPopup.show();
		}
	}

	/** Not used by the lists; a click just closes the soft keyboard. */
	static class AddressBookItemClickListener implements AdapterView.OnItemClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookItemClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			act.input(view, false);
		}
	}

	/**
	 * A contact row (row 0 is the search header): the "circle" entry opens the circles, a circle its
	 * chat, a person the card.
	 */
	static class AddressBookContactItemClickListener implements AdapterView.OnItemClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookContactItemClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row 0 is the search header; it takes the focus and no contact is opened.
			if (position == 0) {
				act.searchBox.requestFocus();
				return;
			}
			User user = ContactAdapter.userList.get(position - 1);
			// Type 1 rows are circles: the key "circle" opens the circle list and a CircleBean
			// opens its chat; type -1, the address-book entry, does nothing and type 0 opens a
			// person's card.
			if (user.getUsertype() == 1) {
				if ("circle".equals(user.defaultUmer().key())) {
					act.startActivity(new Intent(act.context, Circle_Main.class));
				} else if (user.getUser_Infor() instanceof CircleBean) {
					CircleBean cb = (CircleBean) user.getUser_Infor();
					Intent chat = new Intent(act.context, Circle_Chat.class);
					chat.putExtra("circleid", cb.getCircleid());
					chat.putExtra("circlename", cb.getCircleName());
					chat.putExtra("circleversion", cb.getVersion());
					chat.putExtra("circletype", cb.getCircletype());
					chat.putExtra("usertype", cb.getUserType());
					chat.putExtra("mode", false);
					act.startActivity(chat);
				}
			} else if (user.getUsertype() == 0) {
				Intent intent = new Intent(act.context, Personal_Card.class);
				intent.putExtra(Personal_Card.TARGET, "AddressBookActivity");
				intent.putExtra("linkmanIndex", position - 1);
				intent.putExtra("data", user);
				act.startActivity(intent);
			}
		}
	}

	/** A long press on a person (not the secretary) offers to edit (request 1) or delete the contact. */
	static class AddressBookContactItemLongClickListener implements AdapterView.OnItemLongClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookContactItemLongClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returns false, so no menu shows, for the header, any non-person row and the UM id
			// 800.
			if (position == 0) {
				return false;
			}
			final int pos = position - 1;
			final User user = ContactAdapter.userList.get(pos);
			if (user.getUsertype() != 0 || user.defaultUmer().UMId() == 800) {
				return false;
			}
			String[] items = new String[] {act.getString(R.string.edit), act.getString(R.string.delete)};
			SysDialogToolKit.ShowListBuilder(act.context, items, user.name(), null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						act.currentUser = user;
						// currentUser and pendingIndex are read by updateContact when the system
						// editor returns request 1.
						act.pendingIndex = pos;
						Intent edit = new Intent(Intent.ACTION_EDIT,
								ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, user.id()));
						act.startActivityForResult(edit, 1);
					} else {
						act.confirmDeleteContact(user);
					}
				}
			}, "", "", "", null, null, null);
			return true;
		}
	}

	/** A staff row of the flat organisation list (row 0 is the search header) opens the staff's card. */
	static class AddressBookEnterpriseItemClickListener implements AdapterView.OnItemClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookEnterpriseItemClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row 0 is the search header; other rows map to the adapter data at position - 1.
			if (position == 0) {
				return;
			}
			StaffInfoBean staff = act.enterpriseAdapter.data.get(position - 1);
			act.loadStaffAsync(position - 1, staff.getId());
		}
	}

	/** An admin's long press on a staff row asks to delete the staff; the server's answer marks the row deleted. */
	static class AddressBookEnterpriseItemLongClickListener implements AdapterView.OnItemLongClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookEnterpriseItemLongClickListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Only admins get the delete dialog, and their own row, matched by phone, is refused
			// with a toast.
			if (position == 0 || !MyApp.myApp.isEnterpriseAdmin) {
				return false;
			}
			final StaffInfoBean staff = act.enterpriseAdapter.data.get(position - 1);
			if (DataManager.getInstance().mySelf().key().equals(staff.getPhone())) {
				UIToolKit.showToastShort(act.context, "无法删除自己！");
				return true;
			}
			SysDialogToolKit.ShowInfoBuilder(act.context, "提示", "是否要删除" + staff.getName() + "?", "是", "", "否",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// pendingStaff is set before the request so onModifyStaffResponse can
							// mark that row deleted.
							act.pendingStaff = staff;
							MyApp.myApp.enterprise.editStaff.DeleteStaff(staff);
						}
					}, null, null);
			return true;
		}
	}

	/** Switches the organisation between the department tree and the flat staff list. */
	static void toggleListMode(AddressBookActivity_Ver3ViewPager act) {
		// Flips the mode and shows it.
		act.isOrgListMode = !act.isOrgListMode;
		act.switchListMode(act.isOrgListMode);
	}

	/**
	 * The admin's organisation menu: tree or list, add department, add staff, add from the address
	 * book, new group, group message.
	 */
	static class AddressBookAddPopupListener implements AdapterView.OnItemClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookAddPopupListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The popup closes before the chosen action runs; positions follow the admin item
			// order in showAddPopup.
			act.addPopup.dismiss();
			switch (position) {
			case 0:
				toggleListMode(act);
				break;
			case 1:
				act.startActivity(new Intent(act.context, InputActivity.class).putExtra("mode", true));
				break;
			case 2:
				act.startActivity(new Intent(act.context, NewEditStaffActivity.class).putExtra("mode", true));
				break;
			case 3:
				act.startActivity(new Intent(act.context, EnterpriseSelectAddDedpartment.class));
				break;
			case 4:
				act.openCircleName();
				break;
			case 5:
				act.openMultiSelect(true);
				break;
			}
		}
	}

	/** A member's organisation menu: tree or list, new group, group message, change password, find the organisation. */
	static class AddressBookEnterpriseMenuListener implements AdapterView.OnItemClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookEnterpriseMenuListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions follow the member item order in showAddPopup.
			act.addPopup.dismiss();
			switch (position) {
			case 0:
				toggleListMode(act);
				break;
			case 1:
				act.openCircleName();
				break;
			case 2:
				act.openMultiSelect(true);
				break;
			case 3:
				act.openModifyPassword();
				break;
			case 4:
				act.openStaffCheck();
				break;
			}
		}
	}

	/** The contacts menu: a new system contact (request 0), or a message to several contacts. */
	static class AddressBookGroupMenuListener implements AdapterView.OnItemClickListener {
		private final AddressBookActivity_Ver3ViewPager act;

		AddressBookGroupMenuListener(AddressBookActivity_Ver3ViewPager act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			act.addPopup.dismiss();
			if (position == 0) {
				// Opens the system new-contact screen as request 0, handled in onActivityResult.
				act.startActivityForResult(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI), 0);
			} else {
				act.openMultiSelect(false);
			}
		}
	}

	/** Deletes the contact from the system address book and from the lists. */
	static class ContactDeleteConfirmListener implements DialogInterface.OnClickListener {
		private final AddressBookActivity_Ver3ViewPager act;
		private final User user;

		ContactDeleteConfirmListener(AddressBookActivity_Ver3ViewPager act, User user) {
			this.act = act;
			this.user = user;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Removes the system raw contacts of this contact id, the local row and the user from
			// both lists; when connNotificationState is 2 the change is also sent as "key;name".
			act.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
					ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] {String.valueOf(user.id())});
			ContactDB cdb = new ContactDB(act.context);
			cdb.open();
			cdb.deleteOneRowData(String.valueOf(user.id()));
			cdb.close();
			MyApp.myApp.userList.remove(user);
			ContactAdapter.userList.remove(user);
			if (MyApp.myApp.connNotificationState == 2) {
				MyApp.myApp.sendChangedUser.sendChangedUserList(1, user.defaultUmer().key() + ";" + user.name());
			}
			act.refreshContactAdapter();
		}
	}
}
