/*
 * Shows a two-page pager with a left page and a right page. The left page is either a web home
 * page inside AgentWeb, or a draggable grid of pinned apps (UMTaxBean rows with isAdd = 1, sorted
 * by orderid) with an optional banner WebView. The right page is a searchable, pull-to-refresh
 * list of every app of the current orgid. Server callbacks (onGetPageResponse, onAppHttpRequest)
 * rewrite the local FinalDb rows and then post messages to mHandler, which rebuilds the grid or
 * list on the main thread. Grid edits are saved back to the database and server by
 * saveCurrentPageLocalAndNet when the user leaves the grid page, pauses, or pull-refreshes. Static
 * flags (act, isNeedSavePageToServer, isEditApplicationMode, on_resume_count) carry state between
 * lifecycle calls and other classes.
 */
package cn.beldano.enterprise.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.tpl.Start;
import cn.beldano.enterprise.adapter.ViewPagerListViewAdapter;
import cn.beldano.enterprise.calendar.CaldroidActivity;
import cn.beldano.enterprise.calendar.WorkPanelActivity;
import cn.beldano.enterprise.db.bean.EPageBean;
import cn.beldano.enterprise.http.AppHttpRequest;
import cn.beldano.enterprise.toolkit.AdvancedWebView;
import cn.beldano.enterprise.toolkit.AppSearchComparator;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.toolkit.imager.ImageDownloader;
import cn.beldano.enterprise.view.CustomViewPager;
import cn.beldano.enterprise.view.DraggableGridView;
import cn.beldano.enterprise.view.DraggableGridViewItem;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.circle.ECircleList;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.MenuDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.protocol.more.Protocol_GetEnterprisePage;
import cn.beldano.umlx.ui.notepad.DailylogActivity;
import cn.beldano.umlx.ui.notepad.LXActivityNotePad;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlx.utils.PermissionsUtils;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;
import com.baidu.location.LocationClient;
import com.just.library.AgentWeb;
import com.just.library.ChromeClientCallbackManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;

/**
 * Registered as a listener in several shared maps: the grid's long-click map,
 * AppHttpRequest.event, the page-protocol event map, UIToolKit.eventCallback and
 * ViewPagerListViewAdapter.addItemEventCallback. onDestroy undoes these registrations, apart from
 * the grid's own map.
 */
@SuppressLint("wrongcall")
public final class MoreApp_EnterpriseVersion extends BaseActivity implements DraggableGridView.OnLongClickResponse,AppHttpRequest.AppHttpListener,Protocol_GetEnterprisePage.GetPageListener,UIToolKit.ExitAppListener,ViewPagerListViewAdapter.AddToMainPageListener,PullToRefreshView.OnHeaderRefreshListener{
	
