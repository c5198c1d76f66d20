/*
 * Runs the chat screen for one group conversation, identified by circleid. Messages are read from
 * the local circle message database in pages of QUERY_NUMBER and handed to a new CircleChatAdapter
 * on every reload. Plain text is written to the database and sent to the server right away. Voice,
 * picture, file, location and card messages first get a database row whose UUID and timestamp are
 * kept in uuidMap and timeMap under the file's MD5. For voice, picture and file, the matching
 * upload callback then posts to cHandler, which sends the server message with that same UUID and
 * time. The static chatAct reference, the draft saved in onPause and restored in onCreate, and the
 * handler registrations keyed "Circle_Chat" tie the screen's lifecycle to shared app state.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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

import cn.beldano.enterprise.adapter.CircleChatAdapter;
import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.db.bean.PicInfoBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.enterprise.toolkit.CircleMessageUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.toolkit.imager.ImagePreviewActivity;
import cn.beldano.enterprise.toolkit.imgpicker.ImagePickerMain;
import cn.beldano.enterprise.view.horizontalpopupwindow.ActionItem;
import cn.beldano.enterprise.view.horizontalpopupwindow.QuickAction;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshMsgView;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.protocol.enterprise.Protocol_ESendMsgReply;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.FileStoreToolkit;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.CreateMessageActivity_New2;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.PersonalCardSelectActivity;
import cn.beldano.um3.ui.circle.Circle_Board_New;
import cn.beldano.um3.ui.circle.Circle_Member_List;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.message.FileExplorer;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.message.LocationFromGaodeMap;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.UMPop;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlxe.R;

import com.baidu.location.LocationClient;
import com.beldano.mytextedit.VoiceInputFunction;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Member-list replies, pull-to-refresh events and send-reply events all arrive through the
 * interfaces listed here. Each is registered or unregistered with the app under the key
 * "Circle_Chat".
 */
