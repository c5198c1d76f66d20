/*
 * Runs a one-to-one chat screen. It loads the conversation from the local message-detail database
 * into a list and sends text, pictures, files, voice recordings, cards, locations and agenda
 * items. It can also forward or delete existing messages. Background results come back to the UI
 * thread through the Handler hd (and the smaller mHandler), whose numbered cases reload the list,
 * change a row's save state, start uploads, or send the protocol message once an upload has
 * finished. For pictures and files, a database row is inserted first and a UUID is stored in
 * msgUuidMap under the file's MD5; the upload then runs, and its listener posts the send under
 * that UUID. Static fields such as act, Query_Content_Times, selection and iSimportant carry state
 * across instances and to other screens. The instance adds itself to MyApp's listener maps in
 * onResume and removes those entries in onPause and onDestroy.
 */
package cn.beldano.umlx.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import cn.beldano.enterprise.activity.AddMessageToSomeWhere;
import cn.beldano.enterprise.calendar.action.CreateEdit;
import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.db.bean.PicInfoBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.toolkit.imager.ImagePreviewActivity;
import cn.beldano.enterprise.toolkit.imgpicker.ImagePickerMain;
import cn.beldano.enterprise.view.MessageListView;
import cn.beldano.enterprise.view.horizontalpopupwindow.ActionItem;
import cn.beldano.enterprise.view.horizontalpopupwindow.QuickAction;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshMsgView;
import cn.beldano.um3.data.CallLog;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.CommonContactPersonBean;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.enterprise.Protocol_ESendMsgReply;
import cn.beldano.um3.protocol.enterprise.Protocol_EnterprisePersonalMsg;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.FileStoreToolkit;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.CreateMessageActivity_New2;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.PersonalCardSelectActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.message.FileExplorer;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.message.LocationFromGaodeMap;
import cn.beldano.um3.ui.view.UMPop;
import cn.beldano.umlx.ui.adapter.LXMessageDetailAdapter;
import cn.beldano.umlx.utils.PermissionsUtils;
import cn.beldano.umlxe.R;

import com.baidu.location.LocationClient;
import com.beldano.mytextedit.VoiceInputFunction;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The activity itself serves as the gesture, icon, pull-to-refresh, card-message and send-reply
 * listener, so onResume stores this same instance in MyApp's maps under the key
 * "MessageDetailActivity".
 */
public class LXMultiMessageDetail extends BaseActivity implements Protocol_PersonalCard_Message.EventHandler,GestureDetector.OnGestureListener , IconLoader.IconListener , PullToRefreshMsgView.OnHeaderRefreshListener , PullToRefreshMsgView.OnFooterRefreshListener,Protocol_ESendMsgReply.ESendMsgReplyListener{
	private Context context=this;
	private String name;
	/**
	 * Static, so the peer number is shared by all instances. onCreate overwrites it from the
	 * intent extras or rebuilds it from the user's keys.
	 */
	private static String number;
	private int umid;
	private TextView title;
	private MyApp myApp;
	private ImageView voice,iv_important;
	
	/**
	 * When this is non-blank at onCreate, the photo at that path is uploaded and the field is
	 * reset to empty. Camera results also clear it.
	 */
	private static String Photo_Path = "";
	/**
	 * Page size passed to the server fetch in getServerPersonalMsg.
	 */
	public static final int QUERY_NUMBER = 20;
	public static final int COPY_ITEM_CODE = 259;
	public static final int TRANSMIT_ITEM_CODE = 260;
	public static final int ADD_ITEM_CODE = 261;
	public static final int DELETE_ITEM_CODE = 262;
	public static final int maxSendLeng = 900;
	/**
	 * Set after a menu action while Protocol_EnterprisePersonalMsg.isSendToOneOfMyDevice is true.
	 * onResume consumes it and sets that protocol flag back to true.
	 */
	public static boolean isSendToOneDevice = false;
	/**
	 * List position to jump to on the next initList. initList resets it to -1 once used, so it
	 * applies to one reload only.
	 */
	public static int selection = -1;
	/**
	 * Number of pages loaded, passed to both the database query and the adapter. onCreate resets
	 * it to 1 and each header pull adds one.
	 */
	public static int Query_Content_Times = 1;
	private int sendStatus;
	private ImageView send;
	private UMPop umenu;
	private EditText editText;
	public ListView messageDetailList;
	public LXMessageDetailAdapter adapter;
	private MessageDetailDBAdapter dbAdapter;
	private MessageDBAdapter msgdb;
	private Cursor myCursor;
	private ArrayList<MessageDetail> msglist;
	/**
	 * Point to the live instance. act is cleared in onPause and onDestroy, act1 only in onDestroy,
	 * so checks on act skip toasts and layout changes while the screen is paused.
	 */
	public static LXMultiMessageDetail act = null,act1=null;
	private GridView expressionGV;
	private ImageView imageselect;
	private ImageButton expression_more;
	/**
	 * Draft text read from the conversation table at start. When non-empty, onPause updates the
	 * existing conversation row instead of inserting a new one.
	 */
	private String content = "";
	private static final int REQUEST_LOCATION = 12;
	private static final int REQUEST_AGENDA = 13;
	private static final int REQUEST_PREVIEW = 11;
	
	private static final int REQUEST_CARMER = 9;
	private static final int REQUEST_GRALLY = 10;
	
	public static final String TransMsgToSomeWhere = "PersonalChatMsgToAdd";
	private boolean expressionShown = false;
	private boolean keybroadShown = false;
	/**
	 * Target file for the next camera capture or gallery copy, chosen by initTempFile.
	 */
	private File tempPic = null;
	/**
	 * X coordinate of the last long press seen by the gesture detector, used to anchor the
	 * quick-action bar.
	 */
	private int longPressX;
	private int fileexplorertag = -1;
	private String file_path;
	private boolean isMoveCancelSend;
	private RelativeLayout voiceservice;
	private PopupWindow pop;
	private TextView pop_tv_recordstate;
	private TextView pop_tv_record_tip;
	private int pop_recordstateTag;// 录制状态标识变量 :0-4
	/**
	 * True from the start of a recording until it is sent, rejected as too short, or fails. While
	 * true, voicePressed will not start a second recording.
	 */
	private boolean isbeginrecord;
	private long voicebegintime = 0;
	private String voicecurrenttime = "";
	private String voiceFilePath;
	/**
	 * Set when the finger slides above the voice button. initUploadVoice then discards the
	 * recording instead of sending it.
	 */
	private boolean iscancelRecord;
	/**
	 * Static importance flag, 0 or 1, toggled by iv_important and passed with outgoing messages.
	 * It keeps its value when a new instance opens.
	 */
	public static int iSimportant = 0;
	private ImageView voice_enter;// 从键盘切换到按住说话的ImageView
	private View rootView = null;

	public LinearLayout speakLinelayout;//扬声器
	public LinearLayout speaksetLinelayout,playSetLinelayout;
	public TextView tv_innerSpeak, tv_outSpeak;
	public boolean isOutSpeak = false;

	/**
	 * Length in whole seconds of the last recording. hd case 7 appends it to the voice upload's
	 * extras.
	 */
	public int voice_during = 0;
	/**
	 * volumeAddMode becomes 1 once the volume-up key has been held for one second (hd case 13);
	 * the next key repeat then starts a recording. The count tracks key repeats and is reset on
	 * key release.
	 */
	private int volumeAddMode = 0, volumeVoiceMesageModeCount = 0;
	private static final String TAG = "LXMultiMessageDetail";
	private ClipboardManager clipboard;
	private GestureDetector mGestureDetector;
	private boolean isForward;
	private PullToRefreshMsgView mPullToRefreshView;
	private LinearLayout linelayout_title;
	/**
	 * True while volume-up is held. The touch handler ignores slide-to-cancel and release during
	 * that time, so the key and the button cannot both drive one recording.
	 */
	private boolean volumn_up_pressed = false;
	boolean isbutton_voice_message_pressed = false;
	
