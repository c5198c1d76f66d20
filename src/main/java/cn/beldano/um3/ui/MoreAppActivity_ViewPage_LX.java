/*
 * Shows a two-page screen of app tiles: a ViewPager holds an organisation-apps grid and a
 * system-items grid, with two tab labels and a sliding underline image above them. onCreate places
 * the underline (initCursor) before initViews inflates both pages, wires the pager, tabs and
 * grids, and fills each grid from hard-coded parallel arrays turned into SimpleAdapter maps. Each
 * map stores its array index as "id", and the item click listeners dispatch on that id, so the
 * builders' arrays and the listeners' switch and array must stay in the same order. Organisation
 * tiles carry a lock icon unless MyApp.myApp.isEnterprise is true. Later resumes rebuild both
 * grids and reset the title bar's right button from that flag.
 */
package cn.beldano.um3.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.circle.Circle_Name;
import cn.beldano.um3.ui.enterprise.EditStaffActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice;
import cn.beldano.um3.ui.enterprise.EnterpriseOpener;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.notepad.LXActivityLog;
import cn.beldano.umlx.ui.notepad.LXActivityNotePad;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlan;
import cn.beldano.umlx.ui.todo.LXActivityTodoMain;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The nested static listener and adapter classes reach back into this activity through its
 * package-visible fields, so renaming or making those fields private breaks them.
 */
public class MoreAppActivity_ViewPage_LX extends BaseActivity {
	/**
	 * 组织应用列表（第一页）
	 */
	GridView topGridView;
	SimpleAdapter topAdapter;
	/**
	 * 系统管理列表（第二页）
	 */
	GridView bottomGridView;
	SimpleAdapter bottomAdapter;
	LinearLayout mainPanel,panelLayout;
	/**
	 * Set in onCreate and cleared in onDestroy, so it holds the live screen while one exists and
	 * null otherwise.
	 */
	public static MoreAppActivity_ViewPage_LX instance;
	
	private final boolean enabled;
	private List<Recommend> recommends;
	private List<Recommend> otherRecommends;
	private Handler handler;
	
	/**
	 * The lists and the handler are created here, before any view exists; everything view-related
	 * waits for onCreate.
	 */
	public MoreAppActivity_ViewPage_LX(){
		enabled=true;
		recommends=new ArrayList<Recommend>();
		otherRecommends=new ArrayList<Recommend>();
		handler=new MoreAppHandler(this);
	}
	ViewPager viewPager;  //对应的viewPager
	private TitlePanel titleBar;
	private AppPagerAdapter pagerAdapter;
	private View recommendView;//组织应用页面
	private View itemView;//系统管理页面
	
