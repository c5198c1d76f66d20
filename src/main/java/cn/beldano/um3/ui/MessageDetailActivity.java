/*
 * Runs a one-to-one chat screen for a single peer, identified by umid and number. It lists that
 * peer's rows from MessageDetailDBAdapter in a ChatMessageAdapter and sends text, pictures, files,
 * personal cards and held-button or volume-key voice recordings. Outgoing files are keyed by MD5
 * in MyApp.upfileSet and uploaded by FileUploadTask on ThreadPool. Each task ends by posting
 * eventHandler message 2 or 3, so the list is reloaded on the main thread. The activity registers
 * itself in the reply, message and CCReply handler maps of MyApp only between onResume and
 * onPause, and in the personal-card map from onCreate until onDestroy. The static liveInstance,
 * foregroundInstance and peerNumber fields expose the current screen to other code.
 */
package cn.beldano.um3.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.adapter.ChatMessageAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.protocol.Protocol_CCReply;
import cn.beldano.um3.protocol.Protocol_Message;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_Reply;
import cn.beldano.um3.service.ServiceEventCallback;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.MessageItemListener;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.ToastUtil;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.UMPop;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.enterprise.toolkit.ThreadPool;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The gesture listener is used only to watch for vertical flings, which show the speaker bar and
 * hide the keyboard. The reply and CCReply callbacks only log, and onReceiveMessage returns false.
 */