public class Circle_Chat extends BaseActivity
		implements Protocol_GetOneCircleAllMember.EventHandler, GestureDetector.OnGestureListener,
		PullToRefreshMsgView.OnHeaderRefreshListener, PullToRefreshMsgView.OnFooterRefreshListener,
		Protocol_ESendMsgReply.ESendMsgReplyListener {
	/**
	 * Set in onCreate and onResume and cleared in onPause and onDestroy. Callbacks test it for
	 * null to tell whether this screen is still in the foreground before touching the list or
	 * showing toasts.
	 */
	public static Circle_Chat chatAct;
	private Context context = this;

	/**
	 * Page size for history loading. initChatContent turns a loaded row count back into a page
	 * count with it, rounding up.
	 */
	public static final int QUERY_NUMBER = 20;

	public int circleid;
	/**
	 * Read only by the popup dismiss listener, where a value of 1 turns a dismissal into a back
	 * press.
	 */
	private int loadType = 0;

	/**
	 * Serialises creation of refresh tasks in listRefresh. onDestroy sets it to null, which turns
	 * later listRefresh calls into no-ops.
	 */
	private Object refreshListLock = new Object();

	private int version;
	private MyApp myApp;
	private ImageView imageselect, send, voice, voice_enter;
	private RelativeLayout voiceservice;

	private int umid;


	private boolean isMoveCancelSend;

	private static final int MENU_GRIDVIEW = 0;
	private static final int EXPRESSION_GRIDVIEW = 1;

	public CircleChatAdapter adapter;
	/**
	 * One-shot scroll target. When it is not -1, the next list load jumps to this row and resets
	 * it to -1.
	 */
	public static int position=-1;
	public final static int Request_Transmit_User = 0x102;

	public ListView logListView;

	private int circletype;
	private int usertype;
	private GridView menuGridView;



	private boolean expressionShown = false;
	private boolean keybroadShown = false;

	private String circleName = "";

	/**
	 * Member rows read back from CircleMemberDB after a server reply. While it is empty, any
	 * server list is written to the table, and mHandler case 2 refreshes only when it has entries.
	 */
	private List<Object> memberList = new ArrayList<Object>();

	// ++++++++++++++++camera
	public static final int REQUEST_CARMER = 9;
	public static final int REQUEST_GRALLY = 10;

	private File tempPic = null;
	private static final int REQUEST_PREVIEW = 11;
	public static final int REQUEST_LOCATION = 1011;
	public static final int REQUEST_GETFILE = 1012;
	public static final int REQUEST_PERSONAL_CARD = 1013;
	/**
	 * Timestamp of the most recent outgoing message. refreshMultiMsg copies it as the
	 * conversation's last date, so it must be set by a send before that call.
	 */
	private long lastSendTime;

	private VoiceInputFunction mVoiceInput = null;
	private UMPop umenu;

	/**
	 * True while the volume-up key is held down for recording. The touch handlers ignore finger-up
	 * and finger-move while it is set, so key-driven recording is ended only by onKeyUp.
	 */
	private boolean volumn_up_pressed = false;

	/**
	 * True while recording was started by touching the voice button rather than by the volume key.
	 * voiceStop(true) clears it.
	 */
	boolean isbutton_voice_message_pressed = false;
	private boolean isbeginrecord;
	boolean iscancelRecord;
	boolean isNetNotConnectToastShow;

	/**
	 * Set to 1 by cHandler case 13 one second after volume-up goes down. The next repeated
	 * key-down then starts recording.
	 */
	int volumeAddMode = 0;
	int volumeVoiceMesageModeCount = 0;
	/**
	 * Wall-clock start of the current recording. voiceStop subtracts it from the time of release
	 * to get the duration.
	 */
	private long voicebegintime = 0;

	private TextView pop_tv_recordstate, pop_tv_record_tip;
	public PopupWindow pop;
	public TextView tv_innerSpeak, tv_outSpeak;
	private GestureDetector mGestureDetector;
	public LinearLayout speakLinelayout, speaksetLinelayout, playSetLinelayout;
	/**
	 * Animation frame counter for the recording popup. It cycles 0 to 4 through cHandler case 6.
	 */
	int pop_recordstateTag;

	private TextView big_title, bar_left, small_title;
	private CircleMessagesDB circleMsgDB;
	/**
	 * Whole seconds of the last recording. cHandler case 7 appends it to the voice message extras
	 * once the upload succeeds.
	 */
	public int voice_during = 0;
	private String voicecurrenttime = "";
	public static final int TRANSMIT_ITEM_CODE = 260;
	public static final int COPY_ITEM_CODE = 0x103;
	public static final int ADD_ITEM_CODE = 0x105;
	public static final int DELETE_ITEM_CODE = 0x106;
	/**
	 * X position of the last long press seen by the gesture detector. It is used as the anchor
	 * offset for the message action popup.
	 */
	private int longPressX;
	/**
	 * True only between onCreate and the first onPause. While it is true, onResume skips
	 * re-reading the circle name.
	 */
	private boolean isfirstload;
	public boolean isOutSpeak = false;
	public static final int TransmitMsg_Select = 0x101;
	private InputMethodManager inputManager;
	private Button btn_send;
	public static final String AddMsgToSomeWhere = "CircleChatMsgToAdd";
	private boolean isForward;
	private Spanned stitle = null;
	public CircleDB cDb;
	private CircleMemberDB cmdb;
	public static boolean isCircleAdminDelAllChatLog;  //用于群组的管理员清空群消息的标志
	/**
	 * Both maps are keyed by file MD5 for new uploads, or by message content for rows loaded from
	 * the database. They hold the UUID and timestamp that the local row received, so the server
	 * message sent after the upload carries the same identity. Synchronized wrappers are used
	 * because initUploadPic writes to them from a pool thread.
	 */
	private Map<String, UUID> uuidMap = Collections.synchronizedMap(new HashMap<String, UUID>());
	private Map<String, Long> timeMap = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Maximum characters per outgoing text message. multiSendCircleMsg splits longer input into
	 * pieces of this size.
	 */
	public final static int maxSendLeng = 900;
	/**
	 * Last timestamp handed out by insertMsgTime. It is static and volatile so every chat instance
	 * and thread continues from the same value.
	 */
	public volatile static long lastestCircleMsgTime = 0;
	private ClipboardManager clipboard;
	private CircleMessage currentCircleMessage = null;
	private int currentItemPosition;
	public int realTimePlayCount;
	public long realTimePlayTime;
	public boolean isRealtimePlay;
	private PullToRefreshMsgView mPullToRefreshView;
	/**
	 * Number of QUERY_NUMBER pages to load. Most reloads pre-increment it, and initChatContent
	 * then resets it to the page count actually found. It is static, so it carries over between
	 * openings of the screen.
	 */
	private static int Query_Content_Times = 1;
	private int contentNumBeforeRefresh = 0; //刷新之前的消息条数

	/**
	 * Main-thread dispatcher for this screen. Its cases are: 0 refresh, 1 start picture
	 * processing, 2 toast, 3/7/14 send the server message after a picture/voice/file upload, 4
	 * reload then start an upload, 5 reload, 6 animation tick, 9 recording started, 10 toast
	 * throttle reset, 11/12 hide/show the speaker bar, and 13 arm volume-key recording.
	 */
	private Handler cHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:// 刷新
					// Skipped once the activity is paused or destroyed, because chatAct or adapter
					// is then null.
					if (Circle_Chat.chatAct != null && adapter != null) {
						adapter.notifyDataSetChanged();
						// arg1 2 marks picture events and arg1 3 marks file events. arg2 -1 means
						// failure, 2 means uploaded and 6 means downloaded; these ask the adapter
						// to re-handle images. For example, a finished picture download posts (0,
						// 2, 6).
						if (msg.arg1 == 2) {
							switch (msg.arg2) {
								case -1:
								case 2:
								case 6:
									adapter.handleImage();
									break;
								default:
									break;
							}
						}else if (msg.arg1==3) {
							switch (msg.arg2) {
								case -1:
								case 2:
								case 6:
									adapter.handleImage();
									break;
							}
						}
					}
					break;
				case 1:
					// 列队上传
					ThreadPool.runMethod(new initUploadPic(
							(PicInfoBean) msg.obj));
					break;
				case 2:
					// 提示
					String tips = msg.obj.toString();
					UIToolKit.showToastShort(context, tips);
					break;
				case 3:
					try {
						// Case 3 is posted by uploadPicListener.onSuccess. It sends the picture as
						// message type 2, with the file's extras and its MD5 appended.
						FileTransBean tf = (FileTransBean) msg.obj;
						String fileMd5 = tf.getMd5();
						String path = tf.getPath();
						ArrayList<String> extras = FileUtils.getExtra(path);
						if (extras != null) {
							extras.add(fileMd5);
						}
						// The UUID and time come from the maps filled when the row was inserted,
						// so the server message matches the local row instead of creating a second
						// one.
						sendCircleMsg(fileMd5, 2,
								extras, uuidMap.get(fileMd5), timeMap == null? 0 :timeMap.get(fileMd5));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case 4:
					// Reloads one page more than before, so the row just inserted appears, then
					// starts the transfer. obj has the form "path:md5", so the path must not
					// contain a colon. arg1 4 means file and 3 means picture.
					initChatContent(false,++Query_Content_Times,false,true);
					if (msg.arg1 == 4) {
						String[] fileArr = msg.obj.toString().split(":");
						uploadFile(fileArr[0], fileArr[1],uuidMap.get(fileArr[1]).toString());
					}else if (msg.arg1==3){
						String[] picArr = msg.obj.toString().split(":");
						uploadPic(picArr[0], picArr[1], uuidMap.get(picArr[1]).toString());
						// Picture uploads also post (0, 2, 2) so the adapter re-handles images for
						// the new row.
						Message msg2 = obtainMessage(0,2,2);
						msg2.sendToTarget();
					}
					break;
				case 5:
					initChatContent(false, ++Query_Content_Times,false,true);
					break;
				case 6:
					// Counts 0,1,2,3,4,0,... A tag of 4 matches no case in beginVoiceMsgAnim, so
					// that tick keeps the previous frame.
					if (pop_recordstateTag < 4) {
						pop_recordstateTag++;
					} else {
						pop_recordstateTag = 0;
					}
					// beginVoiceMsgAnim schedules the next case 6 after 200 ms only while the
					// popup is showing, so dismissing the popup ends this loop.
					beginVoiceMsgAnim(pop_recordstateTag);
					break;
				case 7:
					try {
						// Case 7 is posted by uploadVoiceListener.onSuccess. It sends message type
						// 1, and its extras get the recorded duration and then the MD5.
						FileTransBean file = (FileTransBean) msg.obj;
						String fileMd5 = file.getMd5();
						ArrayList<String> extras = FileUtils.getFileExtra(file.getPath());
						if (extras != null) {
							extras.add(String.valueOf(voice_during));
							extras.add(fileMd5);
						}
						sendCircleMsg(fileMd5, 1, extras,uuidMap.get(fileMd5),timeMap.get(fileMd5));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case 9:
					// Posted by the recording thread once recording has started. The tip text
					// depends on whether the touch button or the volume key started it.
					if (!volumn_up_pressed) {
						pop_tv_record_tip.setText("手指上滑,取消发送");
					} else {
						pop_tv_record_tip.setText("松开手指,发送语音");
					}
					beginVoiceMsgAnim(0);
					break;
				case 10:
					// Posted three seconds after a no-network toast, which re-enables that toast.
					// Repeated touches in the meantime stay silent.
					isNetNotConnectToastShow = false;
					break;
				case 11:
					// Cases 11 and 12 hide and show the speaker/playback bar. showSpeakLineLayout
					// pairs them, with 11 sent after a delay.
					Circle_Chat.this.speakLinelayout.setVisibility(View.GONE);
					break;

				case 12:
					Circle_Chat.this.speakLinelayout.setVisibility(View.VISIBLE);
					break;
				case 13:
					// Arms key recording. onKeyDown acts on this flag at the next key repeat, so
					// holding volume-up for about a second starts recording.
					volumeAddMode = 1;
					break;
				case 14:
					// Case 14 is posted by uploadFileListener.onSuccess. It sends the file as
					// message type 3, with its extras and MD5.
					FileTransBean tf = (FileTransBean) msg.obj;
					String fileMd5 = tf.getMd5();
					ArrayList<String> extras5 = FileUtils.getFileExtra(tf.getPath());
					if (extras5 != null) {
						extras5.add(fileMd5);
					}
					Circle_Chat.this.sendCircleMsg(fileMd5, 3,
							extras5, uuidMap.get(fileMd5), timeMap == null? 0 :timeMap.get(fileMd5));
					break;
			}
			super.handleMessage(msg);
		}
	};
	private String content;

	/**
	 * Started from onCreate when the loadType extra is 1. After a 10 ms pause on a pool thread it
	 * posts -1 to mHandler, which clicks the title bar's right button on the main thread.
	 */
	private Runnable loadMemberList = new Runnable() {

		@Override
		public void run() {
			try {
				Thread.sleep(10);
				Message msg = mHandler.obtainMessage();
				msg.what = -1;
				msg.sendToTarget();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Main-thread dispatcher for member-list results and server replies. Case 3 shows a message
	 * and closes the chat, while case 4 only shows it.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					// Opens the member list or board exactly as a user tap on the right title
					// button would.
					bar_right.performClick();
					break;
				case 0:
					listRefresh(circleid);
					break;
				case 1:// 消息发送失败
					UIToolKit.showToastShort(Circle_Chat.this, "消息发送失败");
					break;
				case 2:// 刷新成员列表
					// Posted by onGetAllCircleMember after it stores a newer member list.
					if (memberList != null && memberList.size() > 0) {
						listRefresh(circleid);
					}
					break;
				case 3:
					UIToolKit.showToastLong(Circle_Chat.this, (String) msg.obj);
					chatAct.finish();
					break;
				case 4:
					UIToolKit.showToastLong(Circle_Chat.this, (String) msg.obj);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Unchecks the right title toggle whenever the popup closes. With loadType 1, closing it also
	 * leaves the screen.
	 */
	private PopupWindow.OnDismissListener odl = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			bar_right.setChecked(false);
			if (loadType == 1) {
				onBackPressed();
			}
		}
	};

	/**
	 * Database helpers are created before any view work, because initViews already loads the
	 * message list. This instance is registered for member replies before the member fetch below,
	 * so a fast reply reaches onGetAllCircleMember.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = MyApp.myApp;
		chatAct = this;
		MyApp.currentActivity = chatAct;
		// true selects the plain group behaviour: the title opens the board and the right button
		// opens the member list. false selects the enterprise variant with its own right-button
		// menu.
		mode = getIntent().getBooleanExtra("mode", true);
		circleMsgDB = new CircleMessagesDB(context);
		cmdb = new CircleMemberDB(context);
		cDb = new CircleDB(context);
		setContentView(R.layout.circle_chat_enterprsie);

		inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		circleid = getIntent().getIntExtra("circleid", 0);
		umid = DataManager.getInstance().mySelf().UMId();


		cDb.open();
		CircleBean bean = cDb.queryOneCircleByCircleId(circleid);
		cDb.close();
		// The circle's stored record wins over the intent extras. The extras are used only when no
		// record exists or the id is 0.
		if (bean != null && circleid != 0) {
			circleName = bean.getCircleName();
			version = bean.getVersion();
			circletype = bean.getCircletype();
			usertype = bean.getUserType();
		}else {
			circleName = getIntent().getStringExtra("circlename");
			version = getIntent().getIntExtra("circleversion", 0);
			circletype = getIntent().getIntExtra("circletype", 0);
			usertype = getIntent().getIntExtra("usertype", -1);
		}

		// The member fetcher reports back through this map entry. It is removed in onPause and
		// onDestroy and put back in onResume.
		myApp.getcirclemember.ehMap.put("Circle_Chat", this);
		initViews();
		setPullToRefreshView();
		setspeakListener();
		mGestureDetector = new GestureDetector(this);
		// 如果还没有获取成员列表并且群组id>0,则尝试获取一次
		if (circleid > 0) {
			cmdb.open();
			// Members are requested from the server only when none are cached for this circle, and
			// the cached version is passed along.
			if (!cmdb.IsExistMemberByCircleid(circleid)) {
				try {
					myApp.getcirclemember.getAllCircleMember(0, circleid, version);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			cmdb.close();
		}
		// A local variable that is read only here to decide whether to open the member screen
		// automatically.
		int loadType = getIntent().getIntExtra("loadType", 0);
		if (loadType == 1) {
			ThreadPool.runMethod(loadMemberList);
		}
		// Shows the speaker/playback bar for three seconds when the screen opens.
		showSpeakLineLayout(3000);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		isfirstload = true;

		// Asks the server for recent messages on a pool thread. Their arrival is handled outside
		// this class.
		getServerCircleMsg();
		// 需要获取草稿
		synchronized (MyApp.myApp.msgLock) {
			CircleMessagesDB cmsgdb = new CircleMessagesDB(context);
			cmsgdb.open();
			content = cmsgdb.queryContent(circleid, 1);
			cmsgdb.close();
		}
		// A stored draft starts with the four-character marker that onPause prepends, so
		// substring(4) restores only the typed text.
		if (!content.equals("")) {
			editText.setText(content.substring(4, content.length()));
		}

	}


	private EditText editText;

	private ImageButton button_more;

	/**
	 * Binds every view, sets the titles, loads the first page of messages and wires all input
	 * listeners. It must run after the circle fields are filled, because the title text and the
	 * initial load read them.
	 */
	private void initViews() {
		send = (ImageView) findViewById(R.id.send_message);
		bar_left = (TextView) findViewById(R.id.titlebar_left_button);
		bar_right = (ToggleButton) findViewById(R.id.titlebar_right_button);
		voice = (ImageView) findViewById(R.id.iv_voice_icon);
		voiceservice = (RelativeLayout) findViewById(R.id.ln_voice_service);
		imageselect = (ImageView) findViewById(R.id.imageselect);
		big_title = (TextView) findViewById(R.id.big_title);
		small_title = (TextView) findViewById(R.id.small_title);
		small_title.setText("ID:" + String.valueOf(circleid));
		editText = (EditText) findViewById(R.id.editText_messageDetail);
		btn_send = (Button) findViewById(R.id.circle_chat_send);
		logListView = (ListView) findViewById(R.id.loglist);
		speakLinelayout = (LinearLayout) findViewById(R.id.speakstatuslinelayout);
		speaksetLinelayout = (LinearLayout) findViewById(R.id.speakset_linelayout);
		playSetLinelayout = (LinearLayout) findViewById(R.id.playset_linelayout);
		tv_innerSpeak = (TextView) findViewById(R.id.innerspeak);
		tv_outSpeak = (TextView) findViewById(R.id.outspeak);
		// In plain mode the title shows the circle name followed by a small bullet, rendered from
		// HTML.
		stitle = Html.fromHtml(circleName
				+ "<font size=\"3\">&nbsp;•</font>");
		if (mode) {
			big_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (circleid > 0) {
						Intent next = new Intent(context, Circle_Board_New.class);
						CircleDB circledb = new CircleDB(context);
						circledb.open();
						CircleBean cb = circledb.queryOneCircleByCircleId(circleid);
						circledb.close();
						if (cb != null) {
							next.putExtra("circleBean", cb);
							startActivity(next);
						} else {
							UIToolKit.showToastShort(context, "数据为空");
						}
					}
				}
			});
			big_title.setText(stitle);
		} else {
			big_title.setText(circleName);
			setEnterpriseCircleRightTitle();
		}
		// The first load also marks other members' messages as read.
		initChatContent(true,Query_Content_Times,false,true);
		imageselect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// expressionShown is shared by the expression, menu and voice panels and means
				// "some panel is open". Each toggle hides the keyboard.
				if (expressionShown) {
					menuGridView.setVisibility(View.GONE);
					expressionShown = false;
				} else {
					setGridView(EXPRESSION_GRIDVIEW);
					menuGridView.setVisibility(View.VISIBLE);
					expressionShown = true;
				}
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				keybroadShown = false;
			}
		});

		// Remembers the pressed message and its row for the forwarding result in onActivityResult,
		// then shows the copy, forward, add and delete actions.
		logListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos,
										   long arg3) {
				 CircleMessage circleMessage = adapter.msgList.get(pos);
				currentCircleMessage = circleMessage;
				currentItemPosition = pos;
				initAndShowPopupWindow(context, view, circleMessage);
				return true;
			}

		});
		// Only file messages (type 3) react to a tap. The local path is tried first, then the
		// download folder under the first colon-separated part of the remark.
		logListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
									long arg3) {

				CircleMessage circleMessage = adapter.msgList.get(pos);
				 if (circleMessage.getMsgtype() == 3) {
				 		try {
							String path = circleMessage.getLocalpath();
							Logger.O("path:"+path);
							File f = new File(path);
							if (!f.exists()) {
								// 如果不存在，那么到下载目录里取文件
								f = new File(FileUtils
										.getDownFilePath(
												circleMessage.getRemark().split(":")[0]
										));
							}
							if (f.exists()) {
								// Files that are not images go to the system opener. Images open
								// in the adapter's viewer, and the flag is false only for message
								// state 6.
								if (!FileUtils.isImageFile(f.getName())) {
									FileUtils.openFile(f, context);
									return;
								}
								if (circleMessage.getMsgstate() != 6) {
									adapter.clickToViewPicture(pos,	circleMessage,true);
								} else {
									adapter.clickToViewPicture(pos,	circleMessage,false);
								}
							} else {
								UIToolKit.showToastShort(context, "文件不存在");
							}
						} catch (Exception ex) {
							// Any failure while opening, including no app for the type, offers to
							// open the folder browser instead.
							showOpenFileErrorDialog();
						}
					}
			}
		});
		menuGridView = (GridView) findViewById(R.id.chat_expression);
		button_more = (ImageButton) findViewById(R.id.messagedetail_choose_more_imgbtn);
		voice_enter = (ImageView) findViewById(R.id.voice_enter);
		// Holding the voice icon records a voice message. A connection state of 2 is the only one
		// treated as online in this class, and external storage must be available. Returning true
		// consumes the touch, so the later move and up events arrive here.
		voice.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (myApp.connNotificationState != 2) {
							if (!isNetNotConnectToastShow) {
								UIToolKit.showToastShort(context,
										getString(R.string.no_net_contect));
								cHandler.sendEmptyMessageDelayed(10, 3000);
							}
							isNetNotConnectToastShow = true;
							return false;
						} else {
							if (!MobileToolKit.isSDCardEnable()) {
								UIToolKit.showToastShort(context, "SD卡不存在或者不可用，不能语音留言");
								return false;
							}
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									Logger.i("song", "ACTION_DOWN");
									voicePressed(true);
									break;
								case MotionEvent.ACTION_UP:
									Logger.i("song", "ACTION_UP");
									if (isbutton_voice_message_pressed
											&& !volumn_up_pressed) {
										voiceStop(true);
									}
									break;
								case MotionEvent.ACTION_MOVE:
									Logger.i("song", "ACTION_MOVE");
									// Event Y is relative to the icon, so a value below -30 means
									// the finger has slid more than 30 px above it. Release in
									// that state cancels the send.
									if (event.getY(0) < -30
											&& !volumn_up_pressed) {
										isMoveCancelSend = true;
										iscancelRecord = true;
										pop_tv_record_tip
												.setBackgroundResource(R.drawable.bg_popupwindow_cancelsend);
										pop_tv_record_tip.setText("松开手指,取消发送");
									}

									// Sliding back below the threshold undoes a pending cancel,
									// but only if one was set.
									if (event.getY(0) > -30
											&& !volumn_up_pressed) {
										if (isMoveCancelSend) {
											isMoveCancelSend = false;
											iscancelRecord = false;
											pop_tv_record_tip
													.setBackgroundResource(R.drawable.bg_popupwindow);
											pop_tv_record_tip.setText("手指上划,取消发送");
										}
									}
									break;
								default:
									break;
							}
							return true;
						}
					}
				});
		// Toggles between the soft keyboard and the attachment menu grid. The keyboard-shown flag
		// tracks which one should come back after an expression is picked.
		button_more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (expressionShown) {

							imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(getCurrentFocus(), 0);
							editText.requestFocus();
							menuGridView.setVisibility(View.GONE);
							expressionShown = false;
							keybroadShown = true;
						} else {
							// 隐藏键盘
							imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

							keybroadShown = false;

							setGridView(MENU_GRIDVIEW);

							menuGridView.setVisibility(View.VISIBLE);
							expressionShown = true;
						}

					}
				});
		/**
		 * 返回
		 */
		bar_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HidenKeyboard();
				if (chatAct != null) {
					chatAct.finish();
				}
			}
		});
		// In plain mode this opens the member list. In the enterprise variant it opens the board
		// for a real circle (id above 0), or else a popup menu whose first entry depends on
		// enterprise-admin rights.
		bar_right.setOnClickListener(new View.OnClickListener() {// 查看群详情
					@Override
					public void onClick(View v) {

						if (mode) {
							Intent mList = new Intent(context,
									Circle_Member_List.class);
							mList.putExtra("circleid", circleid);
							mList.putExtra("circlename", circleName);
							mList.putExtra("circletype", circletype);
							mList.putExtra("circleversion", version);
							mList.putExtra("usertype", usertype);
							mList.putExtra("type", false);
							startActivity(mList);
						} else {
							if (circleid > 0) {

								Intent next = new  Intent(context, Circle_Board_New.class);
								cDb.open();
								CircleBean cb = cDb.queryOneCircleByCircleId(circleid);
								cDb.close();
								if (cb != null) {
									next.putExtra("circleBean", cb);
									next.putExtra("mode", false);
									next.putExtra("isFromCircleChat", true);

									startActivity(next);
								}
							} else {
								if(app.isEnterpriseAdmin){
									popupMenu = new PopupMenu(context,getPopMenuData(0));
								}else {
									popupMenu = new PopupMenu(context,getPopMenuData(1));
								}
								popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
										popupMenu.dismiss();
										switch (pos){
											case 0:
												if(circleid > 0){
													Intent next = new Intent(context,Circle_Board_New.class);
													cDb.open();
													CircleBean cb = cDb.queryOneCircleByCircleId(circleid);
													cDb.close();
													if(cb!=null){
														next.putExtra("circleBean", cb);
														next.putExtra("mode", false);
														startActivity(next);
													}
												}
												break;
											case 1:
												ThreadPool.runMethod(new Runnable() {
													@Override
													public void run() {
														try {
															// The "load messages" entry asks the server for 60
															// messages instead of the 20 requested on open.
															app.enterprise.getServerCircleMsg.sendGetServerCircleMsg(circleid,0,60,0L);
														} catch (Exception ex) {
															ex.printStackTrace();
														}
													}
												});
												UIToolKit.showToastShort(context, "init msg");
												break;

										}
									}
								});
								popupMenu.showAsDropDown(v);
							}
						}

					}
				});

		// Shows or hides the voice panel through setGridView(2), sharing the panel flag with the
		// other panels.
		voice_enter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (expressionShown) {
					voiceservice.setVisibility(View.GONE);
					expressionShown = false;
				} else {
					setGridView(2);
					expressionShown = true;
				}

				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				keybroadShown = false;
			}
		});

		// Swaps the send button and the voice entry as text appears or is cleared, so exactly one
		// of them is visible for a given length.
		editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						int len = s.length();
						Logger.i("onTextChanged len:" + len);
						if (len > 0) {
							voiceservice.setVisibility(View.GONE);
							voice_enter.setVisibility(View.GONE);
							send.setVisibility(View.VISIBLE);
						} else {
							voice_enter.setVisibility(View.VISIBLE);

							send.setVisibility(View.GONE);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
		// 获得焦点时，把面板都隐藏
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					menuGridView.setVisibility(View.GONE);
					expressionShown = false;
					keybroadShown = true;
				}
			}
		});

		// The tapped text goes through readySendMessage, which checks the connection and empty
		// input.
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = editText.getText().toString();
				readySendMessage(content);
			}
		});
		// Any scroll-state change of the message list hides the keyboard.
		logListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				HidenKeyboard();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		menuGridView.setVisibility(View.GONE);
		// 点击内容时，把一切都隐藏
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.requestFocus();
				inputManager.showSoftInput(getCurrentFocus(), 0);
				menuGridView.setVisibility(View.GONE);
				voiceservice.setVisibility(View.GONE);
				expressionShown = false;
				keybroadShown = true;
			}
		});
		// 表情

		SimpleAdapter expressionAdapter = new SimpleAdapter(context,
				myApp.expressionList, R.layout.expressionitem,
				new String[]{"expressionImage", "expressionDescription"},
				new int[]{R.id.expressionIV_expressionItem,
						R.id.expressionItem_description});
		menuGridView.setAdapter(expressionAdapter);
		menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {

				// Inserts the expression code at the cursor, not at the end of the text.
				HashMap<String, Object> map = myApp.expressionList.get(arg2);
				int selection = editText.getSelectionStart();
				editText.getText()
						.insert(selection,
								myApp.appendExpression((String) map
										.get("expressionCode")));

				menuGridView.setVisibility(View.GONE);
				expressionShown = false;

				// Closing the panel restores whichever input state was active before: keyboard
				// shown or hidden.
				if (keybroadShown) {
					inputManager.showSoftInput(getCurrentFocus(), 0); // 显示输入法
				} else {
					inputManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0); // 关闭输入法
				}
			}
		});
	}

	/**
	 * Does nothing when no view has focus.
	 */
	private void HidenKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * The first back press only closes an open panel. The screen is left only when no panel is
	 * flagged open.
	 */
	@Override
	public void onBackPressed() {
		HidenKeyboard();

		if (expressionShown) { // 如果表情面板内容已展示
			if (menuGridView.getVisibility() == View.VISIBLE)
				menuGridView.setVisibility(View.GONE); // 隐藏表情面板
			expressionShown = false;
			if (voiceservice.getVisibility() == View.VISIBLE)
				voiceservice.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Unregisters this screen from the member and message exchangers and drops references. A null
	 * adapter makes the transfer callbacks skip list updates, and a null refreshListLock makes
	 * listRefresh do nothing.
	 */
	@Override
	protected void onDestroy() {
		if (circleMsgDB != null) {
			try {
				circleMsgDB.close();
			} catch (Exception ex) {
			}
		}
		myApp.getcirclemember.ehMap.remove("Circle_Chat");
		myApp.circleexchangeinfor.ehMap.remove("Circle_Chat");
		adapter = null;
		refreshListLock = null;
		inputManager = null;
		circleMsgDB = null;
		chatAct = null;
		clipboard = null;
		super.onDestroy();
	}

	/**
	 * Unregisters all three "Circle_Chat" handlers and clears chatAct before saving the draft.
	 * Empty input deletes the stored draft. Otherwise an existing draft (content not empty) is
	 * updated, or a new draft row is inserted.
	 */
	@Override
	protected void onPause() {
		myApp.getcirclemember.ehMap.remove("Circle_Chat");
		myApp.circleexchangeinfor.ehMap.remove("Circle_Chat");
		myApp.enterprise.sendReply.event.remove("Circle_Chat");
		isfirstload = false;
		chatAct = null;
		super.onPause();
		//需要保存草稿
		if (!(editText.getText().toString().length()>0)) {
			//但是没有内容，消除草稿
			synchronized (MyApp.myApp.msgLock) {
				CircleMessagesDB cmsgdb=new CircleMessagesDB(context);
				cmsgdb.open();
				cmsgdb.deleteOneDrafts(circleid, 1);
				cmsgdb.close();
			}
			// content mirrors the stored draft, so the next pause chooses update or insert
			// correctly.
			content = "";
		}else {
		//有草稿，需要存草稿
			if (!content.equals("")) {
				synchronized (MyApp.myApp.msgLock) {
					CircleMessagesDB cmsgdb=new CircleMessagesDB(context);
					cmsgdb.open();
					cmsgdb.updateOneContent(circleid, umid, 1,"[草稿]"+editText.getText().toString());
					cmsgdb.close();
				}
			}else {
				synchronized (MyApp.myApp.msgLock) {
					CircleMessagesDB cmsgdb=new CircleMessagesDB(context);
					cmsgdb.open();
					cmsgdb.insertData(
							Calendar.getInstance().getTimeInMillis(),
							"[草稿]"+editText.getText().toString(), "",
							DataManager.getInstance().mySelf().UMId(),
							myApp.myName, circleid, myApp.packid, 0, 0, 0, null,
							1);
					cmsgdb.close();
					// Recording the stored text with its marker makes the next pause update this
					// row instead of inserting another.
					content = "[草稿]" + editText.getText().toString();
				}
			}
		}
			// The message list screen is flagged and, if open, told to refresh so its draft
			// preview changes.
			MessageActivity_Ver3.isHaveDrafts= true;
			MessageActivity_Ver3.isHaveNew = true;
			if (MessageActivity_Ver3.act != null) {
				MessageActivity_Ver3.act.myHandler.sendEmptyMessage(3);
			}

	}


	/**
	 * Re-registers this screen as chatAct and current activity, clears the unread count and
	 * re-reads the title. It reloads the list when other screens flagged a change, then sends a
	 * pending work-log summary.
	 */
	@Override
	protected void onResume() {
		chatAct = this;
		MyApp.currentActivity=this;
		if (!mode) {
		}

		cDb.UpdateUnreadCount(circleid, 0);
		// Set elsewhere when an admin clears the group history. The screen closes if the circle is
		// no longer shown, and otherwise its list is emptied.
		if (isCircleAdminDelAllChatLog) {
			boolean isExist=cDb.isExsitShowCirclebyCircleId(circleid);
			cDb.close();
			if(!isExist){
				finish();
			}
			isCircleAdminDelAllChatLog = false;
			if (adapter != null) {
				adapter.msgList = new ArrayList<CircleMessage>();
				adapter.notifyDataSetChanged();
			}
		}
		// After returning from another screen the name is read again, so a rename made there shows
		// here.
		if (!isfirstload) {
			CircleBean circle = cDb.queryOneCircleByCircleId(circleid);
			if (circle != null) {
				circleName = circle.getCircleName();
				if (mode) {
					stitle = Html.fromHtml(circleName
							+ "<font size=\"3\">&nbsp;•</font>");
					big_title.setText(stitle);
				} else {
					big_title.setText(circleName);
				}
			}
		}
		if(adapter!=null){
			// Both static flags are raised elsewhere. Each triggers one reload and is then reset.
			if (CircleChatAdapter.PersonalCardSaveFlag) {
				initChatContent(false,++Query_Content_Times,false,true);
				CircleChatAdapter.PersonalCardSaveFlag=false;
			}
			if(CircleMessageUtil.isNeedRefreshCircleMessage){
				Logger.i("circle_chat","isNeedRefreshCircleMessage:" +CircleMessageUtil.isNeedRefreshCircleMessage);
				initChatContent(false,++Query_Content_Times,false,true);
				CircleMessageUtil.isNeedRefreshCircleMessage=false;
			}
		}
		myApp.getcirclemember.ehMap.put("Circle_Chat", this);
		myApp.enterprise.sendReply.event.put("Circle_Chat", this);
		// The log summary is sent once: the "logbean" extra is removed once it has gone out, so
		// a later resume (after a picker or the camera) does not send it again. Offline it stays
		// and goes out on a later resume.
		if (getIntent().getSerializableExtra("logbean")!=null) {
			LXLogBean bean = (LXLogBean) getIntent().getSerializableExtra("logbean");
			StaffInfoBean staff=getStaffObj(bean);
			String strName="";
			if (staff!=null) {
				strName=staff.getName();
			}
			// The log summary is plain text: a heading line, title, content and author name. It is
			// sent like typed text through readySendMessage.
			String strContent="        日        志"+"\n"
			+"标题："+bean.getTitle()+"\n"+"内容："+bean.getContent();
			strContent = strContent +"\n"+"发布人："+strName;
			readySendMessage(strContent);
			if (myApp.connNotificationState == 2) {
				getIntent().removeExtra("logbean");
			}
		}
		super.onResume();



	}

	/**
	 * @Description: 从数据库中获取最新的查询次数的消息文本
	 * @param isfirstload
	 * @param query_times
	 */
	private void initChatContent(boolean isfirstload, int query_times,boolean isPullToRefresh,boolean isPullToDown) {
		// Reloads the message list from the database; it does nothing unless circleid is above 0.
		// query_times is the page count passed to the query, isPullToRefresh chooses the scroll
		// rule for pulls, and isPullToDown tells a header pull from a footer pull. It builds a new
		// adapter each time and records the row count for the next pull.
		if (circleid > 0) {
			if (circleMsgDB == null) {
				circleMsgDB = new CircleMessagesDB(context);
			}
			circleMsgDB.open();
			if (isfirstload) {
				// Only the first load marks others' messages as read.
				circleMsgDB.updateOtherChatContentSetHasRead(circleid, DataManager.getInstance().mySelf().UMId());
			}
			List<CircleMessage> chatList = circleMsgDB.queryCircleDataByQueryTimes(circleid,query_times);
			circleMsgDB.close();
			int size = 0;
			if(chatList != null){
				size = chatList.size();
				// The page count is recomputed from what came back, rounding up. For example, 45
				// rows gives 45/20 = 2 with remainder 5, so 3 pages; 20 or fewer rows give 1.
				if(size <= QUERY_NUMBER){
					Query_Content_Times = 1;
				}else {
					Query_Content_Times = size/QUERY_NUMBER;
					if(size%QUERY_NUMBER != 0){
						Query_Content_Times++;
					}
				}
			}


			for (int i = 0; i < chatList.size(); i++) {
				CircleMessage msg = chatList.get(i);
				// For media messages (types above 1) the content is the lookup key. Their stored
				// UUID and date are cached so later sends reuse them. A row whose guid is not a
				// valid UUID is skipped.
				if (msg.getMsgtype() > 1) {
					try {
						uuidMap.put(msg.getContent(), UUID.fromString(msg.getGuid()+""));
						timeMap.put(msg.getContent(), msg.getMsgdate());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The same four transfer callbacks are passed to every new adapter. Their progress
			// maps therefore live on the adapter and are reset by each reload.
			adapter = new CircleChatAdapter(context, chatList, pic_downFileEvent,
					file_downFileEvent, uploadPicListener,
					uploadFileListener);
			logListView.setAdapter(adapter);
			if (position != -1) {
				logListView.setSelection(Circle_Chat.position);
				Circle_Chat.position = -1;
			} else {
				//如果是点击下拉或上滑刷新
				if(isPullToRefresh){
					// With no earlier count the list is positioned at -1.
					if (contentNumBeforeRefresh == 0) {
						logListView.setSelection(-1);
					}else{
						//如果加载的消息条数和刷新前一样,说明没有更多的消息了，选择列表顶部或者底部
						if(size == contentNumBeforeRefresh){
							if (isPullToDown) {
								logListView.setSelection(0);
							}else {
								logListView.setSelection(size - 1);
							}
						}else {//否则选择顶部的前一条或者底部的后一条
							if(isPullToDown ){
								// After a header pull, the first message that was on screen stays
								// in view. For example, 20 rows before and 40 after selects row
								// 20.
								logListView.setSelection(size - contentNumBeforeRefresh);
							}else {
								logListView.setSelection(size - 1);
							}
						}
					}
				}else {
					// Ordinary reloads scroll to the newest message.
					logListView.setSelection(adapter.getCount() - 1);
				}
			}
			contentNumBeforeRefresh = size;
		}
	}

	/**
	 * The task does no background work. Its onPostExecute reloads the list with one more page on
	 * the main thread, which lets download callbacks request a refresh.
	 */
	public void listRefresh(int circleId) {
		if(refreshListLock!=null){
			synchronized (refreshListLock) {
				ListRefreshTask listRefreshTask = new ListRefreshTask();
				listRefreshTask.execute(Integer.valueOf(circleId));
			}
		}
	}

	/**
	 * isForward is set by transmitMessageToUser. Only the first reply after a forward produces the
	 * success toast, and that reply clears the flag.
	 */
	@Override
	public void OnESendMsgReplyResponse(final int umid, final String txt,
			int orgid, int replyType) {
		if(isForward){
			isForward = false;
			Message msgHandle = new Message();
			msgHandle.what = 4;
			msgHandle.obj = "转发成功";
			mHandler.sendMessage(msgHandle);
		}
	}

	// 获取到的群组成员列表
	@Override
	public void onGetAllCircleMember(int result, List<Object> memberlist,
									 int circleId, int version) {
		System.out.println("circle_chat  result:" + result + " list.size"
				+ memberlist.size() + "circleId:" + circleId + " version:"
				+ version + " this.version:" + this.version);
		if (result == 0 && memberlist != null && cmdb != null) {
			try {
				if (this.version < version || memberList.size() == 0) {
					cmdb.open();
					if (memberlist.size() > 0) {
						cmdb.deleteOneCircleData(circleId);
						cmdb.insertMoreData(memberlist);
					} else if (memberlist.size() == 0) {
						cmdb.deleteOneCircleData(circleId);
					}
					memberList = cmdb
							.queryMemberByCircleID(String.valueOf(circleid));
					cmdb.close();
					this.version = version;
					Message msg = mHandler.obtainMessage();
					msg.what = 2;
					msg.arg2 = circleId;
					msg.sendToTarget();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 重发消息
	 *
	 * @param circlemessage 内容
	 * @throws Exception
	 */
	private void resendCircleMessage(CircleMessage circlemessage,int pos)
			throws Exception {
		// Offline, it only shows the no-connection toast. Online, the message is sent again under
		// a fresh UUID, its row is replaced by one with the same date, and the list row at pos is
		// swapped in place.
		if (myApp.connNotificationState != 2)
			myApp.showNoConnectToast(this);
		else {
			if (circlemessage != null) {
				String content = circlemessage.getContent();
				// A fresh UUID makes the server treat this as a new message, not a repeat of the
				// failed one.
				UUID uuid = UUID.randomUUID();
				myApp.circleexchangeinfor.sendCircleMessageToServer(circleid,
						0, circlemessage.getContent(), myApp.packid, uuid);
				circleMsgDB.open();
				circleMsgDB.deleteOneData(circlemessage.getMsgstate(),
						circlemessage.getMsgdate());
				circleMsgDB.insertData(circlemessage.getMsgdate(), content, "",
						DataManager.getInstance().mySelf().UMId(), myApp.myName,
						circleid, myApp.packid, 0, 0, 0, uuid, 0);
				circleMsgDB.close();
				// The message is registered under its new packid and guid so send replies can
				// update it. packid is then advanced so no two outgoing messages share one.
				circlemessage.setMsgid(myApp.packid);
				circlemessage.setMsgstate(0);
				myApp.packidMap.put(myApp.packid, circlemessage);
				String uuidstr = uuid.toString();
				circlemessage.setGuid(uuidstr);
				MyApp.myApp.guidMap.put(uuidstr, circlemessage);
				myApp.packid++;
				adapter.msgList.set(pos, circlemessage);
				adapter.notifyDataSetChanged();
			} else
				UIToolKit.showToastShort(context, "重发消息为空，不能发送");
		}
	}

	/**
	 * Used only for its main-thread onPostExecute; doInBackground returns at once.
	 */
	private class ListRefreshTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			initChatContent(false,++Query_Content_Times,false,true);
		}

	}

	/**
	 * Same rule as initChatContent: a pending static position wins once and is then reset.
	 */
	private void setSelection(int pos) {
		if (position != -1) {
			logListView.setSelection(Circle_Chat.position);
			Circle_Chat.position = -1;
		} else {
			logListView.setSelection(pos);
		}
	}

	/**
	 * Sends one text message. The local row goes in first, so the message shows even if sending
	 * fails, and a send exception marks that row failed by its timestamp. circlemsgid captures
	 * packid before the increment, so the row, the protocol packet and packidMap all share it.
	 */
	private void sendCircleMsg(String content) {
		Logger.O("sendCircleMsg content:" + content);
		int circlemsgid = myApp.packid;
		circleMsgDB.open();
		long sendmsgtime = insertMsgTime();
		lastSendTime = sendmsgtime;
		UUID uuid = UUID.randomUUID();
		circleMsgDB.insertData(lastSendTime, content, "", DataManager.getInstance().mySelf().UMId(), myApp.myName, circleid, myApp.packid, 0, 0, 0, uuid, 0);
		circleMsgDB.close();
		try {
			myApp.circleexchangeinfor.sendCircleMessageToServer(circleid, 0, content, circlemsgid, (byte) 0, null, uuid);
		} catch (Exception ex) {
			ProtocolUtil.updateCircleMessageSendFailed(sendmsgtime, true, content);
			ex.printStackTrace();
		}

		CircleMessage cmsg = new CircleMessage();
		cmsg.setContent(content);
		cmsg.setMsgdate(sendmsgtime);
		cmsg.setUmid(DataManager.getInstance().mySelf().UMId());
		myApp.packidMap.put(myApp.packid, cmsg);
		String uuidstr = uuid.toString();
		cmsg.setGuid(uuidstr);
		MyApp.myApp.guidMap.put(uuidstr, cmsg);
		myApp.packid++;
	}

	/**
	 * Sends a media, location or card message whose database row the caller has already written,
	 * so nothing is inserted here. A time of 0 draws a fresh one, and a null UUID is replaced by a
	 * random one.
	 */
	private void sendCircleMsg(String content, int msgType, ArrayList<String> extraInfos, UUID uuid, long sendmsgtime) {
		Logger.i("ecirclechat", "sendCircleMsg content:" + content
				+ " msgType:" + msgType);
		int circlemsgid = myApp.packid;
		if(sendmsgtime==0){
			sendmsgtime = insertMsgTime();
		}
		lastSendTime = sendmsgtime;
		try {
			if(uuid==null){
				uuid = UUID.randomUUID();
			}
			myApp.circleexchangeinfor.sendCircleMessageToServer(circleid, 0,
					content, circlemsgid, (byte) msgType, extraInfos, uuid);

		} catch (Exception ex) {
			ProtocolUtil.updateCircleMessageSendFailed(sendmsgtime, true, content);
			ex.printStackTrace();
		}

		CircleMessage cmsg = new CircleMessage();
		cmsg.setContent(content);
		cmsg.setMsgdate(sendmsgtime);
		cmsg.setUmid(DataManager.getInstance().mySelf().UMId());
		// packid is advanced before the guid is attached. The stored object is the same either
		// way, so lookups by packid and by guid find it.
		myApp.packidMap.put(myApp.packid, cmsg);
		myApp.packid++;
		String uuidstr = uuid.toString();
		cmsg.setGuid(uuidstr);
		MyApp.myApp.guidMap.put(uuidstr, cmsg);
	}

	/**
	 * Updates this conversation's entry in the message list screen with the sent text and
	 * lastSendTime. Type 3 marks plain mode and 4 the enterprise variant, and the umid field
	 * carries the circle id.
	 */
	public void refreshMultiMsg(String content){
		cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
		msg.setLastContent(content);
		if(mode){
			msg.setMsgType(3);
		}else {
			msg.setMsgType(4);
		}
		msg.setUmid(""+circleid);
		msg.setLastDate(lastSendTime);
		msg.setName(circleName);
		MsgListUtils ml = new MsgListUtils();
		ml.setCount(false).update(msg);

	}

	/**
	 * Splits text into pieces of at most 900 characters. For example, 2000 characters give count 2
	 * and remain 200, sent as [0,900), [900,1800) and [1800,2000). Exactly 900 gives one piece and
	 * no remainder.
	 */
	private void multiSendCircleMsg(String content) {
		int length = content.length();
		int count = length / maxSendLeng;
		int remain = length % maxSendLeng;
		if (count == 0) {
			sendCircleMsg(content);
		} else {
			for (int i = 0; i < count; i++) {
				int start = i * maxSendLeng;
				int end = (i + 1) * maxSendLeng;
				String sendmsg = content.substring(start, end);
				sendCircleMsg(sendmsg);

			}
			if (remain > 0 && count > 0) {
				String sendmsg = content.substring(count * maxSendLeng,
						content.length());
				sendCircleMsg(sendmsg);
			}
		}
	}

	/**
	 * 清空右侧按钮的文字
	 */
	private void setEnterpriseCircleRightTitle() {
		// Used in the enterprise variant so the toggle shows no text in either state.
		bar_right.setText("");
		bar_right.setTextOff("");
		bar_right.setTextOn("");
	}

	/**
	 * flag 1 shows the expression grid (5 columns), 2 shows the voice panel, and 0 shows the
	 * attachment menu (4 columns). Each grid choice installs its own adapter and click listener,
	 * replacing the previous one.
	 */
	private void setGridView(int flag) {
		if (flag == EXPRESSION_GRIDVIEW) {
			menuGridView.setVisibility(View.VISIBLE);
			voiceservice.setVisibility(View.GONE);
			menuGridView.setSelector(new ColorDrawable(Color
					.parseColor("#dee3e8")));
			if (myApp.expressionList == null)
			myApp.initExpressionList();

			menuGridView.setBackgroundColor(Color.WHITE);
			menuGridView.setNumColumns(5);
			SimpleAdapter expressionAdapter = new SimpleAdapter(context,
					myApp.expressionList, R.layout.expressionitem,
					new String[]{"expressionImage", "expressionDescription"},
					new int[]{R.id.expressionIV_expressionItem,
							R.id.expressionItem_description});
			menuGridView.setAdapter(expressionAdapter);
			menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
										int position, long arg3) {
					HashMap<String, Object> map = myApp.expressionList
							.get(position);
					int selection = editText.getSelectionStart();
					editText.getText()
							.insert(selection,
									myApp.appendExpression((String) map
											.get("expressionCode")));
					input(editText, false);
				}
			});
		}
		if (flag == 2) {
			menuGridView.setVisibility(View.GONE);
			voiceservice.setVisibility(View.VISIBLE);
		}
		if (flag == MENU_GRIDVIEW) {
			menuGridView.setVisibility(View.VISIBLE);
			voiceservice.setVisibility(View.GONE);
			menuGridView.setSelector(new ColorDrawable(Color
					.TRANSPARENT));

			menuGridView.setNumColumns(4);
			menuGridView.setBackgroundColor(Color.parseColor("#f6f6f6"));
			SimpleAdapter menuAdapter = new SimpleAdapter(context,
					getMenuData(), R.layout.item_chat_menu, new String[]{"icon", "text"}, new int[]{R.id.icon, R.id.text});
			menuGridView.setAdapter(menuAdapter);
			menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
										int position, long arg3) {
					// Positions follow the getMenuData order: picture, camera, file, card,
					// location, video meeting. A user without a UM id (umid 0) is refused
					// pictures, cards and location.
					switch (position) {
						case 0:
							if (UIToolKit.checkNet(context)) {
								if(umid==0){
									UIToolKit.showToastShort(context, "非UM用户不能发送图片");
								}else{
									Intent grally = new Intent(context,ImagePickerMain.class);
									// The picker returns an "imagelist" array and a "thumbnail"
									// flag, which the REQUEST_GRALLY branch reads.
									grally.putExtra("flag","thumbnail");
									startActivityForResult(grally,REQUEST_GRALLY);
								}
							}
							break;
						case 1:

							if (UIToolKit.checkNet(context)) {
								// The camera writes straight into tempPic. The REQUEST_CARMER
								// result then checks that the file exists.
								initTempFile(StringToolKit.getTempPictureName("pic_"));
								Intent intent2 = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								if (tempPic != null) {
									intent2.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(tempPic));
								}
								startActivityForResult(intent2, REQUEST_CARMER);
							}
							break;
						case 2:// 文件
							// Files, cards and location need connection state 2. Pictures and
							// camera use UIToolKit.checkNet instead.
							if (app.connNotificationState != 2) {
								UIToolKit.showToastShort(context,"当前网络离线,不能发送文件");
								return;
							}
							if(menuGridView.getVisibility()==View.VISIBLE){
									menuGridView.setVisibility(View.GONE);
									expressionShown = false;
								}
								String number2 = DataManager.getInstance().mySelf().key();
								String name2 = MyApp.myApp.myName;
								Intent in = new Intent(context, FileExplorer.class);
								in.putExtra("number", number2);
								in.putExtra("name", name2);
								in.putExtra("umid", umid);
								in.putExtra("fromActivity", FileExplorer.LXCIRCLECHATMESSAGE);
								startActivityForResult(in, REQUEST_GETFILE);
							break;


						case 3:
							if(app.connNotificationState!=2){
								UIToolKit.showToastShort(context,"当前网络离线,不能发送名片");
								return;
							}
							if(umid==0){
								UIToolKit.showToastShort(context,"非UM用户不能发送名片");
							}else{
								if(menuGridView.getVisibility()==View.VISIBLE){
									menuGridView.setVisibility(View.GONE);
									expressionShown = false;
								}
								sendPersonalCard();
							}
							break;
						case 4:
							if(app.connNotificationState!=2){
								UIToolKit.showToastShort(context,"当前网络离线,不能发送位置");
								return;
							}
							if(umid==0){
								UIToolKit.showToastShort(context,"非UM用户不能发送位置");
							}else{
								String number =DataManager.getInstance().mySelf().key();
								String name=MyApp.myApp.myName;
								Intent mIntent=new Intent(context,LocationFromGaodeMap.class);
								double longitude=myApp.getLontitude();
								double latitude=myApp.getLatitude();
								mIntent.putExtra("Latitude",latitude);
								mIntent.putExtra("Lontitude",longitude);
								mIntent.putExtra("addressinfor", myApp.getAddressInfor());
								mIntent.putExtra("number", number);
								mIntent.putExtra("name", name);
								mIntent.putExtra("umid", umid);
								mIntent.putExtra("FromTAG",REQUEST_LOCATION);
								// The location client is started if idle, so the map screen has a
								// current position.
								LocationClient mLocationClient = myApp.getLocationClient();
								myApp.setMove(false);
								boolean isStarted = mLocationClient.isStarted();
								if(!isStarted){
									app.showLocationInvokeToast("对话界面发送地图,跳转到地图");
									mLocationClient.start();
								}
								if(menuGridView.getVisibility()==View.VISIBLE){
									menuGridView.setVisibility(View.GONE);
									expressionShown = false;
								}
								startActivityForResult(mIntent,REQUEST_LOCATION);
							}
							break;
						case 5:
							Intent video  = new Intent();
							video.setClass(context,VideoMeetByCircleSelect.class);
							video.putExtra("circleid",circleid);
							startActivity(video);
							break;
					}
				}
			});
		}
	}

	/**
	 * Builds the attachment menu. The order of the two parallel arrays fixes the click positions
	 * handled in setGridView.
	 */
	private ArrayList<HashMap<String, Object>> getMenuData() {
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
		String[] sc_title = {"图片", "拍照", "文件", "名片", "位置", "视频会议"};
		int[] sc_icon = {R.drawable.x_bg_icon_chat_pic,
				R.drawable.x_bg_icon_chat_camera,
				R.drawable.x_bg_icon_chat_file,
				R.drawable.x_bg_icon_chat_card,
				R.drawable.x_msg_lbs_btn,
				R.drawable.x_bg_icon_chat_videomeet};
		int len = sc_title.length;
		for (int i = 0; i < len; i++) {
			HashMap<String, Object> mitem = new HashMap<String, Object>();
			mitem.put("icon", sc_icon[i]);
			mitem.put("text", sc_title[i]);
			menuList.add(mitem);
		}
		return menuList;
	}

	/*
	 * 拍照/从相册选择的弹出菜单
	 */
	private void initPicPopup() {
		// Builds the camera-or-gallery popup once. showPicDialog creates it lazily and reuses it.
		List<String> title = new ArrayList<String>();
		title.add("拍照");
		title.add("从相册选择");
		umenu = new UMPop(context, title, R.layout.chat_menu_pop);
		umenu.setEventListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				// 关闭popup
				umenu.dismiss();
				switch (position) {
					case 0:
						if (UIToolKit.checkNet(context)) {
							initTempFile(StringToolKit.getTempPictureName("pic_"));
							Intent intent2 = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							if (tempPic != null) {
								intent2.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(tempPic));
							}
							startActivityForResult(intent2, REQUEST_CARMER);
						}
						break;
					case 1:

						if (UIToolKit.checkNet(context)) {
							Intent grally = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(grally, REQUEST_GRALLY);
						}
						break;
				}
			}
		});
	}

	/**
	 * Creates the popup on first use only.
	 */
	private void showPicDialog() {
		if (umenu == null)
			initPicPopup();
		umenu.Show();
	}




	/**
	 * Sets tempPic under the umcall/um_temp folder on external storage when that is available and
	 * both folders can be ensured, or in internal storage otherwise. If a folder check fails,
	 * tempPic keeps its previous value.
	 */
	private void initTempFile(String filename) {
		if (MobileToolKit.isSDCardEnable()) {
			Logger.i("sdcard is ok");
			String pathStr = Environment.getExternalStorageDirectory()
					+ "/umcall";
			File root = new File(pathStr);
			if (MobileToolKit.checkDir(root, true)) {
				String subPathStr = root.getPath()
						+ "/um_temp";
				Logger.i("umcall dir is ok");
				File path = new File(subPathStr);
				if (MobileToolKit.checkDir(path, true)) {
					tempPic = new File(path.getPath() + "/" + filename);
				}
			}
		} else {
			tempPic = FileStoreToolkit.getInnerStoreFile(context, filename, "");
		}
	}

	/**
	 * Dispatches every picker result. Camera shots go through a preview first, gallery pictures
	 * are queued one per URL, files go to initFileUpload, and the location, forward-target and
	 * card results are turned into sends.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String filepath;
		switch (requestCode) {
			case REQUEST_CARMER:
				if (tempPic != null && tempPic.exists()) {
					Intent previewIntent = new Intent(this,
							ImagePreviewActivity.class);
					previewIntent.putExtra("imgpath", tempPic.getPath());
					previewIntent.putExtra("imgsize",
							StringToolKit.parseBytesUnit(tempPic.length()));
					startActivityForResult(previewIntent, REQUEST_PREVIEW);
				} else {
					UIToolKit.showToastShort(context, "拍照失败");
				}
				break;

			case REQUEST_GRALLY:
				// Free space is checked for each picture. When external storage is unavailable
				// freeBlocks stays 0, so every picture is refused with the no-space toast.
				if (resultCode == RESULT_OK) {
					if (data != null) {
						String[] urls = data.getStringArrayExtra("imagelist");
						if (urls != null) {
							long freeBlocks = 0;
							boolean isSDCardEnable = MobileToolKit
									.isSDCardEnable();
							boolean isThumbnail = data.getBooleanExtra("thumbnail", true);
							for (String url : urls) {
								if (isSDCardEnable) {
									freeBlocks = new StatFs(Environment
											.getExternalStorageDirectory()
											.getPath()).getAvailableBlocks();
								}
								if (freeBlocks > 0) {
									// Each picture gets its own temp file before the bean is
									// queued, since initUploadPic writes the scaled or copied
									// image there.
									initTempFile(StringToolKit
											.getTempPictureName("pic_"));
									cHandler.obtainMessage(1,
											new PicInfoBean(url, tempPic
													.getPath(), tempPic
													.getName(), false, isThumbnail))
											.sendToTarget();
								} else {
									UIToolKit.showToastShort(context,
											"SD卡已无可用空间，不能发送");
								}
							}
						} else {
							UIToolKit.showToastShort(context, "没获取到图片");
						}
					} else {
						UIToolKit.showToastShort(context, "没获取到图片");
					}
				}
				break;

			case REQUEST_PREVIEW:
				// Only an accepted preview queues the camera file. That bean marks it as a camera
				// picture, so it is used in place and not copied.
				if (resultCode == RESULT_OK && tempPic != null && tempPic.exists())
					cHandler.obtainMessage(1,
							new PicInfoBean(tempPic.getPath(), tempPic.getName(), true))
							.sendToTarget();
				break;
			case REQUEST_GETFILE:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						filepath = data.getStringExtra("path");
						initFileUpload(filepath);
					}
				}
				break;
			case REQUEST_LOCATION:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						String mlatAndmlongti = data.getStringExtra("mlatAndmlongti");
						String locationInfor = data.getStringExtra("locationInfor");
						// The two coordinates fall back to fixed defaults when the picker leaves
						// them out.
						double myLatitude = data.getDoubleExtra("myLatitude", 36.067082);
						double myLongitude = data.getDoubleExtra("myLongitude", 120.382640);
						sendCircleLocationMsg(mlatAndmlongti,locationInfor,myLatitude,myLongitude);
					}
					// The list is reloaded after any successful location result, even without
					// data.
					cHandler.obtainMessage(5).sendToTarget();
				}
				break;
			case Request_Transmit_User:
				if (resultCode == RESULT_OK) {
					// The message saved at long-press time is forwarded to each selected user, one
					// send per user.
					ArrayList<User> userList = (ArrayList<User>) data.getSerializableExtra("data");
					int userSize = userList.size();
					if (userList != null && userSize > 0) {
						if (currentCircleMessage!=null) {
							if (userSize == 1) {
								transmitMessageToUser(userList.get(0), currentCircleMessage);
							} else {
								for (User user : userList) {
									transmitMessageToUser(user, currentCircleMessage);
								}
							}
						}
					}
				}
				break;
			case REQUEST_PERSONAL_CARD:

				if (data != null) {
					int contactId=data.getIntExtra("peronalInfor",0);
					int umid =data.getIntExtra("umid", 0);
					String number =data.getStringExtra("number");
					String personName = data.getStringExtra("name");
					// A positive contact id means a system contact; its name is replaced by the
					// one the picker returned. Otherwise only the user's own card can be sent, and
					// only when the number lacks the pending-verification marker.
					if(contactId>0){
						PersonalInfor personalInfor =SysContactToolkit.QueryDataTableInforByContactId(contactId, context);
						if(personalInfor!=null){
							if(!personalInfor.getName().equals(personName)){
								personalInfor.setName(personName);
							}
						}
						sendPersonalCardAction(personalInfor,umid);
					}else{
						if(umid==DataManager.getInstance().mySelf().UMId()&&!number.contains("待验证")){
							if(myApp.myName.length()>0){
								PersonalInforDB personDB=new PersonalInforDB(context);
								personDB.open();
								// The user's own card comes from the personal info table. If there
								// is none, a minimal card is built from the app name and number.
								PersonalInfor personalInfo=	personDB.queryAllPersonalInfor("0");
								personDB.close();
								if(personalInfo==null){
									personalInfo=new PersonalInfor();
									personalInfo.setName(MyApp.myApp.myName);
									personalInfo.setMobile(number);
								}
								sendPersonalCardAction(personalInfo,umid);
							}else{
								UIToolKit.showToastShort(context, "请编辑名片填写姓名");
							}
						}else{
							if(number.contains("待验证")){
								UIToolKit.showToastShort(context,"当前手机号未验证,不可发送个人名片");
							}
						}
					}
				}
				break;
		}
	}

	/*
	 * 上传图片
	 */

	public void uploadPic(String path,String fileMd5,String msgId) {
		// msgId is the row's UUID string, which the upload callbacks use to update the row state.
		// A synchronous failure marks the MD5 failed and refreshes the list.
		try {
			MyApp.myApp.gFileUploader.uploadFile(path, fileMd5, msgId, "",
					uploadPicListener);
		} catch (Exception ex) {
			if (adapter != null) {
				MyApp.myApp.upfileOk.put(fileMd5, -1);
				cHandler.obtainMessage(0).sendToTarget();
			}
			ex.printStackTrace();
		}
	}

	/**
	 * Latitude and longitude go into the extras in that order. The row is stored as type 5 with
	 * the coordinate string as remark, and its UUID and time are passed on so the sent message
	 * matches the row.
	 */
	private void sendCircleLocationMsg(String mlatAndmlongti,String addressinfor,double latitude,double longtitude) {
		ArrayList<String> extras = new ArrayList<String>();
		extras.add(String.valueOf(latitude));
		extras.add(String.valueOf(longtitude));
		String number = DataManager.getInstance().mySelf().key();
		int umid = DataManager.getInstance().mySelf().UMId();
		String name = myApp.myName;
		circleMsgDB.open();
		UUID uuid = UUID.randomUUID();
		long time = insertMsgTime();
		circleMsgDB.insertData_File(time,addressinfor,number,umid,name,circleid,myApp.packid,5,1,0,
				mlatAndmlongti, "", uuid, 0);
		circleMsgDB.close();
		sendCircleMsg(addressinfor,5,extras,uuid,time);
	}
	/*
	 * 图片下载进度的回调，显示到列表展示的图
	 */
	private TransFile.EventHandler pic_downFileEvent = new TransFile.EventHandler() {
		// Picture download events. Progress and status are kept in the current adapter's maps
		// under the file MD5, and a finish or failure also updates the message row state: 6 on
		// success and 5 on failure.
		@Override
		public void onTransData(long transfered, long total, TransFile obj) {
			if (adapter != null) {
				String level = FileUtils.getDecimalForTwo(transfered, total);
				adapter.downfileStatus.put(obj.getFileMD5Checksum(),
						level);
				adapter.downfileOk.put(obj.getFileMD5Checksum(), 0);
				cHandler.obtainMessage(0).sendToTarget();
			}
		}

		@Override
		public void onSuccess(TransFile obj) {
			if (adapter != null) {
				String fileMd5 = obj.getFileMD5Checksum();
				adapter.downfileOk.put(fileMd5, 1);
				cHandler.obtainMessage(0,2,6).sendToTarget();
			}
			// This local named adapter is a database helper, not the list adapter used just above.
			CircleMessagesDB adapter = new CircleMessagesDB(context);
			adapter.open();
			adapter.updatestate(6,obj.getPackid());
			adapter.close();
			// A refresh is requested only if the screen is still open.
			if(chatAct!=null){
				chatAct.listRefresh(chatAct.circleid);
			}
		}

		@Override
		public void onStart(TransFile obj) {
			MyApp.myApp.downfileStatus.put(obj.getFileMD5Checksum(),
					"0");
			cHandler.obtainMessage(0).sendToTarget();
			if (adapter != null) {
				adapter.downfileOk.put(obj.getFileMD5Checksum(), 0);
			}
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			Logger.i("circle_chat:" +e.toString());
			e.printStackTrace();
			if (chatAct != null) {
				adapter.downfileOk.put(obj.getFileMD5Checksum(), -1);
				cHandler.obtainMessage(2, "图片下载失败").sendToTarget();
			}
			CircleMessagesDB adapter = new CircleMessagesDB(context);
			adapter.open();
			adapter.updatestate(5,obj.getPackid());
			adapter.close();
			if(chatAct!=null){
				chatAct.listRefresh(chatAct.circleid);
			}
		}

		@Override
		public void onAborted(TransFile obj, String errorInfo) {
			if (chatAct != null) {
				adapter.downfileOk.put(obj.getFileMD5Checksum(), -1);
				cHandler.obtainMessage(2, errorInfo).sendToTarget();
			}
		}
	};
	/*
	 * 图片上传进度的返回，显示到列表展示的图
	 */
	private IFileUploadCallBack uploadPicListener = new IFileUploadCallBack() {
		// Picture upload events. Success sets row state 2 through the UUID carried as msgId, then
		// posts cHandler case 3 to send the group message. Failure sets state 5 and shows a toast.
		@Override
		public void onTrans(FileTransBean file, int progress) {
			if (adapter != null) {
				adapter.upfileStatus.put(file.getMd5(), "" + progress);
				cHandler.obtainMessage(0).sendToTarget();
			}
		}

		@Override
		public void onSuccess(FileTransBean file) {
			if (adapter != null) {
				MyApp.myApp.upfileOk.put(file.getMd5(), 1);
				cHandler.obtainMessage(0).sendToTarget();
			}
			if(circleMsgDB==null){
				circleMsgDB = new CircleMessagesDB(context);
			}
			circleMsgDB.open();
			circleMsgDB.updatestate(2,file.getMsgId());
			circleMsgDB.close();
			cHandler.obtainMessage(3, file).sendToTarget();
		}

		@Override
		public void onStart(FileTransBean file) {
			if (adapter != null) {
				adapter.upfileStatus.put(file.getMd5(), "0");
				cHandler.obtainMessage(0).sendToTarget();
			}
		}

		@Override
		public void onFail(FileTransBean file) {
			if (adapter != null) {
				MyApp.myApp.upfileOk.put(file.getMd5(), -1);
				cHandler.obtainMessage(0).sendToTarget();
			}
			if(circleMsgDB==null){
				circleMsgDB = new CircleMessagesDB(context);
			}
			circleMsgDB.open();
			circleMsgDB.updatestate(5,file.getMsgId());
			circleMsgDB.close();
			cHandler.obtainMessage(2, "图片传输失败").sendToTarget();
		}

		@Override
		public void onConnectError(FileTransBean file) {
			if (adapter != null) {
				MyApp.myApp.upfileOk.put(file.getMd5(), -1);
				cHandler.obtainMessage(0).sendToTarget();
			}
			cHandler.obtainMessage(2, "图片传输失败").sendToTarget();
		}

		@Override
		public void onConnect(FileTransBean file) {

		}
	};

	/*
	 * 语音留言按钮的触摸处理
	 */
	private View.OnTouchListener leaving_voice_message_ontouch = new View.OnTouchListener() {
		// Touch handling for a voice button. It differs from the icon listener in initViews by a
		// 60 px cancel threshold and by never undoing a cancel.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!UIToolKit.checkNet(context, false)) {
				if (!isNetNotConnectToastShow) {
					UIToolKit.showToastShort(context,
							getString(R.string.no_net_contect));
					cHandler.sendEmptyMessageDelayed(10, 3000);
				}
				isNetNotConnectToastShow = true;
				return false;
			}
			if (!MobileToolKit.isSDCardEnable()) {
				UIToolKit.showToastShort(context, "SD卡不存在或者不可用，不能语音留言");
				return false;
			}
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Logger.i("song", "ACTION_DOWN");
					voicePressed(true);
					break;
				case MotionEvent.ACTION_UP:
					Logger.i("song", "ACTION_UP");
					if (isbutton_voice_message_pressed
							&& !volumn_up_pressed) {
						voiceStop(true);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					Logger.i("song", "ACTION_MOVE");
					if (event.getY(0) < -60
							&& !volumn_up_pressed) {
						iscancelRecord = true;
						pop_tv_record_tip
								.setBackgroundResource(R.drawable.bg_popupwindow_cancelsend);
						pop_tv_record_tip.setText("松开手指,取消发送");
					}
					break;
				default:
					break;
			}
			return true;
		}
	};

	/*
	 * 语音上传进度的回调
	 */
	private IFileUploadCallBack uploadVoiceListener = new IFileUploadCallBack() {

		// Voice upload events. Each finish or failure removes the MD5 from upfileSet. Success
		// posts cHandler case 7, which sends the voice message with its duration.
		@Override
		public void onTrans(FileTransBean file, int progress) {
			MyApp.myApp.upfileStatus.put(file.getMd5(), "" + progress);
			cHandler.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onSuccess(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), 1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			cHandler.obtainMessage(0).sendToTarget();
			Message msg = cHandler.obtainMessage();
			msg.what = 7;
			msg.arg1 = 0;
			msg.obj = file;
			msg.sendToTarget();
		}

		@Override
		public void onStart(FileTransBean file) {
			MyApp.myApp.upfileStatus.put(file.getMd5(), "0");
			cHandler.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onFail(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), -1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			cHandler.obtainMessage(0).sendToTarget();
			cHandler.obtainMessage(2, "语音上传失败").sendToTarget();
		}

		@Override
		public void onConnectError(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), -1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			cHandler.obtainMessage(0).sendToTarget();
			cHandler.obtainMessage(2, "语音上传失败").sendToTarget();
		}

		@Override
		public void onConnect(FileTransBean file) {

		}
	};

	/*
	 * 文件下载进度的回调，下载完成后校验MD5
	 */
	public TransFile.EventHandler file_downFileEvent = new TransFile.EventHandler() {
		// File download events. Progress goes into the app-wide maps. On completion the file's MD5
		// is recomputed and compared before the row is marked as downloaded.
		@Override
		public void onStart(TransFile obj) {
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), 0);
			MyApp.myApp.downfileStatus.put(obj.getFileMD5Checksum(), "0");
			cHandler.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			Logger.i("file_downFileEvent:" + e.toString());
			e.printStackTrace();
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), -1);
			if (chatAct != null) {
				cHandler.obtainMessage(0).sendToTarget();
				cHandler.obtainMessage(2, "文件下载失败").sendToTarget();
			}
		}

		@Override
		public void onAborted(TransFile obj, String errorInfo) {
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), -1);
			if (chatAct != null) {
				cHandler.obtainMessage(0).sendToTarget();
				cHandler.obtainMessage(2, errorInfo).sendToTarget();
			}
		}

		// Returns the file's MD5 as lowercase hex, read in 1 KB blocks, or null if the path is not
		// a file or reading fails. BigInteger drops leading zeros, so the result can be shorter
		// than 32 characters.
		public String getFileMD5(File file) {
			if (!file.isFile()) {
				Logger.w(file.getAbsolutePath() + "is not a FILE");
				return null;
			}
			MessageDigest digest;
			byte[] buffer = new byte[1024];
			int len;
			try {
				digest = MessageDigest.getInstance("MD5");
				FileInputStream in = new FileInputStream(file);
				// read returns -1 at end of stream, and only the len bytes actually read go into
				// the digest.
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			BigInteger bigInt = new BigInteger(1, digest.digest());
			return bigInt.toString(16);
		}

		@Override
		public void onSuccess(TransFile obj) {
			File f = new File(obj.getFilePath());
			String md5 = getFileMD5(f);
			// 补齐十六进制字符串前面丢失的0
			while (md5 != null && md5.length() < 32) {
				md5 = "0" + md5;
			}
			// A match marks the row downloaded (6) and posts a file image refresh. A mismatch
			// marks it 3, deletes the bad file and reloads the list.
			if (md5 != null && md5.equals(obj.getFileMD5Checksum())) {
				MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), 1);
				CircleMessagesDB adapter = new CircleMessagesDB(context);
				adapter.open();
				adapter.updatestate(6, obj.getPackid());
				adapter.close();
				cHandler.obtainMessage(0, 3, 6).sendToTarget();
			} else {
				CircleMessagesDB adapter = new CircleMessagesDB(context);
				adapter.open();
				adapter.updatestate(3, obj.getPackid());
				adapter.close();
				f.delete();
				cHandler.sendEmptyMessage(5);
			}
		}

		@Override
		public void onTransData(long transfered, long total, TransFile obj) {
			String level = FileUtils.getXYPercent(transfered, total);
			Logger.w("-->down " + level + "%");
			MyApp.myApp.downfileStatus.put(obj.getFileMD5Checksum(), level);
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), 0);
			cHandler.obtainMessage(0).sendToTarget();
		}
	};

	/**
	 * Back goes to onBackPressed. Volume-up is taken over for recording unless a multi-card panel
	 * is open on a page other than 2; when offline, it shows the throttled toast and returns
	 * false. Volume-down lowers the music stream.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			if (LXMultiCard.act != null) {
				int index = LXMultiCard.act.panel.getCurrentIndex();
				if (index != 2) {
					return super.onKeyDown(keyCode, event);
				}
			}
			if (myApp.connNotificationState != 2) {
				if (!isNetNotConnectToastShow) {
					UIToolKit.showToastShort(context,
							getString(R.string.no_net_contect));
					cHandler.sendEmptyMessageDelayed(10, 3000);
				}
				isNetNotConnectToastShow = true;
				return false;
			} else {
				if (!isbutton_voice_message_pressed) {
					// The first key-down arms case 13 for one second later. A repeat after that
					// starts key recording, and earlier repeats are only counted.
					if (!volumn_up_pressed) {
						cHandler.sendEmptyMessageDelayed(13, 1000);
						volumn_up_pressed = true;
					}
					volumeVoiceMesageModeCount++;
					if (volumeAddMode == 1) {
						voicePressed(false);
						volumeAddMode = 0;
					}
					return true;
				}
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager manager = (AudioManager)
					getSystemService(Context.AUDIO_SERVICE);
			manager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Releasing volume-up cancels the pending arm. If recording had started, it is stopped and
	 * sent. Otherwise the press was short, so the music volume is raised here, since key-down
	 * consumed the key.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			cHandler.removeMessages(13);
			if (volumn_up_pressed && !isbutton_voice_message_pressed) {
				volumn_up_pressed = false;
				if (isbeginrecord) {
					voiceStop(false);

				} else {
					AudioManager manager = (AudioManager)
							getSystemService(Context.AUDIO_SERVICE);
					manager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					volumeAddMode = 0;
					volumeVoiceMesageModeCount = 0;
					return super.onKeyUp(keyCode, event);
				}
			}
			volumeAddMode = 0;
			volumeVoiceMesageModeCount = 0;
		} else {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	/**
	 * Dismisses the popup and stops recording. Unless cancelled, it stores and uploads the voice
	 * file. The duration is in whole seconds: 1.9 s becomes 1 and is sent, while 0.8 s becomes 0
	 * and is refused.
	 */
	private void voiceStop(boolean isButtonpressed) {
		try {
			Logger.i("语音对讲", "松开了");
			dismissPopWindow();
			if (isButtonpressed)
				isbutton_voice_message_pressed = false;
			RecordToFile.getInstance().StopRecordToFile();
			if (!iscancelRecord) {
				int during = (int) ((System.currentTimeMillis() - voicebegintime) / 1000);
				Logger.O("during:" +during);
				if (during < 1) {
					UIToolKit.showToastShort(context, "按住时间太短,请重试");
					isbeginrecord = false;
				} else {
						String fileMd5 = MD5Checksum
								.getMD5Checksum(voiceFilePath);
						String number = DataManager.getInstance().mySelf().key();
						voice_during = during;
						// The remark stores path, start time, duration and MD5, joined by colons.
						String extraString = voiceFilePath + ":" + voicecurrenttime
								+ ":" + String.valueOf(during) + ":" + fileMd5;
						circleMsgDB.open();
						long time = insertMsgTime();
						final UUID uuid = UUID.randomUUID();
						// The maps let uploadVoiceListener's case 7 send with this row's UUID and
						// time.
						timeMap.put(fileMd5,time);
						uuidMap.put(fileMd5,uuid);
						circleMsgDB.insertData_File(time,fileMd5, number, umid, myApp.myName, circleid, myApp.packid, 1, 1, 0, extraString,
								voiceFilePath, uuid, 0);
						circleMsgDB.close();

						isbeginrecord = false;
						initChatContent(false,++Query_Content_Times,false,true);
						uploadVoice(voiceFilePath, fileMd5, uuid.toString());
				}
			} else {
				// A cancel discards the file; isbeginrecord is reset here only for touch
				// recording.
				iscancelRecord = false;
				if (isButtonpressed)
					isbeginrecord = false;
			}
		} catch (Exception ex) {
			isbeginrecord = false;
			ex.printStackTrace();
		}
	}

	/**
	 * 语音消息发送按键事件处理
	 */

	private String voiceFilePath;

	/**
	 * Starts recording unless one is already running; users without a UM id are refused. The file
	 * name is the start time as 14 digits, year through second, under the download folder's voice
	 * subfolder.
	 */
	private void voicePressed(boolean isButtonPressed) {
		if(umid==0){
			UIToolKit.showToastShort(context, "非UM用户不能发送语音");
		}else{
			try {
				if (!isbeginrecord) {
					Logger.i("语音对讲", "按住了");
					isbeginrecord = true;
					if (isButtonPressed)
						isbutton_voice_message_pressed = true;
					setPopwindow(R.layout.popupcontent);
					showPopWindow(voice);
					SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
					voicebegintime = System.currentTimeMillis();
					voicecurrenttime = sdf0.format(new Date(voicebegintime))
							.replace("-", "");
					voicecurrenttime += sdf1
							.format(new Date(voicebegintime))
							.replace(":", "");
					voiceFilePath = FileUtils.getDownFilePath("voice/"
							+ voicecurrenttime);
					Logger.O(">>>>>>>>>>voiceFilePath:" + voiceFilePath);
					ThreadPool.runMethod(new Runnable() {
						@Override
						public void run() {
							try {
								// Any playback is stopped before recording starts. Case 9 is
								// posted only after StartRecordToFile returns without throwing.
								if (RecordToFile.getInstance().isRunning())
									RecordToFile.getInstance().StopPlay();
								RecordToFile.getInstance().StartRecordToFile(voiceFilePath);
								cHandler.sendEmptyMessage(9);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 录音提示popupwindow
	 */
	private void setPopwindow(int resid) {
		// A new popup is built for each recording, and its state and tip views are bound to the
		// fields that the animation and move handling update.
		pop = new PopupWindow(context);
		View member = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.popupcontent, null);
		pop_tv_recordstate = (TextView) member
				.findViewById(R.id.tv_recordstate);
		pop_tv_record_tip = (TextView) member.findViewById(R.id.recordtext);
		Logger.O("view:" + member);
		pop.setContentView(member);
	}

	/**
	 * 开始录音动画
	 */
	private void beginVoiceMsgAnim(int showtag) {
		// Each call reschedules itself through cHandler case 6 every 200 ms. Once the popup is
		// dismissed the chain stops.
		if (pop != null && pop.isShowing()) {
			switch (showtag) {
				case 0:
					pop_tv_recordstate
							.setBackgroundResource(R.drawable.leaving_voice_msg1);
					break;
				case 1:
					pop_tv_recordstate
							.setBackgroundResource(R.drawable.leaving_voice_msg2);
					break;
				case 2:
					pop_tv_recordstate
							.setBackgroundResource(R.drawable.leaving_voice_msg3);
					break;
				case 3:
					pop_tv_recordstate
							.setBackgroundResource(R.drawable.leaving_voice_msg4);
					break;
			}
			cHandler.sendEmptyMessageDelayed(6, 200);
		}
	}

	/**
	 * 关闭录音提示
	 */
	private void dismissPopWindow() {
		// Resetting the tag makes the next recording start its animation at frame 0.
		if (pop != null)
			pop.dismiss();
		pop_recordstateTag = 0;
	}


	/**
	 * A synchronous failure marks the MD5 failed, frees it in upfileSet and shows an error toast.
	 */
	public void uploadVoice(String filepath, String fileMd5, String msgId) {
		try {
			MyApp.myApp.gFileUploader.uploadFile(filepath, fileMd5, msgId, "",
					uploadVoiceListener);
		} catch (Exception ex) {
			MyApp.myApp.upfileOk.put(fileMd5, -1);
			MyApp.myApp.upfileSet.remove(fileMd5);
			Message msg = cHandler.obtainMessage();
			msg.what = 0;
			msg.sendToTarget();
			msg = cHandler.obtainMessage(2, "语音上传出错");
			msg.sendToTarget();
			ex.printStackTrace();
		}
	}

	/**
	 * The popup is a square of 200 px, or width/4 + 30 on screens narrower than 480 px; for
	 * example, 320 gives 110. The x offset centres it on screen relative to the icon.
	 */
	private void showPopWindow(View parent) {
		int[] position = new int[2];
		int popwidth = 200;
		voice.getLocationOnScreen(position);
		int windowheight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		int windowwidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		Logger.O("windowheight:" + windowheight + "postion:"
				+ +position[0] + " pos:" + position[1]);
		if (windowwidth > 0 && windowwidth < 480) {
			popwidth = windowwidth / 4 + 30;
		}
		pop.setHeight(popwidth);
		pop.setWidth(popwidth);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setAnimationStyle(0);
		int mywidth = -1 * position[0] + (windowwidth / 2 - popwidth / 2);
		int myheight = 50;
		// If the icon's top is more than 50 px below the point where the popup would be vertically
		// centred, the offset is that difference. For example, with height 800, size 200 and icon
		// top 700, 650 > 500, so the offset is 200. Otherwise it is 50.
		if(position[1] - 50 > windowheight / 2 + popwidth / 2){
			myheight = (position[1]) - (windowheight / 2 + popwidth / 2);
		}else {
			Logger.i("song", "myheight");
			myheight = 50;
		}

		pop.showAsDropDown(parent, mywidth,
				myheight);
	}

	/*
	 * 初始化文件上传，即存入数据库，刷新会话展示，然后上传
	 */
	private void initFileUpload(String filepath) {
		// Hashes the chosen file and refuses it while the same MD5 is still uploading. Otherwise
		// it stores a type-3 row with the file's extras and UUID, then posts cHandler case 4 (arg1
		// 4) to reload and start the upload.
		Logger.i("ecirclechat", "FileUploadInit>>>>>>>>>>>>filepath:"
				+ filepath);
		File tempPic = new File(filepath);
		if (tempPic != null) {
			String name = app.myName;
			String number = DataManager.getInstance().mySelf().key();
			try {
				String fileMd5 = MD5Checksum.getMD5Checksum(tempPic.getPath());
				Logger.d("--取到MD5:" + fileMd5);
				if (MyApp.myApp.upfileSet.contains(fileMd5)) {
					UIToolKit.showToastShort(context, "此文件正在发送中,不能重复发送");
				}else {
					// The MD5 stays in upfileSet until uploadFileListener or uploadFile removes
					// it.
					MyApp.myApp.upfileSet.add(fileMd5);
					ArrayList<String> extras =FileUtils.getFileExtra(tempPic.getPath());
					String extraString = "";
					String localpath = "";
					if (extras != null) {
						extraString = FileUtils.expandExtra(extras);
						localpath = tempPic.getAbsolutePath();					
					}
					Logger.d("--插入数据库");
					circleMsgDB.open();
					UUID uuid = UUID.randomUUID();
					long time = insertMsgTime();
					timeMap.put(fileMd5,time);
					uuidMap.put(fileMd5,uuid);
					circleMsgDB.insertData_File(time, fileMd5, number, umid, name,
							circleid, app.packid, 3, 1, 0, extraString, localpath,
							uuid, 0);
					circleMsgDB.close();
					String objstr = filepath + ":" + fileMd5;

					Message msg = cHandler.obtainMessage();
					msg.what = 4;
					msg.arg1 = 4;
					msg.obj = objstr;
					msg.sendToTarget();
					Logger.d("--刷新界面");
				}
			} catch (Exception ex) {
				Logger.e("FileUploadInit 出错");
				ex.printStackTrace();
			}
		}
	}

	/*
	 * 拿到文件路径，触发上传该文件
	 */
	public void uploadFile(String filepath, String fileMd5, String msgId) {
		// A synchronous failure frees the MD5 in upfileSet so the same file can be chosen again.
		try {
			MyApp.myApp.gFileUploader.uploadFile(filepath, fileMd5, msgId, "",
					uploadFileListener);
		} catch (Exception ex) {
			MyApp.myApp.upfileOk.put(fileMd5, -1);
			MyApp.myApp.upfileSet.remove(fileMd5);
			cHandler.obtainMessage(0).sendToTarget();
			Message msg = cHandler.obtainMessage(2, "文件上传出错");
			msg.sendToTarget();
			ex.printStackTrace();
		}
	}

	/**
	 * File upload events. Success posts three messages in order: the success toast, a refresh, and
	 * case 14, which sends the group message.
	 */
	private IFileUploadCallBack uploadFileListener = new IFileUploadCallBack() {

		@Override
		public void onTrans(FileTransBean file, int progress) {
			MyApp.myApp.upfileStatus.put(file.getMd5(), "" + progress);
			cHandler.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onSuccess(FileTransBean file) {
			String fileMd5 = file.getMd5();
			MyApp.myApp.upfileOk.put(fileMd5, 1);
			MyApp.myApp.upfileSet.remove(fileMd5);
			cHandler.obtainMessage(2, "文件上传成功").sendToTarget();
			cHandler.obtainMessage(0).sendToTarget();
			cHandler.obtainMessage(14, file).sendToTarget();

		}

		@Override
		public void onStart(FileTransBean file) {
			MyApp.myApp.upfileStatus.put(file.getMd5(), "0");
			cHandler.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onFail(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), -1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			cHandler.obtainMessage(0).sendToTarget();
			cHandler.obtainMessage(2, "文件上传失败").sendToTarget();
		}

		@Override
		public void onConnectError(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), -1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			cHandler.obtainMessage(0).sendToTarget();
			cHandler.obtainMessage(2, "文件上传失败").sendToTarget();
		}

		@Override
		public void onConnect(FileTransBean file) {

		}
	};

	/**
	 * Prepares one picture and stores its row on a pool thread. A gallery picture is either scaled
	 * with 480 and 960 and saved at quality 100, or copied unchanged. A camera picture is used
	 * where it is. Any failure posts a picture refresh with arg2 -1.
	 */
	private class initUploadPic extends Thread {
		private PicInfoBean picInfo;

		public initUploadPic(PicInfoBean picInfo) {
			this.picInfo = picInfo;
		}

		@Override
		public void run() {
			try {
				String fPath = picInfo.getDesPath();
				if (!picInfo.isCameraPic()) {
					if (picInfo.isBThumbnail()) {
						Bitmap bitmap = FileUtils.getImage(picInfo.getSrcPath(), 480,960);
						PictureToolKit.saveBitmap(new File(fPath), bitmap, 100);
					}else {
						org.apache.commons.io.FileUtils.copyFile(new File(picInfo.getSrcPath()), new File(fPath));
					}
				}
				// The MD5 is taken from the prepared file, so it identifies exactly what will be
				// uploaded. A rotated copy is also saved under um_tmp, named by that MD5.
				String fMd5 = MD5Checksum.getMD5Checksum(fPath);
				Bitmap bm = FileUtils.getImage(fPath);
				bm = MobileToolKit.rotateBitmap(bm, fPath);
				FileUtils.savePic2SD("um_tmp", fMd5, bm, 100);
				ArrayList<String> extras = FileUtils.getExtra(fPath);
                String extraString = "";
                if (extras != null) {
                	extraString = FileUtils.expandExtra(extras);
                }
				CircleMessagesDB picDB = new CircleMessagesDB(context);
				picDB.open();
				String number = DataManager.getInstance().mySelf().key();
				UUID uuid = UUID.randomUUID();
				long time = insertMsgTime();
				timeMap.put(fMd5, time);
				uuidMap.put(fMd5,uuid);
				picDB.insertData_File(time,fMd5, number, umid, myApp.myName,circleid,myApp.packid,2,
						1, 0,extraString,fPath,uuid,0);
				picDB.close();

				// Case 4 with arg1 3 reloads the list and uploads fPath under this row's UUID.
				String objstr = fPath + ":" + fMd5;
				Message msg = Circle_Chat.this.cHandler.obtainMessage();
				msg.what = 4;
				msg.arg1 = 3;
				msg.obj = objstr;
				msg.sendToTarget();
			} catch (Exception ex) {
				ex.printStackTrace();
				cHandler.obtainMessage(0, 2, -1).sendToTarget();
			}
		}
	}

	/**
	 * Shows the speaker bar now and hides it after delay ms. If it is already visible nothing is
	 * posted, so an earlier hide is not pushed back.
	 */
	private void showSpeakLineLayout(long delay) {
		if (speakLinelayout.getVisibility() != View.VISIBLE) {
			cHandler.sendEmptyMessage(12);
			cHandler.sendEmptyMessageDelayed(11, delay);
		}
	}

	/**
	 * 切换听筒/扬声器模式，以及点击播放/实时播放
	 */
	private void setspeakListener() {
		// The first bar switches the audio route between earpiece and speaker. The second switches
		// between tap-to-play and real-time playback through isRealtimePlay.
		speaksetLinelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AudioDevice.isSpeaker()) {
					AudioDevice.useSpeaker(context, false);
					tv_innerSpeak.setText("听筒模式");
					isOutSpeak = false;
				} else {
					AudioDevice.useSpeaker(context, true);
					tv_innerSpeak.setText("扬声器模式");
					isOutSpeak = true;
				}
			}
		});
		playSetLinelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRealtimePlay) {
					isRealtimePlay = false;
					tv_outSpeak.setText("点击播放");
				} else {
					isRealtimePlay = true;
					tv_outSpeak.setText("实时播放");
				}
			}
		});
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Acts only on flings that start in the upper half of the screen, with 50 px taken off the
	 * height. A vertical travel above 50 px also shows the speaker bar and, when the list is
	 * empty, starts a header refresh. Keyboard and panels are closed in either case.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		@SuppressWarnings("deprecation")
		int screenHeight = dm.heightPixels - 50;
		if (!(e1.getY() > screenHeight / 2)) {
			if (Math.abs(e1.getY() - e2.getY()) > 50) {
				showSpeakLineLayout(1200);
				if (adapter != null && adapter.getCount() == 0 && mPullToRefreshView != null)
					mPullToRefreshView.headerRefreshing();
			}
			if (imm!=null) {
				try {
					imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					keybroadShown = false;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			voiceservice.setVisibility(View.GONE);
			menuGridView.setVisibility(View.GONE);
			expressionShown = false;
			this.editText.clearFocus();
		}
		return false;
	}

	/**
	 * Only the x position is kept, for placing the message action popup.
	 */
	@Override
	public void onLongPress(MotionEvent event) {
		this.longPressX = (int) event.getX();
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

	/**
	 * Every touch reaches the gesture detector before normal dispatch, so flings and long presses
	 * are seen over child views. The children's result is still returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The card picker's result comes back as REQUEST_PERSONAL_CARD.
	 */
	private void sendPersonalCard() {
		Intent intent = new Intent(context, PersonalCardSelectActivity.class);
		intent.putExtra("tag", 1);
		startActivityForResult(intent, REQUEST_PERSONAL_CARD);
	}

	/**
	 * 发送个人的电话名片
	 *
	 */
	private void sendPersonalCardAction(PersonalInfor personalInfor,int umid){
		// Does nothing for a null card. A negative umid is sent as 0, and the extras carry name,
		// mobile and that umid. The card is stored as a type-6 row, then sent with the same UUID
		// and time.
		if(personalInfor!=null){
			if(umid<0) umid=0;
			// 我的umid号码
			int myUmid = DataManager.getInstance().mySelf().UMId();
			String number = DataManager.getInstance().mySelf().key();
			String myName=MyApp.myApp.myName;
			ArrayList<String> extras=new ArrayList<String>();
			extras.add(personalInfor.getName());
			extras.add(personalInfor.getMobile());
			extras.add(umid+"");
			String remark = FileUtils.expandExtra(extras);
			String content=PersonalCardToolKit.getPersonalInforEntity(personalInfor,context);
			circleMsgDB.open();
			UUID uuid = UUID.randomUUID();
			long time = insertMsgTime();
			circleMsgDB.insertData_File(time,content,number,myUmid,myName,
					circleid,myApp.packid,6,1,0,
					remark,"",uuid,0);
			circleMsgDB.close();

			Logger.e("sendPersonalCardAction uuid:"+uuid.toString());
			sendCircleMsg(content,6, extras, uuid, time);
			initChatContent(false,++Query_Content_Times,false,true);

		}
	}

	/**
	 * 显示popupwindow
	 */
	private void initAndShowPopupWindow(Context mContext,View mView,final CircleMessage circleMsg){

		// The four actions are built on every long press. Their ids are the COPY, TRANSMIT, ADD
		// and DELETE codes of this class.
		ActionItem copyItem=new ActionItem(Circle_Chat.COPY_ITEM_CODE,"复制",null);
		ActionItem transmitItem=new ActionItem(Circle_Chat.TRANSMIT_ITEM_CODE,"转发",null);
		ActionItem addItem=new ActionItem(Circle_Chat.ADD_ITEM_CODE,"添加",null);
		ActionItem deleteItem=new ActionItem(Circle_Chat.DELETE_ITEM_CODE,"删除",null);

		QuickAction mQuickAction = new QuickAction(mContext);
		mQuickAction.addActionItem(copyItem);
		mQuickAction.addActionItem(transmitItem);
		mQuickAction.addActionItem(addItem);
		mQuickAction.addActionItem(deleteItem);
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction quickAction, int pos,
									int actionId) {
				// Copy and add run only for text messages (type 0 or below). Forward and delete
				// work for every type, and other cases show a toast.
				if(!(actionId==Circle_Chat.COPY_ITEM_CODE||actionId==Circle_Chat.ADD_ITEM_CODE)||circleMsg.getMsgtype()<=0){
					switch (actionId) {
						case COPY_ITEM_CODE:
							clipboard.setText(circleMsg.getContent());
							break;
						case TRANSMIT_ITEM_CODE:
							Intent transMsg_select = new Intent(context,
									EnterpriseMultiSelect.class);
							transMsg_select.putExtra("mode", 16);
							startActivityForResult(transMsg_select, Request_Transmit_User);
							break;

						case ADD_ITEM_CODE:
							Intent addIntent=new Intent(context,AddMessageToSomeWhere.class);
							addIntent.putExtra(AddMsgToSomeWhere, circleMsg);
							startActivity(addIntent);
							break;
						case DELETE_ITEM_CODE:
							circleMsgDB.open();
							// Rows are deleted by guid and date. The reload keeps the current page
							// count so the view does not grow.
							circleMsgDB.deleteByGuid(circleMsg.getGuid(), circleMsg.getMsgdate());
							circleMsgDB.close();
							initChatContent(false,Query_Content_Times,false,true);
							break;
						default:
							break;
					}
				}else{
					mQuickAction.dismiss();
					UIToolKit.showToastShort(context, "目前只支持文字复制/添加");
				}
			}
		});
		mQuickAction.show(mView, longPressX);
	}

	/**
	 * Forwards one group message to a user as a direct message. isForward is raised so the next
	 * send reply shows a success toast. Types not listed, such as 4, are ignored.
	 */
	private void transmitMessageToUser(User user,CircleMessage msg) {
		isForward  = true;
		UMer umer = user.defaultUmer();
		switch (msg.getMsgtype()) {
			case 0:// 文本
				try {
					CreateMessageActivity_New2.sendMessageToMyApp(umer.UMId(),
							msg.getContent(), umer.key(), user.name(), 0, 0);
				} catch (Exception ex) {
					ProtocolUtil.updateMessageSendFailed(umer.key(),
							msg.getContent(), umer.UMId(), 0);
					ex.printStackTrace();
				}
				break;
			case 1:// 语音
				try {
					ArrayList<String> extras = FileUtils.getFileExtra(msg
							.getLocalpath());
					if (extras != null) {
						ArrayList<String> localRemark = FileUtils
								.getExtraInfos(msg.getRemark());
						int size = localRemark.size();
						// Voice forwards add the second-to-last remark entry when the remark has
						// more than two entries.
						if (localRemark != null && size > 2) {
							extras.add(localRemark.get(size - 2));
						}
					}
					myApp.message.sendMessage(umer.UMId(), myApp.messageId++,
							msg.getContent(), (byte) msg.getMsgtype(), extras,
							null, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 2:// 图片
				try {
					myApp.message.sendMessage(umer.UMId(),
							myApp.messageId++,
							msg.getContent(),
							(byte) msg.getMsgtype(),
							FileUtils.getExtra(FileUtils.getDownFilePath(msg.getRemark().split(":")[0])), null, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 3:// 文件
				try {
					// File extras come from the remark first. If that yields nothing, they are
					// read from the local file.
					ArrayList<String> infoArray =FileUtils.getFileExtraInfos(msg.getRemark());
					if(infoArray.size()==0){
						infoArray= FileUtils.getFileExtra(msg.getLocalpath());
					}
					myApp.message.sendMessage(umer.UMId(), myApp.messageId++,
							msg.getContent(), (byte) msg.getMsgtype(),
							infoArray,
							null, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 5:// 位置
				try {
					myApp.message.sendMessage(umer.UMId(), myApp.messageId++,
							msg.getContent(), (byte) msg.getMsgtype(),
							FileUtils.getExtraInfos(msg.getRemark()),
							null, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 6:// 名片
				try {
					myApp.sendMessage(umer.UMId(), msg.getContent(), umer.key(),
							user.name(),-1,"",0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
		}

	}
	// 文件无法打开时，询问是否打开文件所在目录

	private void showOpenFileErrorDialog(){
		// Offers to open the folder browser, in view-only mode, when a file cannot be opened.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("暂不支持此格式,是否打开文件所在目录?");
		builder.setNegativeButton("否", null);
		builder.setNeutralButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(context, FileExplorerNext.class);
				intent.putExtra("filetag", 0);
				intent.putExtra("isonlycheck",true);
				startActivity(intent);
			}
		});
		builder.show();
	}
	private PopupMenu popupMenu;

	/**
	 * Hands out message timestamps that never go backwards, even if the clock does. For example,
	 * if the last value was 1000 and the clock reads 990, it returns 1100. If the clock reads
	 * exactly 1000, it returns 1000 again. Static and synchronized, so all threads share the
	 * sequence.
	 */
	public static synchronized long insertMsgTime() {
		long currentTime = System.currentTimeMillis();
		if (currentTime < lastestCircleMsgTime) {
			currentTime = lastestCircleMsgTime + 100;
			lastestCircleMsgTime = currentTime;
		}else{
			lastestCircleMsgTime=currentTime;
		}

		return currentTime;
	}

	private boolean mode;
	private ToggleButton bar_right;
	/**
	 * This screen listens to both ends of the pull view, and the footer is enabled so pulling up
	 * also reloads.
	 */
	private void setPullToRefreshView(){
		mPullToRefreshView = (PullToRefreshMsgView) findViewById(R.id.pull_refresh_content);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setEnablePullLoadMoreDataStatus(true);
		mPullToRefreshView.setvisiblemFooterView(true);
	}



	/**
	 * After a one-second delay it loads one more page and keeps the earlier first message in view,
	 * then ends the header animation.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshMsgView view) {
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				initChatContent(false, ++Query_Content_Times,true,true);
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);


	}

	/**
	 * Same as the header pull, but the list is left at its last row.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshMsgView view) {
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				initChatContent(false, ++Query_Content_Times,true,false);
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}
	/**
	 * Requests 20 messages for this circle on a pool thread. Nothing is awaited here.
	 */
	private void getServerCircleMsg(){
		ThreadPool.runMethod(new Runnable() {
			@Override
			public void run() {
				try {
					app.enterprise.getServerCircleMsg.sendGetServerCircleMsg(circleid,0,20,0L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});}

	/**
	 * flag 0 builds the admin menu (manage, load messages) and 1 the member menu (view, load
	 * messages). Both use the same positions, 0 and 1, handled in the right-button listener.
	 */
	private List<PopupMenu.MenuBean> getPopMenuData(int flag){
		List<PopupMenu.MenuBean> dataList=new ArrayList<PopupMenu.MenuBean>(4);
		PopupMenu.MenuBean mb0=new PopupMenu.MenuBean(R.drawable.pop_echat,"管理讨论组");
		PopupMenu.MenuBean mb1=new PopupMenu.MenuBean(R.drawable.pop_echat,"查看讨论组");
		PopupMenu.MenuBean mb2=new PopupMenu.MenuBean(R.drawable.msg_multi_message,"加载消息");
			if(dataList.size()>0){
				dataList.clear();
			}
		switch (flag){
			case 0:
				dataList.add(mb0);
				dataList.add(mb2);
				break;
			case 1:
				dataList.add(mb1);
				dataList.add(mb2);
				break;
		}
		return dataList;
	}
	/**
	 * 要发送的文本内容
	 * @param content
	 */
	private void readySendMessage(String content) {
		// When offline it only shows a toast. When online, non-empty text is split and sent, the
		// conversation entry and list are refreshed, and input and panels are reset. The stored
		// draft is deleted whenever online, even for empty input.
		if(myApp.connNotificationState!= 2){
			myApp.showNoConnectToast(this);
		}else {
			if(content.length() == 0){
				UIToolKit.showToastShort(this,getString(R.string.message_is_empty_prompt));
			}else {
				multiSendCircleMsg(content);//分段发送消息
				refreshMultiMsg(content);//刷新消息列表
				initChatContent(false, ++Query_Content_Times,false,true);
				menuGridView.setVisibility(View.GONE);
				editText.setText("");
				expressionShown = false;
				keybroadShown = false;

			}
			synchronized (MyApp.myApp.msgLock) {
				CircleMessagesDB cmsgdb=new CircleMessagesDB(context);
				cmsgdb.open();
				cmsgdb.deleteOneDrafts(circleid, 1);
				cmsgdb.close();
			}
			this.content = "";
			MessageActivity_Ver3.isHaveDrafts= true;
		}
	}


	/**
	 * Looks the author up by UM id within the log's organisation, then by phone number. Returns
	 * null for a null log or when neither lookup finds a match.
	 */
	public StaffInfoBean getStaffObj(LXLogBean log) {
		StaffInfoBean bean=null;
		if (log!=null) {
			bean=StaffInforBeanDao.queryOneByUmid(log.getUmid(), log.getOrgId());
			if (bean==null) {
				bean=StaffInforBeanDao.queryOneByPhone(log.getUserId(), log.getOrgId());
			}
		}

		return bean;
	}
}
