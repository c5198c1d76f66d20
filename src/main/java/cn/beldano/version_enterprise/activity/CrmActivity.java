/*
 * Main customer screen. On every resume it reloads all CRM members from the database and then
 * posts message 2 to the UI handler. It also keeps a keyword search index over name, phone,
 * company and address, built once in onCreate. Pull-to-refresh sends list, position and query
 * requests through three protocols and schedules message 4 after 15 seconds. A letter side bar
 * looks up list positions in the static letterIndex and scrolls through a handler. Handler and
 * listener objects are built with this and share the activity's package-visible fields.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.CrmMemberDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.OnTouchingLetterChangedListener;
import cn.beldano.um3.toolKits.SearchItem;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupItem;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.LetterIndex;
import cn.beldano.version_enterprise.adapter.PartAdapter;
import cn.beldano.version_enterprise.db.bean.CrmMember;
import cn.beldano.version_enterprise.view.pulltorefresh.OnHeaderRefreshListener;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CrmActivity extends BaseActivity implements View.OnClickListener , OnTouchingLetterChangedListener,OnHeaderRefreshListener{

	/**
	 * Non-null from onCreate or onResume until onPause or onDestroy.
	 */
	public static CrmActivity instance=null;
	private TitleBar titleBar;
	 MyApp app;
	private ViewPager viewPager;
	private View pageView;
	private RelativeLayout passCardLayout;
	private RelativeLayout searchLayout;
	private RelativeLayout nearbyLayout;
	/**
	 * Filled from MyApp's locationClient only when the nearby row is tapped.
	 */
	public com.baidu.location.e locationHelper;
	private RelativeLayout recommendLayout;
	private LayoutInflater inflater;
	private EditText searchEdit;
	PopupMenu sortMenu;
	FrameLayout nameSortLayout;
	FrameLayout partSortLayout;
	ListView partList;
	ListView crmList;
	ImageView noCrmImage;
	PartAdapter partAdapter;
	ArrayList<CrmMember> members;
	ArrayList<CrmMember> filteredMembers;
	private ImageView magnifierIcon;
	private PagerAdapter2 pagerAdapter;
	List<View> pageViews=new ArrayList<View>();
	private TextView searchText;
	 TextView letterHint;
	/**
	 * One Runnable instance is reused so removeCallbacks can cancel a pending hide before a new
	 * one is posted.
	 */
	private HideLetterTask hideLetterTask=new HideLetterTask(this);
	private MySideBar sideBar;
	private String activityTag=null;
	boolean isPending;
	public PullToRefreshView refreshView=null;//刷新声明
	/**
	 * Set when a pull refresh starts and cleared in finishRefresh, so the result is reported to
	 * refreshView once per refresh.
	 */
	private boolean isHeaderRefreshing=false;//是否在刷新的标志
	/**
	 * The whole reference is replaced in buildContactIndex; volatile makes the new reference
	 * visible to other threads.
	 */
	volatile ContactSearch contactSearch=null;
	/**
	 * Static and shared. While it or its positions map is null, every letter lookup returns 0.
	 */
	public static LetterIndex letterIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_enterprise);//设置展示的页面
		app = MyApp.instance;
		instance = this;
		activityTag = getClass().getSimpleName();
		// Allocated here, while members is only filled in onResume.
		filteredMembers = new ArrayList<CrmMember>();//初始化客户个人列表

		initViews();//UI界面
		// setupRefresh and bindListeners use views found in initViews, so they must come after it.
		setupRefresh();
		bindListeners();//设置监听器
		buildContactIndex(); 
	}
	/**
	 * Queries all members under dbLock and creates a fresh ContactSearch. It adds one SearchItem
	 * per member, whose index is that member's position in this query's list. Concatenating with
	 * "" turns a null field into the text null. Any exception is only printed. If it is thrown
	 * before the assignment, contactSearch keeps its previous value; if thrown after, the index
	 * holds only the items added so far.
	 */
	final void buildContactIndex() {
		ArrayList<CrmMember> list = new ArrayList<CrmMember>();
		try {
			synchronized (app.dbLock) {
				CrmMemberDao dao = new CrmMemberDao(context);
				dao.open();
				list = dao.queryAll();
				dao.close();
			}
			contactSearch = new ContactSearch(7);
			int len = list.size();
			for (int i = 0; i < len; i++) {
				CrmMember ui = list.get(i);
				SearchItem item = new SearchItem(Objects.requireNonNull(contactSearch));
				item.index = i;
				item.keywords.add("" + ui.getUmname());
				item.keywords.add("" + ui.getPhone());
				item.keywords.add("" + ui.getCompany());
				item.keywords.add("" + ui.getAddress());
				item.data = ui;
				contactSearch.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void bindListeners() {
		partList.setOnItemClickListener(new PartItemClickListener(this));//部门条目监听器
		crmList.setOnItemClickListener(new CrmItemClickListener(this));//客户条目监听器
		partList.setOnItemLongClickListener(new PartItemLongClickListener(this));//部门条目长按监听器
		crmList.setOnItemLongClickListener(new CrmItemLongClickListener(this));//客户条目长按监听器
		searchEdit.addTextChangedListener(new SearchTextWatcher2(this));
		sortMenu.setOnItemClickListener(new SortMenuListener(this));
		
		titleBar.rightButton.setOnClickListener(this);
		searchLayout.setOnClickListener(this);
		passCardLayout.setOnClickListener(this);
		nearbyLayout.setOnClickListener(this);
		recommendLayout.setOnClickListener(this);
		titleBar.titleText.setOnClickListener(this);
	}
	private void sendCrmMemberRequest(String parent) {
		CrmMember member = new CrmMember();
		member.setUserid(parent);
		app.protocols.crmMemberProtocol.sendMemberRequest(this.userId, orgId, 2, member);
	}
	/**
	 * Shows or hides the magnifier icon and the search hint together.
	 */
	private void setEmptyViewsVisible(boolean show) {
		if (show) {
			magnifierIcon.setVisibility(View.VISIBLE);
			searchText.setVisibility(View.VISIBLE);
		} else {
			magnifierIcon.setVisibility(View.GONE);
			searchText.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the search box on each resume also notifies the attached text watcher.
		searchEdit.setText("");
		instance = this;
		// Moves focus onto the title text and away from the search box.
		titleBar.titleText.setFocusableInTouchMode(true);
		titleBar.titleText.setFocusable(true);
		titleBar.titleText.requestFocus();
		loadCrmMembers();
	}
	@Override
	protected void onPause() {
		super.onPause();
		instance=null;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance=null;
	}
	
	/**
	 * Replaces members with a fresh full query under dbLock. The list views are not touched here;
	 * message 2 hands the update to the UI handler.
	 */
	private void loadCrmMembers() {//每打开一次就查询一次
		synchronized (app.dbLock) {
			CrmMemberDao dao=new CrmMemberDao(context);
			dao.open();
			members=null;
			members = dao.queryAll();
			dao.close();
		}
		uiHandler.sendEmptyMessage(2);
	}
	private void initViews() {
		titleBar = new TitleBar(instance);
		Drawable drawable = getResources().getDrawable(R.drawable.crm_sort);  
        //这一步必须要做，否则不会显示。  
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  
        titleBar.titleText.setCompoundDrawables(null, null, drawable, null);
		magnifierIcon = (ImageView) findViewById(R.id.iv_magnifier);//放大镜
		searchEdit = (EditText) findViewById(R.id.et_search);//客户界面上面的搜索框
		searchText = (TextView) findViewById(R.id.tv_search);
		passCardLayout = (RelativeLayout) findViewById(R.id.rl_passcard);
		searchLayout = (RelativeLayout) findViewById(R.id.rl_searchcrm);//查找客户按钮
		nearbyLayout = (RelativeLayout) findViewById(R.id.rl_nearby);//查看附近的customer
		recommendLayout = (RelativeLayout) findViewById(R.id.rl_recommend);//推荐客户
		titleBar.setTitle("我的客户");
		titleBar.setRightButtonImage(R.drawable.msg_right_title_onclick);//标题栏最右边的按钮
		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);//显示框架布局
		// The inflater is created once and reused.
		if (inflater == null) {
			inflater = LayoutInflater.from(instance);
		}
		pageView = inflater.inflate(R.layout.viewpager_crm_activity, null);//这是显示客户列表的界面
		pageViews.add(pageView);//添加到页面集合中
		pagerAdapter = new PagerAdapter2(this);
		viewPager.setAdapter(pagerAdapter);
		letterHint = (TextView) findViewById(R.id.tvLetter);//侧边栏选中字母使用
		letterHint.setVisibility(View.GONE);
		sideBar = (MySideBar) findViewById(R.id.mySideBarView);//侧边栏
		sideBar.setOnTouchingLetterChangedListener(this);//设置监听器
		sideBar.highlightOnTouch = false;
		
		crmList = (ListView) pageView.findViewById(R.id.lv_crm);//客户列表
		// The refresh view and the empty image sit inside the pager page, so they are found
		// through pageView.
		refreshView = (PullToRefreshView) pageView.findViewById(R.id.pull_refresh_content);
		noCrmImage = (ImageView) pageView.findViewById(R.id.iv_no_crm);//没有客户图片
		sortMenu = new PopupMenu(context, buildSortMenuItems());
		nameSortLayout = (FrameLayout) findViewById(R.id.fl_namesort);
		partSortLayout = (FrameLayout) findViewById(R.id.fl_partsort);
		partList = (ListView) findViewById(R.id.lv_part);
	}

	private List<PopupItem> buildSortMenuItems() {//获取客户单元的popup
		List<PopupItem> popupItems = new ArrayList<PopupItem>(6);
		PopupItem sortNameItem = new PopupItem(
				R.drawable.pop_sortname, "姓名排序");
		PopupItem sortPartItem = new PopupItem(
				R.drawable.pop_sortpart, "单位排序");
		popupItems.add(sortNameItem);
		popupItems.add(sortPartItem);
		return popupItems;
	}
	private void setupRefresh() {//设置刷新监听器
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setEnablePullLoadMoreDataStatus(false);
	}

	/**
	 * Does nothing unless a header refresh is in progress. The flag is cleared first, so a second
	 * call does nothing until the next refresh starts.
	 */
	private void finishRefresh(boolean success) {
		if (isHeaderRefreshing && refreshView != null) {
			isHeaderRefreshing = false;
			if (success) {
				refreshView.refreshSucceeded();
			} else {
				refreshView.refreshFailed();
			}
		}
	}
	@Override
	public void onLetterChanged(String letter) {//当字母改变的时候
		letterHint.setText(letter);
		letterHint.setVisibility(View.VISIBLE);
		applyTextStyle(letterHint, false);
		// Canceling and reposting keeps the letter hint visible until 500 ms after the last letter
		// change.
		letterHandler.removeCallbacks(hideLetterTask);
		letterHandler.postDelayed(hideLetterTask, 500);//0.5秒后就修改文字的显示了
		if ("#".equals(letter)) {
			crmList.setSelectionFromTop(0, 0);
		} else {
			// The found position is lowered by one before being sent as the message what. For
			// example, a letter mapped to 5 sends 4. A letter missing from the map returns -1 and
			// scrolls nothing. A null index returns 0, which sends -1.
			int position = getLetterPosition(letter);
			if (position>=0) {
				--position;
				scrollHandler.obtainMessage(position).sendToTarget();
			}
		}
	}
	/**
	 * Returns -1 only when an index exists and lacks the letter; returns 0 when there is no index
	 * or no positions map.
	 */
	public int getLetterPosition(String letter) {
		int pos = -1;
		if(letterIndex==null){
			pos = 0;
		}else if(letterIndex.positions==null){
			pos = 0;
		}else if(letterIndex.positions.get(letter) != null){
			pos = letterIndex.positions.get(letter);
		}
		return pos;
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {//下拉刷新的
		// Set before the requests go out so finishRefresh can report the outcome.
		isHeaderRefreshing = true;
		app.protocols.crmListProtocol.requestList(this.userId, orgId, "","", "");
		MyApp.instance.protocols.crmPositionProtocol.requestByPosition(this.userId, orgId, 0d);
		MyApp.instance.protocols.crmQueryProtocol.requestByQuery(this.userId, orgId, "", 0d);
		// Message 4 reaches the UI handler after 15000 ms whether or not replies have arrived.
		uiHandler.sendEmptyMessageDelayed(4, 15000);
	}
	/**
	 * The handlers and load task are field initializers, so they exist before onCreate runs.
	 */
	private Handler letterHandler=new LetterHandler(this);
	private Handler scrollHandler = new ScrollHandler(this);
	Thread loadThread = new ContactLoadTask(this);
	public Handler uiHandler=new MainHandler(this);
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_passcard:
			startActivity(new Intent(context, PassCardActivity.class));
			break;
		case R.id.rl_searchcrm:
			startActivity(new Intent(context, CrmSearchActivity.class));
			break;
		case R.id.rl_nearby:
			// The app's locating flag is set and the nearby screen opens whatever
			// locationHelper.b() returns.
			locationHelper = MyApp.instance.locationClient;
			MyApp.instance.setLocating(true);
			if (!locationHelper.b()) {
			    app.log( "对话界面发送地图,跳转到地图");
			 	locationHelper.c();
			} 
			startActivity(new Intent(context, CrmNearbyActivity.class));
			break;
		case R.id.rl_recommend:
			startActivity(new Intent(context, CrmRecommendActivity.class));
			break;
		case R.id.titlebar_right_button:
			startActivity(new Intent(context, AddCrmMain.class));
			break;
		case R.id.titlebar_title:
			// The sort menu is anchored to the title text, shifted 50 pixels left.
			sortMenu.show(titleBar.titleText, -50, 0);
			break;
		}
	}
}
