package cn.beldano.enterprise.calendar;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.CrmCardActivity;
import cn.beldano.enterprise.activity.SignWorkDetail;
import cn.beldano.enterprise.activity.SignWorkMain;
import cn.beldano.enterprise.activity.WorkSpaceActivity;
import cn.beldano.enterprise.calendar.action.CreateEdit;
import cn.beldano.enterprise.calendar.action.See;
import cn.beldano.enterprise.calendar.calendar.InfinitePagerAdapter;
import cn.beldano.enterprise.calendar.protocol.Protocol_Agenda_Manager;
import cn.beldano.enterprise.calendar.view.PopCircleMenu;
import cn.beldano.enterprise.calendar.view.WorkPanelExpandableListAdapter;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.http.NetworkTimeHttpRequest;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWork;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWorkRecord;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.FootmarkDialog;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.InvalidLocationDialog;
import cn.beldano.um3.ui.view.WheelDataDialog;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.enums.WorkPanelCategory;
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
import com.baidu.location.LocationClient;
import com.beldano.mytextedit.SearchEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 工作看板
 */
public class WorkPanelActivity extends FragmentActivity implements Protocol_Agenda_Manager.IAgenda_Manager, LXProtocol_NotePadEdit.NotePadDelListener, LXProtocol_NotePadEdit.NotePadEditListener, LXProtocol_LogGetOwn.GetOwnListener, BDLocationListener, NetworkTimeHttpRequest.OnResponseNetworkTimeListener, FootmarkDialog.OnSubmitListener, InvalidLocationDialog.OnRetryListener, Protocol_SignWorkRecord.SignWorkRecordListener, Protocol_SignWork.SignWorkListener
{
    public final static String TAG = "WorkPanelActivity";

    private View mRootView;
    private InputMethodManager imm;
    private LayoutInflater mLayoutInflater = null;//页面加载对象
    private PopCircleMenu popMenu;

    //标题
    private TextView titleLeft;
    private TextView titleTxt;
    private ImageView workSpaceImg;
    private ImageView rightImg;

    //时间
    private TextView dateTxt;
    private TextView weekTxt;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private ImageView todayImg;

    private int curVpItem = 0;
    /**
     * Slots holding the earliest (first) and latest (last) day of the window. They stay adjacent
     * in the ring 0..4 as pages rotate.
     */
    protected int first = 0, last = 4;
    private final int orgId = MyApp.myApp.getOrgid();
    private final int umid = DataManager.getInstance().mySelf().UMId();

    public boolean isCalendarMainPage = true;//是否是日历主页面
    protected boolean isClick = false;//点击变动时ViewPage滑动标志
    public ViewPager calendarViewPager = null;//页面滑动控件
    private PagerAdapter myPagerAdapter = null;//页面滑动控件数据适配器
    private RelativeLayout titleLayout = null;
    /**
     * Used as a one-element holder for the selected day. Every change pops the old date before
     * pushing the new one, and peek() is the current day.
     */
    public Stack<Date> calendarCache = new Stack<Date>();
    /**
     * dateArray[2] is always the selected day, with two days on either side.
     */
    private Date[] dateArray = new Date[5];//当前页前后五天的日期
    public static WorkPanelActivity act = null;
    public SparseArray<View> pagerViews = null;//界面轮换缓存,V将被重用,
    /**
     * Page data keyed by page slot 0..4, not by date.
     */
    private HashMap<Integer, List<List<Object>>> pageListData = new HashMap<Integer, List<List<Object>>>(5);//滑动的时候要用到的数据列表
    public static final String DAY_TIP = "全天";//一天的提示词
    /**
     * Set once, when the first date is pushed. The "today" marker therefore compares against the
     * day initTimeShow first ran.
     */
    private String Today_Str = null;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    //工作看板快捷添加
    private static final int[] IMAGES = {R.drawable.enterprise_version_9,R.drawable.enterprise_version_2,R.drawable.enterprise_version_3, R.drawable.enterprise_version_4, R.drawable.enterprise_version_12, R.drawable.enterprise_version_15, R.drawable.enterprise_version_11};
    private static final String[] COLORS = {"#3dcc72", "#ffb303", "#02bcf5", "#f6583f", "#6bc628", "#f2c62c", "#41d9cc"};
    private final int REQUEST_CODE = 1;
    public static boolean isOnShowing = false;
    private ProgressDialog progress;//日志,日程编辑视图跳转时提示

    private static final String[] DAYS = {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};

	private SearchEditText mSearchEditAgenda;
	private ImageView mImgConfrim;
	private ImageView mImgCreate;

    private boolean isRotate = false;

    public LocationClient mLocationClient;
    private ProgressDialog mProgressDialog;
    private NetworkTimeHttpRequest mHttpRequest;
    private FootmarkDialog mFootmarkDialog;
    private InvalidLocationDialog mInvalidLocationDialog;

	private SignWorkRecordBean mSignWorkBean;

    private String mStrCurMonth;

    private AgendaBean agendaBean = null;
    private NotePadBean notePadBean = null;

    /**
     * A Handler made with the no-argument constructor is bound to the thread that creates the
     * activity, so protocol callbacks post here to touch views. Every message is dropped while the
     * activity is not in the foreground; a dropped location timeout still ends the footmark attempt.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isOnShowing) {
                if (msg.what == 7) {//定位超时,结束本次足迹
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    mSignWorkBean = null;
                }
                return;
            }
            switch (msg.what) {
                case -1:
                    // A delete failure cancels the pending 15 s delete timeout (message 6), so the
                    // timeout toast does not follow.
                    removeMessages(6);
                    UIToolKit.showToastShort(WorkPanelActivity.this, "删除失败！");
                    break;
                case 0://刷新界面
                    initViewPager(calendarCache.peek());
                    break;
                case 1://日程操作返回
                    boolean isSuccess = msg.arg1 == 0;
                    if (isSuccess) {
                        initViewPager(calendarCache.peek());
                    }
                    break;
                case 4://云记事本编辑
                    updateData((NotePadBean) msg.obj, true);
                    break;
                case 5://云记事本删除
                    mHandler.removeMessages(6);
                    updateData((NotePadBean) msg.obj, false);
                    break;
                case 6://云记事本删除超时
                    mHandler.removeMessages(6);
                    UIToolKit.showToastShort(WorkPanelActivity.this, "删除云记事本网络超时");
                    break;
                case 7://定位超时
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // After a timeout the bean is cleared so exeLocation can start a new attempt
                    // from the retry dialog.
                    mSignWorkBean = null;
                    mInvalidLocationDialog = new InvalidLocationDialog(WorkPanelActivity.this, R.style.dialog, WorkPanelActivity.this);
                    mInvalidLocationDialog.show();
                    MyApp.myApp.getLocationClient().stop();
                    break;
                case 8://定位成功,生成足迹并获取网络时间
                    mHandler.removeMessages(9);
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
                    // Without a connection state of 2, local time is used at once. Otherwise
                    // message 9 is posted after 3 s as a fallback; it is cancelled if the network
                    // time arrives first as message 10.
                    if (MyApp.myApp.connNotificationState != 2) {
                        mHandler.sendEmptyMessage(9);
                        break;
                    }
                    mHttpRequest = new NetworkTimeHttpRequest();
                    mHttpRequest.setListener(WorkPanelActivity.this);
                    mHttpRequest.request();
                    mHandler.sendEmptyMessageDelayed(9, 3000);
                    break;
                case 9://使用本地时间
                    // The listener is cleared so a late network-time response cannot open a second
                    // FootmarkDialog after local time has been used.
                    if (mHttpRequest != null) {
                        mHttpRequest.setListener(null);
                    }
                    mSignWorkBean.setDate(System.currentTimeMillis());
                    mFootmarkDialog = new FootmarkDialog(WorkPanelActivity.this, R.style.dialog, mSignWorkBean, WorkPanelActivity.this);
                    mFootmarkDialog.show();
                    break;
                case 10://使用网络时间
                    mSignWorkBean.setDate(((Date) msg.obj).getTime());
                    mFootmarkDialog = new FootmarkDialog(WorkPanelActivity.this, R.style.dialog, mSignWorkBean, WorkPanelActivity.this);
                    mFootmarkDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = inflater.inflate(R.layout.workpanel_main, null);
        ViewTreeObserver vto = mRootView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeOnPreDrawListener());
        setContentView(mRootView);

        act = this;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // initViews must run before initTimeShow, because refreshDateShow writes into dateTxt,
        // weekTxt and todayImg.
        initViews();//初始化界面
        initTimeShow();//初始化时间显示
    }

    @Override
    protected void onResume() {
        super.onResume();
        act = this;
        isOnShowing = true;
        // calendarCache must already hold a date here. initTimeShow in onCreate pushed it.
        initViewPager(calendarCache.peek());//默认使用时间显示
        addProtocol();//添加协议事件
        //请求工作看板数据
        ThreadPool.runMethod(new Runnable() {
            @Override
            public void run() {
                MyApp.myApp.projectplan.getMyplan.getMyOwnPlan();//请求个人项目计划
                MyApp.myApp.ToDoEntrance.getMyToDo.sendGetMyToDo(umid, orgId, 1, 0,0);//请求个人任务
                MyApp.myApp.logBus.own.getOwnLog();//请求工作日志
                MyApp.myApp.notePadBus.update.getUpdate();//请求云记事本数据
                MyApp.myApp.enterprise.getAgenda.query(CreateEdit.random(), 20);//同步日程请求
            }
        });
        MyApp.myApp.notePadBus.edit.synchLocalNotePad(WorkPanelActivity.this);//上传本地云记事本数据
        MyApp.myApp.enterprise.manageAgenda.synchLocalAgenda(WorkPanelActivity.this);//同步本地日程到服务器
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnShowing = false;
        removeProtocol();//删除添加监听事件
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (act == this) act = null;
    }

    /**
     * Listeners are registered in onResume and removed in onPause, so callbacks arrive only while
     * the board is visible. The key is the class name, so a newer instance replaces an older one.
     */
    private void addProtocol()
    {
        MyApp.myApp.enterprise.manageAgenda.event.put("WorkPanelActivity", this);
        MyApp.myApp.notePadBus.edit.editEvent.put(getClass().getSimpleName(), this);
        MyApp.myApp.notePadBus.edit.deleteEvent.put(getClass().getSimpleName(), this);
        if(UMService.umService != null){
            UMService.umService.mOwnLogEvent.put(getClass().getSimpleName(), this);
        }
        MyApp.myApp.gLocationMap.put(getClass().getSimpleName(), this);
		MyApp.myApp.enterprise.signWork.event.put(getClass().getSimpleName(), this);
    }

