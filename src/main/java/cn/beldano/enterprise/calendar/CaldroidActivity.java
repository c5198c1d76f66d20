package cn.beldano.enterprise.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.enterprise.activity.SignWorkDetail;
import cn.beldano.enterprise.activity.SignWorkMain;
import cn.beldano.enterprise.activity.WorkSpaceActivity;
import cn.beldano.enterprise.calendar.action.CreateEdit;
import cn.beldano.enterprise.calendar.action.See;
import cn.beldano.enterprise.calendar.calendar.CaldroidFragment;
import cn.beldano.enterprise.calendar.calendar.CaldroidListener;
import cn.beldano.enterprise.calendar.calendar.InfinitePagerAdapter;
import cn.beldano.enterprise.calendar.protocol.Protocol_Agenda_Manager;
import cn.beldano.enterprise.calendar.view.CalendarListViewAdapter;
import cn.beldano.enterprise.calendar.view.InfiniteViewPager;
import cn.beldano.enterprise.calendar.view.PopCircleMenu;
import cn.beldano.enterprise.calendar.view.ZoomOutPageTransformer;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.enterprise.http.NetworkTimeHttpRequest;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWork;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWorkRecord;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.FootmarkDialog;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.InvalidLocationDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.um3.ui.view.WheelDataDialog;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogGetOwn;
import cn.beldano.umlx.protocol.notepad.LXProtocol_NotePadEdit;
import cn.beldano.umlx.ui.notepad.LXActivityEdit;
import cn.beldano.umlx.ui.notepad.LXActivityLogDetail;
import cn.beldano.umlx.ui.notepad.LXActivityLogEdit;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanDetail;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanEdit;
import cn.beldano.umlx.ui.todo.LXActivityTodoDetail;
import cn.beldano.umlx.ui.todo.LXActivityTodoEdit;
import cn.beldano.umlxe.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.beldano.mytextedit.SearchEditText;
import com.beldano.mytextedit.VoiceInputFunction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

/**
 * One instance receives every result this screen needs, either through the app-wide maps filled by
 * addProtocol or by being handed directly to the dialogs, the list adapter and the network time
 * request.
 */