	public static final int REFRESH_DRAGGABLE_GRIDVIEW = 6; 
	public static final String REPAIRE_ENTERPRISE_NAME = "enterpriseShortName";
	public static final int REPAIRE_ENTERPRISE_FLAG = 1022;
	private static final String TAG = "MoreApp_EnterpriseVersi";
	/**
	 * Set in onCreate and cleared in onDestroy. mHandler checks it first, so messages still queued
	 * after destruction do nothing.
	 */
	public static MoreApp_EnterpriseVersion act ;
	private static Context mContext;
	/**
	 * Becomes true once onActivityResult receives an edited enterprise short name.
	 */
	public static boolean isCompanyChange;//判断企业号是否改变过。
	/**
	 * Copied from draggableGridView.scale on each setLeftPage call and applied to every tile
	 * bitmap. It stays 1 until the left page is first built.
	 */
	private float scale = 1;
	private List<View> pagerViews = new ArrayList<View>(2);
	private volatile DraggableGridView draggableGridView;
	private CustomViewPager mViewPager;
	private View mViewFirst,mViewSecond;
	private MyViewPagerAdapter myPagerAdapter;//viewpager的adapter
	private LayoutInflater mLayoutInflater;
	/**
	 * Pinned apps in grid order. It is reloaded from the database by getPageData and rebuilt in
	 * visual order by saveCurrentPageLocalAndNet, which also sends it to the server.
	 */
	private volatile List<UMTaxBean> pageDataList = null;
	/**
	 * Maps a tile id of the form itype_funtype_caption to its bean. For example itype 3, funtype 2
	 * and caption "Tasks" give "3_2_Tasks". setNormalDraggableItem builds tile ids in the same
	 * format, so grid children can be traced back to beans.
	 */
	private HashMap<String, UMTaxBean> mapPage = null;
	private TextView mainpage_left_tip = null;
	/**
	 * Rows behind the right-hand list. A search clears and refills this list with matches, and
	 * getAppInfo_local restores the full set.
	 */
	private volatile List<UMTaxBean> mListViewData = null;
	private ViewPagerListViewAdapter mListViewAdapter;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * mHandler message codes in this class all share one "what" space, so each must stay distinct
	 * from the others and from REFRESH_DRAGGABLE_GRIDVIEW.
	 */
	private final int REFRESH_LISTVIEW = -2;
	/**
	 * True from onResume until onPause or onDestroy. While it is false, handler cases skip
	 * rebuilding views.
	 */
	private boolean view_refresh_flag = true;
	/**
	 * Static, and reset to 0 in onDestroy. The first resume of an instance does a full
	 * initialisation. A count of 1 after that resume schedules the delayed tips popup.
	 */
	private static int on_resume_count = 0;
	private int  currentIndex = 0;
	private Dialog progressDialog = null;
	private final int GETINFO_TIMEOUT = -11;
	/**
	 * Thirty seconds: the progress dialog shown on a first login is timed out after this delay.
	 */
	private final int GETINFO_TIME_DELAY = 30000;
	/**
	 * Set when the first-login progress dialog starts. The next grid refresh clears it, dismisses
	 * the dialog and shows the left-page tips.
	 */
	private boolean isFirstLoginCurrentAccount = false;
	private TitlePanel tp;
	private final int SHOW_POPUP_WINDOW = 1009;
	private MenuDialog menuDialog;
	private final int PULL_REFRESH_SUCCESS = 1018;
	private final int SAVE_DRAGGABLE_STATE = -6;
	private final int LEAVE_MAIN_PAGE = -8;
	/**
	 * Counts taps on a grid tile before the handler runs. The first tap queues a click, and a
	 * second tap arriving before that message is handled queues a delete message instead. Both
	 * handler cases reset it to 0.
	 */
	private int gridview_Item_del_flag = 0;
	private final int GRIDVIEW_ITEM_CLICK_FLAG = 1;
	private final int GRIDVIEW_ITEM_DELETE_FRESH = 4;
	private final int GRIDVIEW_ITEM_DELETE_FLAG = 2;
	private final int UPTATE_VIEWPAGER = 11;
	/**
	 * With zero delay, LEAVE_MAIN_PAGE is handled at once when nothing needs to be saved.
	 */
	private final int TIME_DELAY_MILLS = 0;
	private ImageView pointLeft,pointRight;
	private final int RemoveCallBack_draggableView = 1012;
	private HashMap<String, Bitmap> imagesMap = null;
	/**
	 * Default tile drawables keyed by funtype, filled in initDefaultImageMap.
	 */
	private HashMap<Integer, Drawable> defauleImageMap = new HashMap<Integer,Drawable>(8);
	/**
	 * Set on entering edit mode or on tapping the add tile. SAVE_DRAGGABLE_STATE or
	 * LEAVE_MAIN_PAGE clears it and saves the grid at most once per edit.
	 */
	public  static boolean isNeedSavePageToServer = false;
	/**
	 * Key under which this instance registers with AppHttpRequest.event and with the
	 * enterprise-page event map.
	 */
	private String currentActivityName = getMyName();//当前工作区Activity名字唯一标识。
	private PinnedHeaderListView searchView;
	/**
	 * Requests in onResume go out only when both orgid and umid are nonzero.
	 */
	private int orgid = 0;
	private int umid = 0;
	private String orgName = "应用";
	public static boolean isNeedToGetIcon = true;
	/**
	 * True once the first-login progress dialog has been shown. While it is set, onResume requests
	 * all app data again, onPause skips saving, and isExitApp skips LEAVE_MAIN_PAGE.
	 */
	private boolean showProgressBar_illegal_state = false;
	public boolean isPullRefresh = false;
	/**
	 * Built on a pool thread and swapped in as a whole object. Marking it volatile makes the UI
	 * thread see the newest search index.
	 */
	private volatile ContactSearch appContactSearch = null;
	/**
	 * Separate locks for rebuilding the left page and the right page.
	 */
	private Object leftObj = new Object();
	private Object rightObj = new Object();
	/**
	 * Key for the generic fallback icon. It lies outside every funtype handled in setImage.
	 */
	private final int Default_Image_Flag = 100;
	public LocationClient mLocationClient;
	private String firstTitle;
	private String urlCopy;
	/**
	 * URLs in the order their loads started, paired with titleMap (URL to page title). Back
	 * navigation pops urlList and restores the title of the new last URL.
	 */
	private ArrayList<String> urlList = new ArrayList<String>();
	private Map<String, String> titleMap = new HashMap<String, String>();
	private boolean isDenied = false;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * Created during field initialisation on the thread that builds the activity, so messages are
	 * handled on that thread's looper.
	 */
	public Handler mHandler = new Handler(){
		
    	@Override
    	public void handleMessage(android.os.Message msg) {
    		if(act!=null){
    			switch (msg.what) {
    			// Timeout of a pull refresh: reset the refresh flags and report failure. Timeout
    			// of the first-login dialog (only once it was shown): rebuild the grid now and the
    			// list 200 ms later.
    			case GETINFO_TIMEOUT:
    				dismissProgressbar();
    				if(isPullRefresh){
    					isPullRefresh = false;
    					isNeedDeleteData_PullRefresh = false;
    					mPullToRefreshView.onHeaderRefreshTimeout();
    					UIToolKit.showToastShort(mContext, "刷新失败！");
    				}else{
    					
    					if(showProgressBar_illegal_state){
    						this.sendEmptyMessage(REFRESH_DRAGGABLE_GRIDVIEW);
    						this.sendEmptyMessageDelayed(REFRESH_LISTVIEW, 200);
    					}
    				}
    				
    				break;
    				
    			// Replaces the list adapter with one built on the current mListViewData. The lock
    			// is the handler itself.
    			case REFRESH_LISTVIEW:
    				
    				if(view_refresh_flag){
    					synchronized (this) {
    						mListViewAdapter = new ViewPagerListViewAdapter(mContext, mListViewData);
    						searchView.setAdapter(mListViewAdapter);
    						searchView.setOnScrollListener(mListViewAdapter);
							
						}
    				}
    				
    				break;
    				
    			// Posted 300 ms after switching to the right page and at the start of a pull
    			// refresh. It saves a pending grid edit and then stops the shake animation.
    			case SAVE_DRAGGABLE_STATE:
    				if(isNeedSavePageToServer){
    					isNeedSavePageToServer = false;
    					saveCurrentPageLocalAndNet();
    				}
    				clearGridViewAnimation();
    				break;
    				 
    			// Same save as SAVE_DRAGGABLE_STATE, but all grid children are then removed,
    			// because the page is being left.
    			case LEAVE_MAIN_PAGE:
    				
    				if(isNeedSavePageToServer){
    					isNeedSavePageToServer = false;
    					saveCurrentPageLocalAndNet();
    				}
    				
    				clearAnimationAndRemoveViews();
    				
    				break;
    			// Message code 3 has no named constant. It rebuilds the tiles plus the add tile,
    			// then forces a layout pass with the grid's current bounds.
    			case 3:
    				setLeftPage(true);
    				draggableGridView.onLayout(true, draggableGridView.getLeft(), draggableGridView.getTop(), draggableGridView.getRight(), draggableGridView.getBottom());
    				
    				break;
    				
    			// The map and list are cleared before initLeftPage reloads them from the database.
    			// If views are paused, the reload is skipped and the cleared collections stay
    			// empty until the next resume.
    			case REFRESH_DRAGGABLE_GRIDVIEW:
    				
    				if(mapPage!=null){
						mapPage.clear();
					}
					
					if(pageDataList!=null){
						pageDataList.clear();
					}
					
    				if(view_refresh_flag){

    					initLeftPage(true);
    					
    					if(isFirstLoginCurrentAccount){
    						isFirstLoginCurrentAccount = false;
    						showProgressBar_illegal_state = false;
    						dismissProgressbar();
    						// A pull refresh's timeout is removed by PULL_REFRESH_SUCCESS instead,
    						// so here it is removed only for the first-login timeout.
    						if(!isPullRefresh){
    							mHandler.removeMessages(GETINFO_TIMEOUT);
    						}
    						try {
    							if(UIToolKit.isNeedToShowPageTipsAccordingAccount(mContext,0,true)){
    								UIToolKit.showPopupWindowPageTip(mContext, R.layout.enterprise_page_tips, R.drawable.mainpage_tips_left, null,MainActivity.mView);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
    					}
    					
    				}
    				
    				break;
    				
    			// addExtraDraggableItem always appends the add tile last, so the last index means
    			// "add". On page 0 that tap turns on edit mode and moves to the list page. Any
    			// other index opens the tapped app.
    			case GRIDVIEW_ITEM_CLICK_FLAG:
    				gridview_Item_del_flag = 0;
    				int index = (Integer) msg.obj;
    				if(index == draggableGridView.getChildCount() -1){
    					if(mViewPager!=null){
    						
    						if(currentIndex == 0){
    							
    							isNeedSavePageToServer = true;
    							isEditApplicationMode = true;
    							mListViewAdapter.notifyDataSetChanged();
    							// currentIndex is incremented before setCurrentItem, so it already
    							// reads 1 when onPageSelected runs.
    							mViewPager.setCurrentItem(++currentIndex);
    							try {
									if(UIToolKit.isNeedToShowPageTipsAccordingAccount(mContext,1,true)){
										UIToolKit.showPopupWindowPageTip(mContext, R.layout.enterprise_page_tips, R.drawable.mainpage_tips_right, null, MainActivity.mView);
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
    						}
    					}
    					
        				
    				}else{
    					jumpToDetailsPageWithFlag(GRIDVIEW_ITEM_CLICK_FLAG,index);
    				}   
					break;
					
				case GRIDVIEW_ITEM_DELETE_FRESH:
					if(view_refresh_flag){
						synchronized (this) {
							
							mListViewAdapter = new ViewPagerListViewAdapter(mContext, mListViewData);
	    					searchView.setAdapter(mListViewAdapter);
	    					searchView.setOnScrollListener(mListViewAdapter);
							
						}
					}
					
					break;
					
				// A second tap arrived before the click message was handled. The queued click is
				// removed, so a double tap does not open the app.
				case GRIDVIEW_ITEM_DELETE_FLAG:
					mHandler.removeMessages(GRIDVIEW_ITEM_CLICK_FLAG);
					gridview_Item_del_flag = 0;
					int item = (Integer) msg.obj;
					break;
					
				// Marks the pull refresh finished and removes its pending timeout. The success
				// toast and header reset happen only while views are active.
				case PULL_REFRESH_SUCCESS:
					isNeedDeleteData_PullRefresh = false;
					this.removeMessages(GETINFO_TIMEOUT);
					if(view_refresh_flag)
					{
						UIToolKit.showToastShort(mContext, "刷新成功！");
						mPullToRefreshView.onHeaderRefreshComplete();
					}
					
					break;
					
				case SHOW_POPUP_WINDOW:
					
					showPageTipsAccordingAccount(0,R.drawable.mainpage_tips_left);					
						
					break;
					
				// Posted from onPause. It stops the grid's update task only if the activity is
				// still paused when the message runs.
				case RemoveCallBack_draggableView:
					if(draggableGridView != null && !view_refresh_flag){
						draggableGridView.removeUpdateViewCallBack();
					}
					break;
					
				}
    		}
    		
    	};
    };
    
    
    
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// act and mContext are set before initPageAndViews, because the inflater and TitlePanel
		// are built from act.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enterprise_app_more_viewpage);
		act = this;
		mContext = this;
		initPageAndViews();
		addProtocol();
		initDefaultImageMap(mContext);
		
	}

	@Override
	protected void onResume() {
		if(agentWeb!=null){
			agentWeb.getWebLifeCycle().onResume();
		}
		super.onResume();
		
		// Clears any shake or edit state left from before the pause and puts back the add tile,
		// which must be the last child.
		int size = draggableGridView.getChildCount(); 
		if(size>0){
			
			for(int i = 0; i < size; i++){
				draggableGridView.getChildAt(i).clearAnimation();
				draggableGridView.ROTATE_ANIMATION_FLAG = false;
			}
			
			setDelImag_DraggableGridView(false);
			setViewPagerScroll(true);
			
			addExtraDraggableItem();
		}
		// On the list page the main view is hidden, matching what onPageSelected does for index 1.
		if(currentIndex==1){
		    if(MainActivity.act!=null){
		        MainActivity.act.setviewvisible(false);
            }
        }
		

		MyApp.currentActivity = this;
		view_refresh_flag = true;
		isNeedToGetIcon = true;
		boolean isRequestAll = false;
		// First resume: read orgid and umid, rebuild both pages from the database, and show the
		// progress dialog if the database has no app rows yet.
		if(on_resume_count == 0){
			orgid = getCurOrgid_Base();
			umid = DataManager.getInstance().mySelf().UMId();
			clearAnimationAndRemoveViews();
			initLeftPage(true);
			initRightPage();
			setMainPageWhenFirstLoad();
		}else{
			initLeftPage(true);
			if(draggableGridView!=null){
				draggableGridView.putUpdateViewTask();
			}
			
			// A full app request is needed after a first-login dialog or when the list is empty.
			// For example, with mListViewData holding 0 rows, isRequestAll becomes true and the
			// right page is rebuilt.
			if(showProgressBar_illegal_state||(mListViewData==null)||(mListViewData.size()==0)){
				isRequestAll = true;
			}else{
				isRequestAll = false;
			}
			
			if(isRequestAll){
				initRightPage();
				
			}
			hideSearchLayout(true);
			
		}
		
		
		isNeedSavePageToServer = false;
		
		setPointIndex(currentIndex);
		
		// Fetches app info and the server's pinned-page list. Both reply through the registered
		// listener callbacks.
		if(orgid != 0 && umid != 0){
			getAppInfo_online(isRequestAll);
			getPageRequest(true);
			
		}
		
		on_resume_count++;
		
        checkMyAppName();
        
        // Tips are skipped during a first login, where the grid refresh shows them. On the very
        // first resume they are delayed 300 ms through SHOW_POPUP_WINDOW.
        if(!isFirstLoginCurrentAccount){
        	if(currentIndex == 0){
        		if(on_resume_count == 1){
        			mHandler.sendEmptyMessageDelayed(SHOW_POPUP_WINDOW, 300);
        		}else{
        			showPageTipsAccordingAccount(0,R.drawable.mainpage_tips_left);
        		}
        		
        	}else if(currentIndex == 1){
        		
        		if(isEditApplicationMode){
        			showPageTipsAccordingAccount(1, R.drawable.mainpage_tips_right);
				}
        		
        	}
        	
        	
        }
		
	}

	@Override
	protected void onPause() {
		if(agentWeb!=null){
			agentWeb.getWebLifeCycle().onPause();
		}
		super.onPause();
		
		// From here on, handler cases that rebuild views do nothing until the next onResume.
		view_refresh_flag = false;
		
		if(showProgressBar_illegal_state){
			clearAnimationAndRemoveViews();
		}else{
			
			// A pending save gets a 300 ms delay before LEAVE_MAIN_PAGE; otherwise the message is
			// sent at once.
			mHandler.sendEmptyMessageDelayed(LEAVE_MAIN_PAGE, isNeedSavePageToServer?300:TIME_DELAY_MILLS);
			mHandler.sendEmptyMessage(RemoveCallBack_draggableView);
			// An unfinished pull refresh is closed here. Header state 4, as PullToRefreshView
			// reports it, is treated like an active refresh.
			if(isPullRefresh||(mPullToRefreshView.mHeaderState == 4)){
				isPullRefresh = false;
				isNeedDeleteData_PullRefresh = false;
				mPullToRefreshView.onHeaderRefreshComplete();
			}
			
		}
		
	}

	@Override
	protected void onDestroy() {
		if(agentWeb!=null){
			agentWeb.getWebLifeCycle().onDestroy();
		}
		super.onDestroy();
		
		removeProtocol();
		// The callback entry is removed only if it still points at this instance, so a newer
		// instance's registration survives.
		if(UIToolKit.eventCallback.get("MoreApp_EnterpriseVersion") == this){
			UIToolKit.eventCallback.remove("MoreApp_EnterpriseVersion");
		}
		ViewPagerListViewAdapter.addItemEventCallback.remove(hashCode());
		view_refresh_flag = false;
		act = null;
		// Resetting the static counter makes the next instance do a full first-resume
		// initialisation.
		on_resume_count = 0;
		isNeedSavePageToServer = false;
		pageDataList = null;
		mapPage = null;
		
	}
	
	private void initPageAndViews(){
		
		setCurrentPageTitle();
		if(mLayoutInflater == null){
			mLayoutInflater = LayoutInflater.from(act);
		}
		mViewPager = (CustomViewPager) findViewById(R.id.enterprise_viewpager);
		
		mViewFirst = mLayoutInflater.inflate(R.layout.enterprise_app_more_viewpage_left, null);
		mViewSecond = mLayoutInflater.inflate(R.layout.enterprise_app_more_viewpage_right, null);
		
		pagerViews.add(mViewFirst);
		pagerViews.add(mViewSecond);
		
		if(draggableGridView == null){
			draggableGridView = (DraggableGridView) mViewFirst.findViewById(R.id.draggableGridView);
		}
		if(mainpage_left_tip == null){
			mainpage_left_tip = (TextView) mViewFirst.findViewById(R.id.mainpage_left_tip);
		}

		if(ll_aprent==null){
			ll_aprent = (LinearLayout)mViewFirst.findViewById(R.id.ll_aprent);
		}
		if(webview==null){
			webview = (AdvancedWebView)mViewFirst.findViewById(R.id.webview);
		}
		if(rl_webview==null){
			rl_webview = (RelativeLayout)mViewFirst.findViewById(R.id.rl_webview);
		}
		// The banner keeps the original margins but gets full screen width and width / 2.7 height.
		// For example, 1080 px wide gives 400 px tall.
		dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		RelativeLayout.LayoutParams view = (RelativeLayout.LayoutParams)rl_webview.getLayoutParams();
		RelativeLayout.LayoutParams modelview = new RelativeLayout.LayoutParams(screenWidth,(int)(screenWidth/2.7));
		modelview.leftMargin = view.leftMargin;
		modelview.topMargin = view.topMargin;
		modelview.bottomMargin = view.bottomMargin;
		modelview.rightMargin = view.rightMargin;
		rl_webview.setLayoutParams(modelview);

		// In home-page mode the grid, its tip and the banner are hidden, and the web container is
		// shown instead.
		if(MyApp.ishomepage==1){

			draggableGridView.setVisibility(View.GONE);
			mainpage_left_tip.setVisibility(View.GONE);
			rl_webview.setVisibility(View.GONE);
			ll_aprent.setVisibility(View.VISIBLE);
			homepageurl = MyApp.homepageurl.contains("http")?MyApp.homepageurl:"http://"+MyApp.homepageurl;
			Log.i("onPageStarted", "initPageAndViews: "+homepageurl);
			loadHomePageUrl();
		}else{

			draggableGridView.setVisibility(View.VISIBLE);
			mainpage_left_tip.setVisibility(View.VISIBLE);
			ll_aprent.setVisibility(View.GONE);

			if(MyApp.ispicurl == 1){
				rl_webview.setVisibility(View.VISIBLE);
				webview.loadUrl(MyApp.picurl.contains("http")?MyApp.picurl:"http://"+MyApp.picurl);
				onTouchBanner(webview);
			}else{
				rl_webview.setVisibility(View.GONE);
			}

		}



		setDisplayTitle();

		setRightEditIsShow();
		
		myPagerAdapter = new MyViewPagerAdapter();
		mViewPager.setAdapter(myPagerAdapter);
		
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		mViewPager.setCurrentItem(0);//设置默认启动为第一页。
		
		pointLeft = (ImageView) findViewById(R.id.enterprise_point_left);
		pointRight = (ImageView)findViewById(R.id.enterprise_point_right);
		
		menuDialog = new MenuDialog(mContext);
		menuDialog.init();//初始化menu
		
		// Clearing the map first leaves this instance as the only registered exit listener.
		if(UIToolKit.eventCallback.size()>0){
			UIToolKit.eventCallback.clear();
		}
		UIToolKit.eventCallback.put("MoreApp_EnterpriseVersion", this);
		
		if(ViewPagerListViewAdapter.addItemEventCallback.size()>0){
			ViewPagerListViewAdapter.addItemEventCallback.clear();
		}
		// Keyed by mContext's hash. mContext is this, so onDestroy's remove(hashCode()) removes
		// the same entry.
		ViewPagerListViewAdapter.addItemEventCallback.put(mContext.hashCode(), this);
		
		setPullToRefreshView();
		setSearchAction(mViewSecond);
		searchView = (PinnedHeaderListView) mViewSecond.findViewById(R.id.enterprise_viewpager_list);
		View HeaderView = getLayoutInflater().inflate(R.layout.listview_item_header,
             searchView, false);
		searchView.setPinnedHeader(HeaderView);
		// mListViewAdapter is still null at this point. initRightPage in onResume attaches the
		// real adapter.
		searchView.setAdapter(mListViewAdapter);
		searchView.setOnScrollListener(mListViewAdapter);
		
		
		
			
		
	}
	private AgentWeb agentWeb;
	private AdvancedWebView webview;
	private RelativeLayout rl_webview;
	private LinearLayout ll_aprent;
	private CarouselAdapter carouselAdapter;
	private DisplayMetrics dm;
	private String homepageurl;

	/**
	 * Builds the AgentWeb view inside ll_aprent and loads homepageurl. Its callbacks keep urlList,
	 * urlCopy, titleMap and the title bar in step with navigation.
	 */
	private void loadHomePageUrl(){
		
		agentWeb = AgentWeb.with(this)//传入Activity
				.setAgentWebParent( ll_aprent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件。
				.useDefaultIndicator()// 使用默认进度条
				.defaultProgressBarColor()
				.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Log.i("onPageStarted",  "shouldOverrideUrlLoading: "+url);
						// Returning true stops the WebView from loading URLs that switchLocalApply
						// handled by opening a native screen.
						return switchLocalApply(url);
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						Log.i("onPageStarted", "onPageStarted: "+url+"\n"+"view"+view.getTitle());
						urlCopy = url;
						urlList.add(urlCopy);
						// The home URL, with or without a trailing slash, hides the back button
						// and restores the first page title. Any other URL shows the back button.
						if((homepageurl.equals(url)&&MyApp.ishomepage==1)||(((homepageurl)+"/").equals(url)&&MyApp.ishomepage==1)){
							tp.doLeft(false);
							setSingleOrDoubleLineTitle(firstTitle, orgName + " " + orgid, true);
						}else{
							tp.doLeft(true);
						}
					}

					@Override
					public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
						super.onReceivedError(view, request, error);
						// A failed load is dropped from urlList, so back navigation does not
						// return to it.
						urlList.remove(urlCopy);
					}
				})
				.setReceivedTitleCallback(new ChromeClientCallbackManager.ReceivedTitleCallback() {
					@Override
					public void onReceivedTitle(WebView webView, String title) {
						Log.i("onPageStarted", "title1: "+title );
						Log.i("onPageStarted", "homepageurl:--> "+homepageurl+"\n"+"urlCopy-->"+urlCopy+"\n"+"MyApp.ishomepage"+ MyApp.ishomepage);

						// The first title received is kept as firstTitle. setDisplayTitle and the
						// home-URL check reuse it.
						if(isFirstTitle){
							firstTitle = title;
							isFirstTitle = false;
						}
						setSingleOrDoubleLineTitle(title, orgName + " " + orgid, true);
						titleMap.put(urlCopy,title);
					}
				})//设置 Web 页面的 title 回调
				.createAgentWeb()
				.ready()
				.go(homepageurl);
		WebView webView = agentWeb.getWebCreator().get();
		onTouchBanner(webView);
		// Downloads are not handled in the WebView. The URL is passed to the system through an
		// ACTION_VIEW intent.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			}
		});

	}
	/**
	 * Lets the page inside the WebView keep horizontal swipes in a screen band instead of the
	 * pager. Returning false leaves the touch to the WebView.
	 */
	private void onTouchBanner(WebView webView) {
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float y = event.getRawY();
				Log.i("MoreApp_EnterpriseVersi", "onTouch  y-->"+y);
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						int top = 30;
						int bottom = top+200;
						DisplayMetrics metric = context.getResources().getDisplayMetrics();
						// The band runs from 30 dp to 230 dp, converted to pixels, plus 16 px. For
						// example, at density 3 it spans 106 to 706 px of raw Y. Touches inside it
						// tell parents not to intercept.
						top = (int) (top * metric.density)+16;
						bottom = (int) (bottom * metric.density)+16;

						if(y>top&&y<bottom){

							Log.i("MoreApp_EnterpriseVersi", "onTouch: 1");
							webView.requestDisallowInterceptTouchEvent(true);
						}else{
							Log.i("MoreApp_EnterpriseVersi", "onTouch: 2");
							webView.requestDisallowInterceptTouchEvent(false);
						}

						break;
					case MotionEvent.ACTION_UP:
						break;
				}
				return false;
			}
		});
	}

	private boolean switchLocalApply(String url) {

		boolean flag = true;
		if("umlx://gongzuorili".equals(url)&&MyApp.ishomepage == 1){
			Intent it_s = new Intent();
			it_s.setClass(context, CaldroidActivity.class);
			startActivity(it_s);
		}else if("umlx://xiangmujihua".equals(url)&&MyApp.ishomepage == 1){
			startActivity(new Intent(context,LXActivityProjectPlanMain.class));
		}else if("umlx://gongzuorenwu".equals(url)&&MyApp.ishomepage == 1){
			startActivity(new Intent(context, WorkTaskMainActivity.class));
		}else if("umlx://gongzuorizhi".equals(url)&&MyApp.ishomepage == 1){
			context.startActivity(new Intent(context, DailylogActivity.class));
		}else if("umlx://kaoqin".equals(url)&&MyApp.ishomepage == 1){
			if(Build.VERSION.SDK_INT>=23){
				// A true result opens nothing here. startSignMain then runs from
				// onRequestPermissionsResult (request code 18) once every permission is granted.
				boolean requestLocationPermissions = PermissionsUtils.getInstance().requestLocationPermissions(this, 18);
				if(requestLocationPermissions){
					//申请权限
				}else{
					startSignMain();
				}
			}else{
				startSignMain();
			}
		}else if("umlx://qunzu".equals(url)&&MyApp.ishomepage == 1){
			Intent mulselect = new Intent(context, ECircleList.class);
			mulselect.putExtra("mode", false);
			mulselect.putExtra("isnew", true);
			startActivity(mulselect);
		}else if("umlx://zuzhitongzhi".equals(url)&&MyApp.ishomepage == 1){
			context.startActivity(new Intent(context,EnterpriseNotice.class));
		}else if("umlx://gongzuokanban".equals(url)&&MyApp.ishomepage == 1){
			startActivity(new Intent(this, WorkPanelActivity.class));
		}else if("umlx://gongzuojilu".equals(url)&&MyApp.ishomepage == 1){
			startActivity(new Intent(this, WorkSpaceActivity.class));
		}else if("umlx://zhibo".equals(url)&&MyApp.ishomepage == 1){
			startActivity(new Intent(this, LiveMainActivity.class));
		}else if("umlx://yunjishiben".equals(url)&&MyApp.ishomepage == 1){
			context.startActivity(new Intent(context, LXActivityNotePad.class));
		}else if("umlx://shoujianjia".equals(url)&&MyApp.ishomepage == 1){
			Intent intent = new Intent(context,FileExplorerNext.class);
			intent.putExtra("filetag",0);
			intent.putExtra("isonlycheck",true);
			startActivity(intent);
		}else if("umlx://weihuzuzhi".equals(url)&&MyApp.ishomepage == 1){
			// Non-admins get a toast, and admins open the configuration screen through
			// RepairEnterprise.
			boolean admain =MobileToolKit.isAdmain() ;
			if(admain)
    			RepairEnterprise(admain);
    			else
    			UIToolKit.showToastShort(context, "非管理员没有操作权限");
		}else{
			flag = false;

		}

		return flag;
	}

	/**
	 * In web mode the title is the first web page title; otherwise it is the main tab's name. Both
	 * are followed by the org name and id.
	 */
	public void setDisplayTitle() {
		if(ll_aprent.getVisibility()==View.VISIBLE){
			setSingleOrDoubleLineTitle(firstTitle, orgName + " " + orgid, true);
		}else{
			setSingleOrDoubleLineTitle(TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.main), orgName + " " + orgid, true);
		}
	}

	/**
	 * Builds the title bar and reads orgName and orgid from the current company, if any, before
	 * other code uses them.
	 */
	private void setCurrentPageTitle(){
		tp = new TitlePanel(act);
		
		if(app.company!=null){
			orgName = app.company.getShortname();
			orgid = app.company.getOrgId();
		}
		tp.doLeft(false);
		tp.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button steps the web history back and pops urlList. The title is then
				// taken from titleMap for the new last URL.
				WebView webView = agentWeb.getWebCreator().get();
				if(webView.canGoBack()){

				    webView.goBack();
				    if(urlList.size()>1){
				    urlList.remove(urlList.size()-1);
					setSingleOrDoubleLineTitle(titleMap.get(urlList.get(urlList.size()-1)), orgName + " " + orgid, true);
				    }
                }
			}
		});
		tp.right.setText("编辑");
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The right button acts only in grid mode. Its text reads the done label only
				// while onShaking(true) has been applied, so here it leaves edit mode or enters
				// it.
				if(draggableGridView.getVisibility()==View.VISIBLE)
				{
					if(tp.right.getText().toString().equals("完成"))
					{
						tp.setRightTitle("编辑");
						int size = draggableGridView.getChildCount();
						if(size>0)
						{
							for(int i = 0; i < size; i++){
								draggableGridView.getChildAt(i).clearAnimation();
								draggableGridView.ROTATE_ANIMATION_FLAG = false;
							}
							
							setDelImag_DraggableGridView(false);
							
							setViewPagerScroll(true);
							
							// The add tile is appended again, because edit mode shows only real
							// tiles.
							addExtraDraggableItem();
						}
						
					}else{
						Log.i("onClick", ": performLongClick");
						draggableGridView.setlastXY0();
						// Enters edit mode through the grid's own long-click handling, after
						// resetting its stored touch point.
						draggableGridView.onLongClick(null);
						
					}
				}
			}
		});
        
        tp.setRightImg(R.drawable.app_search);
        tp.rightImg.setVisibility(View.GONE);
        tp.rightImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The search icon first switches to the list page if needed, then toggles the
				// search bar.
				if(currentIndex == 0){
					mViewPager.setCurrentItem(1, false);
				}
				
				setSearchLayoutState();
			}
		});
		
		
		
		

	}

	/**
	 * Registers this instance under currentActivityName so the app-info and page requests can call
	 * back. removeProtocol undoes this.
	 */
	private void addProtocol(){
    	AppHttpRequest.event.put(currentActivityName, this);
		app.getEnterprisePage.event.put(currentActivityName, this);
    }
    
    private void removeProtocol(){
    	AppHttpRequest.event.remove(currentActivityName);
    	app.getEnterprisePage.event.remove(currentActivityName);
    }
    
	private void setRightEditIsShow(){//如果是网页显示：将右侧编辑键隐藏；否则显示。
		if(ll_aprent.getVisibility()==View.VISIBLE){
			tp.right.setVisibility(View.GONE);
		}else {
			tp.right.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Locked both on this object and on leftObj. The order matters: click handling is wired first,
	 * then pageDataList and mapPage are loaded, then tiles are built from them.
	 */
	private synchronized void initLeftPage(boolean isAddExtraItem){
		synchronized (leftObj) {
			initDraggablegGridView();
			getPageData();
			setLeftPage(isAddExtraItem);
		}
		
	}
	
	/**
	 * Reloads all apps from the database and rebuilds the list adapter. Touching the list hides
	 * the soft keyboard.
	 */
	private void initRightPage(){
		
		synchronized (rightObj) {
			getAppInfo_local();
			
			if(searchView == null){
				searchView = (PinnedHeaderListView) mViewSecond.findViewById(R.id.enterprise_viewpager_list);
			}
			
			searchView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					input(v, false);
					return false;
				}
			});
			
			mListViewAdapter = new ViewPagerListViewAdapter(mContext, mListViewData);
			
			searchView.setAdapter(mListViewAdapter);
			searchView.setOnScrollListener(mListViewAdapter);
			
			return;
			
		}
		
	}
	
	/**
	 * Result 0 is the only case handled. All pinned rows of this orgid are reset (isAdd 0, orderid
	 * 0) and the server's list is applied again in its order.
	 */
	@Override
	public void onGetPageResponse(boolean isPageBlank, int result,
			List<EPageBean> getPageList) {
		if(result==0){
			FinalDb db = MyApp.db;
			List<UMTaxBean> tempList = db.findAllByWhere(UMTaxBean.class, "isAdd = 1 and orgid="+orgid);
			if(tempList.size()>0){
				db.beginTransaction();
				for(UMTaxBean bean : tempList){
					bean.setIsAdd(0);
					bean.setOrderid(0);
					db.update(bean, "id = "+bean.getId()+" and orgid="+orgid);
					
				}
				db.endTransaction();
			}
			
			if(!isPageBlank){
				
				db.beginTransaction();
				for(EPageBean netBean : getPageList){
					// A known function id is re-pinned with the server order and edit date, and
					// its icon download starts. An unknown id gets a new row with no caption,
					// which the caption filters leave out until app info fills one in.
					List<UMTaxBean> temp = db.findAllByWhere(UMTaxBean.class, "id="+netBean.getFunctionId()+" and orgid="+orgid);
					if(temp.size()>0){
						UMTaxBean local = temp.get(0);
						local.setIsAdd(1);
						local.setOrderid(netBean.getOrderId());
						local.setLastdate_left(netBean.getEditdate());
						db.update(local, "id = "+local.getId()+" and orgid="+orgid);
						//下载图标
						imageDownloader.download(local.getImage(), local.getImageMd5());
					}else{
						UMTaxBean saveBean = new UMTaxBean();
						saveBean.setId(netBean.getFunctionId());
						saveBean.setOrgid(orgid);
						saveBean.setUmid(netBean.getUmid());
						saveBean.setIsAdd(1);
						saveBean.setOrderid(netBean.getOrderId());
						saveBean.setLastdate_left(netBean.getEditdate());
						db.save(saveBean);
						imageDownloader.download(saveBean.getImage(), saveBean.getImageMd5());
						
					}
					
				}
				
				db.endTransaction();
				
			}
			
			
			if(isPullRefresh){
				isPullRefresh = false;
			}
			// Both views are rebuilt through the handler, because this callback may arrive off the
			// main thread.
			mHandler.sendEmptyMessage(REFRESH_DRAGGABLE_GRIDVIEW);
			
			getAppInfo_local();
			
			mHandler.sendEmptyMessage(REFRESH_LISTVIEW);
			
			
		}
	}
	
	//读取本地应用信息，在线程中建立搜索数据；
	private synchronized void getAppInfo_local(){
		// Loads every captioned app of the org, ordered by showorder, and removes duplicate ids.
		mListViewData = MyApp.db.findAllByWhere(UMTaxBean.class, "sCaption is not null and sCaption <> '' and orgid ="+orgid, " showorder asc");
		checkRepeatData(mListViewData);
		
		if((mListViewData!=null)&&(mListViewData.size()>0)){
			// The search index is built on a pool thread from a copy. Later clears of
			// mListViewData by a search therefore cannot change the data being indexed.
			final List<UMTaxBean> snapshot = new ArrayList<UMTaxBean>(mListViewData);
			ThreadPool.runMethod(new Runnable() {
				
				@Override
				public void run() {
					initAppContactSearch(snapshot);
				}
			});
			
			
		}
		
	}
	
	/**
	 * Keeps the first row for each id and removes later repeats in place. For example, ids [5, 7,
	 * 5, 9] become [5, 7, 9]. i and size are stepped back after a removal so no element is
	 * skipped. Null entries are kept.
	 */
	private void checkRepeatData(List<UMTaxBean> data){
		if(data!=null){
			int size = data.size();
			if(size>0){
				Stack<Integer> stack = new Stack<Integer>();
				for(int i = 0; i< size; i++){
					UMTaxBean u = data.get(i);
					if(u!=null){
						if(stack.contains(u.getId())){
							data.remove(i);
							i--;
							size--;
						}else{
							stack.push(u.getId());
						}
					}
				}
			}
		}
	}
	
	//创建一个搜索类
	private void initAppContactSearch(List<UMTaxBean> listUMTax){
		try {
			ContactSearch search = new ContactSearch(6);
			int dataSize = listUMTax.size();
			for (int i = 0; i < dataSize; i++) {
				UMTaxBean bean = listUMTax.get(i);
				ContactSearch.Contact c = search.new Contact();
				c.gid = i;
				c.infos.add(bean.getSCaption());
				c.user_data = bean;
				search.add(c);
			}
			appContactSearch = search;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void getAppInfo_online(boolean isIllegalState){
		AppHttpRequest.getInstance().request(isIllegalState);
	}
	
	/**
	 * Loads the pinned, captioned apps of the org in orderid order and rebuilds mapPage with the
	 * itype_funtype_caption keys. All three branches hide the empty-page tip.
	 */
	private void getPageData(){
		if(mainpage_left_tip == null){
			mainpage_left_tip = (TextView) mViewFirst.findViewById(R.id.mainpage_left_tip);
		}
		
		pageDataList = MyApp.db.findAllByWhere(UMTaxBean.class, "sCaption is not null and sCaption <> '' and isAdd = 1 and orgid ="+orgid, " orderid asc");
		checkRepeatData(pageDataList);
		if((pageDataList!=null)&&(pageDataList.size()>0)){
			mainpage_left_tip.setVisibility(View.GONE);
			if(mapPage == null){
				mapPage = new HashMap<String, UMTaxBean>(pageDataList.size());
			}else{
				mapPage.clear();
			}
			
			for(UMTaxBean u : pageDataList){
				mapPage.put(""+u.getItype()+"_"+""+u.getFuntype()+"_"+u.getSCaption(), u);
			}
			
		}else if((progressDialog!=null)&&(progressDialog.isShowing())){
			mainpage_left_tip.setVisibility(View.GONE);
		}else{
			mainpage_left_tip.setVisibility(View.GONE);
		}
		
	}
	
	private void initDraggablegGridView(){
		
		if(draggableGridView == null){
			draggableGridView = (DraggableGridView) mViewFirst.findViewById(R.id.draggableGridView);
		}
		
		// The long-click listener is registered only when the grid's map is empty, so repeated
		// rebuilds do not replace an existing entry.
		if(draggableGridView.eventCallback.size() == 0){
			draggableGridView.eventCallback.put(DraggableGridView.LONG_CLICK_FLAG, this);
		}
		draggableGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// While tiles are shaking, any tap leaves edit mode instead of opening an app.
				if(draggableGridView.ROTATE_ANIMATION_FLAG){
					int size = draggableGridView.getChildCount(); 
					if(size>0){
						for(int i = 0; i < size; i++){
							draggableGridView.getChildAt(i).clearAnimation();
							draggableGridView.ROTATE_ANIMATION_FLAG = false;
						}
						
						setDelImag_DraggableGridView(false);
						
						setViewPagerScroll(true);
						
						addExtraDraggableItem();
					}
					tp.setRightTitle("编辑");
				}else{
					++gridview_Item_del_flag;
					Message msg = Message.obtain();
					if(gridview_Item_del_flag == 1){
						msg.what = GRIDVIEW_ITEM_CLICK_FLAG;
						msg.obj = position;
						mHandler.sendMessageDelayed(msg, 0);
					}else if(gridview_Item_del_flag == 2){
						msg.what = GRIDVIEW_ITEM_DELETE_FLAG;
						msg.obj = position;
						mHandler.sendMessage(msg);
					}
				}
				
			}
		});
	}
	
	/**
	 * Removes all tiles, then adds one tile per pinned bean in pageDataList order. The add tile
	 * goes last when requested.
	 */
	private void setLeftPage(boolean isAddExtraItem){
		if(draggableGridView!=null){
			
			clearAnimationAndRemoveViews();
			
			scale = draggableGridView.scale;
			int size = pageDataList==null?0:pageDataList.size();
			if(size>0){
				for(UMTaxBean bean : pageDataList){
					setNormalDraggableItem(bean,scale);
				}
			}
			
			if(isAddExtraItem)
			{
				addExtraDraggableItem();
			}
		}
	}
	//将首页应用排序信息提交到服务器
	private void setPageRequest(final List<UMTaxBean> currentPageList){
		ThreadPool.runMethod(new Runnable() {
			
			@Override
			public void run() {
				StringBuilder stringBuilder = new StringBuilder();
				int size = currentPageList.size();
				if(size >0 ){
					stringBuilder.append("{\"data\":[");
					for(int i = 0; i< size; i++){
						UMTaxBean bean = currentPageList.get(i);
						stringBuilder.append("{\"funid\":\"").append(bean.getId()).append("\",\"orderid\":\"").append(bean.getOrderid()).append("\"}");
						if(i == size -1){
							stringBuilder.append("]}");
						}else{
							stringBuilder.append(",");
						}
					}
				}else{
					stringBuilder.append("{\"data\":[]}");
				}
				Logger.e("setEnterprisePage...str", stringBuilder.toString());
				app.setEnterprisePage.sendSetEnterprisePageRequest(orgid, umid, stringBuilder.toString());

			}
		});
	}
	
	private void getPageRequest(boolean isUpdate){
		app.getEnterprisePage.sendPageGettingRequest(orgid, umid,isUpdate);//获取网络所有正常企业功能；
	}
	
	/**
	 * Grid callback for entering or leaving the shake mode. It syncs the button label, the delete
	 * badges and pager swiping, and the add tile is back only when not shaking.
	 */
	@Override
	public void onShaking(boolean isShaking) {
		tp.setRightTitle(isShaking?"完成":"编辑");
		setDelImag_DraggableGridView(isShaking);
		setViewPagerScroll(!isShaking);
		
		if(!isShaking)
		{
			addExtraDraggableItem();
		}else{
			isNeedSavePageToServer = true;//已进入编辑模式，当离开应用排序页面时需要将页面信息保存到服务器端。
		}
		
	}
	
	private void setDelImag_DraggableGridView(boolean isShaking){
		if(draggableGridView != null){
			
			int size = draggableGridView.getChildCount();
			
			for(int i = 0; i < size; i++){
				DraggableGridViewItem mView = (DraggableGridViewItem) draggableGridView.getChildAt(i);
				if(mView != null){
					mView.setDelImageState(isShaking);
					if(!isShaking){
						mView.clearAnimation();
					}
				}
			}
		}
	}
	
	private void setViewPagerScroll(boolean isCanScroll){
		if(mViewPager!=null){
			mViewPager.setScanScroll(isCanScroll);
		}
	}
	
	/**
	 * Writes the visual tile order as orderid values 1, 2, 3 and so on, then posts it to the
	 * server.
	 */
	private void saveCurrentPageLocalAndNet(){
		if(draggableGridView!=null){
			int count = draggableGridView.getChildCount();
			if(count>0){
				if((pageDataList!=null)&&(pageDataList.size()>0)){
					pageDataList.clear();
				}
				
				// When not shaking, the last child is the add tile, so it is left out of the
				// count. For example, 5 children hold 4 saved apps.
				if(!draggableGridView.ROTATE_ANIMATION_FLAG){
					--count;
				}
				
				FinalDb db = MyApp.db;
				db.beginTransaction();
				for(int i = 0; i< count; i++){
					DraggableGridViewItem mView = (DraggableGridViewItem) draggableGridView.getChildAt(i);
					// The tile id is looked up in mapPage. Tiles with no matching bean are skipped
					// and get no order.
					UMTaxBean u = mapPage.get(mView.getItemId());
					if(u!=null){
						u.setOrderid(i+1);
						pageDataList.add(u);
						db.update(u, "id = "+u.getId()+" and orgid="+orgid);
					}
				}
				db.endTransaction();
				setPageRequest(pageDataList);
			}
		}
	}
	
	/**
	 * When not shaking, the tiles are simply removed. When shaking, animations are stopped, the
	 * shake flag is cleared and pager swiping is turned back on before removal.
	 */
	private synchronized void clearAnimationAndRemoveViews(){
		if(draggableGridView!=null){
			int childCount = draggableGridView.getChildCount();
			
			if(!draggableGridView.ROTATE_ANIMATION_FLAG){
				if(childCount > 0){
					draggableGridView.removeAllViews();
				}
				return;
			}
			
			if(childCount > 0){
				for(int i = 0; i < childCount; i++){
					draggableGridView.getChildAt(i).clearAnimation();
				}
				draggableGridView.ROTATE_ANIMATION_FLAG = false;
				draggableGridView.removeAllViews();
				setViewPagerScroll(true);
			}
			
			
		}
		
	}
	
	/**
	 * Stops the shake and delete badges without removing tiles. It does nothing when the grid is
	 * not shaking.
	 */
	private synchronized void clearGridViewAnimation(){
		if((draggableGridView!=null)&&(draggableGridView.ROTATE_ANIMATION_FLAG)){
			
			int childCount = draggableGridView.getChildCount();
			if(childCount > 0){
				for(int i = 0; i < childCount; i++){
					draggableGridView.getChildAt(i).clearAnimation();
				}
				draggableGridView.ROTATE_ANIMATION_FLAG = false;
				setDelImag_DraggableGridView(false);
				setViewPagerScroll(true);
			}
		}
	}
	
	private void setAnimation_DraggableGridView(){
		if(draggableGridView != null){
			
			draggableGridView.setChildShakeAnimation();
			
		}
	}
	
	/**
	 * Flag 0 takes the bean at a list position; GRIDVIEW_ITEM_CLICK_FLAG takes the bean behind a
	 * grid tile. Beans with itype 3 open built-in screens chosen by funtype; any other bean is
	 * handed to Start.next.
	 */
	public void jumpToDetailsPageWithFlag(int flag,int pos){
		UMTaxBean u = null;
		switch (flag) {
		case 0:
			if((searchView!=null)&&(mListViewData.size()>0)){
				u = mListViewData.get(pos);
			}
			
			break;
			
		case GRIDVIEW_ITEM_CLICK_FLAG:
			
			if(draggableGridView != null){
				DraggableGridViewItem mView = (DraggableGridViewItem) draggableGridView.getChildAt(pos);
				u = mapPage.get(mView.getItemId());
				// A tile missing from mapPage causes mapPage to be reloaded from the database and
				// the lookup to be retried once. A grid rebuild is also queued.
				if(u ==null){
					mHandler.sendEmptyMessage(REFRESH_DRAGGABLE_GRIDVIEW);
					getPageData();
					u = mapPage.get(mView.getItemId());
				}
				// Flashes the tapped tile's background for 30 ms as touch feedback.
				setOnlickStyle(mView, "#dbd9d9");
			}
			
			break;
		}
		if(u!=null){
			Logger.t("flag:"+flag+"  u.type:"+u.getItype()+"  u.getFuntype:"+u.getFuntype());
			if(u.getItype() == 3){
				switch (u.getFuntype()) {
				case 1:
					startActivity(new Intent(context, LXActivityProjectPlanMain.class));
					break;
					
				case 2:
					
					startActivity(new Intent(context, WorkTaskMainActivity.class));
					
					break;
					
				case 3:
					
					context.startActivity(new Intent(context, DailylogActivity.class));
					
					break;
					
				case 4:
					
					context.startActivity(new Intent(context, LXActivityNotePad.class));
					
					break;
					
				case 5:
					
					context.startActivity(new Intent(context,EnterpriseNotice.class));
					
					break;
					
				case 6:
					Intent mulselect = new Intent(context, ECircleList.class);
					mulselect.putExtra("mode", false);
					mulselect.putExtra("isnew", true);
					startActivity(mulselect);
					
					break;
					
				case 7:
					
					Intent it_new = new Intent(context, ConfigEnterpriseActivity1.class);
					it_new.putExtra("type", true);
					context.startActivity(it_new);
					
					break;
					
				case 8:
					 boolean admain =MobileToolKit.isAdmain() ;
					if(admain)
		    			RepairEnterprise(admain);
		    			else
		    			UIToolKit.showToastShort(context, "非管理员没有操作权限");
					break;
					
				case 9:
					
					Intent it_s = new Intent();
					it_s.setClass(context, CaldroidActivity.class);
					
					startActivity(it_s);
					break;
					
				case 10:
					
					Intent intent = new Intent(context,FileExplorerNext.class);
					intent.putExtra("filetag",0);
					intent.putExtra("isonlycheck",true);
					startActivity(intent);
					break;
					
				case 12:
					boolean isCheckSuc = false ;
					// Below API 23 the check counts as passed. From 23 on, a true return means a
					// request is pending, and startSignMain waits for onRequestPermissionsResult.
					if(Build.VERSION.SDK_INT>=23){
						boolean requestLocationPermissions = PermissionsUtils.getInstance().requestLocationPermissions(this, 18);
						if(requestLocationPermissions){
							//申请权限
							isCheckSuc = false ;
						}else{
							isCheckSuc = true ;
						}
					}else{
						isCheckSuc = true ;
					}
					if(isCheckSuc){
						startSignMain();
					}
					
					break;
				case 13:
					// 工作看板
					startActivity(new Intent(this, WorkPanelActivity.class));
					break;
				case 14:
					startActivity(new Intent(this, WorkSpaceActivity.class));
					break;
				case 15:
					startActivity(new Intent(this, LiveMainActivity.class));
					break;
				}
			}else {

				try {
					Start.next(context, u);
				} catch (Exception e) {
					e.printStackTrace();
					UIToolKit.showToastShort(context, "数据异常！");
				}
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i(TAG, "requestCode:-->"+requestCode+"\n"+"permissions-->"+permissions+"\n"+"grantResults-->"+(grantResults.length > 0 ? String.valueOf(grantResults[0]) : ""));
		switch (requestCode) {
			case 18:
				Log.i(TAG, "length: 1"+grantResults.length);
				// Request code 18 is the location request. A single denied entry leads to
				// AskForPermission; otherwise the sign-in screen opens. An empty result array does
				// nothing.
				if (grantResults.length > 0) {
					Log.i(TAG, "onCreate: 1");
					isDenied = false;
					for (int gr : grantResults) {
						if (gr != PackageManager.PERMISSION_GRANTED) {
							isDenied = true;
							break;
						}
					}
					if (isDenied) {
						Log.i(TAG, "onCreate: 2");
						AskForPermission();
					}else{
						Log.i(TAG, "onCreate: 3");
						startSignMain();
					}
				}
				break;

		}

	}

	private void startSignMain(){
		Intent intent12 = new Intent(getApplicationContext(), SignWorkMain.class);
		// The coordinates are read before the location client is started. The extras therefore
		// carry the last cached position, not a fresh fix.
		double longitude = MyApp.myApp.getLontitude();
		double latitude  = MyApp.myApp.getLatitude();
		mLocationClient = MyApp.myApp.getLocationClient();
		MyApp.myApp.setMove(true);
		boolean isStarted = mLocationClient.isStarted();
		if(!isStarted){
			app.showLocationInvokeToast("对话界面发送地图,跳转到地图");
			mLocationClient.start();
		}
		intent12.putExtra("Latitude", latitude);
		intent12.putExtra("Lontitude", longitude);
		intent12.putExtra("addressinfor", MyApp.myApp.getAddressInfor());

		startActivity(intent12);
	}
	/**
	 * Both branches pass type false. The choice is only between the configure screen and the
	 * create screen, and the result arrives in onActivityResult.
	 */
	private void RepairEnterprise(boolean isAdmain){
		Intent it ;
		if(isAdmain)
		{
			it = new Intent(mContext, ConfigEnterpriseActivity1.class);
			it.putExtra("type", false);
		}
		else
		{
			it = new Intent(mContext, CreateEnterPriseActivity1.class);
			it.putExtra("type", false);
		}
		
		 startActivityForResult(it,REPAIRE_ENTERPRISE_FLAG);
	}
	
	/**
	 * Updates the title bar, search bar, indicator dots and main view when the page changes, and
	 * records currentIndex.
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageSelected(int index) {
			switch (index) {
			case 0:
				if(ll_aprent.getVisibility()==View.VISIBLE){
					// Returning to the grid page in web mode shows the back button unless the
					// current URL is the home URL.
					if((homepageurl.equals(urlCopy)&&MyApp.ishomepage == 1)||(((homepageurl)+"/").equals(urlCopy)&&MyApp.ishomepage==1)){
						tp.doLeft(false);
					}else{
						tp.doLeft(true);
					}
				}
				setDisplayTitle();

				isEditApplicationMode = false;

				isEditApplicationMode = false;
				if(mListViewAdapter!=null)
				{
					mListViewAdapter.notifyDataSetChanged();
				}

				hideSearchLayout(false);

				tp.rightImg.setVisibility(View.GONE);
				setRightEditIsShow();

				if(MainActivity.act!=null){
					MainActivity.act.setviewvisible(true);
				}

				break;
				
			case 1:
				
				tp.doLeft(false);
                setSingleOrDoubleLineTitle("更多应用", app.company.getShortname() + " " + orgid, true);
				
				setViewPagerScroll(true);
				
				// Entering the list page saves any grid edit 300 ms later and stops the shake
				// animation.
				mHandler.sendEmptyMessageDelayed(SAVE_DRAGGABLE_STATE, 300);
				
				tp.rightImg.setVisibility(View.VISIBLE);
				
				tp.right.setVisibility(View.GONE);

                if(MainActivity.act!=null){
                    MainActivity.act.setviewvisible(false);
                }

				break;
			}
			currentIndex = index;
			setPointIndex(currentIndex);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
	
	/**
	 * Swaps the two indicator colours so the dot of the given page is highlighted. Other indexes
	 * change nothing.
	 */
	private void setPointIndex(int index){
		
		switch (index) {
		case 0:
			pointLeft.setBackgroundColor(Color.parseColor("#9949ADF5"));
			pointRight.setBackgroundColor(Color.parseColor("#33000000"));
			break;

		case 1:
			pointLeft.setBackgroundColor(Color.parseColor("#33000000"));
			pointRight.setBackgroundColor(Color.parseColor("#9949ADF5"));
			break;
		}
		
	}

    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// AgentWeb handles the key first. If it navigated back, urlList is popped and the title
		// restored. Otherwise Back goes to UIToolKit.exitIncomplete. The method returns true in
		// every case, so no key reaches the default handling.
		if(agentWeb!=null&&agentWeb.handleKeyEvent(keyCode,event)){
			if(urlList.size()>1){
				urlList.remove(urlList.size()-1);
				setSingleOrDoubleLineTitle(titleMap.get(urlList.get(urlList.size()-1)), orgName + " " + orgid, true);
			}
		}else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Log.i("onBackPressed", "onBackPressed:2 ");
			UIToolKit.exitIncomplete(this);
		}
		return true;
	}
    
	/**
	 * An app exit saves any pending grid edit and clears the grid, except while the first-login
	 * dialog state is set.
	 */
	@Override
	public void isExitApp(boolean isExit) {
		if(isExit){
			if(showProgressBar_illegal_state){
				
			}else{
				mHandler.sendEmptyMessage(LEAVE_MAIN_PAGE);
			}
		}
		
	}
	
	/**
	 * Serves the two fixed page views. Since instantiateItem returns the view itself, the
	 * view-object test is identity.
	 */
	private class MyViewPagerAdapter extends PagerAdapter{

		@Override
		public void destroyItem(View mView, int index, Object obj) {
			((ViewPager) mView).removeView(pagerViews.get(index));//删除index位置的view；
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return pagerViews.size();
		}

		@Override
		public Object instantiateItem(View mView, int index) {
			((ViewPager) mView).addView(pagerViews.get(index), 0);//将指定的index添加到第0位置；
			return pagerViews.get(index);
		}

		@Override
		public boolean isViewFromObject(View mView, Object obj) {
			return mView == obj;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
		
	}
    
    
    /**
     * Delete badge of one tile. It unpins the bean in the database, rebuilds the grid without the
     * add tile and keeps shaking. The add tile comes back only when no tile is left.
     */
    private class GridItemDelListener implements View.OnClickListener{
    	
    	private UMTaxBean taxBean;
    	
    	public GridItemDelListener(UMTaxBean mBean){
    		taxBean = mBean;
    	}
    	
		@Override
		public void onClick(View v) {
			taxBean.setIsAdd(0);
			taxBean.setOrgid(orgid);
            MyApp.db.update(taxBean,"id="+taxBean.getId()+" and orgid="+orgid);
            
            clearAnimationAndRemoveViews();//清空此页所有图标和动画
            
            //先初始化draggable_gridView然后初始化ListView;
            initLeftPage(false);
            
            if(draggableGridView.getChildCount() == 0){
            	addExtraDraggableItem();
            	setViewPagerScroll(true);
            }else{
            	setAnimation_DraggableGridView();
            }
            
            getAppInfo_local();
            mHandler.sendEmptyMessage(GRIDVIEW_ITEM_DELETE_FRESH);
		}
    	
    }
    
    /**
     * Action 1 flips the pager between page 0 and page 1.
     */
    public void clickAction(int actionCode){
    	switch (actionCode) {
		case 1:
			if(mViewPager!=null){
				mViewPager.setCurrentItem(currentIndex>0? --currentIndex:++currentIndex);
			}
			break;
		}
    }

	/**
	 * New app data (size > 0) refreshes both pages. A pull refresh also fetches the pinned page
	 * list again and signals success.
	 */
	@Override
	public void onAppHttpRequest(boolean isSuccess, int size) {
		if(isSuccess){//网络请求成功回调
			
			if(size>0){
				getAppInfo_local();
				mHandler.sendEmptyMessage(REFRESH_LISTVIEW);
				mHandler.sendEmptyMessage(REFRESH_DRAGGABLE_GRIDVIEW);
			}
			
			if(isPullRefresh){
				getPageRequest(false);//下拉刷新时重新拉取左侧页面信息，防止与服务器不同步。
				mHandler.sendEmptyMessage(PULL_REFRESH_SUCCESS);
			}
			
		}
	}

	/**
	 * A bean pinned from the list page is inserted before the add tile. The add tile is removed,
	 * the new tile appended, and the add tile appended again, so it stays last.
	 */
	@Override
	public void addToMainPageCallBack(UMTaxBean u) {
		if(u!=null){
			if(mapPage == null){
				mapPage = new HashMap<String, UMTaxBean>(8);
			}
			
			mapPage.put(""+u.getItype()+"_"+""+u.getFuntype()+"_"+u.getSCaption(), u);
			
			removeExtraDraggableItem();//清除尾部添加按钮
			setNormalDraggableItem(u,scale);//添加数据项
			addExtraDraggableItem();//将添加按钮放于尾部
			pageDataList.add(u);
		}
		
		if(mainpage_left_tip != null){
			mainpage_left_tip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds one tile. Its id uses the same itype_funtype_caption key as mapPage. Built-in apps
	 * (itype 3) get a colour per funtype when none is stored, plus the matching icon; other apps
	 * use their stored icon or the default one.
	 */
	private void setNormalDraggableItem(UMTaxBean u,float scale){
		DraggableGridViewItem item = new DraggableGridViewItem(mContext);
		String name = u.getSCaption();
		String color = u.getBackgroundColor();
		String imgMd5 = u.getImageMd5();
		int iType = u.getItype();
		int fType = u.getFuntype();
		
		item.setItemId(""+iType+"_"+""+fType+"_"+name);
		item.setTextResource(name, draggableGridView.columns);
		switch (iType) {
		case 3:
			
			switch (fType) {
			case 1:
				if(StringToolKit.isBlank(color)){
					color = "#3dcc72";
				}	
				setImage(item,imgMd5,1);
				break;
				
			case 2:
				if(StringToolKit.isBlank(color)){
					color = "#ffb303";
				}
				setImage(item,imgMd5,2);
				break;
				
			case 3:
				if(StringToolKit.isBlank(color)){
					color = "#02bcf5";
				}
				setImage(item,imgMd5,3);
				break;
				
			case 4:
				if(StringToolKit.isBlank(color)){
					color = "#f6583f";
				}
				setImage(item,imgMd5,4);
				break;
				
			case 5:
				if(StringToolKit.isBlank(color)){
					color = "#f6583f";
				}	
				setImage(item,imgMd5,5);
				break;
				
			case 6:
				if(StringToolKit.isBlank(color)){
					color = "#02bcf5";
				}
				setImage(item,imgMd5,6);
				break;
				
			case 7:
			case 8:
				if(StringToolKit.isBlank(color)){
					color = "#6bc628";
				}
				setImage(item,imgMd5,7);
				break;
				
			case 9:
				if(StringToolKit.isBlank(color)){
					color = "#3dcc9c";
				}
				setImage(item,imgMd5,9);
				break;
				
			case 10:
				if(StringToolKit.isBlank(color)){
					color = "#6bc628";
				}
				setImage(item,imgMd5,10);
				break;
				
			
			case 12:
				if(StringToolKit.isBlank(color)){
					color = "#6bc628";
				}
				setImage(item,imgMd5,12);
				break;
			case 13:
				if(StringToolKit.isBlank(color)){
					color = "#2cbafc";
				}
				setImage(item,imgMd5,13);
				break;
			case 14:
				if(StringToolKit.isBlank(color)){
					color = "#0ad1e9";
				}
				setImage(item,imgMd5,14);
				
			case 15:
					if (StringToolKit.isBlank(color)) {
						color = "#4796e7";
					}
					setImage(item,imgMd5,15);
				break;
				
			}
			
			break;
			
		default:
			Bitmap bitmap = getIcon(imgMd5);
			if(bitmap!=null)
			{
				item.setImageBitMap(scaleBitmap(bitmap, scale));
				item.setImageState(true);
			}else{
				setImage(item,"",Default_Image_Flag);
			}
			
			break;
		}
		
		
		// With no colour stored and none supplied by a funtype, the tile gets the same neutral
		// grey used by the add tile.
		if(StringToolKit.notBlank(color)){
			
			if(color.charAt(1)== '#'){
				color = color.substring(1);
			}
			
			item.setBgcolorState(true);
			item.setLayoutBackground(color);
		}else{
			item.setLayoutBackground("#dbd9d9");
		}
		
		item.getDelImagView().setOnClickListener(new GridItemDelListener(u));
		draggableGridView.addView(item);
	}
	
	/**
	 * The "add" tile. It has no item id and no delete listener, and callers rely on it being the
	 * last child.
	 */
	private void addExtraDraggableItem(){
		DraggableGridViewItem gridViewItem = new DraggableGridViewItem(mContext);
		Drawable drawable = getDrawable(mContext, R.drawable.mainpage_extra_item);
		gridViewItem.setImageBitMap(scaleBitmap(((BitmapDrawable)drawable).getBitmap(), scale));
		gridViewItem.setLayoutBackground("#dbd9d9");
		gridViewItem.setTextResource("添加常用", draggableGridView.columns);
		
		draggableGridView.addView(gridViewItem);
	}
	
	/**
	 * Removes the last child, which callers expect to be the add tile.
	 */
	private synchronized void removeExtraDraggableItem(){
		if(draggableGridView!=null){
			int childCount = draggableGridView.getChildCount();
			if(childCount>0){
				draggableGridView.removeViewAt(childCount-1);
			}
		}
	}
	
	/**
	 * Scales the bitmap by s in both directions with filtering. For example, 96×96 at s = 1.5
	 * gives 144×144.
	 */
	private Bitmap scaleBitmap(Bitmap bm, float s) {
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(s, s);
		// 得到新的图片
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
				matrix, true);
	}
	
	private void setOnlickStyle(final DraggableGridViewItem view,final String color){
		if(view!=null){
			final String colorStr = view.getBackgroundColorStr();
			view.setLayoutBackground(color);
			
			view.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					view.setLayoutBackground(colorStr);
				}
			}, 30);
		}
	}
	
	/**
	 * True only when the app table has no rows for any org.
	 */
	private boolean isFirstInCurrentAccount(){
		List<UMTaxBean> l = MyApp.db.findAll(UMTaxBean.class);
		return (l==null)||(l.size()<1);
	}
	
	private void initProgressbar(){
		if(progressDialog == null){
			progressDialog = new Dialog(mContext,R.style.Dialog_Fullscreen);
			progressDialog.setContentView(R.layout.fullscreenprogressbar);
		}
	}
	
	private void dismissProgressbar(){
		if((progressDialog!=null)&&(progressDialog.isShowing())){
			progressDialog.dismiss();
			
		}
	}
	
	/**
	 * Shows the dialog only while views are active and it is not already showing. The flag is set
	 * and a 30 s timeout is queued.
	 */
	private void showProgressbar(){
		if((progressDialog!=null)&&(!progressDialog.isShowing())&&view_refresh_flag){
			progressDialog.show();
			showProgressBar_illegal_state = true;
			if(mHandler!=null){
				mHandler.sendEmptyMessageDelayed(GETINFO_TIMEOUT, GETINFO_TIME_DELAY);
			}
		}
	}
	
	/**
	 * Without a network connection only a toast is shown, and no first-login state is entered.
	 */
	private void operateProgressBar(){
		if(!MobileToolKit.isNetworkConnected(mContext)){
			UIToolKit.showToastShort(mContext, "请检查网络连接");
			return;
		}
		isFirstLoginCurrentAccount = true;
		initProgressbar();
		showProgressbar();
	}
	
	private void setMainPageWhenFirstLoad(){
		
		if(isFirstInCurrentAccount()){
			operateProgressBar();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches on the result code 1022. On the list page only the subtitle changes; on the grid
		// page the company short name is stored and the title rebuilt.
		if(resultCode == REPAIRE_ENTERPRISE_FLAG){
			String editedName = data.getStringExtra(REPAIRE_ENTERPRISE_NAME);
			if(editedName!=null){
				
				if(tp!=null){
					isCompanyChange = true;
					if(currentIndex == 1){
						setSingleOrDoubleLineTitle("更多应用", editedName + " " + orgid, true);
					}else{
						app.company.setShortname(editedName);
						setDisplayTitle();
					}
					
				}
			}
		}
	}

    
	private boolean isFirstTitle=true;
	/**
	 * Removes the standard title and any earlier layout tagged "DoubleLine" before adding a new
	 * one, so repeated calls do not stack titles. With isSingleLine true the subtitle is hidden.
	 */
	private void setSingleOrDoubleLineTitle(String firstLineTitle, String SecondLineTitle, boolean isSingleLine){
		tp.main.removeView(tp.title);
		LinearLayout existedLayout = (LinearLayout) tp.main.findViewWithTag("DoubleLine");
		if (existedLayout != null) {
			tp.main.removeView(existedLayout);
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setTag("DoubleLine");
		TextView title = new TextView(this);
		TextView subTitle = new TextView(this);
		
		title.setText(firstLineTitle);
		title.setTextSize(18f);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 2);
		title.setTextColor(getResources().getColor(R.color.key_text));
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		
		subTitle.setText(SecondLineTitle);
		subTitle.setTextSize(12f);
		subTitle.setTextColor(getResources().getColor(R.color.key_text));
		subTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		
		layout.addView(title);
		layout.addView(subTitle);
		if (isSingleLine) {
			subTitle.setVisibility(View.GONE);
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		tp.main.addView(layout, layoutParams);
		
	}
	
	/**
	 * Fills the app-wide user name from the project-plan utilities when it is null or empty.
	 */
	private void checkMyAppName(){
		String myName = MyApp.myApp.myName;
		
		if((myName == null)||("".equals(myName))){
			MyApp.myApp.myName = ProjectPlanDataUtils.getMyName();
		}
	}
	
	private void showPageTipsAccordingAccount(int pageFalg,int drawableID){
		if(UIToolKit.isNeedToShowPageTips(mContext,pageFalg)){
			UIToolKit.showPopupWindowPageTip(mContext, R.layout.enterprise_page_tips, drawableID, null,MainActivity.mView);
		}
	}
	
	/**
	 * Preloads icons for funtypes 1 to 7, 9, 10 and 12. Other keys, such as 13, 14 and 100, fall
	 * through to the switch in setImage.
	 */
	private void initDefaultImageMap(Context context){
		if(defauleImageMap!=null){
			defauleImageMap.put(1,getDrawable(context, R.drawable.enterprise_version_1));
			defauleImageMap.put(2,getDrawable(context, R.drawable.enterprise_version_2));
			defauleImageMap.put(3,getDrawable(context, R.drawable.enterprise_version_3));
			defauleImageMap.put(4,getDrawable(context, R.drawable.enterprise_version_4));
			defauleImageMap.put(5,getDrawable(context, R.drawable.enterprise_version_5));
			defauleImageMap.put(6,getDrawable(context, R.drawable.enterprise_version_6));
			defauleImageMap.put(7,getDrawable(context, R.drawable.enterprise_version_7));
			defauleImageMap.put(9,getDrawable(context, R.drawable.enterprise_version_9));
			defauleImageMap.put(10,getDrawable(context, R.drawable.enterprise_version_10));
			defauleImageMap.put(12,getDrawable(context, R.drawable.enterprise_version_12));
		}
	}
	
	private Drawable getDrawable(Context context, int resourseId){
		if((context!=null)&&(resourseId>0)){
			return context.getResources().getDrawable(resourseId);
		}
		return null;
	}
	
	/**
	 * Caches decoded icons by MD5 in memory. A miss loads from FileUtils and is cached only when
	 * the load succeeds.
	 */
	private Bitmap getIcon(String imgMd5){
		Bitmap bm = null;
		if(imagesMap!=null){
			bm = imagesMap.get(imgMd5);
		}else{
			imagesMap = new HashMap<String, Bitmap>(16);
		}
		
		if(bm == null){
			bm = FileUtils.getBitmap(imgMd5);
			if(bm!=null){
				imagesMap.put(imgMd5, bm);
			}
		}
		
		return bm;
	}
	
	/**
	 * A downloaded icon wins when its MD5 resolves to a bitmap. Otherwise the cached default for
	 * funcType is used, then a direct resource lookup. A type with no drawable leaves the tile
	 * without an image.
	 */
	private void setImage(DraggableGridViewItem item, String imgMd5, int funcType){
		if(StringToolKit.notBlank(imgMd5)){
			 Bitmap bm = getIcon(imgMd5);
			 if(bm!=null){
				 item.setImageBitMap(scaleBitmap(bm, scale));
				 item.setImageState(true);
				 return;
			 }
		}
		 
		Drawable drawable = null;
		if(defauleImageMap!=null){
			drawable = defauleImageMap.get(funcType);
		}
		
		if(drawable == null){
			switch (funcType) {
			case 1:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_1);
				break;
				
			case 2:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_2);
				break;
				
			case 3:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_3);
				break;
				
			case 4:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_4);
				break;
				
			case 5:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_5);
				break;
				
			case 6:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_6);
				break;
				
			case 7:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_7);
				break;
				
			case 9:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_9);
				break;
				
			case 10:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_10);
				break;
				
			case 12:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_12);
				break;
				
			case 13:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_13);
				break;
			case 14:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_14);
				break;

			//默认图标
			case Default_Image_Flag:
				drawable = getDrawable(mContext, R.drawable.enterprise_version_default);
				break;
			}
		}
		
		if(drawable!=null){
			item.setImageBitMap(scaleBitmap(((BitmapDrawable)drawable).getBitmap(), scale));
			item.setImageState(true);
		}
	}
	
	/**
	 * Pull-to-refresh lives on the second page view. Only the header refresh is enabled.
	 */
	private void setPullToRefreshView(){
    	mPullToRefreshView = (PullToRefreshView) pagerViews.get(1).findViewById(R.id.pull_refresh_right);
    	mPullToRefreshView.setOnHeaderRefreshListener(this);
    	mPullToRefreshView.setEnablePullLoadMoreDataStatus(false);// 关闭上拉加载更多功能
    }
	
	public boolean isNeedDeleteData_PullRefresh = false;
	public static boolean isEditApplicationMode = false;
	
	/**
	 * Ignores a second pull while one is running. Otherwise it saves the grid, requests all app
	 * data, and queues a 10 s timeout that PULL_REFRESH_SUCCESS cancels.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if(!isPullRefresh){
			isPullRefresh = true;
			isNeedDeleteData_PullRefresh = true;
			mHandler.sendEmptyMessage(SAVE_DRAGGABLE_STATE);//刷新应用之前保存拖拽图标界面的信息到服务器端
			getAppInfo_online(true);
			mHandler.sendEmptyMessageDelayed(GETINFO_TIMEOUT, 10000);//10秒后超时
		}else{
			mPullToRefreshView.onHeaderRefreshComplete();
			UIToolKit.showToastShort(mContext, "请不要重复刷新！");
		}
	}
	
	private void setSearchAction(View view){
		search_layout = (LinearLayout) view.findViewById(R.id.search_layout);
		et_search = (EditText) view.findViewById(R.id.et_search);
		btn_search = (ImageView) view.findViewById(R.id.btn_search);
		
		btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank input does nothing on click. Otherwise the list is replaced with the
				// matches, sorted by AppSearchComparator, and shown in edit mode.
				String str = et_search.getText().toString().trim();
				if(StringToolKit.notBlank(str)){
					mListViewData.clear();
					
					ArrayList<ContactSearch.Contact> appContacts = null;
					try {
						appContacts = appContactSearch.search(str, 0);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (appContacts != null) {
						int appContactSize = appContacts.size();
						for (int i = 0; i < appContactSize; i++) {
							mListViewData.add((UMTaxBean) appContacts.get(i).user_data);
						}
						if(appContactSize>0){
							Collections.sort(mListViewData, new AppSearchComparator());
						}
					}
					isListViewSearchResult = true;
					isEditApplicationMode = true;
					mHandler.sendEmptyMessage(REFRESH_LISTVIEW);
				}
			}
		});
		
		et_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String str = et_search.getText().toString().trim();
				// The list refilters on every text change. Clearing the text reloads the full app
				// list.
				if(StringToolKit.notBlank(str)){
					mListViewData.clear();
					
					ArrayList<ContactSearch.Contact> appContacts = null;
					try {
						appContacts = appContactSearch.search(str, 0);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (appContacts != null) {
						int appContactSize = appContacts.size();
						for (int i = 0; i < appContactSize; i++) {
							mListViewData.add((UMTaxBean) appContacts.get(i).user_data);
						}
						if(appContactSize>0){
							Collections.sort(mListViewData, new AppSearchComparator());
						}
					}
					isListViewSearchResult = true;
				}else{
					isListViewSearchResult = false;
					getAppInfo_local();
				}
				
				isEditApplicationMode = true;
				mHandler.sendEmptyMessage(REFRESH_LISTVIEW);
			}
		});
		
		
	}
	
	private LinearLayout search_layout = null;
	private EditText et_search = null;
	private ImageView btn_search = null;
	private boolean isListViewSearchResult = false;
	
	/**
	 * Toggles the search bar. Opening it shows the keyboard. Closing it hides the keyboard and
	 * restores the full list if search results were showing.
	 */
	private void setSearchLayoutState(){
		int vis = search_layout.getVisibility();
		
		switch (vis) {
			case View.GONE:
				search_layout.setVisibility(View.VISIBLE);
				et_search.requestFocus();
				input(et_search, true);
				isEditApplicationMode = true;
				mListViewAdapter.notifyDataSetChanged();
				
				break;
	
			case View.VISIBLE:
				search_layout.setVisibility(View.GONE);
				input(et_search, false);
				isEditApplicationMode = false;
				if(isListViewSearchResult){
					getAppInfo_local();
					mHandler.sendEmptyMessage(REFRESH_LISTVIEW);
				}else{
					mListViewAdapter.notifyDataSetChanged();
				}
				break;
		}
	}
	
	/**
	 * Closes an open search bar and queues a reload of the full list. The reload runs at once when
	 * the list page is showing during resume, and after 500 ms otherwise.
	 */
	private void hideSearchLayout(boolean isLeaveMainPage){
		if(search_layout.getVisibility() == View.VISIBLE){
			if(isLeaveMainPage){
				if(currentIndex == 0){
					search_layout.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							getAppInfo_local();
							mHandler.sendEmptyMessage(REFRESH_LISTVIEW);
						}
					}, 500);
					
				}else{
					search_layout.post(new Runnable() {
						
						@Override
						public void run() {
							getAppInfo_local();
							mHandler.sendEmptyMessage(REFRESH_LISTVIEW);
						}
					});
				}
			}else{
				search_layout.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						getAppInfo_local();
						mHandler.sendEmptyMessage(REFRESH_LISTVIEW);
					}
				}, 500);
			}
			
			search_layout.setVisibility(View.GONE);
			isEditApplicationMode = false;
			isListViewSearchResult = false;
			
		}
		
	}

	/**
	 * Pager adapter with one full-size image per carousel entry. Each entry's image URL field is
	 * read as an integer drawable resource id.
	 */
	public class CarouselAdapter extends PagerAdapter
	{
		private List<ImageView> images = new ArrayList<ImageView>();
		private List<Carousel> carousellist;
		private Activity context;
		private static final String LOG = "NEWS_LOG";

		public CarouselAdapter( Activity context, List<Carousel> carousellist)
		{
			this.context = context;
			// A null or empty list becomes an empty list, so getCount returns 0.
			if(carousellist == null || carousellist.size() == 0)
			{
				this.carousellist = new ArrayList<Carousel>();
			}
			else
				this.carousellist = carousellist;
			ImageView image;
			for(int i = 0; i < this.carousellist.size(); i++)
			{
				image = new ImageView(context);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				String path = this.carousellist.get(i).getImageUrl();
				image.setImageResource(Integer.parseInt(path));

				images.add(image);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			container.addView(images.get(position));
			return images.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView(images.get(position));
		}

		@Override
		public int getCount()
		{
			return carousellist.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			Log.i(LOG, "in isViewFromObject view: " + view + " object: " + object + " equal: " + (view == (View)object));
			return view == (View)object;
		}
	}
}
