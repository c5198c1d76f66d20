/*
 * Runs the address-book screen: a two-page ViewPager whose first page lists phone contacts with
 * chat circles placed at the top, and whose second page, added once an organization is logged in,
 * shows its departments either as an expandable tree or as one flat, searchable staff list.
 * Enterprise data is loaded by posting message 1 to loadHd, which starts a background runnable
 * that reads groups and staff from the local FinalDb and posts them back one message at a time.
 * Server responses arrive through the staff and group callbacks and are forwarded to hd. The
 * static act and adapter fields, the groupData and childData collections shared with exAdapter,
 * and the flags showEnterprise, isExpand and isLoadData tie these paths together. Views must be
 * built by initView and init4Create before buildData and the list listeners run, and both search
 * boxes debounce their queries through searchHandler.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.adapter.EnterpriseMemberAdapter;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.ContactDB;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditGroup;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.ContactCompareThread;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.ContactSearchUtil;
import cn.beldano.um3.toolKits.GroupComparator;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.StaffComparator;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.UserListTookit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.MutilSelectPeopleActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.circle.Circle_Main;
import cn.beldano.um3.ui.circle.Circle_Member_List;
import cn.beldano.um3.ui.circle.Circle_Name;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EnterpriseMembersAcitvity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice_Send;
import cn.beldano.um3.ui.enterprise.EnterpriseSelectAddDedpartment;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.um3.ui.enterprise.StaffCheckEnterpriseActivity1;
import cn.beldano.um3.ui.view.AddressPopupMenu;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.MenuDialog;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlx.data.UnityDB.UnityContactDataBean;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;
import com.beldano.mytextedit.VoiceEditTextForAddressbook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Besides being the screen, the activity is the listener for sidebar letters, icon loading, staff
 * and group edit responses, pull-to-refresh and touches, so those callbacks run against the fields
 * below.
 */
