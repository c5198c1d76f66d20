/*
 * Runs the group ("circle") chat screen. onCreate takes the circle's name, type, version and user
 * type from CircleDao, or from intent extras when no row exists, then builds the views and loads
 * stored messages from ChatLogDao into a CircleChatAdapter. It also requests members and server
 * messages in the background and restores any saved draft. Each outgoing text, location, card,
 * file or voice message is first written to ChatLogDao with a random UUID and a timestamp from
 * nextTimestamp, then passed to circleMessageConn or to a FileUploadTask. Sent messages are
 * tracked in app.sendingMessages under the current circleMsgSeq and in uuidMessages under the UUID
 * string. Screen updates from callbacks go through the what codes posted to uiHandler and
 * messageHandler.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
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
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDao;
import cn.beldano.um3.data.circle.CircleMemberDao;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.dao.ChatLogDao;
import cn.beldano.um3.protocol.SendFailReporter;
import cn.beldano.um3.protocol.listener.CircleMemberListener;
import cn.beldano.um3.toolKits.CardTextUtil;
import cn.beldano.um3.toolKits.ChatCallback;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.Md5Util;
import cn.beldano.um3.toolKits.MessageSharer;
import cn.beldano.um3.toolKits.NetworkUtil;
import cn.beldano.um3.toolKits.PersonalInforLoader;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.TempFileUtil;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.CreateMessageActivity_New2;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.PersonalCardSelectActivity;
import cn.beldano.um3.ui.view.PopupItem;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.CircleChatAdapter;
import cn.beldano.version_enterprise.db.bean.FileTransBean;
import cn.beldano.version_enterprise.db.bean.PicInfoBean;
import cn.beldano.version_enterprise.protocol.upload.FileUploadTask;
import cn.beldano.version_enterprise.protocol.upload.UploadCallback;
import cn.beldano.version_enterprise.toolkit.CircleRefreshState;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import cn.beldano.version_enterprise.view.popmenu.PopMenu;
import cn.beldano.version_enterprise.view.popmenu.PopMenuItem;
import cn.beldano.version_enterprise.view.pulltorefresh.OnFooterRefreshListener;
import cn.beldano.version_enterprise.view.pulltorefresh.OnHeaderRefreshListener;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshMsgView;

import com.beldano.mytextedit.TextEditor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 讨论组聊天界面
 */