	//两个代表选项的文字  用于变色
	TextView tabButton1, tabButton2;
	ImageView cursor;// 滑动标识
	/**
	 * Position in this list is the page index: 0 is recommendView (organisation apps) and 1 is
	 * itemView (system items). AppPagerAdapter serves pages straight from it, so it must be filled
	 * before the adapter is set.
	 */
	List<View>pageViews=new ArrayList<View>();// 每一页PageView的View集合
	boolean isFirstLoad;
	/**
	 * Left margin that centres the underline inside one tab's half of the screen, computed once in
	 * initCursor.
	 */
	int cursorOffset=0;
	/**
	 * currIndex mirrors the pager's selected page; PageChangeListener updates it and onResume
	 * reads it to re-place the underline. bmpWidth is the underline image's width in pixels.
	 */
	int currIndex=0,bmpWidth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_more_viewpage);
		instance=this;
		titleBar = new TitlePanel(this);
		titleBar.setTtile("应用");
		titleBar.doLeft(false);
		titleBar.doRight(true);
		// initCursor must run before initViews because it assigns cursor and computes cursorOffset
		// and bmpWidth, which the page listener and onResume rely on.
		initCursor();
		initViews();
		// Set only after initViews has filled both grids, so the first onResume can skip a second
		// build.
		isFirstLoad=true;
		Logger.info("MoreAppActivity_ViewPage_LX onCreate isfirstload:"+isFirstLoad);
	}
	public void updateLoginButton(){
		boolean isEnt=MyApp.myApp.isEnterprise;
		// The right button's text and listener follow MyApp.myApp.isEnterprise. This runs on every
		// resume and after opening the create-organization flow.
		if(isEnt){
			titleBar.setRightTitle("注销");
			// A new listener replaces the previous one on each call, so the button always matches
			// the flag read at the last call.
			titleBar.right.setOnClickListener(new LogoutClickListener(this));
		}else{
			titleBar.setRightTitle("登录");
			titleBar.right.setOnClickListener(new LoginClickListener(this));
		}
	}
	
	@Override
	protected void onDestroy() {
		Logger.info("MoreAppActivity_ViewPage_LX onDestroy isfirstload"+isFirstLoad);
		instance=null;
		super.onDestroy() ;
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(isFirstLoad){
			isFirstLoad=false;
		}
		Logger.info("MoreAppActivity_ViewPage_LX onPause isfirstload:"+isFirstLoad);
		// Drops this screen's entry under the key "MoreAppActivity_ViewPage" from that map on
		// every pause.
		MyApp.myApp.getRecommendApp.ehMap.remove("MoreAppActivity_ViewPage");
	}
	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("MoreAppActivity_ViewPage_LX onResume isfirstload:"+isFirstLoad+" currIndex:"+currIndex);
		// isFirstLoad is set in onCreate and cleared by the first onPause. The resume right after
		// onCreate therefore skips this rebuild, because initViews has just built both grids.
		// Later resumes rebuild them so the lock icons follow the current MyApp.myApp.isEnterprise.
		if(!isFirstLoad){
			//刷新两页的条目
			initBottomGrid();
			initTopGrid();
			setBottomGridListener();
			setTopGridListener();
			isFirstLoad=false;
			// A zero-duration animation jumps the underline to the second tab's spot, the same end
			// point PageChangeListener gives page 1 (2*cursorOffset + bmpWidth). With a 720-pixel
			// screen and a 120-pixel image that is 2*120 + 120 = 360, half the screen.
			if(currIndex==1){
				  Animation animation = new TranslateAnimation(cursorOffset, cursorOffset*2+bmpWidth, 0, 0);
		    		animation.setFillAfter(true);// True:图片停在动画结束位置
		    		animation.setDuration(0);
			        cursor.startAnimation(animation);
			}
		}
		updateLoginButton();
	}
	public void initViews(){
		recommendView=getLayoutInflater().inflate(R.layout.umrecommend_grid_viewpage, null);
		itemView=getLayoutInflater().inflate(R.layout.app_more_viewpage_item, null);
		// Added in this order so page 0 is the organisation apps and page 1 the system items;
		// getCount reads this list's size.
		pageViews.add(recommendView);
		pageViews.add(itemView);
		
		viewPager=(ViewPager) findViewById(R.id.viewpagerLayout);
   		cursor = (ImageView) findViewById(R.id.cursor);
   		tabButton1 = (TextView) findViewById(R.id.main_btn1);
   		tabButton2 = (TextView) findViewById(R.id.main_btn2);
   		tabButton1.setText("组织应用");
   		tabButton2.setText("系统管理");
    	pagerAdapter=new AppPagerAdapter(this);
    	viewPager.setAdapter(pagerAdapter);
    	viewPager.setOnPageChangeListener(new PageChangeListener(this));
    	viewPager.setCurrentItem(0);//初始时设置第一页
    	// currIndex is still 0 on creation, so the first tab starts blue and the second grey.
    	if(currIndex==0){//设置初始文字颜色
    		tabButton1.setTextColor(Color.parseColor("#005999"));//选中时蓝色
    		tabButton2.setTextColor(Color.parseColor("#333333"));
    	}
    	tabButton1.setOnClickListener(new AppTabClickListener(this));
    	tabButton2.setOnClickListener(new OrgTabClickListener(this));
    	//组织应用
    	topGridView=(GridView) recommendView.findViewById(R.id.app_gridlist);
    	topGridView.setNumColumns(4);
    	setTopGridListener();//item的点击监听
    	//系统管理
    	bottomGridView=(GridView) itemView.findViewById(R.id.app_gridlist);
    	bottomGridView.setNumColumns(4);
    	mainPanel=(LinearLayout)itemView.findViewById(R.id.main);
    	panelLayout=(LinearLayout)itemView.findViewById(R.id.panel);
    	setBottomGridListener();
    	// The grids are filled last; the adapters need the GridViews found above.
    	initBottomGrid();
    	initTopGrid();
	}
	
	/**
	 * 滑动条的初始化
	 */
	private void initCursor() {
        cursor = (ImageView)findViewById(R.id.cursor);
        // The underline image is decoded only to read its width; the bitmap is not kept.
        bmpWidth = BitmapFactory.decodeResource(getResources(), R.drawable.viewpage_line).getWidth();//取得图片的宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        System.out.println("bmpw:"+bmpWidth+"screenW:"+screenW);
        // imageView设置平移，使下划线平移到初始位置   设置偏移量
        cursorOffset=(screenW / 2 - bmpWidth) / 2;
        Matrix matrix = new Matrix();
        // The start position is set through the image matrix; the later TranslateAnimations move
        // the view relative to that.
        matrix.postTranslate(cursorOffset, 0);
        System.out.println("offset:"+cursorOffset);
        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }
	/**
	 * 初始化 系统管理部分的条目
	 */
	private void initBottomGrid(){
		// Only "icon" and "text" are bound to views; the "id" entry stays in each map for
		// BottomItemClickListener. Each call makes a new adapter, which is how onResume refreshes
		// the grid.
		bottomAdapter = new SimpleAdapter(context, buildAppItems(),
				R.layout.item_grid_enterprise_or_personal_app,
				new String[] { "icon", "text" },
				new int[] { R.id.icon, R.id.text });
		bottomGridView.setAdapter(bottomAdapter);
	}
	/**
	 * 初始化 组织应用部分的条目
	 */
	public void initTopGrid(){
		// The third key binds the lock drawable. An id of 0 goes to ImageView.setImageResource and
		// leaves the lock slot empty.
		topAdapter = new SimpleAdapter(context, buildOrgItems(),
				R.layout.item_grid_enterprise_or_personal_app,
				new String[] { "icon", "text", "item_grid_suo" },
				new int[] { R.id.icon, R.id.text, R.id.suo_icon });
		topGridView.setAdapter(topAdapter);
	}
	
	private void setBottomGridListener() {
		// A transparent selector removes the default press highlight on the tiles.
		bottomGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		bottomGridView.setOnItemClickListener(new BottomItemClickListener(this));
	}
	
	private void setTopGridListener() {
		topGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		topGridView.setOnItemClickListener(new TopItemClickListener(this));
	}
	public void openTodo(){
		startActivity(new Intent(context, LXActivityTodoMain.class));
	}
	public void openProjectPlan(){
		startActivity(new Intent(context, LXActivityProjectPlan.class));
	}
	public void openCreateOrg(){//创建组织
		// The title bar's right button is then reset from the current isEnterprise flag.
		new EnterpriseOpener(context).open();
		updateLoginButton();
	}
	/**
	 * 构造系统管理条目
	 * @return
	 */
	private ArrayList<HashMap<String, Object>> buildAppItems() {
		//通用条目，没有公有、私有的限制
	 ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// Eight labels, each paired by index with the icon below. The index becomes "id" and
		// selects the entry in BottomItemClickListener's screens array, where index 4 ("创建组织")
		// maps to openCreateOrg instead of a screen.
		String str[]= {  "我的名片", "系统设置","流量统计","建议反馈",
				"创建组织","精品推荐", "推荐下载", "关于"};
		int icon[]={R.drawable.item_grid_appmore_mypersonalinfor,
				R.drawable.item_grid_appmore_umset,
				R.drawable.item_grid_appmore_flowstatistic,
				R.drawable.item_grid_appmore_feedback,
				R.drawable.item_grid_appmore_create_org,
				R.drawable.item_grid_appmore_recommend,
				R.drawable.item_grid_appmore_download_qrcode,
				R.drawable.item_grid_appmore_about};
		for(int i=0,l=str.length;i<l;i++){
			HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("text", str[i]);
			if(icon[i]!=0)
				map.put("icon", icon[i]);
			else map.put("icon", null);
			map.put("id", i);
			items.add(map);
		}
		return items;
	}
	/**
	 * 构造组织条目
	 */
	private ArrayList<HashMap<String, Object>> buildOrgItems() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// Eleven labels, each paired by index with icon and suoIcon. The index becomes "id" for
		// TopItemClickListener's switch, where 10 ("维护组织") falls to the default branch.
		String str[]= {  "项目计划", "待办事宜","工作日志","云记事本","文件夹","云通讯录",
				"组织通知","创建群组","添加部门","添加成员","维护组织" };
		int icon[]={R.drawable.item_grid_project_plan,
				R.drawable.item_grid_todo,
				R.drawable.item_grid_work_log,
				R.drawable.item_grid_note_book,
				R.drawable.item_grid_appmore_myfile,
				R.drawable.item_grid_appmore_addressbook_internet,
				R.drawable.item_grid_org_notice,
				R.drawable.item_grid_create_discuss,
				R.drawable.item_grid_add_department,
				R.drawable.item_grid_add_member,
				R.drawable.item_grid_repair_org
				};
		//未加入组织时显示的锁图标，0为不加锁
		int suoIcon[]={R.drawable.item_grid_suo,
				R.drawable.item_grid_suo,
				R.drawable.item_grid_suo,
				0,
				0,
				0,
				R.drawable.item_grid_suo,
				R.drawable.item_grid_suo,
				R.drawable.item_grid_suo,
				R.drawable.item_grid_suo,
				R.drawable.item_grid_suo
				};
		for(int i=0,l=str.length;i<l;i++){
			HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("text", str[i]);
			if(icon[i]!=0)
				map.put("icon", icon[i]);
			else map.put("icon", null);
			// Inside an organisation every lock is 0. Outside one, only indices 3, 4 and 5 (cloud
			// notebook, folder and cloud contacts) are unlocked.
			if(MyApp.myApp.isEnterprise){
				map.put("item_grid_suo", 0);
			}else{
				map.put("item_grid_suo", suoIcon[i]);
			}
			map.put("id", i);
			items.add(map);
		}
		return items;
	}
	
	/**
	 * 维护组织
	 */
	final void openEnterpriseConfig() {
		// The current user's key is matched against the staff table's phone column together with
		// the current company's org id.
		String adminMobile = DataManager.getInstance().mySelf().key();
		//判断登陆人是否为管理员 
		List<StaffInfoBean> beans = EnterpriseDB.getDB(context).findAllByWhere(StaffInfoBean.class, "phone=='" + adminMobile + "' and enterpriseId==" + MyApp.myApp.company.getOrgId());
		Logger.log("bean size:" + beans.size());
		if (beans.size() > 0) {
			// Only the first matching row is read. Type 0 opens ConfigEnterpriseActivity1 and any
			// other type opens CreateEnterPriseActivity1, both with "type" set to false.
			if (beans.get(0).getType() == 0) {
				Logger.warn("admin in to control");
				Intent intent = new Intent(context, ConfigEnterpriseActivity1.class);
				intent.putExtra("type", false);
				startActivity(intent);
			} else {
				Logger.warn("user in to control");
				Intent intent = new Intent(context, CreateEnterPriseActivity1.class);
				intent.putExtra("type", false);
				startActivity(intent);
			}
		} else {
			// With no matching row the screen shows a toast and closes itself instead of opening
			// anything.
			UIToolKit.showToastShort(context, "数据异常");
			finish();
			return;
		}
	}
	
	/**
	 * 创建Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item with id 0, the id onMenuItemSelected checks.
		menu.add(0, 0, 0, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// 退出系统
		case 0:
			 // After the exit dialog is shown, control still falls through to the superclass call
			 // below.
			 UIToolKit.showExitDialog(this);
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onBackPressed() {
		Logger.debug("onBackPressed", "MoreActivity onKeyPressed!");
		UIToolKit.showMainWindow();
	}
	

	/** Nothing posts to it yet: it only stands where the screen keeps its handler. */
	static class MoreAppHandler extends Handler {
		MoreAppHandler(MoreAppActivity_ViewPage_LX act) {
		}
	}

	/** "注销": after a confirmation, logs out of the organisation and starts again at activation. */
	static class LogoutClickListener implements View.OnClickListener {
		private final MoreAppActivity_ViewPage_LX act;

		LogoutClickListener(MoreAppActivity_ViewPage_LX act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(act).setTitle("提示").setMessage("确定退出组织吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// LastOrg is reset to 0 before the logout call runs.
							MyApp.myApp.setLong(MyApp.LastOrg, 0);
							MyApp.myApp.logout.logout();
							Intent intent = new Intent(act, ActivateMainActivity.class);
							// The activation screen is started in a new task, and then
							// MainActivity (when its static reference is set) and this screen are
							// finished.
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
	static class LoginClickListener implements View.OnClickListener {
		private final MoreAppActivity_ViewPage_LX act;

		LoginClickListener(MoreAppActivity_ViewPage_LX act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, LoginEnterprise.class));
		}
	}

	/** The two pages: the organisation's apps and the system items. */
	static class AppPagerAdapter extends PagerAdapter {
		private final MoreAppActivity_ViewPage_LX act;

		AppPagerAdapter(MoreAppActivity_ViewPage_LX act) {
			this.act = act;
		}

		@Override
		public int getCount() {
			return act.pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = act.pageViews.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** Moves the underline to the chosen page, colours its tab and keeps currIndex. */
	static class PageChangeListener implements ViewPager.OnPageChangeListener {
		private final MoreAppActivity_ViewPage_LX act;

		PageChangeListener(MoreAppActivity_ViewPage_LX act) {
			this.act = act;
		}

		@Override
		public void onPageSelected(int index) {
			// One tab's width in pixels, from the underline position on tab 0 to tab 1. With 720
			// pixels and a 120-pixel image, 2*120 + 120 = 360.
			int one = act.cursorOffset * 2 + act.bmpWidth;
			// Moves from the old page's spot to the new one's, for example from 0 to 360 when
			// going from page 0 to page 1. currIndex must be updated only after this line reads
			// it.
			Animation animation = new TranslateAnimation(one * act.currIndex, one * index, 0, 0);
			// Fill-after keeps the underline drawn at the end position, since the view itself
			// never moves.
			animation.setFillAfter(true);
			animation.setDuration(300);
			act.cursor.startAnimation(animation);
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

	/**
	 * The first tab label switches the pager to page 0, the organisation apps.
	 */
	static class AppTabClickListener implements View.OnClickListener {
		private final MoreAppActivity_ViewPage_LX act;

		AppTabClickListener(MoreAppActivity_ViewPage_LX act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.viewPager.setCurrentItem(0);
		}
	}

	/**
	 * The second tab label switches the pager to page 1, the system items.
	 */
	static class OrgTabClickListener implements View.OnClickListener {
		private final MoreAppActivity_ViewPage_LX act;

		OrgTabClickListener(MoreAppActivity_ViewPage_LX act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.viewPager.setCurrentItem(1);
		}
	}

	/** The system items, by the "id" buildAppItems gives each. */
	static class BottomItemClickListener implements AdapterView.OnItemClickListener {
		private final MoreAppActivity_ViewPage_LX act;

		BottomItemClickListener(MoreAppActivity_ViewPage_LX act) {
			this.act = act;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is chosen by the stored "id" rather than by click position, and it indexes
			// screens, whose eight entries follow buildAppItems' order.
			int item = (Integer) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get("id");
			Class<?>[] screens = { Personal_Card.class, UMSystemSetting_New.class, FlowStatActivity2.class,
					FeedBackActivity.class, null, UmRecommend.class, UMQRCodeDownload.class, AboutActivity.class };
			if (screens[item] == null) {
				act.openCreateOrg();
				return;
			}
			Intent intent = new Intent(act, screens[item]);
			// Only the business-card entry gets the extra, with Personal_Card.TARGET set to
			// "OthersActivity".
			if (item == 0) {
				intent.putExtra(Personal_Card.TARGET, "OthersActivity");
			}
			act.startActivity(intent);
		}
	}

	/**
	 * The organisation's apps, by the "id" buildOrgItems gives each. Outside an organisation the
	 * locked ones (all but notebook, files and cloud contacts) only say so.
	 */
	static class TopItemClickListener implements AdapterView.OnItemClickListener {
		private final MoreAppActivity_ViewPage_LX act;

		TopItemClickListener(MoreAppActivity_ViewPage_LX act) {
			this.act = act;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
			// A non-zero Integer lock stops the click with a toast, so locked tiles open nothing
			// outside an organisation.
			Object lock = map.get("item_grid_suo");
			if (lock instanceof Integer && (Integer) lock != 0) {
				UIToolKit.showToastShort(act, "请先加入组织");
				return;
			}
			Intent intent = null;
			// Ids 0 and 1 open through the activity's own helpers and return. The default covers
			// id 10 and any id past 9, running the role check in openEnterpriseConfig.
			switch ((Integer) map.get("id")) {
			case 0:
				act.openProjectPlan();
				return;
			case 1:
				act.openTodo();
				return;
			case 2:
				intent = new Intent(act, LXActivityLog.class);
				break;
			case 3:
				intent = new Intent(act, LXActivityNotePad.class);
				break;
			case 4:
				intent = new Intent(act, FileExplorerNext.class);
				intent.putExtra("filetag", 0);
				intent.putExtra("isonlycheck", true);
				break;
			case 5:
				intent = new Intent(act, AddressBook_Internet.class);
				break;
			case 6:
				intent = new Intent(act, EnterpriseNotice.class);
				break;
			case 7:
				intent = new Intent(act, Circle_Name.class);
				intent.putExtra("mode", false);
				intent.putExtra("isnew", true);
				break;
			case 8:
				intent = new Intent(act, InputActivity.class);
				intent.putExtra("type", true);
				break;
			case 9:
				intent = new Intent(act, EditStaffActivity.class);
				intent.putExtra("mode", true);
				break;
			default:
				act.openEnterpriseConfig();
				return;
			}
			// Only the cases that break out of the switch reach here, and each of them has set
			// intent.
			act.startActivity(intent);
		}
	}
}
