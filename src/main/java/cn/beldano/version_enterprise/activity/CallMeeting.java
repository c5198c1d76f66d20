/*
 * Runs a temporary voice meeting screen that either creates a room (when the intent marks the user
 * as admin) or joins the room whose id is kept in the app's meeting state, and then keeps a
 * participant strip, a chat log and the talk controls in step with it. Outgoing text, voice,
 * picture, file, card and location items are first written through CallMeetingDao and then handed
 * to the call protocol senders; a send failure marks the log entry by its timestamp. Protocol
 * callbacks reach this activity because it registers itself under the key "CallMeeting" in
 * onCreate and onResume and removes itself in onPause and onDestroy; most callbacks post to
 * uiHandler rather than touching views. MyApp.meetingState and mApp.isCallMeetingRun outlive the
 * activity, so a second entry restores the saved participant list and skips room creation. The
 * bottom panel switches between the speak layout, expression grid, extras menu and keyboard by tag
 * 0 to 4, with recent tags kept in tagHistory.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDao;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDao;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDao;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.log.ChatLogDao;
import cn.beldano.um3.protocol.circle.SendCircleMessageListener;
import cn.beldano.um3.toolKits.ActionCallback;
import cn.beldano.um3.toolKits.BitmapUtils;
import cn.beldano.um3.toolKits.FileNameUtils;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.InternalStorage;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MD5Utils;
import cn.beldano.um3.toolKits.PersonalCardUtils;
import cn.beldano.um3.toolKits.PersonalInforUtils;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.SdCardUtils;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.PersonalCardSelectActivity;
import cn.beldano.um3.ui.view.ChatMenuPopup;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.CallMeetingAdapter;
import cn.beldano.version_enterprise.adapter.ChatListState;
import cn.beldano.version_enterprise.db.bean.CallMeetingPersonBean;
import cn.beldano.version_enterprise.db.dao.CallMeetingDao;
import cn.beldano.version_enterprise.protocol.callmeeting.CloseRoomListener;
import cn.beldano.version_enterprise.protocol.callmeeting.CreateRoomListener;
import cn.beldano.version_enterprise.protocol.callmeeting.InviteListener;
import cn.beldano.version_enterprise.protocol.callmeeting.JoinRoomListener;
import cn.beldano.version_enterprise.protocol.callmeeting.LeaveRoomListener;
import cn.beldano.version_enterprise.protocol.callmeeting.SpeakListener;
import cn.beldano.version_enterprise.toolkit.MessageTimeUpdater;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import cn.beldano.version_enterprise.toolkit.WaveformController;
import cn.beldano.version_enterprise.view.WaveformView;
import cn.beldano.version_enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;
import cn.beldano.version_enterprise.view.horizonscrollview.PersonScrollAdapter;

import com.beldano.mytextedit.TextEditHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 临时语音会议
 */
