/*
 * An Android screen with two swipeable pages and an underline cursor that follows the selected
 * tab. Page 0 is a grid of app entries drawn from showList, which is rebuilt as the stored server
 * entries in localList followed by the built-in entries in defaultList. Page 1 is a fixed grid of
 * system items. Each onResume reads the organisation type, reloads both lists from the FinalDb
 * store and, for organisation types, asks GetTaxInfors for fresh data. Incoming beans are merged
 * into localList, written to the database with their image file, and trigger a delayed rebuild of
 * showList through the handler.
 */
package cn.beldano.um3.ui;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.content.DialogInterface;
import android.app.AlertDialog;
import cn.beldano.enterprise.activity.LoginEnterprise;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.adapter.TaxGridAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.tax.Protocol_GetTaxInfor;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.circle.Circle_Name;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EditStaffActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice;
import cn.beldano.um3.ui.enterprise.EnterpriseOpener;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlx.ui.notepad.LXActivityLog;
import cn.beldano.umlx.ui.notepad.LXActivityNotePad;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlan;
import cn.beldano.umlx.ui.todo.LXActivityTodoMain;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself in MyApp.myApp.GetTaxInfors.ehMap under the key "MoreApp_AlumniRecord" from
 * onResume until onPause, and takes bean updates through onGetTaxInfor.
 */
public class MoreApp_AlumniRecord_Ver1 extends BaseActivity implements Protocol_GetTaxInfor.EventHandler {


	/*第一部分：声明参数，创建实例，及其他界面布局的参数。*/
	private TitlePanel titleBar;
	
	/**
	 * Static handle to the live screen. It is set in onCreate and onResume and cleared in onPause
	 * and onDestroy, so it is null whenever the screen is paused.
	 */
	public static MoreApp_AlumniRecord_Ver1 instance = null;
	
	private MoreAppPagerAdapter pagerAdapter;

	/**
	 * The index of a view in pages is its page number: firstPage is page 0 and secondPage is page
	 * 1. MoreAppPagerAdapter reads its views from that list.
	 */
	ViewPager viewPager; //页卡内容
	private View firstPage, secondPage;//页卡
	List<View> pages = new ArrayList<View>();
	
	TextView tabButton1, tabButton2;

	ImageView cursor;// 动画图片
	/**
	 * Pixel width of the viewpage_line bitmap, used with cursorOffset to work out how far the
	 * cursor moves between tabs.
	 */
	int cursorWidth;//游标的宽度
	/**
	 * Left margin that centres the cursor under a tab that is half the screen wide. It is set once
	 * in initCursor.
	 */
	int cursorOffset = 0;// 移动图片偏移量
	/**
	 * Index of the page now shown. Only MoreAppPageChangeListener updates it, and onResume uses it
	 * to restore the cursor and to decide on a reset.
	 */
	int currIndex = 0;// 当前页卡编号
	
	/**
	 * Other code sets this flag. The next onResume then switches back to page 0 and clears it.
	 */
	public static boolean needResetPage = false;

	GridView mainGrid;
	// 第二个界面 控件
	GridView panelGrid;
	/**
	 * A new SimpleAdapter over buildPanelItems is built in initViews and again on every later
	 * resume.
	 */
	SimpleAdapter gridAdapter;
	LinearLayout mainLayout, panelLayout;
	
	/**
	 * Wraps showList itself. showList is only ever cleared and refilled in place, never
	 * reassigned, so notifyDataSetChanged is enough to redraw the grid.
	 */
	public TaxGridAdapter adapter;// 自定义的Adapter
	
	
	//数据库工具类
	FinalDb db ;
	
	private final boolean enabled = true;
	/**
	 * Always rebuilt as localList followed by defaultList, both in loadTaxLists and in
	 * MoreAppHandler.
	 */
	public List<UMTaxBean> showList = new ArrayList<UMTaxBean>(); // 全部显示的list
	/**
	 * Server entries: rows read from the database with localItemType -1, plus beans merged in by
	 * onGetTaxInfor.
	 */
	public List<UMTaxBean> localList = new ArrayList<UMTaxBean>(); // 本地数据
	/**
	 * Built-in entries with a positive localItemType. The list is reassigned in loadTaxLists when
	 * EnterpriseType is 0 or above, and kept from the previous load otherwise.
	 */
	public List<UMTaxBean> defaultList = new ArrayList<UMTaxBean>(); // 内置项目
	
	/**
	 * Chooses the localItemType stamped on incoming beans: -1 when true, -2 when false. onResume
	 * sets it from the organisation type.
	 */
	boolean isEnterprise = false;
	/**
	 * Organisation id used in the database queries and stamped on incoming beans. It stays 0 until
	 * a company is seen.
	 */
	int orgId = 0 ;
	
