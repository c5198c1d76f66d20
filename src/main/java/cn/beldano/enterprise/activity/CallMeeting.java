/*
 * Runs a voice-meeting screen that pairs a live meeting panel with a chat log of text, picture,
 * file, voice, location and card messages. onCreate reads the intent extras and registers this
 * activity as a listener on the app's meeting protocol objects. It then builds the views and
 * either creates a room (admin) or asks the server for room details, and starts the duration count
 * and heartbeat in app.callMeetingUtil. Outgoing items are written through CallMeetingContentDao
 * and sent with myApp.callmeeting.message.sendCallMeetingMsg; uploads run on ThreadPool through
 * TransFile, and their callbacks reach the UI through circleHandler. Protocol callbacks post to
 * roomHd, which toasts or redraws the participant strip built from horizonPersonList. onPause and
 * onResume remove and re-add the listeners, and the strip is saved to callMeetingUtil on pause so
 * a later instance can restore it while the meeting runs.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

import cn.beldano.enterprise.adapter.CallMeetingAdapter;
import cn.beldano.enterprise.adapter.CircleChatAdapter;
import cn.beldano.enterprise.db.bean.CallMeetingPersonBean;
import cn.beldano.enterprise.db.dao.CallMeetingContentDao;
import cn.beldano.enterprise.protocol.callmeeting.EProtocol_CallMeetingAudio;
import cn.beldano.enterprise.protocol.callmeeting.EProtocol_CallmeetingInvite;
import cn.beldano.enterprise.protocol.callmeeting.EProtocol_CreateMeetingRoom;
import cn.beldano.enterprise.protocol.callmeeting.EProtocol_GetCallMeetingInfor;
import cn.beldano.enterprise.protocol.callmeeting.EProtocol_QuitCallMeeting;
import cn.beldano.enterprise.protocol.callmeeting.EProtocol_StopCallMeeting;
import cn.beldano.enterprise.toolkit.CircleMessageUtil;
import cn.beldano.enterprise.toolkit.RecordingThread;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.WaveformView;
import cn.beldano.enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;
import cn.beldano.enterprise.view.horizonscrollview.CustomListAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.protocol.circle.Protocol_CircleExchangeInfor;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.FileStoreToolkit;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.PersonalCardSelectActivity;
import cn.beldano.um3.ui.circle.Circle_Board_New;
import cn.beldano.um3.ui.circle.Circle_Member_List;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.message.FileExplorer;
import cn.beldano.um3.ui.message.LocationFromGaodeMap;
import cn.beldano.um3.ui.view.UMPop;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlxe.R;

import com.baidu.location.LocationClient;
import com.beldano.mytextedit.VoiceInputFunction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CallMeeting extends BaseActivity implements EProtocol_CallMeetingAudio.ICallMeetingAudio,
EProtocol_QuitCallMeeting.IQuitCallMeeting, EProtocol_StopCallMeeting.IStopCallMeeting,
EProtocol_CreateMeetingRoom.ICreateMeetingRoom, EProtocol_CallmeetingInvite.ICallMeetingInvite,
EProtocol_GetCallMeetingInfor.IGetCallMeetingInfor, Protocol_CircleExchangeInfor.EventHandler,
GestureDetector.OnGestureListener {

	private Context mContext = this;
	private SimpleDateFormat m_timeFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	/**
	 * Flag passed to showGridView and setGridView so the shared menuGridView is filled with the
	 * 5-column expression grid; showGridView then records panel tag 1.
	 */
	private final static int EXPRESSION_GRIDVIEW = 0x3F8;
	/**
	 * Flag for the 4-column attachment menu in the same grid; showGridView then records panel tag
	 * 2.
	 */
	private final static int MENU_GRIDVIEW = 0x3F9;
	/**
	 * multiSendCircleMsg cuts text into pieces of this size, e.g. 2000 characters go out as 900,
	 * 900 and 200, each as its own row and message.
	 */
	private static final int MAX_SEND_LENGTH = 900;// 单包最大发送长度
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, one branch
	 * per code.
	 */
	public static final int REQUEST_LOCATION = 0x3F3;
	public static final int REQUEST_GETFILE = 0x3F4;
	public static final int REQUEST_PERSONAL_CARD = 0x3F5;
	public static final int REQUEST_CALLMEETING_ADDPERSON = 0x3F6;
	public final static int REQUEST_CARMER = 9;// 拍照
	public final static int REQUEST_GRALLY = 10;// 相册
	private Button button_press_to_speak;
	private ImageView button_showFace;// 表情按钮
	private TextView bar_left;//左边的箭头
	private ToggleButton bar_right;//右边的管理按钮
	private TextView big_title;// 标题
	private TextView small_title;// 标题
	private EditText messageText; // 文本框
	private Button button_send; // 发送按钮
	public ListView logListView;// chat内容展示
	private GridView menuGridView; // 表情，菜单显示
	/**
	 * Static pointers to the live instance, set in onCreate and onResume and cleared in onDestroy;
	 * callmeetingAct is also cleared in onPause, so it is non-null only while this screen is in
	 * the foreground.
	 */
	public static CallMeeting chatAct;// 对象自身信息
	public static CallMeeting callmeetingAct;
	private ImageButton button_more; // ...按钮
	private InputMethodManager inputManager;
	private boolean isShowGridView = false;
	private boolean isShowKeyboard = false;
	private boolean isShowFaceExpression = false;
	/**
	 * Key for circle lookups, shown in the small title and stored with every content row;
	 * initChatContent builds the list only when it is above zero.
	 */
	public int circleid = 1;
	private CircleDB circleDB;
	private CircleMemberDB circleMemberDB;
	/**
	 * From the "mode" extra (default true): when true the title is clickable and the right button
	 * opens the member list; when false the title is plain and the right button opens the circle
	 * board with mode false.
	 */
	private boolean mode;
	/**
	 * Guards listRefresh; onDestroy sets it to null, after which listRefresh does nothing.
	 */
	private Object refreshListLock = new Object();
	private CallMeetingAdapter adapter;
	/**
	 * One-shot scroll target: setselection jumps to it and resets it to -1; while it is -1 the
	 * list scrolls to the last row.
	 */
	public static int position = -1;
	/**
	 * mHandler refreshes the list for arg1 2 only when this list holds at least one entry.
	 */
	private List<Object> memberList = new ArrayList<Object>();
	private CircleMessagesDB circleMessageDB;
	private MyApp myApp;
	/**
	 * Set by initTempFile; the camera result branch and initUpload both read it, so initTempFile
	 * must run before the camera is started.
	 */
	private File tempPictureFile = null;
	private Spanned circleTitle = null;
	private VoiceInputFunction mVoiceInput = null;
	private int loadType = 0;

	private GestureDetector mGestureDetector;
	public LinearLayout speakLineLayout;

	/**
	 * isRealtimePlay is flipped by the play setting row; file_path holds the path most recently
	 * handed to VoiceMessage_upload or file_upload.
	 */
	public boolean isRealtimePlay;
	public int realTimePlayCount;
	public long realTimePlayTime;
	public String file_path;

	/**
	 * Recording can be started by the volume-up key or the press-to-speak button; these two flags
	 * record which one is active so each path ignores the other's events.
	 */
	private boolean volumn_up_pressed=false;
	private boolean isbutton_voice_message_pressed=false;
	public boolean isOutSpeak=false;//是否是扬声器模式
	/**
	 * Becomes 1 when circleHandler message 13 arrives one second after volume-up is first pressed;
	 * the next key-down repeat then starts recording, so a short press is never taken as a
	 * recording request.
	 */
	private int volumeAddMode = 0;
	/**
	 * Counts volume-up key-down repeats; onKeyUp resets it to 0.
	 */
	int volumeVoiceMesageModeCount = 0;
	/**
	 * Panel tag history, newest first; setBottomViewShowTag keeps at most four entries, and the
	 * face button reads index 1 to return to the previous panel.
	 */
	private int speakStatus = 0;

	private LinearLayout callMeetingLinelayout;
	private CallMeetingContentDao contentDao;
	private RecordingThread mRecordingThread;
	private TextView applyspeakingTextView;

	 int bottomViewShowTag=0;//0：对讲，1：表情，2：菜单，3：全部隐藏，4：软键盘显示
	 List<Integer> bottomViewShowTagArr=new ArrayList<Integer>(4);
	
	/**
	 * Set to the room name returned by a successful onCreateMeetingRoom.
	 */
	String callMeetingName="";

	private String classTag = getMyName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Static pointers and MyApp.currentActivity are set before any view work, so code that
		// reaches this screen through them finds this instance from the start.
		super.onCreate(savedInstanceState);
		chatAct = this;
		callmeetingAct=this;
		myApp = MyApp.myApp;
		MyApp.currentActivity = chatAct;
		setContentView(R.layout.call_meeting_enterprsie);
		mode = getIntent().getBooleanExtra("mode", true);
		// The admin flag decides two things later: create a room or only fetch its details here,
		// and on stop whether a stop or a quit request is sent.
		isCallMeetingAdmin = getIntent().getBooleanExtra("iscallmeetingadmin", true);
		umid = DataManager.getInstance().mySelf().UMId();
		circleDB = new CircleDB(mContext);
		circleMemberDB = new CircleMemberDB(mContext);
		circleMessageDB = new CircleMessagesDB(mContext);
		contentDao = new CallMeetingContentDao();
		// The DB is opened only for this one query; when no circle is found, or circleid is 0,
		// name, version, type and user type come from the intent extras instead.
		circleDB.open();
		CircleBean circleBean = circleDB.queryOneCircleByCircleId(circleid);
		circleDB.close();
		if (circleBean != null && circleid != 0) {
			circleName = circleBean.getCircleName();
			version = circleBean.getVersion();
			circletype = circleBean.getCircletype();
			usertype = circleBean.getUserType();
		} else {
			circleName = getIntent().getStringExtra("circlename");
			version = getIntent().getIntExtra("circleversion", 0);
			circletype = getIntent().getIntExtra("circletype", 0);
			usertype = getIntent().getIntExtra("usertype", -1);
		}
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Registration comes before any request is sent below, so replies such as
		// onCreateMeetingRoom can reach this instance.
		addProtocol();
		// initAndSetViews looks up every view, including the speak setting rows, so it has to run
		// before setSpeakListener and before big_title is set below.
		initAndSetViews();
		setSpeakListener();
		mGestureDetector = new GestureDetector(this);
		// A loadType of 1 queues loadMemberList, which after 10 ms makes mHandler click the right
		// title button, opening the member list or board for the current mode.
		int loadType = getIntent().getIntExtra("loadType", 0);
		if (loadType == 1)
			ThreadPool.runMethod(loadMemberList);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Seeds the panel history with tag 0 (meeting panel) so the face button has an entry to
		// return to.
		isfirstload = true;
		bottomViewShowTagArr.add(0, bottomViewShowTag);
		// The title shown is the fixed meeting label, replacing whatever initAndSetViews set from
		// the circle data.
		circleName="临时语音会议";
		big_title.setText(circleName);
		
		// When no room is active yet (id 0), an in-progress tip row is written to the content log
		// and the list is rebuilt.
		if(MyApp.myApp.callMeetingUtil.getCurrentRoomId()==0){
			showCallmeetingContentTips("语音会议正在进行中...");
		}
		
		// Copied once here; every send, invite, speak request and stop in this class uses this
		// value until onCreateMeetingRoom replaces it.
		roomid=app.callMeetingUtil.getCurrentRoomId();
		// First entry into a meeting: the admin sends a create request and sets the current room
		// id to 100 at once, which onCreateMeetingRoom overwrites on success; anyone else asks the
		// server for room details. Either way the meeting is marked running, so re-entering takes
		// the other branch.
		if(!app.isCallMeetingRun){
			if(isCallMeetingAdmin){
				createCallMeetingRoom("临时语音会议");
				app.callMeetingUtil.setCurrentRoomId(100);
			}else{
				getCallMeetingInfor();
			}
			app.isCallMeetingRun=true;
		}else{
			// Re-entering while this user holds the floor restores the speaking UI: the waveform
			// flag is set, the apply button hidden and the meeting panel shown as tag 0.
			if(app.callMeetingUtil.isCallMeetingSpeaking()){
				isneedshowWaveformView=true;
				applyspeakingTextView.setVisibility(View.GONE);
				showBotomViewByTag(0);
			}
		}
		// Runs on every creation, so the duration count and heartbeat are restarted each time the
		// screen is opened.
		beginCount();

	}
	

	/**
	 * Looks up all views, then wires the meeting controls, fills the participant strip and
	 * attaches the chat list; setApplySpeakingAction and initHorizonPersonList need the looked-up
	 * views and circleDB, so this must follow the DB setup in onCreate.
	 */
	private void initAndSetViews() {
		circle_meeting_content = (RelativeLayout) findViewById(R.id.circle_meeting_content);
		button_press_to_speak = (Button) findViewById(R.id.press_to_speak);
		button_showFace=(ImageView) findViewById(R.id.faceButton);
		bar_left = (TextView) findViewById(R.id.titlebar_left_button);
		bar_right = (ToggleButton) findViewById(R.id.titlebar_right_button);
		big_title = (TextView) findViewById(R.id.big_title);
		small_title = (TextView) findViewById(R.id.small_title);
		small_title.setText("ID:" + String.valueOf(circleid));
		messageText = (EditText) findViewById(R.id.message_text);
		button_send = (Button) findViewById(R.id.circle_chat_send);
		logListView = (ListView) findViewById(R.id.loglist);
		menuGridView = (GridView) findViewById(R.id.chat_expression);
		button_more = (ImageButton) findViewById(R.id.message_face);
		speakLineLayout=(LinearLayout) findViewById(R.id.speakstatuslinelayout);
		speakSetLineLayout=(LinearLayout) findViewById(R.id.speakset_linelayout);
		playSetLineLayout=(LinearLayout) findViewById(R.id.playset_linelayout);
		tv_innerSpeak=(TextView) findViewById(R.id.innerspeak);
		tv_outSpeak=(TextView) findViewById(R.id.outspeak);
		callmeeting_run_tips_LineLayout=(LinearLayout) findViewById(R.id.callmeeting_run_tip_linelayout);
		callMeetingLinelayout=(LinearLayout) findViewById(R.id.call_meeting_layout);
		applyspeakingTextView=(TextView) findViewById(R.id.callmeetingmain_apply_speaking);
		callmeetingmain_stop=(TextView) findViewById(R.id.callmeetingmain_stop);
		callspeakstausTV=(TextView) findViewById(R.id.callMeetingInfo_center_infor);
		callMeetingInfo_left_count=(TextView) findViewById(R.id.callMeetingInfo_left_count);
		callMeetingInfo_right_time=(TextView) findViewById(R.id.callMeetingInfo_right_time);
		centerLockHorizontalScrollview=(CenterLockHorizontalScrollview) findViewById(R.id.myhorizonstalscrollview);
		callmeeting_addperson=(ImageButton) findViewById(R.id.callMeeting_addPerson);
		waveformView = (WaveformView)findViewById(R.id.SurfaceView01);
		setApplySpeakingAction();
		// The strip is filled before its adapter is given the list, and the count label shows how
		// many participants it holds.
		initHorizonPersonList();
		callmeetingAddPersonOnclickAction();
		horizonAdapter.setData(horizonPersonList);
		centerLockHorizontalScrollview.setAdapter(context,horizonAdapter);
		callMeetingInfo_left_count.setText(""+horizonPersonList.size());
		
		// Title variant with a bullet appended, used when mode is true; onResume also reuses it,
		// so it keeps the name from when it was built.
		circleTitle = Html.fromHtml(circleName + "<font size=\"3\">&nbsp;•</font>");
		if (mode) {
			big_title.setOnClickListener(new MyViewOnClickListener());
			big_title.setText(circleTitle);
		} else {
			big_title.setText(circleName);
			setEnterpriseCircleRightTitle();
		}
		messageText.setOnClickListener(new MyViewOnClickListener());
		messageText.setFocusableInTouchMode(true);
		messageText.setFocusable(true);
		messageText.requestFocus();
		// Any text switches the send button to status 1 with the send icon; clearing the field
		// returns it to status 0 with the voice icon. Sending clears the field, so this watcher
		// also fires then.
		messageText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							send_button_status = 1;
							button_send.setBackgroundResource(R.drawable.callmeeting_switch2send);
							setSendButtonAction();
						} else {
							send_button_status = 0;
							button_send.setBackgroundResource(R.drawable.callmeeting_switch2voice);
							setSendButtonAction();
						}
					}

				});

		bar_left.setOnClickListener(new MyViewOnClickListener());
		bar_right.setOnClickListener(new MyViewOnClickListener());
		button_more.setOnClickListener(new MyViewOnClickListener());
		// A touch listener rather than a click listener, because recording needs the separate
		// down, move and up events.
		button_press_to_speak.setOnTouchListener(leaving_voice_message_ontouch);
		button_send.setOnClickListener(new MyViewOnClickListener());
		button_showFace.setOnClickListener(new MyViewOnClickListener());
		logListView.setDivider(null);
		// Attaches the first adapter and scrolls to the end, or to a pending position.
		initChatContent(true);

		// A zero cache color hint makes the list's scroll cache transparent so no solid fill
		// appears behind rows while scrolling.
		logListView.setCacheColorHint(0);

		logListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The row index is used directly on adapter.list, so list positions must match the
				// adapter's own list one to one.
				final CircleMessage circleMessage = (CircleMessage) adapter.list.get(arg2);
				final int pos = arg2;
				String[] items = new String[] { getString(R.string.copy), getString(R.string.chat_del_one), getString(R.string.chat_del_alllog)};
				// A fourth Resend item appears only for text rows (type 0) in state 2, the state
				// sendCircleMsg writes when sending throws.
				if(circleMessage.getMsgtype()==0&&circleMessage.getMsgstate()==2){
					items=new String[] { getString(R.string.copy), getString(R.string.chat_del_one), getString(R.string.chat_del_alllog), getString(R.string.chat_resend_one)};
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(CallMeeting.this);
				builder.setTitle(R.string.prompt);
				builder.setItems(items, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							clipboard.setText(circleMessage.getContent());
							break;
						case 1:
							AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
							ab.setTitle(R.string.prompt);
							ab.setMessage("你确定要删除这条消息吗?");
							ab.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Deletes the one row, then rebuilds the adapter so the list
									// shows the change.
									contentDao.deleteOneCallMeetingData(circleMessage);
									initChatContent(false);
								}
							});
							ab.setNegativeButton(R.string.cancel, null);
							ab.show();
							break;
						case 2:
							AlertDialog.Builder ab_del_all = new AlertDialog.Builder(mContext);
							ab_del_all.setTitle(R.string.prompt);
							ab_del_all.setMessage(getString(R.string.chat_del_alllog_prompt));
							ab_del_all.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clears every stored meeting row through the static DAO call,
									// then rebuilds the list.
									CallMeetingContentDao.deleteAll();
									initChatContent(false);
								}
							});
							ab_del_all.setNegativeButton(R.string.cancel, null);
							ab_del_all.show();
							break;
							
						case 3:
							// Resend deletes the old row and sends its text as a new message; if
							// that throws, the row is marked failed through ProtocolUtil using its
							// date and content.
							try {
								resendCircleMessage(circleMessage, pos);
							} catch (Exception e) {
								ProtocolUtil.updateCircleMessageSendFailed(circleMessage.getMsgdate(),true,circleMessage.getContent());
								e.printStackTrace();
							}
							break;
						}

					}
				});
				builder.setPositiveButton(R.string.cancel, null).show();
				return true;
			}
		});
		logListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Only file rows (type 3, the type FileUploadInit stores) react to a tap: the
				// stored local path is opened if the file exists, otherwise a toast says it is
				// missing, and any exception gives an open-error toast.
				CircleMessage circleMessage = (CircleMessage) adapter.list.get(arg2);
				if (circleMessage.getMsgtype() == 3) {
					try {
						String path = circleMessage.getLocalpath();
						Logger.O("path:" + path);
						File f = new File(path);
						if (f.exists()) {
							Logger.O("file exist:" + path);
							FileUtils.openFile(f,mContext);
						} else {
							UIToolKit.showToastShort(mContext, "文件不存在");
						}
					} catch (Exception e) {
						UIToolKit.showToastShort(mContext, "打开文件出错");
					}
				}
			}
		});
	}
	
	 

	/**
	 * Created on first use by showPicDialog and reused afterwards.
	 */
	private UMPop umPop;

	/**
	 * Acts only when isShowKeyboard is true, and clears that flag only after the window token was
	 * available. The flag is changed only by this method and showKeyboard, so a keyboard opened or
	 * closed another way is not tracked.
	 */
	private void hideKeyboard() {
		if (isShowKeyboard) {
			if (inputManager == null)
				inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View v = getWindow().getDecorView();
			if (v != null) {
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				isShowKeyboard = false;
			}
		}
	}
	
	/**
	 * Shows the keyboard for the focused view; with no focused view nothing happens and no tag is
	 * recorded. On success, tag 4 is pushed onto the panel history.
	 */
	private void showKeyboard(){
		if(!isShowKeyboard){
			if (inputManager == null)
				inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View v = getCurrentFocus();
			Logger.i(classTag,"showKeyboard isShowKeyboard:"+isShowKeyboard +" v null:"+(v == null));
			if (v != null) {
				inputManager.showSoftInput(v, 0);
				isShowKeyboard = true;
				bottomViewShowTag=4;
				setBottomViewShowTag(4);
             
			}
		}
	}
	
	/**
	 * setGridView fills the grid before it is made visible; only the two known flags push a
	 * history tag (1 for expressions, 2 for the menu).
	 */
	private void showGridView(int showFlag){
		setGridView(showFlag);
		menuGridView.setVisibility(View.VISIBLE);
		isShowGridView = true;
		if (showFlag == EXPRESSION_GRIDVIEW) {
			isShowFaceExpression = true;
			setBottomViewShowTag(1);
		}else if(showFlag == MENU_GRIDVIEW){
			isShowFaceExpression = false;
			setBottomViewShowTag(2);
		}
		
	}
	/**
	 * Hides the grid only when one of the two flags says it is showing; the panel history is left
	 * unchanged.
	 */
	private void hideGridView(){
		if (isShowGridView || isShowFaceExpression) {
			menuGridView.setVisibility(View.GONE);
			isShowGridView = false;
			isShowFaceExpression = false;
		}
	}
	
	/**
	 * Hiding the panel also stops the waveform and audio capture through initOscillosscope(false);
	 * while the meeting runs, the tip bar is shown instead, and tapping it brings the panel back.
	 * Callers catch the exception initOscillosscope may throw.
	 */
	private void hideCallMeeting() throws Exception{
		if(callMeetingLinelayout!=null){
			callMeetingLinelayout.setVisibility(View.GONE);
			initOscillosscope(false);
			
			if(app.isCallMeetingRun){
				callmeeting_run_tips_LineLayout.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Records tag 0, restarts audio capture for the waveform only when the user has asked to
	 * speak, and hides the tip bar that stands in for the panel.
	 */
	private void showCallMeetingLinelayout() throws Exception{
		if(callMeetingLinelayout!=null){
			callMeetingLinelayout.setVisibility(View.VISIBLE);
			setBottomViewShowTag(0);
			if(isneedshowWaveformView){
				initOscillosscope(true);
			}
			callmeeting_run_tips_LineLayout.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void onBackPressed() {
		hideKeyboard();
		hideGridView();
		super.onBackPressed();
	}

	/**
	 * Circle exchange callback. For type 2 the reply is recorded with the message UUID and send
	 * time, so both must be non-null; result and packid then go to mHandler as arg1 and arg2,
	 * where arg1 picks the action (0 refresh, 1 failure toast, 2 refresh when members are
	 * present).
	 */
	@Override
	public void onSendCircleMessageToServer(int result, int circleid, int packid, int type, final int sendUmid, final String txt,final Date senddate, byte msgType, ArrayList<String> extraInfos ,final UUID uuid) 
	{
		Logger.O("onSendCircleMessageToServer chat result:" + result + " circleid:" + circleid + " packid:" + packid +"type:" + type
				+" txt:"+ txt);
		if (type == 2)// 群聊
		{
			CircleMessageUtil.setEnterpriseCircleMessagezReply(this, uuid.toString(), senddate.getTime());
			Message msg = mHandler.obtainMessage();
			msg.arg1 = result;
			msg.arg2 = packid;
			msg.sendToTarget();
		}
	
	}


	/**
	 * The DB is closed with errors ignored, listeners are removed, and fields are set to null;
	 * with refreshListLock null, later listRefresh calls do nothing.
	 */
	@Override
	protected void onDestroy() {
		if(circleMessageDB!=null){
			try{
				circleMessageDB.close();
			}catch(Exception e){
			}
		}
		removeProtocol();
		adapter = null;
		refreshListLock = null;
		inputManager = null;
		circleMessageDB = null;
		chatAct = null;
		clipboard = null;
		callmeetingAct=null;
		super.onDestroy();
	}

	/**
	 * Pausing stops delivery of protocol callbacks, stops audio capture and the waveform thread,
	 * and saves the strip to callMeetingUtil; initHorizonPersonList reads it back in a new
	 * instance while the meeting is still running.
	 */
	@Override
	protected void onPause() {
		callmeetingAct=null;
		removeProtocol();
		isfirstload = false;
		stopRecordThread();
		app.callMeetingUtil.setHorizonPersonList(horizonPersonList);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restores the static pointers cleared in onPause and resets the circle's unread count to
		// 0.
		chatAct = this;
		callmeetingAct = this;
		MyApp.currentActivity = this;
		circleDB.UpdateUnreadCount(circleid, 0);
		// Static flag raised elsewhere after all chat history was deleted: the screen closes if
		// the circle no longer exists, otherwise the adapter is emptied, and the flag is cleared
		// either way.
		if (isCircleAdminDelAllChatLog) {
			boolean isExist = circleDB.isExsitShowCirclebyCircleId(circleid);
			circleDB.close();
			if (!isExist) {// 如果删除圈子消息后不存在后删除圈子时，关闭此页面
				finish();
			}

			isCircleAdminDelAllChatLog = false;
			if (adapter != null) {
				adapter.list = new ArrayList<Object>();
				adapter.notifyDataSetChanged();
			}
		}
		// On later resumes the circle name is read again from the DB; in mode true the title shows
		// circleTitle, which was built earlier.
		if (isfirstload == false) {// 不是第一次加载页面时，重新设置圈名称
			CircleBean circle = circleDB.queryOneCircleByCircleId(circleid);
			if (circle != null) {
				circleName = circle.getCircleName();
				if (mode) {
					big_title.setText(circleTitle);
				} else {
					big_title.setText(circleName);
				}
			}
		}
		
		// A saved personal card sets CircleChatAdapter.PersonalCardSaveFlag; the list is rebuilt
		// once and the flag cleared.
		if (adapter != null&&CircleChatAdapter.PersonalCardSaveFlag) {
			initChatContent(false);
			CircleChatAdapter.PersonalCardSaveFlag = false;
		}

		// Registration mirrors removeProtocol in onPause, so callbacks reach the screen only while
		// it is resumed.
		addProtocol();

		super.onResume();
	}
	

	
	/**
	 * Every content change rebuilds a new adapter over the shared MyApp.callmeetingContentList
	 * instead of notifying the old one; both download handlers are passed in so row downloads
	 * report back to this activity.
	 */
	public void initChatContent(boolean isfirstload) {
			if (circleid > 0) {
				List<Object> chatList=MyApp.callmeetingContentList;
				adapter = new CallMeetingAdapter(mContext, chatList,photoDownFileEvent,file_downFileEvent);
				logListView.setAdapter(adapter);
				setselection();
			}
	}

	
	/**
	 * The AsyncTask does no background work and returns null; its onPostExecute only rebuilds the
	 * list, which turns a refresh request into a list rebuild on the UI thread.
	 */
	public void listRefresh(int circleId){
		if (refreshListLock != null) {
			synchronized (refreshListLock) {
				ListRefreshTask listRefreshTask = new ListRefreshTask();
				listRefreshTask.execute(circleId);
			}
		}
	}
	private class ListRefreshTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			initChatContent(false);
		}

	}
	
	/**
	 * Read and cleared in onResume; when set, the list is emptied and the screen may close.
	 */
	public static boolean isCircleAdminDelAllChatLog;
	private String circleName = "";
	private int version;// 圈版本号
	private int circletype;
	private int usertype;
	private int umid;

	/**
	 * Requires connection state 2, otherwise a toast is shown. The old row is deleted before the
	 * text goes out through sendCircleMsg, which writes a fresh row under the current time, so the
	 * message moves to the end of the log.
	 */
	private void resendCircleMessage(CircleMessage circlemessage,int pos) throws Exception {
		if (myApp.connNotificationState != 2) {
			myApp.showNoConnectToast(this);
		} else {
			if (circlemessage != null) {
				String content = circlemessage.getContent();
				contentDao.deleteOneCallMeetingData(circlemessage);
				sendCircleMsg(content);
				initChatContent(false);
			} else {
				UIToolKit.showToastShort(mContext, "重发消息为空，不能发送");
			}
		}
	}

	/**
	 * Example: with position 5 the list jumps to row 5 and position returns to -1; otherwise it
	 * jumps to the last row (count - 1).
	 */
	private void setselection() {
		if(position!=-1){
			logListView.setSelection(position);
			position=-1;
		}else{
			logListView.setSelection(adapter.getCount()-1);
		}
		

	}

	/**
	 * Time of the last send; also used as the row key in the one-argument sendCircleMsg and as the
	 * summary date in refreshMultiMsg.
	 */
	private long lastSendTime;

	/**
	 * The row is written first, keyed by sendmsgtime; if the send throws, the same timestamp marks
	 * that row state 2, which enables Resend in the long-press menu. The outgoing message takes
	 * the next id from app.callMeetingMsgId, which is post-incremented.
	 */
	private void sendCircleMsg(String content) {
		Logger.O("sendCircleMsg content:" + content);
		long sendmsgtime=System.currentTimeMillis();
		lastSendTime = sendmsgtime;
		contentDao.insertData(lastSendTime, content, "", DataManager.getInstance().mySelf().UMId(), myApp.myName, circleid, myApp.callMeetingMsgId, 0, 0, 0);
		try {
			myApp.callmeeting.message.sendCallMeetingMsg(content, 0, roomid, app.callMeetingMsgId++, null);
		} catch (Exception e) {
			contentDao.updataOneState(sendmsgtime, 0, 2);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends typed content (1 voice, 2 picture, 3 file, 5 location, 6 card) with its extras; no row
	 * is written here because each caller stores its own row first, and a failed send is only
	 * printed.
	 */
	private void sendCircleMsg(String content,int msgType,ArrayList<String> extraInfos) {
		Logger.i("ecirclechat", "sendCircleMsg content:" + content +" msgType:"+msgType);
		long sendmsgtime=System.currentTimeMillis();
		lastSendTime = sendmsgtime;
		try {
			myApp.callmeeting.message.sendCallMeetingMsg(content, msgType, roomid, app.callMeetingMsgId++, extraInfos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a message-list summary keyed by circleid: type 3 in mode true, 4 otherwise, with the
	 * last content, time and circle name, and updates it without changing counts.
	 */
	private void refreshMultiMsg(String content) {
		cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
		msg.setLastContent(content);
		if (mode) {
			msg.setMsgType(3);
		} else {
			msg.setMsgType(4);
		}
		msg.setUmid("" + circleid);
		msg.setLastDate(lastSendTime);
		msg.setName(circleName);

		MsgListUtils msgUtils = new MsgListUtils();
		msgUtils.setCount(false).update(msg);
	}
	
	/**
	 * Example: 1850 characters gives count 2 and remain 50, so pieces [0,900), [900,1800) and
	 * [1800,1850) are sent; exactly 900 gives one piece and no remainder; under 900 the text goes
	 * out whole.
	 */
	private void multiSendCircleMsg(String content){
		int length=content.length();//内容长度
		int count=length/MAX_SEND_LENGTH;//整包数
		int remain=length%MAX_SEND_LENGTH;//剩余长度
		Logger.O("count:"+count);
		
		if(count==0){
			sendCircleMsg(content);
		}else{
			for(int i=0;i<count;i++){
				int start=i*MAX_SEND_LENGTH;
				int end=(i+1)*MAX_SEND_LENGTH;
				Logger.O("multiSendCircleMsg.setOnClickListener start:"+start+" end:"+end);
				String sendmsg=content.substring(start, end);
				sendCircleMsg(sendmsg);
			}
			if(remain>0&&count>0){
				String sendmsg=content.substring(count*MAX_SEND_LENGTH, content.length());
				sendCircleMsg(sendmsg);
			}
		}
	}

	// 设置右上角按钮文字
	private void setEnterpriseCircleRightTitle() {
		// The same label is set for the on and off states so toggling the button never changes its
		// text.
		bar_right.setText(" 管理");
		bar_right.setTextOff(" 管理");
		bar_right.setTextOn(" 管理");
		
	}
	
	/**
	 * Builds six menu entries keyed "icon" and "text" for the SimpleAdapter; the order of both
	 * arrays must match the index switch in setGridView (0 picture, 1 file, 2 card, 3 location, 4
	 * voice input, 5 meeting), and the arrays must stay the same length.
	 */
	private ArrayList<HashMap<String, Object>> getMenuData() {
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();

		String[] sc_title = { "图片", "文件", "名片", "位置", "语音输入","电话会议" };

		int sc_icon[] = { R.drawable.x_bg_icon_chat_pic,
				R.drawable.x_bg_icon_chat_file, R.drawable.x_bg_icon_chat_card,
				R.drawable.x_msg_lbs_btn, R.drawable.x_msg_voiceinput_btn, R.drawable.x_msg_voiceinput_btn };
		int len = sc_title.length;
		for (int i = 0; i < len; i++) {
			HashMap<String, Object> mitem = new HashMap<String, Object>();
			mitem.put("icon", sc_icon[i]);
			mitem.put("text", sc_title[i]);
			menuList.add(mitem);
		}

		return menuList;
	}
	
	/**
	 * Two-item popup; each item needs UIToolKit.checkNet to pass. Taking a photo first creates a
	 * fresh temp file and passes it as EXTRA_OUTPUT, so the camera writes there and
	 * onActivityResult can check it.
	 */
	private void initPicPopup() {
		List<String> title = new ArrayList<String>();
		title.add("拍照");
		title.add("从相册选择");
		umPop = new UMPop(mContext, title, R.layout.chat_menu_pop);
		umPop.setEventListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				umPop.dismiss();
				Intent intent;
				switch (arg2) {
				case 0:// 拍照
						if (UIToolKit.checkNet(mContext)) {
							initTempFile(StringToolKit.getTempPictureName("pic_"));
							intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							if (tempPictureFile != null) {
								intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempPictureFile));
							}
							startActivityForResult(intent, REQUEST_CARMER);
						}

					break;
				case 1:// 从相册选择

						if (UIToolKit.checkNet(mContext)) {
							Intent grally = new Intent(
									Intent.ACTION_PICK,
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(grally, REQUEST_GRALLY);
						}

					break;

				default:
					break;
				}
			}

		});
	}

	private void showPicDialog() {
		if (umPop == null) {
			initPicPopup();
		}
		umPop.Show();
	}
	
	/**
	 * With an SD card the file goes under <external storage>/umcall/um_temp, created by checkDir
	 * when missing; if either directory check fails, tempPictureFile keeps its previous value.
	 * Without a card an internal storage file is used.
	 */
	private void initTempFile(String filename) {
		if (MobileToolKit.isSDCardEnable()) {
			Logger.i("sdcard is ok");
			String pathStr = Environment.getExternalStorageDirectory()
					+ "/umcall";
			File root = new File(pathStr);
			if (MobileToolKit.checkDir(root, true)) {
				String subPathStr = root.getPath() + "/um_temp";
				Logger.i("umcall dir is ok");
				File path = new File(subPathStr);
				if (MobileToolKit.checkDir(path, true)) {
					tempPictureFile = new File(path.getPath() + "/" + filename);
				}
			}
		} else {
			tempPictureFile = FileStoreToolkit.getInnerStoreFile(mContext,filename, "");
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No resultCode check here: the camera branch goes by whether the temp file exists.
		// Message 1 queues initUpload, and this branch also makes the thumbnail and writes the
		// bitmap back to the file.
		if (requestCode == REQUEST_CARMER) {
			if (tempPictureFile.exists()) {
				circleHandler
						.obtainMessage(1, tempPictureFile.getPath())
						.sendToTarget();
				try {
					String fileMd5 = MD5Checksum.getMD5Checksum(tempPictureFile
							.getPath());
					FileUtils.saveUMPicShort(mContext,
							tempPictureFile.getName(), fileMd5, true);
					Bitmap bm = FileUtils.getBitmap("um_temp", fileMd5);
					PictureToolKit.saveBitmap(tempPictureFile, bm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				UIToolKit.showToastShort(mContext, "拍照失败");

		}

		// The gallery path comes from the MediaStore DATA column, or from the URI string when the
		// query returns no cursor. Big pictures decode at inSampleSize 2, i.e. half width and
		// height, a quarter of the pixels. The bitmap is copied into a new temp file, and the
		// upload starts only when the SD card is enabled and reports available blocks.
		if (requestCode == REQUEST_GRALLY && resultCode == RESULT_OK) {

			if (data != null) {
				Uri selectedImage = data.getData();
				Bitmap bm;
				if (selectedImage != null) {
					String picturePath;
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();
						int columnIndex = cursor
								.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
						cursor.close();
					} else {
						Logger.i("--->" + selectedImage.toString());
						picturePath = FileUtils.cutUri(selectedImage
								.toString());
					}
					if (FileUtils.isBigPicture(picturePath)) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						options.inSampleSize = 2;
						options.inDither = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						bm = BitmapFactory.decodeFile(picturePath, options);
					} else
						bm = BitmapFactory.decodeFile(picturePath);
					if (bm != null) {
						initTempFile(StringToolKit.getTempPictureName("pic_"));

						PictureToolKit.saveBitmap(tempPictureFile, bm);

						long freeBlocks = 0;
						if (MobileToolKit.isSDCardEnable()) {
							File path = Environment
									.getExternalStorageDirectory();
							StatFs sf = new StatFs(path.getPath());
							long blockSize = sf.getBlockSize();
							freeBlocks = sf.getAvailableBlocks();
							Logger.v("msgdetail", "-->>blockSize:"
									+ blockSize + " freeBlocks:"
									+ freeBlocks);
						}

						if (freeBlocks > 0) {
							circleHandler.obtainMessage(
									1, tempPictureFile.getPath())
									.sendToTarget();
						} else {
							UIToolKit.showToastShort(mContext,
									"SD卡已无可用空间，不能发送");
						}
					} else {
						UIToolKit.showToastShort(mContext, "没获取到图片");
					}

				} else {
					UIToolKit.showToastShort(mContext, "没获取到图片");
				}
			} else {
				UIToolKit.showToastShort(mContext, "没获取到图片");
			}
		}
		// Missing coordinate extras fall back to fixed values. Message 5 rebuilds the list even
		// when no data came back.
		if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK) {
			if(data!=null){
				String mlatAndmlongti = data.getStringExtra("mlatAndmlongti");
				String locationInfor = data.getStringExtra("locationInfor");
				double myLatitude = data.getDoubleExtra("myLatitude", 36.067082);
				double myLongitude = data.getDoubleExtra("myLongitude", 120.382640);

				sendCircleLocationMsg(mlatAndmlongti,locationInfor,myLatitude,myLongitude);
			}
			circleHandler.obtainMessage(5).sendToTarget();
		}

		if (requestCode == REQUEST_GETFILE && resultCode == RESULT_OK) {

			if (data != null) {
				String filepath = data.getStringExtra("path");
				FileUploadInit(filepath);
			}
		}
		
		// Card picker result, handled regardless of resultCode. A contact id above 0 loads the
		// system contact and takes the picked name. The user's own umid with a verified number
		// sends the stored own card, but only when myName is set. A number with the unverified
		// marker gives a toast.
		if(requestCode == REQUEST_PERSONAL_CARD){
			if(data!=null){
				int contactId=data.getIntExtra("peronalInfor", 0);
				int umid1=data.getIntExtra("umid", 0);
				String number1=data.getStringExtra("number");
				String personName=data.getStringExtra("name");
				if(contactId>0) {
					PersonalInfor personalInfor = SysContactToolkit
							.QueryDataTableInforByContactId(contactId, mContext);
					 
					if(personalInfor!=null && !personalInfor.getName().equals(personName)){
						personalInfor.setName(personName);
					}
					Logger.i("ecirclechat", "...handle send pcard...umid1:"+umid1+" pname:"+personName+" number:"+number1);
					sendPersonalCardAction(personalInfor, umid1);
				}else if(umid1 == DataManager.getInstance().mySelf()
						.UMId() && !number1.contains("待验证")){
					if(myApp.myName.length()>0){
						PersonalInforDB personDB = new PersonalInforDB(mContext);
						personDB.open();
						PersonalInfor personalInfo = personDB.queryAllPersonalInfor("0");
						personDB.close();
						if(personalInfo!=null){
							sendPersonalCardAction(personalInfo, umid1);
						}				
					}else{
						UIToolKit.showToastShort(mContext, "请编辑名片填写姓名");
					}
					
				}else if(number1.contains("待验证")){
					UIToolKit.showToastShort(mContext, "当前手机号未验证,不可发送个人名片");
				}
		}
		}
		// Each chosen staff member is added with the duplicate check, the strip and count are
		// redrawn, and one invite is sent for the whole strip.
		if(requestCode==REQUEST_CALLMEETING_ADDPERSON&&resultCode==RESULT_OK&&data!=null){
			ArrayList<StaffInfoBean> slist = (ArrayList<StaffInfoBean>) data.getSerializableExtra("data");
			Logger.i(classTag,"REQUEST_CALLMEETING_ADDPERSON slist size:"+slist.size());
			for(int i=0;i<slist.size();i++){
				StaffInfoBean staff=slist.get(i);
				addCallperson(staff.getUmid(), staff.getName(), true,null);
			}
			horizonAdapter.setData(horizonPersonList);
			centerLockHorizontalScrollview.setAdapter(context,horizonAdapter);
			callMeetingInfo_left_count.setText(""+horizonPersonList.size());
			InviteRoomPerson();
		}
	}

	/**
	 * Picture upload on a pool thread. The server is serverAddress[serverContactCount % 3], e.g.
	 * count 4 picks index 1, on port 21. A synchronous upload failure marks the file's md5 -1 in
	 * the adapter and redraws.
	 */
	public void upload(final String path) {
		ThreadPool.runMethod(new Runnable() {

			@Override
			public void run() {
				try {
					File tempPic = new File(path);
					if (tempPic != null) {
						String myumid = ""
								+ DataManager.getInstance().mySelf().UMId();
						Logger.d("--取到umid:" + myumid);
						String myPhone = DataManager.getInstance().mySelf()
								.key();
						Logger.d("--取到phone:" + myPhone);
						byte[] passwordArgs = SimpleCrypto.encryptString(myPhone);
						String fileMd5 = MD5Checksum.getMD5Checksum(tempPic.getPath());
						String pwd = SimpleCrypto.toHex(passwordArgs);
						Logger.d("--取到pwd");
						String serverip = myApp.serverAddress[myApp.serverContactCount % 3];
						Logger.d("--取到server");
						TransFile tf = new TransFile(photoUpfileEvent);
						Logger.d("--实例ftp");
						Logger.d("--传输开始");
						try {
							tf.upload(path, myumid, myPhone, serverip, 21);
						} catch (Exception e) {
							if (adapter != null) {
								adapter.upfileOk.put(fileMd5, -1);
								circleHandler.obtainMessage(0).sendToTarget();
							}
							Logger.d("--传输失败");
							e.printStackTrace();
						}
						Logger.d("--传输完成");

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
	}
	/**
	 * Picture upload status lives in the current adapter's maps keyed by md5; all UI work goes
	 * through circleHandler. Success also posts message 3 with the TransFile, which sends the
	 * picture message.
	 */
	TransFile.EventHandler photoUpfileEvent = new TransFile.EventHandler() {
		@Override
		public void onTransData(long transfered, long total, TransFile obj) {
			Logger.i("up onTransData");
			String level = FileUtils.getDecimalForTwo(transfered, total);
			Logger.d("-->" + level + "%");
			if (adapter != null) {
				Logger.d("-->" + level + "%");
				adapter.upfileStatus.put(obj.getFileMD5Checksum(), level);
				circleHandler.obtainMessage(0, 0, 0, level).sendToTarget();
			}

		}

		@Override
		public void onSuccess(TransFile obj) {
			Logger.i("up onSuccess");
			String fileMd5 = obj.getFileMD5Checksum();
			if (adapter != null) {
				adapter.upfileOk.put(fileMd5, 1);
				circleHandler.obtainMessage(0).sendToTarget();
			}
			circleHandler.obtainMessage(3, obj).sendToTarget();
			Logger.O("image onUploadSuccess ");

		}

		@Override
		public void onStart(TransFile obj) {
			Logger.i("up onStart");
			if (adapter != null) {
				// A small non-zero starting value so the row shows progress before the first data
				// callback.
				adapter.upfileStatus.put(obj.getFileMD5Checksum(), "0.01%");
				circleHandler.obtainMessage(0).sendToTarget();
			}
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			Logger.i("up onFailed:" + e.toString());
			e.printStackTrace();
			if (adapter != null) {
				adapter.upfileOk.put(obj.getFileMD5Checksum(), -1);
				circleHandler.obtainMessage(0).sendToTarget();
			}
			circleHandler
					.obtainMessage(2, "图片传输失败")
					.sendToTarget();
		}

		@Override
		public void onAborted(TransFile obj, String errorInfo) {
			Logger.i("up onAborted");
			if (adapter != null) {
				adapter.upfileOk.put(obj.getFileMD5Checksum(), -1);
				circleHandler.obtainMessage(0).sendToTarget();
			}
			circleHandler
					.obtainMessage(2, "图片传输中断")
					.sendToTarget();
		}
	};
	/**
	 * Handed to each new adapter for picture downloads. Success saves a thumbnail named <md5>.jpg
	 * and marks the md5 done; failure and abort only toast and leave the maps unchanged.
	 */
	TransFile.EventHandler photoDownFileEvent = new TransFile.EventHandler() {
		@Override
		public void onTransData(long transfered, long total, TransFile obj) {
			Logger.i("down onTransData");
			if (adapter != null) {
				String level = FileUtils.getDecimalForTwo(transfered, total);
				adapter.downfileStatus.put(obj.getFileMD5Checksum(), level);
				circleHandler.obtainMessage(0).sendToTarget();
			}
		}

		@Override
		public void onSuccess(TransFile obj) {
			Logger.i("down onSuccess");
			if (adapter != null) {
				String fileMd5 = obj.getFileMD5Checksum();
				FileUtils.saveUMPicShort(mContext, fileMd5 + ".jpg", fileMd5, false);
				adapter.downfileOk.put(fileMd5, 1);
				circleHandler.obtainMessage(0).sendToTarget();
			}
		}

		@Override
		public void onStart(TransFile obj) {
			Logger.i("down onStart");
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			Logger.i("down onFailed:" + e.toString());
			e.printStackTrace();
			circleHandler.obtainMessage(2, "图片下载失败").sendToTarget();
		}

		@Override
		public void onAborted(TransFile obj, String errorInfo) {
			Logger.i("down onAborted");
			circleHandler.obtainMessage(2, "图片下载中断").sendToTarget();
		}
	};
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// This handler switches on arg1, not what: arg1 carries the send result from
			// onSendCircleMessageToServer, and -1 is used only by loadMemberList.
			switch (msg.arg1) {
			case 0:
				listRefresh(circleid);
				break;
			case -1:
				bar_right.performClick();
				break;
			case 1:// 消息发送失败
				UIToolKit.showToastShort(CallMeeting.this, "消息发送失败");
				break;
			case 2:
				if(memberList!=null&&memberList.size()>0){
					listRefresh(circleid);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private Handler circleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 0 redraw, 1 start picture preparation, 2 toast obj text, 3 picture
			// uploaded, 4 rebuild and start an upload, 5 rebuild, 6 and 9 recording animation, 7
			// voice uploaded, 8 and 10 re-enable toasts, 11 and 12 hide and show the speak bar, 13
			// volume-key mode, 14 file uploaded.
			switch (msg.what) {
			
			case 0://刷新adapter，界面
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
				
			case 1:// 上传图片
				// Picture preparation touches files and hashes, so it runs on the pool rather than
				// the UI thread.
				ThreadPool.runMethod(initUpload);
				break;
				
			case 4:
				initChatContent(false);
				// arg1 4 marks a file: obj is "path:md5", e.g. "/sdcard/a.doc:abc" splits into
				// path and md5 for file_upload; any other arg1 treats obj as a picture path.
				if (msg.arg1 == 4) {
					String[] fileArr = msg.obj.toString().split(":");
					file_upload(fileArr[0], fileArr[1]);
				} else {
					upload(msg.obj.toString());
				}

				break;
				
			case 5:
				initChatContent(false);
				break;
				
			// The picture message carries the md5 as content and the picture extras with the md5
			// appended, sent as type 2.
			case 3:
				try {
					Logger.O("handle 3 onUploadImageSuccess ");
					TransFile tf = (TransFile) msg.obj;
					String sfileMd5 = tf.getFileMD5Checksum();
					String path = tf.getFilePath();
					ArrayList<String> extras = FileUtils.getExtra(path);
					if (extras != null)
						extras.add(sfileMd5);
					sendCircleMsg(sfileMd5,2,extras);
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2: {
				String tips = msg.obj.toString();
				UIToolKit.showToastShort(mContext, tips);
				break;
			}

			// The frame index runs 0,1,2,3,4 and back to 0, one step every 200 ms;
			// beginVoiceMsgAnim only changes the image for 0 to 3, so frame 4 keeps the previous
			// image.
			case 6:
				if (pop_recordstateTag < 4)
					pop_recordstateTag++;
				else
					pop_recordstateTag = 0;
				beginVoiceMsgAnim(pop_recordstateTag);
				break;
				
				
			// The voice message adds the duration in whole seconds (set in voicestop) and the md5
			// to the file extras, sent as type 1 with the md5 as content.
			case 7:
				try {
					TransFile transfile = (TransFile) msg.obj;
					Logger.O("case 7 transfile.getFilePath():"+transfile.getFilePath());
					ArrayList<String> extras = FileUtils.getFileExtra(transfile.getFilePath());
					if (extras != null) {
						extras.add(String.valueOf(voice_during));
						extras.add(transfile.getFileMD5Checksum());
					}
					sendCircleMsg(transfile.getFileMD5Checksum(),1,extras);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.O("语音上传成功============>>>>>>>>>>>>>>>>>>>>");
				break;
			// Sent 3 seconds after the not-activated toast, so that toast can appear again;
			// message 10 does the same for the no-network toast.
			case 8:
				isSdCardDisabledOrNoActivateToastShow=false;
				break;
				
			// Posted once recording has started; the tip depends on the trigger: slide up to
			// cancel for the button, release to send for the volume key.
			case 9:
				if(!volumn_up_pressed){
					pop_tv_record_tip.setText("手指上滑,取消发送");
				}else{
					pop_tv_record_tip.setText("松开手指,发送语音");
				}
				
				beginVoiceMsgAnim(0);
				break;
				
			case 10:
				isNetNotConnectToastShow=false;
				break;
			// Hide and show for the speak bar; showSpeakLineLayout sends 12 at once and 11 after a
			// delay.
			case 11:
				speakLineLayout.setVisibility(View.GONE);
				break;
			case 12:
				speakLineLayout.setVisibility(View.VISIBLE);
				break;
			// Arrives only if volume-up stays down for one second, because onKeyUp removes it
			// otherwise.
			case 13:
				volumeAddMode=1;
				break;
			// A finished file upload is turned into a type 3 message with the md5 as content.
			case 14: {
				TransFile filetf = (TransFile) msg.obj;
				String sfileMd5 = filetf.getFileMD5Checksum();
				// The extras are read from the path of the uploaded file itself.
				ArrayList<String> extras5 = FileUtils.getFileExtra(filetf.getFilePath());
				Logger.i("ecirclechat", "sfileMd5:" + sfileMd5 + " file_path:"+filetf.getFilePath());
				if (extras5 != null)
					extras5.add(sfileMd5);
				sendCircleMsg(sfileMd5, 3, extras5);
				
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Sleeps briefly on a pool thread, then asks mHandler (arg1 -1) to click the right title
	 * button; exceptions are ignored.
	 */
	private Runnable loadMemberList = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(10);
				Message expandList = mHandler.obtainMessage();
				expandList.arg1 = -1;
				expandList.sendToTarget();
			} catch (Exception e) {

			}
		}
	};
	/**
	 * Runs on the pool: hashes the temp picture, writes its thumbnail, flattens its extras, stores
	 * a type 2 row, then posts message 4 with the path. That message rebuilds the list and calls
	 * upload, whose success leads to message 3 and the actual send.
	 */
	Runnable initUpload = new Runnable() {
		@Override
		public void run() {
			try {
				Logger.i("--initUpload");

				
				String fileMd5 = MD5Checksum.getMD5Checksum(tempPictureFile
						.getPath());
				
				Logger.i("--取到MD5:" + fileMd5);
				Logger.i("--生成缩略图");
				FileUtils.saveUMPicShort(mContext,
						tempPictureFile.getName(), fileMd5, true);

				ArrayList<String> extras = FileUtils.getExtra(tempPictureFile
						.getPath());
				String extraString="";
				if (extras != null)
					extraString=FileUtils.expandExtra(extras);

				Logger.d("--插入数据库");
				String number = DataManager.getInstance().mySelf().key();
				contentDao.insertData_File(System.currentTimeMillis(), fileMd5, number, umid, myApp.myName, circleid, myApp.packid, 2, 1, 0, extraString, tempPictureFile.getPath() ,"","");
				circleHandler.obtainMessage(4, tempPictureFile.getPath())
						.sendToTarget();
				Logger.d("--刷新界面");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * One listener for all clickable title, input and bottom-bar views, branching on view id.
	 */
	class MyViewOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View mView) {
			int id = mView.getId();
			if (id == R.id.big_title) {
				if (circleid > 0) {
					Intent next = new Intent(mContext, Circle_Board_New.class);
					CircleDB circledb = new CircleDB(mContext);
					circledb.open();
					CircleBean cb = circledb.queryOneCircleByCircleId(circleid);
					circledb.close();
					if (cb != null) {
						next.putExtra("circleBean", cb);
						startActivity(next);
					} else {
						UIToolKit.showToastShort(mContext, "数据为空");
					}
				}
			} else if (id == R.id.message_face) {
				// More button: with the grid hidden, or showing expressions, it hides the meeting
				// panel and shows the menu. With the menu already shown it hides the grid and,
				// while the meeting runs, brings the meeting panel back.
				if (menuGridView.getVisibility() == View.GONE) {
					try {
						hideCallMeeting();
					} catch (Exception e) {
						e.printStackTrace();
					}
					showGridView(MENU_GRIDVIEW);
					hideKeyboard();
					button_more.setImageResource(R.drawable.callmeeting_expand);

				} else {
					if (isShowFaceExpression) {// 是显示表情的
						try {
							hideCallMeeting();
						} catch (Exception e) {
							e.printStackTrace();
						}
						showGridView(MENU_GRIDVIEW);
						button_more.setImageResource(R.drawable.callmeeting_expand);
						hideKeyboard();
					} else {
						hideGridView();
						Logger.i(classTag,"app.isCallMeetingRun:"+app.isCallMeetingRun);
						if(app.isCallMeetingRun){
							try {
								showCallMeetingLinelayout();
							} catch (Exception e) {
								e.printStackTrace();
							}
							button_more.setImageResource(R.drawable.callmeeting_meeting_menu_looper);
						}
					}
				}
			} else if (id == R.id.titlebar_left_button) {
				hideKeyboard();
				// Closes through the static pointer, which onResume sets to this instance.
				chatAct.finish();

			} else if (id == R.id.titlebar_right_button) {

				if (mode) {
					Intent mList = new Intent(mContext, Circle_Member_List.class);
					mList.putExtra("circleid", circleid);
					mList.putExtra("circlename", circleName);
					mList.putExtra("circletype", circletype);
					mList.putExtra("circleversion", version);
					mList.putExtra("usertype", usertype);
					mList.putExtra("type", false);
					startActivity(mList);
				} else {
						if (circleid > 0) {
							Intent next = new Intent(mContext,
									Circle_Board_New.class);
							circleDB.open();
							CircleBean cb = circleDB
									.queryOneCircleByCircleId(circleid);
							circleDB.close();
							if (cb != null) {
								next.putExtra("circleBean", cb);
								next.putExtra("mode", false);
								startActivity(next);
							} else {
								UIToolKit.showToastShort(mContext, "数据为空");
							}
						}
					}

			} else if (id == R.id.circle_chat_send) {

				// Connection state must be 2, otherwise nothing is sent.
				String content = messageText.getText().toString();

				if (myApp.connNotificationState != 2) {
					myApp.showNoConnectToast(CallMeeting.this);
				} else {

					// Status 1 means either text is ready or the voice input is showing. If the
					// text area is hidden, the button returns to text mode; otherwise non-empty
					// text is sent in 900-character pieces and the field is cleared.
					if (send_button_status == 1) {
						if(circle_meeting_content.getVisibility() ==View.GONE){
							send_button_status = 0;
							setSendButtonAction();
							circle_meeting_content.setVisibility(View.VISIBLE);
							button_press_to_speak.setVisibility(View.GONE);
							button_send.setBackgroundResource(R.drawable.callmeeting_switch2voice);
							messageText.requestFocus();
						}else{
							if (content.length() == 0) {// 不允许发送空消息
								UIToolKit.showToastShort(CallMeeting.this,getString(R.string.message_is_empty_prompt));
							} else {

								multiSendCircleMsg(content);
								initChatContent(false);
								messageText.setText("");
								send_button_status = 0;
								setSendButtonAction();
								button_send.setBackgroundResource(R.drawable.callmeeting_switch2voice);
							}
						}
					} else {
						// Status 0 switches to voice mode: the text area is hidden, the
						// press-to-speak button shown and focused, and the status set to 1 so the
						// next press returns to text.
						send_button_status = 1;
						setSendButtonAction();
						button_send.setBackgroundResource(R.drawable.callmeeting_switch2key);
						circle_meeting_content.setVisibility(View.GONE);
						button_press_to_speak.setVisibility(View.VISIBLE);
						button_press_to_speak.requestFocus();
						hideKeyboard();

					}

				}
				
			} else if (id == R.id.faceButton) {// 表情按钮
				// A second press while expressions show (tag 1) goes back to the panel at history
				// index 1, e.g. history [1, 0, ...] reopens the meeting panel; with only one entry
				// nothing opens.
				if (bottomViewShowTag!=1) {
					showGridView(EXPRESSION_GRIDVIEW);
	
					button_showFace.setImageResource(R.drawable.callmeeting_expression_normal);
					hideKeyboard();
				}else{
					button_showFace.setImageResource(R.drawable.callmeeting_expression);
					if(bottomViewShowTagArr.size()>1){
						hideKeyboard();
						showBotomViewByTag(bottomViewShowTagArr.get(1));
					}
				}

			} else if (id == R.id.message_text) {//编辑框被点击
				// Tapping the input brings up the keyboard and hides the grid and the meeting
				// panel.
				showKeyboard();
				hideGridView();
				try {
					hideCallMeeting();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * The stored type 5 row uses the address as content and the combined coordinate string as
	 * remark; the message carries latitude and longitude as two string extras.
	 */
	private void sendCircleLocationMsg(String mlatAndmlongti,String addressinfor,double latitude,double longtitude){
		ArrayList<String> extras = new ArrayList<String>();
		extras.add(String.valueOf(latitude));
		extras.add(String.valueOf(longtitude));

		String number = DataManager.getInstance().mySelf().key();
		int umid=DataManager.getInstance().mySelf().UMId();
		String name=myApp.myName;
		
		contentDao.insertData_File(System.currentTimeMillis(), addressinfor, number, umid, name, circleid, myApp.packid, 5, 1, 0, mlatAndmlongti, "", "", "");
		sendCircleMsg(addressinfor,5,extras);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through onBackPressed and then also reaches the default handling at the end.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			// While LXMultiCard is open, the volume key is handled here only when its panel index
			// is 2; otherwise default handling applies.
			if (LXMultiCard.act != null) {
				int index = LXMultiCard.act.panel.getCurrentIndex();
				if (index != 2) {
					return super.onKeyDown(keyCode, event);
				}
			}
			// Not connected: the toast shows at most once per 3 seconds (message 10 clears the
			// flag), and the key is reported as not handled.
			if (myApp.connNotificationState != 2){
				if(!isNetNotConnectToastShow){
					UIToolKit.showToastShort(mContext,getString(R.string.no_net_contect));
					circleHandler.sendEmptyMessageDelayed(10, 3000);
				}
				isNetNotConnectToastShow=true;
				return false;
			}
			if(!myApp.isActivated){
				if(!isSdCardDisabledOrNoActivateToastShow){
					UIToolKit.showToastShort(mContext, "当前号码未验证，不能进行此项操作");
					circleHandler.sendEmptyMessageDelayed(8, 3000);
				}
				isSdCardDisabledOrNoActivateToastShow=true;
				return false;
			}
			// On first key-down, message 13 is scheduled for one second later; on each repeat
			// after it arrives, recording starts and the mode resets. Returning true consumes the
			// key, so the system volume does not change while it is held.
			if (!isbutton_voice_message_pressed) {
				if(!volumn_up_pressed){
					circleHandler.sendEmptyMessageDelayed(13, 1000);
					volumn_up_pressed=true;
				}
				volumeVoiceMesageModeCount++;
				if(volumeAddMode==1){
					voicePressed(false);
					volumeAddMode=0;
				}
				
				return true;
			}
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
			// Volume-down is always taken here: it lowers the music stream and shows the volume
			// UI.
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {  
         if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP){  
        	 // Dropping the pending message 13 means a press shorter than one second never
        	 // switches to recording.
        	 circleHandler.removeMessages(13);
             if(volumn_up_pressed&&(!isbutton_voice_message_pressed)){
            	 volumn_up_pressed=false;
            	 // If the key started a recording, release sends or cancels it; otherwise the
            	 // raise that key-down suppressed is applied by hand to the music stream.
            	 if(isbeginrecord){
            		 voicestop(false);
            	 }else{//音量上键单独使用，不用于切换语音输入模式，保持音量上键的默认使用
            		 AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            		 audioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					 volumeAddMode=0;
            		 volumeVoiceMesageModeCount=0;
	            	 return super.onKeyDown(keyCode, event);
            	 }
             }
             volumeAddMode=0;
             volumeVoiceMesageModeCount=0;
          return true;  
        }  else{
           return super.onKeyDown(keyCode, event); 
        }
    } 
	
	/**
	 * Ends a recording from the button (true) or the volume key (false). Duration is whole
	 * seconds, e.g. 800 ms gives 0 and is rejected, 1500 ms gives 1. A kept clip is hashed, stored
	 * as a type 1 row with remark "path:time:seconds:md5", and uploaded.
	 */
	void voicestop(boolean isButtonpressed) {
		try {
			Logger.i("语音对讲", "松开了");
			dismissPopWindow();
			if(isButtonpressed){
				button_press_to_speak.setText("按住对讲");
				isbutton_voice_message_pressed = false;
			}
			
			RecordToFile.getInstance().StopRecordToFile();
			if (!iscancelRecord) {
				int during = (int) ((System.currentTimeMillis() - voicebegintime) / 1000);
				Logger.O("during:" + during);
				if (during < 1) {
					UIToolKit.showToastShort(mContext, "按住时间太短,请重试");
					isbeginrecord = false;
					return;
				}
				
				String fileMd5 = MD5Checksum.getMD5Checksum(voiceFilePath);
				String number = DataManager.getInstance().mySelf().key();
				voice_during = during;
				String extraString = voiceFilePath + ":" + voicecurrenttime
						+ ":" + String.valueOf(during)+":"+fileMd5;
				contentDao.insertData_File(System.currentTimeMillis(), fileMd5, number, umid, myApp.myName, circleid, myApp.packid, 1, 1, 0, extraString, voiceFilePath, "", "");
				isbeginrecord = false;
				initChatContent(false);
				VoiceMessage_upload(voiceFilePath,fileMd5);
			} else {
				// After a cancel, isbeginrecord is reset only for the button path.
				iscancelRecord = false;
				if(isButtonpressed) isbeginrecord = false;
			}
		} catch (Exception e) {
			isbeginrecord = false;
			e.printStackTrace();
		}
	}
	/**
	 * Users with umid 0 cannot record. isbeginrecord blocks a second start while a recording runs.
	 * The file name is the start date and time with '-' and ':' removed, placed under voice/, and
	 * recording starts on the pool after any playback stops.
	 */
	private void voicePressed(boolean isButtonPressed) {
        if(umid==0){
			UIToolKit.showToastShort(mContext, "非UM用户不能发送语音");
		}else{
			try {
				if (!isbeginrecord) {
					Logger.i("语音对讲", "按住了");
					isbeginrecord = true;
					if(isButtonPressed){
						isbutton_voice_message_pressed = true;
						button_press_to_speak.setText("松开结束");
					}
					
					setpopwindow(R.layout.popupcontent);
					showPopWindow(button_press_to_speak);
					SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
					voicebegintime = System.currentTimeMillis();
					voicecurrenttime = sdf0.format(new Date(voicebegintime))
							.replace("-", "");
					voicecurrenttime += sdf1.format(new Date(voicebegintime))
							.replace(":", "");
					voiceFilePath = FileUtils.getDownFilePath("voice/"
							+ voicecurrenttime);
					Logger.O(">>>>>>>>>>voiceFilePath:" + voiceFilePath);
	
					ThreadPool.runMethod(new Runnable() {
						@Override
						public void run() {
							try {
								if(  RecordToFile.getInstance().isRunning())
									RecordToFile.getInstance().StopPlay();
								RecordToFile.getInstance().StartRecordToFile(voiceFilePath);
								circleHandler.sendEmptyMessage(9);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
	
					});
	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/********************* 语音发送 添加动画（小麦风） ***********************/

	private PopupWindow popupWindow;
	private TextView pop_tv_recordstate;
	private TextView pop_tv_record_tip;
	private int pop_recordstateTag;

	/**
	 * While a meeting runs, on a missing connection, or with an unverified number, the touch only
	 * produces a toast. Otherwise down starts recording, up stops it when the button started it,
	 * and a move above -60 (getY is relative to the button's top) marks the clip cancelled.
	 * Returning false leaves normal button handling in place.
	 */
	View.OnTouchListener leaving_voice_message_ontouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (app.isCallMeetingRun) {
				UIToolKit.showToastShort(mContext, "语音会议正在进行中，不能进行此项操作");
			} else if (myApp.connNotificationState != 2) {
				if (!isNetNotConnectToastShow) {
					UIToolKit.showToastShort(mContext, getString(R.string.no_net_contect));
					circleHandler.sendEmptyMessageDelayed(10, 3000);
				}
				isNetNotConnectToastShow = true;
			} else if (!myApp.isActivated) {
				if (!isSdCardDisabledOrNoActivateToastShow) {
					UIToolKit.showToastShort(mContext, "当前号码未验证，不能进行此项操作");
					circleHandler.sendEmptyMessageDelayed(8, 3000);
				}
				isSdCardDisabledOrNoActivateToastShow = true;
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					voicePressed(true);
				}
				if (event.getAction() == MotionEvent.ACTION_UP && isbutton_voice_message_pressed
						&& !volumn_up_pressed) {
					voicestop(true);
				}
				// 手指上滑超过按钮，取消发送
				if (event.getAction() == MotionEvent.ACTION_MOVE && event.getY(0) < -60 && !volumn_up_pressed) {
					iscancelRecord = true;
					pop_tv_record_tip.setBackgroundResource(R.drawable.bg_popupwindow_cancelsend);
					pop_tv_record_tip.setText("松开手指,取消发送");
				}
			}
			return false;
		}
	};

	/**
	 * Builds a new popup for each recording and keeps its state and tip views for the animation
	 * and tip updates.
	 */
	void setpopwindow(int resid) {

		popupWindow = new PopupWindow(mContext);
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View member = inflater.inflate(R.layout.popupcontent, null);
		pop_tv_recordstate = (TextView) member.findViewById(R.id.tv_recordstate);
		pop_tv_record_tip = (TextView) member.findViewById(R.id.recordtext);
		Logger.O("view:"+member);
		popupWindow.setContentView(member);
		 
	}
	
	/**
	 * Each call schedules message 6 after 200 ms, which advances the frame and calls back here;
	 * the loop ends once the popup is no longer showing.
	 */
	void beginVoiceMsgAnim(int showtag) {
		if (popupWindow != null && popupWindow.isShowing()) {
			switch (showtag) {
			case 0:
				pop_tv_recordstate.setBackgroundResource(R.drawable.leaving_voice_msg1);
				break;
			case 1:
				pop_tv_recordstate.setBackgroundResource(R.drawable.leaving_voice_msg2);
				break;
			case 2:
				pop_tv_recordstate.setBackgroundResource(R.drawable.leaving_voice_msg3);
				break;
			case 3:
				pop_tv_recordstate.setBackgroundResource(R.drawable.leaving_voice_msg4);
				break;
			}
			circleHandler.sendEmptyMessageDelayed(6, 200);
		}
	}
	
	void dismissPopWindow() {
		if (popupWindow != null){
				popupWindow.dismiss();
		}
		// Resets the frame so the next recording starts from the first image.
		pop_recordstateTag = 0;
	}

	private String voiceFilePath;
	private long voicebegintime = 0;
	private String voicecurrenttime="";
	private boolean iscancelRecord;
	private boolean isbeginrecord;
	public int voice_during = 0;

	/**
	 * Voice upload on the pool, using the same server choice and port as upload. Status goes to
	 * MyApp-level maps; a synchronous failure marks the md5 -1, removes it from upfileSet and
	 * toasts.
	 */
	public void VoiceMessage_upload(final String filepath,final String fileMd5) {
		file_path=filepath;
		ThreadPool.runMethod(new Runnable() {

			@Override
			public void run() {
				try {
					String myumid = ""
							+ DataManager.getInstance().mySelf().UMId();
					Logger.d("--取到umid:" + myumid+" path:"+filepath);
					String myPhone = DataManager.getInstance().mySelf()
							.key();
					Logger.d("--取到phone:" + myPhone);
					String serverip = myApp.serverAddress[myApp.serverContactCount % 3];
					Logger.d("--取到server");
					TransFile tf = new TransFile(voice_upfileEvent);
					Logger.d("--实例ftp");
					Logger.d("--传输开始");
					try {
						tf.upload(filepath, myumid, myPhone, serverip, 21);
					} catch (Exception e) {
						MyApp.myApp.upfileOk.put(fileMd5, -1);
						MyApp.myApp.upfileSet.remove(fileMd5);
						Message msg = circleHandler.obtainMessage();
						msg.what = 0;
						msg.sendToTarget();
						circleHandler.obtainMessage(2,"语音上传出错").sendToTarget();
						Logger.d("Exception--传输失败");
						e.printStackTrace();
					}
					Logger.d("--传输完成");

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
	}
	
	/**
	 * The popup is 200 px square, or 30 + width/3 on screens narrower than 480 (width 360 gives
	 * 150). The x offset centres it: with width 360, button x 20 and size 150 it is -20 + 180 - 75
	 * = 85. The y offset is 50 unless button y minus 50 exceeds height/2 + size/2; with height
	 * 800, size 200 and button y 700 it becomes 700 - 500 = 200.
	 */
	void showPopWindow(View parent) {
        int[] position = new int[2];
        button_press_to_speak.getLocationOnScreen(position);
        int windowheight=getWindow().getWindowManager().getDefaultDisplay().getHeight();
        int windowwidth=getWindow().getWindowManager().getDefaultDisplay().getWidth();
        
        Logger.O("windowheight:"+windowheight+"postion:"+position[0]+" pos:"+position[1]);
        int popwidth=200;
        if(windowwidth>0&&windowwidth<480){
			popwidth=30+windowwidth/3;
		}
        popupWindow.setHeight(popwidth);
        popupWindow.setWidth(popwidth);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(0);
        int mywidth=(-position[0] + (windowwidth/2 -  popwidth/2 ));
        int myheight=50;
        if((position[1] - 50) > (windowheight/2 + popwidth/2))
        {
            myheight=position[1] - (windowheight/2 + popwidth/2);
        }
        popupWindow.showAsDropDown(parent, mywidth, myheight);
    }

	/******************** 语音上传 ********************/
	TransFile.EventHandler voice_upfileEvent = new TransFile.EventHandler() {
		@Override
		public void onStart(TransFile obj) {
			MyApp.myApp.upfileStatus.put(obj.getFileMD5Checksum(), "1%");
			circleHandler.obtainMessage(0).sendToTarget();
			Logger.O("================语音上传开始");
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			Logger.i("voice_upfileEvent:" + e.toString());
			MyApp.myApp.upfileOk.put(obj.getFileMD5Checksum(), -1);
			MyApp.myApp.upfileSet.remove(obj.getFileMD5Checksum());
			circleHandler.obtainMessage(0).sendToTarget();
			circleHandler.obtainMessage(2,"语音上传失败").sendToTarget();
			Logger.O("================语音上传失败");
		}

		@Override
		public void onAborted(TransFile obj, String errorInfo) {
			MyApp.myApp.upfileOk.put(obj.getFileMD5Checksum(), -1);
			MyApp.myApp.upfileSet.remove(obj.getFileMD5Checksum());
			circleHandler.obtainMessage(0).sendToTarget();
			Logger.O("================语音上传中断");
		}

		@Override
		public void onSuccess(TransFile obj) {
			MyApp.myApp.upfileOk.put(obj.getFileMD5Checksum(), 1);
			MyApp.myApp.upfileSet.remove(obj.getFileMD5Checksum());
			circleHandler.obtainMessage(0).sendToTarget();
			Message msg = circleHandler.obtainMessage();
			msg.what = 7;
			msg.arg1 = 0;
			msg.obj = obj;
			msg.sendToTarget();

		}

		@Override
		public void onTransData(long transfered, long total, TransFile obj) {
			String level = FileUtils.getXYPercent(transfered, total);
			
			Logger.w("-->"+level+"% hd isnull"+(circleHandler==null)+" adapter isnull:"+(adapter==null));
			
			MyApp.myApp.upfileStatus.put(obj.getFileMD5Checksum(), level);
			circleHandler.obtainMessage(0).sendToTarget();
		}

	};
	
	/**
	 * Same shape as VoiceMessage_upload but reports to file_upfileEvent, whose success sends the
	 * file message.
	 */
	public void file_upload(final String filepath,final String fileMd5) {
		file_path=filepath;
		ThreadPool.runMethod(new Runnable() {

			@Override
			public void run() {
				try {
					String myumid = ""
							+ DataManager.getInstance().mySelf().UMId();
					Logger.d("--取到umid:" + myumid+" path:"+filepath);
					String myPhone = DataManager.getInstance().mySelf()
							.key();
					Logger.d("--取到phone:" + myPhone);
					String serverip = myApp.serverAddress[myApp.serverContactCount % 3];
					Logger.d("--取到server");
					TransFile tf = new TransFile(file_upfileEvent);
					Logger.d("--实例ftp");
					Logger.d("--传输开始");
					try {
						tf.upload(filepath, myumid, myPhone, serverip, 21);
					} catch (Exception e) {
						MyApp.myApp.upfileOk.put(fileMd5, -1);
						MyApp.myApp.upfileSet.remove(fileMd5);
						Message msg = circleHandler.obtainMessage();
						msg.what = 0;
						msg.sendToTarget();
						circleHandler.obtainMessage(2,"文件上传出错").sendToTarget();
						Logger.d("Exception--传输失败");
						e.printStackTrace();
					}
					Logger.d("--传输完成");

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
	}

	/******************** 文件发送 ********************/
	private void FileUploadInit(String filepath) {
		Logger.i("ecirclechat", "FileUploadInit>>>>>>>>>>>>filepath:"+filepath);
		File tempPic = new File(filepath);
		if (tempPic != null) {
			String name = app.myName;
			String number = DataManager.getInstance().mySelf().key();
			String fileMd5;
			try {
				fileMd5 = MD5Checksum.getMD5Checksum(tempPic.getPath());
				Logger.d("--取到MD5:" + fileMd5);
				// upfileSet is keyed by md5, so the same file cannot be sent twice at once; the
				// entry is removed on upload success, failure, abort or a synchronous exception.
				if(MyApp.myApp.upfileSet.contains(fileMd5)){
					UIToolKit.showToastShort(mContext, "此文件正在发送中,不能重复发送");
				}else{
					MyApp.myApp.upfileSet.add(fileMd5);
					ArrayList<String> extras = FileUtils.getFileExtra(tempPic.getPath());
					String extraString="";
					String localpath = "";
					// The local path is stored only when extras could be read, so a file row
					// without extras has no local path for the tap-to-open handler.
					if (extras != null) {
						extraString = FileUtils.expandExtra(extras);
						localpath = tempPic.getAbsolutePath();
					}
					Logger.d("--插入数据库");
					
					contentDao.insertData_File(System.currentTimeMillis(), fileMd5, number, umid, name, circleid, app.packid, 3, 1, 0, extraString, localpath ,"","");
					

					// Packed as "path:md5" and sent as message 4 with arg1 4; circleHandler splits
					// it on ':' and starts file_upload.
					String objstr = filepath + ":" + fileMd5;
					Message msg = circleHandler.obtainMessage();
					msg.what = 4;
					msg.arg1 = 4;
					msg.obj = objstr;
					msg.sendToTarget();
					
					
					Logger.d("--刷新界面");
					
					
				}
			} catch (Exception e) {
				Logger.e("FileUploadInit 出错");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Passed to each adapter for file downloads; progress and results go to MyApp-level maps, and
	 * every change redraws.
	 */
	public TransFile.EventHandler file_downFileEvent = new TransFile.EventHandler() {
		@Override
		public void onStart(TransFile obj) {
			MyApp.myApp.downfileStatus.put(obj.getFileMD5Checksum(), "1");
			circleHandler.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			Logger.i("callmeeting file_downFileEvent:" + e.toString());
			e.printStackTrace();
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), -1);
			circleHandler.obtainMessage(0).sendToTarget();
			circleHandler.obtainMessage(2,"文件下载失败").sendToTarget();
		}

		@Override
		public void onAborted(TransFile obj, String errorInfo) {
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), -1);
			circleHandler.obtainMessage(0).sendToTarget();
			circleHandler.obtainMessage(2,"文件下载中断").sendToTarget();
		}

		@Override
		public void onSuccess(TransFile obj) {
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), 1);
			circleHandler.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onTransData(long transfered, long total, TransFile obj) {
			String level = FileUtils.getXYPercent(transfered, total);
			Logger.w("-->down " + level + "%");
			MyApp.myApp.downfileStatus.put(obj.getFileMD5Checksum(), level);
			circleHandler.obtainMessage(0).sendToTarget();
		}
	};
	
	/**
	 * File upload status in MyApp maps; success posts message 14 with the TransFile to send the
	 * file message, then a success toast.
	 */
	TransFile.EventHandler file_upfileEvent = new TransFile.EventHandler() {
		@Override
		public void onStart(TransFile obj) {
			MyApp.myApp.upfileStatus.put(obj.getFileMD5Checksum(), "1%");
			circleHandler.obtainMessage(0).sendToTarget();
			Logger.v("================文件上传开始");
			
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			Logger.i("callmeeting file_upfileEvent:" + e.toString());
			e.printStackTrace();
			MyApp.myApp.upfileOk.put(obj.getFileMD5Checksum(), -1);
			MyApp.myApp.upfileSet.remove(obj.getFileMD5Checksum());
			circleHandler.obtainMessage(0).sendToTarget();
			circleHandler.obtainMessage(2,"文件上传失败").sendToTarget();
			Logger.O("================文件上传失败");
		}

		@Override
		public void onAborted(TransFile obj, String errorInfo) {
			MyApp.myApp.upfileOk.put(obj.getFileMD5Checksum(), -1);
			MyApp.myApp.upfileSet.remove(obj.getFileMD5Checksum());
			circleHandler.obtainMessage(0).sendToTarget();
			circleHandler.obtainMessage(2,"文件上传中断").sendToTarget();
			Logger.O("================文件上传中断");
		}

		@Override
		public void onSuccess(TransFile obj) {
			MyApp.myApp.upfileOk.put(obj.getFileMD5Checksum(), 1);
			MyApp.myApp.upfileSet.remove(obj.getFileMD5Checksum());
			circleHandler.obtainMessage(0).sendToTarget();
			Logger.i("ecirclechat","onSuccess obj null"+(obj==null));
			if (obj != null) {
				Message msg = circleHandler.obtainMessage();
				msg.what = 14;
				msg.obj = obj;
				Logger.i("ecirclechat","onSuccess obj filemd5"+obj.getFileMD5Checksum()+" path:"+obj.getFilePath());
				msg.sendToTarget();
				
			}
			circleHandler.obtainMessage(2,"文件上传成功").sendToTarget();

		}

		@Override
		public void onTransData(long transfered, long total, TransFile obj) {
			String level = FileUtils.getXYPercent(transfered, total);
			
			Logger.w("-->"+level+"% hd isnull"+(circleHandler==null)+" adapter isnull:"+(adapter==null));
			
			MyApp.myApp.upfileStatus.put(obj.getFileMD5Checksum(), level);
			circleHandler.obtainMessage(0).sendToTarget();
		}
	};
	
	public TextView tv_innerSpeak,tv_outSpeak;

	public LinearLayout speakSetLineLayout;

	public LinearLayout playSetLineLayout;
	
	
	
	/**
	 * 0 for voice send, 1 for text send or voice mode showing, as set by the text watcher and the
	 * send button.
	 */
	private int send_button_status=0;//0表示语音发送，1表示文本发送
	private RelativeLayout circle_meeting_content;
	public LinearLayout callmeeting_run_tips_LineLayout;
	private ImageButton callmeeting_addperson;
	private boolean isfirstload;
	private boolean isNetNotConnectToastShow;
	private boolean isSdCardDisabledOrNoActivateToastShow;
	private ClipboardManager clipboard;
	
	/*****************************会议界面**************************/
	private TextView callspeakstausTV;
	/**
	 * Set when the user has asked to speak; showCallMeetingLinelayout restarts audio capture for
	 * the waveform only while it is true.
	 */
	boolean isneedshowWaveformView;
	private TextView callMeetingInfo_left_count,callMeetingInfo_right_time;
	CenterLockHorizontalScrollview centerLockHorizontalScrollview;
	/**
	 * Holds CallMeetingPersonBean entries (the code casts every element), with the own user placed
	 * first by addCallperson.
	 */
	List<Object> horizonPersonList=new ArrayList<Object>();
	CustomListAdapter horizonAdapter=new CustomListAdapter(context, horizonPersonList);
	private TextView callmeetingmain_stop;
	private WaveformView waveformView;
	int roomid;
	boolean isCallMeetingAdmin;
	
	/**
	 * Needs app.company. With no meeting running, members of the first enterprise circle for the
	 * current org are added without a duplicate check; with one running, the list saved by onPause
	 * is taken from callMeetingUtil instead.
	 */
	private void initHorizonPersonList(){
		Logger.i(classTag, "initHorizonPersonList>>>>>>>>>>>app.isCallMeetingRun:"+app.isCallMeetingRun);
		if(app.company!=null){
			if(!app.isCallMeetingRun){
			List<CircleBean> circleList=circleDB.queryAllEnterpriseCircleData(getCurOrgid_Base());
			CircleBean cb=null;
			if(circleList!=null&&circleList.size()>0){
				cb=circleList.get(0);
				Logger.i(classTag, "circleList.size():"+circleList.size()+" id:"+cb.getCircleid()+" ");
			}
			if(cb!=null){
				circleMemberDB.open();
				List<Object> cmList=circleMemberDB.queryMemberByCircleID(cb.getCircleid()+"");
				circleMemberDB.close();
				for(int i=0;i<cmList.size();i++){
					Logger.i(classTag, "cmList.size():"+cmList.size());
					CircleMember cm=(CircleMember) cmList.get(i);
					addCallperson(cm.getUserumid(), cm.getName(), false,null);
				}
			}
			}else{
				horizonPersonList=app.callMeetingUtil.getHorizonPersonList();
			}
		}
		
	}
	
	
	/**
	 * Clears the button text whenever the status is non-zero; status 0 leaves it unchanged.
	 */
	private void setSendButtonAction(){
		if(send_button_status!=0){
			button_send.setText("");
		}
	}
	
	/**
	 * Wires the meeting controls. Tapping the waveform stops speaking: capture stops, the apply
	 * button returns and a stop request is sent. Tapping apply marks the user speaking, restarts
	 * the count, sends a speak request and starts the waveform. The stop button asks for
	 * confirmation first.
	 */
	private void setApplySpeakingAction(){
		callmeeting_run_tips_LineLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bottomViewShowTag=0;
				showBotomViewByTag(bottomViewShowTag);
			}
		});
		
		waveformView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//停止录音
				if(mRecordingThread!=null){
					mRecordingThread.stopRunning();
				}
				mRecordingThread = null;
				try {
					initOscillosscope(false);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				applyspeakingTextView.setVisibility(View.VISIBLE);
				callspeakstausTV.setText("等待中...");
				
				showCallmeetingContentTips("正在请求语音终止...");
				app.callMeetingUtil.setCallMeetingSpeaking(false);
				try {
					app.callmeeting.audio.stopCallmeetingApply(roomid,app.callMeetingMsgId++);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		callmeetingmain_stop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStopCallMeetingDialog();
			}
		});
		
		applyspeakingTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				app.callMeetingUtil.setCallMeetingSpeaking(true);
				// beginCount also restarts the heartbeat, so each speak request restarts both.
				beginCount();
				showCallmeetingContentTips("正在请求语音发言...");
				try {
					app.callmeeting.audio.ApplySpeaking(roomid, app.callMeetingMsgId++, "请求语音发言");
				} catch (Exception e) {
					e.printStackTrace();
				}
				applyspeakingTextView.setVisibility(View.GONE);
				callspeakstausTV.setText("申请语音发言中...");
				try {
					initOscillosscope(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				isneedshowWaveformView=true;
				
			}
		});
	}
	
	/**
	 * Each protocol map gets this activity under the key "CallMeeting", so re-adding on resume
	 * replaces the entry instead of duplicating it.
	 */
	private void addProtocol() {
		myApp.circleexchangeinfor.ehMap.put("CallMeeting", this);
		myApp.callmeeting.audio.event.put("CallMeeting", this);
		myApp.callmeeting.quit_meeting.event.put("CallMeeting", this);
		myApp.callmeeting.stop_meeting.event.put("CallMeeting", this);
		myApp.callmeeting.createroom.event.put("CallMeeting", this);
		myApp.callmeeting.invite.event.put("CallMeeting", this);
		myApp.callmeeting.getcallmeetinginfor.event.put("CallMeeting", this);
	}

	/**
	 * Removes the same keys as addProtocol, plus the circle member map's entry.
	 */
	private void removeProtocol() {
		myApp.getcirclemember.ehMap.remove("CallMeeting");
		myApp.circleexchangeinfor.ehMap.remove("CallMeeting");
		myApp.callmeeting.audio.event.remove("CallMeeting");
		myApp.callmeeting.quit_meeting.event.remove("CallMeeting");
		myApp.callmeeting.stop_meeting.event.remove("CallMeeting");
		myApp.callmeeting.invite.event.remove("CallMeeting");
		myApp.callmeeting.createroom.event.remove("CallMeeting");
		myApp.callmeeting.getcallmeetinginfor.event.remove("CallMeeting");
	}

	
	/**
	 * Only audio event types 20, 19 and 33 are shown, each as a toast through roomHd; other types
	 * are ignored.
	 */
	@Override
	public void onCallMeetingAudio(int msgid,int roomid,int result,int umid,int type, String reason) {
			switch(type){
			case 20 ://叮咚 你可以讲话了
				Message msg2=roomHd.obtainMessage();
				msg2.obj="叮咚 你可以讲话了";
				msg2.what=0;
				msg2.sendToTarget();
				break;
				
			case 19 ://你的小伙伴正在发言
				Message msg1=roomHd.obtainMessage();
				msg1.obj="你的小伙伴正在发言";
				msg1.what=0;
				msg1.sendToTarget();
				break;
				
			case 33: //播放音频设备不可用
				Message msg=roomHd.obtainMessage();
				msg.obj=getString(R.string.audio_device_error);
				msg.what=0;
				msg.sendToTarget();
				break;
			}
	}

	@Override
	public void onGetFlowUp(int flowUp) {
		
	}
	@Override
	public void timeoutStop() {
		
	}

	@Override
	public void onStopCallMeeting(int msgid, int roomid, int result, int umid,
			int type, String reason) {
		
	}
	/**
	 * Type 9 with result 0 closes this screen. Type 10 removes the quitting user from the strip on
	 * roomHd's thread; the removal is queued before message 3, so the redraw sees the updated
	 * list.
	 */
	@Override
	public void onQuitCallMeeting(int msgid, int roomid, int result, int umid,
			int type, String reason) {
		if(type==9){
			if(result==0){
				CallMeeting.this.finish();
			}
			
		}else if(type==10){
			final int quitUmid=umid;
			roomHd.post(new Runnable() {
				@Override
				public void run() {
					removeCallperson(quitUmid);
				}
			});
			roomHd.sendEmptyMessage(3);
		}
	}
	
	@Override
	public void onCallMeetingInvite(int msgid, int roomid, ArrayList<CallMeetingPersonBean> applylist, int result) {
		
		
	}
	@Override
	public void onReceiveCallMeetingInvite(int type, int msgid, int roomid, String reason) {
	}
	/**
	 * The accepting user is added with the duplicate check on roomHd's thread, and the queued
	 * redraw runs after it.
	 */
	@Override
	public void onReceiveOtherInvitedResonse(int umid, int msgid, int roomid, CallMeetingPersonBean cpb) {
		final int acceptUmid=umid;
		final CallMeetingPersonBean acceptCpb=cpb;
		roomHd.post(new Runnable() {
			@Override
			public void run() {
				addCallperson(acceptUmid, acceptCpb.getPersonName(), true, acceptCpb);
			}
		});
		roomHd.sendEmptyMessage(3);
	}
	/**
	 * On success the server's room id replaces both the local and shared values, the strip is
	 * invited and the meeting marked running. On failure it is marked not running and the screen
	 * closes after queuing the failure toast.
	 */
	@Override
	public void onCreateMeetingRoom(int msgid, int roomid, String name, int result) {
		if(result==0){
			callMeetingName=name;
			this.roomid=roomid;
			app.callMeetingUtil.setCurrentRoomId(roomid);
			Message msg=roomHd.obtainMessage();
			msg.what=0;
			msg.obj="创建语音会议成功";
			msg.sendToTarget();
			InviteRoomPerson();
			app.isCallMeetingRun=true;
		}else{
			Message msg=roomHd.obtainMessage();
			msg.what=0;
			msg.obj="创建语音会议失败";
			msg.sendToTarget();
			app.isCallMeetingRun=false;
			finish();
		}
		
	}
	
	
	/**
	 * what 0 toasts obj as text, 2 shows the meeting duration from callMeetingUtil, 3 redraws the
	 * participant strip and its count.
	 */
	public Handler roomHd=new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				String str=(String)msg.obj;
				UIToolKit.showToastShort(context, str);
				break;
			case 2:
				
				String countStr=""+StringToolKit.getTimeCount(app.callMeetingUtil.getCallMeeitngDurationCount(),0);
				callMeetingInfo_right_time.setText(countStr);
				break;
			case 3:
				horizonAdapter.setData(horizonPersonList);
				centerLockHorizontalScrollview.setAdapter(context,horizonAdapter);
				callMeetingInfo_left_count.setText(""+horizonPersonList.size());
				break;
			}
		}
	};
	
	/**
	 * The room name gets the current message id appended, e.g. id 7 gives the label followed by 7;
	 * the id advances only if the send did not throw.
	 */
	private void createCallMeetingRoom(String roomname){
		Logger.i(classTag,"createCallMeetingRoom>>>...");
		try{
			app.callmeeting.createroom.sendCreateMeeting(app.callMeetingMsgId, roomname+app.callMeetingMsgId);
			app.callMeetingMsgId++;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for details of the room id copied in onCreate; the reply arrives in
	 * onGetCallMeetingInfor.
	 */
	private void getCallMeetingInfor(){
		try{
			app.callmeeting.getcallmeetinginfor.GetCallMeetingInfro(roomid, app.callMeetingMsgId++);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void InviteRoomPerson(){
		Logger.i(classTag, "createCallMeetingRoom>>>...");
		// An empty strip sends no invite; otherwise the whole strip is sent in one request with
		// the next message id.
		if(horizonPersonList.size()!=0){
			try{
				app.callmeeting.invite.sendInvitePersion(roomid, app.callMeetingMsgId, horizonPersonList,"邀请加入语音室");
				app.callMeetingMsgId++;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Tips are stored as type 7 rows with an empty sender name, then the list is rebuilt.
	 */
	private void showCallmeetingContentTips(String content){
		contentDao.insertData(System.currentTimeMillis(), content, "", umid, "", circleid, app.callMeetingMsgId++, 7, 0, 0);
		initChatContent(isfirstload);
	}
	
	private void beginCount(){
		Logger.i(classTag, "beginCount>>>>>");
		app.callMeetingUtil.beginCount();
		app.callMeetingUtil.startHeartBeat();
	}
	
	/**
	 * isclearcount is passed through to stopCount; the heartbeat stops either way.
	 */
	private void stopCount(boolean isclearcount){
		app.callMeetingUtil.stopCount(isclearcount);
		app.callMeetingUtil.stopHeartBeat();
	}
	
	@Override
	public void onGetCallMeetingInfor(int result, int msgid,int roomid, int datatype,ArrayList<CallMeetingPersonBean> applylist) {
		// Accepted only for result 0 and a non-null list; each person is added with the duplicate
		// check, then the strip is redrawn.
		if(result==0&&applylist!=null){
			for(int i=0;i<applylist.size();i++){
				CallMeetingPersonBean cpb=applylist.get(i);
				addCallperson(cpb.getUmid(), cpb.getPersonName(), true,cpb);
			}
			roomHd.sendEmptyMessage(3);
		}
	}
	
	private void showStopCallMeetingDialog(){
		Logger.i(classTag, "showStopCallMeetingDialog>>>>>>>>>>");
		AlertDialog.Builder dia = new AlertDialog.Builder(context);
		dia.setTitle(context.getString(R.string.prompt));
		dia.setMessage("确定要关闭语音会议吗?");
		dia.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopCallmeetingAction();
			}
		});
		dia.setNegativeButton("取消", null);
		dia.show();
	}
	
	/**
	 * Shared state is cleared first (room id 0, audio stopped, not running, count cleared), so
	 * hideCallMeeting no longer shows the tip bar. The local roomid is still used for the final
	 * request: stop for the admin, quit for others. The screen then closes.
	 */
	private void stopCallmeetingAction(){
		app.callMeetingUtil.setCurrentRoomId(0);
		app.callmeeting.audio.Stop();
		app.isCallMeetingRun=false;
		stopCount(true);
		showCallmeetingContentTips("语音会议已结束");
		try {
			hideCallMeeting();
			initOscillosscope(false);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		isneedshowWaveformView=false;
		applyspeakingTextView.setVisibility(View.VISIBLE);
		// 管理员结束会议，其他成员退出会议
		if(isCallMeetingAdmin){
			try{
				app.callmeeting.stop_meeting.sendStopCallMeeting(roomid, app.callMeetingMsgId);
				app.callMeetingMsgId++;
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			try{
				app.callmeeting.quit_meeting.sendQuitCallMeeting(roomid, app.callMeetingMsgId, "有事要退出会议");
				app.callMeetingMsgId++;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		finish();
	}
	
	private void callmeetingAddPersonOnclickAction(){
		callmeeting_addperson.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent addIntent = new Intent(context, EnterpriseMultiSelect.class);
				// Opens the enterprise multi-select in mode 15; the chosen staff come back in
				// REQUEST_CALLMEETING_ADDPERSON.
				addIntent.putExtra("mode", 15);
				startActivityForResult(addIntent, REQUEST_CALLMEETING_ADDPERSON);
			}
		});
	}
	
	
	/**
	 * A null bean gets a new one. The own umid is flagged admin and inserted at index 0, others
	 * appended. The duplicate check runs only when asked, e.g. adding B to [self, B] is skipped
	 * with the check and duplicated without it.
	 */
	private void addCallperson(int umid,String name,boolean isneedcheck,CallMeetingPersonBean callpb){
		if(callpb==null){
			callpb=new CallMeetingPersonBean(umid, name);
		}
		if(umid==DataManager.getInstance().mySelf().UMId()){
			callpb.setAdmin(true);
		}else if(callpb.isSpeaker()){
			callpb.setSpeaker(true);
		}
		boolean isadd=true;
		if(isneedcheck){
			for(int j=0;j<horizonPersonList.size();j++){
				CallMeetingPersonBean localcp=(CallMeetingPersonBean) horizonPersonList.get(j);
				if(localcp.getUmid()==umid){
					isadd=false;
					break;
				}
			}
		}
		if(isadd){
			if(callpb.isAdmin()){
				horizonPersonList.add(0,callpb);
			}else{
				horizonPersonList.add(callpb);
			}
		}
	}
	/**
	 * Removes only the first entry with the matching umid.
	 */
	private void removeCallperson(int umid){
		for(int i=0;i<horizonPersonList.size();i++){
			CallMeetingPersonBean cpb=(CallMeetingPersonBean) horizonPersonList.get(i);
			if(cpb.getUmid()==umid){
				horizonPersonList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Stopping uses INVISIBLE rather than GONE, so the waveform keeps its layout space.
	 */
	private void initOscillosscope(boolean isstart)throws Exception{
		if(isstart){
			waveformView.setVisibility(View.VISIBLE);
			beginAudioWaveForm();	
		}else if(!isstart){
				waveformView.setVisibility(View.INVISIBLE);
				stopRecordThread();
		}
	}
	
	
	/**
	 * Starts meeting audio and ends the silence state; an existing recording thread is reused
	 * rather than replaced.
	 */
	private void beginAudioWaveForm()throws Exception{
		app.callmeeting.audio.StartAudio();
		app.callMeetingUtil.setSilenceState(false);
		if (mRecordingThread == null) {
			mRecordingThread = new RecordingThread(waveformView);
		}
	}
	
	/**
	 * Silences, stops meeting audio and drops the waveform thread; onPause calls this, so leaving
	 * the screen always stops capture.
	 */
	private void stopRecordThread(){
		app.callMeetingUtil.setSilenceState(true);
		app.callmeeting.audio.StopAudio();
		if(mRecordingThread!=null){
			mRecordingThread.stopRunning();
			mRecordingThread=null;
		}
	}

	
	/**
	 * Example: history [1, 0, 2, 3] with tag 4: index 3 is removed, then 4 is inserted first,
	 * giving [4, 1, 0, 2].
	 */
	private void setBottomViewShowTag(int tag){
		Logger.i(classTag, "setBottomViewShowTag tag:"+tag);
		bottomViewShowTag=tag;
		if(bottomViewShowTagArr.size()>3){
			bottomViewShowTagArr.remove(3);
		}
		bottomViewShowTagArr.add(0, bottomViewShowTag);
	}
	
	/**
	 * Each tag shows one bottom panel and hides the others (0 meeting, 1 expressions, 2 menu, 3
	 * none, 4 keyboard); each case is one try block, so a throw from a panel call skips the steps
	 * after it in that case.
	 */
	private void showBotomViewByTag(int tag){
		Logger.i(classTag, "showBotomViewByTag tag:"+tag);
		switch(tag){
		case 0:
			try {
				showCallMeetingLinelayout();
				hideGridView();
				hideKeyboard();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				showGridView(EXPRESSION_GRIDVIEW);
				hideCallMeeting();
				hideKeyboard();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				showGridView(MENU_GRIDVIEW);
				hideCallMeeting();
				hideKeyboard();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				hideKeyboard();
				hideCallMeeting();
				hideGridView();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				showKeyboard();
				hideCallMeeting();
				hideGridView();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	/**
	 * Shows the speak bar only when no meeting runs and it is not already visible, then hides it
	 * after the delay.
	 */
	private void showSpeakLineLayout(long delay){
		if(!app.isCallMeetingRun&&speakLineLayout.getVisibility()!=View.VISIBLE){
			circleHandler.sendEmptyMessage(12);
			circleHandler.sendEmptyMessageDelayed(11, delay);
		}
	}
	
	private void setSpeakListener(){
		speakSetLineLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The speaker choice follows the current audio route rather than a stored flag;
				// isOutSpeak mirrors the new route.
				if(AudioDevice.isSpeaker()){
					AudioDevice.useSpeaker(mContext, false);
					tv_innerSpeak.setText("听筒模式");
					isOutSpeak=false;
				}else{
					AudioDevice.useSpeaker(mContext, true);
					tv_innerSpeak.setText("扬声器模式");
					isOutSpeak=true;
				}
			}
		});
		playSetLineLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isRealtimePlay){
					isRealtimePlay=false;
					tv_outSpeak.setText("点击播放");
				}else{
					isRealtimePlay=true;
					tv_outSpeak.setText("实时播放");
				}
			}
		});
	}
	
	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only vertical distance counts: over 50 px shows the speak bar for 1.2 s, over 100 px
		// also closes the keyboard and meeting panel and, unless expressions show, the grid. For
		// example, 80 px only shows the bar.
		float distance = Math.abs(e1.getY() - e2.getY());
		if (distance > 50) {
			showSpeakLineLayout(1200);
		}
		if (distance > 100) {
			hideKeyboard();
			if (!isShowFaceExpression) {
				hideGridView();
				setBottomViewShowTag(3);
			}
			try {
				hideCallMeeting();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
		// Every touch reaches the gesture detector before normal dispatch, so flings are seen over
		// any child, the list included.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Opens the card picker with tag 1; the result is handled in the REQUEST_PERSONAL_CARD branch.
	 */
	private void sendCard(){
		Intent intent = new Intent(mContext, PersonalCardSelectActivity.class);
		intent.putExtra("tag", 1);
		startActivityForResult(intent, REQUEST_PERSONAL_CARD);
	}

	private void sendPersonalCardAction(final PersonalInfor personalInfor,final int umid) {
		if (personalInfor != null) {
			// A negative umid is sent as 0; the extras hold name, mobile and umid in that order,
			// and the same list, flattened, becomes the row remark.
			int umid1=umid;
			if(umid1<0){
				umid1=0;
			}
			String number1 = DataManager.getInstance().mySelf().key();
			
			String myName=MyApp.myApp.myName;
			ArrayList<String> extras=new ArrayList<String>();
			extras.add(personalInfor.getName());
			extras.add(personalInfor.getMobile());
			extras.add(""+umid1);
			
			
			String remark=FileUtils.expandExtra(extras);

			
			String content = PersonalCardToolKit.getPersonalInforEntity(personalInfor, mContext);
			contentDao.insertData_File(System.currentTimeMillis(), content, number1, DataManager.getInstance().mySelf().UMId(), myName, circleid, myApp.packid, 6, 1, 0, remark, "" ,"","");
			sendCircleMsg(content,6,extras);
			initChatContent(false);
			
		}
	}
	
	/**
	 * The grid is shared, so each call replaces its adapter and item listener; the expression list
	 * is created on first use, and tapping an expression inserts its code at the cursor.
	 */
	private void setGridView(int flag) {
		
		if(flag==EXPRESSION_GRIDVIEW){
			try {
				hideCallMeeting();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(myApp.expressionList == null)
				myApp.initExpressionList();
			menuGridView.setBackgroundColor(Color.WHITE);
			menuGridView.setNumColumns(5);
			SimpleAdapter expressionAdapter = new SimpleAdapter(
					mContext,
					myApp.expressionList,
					R.layout.expressionitem,
					new String[] { "expressionImage", "expressionDescription" },
					new int[] { R.id.expressionIV_expressionItem,
							R.id.expressionItem_description });
			menuGridView.setAdapter(expressionAdapter);
			menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					HashMap<String, Object> map = myApp.expressionList.get(arg2);

					int selection = messageText.getSelectionStart();
					messageText.getText().insert(selection,
							myApp.appendExpression((String) map.get("expressionCode")));
				}
			});
			
		}
		if (flag == MENU_GRIDVIEW) {
			menuGridView.setSelector(new ColorDrawable(0));
			menuGridView.setNumColumns(4);
			menuGridView.setBackgroundColor(Color.parseColor("#f6f6f6"));
			SimpleAdapter menuAdapter = new SimpleAdapter(mContext,
					getMenuData(), R.layout.item_chat_menu, new String[] {
							"icon", "text" }, new int[] { R.id.icon,
							R.id.text });
			menuGridView.setAdapter(menuAdapter);
			menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					switch (arg2) {
					case 0:// 图片
						showPicDialog();
						break;
					// File picking hides the menu first, then opens the file explorer, whose
					// result arrives as REQUEST_GETFILE.
					case 1:
						if (menuGridView.getVisibility() == View.VISIBLE) {
							menuGridView.setVisibility(View.GONE);
							isShowGridView = false;
						}
						String number2 =  DataManager.getInstance().mySelf().key();
						String name2 = MyApp.myApp.myName;
						Intent in = new Intent(mContext, FileExplorer.class);
						in.putExtra("number", number2);
						in.putExtra("name", name2);
						in.putExtra("umid", umid);
						in.putExtra("fromActivity",
								FileExplorer.LXCIRCLECHATMESSAGE);
						startActivityForResult(in, REQUEST_GETFILE);
						break;
					case 2:// 名片
						// Cards and locations need a non-zero umid.
						if(umid==0 ){
							UIToolKit.showToastShort(mContext, "非UM用户不能发送名片");
						}else{
							if (menuGridView.getVisibility() == View.VISIBLE) {
								menuGridView.setVisibility(View.GONE);
								isShowGridView = false;
							}
							sendCard();
						}
						break;
					case 3:// 位置
						if(umid==0){
							UIToolKit.showToastShort(mContext, "非UM用户不能发送位置");
						}else{
							number2 = DataManager.getInstance().mySelf()
									.key();
							name2 = MyApp.myApp.myName;
							Intent mIntent = new Intent(mContext,
									LocationFromGaodeMap.class);
							double longitude = myApp.getLontitude();
							double latitude = myApp.getLatitude();
							mIntent.putExtra("Latitude", latitude);
							mIntent.putExtra("Lontitude", longitude);
							mIntent.putExtra("addressinfor", myApp.getAddressInfor());
							mIntent.putExtra("number", number2);
							mIntent.putExtra("name", name2);
							mIntent.putExtra("umid", umid);
							mIntent.putExtra("FromTAG", REQUEST_LOCATION);
							LocationClient mLocationClient = myApp.getLocationClient();
							myApp.setMove(false);
							// The location client is started when it is not running, so the map
							// screen has a fix to work from.
							boolean isStarted = mLocationClient.isStarted();
							if(!isStarted){
								app.showLocationInvokeToast("对话界面发送地图,跳转到地图");
								mLocationClient.start();
							}
							if (menuGridView.getVisibility() == View.VISIBLE) {
								menuGridView.setVisibility(View.GONE);
								isShowGridView = false;
							}
							startActivityForResult(mIntent, REQUEST_LOCATION);
						}
						break;
					case 4:// 使用语音功能
						// Voice input is created once and writes into messageText.
						if (mVoiceInput == null)
							mVoiceInput = new VoiceInputFunction(mContext,messageText);
						mVoiceInput.beginVoiceInput();

						break;
					case 5:
						// Shows the meeting panel and marks the meeting running without sending
						// any create or join request.
						try {
							showCallMeetingLinelayout();
						} catch (Exception e) {
							e.printStackTrace();
						}
						hideGridView();
						app.isCallMeetingRun=true;
						break;
					default:
						break;
					}
				}
			});
		}
	}

}
