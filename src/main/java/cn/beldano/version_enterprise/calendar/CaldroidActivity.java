package cn.beldano.version_enterprise.calendar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.view.DatePickListener;
import cn.beldano.um3.ui.view.DatePickerDialog;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.listener.NotePadListener;
import cn.beldano.umlx.protocol.listener.UpdateListener;
import cn.beldano.umlx.protocol.listener.WorkItemListener;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.calendar.action.CreateEdit;
import cn.beldano.version_enterprise.calendar.calendar.CalendarPagerAdapter;
import cn.beldano.version_enterprise.calendar.calendar.DateClickListener;
import cn.beldano.version_enterprise.calendar.calendar.MonthFragment;
import cn.beldano.version_enterprise.calendar.listener.CalendarCallback;
import cn.beldano.version_enterprise.calendar.view.CalendarPanel;
import cn.beldano.version_enterprise.calendar.view.EventAdapter;
import cn.beldano.version_enterprise.calendar.view.PageTransformer;
import cn.beldano.version_enterprise.db.bean.AgendaBean;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import com.beldano.mytextedit.TextEditor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class CaldroidActivity extends FragmentActivity
		implements View.OnTouchListener, UpdateListener, NotePadListener, WorkItemListener, CalendarCallback {

	/**
	 * Set in onCreate and onResume and cleared in onPause. The inflater, gesture detector, dialogs
	 * and intents below use it as their Context, so they must run while the activity is created or
	 * resumed.
	 */
	public static CaldroidActivity instance = null;
	public static boolean resumed = false;

	static final int[] PANEL_ICONS = { R.drawable.enterprise_version_9, R.drawable.enterprise_version_2,
			R.drawable.enterprise_version_3, R.drawable.enterprise_version_4, R.drawable.enterprise_version_11 };
	static final String[] PANEL_COLORS = { "#3dcc72", "#ffb303", "#02bcf5", "#f6583f", "#41d9cc" };

	private MonthFragment monthFragment = null;
	private LayoutInflater inflater = null;
	
	public TitleBar titleBar;

	GestureDetector gestureDetector;
	/**
	 * Pager position holding the centre day. setupPager sets it to 2 to match dates[2], and
	 * updateNotePad uses it to turn a dates index into a page position.
	 */
	int centerIndex = 0;

	/**
	 * headIndex and tailIndex are the pageViews slots holding the earliest and latest of the five
	 * days. shiftPages moves both by one in the same direction with wrap-around, so tailIndex
	 * always equals (headIndex + 4) % 5.
	 */
	protected int headIndex = 0;
	protected int tailIndex = 4;
	/**
	 * orgId and userId are read once when the activity object is constructed, so the app and the
	 * logged-in user must already exist at that point.
	 */
	final int orgId = MyApp.app.getOrgId();
	final int userId = AppContext.getInstance().getUser().getUserId();
	
	/**
	 * 月历模式
	 */
	public boolean monthMode = true;
	// 页面正在更新的标志
	protected boolean updating = false;

	public ViewPager viewPager = null;
	private PagerAdapter pagerAdapter = null;

	private LinearLayout slipLayout = null;
	/**
	 * The top entry is the selected date. In this class every pop is followed by a push, so after
	 * the first push the stack keeps one entry whose value moves day by day.
	 */
	public Stack<Date> dateStack = new Stack<Date>();
	/**
	 * Five consecutive days filled by computeDates, with dates[2] as the centre day.
	 */
	Date[] dates = new Date[5];

	/**
	 * pageViews is keyed by slot 0 to 4. pageItems holds the same list objects that the slot's
	 * adapter shows, so changing a list and then notifying that adapter updates the page.
	 */
	public SparseArray<View> pageViews = null;
	HashMap<Integer, List<Object>> pageItems = new HashMap<Integer, List<Object>>(5);
	int slideState;
	CalendarPanel calendarPanel;
	TextEditor editor = null;
	private final int startMode = 1;

	/**
	 * Attached again to every new MonthFragment that showCalendar creates.
	 */
	private final DateClickListener dateClickListener = new DateClickHandler(this);

	AdapterView.OnItemClickListener menuItemClickListener = new MenuItemClickListener(this);
	PopupWindow.OnDismissListener menuDismissListener = new MenuDismissListener(this);

	/**
	 * init data 首先显示月历
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar_main);
		instance = this;
		
		// Must run before showCalendar, which writes titleBar.leftButton's text.
		initTitleBar();
		// With every flag false, this pushes today onto the empty stack, so the peek on the next
		// line has a date.
		showCalendar(false, false, false, false,false);
		setupPager(dateStack.peek(), true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		resumed = true;
		registerSelf();
		TaskRunner.execute(new ResumeTask(this)); 
		MyApp.app.hub.dispatcher.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		instance = null;
		resumed = false;
		unregisterSelf();
	}
	
	/** 注册自己的key */
	private void registerSelf() {
		MyApp.app.state.registry.activities.put("CaldroidActivity", this);
		MyApp.app.hub.dispatcher.pages.put(this.getClass().getSimpleName(), this);
		MyApp.app.hub.dispatcher.listeners.put(this.getClass().getSimpleName(), this);
		if (UMService.instance != null) {
			UMService.instance.activities.put(this.getClass().getSimpleName(), this);
		}
	}

	/** 取消注册自己的key */
	private void unregisterSelf() {
		MyApp.app.state.registry.activities.remove("CaldroidActivity");
		MyApp.app.hub.dispatcher.pages.remove(this.getClass().getSimpleName());
		MyApp.app.hub.dispatcher.listeners.remove(this.getClass().getSimpleName());
		if (UMService.instance != null) {
			UMService.instance.activities.remove(this.getClass().getSimpleName());
		}
	}

	/**
	 * showCalendar
	 * 
	 * @param shouldAdd
	 * @param isNext
	 * @param firstLoad
	 * @param animate
	 * @param shouldReset
	 */
	public void showCalendar(boolean shouldAdd, boolean isNext, 
			boolean firstLoad, boolean animate,boolean shouldReset) {
		monthFragment = new MonthFragment();
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// Seeds the stack with the current time the first time only; later calls start from the
		// existing top.
		if(dateStack.size() == 0){
			dateStack.push(cal.getTime());
		}
		if (shouldAdd) {
			if(dateStack.size() > 0){
				cal.setTime(dateStack.peek());
			}
			// Moves to the next month only when the top is the last day of its month. For Jan 31:
			// Feb 1 differs from January, so one month is added to give Mar 1, then one day is
			// subtracted to give Feb 28. For Jan 15 the date returns to Jan 15 and January is
			// shown.
			if (isNext) {// next month
				int val = cal.get(Calendar.MONTH);
				cal.add(Calendar.DAY_OF_MONTH, 1);
				if (val != cal.get(Calendar.MONTH)) {
					cal.add(Calendar.MONTH, 1);
				}
				cal.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				// Moves back a month only from the 1st. For example, Feb 1 becomes Jan 1, so
				// January is shown.
				if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
					cal.add(Calendar.MONTH, -1);
				}
			}
		}
		// firstLoad or shouldReset takes the month from the stack top instead, which replaces any
		// shift made above.
		if ((firstLoad || shouldReset) && dateStack.size() > 0) {
			cal.setTime(dateStack.peek());
		}
		// Calendar.MONTH is zero-based, so January is stored as 1.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		args.putBoolean("enableSwipe", true);
		args.putBoolean("sixWeeksInCalendar", false);
		
		monthFragment.setArguments(args);
		if (shouldAdd) {
			// Replaces the top with its neighbouring day. Paired with the month step above, Jan 31
			// going forward becomes Feb 1, and Feb 1 going back becomes Jan 31.
			pushAdjacentDate(isNext);
		}
		if (firstLoad || shouldReset) {
			monthFragment.setBackgroundForDate(R.color.calendarblue, dateStack.peek());
			monthFragment.setTextColorForDate(R.color.caldroid_date_color, dateStack.peek());
		}
		
		// The date marked as selected is the stack top, which pushAdjacentDate has already
		// advanced when shouldAdd is set.
		monthFragment.setBackgroundForDate(R.drawable.calendar_select_back, dateStack.peek());
		monthFragment.setTextColorForDate(R.color.caldroid_date_color, dateStack.peek());
		replaceFragment(R.id.calendar1, monthFragment, animate);
		// commit() is scheduled rather than run at once, so the listener is on the fragment before
		// it attaches.
		monthFragment.setDateClickListener(dateClickListener);
		this.monthMode = true;
		titleBar.leftButton.setText("返回");
	}

	/**
	 * With shouldAdd, the top is replaced by the next or previous day; for example, Mar 31 with
	 * isNext becomes Apr 1 and the button reads "4月". firstLoad and the default case both just
	 * read the top.
	 */
	public void showPage(boolean shouldAdd, boolean isNext,boolean firstLoad,boolean animate){
		Calendar cal = Calendar.getInstance();
		if(shouldAdd){// 取该日期，获取该日期下任务项
			cal.setTime(popDate());
			cal.add(Calendar.DAY_OF_MONTH, isNext ? 1 : -1);
			dateStack.push(cal.getTime());
		}else if(firstLoad){
			cal.setTime(dateStack.peek());
		}else{
			cal.setTime(dateStack.peek());
		}
		
		CalendarPageFragment page = new CalendarPageFragment(this,cal);
		this.replaceFragment(R.id.calendar1, page, animate);
		this.monthMode = false;		
		titleBar.leftButton.setText((cal.get(Calendar.MONTH) + 1) + "月");
	}
	/**
	 * @description:标题栏
	 */
	public void initTitleBar(){
		titleBar = new TitleBar(this);
		titleBar.setTitle("工作日历");
		titleBar.setRightVisible(false);
		titleBar.leftButton.setOnClickListener(new ViewClickListener(this));
		titleBar.setRightIcon(R.drawable.title_add);
		titleBar.rightButton.setOnClickListener(new ViewClickListener(this));
		
		slipLayout = (LinearLayout) findViewById(R.id.slipLayout);
		// Uses instance, which onCreate assigns before calling this method.
		gestureDetector = new GestureDetector(instance, new GestureListener(this));
		slipLayout.setOnTouchListener(new SlipTouchListener(this));
	}

	/**
	 * Requires calendarPanel to be assigned before it is called. When the right button is rotated,
	 * it plays the reverse rotation and clears the flag.
	 */
	final void closeMenu() {
		calendarPanel.hide();
		if (rotated) {
			titleBar.rightButton.startAnimation(createRotation(rotated));
			rotated = false;
		}
	}

	/**
	 * True while the title's right button is held at -45 degrees by a rotation with fillAfter.
	 */
	boolean rotated = false;

	/**
	 * Passing true turns from -45 back to 0 degrees, and passing false turns from 0 to -45. The
	 * turn pivots on the view's centre, lasts 100 ms, and fillAfter keeps the end angle after it
	 * finishes.
	 */
	static Animation createRotation(boolean rotated) {
		Animation rotation = new RotateAnimation(rotated ? -45.0f : 0.0f, rotated ? 0.0f : -45.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotation.setStartOffset(0);
		rotation.setDuration(100);
		rotation.setInterpolator(new DecelerateInterpolator());
		rotation.setFillAfter(true);
		return rotation;
	}

	private FragmentTransaction beginTransaction() {
		return this.getSupportFragmentManager().beginTransaction();
	}

	private void replaceFragment(int paramInt, Fragment fragment, boolean animate) {
		FragmentTransaction transaction = beginTransaction();
		// The open transition is applied only when animate is set; otherwise the replacement is
		// instant.
		if (animate) {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		if (null != transaction) {
			transaction.replace(paramInt, fragment);
			transaction.commit();
		}
	}

	/**
	 * setupPager
	 * 
	 * @param dateNow
	 * @param resume
	 */
	public void setupPager(Date dateNow, boolean resume) {
		// Rebuilds all five pages from scratch on each call: it inflates new layouts, queries the
		// database five times, and resets head and tail to slots 0 and 4. updating stays true
		// while the adapter and current item are set, which covers the page-change events those
		// calls may fire.
		computeDates(dateNow);
		headIndex = 0;
		tailIndex = 4;
		updating = true;
		if (inflater == null) {
			inflater = LayoutInflater.from(instance);
		}
		if (viewPager == null) {
			viewPager = (ViewPager) this.findViewById(R.id.calendarViewPager);
		}
		if (pageViews == null) {
			pageViews = new SparseArray<View>(5);
		}
		// Slot i gets dates[i], so slots 0 to 4 hold the centre day minus 2 through plus 2.
		for (int i = 0; i < 5; i++) {
			View layout = inflater.inflate(R.layout.calendar_listview, null);
			pageViews.put(i, layout);
			bindPage(i, layout,dates[i]);
		}
		pagerAdapter = new CalendarPagerAdapter(new PagerCallback(this));
		viewPager.setAdapter(pagerAdapter);
		centerIndex = 2;
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
		viewPager.setCurrentItem(centerIndex);
		viewPager.setPageTransformer(true, new PageTransformer());
		updating = false;
	}
	/**
	 * bindPage
	 * @param loc
	 * @param layout
	 * @param dateNow
	 */
	private void bindPage(int loc,View layout,Date dateNow){
		// The items list is stored in pageItems and also handed to the adapter and the click
		// listener as the same instance. The empty view is attached only if the list is empty at
		// bind time.
		ImageView voiceImg =(ImageView) layout.findViewById(R.id.voiceImg);
		ListView calendarListView = (ListView) layout.findViewById(R.id.calendarListView);
		RelativeLayout createLayout = (RelativeLayout) layout.findViewById(R.id.createLayout);
		List<Object>items = loadItems(dateNow);
		pageItems.put(loc, items);
		if (items.isEmpty()) {
			calendarListView.setEmptyView(layout.findViewById(R.id.cal_listview_empty_view));
		}
		calendarListView.setAdapter(new EventAdapter(this,items));
		calendarListView.setOnItemClickListener(new ListItemClickListener(this,items,loc));
		calendarListView.setOnScrollListener(new ListScrollListener(this,items.size()));
		/* 中部的事件渲染 */
		createLayout.setOnClickListener(new ViewClickListener(this));
		voiceImg.setOnClickListener(new ViewClickListener(this));
	}
	/**
	 * openCreate
	 */
	final void openCreate(){
		final Intent intent = new Intent(instance, CreateEdit.class);
		intent.putExtra("isCreate", true);
		startActivity(intent);
	}
	/**
	 * Pops the top and pushes the day after or before it; for example, Jan 31 with isNext becomes
	 * Feb 1.
	 */
	private void pushAdjacentDate(boolean isNext) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(popDate());
		cal.add(Calendar.DAY_OF_MONTH, isNext ? 1 : -1);
		Date adjacent = cal.getTime();
		dateStack.push(adjacent);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return this.gestureDetector.onTouchEvent(event);
	}

	/**
	 * showDatePicker
	 * 
	 * @param year
	 * @param month
	 */
	public void showDatePicker(int year, int month) {
		// month is 1-based here. The day is set to 1 before the month, so a month shorter than
		// today's day cannot roll over; for example, on Mar 31, asking for February gives Feb 1
		// rather than a March date.
		java.util.Calendar dateAndTime = java.util.Calendar.getInstance();
		dateAndTime.set(java.util.Calendar.DAY_OF_MONTH, 1);
		dateAndTime.set(java.util.Calendar.YEAR, year);
		dateAndTime.set(java.util.Calendar.MONTH, month - 1);
		DatePickerDialog picker = new DatePickerDialog(instance, pickerListener, 0, true);
		picker.setDate(dateAndTime);
		picker.show();
	}

	/**
	 * 日期选择监听
	 */
	private DatePickListener pickerListener = new DatePickHandler(this);	
	/**
	 * 加载指定日期的项目计划、待办、日志、记事本和日程
	 * @param now
	 */
	private List<Object> loadItems(Date now) {
		
		List<Object> events = new ArrayList<Object>();
		
		// The WHERE fragment below keeps rows whose startdate to enddate range overlaps this day's
		// bounds. For example, a plan that started two days earlier and ends tonight is included.
		long todaystart = DateRangeUtils.getBoundary(now, true);
		long todayend = DateRangeUtils.getBoundary(now, false);
		
		String sqlDate = new StringBuilder(" and (" + "startdate<=" + todayend + " and enddate>=" + todaystart)
				.append(")").toString();
		// 首先查出该日的项目工作计划
		List<LXProjectPlanBean> allList = MyApp.database.findAllByWhere(LXProjectPlanBean.class,
				"orgid=" + this.orgId + " and type=0 and not status=1" + sqlDate,"startdate asc");
		
		//有些已经结束但未完成和已超时的项目工作计划也查询出来并过滤掉
		
		Iterator<LXProjectPlanBean> it = allList == null ? null : allList.iterator();
		// Among the plans found, those with a nonzero status whose end time has already passed are
		// removed. Plans with status 0 stay even when they have ended.
		if (it != null) {
			while (it.hasNext()) {
				final LXProjectPlanBean item = it.next();
				if (item != null && item.getStatus() != 0
						&& item.getEnddate() < System.currentTimeMillis()) {
					it.remove();
				}
			}
		}
		
		if (allList != null && allList.size() > 0) {
			events.addAll(allList);
		}
		//下面查询所有的待办悬浮窗
		List<LXTodoBean> allTodoList = MyApp.database.findAllByWhere(LXTodoBean.class,"orgid=" + this.orgId + sqlDate,"startdate asc");
		
		//同样有些已经结束的待办悬浮窗也查询出来并过滤掉
		Iterator<LXTodoBean> todoit = allTodoList == null ? null : allTodoList.iterator();
		if (todoit != null) {
			while (todoit.hasNext()) {
				final LXTodoBean item = todoit.next();
				if (item != null && item.getStatus() != 0
						&& item.getEnddate() < System.currentTimeMillis()) {
					todoit.remove();
				}
			}
		}
		
		int allTodoSize = allTodoList == null ? 0 : allTodoList.size();
		
		if(allTodoSize > 0){
			if(allTodoSize == 1){// 如果只有一个该日待办事项，设置扩展字段
				LXTodoBean item = allTodoList.get(0);
				if(item.getStartdate() < todaystart && item.getEnddate() > todayend){
					item.setExtra("全天");
				}else if(item.getEnddate() <= todayend){
					item.setStartdate(item.getEnddate());
				}
			}else{// !=1
				Collections.sort(allTodoList,new TodoComparator(this,todaystart,todayend));
			}
			events.addAll(allTodoList);
		}
		
		//查询个人日志
		List<LXLogBean> list1 = MyApp.database.findAllByWhere(LXLogBean.class,
				"isOwn==0 and orgId==" + this.orgId + " and createDate between " + todaystart + " and "
						+ todayend, " createDate asc");
		if (list1 != null && list1.size() > 0) {
			events.addAll(list1);
		}
		//查询工作记事本
		List<NotePadBean> list2 = MyApp.database.findAllByWhere(NotePadBean.class,
				"createDate between " + todaystart + " and " + todayend, " createDate asc");
		if (list2 != null && list2.size() > 0) {
			events.addAll(list2);
		}
		//查询日程
		List<AgendaBean> allAgendas = MyApp.database.findAllByWhere(AgendaBean.class, 
				"orgid=" + this.orgId+ " and status=0" + sqlDate, "startdate asc");
		int allAgendaSize = allAgendas == null ? 0 : allAgendas.size();
		
		if(allAgendaSize > 0){
			if(allAgendaSize == 1){// 如果只有一个该日日程事项，设置扩展字段
				AgendaBean item = allAgendas.get(0);
				if(item.getStartdate() < todaystart && item.getEnddate() > todayend){
					item.setExtra1("全天");
				}else if(item.getEnddate() <= todayend){
					item.setStartdate(item.getEnddate());
				}
			}else{// 排序
				Collections.sort(allAgendas,new AgendaComparator(this,todaystart,todayend));
			}
			events.addAll(allAgendas);
		}
	
		return events;
	}

	/**
	 * 弹出栈顶日期
	 * 
	 * @return
	 */
	public Date popDate() {
		// Returns null instead of throwing when the stack is empty.
		return dateStack.size() > 0 ? dateStack.pop() : null;
	}

	/**
	 * computeDates
	 * 
	 * @param centerDate
	 */
	protected void computeDates(Date centerDate) {
		// Calendar arithmetic crosses month and year ends; for example, a Mar 1 centre yields Feb
		// 27 and Feb 28 (non-leap) before it. dates[2] keeps the caller's own Date instance, while
		// the other entries are new objects.
		if (dates != null) {
			for (int i = 0; i < 5; i++) {
				switch (i) {
				case 0:
					Calendar headCal = Calendar.getInstance();
					headCal.setTime(centerDate);
					headCal.add(Calendar.DAY_OF_MONTH, -2);
					dates[0] = headCal.getTime();
					break;
				case 1:
					Calendar previous = Calendar.getInstance();
					previous.setTime(centerDate);
					previous.add(Calendar.DAY_OF_MONTH, -1);
					dates[1] = previous.getTime();
					break;
				case 2:
					dates[2] = centerDate;
					break;
				case 3:
					Calendar next = Calendar.getInstance();
					next.setTime(centerDate);
					next.add(Calendar.DAY_OF_MONTH, 1);
					dates[3] = next.getTime();
					break;
				case 4:
					Calendar tailCal = Calendar.getInstance();
					tailCal.setTime(centerDate);
					tailCal.add(Calendar.DAY_OF_MONTH, 2);
					dates[4] = tailCal.getTime();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 移动页面
	 * 
	 * @param centerDate
	 * @param isLeft
	 */
	private void shiftPages(Date centerDate, boolean isLeft, HashMap<Integer, List<Object>> tempItemMap) {
		// Only the slot that falls out of the window is reloaded, and its list is stored in
		// tempItemMap under that slot. The other four pages keep their views and data.
		final List<Object> items = new ArrayList<Object>();
		final List<Object> resItems = new ArrayList<Object>();
		// The tail slot is reused for centre minus 3, and the new centre becomes centre minus 1.
		// For centre Mar 10 with head 0 and tail 4, slot 4 loses Mar 12 and gains Mar 7, dates
		// becomes Mar 7 to Mar 11, head becomes 4 and tail becomes 3.
		if (isLeft) {//向右移动，须打开最左边天页面
			Calendar headCal = Calendar.getInstance();
			headCal.setTime(centerDate);
			headCal.add(Calendar.DAY_OF_MONTH, -3);
			items.addAll(loadItems(headCal.getTime()));
			// 页面数组拿到尾部，重新增加到头部
			tempItemMap.put(tailIndex, items);
			ListView lv = (ListView) pageViews.get(tailIndex).findViewById(R.id.calendarListView);
			EventAdapter adapter = new EventAdapter(CaldroidActivity.this,items);
			lv.setAdapter(adapter);
			if (items.isEmpty()) {
				lv.setEmptyView(pageViews.get(tailIndex).findViewById(R.id.cal_listview_empty_view));
			}
			headCal.add(Calendar.DAY_OF_MONTH, 2);
			// 重新计算dates数组
			computeDates(headCal.getTime());
			if (headIndex == 0) {
				headIndex = 4;
			} else {
				headIndex -= 1;
			}
			if (tailIndex == 0) {
				tailIndex = 4;
			} else {
				tailIndex -= 1;
			}
		} else {//向左移动，须打开最右边天页面
			Calendar tailCal = Calendar.getInstance();
			tailCal.setTime(centerDate);
			tailCal.add(Calendar.DAY_OF_MONTH, 3);
			items.addAll(loadItems(tailCal.getTime()));
			tempItemMap.put(headIndex, items);
			ListView lv = (ListView) pageViews.get(headIndex).findViewById(R.id.calendarListView);
			EventAdapter adapter = new EventAdapter(CaldroidActivity.this,items);
			lv.setAdapter(adapter);
			if (items.isEmpty()) {
				lv.setEmptyView(pageViews.get(headIndex).findViewById(R.id.cal_listview_empty_view));
			}
			tailCal.add(Calendar.DAY_OF_MONTH, -2);
			// 重新计算dates数组
			computeDates(tailCal.getTime());
			if (headIndex == 4) {
				headIndex = 0;
			} else {
				headIndex += 1;
			}
			if (tailIndex == 4) {
				tailIndex = 0;
			} else {
				tailIndex += 1;
			}
		}
	}
	/**
	 * updateNotePad
	 * @param bean
	 * @param flag   是否是更新或添加
	 */
	public void updateNotePad(NotePadBean bean,boolean flag) {
		// With flag true, matching entries are updated and, if none exists, the bean is added.
		// With flag false, a matching entry is removed.
		boolean isOld = false;
		for (int i = 0; i < dates.length; i++) {
			Date date = dates[i];
			final long todaystart = DateRangeUtils.getBoundary(date,true);
			final long todayend = DateRangeUtils.getBoundary(date,false);
			if (bean.getCreateDate() >= todaystart && bean.getCreateDate() <= todayend) {
				// 该日期所在的页面位置
				int loc = (i - (2 - this.centerIndex) + 5) % 5;
				List<Object> items = pageItems.get(loc);
				for (Object obj : items) {
					if (!(obj instanceof NotePadBean))
						continue;
					NotePadBean b = (NotePadBean) obj;
					// A match requires either the same positive msgId or the same local id.
					if ((bean.getMsgId() > 0 && bean.getMsgId() == b.getMsgId()) || bean.getId() == b.getId()) {
						if(flag){
							b.setTitle(bean.getTitle());
							b.setLocalStatus(bean.getLocalStatus());
							b.setLastDate(bean.getLastDate());
							b.setContent(bean.getContent());
							b.setRemark(bean.getRemark());
							b.setType(bean.getType());
							b.setMsgId(bean.getMsgId());
						}else{
							// Removing inside the for-each loop is followed at once by break, so
							// the iterator is never advanced after the change.
							items.remove(obj);
						}
						isOld = true;
						break;
					}
				}
				// 新添加项
				if (!isOld && flag) {
					items.add(bean);
				}
				((EventAdapter) ((ListView) pageViews.get(loc).findViewById(R.id.calendarListView)).getAdapter())
						.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onAgendaUpdate(int result_code, int method_id, AgendaBean bean) {
		// On success, the server-assigned fields are copied into pendingAgenda, which is then
		// inserted when method_id is 0 or updated when it is 1; other ids write nothing. Message 1
		// is posted in every case and carries result_code and method_id.
		if (result_code == 0 && pendingAgenda != null && bean != null) {
			// 更新local表
			pendingAgenda.setCreatedate(bean.getCreatedate());
			pendingAgenda.setAgendaId(bean.getAgendaId());
			pendingAgenda.setLocalId(bean.getLocalId());
			pendingAgenda.setExtra2(bean.getExtra2());
			switch (method_id) {
			case 0:
				MyApp.database.save(pendingAgenda);
				break;
			case 1:
				MyApp.database.update(pendingAgenda);
				break;
			}
		}
		handler.obtainMessage(1, result_code,method_id).sendToTarget();
	}

	/**
	 * 工作记事本
	 */
	@Override
	public void onNotePadUpdated(int result_code, int localId, int lxid, int localStatus, int type, long createDate) {
		// Reloads the row by local id and posts message 4 with it. A failed result posts nothing.
		if (result_code == 0) {
			List<NotePadBean> notePadBeans = MyApp.database.findAllByWhere(NotePadBean.class, "id = " + localId);
			if (notePadBeans.size() > 0) {
				handler.obtainMessage(4, notePadBeans.get(0)).sendToTarget();
			}
		}
	}

	@Override
	public void onNotePadDeleted(int result_code, int localId, int lxid, long createDate) {
		// The local row is found by server id (msgId). Message 5 is posted with the loaded bean
		// before that row is deleted, so the handler still receives the object. A failure posts
		// message -1.
		if (result_code == 0) {
			List<NotePadBean> beans = MyApp.database.findAllByWhere(NotePadBean.class, "msgId==" + lxid);
			if (beans.size() > 0) {
				NotePadBean bean = beans.get(0);
				if (bean == null) {
					Logger.warn("onNotePadDel bean is null.");
				} else {
					handler.obtainMessage(5, bean).sendToTarget();
					MyApp.database.deleteById(NotePadBean.class, "" + bean.getId());
				}
			} else {
				Logger.warn("onNotePadDel bean list size is zero.");
			}
		} else {
			Logger.error("onNotePadDel fail.");
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * Created on first use and reused for later progress displays.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The agenda waiting for a server reply. onAgendaUpdate writes to the database only when this
	 * is non-null.
	 */
	AgendaBean pendingAgenda = null;
	
	/**
	 * Callbacks in this class post messages 0, 1, 4, 5, 6 and -1 here instead of changing views
	 * themselves.
	 */
	public Handler handler = new MessageHandler(this);

	private void showProgress(String title, String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(instance);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(msg);
		progressDialog.setTitle(title);
		progressDialog.show();
	}

	final void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 returns a notepad: resultCode 0 means it was saved, and any other code
		// means delete. A missing data intent throws inside the try, where it is caught and
		// printed.
		if (requestCode == 1) {// notepad
			try {
				NotePadBean bean = (NotePadBean) data.getSerializableExtra("data");
				if (bean != null) {
					if (resultCode == 0) {
						updateNotePad(bean,true);
					} else {
						deleteNotePad(bean);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteNotePad(NotePadBean notePadBean) {
		// A notepad already sent to the server needs the network: the delete is sent and message 6
		// is posted after 15 seconds, while the local row is removed later in onNotePadDeleted.
		// With no network nothing happens. An unsent notepad is deleted locally and message 5 is
		// posted at once.
		if (notePadBean.getLocalStatus() || notePadBean.getMsgId() > 0) {
			// 已发送的记事本
			if (ToastUtils.checkNetwork(this, false)) {
				MyApp.app.hub.dispatcher.sendDelete(notePadBean);
				handler.sendEmptyMessageDelayed(6, 15000L);
			}
		} else {
			MyApp.database.delete(notePadBean);
			// 未发送记事本=已删除的记事本
			handler.obtainMessage(5, notePadBean).sendToTarget();
		}
	}

	@Override
	public void onLogChanged(int types, List<Object> logList) {
		if(logList != null){
			Date now = dateStack.peek();
			Date headDate = new Date(now.getTime() - 2*24*60*60*1000);
			Date tailDate = new Date(now.getTime() + 2*24*60*60*1000);
			long headTime = DateRangeUtils.getBoundary(headDate, true);
			long tailTime = DateRangeUtils.getBoundary(tailDate, false);
			for(int i = 0; i < logList.size(); i++){
				HashMap<String,Object> map = (HashMap<String, Object>) logList.get(i);
				if(map.get("logbean") != null){
					long date = ((LXLogBean)map.get("logbean")).getCreateDate();
					if (date >= headTime && date <= tailTime) {
						handler.sendEmptyMessage(0);
						return;
					}
				}
			}
		}
	}
}