	/**
	 * loadTaxLists with -2 clears both lists and loads no stored rows, so the following rebuild
	 * (message 0) leaves showList holding only the built-in entries.
	 */
	public void refresh(){
		loadTaxLists(-2, MyApp.myApp.EnterpriseType);
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * True from onCreate until the first onPause. onResume uses it to skip redoing the title and
	 * grid setup that onCreate has just done.
	 */
	boolean firstLoad;
	
	/**
	 * Message 0 rebuilds showList. onGetTaxInfor removes any pending message 0 before posting a
	 * new one, so a burst of updates causes a single rebuild.
	 */
	private Handler handler = new MoreAppHandler(this);


	/**
	 * 枚举各个入口 App对应的类型标志
	 */
	enum ActivityTag {
		/**
		 * Built-in beans store a constant's name, through toString, in their SUrl.
		 * MoreAppMainItemClickListener maps it back with fromString, so renaming a constant
		 * changes which screen a stored name opens.
		 */
		project_plan, lxtodo, lxlog, internet_notepad, enterprise_notice, create_discuss, create_enterprise, repair_enterprise, add_department, add_staffinfor;
		public static ActivityTag fromString(String active) {
			// valueOf throws IllegalArgumentException for a name that matches no constant, and
			// NullPointerException for null. The constants are already lower case, so toLowerCase
			// lets mixed-case input still match.
			return valueOf(active.toLowerCase());
		}
	}
	
	/* 第二部分：生命周期*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_more_viewpage);

		instance  = this;
		
		// The same FinalDb instance serves queryLocalTax and saveTax.
		db = EnterpriseDB.getDB(context);
		
		
		// The title bar must exist before updateTitle, which edits titleBar.main.
		initTitleBar();// 初始化标题栏
		updateTitle();
		
		// With no company, the previous MyApp.myApp.EnterpriseType is kept.
		if (MyApp.myApp.company!=null) {
			orgId = MyApp.myApp.company.getOrgId();
			int type = EnterpriseDB.getEnterpriseType(orgId);
			MyApp.myApp.EnterpriseType = type; // 此处获得entertype值
		}
		// With refreshtype -2 no stored rows are read, so on creation showList holds only the
		// built-in entries until onResume reloads it.
		loadTaxLists(-2,MyApp.myApp.EnterpriseType);//	系统内置项目，皆为默认加载数据
		// The adapter must exist before initViews, because bindMainGrid only attaches it when it
		// is non-null.
		adapter = new TaxGridAdapter(showList, instance);
		// initCursor computes cursorOffset and cursorWidth. These must be ready before any page
		// change or cursor restore uses them.
		initCursor();// 初始化动画
		initViews();// 初始化界面控件

		firstLoad = true;
		Logger.v("MoreApp_AlumniRecord onCreate isfirstload:"+firstLoad);
		
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		// The bar is built on this activity. Its "main" container and "title" view are later
		// replaced by updateTitle, setDiyTitle and resetTitle.
		titleBar = new TitlePanel(instance);
		titleBar.setTtile("更多");
		titleBar.doLeft(false);
		titleBar.doRight(true);
	}	
	
	
	/**
	 * Shows the two-line title with the organisation short name when a company is set, and
	 * otherwise goes back to the single "更多" title.
	 */
	private void  updateTitle()
	{
		
		if(MyApp.myApp.company!=null){
			setDiyTitle();
		}
		else
		{
			resetTitle();
		}
	}
	
	/**
	 * Only acts when the "doubleLine" layout made by setDiyTitle is present. The layout is kept,
	 * but its children are swapped for one centred white "更多" text. Without that layout nothing
	 * changes.
	 */
	public void resetTitle(){
		LinearLayout l  = (LinearLayout)titleBar.main.findViewWithTag("doubleLine");
		if(l!=null){
			titleBar.main.removeView(titleBar.title);
			l.removeAllViews();
			TextView titleText = new TextView(this);
			titleText.setTextColor(Color.WHITE);
			titleText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			titleText.setText("更多");
			titleText.setTextSize(20);
			titleText.setTextColor(Color.WHITE);
			titleText.setGravity(Gravity.CENTER_HORIZONTAL);
			l.addView(titleText);
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		
		Logger.v("MoreApp_AlumniRecord onDestroy isfirstload"+firstLoad);
		// Clearing the static handle lets outside code see that this screen is gone.
		instance  = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// After the first pause, the next onResume treats itself as a reload and rebuilds the
		// title and the grids.
		if(firstLoad)
			firstLoad = false;
		Logger.v("MoreAppActivity_ViewPage_LX onPause isfirstload:"+firstLoad);
		instance  = null;
		
		// Removes the entry that onResume put under the same key, so this screen gets no bean
		// updates through ehMap while paused.
		MyApp.myApp.GetTaxInfors.ehMap.remove("MoreApp_AlumniRecord");
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Logger.v("MoreApp_AlumniRecord onResume isfirstload:"+firstLoad+" currIndex:"+currIndex);
		
		// put replaces any handler already stored under this key, so only one screen is registered
		// at a time.
		MyApp.myApp.GetTaxInfors.ehMap.put("MoreApp_AlumniRecord", this);
		
		
		instance = this;
		// On the first resume onCreate has already built the title.
		if(!firstLoad){
			updateTitle();// 初始化标题栏
		}
		
		// When isEnterprise is set, MyApp.myApp.company must be non-null, because its org id is read
		// with no check.
		if (MyApp.myApp.isEnterprise) {
			// The type is read afresh on each resume, so a change of organisation elsewhere shows
			// up when the user comes back.
			orgId = MyApp.myApp.company.getOrgId();
			int type = EnterpriseDB.getEnterpriseType(orgId);
			MyApp.myApp.EnterpriseType = type; // 此处获得entertype值
			Logger.v("onresume app.EnterpriseType:"+ MyApp.myApp.EnterpriseType);
			
			// Type 1 shows the stored entries for this organisation and asks for fresh data only
			// when getLoginFlag is true. Types 2 and above ask without that check.
			if (MyApp.myApp.EnterpriseType == 1) {
				// With -1 the stored rows for orgId and this type are reloaded into localList, and
				// showList is refilled in place before the adapter is told.
				loadTaxLists(-1,MyApp.myApp.EnterpriseType);
				
				adapter.notifyDataSetChanged();
				tabButton1.setText("校友空间");
				isEnterprise = true;

				if(MyApp.myApp.getLoginFlag())
				{
					String selfphone = DataManager.getInstance().mySelf().key();
					try {
						// A failed request is only printed. The stored entries already loaded stay
						// on screen.
						MyApp.myApp.GetTaxInfors.getTaxInfor(orgId,DataManager.getInstance().mySelf().UMId(),(byte)0,0,0,3,selfphone);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			} else if (MyApp.myApp.EnterpriseType == 2) {// 移动税务
				isEnterprise = true;

				loadTaxLists(-1,MyApp.myApp.EnterpriseType);
				
				adapter.notifyDataSetChanged();
				tabButton1.setText("移动税务");
				String selfphone = DataManager.getInstance().mySelf().key();
				try {
					MyApp.myApp.GetTaxInfors.getTaxInfor(orgId,DataManager.getInstance().mySelf().UMId(),(byte)0,0,0,3,selfphone);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else if (MyApp.myApp.EnterpriseType > 2) {// 协会和商会
				
				// Types above 4 keep whatever text tab 1 already had.
				if (MyApp.myApp.EnterpriseType == 3) {
					tabButton1.setText("协会空间");
				} else if (MyApp.myApp.EnterpriseType == 4) {
					tabButton1.setText("商会空间");
				}

				isEnterprise = true;

				loadTaxLists(-1,MyApp.myApp.EnterpriseType);
				adapter.notifyDataSetChanged();
				
				String selfphone = DataManager.getInstance().mySelf().key();
				try {
					MyApp.myApp.GetTaxInfors.getTaxInfor(orgId,DataManager.getInstance().mySelf().UMId(),(byte)0,0,0,3,selfphone);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (MyApp.myApp.EnterpriseType == 0)// 没有类型(移动办公)
			{
				// Type 0 shows only the built-in entries. onGetTaxInfor also returns early for
				// type 0, so no server entry is added later.
				tabButton1.setText("移动办公");
				refresh();
				
				isEnterprise = false;
			}
		} else {
			if (!MyApp.myApp.isEnterprise) {
				// Outside an organisation the built-in entries are shown, and isEnterprise set to
				// false makes any later bean carry localItemType -2.
				refresh();
				
				
				tabButton1.setText("移动办公");
				isEnterprise = false;
			}
		}
		
		
		if(!firstLoad){

			// On a later resume the panel adapter is rebuilt, the main adapter is rebound and both
			// grids get fresh click listeners.
			initGridAdapter();
			bindMainGrid();
			initPanelGrid();
			initMainGrid();
			
			
			firstLoad = false;
			 // 非首次加载时恢复游标位置
            if(currIndex == 1)
            {
            	 Animation animation = null;
        		 // The cursor is jumped back under tab 2. One step is cursorOffset*2+cursorWidth;
        		 // for a 720 px screen and a 120 px bitmap that is 120*2+120 = 360, half the
        		 // screen.
        		 animation = new TranslateAnimation(cursorOffset, cursorOffset * 2+ cursorWidth, 0, 0);
            	
         		animation.setFillAfter(true);// True:图片停在动画结束位置
         		// A duration of 0 moves the cursor at once, and fillAfter keeps it in the end
         		// position.
         		animation.setDuration(0);
         		cursor.startAnimation(animation);// 执行动画
            }
		}
		
		if(needResetPage){
			if(currIndex != 0)
			{
				// setCurrentItem fires onPageSelected, which animates the cursor back and sets
				// currIndex to 0.
				viewPager.setCurrentItem(0);// 切换到第一页

			}
			needResetPage = false;
		}
		// Runs last, so the button reflects the isEnterprise state read above.
		updateLoginButton();
	}

	
	//更新 登入登出按钮 
	public void updateLoginButton(){
	
		if(MyApp.myApp.isEnterprise){
			// A new listener replaces the previous one on each call, so the button always matches
			// the current state.
			titleBar.setRightTitle("登出");
			titleBar.right.setOnClickListener(new MoreAppLogoutClickListener(this));
		}
		else
		{
			// Not in an organisation: the title is rebuilt from MyApp.myApp.company, which may still
			// be set.
			updateTitle();
			titleBar.setRightTitle("登录");
			titleBar.right.setOnClickListener(new MoreAppLoginClickListener(this));
		}
	
		
	}
	

	/*第三部分：初始化 界面 UI 的方法*/
	
	public void initViews() {
		 
		//初始化 Resource 资源
		firstPage = getLayoutInflater().inflate(R.layout.umrecommend_grid_viewpage, null); 
		// Both pages are inflated without a parent. MoreAppPagerAdapter adds them to the pager
		// container when it needs them.
		secondPage= getLayoutInflater().inflate(R.layout.app_more_viewpage_item, null);

        
		// 将要分页显示的View装入数组中
		pages.add(firstPage);
		pages.add(secondPage);
		
		viewPager = (ViewPager)findViewById(R.id.viewpagerLayout); 
		cursor = (ImageView) findViewById(R.id.cursor);
		
		tabButton1 = (TextView) findViewById(R.id.main_btn1);
		tabButton2 = (TextView) findViewById(R.id.main_btn2);
		
		tabButton1.setText("移动办公");
		tabButton2.setText("系统管理");

		pagerAdapter = new MoreAppPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// Page swipes and tab clicks both end in MoreAppPageChangeListener, which keeps the
		// cursor, the tab colours and currIndex in step.
		viewPager.setOnPageChangeListener(new MoreAppPageChangeListener(this));
		
		viewPager.setCurrentItem(0);// 选择哪一页
		// currIndex is 0 on creation, so tab 1 starts highlighted. After that, the colours are set
		// only by the page change listener.
		if (currIndex == 0) {// 初始化当前页为第一页
			tabButton1.setTextColor(Color.parseColor("#005999"));
			tabButton2.setTextColor(Color.parseColor("#333333"));
			
		} 

		tabButton1.setOnClickListener(new MoreAppFirstTabClickListener(this));
		tabButton2.setOnClickListener(new MoreAppSecondTabClickListener(this));

		
		//第一页所有控件
		mainGrid = (GridView) firstPage.findViewById(R.id.app_gridlist);
		mainGrid.setNumColumns(4);
		
		// Both grids use the id app_gridlist, but each is looked up inside its own page, so they
		// are two separate views.
		panelGrid = (GridView) secondPage.findViewById(R.id.app_gridlist);
		panelGrid.setNumColumns(4);
		
		mainLayout = (LinearLayout) secondPage.findViewById(R.id.main);
		panelLayout = (LinearLayout) secondPage.findViewById(R.id.panel);
		
		// initGridAdapter and initPanelGrid both need panelGrid, and bindMainGrid and initMainGrid
		// both need mainGrid, so the lookups above must come first.
		initPanelGrid();
		
		initMainGrid();
		initGridAdapter();// 绑定adapter到数据
		bindMainGrid();// 绑定adapter到mainGrid
	}

	/*
	 * 初始化动画设置
	 */

	private void initCursor() {
		cursor = (ImageView) findViewById(R.id.cursor);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.viewpage_line);
		// The bitmap is decoded only to read its width.
		cursorWidth = bmp.getWidth();// 获取图片宽度(需要根据实际图片大小来调整)
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		
		Logger.v("bmpw:"+bmp.getWidth()+"screenW:"+screenW);
		
		// Centres the cursor within the half of the screen that belongs to a tab. For a 720 px
		// screen and a 120 px bitmap: (360 - 120) / 2 = 120.
		cursorOffset = ((screenW/2)- cursorWidth)/2; // 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(cursorOffset, 0);
		
		System.out.println("offset:" + cursorOffset );
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	
	private void initGridAdapter() {
		// "icon" and "text" fill R.id.icon and R.id.text. The "id" key is bound to no view;
		// MoreAppPanelItemClickListener reads it back.
		gridAdapter = new SimpleAdapter(context, buildPanelItems(),
				R.layout.item_grid_enterprise_or_personal_app, new String[] {"icon", "text" }, new int[] {R.id.icon, R.id.text });
		panelGrid.setAdapter(gridAdapter);
	}

	private void bindMainGrid() {
		// Null only if onCreate has not yet built the adapter.
		if (adapter != null) {
			mainGrid.setAdapter(adapter);
		}
	}

	private void initPanelGrid() {
		// ColorDrawable(0) is fully transparent, so pressed grid cells show no selector highlight.
		panelGrid.setSelector(new ColorDrawable(0));
		panelGrid.setOnItemClickListener(new MoreAppPanelItemClickListener(this));
		 
	}

	private void initMainGrid() {
		mainGrid.setSelector(new ColorDrawable(0));

		// 主界面点击事件
		mainGrid.setOnItemClickListener(new MoreAppMainItemClickListener(this));
		

	}
	
	public void openEnterprise(){
		// After the opener runs, the right-hand button is set again from MyApp.myApp.isEnterprise.
		new EnterpriseOpener(context).open();
		
		updateLoginButton();
	}

	private ArrayList<HashMap<String, Object>> buildPanelItems() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		// nameStrings and icons are parallel arrays of nine items. Each index becomes the item's
		// "id", and the panel click listener switches on it: 0 to 7 explicitly, 8 ("关于") through
		// its default.
		String[] nameStrings = new String[] { "我的名片","系统设置", "文件夹", "云通讯录", "流量统计", 
				"建议反馈","精品推荐", "推荐下载", "关于" };

		int[] icons = { R.drawable.item_grid_appmore_mypersonalinfor,R.drawable.item_grid_appmore_umset, R.drawable.item_grid_appmore_myfile,R.drawable.item_grid_appmore_addressbook_internet,
				R.drawable.item_grid_appmore_flowstatistic,R.drawable.item_grid_appmore_feedback,R.drawable.item_grid_appmore_recommend,
				R.drawable.item_grid_appmore_download_qrcode,R.drawable.item_grid_appmore_about };
		
		for (int i = 0, len = nameStrings.length; i < len; i++) {
			final HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("text", nameStrings[i]);
			if (icons[i] != 0) {
				item.put("icon", icons[i]);
			} else {
				item.put("icon", null);
			}
			// The "id" equals the grid position, because items are added in array order.
			item.put("id", i);// 增加pos == id
			items.add(item);
		}
		return items;
	}



	/*第四部分： 内部私有方法*/
	
	final void openEnterpriseControl(){
		
		// Needs MyApp.myApp.company to be non-null. The phone key goes inside quotes in the where
		// clause, and the org id is added as a number.
		String phone = DataManager.getInstance().mySelf().key();    
		List<StaffInfoBean> list = EnterpriseDB.getDB(context).findAllByWhere(StaffInfoBean.class, "phone=='"+phone+"' and enterpriseId=="+MyApp.myApp.company.getOrgId());
		Logger.log("bean size:"+list.size());
		if(list.size() >0)
		{
			//判断类型 
			// 0为管理员
			if(list.get(0).getType() == 0)
			{
				Logger.e("admin in to control");
				Intent intent = new Intent(context, ConfigEnterpriseActivity1.class);
				intent.putExtra("type", false);
				startActivity(intent);
			}else {
				Logger.e("user in to control");
				Intent intent = new Intent(context, CreateEnterPriseActivity1.class);
				intent.putExtra("type", false);
				startActivity(intent);
			}
		}else {
			// When no staff row matches, a toast is shown and this screen closes.
			UIToolKit.showToastShort(context, "数据异常");
			finish();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int menuId, MenuItem item) {
		switch(item.getItemId()) {
		// Item id 0 is the only item added in onCreateOptionsMenu.
		case 0:
			UIToolKit.showExitDialog(this);
			break;
		}
		return super.onMenuItemSelected(menuId, item);
	}
	
	 /**
     * 按键侦听器
     */
    @Override    
    public void onBackPressed() { 
    	Logger.d("onBackPressed", "MoreActivity onKeyPressed!");
    	// super is not called, so Back does not finish this activity; UIToolKit.showMainWindow
    	// runs instead.
    	UIToolKit.showMainWindow();
    }

	
	
	@Override
	public void onGetTaxInfor(int enterpriseType,  List<Object> imgList,UMTaxBean bean, int cLogo,
			int localItemType) {
		Logger.i("MoreApp_UmTax","MoreApp_AlumniRecord onGetTaxInfor result:"+enterpriseType+" allcount:"+cLogo+" leftlist.size:"+showList.size()+" app.isEnterprise:"+MyApp.myApp.isEnterprise+" app.EnterpriseType:"+MyApp.myApp.EnterpriseType);
		// Handles only callbacks whose enterpriseType argument is 0, and only while the app is in
		// an organisation. Everything else is ignored.
		if(enterpriseType == 0 && MyApp.myApp.isEnterprise)
		{
				if (MyApp.myApp.EnterpriseType == 0) // 没有类型(移动办公)
				return;
				
				if(bean == null)
				return;
				
				// The bean is stamped with the current type and orgId so that queryLocalTax finds
				// it on later loads.
				bean.setEnterpriseType(MyApp.myApp.EnterpriseType);
				bean.setOrgid(orgId);
				
				if (isEnterprise) {
					bean.setLocalItemType(-1);
				} else if (!isEnterprise) {
					bean.setLocalItemType(-2);
				}
				
				//2 通过标志位确定是否记录数据更新UI
				
				boolean flag = true;
				if(localList.size()!=0){
					for (int i = 0; i < localList.size(); i++) {
						UMTaxBean tempbean = localList.get(i);
						// Only server entries (localItemType 0 or below) are matched. Built-in
						// entries never sit in localList, but the check keeps any from matching.
						if(tempbean.getLocalItemType()<=0){
						// Matches on id together with orgid. For example, a bean with id 5, org 7
						// and show state 2 removes the stored id 5, org 7 entry; with show state 0
						// it replaces that entry.
						if (bean.getId() == tempbean.getId()&&bean.getOrgid()==tempbean.getOrgid()) {
							flag = false;
							if(bean.getLocalShowState() != 0)
							{//删除
								localList.remove(i);
							}else if(bean.getLocalShowState() ==0){//更新
								localList.set(i, bean);
							}
							
							Logger.i("protocol ","11111111111111111111111111");
							// Removing the pending message before posting a new one pushes the
							// rebuild to 500 ms after the last bean of a burst.
							handler.removeMessages(0);
							handler.sendEmptyMessageDelayed(0, 500);
							break;
						}
						}
					}
					// No matching entry was found, so the bean is appended when its
					// localShowState is 0.
					if (flag) {
						if(bean.getLocalShowState() == 0){
							localList.add(bean);
						}
						Logger.i("protocol ","adddddddddddddddddddddddd");
						handler.removeMessages(0);
						handler.sendEmptyMessageDelayed(0, 500);
					}
				}else
				{
					if(bean.getLocalShowState() == 0){
						localList.add(bean);
					}
					
					Logger.i("protocol ","000000000000000000000000");
					handler.removeMessages(0);
					handler.sendEmptyMessageDelayed(0, 500);
				}
			
				// Runs on every path, so the database and image files follow each bean even when
				// localList did not change.
				saveTax(bean);// 存储Data到数据库
		}
		
	}
	
	/**
	 * refreshtype -1 loads the stored visible rows into localList; any other value leaves
	 * localList empty. EnterpriseType above 0 gives the single notepad item, 0 gives the full
	 * default set, and a negative value keeps the previous defaultList.
	 */
	private void loadTaxLists(int refreshtype,int EnterpriseType) {
		
		// 临时存放数据的list
		showList.clear();
		localList.clear();
		// refresh and onCreate pass -2, so they show built-in entries only.
		if(refreshtype ==-1 )
		{
			List<UMTaxBean> tempList = queryLocalTax(refreshtype,EnterpriseType,orgId);
			if (tempList != null && tempList.size() > 0) {
				localList.addAll(tempList);
			}
			showList.addAll(localList);
		}
		
		if (EnterpriseType  > 0)
			defaultList = buildNotepadItems(10000);
		else if (EnterpriseType == 0) {
			defaultList = buildDefaultItems(10000);
		}

		showList.addAll(defaultList);
	}
	
	
	/**
	 * 查询本地对应数据
	 */
	private List<UMTaxBean> queryLocalTax(int itemtype,int EnterpriseType,int orgId)
	{
		Logger.i("tax", "getlocalShowData localitemtype:"+itemtype+" enterprisetype:"+EnterpriseType+" orgid:"+orgId);
		List<UMTaxBean> tempList ;


		// Rows with localItemType -2 were saved under whatever type was current. This query only
		// finds them when their enterpriseType is 0.
		if(itemtype==-2)// 默认项不区分组织类型
			EnterpriseType=0;
		// Only visible rows (localShowState 0) for this item type, organisation type and org are
		// read, ordered by "id". All values in the clause are ints.
		tempList = db.findAllByWhere(UMTaxBean.class, "localShowState==0 And localItemType=="+itemtype+"  And enterpriseType=="+EnterpriseType+"  And orgid=="+orgId,"id");
		if(tempList !=null&&tempList.size()>0)
		{
			Logger.i("tax", "tempList.size():"+tempList.size());
			for (int i = 0; i < tempList.size(); i++) {
				UMTaxBean b = tempList.get(i);
				Logger.i("tax", "id:"+b.getId()+" title:"+b.getSCaption()+"img[]:"+b.getImgbyte()+" image:"+b.getImage());
			}
		}
	return tempList;
	}
	
	/**
	 * 保存到数据库
	 */
	private void saveTax(UMTaxBean tax){
		
		String filename = null;
		Logger.i("tax", "tax.getId():"+tax.getId());
		// Looks up the stored row by server id across all organisations, and uses only the first
		// match.
		List<UMTaxBean> tempList = db.findAllByWhere(UMTaxBean.class, "id=="+tax.getId());
		UMTaxBean taxbean = null ;
		if(tempList != null)
		{
			Logger.i("tax", "SaveTax templist.size():"+tempList.size());
			if(tempList.size()>0)
			{
				taxbean = tempList.get(0);
			}
		}
		
		
		// Show state 2 marks a delete, and no image is written for it. Every other state needs
		// non-null image bytes, because their length is read.
		if(tax.getLocalShowState()!=2){//插入或更新时需要bitmap存储本地 删除时本地bitmap为null
			
			// decodeByteArray returns null for bytes it cannot decode. saveBitmap then returns
			// null, and the branch below keeps the old image path.
			Bitmap imgbitmap = BitmapFactory.decodeByteArray(tax.getImgbyte(), 0, tax.getImgbyte().length);
		    filename = saveBitmap(imgbitmap,tax.getSCaption()+".jpg");
		}
		
		Logger.i("tax", "filename:"+filename);
		if(filename !=null)
			tax.setImage(filename);
		
		//数据库存在原数据
		if(taxbean !=null)
		{
			//删除本地数据
			if(tax.getLocalShowState() == 2)
			{
				Logger.i("tax", "taxdb delete tax.getid():"+tax.getId());
				// The row is deleted by its local key getId0, not by the server id.
				db.deleteById(UMTaxBean.class, taxbean.getId0());
				
				//删除本地bitmap文件
				if(taxbean.getImage()!=null){
				File file = new File(taxbean.getImage());
				if(file.isFile()&&file.exists())
					file.delete();
				}
				
			}else//更新
			{
				// A new image replaces the old file, so the old file is deleted. Without a new
				// image the old path is copied onto the bean, so the update does not clear it.
				if(filename !=null && taxbean.getImage()!=null)//删除原文件
				{
					Logger.i("tax", "filename:"+filename+"taxbean.getImage():"+taxbean.getImage());
					
					//删除本地bitmap文件
					File file = new File(taxbean.getImage());
					if(file.isFile()&&file.exists())
						file.delete();
				}else if(filename == null)
				{//new bean不存在bitmap 保留原数据
					String ima = taxbean.getImage();
					Logger.i("tax", "update set  image:"+ima);
					tax.setImage(ima);
				}
				// Copying the local key makes update overwrite the existing row instead of adding
				// one.
				tax.setId0(taxbean.getId0());
				Logger.i("tax", "taxdb update tax.getid():"+tax.getId()+" tax.getImage():"+tax.getImage());
				
				
				db.update(tax);
			}
			
		}else{//数据库不存在原数据
			Logger.i("tax", "taxdb save tax.getid():"+tax.getId());
			// Any bean with no stored row is inserted, whatever its show state.
			db.save(tax);
		}
		
	}
	

	private String saveBitmap(Bitmap bitmap,String name){
		 File imageFile = null;   
		   if(bitmap == null)
		    	return null;
		   
		   // Prefixing the current time in milliseconds gives beans with the same caption
		   // different files, for example "<millis>Tax.jpg".
		   imageFile = FileUtils.getPicFile(""+System.currentTimeMillis()+name);
		   
		try{
			   Logger.v("storeInSD imagefile "+(imageFile==null)+"  name:"+name);
			   if(imageFile == null)
				   return null;
			   
			   FileOutputStream fos = new FileOutputStream(imageFile);   //output  stream  
			   try {
			   // Quality 100 is the highest JPEG setting. The stream is closed in finally even if
			   // compress or flush throws.
			   bitmap.compress(Bitmap.CompressFormat.JPEG,100 , fos);   
			   fos.flush();   
			   } finally {
			   fos.close(); 
			   }
			   
		}catch(FileNotFoundException e){
			e.printStackTrace();  
			// Every failure returns null, so saveTax keeps the previous image path.
			return null;
		}catch(IOException e){
			e.printStackTrace();  
			return null;
		}
		
		Logger.v("imageFile.getName()=="+imageFile.getAbsolutePath());
		return imageFile.getAbsolutePath();
	}

	/*
	 * 内置项目，id 从 start_id 起编号
	 */

	// 云记事本
	private List<UMTaxBean> buildNotepadItems(int start_id) {
		// One entry with id start_id + 1 (10001 for the 10000 passed in) and localItemType 1,
		// which opens the cloud notepad when clicked.
		List<UMTaxBean> taxBeanItems = new ArrayList<UMTaxBean>();
		UMTaxBean temp = null;

		temp = new UMTaxBean();
		temp.setId(start_id + 1);
		temp.setSCaption("云记事本");
		temp.setLocalItemType(1);
		temp.setSUrl(ActivityTag.internet_notepad.toString());
		taxBeanItems.add(temp);
		
		return taxBeanItems;
	}
	
	/**
	 * Ids are start_id plus the entry's localItemType (10001 to 10004 and 10007 to 10012 for
	 * 10000). The grid follows list order, so "创建组织" (12) comes before "维护组织" (11).
	 */
	private List<UMTaxBean> buildDefaultItems(int start_id) {
		List<UMTaxBean> taxBeanItems = new ArrayList<UMTaxBean>();
		UMTaxBean temp = null;
		
		temp = new UMTaxBean();
		temp.setId(start_id+1);// id 从 1 开始
		temp.setSCaption("项目计划");
		// A positive localItemType sends a click to the ActivityTag switch instead of the web
		// view.
		temp.setLocalItemType(1);
		temp.setSUrl(ActivityTag.project_plan.toString());
		taxBeanItems.add(temp);
		
		temp = new UMTaxBean();
		temp.setId(start_id+2);
		temp.setSCaption("待办事宜");
		temp.setLocalItemType(2);
		temp.setSUrl(ActivityTag.lxtodo.toString());
		taxBeanItems.add(temp);
		
		temp = new UMTaxBean();
		temp.setId(start_id+3);
		temp.setSCaption("工作日志");
		temp.setLocalItemType(3);
		temp.setSUrl(ActivityTag.lxlog.toString());
		taxBeanItems.add(temp);
		
		temp = new UMTaxBean();
		temp.setId(start_id+4);
		temp.setSCaption("云记事本");
		temp.setLocalItemType(4);
		temp.setSUrl(ActivityTag.internet_notepad.toString());
		taxBeanItems.add(temp);
		
		temp = new UMTaxBean();
		temp.setId(start_id+7);
		temp.setSCaption("组织通知");
		temp.setLocalItemType(7);
		temp.setSUrl(ActivityTag.enterprise_notice.toString());
		taxBeanItems.add(temp);
		
		temp = new UMTaxBean();
		temp.setId(start_id+8);
		temp.setSCaption("创建群组");
		temp.setLocalItemType(8);
		temp.setSUrl(ActivityTag.create_discuss.toString());
		taxBeanItems.add(temp);
		
		temp = new UMTaxBean();
		temp.setId(start_id+12);
		temp.setSCaption("创建组织");
		temp.setSUrl(ActivityTag.create_enterprise.toString());
		temp.setLocalItemType(12);
		taxBeanItems.add(temp);
		
		temp = new UMTaxBean();
		temp.setId(start_id+11);
		temp.setSCaption("维护组织");
		temp.setSUrl(ActivityTag.repair_enterprise.toString());
		temp.setLocalItemType(11);
		taxBeanItems.add(temp);
		
		temp = new UMTaxBean();
		temp.setId(start_id+9);
		temp.setSCaption("添加部门");
		temp.setSUrl(ActivityTag.add_department.toString());
		temp.setLocalItemType(9);
		taxBeanItems.add(temp);
		
		temp = new UMTaxBean();
		temp.setId(start_id+10);
		temp.setSCaption("添加成员");
		temp.setSUrl(ActivityTag.add_staffinfor.toString());
		temp.setLocalItemType(10);
		taxBeanItems.add(temp);
		
		return taxBeanItems;
	}

	// 待办事宜
	public void openTodo() {
		Intent intent = new Intent(context, LXActivityTodoMain.class);
		startActivity(intent);
	}
	
	// 项目计划
	public void openProjectPlan() {
		Intent intent = new Intent(context, LXActivityProjectPlan.class);
		startActivity(intent);
	}

	// 工作日志
	public void openWorkLog() {

		Intent intent = new Intent(context, LXActivityLog.class);
		context.startActivity(intent);
	}
	
	/**
	 * 跳转到云记事本界面
	 */
	final void openNotePad() {
		Intent intent = new Intent();
		intent.setClass(context, LXActivityNotePad.class);
		context.startActivity(intent);
	}
	
	/**
	 * 跳转文件管理
	 */
	final void openFileExplorer() {

		Intent intent = new Intent();
		intent.setClass(context, FileExplorerNext.class);
		// The file explorer is opened with "filetag" set to 0 and "isonlycheck" set to true.
		intent.putExtra("filetag", 0);
		intent.putExtra("isonlycheck", true);
		
		startActivity(intent);
	}
	
	/**
	 * 跳转名片
	 */
	final void openOthersCard() {
		
		Intent toOtherCordIntent = new Intent(context,Personal_Card.class);
		toOtherCordIntent.putExtra(Personal_Card.TARGET,"OthersActivity");
		toOtherCordIntent.putExtra("LXMultiCardPathName","更多");
		
		// goCard receives the prepared intent with the user's name, key and UMId. This method does
		// not call startActivity itself.
		MultiCardUtils.goCard(context, toOtherCordIntent, MyApp.myApp.myName, DataManager.getInstance().mySelf().key(), DataManager.getInstance().mySelf().UMId());
		
	}

	/**
	 * 跳转系统设置
	 */
	final void openSystemSetting() {
		Intent intent = new Intent();
		intent.setClass(context, UMSystemSetting_New.class);
		startActivity(intent);
	}

	/**
	 * 跳转云通讯录
	 */
	final void openAddressBook() {
		Intent intent = new Intent();
		intent.setClass(context, AddressBook_Internet.class);
		startActivity(intent);
	}

	/**
	 * 跳转建议反馈
	 */
	final void openFeedback() {
		Intent intent = new Intent();
		intent.setClass(context, FeedBackActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 跳转客户端推荐
	 */
	final void openRecommend() {
		Intent intent = new Intent();
		intent.setClass(context, UmRecommend.class);
		startActivity(intent);
	}

	/**
	 * 跳转流量统计
	 */
	final void openFlowStat() {

		Intent intent = new Intent();
		intent.setClass(context, FlowStatActivity2.class);
		startActivity(intent);
	}

	/**
	 * 下载二维码
	 */
	final void openQrDownload() {
		Intent intent = new Intent();
		intent.setClass(context, UMQRCodeDownload.class);
		startActivity(intent);
	}
	
	/**
	 * 跳转关于
	 */
	final void openAbout() {
		Intent intent = new Intent();
		intent.setClass(context, AboutActivity.class);
		startActivity(intent);
	}
	
	final void openEnterpriseNotice() {

		Intent inent = new Intent();
		inent.setClass(context, EnterpriseNotice.class);
		startActivity(inent);
	}
	
	/**
	 * 输入组织信息
	 */
	
	final void openCircleName(){
		Intent intent = new Intent(context,Circle_Name.class);
		// Opens the name screen with "mode" set to false and "isnew" set to true.
		intent.putExtra("mode", false);
		intent.putExtra("isnew", true);
		startActivity(intent);
	}
	
	/**
	 * 群组信息输入界面
	 */
	final void openInput(){
		Intent intent  = new Intent(context, InputActivity.class);
		// The input screen gets "type" set to true; openEnterpriseControl passes false to its own
		// targets.
		intent.putExtra("type", true);
		startActivity(intent);
		
	}
	
	/**
	 * 跳转成员编辑界面
	 */
	final void openEditStaff(){
		Intent intent = new Intent(context, EditStaffActivity.class);
		// The staff editor is opened with "mode" set to true.
		intent.putExtra("mode", true);
		startActivity(intent);
		
	}
	
	final void openConfigEnterprise(){
		Intent intent = new Intent(context, ConfigEnterpriseActivity1.class);
		// Unlike openEnterpriseControl, this passes "type" set to true.
		intent.putExtra("type", true);
		context.startActivity(intent);
	}
	
	//设置组织名称
	private void setDiyTitle(){
		
		// MyApp.myApp.company must be non-null here.
		String shortname = MyApp.myApp.company.getShortname();
		
		Logger.v("setDiytitle tp null :"+(titleBar==null));
		Logger.v("setDiytitle tp title null :"+(titleBar.title==null));
		Logger.v("setDiytitle tp main null :"+(titleBar.main==null));
		
		// The plain title and any "doubleLine" layout from an earlier call are removed first, so
		// repeated calls replace the two-line title instead of stacking copies.
		titleBar.main.removeView(titleBar.title);
		LinearLayout l  = (LinearLayout)titleBar.main.findViewWithTag("doubleLine");
		if(l!=null)//为空首次加载
			titleBar.main.removeView(l);
		
		LinearLayout ll = new LinearLayout(this);
		// The tag is how resetTitle and later calls of this method find the layout.
		ll.setTag("doubleLine");
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView texttop = new TextView(this);
		TextView textbottom = new TextView(this);
		texttop.setText("更多");
		texttop.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		texttop.setTextSize(20);
		texttop.setTextColor(Color.WHITE);
		texttop.setGravity(Gravity.CENTER_HORIZONTAL);
		textbottom.setText(shortname);
		textbottom.setTextSize(12);
		textbottom.setTextColor(Color.WHITE);
		
		ll.addView(texttop);
		ll.addView(textbottom);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The two-line block is centred in titleBar.main, where the plain title was.
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		
		titleBar.main.addView(ll,rlp);
		
	}

	/** The pages of the view pager. */
	static class MoreAppPagerAdapter extends PagerAdapter {
		private final MoreApp_AlumniRecord_Ver1 act;

		MoreAppPagerAdapter(MoreApp_AlumniRecord_Ver1 act) {
			this.act = act;
		}

		@Override
		public int getCount() {
			// Always 2, because initViews adds exactly two pages.
			return act.pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity works because instantiateItem returns the page view itself as its key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = act.pages.get(position);
			// The same View objects are reused. destroyItem detaches a page before it is added
			// again.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** Moves the underline to the chosen page, colours its tab and keeps the page index. */
	static class MoreAppPageChangeListener implements ViewPager.OnPageChangeListener {
		private final MoreApp_AlumniRecord_Ver1 act;

		MoreAppPageChangeListener(MoreApp_AlumniRecord_Ver1 act) {
			this.act = act;
		}

		@Override
		public void onPageSelected(int index) {
			// One step is the distance from one tab's cursor position to the next: about half the
			// screen, 360 for a 720 px screen with a 120 px bitmap.
			int one = act.cursorOffset * 2 + act.cursorWidth;
			// The animation runs from the old page's position to the new one, for example from 0
			// to 360 when going from page 0 to page 1.
			Animation animation = new TranslateAnimation(one * act.currIndex, one * index, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			act.cursor.startAnimation(animation);
			// Updated after the animation starts, so the next change begins from this page's
			// position.
			act.currIndex = index;
			act.tabButton1.setTextColor(Color.parseColor(index == 0 ? "#005999" : "#333333"));
			act.tabButton2.setTextColor(Color.parseColor(index == 1 ? "#005999" : "#333333"));
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/** Shows page 0. */
	static class MoreAppFirstTabClickListener implements View.OnClickListener {
		private final MoreApp_AlumniRecord_Ver1 act;

		MoreAppFirstTabClickListener(MoreApp_AlumniRecord_Ver1 act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.viewPager.setCurrentItem(0);
		}
	}

	/** Shows page 1. */
	static class MoreAppSecondTabClickListener implements View.OnClickListener {
		private final MoreApp_AlumniRecord_Ver1 act;

		MoreAppSecondTabClickListener(MoreApp_AlumniRecord_Ver1 act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.viewPager.setCurrentItem(1);
		}
	}

	/** "注销": after a confirmation, logs out of the organisation and starts again at activation. */
	static class MoreAppLogoutClickListener implements View.OnClickListener {
		private final MoreApp_AlumniRecord_Ver1 act;

		MoreAppLogoutClickListener(MoreApp_AlumniRecord_Ver1 act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(act).setTitle("提示").setMessage("确定退出组织吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the stored last organisation, logs out, opens the activation
							// screen in a new task and finishes both this screen and MainActivity
							// if it is live.
							MyApp.myApp.setLong(MyApp.LastOrg, 0);
							MyApp.myApp.logout.logout();
							Intent intent = new Intent(act, ActivateMainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							act.startActivity(intent);
							if (MainActivity.act != null) {
								MainActivity.act.finish();
							}
							act.finish();
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/** "登录": the organisation login. */
	static class MoreAppLoginClickListener implements View.OnClickListener {
		private final MoreApp_AlumniRecord_Ver1 act;

		MoreAppLoginClickListener(MoreApp_AlumniRecord_Ver1 act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, LoginEnterprise.class));
		}
	}

	/** Message 0: shows the stored entries, then the built-in ones. */
	static class MoreAppHandler extends Handler {
		private final MoreApp_AlumniRecord_Ver1 act;

		MoreAppHandler(MoreApp_AlumniRecord_Ver1 act) {
			this.act = act;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				// Rebuilds in place with stored entries first, so the adapter's list reference
				// stays valid.
				act.showList.clear();
				act.showList.addAll(act.localList);
				act.showList.addAll(act.defaultList);
				act.adapter.notifyDataSetChanged();
			}
		}
	}

	/** The system items, by the "id" buildPanelItems gives each. */
	static class MoreAppPanelItemClickListener implements AdapterView.OnItemClickListener {
		private final MoreApp_AlumniRecord_Ver1 act;

		MoreAppPanelItemClickListener(MoreApp_AlumniRecord_Ver1 act) {
			this.act = act;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads back the "id" that buildPanelItems stored, which equals the position.
			// Auto-unboxing the Integer throws if the key is missing.
			switch ((Integer) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get("id")) {
			case 0: act.openOthersCard(); break;
			case 1: act.openSystemSetting(); break;
			case 2: act.openFileExplorer(); break;
			case 3: act.openAddressBook(); break;
			case 4: act.openFlowStat(); break;
			case 5: act.openFeedback(); break;
			case 6: act.openRecommend(); break;
			case 7: act.openQrDownload(); break;
			default: act.openAbout(); break;
			}
		}
	}

	/**
	 * The apps: a built-in entry opens the screen its ActivityTag (kept in the URL) names, a
	 * server entry its page in the browser.
	 */
	static class MoreAppMainItemClickListener implements AdapterView.OnItemClickListener {
		private final MoreApp_AlumniRecord_Ver1 act;

		MoreAppMainItemClickListener(MoreApp_AlumniRecord_Ver1 act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is used as an index into showList, the list TaxGridAdapter was built
			// on.
			UMTaxBean tax = act.showList.get(position);
			// Server entries (localItemType 0 or below) open in UMWebBowser with the whole bean
			// passed as the "bean" extra.
			if (tax.getLocalItemType() <= 0) {
				Intent intent = new Intent(act, UMWebBowser.class);
				intent.putExtra("bean", tax);
				act.startActivity(intent);
				return;
			}
			// Only built-in entries reach this point; their SUrl holds an ActivityTag name.
			switch (ActivityTag.fromString(tax.getSUrl())) {
			case project_plan: act.openProjectPlan(); break;
			case lxtodo: act.openTodo(); break;
			case lxlog: act.openWorkLog(); break;
			case internet_notepad: act.openNotePad(); break;
			case enterprise_notice: act.openEnterpriseNotice(); break;
			case create_discuss: act.openCircleName(); break;
			case create_enterprise: act.openEnterprise(); break;
			case repair_enterprise: act.openEnterpriseControl(); break;
			case add_department: act.openInput(); break;
			case add_staffinfor: act.openEditStaff(); break;
			}
		}
	}
}
