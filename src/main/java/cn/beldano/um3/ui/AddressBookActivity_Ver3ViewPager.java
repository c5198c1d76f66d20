package cn.beldano.um3.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import cn.beldano.um3.adapter.EnterpriseListAdapter;
import cn.beldano.um3.adapter.LinkmanList;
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
import cn.beldano.um3.protocol.enterprise.OnModifyGroupResponseListener;
import cn.beldano.um3.protocol.enterprise.OnModifyStaffResponseListener;
import cn.beldano.um3.service.ServiceEventCallback;
import cn.beldano.um3.service.ServiceStateCallback;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.ContactPickHelper;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.ContactStore;
import cn.beldano.um3.toolKits.DialogUtil;
import cn.beldano.um3.toolKits.LetterChangeListener;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.SearchContact;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.ui.circle.Circle_Name;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EnterpriseLogin_Ver4;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice_Send;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.um3.ui.enterprise.StaffCheckEnterpriseActivity1;
import cn.beldano.um3.ui.view.AddressBookTipBar;
import cn.beldano.um3.ui.view.MenuItem2;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.PopupPanel;
import cn.beldano.um3.ui.view.StaffAvatarHolder;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.data.backstage.DataBus;
import cn.beldano.umlx.data.backstage.DataBusListener;
import cn.beldano.umlx.data.store.StaffStore;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.activity.LoginEnterprise;