	private VoiceInputFunction mVoiceInput = null;
	/**
	 * Maps a file's MD5, which is the message content, to its message UUID. initList fills it for
	 * rows of type 3000 and above, and the upload paths fill it for new files. Upload success
	 * reads it so the sent message carries the same id as the stored row.
	 */
	private HashMap<String, UUID> msgUuidMap = new HashMap<String, UUID>();
	/**
	 * 显示时，用来处理界面显示变化的Handler
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Codes: 0 fixes stale types, reloads and remembers the row count; 1 reloads; 2
			// restores the saved draft; 3 shows obj as a long toast.
			switch (msg.what) {
			case 0:
				checkType();
				initList(Query_Content_Times, true);
				if (adapter != null) {
					// The row count at load time is the baseline for real-time voice playback;
					// deleting a message lowers it by one.
					realTimePlayCount = adapter.getCount();
				}
				break;
			case 1:
				initList(Query_Content_Times, true);
				break;
			case 2:
				// onPause stores drafts with the four-character prefix "[草稿]", so substring(4)
				// strips that prefix before the text goes back into the input box.
				if (!content.equals("")) {
					LXMultiMessageDetail.this.editText.setText(LXMultiMessageDetail.this.content.substring(4, LXMultiMessageDetail.this.content.length()));
				}
				break;
			case 3:
				UIToolKit.showToastLong(LXMultiMessageDetail.this, (String)msg.obj);
				break;
			}
			return;
		}
	};
	private int contentNumBeforeRefresh = 0;

	private boolean isDenied=false;
	/**
	 * Main dispatcher for background work. Listeners, worker threads and the methods below post
	 * these numbered cases so that list and view changes run on the UI thread.
	 */
	public Handler hd = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				initList(Query_Content_Times, true);
				break;
			case 1:
				// Picture preparation (compressing, hashing, inserting rows) runs in the shared
				// thread pool and ends by posting case 4.
				ThreadPool.runMethod(new initUploadPic((PicInfoBean) msg.obj));
				break;
			case 2:
				// act is null while paused, so failure toasts are dropped when the screen is not
				// in front.
				if (act != null) {
					UIToolKit.showToastShort(context, msg.obj.toString());
				}
				break;
			case 3:
				// 上传成功
				try {
					Logger.O("handle 3 onUploadImageSuccess ");
					FileTransBean tf = (FileTransBean) msg.obj;
					String sfileMd5 = tf.getMd5();
					String path = tf.getPath();
					ArrayList<String> extras = FileUtils.getExtra(path);
					myApp.message.sendMessage(umid, myApp.messageId,
							sfileMd5, (byte) 2,
							extras == null ? (ArrayList<String>) null : extras,msgUuidMap!=null? msgUuidMap.get(sfileMd5):null,iSimportant);
					myApp.messageId++;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4:
				initList(Query_Content_Times, true);
				// The reload comes first so the new pending row shows before its upload starts.
				// arg1 3 means picture and arg1 4 means file, and obj is "path:md5", which is
				// split into its two parts.
				if (msg.arg1 == 3) {
					String[] picArr = msg.obj.toString().split(":");// 获得图片上传路径和MD5值
					uploadPic(picArr[0], picArr[1], msgUuidMap.get(picArr[1]).toString());// 上传图片：1.文件路径;2.MD5值;3:UUID
				}else if (msg.arg1 == 4) {// 文件上传
					String[] fileArr = msg.obj.toString().split(":");// 获得文件上传路径和MD5值
					uploadFile(fileArr[0], fileArr[1],msgUuidMap.get(fileArr[1]).toString());// 上传文件：1.文件路径;2.MD5值;3:UUID
				}
				break;
			case 5:
				try {
					// Posted after a file upload succeeds. It sends a type-3 message with the
					// file's extras and its stored UUID, then confirms with a toast.
					FileTransBean ft = (FileTransBean) msg.obj;
					String sfileMd5 = ft.getMd5();
					// The path comes with the uploaded file, so the extras describe that file.
					ArrayList<String> extras = FileUtils
							.getFileExtra(ft.getPath());
					myApp.message.sendMessage(umid, myApp.messageId, sfileMd5,
						(byte) 3, extras == null ? (ArrayList<String>) null : extras,msgUuidMap!=null?msgUuidMap.get(sfileMd5):null,iSimportant);
					myApp.messageId++;
				} catch (Exception e) {
					e.printStackTrace();
				}
				UIToolKit.showToastShort(context, "文件上传成功");
				break;
			case 6:
				// Steps the recording animation through tags 0 to 4 and then wraps to 0. Tag 4
				// matches no frame in beginVoiceMsgAnim, so the fourth frame stays on screen for
				// one extra 200 ms tick.
				if (pop_recordstateTag < 4)
					pop_recordstateTag ++;
				else pop_recordstateTag = 0;
				beginVoiceMsgAnim(pop_recordstateTag);
				break;
			case 7:
				try {
					// Posted by the voice upload listener. When extras exist, the recorded
					// duration is appended as their last element (a 5-second clip adds "5"), then
					// a type-1 message is sent.
					FileTransBean ft = (FileTransBean) msg.obj;
					ArrayList<String> extras = FileUtils.getFileExtra(ft
							.getPath());
					String sfileMd5 = ft.getMd5();
					if(extras != null)
					 extras.add(String.valueOf(voice_during));
					myApp.message.sendMessage(umid, myApp.messageId, sfileMd5,
						(byte) 1, extras == null ? (ArrayList<String>) null : extras,msgUuidMap!=null?msgUuidMap.get(sfileMd5):null,iSimportant);
					myApp.messageId++;
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.O("语音上传成功============>>>>>>>>>>>>>>>>>>>>");
				break;
			case 9:
				// Posted once the recorder has started. Touch recordings show the
				// slide-up-to-cancel tip, volume-key recordings show the release-to-send tip, and
				// the animation loop begins at frame 0.
				if(!volumn_up_pressed){
					pop_tv_record_tip.setText("手指上滑,取消发送");
				}else{
					pop_tv_record_tip.setText("松开手指,发送语音");
				}
				beginVoiceMsgAnim(0);
				break;
			case 10:
				// Posted 3 s after an offline toast, so that toast appears at most once per 3 s.
				isNetNotConnectToastShow = false;
				break;
			case 11:
				// Cases 11 and 12 hide and show the speaker-mode bar. showSpeakLineLayout pairs
				// them to show the bar for a while.
				if(act != null){
					speakLinelayout.setVisibility(View.GONE);
				}
				break;
			case 12:
				if(act != null){
					speakLinelayout.setVisibility(View.VISIBLE);
				}
				break;
			case 13:
				// Posted one second after volume-up goes down. It arms the next key repeat to
				// start recording.
				volumeAddMode = 1;
				break;
			case 14:
				// Walks from the newest message back and changes the type of the first one whose
				// msgid matches, then redraws. arg1 carries the new type.
				if(adapter!=null){
					List<MessageDetail> msglist = adapter.msglist;
					if(msglist!=null){
						int msgcount = msglist.size();
						if(msgcount > 0){
							int type = msg.arg1;
							String msgid = (String) msg.obj;
							for (int k = msgcount - 1; k >= 0; k--) {
								MessageDetail mdt = msglist.get(k);
								if (mdt != null && msgid.equals(mdt.getMsgid())) {
									mdt.setType(type);
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				}
				break;
			case 15:
				if(adapter!=null){
					List<MessageDetail> msglist = adapter.msglist;
					if(msglist!=null){
						int msgcount = msglist.size();
						if(msgcount > 0){
							// arg1 is the new save state and obj the file MD5. The states posted
							// here are -1 for upload failure, 2 for upload success, 5 for download
							// failure or abort, and 6 for download success.
							int newstate = msg.arg1;
							String msgcontent;
							if(msg.obj!=null)
							  msgcontent = (String) msg.obj;else msgcontent = "";
							boolean isUpdateImg = false;
							MessageDetail mdt;
							for (int k = msgcount - 1; k >= 0; k--) {
								mdt = msglist.get(k);
								// The match accepts the MD5 itself or the MD5 with "_min"
								// appended, so both a file and its thumbnail name find the same
								// newest row.
								if (mdt != null && (msgcontent.equals(mdt.content()+"_min") || msgcontent.equals(mdt.content()))) {
									mdt.getSavestate();
									mdt.setSavestate(newstate);
									adapter.updateMsgState(newstate, mdt);
									// Only picture (3000) and file (4000) rows reaching -1, 2 or 6
									// make the adapter reload images, once after the loop.
									if ((mdt.type() == 3000 || mdt.type() == 4000)
											&& (newstate == -1
													|| newstate == 2 || newstate == 6)) {
										isUpdateImg = true;
									}
									break;
								}
							}
							if(isUpdateImg)
							  adapter.handleImage();
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 16:
				// Drops only other pending 16s that carry this same object.
				hd.removeMessages(16, msg.obj);
				if(adapter!=null){
					List<MessageDetail> msglist = adapter.msglist;
					if(msglist!=null){
						int msgcount = msglist.size();
						if(msgcount > 0){
							String msgcontent = (String) msg.obj;
							for (int k = msgcount - 1; k >= 0; k--) {
								MessageDetail mdt = msglist.get(k);
								if (mdt != null && msgcontent.equals(mdt.content())) {
									String[] msgArr = new String[]{"","0B","",""};
									if(mdt.getRemark()!=null){
										String[] msgArr0 = mdt.getRemark().split(":");
										for(int i=0;i<msgArr0.length;i++){
											msgArr[i] = msgArr0[i];
											if(i==3){
												break;
											}
										}
									}
									try {
										// Only for file rows (4000): sends a type-8 message
										// carrying the matched row's msgid to the same peer.
										if(mdt.type() == 4000)//文件消息
										  MyApp.myApp.sendMessage(umid, mdt.getMsgid(), number,name, 8, InsertDeviceUuid(),iSimportant);
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								}
							}
						}
					}
				}
				break;
			}
		}
	};
	/**
	 * Picture upload progress is kept in the adapter's maps keyed by MD5, with 0 for in progress,
	 * 1 for done and -1 for failed. The file and voice listeners below use MyApp's maps instead.
	 */
	private IFileUploadCallBack uploadPicListener = new IFileUploadCallBack() {

		@Override
		public void onTrans(FileTransBean file, int number) {
			if(adapter!=null){
				adapter.upfileStatus.put(file.getMd5(),""+number);
				adapter.upfileOk.put(file.getMd5(), 0);
				// What 0 only reloads the list; the extra arguments are ignored by that case.
				hd.obtainMessage(0,0,0,number).sendToTarget();
			}
		}

		@Override
		public void onSuccess(FileTransBean file) {
			String fileMd5 = file.getMd5();
			if (adapter != null){
				adapter.upfileOk.put(fileMd5, 1);
			}
			// The state update is queued before the send, so the row shows success before case 3
			// runs.
			hd.obtainMessage(15, 2, 0,fileMd5).sendToTarget();//更新状态
			hd.obtainMessage(3, file).sendToTarget();//转发消息
		}

		@Override
		public void onStart(FileTransBean file) {
			if(adapter!=null) {
				adapter.upfileStatus.put(file.getMd5(),"0");
				adapter.upfileOk.put(file.getMd5(), 0);
				hd.obtainMessage(0).sendToTarget();
			}
		}

		@Override
		public void onFail(FileTransBean file) {
			if (adapter != null)
				adapter.upfileOk.put(file.getMd5(), -1);
			hd.obtainMessage(15, -1, 0,file.getMd5()).sendToTarget();//更新状态
			// Both failure paths mark the row -1 and show the same toast.
			hd.obtainMessage(2, "图片传输失败").sendToTarget();// 弹出提示信息
		}

		@Override
		public void onConnectError(FileTransBean file) {
			if (adapter != null)
				adapter.upfileOk.put(file.getMd5(), -1);
			hd.obtainMessage(15, -1, 0,file.getMd5()).sendToTarget();
			hd.obtainMessage(2, "图片传输失败").sendToTarget();

		}

		@Override
		public void onConnect(FileTransBean file) {
		}
	};

	/**
	 * Picture download progress goes into the adapter's maps. getDecimalForTwo turns position and
	 * size into the level string shown on the row.
	 */
	private TransFile.EventHandler downPicEvent = new TransFile.EventHandler() {

		@Override
		public void onTransData(long fileposition, long filesize, TransFile obj) {
			if(adapter!=null){
				String level =  FileUtils.getDecimalForTwo (fileposition, filesize);
				adapter.downfileOk.put(obj.getFileMD5Checksum(), 0);
				adapter.downfileStatus.put(obj.getFileMD5Checksum(), level);
				hd.obtainMessage(0).sendToTarget();
			}
		}

		@Override
		public void onSuccess(TransFile obj) {
			
			String fileMd5 = obj.getFileMD5Checksum();
			if(adapter != null){
				adapter.downfileOk.put(fileMd5,1);
			}
			// Opens its own database adapter, separate from dbAdapter, and stores state 6 against
			// the packet id, so the row keeps the downloaded state across reloads.
			MessageDetailDBAdapter msgDetailDBAdapter = new MessageDetailDBAdapter(context);
			msgDetailDBAdapter.open();
			msgDetailDBAdapter.updateMsgStateById(6, obj.getPackid());
			msgDetailDBAdapter.close();
			hd.obtainMessage(15,6,0,fileMd5).sendToTarget();
		}

		@Override
		public void onStart(TransFile obj) {
			if (adapter != null) {
				adapter.downfileStatus.put(obj.getFileMD5Checksum(),"0");
				adapter.downfileOk.put(obj.getFileMD5Checksum(), 0);
			}
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			Logger.i("lxmultimessagedetail downPicEvent:" + e.toString());
			e.printStackTrace();
			hd.obtainMessage(2, "图片下载失败").sendToTarget();
			if (adapter != null)
				adapter.downfileOk.put(obj.getFileMD5Checksum(), -1);
			// State 5 marks a failed or aborted download.
			hd.obtainMessage(15,5,0,obj.getFileMD5Checksum()).sendToTarget();
		}

		@Override
		public void onAborted(TransFile obj,String errorinfo) {
			hd.obtainMessage(2,errorinfo).sendToTarget();
			if (adapter != null)
				adapter.downfileOk.put(obj.getFileMD5Checksum(), -1);
			hd.obtainMessage(15,5,0,obj.getFileMD5Checksum()).sendToTarget();
		}
	};

	/**
	 * File uploads track state in MyApp's maps. Removing the MD5 from upfileSet when an upload
	 * ends, whether it succeeded or failed, lets initUploadFile accept the same file again.
	 */
	private IFileUploadCallBack uploadFileListener = new IFileUploadCallBack() {

		@Override
		public void onTrans(FileTransBean file, int number) {

			MyApp.myApp.upfileStatus.put(file.getMd5(), "" + number);
			MyApp.myApp.upfileOk.put(file.getMd5(), 0);
			hd.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onSuccess(FileTransBean file) {

			MyApp.myApp.upfileOk.put(file.getMd5(), 1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			hd.obtainMessage(15, 2, 0,file.getMd5()).sendToTarget();//更新状态
			hd.obtainMessage(5, file).sendToTarget();//转发消息
		}

		@Override
		public void onStart(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), 0);
			MyApp.myApp.upfileStatus.put(file.getMd5(), "0");
			hd.obtainMessage(0).sendToTarget();
			hd.obtainMessage(2, "文件上传开始").sendToTarget();// 弹出提示信息
		}

		@Override
		public void onFail(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), -1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			hd.obtainMessage(15, -1, 0,file.getMd5()).sendToTarget();//更新状态
			hd.obtainMessage(2, "文件上传失败").sendToTarget();// 弹出提示信息
		}

		@Override
		public void onConnectError(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), -1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			hd.obtainMessage(15, -1, 0,file.getMd5()).sendToTarget();//更新状态
			hd.obtainMessage(2, "文件上传失败").sendToTarget();// 弹出提示信息
		}

		@Override
		public void onConnect(FileTransBean file) {
		}
	};
	/**
	 * Public because it is handed to the adapter, which starts file downloads with it. On success
	 * it posts case 15 with state 6 and then case 16.
	 */
	public TransFile.EventHandler downFileEvent = new TransFile.EventHandler() {

		@Override
		public void onStart(TransFile obj) {
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), 0);
			MyApp.myApp.downfileStatus.put(obj.getFileMD5Checksum(), "0");
			hd.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			Logger.i("lxmultimessagedetail:" + e.toString());
			 e.printStackTrace();
				MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), -1);
				if(act!=null){
					hd.obtainMessage(2,"文件下载失败").sendToTarget();
				}
				hd.obtainMessage(15, 5, 0,obj.getFileMD5Checksum()).sendToTarget();//更新状态
		}

		@Override
		public void onAborted(TransFile obj,String errorinfo) {
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), -1);
			if(act!=null){
				hd.obtainMessage(2,errorinfo).sendToTarget();
			}
			hd.obtainMessage(15, 5, 0,obj.getFileMD5Checksum()).sendToTarget();//更新状态
		}