public class CallMeeting extends BaseActivity implements GestureDetector.OnGestureListener,
    SendCircleMessageListener, SpeakListener, CreateRoomListener,
    InviteListener, JoinRoomListener, LeaveRoomListener, CloseRoomListener {

  /**
   * Set in onCreate and onResume; cleared only in onDestroy, unlike sharedInstance which onPause
   * also clears.
   */
  public static CallMeeting current;
  /**
   * Non-null only while the activity sits between onResume and onPause.
   */
  public static CallMeeting sharedInstance;
  /**
   * When set, the next onResume checks whether the circle still exists, finishes if it does not,
   * empties the list shown by the adapter, and clears the flag.
   */
  public static boolean exitPending;
  /**
   * List position to show on the next scrollToLast; -1 means none, and scrollToLast resets it to
   * -1 after using it once.
   */
  public static int pendingSelection = -1;

  /**
   * Read from the "iscallmeetingadmin" extra, defaulting to true; decides between creating and
   * joining a room in onCreate and between closeRoom and leaveRoom in stopMeeting.
   */
  boolean isAdmin;
  CenterLockHorizontalScrollview personScroll;
  MyApp app;

  private TextView titleView;
  private TextView subtitleView;
  private TextView leftButton;

  ToggleButton rightToggle;
  GridView expressionGrid;
  RelativeLayout contentLayout;
  ImageButton messageFaceButton;
  Button speakButton;
  Button messageSendButton;

  /**
   * Set after the first no-network toast on volume-up so later presses return quietly instead of
   * toasting again.
   */
  boolean netWarned;
  /**
   * Same one-time toast guard as netWarned, for a number that is not verified yet.
   */
  boolean authWarned;

  private PopupWindow recordPopup;
  private TextView recordStateView;
  TextView recordTextView;
  private GestureDetector gestureDetector;
  /**
   * Guards startRecording so a second press cannot start another recording while one runs;
   * stopRecording clears it on each of its exit paths except a skipped stop that did not come from
   * the button.
   */
  private boolean isTalking;
  /**
   * When true, the next stopRecording stops the recorder but stores and uploads nothing, and
   * resets this flag.
   */
  boolean skipStop;
  int recordState;
  /**
   * Path of the current voice clip, built in startRecording from the timestamp and read by
   * stopRecording for the MD5, log entry and upload.
   */
  String voiceFilePath;

  private LinearLayout callMeetingLayout;  //语音会议主操作界面
  TextView applyView; //申请发言
  private TextView stopView; //会议结束按钮
  TextView infoCenterView;
  TextView infoCountView;
  TextView infoTimeView;
  private ImageButton addPersonButton;

  EditText messageEdit;
  ImageView faceImage;
  CallMeetingAdapter adapter;

  int userType;
  int circleType;
  int umUserId;
  int circleVersion;

  /**
   * True from onCreate until the first onPause; onResume reloads the circle name only once this is
   * false, and sendSystemMessage passes it to refreshAdapter.
   */
  private boolean firstLoad;
  /**
   * Timestamp of the last send; sendCircleMsg also uses it as the key for marking that log entry
   * failed.
   */
  private long lastMsgTime;
  private InputMethodManager inputManager;

  CircleDao circleDao;
  private CircleMemberDao circleMemberDao;
  private ChatLogDao chatLogDao;
  CallMeetingDao mCallMeetingDao;

  ClipboardManager clipboard;
  boolean isCallMode;
  ChatMenuPopup chatMenu;

  private WaveformView waveformView;
  WaveformController waveformController;

  public ListView logList;
  public String groupName;

  public LinearLayout speakStatusLayout;
  public LinearLayout playSetLayout;
  public LinearLayout speakSetLayout;
  public LinearLayout runTipLayout;
  public TextView innerSpeakView;
  public TextView outSpeakView;

  public boolean hasSpeaker;
  public int countTime;

  /**
   * Room number used by every send, invite, close and leave call; taken from meetingState in
   * onCreate and replaced when room creation succeeds.
   */
  int roomNo;
  /**
   * True once this client is inside the meeting; showSpeakLayout starts the waveform only while it
   * is set.
   */
  boolean inMeeting;

  Context context = this;
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

  boolean faceShown = false;
  private boolean keyboardShown = false;
  boolean menuShown = false;
  /**
   * Non-zero values make clearSendText blank the send button's label.
   */
  int sendMode = 0;
  private int tempIndex = 0;
  String circleName = "";
  /**
   * Starts at 1; refreshAdapter does nothing unless this is positive.
   */
  public int circleId = 1;
  /**
   * Set to null in onDestroy, which makes any later refreshData call skip its work.
   */
  private Object lock = new Object();
  List<Object> messageList = new ArrayList<Object>();
  File tempFile = null;

  private Spanned titleSpanned = null;

  TextEditHelper textEditor = null;

  boolean keyHeld = false;
  boolean speakingHeld = false;
  public boolean enableSpeak = false;
  int keyPressCount = 0;
  int longPressCount = 0;
  public int lastDuration = 0;
  private long recordStartTime = 0L;
  private String recordDate = "";
  private int speakCount = 0;

  int bottomTag = 0;
  /**
   * Recent bottom-panel tags, newest first, capped at four by setBottomTag.
   */
  List<Integer> tagHistory = new ArrayList<Integer>(4);

  String roomName = "";

  /**
   * Holds CallMeetingPersonBean items; the logged-in user's entry goes first because addPerson
   * inserts admins at index 0.
   */
  List<Object> personList = new ArrayList<Object>();
  PersonScrollAdapter personAdapter = new PersonScrollAdapter(mContext, personList);

  Handler sendHandler = new SendResultHandler(this);
  Handler delayHandler = new DelayHandler(this);
  private Runnable loadRunnable = new LoadRunnable(this);
  Runnable updateRunnable = new UpdateRunnable(this);
  ActionCallback pageListener = new PageListener(this);
  ActionCallback adapterListener = new AdapterListener(this);
  View.OnTouchListener speakTouchListener = new SpeakTouchListener(this);
  ActionCallback menuListener = new MenuListener(this);
  public ActionCallback personListener = new PersonListener(this);
  ActionCallback playListener = new PlayListener(this);
  String logTag = getLogTag();
  public Handler uiHandler = new UiHandler(this);

  /**
   * what code for uiHandler messages whose obj is tip text.
   */
  private static final int TOP_TIP = 0;
  /**
   * what code posted to uiHandler after the participant list changes through a callback.
   */
  private static final int REPORT_PERSON = 3;

  /**
   * delayHandler codes; SEND_PIC carries the picture path in obj, SEND_FILE carries "path:md5" in
   * obj.
   */
  static final int SEND_PIC = 1;
  private static final int SEND_FILE = 4;
  static final int SEND_PROGRESS = 5;
  private static final int REFRESH_VOICEUI = 6;
  private static final int REFRESH_DATA = 11;
  private static final int REFRESH_CONTENT = 12;

  /**
   * Request code for the staff picker started from the add-person button; its result is handled in
   * onActivityResult.
   */
  private static final int REQUEST_CALLMEETING_ADDPERSON = 1014;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The order below matters: statics and DAOs first, then listeners, then views, because
    // initViews reads circleName, isCallMode and the person data that these steps prepare.
    super.onCreate(savedInstanceState);

    current = this;
    sharedInstance = this;
    app = MyApp.instance;
    // Publishes this activity through MyApp so code outside it can reach the running meeting
    // screen.
    MyApp.callMeeting = current;

    setContentView(R.layout.call_meeting_enterprsie);

    isCallMode = this.getIntent().getBooleanExtra("mode", true);
    isAdmin = this.getIntent().getBooleanExtra("iscallmeetingadmin",true);  //标记是否是会议管理员

    // Zero here makes startRecording refuse to record.
    umUserId = AppContext.getInstance().getLoginUser().getUmid();

    circleDao = new CircleDao(context);
    circleMemberDao = new CircleMemberDao(context);
    chatLogDao = new ChatLogDao(context);

    mCallMeetingDao = new CallMeetingDao();

    // The DAO is opened only around this single read and closed right after.
    circleDao.open();
    CircleBean cb = circleDao.getCircle(circleId);
    circleDao.close();

    // Stored circle data wins; when no row is found or the id is 0, the values come from the
    // launching intent, with user type defaulting to -1.
    if (cb != null && circleId != 0) {
      circleName = cb.getName();
      circleVersion = cb.getVersion();
      circleType = cb.getType();
      userType = cb.getUserType();
    } else {
      // group info may not be available, take it from extra
      circleName = this.getIntent().getStringExtra("circlename");
      circleVersion = this.getIntent().getIntExtra("circleversion", 0);
      circleType = this.getIntent().getIntExtra("circletype", 0);
      userType = this.getIntent().getIntExtra("usertype", -1);
    }

    clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    // Registers before views exist, so a callback that arrives early must not depend on views set
    // up by initViews.
    registerListeners();

    initViews();
    initListeners();

    gestureDetector = new GestureDetector(this);
    // loadType 1 asks for an initial background load on a worker via TaskRunner; any other value
    // skips it.
    if (this.getIntent().getIntExtra("loadType", 0) == 1) {
      TaskRunner.run(loadRunnable);
    }

    // Keeps the soft keyboard hidden when the screen opens; showKeyboard opens it on demand.
    this.getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    firstLoad = true;

    // Seeds the tag history with the starting tag 0, the speak layout.
    tagHistory.add(0, bottomTag);

    // The title is fixed here after initViews has already built titleSpanned from the name read
    // earlier, so the call-mode title keeps that earlier name.
    circleName = "临时语音会议";
    titleView.setText(circleName);

    // A meeting id of 0 means no meeting is stored yet, and only then is the system line added to
    // the log.
    if(MyApp.instance.meetingState.getMeetingId() == 0)
    {
      sendSystemMessage("语音会议正在进行中...");
    }

    // Read before any room is created, so a joining user uses the id already stored in
    // meetingState.
    roomNo = mApp.meetingState.getMeetingId();
    //创建语音会议室 ,或加入语音会议房间
    if(!mApp.isCallMeetingRun){
      // Only the first entry while no meeting runs sends a join or create request; later entries
      // reuse the running meeting.
      if(!isAdmin){
        joinMeetingRoom();
      }else{
        createMeetingRoomNamed("临时语音会议");
        // The admin path stores 100 at once; onCreateRoomResult overwrites both meetingId and
        // roomNo with the number the server returns on success.
        mApp.meetingState.setMeetingId(100);
      }
      mApp.isCallMeetingRun = true;
    }else {
      // Re-entering a running meeting: if already joined, hide the apply button and show the speak
      // layout straight away.
      if(mApp.meetingState.isJoined()){
        inMeeting = true;
        applyView.setVisibility(View.GONE);
        showBottomViewByTag(0);
      }
    }

    // Restarts the meeting counter held in meetingState on every creation of this activity.
    beginCount();
  }

  private void initViews() {
    contentLayout = (RelativeLayout)findViewById(R.id.circle_meeting_content);

    speakButton = (Button) findViewById(R.id.press_to_speak);
    faceImage = (ImageView) findViewById(R.id.faceButton);

    leftButton = (TextView) findViewById(R.id.titlebar_left_button);

    rightToggle = (ToggleButton) findViewById(R.id.titlebar_right_button);
    titleView = (TextView) findViewById(R.id.big_title);
    subtitleView = (TextView) findViewById(R.id.small_title);
    // Shows the id that is set at construction time; it is not refreshed if circleId changes
    // later.
    subtitleView.setText("ID:" + String.valueOf(circleId));

    messageEdit = (EditText) findViewById(R.id.message_text);
    messageSendButton = (Button) findViewById(R.id.circle_chat_send);

    logList = (ListView) findViewById(R.id.loglist);
    expressionGrid = (GridView) findViewById(R.id.chat_expression);
    messageFaceButton = (ImageButton) findViewById(R.id.message_face);

    speakStatusLayout = (LinearLayout)findViewById(R.id.speakstatuslinelayout);
    speakSetLayout = (LinearLayout)findViewById(R.id.speakset_linelayout);
    playSetLayout = (LinearLayout)findViewById(R.id.playset_linelayout);
    innerSpeakView = (TextView)findViewById(R.id.innerspeak);
    outSpeakView = (TextView)findViewById(R.id.outspeak);
    runTipLayout = (LinearLayout)findViewById(R.id.callmeeting_run_tip_linelayout);
    callMeetingLayout = (LinearLayout)findViewById(R.id.call_meeting_layout);
    applyView = (TextView)findViewById(R.id.callmeetingmain_apply_speaking);
    stopView = (TextView)findViewById(R.id.callmeetingmain_stop);
    infoCenterView = (TextView)findViewById(R.id.callMeetingInfo_center_infor);
    infoCountView = (TextView)findViewById(R.id.callMeetingInfo_left_count);
    infoTimeView = (TextView)findViewById(R.id.callMeetingInfo_right_time);
    personScroll = (CenterLockHorizontalScrollview)findViewById(R.id.myhorizonstalscrollview);
    addPersonButton = (ImageButton)findViewById(R.id.callMeeting_addPerson);
    waveformView = (WaveformView) findViewById(R.id.SurfaceView01);

    //添加点击事件
    initActionListeners();

    //初始化人数
    initPersonList();
    initAddPerson();

    personAdapter.setData(personList);
    // The scroller gets the adapter only after setData, so it shows the list that initPersonList
    // has just filled or restored.
    personScroll.setAdapter(mContext, personAdapter);

    infoCountView.setText(""+personList.size());

    // Builds the call-mode title with a small bullet after the name; the same Spanned is reused in
    // onResume.
    titleSpanned = Html.fromHtml(circleName
        + "<font size=\"3\">&nbsp;•</font>");


    // Call mode makes the title clickable; otherwise the right toggle is relabelled as a manage
    // button.
    if (isCallMode) {
      titleView.setOnClickListener(new ViewClickListener(this));
      titleView.setText(titleSpanned);
    } else {
      titleView.setText(circleName);
      setManageToggle();
    }

    messageEdit.setOnClickListener(new ViewClickListener(this));
    messageEdit.setFocusableInTouchMode(true);
    messageEdit.setFocusable(true);
    // Focus is requested so showKeyboard later finds a focused view to attach the keyboard to.
    messageEdit.requestFocus();

    messageEdit.addTextChangedListener(new MessageTextWatcher(this));

    leftButton.setOnClickListener(new ViewClickListener(this));
    rightToggle.setOnClickListener(new ViewClickListener(this));
    messageFaceButton.setOnClickListener(new ViewClickListener(this));
    speakButton.setOnTouchListener(speakTouchListener);
    messageSendButton.setOnClickListener(new ViewClickListener(this));
    faceImage.setOnClickListener(new ViewClickListener(this));
    logList.setDivider(null);
    // Creates the chat adapter over MyApp.chatMessages and scrolls to the end.
    refreshAdapter(true);
    logList.setCacheColorHint(0);
    logList.setOnItemLongClickListener(new LogItemLongClickListener(this));
    logList.setOnItemClickListener(new LogItemClickListener(this));
  }

  final void hideKeyboard() {
    // Acts only when this class thinks the keyboard is open; a keyboard opened by other means is
    // not hidden here.
    if(keyboardShown){
      if (inputManager == null) {
        inputManager = (InputMethodManager)
            getSystemService(INPUT_METHOD_SERVICE);
      }
      View v = this.getWindow().getDecorView();
      // The flag is cleared only after the hide request is actually sent.
      if(v != null){
        inputManager.hideSoftInputFromWindow(v
            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        keyboardShown = false;
      }
    }
  }

  /**
   * Opens the keyboard for the focused view and records bottom tag 4 so the panel history shows
   * keyboard mode.
   */
  final void showKeyboard() {
    if(!keyboardShown){
      if (inputManager == null) {
        inputManager = (InputMethodManager)
            getSystemService(INPUT_METHOD_SERVICE);
      }
      View v = getCurrentFocus();
      Logger.log(logTag,"showKeyboard isShowKeyboard:"+ keyboardShown +" v null:" + (v == null));
      // Without a focused view nothing is shown and keyboardShown stays false.
      if(v != null){
        inputManager.showSoftInput(v, 0);
        keyboardShown = true;
        bottomTag = 4;
        setBottomTag(bottomTag);
      }
    }
  }

  /**
   * Code 1016 fills the grid with expressions and records tag 1; 1017 fills it with the extras
   * menu and records tag 2.
   */
  final void showExpressionOrMenu(int position) {
    setupBottomGrid(position);
    expressionGrid.setVisibility(View.VISIBLE);
    faceShown = true;
    if (position == 1016 ) {
      menuShown = true;
      setBottomTag(1);
    } else if (position == 1017) {
      menuShown = false;
      setBottomTag(2);
    }
  }

  final void hideBottomView() {
    // Both flags are cleared together, so a later showExpressionOrMenu starts from a hidden grid.
    if (faceShown || menuShown) {
      expressionGrid.setVisibility(View.GONE);
      faceShown = false;
      menuShown = false;
    }
  }

  /**
   * Hides the talk controls and stops the waveform and audio; while a meeting is still running,
   * the run tip appears in their place.
   */
  final void hideSpeakLayout() throws Exception{
    if(callMeetingLayout != null){
      callMeetingLayout.setVisibility(View.GONE);
      toggleVoiceView(false);
      if(mApp.isCallMeetingRun){
        runTipLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Shows the talk controls and records tag 0; the waveform and audio start only when this client
   * is already in the meeting.
   */
  final void showSpeakLayout() throws Exception{
    if(callMeetingLayout != null){
      callMeetingLayout.setVisibility(View.VISIBLE);
      setBottomTag(0);
      if(inMeeting){
        toggleVoiceView(true);
      }
      runTipLayout.setVisibility(View.GONE);
    }
  }

  @Override
  public void onBackPressed() {
    // Closes the keyboard and bottom grid before the normal back handling finishes the activity.
    hideKeyboard();
    hideBottomView();
    super.onBackPressed();
  }

  @Override
  public void onSendCircleMessageToServer(final int result, final int circleid, final int packid,final int type, final int para,
                final String txt, final Date time, byte max,
                ArrayList<String> owneridList, final UUID serialUUID) {

    Logger.print("onSendCircleMessageToServer chat result:" + result
        + " circleid:" + circleid + " packid:" + packid + "type:"
        + type + " txt:" + txt);
    if(type == 2)
    {
      MessageTimeUpdater.update(this, serialUUID.toString(), time.getTime());
      Message m = sendHandler.obtainMessage();
      m.arg1 = result;
      m.arg2 = packid;
      m.sendToTarget();
    }
  }

  @Override
  protected void onDestroy() {
    // A failure while closing the chat log DAO is swallowed so the rest of the teardown still
    // runs.
    if (chatLogDao != null) {
      try {
        chatLogDao.close();
      } catch (Exception e) {
      }
    }
    unregisterListeners();
    adapter = null;
    // A null lock turns later refreshData calls into no-ops.
    lock = null;
    inputManager = null;
    chatLogDao = null;
    current = null;
    clipboard = null;
    sharedInstance = null;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    sharedInstance = null;
    unregisterListeners();
    firstLoad = false;
    stopWaveform();

    //更新内存存储
    mApp.meetingState.setPersons(personList);
    super.onPause();
  }

  @Override
  protected void onResume() {
    current = this;
    sharedInstance = this;
    MyApp.callMeeting = this;

    // Marks the circle as read each time the screen comes back.
    circleDao.updateUnread(circleId, 0);
    if (exitPending) {
      boolean quited = circleDao.exists(circleId);
      circleDao.close();

      if (!quited) {
        finish();
      }
      exitPending = false;
      if (adapter != null) {
        adapter.dataList = new ArrayList<Object>();
        adapter.notifyDataSetChanged();
      }
    }

    // Skipped on the resume right after onCreate, since firstLoad is cleared only by onPause.
    if (!firstLoad) {
      CircleBean cb = circleDao.getCircle(circleId);
      if (cb != null) {
        circleName = cb.getName();
        if (isCallMode) {
          titleView.setText(titleSpanned);
        } else {
          titleView.setText(circleName);
        }
      }
    }

    if (adapter != null) {
      // A global flag set elsewhere asks for a rebuilt chat list; it is consumed here once.
      if (ChatListState.needsRefresh) {
        refreshAdapter(false);
        ChatListState.needsRefresh = false;
      }
    }
    registerListeners();
    super.onResume();
  }

  /**
   * The force argument is not read; each call builds a new adapter over MyApp.chatMessages, sets
   * it on the list and scrolls to the end.
   */
  public void refreshAdapter(boolean force) {
    if (circleId > 0) {
      List<Object> chatlist = MyApp.chatMessages;
      adapter = new CallMeetingAdapter(
          context, chatlist,adapterListener, personListener);
      logList.setAdapter(adapter);
      scrollToLast();
    }
  }

  /**
   * Starts a RefreshTask with the given flag while holding the lock; after onDestroy the lock is
   * null and nothing runs.
   */
  public void refreshData(int flag) {
    if (lock != null) {
      synchronized (lock) {
        (new RefreshTask(this)).execute(flag);
      }
    }
  }

  /**
   * Needs netState 2 to resend; it updates the stored message, sends its content again, and puts
   * the message back at its list position.
   */
  private void resendMessage(CircleMessage msg, int position) {
    if (app.netState != 2) {
      app.showNetworkError(this);
    } else {
      if (msg != null) {
        String content = msg.getContent();
        mCallMeetingDao.updateMessage(msg);
        sendCircleMsg(content);
        adapter.dataList.set(position, msg);
        adapter.notifyDataSetChanged();
      } else {
        ToastUtils.show(context, "重发消息为空，不能发送");
      }
    }
  }

  /**
   * Uses a pending position once if one is set; otherwise it jumps to the last row, and with an
   * empty adapter that position is -1.
   */
  private void scrollToLast() {
    if (pendingSelection != -1) {
      logList.setSelection(pendingSelection);
      pendingSelection = -1;
    } else {
      logList.setSelection(adapter.getCount() - 1);
    }
  }

  /**
   * Writes the log row first, keyed by the send time, then sends; an exception marks that same row
   * with status 2.
   */
  private void sendCircleMsg(String content) {
    Logger.print("sendCircleMsg content:" + content);
    lastMsgTime = System.currentTimeMillis();
    long sendTime = lastMsgTime;
    mCallMeetingDao.insertLog(lastMsgTime,content,"", AppContext.getInstance().getLoginUser().getUmid(), app.cardName,
        circleId, app.packId, 0,0,0);
    try {
      // The log row above records app.packId while the send uses mApp.packId and then increments
      // it.
      app.callProtocols.sendMessage.send(content,0,roomNo, mApp.packId++,null);
    } catch (Exception e) {
      mCallMeetingDao.updateStatus(sendTime, 0, 2);
      e.printStackTrace();
    }

  }
  /**
   * The caller must already have inserted the log row stamped logTime; on failure that row is
   * marked with status 2 and a "send failed" tip is posted.
   */
  final void sendCircleMessage(String content, int itemType,ArrayList<String> targetList, long logTime) {
    Logger.log("ecirclechat","sendCircleMsg content:" + content + " msgType:"+itemType);
    lastMsgTime = System.currentTimeMillis();
    try {
      app.callProtocols.sendMessage.send(content, itemType, roomNo, mApp.packId++,targetList);
    } catch (Exception e) {
      mCallMeetingDao.updateStatus(logTime, 0, 2);
      uiHandler.obtainMessage(TOP_TIP, "发送失败").sendToTarget();
      e.printStackTrace();
    }
  }

  /**
   * Splits text into 900-character pieces. For example, 2000 characters gives part1 2 and part2
   * 200, so it sends [0,900), [900,1800) and then [1800,2000). Exactly 900 gives one piece and no
   * remainder, and anything under 900 is sent whole.
   */
  private void multiSendCircleMsg(String content) {
    int count = content.length();

    int part1 = count / 900;
    int part2 = count % 900;

    Logger.print("count:" + (part1));
    if (part1 == 0) {
      sendCircleMsg(content);
    } else {
      int index1, index2;
      for (int i = 0; i < part1; i++) {
        index1 = i * 900;
        index2 = (i+1) * 900;
        Logger.print("multiSendCircleMsg.setOnClickListener start:" + index1
            + " end:" + index2);
        sendCircleMsg(content.substring(index1, index2));
      }
      if (part2 > 0 && part1 > 0) {
        sendCircleMsg(content.substring(part1 * 900, content.length()));
      }
    }
  }

  private void setManageToggle() {
    rightToggle.setText(" 管理");
    rightToggle.setTextOff(" 管理");
    rightToggle.setTextOn(" 管理");
  }

  /**
   * Code 1016 hides the talk controls and shows a 5-column expression grid, loading the
   * expressions on first use; 1017 shows a 4-column extras menu with no selector highlight.
   */
  private void setupBottomGrid(int position) {
    if (position == 1016) {
      try {
        hideSpeakLayout();
      }catch(Exception e)
      {
        e.printStackTrace();
      }
      if (app.expressionList == null) {
        app.loadExpressions();
      }
      expressionGrid.setBackgroundColor(Color.WHITE);
      expressionGrid.setNumColumns(5);

      SimpleAdapter adapter = new SimpleAdapter(
          context, app.expressionList,
          R.layout.expressionitem, new String[] { "expressionImage",
          "expressionDescription" }, new int[] {
          R.id.expressionIV_expressionItem,
          R.id.expressionItem_description });
      expressionGrid.setAdapter(adapter);
      expressionGrid
          .setOnItemClickListener(new ExpressionItemClickListener(this));
    }
    if (position == 1017) {
      expressionGrid.setSelector(new ColorDrawable(0));
      expressionGrid.setNumColumns(4);
      expressionGrid.setBackgroundColor(Color
          .parseColor("#f6f6f6"));
      SimpleAdapter adapter = new SimpleAdapter(
          context, buildMenuItems(),
          R.layout.item_chat_menu, new String[] { "icon",
          "text" }, new int[] { R.id.icon,
          R.id.text });
      expressionGrid.setAdapter(adapter);
      expressionGrid
          .setOnItemClickListener(new MenuItemClickListener(this));
    }
  }

  /**
   * Texts and icons are paired by index, and the loop length comes from texts, so both arrays must
   * stay the same length; the last two entries share one drawable.
   */
  private ArrayList<HashMap<String, Object>> buildMenuItems() {
    ArrayList<HashMap<String, Object>> expressionlist =
        new ArrayList<HashMap<String, Object>>();
    String texts[] = { "图片", "文件", "名片", "位置", "语音输入", "电话会议"
    };
    int icons[] = {R.drawable.x_bg_icon_chat_pic,
        R.drawable.x_bg_icon_chat_file, R.drawable.x_bg_icon_chat_card,
        R.drawable.x_msg_lbs_btn, R.drawable.x_msg_voiceinput_btn,
        R.drawable.x_msg_voiceinput_btn};

    int length = texts.length;
    for (int i = 0; i < length; i++) {
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put("icon", icons[i]);
      map.put("text", texts[i]);
      expressionlist.add(map);
    }
    return expressionlist;
  }

  /**
   * Builds the two-option photo popup (take a photo, pick from the album); PhotoMenuListener
   * handles the choice.
   */
  private void initChatMenu() {
    List<String> options = new ArrayList<String>();
    options.add("拍照");
    options.add("从相册选择");
    chatMenu = new ChatMenuPopup(context, options,
        R.layout.chat_menu_pop);
    chatMenu.setOnItemClick(new PhotoMenuListener(this));
  }

  /**
   * The popup is built lazily on first use and then reused.
   */
  final void showChatMenu() {
    if (chatMenu == null) {
      initChatMenu();
    }
    chatMenu.show();
  }

  /**
   * Picks umcall/um_temp on external storage when the SD card is available, otherwise internal
   * storage; if a directory cannot be made, tempFile keeps its previous value.
   */
  private void prepareTempFile(String temppic) {
    if (SdCardUtils.isAvailable()) {
      Logger.log("sdcard is ok");
      String photopath1 = Environment.getExternalStorageDirectory()
          + "/umcall";
      File path = new File(photopath1);
      boolean dirsuc = SdCardUtils.mkdirs(path, true);
      if (dirsuc) {
        String photopath = path.getPath() + "/um_temp";
        Logger.log("umcall dir is ok");
        File path1 = new File(photopath);
        boolean dirsuc1 = SdCardUtils.mkdirs(path1, true);
        if (dirsuc1) {
          tempFile = new File(path1.getPath() + "/" + temppic);
        }
      }
    } else {
        tempFile = InternalStorage.getFile(context, temppic, "");
    }
  }

  /**
   *
   * @param requestCode
   *            回掉请求
   * @param resultCode
   *            返回值
   * @param intent
   *            返回数据
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Camera result: tempFile must have been prepared before the camera started. The send is
    // posted first, then a thumbnail is made and the scaled bitmap is saved back over the same
    // file.
    if (requestCode == 9) // 拍照
    {
      if (tempFile.exists()) {
        delayHandler.obtainMessage(SEND_PIC, tempFile.getPath()).sendToTarget();
        // 生成文件和缩略图
        try {
          String filepath = tempFile.getPath();
          String filemd5 = MD5Utils.getFileMD5(filepath);
          FileUtils.createThumbnail(
              context, tempFile.getName(), filemd5,
              true);
          Bitmap sourceBitmap = FileUtils.loadBitmap(
              "um_temp", filemd5);
          BitmapUtils.save(tempFile, sourceBitmap);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      else {
        ToastUtils.show(context, "拍照失败");

      }
    }

    // Gallery result: the file path comes from the MediaStore DATA column; when the query returns
    // no cursor, it falls back to FileUtils.getPathFromUri on the URI text.
    if (requestCode == 10) {
      if (resultCode == Activity.RESULT_OK) {
        Uri selectedImage = null;
        String imagePath = null;
        if (intent != null) {
          selectedImage = intent.getData();
          if (selectedImage != null) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
            if (cursor != null) {
              int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
              if (cursor.moveToFirst() && columnIndex >= 0) {
                imagePath = cursor.getString(columnIndex);
              }
              cursor.close();
            }else {
              Logger.log("--->"+selectedImage.toString());
              imagePath = FileUtils.getPathFromUri(selectedImage.toString());
            }
            Bitmap sourceBitmap = null;
            // Images flagged by needsScaling decode at half size in each dimension; for example
            // 4000x3000 becomes 2000x1500.
            if(imagePath != null && FileUtils.needsScaling(imagePath))
            {
              // 创建Options对象
              BitmapFactory.Options options = new BitmapFactory.Options();
              options.inJustDecodeBounds = false;// 此处必须为false，否则无法预览图像
              options.inSampleSize = 2;
              options.inDither = false; // Disable Dithering mode
              options.inPreferredConfig = Bitmap.Config.ARGB_8888;
              // decode图像
             sourceBitmap = BitmapFactory.decodeFile(imagePath, options);
            }
            else
            sourceBitmap = BitmapFactory
                .decodeFile(imagePath);

            if (sourceBitmap != null) {

              // The decoded image is re-saved to a fresh "pic_" temp file so the sent file is this
              // app's own copy.
              prepareTempFile(FileNameUtils.create("pic_"));

              BitmapUtils.save(tempFile, sourceBitmap);

              // 检测SD卡
              long availableBlocks = 0, blockSize = 0;
              if (SdCardUtils.isAvailable()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs availstaFs = new StatFs(path.getPath());
                blockSize = availstaFs.getBlockSize();
                availableBlocks = availstaFs.getAvailableBlocks();
                Logger.debug("msgdetail", "-->>blockSize:" + blockSize
                    + " freeBlocks:" + availableBlocks);
              }

              // Sends when internal storage is in use or at least one external block is free;
              // otherwise it refuses with a toast.
              if ((availableBlocks > 0) || !SdCardUtils.isAvailable()) {
                delayHandler.obtainMessage(SEND_PIC, tempFile.getPath()).sendToTarget();
              }
              else {
                ToastUtils.show(context,
                    "SD卡已无可用空间，不能发送");
              }
            } else {
              ToastUtils.show(context, "没获取到图片");
            }
          } else {
            ToastUtils.show(context, "没获取到图片");
          }
        } else {
          ToastUtils.show(context, "没获取到图片");
        }
      }
    }

    // 位置抉择成功
    if (requestCode == 1011) {
      if (resultCode == Activity.RESULT_OK) {
        if (intent != null) {
          String ml = intent.getStringExtra("mlatAndmlongti");

          // Falls back to fixed coordinates when the picker returns none; the progress message is
          // posted for any OK result, even without data.
          sendLocation(ml,intent.getStringExtra("locationInfor"),
              intent.getDoubleExtra("myLatitude", 36.067082),
              intent.getDoubleExtra("myLongitude", 120.38264));
        }
        delayHandler.obtainMessage(SEND_PROGRESS).sendToTarget();
      }
    }

    // 文件抉择成功
    if (requestCode == 1012) {
      if (resultCode == Activity.RESULT_OK) {
        if (intent != null) {
          String filepath = intent.getStringExtra("path");
          fileUploadInit(filepath);
        }
      }
    }
    // Card picker result, handled without checking resultCode. A positive "peronalInfor" id sends
    // that contact's card, renamed to the name returned by the picker.
    if (requestCode == 1013) {
      if (intent != null) {
        int umid = intent.getIntExtra("peronalInfor", 0);
        int umid1 = intent.getIntExtra("umid", 0);
        String number = intent.getStringExtra("number");
        String pname = intent.getStringExtra("name");

        if (umid > 0) {
          PersonalInfor pi = PersonalInforUtils.find(umid, context);
          if (pi != null) {
            if (!pi.getName().equals(pname)) {
              pi.setName(pname);
            }
          }
          Logger.log("ecirclechat","...handle send pcard...umid1:"+umid1+" pname:"+pname+" number:"+number);
          sendPersonalCard(pi,umid1);
        }
         else {
          // The user's own card is sent only when umid1 matches the logged-in user and the number
          // does not contain the pending-verification marker; it also needs a non-empty cardName.
          if(umid1 == AppContext.getInstance().getLoginUser().getUmid() && !number.contains("待验证"))
          {
            if (app.cardName.length() > 0) {
              PersonalInforDao dao = new PersonalInforDao(
                  context);
              dao.open();
              PersonalInfor pi = dao.getPersonalInfor("0");
              dao.close();
              if(pi != null)
              {
                sendPersonalCard(pi,umid1);
              }
            } else {
              ToastUtils.show(context, "请编辑名片填写姓名");
            }
          }
          else
          //当前的手机未验证,显示提示
          if(number.contains("待验证")){
          ToastUtils.show(context, "当前手机号未验证,不可发送个人名片");
        }
        }
      }
    }

    if(requestCode == REQUEST_CALLMEETING_ADDPERSON && resultCode == Activity.RESULT_OK){
      if (intent != null) {

        List<StaffInfoBean> slist=(ArrayList<StaffInfoBean>)intent.getSerializableExtra("data");
        Logger.log(logTag,"REQUEST_CALLMEETING_ADDPERSON slist size:"+slist.size());
        // 更新本地参会者集合
        for(int i=0;i<slist.size();i++){
          StaffInfoBean s=slist.get(i);
          addPerson(s.getUmid(),s.getName(),true, null);
        }
        // 更新UI
        personAdapter.setData(personList);
        personScroll.setAdapter(mContext, personAdapter);

        infoCountView.setText(""+personList.size());

        // 发送邀请
        createRoomWithMembers();
      }
    }

  }

  /**
   * Hands the message with this UUID to a ProcessTask on a worker thread.
   */
  public void processInBackground(final String uuid) {
    TaskRunner.run(new ProcessTask(this,uuid));
  }

  /**
   * Sends latitude and longitude as strings in the target list of a type 5 message; the address is
   * stored with the log row.
   */
  private void sendLocation(String address, String title,double lat,double lon) {
    ArrayList<String> cs = new ArrayList<String>();
    cs.add(String.valueOf(lat));
    cs.add(String.valueOf(lon));
    String username = AppContext.getInstance().getLoginUser().getName();
    int loginUserId = AppContext.getInstance().getLoginUser().getUmid();
    String myDeviceNumber = app.cardName;

    long logTime = System.currentTimeMillis();
    mCallMeetingDao.insertLog(logTime, title, username, loginUserId, myDeviceNumber, circleId, app.serialNo, 5, 1, 0, address,  "", "", "");
    sendCircleMessage(title, 5, cs, logTime);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back runs onBackPressed, and the call then also reaches the super.onKeyDown at the end.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      this.onBackPressed();
    }
    else {
      if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
        // While the other engine's state is not 2, volume-up keeps its default behaviour and
        // push-to-talk does nothing.
        if (LXMultiCard.instance != null
            && LXMultiCard.instance.engine.getState() != 2) {
          return super.onKeyDown(keyCode, event);
        }
        if (app.netState != 2) {
          if (!netWarned) {
            ToastUtils.show(context, getString(R.string.no_net_contect));
            delayHandler.sendEmptyMessageDelayed(10, 3000);
          }
          netWarned = true;
          return false;
        }
        if (!app.isVerified) {
          if (!authWarned) {
            ToastUtils.show(context, "当前号码未验证，不能进行此项操作");
            delayHandler.sendEmptyMessageDelayed(8,
                3000);
          }
          authWarned = true;
          return false;
        }
        // Push-to-talk by volume key works only while the on-screen button is not held. The first
        // press schedules message 13 after one second; each repeat adds to longPressCount;
        // recording starts once keyPressCount is 1, and that counter is then cleared so repeats do
        // not restart it.
        if (speakingHeld == false) {
          if (keyHeld == false) {
            delayHandler.sendEmptyMessageDelayed(13,
                1000);
            keyHeld = true;
          }
          longPressCount++;
          if (keyPressCount == 1) {
            startRecording(false);
            keyPressCount = 0;
          }
          return true;
        }
      }
      else {
        // Volume-down always lowers the music stream with the system UI and consumes the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
          AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
              AudioManager.ADJUST_LOWER,
              AudioManager.FLAG_SHOW_UI);
          return true;
        }
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Releasing volume-up cancels the pending message 13. A release with no recording running
    // counts as a plain press and raises the volume; otherwise it stops the recording.
    if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
      delayHandler.removeMessages(13);
      if ((keyHeld == true) && (!speakingHeld)) {
        keyHeld = false;
        // stop speaking
        if (!isTalking) {
          AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
              AudioManager.ADJUST_RAISE,
              AudioManager.FLAG_SHOW_UI);
          keyPressCount = 0;
          longPressCount = 0;
          return super.onKeyUp(keyCode, event);
        }
        stopRecording(false);
      }
      keyPressCount = 0;
      longPressCount = 0;
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * btn is true when called from the on-screen button, and then the button label and hold flag are
   * reset too.
   */
  void stopRecording(boolean btn) {
    try {
      Logger.log("语音对讲", "松开了");
      dismissRecordPopup();

      if (btn) {
        speakButton.setText("按住对讲");
        speakingHeld = false;
      }

      RecordToFile.getInstance().stop();
      if (!skipStop) {
        // Duration is cut to whole seconds: 800 ms gives 0 and is rejected, while 3500 ms gives 3
        // and is kept.
        final long duration = System.currentTimeMillis() - recordStartTime;
        final int during = (int) (duration / 1000);
        Logger.print("during:" + during);
        if (during < 1) {
          ToastUtils.show(context,
              "按住时间太短,请重试");
          isTalking = false;
        } else {
          String md5 = MD5Utils.getFileMD5(voiceFilePath);
          String userName = AppContext.getInstance().getLoginUser().getName();
          lastDuration = during;
          // Voice content is stored as path:date:seconds:md5 with message type 1, and the clip is
          // then uploaded in the background.
          String c = voiceFilePath + ":" + recordDate + ":"
              + String.valueOf(lastDuration) + ":" + md5;
          mCallMeetingDao.insertLog(System.currentTimeMillis(),md5,userName, umUserId, app.cardName,  circleId,  app.serialNo, 1,1,0,c,voiceFilePath,"","");

          isTalking = false;
          refreshAdapter(false);
          uploadVoice(voiceFilePath, md5);

        }
      } else {
        skipStop = false;
        if (btn) {
          isTalking = false;
        }
      }
    } catch (Exception e) {
      isTalking = false;
      e.printStackTrace();
    }
  }

  private void startRecording(final boolean isTouch) {

    // A zero UM id means the user cannot send voice, so nothing is recorded.
    if (umUserId == 0) {
      ToastUtils.show(context, "非UM用户不能发送语音");
    } else {
      try {
        if (!isTalking) {
          Logger.log("语音对讲", "按住了");
          isTalking = true;
          if (isTouch) {
            speakingHeld = true;
            speakButton.setText("松开结束");
          }
          createRecordPopup(R.layout.popupcontent);
          showRecordPopup(speakButton);
          SimpleDateFormat dataformat = new SimpleDateFormat(
              "yyyy-MM-dd");
          SimpleDateFormat timeformat = new SimpleDateFormat(
              "HH:mm:ss");
          recordStartTime = System.currentTimeMillis();
          // recordDate becomes the 14-digit yyyyMMddHHmmss form of the start time, and the clip
          // path uses it under voice/.
          recordDate = dataformat.format(new Date(recordStartTime)).replace(
              "-", "");
          recordDate = recordDate
              + timeformat.format(new Date(recordStartTime)).replace(":",
              "");
          voiceFilePath = FileUtils.getVoicePath("voice/"
              + recordDate);
          Logger.print(">>>>>>>>>>voiceFilePath:" + voiceFilePath);

          // The actual recording runs on a worker via RecordRunnable.
          TaskRunner.run(new RecordRunnable(this));
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Always inflates R.layout.popupcontent, whatever resource is passed in, and keeps the state and
   * text views for updates.
   */
  void createRecordPopup(int resource) {
    // 创建PopupWindow对象
    recordPopup = new PopupWindow(context);
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.popupcontent, null);
    recordStateView = (TextView) view.findViewById(R.id.tv_recordstate);
    recordTextView = (TextView) view.findViewById(R.id.recordtext);
    Logger.print("view:" + view);
    recordPopup.setContentView((View) view);
  }

  /**
   * Levels 0 to 3 pick one of four images, and other values keep the current one; it reschedules
   * REFRESH_VOICEUI every 200 ms and stops once the popup is no longer showing.
   */
  void updateVoiceLevel(int level) {
    if (recordPopup == null || !recordPopup.isShowing()) {
      return;
    }
    switch (level) {
      case 0:
        recordStateView.setBackgroundResource(R.drawable.leaving_voice_msg1);
        break;

      case 1:
        recordStateView.setBackgroundResource(R.drawable.leaving_voice_msg2);
        break;
      case 2:
        recordStateView.setBackgroundResource(R.drawable.leaving_voice_msg3);
        break;
      case 3:
        recordStateView.setBackgroundResource(R.drawable.leaving_voice_msg4);
        break;
    }
    delayHandler.sendEmptyMessageDelayed(REFRESH_VOICEUI,200);
  }

  void dismissRecordPopup() {
    if (recordPopup != null) {
      recordPopup.dismiss();
    }
    // Resetting recordState here ties it to the popup's lifetime.
    recordState = 0;
  }

  public void uploadVoice(String path, String md5) {
    // The upload path is kept in groupName before the worker starts.
    this.groupName = path;
    TaskRunner.run(new VoiceUploadRunnable(this, path, md5));
  }

  void showRecordPopup(View parent) {
    int[] location = new int[2];
    speakButton.getLocationOnScreen(location);
    int popupheight = 0;
    int windowheight = this.getWindow().getWindowManager()
        .getDefaultDisplay().getHeight();
    int windowwidth = this.getWindow().getWindowManager().getDefaultDisplay()
        .getWidth();

    Logger.print("windowheight:" + windowheight + "postion:" + location[0]
        + " pos:" + location[1]);
    // The popup is square. Widths under 480 use 30 + width/3 (360 gives 150); wider screens use
    // 200.
    if (windowwidth > 0 && windowwidth < 480) {
      popupheight = 30 + (windowwidth / 3);
    }
    else {
      popupheight = 200;
    }

    recordPopup.setHeight(popupheight);
    recordPopup.setWidth(popupheight);
    recordPopup.setBackgroundDrawable(new BitmapDrawable());
    recordPopup.setAnimationStyle(0);
    // Horizontal offset from the button's left edge to screen centre minus half the popup; with
    // the button at 40, width 720 and popup 200, x = -40 + 360 - 100 = 220.
    int x = -location[0] + ((windowwidth / 2) - (popupheight / 2));
    int y;
    // With screen height 1280, popup 200 and the button at 1100: 1050 > 740, so y = 1100 - 740 =
    // 360; otherwise y is 50.
    if (location[1] - 50 > ((windowheight / 2) + (popupheight / 2))) {
      y = location[1] - ((windowheight / 2) + (popupheight / 2));
    }
    else {
      y = 50;
    }
    recordPopup.showAsDropDown(parent, x, y);
  }

  private void fileUploadInit(String filepath) {
    Logger.log("ecirclechat", "FileUploadInit>>>>>>>>>>>>filepath:" + filepath);
    File file = new File(filepath);
    if (file != null) {
      String myDeviceNumber = mApp.cardName;
      String username = AppContext.getInstance().getLoginUser().getName();
      try {
        String filemd5 = MD5Utils.getFileMD5(file.getPath());
        Logger.info("--取到MD5:" + filemd5);
        // A file whose MD5 is already in sendingFiles is refused, so the same content cannot be
        // sent twice at once; the MD5 is added before the send is queued.
        if (MyApp.instance.sendingFiles.contains(filemd5)) {
          ToastUtils.show(context, "此文件正在发送中,不能重复发送");
        } else {
          MyApp.instance.sendingFiles.add(filemd5);
          ArrayList<String> fileInfo = FileUtils.getFileInfo(file.getPath());
          String info = "";
          String absolutePath = "";
          if (fileInfo != null) {
            info = FileUtils.join(fileInfo);
            absolutePath = file.getAbsolutePath();
          }
          Logger.info("--插入数据库");
          // Logged as type 3 with the joined file info and absolute path; the SEND_FILE message
          // carries "path:md5".
          mCallMeetingDao.insertLog(System.currentTimeMillis(), filemd5, username, umUserId, myDeviceNumber, circleId, mApp.serialNo, 3, 1, 0, info, absolutePath, "", "");
          String content = filepath + ":" + filemd5;
          Message m = delayHandler.obtainMessage();
          m.what = SEND_FILE;
          m.arg1 = 4;
          m.obj = content;
          m.sendToTarget();
          Logger.info("--刷新界面");
        }
      } catch (Exception e) {
        Logger.error("FileUploadInit 出错");
        e.printStackTrace();
      }
    }
  }

  public void uploadFile(String path, String md5) {
    this.groupName = path;
    TaskRunner.run(new FileUploadRunnable(this, path, md5));
  }

  private void delayedRefresh(long delay){
    // Only refreshes when no meeting runs and the speak status bar is hidden: content is refreshed
    // now and data after the delay.
    if(!mApp.isCallMeetingRun && speakStatusLayout.getVisibility()!=View.VISIBLE){
      delayHandler.sendEmptyMessage(REFRESH_CONTENT);
      delayHandler.sendEmptyMessageDelayed(REFRESH_DATA,delay);
    }
  }

  private void initListeners(){

    speakSetLayout.setOnClickListener(new SpeakSetClickListener(this));

    playSetLayout.setOnClickListener(new PlaySetClickListener(this));
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                         float velocityY) {

    // Only vertical distance counts. Over 50 px schedules a refresh 1.2 s later; over 100 px also
    // hides the keyboard, the grid (unless menuShown) and the talk controls. An 80 px fling only
    // refreshes.
    float yDistance = Math.abs(e1.getY() - e2.getY());
    if (yDistance > 50) {
      delayedRefresh(1200L);
    }

    if (yDistance > 100) {
      hideKeyboard();
      if(!menuShown){
        hideBottomView();
        setBottomTag(3);
      }
      try {
        hideSpeakLayout();
      }catch (Exception e){
        e.printStackTrace();
      }

    }
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                          float distanceY) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Every touch goes to the gesture detector before normal dispatch, so flings are seen anywhere
    // on the screen without consuming the event.
    gestureDetector.onTouchEvent(ev);
    return super.dispatchTouchEvent(ev);
  }

  final void openPersonCard()
  {
    Intent i = new Intent(context,
        PersonalCardSelectActivity.class);
    i.putExtra("tag", 1);
    // Request code 1013 is handled in onActivityResult.
    startActivityForResult(i, 1013);
  }

  private void sendPersonalCard(PersonalInfor pi,int umid1) {
    if (pi != null) {
      // Negative ids are sent as 0; name, number and id are joined as the card's metadata for a
      // type 6 message.
      int havupumid = umid1;
      if (havupumid < 0) {
        havupumid = 0;
      }
      String username = AppContext.getInstance().getLoginUser().getName();
      String myDeviceNumber =  MyApp.instance.cardName;
      ArrayList<String> arrayList = new ArrayList<String>();
      arrayList.add(pi.getName());
      arrayList.add(pi.getNumber());
      arrayList.add(havupumid+"");
      String m = FileUtils.join(arrayList);
      String c = PersonalCardUtils.toText(pi, context);
      long logTime = System.currentTimeMillis();
      mCallMeetingDao.insertLog(logTime, c, username, umUserId, myDeviceNumber, circleId, app.serialNo, 6,1,0,m,"", "", "");
      sendCircleMessage(c, 6,arrayList, logTime);
      refreshAdapter(false);
    }
  }

  private void initPersonList() {
      Logger.log(logTag,"initHorizonPersonList>>>>>>>>>>>app.isCallMeetingRun:"+mApp.isCallMeetingRun);
      // Without login info the list stays empty. The first entry fills it from the members of the
      // first circle matching getCircleKey; later entries reuse the list saved in meetingState.
      if(mApp.loginInfo != null){
        if(!mApp.isCallMeetingRun){//第一次进入语音会议界面
          CircleBean cb = null;
          List circleList = circleDao.queryCircles(getCircleKey());
          if (circleList != null && circleList.size() > 0) {
            cb = (CircleBean) circleList.get(0);
            Logger.log(logTag,"circleList.size():" + circleList.size() + " id:"+cb.getId()+" ");
          }
          if(cb != null){
            circleMemberDao.open();
            List cmList = circleMemberDao.getMembers(cb.getId()+"");
            circleMemberDao.close();

            for (int i = 0; i < cmList.size(); i++) {
              Logger.log(logTag,"cmList.size():"+cmList.size());
              CircleMember cm = (CircleMember) cmList.get(i);
              // isSave false skips the duplicate check, so members are added as stored.
              addPerson(cm.getUmid(),cm.getName(),false,null);
            }
          }
        }else{ //第2次以后进入界面
          personList = mApp.meetingState.getPersons();
        }

      }
    }

  final void clearSendText() {
    if (sendMode != 0) {
      messageSendButton.setText("");
    }
  }

  private void initActionListeners() {
    runTipLayout.setOnClickListener(new RunTipClickListener(this));

    waveformView.setOnClickListener(new WaveformClickListener(this));

    stopView.setOnClickListener(new StopClickListener(this));

    applyView.setOnClickListener(new ApplySpeakClickListener(this));
  }

  // 添加新参会人员
  private void initAddPerson() {
    addPersonButton.setOnClickListener(new AddPersonClickListener(this));
  }

  /**
   * The logged-in user is flagged admin and inserted at the front; others are appended. Duplicates
   * by umid are skipped only when isSave is true.
   */
  private void addPerson(int user_id, String name,boolean isSave,CallMeetingPersonBean bean) {
    if(bean == null){
      bean = new CallMeetingPersonBean(user_id, name);
    }
    if (user_id == AppContext.getInstance().getLoginUser().getUmid()) {
      bean.setAdmin(true);
    }else if(bean.isSpeaker()){
      bean.setSpeaker(true);
    }
    //不能重复添加
    boolean canAdd = true;
    if(isSave){
      for(int i=0 ; i< personList.size();i++){
        CallMeetingPersonBean pp = (CallMeetingPersonBean)personList.get(i);
        if(pp.getUmid() == user_id){
          canAdd = false;
          break;
        }
      }
    }
    if(canAdd){
      if(bean.isAdmin()){
        personList.add(0,bean);
      }else{
        personList.add(bean);
      }
    }
  }

  /**
   * Removes only the first entry with that umid.
   */
  private void removePerson(int user_id){
    for(int i=0 ; i< personList.size();i++){
      CallMeetingPersonBean pp = (CallMeetingPersonBean)personList.get(i);
      if(pp.getUmid() == user_id){
        personList.remove(i);
        break;
      }
    }
  }

  private void toggleVoiceView(boolean isTalk) throws Exception{
    if (isTalk) {
      waveformView.setVisibility(View.VISIBLE);
      startWaveform();
    } else if(!isTalk){
      waveformView.setVisibility(View.INVISIBLE);
      stopWaveform();
    }
  }

  /**
   * Starts audio and marks meetingState busy; the waveform controller is created once and reused.
   */
  private void startWaveform() throws Exception {
    mApp.callProtocols.audio.start();
    mApp.meetingState.setIdle(false);
    if (waveformController == null) {
      waveformController = new WaveformController(waveformView);
    }
  }

  /**
   * Marks meetingState idle, stops audio, and releases the controller so the next start builds a
   * new one.
   */
  private void stopWaveform() {
    mApp.meetingState.setIdle(true);
    mApp.callProtocols.audio.stop();
    if (waveformController != null) {
      waveformController.release();
      waveformController = null;
    }
  }

  private void setBottomTag(int tag) {
    Logger.log(logTag,"setBottomViewShowTag tag:"+tag);
    bottomTag = tag;
    // Keeps at most four entries, newest first: [0,4,1,2] plus tag 3 becomes [3,0,4,1].
    if (tagHistory.size() > 3) {
      tagHistory.remove(3);
    }
    tagHistory.add(0, bottomTag);
  }

  final void showBottomViewByTag(int tag){
    Logger.log(logTag,"showBotomViewByTag tag:"+tag);

    // Tags: 0 speak controls, 1 expressions, 2 extras menu, 3 hide everything, 4 keyboard. An
    // exception is printed and skips the remaining steps for that tag.
    switch (tag) {
      case 0://show voice
        try {
          showSpeakLayout();
          hideBottomView();
          hideKeyboard();
        }catch (Exception e){
          e.printStackTrace();
        }
        break;
      case 1://show expression
        try {
          showExpressionOrMenu(1016);
          hideSpeakLayout();
          hideKeyboard();
        }catch (Exception e){
          e.printStackTrace();
        }
        break;
      case 2://show inputMenu
        try {
          showExpressionOrMenu(1017);
          hideSpeakLayout();
          hideKeyboard();
        }catch (Exception e){
          e.printStackTrace();
        }
        break;
      case 3:
        try{
          hideKeyboard();
          hideSpeakLayout();
          hideBottomView();
        }catch (Exception e){
          e.printStackTrace();
        }
        break;
      case 4:
        try {
          showKeyboard();
          hideSpeakLayout();
          hideBottomView();
        }catch (Exception e){
          e.printStackTrace();
        }
        break;
    }
  }

  private void registerListeners(){
    // Each protocol keeps one listener under the key "CallMeeting", so the latest registered
    // instance receives the callbacks.
    app.circleProtocol.listeners.put("CallMeeting", this);
    app.callProtocols.audio.listeners.put("CallMeeting",this);
    app.callProtocols.leaveRoom.listeners.put("CallMeeting", this);
    app.callProtocols.closeRoom.listeners.put("CallMeeting", this);
    app.callProtocols.createRoom.listeners.put("CallMeeting", this);
    app.callProtocols.inviteMembers.listeners.put("CallMeeting", this);
    app.callProtocols.joinRoom.listeners.put("CallMeeting", this);

  }

  private void unregisterListeners(){

    // 取消注册的监听事件
    app.chatProtocol.listeners.remove("CallMeeting");
    app.circleProtocol.listeners.remove("CallMeeting");
    app.callProtocols.audio.listeners.remove("CallMeeting");
    app.callProtocols.leaveRoom.listeners.remove("CallMeeting");
    app.callProtocols.closeRoom.listeners.remove("CallMeeting");
    app.callProtocols.inviteMembers.listeners.remove("CallMeeting");
    app.callProtocols.createRoom.listeners.remove("CallMeeting");
    app.callProtocols.joinRoom.listeners.remove("CallMeeting");

  }

  @Override
  public void onSpeakReport(int code, int loginStatus, int roomNo,int userNo, int report, String report_p) {
    // Reports 19, 20 and 33 become tips shown through uiHandler; any other report is ignored.
    switch (report) {
      case 19:
        Message m = uiHandler.obtainMessage();
        m.obj = "你的小伙伴正在发言";
        m.what = TOP_TIP;
        m.sendToTarget();
        break;
      case 20:
        m = uiHandler.obtainMessage();
        m.obj = "叮咚 你可以讲话了";
        m.what = TOP_TIP;
        m.sendToTarget();
        break;

      case 33:
        m = uiHandler.obtainMessage();
        m.obj = getString(R.string.audio_device_error);
        m.what = TOP_TIP;
        m.sendToTarget();
        break;
      default:
        break;
    }
  }

  @Override
  public void onStateChanged(int para) {
  }

  @Override
  public void onNotify() {
  }

  @Override
  public void onRoomReport(int para, int code, int result, int userNo, int report, String report_p) {

  }

  @Override
  public void onMemberReport(int para, int code, int result, int userNo, int report, String report_p) {
    // Report 9 with result 0 closes the screen; report 10 removes that user and posts a
    // participant refresh.
    if (report == 9) {
      if (result == 0) {
        finish();
      }
    } else if (report == 10) {
      removePerson(userNo);
      uiHandler.sendEmptyMessage(REPORT_PERSON);
    }
  }

  @Override
  public void onMemberListResult(int para, int result, ArrayList<CallMeetingPersonBean> list, int count) {
  }

  @Override
  public void onMessageResult(int para, int result, int userNo, String message) {
  }

  @Override
  public void onMemberJoined(int userNo, int result, int roomNo, CallMeetingPersonBean bean) {
    // The joiner is deduplicated by umid before the strip is refreshed.
    addPerson(userNo, bean.getPersonName(), true, bean);
    uiHandler.sendEmptyMessage(REPORT_PERSON);
  }

  @Override
  public void onCreateRoomResult(int para, int roomNo, String roomName, int result) {
    // Result 0 stores the returned room name and number, saves the id in meetingState, invites the
    // current participants and marks the meeting running; any other result shows a tip and closes
    // the screen.
    if (result == 0) {
      this.roomName = roomName;
      this.roomNo = roomNo;
      mApp.meetingState.setMeetingId(roomNo);
      Message m = uiHandler.obtainMessage();
      m.what = TOP_TIP;
      m.obj = "创建语音会议成功";
      m.sendToTarget();
      createRoomWithMembers();
      mApp.isCallMeetingRun = true;
    } else {
      Message m = uiHandler.obtainMessage();
      m.what = TOP_TIP;
      m.obj = "创建语音会议失败";
      m.sendToTarget();
      finish();
    }
  }

  private void createMeetingRoomNamed(String meetingName) {
    Logger.log(logTag,"createCallMeetingRoom>>>...");
    try {
      // The room name is the meeting name followed by the current packet id, which is advanced
      // only if the send does not throw.
      mApp.callProtocols.createRoom.send(mApp.packId,meetingName+ mApp.packId);
      mApp.packId++;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void joinMeetingRoom(){
    try {
      // Joins the room id read from meetingState in onCreate.
      mApp.callProtocols.joinRoom.send(roomNo, mApp.packId++);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void createRoomWithMembers () {
    Logger.log(logTag,"createCallMeetingRoom>>>...");
    // No invite is sent while the participant list is empty.
    if (personList.size() != 0) {
      try {
        mApp.callProtocols.inviteMembers.send(roomNo, mApp.packId,personList, "邀请加入语音室");
        mApp.packId++;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void sendSystemMessage(String content) {

    // Logged as type 7 with no sender name, consuming one packet id, and the chat list is then
    // rebuilt.
    mCallMeetingDao.insertLog(System.currentTimeMillis(),content,"", umUserId, "",  circleId,  mApp.packId++, 7, 0, 0);
    refreshAdapter(firstLoad);

  }

  final void beginCount() {
    Logger.log(logTag,"beginCount>>>>>");

    mApp.meetingState.resetCount();
    mApp.meetingState.startCount();
  }

  private void setVoiceEnabled(boolean enable) {
    mApp.meetingState.setSpeakEnabled(enable);
    mApp.meetingState.updateSpeakState();
  }

  @Override
  public void onRoomMembers(int para, int result, int rn, int userNo,ArrayList<CallMeetingPersonBean> pml) {
    // Only para 0 with a list adds members, deduplicated by umid; the strip is not refreshed here.
    if(para == 0 && pml != null)
    {
      for (int i=0;i<pml.size();i++){
        CallMeetingPersonBean bean = pml.get(i);
        addPerson(bean.getUmid(),bean.getPersonName(),true,bean);
      }
    }
  }

  final void showStopDialog() {
    Logger.log(logTag,"showStopCallMeetingDialog>>>>>>>>>>");
    AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
    ad.setTitle(mContext.getString(R.string.prompt));
    ad.setMessage("确定要关闭语音会议吗?");
    // Confirming the dialog runs StopDialogListener; cancel just closes it.
    ad.setPositiveButton("确定", new StopDialogListener(this));
    ad.setNegativeButton("取消",null);

    ad.show();
  }

  final void stopMeeting() {
    // Clears the shared meeting state and audio before the UI, so a new entry will create or join
    // afresh. The admin then closes the room, anyone else leaves it, and the screen finishes.
    mApp.meetingState.setMeetingId(0);
    mApp.callProtocols.audio.close();
    mApp.isCallMeetingRun = false;
    setVoiceEnabled(true);
    sendSystemMessage("语音会议已结束");
    try {
      hideSpeakLayout();
      toggleVoiceView(false);
    }catch (Exception e){
      e.printStackTrace();
    }
    inMeeting = false;
    applyView.setVisibility(View.VISIBLE);
    if (isAdmin) {
      try {
        mApp.callProtocols.closeRoom.send(roomNo, mApp.packId);
        mApp.packId++;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      try {
        mApp.callProtocols.leaveRoom.send(roomNo, mApp.packId, "有事要退出会议");
        mApp.packId++;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    finish();
  }

}