import com.afinal.FinalDb;
import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddressBookActivity_Ver3ViewPager extends BaseActivity implements
		View.OnTouchListener, OnModifyGroupResponseListener,
		OnModifyStaffResponseListener,
		ServiceEventCallback, ServiceStateCallback,
		LetterChangeListener {

	/**
	 * Set in onCreate. onResume sets it only when it is null, so a newer instance's onCreate takes
	 * it over.
	 */
	public static AddressBookActivity_Ver3ViewPager activeInstance;
	/**
	 * This is static, so the adapter is shared by every instance and outlives this activity.
	 */
	public static LinkmanList contactAdapter;
	FinalDb dbHelper = null;
	public EnterpriseListAdapter enterpriseAdapter = new EnterpriseListAdapter(
			activityContext, new ArrayList<>());
	boolean tipsNetFlag = false;
	/**
	 * Read once at construction; getMyGroupNo reads the account again.
	 */
	int myUmid = DataManager.getInstance().mySelf().UMId();
	public boolean showEnterprise = false;
	boolean isOrgListMode = true;
	boolean isForeground = false;
	Object syncLock = new Object();
	GroupInfoBean pendingGroup = null;
	StaffInfoBean pendingStaff = null;
	List<GroupInfoBean> groupList = new ArrayList<>();
	Hashtable<String, List<StaffInfoBean>> groupStaffMap = new Hashtable<>();
	public int netStatus = 0;
	private AddressBookDelayedRefresh refreshRunnable = new AddressBookDelayedRefresh(
			this);
	List<View> headerViews = new ArrayList<>();
	public boolean needBuildContacts = true;
	public boolean isEnterpriseUser = false;
	int emptyCount = 0;
	public int contactCount = 0;
	int resumeCount = 0;
	int eListCount = 0;
	boolean firstSync = true;

	// 扩散菜单
	PopupMenu tipsPopup;
	PopupMenu addPopup;
	PopupPanel dismissiblePanel;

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
	private View orgExpandListContainer;
	public EnterpriseGroupAdapter groupAdapter;
	public ListView contactsListView;
	public ListView enterpriseListView;
	public ExpandableListView groupExpandableList;
	// 网络提示
	public RelativeLayout netTipsView;
	// 搜索headerview
	private View searchHeaderView;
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

	User currentUser;
	int pendingIndex; // 用于记录当前编辑联系人的索引

	String pendingTitle;
	boolean pendingFlag;
	public boolean sortShown;
	public boolean listRefreshPending;
	public boolean sortPending;

	public String myGroupNo;
	public boolean fromAddressbook;
	Handler enterpriseHandler;

	public void initViews() {
		normalListView = LayoutInflater.from(activityContext).inflate(
				R.layout.addressbook_normal, null);
		orgListView = LayoutInflater.from(activityContext).inflate(
				R.layout.addressbook_org, null);

		// 修复状态
		repairTipImage = (ImageView) orgListView
				.findViewById(R.id.repairorg_tip);
		orgExpandListContainer = orgListView
				.findViewById(R.id.addressbook_expandlistview);

		onInitData();
	}

	/***
	 * onInitData 在initViews之后执行
	 */
	public void onInitData() {

	}

	// 显示企业通讯录
	public void showEnterpriseView() {
		// The org page view is added only when the pager has no pages yet.
		if (pagerAdapter.getPageCount() <= 0) {
			headerViews.add(orgListView);
		}
		titleBar.showMoreButton(true);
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
		// The adapter is rebuilt only in the enterprise view; showContactList then switches away
		// from it.
		if (app.isEnterprise && showEnterprise) {
			addCircleEntries();
			contactAdapter = new LinkmanList(activityContext,
					R.layout.contactitem, new ArrayList<>(
							MyApp.myApp.userList), true);
		}
		showContactList();
	}

	public void updateNetworkStatus() {
		Logger.verbose("setTitleStatus11111111111111111111>>>>>>isTipsNet:"
				+ tipsNetFlag + " netStatus:" + netStatus);
		if (AddressbookVMain.instance != null) {
			AddressbookVMain.instance.netStatus = netStatus;
			AddressbookVMain.instance.refreshNetStatus();
		}
		// An empty network type is handled as having no network.
		if (!MobileToolKit.getCurrrentConnectionName(activityContext).equals("")) {
			app.noNetTipState = 0;
			// netStatus 0 shows the link state only when connected, 1 shows online, and 2
			// (offline) shows the offline state and a tip. Any other value changes nothing here.
			switch (netStatus) {
			case 0:

				hide(netTipsView);
				if (UIToolKit.checkNet(activityContext, false)) {
					titleBar.showLink();
					Logger.debug("setTitleStatus011111111111111111111showLink>>>>>>");
				} else {
					Logger.debug("setTitleStatus02222222222222showNetOffline>>>>>>");
				}
				break;
			case 1:
				titleBar.showOnline();

				hide(netTipsView);
				break;
			case 2: // 离线

				hideLoadingState();
				String offLineTip = activityContext.getString(R.string.no_net_contect);
				UIToolKit.showToastShort(activityContext, offLineTip);

				break;
			}
		} else {
			// noNetTipState 0 allows the no-network toast. Setting it to -1 suppresses the toast
			// until a connected call resets it to 0, so it appears once per outage.
			if (app.noNetTipState == 0) {
				UIToolKit.showToastShort(activityContext,getString(R.string.no_network_prompt));
				app.noNetTipState = -1;
			}
			hideLoadingState();
		}
	}

	/**
	 * This uses the same status handling as updateNetworkStatus but leaves AddressbookVMain and
	 * noNetTipState alone. The caller decides whether the no-network toast shows.
	 */
	public void updateNetworkStatusWithTip(boolean isneedTip) {
		Logger
				.info("addressbook",
						"setTitleStatus isneedtip 2222>>>>>>isTipsNet:"
								+ tipsNetFlag + " netStatus:" + netStatus);
		if (!MobileToolKit.getCurrrentConnectionName(activityContext).equals("")) {

			switch (netStatus) {
			case 0:

				hide(netTipsView);
				if (UIToolKit.checkNet(activityContext, false)) {
					titleBar.showLink();
					Logger.debug("setTitleStatus011111111111111111111showLink>>>>>>");
				} else {
					Logger.debug("setTitleStatus02222222222222showNetOffline>>>>>>");
				}
				break;
			case 1:
				titleBar.showOnline();
				hide(netTipsView);
				break;
			case 2: // 离线

				hideLoadingState();
				String offLineTip = activityContext.getString(R.string.no_net_contect);
				UIToolKit.showToastShort(activityContext, offLineTip);

				break;
			}
		} else {
			if (isneedTip) {
				UIToolKit.showToastShort(activityContext,getString(R.string.no_network_prompt));
			}

			hideLoadingState();
		}

	}

	public void hideLoadingState() {
		titleBar.showOffline();
		// tipsNetFlag is one-shot: the net tips bar shows at most once each time the flag is set,
		// which onResume does.
		if (tipsNetFlag){
			show(netTipsView);
		}
		// Each call queues another message 4 on dataHandler, 10000 ms later.
		dataHandler.sendEmptyMessageDelayed(4, 10000);
		tipsNetFlag = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.info("addressbook", "addressbook onCreate >>>>>>>>>>>");
		long startTime = System.currentTimeMillis();

		dbHelper = MyApp.finalDb;

		isForeground = true;

		activeInstance = this;

		setContentView(R.layout.addressbook_viewpager);

		initLayout();

		initGroupAdapter();

		showEnterpriseList();

		restoreLastOrg();

		app.avatarLoader.register(this);

		if (UMService.dataBus != null) {
			UMService.dataBus.register(DataBus.Type.AddressGetStaff, getStaffBus);
			UMService.dataBus.register(DataBus.Type.AddressGetGroup, getGroupBus);
			UMService.dataBus.register(DataBus.Type.ReceiveEditStaff, editStaffBus);

		} else {
			Context c = activityContext;
			// Falls back to the application instance when activityContext is still null.
			if (c == null && MyApp.myApp != null)
				c = (Context) MyApp.myApp;
			// startService is asynchronous, so this second check helps only if dataBus was set by
			// something other than this start.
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
		titleBar.showMoreButton(true);
		// LastOrg is stored as a long and read back as an int. A value of 0 or less means there is
		// no org to restore, and logout writes 0.
		int lastOrg = (int) app.getLong("LastOrg");
		if (lastOrg > 0) {
			List<EnterpriseInfoBean> list = dbHelper.findAllByWhere(EnterpriseInfoBean.class, "orgId=="+lastOrg);
			if (list.size()>0){
				// The first stored row for that org id becomes the current company.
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
		// loadData2 reads app.isEnterprise and app.company, so restoreLastOrg sets them before
		// this runs.
		loadData2();
		showEnterpriseList();
		clearEnterpriseInfo();
	}

	public void initLayout() {
		long startTime = System.currentTimeMillis();

		initViewsAndPager();

		// When contacts are neither ready nor loading, setup stops here, and the headers, search
		// boxes, listeners and contactAdapter stay unset.
		if (!app.contactsReady) {
			if (!app.contactsLoading) {
				return;
			}
			
			createProgressDialog();
			showProgressDialog();
			// While loading, the timer task first runs after 3000 ms and then repeats every 1000
			// ms.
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
		// Both headers come from the same layout. The org copy hides its net tip, so the network
		// notice shows only above the normal list.
		hide(orgSearchHeaderView.findViewById(
				R.id.net_tips));

		// Headers are added only while no adapter is set; older Android versions throw
		// IllegalStateException when addHeaderView follows setAdapter.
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
		// buildContactAdapter must run before initListeners, which calls setNotifyOnChange on
		// contactAdapter and binds it to the list.
		buildContactAdapter();
		initListeners();
	}

	// 更新标题栏展示文字
	public void updateTitle(boolean isCallAnim) {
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
		Intent loginIntent = new Intent(activityContext, EnterpriseLogin_Ver4.class);
		loginIntent.putExtra("ORG", infor);
		loginIntent.putExtra("index", position);
		startActivity(loginIntent);
	}

	/***
	 * 显示数据源
	 */
	public void loadData2() {
		Logger.info("loadData()>>>>>>>>000000000000000000000000000000000");

		isEnterpriseUser = app.isEnterprise
				&& app.company != null;
		Logger.info("local isEnterprise:" + isEnterpriseUser);
		updateTitle(false);
		if (showEnterprise) {
			// orgListView is added only while headerViews has fewer than two entries.
			if (headerViews.size() < 2) {
				headerViews.add(orgListView);
			}
			showEnterpriseList();
		} else {
			showContactList();
		}
		titleBar.setProgressVisible(false);

		// 设置title点击监听
		titleBar.rightImg.setOnClickListener(new AddressBookTabOneClickListener(this));
		titleBar.right.setOnClickListener(new AddressBookTabTwoClickListener(this));

		// Skip the load request while an enterprise load is in progress.
		if (isEnterpriseUser && !enterpriseLoading) {
			netHandler.sendEmptyMessage(1);
		}

	}

	final void addAllStaffToAdapter() {
		if (enterpriseAdapter != null) {
			Set<Map.Entry<String, List<StaffInfoBean>>> alls = groupAdapter.staffMap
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

		// Only staff of the current company are merged, and app.company must be non-null. Every
		// existing entry with the same id is merged, and the staff is appended only when none
		// matched.
		if (staff != null
				&& staff.getEnterpriseId() == app.company.getOrgId()) {
			boolean yes = false;
			if (enterpriseAdapter != null) {
				for (StaffInfoBean s : enterpriseAdapter.staffList) {
					if (staff.getId() == s.getId()) {
						yes = true;
						StaffMerger.merge(staff, s);
					}
				}
			} else {
				enterpriseAdapter = new EnterpriseListAdapter(activityContext,
						new ArrayList<StaffInfoBean>());
			}

			if (!yes) {
				enterpriseAdapter.staffList.add(staff);
			}
			enterpriseAdapter.notifyDataSetChanged();
		}
	}

	/** 显示通讯录视图 */
	public void showContactList() {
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
		pagerAdapter.refreshPages();
		Logger.info("swapeView myadapter size:" + pagerAdapter.getPageCount()
				+ ">>>>>>>>>");
		Logger.info("flag:" + showEnterpise);
		if (showEnterpise) {
			// firstLoad is set by onResume and cleared by requestGroupList, so this path requests
			// the group list at most once per resume.
			if (firstLoad) {
				requestGroupList();
			}
			this.showEnterprise = true;
			// Page 1 is the org directory and page 0 is the normal list.
			viewPager.setCurrentItem(1);
		} else {// 切换到普通列表
			// This branch moves only when showEnterprise is already false; showContactList clears
			// it before calling.
			if (!this.showEnterprise){
				viewPager.setCurrentItem(0);
			}
			
		}
	}

	/** 获得通讯录数量 */
	final int getContactCount() {
		// Returns 0 when the query finds no contacts or fails, including when the cursor is null.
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
		mainHandler.sendEmptyMessageDelayed(0, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.trace("requestCode:" + requestCode + ",resultCode" + resultCode + "data:" + data);
		// Request 0 adds the picked system contact; request 1 updates the contact being edited at
		// pendingIndex.
		if (requestCode == 0) {
			// A null result returns here, which skips message -110 and super.onActivityResult
			// below.
			if (data == null){
				ContactPickHelper.reset();
				return;
			}
			if (resultCode == RESULT_OK) {
				// The contact id is the last segment of the returned URI. A non-numeric id throws
				// NumberFormatException, which is caught below.
				String contactId = data.getData().getLastPathSegment();
				Logger.trace("contactId:" + contactId);
				try {
					PersonalInfor pinfor = ContactStore.getPersonalInfo(Integer.parseInt(contactId),
							activityContext);
					if (pinfor != null) {
						String name = pinfor.getName();
						String number1 = pinfor.getNumber1();
						String number2 = pinfor.getNumber2();
						Logger.trace("name:" + name + " number1:" + number1
								+ " number2:" + number2);
						// Only the first number is used, and number2 is only logged. A contact
						// with no first number is not added.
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
					PersonalInfor pinfor = ContactStore.getPersonalInfo(id, activityContext);
					if (pinfor != null) {
						String name = pinfor.getName();
						String number1 = pinfor.getNumber1();
						String number2 = pinfor.getNumber2();
						Logger.trace("name:" + name + " number1:" + number1
								+ " number2:" + number2);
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
		dataHandler.obtainMessage(-110).sendToTarget();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 删除确认 */
	private void confirmDeleteContact(User user) {
		ContactDeleteConfirmListener cdcl = new ContactDeleteConfirmListener(this,user);
		DialogUtil.showDialog(activityContext,"提示", "将同时删除系统通讯录对应联系人，确定删除？", "确定", "", "取消", cdcl, null, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("addressbook.....onpause isExpand......"+ isOrgListMode);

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

		isForeground = false;
		dismissProgressDialog();
		Logger.debug("addressbook.....onpause...setEListCount..."
				+ eListCount);
		// eListCount is 1 after any pause.
		eListCount = 1;
	}

	@Override
	protected void onDestroy() {
		Logger.debug("addressbook...destory...");
		unregisterBusListeners();
		app.avatarLoader.unregister();
		UMService.dataBus.unregister(DataBus.Type.AddressGetStaff);
		UMService.dataBus.unregister(DataBus.Type.AddressGetGroup);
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
		isForeground = true;
		// Lets switchView below request the group list once for this resume.
		firstLoad = true;
		registerBusListeners();
		app.avatarLoader.register(this);

		showRepairTip();
		if (activeInstance == null) {
			activeInstance = this;
		}
		MyApp.currentActivity = this;

		loadData2();

		app.badgeCount = 0;

		switchView(showEnterprise);

		scheduleDelayedLoad();

		hideKeyboard(getCurrentFocus(), false);

		resumeCount = 0;

		// This arms the net tips bar for the next hideLoadingState. The status call passes false,
		// so no toast shows on resume.
		tipsNetFlag = true;
		updateNetworkStatusWithTip(false);

		if (needBuildContacts) {
			// 通讯录
			addCircleEntries();
			if (contactAdapter != null)
				contactAdapter.notifyDataSetChanged();
			needBuildContacts = false;
		}
		// Re-selecting the first visible row keeps the scroll position after the adapter changes
		// above.
		contactsListView.setSelection(contactsListView
				.getFirstVisiblePosition());
		Logger.trace("addressbook_ver3 onresume isHasSortUserList:"
				+ app.isHasSortUserList + " isHasShowSortUserlist:"
				+ sortShown + " UserListTookit.isSortUserList:"
				+ UserListTookit.isSortUserList);
		// Only the first pending sort flag is served per resume. Enterprise users skip the rebuild
		// in the first two branches, but those flags are still cleared.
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
			// contactAdapter must already exist on this path.
			contactAdapter.notifyDataSetChanged();
		}
		Logger.info("addressbook",
				"addressbook onResume end <<<<<<<<<<inerval:"
						+ (System.currentTimeMillis() - startTime));
	}

	public void buildContactAdapter() {
		Logger.trace("buildNormalData showEnterprise "+ showEnterprise);

		if (!showEnterprise) {
			addCircleEntries();
		}
		// The adapter gets a copy of MyApp.myApp.userList. Circle entries are prepended only
		// outside the enterprise view.
		contactAdapter = new LinkmanList(activityContext,
				R.layout.contactitem, new ArrayList<>(
						MyApp.myApp.userList), true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hideKeyboard(v,false);
		return false;
	}

	/** 初始化按键事件 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			try {
				Logger.debug("KeyEvent.KEYCODE_MENU");
				menuPopup.show();
				MainActivity.act.ismenuShow = true;
			} catch (Exception e) {
				Logger.debug("KeyEvent.KEYCODE_MENU Exception");
			}
		}
		// Returns false for every key, including the menu key after the menu is shown.
		return false;
	}


	/** 切换主列表 */
	public void showContactsPage() {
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
		// true shows the group tree and clears the org search; false shows the flat list and
		// reloads it from the database.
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
					+ enterpriseAdapter.staffList.size());
			Logger.info("elistadapter data1 size:"
					+ enterpriseAdapter.displayList.size());
		}
	}

	/***
	 * 加载组织成员列表
	 */
	public void loadEnterpriseStaff() {
		// Message 0 is sent at once here, whereas scheduleDelayedLoad sends it after 200 ms.
		mainHandler.obtainMessage(0).sendToTarget();
		contactsListView.setAdapter(contactAdapter);
		contactsListView.setOnItemClickListener(new AddressBookContactItemClickListener(this));
		contactsListView.setOnItemLongClickListener(new AddressBookContactItemLongClickListener(this));
		if (app.company != null && app.isEnterprise) {
			List<StaffInfoBean> slist = dbHelper
					.findAllByWhere(
							StaffInfoBean.class,
							"enterpriseId=="
									+ app.company.getOrgId()
									+ " and deleteTag==0");
			// With no local rows, the previous enterpriseAdapter and item listeners are left as
			// they were.
			if (slist == null || slist.size() == 0) {
				Logger.debug("local db size: slist==null || slist.size()==0 ");
			} else {
				Logger.info("local db size:" + slist.size());
				Logger.debug("this is db list data in");
				// 组织成员搜索
				buildSearchIndex(slist);
				// The searched list replaces the database list only when it has entries.
				List<StaffInfoBean> staffs = searchStaffList();
				if (staffs != null && staffs.size() > 0) {
					slist = staffs;
				}
				enterpriseAdapter = new EnterpriseListAdapter(
						activityContext, slist);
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
		// enterpriseLoading is cleared first so that loadData2 below sends the load request.
		enterpriseLoading = false;

		isEnterpriseUser = true;
		loadData2();

		showEnterpriseView();
		clearEnterpriseInfo();

		showEnterpriseList();

		fromAddressbook = false;
	}

	public void clearEnterpriseData(){
		app.isEnterprise = false;
		isEnterpriseUser = false;
		app.company =null;
		showEnterprise = false;
		app.enterpriseOnline =false;
		contactCount = 0;
		if (enterpriseAdapter!=null)
			enterpriseAdapter.staffList.clear();
		MessageActivity_Ver3.needRefresh = true;
		groupStaffMap.clear();
		groupList.clear();
		groupAdapter.staffMap.clear();
		groupAdapter.groups.clear();
		app.errorState = 0;
		
		// Only the first non-null screen in this chain is refreshed.
		if (MoreAppActivity_ViewPage_LX.instance != null) {
			MoreAppActivity_ViewPage_LX.instance.updateLoginButton();
			MoreAppActivity_ViewPage_LX.instance.initTopGrid();
		} else if (MoreApp_UmTax.instance != null) {
			MoreApp_UmTax.instance.bindTitleBar();
		} else if (MoreApp_AlumniRecord.instance != null) {
			MoreApp_AlumniRecord.instance.updateLoginButton();
			MoreApp_AlumniRecord.instance.refreshData();
		} else if (MoreApp_AlumniRecord_Ver3.currentInstance != null){
			MoreApp_AlumniRecord_Ver3.currentInstance.refreshLoginButton();
			MoreApp_AlumniRecord_Ver3.currentInstance.refreshData();
		}
	}
	
	/** 登出企业通讯录 */
	public void logoutEnterprise() {
		// 修改数据库状态
		if (app.company!=null){
			EnterpriseInfoBean infor =null;
			List<EnterpriseInfoBean> elist = dbHelper.findAllByWhere(EnterpriseInfoBean.class,"orgId=="+app.company.getOrgId());
			if (elist.size()>0)
				infor = elist.get(0);
			if (infor!=null){
				infor.setAutoLogin(false);
				dbHelper.update(infor);
			}
		}
		
		// orgName is read here because clearEnterpriseData later sets app.company to null. This
		// line and the checks below need app.company to be non-null, since only the database
		// update above is guarded.
		String orgName = app.company.getShortname();
		if (app.taxOrgId==app.company.getOrgId()){
			clearEnterpriseInfo();
			app.taxState = MyApp.TaxType.unlogin;
		}
		
		if (ConfigEnterpriseActivity1.configOrgId==app.company.getOrgId()){
			ConfigEnterpriseActivity1.configOrgId = -1;
			ConfigEnterpriseActivity1.createOrgidAddressTag = -1;
		}
		
		// 恢复组织状态
		mainHandler.removeMessages(0);
		app.putLong("LastOrg", 0l);
		app.orgSession.clear();
		
		clearEnterpriseData();
		LoginEnterprise.logout();
		if (MainActivity.act != null) {
			MainActivity.act.refresh();
		}
		
		if (StringToolKit.notBlank(orgName)) {
			UIToolKit.showToastShort(app,"退出“"+orgName+"”成功");
		} else {
			UIToolKit.showToastShort(app,"退出成功");
		}
		
		Intent intent = new Intent(activityContext,ActivateMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		startActivity(intent);
		MainActivity.act.finish();
		finish();
	}

	/** 强登出登录 */
	public void onRemovedFromEnterprise(boolean sendSMS) {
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
				app.taxState = MyApp.TaxType.unlogin;
			}
			
			if (ConfigEnterpriseActivity1.configOrgId==app.company.getOrgId()){
				ConfigEnterpriseActivity1.configOrgId = -1;
				ConfigEnterpriseActivity1.createOrgidAddressTag = -1;
			}
		}
		
		// 恢复组织状态
		mainHandler.removeMessages(0);
		app.putLong("LastOrg", 0l);
		// Collapse every group before clearEnterpriseData empties groupAdapter.groups; after that,
		// this loop would see zero groups and collapse nothing.
		for (int i = 0; i < groupAdapter.groups.size(); i++) {
			groupExpandableList.collapseGroup(i);
		}

		clearEnterpriseData();
		if (MainActivity.act != null) {
			MainActivity.act.refresh();
		}
		
		if (StringToolKit.notBlank(orgName)) {
			UIToolKit.ServiceToastLong(app, "你已被“"+orgName+"”组织管理员移出！");
		} else {
			UIToolKit.ServiceToastLong(app, "你已被组织管理员移出！");
		}

		if (MyApp.currentActivity == MessageActivity_Ver3.instance
				&& MessageActivity_Ver3.instance != null) {
			MessageActivity_Ver3.needRefresh = true;
			MessageActivity_Ver3.instance.handler.sendEmptyMessage(3);
		}
	}

	/** 构建扩展菜单 */
	public void showAddPopup(boolean isOrgMode) {
		// The toggle item names the mode it switches to: in org list mode it offers 列表显示 with the
		// list icon.
		String title = "组织显示";
		if (isOrgListMode) {
			title = "列表显示";
		} else {
			title = "组织显示";
		}
		int iconId = isOrgListMode ? R.drawable.icon_enterprise_list: R.drawable.icon_enterprise_group;
		// isOrgMode picks the menu set; isOrgListMode only picks the toggle label and icon.
		if (isOrgMode) {
			List<MenuItem2> orgMode = new ArrayList<>();
			MenuItem2 item11 = new MenuItem2(iconId, title);
			MenuItem2 item1 = new MenuItem2(R.drawable.pop_add_contact,"添加成员");
			MenuItem2 item20 = new MenuItem2(R.drawable.icon_addgroup,"添加部门");
			MenuItem2 item2 = new MenuItem2(R.drawable.pop_echat, "新建群组");
			MenuItem2 item12 = new MenuItem2(R.drawable.pop_eexit, "登出组织");
			MenuItem2 item5 = new MenuItem2(R.drawable.pop_conf_e, "维护组织");
			MenuItem2 item3 = new MenuItem2(R.drawable.pop_add_addressbook_contact, "通讯录添加");
			MenuItem2 item4 = new MenuItem2(R.drawable.pop_multisendmsg, "群发消息");
			orgMode.add(item11);// 切换
			orgMode.add(item20);
			orgMode.add(item1);
			orgMode.add(item3);
			orgMode.add(item2); // 新建群组
			orgMode.add(item4);
			addPopup = new PopupMenu(activityContext, orgMode);
			AddressBookAddPopupListener listener = new AddressBookAddPopupListener(this);

			addPopup.setOnItemClickListener(listener);
		} else {
			List<MenuItem2> groupMode = new ArrayList<>();
			MenuItem2 groupItem11 = new MenuItem2(iconId, title);
			MenuItem2 groupItem1 = new MenuItem2(R.drawable.pop_conf_e, "修改密码");
			MenuItem2 groupItem2 = new MenuItem2(R.drawable.pop_echat, "新建群组");
			MenuItem2 groupItem12 = new MenuItem2(R.drawable.pop_eexit, "登出组织");
			MenuItem2 groupItem3 = new MenuItem2(R.drawable.pop_multisendmsg, "群发消息");
			MenuItem2 groupItem4 = new MenuItem2(R.drawable.pop_conf_e, "查询组织");
			groupMode.add(groupItem11); // 切换视图
			groupMode.add(groupItem2); // 新建群组
			groupMode.add(groupItem3);// 群发消息
			groupMode.add(groupItem1); // 修改密码
			groupMode.add(groupItem4);
			addPopup = new PopupMenu(activityContext, groupMode);
			AddressBookEnterpriseMenuListener groupListener = new AddressBookEnterpriseMenuListener(this);
			addPopup.setOnItemClickListener(groupListener);
		}
	}

	final void showAddContactPopup() {
		List<MenuItem2> groupItems = new ArrayList<>();
		MenuItem2 item1 = new MenuItem2(R.drawable.pop_add_contact, "添加联系人");
		MenuItem2 item2 = new MenuItem2(R.drawable.pop_multisendmsg, "群发消息");
		groupItems.add(item1);
		groupItems.add(item2);
		addPopup = new PopupMenu(activityContext, groupItems);
		AddressBookGroupMenuListener groupListener = new AddressBookGroupMenuListener(this);
		addPopup.setOnItemClickListener(groupListener);
	}

	/***
	 * 打开组织公告发送界面
	 */
	public void openEnterpriseNotice() {
		Intent intent = new Intent();
		intent.setClass(activityContext, EnterpriseNotice_Send.class);
		startActivity(intent);
	}

	/**
	 * 进入组织维护
	 */
	final void openEnterpriseControl() {
		String phone = DataManager.getInstance().mySelf().key();
		List<StaffInfoBean> slist = EnterpriseDB.getDB(activityContext)
				.findAllByWhere(
						StaffInfoBean.class,
						"phone=='"
								+ phone
								+ "' and enterpriseId=="
								+ app.company
										.getOrgId()
								+ " and deleteTag==0");
		// The row is matched by the account phone in the current org, ignoring soft-deleted rows.
		// No match shows a toast.
		Logger.info("bean size:" + slist.size());
		if (slist.size() > 0) {
			StaffInfoBean staffInfoBean = slist.get(0);
			// Staff type 0 opens the config screen; any other type opens
			// CreateEnterPriseActivity1, both with type false.
			if (staffInfoBean.getType() == 0) {
				Logger.verbose("admin in to control");
				Intent con = new Intent(activityContext,
						ConfigEnterpriseActivity1.class);
				con.putExtra("type", false);
				startActivity(con);
			} else {
				Logger.verbose("user in to control");
				Intent user = new Intent(activityContext,
						CreateEnterPriseActivity1.class);
				user.putExtra("type", false);
				startActivity(user);
			}
		} else {
			UIToolKit.showToastShort(activityContext, "数据异常");
		}
	}

	final void openStaffCheck() {
		Intent intent = new Intent(activityContext, StaffCheckEnterpriseActivity1.class);
		activityContext.startActivity(intent);
	}

	final void openModifyPassword() {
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
		// This query also matches soft-deleted rows. No match finishes the whole activity.
		if (slist.size() > 0) {
			bean = slist.get(0);
			Logger.verbose(bean.toString());
		} else {
			UIToolKit.showToastShort(activityContext, "数据异常！");
			finish();
			return;
		}
		Intent intent = new Intent(activityContext,ModifyPassword.class);
		intent.putExtra("mode", ModifyPassword.MODE_STAFF);
		intent.putExtra("id", bean.getStaffNo());
		activityContext.startActivity(intent);
	}

	final void openCircleName() {
		Intent intent = new Intent(activityContext, Circle_Name.class);
		intent.putExtra("mode", false);
		intent.putExtra("isnew", true);
		startActivity(intent);
	}

	/***
	 * 打开多选界面
	 * @param showEnterprise
	 */
	private void openMultiSelect(boolean showEnterprise) {
		if (showEnterprise) {
			Intent createGrouptIntent = new Intent(activityContext,EnterpriseMultiSelect.class);
			createGrouptIntent.putExtra("mode", 12);
			startActivity(createGrouptIntent);
		} else {
			Intent mul = new Intent(activityContext,MutilSelectPeopleActivity.class);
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
			netHandler.sendEmptyMessage(1);

			// Coming from the address book, the user's own group (myGroupNo) moves to the top.
			// Only the first match moves.
			if (fromAddressbook) {
				fromAddressbook = false;
				if (groupList.size() > 0) {
					for (int i = 0; i < groupList.size(); i++) {
						GroupInfoBean gb = groupList.get(i);
						if (gb != null && gb.getNo().equals(myGroupNo)) {
							groupList.remove(i);
							groupList.add(0, gb);
							groupAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
			Logger.info("isfromAddbook == " + fromAddressbook);
		}
		// firstLoad is cleared even when app.company is null.
		firstLoad = false;
	}

	private void initGroupAdapter() {
		// Only the first call builds the adapter. groupList and groupStaffMap are replaced here so
		// the adapter and this activity share the same instances.
		if (groupAdapter == null) {
			groupList = new ArrayList<>();
			groupStaffMap = new Hashtable<>();
			groupAdapter = new EnterpriseGroupAdapter(this, groupList,
					groupStaffMap);
			groupExpandableList.setGroupIndicator(null);
			Logger.info("set adapter");
			groupExpandableList.setAdapter(groupAdapter);
		}
	}

	public void expandGroupAt(int index) {
		// Hashtable methods lock the map itself, so holding it keeps other threads from changing
		// the map while the group expands.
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
		// A missing bitmap leaves the holder's current avatar in place.
		Bitmap bitmap = app.avatarLoader.getAvatar(bean.getUmid());
		if (bitmap != null) {
			staffAvatarHolder.setAvatar(bitmap);
		}
	}

	@Override
	public void onServiceEvent(int state) {
		msgHandler.obtainMessage(2).sendToTarget();
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		letterTextView.setText(s);
		letterTextView.setVisibility(View.VISIBLE);
		hideKeyboard(letterTextView,false);

		// Removing before posting restarts the 500 ms delay, so the letter overlay goes away only
		// 500 ms after the last letter change.
		letterHandler.removeCallbacks(refreshRunnable);
		letterHandler.postDelayed(refreshRunnable, 500);

		Logger.info("s:" + s);
		// "搜" jumps to row 0, the search header; "#" jumps to row 1, the first row after that
		// header.
		if ("搜".equals(s)) {
			contactsListView.setSelectionFromTop(0, 0);
		} else if ("#".equals(s)) {
			contactsListView.setSelectionFromTop(1, 0);
		} else if (getLetterPosition(s) >= 0) {
			int position = getLetterPosition(s);
			Log.i("coder", "position:" + position);
			positionHandler.obtainMessage(position).sendToTarget();
		}

	}

	@Override
	public void onServiceStateChanged(int state) {
		msgHandler.obtainMessage(2).sendToTarget();
	}

	/***
	 * 按首字母获取列表位置
	 * @param s
	 * @return
	 */
	public int getLetterPosition(String s) {
		int position = -1;
		if (showEnterprise && !isOrgListMode) {
			Logger.verbose("企业列表模式显示");
			// The flat staff list is used only in the enterprise view with the org tree off;
			// otherwise the contact adapter's positions apply. -1 means the letter has no entry.
			if (enterpriseAdapter.letterPositions.get(s) != null) {
				position = enterpriseAdapter.letterPositions.get(s);
			}
			Logger.trace("elistadapter position:" + position);
		} else {
			if (contactAdapter.letterPositions.get(s) != null) {
				position = contactAdapter.letterPositions.get(s);
			}
			Logger.trace("addressbookactivity position:" + position);
		}
		return position;
	}

	public void registerBusListeners() {
		// Entries are keyed by the simple class name, so a later instance replaces the earlier
		// entry, and either one's unregister removes it.
		app.protocols.groupModifier.listeners.put(tagName, this);
		app.protocols.staffModifier.listeners.put(tagName, this);
	}

	public void unregisterBusListeners() {
		app.protocols.groupModifier.listeners.remove(tagName);
		app.protocols.staffModifier.listeners.remove(tagName);
	}

	public void onStaffResponse(int type, int result, int version,
			StaffInfoBean bean, int pos) {
		Logger.info("addressbook", "onStaffReponseExecute bean null:"
				+ (bean == null));
		if (bean != null) {
			Logger.info("addressbook", "addressbook onStaffReponseExecute:" + bean.toString());
			// Responses are passed to dataHandler as messages, what 1 for staff and 2 for group,
			// with the position in arg1. Null beans are dropped.
			Message msg = dataHandler.obtainMessage();
			msg.what = 1;
			msg.obj = bean;
			msg.arg1 = pos;
			msg.sendToTarget();
		}
	}

	public void onGroupResponse(int type, GroupInfoBean bean, int result, int pos) {
		Logger.info("onGroupResponseExecute bean null:" + (bean == null));
		dismissProgressDialog();
		// Any pending message 5 on netHandler is cancelled once a group response arrives, whether
		// or not it carries a bean.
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
		// Only result 0 with a pending group removes the local group row. Message 3 below is sent
		// whatever the result.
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
		// Staff deletion is a soft delete. deleteTag 1 hides the row from loadEnterpriseStaff,
		// which reads only deleteTag==0 rows. The row is matched by org, group number and phone,
		// and StaffStore gets the same change.
		if (result == 0 && pendingStaff != null) {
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
			new StaffStore(activityContext).update(pendingStaff);
			pendingStaff = null;
			dataHandler.obtainMessage(0, "删除人员成功！").sendToTarget();
		}
		dataHandler.obtainMessage(3).sendToTarget();
	}

	/** 添加联系圈入口到我的通讯录列表开头 */
	public void addCircleEntries() {
		Logger.trace("void AddCircleInAddressBook");
		// One blank circle backs both fixed entries.
		CircleBean emptyCircle = new CircleBean();
		emptyCircle.setName("");
		emptyCircle.setCategory(0);
		emptyCircle.setState(0);

		User circle = new User();
		circle.setName("我的社交");
		circle.getContact().setNumber("circle");
		circle.setUserType(1);
		circle.setCircle(emptyCircle);
		circle.getContact().setKind(4);

		CircleDB cache = new CircleDB(activityContext);
		cache.open();
		List<CircleBean> clist = cache.queryCircleShow_In_Addressbook(1);
		cache.close();
		List<User> ulist = new ArrayList<>();
		ulist.add(circle);
		for (int i = 0; i < clist.size(); i++) {
			CircleBean item = clist.get(i);
			// Org circles (orgFlag 1) appear only while logged into that same org. When
			// isEnterprise is true this reads app.company, so it must be set.
			if (item.getOrgFlag() == 1) {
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
			circleUser.setName(item.getName());
			circleUser.getContact().setNumber(item.getCircleId() + "");
			circleUser.setUserType(1);
			circleUser.setCircle(item);
			circleUser.getContact().setKind(4);

			ulist.add(circleUser);
		}
		//删除在通讯录中的群和联系圈
		for (int i= 0; i< app.userList.size(); i++){
			User ub = app.userList.get(i);
			if (ub.getUserType()==1 || ub.getUserType()==-1){
				app.userList.remove(i);
				i--;
			}
		}
		// LinkmanList.users is static and is touched only when an adapter exists.
		if (contactAdapter!=null && LinkmanList.users.size()>0){
			for (int i= 0; i< LinkmanList.users.size(); i++){
				User ub = LinkmanList.users.get(i);
				if (ub.getUserType()==1 || ub.getUserType()==-1){
					LinkmanList.users.remove(i);
					i--;
				}
			}
		}
	
		User contactsEntry = new User();
		contactsEntry.setName("通讯录");
		contactsEntry.getContact().setNumber("circle");
		contactsEntry.setUserType(-1);
		contactsEntry.setCircle(emptyCircle);
		contactsEntry.getContact().setKind(4);
		ulist.add(contactsEntry);
		
		// ulist always holds at least the two fixed entries here. They are prepended in the order
		// 我的社交, the circles, then 通讯录.
		if(ulist.size() > 0){
			app.userList.addAll(0, ulist);
			if (contactAdapter!=null){
				LinkmanList.users.addAll(0,ulist);
			}
		}
	}

	/**
	 * The third argument receives the system contact id, not a second name.
	 */
	private void handleContactPicked(String number, String name, String name2) {
		if (!StringToolKit.isBlank(number)) {
			UserListTookit.addUser(number, name, name2, activityContext);
			notifyContactsChanged(activityContext);
		}
	}

	private void updateContact(String number, String name, int id) {
		if (!StringToolKit.isBlank(number) && currentUser != null) {
			User user = UserListTookit.updateUser(number, name, id, activityContext,currentUser);
			if (user!=null){
				// pendingIndex must point at the edited row in LinkmanList.users.
				LinkmanList.users.set(pendingIndex, user);
			}
		}
	}

	private void notifyContactsChanged(Context c) {
		Message msg = msgHandler.obtainMessage();
		msg.arg1 = 3;
		msg.sendToTarget();
	}

	public void clearEnterpriseInfo() {
		app.taxId = 0;
		app.taxAccount = "";
		app.taxKey = "";
	}

	// 创建组织加载界面进度条
	@SuppressWarnings("deprecation")
	final void createProgressDialog() {
		// The dialog is built once and reused.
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
		// The dialog shows only while in the foreground, which onPause clears, and is not shown
		// twice.
		if (progressDialog != null && !progressDialog.isShowing()
				&& isForeground) {
			progressDialog.show();
		}
	}

	public String getMyGroupNo(int enterpriseId) {
		int myUmid = DataManager.getInstance().mySelf().UMId();
		List<StaffInfoBean> slist = dbHelper
				.findAllByWhere(
						StaffInfoBean.class,
						"enterpriseId=="
								+ enterpriseId
								+ " And umid==" + myUmid);
		// The previous myGroupNo is kept when the user has no row in that org.
		if (slist != null && slist.size() > 0) {
			myGroupNo = slist.get(0).getGroupNo();
		}
		Logger.trace("getMyGroupNo myGroupNo:" + myGroupNo);

		return myGroupNo;
	}

	private void buildSearchIndex(List<StaffInfoBean> slist) {
		int id = 0;
		contactSearch = new ContactSearch(3);
		String name;
		String number;
		for (int i = 0; i < slist.size(); i++) {
			StaffInfoBean infor = slist.get(i);
			name = infor.getName();
			number = infor.getPhone();
			SearchContact contact = new SearchContact(contactSearch);
			contact.index = id;
			contact.keys.add(name);
			contact.keys.add(number);
			// Staff with a umid get an extra "um" key so they can be found by it.
			if (infor.getUmid() > 0) {
				contact.keys.add("um");
			}
			contact.data = infor;

			try {
				contactSearch.add(contact);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// id advances even when add throws, so each index stays equal to the staff's list
			// position.
			id++;
		}
	}

	private List<StaffInfoBean> searchStaffList() {
		ArrayList<SearchContact> contactTemp = new ArrayList<>();
		List<StaffInfoBean> staffList = new ArrayList<StaffInfoBean>();
		contactTemp.clear();
		try {
			// Never returns null; an encoding failure returns an empty list.
			contactTemp = contactSearch.search("", 0);
			Logger.trace("contactTemp:" + contactTemp.size());

			for (int i = 0; i < contactTemp.size(); i++) {
				SearchContact temp = contactTemp.get(i);
				StaffInfoBean item = (StaffInfoBean) temp.data;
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
			if (app.company != null && app.company.getOrgId() == ConfigEnterpriseActivity1.createOrgidAddressTag) {
				repairTipImage.setVisibility(View.VISIBLE);
				orgExpandListContainer
						.setVisibility(View.GONE);
				// The repair tip is one-shot: the tag is cleared once shown, so the next resume
				// hides the tip.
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
		// pendingPosition is set even when no task starts.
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

	AddressBookTipBar menuPopup = new AddressBookTipBar(activityContext);

	public boolean enterpriseLoading = false;

	private Handler letterHandler = new AddressBookLetterHandler(this);

	boolean firstLoad = true;
	Handler mainHandler = new AddressBookMainHandler(this);
	/**
	 * Field initializers run in order during construction, before onCreate. tagName comes from the
	 * runtime class, so a subclass registers under its own name.
	 */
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

}