		@Override
		public void onSuccess(TransFile obj) {
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), 1);
			hd.obtainMessage(15,6,0,obj.getFileMD5Checksum()).sendToTarget();//更新状态
			hd.obtainMessage(16,obj.getFileMD5Checksum()).sendToTarget();//转发消息
		}

		@Override
		public void onTransData(long fileposition, long filesize, TransFile obj) {
			String level = FileUtils.getXYPercent(fileposition, filesize);
			MyApp.myApp.downfileStatus.put(obj.getFileMD5Checksum(), level);
			MyApp.myApp.downfileOk.put(obj.getFileMD5Checksum(), 0);
			hd.obtainMessage(0).sendToTarget();
		}
	};

	/**
	 * Voice uploads record progress in MyApp's maps. Success posts state 2 and then case 7, which
	 * sends the voice message.
	 */
	private IFileUploadCallBack uploadVoiceMessageListener = new IFileUploadCallBack() {

		@Override
		public void onTrans(FileTransBean file, int number) {
			MyApp.myApp.upfileStatus.put(file.getMd5(), "" + number);
			hd.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onSuccess(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), 1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			hd.obtainMessage(15, 2, 0,file.getMd5()).sendToTarget();//更新状态
			Message msg = hd.obtainMessage();
			msg.what = 7;
			msg.arg1 = 0;
			msg.obj = file;
			msg.sendToTarget();
		}

		@Override
		public void onStart(FileTransBean file) {
			MyApp.myApp.upfileStatus.put(file.getMd5(), "0");
			hd.obtainMessage(0).sendToTarget();
		}

		@Override
		public void onFail(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), -1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			hd.obtainMessage(15, -1, 0,file.getMd5()).sendToTarget();//更新状态
			hd.obtainMessage(2, "语音上传失败").sendToTarget();// 弹出提示信息
		}

		@Override
		public void onConnectError(FileTransBean file) {
			MyApp.myApp.upfileOk.put(file.getMd5(), -1);
			MyApp.myApp.upfileSet.remove(file.getMd5());
			hd.obtainMessage(15, -1, 0,file.getMd5()).sendToTarget();//更新状态
			hd.obtainMessage(2, "语音上传失败").sendToTarget();// 弹出提示信息
		}

		@Override
		public void onConnect(FileTransBean file) {
		}
	};
	private boolean isListviewScrolling = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		myApp = MyApp.myApp;
		Intent intent = getIntent();
		// Both the plain extras and the LXMultiCard ones are accepted. The second key is read only
		// when the first is missing: a null name or number, or a umid of 0.
		this.name = intent.getStringExtra("name");
		if(name == null) name = intent.getStringExtra("LXMultiCardName");
		this.umid = intent.getIntExtra("umid", 0);
		if(umid == 0) umid = intent.getIntExtra("LXMultiCardUMID", 0);
		number = intent.getStringExtra("number");
		if(number == null) number = intent.getStringExtra("LXMultiCardPhone");
		
		String path = intent.getStringExtra("path");
		this.fileexplorertag = intent.getIntExtra("fileexplorertag", -1);
		Logger.O("LXMultiMessageDetail onCreate number:"+number+" name:"+name+" umid:"+umid);
		
		// 获取UMid
		if(umid==0 && !LXMultiCard.isCrmPerson){
			queryUmid();
			if (!StringToolKit.isBlank(number)) {
				if (umid == 0) {
					new Thread() {
						@Override
						public void run() {
							app.queryPartUser.queryPartUserStatus(2, number);
						}
					}.start();
				}
			}
		}
		
		// Counts chat openings per contact: it increments the count on the last matching
		// CommonContactPersonBean, or saves a new one with count 1. It is skipped for umid 0 and
		// for the user's own id.
		new Thread(){
			@Override
			public void run() {
				if(umid != 0&&umid!=DataManager.getInstance().mySelf().UMId()){
					List<CommonContactPersonBean> blist = MyApp.db.findAllByWhere(CommonContactPersonBean.class, "umid = " + umid);
					int len = blist.size();
					if(len > 0){
						int count = blist.get(len - 1).getCount();
						CommonContactPersonBean ccpb = blist.get(len - 1);
						ccpb.setCount(count + 1);
						MyApp.db.update(ccpb);
					}else{
						CommonContactPersonBean ccpb = new CommonContactPersonBean();
						ccpb.setUmid(umid);
						ccpb.setCount(1);
						MyApp.db.save(ccpb);
					}
				}
			}
		}.start();

        // The fallback order is the user's first, second and third UMer keys, then the umid as
        // text. For example, umid 12345 with no keys gives number "12345".
        if (number == null) {
            number = "" + umid;
            User u = myApp.getUserByUmid(umid);
            if (u != null) {
                if (!StringToolKit.isBlank(u.umer1().key())) {
                    number = u.umer1().key();
                } else if (!StringToolKit.isBlank(u.umer2().key())) {
                    number = u.umer2().key();
                } else if (!StringToolKit.isBlank(u.umer3().key())) {
                    number = u.umer3().key();
                } else {
                    number = "" + umid;
                }
            } else {
                number = "" + umid;
            }
        }
        // umid 800 always gets a fixed name. The user's own id shows myName, or "本机" when myName
        // is empty.
        if (umid == 800) {
			name = "UM小秘书";
		}else if(umid==DataManager.getInstance().mySelf().UMId()){
			name=MyApp.myApp.myName;
			if(name.length() == 0)
			 name="本机";
		}
		// The deprecated single-argument constructor ties the detector to this activity;
		// dispatchTouchEvent feeds it every event.
		mGestureDetector = new GestureDetector(this);
		myApp.currentMessageUMid = umid;
		
		this.sendStatus = intent.getIntExtra("status", 0);
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		// Set before the views are built, so handlers that check act work during the rest of
		// setup.
		act = this;
		act1=this;
		msgdb = new MessageDBAdapter(this);
		dbAdapter = new MessageDetailDBAdapter(this);
		rootView = LayoutInflater.from(context).inflate(R.layout.messagedetail, null);
		setContentView(rootView);

		voice = (ImageView) findViewById(R.id.iv_voice_icon);

		iv_important = (ImageView) findViewById(R.id.iv_important);
		// The icon reflects the static flag left by any earlier chat instance.
		if(iSimportant == 0){
			iv_important.setImageResource(R.drawable.chat_letter_no);
		}else{
			iv_important.setImageResource(R.drawable.chat_letter_yes);
		}
		voiceservice = (RelativeLayout) findViewById(R.id.ln_voice_service);
		imageselect = (ImageView) findViewById(R.id.imageselect);
		linelayout_title = (LinearLayout) findViewById(R.id.messagedetail_titlebar);
		linelayout_title.setVisibility(View.GONE);
		
		speakLinelayout = (LinearLayout) findViewById(R.id.speakstatuslinelayout);
		
		speaksetLinelayout = (LinearLayout) findViewById(R.id.speakset_linelayout);
		playSetLinelayout = (LinearLayout) findViewById(R.id.playset_linelayout);

		tv_innerSpeak = (TextView) findViewById(R.id.innerspeak);
		tv_outSpeak = (TextView) findViewById(R.id.outspeak);
		
		setspeakListener();
		
		setPullToRefreshView();
		TextView back = (TextView) findViewById(R.id.back_messageDetail);
		title = (TextView) findViewById(R.id.messagedetail_topbar_name);
		title.setVisibility(View.VISIBLE);
		title.requestFocus();
		ImageView call = (ImageView) findViewById(R.id.messageDetail_call);
		voice_enter = (ImageView) findViewById(R.id.voice_enter);
		messageDetailList = (ListView) findViewById(R.id.messageDetailList_messageDetail);
		expression_more = (ImageButton) findViewById(R.id.messagedetail_choose_more_imgbtn);
		editText = (EditText) findViewById(R.id.editText_messageDetail);
		send = (ImageView) findViewById(R.id.send_message);
		expressionGV = (GridView) findViewById(R.id.expressionGridView_messageDetail);
		
		// Builds the attachment menu grid and shows it; it is hidden again later in onCreate.
		setGridView(0);

		initPicPopup();

		// Returns false without consuming the touch when offline (connNotificationState is not 2)
		// or when the SD card is unavailable. Otherwise every event is consumed.
		voice.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 boolean val = false;
				if (myApp.connNotificationState != 2) {
					if (!isNetNotConnectToastShow) {
						UIToolKit.showToastShort(context,
								getString(R.string.no_net_contect));
						hd.sendEmptyMessageDelayed(10, 3000);
					}
					isNetNotConnectToastShow = true;
					return val;
				}else if(!MobileToolKit.isSDCardEnable()){
					UIToolKit.showToastShort(context, "SD卡不存在或者不可用，不能语音留言");
					return val;
				}
				 switch (event.getAction()) {
				 case MotionEvent.ACTION_DOWN:
					voicePressed(true);
				    break;
				 case MotionEvent.ACTION_MOVE:
					 // Y is relative to the button, so moving more than 30 px above its top (y =
					 // -45, say) marks the recording for cancel. Moving back below that line
					 // restores it.
					 if (event.getY(0) < -30 && !volumn_up_pressed) {
						 isMoveCancelSend = true;
						 iscancelRecord = true;
						 pop_tv_record_tip
						   .setBackgroundResource(R.drawable.bg_popupwindow_cancelsend);
						 pop_tv_record_tip.setText("松开手指,取消发送");
				  	}
				    if (event.getY(0) > -30 && !volumn_up_pressed && isMoveCancelSend) {
				     isMoveCancelSend = false;
				     iscancelRecord = false;
				     pop_tv_record_tip
				       .setBackgroundResource(R.drawable.bg_popupwindow);
				     pop_tv_record_tip.setText("手指上划,取消发送");
				  	}
				 	break;
				 case MotionEvent.ACTION_UP:
					 // Only a recording started by this button is finished here. A volume-key
					 // recording is finished in onKeyUp.
					 if(isbutton_voice_message_pressed && !volumn_up_pressed){
						 initUploadVoice(true);
					 }
				  	break;
				  default:
					  break;
				 }
                 val = true;
				 return val;
			}
		});
		imageselect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the emoticon grid and always hides the soft keyboard.
				if (expressionShown) {
					expressionGV.setVisibility(View.GONE);
					expressionShown = false;
				} else {
					setGridView(1);
					expressionGV.setVisibility(View.VISIBLE);
					expressionShown = true;
				}
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏软件盘
				keybroadShown = false;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// The send button appears only while the box has text. When it empties, the voice
				// toggle returns, but the voice panel stays hidden.
				int len = s.length();
				if (len > 0) { // 输入框有内容时显示发送按钮
					voiceservice.setVisibility(View.GONE);
					voice_enter.setVisibility(View.GONE);
					send.setVisibility(View.VISIBLE);
				} else {
					voice_enter.setVisibility(View.VISIBLE);
					send.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		voice_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// expressionShown is shared by the voice panel and the grids, so a second tap
				// closes whichever panel is open.
				if (expressionShown) {
					voiceservice.setVisibility(View.GONE);
					expressionShown = false;
				} else {
					setGridView(2);
					expressionShown = true;
				}
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏软件盘
				keybroadShown = false;
			}
		});
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Focus is re-enabled on touch because onCreate clears focus and hides the
				// keyboard. Returning false lets the normal touch handling continue.
				editText.setFocusableInTouchMode(true);
				editText.setFocusable(true);
				editText.requestFocus();
				return false;
			}
		});
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceservice.setVisibility(View.GONE);
				expressionGV.setVisibility(View.GONE);
				expressionShown = false;
				keybroadShown = true;
			}
		});
		// Prefills text passed in by the caller, such as text being shared into the chat.
		if (intent.getStringExtra("content") != null) {
			editText.setText(intent.getStringExtra("content"));
		}
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				expressionShown = false;
				keybroadShown = false;
				finish();
			}
		});
		// Html.fromHtml renders the name followed by a small bullet.
		String stitle2UpdateUI = name + "<font size=\"3\">&nbsp;•</font>";
		Spanned stitle = Html.fromHtml(stitle2UpdateUI);
		title.setText(stitle);

		// umid 800 opens the service card. Other peers pass the number only when a user with that
		// number is known, and an empty string otherwise.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, Personal_Card.class);
				if(umid == 800){
					intent.putExtra(Personal_Card.TARGET,
							"umservice");
					context.startActivity(intent);
				}else {
					intent.putExtra(Personal_Card.TARGET,
							"messsagedetailphoto");
					intent.putExtra("name",
							name);
					if (MyApp.myApp.getUserByTel(number) != null) {
						intent.putExtra("number", number);
					} else {
						intent.putExtra("number", "");
					}
					intent.putExtra("umid", umid);
					context.startActivity(intent);
				}
			}
		});
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// defaultWay 0 uses the in-app call and needs a connection (it refuses for the
				// user's own id); 1 places a VoIP call from the user's key; 2 dials through the
				// system phone app.
				switch (myApp.defaultWay) {
				case 0:
					if (myApp.connNotificationState != 2) {
						myApp.showNoConnectToast(context);
						return;
					}
				if(umid==DataManager.getInstance().mySelf().UMId()){
					UIToolKit.showToastShort(context, R.string.circle_search_phone);
				}else{
					myApp.jumpToCallAct(context, number, name, umid, 0);
				}
					break;
				case 1:
					CallLog callLog;
					callLog = new CallLog(name, number, 4, 0L, System.currentTimeMillis());
					try {
						myApp.useVoIPCall(DataManager.getInstance().mySelf().key(), callLog);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2: {
					Intent intent1;
					intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
							+ number));
					startActivity(intent1);
				}
					break;
				}
			}
		});
		expression_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// When a panel is open, a tap brings back the keyboard and closes the panels.
				// Otherwise it hides the keyboard and shows the attachment menu.
				if(expressionShown){
					imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(getCurrentFocus(), 0);
					editText.setFocusable(true);
					editText.requestFocus();
					voiceservice.setVisibility(View.GONE);
					expressionGV.setVisibility(View.GONE);
					expressionShown = false;
					keybroadShown = true;
				}else{
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏软件盘
				keybroadShown = false;
				setGridView(0);
				expressionGV.setVisibility(View.VISIBLE);
				expressionShown = true;
				}
			}
		});
		
		
		// 发送
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String content = editText.getText().toString();
				// Offline with both a number and text, the user is offered a plain SMS instead.
				// Otherwise only a no-connection toast is shown.
				if (myApp.connNotificationState != 2) {
					if(number != null && number.length() > 0 && content.length() > 0){
						AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog).setTitle(
								R.string.prompt).setMessage("当前网络离线，点击发送普通短信").setPositiveButton(
										R.string.send_sms, new DialogInterface.OnClickListener() {
			
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												jumpToSystemMsg(content);
											}
										}).setNegativeButton(R.string.cancel, null);
						builder.show();
					}else{
						myApp.showNoConnectToast(context);
					}
					return;
				}
				Logger.v("msgdetail", "sendStatus:" + sendStatus);
				if (content.length() > 0) {
					// umid is looked up again here because the server query started in onCreate
					// may have filled the local data since.
					if(umid == 0 && !LXMultiCard.isCrmPerson)
						 queryUmid();
					if (umid == 0) {
						// A peer that still has no umid gets the text through the system SMS
						// composer.
						UIToolKit.showToastShort(context,"接收者为非UM用户，正在生成普通短信...");
						jumpToSystemMsg(content);
						return;
					}
					try {
						sendMessageToMyApp(content, 0, iSimportant);
					} catch (Exception e) {
						//如果消息发送失败直接写入发送失败信息
						ProtocolUtil.updateMessageSendFailed(number, content, umid, -1);
						e.printStackTrace();
					}
					editText.setText("");
					initList(Query_Content_Times, true);
					expressionGV.setVisibility(View.GONE);
					expressionShown = false;
					keybroadShown = false;
				} else {
					UIToolKit.showToastShort(context,
							getString(R.string.message_is_empty_prompt));
				}
				// Runs on every tap, including the empty-text case, under msgLock, which is shared
				// with the other conversation-table writes here.
				synchronized (MyApp.myApp.msgLock) {
					MessageDBAdapter messageDB = new MessageDBAdapter(context);
					messageDB.open();
					messageDB.deleteDataByNumberAndUmid(1,umid,0);
					messageDB.close();
				}
				MessageActivity_Ver3.isHaveDrafts = true;
			}
		});
		iv_important.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the static flag and its icon; the flag applies to later messages and
				// later instances.
				if(iSimportant == 0){
					iSimportant = 1;
					iv_important.setImageResource(R.drawable.chat_letter_yes);
				}else{
					iSimportant = 0;
					iv_important.setImageResource(R.drawable.chat_letter_no);
				}
			}
		});


		// 对话框条目点击事件
		messageDetailListOnItemClick();

		// 标记消息已读
		if(MessageActivity_Ver3.act!=null){
			new Thread()
			{
				public void run ()
				{
					MessageActivity_Ver3.act.markReadMsgByPhone(number);
					MessageActivity_Ver3.act.markReadMsgDetailByPhone(umid,number);
				};
			}.start();
		}
		
		expressionGV.setVisibility(View.GONE);
		if (path != null) {
			file_path = path;
		}
		// Starts in earpiece mode when the speaker is on, then re-reads the real mode into
		// isOutSpeak.
		if(AudioDevice.isSpeaker()){
			AudioDevice.useSpeaker(act, false);
			isOutSpeak = AudioDevice.isSpeaker();
		}
			
		// Shows the speaker-mode bar and hides it again after 3 s.
		showSpeakLineLayout(3000);
		editText.clearFocus();	
		editText.setSelected(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		input(getCurrentFocus(),false);

		// Resumes an upload of a photo path saved before this instance was created. The path is
		// consumed once and sent as a camera picture, so it is not recompressed.
		if(StringToolKit.notBlank(Photo_Path)){
			tempPic = new File(Photo_Path);
			Photo_Path = "";
			if(tempPic!=null)
			 hd.obtainMessage(1, new PicInfoBean(tempPic.getPath(), tempPic.getName(), true)).sendToTarget();
		}
		// Loads the saved draft off the UI thread under msgLock. mHandler case 2 then puts it into
		// the input box.
		new Thread() {

			public void run() {

				synchronized (MyApp.myApp.msgLock) {
					MessageDBAdapter messageDB = new MessageDBAdapter(context);
					messageDB.open();
					LXMultiMessageDetail.this.content = messageDB.querycontent(
							umid, 1, 0);
					messageDB.close();
				}
				LXMultiMessageDetail.this.mHandler.sendEmptyMessage(2);
			}

		}.start();
		
		// A fresh screen starts with one page. The first load is delayed 200 ms through mHandler
		// case 0, which also fixes stale types.
		Query_Content_Times = 1;
		mHandler.sendEmptyMessageDelayed(0, 200);
		getServerPersonalMsg();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		// Removes this screen from five listener maps. The icon loader entry stays until
		// onDestroy.
		myApp.reply.ehMap.remove("MessageDetailActivity");
		myApp.CCReply.ehMap.remove("MessageDetailActivity");
		myApp.message.ehMap.remove("MessageDetailActivity");
		myApp.enterprise.sendReply.event.remove("MessageDetailActivity");
		myApp.personalCardMessage.ehMap.remove("MessageDetailActivity");
		act = null;
		// Stops voice playback so it does not continue behind another screen.
		if(RecordToFile.getInstance().isRunning()){
			try {
				RecordToFile.getInstance().StopPlay();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		hideSoft();
		MessageListView.isJumpFormMessageAct = false;
		// Non-empty input is saved as a draft prefixed with "[草稿]". It updates the conversation
		// row when a draft existed at start and inserts one otherwise.
		if (editText.getText().toString().length() > 0) {
			if (!content.equals("")) {
				synchronized (MyApp.myApp.msgLock) {
					MessageDBAdapter messageDB = new MessageDBAdapter(
							context);
					messageDB.open();
					String n = StaffInforBeanDao
							.queryNameByUmid(umid);
					messageDB.updateData(number, 0, "[草稿]"
							+ editText.getText().toString(), 0,
							Calendar.getInstance().getTimeInMillis(),
							umid, n, 0, DataManager.getInstance().mySelf().UMId(),1);
					messageDB.close();
				}
			} else {
				synchronized (MyApp.myApp.msgLock) {
					MessageDBAdapter messageDB = new MessageDBAdapter(
							context);
					messageDB.open();
					String n = StaffInforBeanDao
							.queryNameByUmid(umid);
					messageDB.insertData(n, number, "[草稿]"
							+ editText.getText().toString(),
							Calendar.getInstance().getTimeInMillis(), 0,
							umid, true, 0, null, DataManager.getInstance().mySelf().UMId(),1);
					messageDB.close();
				}
			}
		}else if(!content.equals("") && LXMessageDetailAdapter.msglist!=null && LXMessageDetailAdapter.msglist.size()>0){
			MessageDetail msd=LXMessageDetailAdapter.msglist.get(LXMessageDetailAdapter.msglist.size()-1);
			MessageDBAdapter messageDB = new MessageDBAdapter(
					context);
			
			messageDB.open();
			String n = StaffInforBeanDao.queryNameByUmid(umid);
			// The summary shows text for types up to 2000 and a tag for each other type range. For
			// example, type 2500 becomes "[名片]" and 5000 becomes "[语音]". Type 13 rows are written
			// with status 8.
			messageDB.updateData(number, 0,  msd.type()<=2000? msd.content():
				(msd.type()<3000 && msd.type()>2000) ? "[名片]":
				(msd.type()==3000)? "[图片]": 
					(msd.type()==4000) ? "[文件]":
						(msd.type()==5000) ? "[语音]":
							(msd.type()==6000) ? "位置":"", 0,msd.date(),
							umid, n, (msd.type() == 13) ? 8 : 0,DataManager.getInstance().mySelf().UMId(),0);
			messageDB.close();
			
		}
		
		MessageActivity_Ver3.isHaveDrafts = true;
		MessageActivity_Ver3.isHaveNew = true;
				
		if(MessageActivity_Ver3.act!=null){
			// Tells the message list screen to refresh through its handler code 3.
			MessageActivity_Ver3.act.myHandler.sendEmptyMessage(3);
		}
	}

	@Override
	protected void onResume() {
		// 获取键盘服务
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		super.onResume();
		act = this;
		act1=this;
		MyApp.currentActivity = this;
		myApp.iconLoader.event.put("MessageDetailActivity", this);
		myApp.personalCardMessage.ehMap.put("MessageDetailActivity", this);
		myApp.enterprise.sendReply.event.put("MessageDetailActivity", this);
		myApp.callLogOrMessageDetailActivityFlag = 2;
		myApp.currentMessageUMid = umid;
		// A file picked in FileExplorerNext arrives through its static path, which is consumed
		// once. The upload starts on a new thread because initUploadFile hashes the file first.
		if (FileExplorerNext.path != null) {
			file_path = FileExplorerNext.path;
			FileExplorerNext.path = null;
			if (file_path.length() > 0)
				new Thread() {
					public void run() {
						initUploadFile(file_path);
					}
				}.start();
		}
		if(isSendToOneDevice){
			Protocol_EnterprisePersonalMsg.isSendToOneOfMyDevice = true;
			isSendToOneDevice = false;
		}
		// In the user's own conversation, only messages of the current device are marked read.
		// Other conversations mark all messages for the umid.
		new Thread(){
			@Override
			public void run() {
				if(umid == DataManager.getInstance().mySelf().UMId()){
					MessageDBAdapter adapter = new MessageDBAdapter(context);
					adapter.open();
					adapter.updateReadByUmidAndDevice(""+umid,MessageActivity_Ver3.curDeviceUuid);
					adapter.close();
				}else{
					MessageDBAdapter adapter = new MessageDBAdapter(context);
					adapter.open();
					adapter.updateReadByUmid(""+umid);
					adapter.close();
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When returning to the message page, the device-choice flag of FileExplorer decides
		// whether the jump flag is cleared. Either way the protocol sends to one of the user's own
		// devices; otherwise that mode is turned off.
		if(MessageActivity_Ver3.isJumpToMessagePage){
			if (!FileExplorer.isChooseSevice){
				MessageActivity_Ver3.isJumpToMessagePage = false;
			}
			else{
				FileExplorer.isChooseSevice = false;
			}
			Protocol_EnterprisePersonalMsg.isSendToOneOfMyDevice = true;
		}else{
			Protocol_EnterprisePersonalMsg.isSendToOneOfMyDevice = false;
		}
		
		act = null;
		act1 = null;
		umenu = null;
		adapter = null;
		dbAdapter = null;
		msgdb = null;
		myCursor = null;
		messageDetailList = null;
		mHandler = null;
		imm = null;
		clipboard = null;
		mGestureDetector = null;
		tempPic = null;
		// The icon loader entry is removed only here, not in onPause.
		myApp.iconLoader.event.remove("MessageDetailActivity");
		myApp.personalCardMessage.ehMap.remove("MessageDetailActivity");
	}
	
	// 将类型为6且不在监控列表中的消息改为类型4
	private void checkType() {
		// dbAdapter may have been nulled by an earlier onDestroy, so it is rebuilt on demand.
		if (dbAdapter == null) {
			dbAdapter = new MessageDetailDBAdapter(this);
		}
		dbAdapter.open();
		Cursor cursor = null;
		cursor = dbAdapter.queryLastDataByUmid(umid,MessageActivity_Ver3.curDeviceUuid,UMService.mySelfDeviceUUID);
		// Walks every row from the last one back to the first, so the loop runs getCount times
		// with moveToPrevious.
		cursor.moveToLast();
		boolean isHas = false;
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor.getInt(1) == 6) {
				isHas = false;
				for (int j = 0; j < myApp.supervisedMessageList.size(); j++) {
					if (myApp.supervisedMessageList.get(j).number()
							.equals(cursor.getString(0))) {
						isHas = true;
					}
				}
				if (!isHas) {
					dbAdapter.updateData(4, number, cursor.getLong(2));
				}
			}
			cursor.moveToPrevious();
		}
		cursor.close();
		dbAdapter.close();
	}

	// 将数据库的内容生成到页面
	public void initList(int times, boolean pullTodown) {
		if (dbAdapter == null) {
			dbAdapter = new MessageDetailDBAdapter(this);
		}
		dbAdapter.open();
		// times is the number of pages to load, so each extra page returns a longer list of the
		// same conversation.
		msglist = dbAdapter.queryDataByUmid(umid,MessageActivity_Ver3.curDeviceUuid,UMService.mySelfDeviceUUID, times);
		int len = msglist.size();
		MessageDetail detail;
		for(int i = 0;i < len;i ++){
			detail = msglist.get(i);
			if(detail.type() >= 3000){
				// Rows of type 3000 and above store the file MD5 as their content and the UUID as
				// their msgid. Mapping them lets later upload callbacks send under the original
				// id.
				msgUuidMap.put(detail.content(), UUID.fromString(detail.getMsgid()));
			}
		}
		
		// A new adapter is built on every reload with all four transfer listeners, so rows can
		// start or resume transfers themselves.
		adapter = new LXMessageDetailAdapter(context, msglist, number,times, umid, name,downPicEvent,downFileEvent,uploadPicListener,uploadFileListener);

		dbAdapter.close();
		if(messageDetailList == null){
			messageDetailList = (ListView) findViewById(R.id.messageDetailList_messageDetail);
			messageDetailListOnItemClick();
		}
		messageDetailList.setAdapter(adapter);
		int size = msglist.size();
		// A pending selection wins. An older-page load keeps the old top row in view: 20 rows
		// before and 40 after selects position 20. Otherwise the last row is selected, or 0 for an
		// empty list.
		if (selection != -1) {
			messageDetailList.setSelection(selection);
			selection = -1;
		} else if (!pullTodown)
			 messageDetailList.setSelection(size - contentNumBeforeRefresh);
		else
			 messageDetailList.setSelection(size - 1 < 0 ? 0 : size - 1);

		contentNumBeforeRefresh = size;
	}
	
	/**
	 * Posts case 14 so a type change is applied on the UI thread. msgcontent is matched against
	 * the message id, and status is the new type.
	 */
	public void listRefresh(int status,String msgcontent){
		android.os.Message msgHandler = Message.obtain();
		msgHandler.what = 14;
		msgHandler.obj = msgcontent;
		msgHandler.arg1 = status;
		hd.sendMessage(msgHandler);
	}
	/**
	 * Reloads the whole list through an AsyncTask so callers on any thread reach initList on the
	 * UI thread.
	 */
	public void listRefresh() {
		ListRefreshTask dataManager = new ListRefreshTask();
		dataManager.execute();
	}
	
    private class ListRefreshTask extends
			AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			return null;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			initList(Query_Content_Times, true);
		}
	}

	/**
	 * Request codes used with the forwarding picker; Request_Transmit_User is handled in
	 * onActivityResult.
	 */
	public static final int TransmitMsg_Select = 257;
	public static final int Request_Transmit_User = 258;

	@Override
	public void OnESendMsgReplyResponse(int umid, String logicId, int nonce,
			int code) {
		// Only replies that arrive after a forward show the success toast, and only once, because
		// the flag is cleared.
		if(isForward)
		{
			isForward = false;
			toString();
			Message msg = new Message();
			msg.what = 3;
			msg.obj = "转发成功";
			mHandler.sendMessage(msg);
		}
	}

	private void setGridView(int type){
		// Type 1 shows the emoticon grid in 5 columns, type 2 shows the voice panel, and type 0
		// shows the 4-column attachment menu. Any other value changes nothing.
		if(type == 1){
			expressionGV.setVisibility(View.VISIBLE);
			voiceservice.setVisibility(View.GONE);
			expressionGV.setSelector(new ColorDrawable(Color.parseColor("#dee3e8")));
			// The expression list is built once on demand and then reused.
			if (myApp.expressionList == null) {
				myApp.initExpressionList();
			}
			expressionGV.setBackgroundColor(Color.WHITE);
			expressionGV.setNumColumns(5);
			SimpleAdapter expressionAdapter = new SimpleAdapter(context,
					myApp.expressionList, R.layout.expressionitem,
					new String[] { "expressionImage", "expressionDescription" },
					new int[] { R.id.expressionIV_expressionItem,
							R.id.expressionItem_description });
			expressionGV.setAdapter(expressionAdapter);
			expressionGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					HashMap<String, Object> map = myApp.expressionList.get(arg2);
					// Inserts the chosen expression code at the cursor; this local selection hides
					// the static field of the same name.
					int selection = editText.getSelectionStart(); 
					editText.getText().insert(selection,
							myApp.appendExpression((String) map
									.get("expressionCode")));
					input(editText,false);
				}
			});	
		}
		if(type == 2){
			expressionGV.setVisibility(View.GONE);
			voiceservice.setVisibility(View.VISIBLE);
		}
		if(type == 0){
				expressionGV.setVisibility(View.VISIBLE);
				voiceservice.setVisibility(View.GONE);
				expressionGV.setSelector(new ColorDrawable(Color.TRANSPARENT));
				expressionGV.setNumColumns(4);
				expressionGV.setBackgroundColor(Color.parseColor("#f6f6f6"));
				SimpleAdapter menuAdapter = new SimpleAdapter(
						context,
						getMenuData(),
						R.layout.item_chat_menu,
						new String[] { "icon", "text" },
						new int[] { R.id.icon,R.id.text });

				expressionGV.setAdapter(menuAdapter);	
				expressionGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Positions follow the order in getMenuData: picture, camera, file, card,
						// location, free call, video call, work item.
						switch (arg2) {
						case 0:
							// When checkNet fails, the return skips the device-flag update at the
							// end of this handler.
							if (UIToolKit.checkNet(context)) {
								if (umid == 0) {
									UIToolKit.showToastShort(context,
											"非UM用户不能发送图片");
									return;
								}
								Intent grally = new Intent(context, ImagePickerMain.class);
								grally.putExtra("flag", "thumbnail");
								startActivityForResult(grally, REQUEST_GRALLY);
								break;
							}
							return;
						case 1:
							if (UIToolKit.checkNet(context)) {
								startCarme();
								break;
							}
							return;
						case 2:
							if (app.connNotificationState!= 2) {
								UIToolKit.showToastShort(context, "当前网络离线,不能发送文件");
								return;
							}
							if (umid == 0) {
								UIToolKit.showToastShort(context, "非UM用户不能发送文件");
								return;
							}
							if (expressionGV.getVisibility() == View.VISIBLE) {
								expressionGV.setVisibility(View.GONE);
								expressionShown = false;
							}
							Intent in = new Intent(context, FileExplorer.class);
							in.putExtra("number", number);
							in.putExtra("name", name);
							in.putExtra("umid", umid);
							in.putExtra("isChooseSevice",Protocol_EnterprisePersonalMsg.isSendToOneOfMyDevice);
							in
									.putExtra("fromActivity",
											FileExplorer.LXMESSAGEDETAILTAG);
							startActivity(in);
							break;
						case 3:
							if (app.connNotificationState != 2) {
								UIToolKit.showToastShort(context, "当前网络离线,不能发送名片");
								return;
							}
							if (umid == 0) {
								UIToolKit.showToastShort(context, "非UM用户不能发送名片");
								return;
							}
							if (expressionGV.getVisibility() == View.VISIBLE) {
								expressionGV.setVisibility(View.GONE);
								expressionShown = false;
							}
							sendCard();
							break;
						case 4:
							if (app.connNotificationState != 2) {
								UIToolKit.showToastShort(context, "当前网络离线,不能发送位置");
								return;
							}
							if (umid == 0) {
								UIToolKit.showToastShort(context, "非UM用户不能发送位置");
								return;
							}
	                        // On API 23 and later, the map opens directly only when
	                        // requestLocationPermissions returns false. Otherwise
	                        // onRequestPermissionsResult with code 18 opens it.
	                        if (Build.VERSION.SDK_INT >= 23) {
	                        	if (!PermissionsUtils.getInstance().requestLocationPermissions(LXMultiMessageDetail.this, 18))
									startLocationMap();
	                        } else {
	                        	startLocationMap();
	                        }
							break;
						case 5:
							if (app.connNotificationState != 2) {
								UIToolKit.showToastShort(context,
										"当前网络离线,不能拨打网络电话");
								return;
							}
							app.jumpToCallAct(context, number, name, umid, 0);
							break;
						case 6:	
							try {
								// The video-call item sends its label as an ordinary type-0 text
								// message.
								app.sendMessage(umid, "视频通话", number, name, 0, "", 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case 7:
							if (umid == 0) {
								UIToolKit.showToastShort(context, "非UM用户不能分享工作");
								return;
							}
							Intent agendaIntent = new Intent(context,CreateEdit.class);
							agendaIntent.putExtra("isCreate", true);
							agendaIntent.putExtra("number", number);
							agendaIntent.putExtra("name", name);
							agendaIntent.putExtra("umid", umid);
							agendaIntent.putExtra("from", "personalchat");
							agendaIntent.putExtra("isChooseSevice",Protocol_EnterprisePersonalMsg.isSendToOneOfMyDevice);
							if (expressionGV.getVisibility() == View.VISIBLE) {
								expressionGV.setVisibility(View.GONE);
								expressionShown = false;
							}
							startActivityForResult(agendaIntent, REQUEST_AGENDA);
							break;
						default:
							break;
						}
                        // Reached only by items that did not return early. It makes onResume
                        // restore the send-to-own-device mode after the launched screen closes.
                        if(Protocol_EnterprisePersonalMsg.isSendToOneOfMyDevice) isSendToOneDevice = true;
					}
				});
		}   
	}
	
	private void startLocationMap(){
		Intent lbs = new Intent(context, LocationFromGaodeMap.class);
		// Starts the location client if it is not running and passes the coordinates and address
		// that MyApp holds at this moment.
		LocationClient mLocationClient = myApp.getLocationClient();
		double longitude = 0.0D;
		double latitude = 0.0D;
		myApp.setMove(false);
		boolean isStarted = mLocationClient.isStarted();
		if (!isStarted)
			mLocationClient.start();
		longitude = myApp.getLontitude();
		latitude = myApp.getLatitude();
		lbs.putExtra("Latitude", latitude);
		lbs.putExtra("Lontitude", longitude);
		lbs.putExtra("addressinfor", myApp.getAddressInfor());
		lbs.putExtra("number", number);
		lbs.putExtra("name", name);
		lbs.putExtra("umid", umid);
		lbs.putExtra("isChooseSevice",Protocol_EnterprisePersonalMsg.isSendToOneOfMyDevice);
		if (expressionGV.getVisibility() == View.VISIBLE) {
			expressionGV.setVisibility(View.GONE);
			expressionShown = false;
		}
		startActivityForResult(lbs, REQUEST_LOCATION);
	}

	@Override
	public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {
		super.onRequestPermissionsResult(i, strings, ints);
		// Request code 18 is the location request. Any denied entry leads to AskForPermission, all
		// granted opens the map, and an empty result array does nothing.
		switch (i) {
			case 18:
				Log.i(TAG, "length: 1"+ints.length);
				if(ints.length>0) {
					Log.i(TAG, "onCreate: 1");
					isDenied = false;
					for (int gr : ints) {
						if(gr!=PackageManager.PERMISSION_GRANTED){
							isDenied = true;
							break;
						}
					}
					if(isDenied){
						Log.i(TAG, "onCreate: 2");
						AskForPermission();
					}else {
						Log.i(TAG, "onCreate: 3");
						startLocationMap();
					}
				}
				break;
		}
	}
	
	private void startCarme() {
		initTempFile("" + StringToolKit.getTempPictureName("pic_"));
		// A FileProvider content URI replaces a file URI, and write access to it is granted in a
		// way that depends on the API level.
		Uri contentUri = FileProvider.getUriForFile(context, app.getPackageName() + ".fileprovider", tempPic);

		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// 授权
		if (Build.VERSION.SDK_INT >= 21) {
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else if (Build.VERSION.SDK_INT >= 16) {
				ClipData clip = ClipData.newUri(getContentResolver(), "A photo", contentUri);
				intent.setClipData(clip);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
		// The camera writes into tempPic. The result goes to the preview screen and then to
		// upload.
		startActivityForResult(intent, REQUEST_CARMER);
	}

	private void sendCard() {
		// Request code 2 with tag 1 opens the card picker. onActivityResult handles it when the
		// result code is 2.
		Intent intent = new Intent(context, PersonalCardSelectActivity.class);
		intent.putExtra("tag", 1);
		startActivityForResult(intent, 2);
	}

	private void initPicPopup() {
		List<String> title = new ArrayList<String>();
		title.add("拍照");
		title.add("从相册选择");
		// A two-item popup for camera or gallery; in the camera branch it passes tempPic as a file
		// URI rather than through FileProvider.
		umenu = new UMPop(context, title, R.layout.chat_menu_pop);
		umenu.setEventListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				umenu.dismiss();
				switch (position) {
					case 0:
						if (UIToolKit.checkNet(context)) {
							initTempFile(StringToolKit.getTempPictureName("pic_"));
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

							if (tempPic != null) {
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPic));
							}
							startActivityForResult(intent, REQUEST_CARMER);
						}
						break;
					case 1:
						if (UIToolKit.checkNet(context)) {
							Intent grally = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(grally, REQUEST_GRALLY);
						}
						break;
				}
			}
		});
	}


	private ArrayList<HashMap<String, Object>> getMenuData() {
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
		// 图标标题
		String[] sc_title = { "图片", "拍照", "文件", "名片", "位置", "免费通话", "视频通话", "工作" };
		// 图标
		int[] sc_icon = { R.drawable.x_bg_icon_chat_pic,
				R.drawable.x_bg_icon_chat_camera,
				R.drawable.x_bg_icon_chat_file,
				R.drawable.x_bg_icon_chat_card, R.drawable.x_msg_lbs_btn,
				R.drawable.x_msg_tel_btn, R.drawable.x_msg_videocall_btn,
				R.drawable.x_bg_icon_chat_agenda };
		int len = sc_title.length;
		for (int i = 0; i < len; i++) {
			HashMap<String, Object> mitem = new HashMap<String, Object>();
			mitem.put("icon", sc_icon[i]);
			mitem.put("text", sc_title[i]);
			menuList.add(mitem);
		}
		return menuList;
	}

	@Override
	public void onGetSendPersonalCardMessage(int messagetype, int toumid,
			int txtid, String caption, PersonalInfor personalInfor, int replay) {
		// Card messages for another peer are ignored; a matching one reloads the list.
		if (toumid == umid) {
			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		// Every touch goes to the gesture detector before normal dispatch, so flings are seen even
		// over the list and inputs.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY) {

		int screenHeight = -1;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int height = dm.heightPixels;
		screenHeight = height - 50;
		// Flings that start in the lower half of the screen (below (height - 50) / 2) are ignored.
		// Upper-half flings close the keyboard and panels.
		if(e1.getY() > screenHeight / 2){
			
		}else{	
				// A vertical travel of more than 50 px shows the speaker bar for 4 s. With an
				// empty list it also starts a header refresh to load older messages.
				if (Math.abs(e1.getY() - e2.getY())  > 50) {
						showSpeakLineLayout(4000);
						if(adapter!=null && adapter.getCount()==0 && mPullToRefreshView!=null){
							mPullToRefreshView.headerRefreshing();
						}
				}
				if(imm!=null){
					try{
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏软件盘		
						keybroadShown = false;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
					voiceservice.setVisibility(View.GONE);
					expressionGV.setVisibility(View.GONE);
					expressionShown = false;
					editText.clearFocus();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		longPressX = (int) event.getX();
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
	public void onUMIconSuccess(int umid) {
		// A newly loaded avatar needs a list rebuild to appear.
		Message msg = hd.obtainMessage(0);
		msg.sendToTarget();
	}

	/**
	 * Prepares one picture for sending and posts case 4, which starts the upload. Any exception is
	 * only logged.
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
				picInfo.getName();
				// Camera pictures are already at the destination path. Gallery pictures are either
				// scaled into the destination (the thumbnail choice) or copied unchanged.
				if (!picInfo.isCameraPic()) {
					// 压缩

					if(picInfo.isBThumbnail()){
						// Scales within 480 x 960 before saving at quality 100.
						Bitmap bitmap = FileUtils.getImage(picInfo.getSrcPath(), 480, 960);
						PictureToolKit.saveBitmap(new File(fPath), bitmap, 100);
					}else{
						org.apache.commons.io.FileUtils.copyFile(new File(picInfo.getSrcPath()), new File(fPath));
					}
				}
				// The MD5 of the prepared file becomes the message content and the key for its
				// UUID and transfer state.
				String fMd5 = MD5Checksum.getMD5Checksum(fPath);

				//保存到临时文件夹
				Bitmap bm = FileUtils.getImage(fPath);
				bm = MobileToolKit.rotateBitmap(bm, fPath);
				FileUtils.savePic2SD("um_tmp", fMd5, bm, 100);

				ArrayList<String> extras = FileUtils.getExtra(fPath);
				String extraString = "";
				if (extras != null)
					extraString = FileUtils.expandExtra(extras);
				UUID uuid = UUID.randomUUID();
				// The UUID is stored through hd, so it is in the map before case 4, posted later
				// on the same queue, reads it.
				postMsgUuid(fMd5, uuid);
				InsertFileMessageData(1, "[图片]");
				MessageDetailDBAdapter picDbAdapter = new MessageDetailDBAdapter(context);

				picDbAdapter.open();
				picDbAdapter.insertFileData_Umid(3000, fMd5,insertMsgTime(), number,1,
								extraString, fPath, umid, InsertDeviceUuid(),uuid==null?(""+myApp.messageId):uuid.toString(),
								"[图片]", iSimportant, 0);
				picDbAdapter.close();
				// Passed as "path:md5" and split back apart in case 4.
				String objstr = fPath + ":" + fMd5;
				Message msg = hd.obtainMessage();
				msg.what = 4;
				msg.arg1 = 3;
				msg.obj = objstr;
				msg.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initTempFile(String filename) {
		// Uses umcall/um_temp on external storage. If either directory cannot be made, tempPic
		// keeps its previous value; without an SD card it falls back to internal storage.
		if(MobileToolKit.isSDCardEnable()){
			Logger.i("sdcard is ok");
			String pathStr = Environment.getExternalStorageDirectory()+ "/umcall";
			File root = new File(pathStr);
			if(MobileToolKit.checkDir(root,true)){
				String subPathStr = root.getPath() + "/um_temp";
				Logger.i("umcall dir is ok");
				File path = new File(subPathStr);
				if(MobileToolKit.checkDir(path,true))
				{
					tempPic = new File(path.getPath() + "/" + filename);
				}
			}
		}else{
			tempPic = FileStoreToolkit.getInnerStoreFile(context, filename, "");
		}
	}
	
	private void sendMessageToMyApp(String content,int type,int sign) throws Exception{
		Logger.i("sendMessageToMyApp content："+content);
			int length = content.length();
			// Splits text into 900-character pieces. 500 characters give one send; 900 give one
			// piece with no remainder; 2000 give pieces 0-900 and 900-1800, then the 200-character
			// rest.
			int count = length / 900;
			int remain = length % 900;
			Logger.O("count:"+count);
			if(count == 0){
				myApp.sendMessage(umid, content, number, name, type,InsertDeviceUuid(),iSimportant);
			}else{
				
				for(int i = 0; i < count; i++){
					int start = i * 900;
					int end = (i + 1) * 900 ;
					Logger.O("btn_send.setOnClickListener start:"+start+" end:"+end);
					String sendmsg = content.substring(start, end);
					myApp.sendMessage(umid, sendmsg, number, name, type,InsertDeviceUuid(),iSimportant);
				}
				if(remain > 0 && count > 0){
					String sendmsg = content.substring(count * 900, content.length());
					myApp.sendMessage(umid, sendmsg, number, name, type,InsertDeviceUuid(),iSimportant);
				}
			}
	}
	/**
	 * 长按显示的选择栏消息处理
	 * @param mContext
	 * @param mView
	 * @param message
	 */
	private void initAndShowPopupWindow(Context mContext,View mView,final MessageDetail message) {
		// 设置选择栏显示内容
		ActionItem copyItem = new ActionItem(COPY_ITEM_CODE, "复制", null);
		// Codes 259 to 262 identify the copy, forward, add and delete actions in the click
		// handler.
		ActionItem transmitItem = new ActionItem(TRANSMIT_ITEM_CODE, "转发", null);
		ActionItem addItem = new ActionItem(ADD_ITEM_CODE, "添加", null);
		ActionItem deleteItem = new ActionItem(DELETE_ITEM_CODE, "删除", null);
		// item添加
		final QuickAction mQuickAction = new QuickAction(mContext);
		mQuickAction.addActionItem(copyItem);
		mQuickAction.addActionItem(transmitItem);
		mQuickAction.addActionItem(addItem);
		mQuickAction.addActionItem(deleteItem);

		// 设置选择栏的响应事件
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction quickAction, int pos,
							int actionId)
					{
						// Copy and add refuse non-text messages (types above 2000) with a toast;
						// forward and delete work on every type.
						if((actionId == COPY_ITEM_CODE || actionId == ADD_ITEM_CODE) && (message.type()>2000)){
							mQuickAction.dismiss();
							UIToolKit.showToastShort(context, "目前只支持文字复制/添加");
						}else{
						switch (actionId) {
						case COPY_ITEM_CODE:
							clipboard.setText(message.content());
							break;
						case TRANSMIT_ITEM_CODE:
							// Mode 16 opens the contact picker for forwarding. The message to
							// forward was saved in currentMessageDetail by the long-click handler.
							Intent transMsg_select = new Intent(
									context,
									EnterpriseMultiSelect.class);
							transMsg_select.putExtra(
									"mode",
									16);
							startActivityForResult(transMsg_select,
									Request_Transmit_User);
							break;
						case ADD_ITEM_CODE:
							Intent addIntent = new Intent(context,
									AddMessageToSomeWhere.class);
							addIntent.putExtra(TransMsgToSomeWhere, message);
							startActivity(addIntent);
							break;
						case DELETE_ITEM_CODE:
							// Deletes the detail row by type and date and reloads. If a matching
							// conversation row is also deleted, it is rebuilt from the newest
							// remaining message so the conversation entry survives.
							long date1 = message.date();
							String number = message.number();
							dbAdapter.open();
							dbAdapter
									.deleteOneData(message.type(), message.date());
							cn.beldano.um3.data.Message msg = dbAdapter
									.queryDataByNum(number);
							dbAdapter.close();
							initList(Query_Content_Times, true);
							msgdb.open();
							int msgid = msgdb.deleteDataByNumberAndDate(number, date1);
							if (msgid > 0) {
								// One message fewer than the real-time playback baseline.
								realTimePlayCount = realTimePlayCount - 1;
								if (msg != null) {
									msgdb.insertData(name, msg.number(),
											msg.lastContent(), msg.lastDate(),
											msg.lastStatus(), umid, true, 0,msg.getMsgDeviceUuid(),umid,0);
									MessageActivity_Ver3.isHaveNew = true;
								}
							}
							msgdb.close();
							// Voice messages also delete their recording file.
							if (message.type() == 5000) {
								delOneVoiceFile(message.getLocalPath());
							}
							break;
						default:
							break;
						}
						}
					}
				});
		mQuickAction.show(mView, longPressX);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the current umid lets messages for this peer be treated as not being viewed
		// while stopped.
		myApp.currentMessageUMid = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case 0:
				if(resultCode == RESULT_OK)
				{
					// Schedules a one-shot contact comparison 5 s later; the task cancels itself
					// after running and skips the work if a comparison is already in progress.
					myApp.timer.schedule(new TimerTask(){
						@Override
						public void run()
						{
							if(!myApp.isComparelocalContacting){
								myApp.compareLocalConAndSendData(false);
							}
							cancel();
						}
					}, 5000);
				}
				break;
		case 2 : {
			if (resultCode == 2) {
				// A positive contact id means a system contact, whose card is sent (renamed to the
				// chosen name if they differ) and handling ends.
				int contactId = data.getIntExtra("peronalInfor", 0);
				int umid1 = data.getIntExtra("umid", 0);
				String number1 = data.getStringExtra("number");
				String personName = data.getStringExtra("name");
				if (contactId > 0) {
					PersonalInfor personalInfor = SysContactToolkit.QueryDataTableInforByContactId(contactId, context);
					if (personalInfor != null && !personalInfor.getName().equals(personName)) {
						personalInfor.setName(personName);
					}
					try {
						sendMessageToMyApp(PersonalCardToolKit.getPersonalInforEntity(personalInfor, context), -1, iSimportant);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				// The user's own card needs a verified number (one not containing "待验证") and a
				// non-empty myName. Without a stored card, one is built from the name and number.
				if (umid1 == DataManager.getInstance().mySelf().UMId() && !number1.contains("待验证")) {
					if (myApp.myName.length() > 0) {
						PersonalInforDB perDb = new PersonalInforDB(context);
						perDb.open();
						PersonalInfor personalInfor = perDb.queryAllPersonalInfor("0");
						perDb.close();
						if (personalInfor == null) {
							personalInfor = new PersonalInfor();
							personalInfor.setName(MyApp.myApp.myName);
							personalInfor.setMobile(number1);
						}
						try {
							sendMessageToMyApp(PersonalCardToolKit.getPersonalInforEntity(personalInfor, context), -1, iSimportant);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					UIToolKit.showToastShort(act, "请编辑名片填写姓名");
					break;
				}
				if (number1.contains("待验证")) {
					UIToolKit.showToastShort(act, "当前手机号未验证,不可发送个人名片");
				}
			}
			break;
		}
		// Each chosen user gets the same remembered message. One user and several users go through
		// the same transmitMessageToUser call.
		case Request_Transmit_User : {
			if(resultCode == RESULT_OK)
			{
				ArrayList<User> userList = (ArrayList<User>) data
						.getSerializableExtra("data");
				int userSize = userList.size();
				if (userList != null && userSize > 0
						&& currentMessageDetail != null) {
					// 此处对联系人集合进行消息转发
					if(userSize == 1){
						transmitMessageToUser(userList.get(0),
									currentMessageDetail);
					}else {
							for(User u : userList){
								transmitMessageToUser(u , currentMessageDetail);
							}
					}
				}
			}
			break;
		}
		case REQUEST_CARMER : {
			// The preview opens whenever tempPic exists, whatever the camera's result code; a
			// missing file shows a failure toast.
			Photo_Path = "";
			if(tempPic != null && tempPic.exists()){
				Intent previewIntent = new Intent(this,ImagePreviewActivity.class);
				previewIntent.putExtra("imgpath", tempPic.getPath());
				previewIntent.putExtra("imgsize", StringToolKit.parseBytesUnit(tempPic.length()));
				startActivityForResult(previewIntent, REQUEST_PREVIEW);
			}else{
				UIToolKit.showToastShort(context,"拍照失败");
			}
			break;
		}
		case REQUEST_PREVIEW:{
			if (resultCode == RESULT_OK){
				//上传图片
				if(tempPic != null && tempPic.exists()){
					hd.obtainMessage(1, new PicInfoBean(tempPic.getPath(), tempPic.getName(), true)).sendToTarget();
				}
			}
			break;
		}
		case REQUEST_GRALLY : {
			if (resultCode == RESULT_OK) {
				if (null != data) {
					String[] urls = data.getStringArrayExtra("imagelist");
					if (urls == null)
						UIToolKit.showToastShort(context, "没获取到图片");
					else {
						boolean isSDCardEnable = MobileToolKit.isSDCardEnable();
						long count = 0;
						boolean isThumbnail = data.getBooleanExtra("thumbnail", true);
						// Each image gets its own temp file. With the SD card enabled, free blocks
						// are checked per image; without it, count stays 0 and every image is
						// refused with the no-space toast.
						for (String item : urls) {
							StatFs statFs = null;
							if (isSDCardEnable) {
								statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
								count = statFs.getAvailableBlocks();
							}
							if (count > 0) {
								initTempFile(StringToolKit.getTempPictureName("pic_"));
								hd.obtainMessage(1, new PicInfoBean(item, tempPic.getPath(), tempPic.getName(), false, isThumbnail)).sendToTarget();
							} else {
								UIToolKit.showToastShort(context, "SD卡已无可用空间，不能发送");
							}
						}
					}
				} else {
					UIToolKit.showToastShort(context, "没获取到图片");
				}
			}
			break;
		}
		case REQUEST_AGENDA :
		case REQUEST_LOCATION : {
			// Location and work items send from their own screens; a successful return only
			// reloads the list.
			if (resultCode == RESULT_OK)
				initList(Query_Content_Times, true);
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void uploadPic(String tempPicPath, String tempPicMd5,String msguuid) {
		try {
			// The picture upload failing to start is shown as state -1 only while an adapter
			// exists.
			MyApp.myApp.gFileUploader.uploadFile(tempPicPath, tempPicMd5,msguuid, "",uploadPicListener);
		} catch (Exception e) {
			if (adapter != null) {
				adapter.upfileOk.put(tempPicMd5, -1);
				hd.obtainMessage(15, -1, 0,tempPicMd5).sendToTarget();//更新状态
			}
			e.printStackTrace();
		}
	}


	/**
	 * Sets file_path to the path being uploaded.
	 */
	public void uploadFile(String filepath, String fileMd5,String msguuid) {
		file_path = filepath;
		try {
			MyApp.myApp.gFileUploader.uploadFile(filepath, fileMd5,msguuid, "",uploadFileListener);
		} catch (Exception e) {
			// A file upload that fails to start is marked failed and its MD5 is released, so it
			// can be queued again.
			MyApp.myApp.upfileOk.put(fileMd5, -1);
			MyApp.myApp.upfileSet.remove(fileMd5);
			hd.obtainMessage(15, -1, 0,fileMd5).sendToTarget();//更新状态
			e.printStackTrace();
		}
	}

	public void uploadVoiceMessage(final String filepath, String md5,String msguuid) {
		file_path = filepath;
		try {
			MyApp.myApp.gFileUploader.uploadFile(filepath, md5,msguuid, "",uploadVoiceMessageListener);
		} catch (Exception e) {
			MyApp.myApp.upfileOk.put(md5, -1);
			MyApp.myApp.upfileSet.remove(md5);
			hd.obtainMessage(15, -1, 0,md5).sendToTarget();//更新状态
			e.printStackTrace();
		}
	}

	/** Stores the UUID on hd. Callers post message 4 after this, because hd case 4 reads it. */
	private void postMsgUuid(final String md5, final UUID uuid) {
		// Runs later on hd's queue, ahead of any message posted after it.
		hd.post(new Runnable() {
			@Override
			public void run() {
				msgUuidMap.put(md5, uuid);
			}
		});
	}

	private void initUploadFile(String filePath) {
		File tempPic = new File(filePath);
		String fMd5 = null;
		try {
			if (tempPic != null) {
				String fPath = tempPic.getPath();
				fMd5 = MD5Checksum.getMD5Checksum(fPath);
				// An MD5 already in upfileSet means that file is still being uploaded, so the call
				// returns without a second row.
				if (!MyApp.myApp.upfileSet.contains(fMd5)) {
					MyApp.myApp.upfileOk.put(fMd5, 0);
					MyApp.myApp.upfileSet.add(fMd5);
				} else {
					return;
				}
				ArrayList<String> extras = FileUtils.getFileExtra(fPath);
				// The first extra is the file name, shown as "[name]". A blank or missing name
				// becomes "[文件]".
				String fileName = extras == null ? "" : extras.get(0);
				fileName = StringToolKit.isBlank(fileName) ? "[文件]" : "["
						+ fileName + "]";
				String extraString = "";
				if (extras != null)
					extraString = FileUtils.expandExtra(extras);
				UUID uuid = UUID.randomUUID();
				postMsgUuid(fMd5, uuid);
				InsertFileMessageData(0, fileName);
				MessageDetailDBAdapter fileDbAdapter = new MessageDetailDBAdapter(context);
				fileDbAdapter.open();
				fileDbAdapter.insertFileData_Umid(
						4000, fMd5, insertMsgTime(),number,
						1,extraString, fPath,umid, InsertDeviceUuid(),
						uuid==null?(""+myApp.messageId):uuid.toString(), fileName,iSimportant, 0);
				fileDbAdapter.close();
				// The picked path and MD5 go to case 4 as "path:md5"; case 4 starts the upload
				// with the stored UUID.
				String objstr = filePath + ":" + fMd5;
				android.os.Message msg = hd.obtainMessage();
				msg.what = 4;
				msg.arg1 = 4;
				msg.obj = objstr;
				msg.sendToTarget();
			}
		} catch (Exception e) {
			if (fMd5 != null)
				MyApp.myApp.upfileSet.remove(fMd5);
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param type//消息类型
     *            --0:文件类型;1:图片类型
	 * @param remark
	 */
	private void InsertFileMessageData(int type,String remark) {
		// Both types write the same conversation row; only the remark text differs. msgLock keeps
		// these writes apart from the draft and send paths.
		synchronized (MyApp.myApp.msgLock) {
			MessageDBAdapter messageDB = new MessageDBAdapter(this);
			messageDB.open();
			switch (type) {
			case 0:
				messageDB.insertData(name, number,  remark, insertMsgTime(),
						0, umid, true, 0, InsertDeviceUuid(),umid,0);
				break;
			case 1:
				messageDB.insertData(name, number,  remark, insertMsgTime(),
						0, umid, true, 0, InsertDeviceUuid(), umid,0);
				break;
			default:
				break;
			}
			messageDB.close();
		}
	}

	private boolean isNetNotConnectToastShow;

	@Override
	public boolean onKeyDown(int keyinter, android.view.KeyEvent event) {
		boolean val = false;
		// Back always goes through onBackPressed, which closes panels before leaving.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			onBackPressed();
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP){
			// Inside LXMultiCard, volume-up records only on panel index 2; other panels keep the
			// normal volume behaviour.
			if(LXMultiCard.act!=null){
		    int index = LXMultiCard.act.panel.getCurrentIndex();
		    if (index != 2) {
		     return super.onKeyDown(keyinter, event);
		    }
		   }
			if (myApp.connNotificationState != 2) {
				if (!isNetNotConnectToastShow) {
					UIToolKit.showToastShort(context,
							getString(R.string.no_net_contect));
					hd.sendEmptyMessageDelayed(10, 3000);
				}
				isNetNotConnectToastShow = true;
				return val;
			}
			// Holding volume-up arms hd case 13 after 1 s. The next repeat then starts a
			// recording, so a short press is left for onKeyUp to raise the volume.
			if(!isbutton_voice_message_pressed){
			if(!volumn_up_pressed){
				hd.sendEmptyMessageDelayed(13, 1000);
				volumn_up_pressed = true;
			}
			volumeVoiceMesageModeCount++;
			if(volumeAddMode == 1){
				voicePressed(false);
				volumeAddMode = 0;
			}
			 return true;
			}
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
			 //这里直接与系统的声音关联，所以不做特殊处理
			 AudioManager atManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			 atManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,  
			 AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			 return true;
		}
		val = super.onKeyDown(keyinter, event);
		return val;
	}

	@Override
	public boolean onKeyUp(int keyinter, KeyEvent event) {
		boolean val = true;
		if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP){
			
			// Releasing before the one-second mark cancels arming. A held key that started
			// recording sends it; a short press raises the music volume instead.
			hd.removeMessages(13);
			if(volumn_up_pressed && !isbutton_voice_message_pressed){
				volumn_up_pressed = false;
				if(isbeginrecord){
					initUploadVoice(false);
				}else{
					AudioManager atManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					atManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,  
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					volumeAddMode = 0;
					volumeVoiceMesageModeCount = 0;
					return super.onKeyUp(keyinter, event);
				}
			}
			volumeAddMode = 0;
			volumeVoiceMesageModeCount = 0;
		}else val = super.onKeyDown(keyinter, event);
		return val;
	}

	private void setPopWindow(int resid) {
		// Builds a new popup on every recording. The content view holds the animated state image
		// and the tip text.
		pop = new PopupWindow(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View member = inflater.inflate(R.layout.popupcontent, null);
		pop_tv_recordstate = (TextView) member.findViewById(R.id.tv_recordstate);
		pop_tv_record_tip = (TextView) member.findViewById(R.id.recordtext);
		Logger.O("view:" + member);
		pop.setContentView(member);
	}

	private void showPopWindow(View parent) {
		int[] postion = new int[2];
		int popwidth = 200;
		voice.getLocationOnScreen(postion);
		int windowheight = this.getWindow().getWindowManager()
				.getDefaultDisplay().getHeight();
		int windowwidth = this.getWindow().getWindowManager()
		.getDefaultDisplay().getWidth();
		Logger.O("windowheight:" + windowheight + "postion:" + postion[0]
				+ " pos:" + postion[1]);
		// Screens narrower than 480 px use width / 4 + 40 (320 px gives 120); others use 200.
		if (windowwidth > 0 && windowwidth < 480)
		 popwidth = windowwidth / 4 + 40;
		pop.setHeight(popwidth);
		pop.setWidth(popwidth);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setAnimationStyle(0);
		// The x offset centres the popup on screen relative to the button's left edge.
		int mywidth = -postion[0] + (windowwidth / 2 - popwidth / 2);
		int myheight = 0;
		// The popup is lifted to the screen centre when the button is low enough. With height 800,
		// size 200 and button y 700, 650 > 500, so the offset is 200; otherwise it is 50.
		if ((postion[1] - 50) > (windowheight / 2 + popwidth / 2))
			myheight = postion[1] - (windowheight / 2 + popwidth / 2);
		else {
			Logger.i("song", "myheight");
			myheight = 50;
		}
		pop.showAsDropDown(parent, mywidth, myheight);
	}

	private void dismissPopWindow() {
		if (pop != null) {
			pop.dismiss();
		}
		// Resets the animation so the next recording starts at frame 0.
		pop_recordstateTag = 0;
	}

	private void beginVoiceMsgAnim(int showtag) {
		// The loop stops as soon as the popup is dismissed, because no further case 6 is posted.
		if (pop == null || !pop.isShowing()) {
			return;
		}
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
		hd.sendEmptyMessageDelayed(6, 200);
	}
	

	private void setspeakListener() {
	 speaksetLinelayout.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(View v) {
	   // Toggles between speaker and earpiece from the device's current state and updates the
	   // label and isOutSpeak.
	   if(AudioDevice.isSpeaker()){
		AudioDevice.useSpeaker(context, false);
		tv_innerSpeak.setText("听筒模式");
		isOutSpeak = false;
	   }else{
	    AudioDevice.useSpeaker(context, true);
	    tv_innerSpeak.setText("扬声器模式");
	    isOutSpeak = true;
	   }

	  }
	 });
	 playSetLinelayout.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
				// Toggles between real-time and tap-to-play voice playback; the flag is public for
				// the adapter to read.
				if(isRealtimePlay){
				isRealtimePlay = false;
	    	tv_outSpeak.setText("点击播放");
			}else{
				isRealtimePlay = true;
	    	tv_outSpeak.setText("实时播放");
			}
		}
	});
	}
	

	/**
	 * Number of rows present when the list was first loaded. Deleting a message lowers it by one.
	 */
	public int realTimePlayCount = 0;
	public boolean isRealtimePlay;

	private void delOneVoiceFile(String path) {
		File f = null;
		Logger.O("delOneVoiceFilev path:" + path);
		// A null or empty path is a no-op; a missing file is skipped.
		if (path == null || path.length() == 0)
			return;
		f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}

	private void messageDetailListOnItemClick() {
		messageDetailList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
						// Rows come from the adapter's static list, indexed by click position.
						MessageDetail messageDetail = LXMessageDetailAdapter.msglist.get(arg2);
						// Only rows of type above 3000, excluding voice (5000) and rows in save
						// state 4, open a file.
						if(messageDetail.type() > 3000 && messageDetail.type() != 5000 && messageDetail.getSavestate() != 4){
							try{
								String path = messageDetail.getLocalPath();
								Logger.O("path:"+path);
								File f = new File(path);
								if(f.exists()){
									Logger.O("file exist:" + path);
									if(!FileUtils.isImageFile(f.getName())){
										FileUtils.openFile(f, context);
									}else{
										// Images in state -1 or 2 (sent by this side) and 6
										// (downloaded) open the viewer with different flags. Other
										// states do nothing.
										if(messageDetail.getSavestate() == -1
												|| messageDetail.getSavestate() == 2){
											adapter.clickToViewPicture(arg2,messageDetail,true);
										}else if(messageDetail.getSavestate() == 6){
											adapter.clickToViewPicture(arg2,messageDetail,false);
										}
									}
								}else{
									// States 3 and 5 ask the user to receive the file first; any
									// other state reports it missing.
									if((messageDetail.getSavestate() == 3 || messageDetail.getSavestate() == 5)){
										UIToolKit.showToastShort(context, "请接收文件后打开");
									}else{
										UIToolKit.showToastShort(context, "文件不存在");
									}
							}
							}catch(Exception e){
								// Any failure while opening offers to browse the file's folder
								// instead.
								showOpenFileErrorDialog();
							}
							
						}
					}
				});
		messageDetailList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						MessageDetail messageDetail = LXMessageDetailAdapter.msglist.get(arg2);
						// Remembered for forwarding, since the contact picker result arrives later
						// in onActivityResult.
						currentMessageDetail = messageDetail;
						initAndShowPopupWindow(context, arg1, messageDetail);
						return true;
					}
				});
		messageDetailList.setOnScrollListener(new AbsListView.OnScrollListener() {


			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change hides the keyboard and the grid.
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏软件盘
				expressionGV.setVisibility(View.GONE);
				if (scrollState == SCROLL_STATE_IDLE) { 
					isListviewScrolling = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

				// Marks scrolling only when the view is neither at the top nor at the bottom.
				if(firstVisibleItem != 0
						&& (visibleItemCount + firstVisibleItem != totalItemCount)
						&& !isListviewScrolling){
                    isListviewScrolling = true;
				}
			}
		});
	}


	private void voicePressed(boolean isButtonPressed){
		// Peers without a umid cannot receive voice. A recording already running ignores further
		// presses.
		if(umid == 0){
			UIToolKit.showToastShort(context, "非UM用户不能发送语音");
		}else{try {
			if (!isbeginrecord) {
				Logger.i("语音对讲", "按住了");
				isbeginrecord = true;
				if(isButtonPressed)
				 isbutton_voice_message_pressed = true;
				setPopWindow(R.layout.popupcontent);
				showPopWindow(voice);
				SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
				voicebegintime = System.currentTimeMillis();
				// The file name is the start time as yyyyMMddHHmmss, joined from the date and time
				// with separators removed; 09:05:07 adds "090507".
				voicecurrenttime = sdf0.format(new Date(voicebegintime)).replace("-", "");
				voicecurrenttime = voicecurrenttime+ sdf1.format(new Date(voicebegintime)).replace(":","");
				voiceFilePath = FileUtils.getDownFilePath("voice/" + voicecurrenttime);
				Logger.O(">>>>>>>>>>voiceFilePath:"+voiceFilePath);
				ThreadPool.runMethod(new Runnable() {
					@Override
					public void run() {
						 try {
							// Any running playback is stopped first, so recording and playback do
							// not overlap. Case 9 then shows the tip and starts the animation.
							if (RecordToFile.getInstance().isRunning())
								RecordToFile.getInstance().StopPlay();
							RecordToFile.getInstance().StartRecordToFile(voiceFilePath);
						    hd.sendEmptyMessage(9);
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
	
	protected void initUploadVoice(boolean isButtonpressed) {
		try {
			Logger.i("语音对讲", "松开了");
			dismissPopWindow();
			if(isButtonpressed)
			 isbutton_voice_message_pressed = false;
			RecordToFile.getInstance().StopRecordToFile();
			if (!iscancelRecord) {
				// Duration is truncated to whole seconds, so a 900 ms hold gives 0 and is rejected
				// as too short.
				int during = (int) ((System.currentTimeMillis() - voicebegintime) / 1000);
				Logger.O("during:" + during);
				if (during < 1) {
					UIToolKit.showToastShort(context, "按住时间太短,请重试");
					isbeginrecord = false;
					return;
				}
				long currentTime = insertMsgTime();
				String fileMd5 = MD5Checksum.getMD5Checksum(voiceFilePath);
				voice_during = during;
				// The extras string is path, time stamp and duration joined by ':'.
				String extraString = voiceFilePath + ":" + voicecurrenttime
						+ ":" + String.valueOf(during);
				UUID uuid = UUID.randomUUID();
				msgUuidMap.put(fileMd5, uuid);
				dbAdapter.open();
				dbAdapter.insertFileData_Umid(
						5000, fileMd5, currentTime,number,
						1, extraString,voiceFilePath , umid,
						InsertDeviceUuid(), uuid==null?(""+myApp.messageId):uuid.toString(), "[语音]",
						iSimportant, 0);
				dbAdapter.close();
				String num0 = number;
				// umid 800 stores the conversation row under the secretary number.
				if (umid == 800)
					num0 = myApp.secretaryNum;
				MessageDBAdapter messageDB = new MessageDBAdapter(context);
				messageDB.open();
				messageDB
						.insertData(name, num0, "[语音]", currentTime, 0,
								umid, false, 0, InsertDeviceUuid(),umid,0);
				messageDB.close();
				isbeginrecord = false;
				initList(Query_Content_Times, true);
				// Uploads with the UUID just stored in msgUuidMap. Case 7 sends the message when
				// the upload succeeds.
				uploadVoiceMessage(voiceFilePath, fileMd5,msgUuidMap.get(fileMd5).toString());
			} else {
				iscancelRecord = false;
				// A cancelled volume-key recording keeps isbeginrecord set here; only a cancelled
				// button recording clears it.
				if(isButtonpressed)
				 isbeginrecord = false;
			}
		} catch (Exception e) {
				isbeginrecord = false;
				e.printStackTrace();
		}
	}

	private void showOpenFileErrorDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.context);
		builder.setTitle("提示");
		builder.setMessage("暂不支持此格式,是否打开文件所在目录?");
		builder.setNegativeButton("否", null);
		builder.setNeutralButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(context, FileExplorerNext.class);
				i.putExtra("filetag", 0);
				i.putExtra("isonlycheck", true);
				startActivity(i);
			}
		});
		builder.show();
	}

	private void showSpeakLineLayout(long delayTime){
		// Shows the bar now and hides it after delayTime. If it is already visible, nothing is
		// scheduled.
		if(speakLinelayout.getVisibility() != View.VISIBLE){
			hd.sendEmptyMessage(12);
			hd.sendEmptyMessageDelayed(11, delayTime);
		}
	}
	
	private void queryUmid(){
		// Leaves umid unchanged when no UMer matches the number.
		UMer umer = DataManager.getInstance().getUmerByNumber(number);
		if(umer!=null){
			umid = umer.UMId(true);
		}
	}
	
	private void jumpToSystemMsg(String content){
		Logger.O("jumpToSystemMsg number:"+number);
		// Opens the system messaging app addressed to the number with the text prefilled.
		Uri smsUri = Uri.parse("tel:" + number);
		Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
		intent.putExtra("address", number);
		intent.putExtra("sms_body", content);
		intent.setType("vnd.android-dir/mms-sms");
		startActivity(intent);
	}

	ViewPager vp = null;
	private MessageDetail currentMessageDetail = null;
	/**
	 * A pager set by a host screen; setViewpageShowLocation ignores negative indexes and a missing
	 * pager.
	 */
	public void setViewPager(ViewPager vp){
		this.vp = vp;
	}
	public void setViewpageShowLocation(int index){
		if(vp != null && index >= 0)
		vp.setCurrentItem(index);
	}

	public void hideSoft(){
		// Hides the keyboard from the focused view, or from the input box when nothing has focus.
		View v = getCurrentFocus();
		if(v!=null){
			input(v, false);
			keybroadShown = false;
		}else{
			input(editText, false);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The first back press closes an open panel. Only when no panel is open does it clear
		// curDeviceUuid and leave.
		if(keybroadShown){
			keybroadShown = false;
		}
		if(expressionShown){
			expressionShown = false;
			if(voiceservice.getVisibility() == View.VISIBLE)
			voiceservice.setVisibility(View.GONE);
			if(expressionGV.getVisibility() == View.VISIBLE)
			expressionGV.setVisibility(View.GONE);
			hideSoft();
		}else{
			MessageActivity_Ver3.curDeviceUuid = "";
			super.onBackPressed();
		}
	}
	
	public void getServerPersonalMsg(){
		// CRM persons are not synced. Others request the first 20 messages for this umid from the
		// server in the background.
		if(!LXMultiCard.isCrmPerson){
			ThreadPool.runMethod(new Runnable() {
				@Override
				public void run() {
					//同步服务器上的在线个人消息
					try {
						app.enterprise.getServerPersonalMsg.sendGetServerPersonalMsg(umid, 0, QUERY_NUMBER, 0L);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Text up to 2000 and cards 2001–2999 are sent as text. Pictures use type 2 with extras from
	 * the downloaded file named by the
	 * first remark field; files use type 3; voice uses type 1 with the last remark field appended
	 * as duration; location uses type 5.
	 */
	private void transmitMessageToUser(User user, MessageDetail msg) {
		// Set before sending so the next send reply shows the forward-success toast.
		isForward = true;
		UMer umer = user.defaultUmer();
		int msgType = msg.type();
		//如果是文本消息
		if (msgType <= 2000)
			try {
				
				CreateMessageActivity_New2.sendMessageToMyApp(umer.UMId(),
						msg.content(), umer.key(), user.name(), 0,msg.getIsimportant());
			} catch (Exception e) {
				//如果消息发送失败直接写入发送失败信息
				ProtocolUtil.updateMessageSendFailed(umer.key(), msg.content(), umer.UMId(), 0);
				e.printStackTrace();
			}
		else if (msgType > 2000
				&& msgType < 3000) {
			try {
				myApp.sendMessage(umer.UMId(), msg.content(), umer.key(),
						user.name(), -1, "",iSimportant);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			switch (msgType) {
			
			case 3000:
				//进行图片信息转发
				try {
					// Each forward takes its own messageId and sends with no UUID, unlike the
					// original upload.
					myApp.message.sendMessage(umer.UMId(), myApp.messageId++, msg.content(), (byte) 2,
							FileUtils.getExtra(FileUtils.getDownFilePath(msg.getRemark().split(":")[0])),null,iSimportant);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4000:{
				try {
					ArrayList<String> infoArray = FileUtils.getFileExtraInfos(msg.getRemark());
					// Falls back to reading extras from the local file when the remark yields
					// none.
					if(infoArray.size() == 0)
						infoArray = FileUtils.getFileExtra(msg.getLocalPath());
					myApp.message.sendMessage(umer.UMId(), myApp.messageId++, msg.content(), (byte) 3,
							infoArray,null,iSimportant);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 5000:
				try {
					ArrayList<String> extras = FileUtils.getFileExtra(msg.getLocalPath());
					if(extras!=null){
						ArrayList<String> localRemark = FileUtils.getExtraInfos(msg.getRemark());
						int rsize = localRemark.size();
						// The last remark field is appended to the voice extras only when the
						// remark has more than one field.
						if(localRemark!=null && rsize>1){
							extras.add(localRemark.get(rsize-1));
						}
					}
					myApp.message.sendMessage(umer.UMId(), myApp.messageId++, msg.content(), (byte) 1, extras,null,iSimportant);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 6000:
				try {
					myApp.message.sendMessage(umer.UMId(), myApp.messageId++, msg.content(), (byte) 5, 
							FileUtils.getExtraInfos(msg.getRemark()),null,iSimportant);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

    //消息最新的时间戳
    public static volatile long lastestMsgTime = 0;
    /**
     * Returns increasing timestamps even when the clock moves back. With a last value of 1000 and
     * a current time of 950, it returns 1100; an equal time is returned unchanged.
     */
    public static long insertMsgTime() {
        long currentTime = System.currentTimeMillis();
        if(currentTime < lastestMsgTime){
            currentTime = lastestMsgTime + 100;
            lastestMsgTime = currentTime;
        }else{
            lastestMsgTime = currentTime;
        }
        return currentTime;
    }

    private String InsertDeviceUuid() {
    	// The device UUID goes into each inserted row and sent message, or empty text when it is
    	// blank.
    	return StringToolKit.notBlank(UMService.mySelfDeviceUUID) ? UMService.mySelfDeviceUUID : "";
	}

	 private void setPullToRefreshView() {
	  mPullToRefreshView = (PullToRefreshMsgView) findViewById(R.id.pull_refresh_content);
	  mPullToRefreshView.setOnHeaderRefreshListener(this);
	  mPullToRefreshView.setOnFooterRefreshListener(this);
	  // Enables both the header and footer pull views; only the header loads data.
	  mPullToRefreshView.setEnablePullLoadMoreDataStatus(true);
	  mPullToRefreshView.setvisiblemFooterView(true);
	 }

	@Override
	public void onHeaderRefresh(PullToRefreshMsgView view) {
        // After a 1 s delay, loads one more page and keeps the previous top message in view
        // through initList's non-pull-down selection.
        mPullToRefreshView.postDelayed(new Runnable() {
         @Override
         public void run() {
                Query_Content_Times = Query_Content_Times+ 1;//刷新次数=增加读取次数
                initList(Query_Content_Times, false);
                mPullToRefreshView.onHeaderRefreshComplete();
         }
        }, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshMsgView view) {
		// The footer pull only ends its animation after 1 s and loads nothing.
		mPullToRefreshView.postDelayed(new Runnable() {
   			@Override
           public void run() {
               mPullToRefreshView.onFooterRefreshComplete();
           	}
   		}, 1000);
	}
}