public class CaldroidActivity extends FragmentActivity implements
		View.OnTouchListener, Protocol_Agenda_Manager.IAgenda_Manager,
		LXProtocol_NotePadEdit.NotePadDelListener,
		LXProtocol_NotePadEdit.NotePadEditListener,
		LXProtocol_LogGetOwn.GetOwnListener,
		CalendarListViewAdapter.OnCheckClickListener, BDLocationListener,
		NetworkTimeHttpRequest.OnResponseNetworkTimeListener,
		FootmarkDialog.OnSubmitListener,
		InvalidLocationDialog.OnRetryListener,
		Protocol_SignWorkRecord.SignWorkRecordListener,
		Protocol_SignWork.SignWorkListener {
	public static final String TAG = "CaldroidActivity";
	public static final String DAY_TIP = "全天";
	/**
	 * Static handle to the visible instance: set in onCreate and onResume, cleared in onPause. It
	 * serves as the Context for intents, the inflater, the gesture detector and the popup menu, so
	 * those calls expect the activity to be created or resumed.
	 */
	public static CaldroidActivity act = null;
	/**
	 * Gate read by mHandler: true only between onResume and onPause, so results that arrive while
	 * paused are not applied to the views.
	 */
	public static boolean isOnShowing = false;
	private CaldroidFragment caldroidFragment = null;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Pager slot (0 to 4) of the day now in the centre. initViewPager resets it to 2,
	 * onPageSelected updates it after each user swipe, and updateData uses it to map a day to its
	 * slot.
	 */
	private int curVpItem = 0;

	/**
	 * Ring indices into pagerViews: first is the slot showing the earliest of the five days and
	 * last the slot showing the latest. They start at 0 and 4, and slideLeftorRight rotates both
	 * by one per swipe, wrapping between 0 and 4.
	 */
	protected int first = 0;
	protected int last = 4;
	/**
	 * Read once when the activity object is constructed; every query, new agenda and sign record
	 * in this class uses these two values.
	 */
	private final int orgId = MyApp.myApp.getOrgid();
	private final int umid = DataManager.getInstance().mySelf().UMId();

	/**
	 * Decides which fragment a swipe rebuilds, what the left title button does and whether
	 * scrolling to the end of a list switches to the week view.
	 */
	public boolean isCalendarMainPage = true;// 记录当前是否是日历界面
	/**
	 * While true, onPageSelected ignores page changes, so the events fired by initViewPager's own
	 * setAdapter and setCurrentItem are not taken for user swipes.
	 */
	protected boolean isClick = false;

	public ViewPager calendarViewPager = null;
	private PagerAdapter myPagerAdapter = null;

	private LinearLayout slipLayout = null;// 用于监听滑动事件
	/**
	 * The top element is the selected day. Code replaces it with a pop followed by a push, so the
	 * stack normally holds a single date; initCaldroid pushes the current time when it is empty.
	 */
	public Stack<Date> calendarCache = new Stack<Date>();
	/**
	 * Five consecutive days with the selected day at index 2, filled by initDateArray; the index
	 * is the day's offset, not the pager slot that shows it.
	 */
	private Date[] dateArray = new Date[5];
	/**
	 * Pager slot to page view; initViewPager inflates the five views, and the adapter and
	 * slideLeftorRight reuse them.
	 */
	public SparseArray<View> pagerViews = null;

	/**
	 * Pager slot to the list shown on that slot's page, replaced whenever the slot is reloaded;
	 * MyItemClickListener and updateData read it to find a page's current items.
	 */
	private HashMap<Integer, List<Object>> pageListData = new HashMap<Integer, List<Object>>(
			5);

	public TitlePanel tp;// 自定义
	private InputMethodManager imm;
	private VoiceInputFunction mVoiceInput = null;
	/**
	 * Request codes told apart in onActivityResult; 0 is taken by the location settings screen
	 * opened from checkGPS, so these must stay distinct from it and from each other.
	 */
	private final int REQUEST_CODE = 1; // 跳转 随记
	private final int REQUEST_AGENDA = 2; // 跳转 日程
	private final int REQUEST_SIGNWORK = 3; // 跳转 签到
	private final int SIGNWORK_DETAIL = 4; // 跳转 签到详情

	private GestureDetector mGestureDetector;
	private SearchEditText mSearchEditAgenda;
	private ImageView mImgConfrim; // 确认创建日程
	private ImageView mImgCreate; // 创建另一种模式日程
	/******* 提示框弹出功能 ********/
	private PopCircleMenu popMenu = null;
	/**
	 * Icons and colours of the popup menu, paired by index with the entries built in
	 * viewClickListener; an entry's position is the case that popClick handles.
	 */
	private final static int[] IMAGES = new int[] { R.drawable.enterprise_version_9, R.drawable.enterprise_version_2,
			R.drawable.enterprise_version_3, R.drawable.enterprise_version_4, R.drawable.enterprise_version_12,
			R.drawable.enterprise_version_15, R.drawable.enterprise_version_11};
	private final static String[] COLORS = new String[] { "#3dcc72", "#ffb303",
			"#02bcf5", "#f6583f", "#6bc628", "#f2c62c", "#41d9cc" };

	/**
	 * True while the add icon is turned and the popup menu is open; it picks the direction of
	 * createHintSwitchAnimation and whether a click opens or closes the menu.
	 */
	private boolean isRotate = false;

	/**
	 * Month key of the last sign record request; queryLocalData sends a new request only when the
	 * key of the day it loads differs from this one.
	 */
	private String mStrCurMonth;

	private FootmarkDialog mFootmarkDialog;

	/**
	 * The pending network time request; the CALL_HTTP_SIGN fallback detaches this activity from it
	 * as listener.
	 */
	private NetworkTimeHttpRequest mHttpRequest;

	/**
	 * Non-null while a footmark attempt is in progress, from exeLocation until the timeout, a
	 * cancel or a submit; exeLocation does nothing while it is set, so repeated taps do not start
	 * a second attempt.
	 */
	private SignWorkRecordBean mSignWorkBean;

	private ProgressDialog mProgressDialog;

	private InvalidLocationDialog mInvalidLocationDialog;

	/**
	 * Handles a tap on the popup menu entry at position pos; the cases follow the order of the
	 * list built in viewClickListener.
	 */
	private AdapterView.OnItemClickListener popClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// The menu is closed and the icon turned back before any other screen is started.
			popDismiss();
			switch (pos) {
			case 0:// 计划
					// 启动 添加计划 编辑窗口
				Intent toPlan = new Intent(act, LXActivityProjectPlanEdit.class);
				toPlan.putExtra("LXActivityProjectPlanEditType",
						LXActivityProjectPlanEdit.EditType.add);
				startActivity(toPlan);

				break;

			case 1:// ToDo
					// 启动 添加ToDo 编辑窗口
				Intent toDo = new Intent(act, LXActivityTodoEdit.class);
				toDo.putExtra("LXActivityTodoEditType",
						LXActivityTodoEdit.ToDoEditType.add);
				startActivity(toDo);

				break;
			case 2:// 日志
					// 启动 添加日志 编辑窗口
				Intent toLog = new Intent(act, LXActivityLogEdit.class);
				toLog.putExtra("LXActivityLogEdit_TYPE", 1);
				startActivity(toLog);
				break;
			case 3:// 随记 REQUEST_CODE 用来标识请求
					// 启动 添加随记 编辑窗口
				Intent toNote = new Intent(act, LXActivityEdit.class);
				toNote.putExtra("LXActivityEdit_TYPE", 1);
				// Started for a result so onActivityResult can put the saved note on the page of
				// its day through updateData, or delete it.
				startActivityForResult(toNote, REQUEST_CODE);
				break;

			case 4:// 签到
				Intent sign = new Intent(getApplicationContext(),
						SignWorkMain.class);
				// The last coordinates and address held by MyApp are passed to the sign-in screen,
				// and location requests are switched on and the client started if idle so a fresh
				// fix can follow.
				double longitude = MyApp.myApp.getLontitude();
				double latitude = MyApp.myApp.getLatitude();
				// 默认每次点击签到都在请求 定位
				MyApp.myApp.setMove(true);
				boolean isStarted = MyApp.myApp.getLocationClient().isStarted();
				if (!isStarted) {
					MyApp.myApp.getLocationClient().start();
				}
				sign.putExtra("Latitude", latitude);
				sign.putExtra("Lontitude", longitude);
				sign.putExtra("addressinfor", MyApp.myApp.getAddressInfor());
				// A RESULT_OK reply under REQUEST_SIGNWORK moves the selection to today and
				// rebuilds both the month view and the pages.
				startActivityForResult(sign, REQUEST_SIGNWORK);
				break;
			case 5:// 足迹
				// Starts the footmark flow, first asking to enable GPS when it is off.
				checkGPS();
				break;
			case 6:// 日程
				createNewAgenda();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * One listener class for every clickable view of this activity and its popup menu, dispatching
	 * on the view id; each registration gets its own instance, which holds no state.
	 */
	private class viewClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.create_img_calendar_main) {
				createNewAgenda();
			} else if (id == R.id.titlebar_left_button) {
				// In the week view the left button returns to the month view of the selected day;
				// in the month view it closes the activity.
				if (!isCalendarMainPage) {
					initCaldroid(false, false, true, true, false);
					tp.left.setText("返回");
					isCalendarMainPage = true;
				} else {
					finish();
				}
			} else if (id == R.id.titlebar_right_img1) {// 进入工作区
				startActivity(new Intent(CaldroidActivity.this,WorkSpaceActivity.class));
			} else if (id == R.id.titlebar_right_img
					|| id == R.id.create_text_calendar_listview) {
				// The add icon and a page's create link both toggle the popup menu; isRotate tells
				// whether it is open.
				if (isRotate) {
					popDismiss();
				} else {
					// The order of these entries sets the positions handled by popClick, so both
					// must change together.
					List<PopCircleMenu.MenuPopBean> data = new ArrayList<PopCircleMenu.MenuPopBean>(6);
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[0],COLORS[0],"项目计划"));
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[1],COLORS[1],"工作任务"));
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[2],COLORS[2],"工作日志"));
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[3],COLORS[3],"云记事本"));
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[4],COLORS[4],"签到"));
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[5],COLORS[5],"足迹"));
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[6],COLORS[6],"日程Todo"));
					// The last argument is a further instance of this listener, whose
					// R.id.menuLayout branch closes the menu.
					popMenu = new PopCircleMenu(act, data, popClick,
							popDismiss, new viewClickListener());
					popMenu.showAsDropDown(tp.rightImg);
					// isRotate still holds the old value here: false turns the icon from 0 to -45
					// degrees as the menu opens.
					tp.rightImg.startAnimation(createHintSwitchAnimation(isRotate));
					isRotate = !isRotate;
				}
			} else if (id == R.id.menuLayout) {
				popDismiss();
			} else if (id == R.id.confirm_img_calendar_main) {
				// Quick entry: text that is blank, or only one character long after trimming, is
				// ignored and left in the field; for example "a" does nothing, while "ab" creates
				// an agenda.
				String strContent = mSearchEditAgenda.getText().toString();
				if (StringToolKit.notBlank(strContent)) {
					if (strContent.trim().length() > 1) {
						mSearchEditAgenda.setText("");
						// 向本地数据库添加事物
						agendaBean = new AgendaBean();
						agendaBean.setLocalId(CreateEdit.random());
						agendaBean.setCreateumid(umid);
						agendaBean.setOrgid(orgId);
						agendaBean.setSmsg("-[ ]" + strContent);

						// The agenda covers the whole current day, from get24HourMillis(now, true)
						// to get24HourMillis(now, false), even when another day is selected in the
						// calendar.
						Date dateCur = new Date();
						long curTime = dateCur.getTime();
						long dayBegin = StringToolKit.get24HourMillis(dateCur,
								true);
						long dayEnd = StringToolKit.get24HourMillis(dateCur,
								false);
						agendaBean.setStartdate(dayBegin);
						agendaBean.setEnddate(dayEnd);

						agendaBean.setImportant(0);
						agendaBean.setWarnTips("");
						agendaBean.setCommittelist("");
						agendaBean.setAgendaId(UUID.randomUUID().toString()
								.toUpperCase());
						agendaBean.setType(0);
						agendaBean.setLocalStatus(false);
						agendaBean.setCreatedate(curTime);
						agendaBean.setEditdate(curTime);
						// Saved locally, then the pages are rebuilt from the database, and only
						// then does sendAction(0, ...) submit it.
						MyApp.db.save(agendaBean);
						initViewPager(calendarCache.peek(), true);
						MyApp.myApp.enterprise.manageAgenda.sendAction(0, agendaBean);
					}
				}
			}
		}

	}

	private AgendaBean agendaBean = null;

	/**
	 * Closes the menu and, when isRotate says the icon is turned, turns it back and clears the
	 * flag; menu taps, the add icon, the menu layout and the popup's dismiss listener all call it.
	 */
	private void popDismiss() {
		popMenu.dismiss();
		if (isRotate) {
			tp.rightImg.startAnimation(createHintSwitchAnimation(isRotate));
			isRotate = false;
		}
	}

	/**
	 * Builds a 100 ms turn about the icon's centre: with isRotate false it runs from 0 to -45
	 * degrees, with true from -45 back to 0, and setFillAfter keeps the end angle once it
	 * finishes.
	 */
	private static Animation createHintSwitchAnimation(boolean isRotate) {
		Animation animation = new RotateAnimation(isRotate ? -45 : 0, !isRotate ? -45
				: 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setStartOffset(0);
		animation.setDuration(100);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillAfter(true);
		return animation;
	}

	/**
	 * Runs popDismiss whenever the popup window closes, so the icon is also reset when the menu is
	 * closed by means other than the clicks handled above.
	 */
	private PopupWindow.OnDismissListener popDismiss = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			popDismiss();
		}
	};

	/**
	 * Order matters: initViews creates tp, which initCaldroid writes to, and initCaldroid pushes
	 * today onto the empty calendarCache that initOneWeekFragment and initViewPager then peek. The
	 * week fragment replaces the month fragment just committed, so the screen opens on today's
	 * week with isCalendarMainPage false.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar_main);
		act = this;
		// 初始化输入法
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		initViews();
		initCaldroid(false, false, false, false, false);
		initOneWeekFragment(false, false, true, true);
		initViewPager(calendarCache.peek(), true);
	}

	/**
	 * The listeners go into the maps before the background queries start, so they are already
	 * registered when the queries run; the note and agenda sync calls then get this activity as
	 * their context.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		isOnShowing = true;

		addProtocol();
		ThreadPool.runMethod(new Runnable() {// 在线程池中获取数据
			@Override
			public void run() {
				MyApp.myApp.projectplan.getMyplan.getMyOwnPlan();
				MyApp.myApp.ToDoEntrance.getMyToDo.sendGetMyToDo(umid, orgId, 1, 0, 0);
				MyApp.myApp.logBus.own.getOwnLog();

				MyApp.myApp.notePadBus.update.getUpdate();
				MyApp.myApp.enterprise.getAgenda.query(CreateEdit.random(), 20);
			}
		});
		MyApp.myApp.notePadBus.edit.synchLocalNotePad(this);// 同步云记事本
		MyApp.myApp.enterprise.manageAgenda.synchLocalAgenda(this);// 同步日程
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Any touch first hides the soft keyboard of the focused view, then is dispatched as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Clearing act and isOnShowing and unregistering here means results that arrive while another
	 * screen is in front are ignored until the next onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
		isOnShowing = false;

		removeProtocol();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keys are the simple class name, the same string as the literal used for the agenda map, and
	 * removeProtocol must remove under the same keys. The own-log listener is added only when
	 * UMService.umService already exists.
	 */
	private void addProtocol() {
		MyApp.myApp.enterprise.manageAgenda.event.put("CaldroidActivity", this);
		MyApp.myApp.notePadBus.edit.editEvent.put(getClass().getSimpleName(),
				this);
		MyApp.myApp.notePadBus.edit.deleteEvent.put(getClass().getSimpleName(),
				this);
		if (UMService.umService != null) {
			UMService.umService.mOwnLogEvent.put(getClass().getSimpleName(),
					this);
		}
		MyApp.myApp.gLocationMap.put(getClass().getSimpleName(), this);

		MyApp.myApp.enterprise.signWork.event.put(getClass().getSimpleName(),
				this);// 我的-签到
	}

	/**
	 * Mirrors addProtocol key for key.
	 */
	private void removeProtocol() {
		MyApp.myApp.enterprise.manageAgenda.event.remove("CaldroidActivity");
		MyApp.myApp.notePadBus.edit.editEvent.remove(getClass()
				.getSimpleName());
		MyApp.myApp.notePadBus.edit.deleteEvent
				.remove(getClass().getSimpleName());
		if (UMService.umService != null) {
			UMService.umService.mOwnLogEvent.remove(getClass().getSimpleName());
		}
		MyApp.myApp.gLocationMap.remove(getClass().getSimpleName());

		MyApp.myApp.enterprise.signWork.event.remove(getClass()
				.getSimpleName());// 我的-签到
	}

	/**
	 * Always creates a new month fragment and replaces the calendar1 container with it. The month
	 * shown comes from the current time when every flag is false, from the day one step from the
	 * selected one when isNeedFlipSelectedDate is set, and from the selected day when isClickArrow
	 * or isSelectedDialogDate is set. With the flip flag it also moves the top of calendarCache by
	 * one day, through setSelectedDateListViewFlipper, before that day is highlighted.
	 */
	public void initCaldroid(final boolean isNeedFlipSelectedDate,
			final boolean isPlus, final boolean isClickArrow,
			final boolean isNeedTransition, final boolean isSelectedDialogDate) {

		caldroidFragment = new CaldroidFragment();
		final Bundle args = new Bundle();
		Calendar calendar = Calendar.getInstance();

		if (calendarCache.size() == 0) {
			calendarCache.push(calendar.getTime());
		}
		// 需要翻页时，在当前选中日期上加减
		if (isNeedFlipSelectedDate) {
			if (calendarCache.size() > 0) {
				calendar.setTime(calendarCache.peek());
			}

			// Forward step: adding a day and checking whether the month changed tells whether the
			// selected day was the last of its month. If so one more month is added before the day
			// is taken back, so from the last day of a month the result lands on the last day of
			// the next month, the month of the new day; from day 15 it simply returns to day 15.
			if (isPlus) {
				int month = calendar.get(Calendar.MONTH);
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				if (month != calendar.get(Calendar.MONTH)) {
					calendar.add(Calendar.MONTH, 1);
				}
				calendar.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				// Backward step: only from day 1 does the previous day fall in the previous month,
				// so only then is a month subtracted.
				if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
					calendar.add(Calendar.MONTH, -1);
				}
			}

		}
		if (isClickArrow || isSelectedDialogDate) {
			if (calendarCache.size() > 0) {
				calendar.setTime(calendarCache.peek());
			}
		}

		// Calendar months run from 0, so 1 is added for the fragment's month argument.
		args.putInt("month", calendar.get(Calendar.MONTH) + 1);
		args.putInt("year", calendar.get(Calendar.YEAR));
		args.putBoolean("enableSwipe", true);// 滑动
		args.putBoolean("sixWeeksInCalendar", false);// 不固定用6行表示日历

		caldroidFragment.setArguments(args);
		if (isNeedFlipSelectedDate) {
			setSelectedDateListViewFlipper(isPlus);
		}
		if (isClickArrow || isSelectedDialogDate) {
			caldroidFragment.setBackgroundResourceForDate(R.color.calendarblue,
					calendarCache.peek());
			caldroidFragment.setTextColorForDate(R.color.caldroid_date_color,
					calendarCache.peek());
		}
		// The top of calendarCache is always highlighted, and after a flip it already holds the
		// new day.
		caldroidFragment.setBackgroundResourceForDate(
				R.drawable.calendar_select_back, calendarCache.peek());
		caldroidFragment.setTextColorForDate(R.color.caldroid_date_color,
				calendarCache.peek());

		this.repalceLayoutWithFragment(R.id.calendar1, caldroidFragment,
				isNeedTransition);

		caldroidFragment.setCaldroidListener(listener);
		this.isCalendarMainPage = true;
		tp.left.setText("返回");
	}

	/**
	 * Replaces the calendar1 container with a new week fragment. With isNeedSelectedDate it first
	 * moves the top of calendarCache one day forward or back as isPlus says; otherwise the top
	 * stays as it is, both other branches doing the same. The left title then shows the month
	 * number, for example "3月" for a day in March.
	 */
	public void initOneWeekFragment(final boolean isNeedSelectedDate,
			final boolean isPlus, final boolean isClickArrow,
			final boolean isNeedTransition) {
		Calendar calendar = Calendar.getInstance();
		if (isNeedSelectedDate) {
			calendar.setTime(calendarCachePop());
			calendar.add(Calendar.DAY_OF_MONTH, isPlus ? 1 : -1);
			calendarCache.push(calendar.getTime());
		} else {
			if (isClickArrow) {// 切换月按钮
				calendar.setTime(calendarCache.peek());
			} else {// 换日
				calendar.setTime(calendarCache.peek());
			}
		}
		this.repalceLayoutWithFragment(R.id.calendar1, new OneWeekFragment(this,
				calendar), isNeedTransition);

		this.isCalendarMainPage = false;
		tp.left.setText((calendar.get(Calendar.MONTH) + 1) + "月");
	}

	/**
	 * Month fragment callbacks; tapping a date makes it the selected day and rebuilds the views
	 * around it.
	 */
	private CaldroidListener listener = new CaldroidListener() {

		@Override
		public void onSelectDate(Date date, View view, int position) {

			isClick = true;// 点击日期，设置开关，使滑动viewpager不刷新pagerViews
			CaldroidActivity.this.first = 0;
			CaldroidActivity.this.last = 4;

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// 个性化 选中日期背景
			if (position / 7 % 2 == 0) {
				// Row parity picks the highlight: positions 0 to 6 form row 0 and get the white
				// background, 7 to 13 the blue one, and position 15, in row 2, white again.
				view.setBackgroundResource(R.drawable.calendar_select_back_old_white);
			} else {
				view.setBackgroundResource(R.drawable.calendar_select_back_old_blue);
			}
			// dateArray is centred on the tapped day before calendarCache is updated;
			// initViewPager recomputes it with the same day.
			initDateArray(date);
			CaldroidActivity.this.calendarCachePop();
			CaldroidActivity.this.calendarCache.push(date);
			// The tapped day's 0-based month plus 1 is compared with currentMonth from
			// onChangeMonth. A day outside the shown month rebuilds the month view for that day's
			// month; a day inside it switches to the week view.
			if (calendar.get(Calendar.MONTH) + 1 != currentMonth) {// 月份发生了改变
																	// 重新加载 日历视图
				initCaldroid(false, false, false, false, true);
				initViewPager(date, false);
				isClick = false;
			} else {
				initOneWeekFragment(false, false, false, true);
				initViewPager(date, false);
				isClick = false;
			}
		}

		@Override
		public void onChangeMonth(int month, int year) {
			// Remembered so onSelectDate can tell whether a tapped day lies in the month being
			// shown.
			currentMonth = month;
		}

		@Override
		public void onLongClickDate(Date date, View view) {
		}

		@Override
		public void onCaldroidViewCreated() {
		}

		@Override
		public void onTitleClick(int year, int month) {
			// Tapping the title opens a year-month picker; its result arrives in onFinishListener.
			showDateSelectDialog(year, month);
		}

		@Override
		public void onTodayClick(View v) {
			// Replaces the selected day with the current time and rebuilds the month view and all
			// five pages around it.
			CaldroidActivity.this.calendarCache.pop();
			CaldroidActivity.this.calendarCache.push(Calendar.getInstance()
					.getTime());
			initCaldroid(false, false, false, false, false);
			initViewPager(Calendar.getInstance().getTime(), true);
		}
	};

	/**
	 * Last month reported by onChangeMonth; 0 until the first report.
	 */
	private int currentMonth;

	/**
	 * Must run before initCaldroid, which writes to tp.
	 */
	public void initViews() {
		tp = new TitlePanel(this);
		tp.setTtile("工作日历");
		tp.doRight(false);
		tp.left.setOnClickListener(new viewClickListener());
		tp.setRightImg(R.drawable.title_add);
		tp.setRightImg1(R.drawable.title_workspace);
		tp.rightImg.setOnClickListener(new viewClickListener());
		tp.rightImg1.setOnClickListener(new viewClickListener());

		slipLayout = (LinearLayout) findViewById(R.id.slipLayout);
		mGestureDetector = new GestureDetector(act,
				new MyFragmentGestureListener());

		// Returning true claims every touch on slipLayout, so whole gestures reach
		// mGestureDetector, whose upward or downward flings switch between the week and month
		// views.
		slipLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		mSearchEditAgenda = (SearchEditText) findViewById(R.id.agenda_edit_calendar_main);
		mImgConfrim = (ImageView) findViewById(R.id.confirm_img_calendar_main);
		mImgCreate = (ImageView) findViewById(R.id.create_img_calendar_main);
		mSearchEditAgenda.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Exactly one of the two icons is visible: create while the trimmed text is blank,
			// confirm otherwise.
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				if (StringToolKit.isBlank(str)) {
					mImgConfrim.setVisibility(View.GONE);
					mImgCreate.setVisibility(View.VISIBLE);
				} else {
					mImgConfrim.setVisibility(View.VISIBLE);
					mImgCreate.setVisibility(View.GONE);
				}
			}
		});

		mImgConfrim.setOnClickListener(new viewClickListener());
		mImgCreate.setOnClickListener(new viewClickListener());

	}

	private FragmentTransaction getFragTransaction() {
		return getSupportFragmentManager().beginTransaction();
	}

	/**
	 * Each call opens a new transaction; commit only schedules it, so the new fragment is attached
	 * later on the main thread rather than before this method returns.
	 */
	private void repalceLayoutWithFragment(final int layoutID,
			final Fragment fragment, final boolean isNeedTransition) {
		FragmentTransaction t = this.getFragTransaction();

		if (isNeedTransition) {
			t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}

		if (t != null) {
			t.replace(layoutID, fragment);
			t.commit();
		}
	}

	/**
	 * Discards the five pages and builds them again around selectedDate: dateArray is recentred,
	 * first and last are reset, and slot i receives a newly inflated view with the items of
	 * dateArray[i], so for day 10 slots 0 to 4 show days 8 to 12. A new adapter is set and the
	 * pager moved to slot 2, the selected day, while isClick keeps the resulting page events from
	 * counting as swipes.
	 */
	public void initViewPager(final Date selectedDate,
			final boolean isDayByDayChange) {
		initDateArray(selectedDate);

		this.first = 0;
		this.last = 4;
		this.isClick = true;

		if (mLayoutInflater == null)
			mLayoutInflater = LayoutInflater.from(act);

		if (calendarViewPager == null)
			calendarViewPager = (ViewPager) findViewById(R.id.calendarViewPager);

		if (pagerViews == null)
			pagerViews = new SparseArray<View>(5);

		for (int i = 0; i < 5; i++) {
			View view = mLayoutInflater.inflate(R.layout.calendar_listview,
					null);
			pagerViews.put(i, view);
			initListView(i, view, dateArray[i]);
		}

		// MyViewPagerAdapter is wrapped in InfinitePagerAdapter; onPageSelected reduces the index
		// it reports modulo 5 to get the slot.
		myPagerAdapter = new InfinitePagerAdapter(new MyViewPagerAdapter());
		calendarViewPager.setAdapter(myPagerAdapter);
		curVpItem = 2;

		calendarViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		calendarViewPager.setCurrentItem(curVpItem);
		calendarViewPager.setPageTransformer(true, new ZoomOutPageTransformer());// 可分别自定义viewpager的动画效果
		isClick = false;

	}

	/**
	 * Fills one page: the day's list is stored in pageListData under the slot before the adapter
	 * gets it, and the empty layout is set only when the day has no items.
	 */
	private void initListView(final int pagerIndex, final View v,
			final Date date) {// 初始化 listview 及监听事件和跳转
		ListView listView = (ListView) v.findViewById(R.id.calendarListView);
		TextView textCreate = (TextView) v
				.findViewById(R.id.create_text_calendar_listview);

		List<Object> dataList = queryLocalData(date);
		pageListData.put(pagerIndex, dataList);

		if (dataList.isEmpty()) {
			listView.setEmptyView(v
					.findViewById(R.id.empty_rlayout_calendar_listview));
		}

		CalendarListViewAdapter adapter = new CalendarListViewAdapter(this,
				dataList, date, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new MyItemClickListener(dataList,
				pagerIndex));
		listView.setOnScrollListener(new MyListViewScrollLis(dataList.size()));

		// The page's create link opens the same popup menu as the add icon.
		textCreate.setOnClickListener(new viewClickListener());
	}

	/**
	 * 该方法说明：定位监听
	 *
	 * @param bdLocation
	 */
	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		// Only a footmark attempt waiting for its fix (timeout still pending) is handled.
		if (!mHandler.hasMessages(CALL_PROMPT)) {
			return;
		}
		// A fix counts only when MyApp's latitude or longitude has moved more than 0.0001 degrees
		// from the fixed values exeLocation wrote and the address is no longer the "info" it set;
		// then the timeout is cancelled, the client stopped and CALL_POSTIVE_SIGN posted. A fix
		// that fails this test leaves the timeout running.
		if ((Math.abs(MyApp.myApp.getLatitude() - 39.9087241069) > 0.0001
				|| Math.abs(MyApp.myApp.getLontitude() - 116.3975323161) > 0.0001)) {
			if (!MyApp.myApp.getAddressInfor().equals("info")) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				mHandler.removeMessages(CALL_PROMPT);
				MyApp.myApp.getLocationClient().stop();
				mHandler.sendEmptyMessage(CALL_POSTIVE_SIGN);
			}
		}
	}

	/**
	 * 该方法说明：获取网络时间回调
	 *
	 * @param date
	 */
	@Override
	public void onResponseNetworkTime(Date date) {
		// Cancelling the pending CALL_HTTP_SIGN first stops the local-time fallback from also
		// opening a dialog when the reply comes within 3 seconds; the server time travels as the
		// message object.
		mHandler.removeMessages(CALL_HTTP_SIGN);
		mHandler.obtainMessage(CALL_SIGN_DIALOG, date).sendToTarget();
	}

	/**
	 * 该方法说明：更新服务器获取 签到记录 回调
	 *
	 * @param umid
	 * @param result
	 * @param orgid
	 * @param count
	 * @param list
	 */
	@Override
	public void OnSignWorkRecordResponse(int umid, int result, int orgid,
			int count, List<SignWorkRecordBean> list) {
		// Only result 0 refreshes the pages, through UPDATE_DATA on mHandler; other results are
		// ignored.
		if (result == 0) {
			mHandler.sendEmptyMessage(UPDATE_DATA);
		}
	}

	/**
	 * Footmark dialog confirmed: mSignWorkBean, filled in CALL_POSTIVE_SIGN, is saved and sent.
	 */
	@Override
	public void onSubmit() {
		sendSignWorkRequest();
	}

	/**
	 * Footmark dialog cancelled: clearing the bean lets the next exeLocation start a new attempt.
	 */
	@Override
	public void onCancel() {
		mSignWorkBean = null;
	}

	/**
	 * Retry from the failed-location dialog; CALL_PROMPT has already cleared mSignWorkBean, so
	 * exeLocation starts over.
	 */
	@Override
	public void onRetry() {
		exeLocation();
	}

	/**
	 * 该方法说明：签到数据到服务器回调
	 *
	 * @param umid
	 * @param result
	 * @param orgid
	 * @param type
	 * @param date
	 * @param effective
	 * @param guid
	 */
	@Override
	public void OnSignWorkResponse(int umid, int result, int orgid, int type,
			String date, int effective, String guid) {
		// As for the record response, only result 0 refreshes the pages.
		if (result == 0) {
			mHandler.sendEmptyMessage(UPDATE_DATA);
		}
	}

	/**
	 * CreateEdit opens in create mode; its RESULT_OK reply carrying CreateEdit_data makes the new
	 * agenda's start day the selected day.
	 */
	private void createNewAgenda() {
		final boolean isCreate = true;
		Intent in = new Intent(act, CreateEdit.class);
		in.putExtra("isCreate", isCreate);
		startActivityForResult(in, REQUEST_AGENDA);
	}

	/*
	 * 该方法说明：根据当前选中日期以及是否向后滑动一天设置 listview flipper
	 * 
	 * @param isPlus
	 */
	private void setSelectedDateListViewFlipper(boolean isPlus) {
		// Moves the top of calendarCache one day forward or back; Calendar rolls over months and
		// years, so stepping back from day 1 gives the last day of the previous month.
		Calendar cal = Calendar.getInstance();
		Date popDate = calendarCachePop();
		cal.setTime(popDate);
		cal.add(Calendar.DAY_OF_MONTH, isPlus ? 1 : -1);
		Date pushDate = cal.getTime();
		calendarCache.push(pushDate);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * month arrives 1-based from the title and is turned into Calendar's 0-based form before the
	 * picker is filled.
	 */
	public void showDateSelectDialog(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		WheelDataDialog wdd = new WheelDataDialog(act, onFinishListener, 0,
				true);
		wdd.setData(cal);
		wdd.show();
	}

	private class AgendaComparator implements Comparator<AgendaBean> {
		private long dayBegin = 0;
		private long dayEnd = 0;

		public AgendaComparator(long dayBegin, long dayEnd) {
			this.dayBegin = dayBegin;
			this.dayEnd = dayEnd;
		}

		@Override
		public int compare(AgendaBean l, AgendaBean r) {
			int result = 1;
			boolean isDays_L = l.getStartdate() < dayBegin
					&& (l.getEnddate() > dayEnd);
			boolean isDays_R = r.getStartdate() < dayBegin
					&& (r.getEnddate() > dayEnd);

			if (l.getStartdate() < dayBegin && (l.getEnddate() <= dayEnd)) {
				l.setStartdate(l.getEnddate());
			}

			if (r.getStartdate() < dayBegin && (r.getEnddate() <= dayEnd)) {
				r.setStartdate(r.getEnddate());
			}

			if (isDays_L && !isDays_R) {
				l.setExtra1(DAY_TIP);
				result = -1;
			} else if (!isDays_L && isDays_R) {
				r.setExtra1(DAY_TIP);
				result = 1;
			} else {
				if (isDays_L && isDays_R) {
					l.setExtra1(DAY_TIP);
					r.setExtra1(DAY_TIP);
				}
				final int DAY = 1000 * 60 * 60 * 24;
				result = (int) (l.getStartdate() % DAY - r.getStartdate() % DAY);
			}
			return result;
		}
	}

	private class TodoComparator implements Comparator<LXTodoBean> {
		private long dayBegin = 0;
		private long dayEnd = 0;

		public TodoComparator(long dayBegin, long dayEnd) {
			this.dayBegin = dayBegin;
			this.dayEnd = dayEnd;
		}

		@Override
		public int compare(LXTodoBean l, LXTodoBean r) {
			int result = 1;
			boolean isDays_L = l.getStartdate() < dayBegin
					&& (l.getEnddate() > dayEnd);
			boolean isDays_R = r.getStartdate() < dayBegin
					&& (r.getEnddate() > dayEnd);

			if (l.getStartdate() < dayBegin && (l.getEnddate() <= dayEnd)) {
				l.setStartdate(l.getEnddate());
			}

			if (r.getStartdate() < dayBegin && (r.getEnddate() <= dayEnd)) {
				r.setStartdate(r.getEnddate());
			}

			if (isDays_L && !isDays_R) {
				l.setExtra(DAY_TIP);
				result = -1;
			} else if (!isDays_L && isDays_R) {
				r.setExtra(DAY_TIP);
				result = 1;
			} else {
				if (isDays_L && isDays_R) {
					l.setExtra(DAY_TIP);
					r.setExtra(DAY_TIP);
				}
				final int DAY = 1000 * 60 * 60 * 24;
				result = (int) (l.getStartdate() % DAY - r.getStartdate() % DAY);
			}
			return result;
		}
	}

	private List<Object> queryLocalData(final Date selectDate) {

		// 签到服务器请求：按整月查询，月份与上次请求不同时才重新请求
		String strCurMonth = StringToolKit.Date2Word(selectDate, 11);
		// A request is sent only when the month key of selectDate differs from the one stored by
		// the previous call, and it asks for records from the first day of that month.
		if (mStrCurMonth == null || mStrCurMonth.length() <= 0
		    || !mStrCurMonth.equals(strCurMonth)) {
			mStrCurMonth = strCurMonth;
			long firstDayOfMonth = StringToolKit.getFirstOrLastDayMillis(selectDate, true);
			MyApp.myApp.enterprise.signWorkRecord.sendSignWorkRecordRequest(
			    umid, orgId, firstDayOfMonth);
		}

		List<Object> data = new ArrayList<Object>();
		final long dayBegin = StringToolKit
				.get24HourMillis(selectDate, true);
		final long dayEnd = StringToolKit.get24HourMillis(selectDate,
				false);
		// Overlap test for items with a span: an item counts for the day when it starts by the
		// day's end and ends at or after the day's start, so an item running from day 9 to day 11
		// appears on day 10.
		StringBuilder commonSb = new StringBuilder(" and (startdate<=")
				.append(dayEnd).append(" and enddate>=").append(dayBegin)
				.append(")");

		// 本地存储日程数据
		List<AgendaBean> agendaList = MyApp.db.findAllByWhere(
				AgendaBean.class, "orgid=" + orgId + " and status=0"
						+ commonSb.toString(), "startdate desc");

		int len = agendaList == null ? 0 : agendaList.size();

		if (len > 0) {
			data.addAll(agendaList);
		}

		// Notes and logs have no span and are matched on their creation time falling inside the
		// day.
		List<NotePadBean> noteList = MyApp.db.findAllByWhere(
				NotePadBean.class, "createDate between " + dayBegin + " and "
						+ dayEnd, " createDate desc");
		if (noteList != null && noteList.size() > 0) {
			data.addAll(noteList);
		}

		List<LXLogBean> logList = MyApp.db.findAllByWhere(LXLogBean.class,
				"isOwn==0 and orgId==" + orgId + " and createDate between "
						+ dayBegin + " and " + dayEnd, " createDate desc");
		if (logList != null && logList.size() > 0) {
			data.addAll(logList);
		}

		List<LXTodoBean> todoList = MyApp.db.findAllByWhere(LXTodoBean.class,
				"orgid=" + orgId + commonSb.toString(), "startdate desc");
		Iterator<LXTodoBean> todoIterator = todoList == null ? null
				: todoList.iterator();
		if (todoIterator != null) {// 过滤 已完成的 超过现在时间的Todo
			while (todoIterator.hasNext()) {
				LXTodoBean todo = todoIterator.next();
				if (todo != null && todo.getStatus() != 0
						&& todo.getEnddate() < System.currentTimeMillis()) {
					todoIterator.remove();
				}
			}
		}
		int size = todoList == null ? 0 : todoList.size();
		if (size > 0) {
			data.addAll(todoList);
		}

		// Plans are limited to type 0 and to statuses other than 1 before the same past-and-not-0
		// filter is applied below.
		List<LXProjectPlanBean> planList = MyApp.db.findAllByWhere(
				LXProjectPlanBean.class, "orgid=" + orgId + " and type = 0"
						+ " and not status=1" + commonSb.toString(),
				"startdate desc");
		Iterator<LXProjectPlanBean> planIterator = planList == null ? null
				: planList.iterator();
		if (planIterator != null) {// 过滤 已完成的 超过现在时间的计划
			while (planIterator.hasNext()) {
				LXProjectPlanBean plan = planIterator.next();
				if (plan != null && plan.getStatus() != 0
						&& plan.getEnddate() < System.currentTimeMillis()) {
					planIterator.remove();
				}
			}
		}
		if (planList != null && planList.size() > 0) {
			data.addAll(planList);
		}

		// ============查询工作签到足迹相关操作====================================================================================

		// 加入服务器同步在本地的数据
		List<SignWorkRecordBean> footmarkList = MyApp.db.findAllByWhere(
				SignWorkRecordBean.class, "orgid = " + orgId + " and umid = " + umid
				+ " and date >= " + dayBegin + " and date <= " + dayEnd, "date desc");

		// 本地返回数据添加
		if (footmarkList != null && footmarkList.size() > 0) {
			data.addAll(footmarkList);
		}

		return data;
	}

	/**
	 * Returns null on an empty stack instead of letting Stack.pop throw EmptyStackException.
	 */
	public Date calendarCachePop() {
		return calendarCache.size() > 0 ? calendarCache.pop() : null;
	}

	/*
	 * 以选中日期为中心初始化DateArray
	 */
	protected void initDateArray(final Date selectedArray) {
		// Fills dateArray with the selected day at index 2 and two neighbours on each side;
		// Calendar handles month ends, so day 1 puts the last two days of the previous month at
		// indices 0 and 1.
		if (dateArray != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(selectedArray);
			calendar.add(Calendar.DAY_OF_MONTH, -2);

			for (int i = 0; i < 5; i++) {
				dateArray[i] = calendar.getTime();
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	/**
	 * Advances the five days by one after a swipe and reloads only one slot. Going back (side
	 * true) from centre D, slot last, which showed D+2, is refilled with D-3, dateArray is
	 * recentred on D-1, and first and last move back one place. Going forward, slot first, which
	 * showed D-2, gets D+3, dateArray is recentred on D+1, and both move on one place. The other
	 * four slots keep their views and lists.
	 */
	private void slideLeftorRight(final Date currentdate,
			final boolean side, HashMap<Integer, List<Object>> pageListData) {
		Date d;
		ArrayList<Object> smallnewday = new ArrayList<Object>();
		ArrayList<Object> bignewday = new ArrayList<Object>();
		if (side) {// 后退一天
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentdate);
			cal.add(Calendar.DAY_OF_MONTH, -3);
			d = cal.getTime();
			smallnewday = (ArrayList<Object>) queryLocalData(d);
			// The slot's new list is stored before its adapter is replaced, so clicks on that page
			// look up the new day's items.
			pageListData.put(last, smallnewday);
			ListView mListView = (ListView) pagerViews.get(last).findViewById(
					R.id.calendarListView);
			mListView.setAdapter(new CalendarListViewAdapter(this, smallnewday,
					d,this));
			if (smallnewday.isEmpty()) {
				mListView
						.setEmptyView(pagerViews.get(last).findViewById(
								R.id.empty_rlayout_calendar_listview));
			}

			// -3 then +2 leaves the calendar at D-1, the new centre.
			cal.add(Calendar.DAY_OF_MONTH, 2);
			initDateArray(cal.getTime());

			// Decrement with wrap, slot 0 going to 4: first 0 and last 4 become 4 and 3, so slot
			// 4, just refilled, now holds the earliest day.
			if (first == 0)
				first = 4;
			else
				first--;
			if (last == 0)
				last = 4;
			else
				last--;
		} else {// 前进一天

			Calendar cal = Calendar.getInstance();
			cal.setTime(currentdate);
			cal.add(Calendar.DAY_OF_MONTH, 3);
			d = cal.getTime();
			bignewday = (ArrayList<Object>) queryLocalData(d);
			pageListData.put(first, bignewday);
			ListView mListView = (ListView) pagerViews.get(first).findViewById(
					R.id.calendarListView);
			mListView.setAdapter(new CalendarListViewAdapter(this, bignewday, d,this));
			if (bignewday.isEmpty()) {
				mListView
						.setEmptyView(pagerViews.get(first).findViewById(
								R.id.empty_rlayout_calendar_listview));
			}

			// +3 then -2 leaves the calendar at D+1, the new centre.
			cal.add(Calendar.DAY_OF_MONTH, -2);
			initDateArray(cal.getTime());

			// Increment with wrap, slot 4 going to 0: first 0 and last 4 become 1 and 0, so slot
			// 0, just refilled, now holds the latest day.
			if (first == 4)
				first = 0;
			else
				first++;
			if (last == 4)
				last = 0;
			else
				last++;
		}
	}

	/**
	 * Serves the five views of pagerViews by slot; no view is created here, views are only
	 * attached to and detached from the pager.
	 */
	private class MyViewPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, final int index,
				Object object) {
			ViewPager pager = (ViewPager) container;
			pager.removeView(pagerViews.get(index));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			// Five once initViewPager has filled pagerViews.
			return pagerViews.size();
		}

		@Override
		public Object instantiateItem(View container, final int index) {

			Object obj = null;
			try {
				ViewPager pager = (ViewPager) container;
				pager.addView(pagerViews.get(index), 0);
				obj = pagerViews.get(index);
			} catch (Exception e) {
				// A failed addView, such as one for a view still attached to a pager, is retried
				// after the view is detached from its current parent.
				if (pagerViews.get(index).getParent() != null) {
					// 视图已有父容器时先移除
					ViewPager pager = (ViewPager) pagerViews.get(index)
							.getParent();
					pager.removeView(pagerViews.get(index));
				}
				ViewPager pager = (ViewPager) container;
				pager.addView(pagerViews.get(index), 0);
				obj = pagerViews.get(index);
			}

			return obj;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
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

		/**
		 * A null observer is ignored instead of being passed to the superclass.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

	}

	/**
	 * Turns pager swipes into one-day steps of the selected day.
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		private int dis;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			// 如果点击刷新，则不进行判断
			int page = index % 5;
			// page is the slot; dis is how far it moved from the previous slot on the five-slot
			// ring.
			dis = page - CaldroidActivity.this.curVpItem;

			if ((!isClick)) {
				// A step back is dis -1 to -3, or 4 when the ring wraps from slot 0 to 4; for
				// example curVpItem 0 and page 4 give dis 4, one day back.
				if ((dis < 0 && dis != -4) || (dis == 4)) {
					// In the month view initCaldroid(true, false, ...) moves the selected day back
					// and rebuilds the month; in the week view initOneWeekFragment does the move
					// and the top is then set to the new centre dateArray[2], which is the same
					// day.
					if (isCalendarMainPage) {
						// 后退一天
						slideLeftorRight(dateArray[2], true, pageListData);
						initCaldroid(true, false, false, false, false);
					} else if (!isCalendarMainPage) {
						slideLeftorRight(dateArray[2], true, pageListData);
						initOneWeekFragment(true, false, false, false);
						calendarCache.pop();
						calendarCache.push(dateArray[2]);
					}
				}
				// A step forward is dis 1 to 3, or -4 when wrapping from slot 4 to 0; for example
				// curVpItem 4 and page 0 give dis -4, one day forward. dis 0 matches neither test.
				if ((dis > 0 && dis != 4) || (dis == -4)) {
					if (isCalendarMainPage) {
						// 前进一天
						slideLeftorRight(dateArray[2], false, pageListData);
						initCaldroid(true, true, false, false, false);
					} else if (!isCalendarMainPage) {// 前进一天
						slideLeftorRight(dateArray[2], false, pageListData);
						initOneWeekFragment(true, true, false, false);
						calendarCache.pop();
						calendarCache.push(dateArray[2]);
					}
				}
				// Updated only for swipes; initViewPager sets it to 2 directly for its own page
				// changes.
				curVpItem = page;
			}
		}
	}

	/*
	 * 该方法说明：日历界面列表滚动到最后一项时切换到周视图
	 */
	private class MyListViewScrollLis implements AbsListView.OnScrollListener {
		/**
		 * Item count of the page when the listener was made.
		 */
		private int listSize = 0;

		public MyListViewScrollLis(int listSize) {
			this.listSize = listSize;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// In the month view, when scrolling comes to rest with the list's last item visible,
			// the calendar switches to the week view. If
			// InfiniteViewPager.isViewpagerScrollInitCaldroid is set, that occasion only clears
			// the flag and no switch happens.
			if (isCalendarMainPage && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					&& (view.getLastVisiblePosition() == (listSize - 1))) {
				// 在日历主界面，并且最后可见的item为最后一个position
				if (!(InfiniteViewPager.isViewpagerScrollInitCaldroid)) {
					initOneWeekFragment(false, false, true, true);
				} else {
					InfiniteViewPager.isViewpagerScrollInitCaldroid = false;
				}
			}
		}
	}

	/**
	 * One per page, made with the slot index it belongs to; on each click the list it was made
	 * with is replaced by the slot's current list.
	 */
	private class MyItemClickListener implements AdapterView.OnItemClickListener {
		private List<Object> dataList = null;
		private int pageIndex;

		public MyItemClickListener(List<Object> dataList, int pageIndex) {
			this.dataList = dataList;
			this.pageIndex = pageIndex;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// A list captured when the page was built goes stale after slideLeftorRight gives the
			// slot a new list (another day's). The current list for the slot is looked up, and the
			// click is ignored if the position is out of its range.
			dataList = pageListData.get(pageIndex);
			if (dataList.size() <= position)
				return;
			Object data = dataList.get(position);
			if (data instanceof LXProjectPlanBean) {
				LXProjectPlanBean b = (LXProjectPlanBean) data;
				Intent edit = new Intent(act,
						LXActivityProjectPlanDetail.class);
				if (umid == b.getCreateumid())
					edit.putExtra("LXActivityProjectPlanDetailTYPE",
							LXActivityProjectPlanDetail.DetailType.Creator);
				else
					edit.putExtra("LXActivityProjectPlanDetailTYPE",
							LXActivityProjectPlanDetail.DetailType.Exector);
				edit.putExtra("id", b.getProjectid());
				startActivity(edit);

			} else if (data instanceof LXTodoBean) {
				LXTodoBean b = (LXTodoBean) data;
				Intent edit = new Intent(act, LXActivityTodoDetail.class);
				if (b.getCreateumid() == umid)
					edit.putExtra("LXActivityTodoDetailTYPE",
							LXActivityTodoDetail.DetailType.Creator);
				else if (b.getCreateumid() != umid)
					edit.putExtra("LXActivityTodoDetailTYPE",
							LXActivityTodoDetail.DetailType.Exector);
				edit.putExtra("lxtodobean", b);

				startActivity(edit);

			} else if (data instanceof LXLogBean) {
				LXLogBean b = (LXLogBean) data;
				Intent edit = new Intent(act, LXActivityLogDetail.class);
				edit.putExtra("LXActivityLogEdit_TYPE", 1);
				edit.putExtra("data", b);
				startActivity(edit);

			} else if (data instanceof NotePadBean) {
				NotePadBean b = (NotePadBean) data;
				Intent edit = new Intent(act, LXActivityEdit.class);
				edit.putExtra("LXActivityEdit_TYPE", 2);
				edit.putExtra("data", b);

				// Notes, agendas and sign records open for a result so onActivityResult can update
				// or rebuild the pages afterwards.
				startActivityForResult(edit, REQUEST_CODE);

			} else if (data instanceof AgendaBean) {
				AgendaBean a = (AgendaBean) data;
				Intent in = new Intent(act, See.class);
				in.putExtra("See_data", a);
				startActivityForResult(in, REQUEST_AGENDA);

			} else if (data instanceof SignWorkRecordBean) {
				SignWorkRecordBean b = (SignWorkRecordBean) data;

				Intent edit = new Intent(CaldroidActivity.this,SignWorkDetail.class);
				edit.putExtra("bean", b);
				startActivityForResult(edit, SIGNWORK_DETAIL);

			}

		}
	}

	/**
	 * Picker result of the form year-month-day, split on "-" into year, 1-based month and day; a
	 * blank result changes nothing. The chosen day replaces the top of calendarCache, then the
	 * month view and the five pages are rebuilt around it.
	 */
	private InputDialog.OnFinishListener onFinishListener = new InputDialog.OnFinishListener() {

		@Override
		public void Finish(int page, String result, long lTimeRange) {
			if (StringToolKit.notBlank(result)) {

				String[] date = result.split("-");
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, Integer.parseInt(date[0]));
				cal.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);
				cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[2]));
				calendarCachePop();
				calendarCache.push(cal.getTime());
				initCaldroid(false, false, false, true, true);
				initViewPager(calendarCache.peek(), false);
			}
		}
	};

	/*****
	 * 该方法说明:更新后台需要更新的数据
	 */
	public void updateData(NotePadBean notePadBean, boolean isEdit) {
		// Applies a note change to the page of the day it was created on, without reloading from
		// the database. For each of the five days the day's slot is found and the note matched by
		// server msgId when that is positive, or else by local id, then edited in place or
		// removed; an edited note that is not found is appended. A note outside the five days
		// changes nothing.
		boolean isExist = false;
		for (int i = 0; i < this.dateArray.length; i++) {
			Date date = this.dateArray[i];
			long dayBegin = StringToolKit.get24HourMillis(date, true);
			long dayEnd = StringToolKit.get24HourMillis(date, false);

			if (notePadBean.getCreateDate() >= dayBegin
					&& notePadBean.getCreateDate() <= dayEnd) {
				// dateArray index to slot: the centre, index 2, sits in slot curVpItem and the
				// others follow round the ring, so with curVpItem 4 index 0 maps to (0 - (2 - 4) +
				// 5) % 5 = 2.
				int j = (i - (2 - this.curVpItem) + 5) % 5;

				List<Object> waitUpdateData = pageListData.get(j);

				for (Object obj : waitUpdateData) {
					if (obj instanceof NotePadBean) {
						NotePadBean localNotePad = (NotePadBean) obj;
						if ((notePadBean.getMsgId() > 0 && notePadBean
								.getMsgId() == localNotePad.getMsgId())
								|| notePadBean.getId() == localNotePad.getId()) {
							if (isEdit) {
								localNotePad.setTitle(notePadBean.getTitle());
								localNotePad.setLocalStatus(notePadBean
										.getLocalStatus());
								localNotePad.setLastDate(notePadBean
										.getLastDate());
								localNotePad.setContent(notePadBean
										.getContent());
								localNotePad.setRemark(notePadBean.getRemark());
								localNotePad.setType(notePadBean.getType());
								localNotePad.setMsgId(notePadBean.getMsgId());
							} else {
								// The break right after removing leaves the for-each before its
								// iterator is used again, which would otherwise throw
								// ConcurrentModificationException.
								waitUpdateData.remove(obj);
							}

							isExist = true;
							break;
						}
					}
				}

				// The note goes to the end of the list, after the other groups.
				if (!isExist && isEdit) {
					waitUpdateData.add(notePadBean);
				}

				ListView list = (ListView) pagerViews.get(j).findViewById(
						R.id.calendarListView);

				((CalendarListViewAdapter) list.getAdapter())
						.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only the result code (arg1) and type (arg2) are passed on; mHandler rebuilds the pages when
	 * the result is 0.
	 */
	@Override
	public void onAgendaManagerResponse(int result, int etype, AgendaBean data) {
		mHandler.obtainMessage(RESPONE_AGENDA, result, etype).sendToTarget();

	}

	/**
	 * packId is looked up as the local note id; on success the stored note is posted as
	 * GET_NOTEPAD so updateData runs on the handler.
	 */
	@Override
	public void onNotePadEdit(int result, int packId, int eType, int msgType,
							  int msgId, long date) {// 编辑回复

		if (result == 0) {// 成功
			List<NotePadBean> notePadList = MyApp.db.findAllByWhere(
					NotePadBean.class, "id = " + packId);
			if (notePadList.size() > 0) {
				mHandler.obtainMessage(GET_NOTEPAD, notePadList.get(0)).sendToTarget();
			}
		}
	}

	/**
	 * On success the note is found by msgId and posted as DEL_NOTEPAD, which also cancels the 15
	 * second timeout, before its row is deleted; the handler works on the bean, not on the row. No
	 * match only cancels the timeout, and failure posts -1, which cancels it and shows a toast.
	 */
	@Override
	public void onNotePadDel(int result, int msgType, int msgId, long date) {
		if (result == 0) {
			List<NotePadBean> blist = MyApp.db.findAllByWhere(
					NotePadBean.class, "msgId==" + msgId);
			if (blist.size() > 0) {
				NotePadBean bean = blist.get(0);
				if (bean != null) {
					mHandler.obtainMessage(DEL_NOTEPAD, bean).sendToTarget();
					MyApp.db.deleteById(NotePadBean.class, "" + bean.getId());
				} else {
					Logger.d("onNotePadDel bean is null.");
				}
			} else {
				Logger.d("onNotePadDel bean list size is zero.");
				mHandler.removeMessages(LX_DEL_NOTEPAD);
			}
		} else {
			Logger.i("onNotePadDel fail.");
			mHandler.sendEmptyMessage(-1);
		}

	}

	/**
	 * All branches run in one try block whose exceptions are printed and otherwise ignored. For
	 * notes, resultCode 0 adds or updates the note on its page and any other code deletes it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode == REQUEST_CODE) { // 随记
				NotePadBean bean = (NotePadBean) data
						.getSerializableExtra("data");
				if (bean != null) {
					if (resultCode == 0) {// 添加
						updateData(bean, true);
					} else { // 删除
						exeDelete(bean);
					}
				}
			}
			// A created or changed agenda makes its start day the selected day; the fragment of
			// the current view is rebuilt, then the pages.
			if (requestCode == REQUEST_AGENDA && resultCode == RESULT_OK
					&& data != null) {
				AgendaBean a = (AgendaBean) data
						.getSerializableExtra("CreateEdit_data");
				if (a != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(a.getStartdate());

					calendarCachePop();
					calendarCache.push(cal.getTime());

					if (isCalendarMainPage)
						initCaldroid(false, false, false, false, true);
					else
						initOneWeekFragment(false, false, false, false);

					initViewPager(calendarCache.peek(), false);
				}
			}

			// After a sign-in the selection jumps to today so the new record is shown.
			if (requestCode == REQUEST_SIGNWORK && resultCode == RESULT_OK) {
				calendarCache.pop();
				calendarCache.push(Calendar.getInstance().getTime());
				initCaldroid(false, false, false, false, false);
				initViewPager(calendarCache.peek(), true);
			}

			if (requestCode == SIGNWORK_DETAIL && resultCode == RESULT_OK) {
				initViewPager(calendarCache.peek(), true);
			}

			// Return from the location settings screen opened by checkGPS: location starts whether
			// or not GPS was switched on.
			if (requestCode == 0) {//定位
				exeLocation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A note with localStatus false and no positive msgId is only deleted locally and removed from
	 * its page. Otherwise deletion goes to the server when checkNet reports a connection, with
	 * LX_DEL_NOTEPAD posted 15 seconds later as the timeout that a delete response cancels; with
	 * no connection nothing is deleted.
	 */
	public void exeDelete(NotePadBean bean) {
		if (!bean.getLocalStatus() && bean.getMsgId() <= 0) {
			MyApp.db.delete(bean);
			mHandler.obtainMessage(DEL_NOTEPAD, bean).sendToTarget();
		} else {
			if (UIToolKit.checkNet(this, false)) {
				MyApp.myApp.notePadBus.edit.DeleteNotePad(bean);
				mHandler.sendEmptyMessageDelayed(LX_DEL_NOTEPAD, 15000);
			}
		}
	}

	/**
	 * Refreshes the pages once when any returned log was created within the five shown days; each
	 * list element is a map holding the log under "logbean".
	 */
	@Override
	public void onGetOwnLog(int exeResultFlag, List<Object> logBeanList) {
		if (logBeanList != null) {
			Date calendarDate = calendarCache.peek();

			// 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days, still within int range; the
			// window runs from the start of the day two days before the selected one to the end of
			// the day two days after.
			Date begin = new Date(calendarDate.getTime() - 2 * 24 * 60 * 60
					* 1000);
			Date end = new Date(calendarDate.getTime() + 2 * 24 * 60 * 60 * 1000);
			final long beginLong = StringToolKit.get24HourMillis(begin, true);
			final long endLong = StringToolKit.get24HourMillis(end, false);
			for (int i = 0; i < logBeanList.size(); i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> logBeanMap = (HashMap<String, Object>) logBeanList
						.get(i);

				if (logBeanMap.get("logbean") != null) {
					LXLogBean bean = (LXLogBean) logBeanMap.get("logbean");
					long beanCreateTime = bean.getCreateDate();
					if (beanCreateTime >= beginLong
							&& beanCreateTime <= endLong) {
						mHandler.sendEmptyMessage(UPDATE_DATA);
						break;
					}
				}
			}
		}
	}

	/**
	 * Called through CalendarListViewAdapter.OnCheckClickListener: the changed bean is stored, the
	 * pages rebuilt, and the bean sent with action 0 when its type is 0 and 1 otherwise.
	 */
	@Override
	public void onClick(AgendaBean bean) {
		MyApp.db.update(bean);
		initViewPager(calendarCache.peek(), true);
		MyApp.myApp.enterprise.manageAgenda.sendAction(bean.getType() == 0 ? 0
				: 1, bean);
	}

	/**
	 * 该方法说明：检查GPS
	 */
	private void checkGPS() {
		// With GPS off a dialog offers the location settings, opened for result 0 whose return
		// calls exeLocation, or a cancel that locates anyway; with GPS on location starts at once.
		LocationManager locManager = (LocationManager) getSystemService(
				LOCATION_SERVICE);
		boolean enable = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enable) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("GPS未打开，请打开GPS辅助定位");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}
			});
			dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					exeLocation();
				}
			});
			dialog.show();
		} else {
			exeLocation();
		}
	}

	/**
	 * 该方法说明：定位
	 */
	private void exeLocation() {
		// Starts an attempt only when none is running. The fixed coordinates and the "info"
		// address written into MyApp let onReceiveLocation tell a new fix from them, and the
		// CALL_PROMPT message posted for 10 seconds later is both the timeout and the marker
		// onReceiveLocation checks.
		if (mSignWorkBean == null) {
			mSignWorkBean = new SignWorkRecordBean();
			MyApp.myApp.setMove(true);
			final boolean isStarted = MyApp.myApp.getLocationClient().isStarted();
			if (!isStarted) {
				MyApp.myApp.getLocationClient().start();
			}

			MyApp.myApp.setLatitude(39.9087241069);
			MyApp.myApp.setLontitude(116.3975323161);
			MyApp.myApp.setAddress("info");

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("正在定位...");
			mProgressDialog.show();

			mHandler.sendEmptyMessageDelayed(CALL_PROMPT, 10000);
		}
	}

	/**
	 * 该方法说明：发送签到请求
	 */
	private void sendSignWorkRequest() {
		// Needs mSignWorkBean as filled by CALL_POSTIVE_SIGN. A new GUID is set, the record saved
		// locally and sent, the attempt ended, and the selection moved to today so the new record
		// shows.
		mSignWorkBean.setGuid(UUID.randomUUID().toString());
		MyApp.db.save(mSignWorkBean);

		//足迹
		MyApp.myApp.enterprise.signWork.sendSignWorkRequest(mSignWorkBean,0);

		mSignWorkBean = null;
		calendarCache.pop();
		calendarCache.push(Calendar.getInstance().getTime());
		initCaldroid(false, false, false, false, false);
		initViewPager(calendarCache.peek(), true);
	}

	/**
	 * Message codes for mHandler; -1 is also used, for a failed note deletion, so the codes must
	 * stay distinct.
	 */
	private static final int UPDATE_DATA = 0;// 更新数据
	private static final int RESPONE_AGENDA = 1;// 响应
	private static final int GET_NOTEPAD = 4;// 编辑
	private static final int DEL_NOTEPAD = 5;// 删除结果
	private static final int LX_DEL_NOTEPAD = 6;// 删除超时
	private static final int CALL_PROMPT = 7;// 定位超时，提示用户
	private static final int CALL_POSTIVE_SIGN = 8;// 定位成功，准备签到
	private static final int CALL_HTTP_SIGN = 9;// 未取得网络时间，使用本地时间调出签到对话框
	private static final int CALL_SIGN_DIALOG = 10;// 获取网络时间成功，调出签到对话框

	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while the activity is paused are dropped, not queued. The list
			// therefore refreshes again in onResume through the sync calls and the thread-pool
			// queries. A dropped location timeout still ends the footmark attempt.
			if (isOnShowing) {
				switch (msg.what) {
					case -1:// 删除失败
						removeMessages(LX_DEL_NOTEPAD);
						UIToolKit.showToastShort(CaldroidActivity.this, "删除失败！");
						break;
					case UPDATE_DATA:
						initViewPager(calendarCache.peek(), true);
						break;

					// arg1 holds the agenda result; only 0 rebuilds the pages.
					case RESPONE_AGENDA: {
						boolean isSuccess = true;
						if (msg.arg1 != 0) {
							isSuccess = false;
						}

						if (isSuccess) {
							initViewPager(calendarCache.peek(), true);
						}
					}
						break;
					case GET_NOTEPAD:
						updateData((NotePadBean) msg.obj, true);
						break;
					case DEL_NOTEPAD:
						mHandler.removeMessages(LX_DEL_NOTEPAD);
						updateData((NotePadBean) msg.obj, false);
						break;
					case LX_DEL_NOTEPAD:
						mHandler.removeMessages(LX_DEL_NOTEPAD);
						UIToolKit.showToastShort(CaldroidActivity.this, "删除云记事本网络超时");
						break;
					// Location timeout while visible: the attempt ends and the failed-location
					// dialog offers a retry through onRetry.
					case CALL_PROMPT:
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						mSignWorkBean = null;
						mInvalidLocationDialog = new InvalidLocationDialog(
								CaldroidActivity.this, R.style.dialog,
								CaldroidActivity.this);
						mInvalidLocationDialog.show();
						MyApp.myApp.getLocationClient().stop();
						break;
					// A fix arrived: any local-time fallback still pending is cancelled and a new
					// record is filled from MyApp's current position, with type 8 and effective 0.
					case CALL_POSTIVE_SIGN:
						mHandler.removeMessages(CALL_HTTP_SIGN);
						mSignWorkBean = new SignWorkRecordBean();
						mSignWorkBean.setUmid(umid);
						mSignWorkBean.setOrgid(orgId);
						mSignWorkBean.setType(8);
						mSignWorkBean.setRemark("");
						mSignWorkBean.setLongitude(MyApp.myApp.getLontitude());
						mSignWorkBean.setLatitude(MyApp.myApp.getLatitude());
						mSignWorkBean.setAddress(MyApp.myApp.getAddressInfor());
						mSignWorkBean.setLocalStatus(false);

						mSignWorkBean.setEffective(0);
						// 调用网络，通过网络获取时间
						if (MyApp.myApp.connNotificationState != 2) {
							// When connNotificationState is not 2 the local time is used at once;
							// otherwise network time is requested and CALL_HTTP_SIGN posted 3
							// seconds later as the fallback that onResponseNetworkTime cancels.
							mHandler.sendEmptyMessage(CALL_HTTP_SIGN);
						} else {
							mHttpRequest = new NetworkTimeHttpRequest();
							mHttpRequest
									.setListener(CaldroidActivity.this);
							mHttpRequest.request();
							mHandler.sendEmptyMessageDelayed(CALL_HTTP_SIGN,
									3000);
						}
						break;
					// Fallback: the request loses this activity as its listener and the record
					// gets the device time.
					case CALL_HTTP_SIGN:
						if (mHttpRequest != null) {
							mHttpRequest.setListener(null);
						}
						mSignWorkBean.setDate(System.currentTimeMillis());
						mFootmarkDialog = new FootmarkDialog(
								CaldroidActivity.this, R.style.dialog,
								mSignWorkBean, CaldroidActivity.this);
						mFootmarkDialog.show();
						break;

					// Network time arrived: the record gets the server's time. Either path shows a
					// FootmarkDialog whose submit and cancel come back as onSubmit and onCancel.
					case CALL_SIGN_DIALOG:
						mSignWorkBean.setDate(((Date) msg.obj).getTime());
						mFootmarkDialog = new FootmarkDialog(
								CaldroidActivity.this, R.style.dialog,
								mSignWorkBean, CaldroidActivity.this);
						mFootmarkDialog.show();
						break;
					default:
						break;
				}
			} else if (msg.what == CALL_PROMPT) {// 定位超时,结束本次足迹
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				mSignWorkBean = null;
			}
		}
	};

	/**
	 * Vertical flings on slipLayout switch the calendar: a fling upward opens the week view, one
	 * downward the month view.
	 */
	private class MyFragmentGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		private int minDistance = 20;// 最小距离
		private int minVelocity = 10;// 最小速度

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Upward means the start y lies more than 20 pixels below the end y, with vertical
			// speed above 10; for example y 300 to 250 is 50, so the week view opens. Shorter or
			// slower flings change nothing but are still consumed.
			if (e1.getY() - e2.getY() > minDistance
					&& Math.abs(velocityY) > minVelocity) {
				initOneWeekFragment(false, false, true, true);// 周
			} else if ((e2.getY() - e1.getY()) > minDistance
					&& Math.abs(velocityY) > minVelocity) {
				initCaldroid(false, false, true, true, false);
			}
			return true;
		}
	};

}
