/*
 * Displays a day-by-day work calendar as five reusable ViewPager pages. Each page is an expandable
 * list of one day's items from the local database, split into a done-or-created group and an
 * unfinished group. onCreate pushes today onto dateStack and calls initPages, which fills
 * pageDates with five consecutive days and binds one inflated view per slot. When paging,
 * shiftPages refills only the outermost slot and rotates firstPageIndex/lastPageIndex modulo 5.
 * The activity registers as a listener with the protocol objects in onResume and removes itself in
 * onPause; those callbacks hand UI work to handler as numbered messages.
 */
package cn.beldano.version_enterprise.calendar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.CrmMemberDao;
import cn.beldano.um3.data.CrmMessageDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.view.DatePickListener;
import cn.beldano.um3.ui.view.DatePickerDialog;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.callback.NotePadListener;
import cn.beldano.umlx.protocol.callback.WorkItemListener;
import cn.beldano.umlx.protocol.callback.WorkLogListener;
import cn.beldano.umlx.enums.WorkPanelCategory;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.calendar.callback.CalendarCallback;
import cn.beldano.version_enterprise.calendar.action.CreateEdit;
import cn.beldano.version_enterprise.calendar.calendar.CalendarPagerAdapter;
import cn.beldano.version_enterprise.calendar.view.CalendarPanel;
import cn.beldano.version_enterprise.calendar.view.WorkPanelListAdapter;
import cn.beldano.version_enterprise.db.dao.StaffDao;
import cn.beldano.version_enterprise.db.bean.AgendaBean;
import cn.beldano.version_enterprise.db.bean.CrmMember;
import cn.beldano.version_enterprise.db.bean.CrmMessage;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import com.beldano.mytextedit.TextEditor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class WorkPanelActivity extends FragmentActivity implements WorkLogListener, NotePadListener, WorkItemListener, CalendarCallback {

	/**
	 * Set in onCreate and onResume, and cleared in onDestroy only while it still points to this
	 * instance, so an older instance being destroyed cannot null out a newer one. Several methods
	 * use it as their Context, including inflation, DAOs, the date picker and the progress dialog.
	 */
	public static WorkPanelActivity current = null;
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean resumed = false;
	
	// Icon id numbers and accordingly colors of calendar entities.
	static final int[] sectionIcons = {R.drawable.enterprise_version_9, R.drawable.enterprise_version_2,
											   R.drawable.enterprise_version_3, R.drawable.enterprise_version_4, R.drawable.enterprise_version_11,};

	/**
	 * Five entries, one for each entry of sectionIcons at the same index.
	 */
	static final String[] categoryColors = {"#3dcc72", "#ffb303", "#02bcf5", "#f6583f", "#41d9cc"};
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (value 1) maps to index 0.
	 */
	private static final String[] weekdayNames = {"星期日", "星期一", "星期二", "星期三", "星期四",
		 			 "星期五", "星期六"};
	
	//region ========== Widgets ===========
	private TextView backText;
	private TextView titleText;	
	
	private ImageView workspaceImage;
	ImageView rightImage;
	
	private TextView dateText;
	private TextView weekText;
	private ImageView leftArrowImage;
	private ImageView rightArrowImage;
	ImageView todayImage;
	
	View rootView;
	//endregion
	
	CalendarPanel pageRefresher;
	private ProgressDialog progressDialog;
	
	private LayoutInflater inflater = null;
	
	/**
	 * ViewPager position currently shown; initPages sets it to 2, the middle of the five pages.
	 */
	int currentPage = 0;
	/**
	 * Slot key in pageViews/pageItems that holds the earliest of the five dates; shiftPages
	 * rotates it through 0..4.
	 */
	protected int firstPageIndex = 0;
	/**
	 * Slot key that holds the latest of the five dates; it always stays one step behind
	 * firstPageIndex modulo 5.
	 */
	protected int lastPageIndex = 4;
	
	/**
	 * Read once when the instance is constructed and used as the organisation filter in the day
	 * queries.
	 */
	final int orgId = MyApp.instance.getOrgId();
    /**
     * Read once at construction; the day queries use it to keep only records created by this user.
     */
    final int userId = AppContext.getInstance().getUser().getUmid();
	   
    public boolean enabled = true;
    /**
     * Raised for the whole of initPages, including the setCurrentItem call that can fire
     * page-change callbacks.
     */
    protected boolean loadingPages = false;
	
    /** Five pages for the view pager */
	public ViewPager viewPager = null;				//Calendar view pager
	private PagerAdapter pagerAdapter = null;		
	
	RelativeLayout titleLayout = null;
	
	/**
	 * The top element is the date currently shown. shiftDate pops it and pushes its replacement,
	 * and initToday pushes only onto an empty stack.
	 */
	public Stack<Date> dateStack = new Stack<Date>();
	/**
	 * Five consecutive days with the selected date at index 2, refilled by computePageDates.
	 */
	Date[] pageDates = new Date[5];
	
	/**
	 * Maps slot keys 0..4 to the inflated list views; initPages replaces all five, while
	 * shiftPages reuses them.
	 */
	public SparseArray<View> pageViews = null;
	
	// 每页的列表项
	HashMap<Integer, List<List<Object>>> pageItems = new HashMap<Integer, List<List<Object>>>(5);
	
	TextEditor textEditor = null;
	
	/**
	 * Formatted as yyyy-MM-dd from the date pushed at first start; updateDateHeader compares
	 * against it to show todayImage.
	 */
	private String todayString = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
    private final int defaultPage = 1;
    /**
     * True while rightImage is left at -45 degrees by a fill-after rotation; refreshView rotates
     * it back and clears the flag.
     */
    boolean iconRotated = false;
	
	AdapterView.OnItemClickListener menuItemClickListener = new MenuItemClickListener(this);
	PopupWindow.OnDismissListener menuDismissListener = new MenuDismissListener(this);
	
	public WorkPanelActivity(){}
	
	//region ============ Activity Lifecycle ==============
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rootView = inflater.inflate(R.layout.workpanel_main, null);
		
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		PreDrawListener listener = new PreDrawListener(this);
		
		// The pre-draw listener is attached to the root's tree observer before the view is shown,
		// so it sees the first draw.
		vto.addOnPreDrawListener(listener);
		setContentView(rootView);
		
		// Assigned before bindViews and initPages because initPages builds its LayoutInflater from
		// current.
		current = this;
		bindViews();				// Bind components to basic functionalities
		initToday();				// Push today onto the date stack
		// Relies on initToday having pushed a date, since peek on an empty stack would throw.
		initPages(dateStack.peek());		// Construct the agenda pages
	}
	
	/**
	 * Life cycle callbacks
	 */
	@Override
	protected void onResume() {
		super.onResume();

		current = this;
		resumed = true;
		
		// Registration has to happen here and be undone in onPause, so protocol callbacks reach
		// the activity only while it is in the foreground.
		registerActivity();					// Register the current activity to all necessary objects
		// Runs a RefreshTask through TaskRunner, which receives this activity.
		TaskRunner.run(new RefreshTask(this));
		// Also asks the note protocol to refresh; its results come back through the
		// NotePadListener callbacks registered above.
		MyApp.instance.lxProtocols.notePadProtocol.refresh(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		resumed = false;		
		// Removes the same keys that registerActivity added; the keys have to match or the old
		// entries would remain in the maps.
		unregisterActivity();
	}
	
	@Override
	protected void onDestroy() {
		if(current == this){
			current = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Register the current activity to all necessary objects
	 */
	private void registerActivity(){		
		// The work-panel map uses a literal key, while the other maps use the class's simple name;
		// unregisterActivity mirrors both.
		MyApp.instance.coreProtocols.workPanelProtocol.listeners.put("WorkPanelActivity", this);
		MyApp.instance.lxProtocols.notePadProtocol.agendaListeners.put(this.getClass().getSimpleName(), this);
		MyApp.instance.lxProtocols.notePadProtocol.notePadListeners.put(this.getClass().getSimpleName(), this);
		
		// UMService.instance can be null, in which case no notification listener is added.
		if(UMService.instance != null){
			UMService.instance.notifyListeners.put(this.getClass().getSimpleName(), this);
		}
	}
	
	private void unregisterActivity(){
		MyApp.instance.coreProtocols.workPanelProtocol.listeners.remove("WorkPanelActivity");
		MyApp.instance.lxProtocols.notePadProtocol.agendaListeners.remove(this.getClass().getSimpleName());
		MyApp.instance.lxProtocols.notePadProtocol.notePadListeners.remove(this.getClass().getSimpleName());
		
		if(UMService.instance != null){
			UMService.instance.notifyListeners.remove(this.getClass().getSimpleName());
		}
	}
	//endregion
	
	//region ============ Init Stage ===============
	/**
	 * Initialize today's date
	 */
	final void initToday(){
		Calendar calendar = Calendar.getInstance();
		// Pushing only on an empty stack keeps a date that is already selected; todayString is
		// fixed at that first push.
		if(this.dateStack.size() == 0){
			this.dateStack.push(calendar.getTime());
			this.todayString = this.dateFormat.format(this.dateStack.peek());
		}
		
		// Runs on every call, so the header matches the top of the stack even when nothing was
		// pushed.
		this.updateDateHeader();
	}
	
	/**
	 * Bind components to basic functionalities
	 */
	private void bindViews(){
		//region ------ Navigation bar buttons ------
		titleLayout = (RelativeLayout) this.findViewById(R.id.titleLayout);
		backText = (TextView) this.findViewById(R.id.bacTxt);	// Back button
		titleText = (TextView) this.findViewById(R.id.titleTxt); // Title
		
		workspaceImage = (ImageView) this.findViewById(R.id.workspace_img_workpanel_main);		// Workspace button
		rightImage = (ImageView) this.findViewById(R.id.rightImg);			// Right side function button
		//endregion
		
		//region ------ Toolbar buttons --------
		dateText = (TextView) this.findViewById(R.id.dateTxt);
		weekText = (TextView) this.findViewById(R.id.week_text_activity_workpanel);
		leftArrowImage = (ImageView) this.findViewById(R.id.leftArrow);
		rightArrowImage = (ImageView) this.findViewById(R.id.rightArrow);		
		todayImage = (ImageView) this.findViewById(R.id.todayImg);	
		
		//endregion	
		
		// Button event listeners
		backText.setOnClickListener(new ClickHandler(this));
		titleText.setOnTouchListener(new TitleTouchListener(this));
		workspaceImage.setOnClickListener(new ClickHandler(this));
		rightImage.setOnClickListener(new ClickHandler(this));
		
		dateText.setOnClickListener(new ClickHandler(this));
		leftArrowImage.setOnClickListener(new ClickHandler(this));
		rightArrowImage.setOnClickListener(new ClickHandler(this));
	}
	//endregion
	
	/**
	 * 刷新面板，并将右侧图标转回原位
	 */
	final void refreshView(){
		// Refreshes the panel and, if the right icon was left rotated, animates it back to 0
		// degrees.
		this.pageRefresher.refresh();
		if(iconRotated){
			rightImage.startAnimation(createRotateAnimation(this.iconRotated));
			iconRotated = false;
		}
	}
	
	/**
	 * Generate the rotation animation for right icon
	 */
	private static Animation createRotateAnimation(boolean backward){
		// A backward animation goes from -45 to 0 degrees and a forward one from 0 to -45. It
		// pivots at the view centre (0.5 of its own size), lasts 100 ms, and keeps its end angle
		// through fillAfter.
		float from = backward? -45:0;
		float to = backward?0:-45;
		Animation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
												  Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setStartOffset(0);
		animation.setDuration(100);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillAfter(true);
		
		return animation;
	}	
	
	//region ======== UI controls ==========
	/**
	 * 初始化日历视图
	 * @param currentDate
	 */
	public void initPages(Date currentDate){
		// For example, a currentDate of the 10th gives pageDates of the 8th, 9th, 10th, 11th and
		// 12th.
		this.computePageDates(currentDate);	
		
		// All five slots are rebuilt below in date order, so slot 0 again holds the earliest date
		// and slot 4 the latest.
		this.firstPageIndex = 0;
		this.lastPageIndex = 4;
		this.loadingPages = true;
		
		if(this.inflater == null){
			this.inflater = LayoutInflater.from(current);
		}
		
		// Init pages
		if(this.viewPager == null){
			this.viewPager = (ViewPager) this.findViewById(R.id.calendarViewPager);
		}
		
		if(this.pageViews == null){
			this.pageViews = new SparseArray<View>(5);
		}
		
		// Inflates five fresh views on every call, replacing any views stored earlier under keys
		// 0..4.
		for(int i = 0; i < 5; i++){
			View view = this.inflater.inflate(R.layout.workpanel_listview, null);
			this.pageViews.put(i, view);
			
			this.bindPageView(i, view, this.pageDates[i]);
		}
		
		this.pagerAdapter = new CalendarPagerAdapter(new PagerCallback(this));
		this.viewPager.setAdapter(this.pagerAdapter);
		
		// Start on the middle page
		this.currentPage = 2;
		this.viewPager.setOnPageChangeListener(new PageChangeListener(this));
		this.viewPager.setCurrentItem(this.currentPage);
		
		this.loadingPages = false;
	}
	
	/**
	 * Add adapter for each single calendar page
	 * @param pageIndex
	 * @param view
	 */
	private void bindPageView(int pageIndex, View view, Date pageDate){
		// 处理录音
		ImageView notepad_voice_voiceImg = (ImageView) view.findViewById(R.id.notepad_voice_img_workpanel_listview);
		ImageView voiceImg = (ImageView) view.findViewById(R.id.voiceImg);
		
		ExpandableListView expandList = (ExpandableListView) view.findViewById(R.id.expandlist_pageview_workpanel);
		RelativeLayout createLayout = (RelativeLayout) view.findViewById(R.id.createLayout);
		
		// The result is stored under the same slot key as the view, so the child-click listener
		// and updateNotePad can find the list that belongs to this view.
		List<List<Object>> pageItems = this.loadDayItems(pageDate);
		this.pageItems.put(pageIndex, pageItems);
		
		// The empty view is set only when both the done and the unfinished groups are empty.
		if(pageItems.get(0).isEmpty() && pageItems.get(1).isEmpty()){
			expandList.setEmptyView(view.findViewById(R.id.cal_listview_empty_view));
		}
		
		expandList.setAdapter(new WorkPanelListAdapter(this, pageItems));
		// Every group is expanded so that all items are visible without tapping group headers.
		for(int i = 0; i < expandList.getExpandableListAdapter().getGroupCount(); i++){
			expandList.expandGroup(i);
		}
		expandList.setOnChildClickListener(new ChildClickListener(this, pageItems, pageIndex));
		createLayout.setOnClickListener(new ClickHandler(this));
		notepad_voice_voiceImg.setOnClickListener(new ClickHandler(this));
		voiceImg.setOnClickListener(new ClickHandler(this));		
	}
	//endregion
	
	/**
	 * Open the create panel to create a new entity
	 */
	final void openCreateEditor(){
		Intent intent = new Intent(current, CreateEdit.class);
		// Marks the opened editor as creating a new entity rather than editing one.
		intent.putExtra("isCreate", true);
		this.startActivity(intent);
	}	
	
	/**
	 * Update the ListView after the notepad data is 
	 * fetched from server or created
	 * @param data
	 * @param isFetched
	 */
	public void updateNotePad(NotePadBean data, boolean isFetched){
		// Matches the note against each of the five page dates by checking its createDate against
		// that day's bounds.
		boolean update = false;
		Date pageDay = null;
		for(int i = 0; i < this.pageDates.length; i++){
			pageDay = this.pageDates[i];
			long startToday = DateRangeUtils.getDayBound(pageDay, true);
			long endToday = DateRangeUtils.getDayBound(pageDay, false);
			if(data.getCreateDate() < startToday || data.getCreateDate() > endToday){
				continue;
			}
			
			// Get the index value for current page
			int pageIndex = (i - (2 - this.currentPage) + 5) % 5;
			
			Log.e("工作看板云记事本", "待更新数据索引值" + pageIndex);
			
			// Only the first group (done and created items) holds note entries, each shaped as
			// [category, label, bean].
			List<Object> items = this.pageItems.get(pageIndex).get(0);
			for(Object item : items){
				@SuppressWarnings("unchecked")
				List<Object> group = (List<Object>) item;
				if((WorkPanelCategory) group.get(0) != WorkPanelCategory.CLOUDNOTE_NEW){
					continue;
				}
				
				NotePadBean notepad = (NotePadBean) group.get(2);
				// A note matches when both have the same positive server msgId, or when their
				// local ids are equal.
				if((data.getMsgId() > 0 && data.getMsgId() == notepad.getMsgId())
						|| data.getId() == notepad.getId()){
					// A fetched note overwrites the displayed bean's fields in place; otherwise
					// the entry is removed.
					if(isFetched){
						notepad.setTitle(data.getTitle());
						notepad.setLocalStatus(data.getLocalStatus());
						notepad.setLastDate(data.getLastDate());
						notepad.setContent(data.getContent());
						notepad.setRemark(data.getRemark());
						notepad.setType(data.getType());
						notepad.setMsgId(data.getMsgId());
					}else {
						items.remove(item);
					}
					
					update = true;
					// The loop stops right after the list is changed, so iteration never continues
					// over the modified list.
					break;
				}
			}
			
			// A fetched note that is not already listed is inserted at the top of the group.
			if(!update && isFetched){
				List<Object> newGroup = new ArrayList<Object>();
				newGroup.add(WorkPanelCategory.CLOUDNOTE_NEW);
				newGroup.add("云记事本-新建");
				newGroup.add(data);
				items.add(0, newGroup);
			}
			
			WorkPanelListAdapter adapter = (WorkPanelListAdapter) ((ExpandableListView)
					this.pageViews.get(pageIndex).findViewById(R.id.expandlist_pageview_workpanel)).getExpandableListAdapter();
			adapter.notifyDataSetChanged();
		}
	}
	
	//region ======== UI controls events ========
	final void shiftDate(boolean moveNext){
		Calendar calendar = Calendar.getInstance();
		// Replaces the top of the stack, so the stack depth stays the same across shifts.
		Date currentDate = this.popCurrentDate();
		calendar.setTime(currentDate);
		
		int offset = moveNext? 1 : -1;
		calendar.add(Calendar.DAY_OF_MONTH, offset);
		this.dateStack.push(calendar.getTime());
		
		this.updateDateHeader();
	}
	
	private DatePickListener datePickListener = new DatePickedCallback(this);
	
	/**
	 * 显示时间选择控件
	 * @param year
	 * @param month
	 * @param day
	 */
	private void showDatePicker(int year, int month, int day) {
		// Fields that are not set keep the current time of day, and MONTH uses Calendar's
		// zero-based numbering.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		// The picked date is delivered to datePickListener, a DatePickedCallback bound to this
		// activity.
		DatePickerDialog picker = new DatePickerDialog(current, this.datePickListener, 0, false);
		picker.setCalendar(calendar);
		picker.show();
	}
	
	/**
	 * Update the date header, text view 等
	 */
	final void updateDateHeader(){
		Date currentDate = this.dateStack.peek();
		if(currentDate == null){
			return;	
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		// One is added because Calendar.MONTH starts at 0, so 5 March yields "3月5日".
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String weekDay = weekdayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		
		this.dateText.setText(new StringBuilder().append(month).append("月").append(day).append("日"));
		this.weekText.setText(new StringBuilder(weekDay));
		
		// The comparison uses formatted dates, so any time on the same day as todayString counts
		// as today.
		if(this.dateFormat.format(currentDate).equals(this.todayString)){
			this.todayImage.setVisibility(View.VISIBLE);
		}else{
			this.todayImage.setVisibility(View.INVISIBLE);
		}
	}
	
	//endregion
	
	/**
	 * 载入日程项目
	 * @param selectedDate
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<List<Object>> loadDayItems(Date selectedDate) {
		// Returns a two-element list: index 0 holds done and created items, index 1 holds
		// unfinished items. Each item is a list of [category, label, bean], optionally followed by
		// a related object.
		List<List<Object>> days = new ArrayList<List<Object>>();
		List<Object> completeItems = new ArrayList<Object>();// 完成及新建项目
		List<Object> unCompleteItems = new ArrayList<Object>();// 未完成项目

		// start and end are the day's bounds from DateRangeUtils; every query below filters on
		// them.
		long start = DateRangeUtils.getDayBound(selectedDate, true);
		long end = DateRangeUtils.getDayBound(selectedDate, false);
		
		// Overlap filter: a record from the 9th to the 12th passes for the 10th, because it starts
		// before the day ends and ends after the day starts.
		StringBuilder build = new StringBuilder(" and (startdate<=" + end
				+ " and enddate>=" + start + ")");
		
		// 项目计划录入的条目
		List<LXProjectPlanBean> proplanbeans = MyApp.db.findAllByWhere(
				LXProjectPlanBean.class, "orgid = " + this.orgId
						+ " and createumid = " + this.userId
						+ " and createdate >= " + start + " and createdate <= "
						+ end, "createdate desc");
		int procount = proplanbeans == null ? 0 : proplanbeans.size();
		if(procount > 0){
			for(int i = 0; i < proplanbeans.size(); i++){
				List<Object> dataItem = new ArrayList<Object>();
				dataItem.add(WorkPanelCategory.PLAN_NEW);
				dataItem.add("项目计划-新建");
				dataItem.add(proplanbeans.get(i));
				completeItems.add(dataItem);
			}
		}
		
		// 协助项目计划的条目，包括执行和未执行
		String ids = StaffDao.getStaffKey(this.userId, this.orgId);
		proplanbeans = MyApp.db.findAllByWhere(LXProjectPlanBean.class, 
				"(committelist = '" + ids + "' or committelist like '" + ids + ";%' or committelist like '%;" + ids 
				+ ";%' or committelist like '%;" + ids + "')" + build, "startdate desc");
		procount = proplanbeans == null ? 0 : proplanbeans.size();
		if(procount > 0){
			for(int i = 0; i < proplanbeans.size(); i++){
				LXProjectPlanBean bean = proplanbeans.get(i);
				List<Object> dataItem = new ArrayList<Object>();				
				// Status 1 puts a plan under the done group; any other status puts it under the
				// unfinished group.
				if(bean.getStatus() == 1){
					dataItem.add(WorkPanelCategory.PLAN_COMPLETION);
					dataItem.add("项目计划-完成");
					dataItem.add(bean);
					completeItems.add(dataItem);
				}else{
					dataItem.add(WorkPanelCategory.PLAN_TODO);
					dataItem.add("项目计划-待办");
					dataItem.add(bean);
					unCompleteItems.add(dataItem);
				}
				
				// This user's commits for this plan on this day become PLAN_EXECUTE entries, each
				// carrying the plan bean as a fourth element.
				List<LXProjectPlanCommitDetail> commitDetails = 
						MyApp.db.findAllByWhere(LXProjectPlanCommitDetail.class, 
								"projectid=" + bean.getProjectid() 
								+ " and orgid=" + bean.getOrgid()
								+ " and userid = '" + ids + "'"
								+ " and committedate >= " + start
								+ " and committedate <= " + end, "committedate desc");
				for(int j = 0; commitDetails != null && j < commitDetails.size(); j++){
					List<Object> executions = new ArrayList<Object>();
					executions.add(WorkPanelCategory.PLAN_EXECUTE);
					executions.add("项目计划-执行");
					executions.add(commitDetails.get(j));
					executions.add(bean);
					completeItems.add(executions);
				}
			}
		}
		
		// 工作任务--本人录入的条目
		List<LXTodoBean> todobeans = MyApp.db.findAllByWhere(
				LXTodoBean.class, "orgid = " + this.orgId
						+ " and createumid = " + this.userId
						+ " and createdate >= " + start + " and createdate <= "
						+ end, "createdate desc");
		int todobeancount = todobeans == null ? 0 : todobeans.size();
		if(todobeancount > 0){
			for(int i = 0; i < todobeans.size(); i++){
				List<Object> dataItem = new ArrayList<Object>();
				dataItem.add(WorkPanelCategory.TODO_NEW);
				dataItem.add("工作任务-新建");
				dataItem.add(todobeans.get(i));
				completeItems.add(dataItem);
			}
		}
		
		// 协助工作任务的条目，包括执行和未执行
		todobeans = MyApp.db.findAllByWhere(LXTodoBean.class, 
				"(committelist = '" + ids + "' or committelist like '" + ids + ";%' or committelist like '%;" + ids 
				+ ";%' or committelist like '%;" + ids + "')" + build, "startdate desc");
		todobeancount = todobeans == null ? 0 : todobeans.size();
		if(todobeancount > 0){
			// A single task needs no sort. If it spans the whole day it is tagged "全天"; if it ends
			// within the day, its in-memory startdate is set to its enddate.
			if(todobeancount == 1){
				LXTodoBean todo = todobeans.get(0);
				if(todo.getStartdate() < start && todo.getEnddate() > end){
					todo.setExtra("全天");
				}
				else if(todo.getEnddate() <= end){
					todo.setStartdate(todo.getEnddate());
				}
			}else{
				Collections.sort(todobeans, new TodoComparator(this, start, end));
			}
			for(int i = 0; i < todobeans.size(); i++){
				LXTodoBean bean = todobeans.get(i);
				List<Object> dataItem = new ArrayList<Object>();				
				if(bean.getStatus() == 1){
					dataItem.add(WorkPanelCategory.TODO_COMPLETION);
					dataItem.add("工作任务-完成");
					dataItem.add(bean);
					completeItems.add(dataItem);
				}else{
					dataItem.add(WorkPanelCategory.TODO_TODO);
					dataItem.add("工作任务-待办");
					dataItem.add(bean);
					unCompleteItems.add(dataItem);
				}
				
				List<LXToDoCommitDetailBean> commitDetails = 
						MyApp.db.findAllByWhere(LXToDoCommitDetailBean.class, 
								"jobid=" + bean.getJobid() 
								+ " and orgid=" + bean.getOrgid()
								+ " and userid = '" + ids + "'"
								+ " and committedate >= " + start
								+ " and committedate <= " + end, "committedate desc");
				for(int j = 0; commitDetails != null && j < commitDetails.size(); j++){
					List<Object> executions = new ArrayList<Object>();
					executions.add(WorkPanelCategory.TODO_EXECUTE);
					executions.add("工作任务-执行");
					executions.add(commitDetails.get(j));
					executions.add(bean);
					completeItems.add(executions);
				}
			}
		}
		
		//工作日志
		List<LXLogBean> logs = MyApp.db.findAllByWhere(LXLogBean.class, 
				"isOwn == 0 and orgId==" + this.orgId + " and createDate between " 
				+ start + " and " + end, " createDate desc");
		for(int i = 0; logs != null && i < logs.size(); i++){
			List<Object> group = new ArrayList<Object>();
			group.add(WorkPanelCategory.WORKLOG_NEW);
			group.add("工作日志-新建");
			group.add(logs.get(i));
			completeItems.add(group);
		}
		
		//云记事本
		List<NotePadBean> notes = MyApp.db.findAllByWhere(NotePadBean.class, 
				"createDate between " + start + " and " + end, " createDate desc");
		for(int i = 0; notes != null && i < notes.size(); i++){
			List<Object> group = new ArrayList<Object>();
			group.add(WorkPanelCategory.CLOUDNOTE_NEW);
			group.add("云记事本-新建");
			group.add(notes.get(i));
			completeItems.add(group);
		}
		
		//个人网络日程
		List<AgendaBean> agendaBeans = MyApp.db.findAllByWhere(AgendaBean.class, 
				"orgid=" + this.orgId + " and status=0" + build, "startdate desc");
		int agendacount = agendaBeans == null ? 0 : agendaBeans.size();
		if(agendacount > 0){
			if(agendacount == 1){
				AgendaBean agenda = agendaBeans.get(0);
				if(agenda.getStartdate() < start && agenda.getEnddate() > end){
					agenda.setExtra1("全天");
				}
				else if(agenda.getEnddate() <= end){
					agenda.setStartdate(agenda.getEnddate());
				}
			}else{
				Collections.sort(agendaBeans, new AgendaComparator(this, start, end));
			}
			for(int i = 0; i < agendaBeans.size(); i++){
				AgendaBean bean = agendaBeans.get(i);
				List<Object> dataItem = new ArrayList<Object>();
				// extra2 equal to 1 marks an agenda as done.
				if(bean.getExtra2() == 1){
					dataItem.add(WorkPanelCategory.NETAGENDA_COMPLETION);
					dataItem.add("日程•工作-完成");
					dataItem.add(bean);
					completeItems.add(dataItem);
				}else {
					dataItem.add(WorkPanelCategory.NETAGENDA_TODO);
					dataItem.add("日程•工作-待办");
					dataItem.add(bean);
					unCompleteItems.add(dataItem);
				}
			}
		}
		
		// CRM客户资料初始化
		CrmMemberDao memberDao = new CrmMemberDao(current);
		memberDao.open();
		// Loads every member whose iedittype is not 2; the day and creator filter is applied in
		// the loop below. The full list is also kept to look up the member for each message.
		ArrayList<CrmMember> members = memberDao.query("iedittype<>?", 
				new String[]{"2"}, "createdate desc");
		memberDao.close();
		
		/**
		 * 添加客户资料
		 */
		for(int i = 0; members != null && i < members.size(); i++){
			if(members.get(i).getCreatedate() >= start && members.get(i).getCreatedate() <= end
					&& members.get(i).getCreateumid() == this.userId){
				List<Object> groups = new ArrayList<Object>();
				groups.add(WorkPanelCategory.CUSTOMER_NEW);
				groups.add("我的客户-新建");
				groups.add(members.get(i));
				completeItems.add(groups);
			}
		}
		
		/**
		 * 添加客户记录
		 */
		CrmMessageDao messageDao = new CrmMessageDao(current);
		messageDao.open();
		List<CrmMessage> messages = messageDao.query("edittype<>? and umid=? and createdate between ? and ?", 
				new String[]{"2", String.valueOf(this.userId), String.valueOf(start), String.valueOf(end)}, "createdate desc");
		messageDao.close();
		for(int i = 0; messages != null && i < messages.size(); i++){
			List<Object> groups = new ArrayList<Object>();
			groups.add(WorkPanelCategory.RECORD_NEW);
			groups.add("客户记录-新建");
			groups.add(messages.get(i));
			for(int j = 0; members != null && j < members.size(); j++){
				// Attaches the first member whose userid equals the message's crmuserid; a message
				// with no match keeps only three elements.
				if(members.get(j).getUserid().equals(messages.get(i).getCrmuserid())){
					groups.add(members.get(j));
					break;
				}
			}
			completeItems.add(groups);
		}
		
		// 返回日程集合
		days.add(completeItems);
		days.add(unCompleteItems);
		return days;
	}
	
	/**
	 * 出栈当前时间
	 * 
	 * @return
	 */
	public Date popCurrentDate() {
		// Returns null instead of throwing when the stack is empty.
		return (this.dateStack.size() > 0) ? this.dateStack.pop() : null;
	}
	
	/**
	 * 根据选择的日期计算五天的时间
	 */
	protected void computePageDates(Date currentDate) {
		if (this.pageDates != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentDate);
			
			// Starts two days back so the given date lands at index 2; the 10th gives the 8th
			// through the 12th.
			calendar.add(Calendar.DAY_OF_MONTH, -2);
			for (int i = 0; i < 5; i++) {
				this.pageDates[i] = calendar.getTime();
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}

	}
	
	/**
	 * Shift pages one step ahead/backward
	 * @param currentDate the date of the current page
	 * @param prev 是否向前一天翻动
	 */
	private void shiftPages(Date currentDate, boolean prev, HashMap<Integer, List<List<Object>>> currentItems){
		List<List<Object>> dayItems = new ArrayList<List<Object>>();
		List<View> headerViews = new ArrayList<View>();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		
		// Going back from a centre of the 10th, the slot that held the 12th (lastPageIndex) is
		// reloaded with the 7th. pageDates is recomputed around the 9th, and both indices step
		// down modulo 5, so 0 becomes 4.
		if(prev){
			//向昨天逐天显示
			calendar.add(Calendar.DAY_OF_MONTH, -3);
			dayItems = this.loadDayItems(calendar.getTime());
			// Stores the new day's items under the recycled slot's key so that pageItems stays
			// aligned with pageViews.
			currentItems.put(this.lastPageIndex, (ArrayList<List<Object>>) dayItems);
			
			// For items
			ExpandableListView expandListView = (ExpandableListView) this.pageViews.get(this.lastPageIndex).findViewById(R.id.expandlist_pageview_workpanel);
			expandListView.setAdapter(new WorkPanelListAdapter(this, dayItems));
			for(int i = 0; i < expandListView.getExpandableListAdapter().getGroupCount(); i++){
				expandListView.expandGroup(i);
			}
			if(dayItems.get(0).isEmpty() && dayItems.get(1).isEmpty()){
				expandListView.setEmptyView(this.pageViews.get(this.lastPageIndex).findViewById(R.id.cal_listview_empty_view));
			}
			
			// Reset the date
			calendar.add(Calendar.DAY_OF_MONTH, 2);
			this.computePageDates(calendar.getTime());
			
			// Reset the new page index value
			if(this.firstPageIndex == 0){
				this.firstPageIndex = 4;
			}else{
				this.firstPageIndex--;
			}
			
			if(this.lastPageIndex == 0){
				this.lastPageIndex = 4;
			}else{
				this.lastPageIndex--;
			}
		}else{
			//向明天逐天显示
			calendar.add(Calendar.DAY_OF_MONTH, 3);
			dayItems = this.loadDayItems(calendar.getTime());
			currentItems.put(this.firstPageIndex, (ArrayList<List<Object>>) dayItems);
			
			// For items			
			ExpandableListView expandListView = (ExpandableListView) this.pageViews.get(this.firstPageIndex).findViewById(R.id.expandlist_pageview_workpanel);
			expandListView.setAdapter(new WorkPanelListAdapter(this, dayItems));
			for(int i = 0; i < expandListView.getExpandableListAdapter().getGroupCount(); i++){
				expandListView.expandGroup(i);
			}
			if(dayItems.get(0).isEmpty() && dayItems.get(1).isEmpty()){
				expandListView.setEmptyView(this.pageViews.get(this.firstPageIndex).findViewById(R.id.cal_listview_empty_view));
			}
		
			// Reset the date
			calendar.add(Calendar.DAY_OF_MONTH, -2);
			this.computePageDates(calendar.getTime());
			
			// Reset the new page index value
			if(this.firstPageIndex == 4){
				this.firstPageIndex = 0;
			}else{
				this.firstPageIndex++;
			}
			
			if(this.lastPageIndex == 4){
				this.lastPageIndex = 0;
			}else{
				this.lastPageIndex++;
			}
		}	
	}
	
	//region =========== Network operations ==============	
	AgendaBean editingAgenda = null;
	NotePadBean editingNote = null;
	
	@Override
	public void onAgendaChanged(int resultCode, int action, AgendaBean entity) {
		// Server-assigned ids, creation date and extra2 are copied onto the edited agenda only on
		// success and only when both objects are present.
		if(resultCode == 0 && editingAgenda != null && entity != null){
			editingAgenda.setCreatedate(entity.getCreatedate());
			editingAgenda.setAgendaId(entity.getAgendaId());
			editingAgenda.setLocalId(entity.getLocalId());
			editingAgenda.setExtra2(entity.getExtra2());
			
			switch(action){
				// Action 0 inserts the agenda locally, action 1 updates it, and any other action
				// leaves the database untouched.
				case 0: // Create
					MyApp.db.save(this.editingAgenda);
					break;
				case 1: // Update
					MyApp.db.update(this.editingAgenda);
					break;
				default:
					break;
			}
		}
		
		// Always posts message 1 with resultCode as arg1 and action as arg2, so the handler also
		// hears about failures.
		this.handler.obtainMessage(1, resultCode, action).sendToTarget();
	}
	
	@Override
	public void onNoteFetched(int resultCode, int id, int msgId, int type, int createDate, long createId) {
		boolean result = resultCode == 0;
		if(result){
			// Reloads the note by local id and posts it as message 4 only when the fetch succeeded
			// and the row exists.
			List<NotePadBean> notes = MyApp.db.findAllByWhere(NotePadBean.class, "id = " + id);
			if(notes.size() > 0){
				this.handler.obtainMessage(4, notes.get(0)).sendToTarget();
			}
		}	
	}
	
	@Override
	public void onNotePadDeleted(int resultCode, int id, int msgId, long timestamp) {
		boolean result = resultCode == 0;
		if(result){
			// Looks the local note up by server msgId. It posts the bean as message 5 and only
			// then deletes the local row.
			List<NotePadBean> list = MyApp.db.findAllByWhere(NotePadBean.class, "msgId==" + msgId);
			if (list.size() > 0) {
				NotePadBean bean = list.get(0);
				if (bean != null) {
					this.handler.obtainMessage(5, bean).sendToTarget();
					MyApp.db.deleteById(NotePadBean.class, bean.getId() + "");
				} else {
					Logger.warn("onNotePadDel bean is null.");
				}
			}else {
				Logger.warn("onNotePadDel bean list size is zero.");
			}
		}else {
			Logger.error("onNotePadDel fail.");
			// On failure, message -1 is posted.
			this.handler.sendEmptyMessage(-1);
		}
	}
	//endregion
	
	private void showProgress(String title, String text) {
		// A single dialog is created lazily and then reused, with its title and message reset on
		// each call.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(current);
		}

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(text);
		progressDialog.setTitle(title);
		progressDialog.show();
	}

	final void hideProgress(){
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 1, which carries note edit results, is handled; any exception while
		// reading the result is printed and swallowed.
		switch(requestCode){
			case 1: // Notepad modification results
				try{
					NotePadBean notepadEntity = (NotePadBean) data.getSerializableExtra("data");
					if(notepadEntity == null){
						break;
					}
					
					// Resultcode == 0, means modify it, otherwise, remove it
					if(resultCode == 0){
						this.updateNotePad(notepadEntity, true);
					}else{
						this.removeNotePad(notepadEntity);
					}
				} catch(Exception e){
					e.printStackTrace();
				}
				break;
		}
	}
	
	/**
	 * 删除云记事本：仅本地的记录直接删除，否则请求服务器删除
	 * @param bean
	 */
	public void removeNotePad(NotePadBean bean) {
		// A note with localStatus false and no positive msgId is deleted directly and announced as
		// message 5.
		if (!bean.getLocalStatus() && bean.getMsgId() <= 0) {
			MyApp.db.delete(bean);
			this.handler.obtainMessage(5, bean).sendToTarget();
		} else {
			if (ToastUtils.checkNetwork(this, false)) {
				// Otherwise, deletion goes through the protocol only when checkNetwork allows it,
				// and message 6 is scheduled 15 seconds (15 * 1000 ms) later.
				MyApp.instance.lxProtocols.notePadProtocol.deleteNotePad(bean);
				this.handler.sendEmptyMessageDelayed(6, 15 * 1000);
			}
		}
	}
	
	private void showTips(int resId, int text) {
		try {
			// The tip is shown only when shouldShowTip allows it for resId; any exception is
			// printed and swallowed.
			if (ToastUtils.shouldShowTip(this, resId, true)) {
				ToastUtils.showTip(this, R.layout.enterprise_page_tips, text, null, rootView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLogsLoaded(int flag, List<Object> params) {
		if(params != null){
			Date today = this.dateStack.peek();
			// The window spans the five displayed days: with the 10th on top of the stack, it runs
			// from the start of the 8th to the end of the 12th, using 86400000 ms per day.
			Date begin = new Date(today.getTime() - 2 * 86400000L);
			Date end = new Date(today.getTime() + 2 * 86400000L);
			
			long startDay = DateRangeUtils.getDayBound(begin, true);
			long endDay = DateRangeUtils.getDayBound(end, false);
			
			boolean update = false;
			for(int i = 0; i < params.size(); i++){
				@SuppressWarnings("unchecked")
				HashMap<String, Object> logmap = (HashMap<String, Object>) params.get(i);
				// Only map entries that carry a "logbean" are checked, and the first log inside
				// the window is enough to trigger a reload.
				if(logmap.get("logbean") != null){
					LXLogBean log = (LXLogBean) logmap.get("logbean");
					long day = log.getCreateDate();
					if(day >= startDay && day <= endDay){
						update = true;
						break;
					}
				}
			}
			
			if(update){
				// Message 0 goes to the handler, so the reload runs on the handler's thread rather
				// than the callback's.
				this.handler.sendEmptyMessage(0);
			}
		}		
	}
	
	
	/**
	 * As a field initializer it exists from construction, before onCreate. The code shown posts
	 * message codes 0, 1, 4, 5, 6 and -1 to it.
	 */
	public Handler handler = new MessageHandler(this);
	
	
}
