/*
 * Shows an enterprise's apps on two swipeable pages. The left page is a draggable grid of the
 * added apps (isAdd = 1, ordered by orderid). The right page is a searchable pull-to-refresh list
 * of every captioned app, ordered by showorder. Both pages read UMTaxBean rows for the current
 * orgId from the local FinalDb. onResume rebuilds both pages from the database, then asks
 * EPageLoader and the sync service for fresh data; their callbacks (onPageLoaded, onSyncDone)
 * rewrite rows and post message codes to the handler for UI work. Grid views and gridBeanMap share
 * one key, itype_funtype_caption, which is how a tapped or reordered view is mapped back to its
 * bean.
 */
package cn.beldano.version_enterprise.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.tpl.TplLauncher;
import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.NetworkUtil;
import cn.beldano.um3.toolKits.PageSwitchCallback;
import cn.beldano.um3.toolKits.SearchItem;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.circle.ECircleList;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.CreateEnterPriseActivity1;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.KeyMenuHelper;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.sync.listener.OnSyncListener;
import cn.beldano.umlx.ui.notepad.LXActivityLog;
import cn.beldano.umlx.ui.notepad.LXActivityNotePad;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlan;
import cn.beldano.umlx.ui.project.plan.PlanHelper;
import cn.beldano.umlx.ui.todo.LXActivityTodoMain;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.AppListAdapter;
import cn.beldano.version_enterprise.adapter.OnAddAppListener;
import cn.beldano.version_enterprise.calendar.CaldroidActivity;
import cn.beldano.version_enterprise.db.bean.EPageBean;
import cn.beldano.version_enterprise.page.EPageLoader;
import cn.beldano.version_enterprise.page.OnPageLoadListener;
import cn.beldano.version_enterprise.toolkit.TaskExecutor;
import cn.beldano.version_enterprise.toolkit.imager.ImageDownloader;
import cn.beldano.version_enterprise.view.AppItemView;
import cn.beldano.version_enterprise.view.CustomViewPager;
import cn.beldano.version_enterprise.view.DraggableGridView;
import cn.beldano.version_enterprise.view.OnEditModeListener;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshFooterListener;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshView;

import com.afinal.FinalDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Registered under registryKey with EPageLoader.loadListeners and the sync service's listeners
 * between onCreate and onDestroy, so page-load and sync callbacks reach this instance.
 */
