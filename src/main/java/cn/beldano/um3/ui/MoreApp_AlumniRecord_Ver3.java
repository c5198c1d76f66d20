/*
 * Runs a two-page apps screen: a pager whose first page holds a grid of organisation modules and
 * whose second holds a fixed grid of personal and system entries, with a sliding cursor under two
 * tab labels. refreshLeftList builds the module list from rows stored in the local FinalDb for the
 * current org id, or from seven built-in entries when none are stored. When few rows are stored it
 * sends a module request, and the results come back through onGetMoreModule, which merges them
 * into orgTaxList and schedules a delayed grid refresh through the Handler. onResume re-reads the
 * enterprise state, relabels the first tab, rebuilds the lists and registers the activity as
 * MoreModuleRequest's listener, and onPause unregisters it. Taps on either grid map an item id or
 * local item type to an activity to start.
 */
package cn.beldano.um3.ui;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;
import java.util.Comparator;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.adapter.TaxGridAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.circle.ECircleList;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EditStaffActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice;
import cn.beldano.um3.ui.enterprise.EnterpriseOpener;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.backstage.module.MoreModuleListener;
import cn.beldano.umlx.backstage.module.MoreModuleRequest;
import cn.beldano.umlx.data.backstage.DataBusListener;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlx.ui.notepad.LXActivityLog;
import cn.beldano.umlx.ui.notepad.LXActivityNotePad;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlan;
import cn.beldano.umlx.ui.todo.LXActivityTodoMain;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreApp_AlumniRecord_Ver3 extends BaseActivity implements MoreModuleListener{
	
	private TitlePanel titleBar;
	private View gridPageView;
	private View appPageView;
	public static MoreApp_AlumniRecord_Ver3 currentInstance;
	ViewPager viewPager;
	List<View> pageViews = new ArrayList<View>();
	GridView leftGrid;
	GridView appGrid;
	LinearLayout mainLayout;
	ImageView cursor;
	TextView officeTabButton, systemTabButton;
	/**
	 * Index of the page the pager shows: 0 for the module grid, 1 for the app grid. onPageSelected
	 * updates it only after using the old value to choose which way the cursor slides.
	 */
	int currentIndex = 0;
	/**
	 * Width in pixels of the viewpage_line bitmap, and the left margin that centres it under the
	 * first tab. Both are set in initCursor and used to compute the cursor's slide distance.
	 */
	int cursorWidth;
	int cursorOffset = 0;
	private final boolean enabled = true;
	private MoreAppPagerAdapter pagerAdapter;
	FinalDb db;
	public TaxGridAdapter leftGridAdapter;
	
	SimpleAdapter appAdapter;
	/**
	 * True from onCreate until the first onPause. While it is true, onResume skips the title
	 * refresh and grid rebuild that onCreate has already done.
	 */
	boolean firstLoad;
	
	ImageView orgTipView ;
	
	/**
	 * Rows shown by leftGridAdapter: orgTaxList followed by localTaxList. refreshLeftList clears
	 * and refills this list in place and never reassigns it.
	 */
	public List<UMTaxBean> leftList = new ArrayList<UMTaxBean>();
	
	/**
	 * orgTaxList holds stored or server-sent modules for the org, sorted by show order.
	 * localTaxList holds the built-in defaults and is emptied whenever stored rows exist.
	 */
	public List<UMTaxBean> orgTaxList = new ArrayList<UMTaxBean>();
	public List<UMTaxBean> localTaxList  = new ArrayList<UMTaxBean>();
	
	/**
	 * Set in onResume. onGetMoreModule stamps each incoming bean with local item type -1 when this
	 * is true and -2 when it is false.
	 */
	public boolean enterpriseLoaded  = false ;
	
	/**
	 * One-shot static flag: the next onResume moves the pager back to page 0 and clears the flag.
	 */
	public static boolean resetToFirstPage = false ;
	/**
	 * When fewer modules than this are stored, but at least one, refreshLeftList sends a module
	 * request.
	 */
	public static int leftItemThreshold = 7 ;
	
	/**
	 * Org id of the current company, or 0 outside enterprise mode.
	 */
	int orgId = 0;
	/**
	 * Shown as the title when there is no company, and passed to the personal card page as its
	 * path name.
	 */
	public static String appTitle = "应用";
	
	/**
	 * Forwards each data-bus notification to refreshLeftGrid.
	 */
	DataBusListener backstageCallback = new MoreAppBackstageCallback(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_more_viewpage);
		// Must be set before initTitleBar, which builds the TitlePanel from currentInstance. It is
		// cleared in onPause and onDestroy and set again in onResume, so it is non-null only while
		// this screen is in the foreground.
		currentInstance = this ;
		// The database must be open before refreshLeftList runs, because its loadLocalTaxList
		// queries it.
		db = EnterpriseDB.getDB(context);
		
		initTitleBar();
		refreshTitle() ;
	
		// Without a company, orgId stays 0 and EnterpriseType keeps whatever value it already had.
		if (app.company != null) {
			orgId = app.company.getOrgId(); 
			app.EnterpriseType = EnterpriseDB.getEnterpriseType(orgId) ;
		}
		// -2 selects the non-enterprise path. The list is filled before the adapter below is built
		// over it.
		this.refreshLeftList(-2,app.EnterpriseType) ;
		
		leftGridAdapter = new TaxGridAdapter(leftList,MoreApp_AlumniRecord_Ver3.this);
		// initCursor runs before initViews so that cursorOffset and cursorWidth are ready for the
		// page-change listener.
		initCursor() ; 
		initViews();
		firstLoad = true ;
		Logger.info("MoreApp_AlumniRecord onCreate isfirstload:"+firstLoad);
		
		initTagMap();
	} 

	/**
	 * Rebuilds leftList on the calling thread, but posts message 0 so the adapter is notified on
	 * the Handler's thread.
	 */
	public void refreshLeftGrid(){
		this.refreshLeftList(-2,app.EnterpriseType) ;
		this.handler.sendEmptyMessage(0) ;
	}
	
	/**
	 * Rebinds the title bar's right button from app.isEnterprise as it stands at call time. In
	 * enterprise mode a tap runs refreshEnterpriseState, which calls back into this method to
	 * rebind the button, and then refreshes the title; otherwise a tap opens LoginEnterprise.
	 */
	public void refreshLoginButton(){
		if(MainActivity.act != null){
			MainActivity.act.setUnreadCallAndMsgNum();
		}
		
		if(app.isEnterprise ){
			titleBar.right.setText("登出");
			titleBar.right.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					refreshEnterpriseState();
					refreshTitle();
				}
			});
		}else{
			refreshTitle();
			titleBar.right.setText("登录");
			titleBar.right.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context,
							cn.beldano.enterprise.activity.LoginEnterprise.class);
					// CLEAR_TOP closes any activities above an existing LoginEnterprise in the
					// task rather than stacking a second copy on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
	}
	
	
	@Override
	protected void onDestroy() {
		Logger.info("MoreApp_AlumniRecord onDestroy isfirstload"+firstLoad);
		currentInstance = null ;
		
		super.onDestroy();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause ends the first-load phase, so every later onResume rebuilds the grids.
		if(firstLoad){
			firstLoad = false ;
		}
		Logger.info("MoreAppActivity_ViewPage_LX onPause isfirstload:"+firstLoad);
		currentInstance = null ;
		// Cleared only while this instance is still the registered listener, so a newer
		// registration is left alone.
		if(MoreModuleRequest.listener == this){
			MoreModuleRequest.listener = null ;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
		
		Logger.info("MoreApp_AlumniRecord onResume isfirstload:"+firstLoad+" currIndex:"+currentIndex);
		currentInstance = this ;
		
		// Tip visibility depends on the company and on the stored enterprise list, either of which
		// may have changed while the screen was paused.
		this.refreshOrgTip() ;
		
		if(!firstLoad){
			this.refreshTitle() ;
		}
		
		// Each enterprise type rebuilds the module list for the org and sets the first tab's
		// label. Types 3 and 4 get their own labels; higher types keep the label already shown.
		if (app.isEnterprise) {
			this.orgId = app.company.getOrgId();
			app.EnterpriseType = EnterpriseDB
					.getEnterpriseType(this.orgId);
			Logger.info("onresume app.EnterpriseType:"+ app.EnterpriseType) ;
			if(app.EnterpriseType == 0){
				this.refreshLeftList(-1,app.EnterpriseType);
				leftGridAdapter.notifyDataSetChanged();
				officeTabButton.setText("移动办公");
				enterpriseLoaded = true ;
				if(app.getLoginFlag()){
					DataManager.getInstance().mySelf().key();
				}
			}else if(app.EnterpriseType == 1){
				this.refreshLeftList(-1,app.EnterpriseType);
				leftGridAdapter.notifyDataSetChanged();
				officeTabButton.setText("校友空间");
				enterpriseLoaded = true ;
				if(app.getLoginFlag()){
					DataManager.getInstance().mySelf().key();
				}
			}else if(app.EnterpriseType == 2){
				enterpriseLoaded = true ;
				this.refreshLeftList(-1,app.EnterpriseType);
				leftGridAdapter.notifyDataSetChanged();
				officeTabButton.setText("移动税务");
				DataManager.getInstance().mySelf().key();
			}else if(app.EnterpriseType > 2 ){
				if(app.EnterpriseType == 3){
					officeTabButton.setText("协会空间");
				}else if(app.EnterpriseType == 4){
					officeTabButton.setText("商会空间");
				}
				enterpriseLoaded = true ;
				this.refreshLeftList(-1,app.EnterpriseType);
				leftGridAdapter.notifyDataSetChanged();
				DataManager.getInstance().mySelf().key();
			}
		} else if (!app.isEnterprise) {
			// Outside enterprise mode the list is rebuilt for org id 0 and the tab label returns
			// to its default.
			this.orgId = 0;
			this.refreshLeftList(-2,app.EnterpriseType);
			officeTabButton.setText("移动办公");
			enterpriseLoaded = false ;
			DataManager.getInstance().mySelf().key();
		}
		
		// Skipped on the first resume after onCreate, which already built the grids. Later resumes
		// set fresh adapters and listeners.
		if(!firstLoad){
			initAppGrid();
			initLeftGrid();
			initAppGridListener();
			initLeftGridListener();
			firstLoad = false ;
			// A duration of 0 moves the cursor straight to the second tab so that it matches
			// currentIndex after the rebuild.
			if (currentIndex == 1) {
				int one = cursorOffset * 2 + cursorWidth;
				Animation animation = new TranslateAnimation(cursorOffset, one, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(0);
				cursor.startAnimation(animation);
			}
		}
		
		if(resetToFirstPage){
			if(this.currentIndex != 0){
				viewPager.setCurrentItem(0);
			}
			resetToFirstPage  = false ;
		}
		
		// Registered last, after the list rebuild, so module results arriving from here on are
		// merged by onGetMoreModule.
		MoreModuleRequest.listener = this ;
		
	}

	public void initViews() {
		
		gridPageView = getLayoutInflater().inflate(R.layout.umrecommend_grid_viewpage, null);
		orgTipView = (ImageView) gridPageView.findViewById(R.id.workorg_tip) ; 
		
		appPageView = getLayoutInflater().inflate(R.layout.app_more_viewpage_item, null);
		
		// Page order fixes the indices: 0 is the module grid with the org tip and 1 is the app
		// grid, matching currentIndex and the two tabs.
		pageViews.add(gridPageView);
		pageViews.add(appPageView);
		
		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		cursor = (ImageView) findViewById(R.id.cursor);
		officeTabButton = (TextView) findViewById(R.id.main_btn1);
		systemTabButton = (TextView) findViewById(R.id.main_btn2);

		officeTabButton.setText("移动办公");
		systemTabButton.setText("系统管理");
		
		pagerAdapter = new MoreAppPagerAdapter(MoreApp_AlumniRecord_Ver3.this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {


				// one equals 2*cursorOffset + cursorWidth, which is half the screen width up to
				// rounding. With an offset of 120 and a width of 120 it is 360, one tab's width on
				// a 720-pixel screen.
				int one = cursorOffset * 2 + cursorWidth;
				Animation animation = null;
				Logger.info("onPage Selected:"+arg0+" current index:"+currentIndex);
				
				// The selected tab gets #005999 and the other #333333. Colours and slide only
				// change when the new page differs from currentIndex.
				switch (arg0) {
				case 0:
					if (currentIndex == 1) {
						animation = new TranslateAnimation(one, cursorOffset, 0, 0);
						officeTabButton.setTextColor(Color.parseColor("#005999"));
						systemTabButton.setTextColor(Color.parseColor("#333333"));
					}
					break;
				case 1:
					
					if (currentIndex == 0){
						animation = new TranslateAnimation(cursorOffset, one, 0, 0);
						officeTabButton.setTextColor(Color.parseColor("#333333"));
						systemTabButton.setTextColor(Color.parseColor("#005999"));
					}
						break;
				}
				currentIndex = arg0;
				// fillAfter keeps the cursor at its end position after the 100 ms slide instead of
				// snapping back.
				animation.setFillAfter(true);
				animation.setDuration(100);
				cursor.startAnimation(animation);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});
		
		viewPager.setCurrentItem(0);
		
		// The initial page's colours are applied here, because onPageSelected recolours the tabs
		// only on a change of page.
		if (currentIndex == 0) {
			officeTabButton.setTextColor(Color.parseColor("#005999"));
			systemTabButton.setTextColor(Color.parseColor("#333333"));
		}

		officeTabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a tap on the tab that is not already shown changes the page.
				if (currentIndex != 0) {
					viewPager.setCurrentItem(0);
				}
			}
		});
		
		systemTabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (currentIndex != 1) {
					viewPager.setCurrentItem(1);
				}
			}
		});
		
		leftGrid = (GridView) gridPageView.findViewById(R.id.app_gridlist);
		leftGrid.setNumColumns(4);
		
		appGrid = (GridView) appPageView.findViewById(R.id.app_gridlist);
		appGrid.setNumColumns(4);
		
		mainLayout = (LinearLayout) appPageView.findViewById(R.id.main);
		
		initAppGridListener() ;
		initLeftGridListener();
		
		initAppGrid();
		initLeftGrid();
	}
	
	private void initCursor() {
		cursor = (ImageView) findViewById(R.id.cursor);
		cursorWidth = BitmapFactory.decodeResource(getResources(), R.drawable.viewpage_line).getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		Logger.info("bmpw:"+cursorWidth+"screenW:"+screenW);
		// Centres the line within the left half of the screen: a 720-pixel screen and a 120-pixel
		// line give (360 - 120) / 2 = 120.
		cursorOffset = (screenW / 2 - cursorWidth) / 2;
		
		Matrix matrix = new Matrix();
		// The image matrix shifts the drawn line by that offset so it starts under the first tab.
		matrix.postTranslate(cursorOffset, 0);
		System.out.println("offset:"+cursorOffset);
		cursor.setImageMatrix(matrix);
	}
	
	private void initAppGrid()
	{
		// Builds a fresh SimpleAdapter on each call. Each map's icon and text fill R.id.icon and
		// R.id.text, and its id drives the click switch.
		appAdapter = new SimpleAdapter(context, buildAppItems(),
				R.layout.item_grid_enterprise_or_personal_app, new String[] { "icon", "text" }, new int[] { R.id.icon,
						R.id.text });	
		appGrid.setAdapter(appAdapter);
	}
	
	private void initLeftGrid()
	{	
		if(leftGridAdapter != null){
			leftGrid.setAdapter(leftGridAdapter);
		}
	}
	
	private void initAppGridListener(){
		// The transparent selector hides the grid's default press highlight.
		appGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		appGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The map's id is its index in buildAppItems, so 0 to 7 follow the order of that
				// method's arrays; any other id does nothing.
				int id = (Integer) ((HashMap<String, Object>) appAdapter.getItem(arg2)).get("id");
				switch (id) {
					case 0:
						openPersonalCard();
						break;
					case 1:
						openSystemSetting();
						break;
					case 2:
						openFileExplorer(); 
						break;
					case 3:
						openFlowStat();
						break;
					case 4:
						openFeedback();
						break;
					case 5:
						openRecommend();
						break;
					case 6:
						openQrCodeDownload();
						break;
					case 7:
						openAbout();
						break;
					default: 
						break;
				}
			}
		});
	}
	
	private void initLeftGridListener(){
		leftGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		leftGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Outside enterprise mode, only the create_enterprise and addressbook_internet
				// entries open their pages; any other tap goes to the login screen.
				UMTaxBean tax = (UMTaxBean) leftGridAdapter.getItem(arg2);
				if (!app.isEnterprise && !tax.getSUrl().equals("create_enterprise")
						&& !tax.getSUrl().equals("addressbook_internet")) {
						Intent intent = new Intent(context,
								cn.beldano.enterprise.activity.LoginEnterprise.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					return;
				}
				
				
				
				// Dispatch is by local item type. Server beans are stamped -1 or -2 in
				// onGetMoreModule and match no branch, and types 9 to 11 are not among the
				// built-in defaults.
				if(tax.getLocalItemType() == 2){
					openTodo() ;
				}else if(tax.getLocalItemType() == 3){
					openWorkLog() ;
				}else if(tax.getLocalItemType() == 4){
					openNotePad() ; 
				}else if(tax.getLocalItemType() == 10){
					openEditStaff() ;
				}else if(tax.getLocalItemType() == 9){
					openInputPage();
				}else if(tax.getLocalItemType() == 7){
					openNotice() ; 
				}else if(tax.getLocalItemType() == 12){
					openConfigEnterprise() ;
				}else if(tax.getLocalItemType() == 1){
					openProjectPlan() ;
				}else if(tax.getLocalItemType() == 11){
					openFileExplorer() ;
				}else if(tax.getLocalItemType() == 8){
					openCircleList();
				}
			}
		});
	}
	
	
	public void refreshEnterpriseState(){
		// Runs EnterpriseOpener, then rebinds the login button from the current app.isEnterprise.
		new EnterpriseOpener(context).execute();
		refreshLoginButton();
	}
	
	/**
	 * Builds the eight fixed app entries. The two arrays are parallel and must keep the same
	 * length and order, since index i becomes the click id.
	 */
	private ArrayList<HashMap<String, Object>> buildAppItems() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		String[] modeArray = { "我的名片", "系统设置", "文件夹", 
			"流量统计", "建议反馈", "精品推荐","推荐下载", "关于" };
		
		int[] iconArray = {
				R.drawable.item_grid_appmore_mypersonalinfor,
				R.drawable.item_grid_appmore_umset,
				R.drawable.item_grid_appmore_myfile,
				R.drawable.item_grid_appmore_flowstatistic,
				R.drawable.item_grid_appmore_feedback,
				R.drawable.item_grid_appmore_recommend,
				R.drawable.item_grid_appmore_download_qrcode,
				R.drawable.item_grid_appmore_about,
				};

		int length = modeArray.length;

		for (int i = 0; i < length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("text", modeArray[i]);

			// A zero resource id stores a null icon instead.
			if (iconArray[i] != 0) {
				map.put("icon", iconArray[i]);
			} else {
				map.put("icon", null);
			}
			map.put("id", i);
			list.add(map);
		}
		return list;
	}
	
	
	/**
	 * Looks up the current user's staff row in the current org by phone key and uses only the
	 * first match. Type 0 opens ConfigEnterpriseActivity1 and any other type opens
	 * CreateEnterPriseActivity1, both with type false; no match shows a toast and finishes the
	 * activity. Requires app.company to be non-null.
	 */
	final void checkEnterpriseAdmin(){
		String phone = DataManager.getInstance().mySelf().key();
		List list = EnterpriseDB.getDB(context).findAllByWhere(StaffInfoBean.class, "phone=='" + phone + "'" + " and enterpriseId==" + app.company.getOrgId());
		Logger.debug("bean size:"+list.size());
		if (list.size() > 0) {

			if (((StaffInfoBean) list.get(0)).getType() == 0) {
				Logger.error("admin in to control");
				Intent intent = new Intent(context, ConfigEnterpriseActivity1.class);
				intent.putExtra("type", false);
				startActivity(intent);
			} else {
				Logger.error("user in to control");
				Intent intent = new Intent(context, CreateEnterPriseActivity1.class);
				intent.putExtra("type", false);
				startActivity(intent);
			}
		} else {
			UIToolKit.showToastShort(context, "数据异常");
			finish();
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the exit entry handled in onMenuItemSelected.
		menu.add(0, 0, 0, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			UIToolKit.showExitDialog(this);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		Logger.trace("onBackPressed", "MoreActivity onKeyPressed!");
		// Back handling goes entirely to UIToolKit.showExitDialog; super.onBackPressed is never called.
		UIToolKit.showExitDialog(context);
	}

	
	/**
	 * Rebuilds orgTaxList and leftList from the database for the company's org id, or org 0 when
	 * there is no company. tempItemType becomes -1 for type -2 and the category id otherwise, but
	 * loadLocalTaxList only logs it. With stored rows they are sorted into orgTaxList and the
	 * defaults dropped; with none, or a null result, the seven defaults on base 1000 fill
	 * localTaxList and no request is sent.
	 */
	private void refreshLeftList(int leftItemtype,int localCategoryId){
		leftList.clear() ;
		orgTaxList.clear() ;
		
		int orgstate = 0;
		
		if (app.company != null) {
			orgstate = app.company.getOrgId();
		}
		
		int tempItemType = leftItemtype ;
	    if(leftItemtype == -2){
	    	tempItemType = -1 ;
	    }else{
	    	tempItemType = localCategoryId;
	    }
	    
	    
		List<UMTaxBean> tempList =this.loadLocalTaxList(leftItemtype, tempItemType, orgstate) ;
		
		if(tempList != null && tempList.size() > 0){		
			
			// too few stored items: ask the server for the module list
			if(tempList.size()  < leftItemThreshold){
				// Example: 5 stored rows is below 7, so the org's module list is requested; 7 or
				// more sends nothing.
				MoreModuleRequest.send(0.0, orgstate);
			}
			
			Logger.info("initLeftGridViewData 00000000000000000000000000 tempList.size():"+tempList.size());
			orgTaxList.addAll(tempList) ;
			Collections.sort(orgTaxList, new TaxShowOrderComparator());
			this.localTaxList.clear() ;
		}else{
			this.localTaxList = this.buildDefaultTaxItems(1000) ;
			Logger.info("initLeftGridViewData 111111111111111111111111111 localtaxlist.size():"+this.localTaxList.size());
		}
	    // Org rows come first, then defaults. After the branch above, only one of the two lists is
	    // non-empty.
	    leftList.addAll(leftList.size() ,orgTaxList) ;
	    leftList.addAll(leftList.size() ,localTaxList) ;
	    
	}
	
	 /**
	  * Only orgid filters the query, which keeps rows with localShowState 0 ordered by showorder
	  * descending; the first two arguments are only logged. A query exception is printed and the
	  * empty list created beforehand is returned, while a null result is passed through.
	  */
	 private List<UMTaxBean>  loadLocalTaxList(int localitemtype,int enterprisetype,int orgid){
			Logger.log("tax","getlocalShowData localitemtype:"+localitemtype+" enterprisetype:"+enterprisetype+" orgid:"+orgid) ;
			
			  List<UMTaxBean> tempList = new ArrayList<UMTaxBean>();
			try {
			  tempList =this.db.findAllByWhere(UMTaxBean.class,"localShowState==0  And orgid=="+orgid, "showorder desc") ;
			  if(tempList != null){
				  if(tempList.size() > 0){
					  Logger.log("tax","tempList.size():"+tempList.size()) ;
					  
					  for(int i= 0;i < tempList.size() ; i++){
						  UMTaxBean tax = tempList.get(i) ;
						Logger.log("tax", "id:"+tax.getId()+ " title:"+tax.getSCaption()+"img[]:"+tax.getImgbyte()+ " image:"+tax.getImage()+ " getLocalShowState:"+ tax.getLocalShowState()+ " tax.getShoworder():"+tax.getShoworder()  ); 
					  }
				  }
			  }
			  return tempList ;  
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tempList ;
		
	}
	
	/**
	 * Builds the seven built-in module entries, each with id basenumber plus its local item type:
	 * base 1000 gives ids 1001 to 1004, 1007, 1008 and 1012. The create_enterprise entry is one of
	 * the two that the left-grid click lets through outside enterprise mode.
	 */
	private List<UMTaxBean> buildDefaultTaxItems(int basenumber){
		
		List<UMTaxBean> temptaxBeans = new ArrayList<UMTaxBean>() ;
		UMTaxBean umTaxBean0 = new UMTaxBean() ;
		umTaxBean0.setId(basenumber + 1) ;
		umTaxBean0.setSCaption("项目计划") ;
		umTaxBean0.setLocalItemType(1) ;
		umTaxBean0.setSUrl("project_plan");
		temptaxBeans.add(umTaxBean0);
		UMTaxBean umTaxBean = new UMTaxBean() ;
		umTaxBean.setId(basenumber + 2) ;
		umTaxBean.setSCaption("待办事宜") ; 
		umTaxBean.setLocalItemType(2) ;
		umTaxBean.setSUrl("lxtodo");
		temptaxBeans.add(umTaxBean);
		UMTaxBean umTaxBean1 = new UMTaxBean() ;
		umTaxBean1.setId(basenumber + 3) ;
		umTaxBean1.setSCaption("工作日志") ;
		umTaxBean1.setLocalItemType(3) ;
		umTaxBean1.setSUrl("lxlog");
		temptaxBeans.add(umTaxBean1);
		UMTaxBean umTaxBean4 = new UMTaxBean() ;
		umTaxBean4.setId(basenumber + 4) ;
		umTaxBean4.setSCaption("云记事本") ;
		umTaxBean4.setLocalItemType(4) ;
		umTaxBean4.setSUrl("internet_notepad");
		temptaxBeans.add(umTaxBean4);
		UMTaxBean umTaxBean7= new UMTaxBean() ;
		umTaxBean7.setId(basenumber + 7) ;
		umTaxBean7.setSCaption("通知公告") ;
		umTaxBean7.setLocalItemType(7) ;
		umTaxBean7.setSUrl("enterprise_notice");
		temptaxBeans.add(umTaxBean7);
		UMTaxBean umTaxBean8 = new UMTaxBean() ;
		umTaxBean8.setId(basenumber + 8) ;
		umTaxBean8.setSCaption("群组") ;
		umTaxBean8.setLocalItemType(8) ;
		umTaxBean8.setSUrl("create_discuss");
		temptaxBeans.add(umTaxBean8);
		UMTaxBean umTaxBean13 = new UMTaxBean() ;
		umTaxBean13.setId(basenumber + 12) ;
		umTaxBean13.setSCaption("创建组织") ;
		umTaxBean13.setSUrl("create_enterprise");
		umTaxBean13.setLocalItemType(12) ;
		temptaxBeans.add(umTaxBean13);
		return temptaxBeans ;
		
	}

	
	
	public void openTodo(){
		startActivity(new Intent(context,LXActivityTodoMain.class));
	}
	
	public void openProjectPlan(){
		startActivity(new Intent(context,LXActivityProjectPlan.class));
	}
	
	public void openWorkLog(){
		context.startActivity(new Intent(context,LXActivityLog.class));
	}
	
	final void openNotePad(){
		context.startActivity(new Intent(context,LXActivityNotePad.class));
	}
	
	final void openFileExplorer(){
		Intent intent = new Intent(context,FileExplorerNext.class);
		intent.putExtra("filetag", 0) ;
		intent.putExtra("isonlycheck", true) ;
		startActivity(intent);
	}
	
	final void openPersonalCard(){
		Intent intent = new Intent(context,Personal_Card.class);
		intent.putExtra(Personal_Card.TARGET, "OthersActivity");
		intent.putExtra("LXMultiCardPathName", MoreApp_AlumniRecord_Ver3.appTitle);
		// Hands the intent to MultiCardUtils.goCard, with the user's name, key and UMId, instead
		// of starting it here.
		MultiCardUtils.goCard(context, intent, MyApp.myApp.myName, DataManager.getInstance().mySelf().key(), DataManager.getInstance().mySelf().UMId());
	}
	
	final void openSystemSetting(){
		startActivity(new Intent(context, UMSystemSetting_New.class));
	}
	
	final void openAddressBook(){
		startActivity(new Intent(context, AddressBook_Internet.class));
	}
	
	final void openFeedback(){
		startActivity(new Intent(context, FeedBackActivity.class));
	}
	
	final void openFlowStat(){
		startActivity(new Intent(context, FlowStatActivity2.class));
	}
	
	final void openRecommend(){
		startActivity(new Intent(context, UmRecommend.class));
	}
	
	final void openQrCodeDownload(){
		startActivity(new Intent(context, UMQRCodeDownload.class));
	}
	
	final void openAbout(){
		startActivity(new Intent(context, AboutActivity.class));
	}
	
	final void openNotice(){
		Intent in = new Intent() ;
		in.setClass(context, EnterpriseNotice.class);
		startActivity(in);
	}
	final void openCircleList(){
		Intent intent = new Intent(context, ECircleList.class);
		intent.putExtra("mode", false);
		intent.putExtra("isnew", true);
		startActivity(intent);
	}
	
	final void openInputPage(){
		Intent in = new Intent() ;
		in.setClass(context, InputActivity.class);
		in.putExtra("type", true);
		startActivity(in);
	}
	
	final void openEditStaff(){
		Intent in = new Intent() ;
		in.setClass(context, EditStaffActivity.class);
		in.putExtra("mode", true);
		startActivity(in);
	}
	
	final void openConfigEnterprise(){
		Intent intent = new Intent(context, ConfigEnterpriseActivity1.class);
		intent.putExtra("type", true);
		context.startActivity(intent);
	}
	
	
	
	@Override
	public void onGetMoreModule(int taskState,List<Object> data,UMTaxBean stateBean, int taskTotal,int taskfinished) {
		Logger.log("MoreApp_UmTax","MoreApp_AlumniRecord onGetMoreModule result:"+taskState+" allcount:"+taskTotal +" leftlist.size:"+this.leftList.size() +" app.isEnterprise:"+app.isEnterprise+" app.EnterpriseType:"+app.EnterpriseType);
		// Only a task state of 0 is processed; any other state is ignored.
		if(taskState != 0){
			return ;
		}
		
		
		// Incoming beans are stamped with the enterprise type, or -1 outside enterprise mode.
		int enterpriseType = app.EnterpriseType ;
		if(!app.isEnterprise){
			enterpriseType = -1 ;
		}
		
		if(stateBean != null){
			// Beans with itype 3 and funtype above 12 are dropped without a refresh or icon
			// request.
			if(stateBean.getItype() ==3 && stateBean.getFuntype()>12){
				return ;
			}
			stateBean.setEnterpriseType(enterpriseType) ;
			// A local item type of -1 or -2 marks the bean as server-sent: the merge loop compares
			// only items of type 0 or below.
			if(this.enterpriseLoaded ){
				stateBean.setLocalItemType(-1) ;
			}else if(!this.enterpriseLoaded){
				stateBean.setLocalItemType(-2);
			}
			
			if(orgTaxList.size() != 0){
				
					// replace or remove a matching server item, otherwise append it
					boolean isTaxAdded = true ;
					// A match needs an equal id and org id. A nonzero localShowState removes the
					// entry and 0 replaces it, and the loop stops at the first match. Example: a
					// bean with id 5, org 9 and state 1 deletes the stored id 5, org 9 entry.
					for(int i = 0 ; i < orgTaxList.size() ; i++){
						UMTaxBean tempUMTax = orgTaxList.get(i) ;
						if( tempUMTax.getLocalItemType()<= 0){
							if(stateBean.getId() == tempUMTax.getId() &&  stateBean.getOrgid() == tempUMTax.getOrgid()){
								isTaxAdded = false ;
								if( stateBean.getLocalShowState() != 0){
									orgTaxList.remove(i);
								}else if( stateBean.getLocalShowState() == 0){
									orgTaxList.set(i, stateBean) ; 
								}
								Logger.log("protocol ", "11111111111111111111111111");
								this.noticeLeftAdapter(taskTotal,taskfinished);
								break ;
							}
						}
					}
					
					// An unmatched bean is appended only if its show state is 0; the refresh check
					// runs either way.
					if(isTaxAdded){
						if(stateBean.getLocalShowState() == 0){
							orgTaxList.add(stateBean) ;  
						}
						Logger.log("protocol ", "adddddddddddddddddddddddd");
						this.noticeLeftAdapter(taskTotal,taskfinished);
					}
				}else{
					if(stateBean.getLocalShowState() == 0){
						orgTaxList.add(stateBean) ; 
					}
					Logger.log("protocol ", "000000000000000000000000");
					this.noticeLeftAdapter(taskTotal,taskfinished);
				}
			// Runs for every bean that passed the checks above, whether it was added, replaced or
			// removed.
			sendTagRequest(stateBean.getOrgid(), stateBean.getImageMd5());
		}
	}
	/**
	 * Created during construction, so it is bound to the looper of the thread that builds the
	 * activity. Message 0 notifies leftGridAdapter.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what ) {
			case 0:
				leftGridAdapter.notifyDataSetChanged(); 
				break ;
			}
			super.handleMessage(msg);
		}
	};
	
	// refresh the grid once all module results have arrived
	private  void noticeLeftAdapter(int taskTotal,int taskfinished){
		Logger.info("noticeLeftAdapter >>>>allcount:"+ taskTotal+" curcount:"+taskfinished);
		// Removing any pending message 0 before a 500 ms delayed send collapses repeated
		// completions into one refresh. With a total of 5, counts 3 and 4 do nothing, and 5
		// schedules a single notify half a second later.
		if(taskTotal == taskfinished){
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 500);
		}
	}
	
	/**
	 * Filled by initTagMap with positions 1 to 12 mapped to enum names in declaration order;
	 * add_mode has no position.
	 */
	Map<Integer, String> tagByPosition = new HashMap<Integer, String>();
	
	enum ActivityTag {
		
		project_plan,
		lxtodo,
		lxlog,
		internet_notepad,
		enterprise_notice,
		create_discuss,
		create_enterprise,
		repair_enterprise,
		add_department,
		add_staffinfor,
		myfiles,
		addressbook_internet,
		add_mode; 
		/**
		 * Lower-cases the name before valueOf, so mixed-case input matches; an unknown name throws
		 * IllegalArgumentException.
		 */
		public static ActivityTag fromName(String name) {
			  return ActivityTag.valueOf(name.toLowerCase());
			  }
	}
	
	private void initTagMap() {
		tagByPosition.put(1, ActivityTag.project_plan.toString());
		tagByPosition.put(2, ActivityTag.lxtodo.toString());
		tagByPosition.put(3, ActivityTag.lxlog.toString());
		tagByPosition.put(4, ActivityTag.internet_notepad.toString());
		tagByPosition.put(5, ActivityTag.enterprise_notice.toString());
		tagByPosition.put(6, ActivityTag.create_discuss.toString());
		tagByPosition.put(7, ActivityTag.create_enterprise.toString());
		tagByPosition.put(8, ActivityTag.repair_enterprise.toString());
		tagByPosition.put(9, ActivityTag.add_department.toString());
		tagByPosition.put(10, ActivityTag.add_staffinfor.toString());
		tagByPosition.put(11, ActivityTag.myfiles.toString());
		tagByPosition.put(12, ActivityTag.addressbook_internet.toString());
	}
	
	/**
	 * Shows workorg_tip once when the company's org id equals the tag set by
	 * ConfigEnterpriseActivity1, resetting the tag to -1 so the next resume falls through.
	 * Otherwise, with no stored enterprises and no company the noorg tip shows, and any stored
	 * enterprise hides the tip. With no stored enterprise but a company, visibility is left
	 * unchanged.
	 */
	private void refreshOrgTip(){
		Logger.info("SetShowWorkOrg_Tip createOrgidMoreTag:" + ConfigEnterpriseActivity1.createOrgidMoreTag); 
		if (orgTipView != null) {
			if (app.company != null && app.company.getOrgId() == ConfigEnterpriseActivity1.createOrgidMoreTag) {
				orgTipView.setVisibility(View.VISIBLE);
				orgTipView.setBackgroundResource(R.drawable.workorg_tip);
				ConfigEnterpriseActivity1.createOrgidMoreTag = -1;
			} else {
				List list = this.db.findAll(EnterpriseSimpleBean.class);  
				if(list == null || list.size() == 0){
					if (app.company == null) {
						orgTipView.setVisibility(View.VISIBLE);
						orgTipView.setBackgroundResource(R.drawable.noorg_tip);
					}
				}else{
				 	hideOrgTip() ;
				}
			}

		}
	}
	
	private  void hideOrgTip(){
		if (orgTipView != null) {
			orgTipView.setVisibility(View.GONE); 
		}
	} 
	
	 /**
	  * The first parameter receives the bean's org id from onGetMoreModule. Any exception,
	  * including one from the user lookup, is printed and swallowed.
	  */
	 private void sendTagRequest(int localItemtype, String tag){
		try {
			int ut = DataManager.getInstance().mySelf().UMId();
				app.getMoreModuleIco.getMoreModuleIco(localItemtype, ut, (byte)0, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	private void initTitleBar(){
		titleBar = new TitlePanel(MoreApp_AlumniRecord_Ver3.currentInstance);
		titleBar.setTtile(MoreApp_AlumniRecord_Ver3.appTitle);
		titleBar.doLeft(false);
		titleBar.doRight(true);
	}
	
	/**
	 * With any company the title is set to the settings text; with none, showAppTitle rebuilds the
	 * app title.
	 */
	private void refreshTitle() {
		
		if (app.company != null) {
			titleBar.setTtile("设置");
		} else {
			this.showAppTitle() ;
		}
	}
	
	public void showAppTitle(){
		// Does nothing unless the title bar has a child tagged doubleLine. Otherwise the plain
		// title view is removed and doubleLine is refilled with a single centred, white, 20sp
		// label showing appTitle.
		LinearLayout doubleLine = (LinearLayout) titleBar.main.findViewWithTag("doubleLine");
		if (doubleLine != null) {
			titleBar.main.removeView(titleBar.title);
			doubleLine.removeAllViews();
			TextView tt = new TextView(this);
			tt.setTextColor(Color.WHITE);
			tt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			tt.setText(MoreApp_AlumniRecord_Ver3.appTitle);
			tt.setTextSize(20) ;
			tt.setTextColor(Color.WHITE);
			tt.setGravity(Gravity.CENTER_HORIZONTAL);
			doubleLine.addView(tt);
		}
	}
	
	

	/** The pages of the view pager. */
	static class MoreAppPagerAdapter extends PagerAdapter {
		private final MoreApp_AlumniRecord_Ver3 act;

		MoreAppPagerAdapter(MoreApp_AlumniRecord_Ver3 act) {
			this.act = act;
		}

		@Override
		public int getCount() {
			// The pages added in initViews: two once onCreate has run.
			return act.pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are pre-inflated and reused. The view itself is added and returned as the key,
			// which isViewFromObject checks by identity, and destroyItem only detaches it.
			View page = act.pageViews.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** Orders the organisation's entries by their show order. */
	static class TaxShowOrderComparator implements Comparator<UMTaxBean> {
		@Override
		public int compare(UMTaxBean a, UMTaxBean b) {
			// Ascending order: show orders 3 and 5 give -2, so 3 comes first, reversing the
			// descending order of the query.
			return a.getShoworder() - b.getShoworder();
		}
	}

	/** When backstage data changes while the screen is shown, the apps grid is reloaded. */
	static class MoreAppBackstageCallback implements DataBusListener {
		private final MoreApp_AlumniRecord_Ver3 act;

		MoreAppBackstageCallback(MoreApp_AlumniRecord_Ver3 act) {
			this.act = act;
		}

		@Override
		public void onDataReceiver(Intent intent) {
			// Delegates to refreshLeftGrid, which rebuilds leftList and posts message 0 to the
			// activity's Handler.
			act.refreshLeftGrid();
		}
	}
}