public class Circle_Chat extends BaseActivity implements GestureDetector.OnGestureListener, CircleMemberListener,
		OnHeaderRefreshListener, OnFooterRefreshListener {
	/**
	 * The Context handed to the DAOs, adapters, toasts and dialogs this class creates.
	 */
	Context context = this;
	// 消息日志列表
	public ListView logList;
	int pageIndex = 0;
	// 文本消息编辑框
	EditText messageEdit;
	// 发送按钮
	private Button sendButton;
	// 消息列表适配器
	CircleChatAdapter adapter;
	/**
	 * startTask synchronizes on this object. onDestroy sets it to null, so startTask does nothing
	 * after destruction.
	 */
	private Object lock = new Object();
	// 讨论组名称
	String circleName = "";
	// 讨论组Id
	public int circleId;
	/**
	 * Opened and closed around individual reads here. onResume calls updateUnread, exists and
	 * getCircle on it directly.
	 */
	public CircleDao circleDao;
	// 讨论组类型
	int circleType;
	// 讨论组中的用户类型
	int userType;
	// 讨论组版本
	int circleVersion;
	// 讨论组成员的数据库管理类
	private CircleMemberDao memberDao;
	// 消息数据库
	ChatLogDao chatLogDao;
	// 表情面板是否显示
	boolean expressionShown = false;
	// 软键盘是否显示
	boolean keyboardShown = false;
	// 讨论组成员列表
	List<Object> memberList = new ArrayList<Object>();
	InputMethodManager inputMethodManager;
	MyApp app;
	// 图片的临时文件
	File tempFile = null;
	// 按住说话按钮
	ImageView voiceEnterView;
	// 录音状态图标
	private TextView recordStateText;
	// 录音显示文字
	TextView recordText;
	// 语音按钮按下状态
	private boolean voicePressed;
	// 录音文字面板
	RelativeLayout voiceServiceLayout;
	// 表情面板
	GridView expressionGrid;
	// 附件按钮
	private ImageButton moreButton;
	// 当前用户Id
	int userId;
	/**
	 * These five view references are filled in initViews. delayLoad checks whether
	 * speakStatusLayout is visible.
	 */
	public TextView innerSpeakText;
	public TextView outSpeakText;
	public LinearLayout speakSetLayout;
	public LinearLayout playSetLayout;
	public LinearLayout speakStatusLayout;
	// 录音提示弹窗
	public PopupWindow popupWindow;
	TextEditor textEditor = null;
	PopupMenu popupMenu;
	// 底部表情按钮/键盘按钮
	private ImageView imageSelect;
	// 记录按键是否按下
	boolean volumeDown = false;
	/**
	 * Counts volume-up key-down events, including repeats, while the key is held. onKeyUp resets
	 * it to 0.
	 */
	int volumeCount = 0;
	// 是否由音量键开始录音
	boolean voiceFromVolume = false;
	/**
	 * onKeyDown starts a recording only when this equals 1, and then sets it back to 0. onKeyUp
	 * always resets it to 0.
	 */
	int keyCount = 0;
	// 复制和粘贴的工具
	ClipboardManager clipboardManager;
	// 录音开始时间
	private long recordStart = 0;
	// 录音秒数
	public int recordSeconds = 0;
	// 顶部显示的讨论组名称
	private TextView bigTitle;
	// 顶部显示的讨论组ID
	private TextView smallTitle;
	private TextView leftButton;
	// 右上角按钮
	ToggleButton rightButton;
	// 录音的话筒识别
	private ImageView voiceIcon;
	// 长按时的横坐标
	private int touchX;
	// 发送按钮
	ImageView sendMessageView;
	// 录音文件存放路径
	String voiceFilePath;
	// 语音时间邮戳
	private String voiceStamp = "";
	/**
	 * Built in onCreate with this activity as its listener. dispatchTouchEvent feeds it every
	 * touch.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Set to true at the end of onCreate and to false in onPause. onResume reloads the title from
	 * the database only when it is false, which means only on resumes that follow a pause.
	 */
	private boolean progressShown;
	public boolean locked = false;
	// 延迟更新服务器消息
	private Runnable loadRunnable = new ReceiveListRunnable(this);
	boolean pictureSending;
	//标题
	private Spanned titleSpanned = null;
	// 保存发送中的UUID,主键为文件的MD5编码
	Map<String, UUID> uuidMap = new HashMap<String, UUID>();
	// 保存发送中的时间,主键为文件的MD5编码
	Map<String, Long> timeMap = new HashMap<String, Long>();
	/**
	 * Set after the first volume-up press with no network, so the no-network toast is shown once.
	 * What 10 is posted to uiHandler 3 seconds after that toast.
	 */
	boolean noNetTip;
	/**
	 * Read from the intent extra "mode", which defaults to true. It selects the title style and
	 * whether the title is clickable in initViews and onResume, and the type (3 or 4) used by
	 * shareMessage.
	 */
	boolean modeFlag;
	int voiceLength;
	/**
	 * dismissVoicePopup resets this to 0.
	 */
	int voiceLevel = 0;
	/**
	 * When true, stopVoiceRecord discards the recording instead of sending it, and sets the flag
	 * back to false.
	 */
	boolean skipVoice;
	public boolean allowRefresh;
	public int fromActivity;
	long lastSendTime_unused;

	/**
	 * Set in onCreate and onResume, and cleared in onPause and onDestroy. It is non-null only
	 * while this screen is in the foreground.
	 */
	public static Circle_Chat instance;
	/**
	 * When set, onResume checks whether the circle still exists and finishes the screen if it does
	 * not. It then clears the flag and empties the adapter's message list.
	 */
	public static boolean needRefresh;
	/**
	 * A one-shot list position. The next loadMessages scrolls to it and resets it to -1, and it
	 * takes precedence over every other scroll rule there.
	 */
	public static int pendingSelection = -1;
	// 上次生成的时间戳
	public static volatile long lastTimestamp = 0L;
	/**
	 * Passed to getMessages as the load limit. loadMessages rewrites it as the number of
	 * 20-message pages in the result, and callers pre-increment it so that each reload asks for
	 * one page more.
	 */
	static int refreshCount = 1;

	/**
	 * onMemberListResult posts what=2 with arg2 set to the circle id here after the member table
	 * has been rewritten.
	 */
	public Handler messageHandler = new CircleChatHandler(this);
	/**
	 * Codes posted from this class: 0 after an upload fails to start, 1 with a PicInfoBean, 2 with
	 * a text, 4 with a "path:md5" string, 5 after a location send, 6 to repeat level polling, 10
	 * after the no-network tip, 11 and 12 from delayLoad, and 13 when volume-up is held.
	 */
	Handler uiHandler = new CircleChatUiHandler(this);
	private PopupWindow.OnDismissListener dismissListener = new PopupDismissListener(this);
	private UploadCallback uploadFileCallback = new FileUploadCallback(this);
	// 语音录制的回调
	private ChatCallback recordCallback = new VoiceRecordCallback(this);
	private View.OnTouchListener touchListener = new VoiceTouchListener(this);
	// 发送语音的回调函数
	private UploadCallback voiceCallback = new VoiceUploadCallback(this);
	// 将消息进行单击，长按等事件的回调
	public ChatCallback itemClickCallback = new ItemClickCallback(this);
	private UploadCallback attachmentCallback = new AttachmentUploadCallback(this);
	/**
	 * The message that request code 258 forwards. Forwarding happens only when this is non-null.
	 */
	CircleMessage menuMessage2 = null;
	// 上次加载前消息的数量
	private int lastSize = 0;

	/**
	 * circleId has to be read before initViews, because initViews shows it in the title and
	 * loadMessages queries by it. The circle's attributes come from the database when a row exists
	 * and circleId is non-zero; otherwise they come from the intent extras, where usertype
	 * defaults to -1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = MyApp.instance;
		instance = this;
		MyApp.currentActivity = this;
		modeFlag = getIntent().getBooleanExtra("mode", true);
		chatLogDao = new ChatLogDao(context);
		memberDao = new CircleMemberDao(context);
		circleDao = new CircleDao(context);
		setContentView(R.layout.circle_chat_enterprsie);
		// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
		inputMethodManager = (InputMethodManager) getSystemService("input_method");
		clipboardManager = (ClipboardManager) this
				.getSystemService(CLIPBOARD_SERVICE);
		// The default is 0. loadMessages and the member request below both skip any circleId that
		// is not positive.
		this.circleId = getIntent().getIntExtra("circleid", 0);
		this.userId = AppContext.getInstance().getUser().getUmid();
		circleDao.open();
		CircleBean bean = circleDao.getCircle(circleId);
		circleDao.close();
		if (bean != null && circleId != 0) {
			circleName = bean.getName();
			circleVersion = bean.getVersion();
			circleType = bean.getType();
			userType = bean.getUserType();
		} else {
			circleName = getIntent().getStringExtra("circlename");
			circleVersion = getIntent().getIntExtra("circleversion", 0);
			circleType = getIntent().getIntExtra("circletype", 0);
			userType = getIntent().getIntExtra("usertype", -1);
		}
		// Registers for onMemberListResult. The "Circle_Chat" key must match the key that onPause
		// and onDestroy remove.
		this.app.circleMemberConn.listeners.put("Circle_Chat", this);
		initViews();
		initPullRefresh();
		this.setLayoutClickListeners();
		gestureDetector = new GestureDetector(this);
		if (this.circleId > 0) {
			memberDao.open();
			// Members are requested from the server only when the local table has none for this
			// circle. The cached circleVersion is sent along, and onMemberListResult handles the
			// reply.
			if (!memberDao.hasMembers(circleId)) {
				try {
					this.app.circleMemberConn.request(0, circleId, circleVersion);// 获取讨论组成员
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			memberDao.close();
		}
		if (getIntent().getIntExtra("loadType", 0) == 1) {
			TaskRunner.execute(loadRunnable);// 获取讨论组消息
		}
		// Posts what 12 now and what 11 after 3000 ms, unless the speak status layout is visible.
		delayLoad(3000);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Because this is set before the first onResume, that resume skips reloading the title
		// that was just read from the database.
		progressShown = true;
		this.loadServerMessages();// 加载服务器上的消息列表
		// The draft read holds draftLock, the same lock onPause holds while writing. The draft
		// type used for this screen is 1.
		synchronized (MyApp.instance.draftLock) {
			ChatLogDao dao = new ChatLogDao(context);
			dao.open();
			lastDraft = dao.getDraft(circleId, 1);
			dao.close();
		}
		// Drafts are stored with the four-character prefix "[草稿]", so substring(4) restores the
		// typed text. For example, "[草稿]hello" becomes "hello".
		if (!lastDraft.equals("")) {
			messageEdit.setText(lastDraft.substring(4, lastDraft.length()));
		}
	}

	private void initViews() {
		sendMessageView = (ImageView) findViewById(R.id.send_message);
		leftButton = (TextView) findViewById(R.id.titlebar_left_button);
		rightButton = (ToggleButton) findViewById(R.id.titlebar_right_button);
		voiceIcon = (ImageView) this.findViewById(R.id.iv_voice_icon);
		voiceServiceLayout = (RelativeLayout) findViewById(R.id.ln_voice_service);
		imageSelect = (ImageView) this.findViewById(R.id.imageselect);
		bigTitle = (TextView) findViewById(R.id.big_title);
		smallTitle = (TextView)findViewById(R.id.small_title);
		// Shows the circle id as "ID:<id>". This works only because onCreate has already set
		// circleId.
		smallTitle.setText("ID:"+String.valueOf(circleId));
		messageEdit = (EditText) findViewById(R.id.editText_messageDetail);
		sendButton = (Button) findViewById(R.id.circle_chat_send);
		logList = (ListView) findViewById(R.id.loglist);
		speakStatusLayout = (LinearLayout) findViewById(R.id.speakstatuslinelayout);
		speakSetLayout = (LinearLayout) findViewById(R.id.speakset_linelayout);
		playSetLayout = (LinearLayout) findViewById(R.id.playset_linelayout);
		innerSpeakText=  (TextView) findViewById(R.id.innerspeak);
		outSpeakText=(TextView) findViewById(R.id.outspeak);
		// In mode, the circle name is followed by a small bullet and the title opens the menu
		// through TitleClickListener. Otherwise the plain name is shown and the right button's
		// text is cleared.
		titleSpanned = Html.fromHtml(circleName
				+ "<font size=\"3\">&nbsp;•</font>");//标题
		if (modeFlag) {
			bigTitle.setOnClickListener(new TitleClickListener(this));
			bigTitle.setText(titleSpanned);
		}else {
			bigTitle.setText(circleName);
			this.clearRightButtonText();
		}
		// clear=true makes chatLogDao.clearLog run for this circle and user before the first read.
		loadMessages(true, refreshCount, false, true);
		imageSelect.setOnClickListener(new ImageSelectClickListener(this));
		logList.setOnItemLongClickListener(new LogLongClickListener(this));
		logList.setOnItemClickListener(new LogItemClickListener(this));
		expressionGrid = (GridView) this.findViewById(R.id.chat_expression);
		moreButton = (ImageButton) this
				.findViewById(R.id.messagedetail_choose_more_imgbtn);
		voiceEnterView = (ImageView) this.findViewById(R.id.voice_enter);
		voiceIcon.setOnTouchListener(new VoiceIconTouchListener(this));
		moreButton.setOnClickListener(new MoreButtonClickListener(this));
		leftButton.setOnClickListener(new LeftButtonClickListener(this));
		rightButton.setOnClickListener(new RightButtonClickListener(this));
		voiceEnterView.setOnClickListener(new VoiceEnterClickListener(this));
		messageEdit.addTextChangedListener(new MessageTextWatcher(this));
		//发送按钮的监听事件
		sendMessageView.setOnClickListener(new SendClickListener(this));
		logList.setOnScrollListener(new LogScrollListener(this));
		expressionGrid.setVisibility(View.GONE);
		messageEdit.setOnClickListener(new MessageEditClickListener(this));

		// This local SimpleAdapter shadows the adapter field, so the chat list's CircleChatAdapter
		// is untouched. setExpressionPanel later replaces this grid adapter.
		SimpleAdapter adapter = new SimpleAdapter(context, app.expressionList,
				R.layout.expressionitem, new String[] { "expressionImage",
				"expressionDescription" }, new int[] {
				R.id.expressionIV_expressionItem,
				R.id.expressionItem_description });
		expressionGrid.setAdapter(adapter);
		expressionGrid.setOnItemClickListener(new ExpressionClickListener(this));
	}

	/**
	 * Hiding needs a window token, so nothing happens when no view has focus.
	 */
	final void hideKeyboard() {
		View focus = Circle_Chat.this.getCurrentFocus();
		if (focus == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// Android系统back键物理事件监听处理函数
	@Override
	public void onBackPressed() {
		// Every back press hides the keyboard. If the panel flag is set, the press only closes the
		// expression grid and voice layout and clears the flag, so a further press is needed to
		// leave the screen.
		this.hideKeyboard();
		if (this.expressionShown) {
			if (expressionGrid.getVisibility() == View.VISIBLE)
				expressionGrid.setVisibility(View.GONE);
			expressionShown = false;
			if (voiceServiceLayout.getVisibility() == View.VISIBLE)
				voiceServiceLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Removes both connection listeners and drops references. Because lock becomes null, any later
	 * startTask call does nothing.
	 */
	@Override
	protected void onDestroy() {
		if (chatLogDao != null) {
			try {
				// Errors from closing are swallowed so that the rest of the teardown still runs.
				chatLogDao.close();
			} catch (Exception e) {
			}
		}
		app.circleMemberConn.listeners.remove("Circle_Chat");
		app.circleMessageConn.listeners.remove("Circle_Chat");
		adapter = null;
		lock = null;
		inputMethodManager = null;
		chatLogDao = null;
		instance = null;
		clipboardManager = null;
		super.onDestroy();
	}

	/**
	 * Saves or clears the draft for this circle. Non-empty text updates the existing draft row
	 * when lastDraft shows one was loaded or written. Otherwise a new row is inserted and
	 * lastDraft remembers it. Empty text deletes the draft row and clears lastDraft.
	 */
	@Override
	protected void onPause() {
		app.circleMemberConn.listeners.remove("Circle_Chat");
		app.circleMessageConn.listeners.remove("Circle_Chat");
		progressShown = false;
		// Cleared while paused; onResume sets it again.
		instance = null;
		super.onPause();
		if(messageEdit.getText().toString().length()>0){
			if(!lastDraft.equals("")){
				synchronized (MyApp.instance.draftLock) {
					ChatLogDao dao = new ChatLogDao(context);
					dao.open();
					dao.updateDraft(circleId, userId, 1, "[草稿]"+messageEdit.getText().toString());
					dao.close();
				}
			}else{
				synchronized (MyApp.instance.draftLock) {
					ChatLogDao dao = new ChatLogDao(context);
					dao.open();
					// The draft row takes the current time, has no UUID and ends with flag 1.
					// Recording lastDraft afterwards makes the next pause update this row instead
					// of inserting another.
					dao.insertMessage(Calendar.getInstance().getTimeInMillis(),"[草稿]"+messageEdit.getText().toString(), "", AppContext.getInstance().getUser().getUmid(), app.phone,
							circleId, app.circleMsgSeq, 0, 0, 0,
							null, 1);
					dao.close();
					lastDraft = "[草稿]"+messageEdit.getText().toString();
				} 
			}
		}else{
			synchronized (MyApp.instance.draftLock) {
				ChatLogDao dao = new ChatLogDao(context);
				dao.open();
				dao.deleteDraft(circleId, 1);
				dao.close();
				lastDraft = "";
			}
		}
		// Tells the message list screen to refresh, so a changed draft or a new last message shows
		// there.
		MessageActivity_Ver3.needRefreshList = true;
	}

	@Override
	protected void onResume() {
		instance = this;
		MyApp.currentActivity = this;
		if (!modeFlag) {
		}
		// 清除未读数
		circleDao.updateUnread(circleId, 0);
		if (needRefresh == true) {
			// A circle deleted elsewhere ends this screen. Either way the adapter is emptied so
			// that stale rows disappear.
			boolean existed = circleDao.exists(circleId);
			circleDao.close();
			if (!existed) {
				finish();
			}
			needRefresh = false;
			if (adapter != null) {
				adapter.messages = new ArrayList<>();
				adapter.notifyDataSetChanged();
			}
		}
		// Runs only after a pause, so the title picks up a name changed on another screen.
		if (!progressShown) {
			CircleBean bean = circleDao.getCircle(circleId);
			if (bean != null) {
				circleName = bean.getName();
				if (modeFlag) {
					titleSpanned = Html.fromHtml(circleName
							+ "<font size=\"3\">&nbsp;•</font>");
					bigTitle.setText(titleSpanned);
				}else{
					bigTitle.setText(circleName);
				}
			}

		}
		// Each external reload flag triggers one reload that asks for one more page, and the flag
		// is then cleared. If both flags are set, two reloads run.
		if (adapter != null && adapter != null) {
			if (CircleChatAdapter.needReload) {
				loadMessages(false, ++refreshCount, false, true);
				CircleChatAdapter.needReload = false;
			}
			if (CircleRefreshState.isNeedRefreshCircleMessage) {
				Logger.log("circle_chat", "isNeedRefreshCircleMessage:"
						+ CircleRefreshState.isNeedRefreshCircleMessage);
				loadMessages(false, ++refreshCount, false, true);
				CircleRefreshState.isNeedRefreshCircleMessage = false;
			}
		}
		// Restores the member listener that onPause removed.
		app.circleMemberConn.listeners.put("Circle_Chat", this);
		super.onResume();
	}

	/**
	 * 加载讨论组的消息列表
	 */
	private void loadMessages(boolean clear, int loadLimit,
							  boolean showProgress, boolean toTop) {
		// Ids that are not positive load nothing, and the adapter is left as it was.
		if (circleId > 0) {
			if (chatLogDao == null) {
				chatLogDao = new ChatLogDao(context);
			}
			chatLogDao.open();
			if (clear) {
				chatLogDao.clearLog(circleId, AppContext.getInstance()
						.getUser().getUmid());
			}
			// refreshCount is rewritten from the returned size as a count of 20-message pages. Up
			// to 20 rows gives 1. For 45 rows, 45/20 is 2 with remainder 5, which gives 3.
			List<CircleMessage> list = chatLogDao.getMessages(circleId,
					loadLimit);
			int messageSize = 0;
			int pageSize = 20;
			if (list != null) {
				messageSize = list.size();
				if (messageSize <= pageSize) {
					refreshCount = 1;
				} else {
					refreshCount = (messageSize / pageSize);
					if ((messageSize % pageSize) != 0) {
						refreshCount++;
					}
				}
			}
			chatLogDao.close();
			// Each load builds a new adapter, so anything held in the previous adapter's list is
			// replaced.
			adapter = new CircleChatAdapter(
					context, list, this.recordCallback,
					this.itemClickCallback);
			logList.setAdapter(adapter);
			// Scroll rules: a pending position wins and is consumed. With showProgress, the first
			// load (lastSize 0) selects -1. An unchanged size goes to the top or the bottom. A
			// grown list with toTop goes to messageSize - lastSize; for example, 40 rows after 20
			// selects row 20. Without showProgress, the list scrolls to the last row.
			if (pendingSelection != -1) {
				logList.setSelection(pendingSelection);
				pendingSelection = -1;
			} else if (showProgress) {
				if (lastSize == 0) {
					logList.setSelection(-1);
				} else if (messageSize == lastSize) {
					if (toTop)
						logList.setSelection(0);
					else
						logList.setSelection(messageSize - 1);
				} else {
					if (toTop) {
						logList.setSelection(messageSize - lastSize);
					} else {
						logList.setSelection(messageSize - 1);
					}
				}
			} else {
				logList.setSelection(adapter.getCount() - 1);
			}
			// Stored so that the next load can tell how many rows were added.
			lastSize = messageSize;
		}
	}

	/**
	 * The lock covers only the creation and start of the task. After onDestroy the call is
	 * skipped. type is the task's single Integer parameter.
	 */
	public void startTask(int type) {
		if (lock != null) {
			synchronized (lock) {
				new CircleLoadTask(Circle_Chat.this).execute(new Integer[] { type });
			}
		}
	}

	/**
	 * Ignores non-zero results and null lists. The local table is rewritten when the server
	 * version is newer or when the in-memory member list is still empty. Because that list starts
	 * empty, the first valid reply is always stored.
	 */
	@Override
	public void onMemberListResult(int result, List<Object> list, int circleId, int version) {
		System.out.println("circle_chat  result:" + result + " list.size"
				+ (list == null ? "null" : String.valueOf(list.size())) + "circleId:" + circleId + " version:" + version
				+ " this.version:" + this.circleVersion);
		if (result != 0 || list == null) {
			return;
		}
		if (this.memberDao == null) {
			return;
		}
		try {
			if (this.circleVersion < version || memberList.size() == 0) {
				this.memberDao.open();
				if (list.size() > 0) {
					// Old rows are deleted before the new ones are inserted, so the table holds
					// only the latest list. An empty list just clears the circle's members.
					this.memberDao.deleteMembers(circleId);
					this.memberDao.insertMembers(list);
				} else if (list.size() == 0) {
					this.memberDao.deleteMembers(circleId);
				}
				memberList = this.memberDao
						.getMembers(String.valueOf(this.circleId));
				this.memberDao.close();
				// The version is stored only after the database update succeeds, and the screen is
				// then told through messageHandler.
				this.circleVersion = version;
				Message message = messageHandler.obtainMessage();
				message.what = 2;
				message.arg2 = circleId;
				message.sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 讨论组发送消息
	private void sendCircleMessage(String content) {
		Logger.verbose("sendCircleMsg content:" + content);
		// seq is captured before the send. sendingMessages also uses app.circleMsgSeq, which is
		// advanced only at the end, so both refer to the same number.
		int seq = app.circleMsgSeq;
		this.chatLogDao.open();
		long time = nextTimestamp();
		lastSendTime = time;
		UUID messageUUID = UUID.randomUUID();
		this.chatLogDao.insertMessage(lastSendTime, content, "", AppContext
				.getInstance().getUser().getUmid(), app.phone, circleId, app.circleMsgSeq,
				0, 0, 0, messageUUID, 0);
		this.chatLogDao.close();
		try {
			// 单条信息发送
			app.circleMessageConn.send(circleId, 0, content, seq,
					(byte) 0, null, messageUUID);
		} catch (Exception e) {
			SendFailReporter.reportCircle(time, true, content);
			e.printStackTrace();
		}
		CircleMessage msg = new CircleMessage();
		msg.setContent(content);
		msg.setTime(time);
		msg.setUmid(AppContext.getInstance().getUser().getUmid());
		app.sendingMessages.put(app.circleMsgSeq, msg);
		String uuidFromUUID = messageUUID.toString();
		msg.setUuid(uuidFromUUID);
		MyApp.instance.uuidMessages.put(uuidFromUUID, msg);
		app.circleMsgSeq++;
	}

	/**
	 * If the upload task cannot be scheduled, the file's progress is set to -1 and uiHandler what
	 * 0 refreshes the list. This happens only while an adapter exists.
	 */
	public void uploadFile(String sendTime, String fileUrl, String uuid) {
		try {
			TaskRunner
					.execute(new FileUploadTask(new FileTransBean(
							sendTime, fileUrl, uuid),
							uploadFileCallback));
		} catch (Exception e) {
			if (adapter != null) {
				MyApp.instance.uploadProgress.put(fileUrl, -1);
				uiHandler.obtainMessage(0).sendToTarget();
			}
			e.printStackTrace();
		}
	}

	// 发送消息
	final void sendMessage(String content, int type,
						   ArrayList<String> objs, UUID uuid, long stamp) {
		Logger.log("ecirclechat",
				"sendCircleMsg content:" + content + " msgType:" + type);
		int seq = app.circleMsgSeq;
		if (stamp == 0) {
			stamp = nextTimestamp();
		}
		lastSendTime = stamp;
		UUID newUuid = uuid;
		try {
			if (uuid == null) {
				newUuid = UUID.randomUUID();
			}
			app.circleMessageConn.send(circleId, 0, content, seq,
					(byte) type, objs, newUuid);
		} catch (Exception e) {
			SendFailReporter.reportCircle(stamp, true, content);
			e.printStackTrace();
		}
		CircleMessage msg = new CircleMessage();
		msg.setContent(content);
		msg.setTime(stamp);
		msg.setUmid(AppContext.getInstance().getUser().getUmid());
		app.sendingMessages.put(app.circleMsgSeq, msg);
		app.circleMsgSeq++;
		String uuidFromUUID = newUuid.toString();
		msg.setUuid(uuidFromUUID);
		MyApp.instance.uuidMessages.put(uuidFromUUID, msg);
	}

	private long lastSendTime;

	// 分享至会话
	public void shareMessage(String content) {
		cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
		msg.setContent(content);
		if (modeFlag) {
			msg.setType(3);
		} else {
			msg.setType(4);
		}
		msg.setCircleId(circleId);
		msg.setTime(lastSendTime);
		msg.setTitle(circleName);
		new MessageSharer().setSilent(false).share(msg);
	}

	private String lastDraft;

	/**
	 * 发送文本内容，超过900字时分条发送
	 *
	 * @param content
	 */
	private void sendLongText(String content) {
		int length = content.length();
		int count = length / 900;
		int left = length % 900;
		if (count == 0) {// 不用分
			sendCircleMessage(content);
		} else {
			for (int i = 0; i < count; i++) {
				String message = content.substring(i * 900, (i + 1) * 900);
				sendCircleMessage(message);
			}
			if (left > 0 && count > 0) {
				String message = content.substring(count * 900, content.length());
				sendCircleMessage(message);
			}
		}
	}

	private void clearRightButtonText() {
		this.rightButton.setText("");
		this.rightButton.setTextOff("");
		this.rightButton.setTextOn("");
	}

	/**
	 * spec 1 shows the 5-column expression grid, spec 2 shows the voice layout, and spec 0 reuses
	 * the same grid as the 4-column attachment menu. Other values change nothing. Each call
	 * replaces the grid's adapter and click listener, so the grid shows whatever the last spec
	 * chose.
	 */
	private void setExpressionPanel(int spec) {
		// 显示表情选择面板
		if (spec == 1) {
			expressionGrid.setVisibility(View.VISIBLE);
			voiceServiceLayout.setVisibility(View.GONE);
			expressionGrid
					.setSelector(new ColorDrawable(Color.parseColor("#dee3e8")));
			if (app.expressionList == null)
				app.initExpressionList();
			expressionGrid.setBackgroundColor(Color.WHITE);
			expressionGrid.setNumColumns(5);
			SimpleAdapter adapter = new SimpleAdapter(context, app.expressionList,
					R.layout.expressionitem, new String[] { "expressionImage",
					"expressionDescription" }, new int[] {
					R.id.expressionIV_expressionItem,
					R.id.expressionItem_description });
			expressionGrid.setAdapter(adapter);
			expressionGrid.setOnItemClickListener(new ExpressionPanelClickListener(this));
		}
		// 显示录音面板
		if (spec == 2) {
			expressionGrid.setVisibility(View.GONE);
			voiceServiceLayout.setVisibility(View.VISIBLE);
		}
		// 其他附件的面板
		if (spec == 0) {
			expressionGrid.setVisibility(View.VISIBLE);
			voiceServiceLayout.setVisibility(View.GONE);
			expressionGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
			expressionGrid.setNumColumns(4);
			expressionGrid.setBackgroundColor(Color.parseColor("#f6f6f6"));
			SimpleAdapter adapter = new SimpleAdapter(context, buildMenuItems(),
					R.layout.item_chat_menu,
					new String[] { "icon", "text" },
					new int[] { R.id.icon, R.id.text });
			expressionGrid.setAdapter(adapter);
			expressionGrid.setOnItemClickListener(new AttachMenuClickListener(this));
		}

	}

	/**
	 * The label and icon arrays are parallel, and their order sets the positions the grid's click
	 * listener receives. The loop indexes iconRes using the length of labels, so both arrays must
	 * keep the same length.
	 */
	private ArrayList<HashMap<String, Object>> buildMenuItems() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String[] labels = { "图片", "拍照", "文件", "名片", "位置", "语音输入" };
		int labelSize = labels.length;
		int[] iconRes = { R.drawable.x_bg_icon_chat_pic,
				R.drawable.x_bg_icon_chat_camera,
				R.drawable.x_bg_icon_chat_file,
				R.drawable.x_bg_icon_chat_card,
				R.drawable.x_msg_lbs_btn ,
				R.drawable.x_msg_voiceinput_btn };
		HashMap<String, Object> item;
		for (int i = 0; i < labelSize; i++) {
			item = new HashMap<String, Object>();
			item.put("icon", iconRes[i]);
			item.put("text", labels[i]);
			list.add(item);
		}
		return list;
	}

	// 创建临时文件
	private void prepareTempFile(String path) {
		boolean sdcard = NetworkUtil.isSdcardReady();
		if (sdcard) {
			Logger.info("sdcard is ok");
			String sdcardPath = Environment.getExternalStorageDirectory()
					+ "/umcall";
			File dir = new File(sdcardPath);
			boolean dirOk = NetworkUtil.ensureDir(dir, true);
			if (dirOk) {
				String tempPath = dir.getPath() + "/um_temp";
				Logger.info("umcall dir is ok");
				File tempDir = new File(tempPath);
				if (NetworkUtil.ensureDir(tempDir, true)) {
					tempFile = new File(tempDir.getPath() + "/" + path);
				}
			}
		} else {
			tempFile = TempFileUtil.create(context,
					path, "");
		}
	}

	/**
	 * Request code 1013 is handled in onActivityResult.
	 */
	final void startPersonalCardSelect() {
		Intent intent = new Intent(context, PersonalCardSelectActivity.class);
		intent.putExtra("tag", 1);
		startActivityForResult(intent, 1013);
	}

	/**
	 * Each request code matches a screen started from this activity. Codes 9 and 1013 do not check
	 * resultCode, and 1012 compares it with -1, the value of Activity.RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		switch (requestCode) {
			case 10:// 图片处理
				if (resultCode == Activity.RESULT_OK) {
					if (data == null) {
						ToastUtils.show(context, "没获取到图片");
						return;
					}
					String[] pathList = data.getStringArrayExtra("imagelist");
					if (pathList == null) {
						ToastUtils.show(context, "没获取到图片");
						return;
					}
					// When storage is not ready, blockSize stays 0, so every picked image is
					// refused with the no-space toast.
					boolean usable = NetworkUtil.isSdcardReady();
					long blockSize = 0;
					for (String path : pathList) {
						// 检测存储卡的可用空间
						if (usable) {
							StatFs stat = new StatFs(Environment
									.getExternalStorageDirectory()
									.getPath());
							blockSize = stat.getAvailableBlocks();
						}
						if (blockSize > 0) {
							// Each image gets its own temp file name. The source path and the temp
							// file are passed to uiHandler what 1 with the flag false.
							this.prepareTempFile(DateRangeUtils
									.newFileName("pic_"));
							uiHandler.obtainMessage(1,
											new PicInfoBean(path, tempFile
													.getPath(), tempFile.getName(),
													false)).sendToTarget();
						} else {
							ToastUtils.show(context, "SD卡已无可用空间，不能发送");
						}

					}
				}
				break;
			case 9:// 拍照
				// Uses the temp file prepared before the camera was started. The picture is sent
				// only if that file now exists.
				if (tempFile == null) {
					ToastUtils.show(context, "拍照失败");
					return;
				}
				if (tempFile.exists()) {
					uiHandler.obtainMessage(1,
									new PicInfoBean(tempFile.getPath(),
											tempFile.getName(), true))
							.sendToTarget();
				} else {
					ToastUtils.show(context, "拍照失败");
				}
				break;
			case 258:// 转发给选择的联系人
				if (resultCode == Activity.RESULT_OK) {
					ArrayList users = (ArrayList) data.getSerializableExtra("data");
					int size = users != null ? users.size() : 0;
					// The same stored menu message is forwarded to each selected user. The
					// single-user branch has the same effect as the loop.
					if (users != null && size > 0 && menuMessage2 != null) {
						if (size == 1) {
							forwardToUser((User) users.get(0), menuMessage2);
							break;
						}
						for (User user : (ArrayList<User>) users) {
							forwardToUser(user, menuMessage2);
						}
					}
				}
				break;
			case 1011:// 地图位置
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						// Fallback coordinates are used when the latitude and longitude extras are
						// missing. what 5 is posted even when data is null.
						Circle_Chat.this.sendLocation(data.getStringExtra("mlatAndmlongti"),
								data.getStringExtra("locationInfor"),
								data.getDoubleExtra("myLatitude", 36.067082),
								data.getDoubleExtra("myLongitude", 120.382640));
					}
					uiHandler.obtainMessage(5)
							.sendToTarget();
				}
				break;
			case 1012:// 文件
				if (resultCode == -1) {
					if (data != null) {
						sendFilePath(data.getStringExtra("path"));
					}
				}
				break;
			case 1013:// 个人信息发送
				if (data != null) {
					int personalInforId = data.getIntExtra("peronalInfor", 0);
					int umId = data.getIntExtra("umid", 0);
					String number = data.getStringExtra("number");
					String name = data.getStringExtra("name");
					// A stored card is loaded and takes the name returned by the picker. Without a
					// card id, only the user's own number can be sent, and only if it is not
					// marked "待验证" and app.phone is non-empty. The own card is read from record
					// "0", or built from the phone values when that record is absent.
					if (personalInforId > 0) {
						PersonalInfor info = PersonalInforLoader
								.load(personalInforId, context);
						//设置名片姓名
						if (info != null
								&& !info.getName().equals(name)) {
							info.setName(name);
						}
						sendPersonalCard(info, umId);
					} else {
						if (umId == AppContext.getInstance().getUser().getUmid()
								&& !number.contains("待验证")) {
							// 发送自己的信息
							if (app.phone.length() > 0) {
								PersonalInforDao dao = new PersonalInforDao(context);
								dao.open();
								PersonalInfor friend = dao
										.findById("0");
								dao.close();
								if (friend == null) {// 自己的信息还没保存到数据库中
									friend = new PersonalInfor();
									friend.setName(MyApp.instance.phone);
									friend.setPhone(number);
								}
								sendPersonalCard(friend, umId);
							} else {
								ToastUtils.show(context, "请编辑名片填写姓名");
							}
						} else {
							if (number.contains("待验证")) {
								ToastUtils.show(context, "当前手机号未验证,不可发送个人名片");
							}
						}
					}
				}
				break;
		}
	}

	// 发送文件路径
	private void sendFilePath(String path) {
		Logger.log("ecirclechat", "FileUploadInit>>>>>>>>>>>>filepath:" + path);
		final File file = new File(path);
		if (file == null)
			return;
		String circleTo = myApp.phone;
		String phone = AppContext.getInstance().getUser().getPhone();// 我的手机号码
		try {
			String md5 = Md5Util.fileMd5(file.getPath());
			Logger.debug("--取到MD5:" + md5);
			if (MyApp.instance.uploadingFiles.contains(md5)) {
				ToastUtils.show(context, "此文件正在发送中,不能重复发送");
				return;
			} else {
				MyApp.instance.uploadingFiles.add(md5);
			}
			ArrayList<String> piclist = FileUtils.toList(file.getPath());
			String content = "";
			String todisplay = "";
			if (piclist != null) {
				content = FileUtils.joinList(piclist);// 用于记录到数据库
				todisplay = file.getAbsolutePath();
			}
			Logger.debug("--插入数据库");
			this.chatLogDao.open();
			UUID uuid = UUID.randomUUID();
			long time = nextTimestamp();
			// The time and UUID are kept under the MD5 so that later upload handling can match the
			// upload to this row.
			timeMap.put(md5, time);
			uuidMap.put(md5, uuid);
			this.chatLogDao.insertFileMessage(time, md5, phone, userId,
					circleTo, circleId, myApp.circleMsgSeq, 3, 1, 0,
					content, todisplay, uuid, 0);
			this.chatLogDao.close();
			// Despite the variable name, the value is "path:md5". uiHandler what 4 with arg1 4
			// receives it.
			String fileAndTime = path + ":" + md5;
			Message message = uiHandler.obtainMessage();
			message.what = 4;
			message.arg1 = 4;
			message.obj = fileAndTime;
			message.sendToTarget();
			Logger.debug("--刷新界面");
		} catch (Exception e) {
			Logger.error("FileUploadInit 出错");
			e.printStackTrace();
		}
	}

	/**
	 * 发送位置信息
	 *
	 * @param mlatAndmlongti
	 * @param locationString
	 * @param myLatitude
	 * @param myLongitude
	 */
	private void sendLocation(String mlatAndmlongti, String locationString,
							  double myLatitude, double myLongitude) {
		ArrayList<String> objs = new ArrayList<String>();
		objs.add(String.valueOf(myLatitude));
		objs.add(String.valueOf(myLongitude));
		String phone = AppContext.getInstance().getUser().getPhone();
		int uid = AppContext.getInstance().getUser().getUmid();
		String myPhone = app.phone;
		this.chatLogDao.open();
		UUID uuid = UUID.randomUUID();
		long time = nextTimestamp();
		this.chatLogDao.insertFileMessage(time, locationString, phone, uid,
				myPhone, circleId, app.circleMsgSeq, 5, 1, 0,
				mlatAndmlongti, "", uuid, 0);
		this.chatLogDao.close();
		sendMessage(locationString, 5, objs, uuid, time);
	}

	// 退出键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			this.onBackPressed();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			// While a multi-card call session exists in a state other than 2, volume-up keeps its
			// default behavior.
			if (LXMultiCard.current != null) {
				if (LXMultiCard.current.callSession.getState() != 2) {
					return super.onKeyDown(keyCode, event);
				}
			}

			// With a network state other than 2, the press is not handled: the method returns
			// false and super is not called.
			if (app.netState != 2) {
				if (!noNetTip) {
					ToastUtils.show(context,
							this.getString(R.string.no_net_contect));
					uiHandler.sendEmptyMessageDelayed(10, 3000);
				}
				noNetTip = true;
				return result;
			}
			if (voiceFromVolume) {

			} else {
				// The first down press marks volumeDown and posts what 13 after one second.
				// onKeyUp removes that message, so it is delivered only if the key is held that
				// long.
				if (!volumeDown) {
					uiHandler.sendEmptyMessageDelayed(13, 1000);
					volumeDown = true;
				}
				volumeCount++;

				// Recording starts only when keyCount is 1, and keyCount is reset so that repeat
				// events do not start it again.
				if (keyCount == 1) {
					this.startVoiceRecord(false);
					keyCount = 0;
				}
				return true;
			}
		} // 调节系统音量
		else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager mAudioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			mAudioManager
					.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_SHOW_UI);
			return true;
		}
		result = super.onKeyDown(keyCode, event);

		return result;
	}

	// 屏蔽音量键 释放声音
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			uiHandler.removeMessages(13);
			if (volumeDown) {
				if (!voiceFromVolume) {
					volumeDown = false;
					if (voicePressed) {
						this.stopVoiceRecord(false);
					} else {
						AudioManager mAudioManager = (AudioManager) this
								.getSystemService(Context.AUDIO_SERVICE);
						mAudioManager.adjustStreamVolume(
								AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_RAISE,
								AudioManager.FLAG_SHOW_UI);
						keyCount = 0;
						volumeCount = 0;
						return super.onKeyUp(keyCode, event);
					}
				}
			}
			// Reached when volumeDown was not set or voiceFromVolume is true. Counters are reset
			// and the key is consumed.
			keyCount = 0;
			volumeCount = 0;
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Stops the recorder and sends the file unless skipVoice is set. Duration is counted in whole
	 * seconds, so a 900 ms hold gives 0 and is rejected with a retry toast.
	 */
	private void stopVoiceRecord(boolean fromvolume) {
		try {
			Logger.log("语音对讲", "松开了");
			this.dismissVoicePopup();// 不论松开时是否发送，都Dismiss掉这个图标
			if (fromvolume) {
				voiceFromVolume = false;
			}
			RecordToFile.getInstance().stop();
			if (!this.skipVoice) {
				long currentTimeMillis = System.currentTimeMillis();
				int totalTime = (int) ((currentTimeMillis - recordStart) / 1000);
				Logger.verbose("during:" + totalTime);
				if (totalTime < 1) {
					ToastUtils.show(context, "按住时间太短,请重试");
					voicePressed = false;
				} else {
					String GongMaoValueFromFile = Md5Util.fileMd5(voiceFilePath);
					String from = AppContext.getInstance().getUser().getPhone();
					recordSeconds = totalTime;
					// The content is "path:stamp:seconds:md5". The row (type 1) stores the MD5 as
					// content and this string as extra. The time and UUID are kept under the MD5,
					// as sendFilePath does.
					String content = voiceFilePath + ":" + voiceStamp + ":"
							+ String.valueOf(totalTime) + ":"
							+ GongMaoValueFromFile;
					this.chatLogDao.open();
					long time = nextTimestamp();
					UUID uuid = UUID.randomUUID();
					timeMap.put(GongMaoValueFromFile, time);
					uuidMap.put(GongMaoValueFromFile, uuid);
					chatLogDao.insertFileMessage(time, GongMaoValueFromFile,
							from, userId, app.phone, circleId,
							app.circleMsgSeq, 1, 1, 0, content,
							voiceFilePath, uuid, 0);
					this.chatLogDao.close();
					voicePressed = false;
					// The list is reloaded before the upload starts, so the new voice row appears
					// at once.
					loadMessages(false, ++refreshCount, false, true);
					this.uploadVoice(voiceFilePath,
							GongMaoValueFromFile, uuid.toString());
				}
			} else {
				// When the recording was skipped, voicePressed is cleared only for volume-started
				// recordings.
				this.skipVoice = false;
				if (fromvolume) {
					voicePressed = false;
				}
			}
		} catch (Exception e) {
			voicePressed = false;
			e.printStackTrace();
		}
	}

	/**
	 * Users with id 0 cannot record. While voicePressed is set, further calls do nothing.
	 */
	private void startVoiceRecord(boolean fromvolume) {
		if (userId == 0) {
			ToastUtils.show(context, "非UM用户不能发送语音");
			return;
		}
		try {
			if (!voicePressed) {
				Logger.log("语音对讲", "按住了");
				voicePressed = true;
				if (fromvolume) {
					voiceFromVolume = true;
				}
				showVoicePopup(R.layout.popupcontent);
				showVoicePopupAt(voiceIcon);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm:ss");
				recordStart = System.currentTimeMillis();
				// voiceStamp is the start time as 14 digits, year through second, with the
				// separators removed. It also names the file under "voice/".
				voiceStamp = formatter.format(new Date(recordStart)).replace(
						"-", "");
				voiceStamp += formatter2.format(new Date(recordStart))
						.replace(":", "");
				voiceFilePath = FileUtils.getStoragePath("voice/"
						+ voiceStamp);
				Logger.verbose(">>>>>>>>>>voiceFilePath:" + voiceFilePath);
				// The recorder starts on TaskRunner, so the UI thread is not blocked.
				TaskRunner.execute(new StartRecordRunnable(this));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If scheduling fails, the progress is marked -1 and the key is removed from uploadingFiles.
	 * The list refresh (what 0) and the error toast text (what 2) are then posted.
	 */
	public void uploadVoice(String sendTime, String fileUrl, String uuid) {
		try {
			TaskRunner
					.execute(new FileUploadTask(new FileTransBean(
							sendTime, fileUrl, uuid), voiceCallback));
		} catch (Exception e) {
			MyApp.instance.uploadProgress.put(fileUrl, -1);
			MyApp.instance.uploadingFiles.remove(fileUrl);
			Message message = uiHandler.obtainMessage();
			message.what = 0;
			message.sendToTarget();
			uiHandler.obtainMessage(2, "语音上传出错").sendToTarget();
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new PopupWindow on every call. The two TextViews cached here are the ones that
	 * updateVoiceLevel and the recording display update.
	 */
	private void showVoicePopup(int layoutid) {
		popupWindow = new PopupWindow(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popupcontent, null);
		recordStateText = (TextView) popupView
				.findViewById(R.id.tv_recordstate);
		recordText = (TextView) popupView.findViewById(R.id.recordtext);
		Logger.verbose("view:" + popupView);
		popupWindow.setContentView(popupView);
	}

	/**
	 * Levels 0 to 3 pick one of four images, and other levels leave the image as it is. While the
	 * popup is showing, what 6 is posted after 200 ms; polling stops once the popup is null or
	 * hidden.
	 */
	final void updateVoiceLevel(int level) {
		if (popupWindow == null) {

		} else {
			if (popupWindow.isShowing()) {
				switch (level) {
					case 0:
						recordStateText
								.setBackgroundResource(R.drawable.leaving_voice_msg1);
						break;
					case 1:
						recordStateText
								.setBackgroundResource(R.drawable.leaving_voice_msg2);
						break;
					case 2:
						recordStateText
								.setBackgroundResource(R.drawable.leaving_voice_msg3);
						break;
					case 3:
						recordStateText
								.setBackgroundResource(R.drawable.leaving_voice_msg4);
						break;
					default:
						break;
				}
				uiHandler.sendEmptyMessageDelayed(6, 200);
			}
		}
	}

	/**
	 * Safe to call when no popup was ever created. The level is reset in either case.
	 */
	private void dismissVoicePopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		voiceLevel = 0;
	}

	/**
	 * The popup is square with side 200, or width/4+30 on screens narrower than 480; 320 gives
	 * 110. showAsDropDown offsets are relative to the anchor, so subtracting the anchor's x
	 * centers the popup: width 320 with the anchor at x 20 gives -20+160-55 = 85.
	 */
	private void showVoicePopupAt(View v) {
		int[] location = new int[2];
		int height = 200;
		voiceIcon.getLocationOnScreen(location);
		int windowHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		int width = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		Logger.verbose("windowheight:" + windowHeight + "postion:" + location[0]
				+ " pos:" + location[1]);

		int size = width;
		if (size > 0 && size < 480) {
			height = size / 4 + 30;
		}
		popupWindow.setHeight(height);
		popupWindow.setWidth(height);
		Drawable drawable = new BitmapDrawable();
		popupWindow.setBackgroundDrawable(drawable);
		popupWindow.setAnimationStyle(0);

		int xpos = -location[0];
		xpos += (size / 2) - height / 2;
		int ypos;
		// When the anchor is far enough below mid-screen, the y offset moves the popup up toward
		// the vertical center. Otherwise a fixed offset of 50 is used.
		if (location[1] - 50 > (windowHeight / 2) + (height / 2)) {
			ypos = location[1] - (height / 2 + windowHeight / 2);
		} else {
			Logger.log("voice_popup", "myheight");
			ypos = 50;
		}
		popupWindow.showAsDropDown(v, xpos, ypos);
	}

	/**
	 * Follows the same failure path as uploadVoice, with a file error text.
	 */
	public void uploadAttachment(String sendTime, String fileUrl, String uuid) {
		try {
			TaskRunner.execute(new FileUploadTask(new FileTransBean(
					sendTime, fileUrl, uuid), attachmentCallback));
		} catch (Exception e) {
			MyApp.instance.uploadProgress.put(fileUrl, -1);
			MyApp.instance.uploadingFiles.remove(fileUrl);
			uiHandler.obtainMessage(0).sendToTarget();
			uiHandler.obtainMessage(2, "文件上传出错").sendToTarget();
			e.printStackTrace();
		}
	}

	/**
	 * Posts what 12 now and what 11 after the delay. Nothing is posted while the speak status
	 * layout is visible.
	 */
	private void delayLoad(long delay) {
		if (this.speakStatusLayout.getVisibility() != View.VISIBLE) {
			uiHandler.sendEmptyMessage(12);
			uiHandler.sendEmptyMessageDelayed(11, delay);
		}
	}

	/**
	 * 设置聊天面板各点击事件监听
	 */
	private void setLayoutClickListeners() {
		speakSetLayout.setOnClickListener(new SpeakSetClickListener(this));
		playSetLayout.setOnClickListener(new PlaySetClickListener(this));
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * A vertical move of more than 50 px schedules a delayed load and, when the list is empty,
	 * starts the header refresh. Every fling then hides the keyboard and both panels. Returning
	 * false leaves the event to other handlers.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float arg2,
						   float arg3) {
		if (Math.abs(e1.getY() - e2.getY()) > 50) {
			delayLoad(1200);
			if (adapter != null && adapter.getCount() == 0) {
				if (refreshView != null) {
					refreshView.startHeaderRefresh();
				}
			}
		}
		// 隐藏键盘
		if (imm != null) {
			try {
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				keyboardShown = false;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		this.voiceServiceLayout.setVisibility(View.GONE);
		this.expressionGrid.setVisibility(View.GONE);
		this.expressionShown = false;
		messageEdit.clearFocus();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		// showMessageMenu later uses this x to place the message menu.
		this.touchX = (int) arg0.getX();
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
							float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch reaches the gesture detector first and is then dispatched normally, so child
		// views still receive it.
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	// 发送个人名片
	private void sendPersonalCard(PersonalInfor info, int umId) {
		if (info != null) {
			int cardUmid = umId < 0 ? 0 : umId;
			int uid = AppContext.getInstance().getUser().getUmid();
			String phone = AppContext.getInstance().getUser().getPhone();
			String myPhone = MyApp.instance.phone;
			ArrayList<String> objs = new ArrayList<>();
			objs.add(info.getName());
			objs.add(info.getPhone());
			objs.add("" + cardUmid);
			String extra = FileUtils.joinList(objs);
			String content = CardTextUtil.build(info, context);
			this.chatLogDao.open();
			UUID uuid = UUID.randomUUID();
			long time = nextTimestamp();
			this.chatLogDao.insertFileMessage(time, content, phone, uid,
					myPhone, circleId, app.circleMsgSeq, 6, 1, 0,
					extra, "", uuid, 0);
			this.chatLogDao.close();
			Logger.error("sendPersonalCardAction uuid:" + uuid.toString());
			sendMessage(content, 6, objs, uuid, time);
			loadMessages(false, ++refreshCount, false, true);
		}
	}

	/**
	 * Menu ids 259 to 262 are copy, forward, add and delete. The listener gets the message and the
	 * menu, and the menu opens at the x recorded on the last long press.
	 */
	private void showMessageMenu(Context context, View v, CircleMessage msg) {
		PopMenuItem copyItem = new PopMenuItem(259, "复制", null);
		PopMenuItem forwardItem = new PopMenuItem(260, "转发", null);
		PopMenuItem addItem = new PopMenuItem(261, "添加", null);
		PopMenuItem deleteItem = new PopMenuItem(262, "删除", null);
		PopMenu qa = new PopMenu(context);
		qa.addItem(copyItem);
		qa.addItem(forwardItem);
		qa.addItem(addItem);
		qa.addItem(deleteItem);
		qa.setOnItemClickListener(new MessageMenuClickListener(this, msg, qa));
		qa.show(v, touchX);
	}

	// 将消息转发给单个用户
	private void forwardToUser(User user, CircleMessage msg) {
		UMer umer = user.getUmer();
		switch (msg.getType()) {
			case 0:
				try {
					CreateMessageActivity_New2.sendText(umer.getUmid(), msg.getContent(), umer.getPhone(),
							user.getName(), 0, 0);
					break;
				} catch (Exception e) {
					SendFailReporter.reportUser(umer.getPhone(), msg.getContent(), umer.getUmid(), 0);
					e.printStackTrace();
					break;
				}
			case 1:
				try {
					// Starts from the message's local path list. When extra parses to more than
					// two entries, the second-to-last is appended; with 4 entries, that is index
					// 2.
					ArrayList alist = FileUtils.toList(msg.getLocalPath());
					if (alist != null) {
						ArrayList urlList = FileUtils.parseList(msg.getExtra());
						int size = urlList != null ? urlList.size() : 0;
						if (urlList != null && size > 2) {
							size -= 2;
							alist.add(urlList.get(size));
						}
					}
					app.userMessageConn.send(umer.getUmid(), app.userMsgSeq++, msg.getContent(),
							(byte) msg.getType(), alist, null, 0);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			case 2:
				try {
					app.userMessageConn.send(umer.getUmid(), app.userMsgSeq++, msg.getContent(),
							(byte) msg.getType(),
							FileUtils.fileToList(FileUtils.getStoragePath(msg.getExtra().split(":")[0])), null,
							0);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			case 3:
				try {
					// The file list parsed from extra is used when it is non-empty; otherwise the
					// local path is used.
					ArrayList<String> fileList = FileUtils.parseFileList(msg.getExtra());
					ArrayList<String> sendList = fileList.size() == 0 ? FileUtils.toList(msg.getLocalPath())
							: fileList;
					app.userMessageConn.send(umer.getUmid(), app.userMsgSeq++, msg.getContent(),
							(byte) msg.getType(), sendList, null, 0);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			case 5:
				try {
					app.userMessageConn.send(umer.getUmid(), app.userMsgSeq++, msg.getContent(),
							(byte) msg.getType(), FileUtils.parseList(msg.getExtra()), null, 0);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			case 6:
				try {
					app.sendCardMessage(umer.getUmid(), msg.getContent(), umer.getPhone(), user.getName(), -1,
							"", 0);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			default:
				break;
		}
	}

	/**
	 * "否" passes a null listener and only closes the dialog. "是" runs OpenFolderListener.
	 */
	final void showOpenFolderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("暂不支持此格式,是否打开文件所在目录?");
		builder.setNegativeButton("否", null);
		builder.setNeutralButton("是", new OpenFolderListener(this));
		builder.show();
	}

	// 生成消息时间戳，避免比上次生成的时间戳更早
	public static long nextTimestamp() {
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis < lastTimestamp) {
			currentTimeMillis = lastTimestamp + 100L;
			lastTimestamp = currentTimeMillis;
		} else {
			lastTimestamp = currentTimeMillis;
		}
		return currentTimeMillis;
	}

	/**
	 * Both refresh listeners run their work on refreshView after a one-second delay.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshMsgView view) {
		this.refreshView.postDelayed(new HeaderRefreshRunnable(this), 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshMsgView view) {
		refreshView.postDelayed(new FooterRefreshRunnable(this), 1000);
	}

	PullToRefreshMsgView refreshView;

	/**
	 * This activity listens for both pulls, and footer loading is enabled. onCreate calls this
	 * after initViews, and onFling relies on refreshView being set.
	 */
	private void initPullRefresh() {
		refreshView = (PullToRefreshMsgView) findViewById(R.id.pull_refresh_content);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setEnablePullLoadMoreDataStatus(true);
		refreshView.setvisiblemFooterView(true);
	}

	/**
	 * Server messages are fetched on TaskRunner, off the UI thread.
	 */
	private void loadServerMessages() {
		TaskRunner.execute(new LoadServerMessagesRunnable(this));
	}

	/**
	 * Type 0 offers manage and load, and type 1 offers view and load. Any other type returns an
	 * empty list.
	 */
	final List<PopupItem> buildPopupItems(int type) {
		List<PopupItem> list = new ArrayList<>(4);
		PopupItem manageItem = new PopupItem(R.drawable.pop_echat, "管理讨论组");
		PopupItem viewItem = new PopupItem(R.drawable.pop_echat, "查看讨论组");
		PopupItem loadItem = new PopupItem(R.drawable.msg_multi_message, "加载消息");
		if (list.size() > 0) {
			list.clear();
		}
		switch (type) {
			case 0:
				list.add(manageItem);
				list.add(loadItem);
				break;
			case 1:
				list.add(viewItem);
				list.add(loadItem);
				break;
			default:
				break;
		}
		return list;
	}

}
