/*
 * An Android address-book screen shows the user's contacts on the first page of a ViewPager. When
 * an enterprise session is active, a second page shows the organization's staff, either as
 * expandable groups or as a flat, letter-indexed list. onCreate builds the pager, both list
 * headers and the adapters through initLayout, setupPagerFields and initViews. onResume then works
 * out the mode again from the app-wide enterprise flags and rebuilds or refreshes the contact
 * adapter when a shared change flag is set. Protocol, network and timer callbacks do not touch
 * views directly; they post numbered messages to the handler fields, and circle entries are kept
 * at the head of both app.contacts and the static ContactListAdapter.users list.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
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

import cn.beldano.business.lytax.StaffMerger;
import cn.beldano.um3.adapter.ContactListAdapter;
import cn.beldano.um3.adapter.StaffListAdapter;
import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.MyApp.TaxType;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDao;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.listener.ModifyResponseListener;
import cn.beldano.um3.protocol.listener.StatusListener;
import cn.beldano.um3.service.ServiceEventListener;
import cn.beldano.um3.service.ServiceStatusListener;
import cn.beldano.um3.toolKits.ContactSaveUtils;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.ContactUtils;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.DialogUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.NetworkUtil;
import cn.beldano.um3.toolKits.ResultUtils;
import cn.beldano.um3.toolKits.SearchItem;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.toolKits.TouchingLetterListener;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.MutilSelectPeopleActivity;
import cn.beldano.um3.ui.circle.Circle_Name;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice_Send;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.um3.ui.enterprise.StaffCheckEnterpriseActivity1;
import cn.beldano.um3.ui.view.AvatarView;
import cn.beldano.um3.ui.view.DialogMenu;
import cn.beldano.um3.ui.view.KeyMenuHelper;
import cn.beldano.um3.ui.view.PopupItem;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.config.ConfigManager;
import cn.beldano.umlx.data.store.StaffStore;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshFooterListener;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshView;

import com.afinal.FinalDb;
import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PersonalCantact extends BaseActivity implements View.OnTouchListener, StatusListener, ModifyResponseListener, ServiceStatusListener,
		ServiceEventListener, TouchingLetterListener, PullToRefreshFooterListener {
	/**
	 * Shared reference to the live screen: onCreate always sets it and onResume sets it only when
	 * it is null. startLoad runs its task against this instance rather than against this.
	 */
	public static PersonalCantact currentInstance = null;
	/**
	 * Static, so it outlives the activity. buildNormalData and reloadContacts replace it with a
	 * new adapter, and refreshContactAdapter and onResume only notify it.
	 */
	public static ContactListAdapter contactAdapter = null;//联系人列表适配器
	private static boolean pendingFlag = false;
	private static boolean checkedFlag = false;
	GroupListAdapter groupAdapter;//组织结构适配器
	TitleBar titleBar;//标题栏
	ListView contactsList;//联系人列表
	private ListView orgListView;//组织结构的单列表
	private ExpandableListView orgExpandList;//可折叠的组织结构列表
	private LinearLayout searchLayout;
	RelativeLayout netTips;//网络连接异常提示布局
	private Button setNetButton;//网络设置按钮
	Handler staffHandler;
	String pendingKey;
	boolean netTipsShown;
	MySideBar sideBar;//侧边栏字母索引
	TextView letterHint;//中央显示的字母提示
	private boolean needsRefresh;
	private boolean needsNotify;
	private boolean needsReload;
	String groupNo;
	boolean fromAddBook;
	TextView progressTip;//加载框中的提示文字
	private View normalView = null;//普通的列表界面
	private View orgView = null;//组织结构布局
	private ImageView repairTip;
	private View orgListContainer;
	ViewPager pager;//普通列表与组织结构切换的viewpager
	ContactPagerAdapter pagerAdapter;
	Dialog progressDialog;
	
	private View normalHeader;//列表头：普通的通讯录界面
	VoiceEditTextForAddressbook searchBox;//搜索框：普通的通讯录界面
	Button clearButton;//清空按钮：普通的通讯录界面
	
	private View orgHeader;//列表头：组织结构的通讯录界面
	VoiceEditTextForAddressbook orgSearchBox;//搜索框：组织结构的通讯录界面
	Button orgClearButton;//清空按钮：组织结构的通讯录界面
	
	private PopupMenu popupMenu;
	PopupMenu orgPopupMenu;
	DialogMenu dialogMenu;
	User currentUser;
	int pendingIndex;
	FinalDb db = null;//数据库操作辅助类
	/**
	 * Starts with an empty list when the field is initialised. loadEnterpriseList replaces it only
	 * when the database returns staff rows, and addStaffToOrg merges into or appends to its staffs
	 * list.
	 */
	StaffListAdapter orgAdapter = new StaffListAdapter(context, new ArrayList<StaffInfoBean>());//组织结构单列表的适配器
	private boolean netTipsPending = false;
	/**
	 * Read once when the activity object is constructed; findGroupNo reads the account id again
	 * into its own local instead of using this field.
	 */
	int userId = AppContext.getInstance().getAccount().getUmid();	//当前登陆用户的用户id
	/**
	 * True while the organization page is the target. showEnterpriseList and showPage(true) set
	 * it, while showContacts and clearEnterpriseState clear it; updateTitle and positionForLetter
	 * branch on it.
	 */
	boolean showEnterprise = false;//是否显示企业界面
	/**
	 * Selects the popup label and icon in showPopupMenu and which adapter positionForLetter reads.
	 * initContactList resets it to true each time the layout is built.
	 */
	boolean expandList = true;//true：组织结构按层次展示
	boolean isResumed = false;
	Object lock = new Object();
	GroupInfoBean pendingGroup = null;
	StaffInfoBean pendingStaff = null;
	List<GroupInfoBean> groupList = new ArrayList<GroupInfoBean>();
	/**
	 * Passed by reference to GroupListAdapter in initGroupAdapter, so the adapter and this
	 * activity share one table. expandGroup locks on this object.
	 */
	private Hashtable<String, List<StaffInfoBean>> staffGroups = new Hashtable<String, List<StaffInfoBean>>();
	/**
	 * Selects the title state in both updateTitleStatus methods: 0 shows online when connected, 1
	 * shows connecting, 2 resets to offline and shows an error toast; any other value changes
	 * nothing while a network is present.
	 */
	private int netStatus = 0;
	private HideLetterTask hideLetterTask = new HideLetterTask(this);
	/**
	 * Pages of the pager in order. normalView is always index 0 and orgView, once appended, is
	 * index 1, which are the indexes showPage and backToContacts pass to setCurrentItem.
	 */
	List<View> headerViews = new ArrayList<View>();//viewpager中normalView和orgView的布局集合
	/**
	 * Makes onResume inject circle entries only on the first resume of this instance.
	 */
	private boolean firstResume = true;
	boolean isEnterprise = false;
	int pendingCount = 0;
	int refreshCount = 0;
	int pausedState = 0;
	boolean expandedDefault = true;
	public PullToRefreshView pullRefresh = null;
	private boolean refreshing = false;
	View.OnClickListener addClickListener = new AddClickListener(this);
	View.OnClickListener optionClickListener = new OptionClickListener(this);
	AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);
	Runnable refreshTask = new RefreshTask(this);
	public boolean isLoading = false;
	Handler refreshHandler = new RefreshHandler(this);
	Runnable loadRunnable = new LoadRunnable(this);
	/**
	 * While false and the app is in enterprise mode, every refreshMode call sends message 1 to
	 * refreshHandler; onEnterpriseLogin resets it to false.
	 */
	public boolean orgLoaded = false;
	/**
	 * Lets showPage(true) call refreshEnterprise only once per resume: onResume sets it and
	 * refreshEnterprise clears it.
	 */
	boolean firstRun = true;
	Handler contactHandler = new ContactHandler(this);
	public Handler messageHandler = new MessageHandler(this);
	KeyMenuHelper keyMenu = new KeyMenuHelper(context);
	public Handler uiHandler = new UiHandler(this);
	Handler scrollHandler = new ScrollHandler(this);
	private Handler letterHandler = new LetterHandler(this);
	public Handler statusHandler = new StatusHandler(this);
	String tag = getClass().getSimpleName();
	private ContactSearch contactSearch = null;
	/**
	 * Set by startLoad to the organization id it loads; -1 until a load starts.
	 */
	public int orgPosition = -1;
	
	/**
	 * Inflates both pager pages without a parent, then registers the normal page. setupPagerFields
	 * calls this before it looks up the pull-to-refresh view and list views inside normalView and
	 * orgView, so those lookups depend on this running first.
	 */
	public void initViews()
	{
		normalView = LayoutInflater.from(context).inflate(R.layout.addressbook_normal, null);
		orgView = LayoutInflater.from(context).inflate(R.layout.addressbook_org, null);
		repairTip = (ImageView) orgView.findViewById(R.id.repairorg_tip);
		orgListContainer = orgView.findViewById(R.id.addressbook_expandlistview);
		setupViews();
	}
	
	/**
	 * Only the contacts page is added here, so the pager has a single page until showOrgPage or
	 * refreshMode appends orgView.
	 */
	public void setupViews()
	{
		headerViews.add(normalView);//放进viewpager中
		refreshPager();//刷新viewpager
		refreshContactAdapter();//刷新联系人列表
	}
	
	public void showOrgPage(){
		// orgView is appended only when the pager adapter reports no organization page yet, so
		// repeated calls never add it twice.
		if(pagerAdapter.getOrgPageCount() > 0)
		{
		}else{
			headerViews.add(orgView);	
		}
		titleBar.setOrgMode(true);
		refreshPager();//刷新viewpager
		refreshAllAdapters();//刷新组织结构的适配器
	}
	
	public void refreshPager()
	{
		if(pagerAdapter != null)
			pagerAdapter.refresh();
	}
	
	public void refreshContactAdapter()
	{
		if(contactAdapter != null)
			contactAdapter.notifyDataSetChanged();
	}
	
	public void refreshAllAdapters()
	{
		if(groupAdapter!=null)
			groupAdapter.notifyDataSetChanged();
		if(orgAdapter!=null)
			orgAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the contact adapter, with circles, only when the enterprise view is both logged in
	 * and displayed. showContacts then always switches back to the contacts page and clears
	 * showEnterprise.
	 */
	public void reloadContacts()
	{
		refreshCount=0;
		if(app.enterpriseLoggedIn && showEnterprise)
		{
			addCirclesToContacts();
			contactAdapter = new ContactListAdapter(context, R.layout.contactitem, new ArrayList<User>(MyApp.instance.contacts), true);
		}
		showContacts();
	}
	
	/**
	 * An empty network name counts as no network. app.netPromptState gates the no-network toast:
	 * while offline it is shown only when the state is 0 and then set to -1, and any call made
	 * while a network exists resets it to 0. For example, three calls while offline toast once,
	 * and the toast returns only after a call has been made online.
	 */
	public void updateTitleStatus(){
		Logger.error("setTitleStatus11111111111111111111>>>>>>isTipsNet:" + netTipsPending + " netStatus:" + netStatus);
		if(AddressbookVMain.instance!=null)AddressbookVMain.instance.refreshTitle();
		if(!NetworkUtil.getNetworkName(context).equals("")){//如果有网
			app.netPromptState = 0;
			switch(netStatus){
				case 0:
					hide(netTips);
					if(ToastUtils.isConnected(context, false))
					{	
						titleBar.showOnline();	
						Logger.info("setTitleStatus011111111111111111111showLink>>>>>>");
					}else
					{
						Logger.info("setTitleStatus02222222222222showNetOffline>>>>>>");
					}
					break;
				case 1:
					titleBar.showConnecting();
					hide(netTips);
					break;
				case 2:
					resetNetTitle();
					String string = context.getString(R.string.no_net_contect);
					ToastUtils.showError(context, string);
					break;
			}
		}else{//如果没网
			if(app.netPromptState == 0){
				ToastUtils.show(context, getString(R.string.no_network_prompt));
				app.netPromptState = -1;
			}
			resetNetTitle();
		}	
	}
	
	/**
	 * Same title logic as updateTitleStatus, but the caller decides whether the offline toast
	 * appears, netPromptState is not used, and the main address-book title is not refreshed.
	 */
	public void updateTitleStatusToast(boolean isToast){
		Logger.log("addressbook", "setTitleStatus isneedtip 2222>>>>>>isTipsNet:" + netTipsPending + " netStatus:" + netStatus);
		if(!NetworkUtil.getNetworkName(context).equals("")){//如果有网
			switch(netStatus){
				case 0:	
					hide(netTips);
					if(ToastUtils.isConnected(context, false)){
						titleBar.showOnline();
						Logger.info("setTitleStatus011111111111111111111showLink>>>>>>");						
					}else{
						Logger.info("setTitleStatus02222222222222showNetOffline>>>>>>");		
					}
					break;
				case 1:
					titleBar.showConnecting();
					hide(netTips);
					break;
				case 2:
					resetNetTitle();
					String string = context.getString(R.string.no_net_contect);
					ToastUtils.showError(context, string);
					break;
			}
		}else{//如果没网
			if(isToast)
				ToastUtils.show(context, getString(R.string.no_network_prompt));
			resetNetTitle();
		}		
	}
	
	/**
	 * Shows the network tip bar only if a tip is pending, then clears the flag, so each resume
	 * shows the bar at most once. Message 4 is posted to statusHandler after 10 seconds.
	 */
	public void resetNetTitle(){
		titleBar.showOffline();
		if(netTipsPending)
			show(netTips);
		statusHandler.sendEmptyMessageDelayed(4, 10000L);
		netTipsPending = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// db must be set before initLayout, because initLayout reaches loadEnterpriseList through
		// initContactList and that method queries db.
		super.onCreate(savedInstanceState);
		Logger.log("addressbook", "addressbook onCreate >>>>>>>>>>>");
		db = MyApp.finalDb;
		isResumed = true;
		currentInstance = this;		
		setContentView(R.layout.addressbook_viewpager);//通讯录的布局文件
		initLayout();
		// Runs even when initLayout returned early, since orgExpandList is already assigned by
		// setupPagerFields at that point.
		initGroupAdapter();
		showContacts();
		app.avatarCache.register(this);
	}
	
	/**
	 * When contacts are neither loaded nor loading, it returns right after the pager fields are
	 * set up, and no headers, listeners or contact list are set up. When contacts are still
	 * loading, it shows the progress dialog and schedules LoadTimerTask on the shared timer every
	 * 1000 ms, starting immediately.
	 */
	public void initLayout()
	{
		setupPagerFields();
		boolean contactsLoaded = app.contactsLoaded;
		if(!app.contactsLoaded)
		{
			if(!app.contactsLoading)
			{
				return;
			}
			createProgressDialog();
			showProgressDialog();
			app.timer.scheduleAtFixedRate(new LoadTimerTask(this), 0L, 1000L);
		}
		
		searchLayout.setOnClickListener(new SearchLayoutClickListener(this));
		
		normalHeader = LayoutInflater.from(this).inflate(R.layout.plus_address_list_header, null);
		searchBox = (VoiceEditTextForAddressbook) normalHeader.findViewById(R.id.searchBox_addressBook);//初始化搜索框
		clearButton = (Button) normalHeader.findViewById(R.id.btn_del);//初始化清空按钮
		this.hide(clearButton);//隐藏清空按钮
		netTips = (RelativeLayout) normalHeader.findViewById(R.id.net_tips);//网络设置提醒的布局
		
		orgHeader = LayoutInflater.from(this).inflate(R.layout.plus_address_list_header, null);
		orgSearchBox = (VoiceEditTextForAddressbook) orgHeader.findViewById(R.id.searchBox_addressBook);
		orgClearButton = (Button) orgHeader.findViewById(R.id.btn_del);
		this.hide(orgClearButton);
		this.hide(orgHeader.findViewById(R.id.net_tips));
		
		// A header is added only while the list has no adapter. Older Android versions reject
		// headers added after setAdapter, and the check also stops a second header on a repeated
		// call.
		if(contactsList.getAdapter() == null){
			this.contactsList.addHeaderView(normalHeader);
		}
		
		if(orgListView.getAdapter() == null){
			this.orgListView.addHeaderView(orgHeader);
		}
		
		titleBar.addButton.setOnClickListener(this.addClickListener);//标题栏加号点击事件
		
		setNetButton = (Button) normalHeader.findViewById(R.id.btn_setNet);
		setNetButton.setOnClickListener(new NetSettingClickListener(this));
		keyMenu.init();
		buildNormalData();
		initContactList();
	}
	
	//设置标题：显示公司名称或通讯录
	public void updateTitle(boolean refresh){
		if(showEnterprise){//显示公司名称
			if(app.currentEnterprise != null){
				String text = "" + app.currentEnterprise.getShortname();
				titleBar.setTitle(text);	
			}
		}else{//显示通讯录
			String text = "通讯录 " + "";
			titleBar.setTitle(text);
		}
	}	
	
	//刷新当前的模式
	public void refreshMode(){
		isEnterprise = app.enterpriseLoggedIn && app.currentEnterprise != null;
		updateTitle(false);
		
		if(showEnterprise){//如果显示的是公司组织结构	
			if(this.headerViews.size() < 2){
				this.headerViews.add(orgView);
			}
			showEnterpriseList();
		}else{//显示普通的联系人列表
			this.showContacts();
		}
		titleBar.moreButton.setOnClickListener(new MoreClickListener(this));
		titleBar.actionButton.setOnClickListener(new ActionClickListener(this));

		if(isEnterprise && !this.orgLoaded){
			refreshHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Walks every group's staff list held by the group adapter and feeds each entry through
	 * addStaffToOrg, so the flat list gains staff that only the grouped view has loaded.
	 */
	final void syncStaffs(){
		if(orgAdapter != null){
			for(Map.Entry<String, List<StaffInfoBean>> entry : this.groupAdapter.staffMap.entrySet()){
				List<StaffInfoBean> staffList = entry.getValue();
				if(staffList != null && staffList.size() > 0){
					for(StaffInfoBean staff : staffList)
					{
						addStaffToOrg(staff);
					}
				}
			}
		}
	}
	
	/**
	 * Staff that is null or belongs to an enterprise other than the current one is ignored. Each
	 * existing entry with the same id is merged with StaffMerger instead of being added again. For
	 * example, incoming id 7 with an id 7 already listed merges and does not append, while id 9
	 * with no match is appended. The adapter is notified on every accepted call.
	 */
	private void addStaffToOrg(StaffInfoBean staff)
	{
		if(staff == null)
		{
			return;
		}
		if(staff.getEnterpriseId() != getOrgId())
		{
			return;
		}
		boolean exists = false;
		if(orgAdapter != null){
			for(StaffInfoBean target : orgAdapter.staffs){
				if(staff.getId() == target.getId()){
					exists = true;
					StaffMerger.merge(staff, target);
				}
			}
		}else{
			orgAdapter = new StaffListAdapter(context, new ArrayList<StaffInfoBean>());
		}
		
		if(!exists){
			orgAdapter.staffs.add(staff);
		}
		orgAdapter.notifyDataSetChanged();
	}
	
	//显示通讯录
	public void showContacts(){	
		this.showEnterprise = false;
		updateTitle(false);
		resetMoreButton();
		showPage(false);
	}
	
	public void resetMoreButton(){
		titleBar.moreButton.setBackgroundResource(R.drawable.x_bg_btn_more);
	}
	
	public void showEnterpriseList(){ //显示企业
		Logger.verbose("showEnterpriseList>>>>>>>>>11111111111111111111111111111111111");
		this.showEnterprise = true;
		this.updateTitle(false);
		this.showPage(true);
		this.setTitleIcon();
	}
	
	public void setTitleIcon(){
		titleBar.setMoreBackground(R.drawable.x_bg_btn_more);
	}
	
	/**
	 * Creates the title bar and pager adapter before initViews, because setupViews refreshes that
	 * adapter. The list and pull-refresh lookups come after initViews, since they search inside
	 * the views it inflates.
	 */
	private void setupPagerFields(){
		titleBar = new TitleBar(this);//初始化标题栏

		pager = (ViewPager) findViewById(R.id.viewpagerLayout);
		pagerAdapter = new ContactPagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new PageChangeListener(this));
		initViews();
		letterHint = (TextView)findViewById(R.id.tvLetter);
		letterHint.setVisibility(View.GONE);
	
		sideBar = (MySideBar) findViewById(R.id.mySideBarView);
		sideBar.setOnTouchingLetterChangedListener(this);
		sideBar.active = true;
		searchLayout = (LinearLayout) findViewById(R.id.addressbook_layout);

		pullRefresh = (PullToRefreshView) normalView.findViewById(R.id.pull_refresh_content_address);
		setupRefresh();
		
		contactsList = (ListView) normalView.findViewById(R.id.contactsList_addressBook);//通讯录列表
		orgListView = (ListView) orgView.findViewById(R.id.elist);//组织结构单列表
		orgExpandList = (ExpandableListView)orgView.findViewById(R.id.addressbook_expandlistview);//组织结构的层次展示
	}
	
	/**
	 * Attaches listeners to views created in initLayout, so it must run after the headers are
	 * inflated. contactAdapter must already exist here, which the buildNormalData call just before
	 * it ensures.
	 */
	private void initContactList(){
		resetMoreButton();
		showPopupMenu(false);
		staffHandler = new StaffHandler(this);

		clearButton.setOnClickListener(new ClearSearchListener(this));
		orgClearButton.setOnClickListener(new OrgClearSearchListener(this));
		contactAdapter.setNotifyOnChange(true);

		// Posts message 0 to contactHandler after 200 ms instead of handling it at once.
		scheduleLoad();

		contactsList.setAdapter(contactAdapter);
		
		onListAdapterSet();

		contactsList.setOnScrollListener(new ContactScrollListener(this));
		searchBox.setOnClickListener(new SearchBoxClickListener(this));
		orgSearchBox.setOnClickListener(new OrgSearchBoxClickListener(this));
		this.searchBox.addTextChangedListener(new SearchTextWatcher(this));
		this.orgSearchBox.addTextChangedListener(new OrgSearchTextWatcher(this));

		Logger.log("isEnterprise:" + app.enterpriseLoggedIn + ",isCompanyNull:" + (app.currentEnterprise != null));
		isEnterprise = app.enterpriseLoggedIn && app.currentEnterprise != null;
		Logger.log("local isEnterprise:" + isEnterprise);
		this.expandList = true;
		loadEnterpriseList();
	}
	
	/**
	 * Only pull-down (header) refresh is enabled; loading more at the footer is turned off.
	 */
	private void setupRefresh(){
		this.pullRefresh.setOnHeaderRefreshListener(this);//Refresh : Here drag the List containing headView, can trigger the callback, do the refresh operation
		pullRefresh.setEnablePullLoadMoreDataStatus(false);
	}
	
	/**
	 * Acts only while a pull refresh is in progress and clears the flag first, so the success or
	 * failure animation is reported at most once per pull.
	 */
	private void stopRefresh(boolean success){
		if(refreshing && pullRefresh != null){
			refreshing = false;
			if(success){
				pullRefresh.refreshSucceeded();
			}else{
				pullRefresh.refreshFailed();
			}
		}
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {//刷新
		refreshing = true;
		app.requestSync();
		this.statusHandler.sendEmptyMessageDelayed(8, 15000L);
	}
	
	/**
	 * Page 1 is the organization list and page 0 the contacts list. In the contacts branch the
	 * pager moves only when showEnterprise is false, so showPage(false) while the enterprise view
	 * is active leaves the page where it is.
	 */
	public void showPage(boolean enterprise){
		this.pagerAdapter.refresh();
		if(enterprise){//跳转到企业界面
			if(firstRun){
				refreshEnterprise();
			}
			showEnterprise = true;
			pager.setCurrentItem(1);//企业列表的位置
		}else{
			if(!showEnterprise){
				pager.setCurrentItem(0);//通讯录联系人列表的位置
			}
		}
	}

	//统计联系人的数量
	final int countContacts()
	{
		int count = 0;
		try {
		      Cursor thisCursor = this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		      if(thisCursor!=null&&thisCursor.getCount()>0){
		    	  count = thisCursor.getCount();
		      }
		      thisCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	
		return count;
	}
	
	public void scheduleLoad(){
		contactHandler.sendEmptyMessageDelayed(0, 200L);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		Logger.verbose("requestCode:" + requestCode + ",resultCode"+resultCode+"data:"+data);
        switch (requestCode) 
        {
	        case 0:
	        	if(data==null){
	        		ResultUtils.cancelPick();
	        		return;
	        	}
	    		if(resultCode==Activity.RESULT_OK){
	    			Uri uri = data.getData();
	    			// The last segment of the returned content URI is used as the numeric contact
	    			// id; a non-numeric value fails in parseInt and is caught below.
	    			String contactId = uri.getLastPathSegment();
	    			Logger.verbose("contactId:" + contactId);
		        	String name = null;
		    		String num1 = null;
		    		String num2 = null;
	    			try {
	            		int cont_id = Integer.parseInt(contactId);
	            		
	            		PersonalInfor pinfor = ContactUtils.getPersonalInfor(cont_id, context);//重新读取联系人信息
	        			if(pinfor!=null){
	        				name = pinfor.getName();		
	        				num1 = pinfor.getPhone1();
	        				num2 = pinfor.getPhone2();		
	        				Logger.verbose("name:"+name+" number1:"+num1+" number2:"+num2);
	        				// Only the first phone number decides whether the contact is saved; an
	        				// entry with only a second number is skipped.
	        				if(num1!=null&&num1.length()>0){
	        					saveContactFromCall(num1, name, contactId);
	        				}
	        			}else{
	        				Logger.verbose("addressbookbook_ver3 requestCode == 0 onActivityResult>>>>>>>>>pinfor null:");
	        			}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	    	break; 
			case 1:
				if(data==null){
					return;
				}
				if(resultCode == Activity.RESULT_OK)
				{
					Uri uri = data.getData();
					String contactId = uri.getLastPathSegment();
					Logger.verbose("contactId:" + contactId);
					String name = null;
					String num1 = null;
					String num2 = null;
					int cont_id;
					try {
						cont_id = Integer.parseInt(contactId);
						PersonalInfor pinfor = ContactUtils.getPersonalInfor(cont_id, context);//重新读取联系人信息
						if(pinfor!=null){
							name = pinfor.getName();		
							num1 = pinfor.getPhone1();
							num2 = pinfor.getPhone2();
							Logger.verbose("name:"+name+" number1:"+num1+" number2:"+num2);
							updateContact(num1, name, cont_id);
							
							// arg1 = 2 tells messageHandler that an edited contact was updated, as
							// opposed to arg1 = 3 sent after a save.
							Message msg = messageHandler.obtainMessage();
							msg.arg1 = 2;
							msg.sendToTarget();
						}else{
							Logger.verbose("addressbookbook_ver3 requestCode == 1 onActivityResult>>>>>>>>>pinfor null:");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
        }
        // Reached for every request code except the early returns on null data.
        statusHandler.obtainMessage(-110).sendToTarget();
        super.onActivityResult(requestCode, resultCode, data);
    }

	//删除联系人
	private void confirmDeleteUser(User user) {
		DeleteUserListener dul = new DeleteUserListener(this, user);
		DialogUtils.showConfirm(context, "提示", "将同时删除系统通讯录对应联系人，确定删除？", "确定", "", "取消", dul, null,null);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		Logger.info("addressbook.....onpause isExpand......"+expandList);
		// Cleared so a pending network tip is not shown while the screen is paused; onResume sets
		// it again.
		netTipsPending = false;
		if(dialogMenu!=null){
			dialogMenu.close();
		}
		
		if(orgPopupMenu!=null){
			orgPopupMenu.close();
		}
		
		if(popupMenu!=null){
			popupMenu.close();
		}
		
		isResumed = false;
		this.dismissProgress();
		pausedState = 1;
	}

	@Override
	protected void onDestroy() {
		Logger.info("addressbook...destory...");
		app.avatarCache.unregister();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isResumed = true;
		// Re-armed so that the next showPage(true) reloads the enterprise groups once.
		firstRun = true;
		app.avatarCache.register(this);
		checkEnterpriseChanged();
		if(currentInstance == null)
			currentInstance = this;	
		MyApp.currentActivity = this;
		this.refreshMode();
		app.contactTabState = 0;
		showPage(showEnterprise);
		scheduleLoad();		
		toggleSoftInput(this.getCurrentFocus(), false);			
		// Set before updateTitleStatusToast so that, when offline, resetNetTitle shows the network
		// tip bar for this resume.
		netTipsPending = true;
		updateTitleStatusToast(false);
		
		if(firstResume){
			addCirclesToContacts();
			if (contactAdapter != null){
				 contactAdapter.notifyDataSetChanged();
			} else if(ContactListAdapter.users == null || ContactListAdapter.users.size() <= 0){
				ToastUtils.show(context, "由于安全软件限制，无法读取联系人信息！");
			}
			firstResume = false;
		}
		
		//恢复列表位置
		contactsList.setSelection(contactsList.getFirstVisiblePosition());
		
		// Only the first true branch runs per resume. An enterprise change rebuilds the list once
		// and then sets needsRefresh, which stops the same change from rebuilding the list again
		// on later resumes. A saved-contact change is consumed by clearing
		// ContactSaveUtils.changed.
		if (app.enterpriseChanged&&!needsRefresh) {
			if(!isEnterprise){
				buildNormalData();
				contactsList.setAdapter(contactAdapter);
			}
			needsRefresh = true;
		} else if(ContactSaveUtils.changed){
			if(!isEnterprise){
				buildNormalData();
				contactsList.setAdapter(contactAdapter);
			}
			ContactSaveUtils.changed = false;
		}else if(needsReload){
			buildNormalData();
			contactsList.setAdapter(contactAdapter);
			needsReload=false;
		}else if(needsNotify){
			needsNotify = false;
			contactAdapter.notifyDataSetChanged();
		}
		
		titleBar.setActive(true);
	}
	
	/**
	 * Circles are injected first so they are part of the list handed to the new adapter. The
	 * adapter receives a new ArrayList copy of the shared contacts taken at this moment.
	 */
	public void buildNormalData(){
		Logger.verbose("buildNormalData showEnterprise " + this.showEnterprise);
		if(!showEnterprise)
			addCirclesToContacts();
		contactAdapter = new ContactListAdapter(context, R.layout.contactitem, new ArrayList<User>(MyApp.instance.contacts), true);
	}
	
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		toggleSoftInput(arg0, false);
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(event.getKeyCode())
		{
		case KeyEvent.KEYCODE_MENU:
			try{
			keyMenu.toggle();
			MainActivity.instance.menuShown = true;
			}catch(Exception ex)
			{
				
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		
		return false;
	}

	public void backToContacts(){
		if(!showEnterprise){
			pager.setCurrentItem(0);
			hideRepairTip();//隐藏提示
		}
	}

	/**
	 * Grouped mode shows the expandable list and clears its search box. Flat mode hides the
	 * grouped list, closes the progress dialog and repair tip, clears the search box and reloads
	 * the flat staff list from the database.
	 */
	public void switchListMode(boolean expand){
		if(expand){//组织结构形式
			Logger.log("显示组织结构");
			show(this.orgExpandList);//组织结构显示
			hide(this.orgListView);//单列表隐藏
			if(this.orgSearchBox != null)
				this.orgSearchBox.setText("");//清空搜索框
		}else{
			Logger.log("显示单列表结构");
			hide(this.orgExpandList);//隐藏组织结构
			dismissProgress();
			show(this.orgListView);//显示单列表
			hideRepairTip();//隐藏提示
			orgSearchBox.setText("");//清空搜索框的内容
			loadEnterpriseList();
			Logger.log("elistadapter data size:" + orgAdapter.staffs.size());
			Logger.log("elistadapter data1 size:" + orgAdapter.filteredStaffs.size());
		}
	}
	
	/**
	 * Reattaches the contact list adapter and listeners on every call. Staff rows for the current
	 * organization with deleteTag 0 and version 0 are indexed, and an empty-key search gives their
	 * display order. If that search returns nothing, the raw database order is used. With no
	 * matching rows, the previous flat adapter stays in place.
	 */
	public void loadEnterpriseList(){
		contactHandler.obtainMessage(0).sendToTarget();
		contactsList.setAdapter(contactAdapter);
		contactsList.setOnItemClickListener(new ContactListItemClickListener(this));
		contactsList.setOnItemLongClickListener(new ContactListItemLongClickListener(this));
		
		if(!app.enterpriseLoggedIn){
			Logger.debug("没有初始化企业单列表部分");
		}else{
			List<StaffInfoBean> list = db.findAllByWhere(StaffInfoBean.class, "enterpriseId=" + getOrgId() + " and deleteTag=0 and version=0");
			if(list!=null && list.size() != 0){
				buildSearchIndex(list);//构建查询的索引
				List<StaffInfoBean> list_ = searchStaffs();
				if(list_ == null || list_.size() <= 0){
					list_ = list;
				}
				orgAdapter = new StaffListAdapter(context, list_);
				orgListView.setAdapter(orgAdapter);
				orgListView.setOnItemClickListener(new StaffItemClickListener(this));
				orgListView.setOnItemLongClickListener(new StaffItemLongClickListener(this));
			}
		}
	}

	public void onListAdapterSet(){
	}

	/**
	 * Resets orgLoaded so refreshMode requests a fresh load, makes the organization page present
	 * and visible, and clears the cached tax credentials.
	 */
	public void onEnterpriseLogin(){
		orgLoaded = false;
		isEnterprise = true;
		this.refreshMode();
		this.showOrgPage();//展示组织结构页面
		clearEnterpriseCache();
		showEnterpriseList();
		fromAddBook = false;
	}
	
	/**
	 * Clears the app-wide enterprise flags and every list backing the grouped and flat views, and
	 * sets the staff version to 0. The message screen is also marked to refresh.
	 */
	public void clearEnterpriseState(){
		app.enterpriseLoggedIn = false;	
		isEnterprise = false;
		app.currentEnterprise = null;
		showEnterprise = false;
		app.enterpriseSynced = false;
		refreshCount = 0;
		
		if(orgAdapter != null)
			orgAdapter.staffs.clear();
		MessageActivity_Ver3.needsRefresh = true;
		staffGroups.clear();
		groupList.clear();
		groupAdapter.staffMap.clear();
		groupAdapter.groups.clear();
		app.staffVersion = 0;
	}

	/**
	 * The stored enterprise record for this organization is switched off for automatic login. The
	 * company name and orgId are read before clearEnterpriseState, because that call sets
	 * currentEnterprise to null. The app then restarts at ActivateMainActivity in a new task and
	 * finishes the main screen and this one.
	 */
	public void exitEnterprise(){
		EnterpriseInfoBean _ent = null;
		List<EnterpriseInfoBean> entList = db.findAllByWhere(EnterpriseInfoBean.class, "orgId==" + getOrgId());
		if(entList.size() > 0)
			_ent = entList.get(0);
		if(_ent != null){
			_ent.setAutoLogin(false);
			db.update(_ent);
		}
		String name = app.currentEnterprise.getShortname();
		int orgId = getOrgId();		
		// Tax credentials are dropped only when they belong to the organization being left.
		if(app.taxOrgId == orgId){
			this.clearEnterpriseCache();
			app.taxState = TaxType.unlogin;
		}				
		if(ConfigEnterpriseActivity1.editingOrgId == app.currentEnterprise.getOrgId()){
			ConfigEnterpriseActivity1.editingOrgId = -1;
			ConfigEnterpriseActivity1.repairOrgId = -1;
		}
		contactHandler.removeMessages(0);
		app.savePreference("LastOrg",0L);	
		app.enterpriseSync.stop();
		clearEnterpriseState();
		ConfigManager.getInstance().clear();	
		if(MainActivity.instance != null)
			MainActivity.instance.refreshTabs();
		if(DateRangeUtils.isNotEmpty(name))
			ToastUtils.show(app, "退出“" + name + "”成功");
		else
			ToastUtils.show(app, "退出成功");
		Intent intent=new Intent(context, ActivateMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		if(MainActivity.instance != null)
			MainActivity.instance.finish();
		finish();
	}
	
	/**
	 * The first item's label and icon name the mode you switch to: while grouped (expandList true)
	 * it reads list display. Items appear in the order they are added, not the order declared, and
	 * that list position is what the menu listener receives.
	 */
	public void showPopupMenu(boolean enterprise){
		String menuText = "";
		if(expandList)
			menuText = "列表显示";
		else
			menuText = "组织显示";
		int icon = R.drawable.icon_enterprise_list;
		if(expandList)
			icon = R.drawable.icon_enterprise_list;
		else
			icon = R.drawable.icon_enterprise_group;
		
		if(enterprise){
			List<PopupItem> popupItems = new ArrayList<PopupItem>();
			PopupItem pi = new PopupItem(icon, menuText);
			PopupItem pi2 = new PopupItem(R.drawable.pop_add_contact, "添加成员");
			PopupItem pi5 = new PopupItem(R.drawable.icon_addgroup, "添加部门");
			PopupItem pi3 = new PopupItem(R.drawable.pop_echat, "新建群组");
			PopupItem pi4 = new PopupItem(R.drawable.pop_eexit, "登出组织");
			PopupItem pi6 = new PopupItem(R.drawable.pop_conf_e, "维护组织");
			PopupItem pi7 = new PopupItem(R.drawable.pop_add_addressbook_contact, "通讯录添加");
			PopupItem pi8 = new PopupItem(R.drawable.pop_multisendmsg, "群发消息");
			
			popupItems.add(pi);
			popupItems.add(pi5);
			popupItems.add(pi2);
			popupItems.add(pi7);
			popupItems.add(pi3);
			popupItems.add(pi8);
			
			orgPopupMenu = new PopupMenu(context, popupItems);		
			EnterpriseMenuListener listener = new EnterpriseMenuListener(this);
			orgPopupMenu.setMenuListener(listener);
		}else {
			List<PopupItem> popupItems = new ArrayList<PopupItem>();
			PopupItem pi = new PopupItem(icon, menuText);
			PopupItem pi2 = new PopupItem(R.drawable.pop_conf_e, "修改密码");
			PopupItem pi3 = new PopupItem(R.drawable.pop_echat, "新建群组");
			PopupItem pi4 = new PopupItem(R.drawable.pop_eexit, "登出组织");
			PopupItem pi6 = new PopupItem(R.drawable.pop_multisendmsg, "群发消息");
			PopupItem pi7 = new PopupItem(R.drawable.pop_conf_e, "查询组织");
			popupItems.add(pi);
			popupItems.add(pi3);
			popupItems.add(pi6);
			popupItems.add(pi2);
			popupItems.add(pi7);
			orgPopupMenu = new PopupMenu(context, popupItems);		
			StaffMenuListener listener = new StaffMenuListener(this);
			orgPopupMenu.setMenuListener(listener);
		}
	}
	
	//菜单：添加联系人和群发消息
	final void showAddMenu(){
		List<PopupItem> popupItems = new ArrayList<PopupItem>();
		PopupItem pi2 = new PopupItem(R.drawable.pop_add_contact, "添加联系人");
		PopupItem pi3 = new PopupItem(R.drawable.pop_multisendmsg, "群发消息");
		popupItems.add(pi2);
		popupItems.add(pi3);
		
		orgPopupMenu = new PopupMenu(context, popupItems);		
		AddMenuListener listener = new AddMenuListener(this);
		orgPopupMenu.setMenuListener(listener);
	}
	
	public void openNoticeSend(){
		Intent intent = new Intent();
		intent.setClass(context, EnterpriseNotice_Send.class);
		startActivity(intent);
	}
	
	/**
	 * Finds the signed-in user's own staff row by phone number in the current organization. Type 0
	 * opens the configuration screen and any other type opens the create screen, both with
	 * type=false. With no row it only shows a data error toast.
	 */
	final void openStaffConfig(){
		String phone = AppContext.getInstance().getAccount().getPhone();
		List<StaffInfoBean> slist = ConfigManager.getInstance().getDb(context).findAllByWhere(StaffInfoBean.class, "phone=='"+ phone + "' and enterpriseId=" + getOrgId() + " and deleteTag=0 and version=0");
		StaffInfoBean sb = null;
		if(slist.size()>0){
			sb = slist.get(0);
			if(sb.getType()==0){
				Intent intent = new Intent(context, ConfigEnterpriseActivity1.class);
	 	       	intent.putExtra("type", false);
	 	        startActivity(intent);		
			}else{
				Intent intent = new Intent(context, CreateEnterPriseActivity1.class);
	 	       	intent.putExtra("type", false);
	 	        startActivity(intent);		
			}
		}else{
			ToastUtils.show(context, "数据异常");
		}
	}
	
	final void openStaffCheck(){
    	Intent intent = new Intent(context,StaffCheckEnterpriseActivity1.class);
    	context.startActivity(intent);
	}
	
	/**
	 * The staff number from the user's row in the current organization is passed as the id. When
	 * no row exists, an error toast is shown and the screen finishes.
	 */
	final void openModifyPassword(){
		String phone = AppContext.getInstance().getAccount().getPhone();
		List<StaffInfoBean> staffs = db.findAllByWhere(StaffInfoBean.class, "phone=='" + phone + "' and version=0 and enterpriseId=" + getOrgId());
		StaffInfoBean staff = null;
		if(staffs.size() > 0){
			staff = staffs.get(0);
		}else{
			ToastUtils.show(context, "数据异常！");
			finish();
		}		
		if(staff != null){
			Intent intent = new Intent(context, ModifyPassword.class);
			intent.putExtra("mode", ModifyPassword.MODE_ENTERPRISE);
			intent.putExtra("id", staff.getStaffNo());
			context.startActivity(intent);
		}
	}
	
	final void openCircleName(){
		Intent intent = new Intent(context, Circle_Name.class);
		intent.putExtra("mode", false);
		intent.putExtra("isnew", true);
		startActivity(intent);
	}
	
	/**
	 * Enterprise mode opens the staff multi-select with mode 12; otherwise the contact
	 * multi-select is opened, tagged as coming from the address book.
	 */
	private void openMultiSelect(boolean isEnterprise) {
		if(isEnterprise){//企业联系人多选
			Intent i = new Intent(context, EnterpriseMultiSelect.class);
			i.putExtra("mode", 12);
			startActivity(i);
		}else{//联系人多选
			Intent i = new Intent(context, MutilSelectPeopleActivity.class);
			i.putExtra("title", "选择联系人");
			i.putExtra("type", false);
			i.putExtra("From_TAG", MutilSelectPeopleActivity.FROM_ADDRESSBOOK);
			startActivity(i);
		}
	}
	
	/**
	 * Requires a current enterprise, otherwise it only clears firstRun. When opened from the
	 * address book, it moves the group whose number equals groupNo to the front once. For example,
	 * groups [A, B, C] with groupNo matching C become [C, A, B].
	 */
	public void refreshEnterprise(){
		if(app.currentEnterprise != null){
			this.updateTitle(false);
			this.initGroupAdapter();
			this.refreshHandler.sendEmptyMessage(1);
			if(fromAddBook){//将所在部门移到最前
				fromAddBook = false;
				if(groupList.size() > 0){
					for(int i = 0; i < groupList.size(); i++){
						GroupInfoBean group = groupList.get(i);
						if(group != null && group.getNo().equals(groupNo)){
							groupList.remove(i);
							groupList.add(0, group);
							groupAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
			Logger.log("isfromAddbook == " + fromAddBook);
		}
		firstRun = false;
	}

	/**
	 * Builds the group adapter only once. The new groupList and staffGroups replace the fields, so
	 * the adapter and this activity hold the same instances, and a later clear in
	 * clearEnterpriseState empties both.
	 */
	private void initGroupAdapter() {
		if(groupAdapter == null){
		   	groupList = new ArrayList<GroupInfoBean>();
			staffGroups = new Hashtable<String, List<StaffInfoBean>>();
			
			groupAdapter = new GroupListAdapter(this, groupList, staffGroups);
			orgExpandList.setGroupIndicator(null);
			Logger.log("set adapter");
			orgExpandList.setAdapter(this.groupAdapter);
		}
	}

	/**
	 * Locks on staffGroups so that the expand and selection happen together with other code
	 * synchronised on the same table.
	 */
	public void expandGroup(int groupPosition){
		synchronized (staffGroups) {
			orgExpandList.expandGroup(groupPosition);
			orgExpandList.setSelectedChild(groupPosition, -1, true);
		}
	}
	
	public void collapseGroup(int groupPosition){
		orgExpandList.collapseGroup(groupPosition);
	}
	
	/**
	 * A cache miss leaves whatever image the avatar view already shows.
	 */
	public void loadStaffAvatar(AvatarView avatar, StaffInfoBean staff){
		Bitmap bitmap = app.avatarCache.getAvatar(staff.getUmid());
		if(bitmap!=null){
			avatar.setAvatar(bitmap);
		}
	}

	@Override
	public void applyStatus(int status) {
		messageHandler.obtainMessage(2).sendToTarget();
	}

	/**
	 * Callback from the side letter bar. The hint letter stays up for 500 ms after the last touch,
	 * because each call cancels the pending hide before posting it again. The search symbol jumps
	 * to row 0, the header, and # jumps to row 1. Any other letter with a known position is sent
	 * to scrollHandler as the message code.
	 */
	@Override
	public void search(String s) {
		letterHint.setText(s);
		letterHint.setVisibility(View.VISIBLE);
		toggleSoftInput(letterHint, false);
		
		letterHandler.removeCallbacks(hideLetterTask);
		letterHandler.postDelayed(hideLetterTask, 500L);
		
		Logger.log("s:"+s);
		if("搜".equals(s)){
			contactsList.setSelectionFromTop(0, 0);
		}else if("#".equals(s)){
			contactsList.setSelectionFromTop(1, 0);
		}else if (positionForLetter(s) >= 0) {
			int i = positionForLetter(s);
			Log.i("coder",  "position:"+i);
			scrollHandler.obtainMessage(i).sendToTarget();
		}
	}

	@Override
	public void onStatusChanged(int status) {
		messageHandler.obtainMessage(2).sendToTarget();
	}

	/**
	 * Uses the flat staff adapter's letter table only in enterprise flat mode, otherwise the
	 * contact adapter's table. It returns -1 when the letter has no entry.
	 */
	public int positionForLetter(String s){
		int position = -1;
		if(showEnterprise && expandList == false){//企业单列表模式
			Logger.error("企业列表模式显示");
			if(orgAdapter.letterPositions.get(s) != null)
				position = orgAdapter.letterPositions.get(s);
			Logger.verbose("elistadapter position:" + position);
		}else{
			if(contactAdapter.letterPositions.get(s) != null)
				position = contactAdapter.letterPositions.get(s);
			Logger.verbose("addressbookactivity position:" + position);
		}
		return position;
	}

	@Override
	public void onModifyGroupResponse(int type, int result, int orgId, int version) {
		Logger.error("onModifyGroupResponse type=" + type + ",result=" + result + ",orgid="+ orgId + ",version=" + version);
		if(result == 0 && pendingGroup !=null){
			db.deleteByWhere(GroupInfoBean.class, "enterpriseId==" + getOrgId() + " and no=='"+ pendingGroup.getNo() + "'");
			pendingGroup = null;
			statusHandler.obtainMessage(0, "删除部门成功！").sendToTarget();
		}
		statusHandler.obtainMessage(3).sendToTarget();
	}

	@Override
	public void onModifyStaffResponse(int type, int result, int orgId, int version, int operationUserId) {
		Logger.error("onModifyStaffResponse type=" + type + ",result=" + result + ",orgid="+ orgId + ",version=" + version);
		if(result == 0 && pendingStaff != null){
			pendingStaff.setDeleteTag(1);
			db.update(pendingStaff, "enterpriseId==" + getOrgId() + " and groupNo=='"+ pendingStaff.getGroupNo() + "' and phone=='" + pendingStaff.getPhone() + "'");
			new StaffStore(context).remove(pendingStaff);
			pendingStaff = null;
			statusHandler.obtainMessage(0, "删除人员成功！").sendToTarget();
		}
		statusHandler.obtainMessage(3).sendToTarget();
	}

	/**
	 * Loads circles of type 1 and turns each into a contact entry with type 1, sort type 4 and the
	 * circle id as its number. Circles in state 1 are kept only while enterprise login is active
	 * and their company id matches the current organization; circles in any other state are always
	 * kept.
	 */
	public void addCirclesToContacts(){
		Logger.verbose("void AddCircleInAddressBook");
		CircleBean temp_3 = new CircleBean();
		temp_3.setName("");
		temp_3.setCompanyId(0);
		temp_3.setState(0);
		CircleDao circleDao_1 = new CircleDao(context);
		circleDao_1.open();
		List<CircleBean> circleList = circleDao_1.queryByType(1);
		circleDao_1.close();
		CircleBean circleItem = null;
		List<User> circleUserList = new ArrayList<User>();
		for(int i = 0; i < circleList.size(); i++){
			circleItem = circleList.get(i);
			if(circleItem.getState() == 1){
				if(!app.enterpriseLoggedIn){
					Logger.warn("enterprise not login");
					continue;
				}
				if(getOrgId() != circleItem.getCompanyId()){
					Logger.warn("enterprise not now login");
					continue;
				}
			}
			
			User circleUSer = new User();
			circleUSer.setName(circleItem.getName());
			circleUSer.getInfo().setNumber("" + circleItem.getId());
			circleUSer.setType(1);
			circleUSer.setCircle(circleItem);
			circleUSer.getInfo().setSortType(4);
			circleUserList.add(circleUSer);	
		}	
		
		//移除原有的圈子条目（类型为1或-1）
		for(int i = 0; i<app.contacts.size();i++){
			User temp_0 = app.contacts.get(i);
			if(temp_0.getType()==1||temp_0.getType()==-1){
				app.contacts.remove(i);
				i--;
			}
		}

		// The static adapter list is cleaned and refilled only when an adapter exists, so both
		// lists end with the same circles at the front.
		if(contactAdapter!=null&&ContactListAdapter.users.size()>0){
			for(int i = 0; i<ContactListAdapter.users.size();i++){
				User temp_1 = ContactListAdapter.users.get(i);
				if(temp_1.getType()==1||temp_1.getType()==-1){
					ContactListAdapter.users.remove(i);
					i--;
				}
			}	
		}
		if(circleUserList.size()>0){
			app.contacts.addAll(0, circleUserList);
			if(contactAdapter!=null){
				ContactListAdapter.users.addAll(0, circleUserList);
			}	
		}
	}

	/**
	 * Empty numbers are ignored. After a save, messageHandler gets arg1 = 3.
	 */
	private void saveContactFromCall(String num1, String name, String contactId) {
		if(DateRangeUtils.isEmpty(num1))
			return ;
		ContactSaveUtils.saveContact(num1, name, contactId, context);	
		sendSaveMessage(context);
	}
	
	/**
	 * Replaces the row at pendingIndex in the static list, so pendingIndex must point at the row
	 * of currentUser. Nothing happens when there is no current user or the update returns null.
	 */
	private void updateContact(String num1, String name, int contactId) {
		if(DateRangeUtils.isEmpty(num1))
			return;
		if(currentUser!=null){
			User u = ContactSaveUtils.updateContact(num1, name, contactId, context, currentUser);
			if(u!=null){
				ContactListAdapter.users.set(pendingIndex, u);
			}
		}		
	}
	
	private void sendSaveMessage(Context context) {
		Message msg = messageHandler.obtainMessage();
		msg.arg1 = 3;
		msg.sendToTarget();
	}

	public void clearEnterpriseCache(){
		app.taxUserId = 0;
		app.taxUserName = "";
		app.taxToken = "";
	}

	/**
	 * Created lazily and only once, with a fixed loading label, so later calls reuse the same
	 * dialog.
	 */
	final void createProgressDialog(){
		if(progressDialog == null){
			progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
			progressDialog.setContentView(R.layout.fullscreenprogressbar);
			progressTip = (TextView) progressDialog.findViewById(R.id.progressTip);
			progressTip.setVisibility(View.VISIBLE);
			progressTip.setText("正在加载");	
		}
	}
	
	public void dismissProgress(){
		if(progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Shows the dialog only while the activity is resumed and the dialog is not already visible.
	 */
	final void showProgressDialog(){
		if(progressDialog != null){
			if(!progressDialog.isShowing()){
				if(isResumed)		
					progressDialog.show();
			}
		}
	}
	
	/**
	 * Looks up the signed-in user's current-version staff row in the given organization. When none
	 * is found, groupNo keeps its previous value and that value is returned.
	 */
	public String findGroupNo(int orgId){
		int userId = AppContext.getInstance().getAccount().getUmid();
		List<StaffInfoBean> list = db.findAllByWhere(StaffInfoBean.class, "enterpriseId=" + orgId + " and version=0" + " and umid=" + userId);
		if(list!=null && list.size() > 0){
			groupNo = list.get(0).getGroupNo();	
		}
		return groupNo;
	}
	
	/**
	 * Each item's index is the staff's position in the given list and its data is the staff
	 * itself. Keywords are name and phone, plus the literal um when umid is positive. A staff
	 * whose add throws is logged and left out of the index.
	 */
	private void buildSearchIndex(List<StaffInfoBean> staffList){
		contactSearch = new ContactSearch(3);
		int cot = staffList.size();
		StaffInfoBean staff = null;
		for(int i = 0; i < cot; i++){
			staff = staffList.get(i);
			String name = staff.getName();
			String number = staff.getPhone();
			SearchItem si = new SearchItem(Objects.requireNonNull(contactSearch));
			si.index = i;
			si.keywords.add(name);
			si.keywords.add(number);
			if(staff.getUmid() > 0){
				si.keywords.add("um");
			}
			si.data = staff;
			try {
				contactSearch.add(si);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Searches the index with an empty key and returns the staff in result order. It returns an
	 * empty list if the search throws, and the caller then falls back to the raw list.
	 */
	private List<StaffInfoBean> searchStaffs(){
		String key = "";
		List<SearchItem> list = new ArrayList<SearchItem>();
		List<StaffInfoBean> result = new ArrayList<StaffInfoBean>();
		StaffInfoBean staff = null;
		try {
			list = contactSearch.search(key, 0);
			for(int i = 0; i < list.size(); i++){
				staff = (StaffInfoBean)list.get(i).data;
				result.add(staff);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * When the current organization is flagged for repair, it shows the tip in place of the
	 * grouped list and resets the flag to -1, so the tip appears on one resume only.
	 */
	private void checkEnterpriseChanged(){
		if(repairTip != null){
			if(getOrgId() == ConfigEnterpriseActivity1.repairOrgId){
				repairTip.setVisibility(View.VISIBLE);
				orgListContainer.setVisibility(View.GONE);
				ConfigEnterpriseActivity1.repairOrgId = -1;
			}else{
				hideRepairTip();
			}
		}
	}
	
	private void hideRepairTip(){
		if(repairTip != null){
			repairTip.setVisibility(View.GONE);
			orgListContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Records the organization id, then runs LoadTask on the shared current instance with the
	 * state and the id, in that order.
	 */
	private void startLoad(int orgId, int state){
		orgPosition = orgId;
		if(currentInstance != null)
			new LoadTask(Objects.requireNonNull(currentInstance)).execute(state,orgId);
	}
}