public class MessageDetailActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, Protocol_Reply.EventHandler,
		Protocol_PersonalCard_Message.EventHandler, Protocol_Message.EventHandler,
		Protocol_CCReply.EventHandler, ServiceEventCallback {

	/**
	 * Read from the intent extra "umid" and 0 when absent. The value 800 gets a fixed title here
	 * and a different chat-record number in stopVoiceRecording.
	 */
	int peerId;
	String contactName;

	/**
	 * Set in onCreate and cleared only in onDestroy, so it stays non-null while the screen is
	 * paused.
	 */
	public static MessageDetailActivity liveInstance;
	/**
	 * A one-shot row index: the next loadMessages scrolls to it and then resets it to -1, which
	 * means scroll to the last row.
	 */
	public static int pendingSelection = -1;
	/**
	 * Cleared in onPause and onDestroy and set again in onResume, so other code sees it as
	 * non-null only while a chat screen is in front.
	 */
	public static MessageDetailActivity foregroundInstance;
	/**
	 * Static, so a newly created chat screen overwrites the number seen by an older one still on
	 * the back stack.
	 */
	public static String peerNumber;

	public int stateCode;

	int chatStatus;

	private ContentResolver resolver;
	MessageDetailDBAdapter messageDao;
	MessageDBAdapter chatRecordDao;
	/**
	 * Slot 0 holds this peer's current query and is replaced on each reload. The array is wrapped
	 * in a MergeCursor for the adapter.
	 */
	private Cursor[] cursors;
	private Cursor mergedCursor;
	ChatMessageAdapter adapter;

	boolean active = false;
	boolean keyboardVisible = false;
	/**
	 * Toast text shown when MyApp reports the number is not activated and the user tries to record
	 * voice.
	 */
	final String notVerifiedHint = "当前号码未验证，不能进行此项操作";
	int touchStartX = 0;
	int touchStartY = 0;
	int touchLastY = 0;
	boolean touchMoved = false;
	MyApp app;

	public ListView messageList;
	EditText messageInput;
	ImageView sendButton;
	private ImageButton moreButton;
	Button leaveMessageButton;

	ClipboardManager clipboardManager;
	GridView expressionGrid;

	InputMethodManager inputMethodManager;

	private Handler refreshHandler;

	private GestureDetector gestureDetector; // 用户手指手势探测器

	UMPop attachMenu;
	TextView titleView;
	Context context = this;
	/**
	 * Target of prepareTempFile under umcall/um_temp on the SD card. It keeps its earlier value
	 * when the card or the directories are unavailable.
	 */
	File pendingFile = null;
	/**
	 * Copied from the intent. DelayedRefreshTask sends the intent's "path" only when this is not
	 * -1.
	 */
	int fileExplorerTag = -1;
	/**
	 * Request codes matched in onActivityResult. The personal-card picker uses the literal 2
	 * instead.
	 */
	public static int REQUEST_TAKE_PHOTO = 9;
	public static int REQUEST_PICK_IMAGE = 10;
	/**
	 * Millisecond time at which recording started; the stored duration is measured from it when
	 * the recording stops.
	 */
	long voiceStartTime = 0;
	String voiceFilePath;
	String voiceFileName = "";
	public boolean audioWasOn = false;
	/**
	 * Seconds of the last stored recording. FileUploadTask.onSuccess appends it to a voice
	 * message's extras, so a later recording overwrites it for any upload still in flight.
	 */
	public int voiceDuration = 0;
	/** 语音是否处于按下状态 */
	boolean voicePending = false;
	// 录制语音辅助popup控件
	public PopupWindow voicePopup;
	TextView recordStateView;
	TextView recordTextView;
	/**
	 * True while a finger is down on the leave-message button. While it is set, the volume key
	 * neither starts nor stops a recording.
	 */
	boolean voiceHeld = false;

	/**
	 * Frame index 0..3 for the recording animation. Message 6 advances it and dismissVoicePopup
	 * resets it to 0.
	 */
	int voiceLevel;
	/**
	 * Set by ACTION_CANCEL or ACTION_OUTSIDE so stopVoiceRecording discards the take instead of
	 * storing it.
	 */
	boolean voiceCancelled;
	public String pendingFilePath;
	/**
	 * Guard shared by start and stop: a second start is ignored, and a stop without a start only
	 * resets voiceCancelled.
	 */
	boolean voiceRecording;
	/**
	 * Toast de-duplication flags. Each is set when its toast is shown and cleared 3 s later by
	 * eventHandler message 8 or 10.
	 */
	boolean noSimToastShown;
	boolean noNetToastShown;

	public LinearLayout speakStatusLayout;// 扬声器状态横条
	public LinearLayout playSetLayout;// 播放方式设置横条
	public LinearLayout speakSetLayout;// 录音设置横条
	public TextView innerSpeakView;// 外放还是内放
	public TextView outSpeakView;

	/**
	 * Each listener keeps a reference to this activity and calls back into its fields and methods.
	 */
	MessageItemListener itemActionListener = new ItemActionListener(this);
	MessageItemListener sendListener = new SendListener(this);
	MessageItemListener itemStateListener = new ItemStateListener(this);
	public MessageItemListener forwardListener = new ForwardListener(this);
	MessageItemListener itemPlayListener = new ItemPlayListener(this);

	/**
	 * Main-thread dispatcher. 0, 2 and 3 reload the list (2 after a successful upload, 3 after a
	 * failed one), 1 sends a picture, 4 uploads a file, 6 animates recording, 8 and 10 re-enable
	 * toasts, 11 and 12 hide and show the speaker bar.
	 */
	Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Posted by onUpdate so a service event reloads on this thread.
				loadMessages();
				messageList.setSelection(adapter.getCount() - 1);
				break;
			case 1:
				try {

					String path = (String) msg.obj;
					// The sent name comes from pendingFile, so the posted path must be the one
					// prepared in pendingFile.
					sendPictureFile(path, pendingFile.getName());

				} catch (Exception e) {
					Logger.error("上传图片失败：" + e.toString());
				}
				break;

			case 2:
				// messageDao is null after onDestroy, and upload callbacks can still post here.
				// The check skips the reload on a destroyed screen.
				if (messageDao == null)
					break;
				loadMessages();
				messageList.setSelection(adapter.getCount() - 1);
				break;
			case 3:
				if (messageDao == null)
					break;
				loadMessages();
				messageList.setSelection(adapter.getCount() - 1);
				break;
			case 4:
				// obj 为 "文件路径:md5"
				uploadFile((String) msg.obj);
				break;
			case 6:
				// Forms a loop together with updateVoiceLevel, which reposts 6 every 200 ms. The
				// level wraps, for example 3 becomes (3+1)%4 = 0, and the loop stops once the
				// popup is no longer showing.
				if (voicePopup != null && voicePopup.isShowing()) {
					voiceLevel = (voiceLevel + 1) % 4;
					updateVoiceLevel(voiceLevel);
				}
				break;
			case 8: {
				noSimToastShown = false;
				break;
			}
			case 10: {
				noNetToastShown = false;
				break;
			}
			/** 隐藏扬声器状态横条 */
			case 11:
				Logger.tagInfo("messagedetail", "line>>>>>My handler");
				speakStatusLayout.setVisibility(View.GONE);
				break;
			/** 显示扬声器状态横条并刷新状态 */
			case 12:
				speakStatusLayout.setVisibility(View.VISIBLE);
				if (AudioDevice.isSpeaker())
					innerSpeakView.setText("使用扬声器播放");
				else
					innerSpeakView.setText("使用听筒播放");
				break;
			}
		}
	};

	/**
	 * Returns the login phone only when the app is activated, the peer is the user's own umid and
	 * the phone is non-blank. Otherwise it returns an empty string.
	 */
	final String getVerifyTarget() {
		if (!MyApp.myApp.isActivated
				|| peerId != DataManager.getInstance().mySelf().UMId()
				|| !StringToolKit.notBlank(MyApp.myApp.loginphone))
			return "";
		return MyApp.myApp.loginphone;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the peer from the intent, binds every view and listener, and schedules the first
		// full load through uiHandler. The load is deferred rather than done here.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		app = MyApp.myApp;
		// Registered here and removed only in onDestroy, unlike the other three maps, which
		// onResume and onPause manage.
		app.personalCardMessage.ehMap.put("MessageDetailActivity", this);
		Intent intent = getIntent();

		peerNumber = intent.getStringExtra("number");
		contactName = intent.getStringExtra("name");
		peerId = intent.getIntExtra("umid", 0);

		String path = intent.getStringExtra("path");
		fileExplorerTag = intent.getIntExtra("fileexplorertag", -1);
		Logger.debug("onCreate number" + peerNumber + " name:" + contactName
				+ " umid:" + peerId);
		// With no "number" extra, the first non-blank key among umer1, umer2 and umer3 of the
		// cached user is used. If none is found, the umid is used as text; for example umid 1234
		// with no cached user gives "1234".
		if (peerNumber == null) {
			peerNumber = peerId + "";
			User friend = app.getUserByUmid(peerId);
			if (friend != null) {
				if (!StringToolKit.isBlank(friend.umer1().key()))
					peerNumber = friend.umer1().key();
				else if (!StringToolKit.isBlank(friend.umer2().key()))
					peerNumber = friend.umer2().key();
				else if (!StringToolKit.isBlank(friend.umer3().key()))
					peerNumber = friend.umer3().key();
				else
					peerNumber = peerId + "";
			} else {
				peerNumber = peerId + "";
			}
		}

		// A chat with oneself is titled with the user's own name, or with a fixed label when that
		// name is empty.
		if (peerId == 800)
			contactName = "UM小秘书";
		else if (peerId == DataManager.getInstance().mySelf().UMId()) {
			contactName = MyApp.myApp.myName;
			if (contactName.length() == 0)
				contactName = "本机";
		}
		// 手势识别初始化
		gestureDetector = new GestureDetector(this);

		// Cleared again in onStop.
		app.currentMessageUMid = peerId;
		chatStatus = intent.getIntExtra("status", 0);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		// Both statics point here from creation, so the first onResume does not reload; the
		// delayed refresh does that.
		foregroundInstance = this;
		liveInstance = this;
		chatRecordDao = new MessageDBAdapter(this);
		messageDao = new MessageDetailDBAdapter(this);
		resolver = this.getContentResolver();
		cursors = new Cursor[2];
		setContentView(R.layout.messagedetail);

		/** 关联控件 */
		speakStatusLayout = (LinearLayout) findViewById(R.id.speakstatuslinelayout);
		speakSetLayout = (LinearLayout) findViewById(R.id.speakset_linelayout);
		playSetLayout = (LinearLayout) findViewById(R.id.playset_linelayout);
		innerSpeakView = (TextView) findViewById(R.id.innerspeak);
		outSpeakView = (TextView) findViewById(R.id.outspeak);
		/** 添加事件响应 */
		bindSpeakLayoutClicks();

		TextView backView = (TextView) findViewById(R.id.back_messageDetail);
		titleView = (TextView) findViewById(R.id.messagedetail_topbar_name);
		ImageView callView = (ImageView) findViewById(R.id.messageDetail_call);
		leaveMessageButton = (Button) findViewById(R.id.button_leaving_message);
		messageList = (ListView) findViewById(R.id.messageDetailList_messageDetail);
		moreButton = (ImageButton) findViewById(R.id.messagedetail_choose_more_imgbtn);
		messageInput = (EditText) findViewById(R.id.editText_messageDetail);
		sendButton = (ImageView) findViewById(R.id.send_message);
		expressionGrid = (GridView) findViewById(R.id.expressionGridView_messageDetail);

		// The bottom grid starts as the five-item attach menu; choosing its first item turns it
		// into the emoticon grid.
		setupMenuGrid(0);
		initAttachMenu();

		messageInput.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Keeps the send button hidden while the input is empty, counting whitespace as
				// text.
				if (s.toString().length() <= 0) {
					sendButton.setVisibility(View.GONE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});
		leaveMessageButton.setOnTouchListener(leaveTouchListener);


		ToastUtil.setPressedImage(sendButton, R.drawable.send_sms_image_pressed);
		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					inputMethodManager.showSoftInput(messageInput, 0);
					// Re-checks the send button 200 ms after the keyboard is requested, through
					// uiHandler message 1.
					uiHandler.sendEmptyMessageDelayed(1, 200);
				}
			}
		});

		messageInput.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				uiHandler.sendEmptyMessageDelayed(1, 200);
			}
		});
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (keyboardVisible)
					keyboardVisible = false;
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
				finish();
			}
		});
		// The title is the contact name followed by a small bullet. refreshHandler rebuilds the
		// same markup when a card arrives.
		Spanned html_content = Html
				.fromHtml(contactName + "<font size=\"3\">&nbsp;•"
						+ "</font>");
		titleView.setText(html_content);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPersonalCardPicker();
			}
		});
		callView.setOnClickListener(new CallClickListener(this));
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 切换底部菜单
				if (expressionGrid.getVisibility() == View.GONE) {
					inputMethodManager.hideSoftInputFromWindow(messageInput
							.getWindowToken(), 0);
					expressionGrid.setVisibility(View.VISIBLE);
				} else {
					expressionGrid.setVisibility(View.GONE);
				}
			}
		});
		sendButton.setOnClickListener(new SendClickListener(this));
		bindItemClick();
		messageList.setOnItemLongClickListener(new MessageLongClickListener(this));
		// Created on the main thread, so the card callback can post here to touch the title and
		// adapter on that thread. Only arg1 1 does anything.
		refreshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case 0:
					break;
				case 1: {
					titleView.setText(Html.fromHtml(contactName
							+ "<font size=\"3\">&nbsp;•" + "</font>"));
					adapter.notifyDataSetChanged();
					break;
				}
				}
			}
		};
		// Marks this peer's rows read in the message list screen when that screen exists.
		if (MessageActivity_Ver3.act != null) {
			MessageActivity_Ver3.act.markReadMsgByPhone(peerNumber);
			MessageActivity_Ver3.act.markReadMsgDetailByPhone(peerId, peerNumber);
		}
		expressionGrid.setVisibility(View.GONE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (path != null)
			pendingFilePath = path;
		// Message 0 posts delayedRefresh 1500 ms later, so the first full load and any file handed
		// in with the intent run about 1.7 s after creation.
		uiHandler.sendEmptyMessageDelayed(0, 200);
		Logger.debug("oncreate fileexplorertag:" + fileExplorerTag + " file_path:"
				+ pendingFilePath);
		// Switches playback to the earpiece if the speaker was on, then stores the route actually
		// in effect.
		if (AudioDevice.isSpeaker()) {
			AudioDevice.useSpeaker(foregroundInstance, false);
			audioWasOn = AudioDevice.isSpeaker();
		}
		showSpeakLine(3000);
	}

	Runnable delayedRefresh = new DelayedRefreshTask(this);

	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				eventHandler.postDelayed(delayedRefresh, 1500);
				break;
			case 1:
				sendButton.setVisibility(messageInput.getText().length() <= 0 ? View.GONE
						: View.VISIBLE);
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// friendInfoProtocol is not removed here; it was registered in onCreate and stays until
		// onDestroy, so card messages still reach onGetSendPersonalCardMessage while paused. The other three
		// listeners exist only between onResume and onPause.
		app.reply.ehMap.remove("MessageDetailActivity");
		app.message.ehMap.remove("MessageDetailActivity");
		app.CCReply.ehMap.remove("MessageDetailActivity");

		MobclickAgent.onPause(this);
		foregroundInstance = null;
		// Stops a recording that is still running so it does not continue while the screen is
		// paused.
		if (RecordToFile.getInstance().isRunning()) {
			try {
				RecordToFile.getInstance().StopRecordToFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.reply.ehMap.put("MessageDetailActivity", this);
		app.message.ehMap.put("MessageDetailActivity", this);
		app.CCReply.ehMap.put("MessageDetailActivity", this);
		app.personalCardMessage.ehMap.put("MessageDetailActivity", this);

		MobclickAgent.onResume(this);
		MyApp.currentActivity = this;
		app.callLogOrMessageDetailActivityFlag = 2;
		// foregroundInstance is null after onPause, so returning to the screen reloads the list,
		// while the first resume after onCreate does not.
		if (foregroundInstance == null) {

			foregroundInstance = this;
			loadMessages();
		}
		Logger.debug("onResume fileexplorertag:" + fileExplorerTag + " file_path:"
				+ pendingFilePath + "FileExplorerNext.path is null:"
				+ (FileExplorerNext.path == null));
		// FileExplorerNext.path is a one-shot handoff from the file picker. It is cleared
		// as soon as it is read, and an empty string means nothing was chosen.
		if (FileExplorerNext.path != null) {
			pendingFilePath = FileExplorerNext.path;
			FileExplorerNext.path = null;
			if (pendingFilePath.length() > 0)
				sendFileMessage(pendingFilePath);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fields are nulled so late handler messages and tasks find messageDao or messageList
		// null and skip their work.
		foregroundInstance = null;
		liveInstance = null;
		attachMenu = null;
		adapter = null;
		messageDao = null;
		chatRecordDao = null;
		mergedCursor = null;
		messageList = null;
		resolver = null;
		// Only slot 0 is closed, the one loadMessages and refreshAdapter fill.
		if (cursors[0] != null)
			cursors[0].close();
		cursors = null;
		refreshHandler = null;
		inputMethodManager = null;
		clipboardManager = null;
		gestureDetector = null;
		pendingFile = null;
		app.reply.ehMap.remove("MessageDetailActivity");
		app.personalCardMessage.ehMap.remove("MessageDetailActivity");
		app.message.ehMap.remove("MessageDetailActivity");
		app.CCReply.ehMap.remove("MessageDetailActivity");
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Tells MyApp no chat is in front any more, undoing the value set in onCreate.
		app.currentMessageUMid = 0;
	}

	@Override
	public void onBackPressed() {
		Logger.debug("onBackPressed===>>>>>>>>>>>");

		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.debug("event.getKeyCode():" + event.getKeyCode());
		boolean flag = false;
		// Back hides the keyboard and finishes the screen instead of handing the key to the
		// default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (keyboardVisible)
				keyboardVisible = false;
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
			finish();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			Logger.debug("event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP");
			// The checks for volume-up recording run in order: connection state 2, activation,
			// then SD card. The first failure shows at most one toast per 3 s and returns false.
			if (app.connNotificationState != 2) {
				if (!noNetToastShown) {
					UIToolKit.showToastShort(context, getString(R.string.no_net_contect));
					eventHandler.sendEmptyMessageDelayed(10, 3000);
				}
				noNetToastShown = true;
				return flag;
			}
			// The activation and SD-card checks share noSimToastShown, so one toast suppresses the
			// other for 3 s.
			if (!app.isActivated) {
				if (!noSimToastShown) {
					UIToolKit.showToastShort(context, notVerifiedHint);
					eventHandler.sendEmptyMessageDelayed(8, 3000);
				}
				noSimToastShown = true;
				return flag;
			}
			if (!MobileToolKit.isSDCardEnable()) {
				if (!noSimToastShown) {
					UIToolKit.showToastShort(context, "SD卡不存在或者不可用，不能语音留言");
					eventHandler.sendEmptyMessageDelayed(8, 3000);
				}
				noSimToastShown = true;
				return flag;
			}
			// Key repeat calls this again while the key is held, but startVoiceRecording ignores
			// calls once voiceRecording is set.
			if (!voiceHeld) {
				voicePending = true;
				startVoiceRecording();
			}
			flag = true;
			return flag;
		}
		flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Volume-up release always reports the key handled, even when no recording was started by
		// it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			Logger.debug("event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP");
			if (voicePending && !voiceHeld) {
				voicePending = false;
				stopVoiceRecording();
			}
		} else {
			flag = super.onKeyUp(keyCode, event);
		}
		return flag;
	}

	/**
	 * Walks rows from newest to oldest. Any row whose column 1 is 6 and whose key (column 3)
	 * matches no entry in app.upfileSet is set to status 4, using the row's column 2 as the
	 * key for the update.
	 */
	final synchronized void checkFileMessages() {
		// checkFileMessages, loadMessages and refreshAdapter are synchronized on this activity.
		// RefreshListTask calls this one on a background thread, so the open and close of the
		// shared messageDao do not interleave.
		messageDao.open();
		boolean match = false;

		Cursor cursor = messageDao.queryDataByUmid(peerId);
		// The loop starts at the last row and steps back once per row, reading columns 1, 2 and 3
		// of each.
		cursor.moveToLast();
		for (int m = 0; m < cursor.getCount(); m++) {
			if (cursor.getInt(1) == 6) {
				match = app.upfileSet.contains(cursor.getString(3));
				if (!match) {
					messageDao.updateSaveState(4, peerNumber, cursor.getLong(2));
				}
			}
			cursor.moveToPrevious();
		}
		cursor.close();
		messageDao.close();
	}

	public synchronized void loadMessages() {
		messageDao.open();
		Logger.info("msg detail initList number=" + peerNumber + " umid:"
				+ peerId);
		// The old cursor is closed only after the merged cursor is rebuilt. If the query throws,
		// it stays open and the adapter is built on the previous mergedCursor.
		Cursor oldCursor = cursors[0];
		try {
			cursors[0] = messageDao.queryDataByUmid(peerId);
			Log.v("mylog", "messageDetail initList" + cursors[0].getCount());
			mergedCursor = new MergeCursor(cursors);
			if (oldCursor != null)
				oldCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A new adapter is built on every reload instead of swapping the cursor, so the list loses
		// its position unless a selection is set below.
		adapter = new ChatMessageAdapter(this, mergedCursor, peerNumber,
				peerId, contactName, sendListener, forwardListener);
		messageDao.close();
		messageList.setAdapter(adapter);
		Logger.debug(" selection:" + pendingSelection);
		if (pendingSelection != -1) {
			Logger.debug("selection:" + pendingSelection);
			messageList.setSelection(pendingSelection);
			pendingSelection = -1;
		} else {
			messageList.setSelection(adapter.getCount() - 1);
		}
		// A new scroll listener is installed on every reload and replaces the previous one.
		messageList.setOnScrollListener(new MessageScrollListener(this));
	}

	/**
	 * Like loadMessages, this opens and closes messageDao around the query. It keeps the view one row above
	 * pos, for example pos 5 selects row 4; pos 0 or 1 leaves the default position.
	 */
	public synchronized void refreshAdapter(int pos) {
		messageDao.open();
		Cursor oldCursor = cursors[0];
		cursors[0] = messageDao.queryDataByUmid(peerId);
		Log.v("mylog", "messageDetail initList" + cursors[0].getCount());
		mergedCursor = new MergeCursor(cursors);
		adapter = new ChatMessageAdapter(this, mergedCursor, peerNumber,
				peerId, contactName, sendListener, forwardListener);
		messageDao.close();
		messageList.setAdapter(adapter);
		// The old cursor is closed after the list takes the new adapter, so the list never draws
		// from a closed cursor.
		if (oldCursor != null)
			oldCursor.close();
		if (pos > 1) {
			messageList.setSelection(pos - 1);
		}

	}

	@Override
	public void onGetSendPersonalCardMessage(int type, int umId, int ownerUmid, String extern,
			PersonalInfor info, int replyCode) {
		// Card events for other peers are ignored. The update goes through refreshHandler because
		// this callback only posts and never touches views itself.
		if (umId == peerId) {
			Message msg = refreshHandler.obtainMessage();
			msg.arg1 = 1;
			msg.sendToTarget();
		}
	}

	/**
	 * Type 1 fills the grid with emoticons, type 0 with the attach menu; any other value leaves it
	 * unchanged. The item click listener is replaced each time.
	 */
	final void setupMenuGrid(int type) {
		if (type == 1) {
			// 自带表情

			// 设置GridView选择样式
			expressionGrid.setSelector(new ColorDrawable(Color
					.parseColor("#dee3e8")));
			// The emoticon list is built lazily in MyApp the first time this grid is shown.
			if (app.expressionList == null) {
				app.initExpressionList();
			}
			// 设置背景及列数
			expressionGrid.setBackgroundColor(Color.WHITE);
			expressionGrid.setNumColumns(5);// 自带表情设置为5列
			// 创建adapter并绑定
			SimpleAdapter sa = new SimpleAdapter(this, app.expressionList,
					R.layout.expressionitem, new String[] {
							"expressionImage", "expressionDescription" },
					new int[] { R.id.expressionIV_expressionItem,
							R.id.expressionItem_description });
			expressionGrid.setAdapter(sa);
			expressionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping an emoticon appends its text code, not an image, to the input.
					messageInput.append(String.valueOf(app.expressionList.get(position).get(
							"expressionCode")));
				}
			});

		}
		if (type == 0) {
			expressionGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
			expressionGrid.setNumColumns(4);
			expressionGrid
					.setBackgroundResource(R.drawable.chat_menu_bg);
			SimpleAdapter simpleAdapter = new SimpleAdapter(context,
					buildMenuItems(), R.layout.item_chat_menu, new String[] {
							"icon", "text" }, new int[] { R.id.icon, R.id.text });
			expressionGrid.setAdapter(simpleAdapter);
			expressionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions follow the order of buildMenuItems. Position 4 and any other
					// position only dismiss attachMenu.
					switch (position) {
					case 0:
						setupMenuGrid(1);
						break;
					case 1:
						// Cleared so a picker result does not reuse a path left from an earlier
						// send.
						pendingFilePath = "";
						Intent intent = new Intent(
								Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(intent, REQUEST_PICK_IMAGE);
						break;
					case 2:
						pendingFilePath = "";
						// The file picker starts only if um-file exists on the SD card. Its choice
						// comes back through FileExplorerNext.path, which onResume reads.
						File file = new java.io.File(Environment
								.getExternalStorageDirectory()
								+ "/um-file");
						if (file.exists() && file.isDirectory()) {
							Intent intent1 = new Intent(context,
									FileExplorerNext.class);
							Logger.warn("fileExplorer", "path:" + file.getPath());
							intent1.putExtra("path", file.getPath());
							intent1.putExtra("filetag", 2);
							intent1.putExtra("number", peerNumber);
							intent1.putExtra("fileexplorertag", 2);
							intent1.putExtra("name", contactName);
							startActivity(intent1);
						} else
							UIToolKit.showToastShort(context, "sd卡上没有um-file目录,不能选择文件");
						break;
					case 3:
						openPersonalCardPicker();
						break;
					case 4:
						break;
					default:
						break;
					}

					if (attachMenu != null)
						attachMenu.dismiss();
				}
			});
		}
	}

	/**
	 * PersonalCardSelectActivity must answer with result code 2; onActivityResult ignores other
	 * codes for request 2.
	 */
	final void openPersonalCardPicker() {
		Intent intent = new Intent(this,
				PersonalCardSelectActivity.class);
		intent.putExtra("tag", 1);
		startActivityForResult(intent, 2);
	}

	private void initAttachMenu() {
		List<String> items = new ArrayList<String>();
		items.add("拍照");
		items.add("从相册选择");
		attachMenu = new UMPop(context, items,
				R.layout.chat_menu_pop);
		attachMenu.setEventListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions follow the item order added above: 0 takes a photo, 1 picks from the
				// gallery.
				switch (position) {
				case 0:
					pendingFilePath = "";
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera starts only when pendingFile is non-null. If the SD card or
					// directories are unavailable, pendingFile may still hold an earlier file,
					// which the camera then overwrites.
					prepareTempFile(StringToolKit.getTempPictureName("pic_") + ".jpg");
					Logger.debug("-----taking photo------");
					if (pendingFile != null) {
						Logger.debug("pendingFile:" + pendingFile.getPath());
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.fromFile(pendingFile));
						startActivityForResult(intent, REQUEST_TAKE_PHOTO);
					}
					break;
				case 1:
					pendingFilePath = "";
					Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
					pickIntent.setType("image/*");
					pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
					startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
					break;
				}
				dismissAttachMenu();
			}
		});
	}

	final void dismissAttachMenu() {
		if (attachMenu != null)
			attachMenu.dismiss();
	}

	private ArrayList<HashMap<String, Object>> buildMenuItems() {
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
		// The label array and the icon array are parallel and the loop takes its length from the
		// labels, so adding a label needs a matching icon.
		String[] itemText = { "表情", "图片", "文件", "名片", "位置" };
		int[] icons = { R.drawable.x_bg_icon_chat_exp,
				R.drawable.x_bg_icon_chat_pic,
				R.drawable.x_bg_icon_chat_file,
				R.drawable.x_bg_icon_chat_card,
				R.drawable.x_msg_lbs_btn };
		int len = itemText.length;
		for (int i = 0; i < len; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", icons[i]);
			map.put("text", itemText[i]);
			menuList.add(map);
		}
		return menuList;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before normal dispatch, so flings over the list
		// are seen too. The detector's result is ignored.
		gestureDetector.onTouchEvent(ev);// 让GestureDetector响应触屏事件
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Logger.debug("e1.getY():" + e1.getY() + " e2.getY():" + e2.getY());
		// Only vertical travel counts. For example, a fling from y 300 to y 240 moves 60 px, which
		// is over 50, and shows the speaker bar for 1.2 s.
		if (Math.abs(e1.getY() - e2.getY()) > 50) {
			Logger.debug("onFling====>>>>>>>>>>>>>");
			showSpeakLine(1200);
		}
		if (null != inputMethodManager) {
			try {
				// The keyboard is hidden on every fling. Exceptions are caught here, such as a
				// null current focus.
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				keyboardVisible = false;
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
	public void onUpdate(int type) {
		// Service events can arrive on other threads, so the reload is posted to eventHandler
		// instead of running here.
		eventHandler.obtainMessage(0).sendToTarget();
	}

	@Override
	public void onGetCCReply(int ccType, byte actionId, long userData) {
		Log.v("mylog", "messageDetail onGetCCReply" + ccType + actionId);
	}

	@Override
	public boolean onReceiveMessage(int fromUmId, long linkId, String text,
			byte isOffline, Date dateTime, ArrayList<String> trans) {
		return false;
	}

	public void refreshList() {
		// Unlike loadMessages, this runs the stale-file check in the background and keeps the
		// scroll position through refreshAdapter.
		Logger.trace("msg detail listRefresh() be call.");
		new RefreshListTask(this).execute();
	}

	@Override
	public void onReply(int replyCode, byte actionId, byte level, int userData) {
		Log.v("mylog", "messageDetail onreply" + replyCode + actionId + level);
	}

	// Prepare a file named fileName under ${sd card}/umcall/um_temp/
	private void prepareTempFile(String fileName) {
		// Each directory is created by checkDir when missing. If any step fails, pendingFile is
		// left unchanged.
		if (MobileToolKit.isSDCardEnable()) {
			String rootPath = Environment.getExternalStorageDirectory()
					.getPath();
			Logger.info("sdcard is ok");
			File umcallDir = new File(rootPath + "/umcall");
			if (MobileToolKit.checkDir(umcallDir, true)) {
				String tempPath = umcallDir.getPath() + "/um_temp";
				Logger.info("umcall dir is ok");
				File tempDir = new File(tempPath);
				if (MobileToolKit.checkDir(tempDir, true))
					pendingFile = new File(tempDir.getPath() + "/" + fileName);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Request 0 with RESULT_OK only schedules an empty timer task.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {

				app.timer.schedule(new TimerTask() {

					@Override
					public void run() {

					}
				}, 5000);
			}
		} else if ((requestCode == 2)
				&& (resultCode == 2)) {
			// The extras are read under the keys the picker sets, spelled as they stand. A
			// positive "peronalInfor" is a system contact id whose card is sent.
			int peronalInfor = data.getIntExtra("peronalInfor", 0);
			int umid = data.getIntExtra("umid", 0);
			String number = data.getStringExtra("number");
			if (peronalInfor > 0) {
				PersonalInfor info = SysContactToolkit.QueryDataTableInforByContactId(peronalInfor,
						MessageDetailActivity.this);
				app.sendPersonalCardMessage(peerId, 0, info, peerNumber, contactName);
				loadMessages();
			} else if (umid == DataManager.getInstance().mySelf().UMId()
					&& !number.contains("待验证")) {// 选择给自己发送个人名片
				if (app.myName.length() > 0) {
					PersonalInforDB cs = new PersonalInforDB(this);
					cs.open();
					PersonalInfor info = cs.queryAllPersonalInfor("0");
					cs.close();
					if (info != null) {// 把信息发送出去
						app.sendPersonalCardMessage(peerId, 0, info, peerNumber, contactName);
					}
					loadMessages();
				} else {
					UIToolKit.showToastShort(context, "请编辑名片填写姓名");
				}
			} else if (number.contains("待验证")) {
				UIToolKit.showToastShort(context, "当前手机号未验证,不可发送个人名片");
			}
		}
		// Handled for any result code. The photo is judged by whether the camera wrote
		// pendingFile.
		if (requestCode == REQUEST_TAKE_PHOTO) {
			if (pendingFile.exists()) {
				// Message 1 runs only after this method returns on the main thread. By then the
				// file has been rewritten from the saved short copy, and PictureSendTask hashes
				// that rewritten file.
				eventHandler.obtainMessage(1, pendingFile.getPath())
						.sendToTarget();
				try {
					String md5 = MD5Checksum.getMD5Checksum(pendingFile
							.getPath());
					FileUtils.saveUMPicShort(context, pendingFile.getName(),
							md5, true);
					Bitmap bitmap = FileUtils.getBitmap("um_temp", md5);
					PictureToolKit.saveBitmap(pendingFile, bitmap);
				} catch (Exception e) {
					e.printStackTrace();

				}
			} else {
				UIToolKit.showToastShort(context, "拍照失败");
			}
		}
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
			Uri uri;
			Bitmap bitmap;
			// The path is read from the MediaStore DATA column when the content resolver returns a
			// cursor, and otherwise derived from the URI text by FileUtils.getRealPath.
			if (data != null && (uri = data.getData()) != null) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri,
						filePathColumn, null, null, null);
				String filePath;
				if (cursor != null) {
					cursor.moveToFirst();
					int columnIndex = cursor
							.getColumnIndex(filePathColumn[0]);
					filePath = cursor.getString(columnIndex);
					cursor.close();
				} else {
					Logger.info("--->" + uri.toString());
					filePath = FileUtils.getRealPath(uri
							.toString());
				}
				// Large pictures are decoded at half size, so for example 2000x1500 becomes
				// 1000x750. Others are decoded at full size.
				if (FileUtils.isBigPicture(filePath)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inSampleSize = 2;
					options.inDither = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bitmap = BitmapFactory.decodeFile(filePath, options);
				} else {
					bitmap = BitmapFactory.decodeFile(filePath);
				}
				if (bitmap != null) {
					// The decoded bitmap is re-saved into the temp directory under a fresh name
					// without an extension, and that copy is what gets sent.
					prepareTempFile("" + StringToolKit.getTempPictureName("pic_"));
					PictureToolKit.saveBitmap(pendingFile, bitmap);
					StatFs fileSizeTool;
					long blockSize = 0;
					long freeBlocks = 0;
					// When the SD card is not usable, freeBlocks stays 0, so the no-space toast is
					// shown instead of sending.
					if (MobileToolKit.isSDCardEnable()) {
						File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
						fileSizeTool = new StatFs(path.getPath());
						blockSize = fileSizeTool.getBlockSize();
						freeBlocks = fileSizeTool.getAvailableBlocks();
						Logger.warn("msgdetail", "-->>blockSize:" + blockSize
								+ " freeBlocks:" + freeBlocks);
					}
					if (freeBlocks > 0) {
						eventHandler.obtainMessage(1, pendingFile.getPath())
								.sendToTarget();
					} else {
						UIToolKit.showToastShort(context, "SD卡已无可用空间，不能发送");
					}

				} else {
					Logger.error("bitmap is null");
					UIToolKit.showToastShort(context, "没获取到图片");
				}
			} else {
				UIToolKit.showToastShort(context, "没获取到图片");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Flipped by RecordSettingClickListener, which also updates the label. No other use of it
	 * appears in this class.
	 */
	public boolean voiced;

	private void uploadFile(String info) {
		// info has the form "path:md5". FileUploadTask splits it at the last colon, so a path
		// containing colons survives: "/x/a:b.txt:abc" gives path "/x/a:b.txt" and md5 "abc".
		ThreadPool.runMethod(new FileUploadTask(this, info));
	}

	public void sendPictureFile(final String path, final String name) {
		// Kept so other code can see the file being sent. Upload and row storage happen on a
		// ThreadPool thread.
		pendingFilePath = path;

		ThreadPool.runMethod(new PictureSendTask(this, path, name));
	}

	public void sendVoiceFile(final String filePath, final String md5) {
		// The voice row was already stored by stopVoiceRecording; this task only uploads it and
		// sends the message.
		pendingFilePath = filePath;
		ThreadPool.runMethod(new VoiceSendTask(this, filePath, md5));
	}

	@Override
	public void onLowMemory() {
		UIToolKit.showToastShort(context, "内存过低！");
		super.onLowMemory();
	}

	/**
	 * Duplicate sends are blocked by the file's MD5 in MyApp.myApp.upfileSet. The hash is
	 * added before the upload is queued, so a second pick of the same content shows a toast
	 * instead of a second record. If readFileInfo returns null, the row is stored with an empty
	 * head and path.
	 */
	private void sendFileMessage(String path) {
		File file = new File(path);
		if (file != null) {
			try {
				String md5 = MD5Checksum.getMD5Checksum(file.getPath());
				Logger.trace("--取到MD5:" + md5);
				if (MyApp.myApp.upfileSet.contains(md5)) {
					UIToolKit.showToastShort(context, "此文件正在发送中,不能重复发送");
				} else {
					MyApp.myApp.upfileSet.add(md5);
					ArrayList<String> list = FileUtils.getFileExtra(file
							.getPath());
					String head = "";
					String path1 = "";
					if (list != null) {
						head = FileUtils.expandExtra(list);
						path1 = file.getAbsolutePath();
					}
					Logger.trace("--插入数据库");
					insertFileRecord();
					messageDao.open();
					// The file row uses type 4000. ItemActionListener opens rows in the range 3000
					// to 4999 from their local path.
					messageDao.insertFileData_Umid(4000, md5, System.currentTimeMillis(), peerNumber, 1, head, path1, peerId, "", "", "[文件]", 0, 0);
					messageDao.close();
					String info = path + ":"
							+ md5;
					// The upload starts from eventHandler message 4 on the main thread, which
					// hands it to uploadFile and the thread pool.
					Message msg = eventHandler.obtainMessage();
					msg.what = 4;
					msg.arg1 = 4;
					msg.obj = info;
					msg.sendToTarget();
					Logger.trace("--刷新界面");
				}

			} catch (Exception e) {
				Logger.error("FileUploadInit 出错");
				e.printStackTrace();

			}
		}
	}

	private void insertFileRecord() {
		// Chat records are written under MyApp.DatabaseLock.
		synchronized (MyApp.DatabaseLock) {
			MessageDBAdapter cd = new MessageDBAdapter(this);
			cd.open();
			cd.insertData(contactName, peerNumber, "[文件]",
					System.currentTimeMillis(), 0, peerId, true, 0, "", peerId, 0);
			cd.close();
		}
	}

	void initVoicePopup(int layout) {
		// A new popup is built for every recording. recordStateView and recordTextView point into
		// its content, so updateVoiceLevel acts on the latest popup.
		voicePopup = new PopupWindow(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popupcontent, null);
		recordStateView = (TextView) view.findViewById(R.id.tv_recordstate);
		recordTextView = (TextView) view.findViewById(R.id.recordtext);
		Logger.debug("view:" + view);
		voicePopup.setContentView(view);
	}

	void showVoicePopupAt(View parent) {
		int[] postion = new int[2];
		// The popup is square: 200 px, or width/3 + 30 on screens narrower than 480 px. For
		// example, a 320 px wide screen gives 320/3 + 30 = 136.
		int height = 200;
		leaveMessageButton.getLocationOnScreen(postion);
		int windowheight = this.getWindow().getWindowManager().getDefaultDisplay().getHeight();// 获取屏幕高度
		int windowwidth = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();// 获取屏幕宽度
		Logger.debug("windowheight:" + windowheight + "postion:" + postion[0] + " pos:" + postion[1] );
		if(windowwidth>0&&windowwidth<480){
			height = (windowwidth/3)+30;
		}
		voicePopup.setHeight(height);
		voicePopup.setWidth(height);
		voicePopup.setBackgroundDrawable(new BitmapDrawable());
		voicePopup.setAnimationStyle(0);
		// Horizontally the x offset centres the popup on the screen. Vertically, for example, with
		// an 800 px screen, a 200 px popup and the button at y 700, 700 - 50 = 650 > 400 + 100, so
		// the first branch runs with a y offset of 700 - 500 = 200.
		if (postion[1] -50> (windowheight / 2 + height / 2)) {// 显示在view对象的上方
			voicePopup.showAsDropDown(parent, -postion[0] + windowwidth / 2 - height / 2, postion[1] - (windowheight / 2 + height / 2));
		}else {// 显示在view对象的下方
			voicePopup.showAsDropDown(parent, -postion[0] + windowwidth / 2 - height / 2, 50);
		}
	}

	void dismissVoicePopup() {
		if (voicePopup != null) {
			voicePopup.dismiss();
		}
		// Resets the animation so the next recording starts at frame 0.
		voiceLevel = 0;
	}

	void updateVoiceLevel(int level) {
		if (voicePopup != null && voicePopup.isShowing()) {
			switch (level) {
			case 0:
				recordStateView
						.setBackgroundResource(R.drawable.leaving_voice_msg1);
				break;
			case 1:
				recordStateView
						.setBackgroundResource(R.drawable.leaving_voice_msg2);
				break;
			case 2:
				recordStateView
						.setBackgroundResource(R.drawable.leaving_voice_msg3);
				break;
			case 3:
				recordStateView
						.setBackgroundResource(R.drawable.leaving_voice_msg4);
				break;
			}
			// Schedules message 6, which advances the level and calls back here, so the animation
			// runs only while the popup is showing.
			eventHandler.sendEmptyMessageDelayed(6, 200);
		}
	}

	private void bindSpeakLayoutClicks() {
		/** 录制语音设置按钮 */
		speakSetLayout.setOnClickListener(new RecordSettingClickListener(this));
		/** 播放扬声器听筒切换按钮 */
		playSetLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Logger.debug("onclick()");
				// Reads the actual route, inverts it and applies it. The label then shows the
				// route in effect afterwards, not the requested one.
				audioWasOn = AudioDevice.isSpeaker();
				audioWasOn = !audioWasOn;
				AudioDevice.useSpeaker(MessageDetailActivity.this, audioWasOn);
				if (AudioDevice.isSpeaker())
					innerSpeakView.setText("使用扬声器播放");
				else
					innerSpeakView.setText("使用听筒播放");
				showSpeakLine(5000);
			}
		});
	}

	private void showSpeakLine(long delayMillis) {
		Logger.tagInfo("messagedetail", "showSpeakLineLayout000000000000>>>>>>>>>>>>>>>>"+speakStatusLayout.getVisibility());
		// Acts only when the bar is hidden, so calls while it is visible neither restart nor
		// extend the hide timer.
		if (speakStatusLayout.getVisibility() != View.VISIBLE) {
			Logger.tagInfo("messagedetail", "showSpeakLineLayout>>>>>>>>>>>>>>>>");
			eventHandler.sendEmptyMessage(12);
			eventHandler.sendEmptyMessageDelayed(11, delayMillis);
		}
	}

	private void deleteVoiceFile(String path) {
		Logger.debug("delOneVoiceFilev path:" + path);
		// Null or empty paths and missing files are ignored.
		if (path != null && path.length() != 0) {
			File file = new File(path);
			if (file.exists()) {
				if (file.delete())
					Logger.debug("delete one voice file");
			}
		}
	}

	private void bindItemClick() {
		messageList.setOnItemClickListener(new MessageItemClickListener(this));
	}

	private void startVoiceRecording() {
		try {
			// The voiceRecording flag blocks a second start from key repeat or a second touch.
			// Recording itself starts on a ThreadPool thread so this method does not block the UI.
			if (!voiceRecording) {
				Log.i("语音对讲", "按住了");
				voiceRecording = true;
				initVoicePopup(R.layout.popupcontent);
				showVoicePopupAt(leaveMessageButton);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
				voiceStartTime = System.currentTimeMillis();
				// The name is the start time as yyyyMMddHHmmss, 14 digits, placed under the
				// download path's voice folder.
				voiceFileName = sdf.format(new Date(voiceStartTime))
						.replace("-", "");
				voiceFileName = voiceFileName
						+ sdf2.format(new Date(voiceStartTime)).replace(
								":", "");
				voiceFilePath = FileUtils.getDownFilePath("voice/"
						+ voiceFileName);
				ThreadPool.runMethod(new Runnable() {
					public void run() {
						try {
							RecordToFile.getInstance().StartRecordToFile(voiceFilePath);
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

	private void stopVoiceRecording() {
		// A stop without a recording only clears the cancel flag, so a cancelled touch does not
		// affect the next take.
		if (!voiceRecording) {
			voiceCancelled = false;
			return;
		}
		try {
			Log.i("语音对讲", "松开了");
			dismissVoicePopup();
			RecordToFile.getInstance().StopRecordToFile();
			if (!voiceCancelled) {
				// Whole seconds, truncated: 1999 ms gives 1 and is stored, while 900 ms gives 0
				// and shows the too-short toast.
				int duration = (int) ((System.currentTimeMillis() - voiceStartTime) / 1000L);
				Logger.debug("during:" + duration);
				if (duration < 1) {
					UIToolKit.showToastShort(context, "按住时间太短,请重试");
					voiceRecording = false;
				} else {
					String md5 = MD5Checksum
							.getMD5Checksum(voiceFilePath);

					voiceDuration = duration;
					// The voice row uses type 5000 with content "path:name:seconds".
					// MessageItemClickListener plays rows in the range 5000 to 5999.
					String content = voiceFilePath + ":"
							+ voiceFileName + ":"
							+ String.valueOf(duration);
					messageDao.open();
					messageDao.insertFileData_Umid(5000, md5,
							System.currentTimeMillis(), peerNumber, 1, content, voiceFilePath, peerId, "", "", "[语音]", 0, 0);
					messageDao.close();

					MessageDBAdapter cd = new MessageDBAdapter(context);
					String targetNumber = peerNumber;
					// For umid 800 the chat record is filed under app.secretaryNum rather than
					// peerNumber.
					if (peerId == 800)
						targetNumber = app.secretaryNum;
					cd.open();
					cd.insertData(contactName, targetNumber, "[语音]",
							System.currentTimeMillis(), 0, peerId, false, 0,
							"", peerId, 0);

					cd.close();
					voiceRecording = false;
					loadMessages();
					sendVoiceFile(voiceFilePath, md5);
				}
			} else {
				// voiceCancelled is true in this branch, so this resets it to false for the next
				// recording.
				voiceCancelled = !voiceCancelled;
				voiceRecording = false;
				Logger.debug("record send cancel================>>>>>>>>>>>>>>>>");
			}
		} catch (Exception e) {
			voiceRecording = false;
			e.printStackTrace();
		}
	}

	View.OnTouchListener leaveTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// The handler returns false for every action, so the button still gets its normal
			// touch handling.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				voiceHeld = true;
				voiceCancelled = false;
				// The touch path checks activation, then connection state 2, then the SD card.
				// Unlike the volume key, it does not suppress repeated toasts.
				if (app.isActivated) {
					if (app.connNotificationState == 2) {
						if (MobileToolKit.isSDCardEnable()) {
							startVoiceRecording();
						} else {
							UIToolKit.showToastShort(context, "SD卡不存在或者不可用，不能语音留言");
						}
					} else {
						UIToolKit.showToastShort(context, getResources().getString(
								R.string.no_net_contect));
					}
				} else {
					UIToolKit.showToastShort(context, notVerifiedHint);
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
			{
				voiceHeld = false;
				voiceCancelled = true;
				stopVoiceRecording();
			}
				break;
			case MotionEvent.ACTION_UP: {
				voiceHeld = false;
				stopVoiceRecording();
			}
				break;
			}
			return false;
		}
	};

	/** Rows of this conversation whose content is md5 (a file, picture or voice) get state. */
	static void setFileState(MessageDetailActivity act, String md5, int state) {
		MessageDetailDBAdapter db = new MessageDetailDBAdapter(act);
		db.open();
		Cursor c = db.queryDataByUmid(act.peerId);
		while (c.moveToNext()) {
			if (md5.equals(c.getString(3)))
				db.updateSaveState(state, c.getString(0), c.getLong(2));
		}
		c.close();
		db.close();
	}

	/** Resends a failed text: its row is deleted and the text sent again. */
	static final class SendListener implements MessageItemListener {
		final MessageDetailActivity act;

		SendListener(MessageDetailActivity act) {
			this.act = act;
		}

		public void onMessageItem(MessageDetail msg) {
			// With no connection the failed row is kept and nothing is deleted.
			if (act.app.connNotificationState != 2) {
				UIToolKit.showToastShort(act, act.getString(R.string.no_connected_prompt));
				return;
			}
			// The old row is deleted under msgLock before resending. If sendMessage throws,
			// updateMessageSendFailed records the failure for the same text.
			synchronized (MyApp.myApp.msgLock) {
				MessageDetailDBAdapter db = new MessageDetailDBAdapter(act);
				db.open();
				db.deleteOneData(msg.type(), msg.date());
				db.close();
			}
			try {
				act.app.sendMessage(act.peerId, msg.content(), act.peerNumber, act.contactName, 0, "", 0);
			} catch (Exception e) {
				ProtocolUtil.updateMessageSendFailed(act.peerNumber, msg.content(), act.peerId, -1);
				e.printStackTrace();
			}
			act.loadMessages();
		}
	}

	/** Sends a failed text as an SMS to the peer's number instead; its failed row is deleted. */
	static final class ForwardListener implements MessageItemListener {
		final MessageDetailActivity act;

		ForwardListener(MessageDetailActivity act) {
			this.act = act;
		}

		public void onMessageItem(MessageDetail msg) {
			synchronized (MyApp.myApp.msgLock) {
				MessageDetailDBAdapter db = new MessageDetailDBAdapter(act);
				db.open();
				db.deleteOneData(msg.type(), msg.date());
				db.close();
			}
			MobileToolKit.sendSmsDirectly(act.peerNumber, msg.content());
			UIToolKit.showToastShort(act, act.getString(R.string.sms_sended));
			act.loadMessages();
		}
	}

	/** Opens the file or picture of a row when it is on this device. */
	static final class ItemActionListener implements MessageItemListener {
		final MessageDetailActivity act;

		ItemActionListener(MessageDetailActivity act) {
			this.act = act;
		}

		public void onMessageItem(MessageDetail msg) {
			// Only rows of type 3000 to 4999 with a local path are opened. Other types do nothing
			// on tap.
			if (msg.type() >= 3000 && msg.type() < 5000 && StringToolKit.notBlank(msg.getLocalPath())) {
				File file = new File(msg.getLocalPath());
				if (file.exists())
					FileUtils.openFile(file, act);
				else
					UIToolKit.showToastShort(act, "文件不存在");
			}
		}
	}

	/** A row changed or went: the list is read again in the background. */
	static final class ItemStateListener implements MessageItemListener {
		final MessageDetailActivity act;

		ItemStateListener(MessageDetailActivity act) {
			this.act = act;
		}

		public void onMessageItem(MessageDetail msg) {
			act.refreshList();
		}
	}

	/** Plays the voice of a row; a voice that is playing is stopped first. */
	static final class ItemPlayListener implements MessageItemListener {
		final MessageDetailActivity act;

		ItemPlayListener(MessageDetailActivity act) {
			this.act = act;
		}

		public void onMessageItem(MessageDetail msg) {
			try {
				RecordToFile recorder = RecordToFile.getInstance();
				// A playing voice is stopped before the tapped one starts, so two clips never
				// overlap.
				if (recorder.isRunning())
					recorder.StopPlay();
				if (StringToolKit.notBlank(msg.getLocalPath()) && new File(msg.getLocalPath()).exists()) {
					recorder.PlayRecordFile(msg.getLocalPath());
					act.showSpeakLine(3000);
				} else {
					UIToolKit.showToastShort(act, "语音文件不存在");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** A tap on a row plays a voice and opens anything else. */
	static final class MessageItemClickListener implements AdapterView.OnItemClickListener {
		final MessageDetailActivity act;

		MessageItemClickListener(MessageDetailActivity act) {
			this.act = act;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MessageDetail msg = act.adapter.getItem(position);
			if (msg == null)
				return;
			// Rows are told apart by type range: 5000 to 5999 play as voice, and everything else
			// goes to itemActionListener.
			if (msg.type() >= 5000 && msg.type() < 6000)
				act.itemPlayListener.onMessageItem(msg);
			else
				act.itemActionListener.onMessageItem(msg);
		}
	}

	/** A long press offers to copy the text of a row or to delete the row. */
	static final class MessageLongClickListener implements AdapterView.OnItemLongClickListener {
		final MessageDetailActivity act;

		MessageLongClickListener(MessageDetailActivity act) {
			this.act = act;
		}

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final MessageDetail msg = act.adapter.getItem(position);
			if (msg == null)
				return false;
			List<String> items = new ArrayList<String>();
			items.add("复制");
			items.add("删除");
			final UMPop menu = new UMPop(act, items);
			menu.setEventListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> p, View v, int which, long i) {
					menu.dismiss();
					if (which == 0) {
						// Only rows of type below 2000 copy their content. Other rows put an empty
						// string on the clipboard.
						act.clipboardManager.setText(msg.type() < 2000 ? msg.content() : "");
					} else {
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter db = new MessageDetailDBAdapter(act);
							db.open();
							db.deleteOneData(msg.type(), msg.date());
							db.close();
						}
						// The delete is followed by a background refresh that keeps the current
						// scroll position.
						act.itemStateListener.onMessageItem(msg);
					}
				}
			});
			menu.Show();
			return true;
		}
	}

	/** The call button calls the peer. */
	static final class CallClickListener implements View.OnClickListener {
		final MessageDetailActivity act;

		CallClickListener(MessageDetailActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.app.jumpToCallAct(act, act.peerNumber, act.contactName, act.peerId, 0);
		}
	}

	/** Sends the typed text to the peer; blank text is not sent. */
	static final class SendClickListener implements View.OnClickListener {
		final MessageDetailActivity act;

		SendClickListener(MessageDetailActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			String text = act.messageInput.getText().toString();
			// Whitespace-only input is not sent and is left in the field.
			if (text.trim().length() == 0)
				return;
			if (act.app.connNotificationState != 2) {
				UIToolKit.showToastShort(act, act.getString(R.string.no_net_contect));
				return;
			}
			try {
				act.app.sendMessage(act.peerId, text, act.peerNumber, act.contactName, 0, "", 0);
				// The input is cleared only when sendMessage does not throw. The list reloads
				// either way.
				act.messageInput.setText("");
			} catch (Exception e) {
				e.printStackTrace();
			}
			act.loadMessages();
		}
	}

	/**
	 * The first refresh after onCreate: rows of files no longer sending are marked failed, the
	 * list is read, and a file handed in with the intent ("path") is sent.
	 */
	static final class DelayedRefreshTask implements Runnable {
		final MessageDetailActivity act;

		DelayedRefreshTask(MessageDetailActivity act) {
			this.act = act;
		}

		public void run() {
			// messageList is null after onDestroy, and the task can still run after that.
			if (act.messageList == null)
				return;
			act.checkFileMessages();
			act.loadMessages();
			// The path is cleared before sending so a later run of this task cannot send the same
			// file again.
			if (act.fileExplorerTag != -1 && StringToolKit.notBlank(act.pendingFilePath)) {
				String path = act.pendingFilePath;
				act.pendingFilePath = "";
				act.sendFileMessage(path);
			}
		}
	}

	/** Scrolling the list hides the keyboard and the bottom menu. */
	static final class MessageScrollListener implements android.widget.AbsListView.OnScrollListener {
		final MessageDetailActivity act;

		MessageScrollListener(MessageDetailActivity act) {
			this.act = act;
		}

		public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
			// Reacts only when the finger starts a scroll, not to flings or idle states.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL && act.inputMethodManager != null) {
				act.inputMethodManager.hideSoftInputFromWindow(act.messageInput.getWindowToken(), 0);
				act.keyboardVisible = false;
				act.expressionGrid.setVisibility(View.GONE);
			}
		}

		public void onScroll(android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	}

	/** Marks stale file rows in the background, then reloads the list where it stood. */
	static final class RefreshListTask extends android.os.AsyncTask<Void, Void, Void> {
		final MessageDetailActivity act;

		RefreshListTask(MessageDetailActivity act) {
			this.act = act;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The database scan runs off the main thread. onPostExecute then rebuilds the adapter
			// on the main thread.
			act.checkFileMessages();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (act.messageList != null)
				act.refreshAdapter(act.messageList.getFirstVisiblePosition() + 1);
		}
	}

	/** The speak-set bar switches voices between playing at once and playing on a tap. */
	static final class RecordSettingClickListener implements View.OnClickListener {
		final MessageDetailActivity act;

		RecordSettingClickListener(MessageDetailActivity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.voiced = !act.voiced;
			act.outSpeakView.setText(act.voiced ? "实时播放" : "点击播放");
			act.showSpeakLine(5000);
		}
	}

	/**
	 * Uploads a file, picture (msgType 2) or voice (1) to the file server and then sends its MD5
	 * to the peer; the row's state becomes 2 (sent) or -1 (failed).
	 */
	static class FileUploadTask implements Runnable, IFileUploadCallBack {
		final MessageDetailActivity act;
		final String path;
		final String md5;
		final byte msgType;
		final UUID uuid = UUID.randomUUID();

		/** info is "path:md5". */
		FileUploadTask(MessageDetailActivity act, String info) {
			// Generic files use msgType 3, which makes onSuccess read extras with
			// FileUtils.getFileExtra.
			this(act, info.substring(0, info.lastIndexOf(':')), info.substring(info.lastIndexOf(':') + 1),
					(byte) 3);
		}

		FileUploadTask(MessageDetailActivity act, String path, String md5, byte msgType) {
			this.act = act;
			this.path = path;
			this.md5 = md5;
			this.msgType = msgType;
		}

		public void run() {
			// The MD5 is marked as in progress so checkFileMessages does not mark the row failed
			// while it uploads.
			MyApp.myApp.upfileSet.add(md5);
			try {
				MyApp.myApp.gFileUploader.uploadFile(path, md5, uuid.toString(), "", this);
			} catch (Exception e) {
				e.printStackTrace();
				// A thrown upload call is treated as a failure, with no FileTransBean.
				onFail(null);
			}
		}

		public void onStart(FileTransBean item) {
			// upfileStatus holds progress as percentage strings keyed by MD5; onStart writes "0".
			MyApp.myApp.upfileStatus.put(md5, "0");
		}

		public void onTrans(FileTransBean item, int percent) {
			MyApp.myApp.upfileStatus.put(md5, "" + percent);
		}

		public void onSuccess(FileTransBean item) {
			// upfileOk records 1 for success and -1 for failure. The MD5 leaves upfileSet so the
			// same file can be sent again.
			MyApp.myApp.upfileOk.put(md5, 1);
			MyApp.myApp.upfileSet.remove(md5);
			setFileState(act, md5, 2);
			try {
				// Pictures and voice take extras from FileUtils.getExtra. Voice also gets
				// voiceDuration appended, read at the time the upload succeeds.
				ArrayList<String> extras = msgType == 3 ? FileUtils.getFileExtra(path) : FileUtils.getExtra(path);
				if (msgType == 1 && extras != null)
					extras.add(String.valueOf(act.voiceDuration));
				MyApp.myApp.message.sendMessage(act.peerId, MyApp.myApp.messageId, md5, msgType, extras, uuid, 0);
				// The shared MyApp.messageId is incremented after each send, so the next message
				// gets a new id.
				MyApp.myApp.messageId++;
			} catch (Exception e) {
				e.printStackTrace();
			}
			act.eventHandler.sendEmptyMessage(2);
		}

		public void onFail(FileTransBean item) {
			MyApp.myApp.upfileOk.put(md5, -1);
			MyApp.myApp.upfileSet.remove(md5);
			setFileState(act, md5, -1);
			act.eventHandler.sendEmptyMessage(3);
		}

		public void onConnectError(FileTransBean item) {
			onFail(item);
		}

		public void onConnect(FileTransBean item) {
		}
	}

	/** Stores a picture row for the peer and uploads the picture. */
	static final class PictureSendTask extends FileUploadTask {
		final String name;

		PictureSendTask(MessageDetailActivity act, String path, String name) {
			// The MD5 is computed in the constructor on the thread that creates the task. It is
			// empty if hashing fails.
			super(act, path, md5Of(path), (byte) 2);
			this.name = name;
		}

		@Override
		public void run() {
			// Stores the picture row (type 3000) and its conversation-list row under DatabaseLock.
			// It then triggers a reload with message 2 and uploads on the same pool thread through
			// super.run().
			FileUtils.saveUMPicShort(act, name, md5, true);
			ArrayList<String> extras = FileUtils.getExtra(path);
			long now = System.currentTimeMillis();
			synchronized (MyApp.DatabaseLock) {
				MessageDetailDBAdapter db = new MessageDetailDBAdapter(act);
				db.open();
				db.insertFileData_Umid(3000, md5, now, act.peerNumber, 1,
						extras == null ? "" : FileUtils.expandExtra(extras), path, act.peerId, "",
						uuid.toString(), "[图片]", 0, 0);
				db.close();
				MessageDBAdapter list = new MessageDBAdapter(act);
				list.open();
				list.insertData(act.contactName, act.peerNumber, "[图片]", now, 0, act.peerId, true, 0, "",
						act.peerId, 0);
				list.close();
			}
			act.eventHandler.sendEmptyMessage(2);
			super.run();
		}
	}

	/** Uploads a recorded voice whose row stopVoiceRecording stored. */
	static final class VoiceSendTask extends FileUploadTask {
		VoiceSendTask(MessageDetailActivity act, String path, String md5) {
			super(act, path, md5, (byte) 1);
		}
	}

	static String md5Of(String path) {
		// Returns an empty string instead of throwing when the file cannot be hashed.
		try {
			return MD5Checksum.getMD5Checksum(path);
		} catch (Exception e) {
			return "";
		}
	}
}