    private void removeProtocol()
    {
        MyApp.myApp.enterprise.manageAgenda.event.remove("WorkPanelActivity");
        MyApp.myApp.notePadBus.edit.editEvent.remove(getClass().getSimpleName());
        MyApp.myApp.notePadBus.edit.deleteEvent.remove(getClass().getSimpleName());
        if(UMService.umService != null){
            UMService.umService.mOwnLogEvent.remove(getClass().getSimpleName());
        }
        MyApp.myApp.gLocationMap.remove(getClass().getSimpleName());
		MyApp.myApp.enterprise.signWork.event.remove(getClass().getSimpleName());
    }

    /**
     * 初始化时间,默认今天
     */
    private void initTimeShow() 
    {
        Calendar calendar = Calendar.getInstance();
        if (calendarCache.size() == 0) 
        {
            calendarCache.push(calendar.getTime());
            Today_Str = dateFormat.format(calendarCache.peek());
        }
        refreshDateShow();//刷新时间显示
    }

    /**
     * 查找组件
     */
    private void initViews() 
    {
        titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
        titleLeft = (TextView) findViewById(R.id.bacTxt);
        titleTxt = (TextView) findViewById(R.id.titleTxt);
        workSpaceImg = (ImageView) findViewById(R.id.workspace_img_workpanel_main);
        rightImg = (ImageView) findViewById(R.id.rightImg);

        dateTxt = (TextView) findViewById(R.id.dateTxt);
        weekTxt = (TextView) findViewById(R.id.week_text_activity_workpanel);
        leftArrow = (ImageView) findViewById(R.id.leftArrow);
        rightArrow = (ImageView) findViewById(R.id.rightArrow);
        todayImg = (ImageView) findViewById(R.id.todayImg);

        titleLeft.setOnClickListener(new viewClickListener());//回退
        titleTxt.setOnTouchListener(new OnMyDoubleClickListener());//双击回到当前时间
        workSpaceImg.setOnClickListener(new viewClickListener());//工作台图标
        rightImg.setOnClickListener(new viewClickListener());//快捷添加
        dateTxt.setOnClickListener(new viewClickListener());
        leftArrow.setOnClickListener(new viewClickListener());
        rightArrow.setOnClickListener(new viewClickListener());

		mSearchEditAgenda = (SearchEditText)findViewById(R.id.agenda_edit_workpanel_main);
		mImgConfrim = (ImageView)findViewById(R.id.confirm_img_workpanel_main);
		mImgCreate = (ImageView)findViewById(R.id.create_img_workpanel_main);
		mSearchEditAgenda.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String str = s.toString().trim();
				if(StringToolKit.isBlank(str)){
					mImgConfrim.setVisibility(View.GONE);
					mImgCreate.setVisibility(View.VISIBLE);
				}else{
					mImgConfrim.setVisibility(View.VISIBLE);
					mImgCreate.setVisibility(View.GONE);
				}
			}
		});
		mImgConfrim.setOnClickListener(new viewClickListener());
		mImgCreate.setOnClickListener(new viewClickListener());
    }

    private class viewClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
			int id = v.getId();
			if (id == R.id.create_img_workpanel_main) {
				createNewAgenda();
			} else if (id == R.id.bacTxt) {
				finish();
			} else if (id == R.id.workspace_img_workpanel_main) {
				startActivity(new Intent(WorkPanelActivity.this, WorkSpaceActivity.class));
			} else if (id == R.id.rightImg) {
	            if (isRotate)
	            {
	                popDismiss();
	            } else
	            {
	                List<PopCircleMenu.MenuPopBean> data = new ArrayList<PopCircleMenu.MenuPopBean>(6);
	                data.add(new PopCircleMenu.MenuPopBean(IMAGES[0], COLORS[0], "项目计划"));
	                data.add(new PopCircleMenu.MenuPopBean(IMAGES[1], COLORS[1], "工作任务"));
	                data.add(new PopCircleMenu.MenuPopBean(IMAGES[2], COLORS[2], "工作日志"));
	                data.add(new PopCircleMenu.MenuPopBean(IMAGES[3], COLORS[3], "云记事本"));
	                data.add(new PopCircleMenu.MenuPopBean(IMAGES[4], COLORS[4], "签到"));
	                data.add(new PopCircleMenu.MenuPopBean(IMAGES[5], COLORS[5], "足迹"));
					data.add(new PopCircleMenu.MenuPopBean(IMAGES[6], COLORS[6], "日程Todo"));
	                popMenu = new PopCircleMenu(act, data, popClick, popDismiss);
	                popMenu.showAsDropDown(titleLayout);
	                rightImg.startAnimation(createHintSwitchAnimation(isRotate));
	                isRotate = !isRotate;
	            }
			} else if (id == R.id.dateTxt) {
	            Date date = null;
	            if (calendarCache == null)
	                date = null;
	            else
	                date = calendarCache.peek();
	            if (date != null) {
	                Calendar cal = Calendar.getInstance();
	                cal.setTime(date);
	                showDateSelectDialog(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	            }
			} else if (id == R.id.leftArrow) {
				refershCurrentDate(false);mHandler.sendEmptyMessage(0);
			} else if (id == R.id.rightArrow) {
				refershCurrentDate(true);mHandler.sendEmptyMessage(0);
			} else if (id == R.id.confirm_img_workpanel_main) {
				String strContent = mSearchEditAgenda.getText().toString();
				// Input that is blank or a single character after trimming is ignored.
				if(!StringToolKit.notBlank(strContent) || strContent.trim().length() <= 1){
					return;
				}
				mSearchEditAgenda.setText("");
				agendaBean = new AgendaBean();
				agendaBean.setLocalId(CreateEdit.random());//本地ID
				agendaBean.setCreateumid(umid);
				agendaBean.setOrgid(orgId);
				// The agenda is saved to the local db and the page is refreshed before it is sent,
				// so it appears at once. localStatus false marks it as not yet confirmed by the
				// server.
				agendaBean.setSmsg("-[ ]" + strContent);//消息
				Date dateCur = new Date();
				long curTime = dateCur.getTime();
				// The quick agenda always covers the whole current day, whatever date the pager
				// shows.
				long dayBegin = StringToolKit.get24HourMillis(dateCur, true); // 起始日期
                long dayEnd = StringToolKit.get24HourMillis(dateCur, false); // 截止日期
				agendaBean.setStartdate(dayBegin);//开始时间
				agendaBean.setEnddate(dayEnd);//截止时间
				agendaBean.setImportant(0);//重要指数
				agendaBean.setWarnTips("");//提醒列表
				agendaBean.setCommittelist("");//执行人列表
				agendaBean.setAgendaId(UUID.randomUUID().toString().toUpperCase());//日程global id
				agendaBean.setType(0);//类型
				agendaBean.setLocalStatus(false);//本地状态
				agendaBean.setCreatedate(curTime);//创建时间
				agendaBean.setEditdate(curTime);//修改时间
				MyApp.db.save(agendaBean);//存入本地
				initViewPager(calendarCache.peek());//刷新界面
				MyApp.myApp.enterprise.manageAgenda.sendAction(0, agendaBean);//提交服务器
			}
        }
    }

    private void createNewAgenda()
    {
        Intent in = new Intent(WorkPanelActivity.act, CreateEdit.class);
        in.putExtra("isCreate", true);
        startActivity(in);
    }

    /**
     * 双击回到当前时间
     */
    private class OnMyDoubleClickListener implements View.OnTouchListener
    {
        long lastDownTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Two ACTION_DOWN events within 500 ms count as a double tap. Resetting lastDownTime
            // to 0 keeps a third quick tap from counting again.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                long currentDownTime = System.currentTimeMillis();
                if (currentDownTime - lastDownTime < 500) {
                    // Jumps back only when the selected day is not already today.
                    if (!todayImg.isShown()) {
                        calendarCachePop();
                        initTimeShow();
                        initViewPager(calendarCache.peek());
                    }
                    lastDownTime = 0;
                } else {
                    lastDownTime = currentDownTime;
                }
            }
            // Returning true consumes the touch, so titleTxt receives the rest of the gesture.
            return true;//服务于onTouch事件
        }
    }

    private void popDismiss() {
        popMenu.dismiss();
        // Dismissing can re-enter this method through the popDismiss listener. Clearing isRotate
        // on the first pass makes the reverse rotation run only once.
        if (isRotate) {
            rightImg.startAnimation(createHintSwitchAnimation(isRotate));
            isRotate = false;
        }
    }

    /**
     * Rotates the add icon between 0° and -45° around its centre. fillAfter keeps the end angle
     * after the 100 ms animation.
     */
    private static Animation createHintSwitchAnimation(boolean isRotate) {
        Animation animation = new RotateAnimation(isRotate ? -45f : 0f, !isRotate ? -45f : 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setStartOffset(0);
        animation.setDuration(100);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);

        return animation;
    }


    private AdapterView.OnItemClickListener popClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {//点击后做什么事情
            popDismiss();
            // The positions follow the menu order built in the rightImg click handler, from 0
            // (项目计划) to 6 (日程Todo).
            switch (pos) {
                case 0://创建项目计划
                    Intent toPlan = new Intent(WorkPanelActivity.act, LXActivityProjectPlanEdit.class);
                    toPlan.putExtra("LXActivityProjectPlanEditType", LXActivityProjectPlanEdit.EditType.add);
                    startActivity(toPlan);
                    break;
                case 1://创建工作任务
                    Intent toDo = new Intent(WorkPanelActivity.act, LXActivityTodoEdit.class);
                    toDo.putExtra("LXActivityTodoEditType", LXActivityTodoEdit.ToDoEditType.add);
                    startActivity(toDo);
                    break;
                case 2://创建工作日志
                    Intent toLog = new Intent(WorkPanelActivity.act, LXActivityLogEdit.class);
                    toLog.putExtra("LXActivityLogEdit_TYPE", 1);//1：添加
                    startActivity(toLog);
                    break;
                case 3://创建云记事本
                    Intent toNote = new Intent(WorkPanelActivity.act, LXActivityEdit.class);
                    toNote.putExtra("LXActivityEdit_TYPE", 1);//1：添加
                    startActivityForResult(toNote, REQUEST_CODE);
                    break;
                case 4://签到

					Intent sign = new Intent(getApplicationContext(), SignWorkMain.class);

					double longitude = MyApp.myApp.getLontitude();
					double latitude = MyApp.myApp.getLatitude();
					mLocationClient = MyApp.myApp.getLocationClient();
			        // The location client is started if needed, and SignWorkMain receives the last
			        // known coordinates and address.
			        MyApp.myApp.setMove(true);
					boolean isStarted = mLocationClient.isStarted();
					if (!isStarted)
					{
						mLocationClient.start();
					}
					sign.putExtra("Latitude", latitude);
					sign.putExtra("Lontitude", longitude);
					sign.putExtra("addressinfor", MyApp.myApp.getAddressInfor());

					startActivity(sign);
                    break;
                case 5://足迹
					checkGPS();
                    break;
				case 6://新建日程
					createNewAgenda();
					break;
            }
        }
    };

    private PopupWindow.OnDismissListener popDismiss = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            popDismiss();
        }
    };

	/**
	 * With GPS off, "确定" opens the location settings with request code 0, and onActivityResult
	 * resumes with exeLocation. "取消" goes ahead without GPS.
	 */
	private void checkGPS(){
		LocationManager alm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE); 
	    boolean isGpsOpen = alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    if (!isGpsOpen)
	    {
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog);
	        dialog.setMessage("GPS未打开，请打开GPS辅助定位");
	        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface arg0, int arg1) {
	                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                startActivityForResult(intent, 0);
	            }
	        });
	        dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int arg1) {
	                dialog.dismiss();
	                exeLocation();
	            }
	        });
	        dialog.show();
	    }else{
	        exeLocation();
	    }
	}

	/**
	 * Starts one footmark attempt. The non-null bean guard ignores repeat taps while an attempt is
	 * in progress; the bean is cleared again on timeout, cancel or submit.
	 */
	private void exeLocation()
	{
		if(mSignWorkBean != null){
			return;
		}
		mSignWorkBean = new SignWorkRecordBean();

        MyApp.myApp.setMove(true);
		boolean isStarted = MyApp.myApp.getLocationClient().isStarted();
		if (!isStarted)
		{
			MyApp.myApp.getLocationClient().start();
		}

        // These exact values and the address "info" are written so onReceiveLocation can tell
        // whether a new fix has replaced them. Until it has, that callback returns early.
        MyApp.myApp.setLatitude(39.9087241069);
        MyApp.myApp.setLontitude(116.3975323161);
        MyApp.myApp.setAddress("info");

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在定位...");
		mProgressDialog.show();

		// If no usable fix arrives within 10 s, message 7 shows the invalid-location dialog.
		mHandler.sendEmptyMessageDelayed(7, 1000 * 10);
	}

    /**
     * ViewPager适配器
     */
    private class MyViewPagerAdapter extends PagerAdapter 
    {
        public MyViewPagerAdapter() {
        }

        @Override
        public void destroyItem(View mView, int index, Object obj) {
            ((ViewPager) mView).removeView(pagerViews.get(index));
        }

        @Override
        public void finishUpdate(View mView) {
        }

        @Override
        public int getCount() {
            return pagerViews.size();
        }

        @Override
        public Object instantiateItem(View mView, int index) {
            try
            {
                ((ViewPager) mView).addView(pagerViews.get(index), 0);
            } catch (Exception e)
            {
                // The same view object can be requested again while still attached. In that case
                // it is detached from its current parent and added again.
                if (pagerViews.get(index).getParent() != null)
                    ((ViewPager) pagerViews.get(index).getParent()).removeView(pagerViews.get(index));
                ((ViewPager) mView).addView(pagerViews.get(index), 0);
            }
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
        public void startUpdate(View mView) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Calls with a null observer are not passed on to PagerAdapter.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }

    /**
     * Rebuilds all five pages around selectedDate. Slot i shows dateArray[i], which is why first
     * and last reset to 0 and 4 and the pager starts on slot 2, the selected day.
     */
    public void initViewPager(Date selectedDate)
    {
        initDateArray(selectedDate);//分页参数日期
        first = 0;
        last = 4;
        // While isClick is true, onPageSelected does not shift dates, so the setAdapter and
        // setCurrentItem calls below cannot trigger a slide.
        isClick = true;
        if (mLayoutInflater == null)
            mLayoutInflater = LayoutInflater.from(act);
        if (calendarViewPager == null)
            calendarViewPager = (ViewPager) findViewById(R.id.calendarViewPager);
        if (pagerViews == null)
            pagerViews = new SparseArray<View>(5);
        for (int i = 0; i < 5; i++)
        {
            // New views are inflated on every call, so the adapters and child-click listeners of
            // the previous pages are dropped along with them.
            View view = mLayoutInflater.inflate(R.layout.workpanel_listview, null);
            pagerViews.put(i, view);
			initListView(i, view, dateArray[i]);
        }
		myPagerAdapter = new InfinitePagerAdapter(new MyViewPagerAdapter());
        calendarViewPager.setAdapter(myPagerAdapter);
        curVpItem = 2;//中间是默认页
        calendarViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        calendarViewPager.setCurrentItem(curVpItem);
        isClick = false;//设false之后才能完成滑动
    }

	private void initListView(int pagerIndex, View v, Date date)
	{
		ExpandableListView expandableLVWorkPanel = (ExpandableListView) v.findViewById(R.id.expandlist_pageview_workpanel);
		List<List<Object>> dataList = queryLocalData(date);
		pageListData.put(pagerIndex, dataList); // 按照工作需求分类
		// The empty view is set only when both groups of the day are empty.
		if (dataList.get(0).isEmpty() && dataList.get(1).isEmpty())
		{ // 无事干,显示个空页面
			expandableLVWorkPanel.setEmptyView(v.findViewById(R.id.cal_listview_empty_view));
		}
		WorkPanelExpandableListAdapter adapter = new WorkPanelExpandableListAdapter(this, dataList);
		expandableLVWorkPanel.setAdapter(adapter);
		// All groups start expanded.
		for (int i = 0; i < expandableLVWorkPanel.getExpandableListAdapter().getGroupCount(); i++)
		{
			expandableLVWorkPanel.expandGroup(i);
		} // 全部展开
		expandableLVWorkPanel.setOnChildClickListener(new MyChildClickListener(dataList, pagerIndex));
	}

	@Override
	public void onResponseNetworkTime(Date date)
	{
		mHandler.removeMessages(9);
		mHandler.obtainMessage(10, date).sendToTarget();
	}

	@Override
	public void onSubmit()
	{
		sendSignWorkRequest();
	}

	@Override
	public void onCancel()
	{
		mSignWorkBean = null;
	}
    @SuppressWarnings("deprecation")
    private class ViewTreeOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        @Override
        public boolean onPreDraw() {
            // Removes itself on the first pre-draw, so it never runs again. Returning true lets
            // that frame draw.
            mRootView.getViewTreeObserver().removeOnPreDrawListener(this);

            return true;
        }
    }

    protected void updateTitleLeft(String str) 
    {
        if (this.titleLeft == null)
            this.titleLeft = (TextView) findViewById(R.id.bacTxt);
        titleLeft.setText(" " + str);
    }

    /**
     * 时间向前向后移动一天
     */
    private void refershCurrentDate(boolean isPlus) {
        // calendarCachePop returns null when the stack is empty.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(calendarCachePop());
        calendar.add(Calendar.DATE, isPlus ? 1 : -1);
        calendarCache.push(calendar.getTime());
        refreshDateShow();
    }

    // 打开日期选择窗口
    private void showDateSelectDialog(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        WheelDataDialog wdd = new WheelDataDialog(act, onFinishListener, 0, false);
        wdd.setData(cal);
        wdd.show();
    }

    /**
     * 对话框选取结束
     */
    private InputDialog.OnFinishListener onFinishListener = new InputDialog.OnFinishListener() {
        @Override
        public void Finish(int index, String result, long lTimeRange) {
            if (StringToolKit.notBlank(result)) {
                String[] date = result.split("-");
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, Integer.parseInt(date[0]));
                // The dialog returns "year-month-day" with a 1-based month, so 1 is subtracted for
                // Calendar.
                cal.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[2]));
                // Replaces the selected day rather than stacking on top of it.
                calendarCachePop();
                calendarCache.push(cal.getTime());
                refreshDateShow();
                //重新导入分页时间与数据
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * 时间显示更新
     */
    @SuppressLint("SimpleDateFormat")
    private void refreshDateShow() 
    {
        Date date = calendarCache.peek();
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar months are 0-based, so 1 is added for display.
            int month = cal.get(Calendar.MONTH) + 1;
            int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes DAYS, which starts
            // with 星期日.
            String weekDay = DAYS[cal.get(Calendar.DAY_OF_WEEK) -1];
            dateTxt.setText(month + "月" + day_of_month + "日");
            weekTxt.setText(weekDay);

            String dateStr = dateFormat.format(date);
            if (dateStr.equals(Today_Str)) 
            {
                todayImg.setVisibility(View.VISIBLE);
            } else
            {
                todayImg.setVisibility(View.INVISIBLE);
            }
        } 
    }

    /**
     * 查询本地数据
     */

    private List<List<Object>> queryLocalData(Date selectDate) {
		//换月时请求当月足迹
		String strCurMonth = StringToolKit.Date2Word(selectDate, 11);
		// The footmark records for a month are requested once, when the selected date first lands
		// in that month. mStrCurMonth remembers the last month requested.
		if (mStrCurMonth == null || mStrCurMonth.length() <= 0 || !mStrCurMonth.equals(strCurMonth))
		{
			mStrCurMonth = strCurMonth;
			long firstDayOfMonth = StringToolKit.getFirstOrLastDayMillis(selectDate, true); // 起始日期
			MyApp.myApp.enterprise.signWorkRecord.sendSignWorkRecordRequest(umid, orgId, firstDayOfMonth);
		}

        // The result always has two groups: index 0 holds the unfinished items and index 1 the
        // rest. Each entry is [WorkPanelCategory, label, bean], plus the parent plan, task or
        // customer at index 3 for execute and record entries. MyChildClickListener reads the beans
        // by these indexes.
        List<List<Object>> allWork = new ArrayList<List<Object>>();//全部的工作事项
        List<Object> complete = new ArrayList<Object>();//完成的工作事项
        List<Object> unComplete = new ArrayList<Object>();//未完成的工作事项
        
        long dayBegin = StringToolKit.get24HourMillis(selectDate, true); // 起始日期
        long dayEnd = StringToolKit.get24HourMillis(selectDate, false); // 截止日期

        // Overlap test: an item counts for the day if it starts no later than dayEnd and ends no
        // earlier than dayBegin. This includes items that span several days.
        String dateStr = " and (startdate<=" + dayEnd + " and enddate>=" + dayBegin + ")";
        //筛选出这个时间段内自己创建的项目计划
        List<LXProjectPlanBean> planList = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "orgid = " + orgId + " and createumid = " + umid + " and createdate >= " + dayBegin + " and createdate <= " + dayEnd, "createdate desc");
        int pSize = (null == planList ? 0 : planList.size());
        if(pSize > 0){
            for(LXProjectPlanBean p : planList){
                List<Object> concreteList = new ArrayList<Object>();
                concreteList.add(WorkPanelCategory.PLAN_NEW);
                concreteList.add("项目计划-新建");
                concreteList.add(p);
                complete.add(concreteList);
            }
        }
        String strMyuserid = StaffInforBeanDao.queryUseridByUmid(umid, orgId);
        //筛选出与我有关的项目计划
        planList = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "(committelist = '" + strMyuserid + "' or committelist like '" + strMyuserid + ";%' or committelist like '%;" + strMyuserid + ";%' or committelist like '%;" + strMyuserid + "')" + dateStr, "startdate desc");
        pSize = (null == planList ? 0 : planList.size());
        if(pSize > 0){
            for(LXProjectPlanBean p : planList){
                List<Object> concreteList = new ArrayList<Object>();
                if(p.getStatus() == 1){//判断该计划是否已经完成
                    concreteList.add(WorkPanelCategory.PLAN_COMPLETION);
                    concreteList.add("项目计划-完成");
                    concreteList.add(p);
                    complete.add(concreteList);
                }else{
                    concreteList.add(WorkPanelCategory.PLAN_TODO);
                    concreteList.add("项目计划-待办");
                    concreteList.add(p);
                    unComplete.add(concreteList);
                }
                //只显示自己参与的计划
                List<LXProjectPlanCommitDetail> temp = MyApp.db.findAllByWhere(LXProjectPlanCommitDetail.class,
                        "projectid=" + p.getProjectid() + " and orgid=" + p.getOrgid() + " and userid = '" + strMyuserid + "' and committedate >= " + dayBegin + " and committedate <= " + dayEnd, "committedate desc");
                if (temp != null) {
                    for (int i = 0;i < temp.size();i ++) {
                        List<Object> concreteListTemp = new ArrayList<Object>();
                        concreteListTemp.add(WorkPanelCategory.PLAN_EXECUTE);
                        concreteListTemp.add("项目计划-执行");
                        concreteListTemp.add(temp.get(i));
                        concreteListTemp.add(p);
                        complete.add(concreteListTemp);
                    }
                }
            }

        }
        //查询该时间段内自己创建的工作任务
        List<LXTodoBean> todoList = MyApp.db.findAllByWhere(LXTodoBean.class, "orgid = " + orgId + " and createumid = " + umid + " and createdate >= " + dayBegin + " and createdate <= " + dayEnd, "createdate desc");
        int size = (null == todoList ? 0 : todoList.size());
        if(size > 0){
            for(LXTodoBean t : todoList){
                List<Object> concreteList = new ArrayList<Object>();
                concreteList.add(WorkPanelCategory.TODO_NEW);
                concreteList.add("工作任务-新建");
                concreteList.add(t);
                complete.add(concreteList);
            }
        }
        //查询该时间段内与我相关的工作任务
        todoList = MyApp.db.findAllByWhere(LXTodoBean.class, "(committelist = '" + strMyuserid + "' or committelist like '" + strMyuserid + ";%' or committelist like '%;" + strMyuserid + ";%' or committelist like '%;" + strMyuserid + "')" + dateStr,
                "startdate desc");
        size = (null == todoList ? 0 : todoList.size());
        if(size > 0){
            for(LXTodoBean t : todoList){
                List<Object> concreteList = new ArrayList<Object>();
                if(t.getStatus() == 1){
                    concreteList.add(WorkPanelCategory.TODO_COMPLETION);
                    concreteList.add("工作任务-完成");
                    concreteList.add(t);
                    complete.add(concreteList);
                }else{
                    concreteList.add(WorkPanelCategory.TODO_TODO);
                    concreteList.add("工作任务-待办");
                    concreteList.add(t);
                    unComplete.add(concreteList);
                }
                //只显示自己参与的工作任务
                List<LXToDoCommitDetailBean> temp = MyApp.db.findAllByWhere(LXToDoCommitDetailBean.class, "jobid=" + t.getJobid() + " and orgid=" + t.getOrgid() + " and userid = '" + strMyuserid + "' and committedate >= " + dayBegin + " and committedate <= " + dayEnd,"committedate desc");
                if (temp != null) {
                    for(int i = 0;i < temp.size();i ++){
                        List<Object> concreteListTemp = new ArrayList<Object>();
                        concreteListTemp.add(WorkPanelCategory.TODO_EXECUTE);
                        concreteListTemp.add("工作任务-执行");
                        concreteListTemp.add(temp.get(i));
                        concreteListTemp.add(t);
                        complete.add(concreteListTemp);
                    }
                }
            }
        }
        //工作日志
        List<LXLogBean> logList = MyApp.db.findAllByWhere(LXLogBean.class, "isOwn == 0 and orgId==" + orgId + " and createDate between " + dayBegin + " and " + dayEnd, " createDate desc");
        for (int i = 0;logList != null && i < logList.size();i ++) {
            List<Object> concreteListTemp = new ArrayList<Object>();
            concreteListTemp.add(WorkPanelCategory.WORKLOG_NEW);
            concreteListTemp.add("工作日志-新建");
            concreteListTemp.add(logList.get(i));
            complete.add(concreteListTemp);
        }
        //查询该时间段内的云记事本
        List<NotePadBean> noteList = MyApp.db.findAllByWhere(NotePadBean.class, "createDate between " + dayBegin + " and " + dayEnd, " createDate desc");
        for(int i = 0;noteList != null && i < noteList.size();i++) {
            List<Object> concreteListTemp = new ArrayList<Object>();
            concreteListTemp.add(WorkPanelCategory.CLOUDNOTE_NEW);
            concreteListTemp.add("云记事本-新建");
            concreteListTemp.add(noteList.get(i));
            complete.add(concreteListTemp);
        }
        //查询日程todo
        List<AgendaBean> agendaList = MyApp.db.findAllByWhere(AgendaBean.class, "orgid=" + orgId + " and status=0" + dateStr, "startdate desc");
        int len = (null == agendaList ? 0 : agendaList.size());
        if (len > 0) {
            // With a single agenda the comparator never runs, so its adjustments are repeated
            // here: an agenda covering the whole day gets DAY_TIP, and one that began earlier and
            // ends today is shown at its end time.
            if (len == 1) {//只有一条
                AgendaBean l = agendaList.get(0);
                if(l.getStartdate() < dayBegin && l.getEnddate() > dayEnd){//超过一天
                	l.setExtra1(DAY_TIP);
                }else if(l.getStartdate() < dayBegin && l.getEnddate() <= dayEnd){//只到或都在今天结束
                	l.setStartdate(l.getEnddate());
                }
            } else {
                // The comparator also changes the beans while sorting: it sets startdate to
                // enddate, or sets extra1 to DAY_TIP.
                Collections.sort(agendaList, new AgendaComparator(dayBegin, dayEnd)); //重新排序
            }
            for (AgendaBean a : agendaList)
            {
                List<Object> concreteListTemp = new ArrayList<Object>();
                if(a.getExtra2() == 1){//判断该日程是否已经完成
                    concreteListTemp.add(WorkPanelCategory.NETAGENDA_COMPLETION);
                    concreteListTemp.add("日程Todo-完成");
                    concreteListTemp.add(a);
                    complete.add(concreteListTemp);
                }else{
                    concreteListTemp.add(WorkPanelCategory.NETAGENDA_TODO);
                    concreteListTemp.add("日程Todo");
                    concreteListTemp.add(a);
                    unComplete.add(concreteListTemp);
                }
            }
        }
        //查询属于该用户在该时间段内自己创建的客户
        OrgCrmUserDBSAdapter CrmUserDB = new OrgCrmUserDBSAdapter(act);// 打开客户数据库
        CrmUserDB.open();
        String sqlStmt = "iedittype<>?";
        ArrayList<CrmMember> memberList = CrmUserDB.queryCrmMember(sqlStmt, new String[] { "2" }, "createdate desc");//查找客户列表
        CrmUserDB.close();
        for(int i = 0;memberList != null && i < memberList.size();i++)
        {
            // Customers are filtered here in memory by creation day and creator, because the query
            // only excludes iedittype 2.
            if(memberList.get(i).getCreatedate() >= dayBegin && memberList.get(i).getCreatedate() <= dayEnd && memberList.get(i).getCreateumid() == umid) {
                List<Object> concreteListTemp = new ArrayList<Object>();
                concreteListTemp.add(WorkPanelCategory.CUSTOMER_NEW);
                concreteListTemp.add("我的客户-新建");
                concreteListTemp.add(memberList.get(i));
                complete.add(concreteListTemp);
            }
        }
        //查询属于该用户在该时间段内自己创建的客户记录
        OrgCrmMsgAdapter CrmMsgDB = new OrgCrmMsgAdapter(act);// 打开客户记录数据库
        CrmMsgDB.open();
        sqlStmt = "edittype<>? and umid=? and createdate between ? and ?";
        List<CrmMessage> msgList = CrmMsgDB.queryMsg(sqlStmt, new String[] { "2", String.valueOf(umid), String.valueOf(dayBegin), String.valueOf(dayEnd) }, "createdate desc");
        CrmMsgDB.close();
        for(int i = 0;msgList != null && i < msgList.size();i++) {
            List<Object> concreteListTemp = new ArrayList<Object>();
            concreteListTemp.add(WorkPanelCategory.RECORD_NEW);
            concreteListTemp.add("客户记录-新建");
            concreteListTemp.add(msgList.get(i));
            // 查询是哪一个客户的记录
            for (int j = 0; memberList != null && j < memberList.size(); j++) {
                if (memberList.get(j).getUserid().equals(msgList.get(i).getCrmuserid())) {
                    concreteListTemp.add(memberList.get(j));
                    break;
                }
            }
            complete.add(concreteListTemp);
        }

		//查询足迹
		List<SignWorkRecordBean> footmarkList = MyApp.db.findAllByWhere(SignWorkRecordBean.class, "orgid = " + orgId + " and umid = " + umid + " and date >= " + dayBegin + " and date <= " + dayEnd, "date desc");
		pSize = (null == footmarkList ? 0 : footmarkList.size());
		if(pSize > 0){
			for(SignWorkRecordBean footmark : footmarkList){
                List<Object> concreteListTemp = new ArrayList<Object>();
                concreteListTemp.add(WorkPanelCategory.SIGNWORK);
                concreteListTemp.add("足迹");
                concreteListTemp.add(footmark);
                complete.add(concreteListTemp);
			}
		}

        allWork.add(unComplete);
        allWork.add(complete);

        return allWork;
    }

    public Date calendarCachePop() {
        return calendarCache.size() > 0 ? calendarCache.pop() : null;
    }

    protected void initDateArray(Date selectedArray) 
    {
        if (dateArray != null) 
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedArray);
            calendar.add(Calendar.DATE, -2);
            for (int i = 0; i < 5; i++)
            {
                dateArray[i] = calendar.getTime();
                calendar.add(Calendar.DATE, 1);
            }
        }
    }

    /**
     * Shifts the five-day window by one day and reloads only the page that falls out of it. Going
     * back from centre D, the slot `last` held D+2 and now gets D-3, which becomes the new
     * earliest page. Going forward, the slot `first` held D-2 and now gets D+3. first and last
     * then step together around 0..4, so they stay adjacent slots in ring order.
     */
    private void slideLeftorRight(Date currentdate, boolean side,
            HashMap<Integer, List<List<Object>>> pageListData) 
    {
        Date d;
        List<List<Object>> allWork = new ArrayList<List<Object>>();
        List<List<Object>> smallnewday;
        List<List<Object>> bignewday;
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentdate);
        if (side) 
        {
			// D-3 is the day that enters the window when the centre moves back from D to D-1
			// (window D-3..D+1).
			cal.add(Calendar.DATE, -3);
			d = cal.getTime();
			smallnewday = queryLocalData(d);
			pageListData.put(last, allWork = smallnewday);
			ExpandableListView expandableLVWorkPanel = (ExpandableListView) pagerViews.get(last).findViewById(R.id.expandlist_pageview_workpanel);
			expandableLVWorkPanel.setAdapter(new WorkPanelExpandableListAdapter(WorkPanelActivity.this, allWork));
			for (int i = 0; i < expandableLVWorkPanel.getExpandableListAdapter().getGroupCount(); i++)
			{
				expandableLVWorkPanel.expandGroup(i);
			}
			if (allWork.get(0).isEmpty() && allWork.get(1).isEmpty())
			{ // 无事干,显示个空页面
				expandableLVWorkPanel.setEmptyView(pagerViews.get(last).findViewById(R.id.cal_listview_empty_view));
			}
			// -3 + 2 puts cal on D-1, the new centre, so dateArray is rebuilt as D-3..D+1.
			cal.add(Calendar.DATE, 2);
			initDateArray(cal.getTime());
			// Example: first 0, last 4 becomes first 4, last 3. Slot 4 now holds the earliest day.
			if (first == 0) 
			{
				first = 4;
			} else 
			{
				first--;
			}
			if (last == 0) 
			{
				last = 4;
			} else 
			{
				last--;
			}

        } else 
        {
			// D+3 is the day that enters the window when the centre moves forward to D+1 (window
			// D-1..D+3).
			cal.add(Calendar.DATE, 3);
			d = cal.getTime();
			bignewday = queryLocalData(d);
			pageListData.put(first, allWork = bignewday);
			ExpandableListView expandableLVWorkPanel = (ExpandableListView) pagerViews.get(first).findViewById(R.id.expandlist_pageview_workpanel);
			expandableLVWorkPanel.setAdapter(new WorkPanelExpandableListAdapter(WorkPanelActivity.this, allWork));
			for (int i = 0; i < expandableLVWorkPanel.getExpandableListAdapter().getGroupCount(); i++)
			{
				expandableLVWorkPanel.expandGroup(i);
			}
			if (allWork.get(0).isEmpty() && allWork.get(1).isEmpty()) 
			{ // 无事干,显示个空页面
				expandableLVWorkPanel.setEmptyView(pagerViews.get(first).findViewById(R.id.cal_listview_empty_view));
			}
			// +3 - 2 puts cal on D+1, the new centre.
			cal.add(Calendar.DATE, -2);
			initDateArray(cal.getTime());
			// Example: first 0, last 4 becomes first 1, last 0. Slot 0 now holds the latest day.
			if (first == 4)
			{
				first = 0;
			} else 
			{
				first++;
			}
			if (last == 4) 
			{
				last = 0;
			} else 
			{
				last++;
			}
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener 
    {
        private int dis;
        @Override
        public void onPageScrolled(
                int arg0, 
                float arg1,
                int arg2)
        {
        }

        @Override
        public void onPageSelected(int index) 
        {
            // InfinitePagerAdapter can report positions beyond 4, so the position is reduced mod 5
            // to one of the five page slots before it is compared with curVpItem.
            index = index % 5;
            dis = index - curVpItem;
            if (!isClick)//如果不是点击方式变换就向前或向后刷新一页
            {
                // A move to the previous day is dis -1..-3, or 4 when the pager wraps from slot 0
                // to slot 4. For example, curVpItem 2 and index 1 gives -1, and curVpItem 0 and
                // index 4 gives 4. The forward test below mirrors this, with -4 meaning a wrap
                // from slot 4 to slot 0.
                if (((dis < 0 && dis != -4) || dis == 4) && isCalendarMainPage)
                {
                    slideLeftorRight(dateArray[2], true, pageListData);
                    refershCurrentDate(false);
                }
                if (((dis > 0 && dis != 4) || dis == -4) && isCalendarMainPage) 
                {
                    slideLeftorRight(dateArray[2], false, pageListData);
                    refershCurrentDate(true);
                }
                // curVpItem is only updated for swipes. While isClick is true, initViewPager sets
                // it to 2 itself.
                curVpItem = index;
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) 
        {
        }
    }

    private class MyChildClickListener implements ExpandableListView.OnChildClickListener 
    {

        private List<List<Object>> dataList = null;
        private int pageIndex;

        public MyChildClickListener(List<List<Object>> dataList, int pageIndex) 
        {
            this.dataList = dataList;
            this.pageIndex = pageIndex;
        }

        @SuppressLint("InlinedApi")
        public boolean onChildClick(ExpandableListView parent, View v,
                int groupPosition, int childPosition, long id) 
        {
            // Index 2 is the item's own bean and index 3 is its parent, following the entry layout
            // built in queryLocalData.
            List<Object> data = (List<Object>) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
            Intent edit = null;

            if (data.get(2) instanceof LXProjectPlanBean) {
                LXProjectPlanBean b = (LXProjectPlanBean)data.get(2);
                edit = new Intent(act, LXActivityProjectPlanDetail.class);
                if (umid == b.getCreateumid()) {
                    edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Creator);
                } else {
                    edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Exector);
                }
                edit.putExtra("id", b.getProjectid());
                startActivity(edit);
            }else if (data.get(2) instanceof LXProjectPlanCommitDetail) {
                LXProjectPlanCommitDetail detail = (LXProjectPlanCommitDetail)data.get(2);
                LXProjectPlanBean planBean = (LXProjectPlanBean)data.get(3);
                edit = new Intent(act, LXActivityProjectPlanDetail.class);
                if (umid == planBean.getCreateumid()) {
                    edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Creator);
                } else {
                    edit.putExtra("LXActivityProjectPlanDetailTYPE", LXActivityProjectPlanDetail.DetailType.Exector);
                }
                edit.putExtra("id", planBean.getProjectid());
                startActivity(edit);
            }else if (data.get(2) instanceof LXTodoBean){
                LXTodoBean b = (LXTodoBean)data.get(2);
                edit = new Intent(act, LXActivityTodoDetail.class);
                if (b.getCreateumid() == umid) {
                    edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Creator);
                }else if(b.getCreateumid() != umid)
                {
                    edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
                }
                edit.putExtra("lxtodobean", b);
                startActivity(edit);
            }else if(data.get(2) instanceof LXToDoCommitDetailBean)
            {
                LXTodoBean b = (LXTodoBean)data.get(3);
                edit = new Intent(act, LXActivityTodoDetail.class);
                if (b.getCreateumid() == umid) {
                    edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Creator);
                }else if(b.getCreateumid() != umid)
                {
                    edit.putExtra("LXActivityTodoDetailTYPE", LXActivityTodoDetail.DetailType.Exector);
                }
                edit.putExtra("lxtodobean", b);
                startActivity(edit);
            }else if(data.get(2) instanceof LXLogBean)
            {
                LXLogBean b = (LXLogBean)data.get(2);
                edit = new Intent(act, LXActivityLogDetail.class);// 工作日志详情界面
                edit.putExtra("LXActivityLogEdit_TYPE", 1);
                edit.putExtra("data", b);
                startActivity(edit);
            }else if(data.get(2) instanceof NotePadBean)
            {
                NotePadBean b = (NotePadBean)data.get(2);
                edit = new Intent(act, LXActivityEdit.class);
                edit.putExtra("LXActivityEdit_TYPE", 2);
                edit.putExtra("data", b);
                startActivityForResult(edit, REQUEST_CODE);
            }else if(data.get(2) instanceof AgendaBean)
            {
                AgendaBean a = (AgendaBean)data.get(2);
                Intent in = new Intent(act, See.class);
                in.putExtra("See_data", a);
                startActivity(in);
            }else if(data.get(2) instanceof CrmMember || data.get(2) instanceof CrmMessage)
            {
                CrmMember crmMember = null;
                if (data.get(2) instanceof CrmMember) {
                    crmMember = (CrmMember) data.get(2); // 客户
                }else if(data.size() >= 4){
                    crmMember = (CrmMember) data.get(3); // 客户
                }
                if (crmMember == null) {
                    return false;
                }
                MyApp.myApp.enterprise.getCrmAndLable.sendGetCrmAndLableRequest(umid, orgId, crmMember.getUserid(), 0);
                MyApp.myApp.enterprise.getCrmShareUM.sendGetCrmShareUMRequest(umid, orgId, crmMember.getUserid(), 0);
                MyApp.myApp.enterprise.getAllCrmMessageDetail.sendGetAllCrmMessageDetailRequest(umid, orgId, 0, "", crmMember.getUserid());
                Intent intent = new Intent(act, CrmCardActivity.class);
                Bundle bd=new Bundle();
                bd.putSerializable("CrmMember", crmMember);
                intent.putExtras(bd);
                startActivity(intent);
            }else if(data.get(2) instanceof SignWorkRecordBean)
            {
                SignWorkRecordBean b = (SignWorkRecordBean)data.get(2);
                edit = new Intent(WorkPanelActivity.this, SignWorkDetail.class);
                edit.putExtra("bean", b);
                startActivity(edit);
            }

            // Returning false leaves the click unconsumed by this listener.
            return false;//服务于进入方法的事件
        }

    }

    @Override
    public void onAgendaManagerResponse(int result, int etype, AgendaBean data) {
        // arg1 carries the result, and the handler treats 0 as success.
        mHandler.obtainMessage(1, result, etype).sendToTarget();
    }

   //在日历记事本编辑成功的地方,ok.
    @Override
    public void onNotePadEdit(int result, int packId, int eType, int msgType, int msgId, long date)
    {
        if (result == 0) {
            List<NotePadBean> notePadList = MyApp.db.findAllByWhere(NotePadBean.class, "id = " + packId);
            if(notePadList.size() > 0){
                mHandler.obtainMessage(4, notePadList.get(0)).sendToTarget();
            }
        }
    }
    /**
     * Patches the in-memory page data and refreshes only that page, instead of requerying the day.
     * A note whose createDate falls outside the five days in dateArray is ignored.
     */
    public void updateData(NotePadBean notePadBean, boolean isEdit){
        Date date = null;
        long dayBegin = 0;
        long dayEnd = 0;
        boolean isExist = false;
        for(int i = 0;i < dateArray.length;i++){
            date = dateArray[i];
            dayBegin = StringToolKit.get24HourMillis(date, true); // 起始日期
            dayEnd = StringToolKit.get24HourMillis(date, false); // 截止日期
            if(notePadBean.getCreateDate() >= dayBegin && notePadBean.getCreateDate() <= dayEnd){
                // Maps a dateArray index to the page slot showing that day. dateArray[2] is on
                // slot curVpItem, so the offset is curVpItem - 2. Example: curVpItem 3 and i 0
                // gives (0 - (-1) + 5) % 5 = 1. The + 5 keeps the result non-negative.
                int j = (i -(2 - curVpItem) + 5) % 5;
                Log.e("工作看板云记事本", "待更新数据索引值" + j);

                List<Object> complete = pageListData.get(j).get(1);
                for (Object object : complete) {
                    @SuppressWarnings("unchecked")
                    List<Object> concreteList = (List<Object>) object;
                    WorkPanelCategory category = (WorkPanelCategory)concreteList.get(0);
                    if(category != WorkPanelCategory.CLOUDNOTE_NEW){
                        continue;
                    }
                    NotePadBean localNotePad = (NotePadBean)concreteList.get(2);
                    // A note matches by server msgId when it has one (msgId > 0), or otherwise by
                    // local id.
                    if((notePadBean.getMsgId() > 0 && notePadBean.getMsgId() == localNotePad.getMsgId()) || notePadBean.getId() == localNotePad.getId()){
                        if(isEdit){
                            localNotePad.setTitle(notePadBean.getTitle());
                            localNotePad.setLocalStatus(notePadBean.getLocalStatus());
                            localNotePad.setLastDate(notePadBean.getLastDate());
                            localNotePad.setContent(notePadBean.getContent());
                            localNotePad.setRemark(notePadBean.getRemark());
                            localNotePad.setType(notePadBean.getType());
                            localNotePad.setMsgId(notePadBean.getMsgId());
                        }else{
                            complete.remove(object);
                        }

                        isExist = true;
                        // The loop must stop right after complete.remove, because the for-each
                        // would fail if it advanced over the changed list.
                        break;
                    }
                }
                // An edited note not yet on the page is inserted at position 0, matching the
                // createDate-descending order the query uses.
                if(!isExist && isEdit){
                    List<Object> concreteList = new ArrayList<Object>();
                    concreteList.add(WorkPanelCategory.CLOUDNOTE_NEW);
                    concreteList.add("云记事本-新建");
                    concreteList.add(notePadBean);
                    complete.add(0, concreteList);
                }

                ExpandableListView expandableLVWorkPanel = (ExpandableListView)pagerViews.get(j).findViewById(R.id.expandlist_pageview_workpanel);
                ((WorkPanelExpandableListAdapter)expandableLVWorkPanel.getExpandableListAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onNotePadDel(int result, int msgType, int msgId, long date) {
        if(result == 0){
            List<NotePadBean> blist = MyApp.db.findAllByWhere(NotePadBean.class, "msgId==" + msgId);
            if(blist.size() > 0){
                NotePadBean bean = blist.get(0);
                if (bean != null) {
                    // The in-memory bean is posted before its row is deleted, so updateData can
                    // still match it by id or msgId.
                    mHandler.obtainMessage(5, bean).sendToTarget();
                    MyApp.db.deleteById(NotePadBean.class, bean.getId() + "");
                }else{
                    Logger.d("onNotePadDel bean is null.");
                }
            }else{
                Logger.d("onNotePadDel bean list size is zero.");
                mHandler.removeMessages(6);
            }
        }else{
            Logger.i("onNotePadDel fail.");
            mHandler.sendEmptyMessage(-1);
        }
    }

    private void showProgress(String title, String message) {
        if (progress == null) {
            progress = new ProgressDialog(act);
        }
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(message);
        progress.setTitle(title);
        progress.show();
    }

    private void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

	/**
	 * The record is saved locally before it is sent. mSignWorkBean is then cleared so a new
	 * footmark can start, and the view returns to today so the new entry is visible.
	 */
	private void sendSignWorkRequest()
	{
		mSignWorkBean.setGuid(UUID.randomUUID().toString());
		MyApp.db.save(mSignWorkBean);

		MyApp.myApp.enterprise.signWork.sendSignWorkRequest(mSignWorkBean, 0);
		mSignWorkBean = null;
		// todayImg is shown only when today is selected. Popping the only stack entry lets
		// initTimeShow push today's date.
		if(!todayImg.isShown()){
            calendarCachePop();
			initTimeShow();
		}
		initViewPager(calendarCache.peek());
	}

    private void showMaskLayerGuide(int pageFlag, int drawableID) {
        try {
            UIToolKit.isNeedToShowPageTipsAccordingAccount(this, pageFlag, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGetOwnLog(int exeResultFlag, List<Object> logBeanList) {
        if (logBeanList != null) {
            Date calendarDate = calendarCache.peek();
            // The ±48 h range, widened to whole days, covers the five days on the pager
            // (D-2..D+2). Only a log inside it causes a reload, and one match is enough.
            Date begin = new Date(calendarDate.getTime() - 1000 * 60 * 60 * 48);
            Date end = new Date(calendarDate.getTime() + 1000 * 60 * 60 * 48);
            long beginLong = StringToolKit.get24HourMillis(begin, true);
            long endLong = StringToolKit.get24HourMillis(end, false);
            for (int i = 0; i < logBeanList.size(); i++) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> logBeanMap = (HashMap<String, Object>) logBeanList.get(i);
                if (logBeanMap.get("logbean") != null) {
                    LXLogBean bean = (LXLogBean) logBeanMap.get("logbean");
                    long beanCreateTime = bean.getCreateDate();
                    if (beanCreateTime >= beginLong && beanCreateTime <= endLong) {
                        mHandler.sendEmptyMessage(0);
                        return;
                    }
                }
            }
        }
    }

    //添加、编辑跳回处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // For notes, resultCode 0 means the note was saved and any other code means delete. If
            // data is null, the resulting exception is caught here and nothing changes.
            if(requestCode == REQUEST_CODE) {
                NotePadBean bean = (NotePadBean)data.getSerializableExtra("data");
                if(bean != null){
                    if(resultCode == 0){
                        updateData(bean, true);
                    }else{//执行删除动作
                       exeDelete(bean);
                    }
                }
            }else if(requestCode == 0){
            	 // Location starts on return from the settings screen whether or not GPS was
            	 // turned on.
            	 exeLocation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A note known to the server (localStatus set or msgId > 0) is deleted over the network, with
     * message 6 as a 15 s timeout; with no network, nothing happens. A local-only note is deleted
     * from the db and removed from the page at once.
     */
    public void exeDelete(NotePadBean bean){
        if(bean.getLocalStatus() || bean.getMsgId() > 0){
            if(UIToolKit.checkNet(this, false)){
                MyApp.myApp.notePadBus.edit.DeleteNotePad(bean);
                mHandler.sendEmptyMessageDelayed(6, 15000);
            }
        }else{
            MyApp.db.delete(bean);
            mHandler.obtainMessage(5, bean).sendToTarget();
        }
    }

	@Override
	public void onReceiveLocation(BDLocation bdLocation)
	{
		// Only a footmark attempt waiting for its fix (timeout still pending) is handled.
		if(!mHandler.hasMessages(7)){
			return;
		}
		// Ignores callbacks while latitude and longitude are still within 0.0001 of the values
		// exeLocation wrote, or while the address is still "info".
		if(Math.abs(MyApp.myApp.getLatitude() - 39.9087241069) <= 0.0001 && Math.abs(MyApp.myApp.getLontitude() - 116.3975323161) <= 0.0001){
			return;
		}
		if(MyApp.myApp.getAddressInfor().equals("info"))
		{
			return;
		}
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		// Cancelling message 7 before posting 8 keeps the timeout dialog from appearing after a
		// fix has been accepted.
		mHandler.removeMessages(7);
		MyApp.myApp.getLocationClient().stop();
		mHandler.sendEmptyMessage(8);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		//有焦点视图时才隐藏软键盘
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
		return super.dispatchTouchEvent(ev);
	}

    @Override
	public void onRetry()
	{
		exeLocation();
	}

	@Override
	public void OnSignWorkRecordResponse(int umid, int result, int orgid, int count, List<SignWorkRecordBean> list)
	{
		// A successful response reloads the whole pager so new footmarks appear.
		if(result == 0){
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void OnSignWorkResponse(int umid, int result, int orgid, int type, String date, int effective, String guid)
	{
		if(result == 0){
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Same ordering rules as AgendaComparator, applied to LXTodoBean and tagged through setExtra.
	 */
	private class TodoComparator implements Comparator<LXTodoBean> {
        private long dayBegin = 0;
        private long dayEnd = 0;

        public TodoComparator(long dayBegin, long dayEnd) {
            this.dayBegin = dayBegin;
            this.dayEnd = dayEnd;
        }

        @Override
        public int compare(LXTodoBean l, LXTodoBean r) {
            boolean isDays_L = false,isDays_R = false;//l,r是否跨几天标记
            if(l.getStartdate() < dayBegin && l.getEnddate() > dayEnd){//超过一天
            	isDays_L = true;
            }
            if(r.getStartdate() < dayBegin && r.getEnddate() > dayEnd){//超过一天
            	isDays_R = true;
            }
            if(l.getStartdate() < dayBegin && l.getEnddate() <= dayEnd){//只到或都在今天结束
            	l.setStartdate(l.getEnddate());
            }
            if(r.getStartdate() < dayBegin && r.getEnddate() <= dayEnd){//只到或都在今天结束
            	r.setStartdate(r.getEnddate());
            }
            if(isDays_L && !isDays_R){//l为全天,r不是
            	l.setExtra(DAY_TIP);//全天
            	return -1;
            }else if(!isDays_L && isDays_R){//l不是,r是全天
            	r.setExtra(DAY_TIP);//全天
            	return 1;
            }else if(isDays_L && isDays_R){//都是全天
            	l.setExtra(DAY_TIP);//全天
            	r.setExtra(DAY_TIP);//全天
            }
            //按一天内的起始时间排序
            final int DAY = 24 * 60 * 60 * 1000;
            return (int) (l.getStartdate() % DAY - r.getStartdate() % DAY);
            
        }
	}
	
	/**
	 * Agendas covering the whole day sort first and are tagged DAY_TIP. The others sort by
	 * startdate modulo one day (86,400,000 ms). An agenda that began before the day and ends
	 * within it has startdate set to enddate first, so it sorts by its end.
	 */
	private class AgendaComparator implements Comparator<AgendaBean> {
        private long dayBegin = 0;
        private long dayEnd = 0;

        public AgendaComparator(long dayBegin, long dayEnd) {
            this.dayBegin = dayBegin;
            this.dayEnd = dayEnd;
        }

        @Override
        public int compare(AgendaBean l, AgendaBean r) {
            boolean isDays_L = false,isDays_R = false;//l,r是否跨几天标记
            if(l.getStartdate() < dayBegin && l.getEnddate() > dayEnd){//超过一天
            	isDays_L = true;
            }
            if(r.getStartdate() < dayBegin && r.getEnddate() > dayEnd){//超过一天
            	isDays_R = true;
            }
            if(l.getStartdate() < dayBegin && l.getEnddate() <= dayEnd){//只到或都在今天结束
            	l.setStartdate(l.getEnddate());
            }
            if(r.getStartdate() < dayBegin && r.getEnddate() <= dayEnd){//只到或都在今天结束
            	r.setStartdate(r.getEnddate());
            }
            if(isDays_L && !isDays_R){//l为全天,r不是
            	l.setExtra1(DAY_TIP);//全天
            	return -1;
            }else if(!isDays_L && isDays_R){//l不是,r是全天
            	r.setExtra1(DAY_TIP);//全天
            }else{
            	if(isDays_L && isDays_R){//两个都是全天
            		l.setExtra1(DAY_TIP);
            		r.setExtra1(DAY_TIP);
            	}
            	//按一天内的起始时间排序
            	final int DAY = 24 * 60 * 60 * 1000;
                TimeZone tz = TimeZone.getDefault();
                return (int) ((l.getStartdate() + tz.getOffset(l.getStartdate())) % DAY - (r.getStartdate() + tz.getOffset(r.getStartdate())) % DAY);
            }
            return 1;
        }
	}

}