public class PersonalCantact extends BaseActivity implements 
				MySideBar.OnTouchingLetterChangedListener,IconLoader.IconListener,IconLoader.LocalIconListener,
				Protocol_EditStaff.ModifyStaffListener , PullToRefreshView.OnHeaderRefreshListener , Protocol_EditGroup.ModifyGroupListener,
				android.view.View.OnTouchListener {
	
	
	/**
	 * Page-0 list of phone contacts; listHeader is attached as its row 0, which is why every click
	 * handler subtracts 1 before indexing ContactAdapter.userList.
	 */
	private ListView contactList;

	/**
	 * Flat staff list on page 1, made visible by swapeEList(false) in place of the department
	 * tree; eListHeader is its row 0.
	 */
	private ListView eList;
	
	/**
	 * Set from MyApp.db in onCreate and used for every staff, group and enterprise lookup in this
	 * class except RepairEnterprise, which opens its own handle.
	 */
	private FinalDb db = null;
	
	/**
	 * Static handle to the live instance, set in onCreate and again in onResume if null;
	 * updateEnterpriseMember starts its AsyncTask through it and hd message -110 reads its focused
	 * view.
	 */
	public static PersonalCantact act;
	
	/**
	 * Starts with an empty list so the count hint, search watcher and flat-list copy can use it
	 * before setListListener replaces it with the stored staff of the current organization.
	 */
	private EnterpriseMemberAdapter elistadapter = new EnterpriseMemberAdapter(context,new ArrayList<StaffInfoBean>());
	
	/**
	 * Static contact adapter, replaced wholesale by buildNormalData, addressPopupMenuNormal and hd
	 * message 7; each replacement must be followed by contactList.setAdapter for the list to show
	 * it.
	 */
	public static ContactAdapter adapter;
	
	/**
	 * Set true at the end of onResume and cleared by onPause and showNetOffline, so the offline
	 * banner in the list header is shown at most once per resume.
	 */
	private boolean isTipsNet = false;
	
	/**
	 * Static, so once checkNet finds no connection the flag stays set for every later instance in
	 * the same process.
	 */
	private static boolean shownNetCheckDialog = false;
    
    /**
     * Static, so the server-failure toast in checkNet appears once per process rather than once
     * per screen.
     */
    private static boolean shownConnectFailedToast = false;
	
	/**
	 * Captured when the activity object is built; later switches of the logged-in user are not
	 * reflected here.
	 */
	private int umid = DataManager.getInstance().mySelf().UMId();
	
	/**
	 * True while page 1 (organization) is the visible page; it selects the title, the menu built
	 * by the title's right button, and which adapter alphaIndexer consults.
	 */
	private boolean showEnterprise = false;
	
	private ExpandableListView expandnableListView;
	
	/**
	 * True means the department tree is shown, false means the flat staff list; the first entry of
	 * the enterprise menu flips it after calling swapeEList with its negation.
	 */
	private boolean isExpand = true ;
	
	/**
	 * True between onCreate/onResume and onPause; showProgressbar and hd message 10 do nothing
	 * while it is false, so no dialog is shown on a paused screen.
	 */
	private boolean isActivityLive = false;
	
	/**
	 * Held by loadDatable for its whole run, so a second load started by another message 1 waits
	 * until the first has posted all its messages.
	 */
	private Object syncObject = new Object();
	
	/**
	 * Group whose deletion was last confirmed; onModifyGroupResponse deletes its stored row only
	 * when the server result is 0, then clears it.
	 */
	private GroupInfoBean del_group = null;
	
	/**
	 * Staff member whose deletion was last confirmed; onModifyStaffResponse marks its stored row
	 * deleted only when the server result is 0, then clears it.
	 */
	private StaffInfoBean del_staff = null;
	
	/**
	 * Department list; buildData hands the same instance to exAdapter, but loadDatable later
	 * assigns a fresh list here, so loadHd message 4 copies it back into the adapter.
	 */
	private List<GroupInfoBean> groupData = new ArrayList<GroupInfoBean>();
	
	/**
	 * Staff lists keyed by department number (GroupInfoBean.getNo); shared with exAdapter by
	 * buildData and cleared together with the adapter's copy in quitEnterprise.
	 */
	private Hashtable<String, List<StaffInfoBean>> childData = new Hashtable<String, List<StaffInfoBean>>();
	
	private TitlePanel tp;
	
	private TextView overlay;//搜索显示提示 widget
	
	private MySideBar mySideBarView;//右侧竖条上下拉框
	
	private RelativeLayout net_tips;//网络提示
	/**
	 * Read by both setTitleStatus overloads: 0 online, 1 connecting, 2 offline; nothing in this
	 * class assigns it after the initial 0.
	 */
	private int netStatus = 0;//网络状态
	
	private ViewPager vp;
	
	private MyPagerAdapter myAdapter;
	
	private OverlayThread overlayThread = new OverlayThread();
	
	/**
	 * Pages of the ViewPager in order: index 0 is normalView, index 1 is orgView once an
	 * organization is shown; MyPagerAdapter reads its size and entries directly.
	 */
	private List<View> vessel = new ArrayList<View>();
	
	private View orgView;
	
	private View normalView;
	
	private View listHeader;
	
	private View eListHeader;
	
	/**
	 * True until the first onResume has prepended circle entries to the contact lists.
	 */
	private boolean isNewCircle = true;
	
	/**
	 * Recomputed as app.isEnterprise && app.company != null by loadData and init, and forced true
	 * by loginEnterprise.
	 */
	private boolean isEnterprise = false;
	
	private LinearLayout linearLayout;
	
	/**
     * 通信录搜索框
     */
    private VoiceEditTextForAddressbook searchBox;
    /**
     * 通信录编辑框删除标识
     */
    private Button searchDel;
    /**
     * 企业搜索框
     */
    private VoiceEditTextForAddressbook eSearchBox;
    /**
     * 企业编辑框删除标识
     */
    private Button eSearchDel;
	
	/**
	 * Length of the last search text, shared by both search boxes; a longer new text marks the
	 * query as an extension (strIsAdd) and gets a 50 ms delay, otherwise 5 ms.
	 */
	private int letterNum = 0;
	
	/**
	 * Position last chosen in the address popup; 0 is the plain address book, and popMenu uses it
	 * to decide whether isfromAddbook is set.
	 */
	private int index = 0;
	
	private String searchStr;
	
	/**
	 * Current user's department number, filled by addStaff, getMyGroupNo and markMySelfGroup and
	 * used to move that department to the top and to colour its title.
	 */
	private String myGroupNo;
	
	private boolean strIsAdd;
	
	private Handler searchHandler;
	
	/**
	 * Together with isOnCreate, limits how often loadHd message 9 calls swapeEList: once on first
	 * load, and once more after each onPause resets it to 1.
	 */
	private int setEListCount = 0;
	
	private exAdapter exadapter;
	
	private boolean isOnCreate = true;
	
	private boolean isHasShowSortUserlist;
	
	private boolean isNeedNotifyAdapter;
	
	private boolean isNeedResetAdapter;
	
	private boolean isfromAddbook;
	
	private PopupMenu enterpriseMenu;
	
	private PopupMenu menu;
	
	private AddressPopupMenu pop;
	
	private Dialog progressBarDialog;
	
	public PullToRefreshView mPullToRefreshView = null;
	
	private boolean isPullToRefreshing = false;
	
	private TextView progressTip;
	
	private Button setNet;
	
	/**
	 * Set true by loadDatable once it has posted all rows; loadData starts a new load only while
	 * it is false, and loginEnterprise clears it to force one.
	 */
	public boolean isLoadData = false;
	
	/**
	 * Reset to true in onResume; swapeView(true) calls refreshEnter only while it is true, and
	 * refreshEnter clears it, so the organization is reloaded once per resume.
	 */
	boolean isLoadEnterprise = true;
	
	/**
	 * Reconnect button action: with a connection it clears both status-fetch flags, restarts
	 * reconnection, shows the progress dialog and posts arg1=1 to refreshHandler after 6000 ms,
	 * which dismisses the dialog; without one it only shows a toast.
	 */
	View.OnClickListener refreshAction = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// An empty connection name is taken to mean no network at all.
			if(!MobileToolKit.getCurrrentConnectionName(PersonalCantact.this).equals("")){
				app.hasGetAllStatus = false;
				app.hasGetChangedStatus = false;
				Logger.t("click RECONNECT button in PersonalCantact");
				Core.getInstance().stopReconnect();
				Core.getInstance().startReconnect();
				initProgressbar();
				showProgressbar();
				Message msg = refreshHandler.obtainMessage();
				msg.arg1 = 1;
				refreshHandler.sendMessageDelayed(msg, 6000);
			}else{
				UIToolKit.showToastShort(PersonalCantact.this, getString(R.string.no_network_prompt));
			}
		}
		
	};
	
	/**
	 * Opens the platform's new-contact screen with request code 0; the created contact is picked
	 * up in onActivityResult.
	 */
	View.OnClickListener addAction = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 0);
		}
		
	};
	
	/**
	 * Handles the address popup: position 0 returns to the phone contacts; any other position is
	 * an enterprise from pop.data, and the tree is shown only when it is the organization already
	 * logged in and the tree mode is active.
	 */
	AdapterView.OnItemClickListener popMenu = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			pop.dismiss();
			if(arg2==0){
				addressPopupMenuNormal();
			}else{
				EnterpriseSimpleBean bean = pop.data.get(arg2);
				if(app.isEnterprise){
					if(getCurOrgid_Base()==bean.getOrgId()){
						if(isExpand){
							// Records that the switch came from the address book page, which
							// refreshEnter later uses to move the user's own department to the
							// top.
							if(index==0)isfromAddbook = true;
							showEnterpriseList();
							index = arg2;
							isExpand = true;
						}
					}else{
						isfromAddbook = false;
					}
				}else{
					isfromAddbook = false;
				}
			}
		}
		
	};
	
	// 在搜索框中显示通信录或企业的总人数
	Handler countHd = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				try{
					searchBox.setHint("共有"+QuerySysContactCount()+"人,输入关键词检索");
					if(isEnterprise){
						int listSize = elistadapter.getCount();
						eSearchBox.setHint("共有"+listSize+"人,输入关键词检索");
					}
				}catch(Exception e){
					e.printStackTrace();
					// Rebuilding through init4Create also recreates the adapter and listeners,
					// which is the recovery path when the header views were not ready.
					init4Create();
				}
			}
		}
		
	};
	
	MenuDialog md = new MenuDialog(context);
	
	/**
	 * Runs enterprise login on the main thread: message 0 updates the member display, logs in and
	 * schedules message 1 after 100 ms, which switches the pager to the organization page once the
	 * page has been added.
	 */
	public Handler loginHd = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				if(app.company!=null){
					// Tag 0 is handed to updateEnterpriseMember, which rewrites the member display
					// of this organization in the background.
					updateEnterpriseMember(0, getCurOrgid_Base());
				}
				loginEnterprise();
				loginHd.sendEmptyMessageDelayed(1, 100);
				if(MainActivity.act!=null){
					MainActivity.act.setUnreadCallAndMsgNum();
				}
				break;
			case 1:
				swapeView(true);
				break;
			default:break;
			}
		}
		
	};
	
	/**
	 * Inflates both pager pages up front but only adds the contacts page; the organization page is
	 * added later by addOrgView, and the repair tip views are looked up here because
	 * setShowRepairTip and dismissRepairTip need them.
	 */
	public void findViewPagerItem(){
		
		normalView = LayoutInflater.from(context).inflate(R.layout.addressbook_normal, null);
		orgView = LayoutInflater.from(context).inflate(R.layout.addressbook_org, null);
		repairImagetips = (ImageView) orgView.findViewById(R.id.repairorg_tip);
		expandLastDivideLine = orgView.findViewById(R.id.addressbook_expandlistview);
		addNormalView();
	}

	public void addNormalView(){
		vessel.add(normalView);
		notifyViewPage();
		notifyNormal();
	}
	
	public void addOrgView(){
		// Guard so the organization page is appended only when the pager holds at most the
		// contacts page, keeping vessel at two entries.
		if(myAdapter.getCount()<=1)vessel.add(orgView);
		notifyViewPage();
		notifyOrg();
	}
	
	public void notifyViewPage(){
		if(myAdapter!=null)myAdapter.notifyDataSetChanged();
	}
	
	public void notifyNormal(){
		if(adapter!=null)adapter.notifyDataSetChanged();
	}
	
	public void notifyOrg(){
		if(exadapter!=null)exadapter.notifyDataSetChanged();
		if(elistadapter!=null){
			elistadapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Drops every page and re-adds only the contacts page, which is how the organization page is
	 * removed.
	 */
	public void removeOrgView(){
		vessel.clear();
		addNormalView();
		if(myAdapter!=null)myAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns to the contacts page; when leaving an organization view it first prepends circles
	 * and builds a fresh adapter from MyApp.myApp.userList, but that adapter is not attached to
	 * contactList here.
	 */
	public void addressPopupMenuNormal(){
		index = 0;
		if(app.isEnterprise && showEnterprise){
			AddCircleInAddressBook(); 
    		adapter = new ContactAdapter(context, R.layout.contactitem, 
    				new ArrayList<User>(MyApp.myApp.userList),true); 
		}
		showNormalList();
	}
	
	/**
	 * With a network, shows state by netStatus; without one, the toast is shown only when
	 * app.lastNetStatus is 0 and lastNetStatus is then set to -1, so repeated calls stay silent
	 * until a connection resets it to 0.
	 */
	public void setTitleStatus(){

		Logger.v("setTitleStatus11111111111111111111>>>>>>isTipsNet:"+isTipsNet+" netStatus:"+netStatus);
		
			if(!MobileToolKit.getCurrrentConnectionName(context).equals("")){
				app.lastNetStatus=0;
				switch(netStatus){
				case 0://上线
					hide(net_tips);
					if(UIToolKit.checkNet(context, false)){
						tp.showLink();

						Logger.e("setTitleStatus011111111111111111111showLink>>>>>>");
					}else{
						Logger.e("setTitleStatus02222222222222showNetOffline>>>>>>");
					}
					break;
				case 1://正在上线
					tp.hideLeft();
					hide(net_tips);
					break;
				case 2://下线
					showNetOffline();
					
					String tips = context.getString(R.string.no_net_contect);
					UIToolKit.ServiceToastLong(context, tips);
					
					break;
				}
			}else{
				if(app.lastNetStatus==0){
					UIToolKit.showToastShort(context,getString(R.string.no_network_prompt));
					app.lastNetStatus=-1;
				}
				showNetOffline();
			}
	}


	/**
	 * Same branches as the overload without parameters, but it leaves app.lastNetStatus alone and
	 * shows the no-network toast only when isneedtip is true; onResume passes false.
	 */
	public void setTitleStatus(boolean isneedtip){

		Logger.i("addressbook","setTitleStatus isneedtip 2222>>>>>>isTipsNet:"+isTipsNet+" netStatus:"+netStatus);
		
			if(!MobileToolKit.getCurrrentConnectionName(context).equals("")){
				switch(netStatus){
				case 0://上线
					hide(net_tips);
					if(UIToolKit.checkNet(context, false)){
						tp.showLink();

						Logger.e("setTitleStatus011111111111111111111showLink>>>>>>");
					}else{
						Logger.e("setTitleStatus02222222222222showNetOffline>>>>>>");
					}
					break;
				case 1://正在上线
					tp.hideLeft();
					hide(net_tips);
					break;
				case 2://下线
					showNetOffline();
					
					String tips = context.getString(R.string.no_net_contect);
					UIToolKit.ServiceToastLong(context, tips);
					
					break;
				}
			}else{
				if(isneedtip) UIToolKit.showToastShort(context,getString(R.string.no_network_prompt));

				showNetOffline();
			}
	}
	
	/**
	 * Marks the title offline, shows the header banner only on the first call after a resume, and
	 * posts hd message 4 to hide the banner again after 10 s.
	 */
	public void showNetOffline(){
		tp.showOffline();
		if(isTipsNet)show(net_tips);
		hd.sendEmptyMessageDelayed(4, 10000);
		isTipsNet = false;
	}
	
	/**
	 * Order matters: the layout must be set before init4Create looks up views, and buildData needs
	 * expandnableListView from initView before it can attach exAdapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Logger.i("addressbook","addressbook onCreate >>>>>>>>>>>");
		db = MyApp.db;
		isActivityLive = true;
		act = this;
		this.setContentView(R.layout.addressbook_viewpager);
		init4Create();
		buildData();
		showNormalList();

		app.iconLoader.setIconListener(this);
	}
	
	/**
	 * Restores the organization saved under LastOrg: for example a stored 42 looks up enterprise
	 * 42 and, if a row exists, makes it app.company and switches to the organization page; 0 or a
	 * missing row leaves everything unchanged.
	 */
	public void loadEnterprise(){
		Logger.O("load un login out Enterprise>>>>>>>>>>>>>>");
		
		int orgId = (int)app.getLong("LastOrg");
		if(orgId>0){
			List<EnterpriseInfoBean> blist = db.findAllByWhere(EnterpriseInfoBean.class, "orgId=="+orgId);
			if(blist.size()>0){
				app.company = blist.get(0);
				app.isEnterprise = true;
				switchOrgPanel();
			}
		}
		
	}
	
	/**
	 * Rebuilds title and menu, shows the tree page and clears the saved tax account fields.
	 */
	public void switchOrgPanel(){
		loadData();
		showEnterpriseList();
		resetTaxAccountData();
	}
	
	/**
	 * Builds the view set: both list headers come from the same layout, the organization header's
	 * network banner is always hidden, and the normal adapter is built before init so that init
	 * can attach listeners to it.
	 */
	public void init4Create(){
		initView();

		linearLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				input(v,false);
			}
			
		});
		

		listHeader = LayoutInflater.from(this).inflate(R.layout.plus_address_list_header, null);
		searchBox = (VoiceEditTextForAddressbook) listHeader.findViewById(R.id.searchBox_addressBook);
		searchDel = (Button) listHeader.findViewById(R.id.btn_del);
		hide(searchDel);
		net_tips = (RelativeLayout) listHeader.findViewById(R.id.net_tips);
		

        eListHeader = LayoutInflater.from(this).inflate(R.layout.plus_address_list_header, null);
        eSearchBox = (VoiceEditTextForAddressbook) eListHeader.findViewById(R.id.searchBox_addressBook);
        eSearchDel = (Button) eListHeader.findViewById(R.id.btn_del);
        hide(eSearchDel);
		RelativeLayout ee_net_tips = (RelativeLayout) eListHeader.findViewById(R.id.net_tips);
		hide(ee_net_tips);
		
		// Headers are added only while no adapter is set, so repeated calls from countHd do not
		// stack a second header, and ListView on older platforms accepts headers only before
		// setAdapter.
		if(contactList.getAdapter() ==null)contactList.addHeaderView(listHeader);
		if(eList.getAdapter() == null)eList.addHeaderView(eListHeader);

		setNet = (Button)listHeader.findViewById(R.id.btn_setNet);
		setNet.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			
		});

		md.init();


		buildNormalData();
		init();
	
		}
    
    /**
     * The parameter is not read; the organization title is the company short name, or nothing
     * changes when no company is set, and the contacts title is a fixed string.
     */
    public void setTitle(boolean isExpend){
    	String flag = "";
    	if(showEnterprise){
    		if(app.company==null)
    			return;
    		String title0 =   app.company.getShortname()+flag;
    		tp.setTtile(title0);
    	}else{
    		String title1 = "通讯录 ";
    		title1+=flag;
    		tp.setTtile(title1);
    	}
    	
    }

    /**
     * Refreshes title, current page and title-button actions; the right button rebuilds its menu
     * on each tap so the admin flag and list mode are current, and a background load is started
     * only for a logged-in organization that has not finished loading yet.
     */
    public void loadData(){
    	 isEnterprise = app.isEnterprise && app.company!=null;
		 setTitle(false);
		 if(showEnterprise){
			 // Adds the organization page if the pager still holds only the contacts page.
			 if(vessel.size()<2)vessel.add(orgView);
			 showEnterpriseList();
		 }else{
			 showNormalList();
		 }
		 tp.right.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if( showEnterprise ) {//企业一级浮窗的构造
					buildEnterpriseMenu(exadapter.isAdmin);
					enterpriseMenu.showAsDropDown(tp.right,1000,0);
				} else {
					buildNormalMenu();
					enterpriseMenu.showAsDropDown(tp.right);
				}
			}
		 });

		 tp.title.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				 input(v,false);
			}
			 
		 });
		 
		 if(isEnterprise && !isLoadData)loadHd.sendEmptyMessage(1);
    }
    
    /**
     * Moves the user's own department to the front of groupData by removing it and reinserting at
     * index 0; with no departments or no known department nothing changes.
     */
    public void markMySelfGroup(){
    	
    	if(groupData.size()>0){
    		GroupInfoBean group = ProjectPlanDataUtils.getMyGroup();
    		if(group!=null){
    			myGroupNo = group.getNo();
    			for(int i=0;i<groupData.size();i++){
    				if(StringToolKit.notBlank(myGroupNo)){
    					GroupInfoBean mGroup = groupData.get(i);
    					if(myGroupNo.equals(mGroup.getNo())){
    						groupData.remove(i);
    						groupData.add(0, mGroup);
    					}
    				}
    			}
    			
    		}
    	}

    	
    }
    


    /**
     * Copies every staff member held by the department tree into the flat list adapter, so
     * switching list modes shows the people already loaded into the tree.
     */
    private void buildDataFromExList(){
    	if(elistadapter!=null){
    		Iterator<Map.Entry<String,List<StaffInfoBean>>> iter = exadapter.childData.entrySet().iterator();
    		while(iter.hasNext()){
    			Map.Entry<String,List<StaffInfoBean>> entry = iter.next();
    			List<StaffInfoBean> beanList = entry.getValue();
    			if(beanList!=null && beanList.size()>0){
    				for(StaffInfoBean bean: beanList){
    					ListAddStaff(bean);
    				}
    			}
    			
    		}
    	}
    }
    
    /**
     * Adds one staff member of the current organization to the flat list: a member with the same
     * id is updated in place through TaxLoader.superCopyIn, otherwise it is appended; members of
     * other organizations are ignored.
     */
    private void ListAddStaff(StaffInfoBean bean) {
    	if(bean!=null && bean.getEnterpriseId()==getCurOrgid_Base()){
    		boolean isExist = false;
    		if(elistadapter!=null){
    			List<StaffInfoBean> beanList = elistadapter.data;
    			for(StaffInfoBean b : beanList){
    				if(bean.getId() == b.getId()){
    					isExist = true;
    					TaxLoader.superCopyIn(bean, b);
    				}
    			}
    		}else{
    			elistadapter = new EnterpriseMemberAdapter(context,new ArrayList<StaffInfoBean>());
    		}
    		if(!isExist){
    			elistadapter.data.add(bean);
    		}
    		elistadapter.notifyDataSetChanged();
    	}
	}

	/**
	 * Switches to the contacts page and its menu look; swapeView(false) only moves the pager
	 * because showEnterprise was just cleared.
	 */
	public void showNormalList()
    {
    		showEnterprise=false;
    		setTitle(false);
    		setNormalMenu();
    		swapeView(false);  
    }
   

	public void setNormalMenu(){
		  tp.right.setBackgroundResource(R.drawable.x_bg_btn_more);
	}
	
	/**
	 * Switches to the organization page; swapeView(true) also reloads the organization once per
	 * resume through refreshEnter.
	 */
	public void showEnterpriseList(){
		
		Logger.O("showEnterpriseList>>>>>>>>>11111111111111111111111111111111111");

		showEnterprise=true;
		setTitle(false);

		swapeView(true);
		setEnterpriseMenu();
	}
	
	public void setEnterpriseMenu(){
		  tp.setRight(R.drawable.x_bg_btn_more);	
	}
 
    
    
    
	/**
	 * Creates the title panel and pager before findViewPagerItem, because the list views and
	 * pull-to-refresh view below are looked up inside the inflated pages rather than the activity
	 * layout.
	 */
	private void initView() {
 
		tp = new TitlePanel(this);
		vp = (ViewPager) findViewById(R.id.viewpagerLayout);
		myAdapter = new MyPagerAdapter();
		
		vp.setAdapter(myAdapter);
		vp.setOnPageChangeListener(new MyOnPageChangeListener());
		
		findViewPagerItem();
		
		/**
		 * 通信录右侧a-z 搜索提示显示 widget
		 */
		overlay = (TextView) findViewById(R.id.tvLetter);
		overlay.setVisibility(View.GONE);
		
		/**
		 * 通信录右侧a-z 搜索栏
		 */
		mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
		mySideBarView.setOnTouchingLetterChangedListener(this);
		
		// Enables the sidebar's extra search entry, which onTouchingLetterChanged handles by
		// scrolling to the top.
		mySideBarView.showSearch = true;
		
		linearLayout = (LinearLayout) findViewById(R.id.addressbook_layout);

		mPullToRefreshView = (PullToRefreshView) normalView.findViewById(R.id.pull_refresh_content_address);
		
		setPullRefresh();//------设置下拉刷新
		
		contactList = (ListView) normalView.findViewById(R.id.contactsList_addressBook);
		eList = (ListView) orgView.findViewById(R.id.elist);
		expandnableListView = (ExpandableListView) orgView.findViewById(R.id.addressbook_expandlistview);

	}

	/**
	 * Wires search, list and clear-button listeners; it depends on adapter, searchBox and
	 * eSearchBox already created by init4Create.
	 */
	private void init() {
		setNormalMenu();
		buildEnterpriseMenu(false);

		// Runs the debounced search: what 0 queries the contact adapter, what 1 the staff adapter,
		// both with the shared searchStr and strIsAdd, then refreshes the hint counts.
		searchHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					if(adapter!=null)adapter.addressbookQuery(searchStr,strIsAdd);
					break;
				case 1:
					if(elistadapter!=null)elistadapter.addressbookQuery(searchStr,strIsAdd);
					break;
				}
				setHint();
				super.handleMessage(msg);
			}
			
		};
		
		//清空按钮
        searchDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 清空通信录的输入框内容
                searchBox.setText("");
                adapter.notifyDataSetChanged();
            }
        });

        eSearchDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 清空企业列表的输入框内容
                eSearchBox.setText("");
                elistadapter.notifyDataSetChanged();
            }
        });
        
        // adapter must be non-null here; init4Create calls buildNormalData just before init to
        // guarantee it.
        adapter.setNotifyOnChange(true);
		
		setHint();

		contactList.setAdapter(adapter);
		hideSearchBox();

		// Any scroll state change calls input(view,false), the same call used for touches, title
		// taps and page changes.
		contactList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				input(view,false);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		

		searchBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				input(v,true);
			}
			
		});
			
		eSearchBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				input(v,true);
			}
			
		});


		// 监听搜索框的输入变化，进行过滤
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Debounces contact search: pending what-0 messages are dropped and the running
				// query task cancelled before scheduling a new one. Typing a second letter after
				// "a" gives length 2 > 1, so strIsAdd is true and the query runs after 50 ms;
				// deleting back to one letter gives 1 < 2, strIsAdd false, 5 ms.
				try{
					String source = s.toString();
					if(source.length()>0){
						show(searchDel);
						searchBox.setVoiceTagInvisible();
					}else{
						hide(searchDel);
						searchBox.setVoiceTagVisible();
					}

					searchHandler.removeMessages(0);
					searchStr = s.toString();
					int newLetterNum = searchStr.length();
					adapter.addressbookQueryTask.cancel(false);
					if(newLetterNum>letterNum){
						strIsAdd = true;
						searchHandler.sendEmptyMessageDelayed(0, 50);
					}else{
						strIsAdd = false;
						searchHandler.sendEmptyMessageDelayed(0, 5);
					}
					letterNum = newLetterNum;
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		// Same debounce for the staff list using what 1; letterNum is shared with the contacts
		// box, so switching boxes compares against the other box's last length.
		eSearchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try{
					String source = s.toString();
					if(source.length()>0){
						show(eSearchDel);
						eSearchBox.setVoiceTagInvisible();
					}else{
						hide(eSearchDel);
						eSearchBox.setVoiceTagVisible();
					}
					searchHandler.removeMessages(1);
					searchStr = s.toString();
					int newLetterNum = searchStr.length();
					// The staff adapter may still be the empty one created at field
					// initialisation, hence the null check before cancelling its task.
					if(elistadapter!=null)elistadapter.addressbookQueryTask.cancel(false);
					if(newLetterNum>letterNum){
						strIsAdd = true;
						searchHandler.sendEmptyMessageDelayed(1, 50);
					}else{
						strIsAdd = false;
						searchHandler.sendEmptyMessageDelayed(1, 5);
					}
					letterNum = newLetterNum;
					
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});


		Logger.i("isEnterprise:"+app.isEnterprise+",isCompanyNull:"+(app.company!=null));
		isEnterprise = app.isEnterprise && app.company!=null;
		Logger.i("local isEnterprise:"+isEnterprise);
		isExpand=true;

		setListListener();
		
		
	}
	
	/**
	 * ------PullToRefreshView设置----------
	 */
	private void setPullRefresh(){
		
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setEnablePullLoadMoreDataStatus(false);
	}
	
	/**
	 * -------完成或者退出刷新状态
	 * @param isTimeOut -------是否超时退出---------------
	 */
	private void pullToRefreshComolete(boolean isTimeOut){
		if(isPullToRefreshing){
			if(mPullToRefreshView!=null){
				isPullToRefreshing = false;
				if(isTimeOut){
					mPullToRefreshView.onHeaderRefreshTimeout();
				}else{
					mPullToRefreshView.onHeaderRefreshComplete();
				}
				
			}
		}
	}
	
	/**
	 * Starts a full contact reload and arms a 150 s timeout through hd message 8; a result in hd
	 * message 7 or 11 removes that timeout first.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		isPullToRefreshing = true;
		app.loadAllContacts();
		hd.sendEmptyMessageDelayed(8, 150000);
	}
	
	
	/**
	 * true: reloads the organization once per resume, marks it shown and moves to page 1; false:
	 * moves to page 0 only if the organization page is not marked shown.
	 */
	public void swapeView(boolean flag){
		myAdapter.notifyDataSetChanged();
		if(flag){
			if(isLoadEnterprise){
				refreshEnter();
			}
			showEnterprise=true;
			vp.setCurrentItem(1);
		}else{
			if(!showEnterprise)vp.setCurrentItem(0);
		}
		
	}

	
	/**
	 * Counts rows of the platform contacts table; on a failed query or any exception the count
	 * stays 0.
	 */
	private int QuerySysContactCount(){
		// 统计系统通信录的联系人数
		int total=0;
		try{
			Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
			null, null, null, null);
			if(cursor != null && cursor.getCount() > 0) 
			{
				total = cursor.getCount();
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return total;
	}


	// 延迟刷新搜索框中的人数提示
	public void setHint() {
		countHd.sendEmptyMessageDelayed(0, 200);
	}

	/**
	 * 通信录UI刷新
	 */
	private Handler handler = new Handler(){};
	/**
	 * Main-thread handler for results from other threads and callbacks; each case below is
	 * selected by msg.what.
	 */
	public Handler hd = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 11://(未读取到通信录)
				// No contacts read: the pending timeout is cancelled and the refresh ends as a
				// normal completion.
				removeMessages(8);
				pullToRefreshComolete(false);
				UIToolKit.showToastShort(context, "未读取到手机联系人");
				break;
			case 10:
				
				// Load finished: shows a toast when the organization has no departments yet, but
				// only while the screen is live.
				if(isActivityLive){
					dismissProgressbar();
					if(exadapter!=null){
						if(exadapter.groupData == null || exadapter.groupData.size()==0)UIToolKit.showToastShort(context, "当前企业还没有创建部门");
					}
				}
				break;
			case 8://(超时)
				pullToRefreshComolete(true);
				break;
			case 7://(正常)
				Logger.e("handle 7addressbookOfviewpage>>>>>>> 对比联系人后的刷新");
				removeMessages(8);
				// msg.obj carries the freshly compared contact list; it replaces app.userList,
				// rebuilds the search index, re-adds circles and attaches a new adapter built from
				// MyApp.myApp.userList.
				app.userList = (ArrayList<User>) msg.obj;
				app.initContactSearch_ver1(app.userList);
				AddCircleInAddressBook();
	    		adapter = new ContactAdapter(context, R.layout.contactitem,
	    				new ArrayList<User>(MyApp.myApp.userList),true);
	    		contactList.setAdapter(adapter);
	    		pullToRefreshComolete(false);
				break;
			case 5:
				setTitleStatus();
				break;
			case 4:
				hide(net_tips);
				break;
			case 3:
				refreshEnter();
				break;
			case 2:
				// A department from the server is merged into the tree; arg1 carries the server's
				// total, used only for logging.
				GroupInfoBean bean2 = (GroupInfoBean)msg.obj;
				if(bean2!=null){
					exadapter.addGroup(bean2);
					int total = msg.arg1;
					Logger.O("groupData.size():"+groupData.size()+" total:"+total);
					exadapter.notifyDataSetChanged();
				}
				break;
			case 1:
				// A staff member from the server is merged into the tree, and the enterprise menu
				// is rebuilt because merging can change exadapter.isAdmin.
				StaffInfoBean bean1 = (StaffInfoBean)msg.obj;
				exadapter.addStaff(bean1);
				buildEnterpriseMenu(exadapter.isAdmin);//构建企业列表小按钮
				int count = msg.arg1;
				if(count<2)Logger.O("handle  case 1 exadapter.notifyDataSetChanged() count:"+count);
				exadapter.notifyDataSetChanged();//加载完成后通知数据刷新
				break;
			case 0:
					// msg.obj is the text to show, such as the deletion results posted by the
					// modify callbacks.
					UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			case -110:
					input(act.getCurrentFocus(),false);
				break;
			default:break;
			}
		}
		
	};

	String clsName = this.getClass().getSimpleName();

	/**
	 * 处理新建、编辑联系人后的返回结果
	 */
	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 Logger.O("requestCode:"+requestCode+",resultCode"+resultCode+"data:"+data);
		 // Request 0 is the system insert screen started by addAction, and request 1 is the editor
		 // started from the long-press menu. The new contact id is the
		 // last path segment of the returned URI, and a non-numeric segment ends in the caught
		 // parse exception.
		 if(requestCode==0){//new
			 if(data==null){
				 // Without returned data the compare thread is run, presumably to pick up changes;
				 // no other refresh happens on this path.
				 ContactCompareThread.ExcuteThread();
				 return;
			 }
			 if(resultCode==RESULT_OK){
				 Uri uri = data.getData();
				 String contactId=uri.getLastPathSegment();
				 Logger.O("contactId:"+contactId);
				 try{
					 int id = Integer.parseInt(contactId);
					 PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(id,context);
					 if(pinfor!=null){
						 String name = pinfor.getName();
						 String number1 = pinfor.getMobile();
						 String number2 = pinfor.getPhone();
						 Logger.O("name:"+name+" number1:"+number1+" number2:"+number2);
						 // Only a contact with a mobile number is added to the app's lists; a
						 // contact with just a landline is ignored here.
						 if(number1 != null && number1.length() > 0){
							 saveContactRefresh(number1,name,contactId);
						 }
					 }else{Logger.O( "addressbookbook_ver3 requestCode == 0 onActivityResult>>>>>>>>>pinfor null:");}
				 }catch(Exception e){
						e.printStackTrace();
					 }
			 }
            
		 }else if(requestCode==1){//edit
			 if(data==null){
				 return;
			 }
			 if(resultCode==RESULT_OK){
				 Uri uri = data.getData();
				 String contactId=uri.getLastPathSegment();
				 Logger.O("contactId:"+contactId);
				 try{
					 int id = Integer.parseInt(contactId);
					 PersonalInfor pinfor = SysContactToolkit.QueryDataTableInforByContactId(id,context);
					 if(pinfor!=null){
						 String name = pinfor.getName();
						 String number1 = pinfor.getMobile();
						 String number2 = pinfor.getPhone();
						 Logger.O("name:"+name+" number1:"+number1+" number2:"+number2);
						 // EditContactRefresh replaces the edited entry at tempUserPos, then
						 // arg1=2 makes refreshHandler redraw both adapters.
						 EditContactRefresh(number1,name,id);
						 Message msg = refreshHandler.obtainMessage();
						   msg.arg1 = 2;
						   msg.sendToTarget();

					 }else{Logger.O( "addressbookbook_ver3 requestCode == 1 onActivityResult>>>>>>>>>pinfor null:");}
				 }catch(Exception e){
						e.printStackTrace();
					 }
			 }
		 }
		 // Runs after either request so input is called with the focused view once the result has
		 // been handled.
		 hd.obtainMessage(-110).sendToTarget();
         super.onActivityResult(requestCode, resultCode, data);
	 }
	
    /**
     * 检测网络
     */
    public void checkNet(){
    	if((MobileToolKit.getCurrrentConnectionName(this).equals("")) && !shownNetCheckDialog){
    		if(!shownNetCheckDialog){
    			shownNetCheckDialog = true;
    		}
    	}else{
    		if(app.leafServerAdd[(MyApp.myApp.serverAddressCount%3)].equals(app.serverAddress[(MyApp.myApp.serverAddressCount%3)])
    				&& app.leafServerPort==app.serverPort){
	    		if(!shownConnectFailedToast){
	    			UIToolKit.showToastLong(this, getString(R.string.connect_server_failed_prompt));
	    			shownConnectFailedToast = true;
	    		}
    		}
    	}
    }
       
    /**
     * Offers the platform wireless settings; the negative button just closes the dialog.
     */
    public void showCheckNetDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(R.string.no_network_prompt);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}});
		builder.setNegativeButton(R.string.noconnectedlogin, null);
		builder.create().show();
    }
    
    /**
     * Asks for confirmation, then deletes the contact from the platform contacts and from the
     * app's own contact tables, search index and lists.
     */
    private void showDeleteDialog(User user) {
    	
		final User currentUser=user;		
		DialogInterface.OnClickListener ocl_left=new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("执行删除联系人的方法begin==="+currentUser.id());
				int rawContactsId = -1;
				Cursor rawContactsIdCur = getContentResolver().query(
						ContactsContract.RawContacts.CONTENT_URI, null,
						ContactsContract.RawContacts.CONTACT_ID + " = ?",
						new String[]{currentUser.id()+""}, null);				
				// Only the first raw contact of this contact id is deleted; without one (id not
				// above 0) nothing is removed anywhere.
				if (rawContactsIdCur.moveToFirst()) {
					rawContactsId = rawContactsIdCur.getInt(rawContactsIdCur.getColumnIndex(ContactsContract.RawContacts._ID));
					System.out.println("rawContactsId:"+rawContactsId);
				}
				rawContactsIdCur.close();
				if (rawContactsId > 0) {

					getContentResolver().delete(
							ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
									rawContactsId), null, null);	
					
					ContactAdapter.userList.remove(currentUser);

		    		//----------- 删除u盟通信录中对应的联系人-------
		    		ContactDB cdb = new ContactDB(context);
		    		UnityContactDAO unitydao = new UnityContactDAO(context);
		    		cdb.open();
		    		// The contact row is looked up by the default number; if found, every row for
		    		// that contact id is deleted and rows for the second and third numbers are
		    		// written back.
		    		String contactid = cdb.isContactDefaultUmerByNum(currentUser.defaultUmer().key());
		    		Logger.O("contactid:"+contactid);
		    		if(contactid!=null){
		    			//-------------联系人对应的另外两个联系人-------
		    			unitydao.deleteContactOne(1, contactid);
		    			cdb.deleteOneRowData(contactid);
		        		UMer umer2 = currentUser.umer2();
		    			// With both a second and a third number, the second becomes the default
		    			// (flag "1") and both stay as extra rows; with only a second number, it
		    			// alone is re-inserted as default plus one extra row.
		    			if(currentUser.umer2().key()!=null && currentUser.umer2().key().length()>0){
		    				Logger.O("currentUser.umer2()"+currentUser.umer2().key());
		    				UMer umer3 = currentUser.umer3();
		    				if(currentUser.umer3().key()!=null && currentUser.umer3().key().length()>0){
		    					Logger.O("currentUser.umer3()"+currentUser.umer3().key());
		    					cdb.inserOneData(currentUser.name(),umer2.key(),umer2.UMId()+"",contactid,umer2.status(), "1",1);
		                		cdb.inserOneData(currentUser.name(),umer2.key(),umer2.UMId()+"",contactid,umer2.status(), "0",0);
		                		cdb.inserOneData(currentUser.name(),umer3.key(),umer3.UMId()+"",contactid,umer3.status(), "0",0);
		                		unitydao.insertOneUser(currentUser,1,1);
		                		unitydao.insertOneUser(currentUser,2,0);
		    				}else{
		    					cdb.inserOneData(currentUser.name(),umer2.key(),umer2.UMId()+"",contactid,umer2.status(), "1",0);
		                		cdb.inserOneData(currentUser.name(),umer2.key(),umer2.UMId()+"",contactid,umer2.status(), "0",0);
		                		unitydao.insertOneUser(currentUser,1,0);
		    				}
		    			}
		    		}
		    		cdb.close();
					app.userList.remove(currentUser);
					ContactSearchUtil.deleteOneBynum(currentUser.defaultUmer().key(),1);
					adapter.notifyDataSetChanged();
					// Other devices are told about the removal only when the connection
					// notification state is 2.
					if  (app.connNotificationState == 2) {
						app.sendChangedUser.sendChangedUserList(1,currentUser.defaultUmer().key()) ;
						}	
				
				}				
				System.out.println("执行删除联系人的方法end===");
			}
		};
		SysDialogToolKit.ShowInfoBuilder(context,"提示", "将同时删除系统通讯录对应联系人，确定删除？", "确定", "", "取消", ocl_left, null,
				null);
    }    
    
    /**
     * Closes all popups and the progress dialog so none outlive the visible screen, and sets
     * setEListCount to 1 so the next load applies the list mode once more.
     */
    @Override
    protected void onPause(){
    	super.onPause();
    	Logger.e("addressbook.....onpause isExpand......"+isExpand);
    	
    	isTipsNet = false;
    	if(pop!=null)pop.dismiss();
    	if(enterpriseMenu!=null)enterpriseMenu.dismiss();
    	if(menu!=null)menu.dismiss();
    	
		isActivityLive = false;
		
		dismissProgressbar();
		
		setEListCount = 1;
    }
    
    @Override
    protected void onDestroy(){
    	Logger.e("addressbook...destory...");
    	app.iconLoader.removeListener();
    	super.onDestroy();
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
	/**
	 * Resume order: listeners and repair tip first, then loadData and the pager position, then
	 * hints and network status, then circles and any pending adapter rebuild.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isActivityLive = true;
    	
    	isLoadEnterprise = true;

		app.iconLoader.setIconListener(this);
		setShowRepairTip();
		
		if (act==null) act =this;

		MyApp.currentActivity = this;

		loadData();
		app.callLogOrMessageDetailActivityFlag = 0;
		swapeView(showEnterprise);

		setHint();
		input(getCurrentFocus(),false);
		isTipsNet = true;

		setTitleStatus(false);
		// Circles are added to the contact lists only on the first resume; an empty static user
		// list without an adapter is reported with a toast.
		if(isNewCircle)
		{
			AddCircleInAddressBook(); 

			if(adapter!=null)
			{
	    		adapter.notifyDataSetChanged();
			}else if(ContactAdapter.userList ==null || ContactAdapter.userList.size() <=0){
				UIToolKit.showToastShort(context, "由于安全软件限制，无法读取联系人信息！");
			}
			
			isNewCircle = false;
		}
		contactList.setSelection(contactList.getFirstVisiblePosition());
		
		
		// Only the first matching branch runs: a first sorted list, a later resort, a rebuild
		// request, or a single-contact refresh; the first two skip the rebuild while an
		// organization is logged in.
		if(app.isHasSortUserList && !isHasShowSortUserlist){
			if(!isEnterprise){
				buildNormalData();
				contactList.setAdapter(adapter);
			}
			isHasShowSortUserlist = true;
		}else if(UserListTookit.isSortUserList){
			if(!isEnterprise){
				buildNormalData();
				contactList.setAdapter(adapter);
			}
			UserListTookit.isSortUserList = false;
		}else if(isNeedResetAdapter){//(数据有变化需要重新构建)
			buildNormalData();
			contactList.setAdapter(adapter);
			isNeedResetAdapter = false;
		}else if(isNeedNotifyAdapter){//(某一个联系人的数据有变化需要刷新)
			isNeedNotifyAdapter = false;
			adapter.notifyDataSetChanged();
		}
		
		tp.doLeft(true);

	
	}
	
	/**
	 * Prepends circles only when the contacts page is current, then builds a new adapter from a
	 * copy of MyApp.myApp.userList; callers must attach it to contactList themselves.
	 */
	public void buildNormalData(){
		Logger.O("buildNormalData showEnterprise "+showEnterprise);
		
		if(!showEnterprise){
			AddCircleInAddressBook();
		}
		adapter = new ContactAdapter(context, R.layout.contactitem,
				new ArrayList<User>(MyApp.myApp.userList),true);
	}
	
	 @Override
		public boolean onTouch(View v, MotionEvent event) {
			input(v,false);
			return false;
		}
  
	 /**
	  * Back finishes the activity and Menu opens the menu dialog; false is returned in every case,
	  * so the key is also passed on.
	  */
	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
		  switch ( event.getKeyCode() )
			{
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;	

			case KeyEvent.KEYCODE_MENU:
				try{
				     md.show();
				     if(MainActivity.act!=null){
				    	 MainActivity.act.ismenuShow=true;
				     }
				}catch(Exception e){
				}
				break;	
			}
		    return false;
	  }
	
	/**
	 * Returns to the contacts page and hides the repair tip, but only when the organization page
	 * is not marked shown.
	 */
	public void swapeNormal(){
		if(!showEnterprise){vp.setCurrentItem(0);dismissRepairTip();}
	}
	
	public void swapeOrg(){
		vp.setCurrentItem(1);
	}
	
	/**
	 * 切换企业的组织结构显示和单列表显示
	 * @param flag true 显示组织结构
	 */
	public void swapeEList(boolean flag){
		if(flag){
			Logger.i("显示组织结构");
			show(expandnableListView);
			hide(eList);
			if(eSearchBox!=null)eSearchBox.setText("");
		}else{
			Logger.i("显示单列表结构");
			hide(expandnableListView);
			dismissProgressbar();
			show(eList);
            dismissRepairTip();
            eSearchBox.setText("");
			setListListener();
			
			Logger.i("elistadapter data size:"+elistadapter.data.size());
			Logger.i("elistadapter data1 size:"+elistadapter.data1.size());
		}
	}
		
	/**
	 * 绑定监听
	 */
	public void setListListener(){
		countHd.obtainMessage(0).sendToTarget();
		
		contactList.setAdapter(adapter);

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				Logger.i("clist OnItemClickListener arg2:" + arg2);
				String cname = "AddressBookActivity";
				// Position 0 is the search header, so a tap there focuses the search box instead
				// of opening a contact.
				if (arg2 == 0) {
					searchBox.requestFocus();
				} else {
					int pos = arg2 - 1;
					if (arg2 > 0) {

						User user = null;
						Intent intent = new Intent(PersonalCantact.this,Personal_Card.class);
						user = ContactAdapter.userList.get(pos);

						// Usertype -1 entries do nothing, 1 entries are circles and 0 entries are
						// people; people open only while the contacts page is current.
						if (user.getUsertype() != -1) {
							if (user.getUsertype() == 1) {
								// A circle whose key is the fixed "circle" opens the circle home;
								// other circles open chat for big type 1 or circle type 5, and the
								// member list otherwise.
								if("circle".equals(user.defaultUmer().key())){
									Intent circle = new Intent(context, Circle_Main.class);
									context.startActivity(circle);
								}else{
									CircleBean cb = (CircleBean) user.getUser_Infor();
									if (cb.getBigType() == 1 || cb.getCircletype() == 5) {
										Intent chat = new Intent(context, Circle_Chat.class);
										chat.putExtra("circleid", cb.getCircleid());
										chat.putExtra("circlename", cb.getCircleName());
										chat.putExtra("circleversion", cb.getVersion());
										chat.putExtra("circletype", cb.getCircletype());
										chat.putExtra("usertype", cb.getUserType());
										chat.putExtra("mode", false);
										startActivity(chat);
									} else {
										Intent chat = new Intent(context, Circle_Member_List.class);
										chat.putExtra("circleid", cb.getCircleid());
										chat.putExtra("circlename", cb.getCircleName());
										chat.putExtra("circleversion", cb.getVersion());
										chat.putExtra("circletype", cb.getCircletype());
										chat.putExtra("usertype", cb.getUserType());
										startActivity(chat);
									}
								}
								
							}else if (user.getUsertype() == 0) {
								
								if(!showEnterprise){
									// Contacts with UMId 800 open the special card with the user's
									// own name and key; the extra path extras are added only if
									// the user has a name or is not activated.
									if(user.defaultUmer().UMId(true)==800){//小秘书
										Logger.O("app.myName:"+app.myName);
										if(app.myName.length()!=0 || !app.isActivated){
											intent.putExtra(Personal_Card.TARGET,"othersactivity");
											intent.putExtra("LXMultiCardPathName","通讯录");
										}
										MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Card,app.myName, 
												DataManager.getInstance().mySelf().key(), umid, "othersactivity",false);
									}else{
										intent.putExtra(Personal_Card.TARGET, cname);
										intent.putExtra("linkmanIndex",pos);
										intent.putExtra("data",user);
										intent.putExtra("LXMultiCardPathName","通讯录");
										MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Card,user.name(), user.defaultUmer().key(), 
												user.defaultUmer().UMId(true), cname,false);
									}
								}
							}
						}
					}
				}
			}
		});

	
		contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3)
			{
				// Long press offers actions only for people: the header, UMId 800 and usertypes -1
				// and 1 return false without a menu.
				boolean z = false;
				if (arg2 != 0)
				{
					User user= ContactAdapter.userList.get(arg2 - 1);
					final int pos = arg2 - 1;
					if(user.defaultUmer().UMId()==800){
						return z;
					}		
					if(user.getUsertype() == -1 || user.getUsertype()==1){
						return z;
					}else{
						z = true;
					}
					String[] items;
					// Contacts whose UMId is 0 get a fourth option that sends an invitation SMS
					// with the invite text.
					if(user.defaultUmer().UMId()==0){
						items = new String[]{"打开",getString(R.string.edit),getString(R.string.delete),getString(R.string.invite)};
					}else{
						items = new String[]{"打开",getString(R.string.edit),getString(R.string.delete)};
					}
					
					final User u = user;
					DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if(user.defaultUmer().UMId()==0){
								switch (which)
								{
								case 0:
									Intent intent = new Intent(PersonalCantact.this,Personal_Card.class);
									intent.putExtra(Personal_Card.TARGET,"AddressBookActivity");
									intent.putExtra("linkmanIndex",pos);
									intent.putExtra("LXMultiCardPathName","通讯录");
									MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Card,u.name(), u.defaultUmer().key(), pos, "AddressBookActivity",false);
									break;
								case 1:
									// The editor is opened by contact id with request code 1; the
									// user and position are remembered so onActivityResult can
									// replace the entry afterwards.
									Intent intent2 = new Intent(Intent.ACTION_EDIT,Uri.parse("content://com.android.contacts/contacts/"+u.id()));		        
							        tempUserEditContact = u;
							        tempUserPos = pos;
									startActivityForResult(intent2,1);
									break;
								case 2:
									System.out.println("deleteuserid=="+u.id());
									showDeleteDialog(u);
									break;
								case 3:
									String name = u.name();
									String number = u.defaultUmer().key();
									String invateStr = getString(R.string.invite_sms);
				                	
				                	UIToolKit.showToastShort(context, "正在为“"+name+"”生成邀请...");
				                	MobileToolKit.SendSMSBySystem(context, number,invateStr);
									
									break;
								}
							}else{
								switch (which)
								{
								case 0:
									Intent intent = new Intent(PersonalCantact.this,Personal_Card.class);
									intent.putExtra(Personal_Card.TARGET,"AddressBookActivity");
									intent.putExtra("linkmanIndex",pos);
									intent.putExtra("LXMultiCardPathName","通讯录");
									MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Card,u.name(), u.defaultUmer().key(), pos, "AddressBookActivity",false);
									break;
								case 1:
									Intent intent2 = new Intent(Intent.ACTION_EDIT,Uri.parse("content://com.android.contacts/contacts/"+u.id()));		        
							        tempUserEditContact = u;
							        tempUserPos = pos;
									startActivityForResult(intent2,1);
									break;
								case 2:
									System.out.println("deleteuserid=="+u.id());
									showDeleteDialog(u);
									break;
								}
							}
						}
					};

					new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
							.setTitle(R.string.prompt).setItems(items, ocl)
							.setPositiveButton(R.string.cancel, null).show();
					
					return z;
				}else{
					return false;
				}
			}

		});
		

		if(!app.isEnterprise){
			Logger.w("没有初始化企业单列表部分");
		}else{
			// Loads active members of the current organization (deleteTag 0, version 0); with
			// none, the old flat adapter and its listeners stay as they were.
			List<StaffInfoBean> slist = db.findAllByWhere(StaffInfoBean.class, "enterpriseId="+getCurOrgid_Base()+" and deleteTag=0 and version=0");
			if(slist!=null&& slist.size()!=0){
				
				//-- 企业号码的通信录+可搜索 ---
				initEnterContactSearch(slist);
				// The search index returns members in its own order for an empty query; if that
				// yields nothing, the database order is kept.
				List<StaffInfoBean> siblist_temp = enterContactSearchQuerySort();
				if(siblist_temp != null && siblist_temp.size()>0){
					slist = siblist_temp;
				}
				
				elistadapter = new EnterpriseMemberAdapter(context,slist);
				eList.setAdapter(elistadapter);
				
		
				eList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
						Logger.i("elist on item click");
						// Position 0 is the header; other positions are shifted by 1 to index
						// elistadapter.data.
						if(arg2<1)return;
						StaffInfoBean u =elistadapter.data.get(arg2-1);
						Intent pcard = new Intent(context,Personal_Card.class);
						pcard.putExtra(Personal_Card.TARGET,"enterprise");
						Logger.i("ePersonal phone :"+u.getPhone());
						pcard.putExtra("phone",u.getPhone());
						//进入之前， 获取自己所在的组织
						getMyGroupNo(u.getEnterpriseId());
						pcard.putExtra("clickgroupno", u.getGroupNo());
						pcard.putExtra("mygroupno", myGroupNo);
						pcard.putExtra("LXMultiCardPathName","通讯录");
						MultiCardUtils.go(context, pcard, LXMultiCard.MultiCardType.Card,u.getName(), u.getPhone(), u.getUmid(),"enterprise",false);
					}
				});
				
				eList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
						if(arg2<1)return false;
						final StaffInfoBean uLong  = elistadapter.data.get(arg2-1);
						String[] items = new String[]{"编辑成员","删除成员"};
				          android.support.v7.app.AlertDialog.Builder builder = 
				        		  new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
				        	   builder.setTitle("提示");
				        	   builder.setItems(items, new DialogInterface.OnClickListener(){
				        		   @Override
				        		  public void onClick(DialogInterface dialog, int which) {
				        		   switch(which){
				        		   case 0:
				        			   Intent edit = new Intent(context,NewEditStaffActivity.class);
				        			   edit.putExtra("mode", false);
				        			   edit.putExtra("phone", uLong.getPhone());
				        			   startActivity(edit);
				        			   break;
				        		   case 1:
				        			   String myPhone = DataManager.getInstance().mySelf().key();
				        			   // Removing oneself is refused; other members are deleted on
				        			   // the server and remembered in del_staff for the response
				        			   // callback.
				        			   if(myPhone.equals(uLong.getPhone())){
				        				   UIToolKit.showToastShort(context, "无法删除自己！");
				        			   }else{
					        			   SysDialogToolKit.ShowInfoBuilder(context, "提示", "是否要删除"+uLong.getName()+"?", "是", 
					        			    "", "否",new DialogInterface.OnClickListener(){

												@Override
												public void onClick(DialogInterface dialog, int which) {
													app.enterprise.editStaff.DeleteStaff(uLong);
													del_staff = uLong;
												}
					        			   }, null,null);	
				        			   }
				        			   break;
				        		   }
				        		  }
				        	   });
				        	   builder.setNegativeButton("取消", null);
				        	   // The menu is built for everyone but shown only when the tree
				        	   // adapter has marked the user an administrator.
				        	   if(exadapter.isAdmin){//管理员显示控制
				        		   Logger.i("get type=true,isadmin=true");
				        		   builder.show();
				        	   }else{
				        		   Logger.i("get type=false,isadmin=false");
				        	   }
						return true;
					}
					
				});
			}
		}
		
	}
	
	
	public void hideSearchBox()
	{
	}

	/**
	 * Clears isLoadData before loadData so a fresh background load is started, then adds the
	 * organization page and switches to it.
	 */
	public void loginEnterprise(){
		isLoadData = false;
		isEnterprise = true;
		loadData();
		addOrgView();
		resetTaxAccountData();
		showEnterpriseList();
		isfromAddbook = false;
		
	}
	
	/**
	 * Resets all organization state in the app and in this screen, including both copies of the
	 * department data held by the activity and by exAdapter; exadapter must already exist.
	 */
	public void quitEnterprise(){
		
		app.isEnterprise = false;
		isEnterprise = false;
		app.company = null;
		showEnterprise = false;
		app.isEnterpriseAdmin=false;
		index = 0;
		
		if(elistadapter!=null)elistadapter.data.clear();
		
		MessageActivity_Ver3.isHaveNew = true;
		
		childData.clear();
		groupData.clear();
		
		exadapter.childData.clear();
		exadapter.groupData.clear();
		app.EnterpriseType = 0;
	}
	
	/**
	 * Logs out of the organization: disables its auto-login, clears tax data if it is the tax
	 * organization, clears repair tags, logs out, resets the database and restarts at the
	 * activation screen, finishing the main activity and this one.
	 */
	public void exitEnterprise(){
		EnterpriseInfoBean oBean = null;
		List<EnterpriseInfoBean> list = db.findAllByWhere(EnterpriseInfoBean.class, "orgId=="+getCurOrgid_Base());
		if(list.size()>0)oBean = list.get(0);
		if(oBean!=null){
			oBean.setAutoLogin(false);
			db.update(oBean);
		}

		// The short name is read before quitEnterprise clears app.company, because the toast below
		// needs it.
		String name = app.company.getShortname();
		if(app.taxOrgId==getCurOrgid_Base()){
			resetTaxAccountData();
			app.taxType = MyApp.TaxType.unlogin;
		}
		
		if(ConfigEnterpriseActivity1.createOrgidMoreTag == app.company.getOrgId()){
			ConfigEnterpriseActivity1.createOrgidMoreTag = -1;
			ConfigEnterpriseActivity1.createOrgidAddressTag = -1;
		}


		countHd.removeMessages(0);
		app.setLong("LastOrg", 0);
		app.logout.logout();
		quitEnterprise();
		
		DBWorker.getInstance().resetDB();
		
		if(StringToolKit.notBlank(name))
			UIToolKit.showToastShort(app, "退出“"+name+"”成功");
		else
			UIToolKit.showToastShort(app, "退出成功");
		Intent intent = new Intent(context,ActivateMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		if(MainActivity.act!=null){
			MainActivity.act.finish();
		}
		finish();
	}
	
	
	/**
	 * Used when another user removed this member: it does the same local cleanup without logging
	 * out or leaving the screen, collapses every group first, and asks the message screen to
	 * refresh if it is current.
	 */
	public void exitEnterprise(boolean isOtherEdit){
		EnterpriseInfoBean oBean = null;
		List<EnterpriseInfoBean> list = db.findAllByWhere(EnterpriseInfoBean.class, "orgId=="+getCurOrgid_Base());
		if(list.size()>0)oBean = list.get(0);
		if(oBean!=null){
			oBean.setAutoLogin(false);
			db.update(oBean);
		}

		String name = app.company.getShortname();
		if(app.taxOrgId==getCurOrgid_Base()){
			resetTaxAccountData();
			app.taxType = MyApp.TaxType.unlogin;
		}
		
		if(ConfigEnterpriseActivity1.createOrgidMoreTag == app.company.getOrgId()){
			ConfigEnterpriseActivity1.createOrgidMoreTag = -1;
			ConfigEnterpriseActivity1.createOrgidAddressTag = -1;
		}


		countHd.removeMessages(0);
		app.setLong("LastOrg", 0);
		
		
		for(int i=0;i<exadapter.groupData.size();i++){
			expandnableListView.collapseGroup(i);
		}
		quitEnterprise();
		
		if(StringToolKit.notBlank(name))
			UIToolKit.showToastLong(app, "你已被“"+name+"”组织管理员移出！");
		else
			UIToolKit.showToastLong(app, "你已被组织管理员移出！");
		
		if(MyApp.currentActivity == MessageActivity_Ver3.act && MessageActivity_Ver3.act!=null){
			MessageActivity_Ver3.isHaveNew = true;
    		MessageActivity_Ver3.act.myHandler.sendEmptyMessage(3);
    	}
	}
	
	/**
	 * Rebuilds the enterprise popup; the first entry's label and icon follow isExpand, admins get
	 * six entries (toggle, add department, add member, add from address book, new group, mass
	 * message) and other members five.
	 */
	public void buildEnterpriseMenu(boolean isAdmin){
		
		int exResId=0;
		String isExpandString = "";
		if(this.isExpand)
		{
			isExpandString ="列表显示";
		}
		else
		{
			isExpandString ="组织显示";
		}
		
		if(this.isExpand){
			exResId= R.drawable.icon_enterprise_list;
		}else{
			exResId= R.drawable.icon_enterprise_group;
		}
		
		if(isAdmin){
			List<PopupMenu.MenuBean> edata = new ArrayList<PopupMenu.MenuBean>();
			PopupMenu.MenuBean em4 = new PopupMenu.MenuBean(exResId, isExpandString);
			PopupMenu.MenuBean em2 = new PopupMenu.MenuBean(R.drawable.pop_add_contact, "添加成员");
			PopupMenu.MenuBean em3 = new PopupMenu.MenuBean(R.drawable.icon_addgroup, "添加部门");
			PopupMenu.MenuBean em5 = new PopupMenu.MenuBean(R.drawable.pop_echat, "新建群组");
			PopupMenu.MenuBean em6 = new PopupMenu.MenuBean(R.drawable.pop_eexit, "登出组织");
			PopupMenu.MenuBean em7 = new PopupMenu.MenuBean(R.drawable.pop_conf_e, "维护组织");
			PopupMenu.MenuBean em9 = new PopupMenu.MenuBean(R.drawable.pop_add_addressbook_contact, "通讯录添加");
			PopupMenu.MenuBean em10 = new PopupMenu.MenuBean(R.drawable.pop_multisendmsg, "群发消息");
			edata.add(em4);
			edata.add(em3);
			edata.add(em2);
			edata.add(em9);
			edata.add(em5);
			edata.add(em10);
			

			
			enterpriseMenu = new PopupMenu(context,edata);
			AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					Logger.e("childData:"+exadapter.childData.size()+"\ngroupData:"+exadapter.groupData.size());
					enterpriseMenu.dismiss();
					switch(arg2){
					case 0:
						Logger.d("isExpand->"+isExpand);
						// The list mode is switched before isExpand is flipped, so swapeEList
						// receives the new mode; the flat list is then filled from the tree's
						// loaded members.
						swapeEList(!isExpand);
						if(isExpand){
							isExpand = false;
							PopupMenu.MenuBean emg = new PopupMenu.MenuBean(R.drawable.icon_enterprise_group, "组织显示");
							enterpriseMenu.data.remove(3);
							enterpriseMenu.data.add(3, emg);
						}else{
							isExpand = true;
							PopupMenu.MenuBean eml = new PopupMenu.MenuBean(R.drawable.icon_enterprise_list, "列表显示");
							enterpriseMenu.data.remove(3);
							enterpriseMenu.data.add(3, eml);
						}
						buildDataFromExList();
						break;
					case 1:
		        		Intent next3 = new Intent(context,InputActivity.class);
		        		next3.putExtra("mode", true);
		        		startActivity(next3);
						break;
					case 2:
		        		Intent next1 = new Intent(context,NewEditStaffActivity.class);
		        		next1.putExtra("mode", true);
		        		// lastSelecPos is the department last highlighted in the tree; when set,
		        		// the new member form and the department picker are pre-filled with it.
		        		if(exadapter.lastSelecPos!=-1){
		        			String groupno = exadapter.groupData.get(exadapter.lastSelecPos).getNo();
		        			if(StringToolKit.notBlank(groupno)){
		        				next1.putExtra("gNo", groupno);
		        			}
		        		}
		        		startActivity(next1);
						break;
					case 3:
		        		Intent next2 = new Intent(context,EnterpriseSelectAddDedpartment.class);
		        		if(exadapter.lastSelecPos!=-1){
		        			GroupInfoBean group = exadapter.groupData.get(exadapter.lastSelecPos);
		        			if(group!=null)next2.putExtra("group", group);
		        		}
		        		startActivity(next2);
						break;
					case 4:
						JumpToCreateDiscuss();
						break;
					case 5:
						multiSendMsgJump(true);
						break;
					case 6:
						RepairEnterprise();
						break;
					case 7:
						exitEnterprise();
						break;
					case 8:
						JumpToCreateDiscuss();
						break;
					case 9:
						sendNotice();
						break;
					}
				
				}

				
			};
			enterpriseMenu.setOnItemClickListener(eoicl);
		}else{

			List<PopupMenu.MenuBean> edata = new ArrayList<PopupMenu.MenuBean>();
			PopupMenu.MenuBean em4 = new PopupMenu.MenuBean(exResId, isExpandString);
			PopupMenu.MenuBean em7 = new PopupMenu.MenuBean(R.drawable.pop_conf_e, "修改密码");
			PopupMenu.MenuBean em5 = new PopupMenu.MenuBean(R.drawable.pop_echat, "新建群组");
			PopupMenu.MenuBean em6 = new PopupMenu.MenuBean(R.drawable.pop_eexit, "登出组织");
			PopupMenu.MenuBean em10 = new PopupMenu.MenuBean(R.drawable.pop_multisendmsg, "群发消息");
			PopupMenu.MenuBean em8 = new PopupMenu.MenuBean(R.drawable.pop_conf_e, "查询组织");
			edata.add(em4);
			edata.add(em5);
			edata.add(em10);
			edata.add(em7);
			edata.add(em8);

		
			enterpriseMenu = new PopupMenu(context,edata);
			// Non-admin menu positions: 0 toggles list mode, 1 new group, 2 mass message, 3 change
			// password, 4 look up the organization.
			AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3)
				{
					enterpriseMenu.dismiss();
					switch(arg2){
					case 0:
						Logger.d("isExpand->"+isExpand); 
						swapeEList(!isExpand);
						if(isExpand){
							isExpand = false;
							PopupMenu.MenuBean emg = new PopupMenu.MenuBean(R.drawable.icon_enterprise_group, "组织显示");
							enterpriseMenu.data.remove(1);
							enterpriseMenu.data.add(emg);
						}else{
							isExpand = true;
							PopupMenu.MenuBean eml = new PopupMenu.MenuBean(R.drawable.icon_enterprise_list, "列表显示");
							enterpriseMenu.data.remove(1);
							enterpriseMenu.data.add(eml);
						}
						buildDataFromExList();
						break;
					case 1:
						Intent mulselect = new Intent(context,Circle_Name.class);
						mulselect.putExtra("mode", false);
						mulselect.putExtra("isnew", true);
						startActivity(mulselect);
						break;
					case 2:
						multiSendMsgJump(true);
						break;
					case 3:
						JumpToEnterpriseModifyPwd();
						break;
					case 4:
						JumpToStaffCheckEnter();
						break;
					case 5:
						exitEnterprise();
						break;
					}
				}
			};
			enterpriseMenu.setOnItemClickListener(eoicl);
		}
	
	
	}
	
	/**
	 * Contacts-page popup with two entries: 0 reuses addAction to create a contact, 1 opens
	 * contact multi-selection for a mass message.
	 */
	private void buildNormalMenu(){
		List<PopupMenu.MenuBean> edata = new ArrayList<PopupMenu.MenuBean>();
		PopupMenu.MenuBean em1 = new PopupMenu.MenuBean(R.drawable.pop_add_contact, "添加联系人");
		PopupMenu.MenuBean em2 = new PopupMenu.MenuBean(R.drawable.pop_multisendmsg, "群发消息");
		edata.add(em1);
		edata.add(em2);
		enterpriseMenu = new PopupMenu(context,edata);

		AdapterView.OnItemClickListener eoicl = new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
			int arg2, long arg3) {
			enterpriseMenu.dismiss();
			switch(arg2){
			case 0:
				addAction.onClick(arg1);
				break;
			case 1:
				multiSendMsgJump(false);
				break;

			}
			}

			};
			enterpriseMenu.setOnItemClickListener(eoicl);
	}
	
	
	
	 public void sendNotice(){
    	 Intent next=new Intent();
 		next.setClass(context,EnterpriseNotice_Send.class);
 		startActivity(next);
     }
    

	/**
	 * 修复企业
	 */
	private void RepairEnterprise() {
		String myPhone = DataManager.getInstance().mySelf().key();
		FinalDb db = DBWorker.getInstance().initAfinalDB(context);
		List<StaffInfoBean> blist = db.findAllByWhere(StaffInfoBean.class, "phone==" + DatabaseUtils.sqlEscapeString(myPhone)
				+ " and enterpriseId="+getCurOrgid_Base()+" and deleteTag=0 and version=0");
		if(blist.size()>0){
			StaffInfoBean bean = blist.get(0);
			int type = bean.getType();
			if(type==0){
				Intent next = new Intent(context,ConfigEnterpriseActivity1.class);
				next.putExtra("type", false);
				startActivity(next);
			}else{
				Intent next = new Intent(context,CreateEnterPriseActivity1.class);
				next.putExtra("type", false);
				startActivity(next);
			}
		}else{
			UIToolKit.showToastShort(context, "数据异常");
		}
	}
	
	
	private void JumpToStaffCheckEnter(){
	        	Intent next = new Intent(context,StaffCheckEnterpriseActivity1.class);
	        	context.startActivity(next);
	}
	/**
	 * Opens the password change for the user's staff number; when no row exists it shows a toast
	 * and finishes this activity.
	 */
	private void JumpToEnterpriseModifyPwd()
	{
		String myPhone = DataManager.getInstance().mySelf().key();
		List<StaffInfoBean> blist = db.findAllByWhere(StaffInfoBean.class, "phone=="+DatabaseUtils.sqlEscapeString(myPhone)+" and version=0 and enterpriseId="+getCurOrgid_Base());
		StaffInfoBean myBean = null;
		if(blist.size()>0){
			myBean = blist.get(0);
		}else{
			UIToolKit.showToastShort(context, "数据异常！");
			finish();
			return;
		}
		Intent next = new Intent(context,ModifyPassword.class);
		next.putExtra("mode", ModifyPassword.TAG_USER_PWD);
		next.putExtra("id", myBean.getStaffNo());
		context.startActivity(next);
	}
	
	private void JumpToCreateDiscuss(){
		Intent mulselect = new Intent(context,Circle_Name.class);
		mulselect.putExtra("mode", false);
		mulselect.putExtra("isnew", true);
		startActivity(mulselect);
	}
	
	/**
	 * true opens the staff multi-selection in mode 12, false the phone-contact multi-selection
	 * tagged as coming from the address book.
	 */
	private void multiSendMsgJump(boolean isenterprise){
        if(isenterprise){//企业群发消息
        	Intent mulselect6 = new Intent(context,EnterpriseMultiSelect.class);
    		mulselect6.putExtra("mode", 12);
    		startActivity(mulselect6);
        }else{//通讯录群发消息
    		Intent multiselect = new Intent(context,MutilSelectPeopleActivity.class);
    		multiselect.putExtra("title", "选择联系人");
    		multiselect.putExtra("type", false);
    		multiselect.putExtra("From_TAG", MutilSelectPeopleActivity.AddressBook_TAG);
    		startActivity(multiselect);
        }
	}
	
	
	/**
	 * 更新公司组织信息
	 */
	public void refreshEnter(){
		if(app.company!=null){
			setTitle(false);
			buildData();
			
			loadHd.sendEmptyMessage(1);
			
			if(isfromAddbook){
				isfromAddbook = false;
				if(groupData.size()>0){
					for(int i=0;i<groupData.size();i++){
						GroupInfoBean gib = groupData.get(i);
						
						if(gib!=null && gib.getNo().equals(myGroupNo)){
							groupData.remove(i);
							groupData.add(0,gib);
							exadapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
			Logger.i("isfromAddbook == "+isfromAddbook);
		}
		isLoadEnterprise = false;
	}
	

	/**
	 * Creates the tree adapter once; it shares groupData and childData by reference, so later
	 * calls return without replacing anything.
	 */
	private void buildData() {
			
		if(exadapter==null){
			groupData = new ArrayList<GroupInfoBean>();
			childData = new Hashtable<String, List<StaffInfoBean>>();
			exadapter = new exAdapter(groupData, childData);
			expandnableListView.setGroupIndicator(null);
			Logger.i("set adapter");
			expandnableListView.setAdapter(exadapter);
		}
	}
	
	/**
	 * Expands a group and scrolls to it while holding childData, the table the staff loading
	 * writes into.
	 */
	public void expand(int postion){
		synchronized(childData){
			expandnableListView.expandGroup(postion);
	    	expandnableListView.setSelectedChild(postion, -1, true);
		}
	}
	
	public void collapse(int postion){
		expandnableListView.collapseGroup(postion);
	}
	
	/**
	 * Background load of the current organization: posts 10, reads and sorts departments, posts 4
	 * to copy them into the adapter, clears the children on the main thread, posts 3 per active
	 * member and finally 8 and 9; isLoadData is set at the end.
	 */
	Runnable loadDatable = new Runnable(){
		
		@Override
		public void run()
		{
			synchronized (syncObject){
				Logger.O("Runnable loadDatable>>>>>>>>>>>>>>>222222222222222222222222");
				
				int orgId = getCurOrgid_Base();
				groupData = new ArrayList<GroupInfoBean>();
					
				loadHd.sendEmptyMessage(10);
				
				groupData = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId=="+orgId);
				
				loadHd.sendEmptyMessage(10);
				
				Logger.O("Runnable groupData.size():"+groupData.size());
				
				Collections.sort(groupData, new GroupComparator());
				
				// Looper.prepare is needed before this thread can create anything that needs a
				// Looper; with no departments, message 6 shows the progress dialog and message 5
				// hides it after 15 s unless a group response removes 5 first.
				if(groupData==null || groupData.size()==0){
					Looper.prepare();
					loadHd.sendEmptyMessage(6);
					loadHd.sendEmptyMessageDelayed(5, 15000);
				}
				
				loadHd.sendEmptyMessage(4);
			
				loadHd.post(new Runnable(){
					@Override
					public void run(){
						exadapter.childData.clear();
						exadapter.notifyDataSetChanged();
					}
				});
				
				// Members are sent one message each, so they are merged on the main thread after
				// the child table was cleared by the runnable posted just above.
				List<StaffInfoBean> staffList = MyApp.db.findAllByWhere(StaffInfoBean.class, "enterpriseId="+orgId+" and deleteTag=0 and version=0");
				for(StaffInfoBean mySelf:staffList){
					if(mySelf!=null){
						loadHd.obtainMessage(3, mySelf).sendToTarget();
					}

				}
				loadHd.sendEmptyMessage(8);
				loadHd.sendEmptyMessage(9);
				isLoadData = true;
			}
		}
	};
	
	/**
	 * Cleared before each sendRequest run and set once the app reports a login, which ends its
	 * polling loop.
	 */
	public boolean isRequest = false;
	/**
	 * Every message is ignored unless the app is logged into an organization; each case reads the
	 * current organization id first.
	 */
	Handler loadHd = new Handler(){ 
		@Override
		public void handleMessage(Message msg)
		{
			if(app.isEnterprise){
				int orgId = getCurOrgid_Base();
				switch(msg.what)
				{
				case 10:
					if(exadapter!=null)exadapter.notifyDataSetChanged();
					break;	
				case 9:
					// First load after creation: apply the list mode, count becomes 1 and
					// isOnCreate false. After onPause resets the count to 1 the next load applies
					// it again and sets 2, after which loads leave the mode alone.
					if(setEListCount==0 && isOnCreate){
						Logger.e("loadHd ...isExpand..."+isExpand+"...setEListCount..."+setEListCount);
						swapeEList(isExpand);
						setEListCount++;
						isOnCreate = false;
					}else if(setEListCount==1 && !isOnCreate){
						Logger.e("loadHd ...isExpand..."+isExpand+"...setEListCount..."+setEListCount);
						swapeEList(isExpand);
						setEListCount++;
					}
					break;	
				case 7:
					
					// Requests organization updates only when logged in; defaults are account type
					// 3, the user's own key and an empty password, overridden for enterprise type
					// above 0 by non-empty tax fields and a non-zero account type.
					if(app.isEnterprise && app.company!=null && app.getLoginFlag()){
						int accountType=3;
						String username = DataManager.getInstance().mySelf().key();	
						String password="";
						int tag = MyApp.myApp.EnterpriseType;
						if(tag>0){
							if(app.tax_username!=null && app.tax_username.length()>0) {
								username = app.tax_username;
							}
							if(app.tax_password!=null && app.tax_password.length()>0){
								password = app.tax_password;
							}
							if(app.accountType!=0) {
								accountType = app.accountType;
							}
						}
						app.enterprise.getOrgUpdate.update(accountType,"",username,password);
					}
					break;	
				case 6:
					initProgressbar();
					showProgressbar();
					break;
				case 5:
					
					dismissProgressbar();
					
					break;
				case 4:
					
					if(exadapter!=null){
						exadapter.groupData.clear();
						// Copying keeps the adapter's list separate from the list the background
						// runnable assigned; message 2 three seconds later starts the login wait.
						exadapter.groupData = new ArrayList<GroupInfoBean>(groupData);
						Logger.O("loadHd 4 exadapter.groupData.size():"+exadapter.groupData.size());
						exadapter.notifyDataSetChanged();
					}					
					loadHd.sendEmptyMessageDelayed(2, 3000);
					break;
				case 3:
					// Members of another organization, posted before a switch, are dropped here.
					StaffInfoBean myself = (StaffInfoBean)msg.obj;
					if(app.isEnterprise){
						if(myself.getEnterpriseId()==orgId){
							exadapter.addStaff(myself);
						}
					}

					break;	
				case 2:
					Logger.i("start app group request");
					isRequest = false;
					(new Thread(sendRequest)).start();
					break;
				case 1:
					(new Thread(loadDatable)).start();
					break;
				case 0:
					GroupInfoBean gbean = (GroupInfoBean)msg.obj;
					if(app.isEnterprise && gbean.getEnterpriseId() == orgId)exadapter.addGroup(gbean);
					break;
				default:break;
				}
			}
		}
	};
	
	/**
	 * Polls the login flag every 10 s until the app is logged in, then replaces any pending update
	 * request with message 7 after 2 s; the loop ends early if isRequest is set elsewhere.
	 */
	Runnable sendRequest = new Runnable(){

		@Override
		public void run()
		{
			try {
				if(app.isEnterprise){
					while(!isRequest){
						Logger.i("sendRequest loop in ");
						
						if(app.getLoginFlag()){
							Logger.i("app is login.");
							isRequest = true;
							break;
						}
						Logger.i("app isn't login.login flag:"+app.isLoginSuccess+",status:"+app.connNotificationState);
						Thread.sleep(10000);
					}
					loadHd.removeMessages(7);
					loadHd.sendEmptyMessageDelayed(7, 2000);
				}						
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Sets the member's loaded icon if the icon loader has one for its umid; otherwise the
	 * name-based icon set by the caller stays.
	 */
	public void setIcon(IconPanel icon,StaffInfoBean u){
		Bitmap bm_um = app.iconLoader.getIcon(u.getUmid());

		if(bm_um!=null){
			icon.setIcon(bm_um);
		}
	}
	
	/**
	 * obtainMessage(2) sets what, while refreshHandler switches on arg1, which stays 0 here, so
	 * this message reaches only its trailing setHint call.
	 */
	@Override
	public void onUMIconSuccess(int umid)
	{
		Message msg = refreshHandler.obtainMessage(2);
		msg.sendToTarget();
	}
	
	/**
	 * Keeps showEnterprise, menu, sidebar and title in step with the page the user swipes to;
	 * positions beyond 1 are sent back to the last available page.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageSelected(int arg0) {
			input(getCurrentFocus(),false);
			switch (arg0){
			case 0:
				
				PersonalCantact.this.showEnterprise=false;
				setNormalMenu();
				show(mySideBarView);
				notifyNormal();
				
				contactList.setSelection(contactList.getFirstVisiblePosition());
				break;
			case 1:
				PersonalCantact.this.showEnterprise=true;
				setEnterpriseMenu();
				hide(overlay);
				hide(mySideBarView);
				notifyOrg();
				break;
			default:
				if(myAdapter.getCount()>1){
					vp.setCurrentItem(1);
				}else{
					vp.setCurrentItem(0);
				}
				break;
			}
			
			setTitle(false);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
	}
	
	/**
	 * Serves the views held in vessel directly; instantiateItem first detaches a view still
	 * attached elsewhere, because a view can have only one parent.
	 */
	class MyPagerAdapter extends PagerAdapter{

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2)
		{
			((ViewPager)arg0).removeView(vessel.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {}

		@Override
		public int getCount() {
			return vessel.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			View v = vessel.get(arg1);
			if(v.getParent()!=null){
				((ViewPager)arg0).removeView(v);
			}
			((ViewPager)arg0).addView(vessel.get(arg1),0);
			return vessel.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are the views themselves, so identity comparison is enough.
			return arg0==arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		@Override
		public Parcelable saveState() {return null;}

		@Override
		public void startUpdate(View arg0) {}
		
	}
	
	/**
	 * Hides the letter overlay; onTouchingLetterChanged reposts it so the overlay disappears 500
	 * ms after the last letter touch.
	 */
	private class OverlayThread implements Runnable{

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
		
	}
	/**
	 * 点击右侧A-Z栏响应函数
	 */
	@Override
	public void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		input(overlay,false);
		
		handler.removeCallbacks(overlayThread);
		handler.postDelayed(overlayThread, 500);
		Logger.i("s:"+s);
		if("搜".equals(s)){
			contactList.setSelectionFromTop(0, 0);
			
		}else if("#".equals(s)){
			contactList.setSelectionFromTop(1, 0);
		}else if(alphaIndexer(s)>=0){
			int position = alphaIndexer(s);
			Log.i("coder", "position:"+position);
			scorllHandler.obtainMessage(position).sendToTarget();
		}
		
	}
	
	/**
	 * Receives the target index as msg.what and adds 1 for the header row.
	 */
	Handler scorllHandler = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			int pos = msg.what;
			contactList.setSelection(pos+1);
		}
		
	};

	@Override
	public void onLocalIconSuccess(int concactId)
	{
		Message msg = refreshHandler.obtainMessage(2);
		msg.sendToTarget();
	}
	
	 /**
	  * @return 字母在当前列表中的索引位置，没有时为-1
	  */
	 public int alphaIndexer(String s){
		 int position = -1;
		 if(showEnterprise && !isExpand){//企业列表模式
			 Logger.v("企业列表模式显示");
			 if(elistadapter.alphaIndexer.get(s)!=null) position = elistadapter.alphaIndexer.get(s);
			 Logger.O("elistadapter position:"+position);
		 }else{
			 if(adapter.alphaIndexer.get(s)!=null) position = adapter.alphaIndexer.get(s);
			 Logger.O("addressbookactivity position:"+position);
		 }
		 return position;
	 }

	/**
	 * Forwards each staff member from the server to hd message 1 so it is merged on the main
	 * thread; count travels in arg1.
	 */
	public void onStaffReponseExecute(int result, int orgid, int version,
			StaffInfoBean bean,int count)
	{
		Logger.i("addressbook","onStaffReponseExecute bean null:"+(bean==null));
		if(bean!=null){
			Logger.i("addressbook",  "addressbook onStaffReponseExecute:"+bean.toString());
			Message msg =hd.obtainMessage();
			msg.what=1;
			msg.obj=bean;
			msg.arg1 = count;
			msg.sendToTarget();
		}
	}

	/**
	 * Any group response ends the waiting dialog and cancels its 15 s timeout, then forwards a
	 * non-null group to hd message 2 for merging.
	 */
	public void onGroupResponseExecute(int result, GroupInfoBean bean,
			int version,int total)
	{
		Logger.i("onGroupResponseExecute bean null:"+(bean==null));
		dismissProgressbar();
		loadHd.removeMessages(5);
		if(bean!=null){
			Logger.i("onGroupResponseExecute:"+bean.toString());
			Message msg =hd.obtainMessage();
			msg.what=2;
			msg.obj=bean;
			msg.arg1 = total;
			msg.sendToTarget();
		}
	}
	
	/**
	 * 删除部门的回调
	 */
	@Override
	public void onModifyGroupResponse(int type, int result, int orgid, int version) {
		Logger.v("onModifyGroupResponse type=" + type + ",result=" + result
				+ ",orgid=" + orgid + ",version=" + version);
		if (result == 0) {
			if (del_group != null) {
				db.deleteByWhere(GroupInfoBean.class, "enterpriseId=="
						+ getCurOrgid_Base() + " and no==" + DatabaseUtils.sqlEscapeString(del_group.getNo()));
				del_group = null;
				hd.obtainMessage(0, "删除部门成功！").sendToTarget();
			}
		}
		hd.obtainMessage(3).sendToTarget();
	}

	/**
	 * 删除人员的回调
	 */
	@Override
	public void onModifyStaffResponse(int type, int result, int orgid, int version, int umid) {
		Logger.v("onModifyStaffResponse type=" + type + ",result=" + result+ ",orgid=" + orgid + ",version=" + version);
		
		if (result == 0) {
			if (del_staff != null) {
				del_staff.setDeleteTag(1);
				db.update(
						del_staff,
						"enterpriseId=="
								+ getCurOrgid_Base() + " and groupNo=="
								+ DatabaseUtils.sqlEscapeString(del_staff.getGroupNo()) + " and phone==" 
								+ DatabaseUtils.sqlEscapeString(del_staff.getPhone()));
				
				UnityContactDAO unitydao = new UnityContactDAO(context);
				unitydao.deleteOne(del_staff);
				
				del_staff = null;
				hd.obtainMessage(0, "删除人员成功！").sendToTarget();
			}
		}
		hd.obtainMessage(3).sendToTarget();
	}
	
	/**加载通信录圈子联系人
	 */
	public void AddCircleInAddressBook(){
	
		Logger.O("void AddCircleInAddressBook");
		CircleBean c2 = new CircleBean();
		c2.setCircleName("");
		c2.setBigType(0);
		c2.setCircletype(0);
		
		CircleDB circledb = new CircleDB(context);
		circledb.open();
		List<CircleBean> list = circledb.queryCircleShow_In_Addressbook(1);
		circledb.close();
		List<User> userlist_1 = new ArrayList<User>();
		CircleBean cb;
		User user;
		
		for(int i=0;i<list.size();i++){
			cb = list.get(i);
			int smallType = cb.getBigType();
			
			if(smallType==1){
				if(!app.isEnterprise){
					Logger.d("enterprise not login");
					continue;
				}else{
					if(getCurOrgid_Base()!=cb.getOrgId()){
						Logger.d("enterprise not now login");
						continue;
					}
					
				}
			}
			
				user = new User();
				user.setName(cb.getCircleName());
				user.defaultUmer().setKey(cb.getCircleid()+"");
				user.setUsertype(1);
				user.setUser_Infor(cb);
				user.defaultUmer().setStatus(4);
				userlist_1.add(user);
		}
		
		// Old circle and usertype -1 entries are removed before inserting, so repeated calls do
		// not duplicate them; i-- re-checks the element that shifted into the removed slot.
		for(int i=0;i<app.userList.size();i++){
			User u = app.userList.get(i);
			if(u.getUsertype()==1 || u.getUsertype()==-1){
				app.userList.remove(i);
				i--;
			}
		}
		
		if(adapter!=null && ContactAdapter.userList.size()>0){
			for(int i=0;i<ContactAdapter.userList.size();i++){
				User u = ContactAdapter.userList.get(i);
				if(u.getUsertype()==1 || u.getUsertype()==-1){
					ContactAdapter.userList.remove(i);
					i--;
				}
			}
		}
		
		// New circles are prepended to both lists, e.g. two circles and 50 contacts give 52
		// entries with the circles at positions 0 and 1.
		if(userlist_1.size()>0){
			app.userList.addAll(0, userlist_1);
			if(adapter!=null) ContactAdapter.userList.addAll(0, userlist_1);
		}
		
	}

	/**
	 * 新增联系人后刷新
	 * @param number
	 * @param name
	 */
	  private void saveContactRefresh(String number, String name, String contactid){
		  if(!StringToolKit.isBlank(number)){
			  UserListTookit.saveContactRefresh(number,name, contactid, context);
			  addContactRefresh_Search(context);
		  }
	  }
		
		/**
		 * 联系人被修改后刷新
		 */
		private User tempUserEditContact;
		private int     tempUserPos;
		/**
		 * Needs tempUserEditContact from the long-press edit action; the returned user replaces
		 * the entry at the remembered position.
		 */
		private void EditContactRefresh(String number, String name, int contactid){
			if(!StringToolKit.isBlank(number) && tempUserEditContact!=null){
				User user = UserListTookit.EditContactRefresh(number, name, contactid, context,tempUserEditContact);
				if(user!=null)ContactAdapter.userList.set(tempUserPos, user);
			}
		}
	 


	 /**
	  * --------联系人刷新
	  */
	  private void addContactRefresh_Search(Context context){
		  Message msg = refreshHandler.obtainMessage();
		  msg.arg1 = 3;
		  msg.sendToTarget();
	  }

	  /**
	   * Dispatches on arg1, not what: 3 rebuilds the contacts page, 1 closes the progress dialog,
	   * 2 redraws both adapters; every message ends by refreshing the hints.
	   */
	  public Handler refreshHandler = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				Logger.O("=================refreshHandler msg.arg1:"+msg.arg1);
				switch(msg.arg1){
				case 3://增加联系人
					buildNormalData();
					contactList.setAdapter(adapter);
					swapeNormal();
					break;
				case 1:
					progressBarDialog.dismiss();
					break;
				case 2:
					if(adapter!=null)adapter.notifyDataSetChanged();
					if(exadapter!=null)exadapter.notifyDataSetChanged();
					break;
				}
				setHint();
			}
		};
		
		/**
		 * Clears the tax login so the next update request in loadHd falls back to the user's own
		 * key.
		 */
		public void resetTaxAccountData(){
			app.accountType = 0;
			app.tax_username = "";
			app.tax_password = "";
		}
		
		/**
		 * Creates the full-screen progress dialog only once and reuses it.
		 */
		private void initProgressbar(){
			if(progressBarDialog == null){
				progressBarDialog = new Dialog(this, R.style.Dialog_Fullscreen);
				progressBarDialog.setContentView(R.layout.fullscreenprogressbar);
				progressTip = (TextView)progressBarDialog.findViewById(R.id.progressTip);
				progressTip.setVisibility(View.VISIBLE);
				progressTip.setText("正在加载");
			}
		}
		
		public void dismissProgressbar(){
			if(progressBarDialog!=null)progressBarDialog.dismiss();
		}
		
		private void showProgressbar(){
			// The dialog is shown only if it exists, is not already visible and the screen is
			// live.
			if(progressBarDialog!=null && !progressBarDialog.isShowing() && isActivityLive)progressBarDialog.show();
		}
	
	
		/**
		 * 获取自己企业所在的部门编号
		 * @param orgid
		 */
		public String getMyGroupNo(int orgid){
			int myumid = DataManager.getInstance().mySelf().UMId();
				List<StaffInfoBean> list = db.findAllByWhere(StaffInfoBean.class, "enterpriseId="+orgid+" and version=0 and umid="+myumid);
				if(list!=null && list.size()>0)myGroupNo = list.get(0).getGroupNo(); 

			return myGroupNo;
		}
		
		/**
		 * --------通信录搜索，排序 企业号码
		 */
		private ContactSearch entercontactsearch = null;
	    /**
	     * Indexes members for search: gid is the position in the list, infos hold name, phone and
	     * a "um" marker for members with a positive umid, and user_data keeps the bean; a member
	     * that fails to index is skipped.
	     */
	    private void initEnterContactSearch(List<StaffInfoBean> data){
	    	entercontactsearch = new ContactSearch(3);
	    	int dataSize = data.size();
	    	for(int i = 0; i < dataSize; i++){
	    		StaffInfoBean user = data.get(i);
	    		String name = user.getName();
	    		String key = user.getPhone();
	    		ContactSearch.Contact c = entercontactsearch.new Contact();
	    		c.gid = i;
	    		c.infos.add(name);
	    		c.infos.add(key);
	    		if(user.getUmid()>0)c.infos.add("um");
	    		c.user_data = user;
	    		try{
	    			entercontactsearch.add(c);
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    	} 
	    }
	    /**
	     * @return 返回查询排序结果
	     */
	    private List<StaffInfoBean> enterContactSearchQuerySort(){
	    	List<StaffInfoBean> tempList = new ArrayList<StaffInfoBean>();
	    	ArrayList<ContactSearch.Contact> contactTemp;
	    	try{
	    		contactTemp = entercontactsearch.search("",0);
	    		for(int i=0;i<contactTemp.size();i++){
	    			ContactSearch.Contact c = contactTemp.get(i);
		    			StaffInfoBean user =(StaffInfoBean) c.user_data;
		    			tempList.add(user);
	    		}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	return tempList;
	    }

		private void dropTableBean(){
			Logger.O("dropTableBean tablename:"+GroupInfoBean.class.getName());
			db.dropTable(GroupInfoBean.class);
		}
		
		private ImageView repairImagetips;
		/**
		 * Shows the repair tip once when this organization matches the tag set by the
		 * configuration screen, then clears the tag; otherwise hides it.
		 */
		private void setShowRepairTip(){
			if(repairImagetips != null){
				if(getCurOrgid_Base() == ConfigEnterpriseActivity1.createOrgidAddressTag ){
					repairImagetips.setVisibility(View.VISIBLE);
					expandLastDivideLine.setVisibility(View.GONE);
					ConfigEnterpriseActivity1.createOrgidAddressTag = -1;
				}else{
					dismissRepairTip();
				}
			}
		}
		
		private View expandLastDivideLine;
		private void dismissRepairTip(){
			if(repairImagetips != null){
				repairImagetips.setVisibility(View.GONE);
				expandLastDivideLine.setVisibility(View.VISIBLE);
			}
		}
		public int updateEmemberTag = -1;
		/**
		 * The tag is stored in a field read by the task, which resets it to -1 after use, so a run
		 * started while the tag is -1 does nothing.
		 */
		private void updateEnterpriseMember(int tag, int orgid){
			updateEmemberTag = tag;
			if(act!=null){
				act.new UpdateEnterpriseMemberAsync().execute(orgid,tag);
			}
		}
		/**
		 * Off the main thread, marks all members of the organization in the unified contacts with
		 * the tag and pushes the updated list into the search index; the result is always null.
		 */
		private class UpdateEnterpriseMemberAsync extends AsyncTask<Object,Void,Boolean>{
			@Override
			protected Boolean doInBackground(Object... params) {
				int orgid = (Integer) params[0];
				int tag = (Integer) params[1];
				if(updateEmemberTag>-1){
					UnityContactDAO unitydao = new UnityContactDAO(context);
					unitydao.updateEnterpriseMemberDisplay(orgid, 2, updateEmemberTag);
					ArrayList<UnityContactDataBean> unitylist = (ArrayList<UnityContactDataBean>) unitydao.queryOneEnterpriseAllMember(orgid);
					ContactSearchUtil.UpdateEnterpriseMember(unitylist,updateEmemberTag);
					updateEmemberTag = -1;
				}
				return null;
			}
			
		}
		
		/**
		 * Tree adapter for departments and their members; groupData and childData are the
		 * activity's shared collections, and the admin flag and highlighted position it keeps
		 * drive the enterprise menu.
		 */
		public class exAdapter extends BaseExpandableListAdapter{
			String myPhone = DataManager.getInstance().mySelf().key();
			
			public boolean gUp = false;
			
			public boolean sUp = false;
			
			public boolean isAdmin = false;
			
			public int groupPosition_query = -1;
			
			public List<GroupInfoBean> groupData;
			
			public Hashtable<String, List<StaffInfoBean>> childData;
			
			public Object addGroupSyncObject = new Object();
			
			public Object addstaffSyncObject = new Object();
			
			int lastSelecPos = -1;
			
			int selectcount = 0;
			
			HashMap<Integer, Integer> selectCountMap = new HashMap<Integer, Integer>();
			
			// 返回最近一次展开的分组位置
			public int getLastSelecPos(){
				int pos = -1;
				int key = -1;
				int value = -1;
				Iterator<Map.Entry<Integer, Integer>> iter = selectCountMap.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<Integer, Integer> entry = iter.next();
					key = entry.getKey();
					Integer val = entry.getValue();
					if(val>value){
						pos = key;
						value = val;
					}
				}
				return pos;
			}
			
			/**
			 * Sorts the departments and each member list once; later additions keep the order by
			 * sorting again in addGroup and addStaff.
			 */
			public exAdapter(List<GroupInfoBean> groupData,Hashtable<String, List<StaffInfoBean>> childData){
				super();
				Logger.i("企业数据适配器->构造");
				this.groupData = groupData;
				this.childData = childData;
				SortGroup();
				
				Iterator<String> iter = childData.keySet().iterator();
				while(iter.hasNext()){
					String keyset = iter.next();
					List<StaffInfoBean> dl = childData.get(keyset);
					StaffComparator sc = new StaffComparator();
					Collections.sort(dl, sc);
				}
			}
			
			/**
			 * Merges a department of the current organization by number: an existing one is
			 * updated through copyIn, a new one is appended and the list re-sorted; an exception
			 * while comparing counts as existing, so nothing is added.
			 */
			public void addGroup(GroupInfoBean bean){

				synchronized(addGroupSyncObject){

					int orgId = getCurOrgid_Base();
					boolean ishave = false;
					if(bean.getEnterpriseId()==orgId){
						try{
							for(GroupInfoBean b : groupData){
								if(b.getNo().equals(bean.getNo())){
									b.copyIn(bean);
									ishave = true;
								}
							}
						}catch(Exception e){
							ishave = true;
							e.printStackTrace();
						}
						if(!ishave){
							groupData.add(bean);
							SortGroup();
							notifyDataSetChanged();
						}
					}

				
				}
			}
			
			public void SortGroup(){
				GroupComparator gc = new GroupComparator();
				Collections.sort(groupData, gc);
			}
			
			void SortStaff(){
			}
			
			/**
			 * Merges a member into the list of its department, matching by phone; when it is the
			 * user, their department is moved to the top and type 0 sets the admin flags, here and
			 * in the app.
			 */
			public void addStaff(StaffInfoBean bean){
				
				synchronized(addstaffSyncObject){
					
					if(bean.getUmid()==DataManager.getInstance().mySelf().UMId()){
						
						myGroupNo = bean.getGroupNo();
						
						for(int i=0;i<groupData.size();i++){
    						GroupInfoBean gib = groupData.get(i);
    						
    						if(gib!=null && gib.getNo().equals(myGroupNo)){
    							groupData.remove(i);
    							groupData.add(0,gib);
    							exadapter.notifyDataSetChanged();
    							break;
    						}
    					}
					}
					
					/**
					 * 按照组No分开部门成员
					 */
					List<StaffInfoBean> blist = childData.get(bean.getGroupNo());
					// A department seen for the first time gets a new list, which is put into the
					// table only after the member is added.
					if(blist==null){
						blist = new ArrayList<StaffInfoBean>();
					}
					boolean ishave = false;
					for(StaffInfoBean b : blist){
						if(b.getPhone().equals(bean.getPhone())){
							TaxLoader.superCopyIn(bean, b);
							if(bean.getUmid()==DataManager.getInstance().mySelf().UMId()){
								if(bean.getType()==0){
									isAdmin=true;
									app.isEnterpriseAdmin=true;
								}else{
									isAdmin=false;
									app.isEnterpriseAdmin=false;
								}
							}
							ishave = true;
							break;
						}
					}
					if(!ishave){
						blist.add(bean);
						StaffComparator sc = new StaffComparator();
						Collections.sort(blist, sc);
					
						if (myPhone.equals(bean.getPhone())) {
							MyApp.myApp.swry_dm = bean.getStaffNo();
							if(bean.getType()==0){
								isAdmin=true;
								app.isEnterpriseAdmin=true;
							}else{
								isAdmin=false;
								app.isEnterpriseAdmin=false;
							}
						}
						childData.remove(bean.getGroupNo());
						childData.put(bean.getGroupNo(), blist);
						this.notifyDataSetChanged();
						
						// Set when a group was expanded with no local members; once its members
						// arrive it is expanded again so they become visible.
						if(groupPosition_query>=0){
							GroupInfoBean gib = groupData.get(groupPosition_query);
							if(gib!=null){
							
								int childcount_1 = childData.get(bean.getGroupNo()).size();
								int gibmembercount = gib.getMemberCount();

								Logger.O("addStaff childcount_1:"+childcount_1+" gibmembercount:"+gibmembercount);
								if(childcount_1>0){
									expand(groupPosition_query);
								}
							}
						}
					}
				}
				
			}
			
			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				if(observer!=null){
					super.unregisterDataSetObserver(observer);
				}
			}
			
			/**
			 * Returns null when the department has no loaded member list; getChildView then skips
			 * binding.
			 */
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				String no = groupData.get(groupPosition).getNo();
				StaffInfoBean staffBean = null;
				
				if(childData.get(no)!=null){
					List<StaffInfoBean> sList = childData.get(no);
					staffBean = sList.get(childPosition);
				}
				
				return staffBean;
			}
			
			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return 0;
			}
			
			/**
			 * Binds a member row and its listeners on every call, so reused rows never keep
			 * handlers of an earlier member.
			 */
			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				if(convertView==null){
					convertView = LayoutInflater.from(context).inflate(R.layout.item_enterprise_list, null);
				}

				
				final StaffInfoBean u = (StaffInfoBean)getChild(groupPosition, childPosition);
				
				if(u!=null){
					
					IconPanel icon = new IconPanel(convertView);
					icon.setIcon(u.getName());
					
					PersonalCantact.this.setIcon(icon, u);
					
					TextView name = (TextView) load(convertView,R.id.contactName_contact);
					TextView number = (TextView) load(convertView, R.id.contactNum_contact);
					
					name.setText(""+u.getName());
					// Members without a job title show a fixed label instead.
					if(StringToolKit.notBlank(u.getJob()))number.setText(""+u.getJob());
					else	number.setText("成员");

					convertView.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
								Intent pcard = new Intent(context,Personal_Card.class);
								pcard.putExtra(Personal_Card.TARGET,"enterprise");
								Logger.i("ePersonal phone :"+u.getPhone()+" umid:"+u.getUmid());
								pcard.putExtra("phone",u.getPhone());
								//进入之前， 获取自己所在的组织
								getMyGroupNo(u.getEnterpriseId());
								pcard.putExtra("clickgroupno", u.getGroupNo());
								pcard.putExtra("mygroupno", myGroupNo);
								pcard.putExtra("LXMultiCardPathName","通讯录");
								MultiCardUtils.go(context, pcard, LXMultiCard.MultiCardType.Card,u.getName(), u.getPhone(), u.getUmid(),"enterprise",false);
						}
						
					});
					
					convertView.setOnLongClickListener(new View.OnLongClickListener(){

						@Override
						public boolean onLongClick(View v) {
							System.out.println("group:"+groupPosition+",child:"+childPosition+"--------long click");
							Logger.v("staff phone:"+u.getPhone());
							String[] items = new String[]{"编辑成员","删除成员"};
					          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
					        	   builder.setTitle("提示");
					        	   builder.setItems(items, new DialogInterface.OnClickListener(){
					        		   @Override
					        		  public void onClick(DialogInterface dialog, int which) {
					        		   switch(which){
					        		   case 0:
					        			   Intent edit = new Intent(context,NewEditStaffActivity.class);
					        			   edit.putExtra("mode", false);
					        			   edit.putExtra("phone", u.getPhone());
					        			   startActivity(edit);
					        			   break;
					        		   case 1:
					        			   String myPhone = DataManager.getInstance().mySelf().key();
					        			   if(myPhone.equals(u.getPhone())){
					        				   UIToolKit.showToastShort(context, "无法删除自己！");
					        			   }else{
						        			   SysDialogToolKit.ShowInfoBuilder(context, "提示", "是否要删除"+u.getName()+"?", "是", 
						        			    "", "否",new DialogInterface.OnClickListener(){

													@Override
													public void onClick(DialogInterface dialog, int which) {
														app.enterprise.editStaff.DeleteStaff(u);
														del_staff = u;
													}
						        			   }, null,null);	
					        			   }
					        			   break;
					        		   }
					        		  }
					        	   });
					        	   builder.setNegativeButton("取消", null);
					        	   // getMyType re-checks the admin flag from the loaded members
					        	   // before the menu is shown.
					        	   if(getMyType()){//管理员显示控制
					        		   Logger.i("get type=true,isadmin="+isAdmin);
					        		   builder.show();
					        	   }else{
					        		   Logger.i("get type=false,isadmin="+isAdmin);
					        	   }
							return true;		
						}
						
					});
				}
				return convertView;
			}
			
			@Override
			public int getChildrenCount(int groupPosition) {
				List<StaffInfoBean> blist = childData.get(groupData.get(groupPosition).getNo());
				if(blist!=null){
					return blist.size();
				}
				return 0;
			}
			
			@Override
			public Object getGroup(int groupPosition) {
				int size = getGroupCount();
				Object object = null;
				if(groupPosition<size)object = groupData.get(groupPosition);
				return object;
			}
			
			@Override
			public int getGroupCount() {
				if(groupData!=null){
					return groupData.size();
				}
				return 0;
			}
			
			@Override
			public long getGroupId(int groupPosition) {
				return 0;
			}
			
			/**
			 * Shows a department row: the user's own department is coloured, the count uses the
			 * server's member count or, when that is 0, the number of loaded members (e.g. 0 with
			 * 4 loaded shows 4).
			 */
			@Override
			public View getGroupView(final int groupPosition, final boolean isExpanded,View convertView, ViewGroup parent) {
				boolean ishighlight = false;
				if(convertView==null){
					convertView = LayoutInflater.from(context).inflate(R.layout.item_expandtitle, null);
				}
				final GroupInfoBean bean = (GroupInfoBean)getGroup(groupPosition);
				View icon  = PersonalCantact.this.load(convertView,R.id.header);
				TextView title = (TextView) PersonalCantact.this.load(convertView, R.id.title);
				TextView count = (TextView) PersonalCantact.this.load(convertView, R.id.count);
				
				if(bean!=null)title.setText(bean.getName());
				
				if(bean!=null && bean.getNo().equals(myGroupNo)){
					title.setTextColor(Color.parseColor("#ff3492ce"));
					ishighlight = true;
				}else{
					title.setTextColor(Color.parseColor("#ff4c4c4c"));
				}
				
				int childCount = 0;
				if(bean!=null){
					childCount=bean.getMemberCount();
					if(childCount==0 && childData.get(bean.getNo())!=null) childCount = childData.get(bean.getNo()).size();
				}
				count.setText(""+childCount);
				
				if(isExpanded){
					// Only the most recently expanded open group gets the highlighted background
					// and is recorded as lastSelecPos for the add-member and add-department
					// actions.
					if(getLastSelecPos()!=-1 && getLastSelecPos()==groupPosition){
						convertView.setBackgroundResource(R.drawable.lx_bg_title_plan);
						lastSelecPos = groupPosition;
						if(ishighlight){
							title.setTextColor(Color.parseColor("#ffffffff"));
						}else{
							title.setTextColor(Color.parseColor("#ff4c4c4c"));
						}
					}else{
						convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
					}
					icon.setBackgroundResource(R.drawable.group_expand);
				}else{
					convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
					icon.setBackgroundResource(R.drawable.group_collapse);
				}
				
				convertView.setPadding(0, 10, 0, 10);

				// Tapping toggles: collapsing forgets the group's counter; expanding records a new
				// counter, merges stored members, expands, and asks the server for the
				// department's staff when none were loaded before.
				convertView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Logger.O("groupData.size():"+groupData.size()+" isExpanded:"+isExpanded);
						if(isExpanded){
							selectCountMap.remove(groupPosition);
							Logger.O("group:"+groupPosition+",collapse");
							collapse(groupPosition);
						}else{
							selectcount++;
							selectCountMap.put(groupPosition, selectcount);
							Logger.O("group:"+groupPosition+",expand");
							
							int childcount1 = getChildrenCount(groupPosition);
							GroupInfoBean groupbean = (GroupInfoBean) getGroup(groupPosition);
							if(groupbean!=null){
								int orgId = groupbean.getEnterpriseId();
								String no = groupbean.getNo();
								
								int umid = DataManager.getInstance().mySelf().UMId();
								
								String sql = "enterpriseId="+orgId+" and groupNo=="+DatabaseUtils.sqlEscapeString(no)+" and deleteTag=0 and version=0";
								List<StaffInfoBean> slist = MyApp.db.findAllByWhere(StaffInfoBean.class, sql);
								for(StaffInfoBean bean : slist){
									addStaff(bean);
								}
								expand(groupPosition);
								
								// 本地没有成员时向服务器请求该部门成员
								if(childcount1==0){
									groupPosition_query = groupPosition;
									app.enterprise.getStaff.getStaff(umid, orgId, no);
								}
							}
						}
					}
					
				});
				
				convertView.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						System.out.println("group:"+groupPosition+"------long click");
						Logger.d(""+bean.toString());
						
						String[] items = new String[]{"编辑部门","删除部门","成员管理"};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
						builder.setTitle("提示");
						builder.setItems(items, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
							 switch(which){
							 case 0:
								 Intent next = new Intent(context,InputActivity.class);
								 next.putExtra("type", false);
								 next.putExtra("no", bean.getNo());
								 context.startActivity(next);
								 break;
							 case 1:
								 String myPhone = DataManager.getInstance().mySelf().key();
								 FinalDb db = PersonalCantact.this.db;
								 int orgid = MyApp.myApp.getOrgid();
								 // Deletion is refused when the user's own phone is among the
								 // department's active members; otherwise the server is asked to
								 // delete it and del_group is kept for the response.
								 List<StaffInfoBean> blist = db.findAllByWhere(StaffInfoBean.class, "enterpriseId="+orgid+" and groupNo="+DatabaseUtils.sqlEscapeString(bean.getNo())+" and deleteTag=0 and version=0");
								 boolean isAdmin = false;
								 for(StaffInfoBean b : blist){
									 if(myPhone.equals(b.getPhone())){
										 isAdmin = true;
										 break;
									 }
								 }
								 if(isAdmin){
									 UIToolKit.showToastShort(context, "不能删除有管理员的部门！");
								 }else{
									 SysDialogToolKit.ShowInfoBuilder(context, "提示", "是否要删除“"+bean.getName()+"”,删除后部门下成员将全部删除", "是", 
										 "", "否",new DialogInterface.OnClickListener(){
										 @Override
										 public void onClick(DialogInterface dialog, int which) {
											 app.enterprise.editGroup.DeleteGroup(umid, bean);
											 del_group = bean;
										 }
									 }, null,null);	 
								 }
								 break;
							 case 2:
								 Intent intent = new Intent(context,EnterpriseMembersAcitvity.class);
								 intent.putExtra("no", bean.getNo());
								 startActivity(intent);
								 break;
							 }
							}
						 });
						 builder.setNegativeButton("取消", null);
						 if(getMyType()){
							 Logger.i("get type=true,isadmin="+isAdmin);
							 builder.show();
						 }else{
		        		  	Logger.i("get type=false,isadmin="+isAdmin);
						 }
						 return true;
					 	} 
				});
				return convertView;
			}
			
			/**
			 * Returns the cached admin flag when set; otherwise scans all loaded members for the
			 * user's phone and sets the flags from that member's type, returning false when the
			 * user is not loaded.
			 */
			public boolean getMyType(){
				if(isAdmin){
					return true;
				}
				Iterator<String> iter = childData.keySet().iterator();
				while(iter.hasNext()){
					String key = iter.next();
					List<StaffInfoBean> blist = childData.get(key);
					for(StaffInfoBean b : blist){
						Logger.i("addressbook getMyType myPhone"+myPhone+"<->"+b.getPhone()+"|type:"+b.getType());
						if(myPhone.equals(b.getPhone())){
							if(b.getType()==0) {
								isAdmin=true;
								app.isEnterpriseAdmin=true;
							}else{
								isAdmin=false;
								app.isEnterpriseAdmin=false;
							}
							return isAdmin;
						}
					}
				}
				return false;
			}
			
			@Override
			public boolean hasStableIds() {
				return false;
			}
			
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}

			}
}