@SuppressLint("WrongCall")
public final class MoreApp_EnterpriseVersion extends BaseActivity implements PageSwitchCallback,
		OnSyncListener, OnAddAppListener, OnPageLoadListener, OnEditModeListener, PullToRefreshFooterListener {
	/**
	 * Set by toggleSearch and hideSearch; onResume reads it to decide whether to show the
	 * right-page tip.
	 */
	public static boolean searchVisible = false;

	/**
	 * onResume 调用次数
	 */
	private static int resumeCount = 0;

	/**
	 * 进入常用编辑模式的标记
	 */
	public static boolean editing = false;

	/**
	 * Set to true in onActivityResult when a new short name comes back.
	 */
	public static boolean shortNameChanged;

	/**
	 * Set back to true on every onResume.
	 */
	public static boolean gridReady = true;

	/**
	 * Assigned in onCreate before initViews, which builds the inflater and TitleBar from it, and
	 * cleared in onDestroy.
	 */
	public static MoreApp_EnterpriseVersion instance = null;
	/**
	 * 当前界面的 Context
	 */
	static Context appContext = null;

	/**
	 * Stays 1.0 (icons unscaled) until rebuildGrid copies gridView.itemScale; addAddButton,
	 * addBean and setIconByType all scale with it.
	 */
	private float iconScale = 1.0F;
	private LayoutInflater inflater;

	/**
	 * 顶部条
	 */
	private TitleBar headerView;

	/**
	 * 左右两页
	 */
	List<View> pages = new ArrayList<View>(2);
	private lz pagerAdapter;
	/**
	 * Paging is switched off while the grid is in edit mode, through setScrollEnabled.
	 */
	CustomViewPager viewPager;
	private View leftPage;
	private View rightPage;

	private ImageView leftPointView;
	private ImageView rightPointView;
	private KeyMenuHelper popupMenu;

	/**
	 * 可拖动Grid，编辑时可以拖动。
	 */
	volatile DraggableGridView gridView;
	/**
	 * Assigned from MyApp.application.locationClient when a funtype 12 app is tapped.
	 */
	public com.baidu.location.e locationHelper;

	/**
	 * 使用List显示时用
	 */
	ListView listView;
	AppListAdapter adapter;

	/**
	 * 常用应用
	 */
	volatile List<UMTaxBean> gridBeans = null;
	/**
	 * Keyed like the grid item ids, for example itype 3, funtype 2, caption "待办" gives "3_2_待办".
	 * Two beans with the same key collapse to the later one. It is nulled in onDestroy, and
	 * addBean recreates it if needed.
	 */
	HashMap<String, UMTaxBean> gridBeanMap = null;

	/**
	 * 没有常用时的提示。
	 */
	private TextView leftTipView = null;

	/**
	 * 紧凑List用
	 */
	volatile List<UMTaxBean> listBeans = null;

	/**
	 * 网络相关
	 */

	private final int defaultCode = -2;
	/**
	 * showProgress checks this so the progress dialog is never shown while the activity is paused.
	 */
	boolean resumed = true;

	/**
	 * 0 means the left grid page and 1 the right list page, as updatePointIndicator,
	 * onActivityResult and hideSearch treat it.
	 */
	int currentPage = 0;

	private Dialog progressDialog = null;
	/**
	 * Posted 30000 ms after showProgress, and 10000 ms after a pull-to-refresh starts.
	 */
	private final int timeoutMsg = -11;
	private final int timeoutDelay = 30000;

	/**
	 * Set by requestOnlineLoad when a network load starts; while it is true, onResume shows no
	 * tips.
	 */
	boolean loading = false;
	private final int msgShowTips = 1009;
	private final int msgRefreshEnd = 1018;
	private final int msgStartRefresh = -6;
	private final int msgReload = -8;

	int syncState = 0;
	private final int stateOne = 1;
	private final int stateFour = 4;
	private final int stateTwo = 2;
	private final int stateZero = 0;


	/**
	 * 持久化
	 */
	private final int msgUpdateAll = 1012;
	/**
	 * Created lazily by loadCachedBitmap and keyed by file path; a path is stored only once its
	 * bitmap loaded.
	 */
	private HashMap<String, Bitmap> bitmapCache = null;
	/**
	 * Filled in onCreate for types 1–7, 9, 10 and 12. Type 100 is not cached, so setIconByType
	 * loads that drawable on each use.
	 */
	private HashMap<Integer, Drawable> defaultIconCache = new HashMap<Integer, Drawable>(8);

	/**
	 * registerSelf and unregisterSelf must use the same key, so it is computed once per instance.
	 */
	private String registryKey = buildKey();

	/**
	 * Every database query and update here filters on it. It comes from myApp.enterprise in
	 * initHeader and is re-read on the first resume; while it is 0, onResume starts no sync.
	 */
	int orgId = 0;
	int userId = 0;
	String enterpriseShortName = "应用";

	/**
	 * Set by showProgress. While it is true, onPause clears the grid instead of queueing a reload,
	 * onRefreshRequested ignores requests, and onResume rebuilds the list.
	 */
	boolean progressShowing = false;
	/**
	 * Guards pull-to-refresh against a second concurrent request; cleared in onPageLoaded and
	 * onPause.
	 */
	public boolean refreshing = false;

	/**
	 * Replaced as a whole by buildSearchIndex on an executor thread; volatile so other threads see
	 * the new instance.
	 */
	volatile ContactSearch contactSearch = null;

	/**
	 * Guards the grid reload sequence in reloadAll; lockList below guards setupList.
	 */
	private Object lockTaxes = new Object();
	private Object lockList = new Object();

	/**
	 * Icon type for non-built-in apps that have no local bitmap; it matches the last case in
	 * setIconByType.
	 */
	private final int defaultIconType = 100;

	/**
	 * Callbacks from the loader, sync service and worker tasks post their message codes here.
	 */
	public Handler handler = new MoreAppHandler(this);

	public boolean syncPending = false;

	private final ImageDownloader imageDownloader = new ImageDownloader();

	private LinearLayout searchLayout = null;
	EditText searchEdit = null;
	private ImageView searchButton = null;
	/**
	 * When true, closing search through toggleSearch reloads the list from the database instead of
	 * only redrawing it; hideSearch resets it.
	 */
	boolean searchPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enterprise_app_more_viewpage);
		// Must come before initViews, which reads instance for the inflater and the title bar.
		instance = this;
		appContext = this;
		initViews();

		// Views are built by now, so callbacks arriving after registration find the grid and list
		// in place.
		registerSelf();

		loadDefaultIcons(appContext);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this activity as the topmost one for the rest of the app.
		MyApp.topActivity = this;

		resumed = true;
		gridReady = true;
		boolean needRefresh = false;

		// First resume since the class was reset: read the org and user ids, build the grid (with
		// its add button) and the list, then load online only if the tax table is empty.
		if (resumeCount == 0) {// 第一次初始化
			orgId = getCurrentOrgId();
			userId = AppContext.getInstance().getAccount().getUmid();

			resetGrid();
			reloadAll(true);
			setupList();
			loadIfEmpty();

			needRefresh = false;
		} else {
			// Later resumes always rebuild the grid. The list is rebuilt only if a load was in
			// progress or the list is null or empty, and an open search box is closed.
			reloadAll(true);
			if (gridView != null)
				gridView.refresh();

			if (progressShowing || listBeans == null || listBeans.size() == 0) {
				needRefresh = true;
			} else {
				needRefresh = false;
			}
			if (needRefresh)
				setupList();

			hideSearch(true);
		}

		// Any grid edit session ends when the screen comes back.
		editing = false;

		updatePointIndicator(currentPage);

		// Sync starts only when both ids are known; needRefresh is passed to EPageLoader.load.
		if (orgId != 0 && userId != 0) {
			syncEnterprise(needRefresh);
			requestSync(true);
		}

		// Incremented after the first-resume check, so at the tip check below a value of 1 means
		// the first resume.
		resumeCount++;

		initDefaultBackground();

		if (!loading) {
			if (currentPage == 0) {
				if (resumeCount == 1) {
					// On the first resume the left tip is delayed by 300 ms through the handler;
					// later resumes show it directly.
					handler.sendEmptyMessageDelayed(msgShowTips, 300);
				} else {
					showTipIfNeeded(0, R.drawable.mainpage_tips_left);
				}
			} else if (currentPage == 1) {
				if (searchVisible) {
					showTipIfNeeded(1, R.drawable.mainpage_tips_right);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;

		// If the progress dialog was shown, only the grid is cleared. Otherwise a reload is queued
		// (300 ms later while editing) along with msgUpdateAll.
		if (progressShowing) {
			resetGrid();
		} else {
			handler.sendEmptyMessageDelayed(msgReload, editing ? 300 : 0);
			handler.sendEmptyMessage(msgUpdateAll);
			// A refresh that is running, or a header in state 4, is closed: both flags are cleared
			// and the header is told the refresh is complete.
			if (refreshing || pullRefreshView.headerState == 4) {
				refreshing = false;
				syncPending = false;
				pullRefreshView.onHeaderRefreshComplete();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops this instance from the loader and sync listener maps, using the same registryKey
		// it registered with.
		unregisterSelf();

		resumed = false;
		instance = null;
		// The static counter goes back to 0 so the next instance's first onResume runs the full
		// setup.
		resumeCount = 0;
		editing = false;

		gridBeans = null;
		gridBeanMap = null;
	}

	private void initViews() {
		initHeader();

		if (inflater == null)
			inflater = LayoutInflater.from(instance);

		viewPager = (CustomViewPager) findViewById(R.id.enterprise_viewpager);

		// Pages are inflated with no parent; the pager adapter attaches them.
		leftPage = inflater.inflate(R.layout.enterprise_app_more_viewpage_left,
				null);
		rightPage = inflater
				.inflate(R.layout.enterprise_app_more_viewpage_right, null);

		// Order matters: index 0 is the grid page and index 1 the list page, which setupRefresh
		// reads.
		pages.add(leftPage);
		pages.add(rightPage);

		pagerAdapter = new lz(this);
		viewPager.setAdapter(pagerAdapter);
		
		viewPager.setOnPageChangeListener(new ly(this));
		
		viewPager.setCurrentItem(0);

		leftPointView = (ImageView) findViewById(R.id.enterprise_point_left);
		rightPointView = (ImageView) findViewById(R.id.enterprise_point_right);

		popupMenu = new KeyMenuHelper(appContext);
		popupMenu.init();

		// The static maps are emptied first so only this activity stays registered, under a fixed
		// name and under appContext's hash code.
		if (ToastUtils.pageCallbacks.size() > 0)
			ToastUtils.pageCallbacks.clear();
		ToastUtils.pageCallbacks.put("MoreApp_EnterpriseVersion", this);

		if (AppListAdapter.addListeners.size() > 0)
			AppListAdapter.addListeners.clear();
		AppListAdapter.addListeners.put(appContext.hashCode(), this);

		// Must run after the pages are added, because it looks up the refresh view in
		// pages.get(1).
		setupRefresh();

		bindSearchViews(rightPage);
	}

	/**
	 * 常用应用
	 */
	private void initHeader() {
		headerView = new TitleBar(instance);

		// With no enterprise the default name "应用" and orgId 0 remain.
		if (myApp.enterprise != null) {
			enterpriseShortName = myApp.enterprise.getShortname();
			orgId = myApp.enterprise.getOrgId();
		}
		// The subtitle "name orgId" is built but hidden, since gone is true.
		setHeaderTitle("常用应用", enterpriseShortName + " " + orgId, true);

		headerView.showBack(false);
		headerView.showRightText(false);
		headerView.setRightIcon(R.drawable.app_search);
		//搜索
		headerView.rightButton.setOnClickListener(new TitleSearchClickListener(this));
	}

	private void registerSelf() {
		// Both registries use the same key so unregisterSelf can remove exactly these entries.
		EPageLoader.loadListeners.put(registryKey, this);
		myApp.syncService.syncListeners.put(registryKey, this);
	}

	private void unregisterSelf() {
		EPageLoader.loadListeners.remove(registryKey);
		myApp.syncService.syncListeners.remove(registryKey);
	}

	/**
	 * 初始化grid和list，可以重复调用
	 */
	private synchronized void reloadAll(boolean showEnd) {
		synchronized (lockTaxes) {
			setupGrid();
			loadAddedBeans();
			rebuildGrid(showEnd);
		}
	}

	private void setupList() {
		synchronized (lockList) {
			// The beans are reloaded first so the new adapter wraps the fresh listBeans; the touch
			// and scroll listeners and the adapter are replaced on each call.
			loadTaxBeans();

			if (listView == null) {
				listView = (ListView) rightPage
						.findViewById(R.id.enterprise_viewpager_list);
			}

			listView.setOnTouchListener(new ListTouchListener(this));
			
			listView.setOnScrollListener(new ListScrollListener(this));
			
			adapter = new AppListAdapter(appContext, listBeans);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onPageLoaded(boolean hasMoreData, int pageIndexfrom0,
			List<EPageBean> pageData) {
		// Only page index 0 is acted on; other pages return without changes.
		final int refreshCode = pageIndexfrom0;

		if (refreshCode == 0) {
			// All current added flags and orders for this org are cleared first, so the new page
			// data fully replaces the old selection.
			FinalDb f = MyApp.db;
			List<UMTaxBean> beans = f.findAllByWhere(UMTaxBean.class,
					"isAdd = 1 and orgid=" + orgId);
			if (beans.size() > 0) {
				f.beginTransaction();
				for (UMTaxBean bean : beans) {
					bean.setIsAdd(0);
					bean.setOrderid(0);
					f.update(bean, "id = " + bean.getId() + " and orgid=" + orgId);
				}
				f.endTransaction();
			}

			// Page entries are applied only when no more data follows. A function id that already
			// has a row is updated; otherwise a new row is saved with that id, orgId and isAdd 1.
			// For example, id 12 with order 3 becomes isAdd 1, orderid 3.
			if (!hasMoreData) {
				f.beginTransaction();
				for (EPageBean o : pageData) {
					List<UMTaxBean> temp = f.findAllByWhere(
							UMTaxBean.class, "id=" + o.getFunctionId() + " and orgid=" + orgId);
					if (temp.size() > 0) {
						UMTaxBean tempBean = temp.get(0);
						tempBean.setIsAdd(1);
						tempBean.setOrderid(o.getOrderId());
						tempBean.setLastdate_left(o.getEditdate());
						f.update(tempBean, "id = " + tempBean.getId() + " and orgid=" + orgId);
					} else {
						UMTaxBean obj = new UMTaxBean();
						obj.setId(o.getFunctionId());
						obj.setOrgid(orgId);
						obj.setUmid(o.getUmid());
						obj.setIsAdd(1);
						obj.setOrderid(o.getOrderId());
						obj.setLastdate_left(o.getEditdate());
						f.save(obj);
					}
				}
				f.endTransaction();
			}

			/**
			 * 如果刷新中遇到本函数被回调
			 */
			if (refreshing){
				refreshing = false;
			}
			handler.sendEmptyMessage(6);

			// The list beans are reloaded here, and the UI change is posted through the handler
			// with defaultCode.
			loadTaxBeans();
			handler.sendEmptyMessage(defaultCode);
		}
	}

	/**
	 * 读取全部应用,初始化搜索器。
	 */
	final synchronized void loadTaxBeans() {
		listBeans = MyApp.db.findAllByWhere(UMTaxBean.class,
				"sCaption is not null and sCaption <> '' and orgid =" + orgId, " showorder asc");
		removeDuplicates(listBeans);

		if (listBeans != null && listBeans.size() > 0) {
			// 在线程池中构建搜索索引
			TaskExecutor.execute(new BuildSearchIndexTask(this));
		}
	}

	/**
	 * Keeps the first bean for each id in place, in order, and skips nulls; for example ids [5, 7,
	 * 5, 9] become [5, 7, 9]. The index and count both step back after a removal so no element is
	 * skipped.
	 */
	private void removeDuplicates(List<UMTaxBean> list) {
		if(list == null)
			return;
		int N = list.size();
		if (N > 0) {
			Stack<Integer> stack = new Stack<Integer>();
			for (int i = 0; i < N; i++) {
				UMTaxBean bean = list.get(i);
				if (bean != null) {
					if (stack.contains(bean.getId())) {
						list.remove(i);
						i--;
						N--;
					} else {
						stack.push(bean.getId());
					}
				}
			}
		}
	}

	/**
	 * 更新查询使用的item
	 */
	private void buildSearchIndex(List<UMTaxBean> beans) {
		// Each item stores its list position as index, the caption as its only key and the bean as
		// data. An exception is printed and can leave the index partly filled.
		try {
			contactSearch = new ContactSearch(6);
			int i, N = beans.size();
			for (i = 0; i < N; i++) {
				UMTaxBean bean = beans.get(i);
				SearchItem si = new SearchItem(contactSearch);
				si.index = i;
				si.keys.add(bean.getSCaption());
				si.data = bean;
				contactSearch.add(si);
			}
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	private void syncEnterprise(boolean newCount) {
		EPageLoader.getInstance().load(newCount);
	}

	/**
	 * 读取常用的应用
	 */
	private void loadAddedBeans() {
		// Loads the added apps for the org ordered by orderid, rebuilds gridBeanMap from them, and
		// toggles the empty-page tip.
		if (leftTipView == null)
			leftTipView = (TextView) leftPage
					.findViewById(R.id.mainpage_left_tip);

		gridBeans = MyApp.db.findAllByWhere(UMTaxBean.class,
				"sCaption is not null and sCaption <> '' and isAdd = 1 and orgid =" + orgId, " orderid asc");
		removeDuplicates(gridBeans);

		if (gridBeans != null && gridBeans.size() > 0) {
			leftTipView.setVisibility(View.GONE);
			if (gridBeanMap == null)
				gridBeanMap = new HashMap<String, UMTaxBean>(gridBeans.size());
			else
				gridBeanMap.clear();
			for (UMTaxBean bean : gridBeans) {
				gridBeanMap.put("" + bean.getItype() + "_" + bean.getFuntype()
						+ "_" + bean.getSCaption(), bean);
			}
		} else {
			// With no added apps, the tip stays hidden while the progress dialog is up, so it
			// doesn't show behind a running load.
			if (progressDialog != null && progressDialog.isShowing()) {
				leftTipView.setVisibility(View.GONE);
			} else {
				leftTipView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setupGrid() {
		if (gridView == null)
			gridView = (DraggableGridView) leftPage
					.findViewById(R.id.draggableGridView);

		// This activity is put into the grid's listener map only once; the click listener is
		// replaced on each call.
		if (gridView.listenerMap.size() == 0) {
			gridView.listenerMap.put(DraggableGridView.LISTENER_KEY, this);
		}

		gridView.setOnItemClickListener(new GridItemClickListener(this));
	}

	private void rebuildGrid(boolean showEnd) {
		if (gridView == null)
			return;
		// Clears existing views (and edit mode) before adding items, so repeated calls don't
		// duplicate them.
		resetGrid();

		// The scale is taken from the grid before any item is built, so every icon in one pass has
		// the same size.
		iconScale = gridView.itemScale;

		int N = gridBeans == null ? 0 : gridBeans.size();
		if (N > 0) {
			for (UMTaxBean bean : gridBeans) {
				addGridItem(bean, iconScale);
			}
		}

		if (showEnd) {
			// 最后一项为 + 号
			addAddButton();
		}
	}

	private void persistBeans(final List<UMTaxBean> myBeans) {
		// Runs SaveOrderTask on the executor with the list, keeping the work off the caller's
		// thread.
		TaskExecutor.execute(new SaveOrderTask(this, myBeans));
	}

	private void requestSync(boolean showEnd) {
		myApp.syncService.sync(orgId, userId, showEnd);
	}

	@Override
	public void setEditMode(boolean edit) {
		setDeleteVisible(edit);
		setScrollEnabled(!edit);

		if (!edit)
			addAddButton();
		else
			editing = true;
	}

	final void setDeleteVisible(boolean show) {
		if (gridView != null) {
			int N = gridView.getChildCount();
			for (int i = 0; i < N; i++) {
				// Every child is cast to AppItemView, the add button included.
				AppItemView view = (AppItemView) gridView.getChildAt(i);
				if (view != null) {
					view.setDelImageState(show);
				}
			}
		}
	}

	final void setScrollEnabled(boolean enabled) {
		if (viewPager != null) {
			viewPager.setScanScroll(enabled);
		}
	}

	/**
	 * Rebuilds gridBeans from the grid's on-screen order and writes orderid as position plus one;
	 * for example children B, A give B = 1 and A = 2.
	 */
	final void saveOrder() {
		if (gridView != null) {
			int N = gridView.getChildCount();
			if (N > 0) {
				int i;

				if (gridBeans != null && gridBeans.size() > 0)
					gridBeans.clear();

				// Outside edit mode the last child is the add button, so it is left out of the
				// count.
				if (!gridView.inEditMode)// 排除末尾的添加按钮
					N = N - 1;

				FinalDb f = MyApp.db;
				// All order updates run in one database transaction; the rebuilt list is then
				// passed to persistBeans.
				f.beginTransaction();
				for (i = 0; i < N; i++) {
					AppItemView view = (AppItemView) gridView.getChildAt(i);
					// Children whose id has no entry in gridBeanMap are skipped and get no order.
					UMTaxBean bean = gridBeanMap.get(view.getItemId());
					if (bean != null) {
						bean.setOrderid(i + 1);
						gridBeans.add(bean);
						f.update(bean, "id = " + bean.getId() + " and orgid=" + orgId);
					}
				}
				f.endTransaction();
				persistBeans(gridBeans);
			}
		}
	}

	/**
	 * Outside edit mode this only removes the views. In edit mode it first stops every child's
	 * animation, leaves edit mode and re-enables paging, but only when there are children.
	 */
	final synchronized void resetGrid() {
		if (gridView != null) {
			int N = gridView.getChildCount();
			if (!gridView.inEditMode) {// 非编辑状态
				if (N > 0)
					gridView.removeAllViews();
			} else {
				int i;
				if (N > 0) {
					for (i = 0; i < N; i++)
						gridView.getChildAt(i).clearAnimation();
					gridView.inEditMode = false;
					gridView.removeAllViews();
					setScrollEnabled(true);
				}
			}
		}
	}

	/**
	 * Ends edit mode like resetGrid but keeps the views and hides their delete marks.
	 */
	final synchronized void stopGridAnimation() {
		if (gridView != null) {
			if (gridView.inEditMode) {
				int N = gridView.getChildCount();
				if (N > 0) {
					for (int i = 0; i < N; i++)
						gridView.getChildAt(i).clearAnimation();

					gridView.inEditMode = false;
					setDeleteVisible(false);
					setScrollEnabled(true);
				}
			}
		}
	}

	final void relayoutGrid() {
		if (gridView != null)
			gridView.relayout();
	}

	/**
	 * Page 0 takes the bean from listBeans by position; page 1 maps the grid child to its bean
	 * through gridBeanMap.
	 */
	public void onItemClick(int page, int position) {
		final int listPage = 0;
		final int gridPage = 1;

		UMTaxBean bean = null;
		switch (page) {
		case listPage:
			if (listView != null) {
				// An empty list yields no bean, so the tap does nothing.
				if(listBeans.size()>0){
					bean = listBeans.get(position);
				}
			}
			break;
		case gridPage:
			if (gridView != null) {
				AppItemView view = (AppItemView) gridView.getChildAt(position);
				bean = gridBeanMap.get(view.getItemId());
				if (bean == null) {
					handler.sendEmptyMessage(6);
					bean = gridBeanMap.get(view.getItemId());
				}
				// Gives the tapped grid item a brief grey flash.
				flashBackground(view, "#dbd9d9");
			}
			break;
		}

		if (bean != null) {
			// itype 3 beans are built-in functions dispatched by funtype; funtype values without a
			// case do nothing. Any other itype is opened through TplLauncher.
			if (bean.getItype() == 3) {
				switch (bean.getFuntype()) {
					case 1:
						startActivity(new Intent(activity, LXActivityProjectPlan.class));
						break;
					case 2:
						startActivity(new Intent(activity, LXActivityTodoMain.class));
						break;
					case 3:
						activity.startActivity(new Intent(activity, LXActivityLog.class));
						break;
					case 4:
						activity.startActivity(new Intent(activity, LXActivityNotePad.class));
						break;
					case 5:
						activity.startActivity(new Intent(activity, EnterpriseNotice.class));
						break;
					case 6:
						Intent circleIntent = new Intent(activity, ECircleList.class);
						circleIntent.putExtra("mode", false);
						circleIntent.putExtra("isnew",true);
						startActivity(circleIntent);
						break;
					case 7:
						Intent intent = new Intent(activity, ConfigEnterpriseActivity1.class);
						intent.putExtra("type", true);
						activity.startActivity(intent);
					break;
					// Non-admins get a toast and stop here. Admins reach openEnterpriseSettings
					// with true, which opens ConfigEnterpriseActivity1 with type false, while case
					// 7 opens it with type true.
					case 8:
						boolean hasCreateed = NetworkUtil.isAdmin();
						if(!hasCreateed){//非管理员
							ToastUtils.show(activity, "非管理员没有操作权限");
							return;
						}
						openEnterpriseSettings(hasCreateed);
						break;
					case 9:
						startActivity(new Intent(activity, CaldroidActivity.class));
						break;
					case 10:
						Intent cloundIntent = new Intent(activity, FileExplorerNext.class);
						cloundIntent.putExtra("filetag", 0);
						cloundIntent.putExtra("isonlycheck", true);
						startActivity(cloundIntent);
						break;
					// The last known coordinates are read before location updates start, and they
					// are passed along with the address.
					case 12:
						Intent signIntent = new Intent(getApplicationContext(),SignWorkMain.class);
						double Lontitude = MyApp.application.getLongitude();
						double Latitude = MyApp.application.getLatitude();
						locationHelper = MyApp.application.locationClient;
						MyApp.application.startLocation(true);
						if (!locationHelper.b()) {
							myApp.log("对话界面发送地图,跳转到地图");
							locationHelper.c();
						}
						signIntent.putExtra("Latitude", Latitude);
						signIntent.putExtra("Lontitude", Lontitude);
						signIntent.putExtra("addressinfor", MyApp.application.getAddress());
						startActivity(signIntent);
						break;
				}
			} else {
				try {
					TplLauncher.open(activity, bean);
				} catch (Exception E) {
					E.printStackTrace();
					ToastUtils.show(activity, "数据异常！");
				}
			}
		}
	}

	/**
	 * 企业设置
	 */
	private void openEnterpriseSettings(boolean hasCreateed) {
		// Started with request code 1022; onActivityResult reacts to a result code of 1022 and
		// reads the new short name from it.
		Intent intent;
		if (hasCreateed) {
			// 已创建企业，跳转到企业设置页面
			intent = new Intent(appContext, ConfigEnterpriseActivity1.class);
			intent.putExtra("type", false);
		} else {
			// 未创建企业，跳转到创建企业页面
			intent = new Intent(appContext, CreateEnterPriseActivity1.class);
			intent.putExtra("type", false);
		}
		startActivityForResult(intent, 1022);
	}

	private void updatePointIndicator(int page) {
		// Both colors carry alpha (ARGB); page values other than 0 and 1 leave the dots unchanged.
		switch (page) {
		case 0:
			leftPointView.setBackgroundColor(Color.parseColor("#9949ADF5"));
			rightPointView.setBackgroundColor(Color.parseColor("#33000000"));
			break;
		case 1:
			leftPointView.setBackgroundColor(Color.parseColor("#33000000"));
			rightPointView.setBackgroundColor(Color.parseColor("#9949ADF5"));
			break;
		}
	}

	/**
	 * 菜单键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the popup and sets the flag on MainActivity.current. An exception
		// returns false; otherwise the key still goes on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			try {
				if (popupMenu != null)
					popupMenu.show();
				MainActivity.current.menuKeyPressed = true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRefreshRequested(boolean showEnd) {
		if (showEnd && !progressShowing)
			handler.sendEmptyMessage(msgReload);
	}

	// **************************************
	// grid操作

	@Override
	public void addBean(UMTaxBean bean) {
		if (bean != null) {
			if (gridBeanMap == null)
				gridBeanMap = new HashMap<String, UMTaxBean>(8);
			gridBeanMap.put("" + bean.getItype() + "_" + bean.getFuntype() + "_"
					+ bean.getSCaption(), bean);
			removeAddButton();
			addGridItem(bean, iconScale);
			addAddButton();
			gridBeans.add(bean);
		}
		if (leftTipView != null)
			leftTipView.setVisibility(View.GONE);
	}

	/**
	 * Builds one grid view for a bean: its id is the gridBeanMap key, and its icon and background
	 * depend on itype and funtype.
	 */
	private void addGridItem(final UMTaxBean bean, final float scale) {
		AppItemView view = new AppItemView(appContext);

		String caption = bean.getSCaption();
		String tag = bean.getBackgroundColor();
		String iconTag = bean.getImageMd5();
		int itype = bean.getItype();
		int funtype = bean.getFuntype();
		// 以类型和名称作为键，与 gridBeanMap 对应
		view.setItemId("" + itype + "_" + funtype + "_" + caption);

		view.setTitle(caption, gridView.textSize);

		// For itype 3, a bean without its own color gets one per funtype; funtype 7 and 8 share
		// icon 7.
		switch (itype) {
			case 3:
				switch (funtype) {
					case 1:
						// 项目计划
						if (DateRangeUtils.isEmpty(tag))
							tag = "#3dcc72";
						setIconByType(view, iconTag, 1);
						break;
					case 2:
						// 待办
						if (DateRangeUtils.isEmpty(tag))
							tag = "#ffb303";
						setIconByType(view, iconTag, 2);
						break;
					case 3:
						// 日志
						if (DateRangeUtils.isEmpty(tag))
							tag = "#02bcf5";
						setIconByType(view, iconTag, 3);
						break;
					case 4:
						// 记事本
						if (DateRangeUtils.isEmpty(tag))
							tag = "#f6583f";
						setIconByType(view, iconTag, 4);
						break;
					case 5:
						// 通知
						if (DateRangeUtils.isEmpty(tag))
							tag = "#f6583f";
						setIconByType(view, iconTag, 5);
						break;
					case 6:
						// 圈子
						if (DateRangeUtils.isEmpty(tag))
							tag = "#02bcf5";
						setIconByType(view, iconTag, 6);
						break;
					case 7:
					case 8:
						// 企业管理
						if (DateRangeUtils.isEmpty(tag))
							tag = "#6bc628";
						setIconByType(view, iconTag, 7);
						break;
					case 9:
						// 日历
						if (DateRangeUtils.isEmpty(tag))
							tag = "#3dcc9c";
						setIconByType(view, iconTag, 9);
						break;
					case 10:
						if (DateRangeUtils.isEmpty(tag))
							tag = "#6bc628";
						setIconByType(view, iconTag, 10);
						break;
					case 12:
						if (DateRangeUtils.isEmpty(tag))
							tag = "#6bc628";
						setIconByType(view, iconTag, 12);
						break;
				}
				break;
			default:
				// Other apps use the locally stored bitmap at imageMd5 if it loads, otherwise the
				// default icon (type 100).
				Bitmap b = loadCachedBitmap(iconTag);
				if (b != null) {
					view.setImageBitMap(scaleBitmap(b, scale));
					view.setImageState(true);
				} else {
					setIconByType(view, "", defaultIconType);
				}
				break;
		}

		// Beans with no color, and no funtype default, fall back to light grey.
		if (DateRangeUtils.isNotEmpty(tag)) {
			String bgColor = (tag.charAt(1) == '#') ? tag.substring(1) : tag;
			view.setBgcolorState(true);
			view.setLayoutBackground(bgColor);
		} else {
			view.setLayoutBackground("#dbd9d9");// 默认背景色为淡灰色
		}

		// The delete mark is bound to this bean.
		view.getDelImagView().setOnClickListener(new DeleteItemClickListener(this, bean));
		gridView.addView(view);
		// The download is started after the view is attached, passing the icon view, tag and
		// scale.
		imageDownloader.download(bean.getImage(), view.iconView, iconTag, scale);
	}

	/**
	 * Always appended as the last child; saveOrder and removeAddButton rely on that position.
	 */
	final void addAddButton() {
		AppItemView addBtn = new AppItemView(appContext);
		Drawable extraIcon = loadDrawable(appContext,
				R.drawable.mainpage_extra_item);
		addBtn.setImageBitMap(scaleBitmap(((BitmapDrawable) extraIcon)
				.getBitmap(), iconScale));
		addBtn.setLayoutBackground("#dbd9d9");
		addBtn.setTitle("添加常用", gridView.textSize);
		gridView.addView(addBtn);
	}

	/**
	 * Removes whatever child is last, so it must only be called while the add button is there.
	 */
	private synchronized void removeAddButton() {
		if (gridView != null) {
			int N = gridView.getChildCount();
			if (N > 0)
				gridView.removeViewAt(N - 1);
		}
	}

	/**
	 * Returns a scaled copy with filtering; for example scale 0.8 turns a 100×100 bitmap into
	 * 80×80.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix(); // 创建操作图片用的 Matrix 对象
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
				.getHeight(), matrix, true);
	}

	/**
	 * The original color is captured first and restored 30 ms later.
	 */
	private void flashBackground(final AppItemView view, final String color) {
		if (view != null) {
			final String sourceColor = view.getBackgroundColorStr();
			view.setLayoutBackground(color);

			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setLayoutBackground(sourceColor);
				}
			}, 30);
		}
	}

	// **************************
	// service相关

	private boolean isTaxEmpty() {
		// Counts rows across all orgs, not only orgId.
		List<UMTaxBean> beans = MyApp.db.findAll(UMTaxBean.class);
		return (beans == null || beans.size() < 1);
	}

	private void ensureProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new Dialog(appContext,
					R.style.Dialog_Fullscreen);
			progressDialog.setContentView(R.layout.fullscreenprogressbar);
		}
	}

	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showProgress() {
		// Shows the dialog only when it exists, isn't showing yet and the activity is resumed, and
		// queues the 30 s timeout message.
		if (progressDialog != null && !progressDialog.isShowing() && resumed) {
			progressDialog.show();
			progressShowing = true;
			if (handler != null)
				handler.sendEmptyMessageDelayed(timeoutMsg, timeoutDelay);
		}
	}

	private void requestOnlineLoad() {
		// loading is set only when connected; offline, only a toast is shown.
		if (NetworkUtil.isConnected(appContext)) {
			loading = true;
			ensureProgressDialog();
			showProgress();
		} else {
			ToastUtils.show(appContext, "请检查网络连接");
		}
	}

	private void loadIfEmpty() {
		if (isTaxEmpty()) {
			requestOnlineLoad();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On page 1 only the header changes. On page 0 the new name is also stored in
		// myApp.enterprise.
		if (resultCode == 1022) {
			String enterpriseName = data.getStringExtra("enterpriseShortName");
			if ((enterpriseName != null) && (headerView != null)) {
				shortNameChanged = true;
				if (currentPage == 1) {
					setHeaderTitle("更多应用", enterpriseName + " " + orgId, true);
				} else {
					myApp.enterprise.setShortname(enterpriseName);
					setHeaderTitle("常用应用", enterpriseName + " " + orgId, true);
				}
			}
		}
	}

	private void setHeaderTitle(String title, String subTitle, boolean gone) {
		// The plain title and any earlier "DoubleLine" layout are removed, so repeated calls don't
		// stack headers.
		headerView.centerLayout.removeView(headerView.titleText);
		LinearLayout doubleLineLayout = (LinearLayout) headerView.centerLayout
				.findViewWithTag("DoubleLine");
		if (doubleLineLayout != null)
			headerView.centerLayout.removeView(doubleLineLayout);

		LinearLayout doubleLineLayout2 = new LinearLayout(this);
		doubleLineLayout2.setOrientation(LinearLayout.VERTICAL);
		doubleLineLayout2.setTag("DoubleLine");

		TextView headerTitle = new TextView(this);
		TextView headerSubTitle = new TextView(this);
		headerTitle.setText(title);
		headerTitle.setTextSize(18);
		headerTitle.setTextColor(getResources().getColor(R.color.key_text));
		headerTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		headerSubTitle.setText(subTitle);
		headerSubTitle.setTextSize(12);
		headerSubTitle.setTextColor(getResources().getColor(R.color.key_text));
		headerSubTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		doubleLineLayout2.addView(headerTitle);
		doubleLineLayout2.addView(headerSubTitle);
		if (gone)
			headerSubTitle.setVisibility(View.GONE);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, which turns the centering rule on.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		headerView.centerLayout.addView(doubleLineLayout2, lp);
	}

	private void initDefaultBackground() {
		String bg = MyApp.application.defaultBackground;
		// Fills the shared default background only when it is null or empty.
		if (bg == null || "".equals(bg)) {
			MyApp.application.defaultBackground = PlanHelper.getDefaultBackground();
		}
	}

	private void showTipIfNeeded(int key, int resId) {
		// Key 0 is the left page's tip and 1 the right page's; tips go into
		// MainActivity.tipsContainer.
		if (ToastUtils.shouldShowTip(appContext, key)) {
			ToastUtils.showTip(appContext, R.layout.enterprise_page_tips, resId, null,
					MainActivity.tipsContainer);
		}
	}

	private void loadDefaultIcons(Context context) {
		// Type 8 has no entry because funtype 8 items use icon 7.
		if (defaultIconCache != null) {
			defaultIconCache.put(1, loadDrawable(context,
					R.drawable.enterprise_version_1));
			defaultIconCache.put(2, loadDrawable(context,
					R.drawable.enterprise_version_2));
			defaultIconCache.put(3, loadDrawable(context,
					R.drawable.enterprise_version_3));
			defaultIconCache.put(4, loadDrawable(context,
					R.drawable.enterprise_version_4));
			defaultIconCache.put(5, loadDrawable(context,
					R.drawable.enterprise_version_5));
			defaultIconCache.put(6, loadDrawable(context,
					R.drawable.enterprise_version_6));
			defaultIconCache.put(7, loadDrawable(context,
					R.drawable.enterprise_version_7));
			defaultIconCache.put(9, loadDrawable(context,
					R.drawable.enterprise_version_9));
			defaultIconCache.put(10, loadDrawable(context,
					R.drawable.enterprise_version_10));
			defaultIconCache.put(12, loadDrawable(context,
					R.drawable.enterprise_version_12));
		}
	}

	private Drawable loadDrawable(Context context, int resId) {
		// Returns null for a null context or a non-positive resource id.
		if (context != null && resId > 0) {
			return context.getResources().getDrawable(resId);
		}
		return null;
	}

	/**
	 * A miss loads the file and caches only a non-null result, so a missing file is tried again on
	 * each call.
	 */
	private Bitmap loadCachedBitmap(String filePath) {
		Bitmap b = null;
		if (bitmapCache != null) {
			b = bitmapCache.get(filePath);
		} else {
			bitmapCache = new HashMap<String, Bitmap>(16);
		}

		if (b == null) {
			b = FileUtils.loadBitmap(filePath);
			if (b != null)
				bitmapCache.put(filePath, b);
		}
		return b;
	}

	/**
	 * Prefers the local bitmap at iconTag, then the cached default drawable for the type, then
	 * loads that drawable directly. The fallback drawable is cast to BitmapDrawable before
	 * scaling.
	 */
	private void setIconByType(AppItemView view, String iconTag, int type) {
		boolean set = false;

		if (DateRangeUtils.isNotEmpty(iconTag)) {
			Bitmap b = loadCachedBitmap(iconTag);
			if (b != null) {
				view.setImageBitMap(scaleBitmap(b, iconScale));
				view.setImageState(true);
				set = true;
			}
		}

		Drawable d = null;
		if (!set) {
			if (defaultIconCache != null)
				d = defaultIconCache.get(type);

			if (d == null) {
				switch (type) {
					case 1:
						d = loadDrawable(appContext, R.drawable.enterprise_version_1);
						break;
					case 2:
						d = loadDrawable(appContext, R.drawable.enterprise_version_2);
						break;
					case 3:
						d = loadDrawable(appContext, R.drawable.enterprise_version_3);
						break;
					case 4:
						d = loadDrawable(appContext, R.drawable.enterprise_version_4);
						break;
					case 5:
						d = loadDrawable(appContext, R.drawable.enterprise_version_5);
						break;
					case 6:
						d = loadDrawable(appContext, R.drawable.enterprise_version_6);
						break;
					case 7:
						//企业管理
						d = loadDrawable(appContext, R.drawable.enterprise_version_7);
						break;
					case 9:
						d = loadDrawable(appContext, R.drawable.enterprise_version_9);
						break;
					case 10:
						d = loadDrawable(appContext, R.drawable.enterprise_version_10);
						break;
					case 12:
						d = loadDrawable(appContext, R.drawable.enterprise_version_12);
						break;
					case defaultIconType:
						d = loadDrawable(appContext, R.drawable.enterprise_version_default);
						break;
				}
			}
			view.setImageBitMap(scaleBitmap(((BitmapDrawable) d).getBitmap(),
					iconScale));
			view.setImageState(true);
		}
	}

	/**
	 * 下拉刷新
	 */
	PullToRefreshView pullRefreshView;

	/**
	 * Only the header refresh is used; pull-to-load-more is turned off.
	 */
	private void setupRefresh() {
		pullRefreshView = (PullToRefreshView) pages.get(1).findViewById(
				R.id.pull_refresh_right);
		pullRefreshView.setOnHeaderRefreshListener(this);
		pullRefreshView.setEnablePullLoadMoreDataStatus(false);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A second pull while one is running closes the header at once and shows a toast. A new
		// refresh sets both flags, reloads the enterprise pages and arms a 10 s timeout.
		if(!refreshing){
			refreshing = true;
			syncPending = true;
			handler.sendEmptyMessage(msgStartRefresh);
			syncEnterprise(true);
			handler.sendEmptyMessageDelayed(timeoutMsg, 10000);
		}else {
			pullRefreshView.onHeaderRefreshComplete();
			ToastUtils.show(appContext, "请不要重复刷新！");
		}

	}

	@Override
	public void onSyncDone(boolean hasUpdate, int updateCount) {
		// Without hasUpdate nothing happens. A positive count reloads the list and posts both
		// updates; a running refresh triggers another sync without the add button and posts
		// msgRefreshEnd.
		if (hasUpdate) {
			if (updateCount > 0) {
				loadTaxBeans();
				handler.sendEmptyMessage(defaultCode);// 更新列表数据
				handler.sendEmptyMessage(6);
			}
			if (refreshing) {
				requestSync(false);
				handler.sendEmptyMessage(msgRefreshEnd);
			}
		}
	}

	private void bindSearchViews(View rightPage) {
		searchLayout = (LinearLayout) rightPage.findViewById(R.id.search_layout);
		searchEdit = (EditText) rightPage.findViewById(R.id.et_search);
		searchButton = (ImageView) rightPage.findViewById(R.id.btn_search);

		searchButton.setOnClickListener(new SearchButtonClickListener(this));

		searchEdit.addTextChangedListener(new SearchTextWatcher(this));
	}

	final void toggleSearch(){
		// Switches on the current visibility; INVISIBLE matches neither case and does nothing.
		switch (searchLayout.getVisibility()) {
			case View.GONE:
				searchLayout.setVisibility(View.VISIBLE);
				searchEdit.requestFocus();
				setSoftInputVisible(searchEdit, true);
				searchVisible = true;
				adapter.notifyDataSetChanged();
				break;
			case View.VISIBLE:
				searchLayout.setVisibility(View.GONE);
				setSoftInputVisible(searchEdit, false);
				searchVisible = false;
				// If searchPending is set, closing reloads the beans from the database; otherwise
				// the adapter only redraws the current list.
				if (searchPending) {
					loadTaxBeans();
					handler.sendEmptyMessage(defaultCode);
				}else{
					adapter.notifyDataSetChanged();
				}
				break;
		}
	}

	final void hideSearch(boolean refreshList){
		// Only acts when the search box is visible. With refreshList on page 0 the beans are
		// reloaded after 500 ms; on page 1 the adapter redraws on the next post. Without
		// refreshList it redraws after 500 ms. The box and both flags are cleared right away in
		// all cases.
		if (searchLayout.getVisibility() == View.VISIBLE) {
			if (refreshList) {
				if (currentPage == 0) {
					searchLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadTaxBeans();
							handler.sendEmptyMessage(defaultCode);// 更新列表数据
						}
					}, 500);
				} else {
					searchLayout.post(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			} else {
				searchLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				}, 500);
			}
			searchLayout.setVisibility(View.GONE);
			searchVisible = false;
			searchPending = false;
		}
	}

	public void switchPage(final int key) {
		switch (key) {
		case 1:
			if (viewPager != null) {
				// Key 1 toggles between the two pages, for example currentPage 1 becomes 0 and 0
				// becomes 1. currentPage changes before setCurrentItem; other keys are ignored.
				viewPager.setCurrentItem(currentPage > 0 ? --currentPage : ++currentPage);
			}
			break;
		}
	}
}
