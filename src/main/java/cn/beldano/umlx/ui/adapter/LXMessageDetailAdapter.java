/*
 * Backs a chat message list with a BaseAdapter that inflates a new row layout for most positions,
 * choosing it from the message type and, for media rows, the save state. Text rows use types below
 * 2000, personal cards 2001 to 2999, pictures 3000, files 4000, voice 5000, locations 6000 and
 * agenda entries 7000. The constructor stores the shared static msglist, sorts it by date, and
 * fills timeable with one show-time flag per row. It also indexes viewable pictures into
 * imageUrls, imagePosMap and imageList, then asks refreshHandler for a redraw. While drawing,
 * getView reads transfer progress from either this adapter's maps or MyApp's, and may restart
 * transfers or write a new save state through updateMsgState. Row listeners resend, re-receive,
 * play voice, mark important messages read, or open cards, maps, pictures and links; mHandler and
 * refreshHandler carry playback events and redraw requests onto the creating thread's looper.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Html;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import cn.beldano.enterprise.calendar.action.See;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.toolkit.FileTransThreadManager;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.message.LocationFromGaodeMap;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;
import java.io.File;
import java.sql.Date;
import java.util.List;
import android.os.Environment;
import cn.beldano.enterprise.toolkit.imager.ImagePagerActivity;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.SupervisedMessage;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.FileStoreToolkit;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.view.BasePanel;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are read from the static msglist, so every instance and any outside reader share one list.
 * Constructing another adapter replaces that list, and its handleImage call replaces the static
 * imageList too.
 */
public class LXMessageDetailAdapter extends BaseAdapter {
	/**
	 * Type codes compared with MessageDetail.type() in getView. Text rows use values below 2000
	 * and cards use 2001 to 2999, so these names cover the media kinds; the agenda branch compares
	 * with the bare literal 7000.
	 */
	public static final int TYPE_FILE = 4000;
	public static final int TYPE_IMAGE = 3000;
	public static final int TYPE_LBS = 6000;
	public static final int TYPE_NORMAL_TEXT = 0;
	public static final int TYPE_PCARD = 2000;
	public static final int TYPE_VOICE = 5000;

	/**
	 * Formats only the clock part of a row's timestamp. getView joins it to the day label from
	 * StringToolKit.getDayStyle with a single space.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
	/**
	 * Parallel to the sorted msglist: entry i tells getView whether row i shows its time bar.
	 * getView indexes it by position, so it needs at least as many entries as msglist has rows; in
	 * this class it is only appended to, by updateMessage through setTimeable.
	 */
	public ArrayList<Boolean> timeable = new ArrayList<Boolean>();
	private LayoutInflater li;// layout解析器
	/**
	 * Handed to MyApp's uploader when a picture row in upload state 1 has no outcome or an outcome
	 * of 0; uploadFileListener plays the same role for file rows.
	 */
	private IFileUploadCallBack uploadPicListener;
	private IFileUploadCallBack uploadFileListener;
	/**
	 * fileEvent receives picture thumbnail download events and file_fileEvent receives file
	 * download events. Both are passed to MyApp.myApp.fileLoader calls made from getView
	 * listeners.
	 */
	private TransFile.EventHandler fileEvent;
	private TransFile.EventHandler file_fileEvent;
	/**
	 * Adapter-local upload progress keyed by a message's content() value. Picture rows show the
	 * value with a percent sign appended, and show 0.0% while no entry exists; file and voice rows
	 * read MyApp's maps of the same name instead.
	 */
	public HashMap<String, String> upfileStatus = new HashMap<String, String>();
	/**
	 * Adapter-local download progress for picture thumbnails, keyed by content() plus "_min". A
	 * null entry makes the row show a connecting label with 0%.
	 */
	public HashMap<String, String> downfileStatus = new HashMap<String, String>();
	/**
	 * Upload outcome per content() for picture rows. The state-1 branch reads 1 as finished and -1
	 * as failed, and treats 0 or a missing entry by calling uploadFile again.
	 */
	public HashMap<String, Integer> upfileOk = new HashMap<String, Integer>();
	/**
	 * Thumbnail download outcome under the same _min keys, 1 for finished and -1 for failed.
	 * Whether the key exists also decides if a picture row in state 4 starts a thumbnail download.
	 */
	public HashMap<String, Integer> downfileOk = new HashMap<String, Integer>();
	/**
	 * Maps a voice file's local path to whether it is playing. onPlay clears the map before
	 * marking the new path, so at most one path is true at a time; getView reads it to choose the
	 * animated or idle background.
	 */
	public HashMap<String, Boolean> playlist_map = new HashMap<String, Boolean>();
	/**
	 * Holds the animation of the last voice row drawn as playing. setVoiceTag and setFromVoiceTag
	 * overwrite it, and mHandler codes 1 and 2 start or stop whichever drawable it holds at that
	 * moment.
	 */
	private AnimationDrawable frameanim;
	private Context myContext;
	private boolean ismddopen = false;
	/**
	 * Describe the conversation partner. umid and name select the icon on incoming rows, and
	 * number with umid go into resent messages, SMS fallbacks and the summary updates.
	 */
	private String name, number;
	private int umid;

	/**
	 * Created on first use by type-13 text rows and reused; each use opens it before the msgid
	 * lookup and closes it afterwards.
	 */
	private MessageDetailDBAdapter dbAdapter;

	/**
	 * queryTimes goes only to updateMessage. fileEvent1 is kept as file_fileEvent for file
	 * downloads, and the two upload listeners are kept for restarting picture and file uploads
	 * from getView.
	 */
	public LXMessageDetailAdapter(Context context,
			ArrayList<MessageDetail> msglist, String number, int queryTimes,
			int umid, String name, TransFile.EventHandler fileEvent,
			TransFile.EventHandler fileEvent1,
			IFileUploadCallBack uploadPicListener,
			IFileUploadCallBack uploadFileListener) {

		super();
		this.fileEvent = fileEvent;
		this.file_fileEvent = fileEvent1;
		myContext = context;
		this.number = number;
		this.name = name;
		this.umid = umid;
		// Assigns the static list rather than a copy. updateMessage then sorts this same ArrayList
		// in place, so the caller's list is reordered as well.
		LXMessageDetailAdapter.msglist = msglist;
		this.uploadPicListener = uploadPicListener;
		this.uploadFileListener = uploadFileListener;

		this.li = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Gives every new adapter empty progress maps, so picture rows in upload state 1 show 0.0%
		// until a progress value is stored. The outcome maps keep the instances created with the
		// fields.
		upfileStatus = new HashMap<String, String>();
		downfileStatus = new HashMap<String, String>();

		// Runs last because it needs msglist set. It sorts the rows, appends the timeable entries,
		// builds the picture index and posts the first redraw.
		updateMessage(queryTimes);
	}

	/**
	 * 判断当前消息和列表最后一条消息之间的时间间隔大不大
	 * 
	 * @param m
	 */
	private void setTimeable(MessageDetail m) {

		// One entry per message already checked, so entry count - 1 is the message before m.
		int count = timeable.size();

		// The first message gets true, so its time is shown.
		if (count == 0) {
			timeable.add(true);
		} else if (count > 0) {
			// Compares m with msglist.get(count - 1) rather than with a passed-in neighbour. That
			// holds only while timeable's size equals m's index; updateMessage keeps this by
			// walking msglist from index 0 in order.
			MessageDetail last_m = msglist.get(count - 1);
			long now = m.date();
			long prev = last_m.date();
			// 当前时间与上一条消息的时间间隔超过1分钟
			if (Math.abs(now - prev) > (1 * 60 * 1000)) {
				// Example: messages at 10:00:00 and 10:00:45 differ by 45000 ms, which is not
				// above 60000, so the second gets false. A message at 10:02:00 after 10:00:45
				// differs by 75000 ms and gets true.
				timeable.add(true);
			} else {
				timeable.add(false);
			}

		}

	}

	/**
	 * 加载完消息，判断各条消息间时间是否需要显示，在notify之前用
	 * @param queryTimes
	 */

	private void updateMessage(int queryTimes) {
		// Sort runs first, so the timeable entries and lastestMsgTime follow date order.
		Collections.sort(msglist, new MessageDetailComparator());
		// Adds one timeable entry per message, comparing it with the message before it.
		for (int i = 0; i < msglist.size(); i++) {
			MessageDetail m = msglist.get(i);
			setTimeable(m);
		}
		// Runs after sorting, so imagePos numbers pictures in date order and imageUrls lines up
		// with the order the image pager shows.
		this.handleImage();

		// Publishes the newest message's date to LXMultiMessageDetail.lastestMsgTime. With an
		// empty list the static field keeps whatever value it already had.
		int len = msglist.size();
		if (len > 0) {
			MessageDetail msg = msglist.get(len - 1);
			if (msg != null) {
				LXMultiMessageDetail.lastestMsgTime = msg.date();
			}
		}

		// Posts the redraw instead of calling notifyDataSetChanged directly. refreshHandler only
		// notifies while LXMultiMessageDetail.act is non-null.
		refreshHandler.sendEmptyMessage(0);
	}

	// 按时间升序排列消息
	private class MessageDetailComparator implements
			Comparator<MessageDetail> {

		@Override
		public int compare(MessageDetail object1,
				MessageDetail object2) {

			// Orders messages by ascending date; returns -1 when object1 is earlier, 0 for equal
			// dates, otherwise 1.
			long d = object1.date() < object2.date() ? -1 : (object1.date() == object2.date() ? 0 : 1);
			// The ternary already yields -1, 0 or 1, so the cast to int loses nothing. Casting a
			// raw difference of two millisecond dates would wrap once the dates are more than
			// about 24.8 days apart.
			return (int) d;

		}
	}

	/**
	 * 消息适配器的数据改变监听 Handler
	 */
	private Handler mHandler = new Handler() {
		// Built with the no-argument Handler constructor, so it runs on the looper of the thread
		// that created the adapter. eh_play's callbacks and the voice-tag setters only post codes
		// here and leave view work to this method.
		@Override
		public void handleMessage(Message msg) {
			// what codes: 0 refreshes the list, 1 starts the voice animation if it is not running,
			// 2 ends playback by refreshing, hiding speakLinelayout and stopping the
			// animation, and 3 shows msg.obj as a short toast.
			switch (msg.what) {
			case 0:
				notifyDataSetChanged();
				break;
			case 1:
				// frameanim stays null until some voice row has been drawn as playing. The start
				// request reaches this code 100 ms after that row assigned the drawable.
				if (frameanim != null) {
					if (!frameanim.isRunning()) {
						frameanim.start();
					}
				}
				break;
			case 3:
				UIToolKit.showToastShort(myContext, (String) msg.obj);
				break;

			case 2:
				notifyDataSetChanged();
				// LXMultiMessageDetail.act is null once the detail screen is gone. In that case
				// only the list refresh and the animation stop run.
				if (LXMultiMessageDetail.act != null) {
					if (LXMultiMessageDetail.act.speakLinelayout
							.getVisibility() == View.VISIBLE) {
						LXMultiMessageDetail.act.speakLinelayout
								.setVisibility(View.GONE);
					}
				}
				if (frameanim != null) {
					if (frameanim.isRunning()) {
						frameanim.stop();
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Public so other code can request a redraw. getView and the click handlers send code 0 here
	 * rather than notifying inline, so the notify runs after the current call has returned.
	 */
	public Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Skips the notify while the detail screen is not open. The rows themselves have
				// still changed, and the next getView draws them.
				if (LXMultiMessageDetail.act != null)
					notifyDataSetChanged();
				break;

			}
		}

	};
	/**
	 * Installed on RecordToFile before every playback started by autoPlay or playAudioOrStop. Both
	 * callbacks only update playlist_map and post to mHandler.
	 */
	private RecordToFile.EventHandler eh_play = new RecordToFile.EventHandler() {

		@Override
		public void onStop(String filepath) {
			// 音频停止播放
			Logger.i("messageadapter", "onStop(String filepath :" + filepath);
			// Marks only the stopped path as not playing. Code 2 then redraws the rows, hides the
			// speaker bar and stops the animation.
			playlist_map.put(filepath, false);
			mHandler.obtainMessage(2).sendToTarget();
		}

		@Override
		public void onPlay(String filepath) {
			// 音频开始播放
			Logger.i("messageadapter", "onPlay filepath :" + filepath);
			// Clearing first keeps one true entry even when a new file starts before the previous
			// one reported onStop.
			playlist_map.clear();
			playlist_map.put(filepath, true);
			mHandler.obtainMessage(0).sendToTarget();
		}
	};

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// DataSetObservable rejects a null observer with an exception, so a null observer is
		// ignored here instead of being passed on.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public int getCount() {
		// Returns 0 while the static list is null, so a list view attached before any data is
		// loaded shows no rows.
		return msglist == null ? 0 : msglist.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list gives null. A position outside the list still throws from ArrayList.get.
		return msglist == null ? null : msglist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so a row's id changes whenever rows are inserted before it.
		return position;
	}

	/**
	 * Index given to the last picture added by handleImage. -1 means none yet; the pre-increment
	 * gives the first picture index 0.
	 */
	private int imagePos = -1;
	/**
	 * Local image paths in viewer order, parallel to imageList. Both are sent to
	 * ImagePagerActivity when a picture is tapped.
	 */
	private ArrayList<String> imageUrls;
	/**
	 * Cache from device uuid to device name. getDeviceName fills it from the device JSON held by
	 * MConfiguration, and nothing in this class clears it.
	 */
	private HashMap<String, String> localDeviceMap = new HashMap<String, String>(
			8);
	/**
	 * 图片缓存列表
	 */
	private Map<String, Bitmap> picMap = null;

	/**
	 * Static, so the rows outlive the adapter instance. getView, getCount, getItem, handleImage
	 * and the mark-read listeners all read it through this field.
	 */
	public static ArrayList<MessageDetail> msglist;

	/**
	 * Pictures and image files in viewer order, rebuilt by handleImage and sent whole to
	 * ImagePagerActivity under "image_list".
	 */
	public static ArrayList<MessageDetail> imageList;

	/**
	 * Created on first use by updateMsgState and reused; each call opens and closes it around the
	 * update.
	 */
	private MessageDetailDBAdapter msgDetailDBAdapter = null;

	/**
	 * Maps a message's msgid to its index in imageUrls, which clickToViewPicture passes to the
	 * pager as the start index.
	 */
	private Map<String, Integer> imagePosMap;
	/**
	 * Set to the tapped row's position when playAudioOrStop starts a playback.
	 */
	int selectpos;
	/**
	 * 0 means the colour has not been read yet. A resource that itself resolves to 0 is read again
	 * on every call, with the same result.
	 */
	private int itemBgColor = 0;

	/**
	 * Reduces a file field taken from a message remark to its last path segment, for example
	 * "docs/report.pdf" to "report.pdf". The names "." and ".." become the empty string.
	 */
	private static String fileNameOf(String name) {
		String n = new File(name).getName();
		if (n.equals(".") || n.equals("..")) {
			return "";
		}
		return n;
	}

	/**
	 * Builds the row for position. A type that matches no branch returns convertView as passed in,
	 * or an empty view when none was passed, for example type exactly 2000 or picture state 7.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// position indexes both msglist and timeable, so the two lists must stay the same length
		// or timeable.get throws.
		final MessageDetail msg = msglist.get(position);
		final int msgType = msg.type();
		// java.sql.Date extends java.util.Date and keeps the full millisecond value, so sdf1
		// formats the real hour and minute of the message.
		String time1 = sdf1.format(new Date(msg.date()));
		boolean isShow = timeable.get(position);
		int myUmid = DataManager.getInstance().mySelf().UMId();
		String myName = MyApp.myApp.myName;
		// Today's label is blanked so same-day rows show only the clock time, for example " 14:05"
		// with its leading space. Other days keep the label in front of the time.
		String time0 = StringToolKit.getDayStyle(msg.date());
		if(time0.equals("今天"))
			time0 = "";
		// li is set in the constructor; fetching it again here covers a field that has since
		// become null.
		if (li == null)
			li = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//------------------------------文本信息布局------------------------
		if(msgType<2000){
			if ((msgType) % 2 == 0) {
				// 如果是To方向的Item
				convertView = li.inflate(R.layout.messagedetailitemto_multicard,
						null);
				IconPanel ipl_send = new IconPanel(convertView);
				// Sent rows use the local user's umid and name for the icon, and incoming rows
				// further down use the partner's.
				setSenderReceiverIcon(ipl_send, myUmid, myName);
				setMyIconListener(ipl_send.icon);
				TextView tv_read_send = (TextView) convertView.findViewById(R.id.tv_read);
				TextView deviceText_send = (TextView) convertView.findViewById(R.id.deviceText);
				TextView content_send = (TextView) convertView.findViewById(R.id.content_messageDetail_to);
				TextView date_send = (TextView) convertView.findViewById(R.id.chat_time);
				TextView prompt_send = (TextView) convertView.findViewById(R.id.prompt_messageDetail_to);
				ImageView status_send = (ImageView) convertView.findViewById(R.id.status_messageDetail_to);
				ProgressBar progress_status_send = (ProgressBar) convertView.findViewById(R.id.progressBar1);
				LinearLayout resendLL_send = (LinearLayout) convertView
						.findViewById(R.id.resendLL_messageDetail_to);
				Button resend_send = (Button) convertView.findViewById(R.id.resend_messageDetail_to);
				Button resendSMS_send = (Button) convertView
						.findViewById(R.id.resendSMS_messageDetail_to);
				FrameLayout line_framLayout_send = (FrameLayout)convertView.findViewById(R.id.line);
				//获得设备名字
				String deviceStr = "";
				// getDeviceName is consulted only when the message carries a device uuid; a blank
				// uuid or a blank name both hide the label.
				if(StringToolKit.isBlank(msg.getUuid())){
					deviceText_send.setVisibility(View.GONE);
				}else{
					deviceStr = getDeviceName(msg.getUuid());
					if(!StringToolKit.isBlank(deviceStr)){
						if(msgType%2==0){
							deviceText_send.setVisibility(View.GONE);
						}else{
							deviceText_send.setVisibility(View.VISIBLE);
							deviceText_send.setText(deviceStr);
						}
					}else{
						deviceText_send.setVisibility(View.GONE);
					}
				}
				// Only messages flagged important (1) show a read label. An isread of 0 gives the
				// unread text, and any other value gives the read text.
				if(msg.getIsimportant() == 1){
					tv_read_send.setVisibility(View.VISIBLE);
					if(msg.getIsread() == 0){
					tv_read_send.setText("未读");
					}else{
					tv_read_send.setText("已读");
					}
				}else{
					tv_read_send.setVisibility(View.GONE);
				}
				RelativeLayout msgDetailLayout_send = (RelativeLayout)convertView.findViewById(R.id.msgDetailLayout);
				setItemBgColor(msgDetailLayout_send);
				// append adds the expression-rendered content to the freshly inflated view.
				// setTextUrl then replaces that text with setText when it finds a URL or an
				// all-digit string, and otherwise leaves it as is.
				if(msg != null){
					if(msg.content() != null){
						content_send.append(MyApp.myApp.appendExpression(msg.content()));
					}
				}
				setTextUrl(msg.content(), content_send);
				// The time bar shows only where timeable holds true for this position; its text is
				// the day label plus the HH:mm time.
				if (isShow) {
					date_send.setText(time0+" "+time1);
					line_framLayout_send.setVisibility(View.VISIBLE);
				} else {
					line_framLayout_send.setVisibility(View.GONE);
				}
				switch (msgType) {// 根据type和direction,选择应显示的视图
				// Types -1, 0, 64 and 128 all show the SMS icon.
				case -1:
				case 0:
				case 64:
				case 128:
					status_send.setImageResource(R.drawable.message_sms);
					break;
				case 1:
					status_send.setVisibility(View.INVISIBLE);
					break;
				// State 2 hides both the status icon and the progress bar. The ok image is still
				// set, so a later visibility change would show it.
				case 2:
					// 发送成功
					status_send.setImageResource(R.drawable.message_ok);
					status_send.setVisibility(View.GONE);
					if (progress_status_send != null)
						progress_status_send.setVisibility(View.GONE);
					break;
				// State 6 shows the spinner in place of the status icon while the message is in
				// flight.
				case 6:
					// 发送中
					status_send.setImageResource(R.drawable.message_sending);
					status_send.setVisibility(View.GONE);
					if (progress_status_send != null)
						progress_status_send.setVisibility(View.VISIBLE);
					break;
				// State 4 shows the failed icon, the failure prompt and the bar holding the resend
				// and resend-as-SMS buttons.
				case 4:
					// 发送失败,显示点击重发提示
					status_send.setImageResource(R.drawable.message_failed);
					if (progress_status_send != null)
						progress_status_send.setVisibility(View.GONE);
					prompt_send.setVisibility(View.VISIBLE);
					prompt_send.setText(R.string.send_message_failed);
					resendLL_send.setVisibility(View.VISIBLE);
					final View resendBar = resendLL_send;
					// Resending deletes the failed row first, matched by type and date, and then
					// sends the content again as a new message carrying the local device uuid. The
					// list is rebuilt through act.initList rather than by editing msglist.
					resend_send.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							//先在本地删除失败的信息
							synchronized (MyApp.myApp.msgLock) {
								// Each click opens and closes its own MessageDetailDBAdapter
								// inside MyApp.myApp.msgLock, separate from the adapter's lazily
								// kept instances.
								MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
								dba.open();
								dba.deleteOneData(msgType, msg.date());
								dba.close();
							}
							try{
								// connNotificationState 2 counts as connected, as in the other
								// resend paths and in checkNetAndSdCard. Any other value shows the
								// not-connected toast instead of sending.
								if (MyApp.myApp.connNotificationState == 2) {
									MyApp.myApp.sendMessage(umid,
											msg.content(), number, name,0,InsertDeviceUuid(),msg.getIsimportant());
									resendBar.setVisibility(View.GONE);
									refreshHandler.sendEmptyMessage(0);
									LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
								}
								else {
									UIToolKit.showToastShort(myContext, myContext.getString(R.string.no_connected_prompt));
								}
							} catch (Exception e) {
								ProtocolUtil.updateMessageSendFailed(number,msg.content(),
										umid, -1);
								e.printStackTrace();
							}
						}
					});
					// The SMS fallback deletes the row under the same lock and then sends the
					// content as a plain SMS to number; it does not check the connection state.
					resendSMS_send.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							synchronized (MyApp.myApp.msgLock) {
								MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
								dba.open();
								dba.deleteOneData(msgType, msg.date());
								dba.close();
							}
							MobileToolKit.sendSmsDirectly(number,msg.content());
							UIToolKit.showToastShort(myContext, myContext.getString(R.string.sms_sended));
							LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
							resendBar.setVisibility(View.GONE);
							refreshHandler.sendEmptyMessage(0);
						}
					});
					break;
				// State 8 looks like a sent row but adds the offline-message prompt.
				case 8:
					// 发送成功
					status_send.setImageResource(R.drawable.message_ok);
					status_send.setVisibility(View.GONE);
					if (progress_status_send != null)
						progress_status_send.setVisibility(View.GONE);
					prompt_send.setVisibility(View.VISIBLE);
					prompt_send.setText(R.string.offline_message);
					break;
				// Type 11 underlines the text and, on tap, opens the call screen for this
				// conversation's number, name and umid.
				case 11:
					status_send.setVisibility(View.INVISIBLE);
					content_send.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					content_send.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							MyApp.myApp.jumpToCallAct(LXMultiMessageDetail.act1,number, name,umid,0);

						}
					});
					break;
				// Type 12 shows as sent and also underlines the text, with a tap opening the same
				// call screen as type 11.
				case 12:
					// 发送成功
					status_send.setImageResource(R.drawable.message_ok);
					status_send.setVisibility(View.GONE);
					if (progress_status_send != null)
						progress_status_send.setVisibility(View.GONE);
					//点击打电话
					content_send.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					content_send.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							MyApp.myApp.jumpToCallAct(LXMultiMessageDetail.act1,number, name,umid,0);

						}
					});
					break;
					// Type-13 rows hold another message's msgid in content(). The lowercased id is
					// looked up so the row can name the file and size from that message's remark.
					case 13:
						if(dbAdapter == null){
							dbAdapter = new MessageDetailDBAdapter(myContext);
						}
						dbAdapter.open();
					    MessageDetail msg_send = null;
					    try{
					    	msg_send = dbAdapter.queryDataByMsgid(msg.content().toLowerCase()); 
					    }catch(Exception e){
							e.printStackTrace();
						}
					    dbAdapter.close();
					    // Defaults are an empty name and "0B". The loop copies at most four
					    // colon-separated fields; for the remark "a.pdf:12KB:x" names becomes
					    // [a.pdf, 12KB, x, ""].
					    String[] names = {"","0B","","",};
					    try {
					    	if(msg_send.getRemark()!=null){
					    		String[] recdvList = msg_send.getRemark().split(":");
						    	for(int i = 0;i<recdvList.length;i++){
						    		names[i] = recdvList[i];	
						    		if(i==3)
						    			break;
						    	}
					    	}
						} catch (Exception e) {
							e.printStackTrace();
						}
					    // Without a looked-up message the generic receipt text is shown. Otherwise
					    // the file name from field 0 and the size from field 1 are quoted.
					    if(msg_send ==null){
					    	content_send.setText("[对方已成功接收了您发送的离线文件]");
					    }else{
					    	content_send.setText("对方已成功接收了您发送的离线文件"+"\""+names[0]+"\""+"("+names[1]+")");
					    }
					    break;
					default:
						break;
				}
			}
			else {
				int flag = 0;
				convertView = li
						.inflate(R.layout.messagedetailitemfrom, null);
				IconPanel ipl_receive = new IconPanel(convertView);
				// One fixed account name gets a bundled drawable; every other partner gets a
				// loaded icon or one built from the name.
				if ("UM小秘书".equals(name))
					ipl_receive.setIcon(R.drawable.umservice_photo);
				else setSenderReceiverIcon(ipl_receive, umid, name);
				// This overload compares the icon against the adapter's own umid field.
				setIconListener(ipl_receive.icon);
				final TextView content_receive = (TextView) convertView.findViewById(R.id.content_messageDetail_from);
				TextView date_receive = (TextView) convertView.findViewById(R.id.chat_time);
				final ImageView status_receive = (ImageView) convertView.findViewById(R.id.status_messageDetail_from);
				ProgressBar progress_status_receive = null;
				LinearLayout resendLL_receive =null;
				Button resend_receive =null;
				final ImageView iv_shape_receive = (ImageView)convertView.findViewById(R.id.iv_shape);
				Button resendSMS_receive = null;
				TextView prompt_receive = null;
				//获得设备名字
				final TextView deviceText_receive = (TextView) convertView.findViewById(R.id.deviceText);
				// Important unread rows show only this placeholder. A tap updates the conversation
				// summary when this is the newest row, sends reply code 2 for the msgid to the
				// sender, flags the local row read, and reveals the hidden views.
				iv_shape_receive.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// After sorting, the last position is the newest message, so the
						// conversation entry in MessageDBAdapter changes only when the newest
						// message is opened.
						if(position==msglist.size() -1){
							MessageDBAdapter dba = new MessageDBAdapter(myContext);
							dba.open();
							dba.updateContent(msg.content(), msg.date(),msg.getUmid());
							dba.close();	
						}
						try {
							// Integer.parseInt on the sender umid may throw NumberFormatException;
							// catching it lets the local read flag below still be written.
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
						}
						iv_shape_receive.setVisibility(View.GONE);
						content_receive.setVisibility(View.VISIBLE);
						deviceText_receive.setVisibility(View.VISIBLE);
						status_receive.setVisibility(View.VISIBLE);
					}
				});
				// A device label appears on a received row only when the sender umid string equals
				// the local user's own umid, so messages from the user's other devices can name
				// the device.
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					if(StringToolKit.isBlank(msg.getUuid())){
						deviceText_receive.setVisibility(View.GONE);
					}else{
						String deviceStr = getDeviceName(msg.getUuid());
						if(!StringToolKit.isBlank(deviceStr)){
							deviceText_receive.setVisibility(View.VISIBLE);
							deviceText_receive.setText(deviceStr);
						}else{
							deviceText_receive.setVisibility(View.GONE);
						}
					}
				}
				final FrameLayout line_framLayout_receive = (FrameLayout)convertView.findViewById(R.id.line);
				// Important unread messages hide the content, device label and status behind the
				// placeholder. Once read they show all three again.
				if(msg.getIsimportant() == 1){
					if(msg.getIsread() == 0){
					iv_shape_receive.setVisibility(View.VISIBLE);
					content_receive.setVisibility(View.GONE);
					deviceText_receive.setVisibility(View.GONE);
					status_receive.setVisibility(View.GONE);
					}else{
					iv_shape_receive.setVisibility(View.GONE);
					content_receive.setVisibility(View.VISIBLE);
					deviceText_receive.setVisibility(View.VISIBLE);
					status_receive.setVisibility(View.VISIBLE);
					}
				}else{
					iv_shape_receive.setVisibility(View.GONE);
				}
				RelativeLayout msgDetailLayout_receive = (RelativeLayout)convertView.findViewById(R.id.msgDetailLayout);
				setItemBgColor(msgDetailLayout_receive);
				if(msg != null){
					if(msg.content() != null){
						content_receive.append(MyApp.myApp.appendExpression(msg.content()));
					}
				}
				// The same link and number handling as sent rows is applied to the received
				// content.
				setTextUrl(msg.content(), content_receive);
				if (isShow) {
					date_receive.setText(time0+" "+time1);
					line_framLayout_receive.setVisibility(View.VISIBLE);
				} else {
					line_framLayout_receive.setVisibility(View.GONE);
				}
				switch (msgType) {
				case -1:
				case 0:
				case 64:
				case 128:
					status_receive.setImageResource(R.drawable.message_sms);
					break;
				// Type 1 hides the status icon but keeps its space, because INVISIBLE still takes
				// part in layout.
				case 1:
					status_receive.setVisibility(View.INVISIBLE);
					break;
				case 2:
					// 发送成功
					status_receive.setImageResource(R.drawable.message_ok);
					status_receive.setVisibility(View.GONE);
					if (flag != 0) {
						progress_status_receive.setVisibility(View.GONE);
					}
					break;
				// Received type 11 underlines the text and opens the call screen on tap, like the
				// sent variant.
				case 11:
					status_receive.setVisibility(View.INVISIBLE);
					content_receive.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					content_receive.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
								MyApp.myApp.jumpToCallAct(LXMultiMessageDetail.act1,number, name,umid,0);
						}
					});
					break;
				case 12:
					// 发送成功
					status_receive.setImageResource(R.drawable.message_ok);
					status_receive.setVisibility(View.GONE);
					if (flag != 0) {
						progress_status_receive.setVisibility(View.GONE);
					}
					//点击打电话
					content_receive.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					content_receive.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
								MyApp.myApp.jumpToCallAct(LXMultiMessageDetail.act1,number, name,umid,0);
						}
					});
					break;
				case 6:
					// 发送中
					status_receive.setImageResource(R.drawable.message_sending);
					status_receive.setVisibility(View.GONE);
					if (flag != 0) {
						progress_status_receive.setVisibility(View.VISIBLE);
					}
					break;
				case 8:
					status_receive.setImageResource(R.drawable.message_ok);
					status_receive.setVisibility(View.GONE);
					if (flag != 0) {
						progress_status_receive.setVisibility(View.GONE);
					}
					prompt_receive.setVisibility(View.VISIBLE);
					prompt_receive.setText(R.string.offline_message);
					break;
				case 4:
					// 发送失败,显示点击重发提示
					status_receive.setImageResource(R.drawable.message_failed);
					if (flag != 0) {
						progress_status_receive.setVisibility(View.GONE);
					}
					prompt_receive.setVisibility(View.VISIBLE);
					prompt_receive.setText(R.string.send_message_failed);
					resendLL_receive.setVisibility(View.VISIBLE);
					final View resendBar = resendLL_receive;
					resend_receive.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							//先在本地删除失败的信息
							synchronized (MyApp.myApp.msgLock) {
								MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
								dba.open();
								dba.deleteOneData(msgType, msg.date());
								dba.close();
							}
							try {
								if (MyApp.myApp.connNotificationState == 2) {
									MyApp.myApp.sendMessage(umid,
											msg.content(), number, name,0,InsertDeviceUuid(),msg.getIsimportant());
									resendBar.setVisibility(View.GONE);
									refreshHandler.sendEmptyMessage(0);
									LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
								}
								else {
									UIToolKit.showToastShort(myContext, myContext.getString(R.string.no_connected_prompt));
								}
							} catch (Exception e) {
								ProtocolUtil.updateMessageSendFailed(number,msg.content(),
										umid, -1);
								e.printStackTrace();
							}
						}
					});
					resendSMS_receive.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							synchronized (MyApp.myApp.msgLock) {
								MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
								dba.open();
								dba.deleteOneData(msgType, msg.date());
								dba.close();
							}
							MobileToolKit.sendSmsDirectly(number, msg.content());
							UIToolKit.showToastShort(myContext, myContext.getString(R.string.sms_sended));
							LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
							resendBar.setVisibility(View.GONE);
							refreshHandler.sendEmptyMessage(0);
						}
					});
					break;
				// Same receipt lookup as the sent type-13 row, written into the received layout.
				case 13:
					if(dbAdapter == null){
						dbAdapter = new MessageDetailDBAdapter(myContext);
					}
					dbAdapter.open();
				    MessageDetail msg_offline_from = null;
				    try{
				    	msg_offline_from = dbAdapter.queryDataByMsgid(msg.content().toLowerCase()); 
				    }catch(Exception e){
						e.printStackTrace();
					}
				    dbAdapter.close();
				    String[] names = {"","0B","","",};
				    try {
				    	if(msg_offline_from.getRemark()!=null){
				    		String[] recdvList = msg_offline_from.getRemark().split(":");
					    	for(int i = 0;i<recdvList.length;i++){
					    		names[i] = recdvList[i];	
					    		if(i==3)
					    			break;
					    	}
				    	}
					} catch (Exception e) {
						e.printStackTrace();
					}
				    if(msg_offline_from ==null){
				    	content_receive.setText("[对方已成功接收了您发送的离线文件]");
				    }else{
				    	content_receive.setText("对方已成功接收了您发送的离线文件"+"\""+names[0]+"\""+"("+names[1]+")");
				    }
				    break;
				default:
					break;
				}
			}
		}
//				--------------------------名片布局------------------------------
				if(msgType>2000&&msgType<3000){
					// 如果是To方向的Item
					if ((msgType) % 2 == 0) {
						// Card rows split by parity like text rows, with even types sent and odd
						// types received. Only 2001, 2002, 2004, 2006 and 2008 change the status
						// views.
						convertView = li.inflate(R.layout.messagedetailitem_personalinfor_to,
								null);
						IconPanel ipl_send = new IconPanel(convertView);
						setSenderReceiverIcon(ipl_send, myUmid, myName);
						setMyIconListener(ipl_send.icon);
						TextView date_send = (TextView) convertView.findViewById(R.id.chat_time);
						TextView prompt_send = (TextView) convertView.findViewById(R.id.prompt_messageDetail_to);
						TextView tv_read_send = (TextView) convertView.findViewById(R.id.tv_read);
						ImageView status_send = (ImageView) convertView.findViewById(R.id.status_messageDetail_to);
						ProgressBar progress_status_send = (ProgressBar) convertView.findViewById(R.id.progressBar1);
						LinearLayout resendLL_send = (LinearLayout) convertView
								.findViewById(R.id.resendLL_messageDetail_to);
						Button resend_send = (Button) convertView.findViewById(R.id.resend_messageDetail_to);
						Button resendSMS_send = (Button) convertView
								.findViewById(R.id.resendSMS_messageDetail_to);
						FrameLayout line_framLayout_send = (FrameLayout)convertView.findViewById(R.id.line);
						// SendPersonalCard binds the card-specific views of this inflated layout.
						// Its time view is the same chat_time view that date_send holds, so both
						// paths write the same text.
						final SendPersonalCard sendPersonalCard = new SendPersonalCard(convertView);
						sendPersonalCard.setTime(isShow);
						sendPersonalCard.setTime(time0+" "+time1);
						setIconListener(myUmid, sendPersonalCard.icon.icon);
						setSenderReceiverIcon(sendPersonalCard.icon, myUmid, myName);
						final String content = msg.content();
						// Card content is a colon-separated record. The text before the first
						// colon becomes both the display name and the frame icon's label, while
						// the mobile comes from the parsed PersonalInfor.
						final PersonalInfor personInfo = PersonalCardToolKit.spilitToPersonalInfor(content);
						if(content != null && content.length() > 0){
							sendPersonalCard.setName(content.split(":")[0]);
							sendPersonalCard.getFrameIcon().setIcon(content.split(":")[0]);
						}
						sendPersonalCard.setUmid(personInfo.getMobile());
						try{
							// A sex of "1" picks the girl background. Any other value, or an
							// exception such as one from a null sex, falls back to the boy
							// background.
							if(personInfo.getSex().equals("1")){
								sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_girl);
							}else
								sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
						}catch (Exception e) {
							sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
						}
						// The intent carries the raw card content and the cardlook target.
						// jumpToMultiCard adds the LXMultiCard path name and forwards it to
						// MultiCardUtils.go.
						sendPersonalCard.content_messageDetail_to.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent =new Intent(myContext,Personal_Card.class);
								intent.putExtra("content", content);
								intent.putExtra(Personal_Card.TARGET, "cardlook");
								jumpToMultiCard(intent,content);
							}
						});
						if(msg.getIsimportant() == 1){
							tv_read_send.setVisibility(View.VISIBLE);
							if(msg.getIsread() == 0){
							tv_read_send.setText("未读");
							}else{
							tv_read_send.setText("已读");
							}
						}else{
							tv_read_send.setVisibility(View.GONE);
						}
						RelativeLayout msgDetailLayout_send = (RelativeLayout)convertView.findViewById(R.id.msgDetailLayout);
						setItemBgColor(msgDetailLayout_send);
						if (isShow) {
							date_send.setText(time0+" "+time1);
							line_framLayout_send.setVisibility(View.VISIBLE);
						} else {
							line_framLayout_send.setVisibility(View.GONE);
						}
						switch (msgType) {// 根据type和direction,选择应显示的视图
						case 2001:
							status_send.setVisibility(View.INVISIBLE);
							break;
						case 2002:
							// 发送成功
							status_send.setImageResource(R.drawable.message_ok);
							status_send.setVisibility(View.GONE);
							if (progress_status_send != null)
								progress_status_send.setVisibility(View.GONE);
							break;
						case 2004:
							// 发送失败,显示点击重发提示
							status_send.setImageResource(R.drawable.message_failed);
							if (progress_status_send != null)
								progress_status_send.setVisibility(View.GONE);
							prompt_send.setVisibility(View.VISIBLE);
							prompt_send.setText(R.string.send_message_failed);
							resendLL_send.setVisibility(View.VISIBLE);
							final View resendBar = resendLL_send;
							// Cards cannot be resent. The button deletes the failed row and shows
							// a short toast.
							resend_send.setOnClickListener(new OnClickListener() {
		
								@Override
								public void onClick(View v) {
									synchronized (MyApp.myApp.msgLock) {
										MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
										dba.open();
										dba.deleteOneData(msgType, msg.date());
										dba.close();
									}
									Toast.makeText(myContext, "抱歉:名片暂不支持重新发送", Toast.LENGTH_SHORT).show();
								}
							});
							// The SMS fallback sends the raw colon-separated card record as the
							// SMS text and then reloads the list.
							resendSMS_send.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									synchronized (MyApp.myApp.msgLock) {
										MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
										dba.open();
										dba.deleteOneData(msgType, msg.date());
										dba.close();
									}
									MobileToolKit.sendSmsDirectly(number, msg.content());
									UIToolKit.showToastShort(myContext, myContext.getString(R.string.sms_sended));
									LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
									resendBar.setVisibility(View.GONE);
									refreshHandler.sendEmptyMessage(0);
								}
							});
							break;
						case 2006:
							// 发送中
							status_send.setImageResource(R.drawable.message_sending);
							status_send.setVisibility(View.GONE);
							if (progress_status_send != null)
								progress_status_send.setVisibility(View.VISIBLE);
							break;
						case 2008:
							// 发送成功
							status_send.setImageResource(R.drawable.message_ok);
							status_send.setVisibility(View.GONE);
							if (progress_status_send != null)
								progress_status_send.setVisibility(View.GONE);
							prompt_send.setVisibility(View.VISIBLE);
							prompt_send.setText(R.string.offline_message);
							break;
						default:
							break;
						}
					} 
					//---------------------------个人名片接收布局--------------------------
					else {
						int flag = 0;
						convertView = li.inflate(R.layout.messagedetailitem_personalinfor_from,
								null);
						IconPanel ipl_receive = new IconPanel(convertView);
						// Received cards show the partner's icon and compare taps against the
						// partner's umid.
						setSenderReceiverIcon(ipl_receive, umid, name);
						setIconListener(umid, ipl_receive.icon);
						
						TextView date_receive = (TextView) convertView.findViewById(R.id.chat_time);
						TextView prompt_receive = null;
						ImageView status_receive = (ImageView) convertView.findViewById(R.id.status_messageDetail_from);
						ProgressBar progress_status_receive = null;
						LinearLayout resendLL_receive =null;
						Button resend_receive =null;
						final ImageView iv_shape_receive = (ImageView)convertView.findViewById(R.id.iv_shape);
						Button resendSMS_receive = null;
						FrameLayout line_framLayout_receive = (FrameLayout)convertView.findViewById(R.id.line);
						if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
						}
						final SendPersonalCard receivePersonalCard = new SendPersonalCard(convertView);
						receivePersonalCard.setTime(isShow);
						receivePersonalCard.setTime(time0+" "+time1);
						String content = msg.content();
						final PersonalInfor personInfos = PersonalCardToolKit.spilitToPersonalInfor(content);
						
						if(content != null && content.length() > 0){
							receivePersonalCard.setName(content.split(":")[0]);
							receivePersonalCard.getFrameIcon().setIcon(content.split(":")[0]);
						}
						receivePersonalCard.setUmid(personInfos.getMobile());
						// Unlike the sent card, this branch checks for a null sex before
						// comparing, with the same outcome: "1" gives the girl background,
						// everything else the boy background.
						if(personInfos.getSex() != null){
							if(personInfos.getSex().equals("1")){
								receivePersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_girl);
							}else
								receivePersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
						}else{
							receivePersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
						}
						// For received cards the save state drives the label: 1 shows the saved
						// text, and any other value shows the unsaved text.
						if(msg.getSavestate() == 1){
							receivePersonalCard.setSaveSate("已保存");
						}else
							receivePersonalCard.setSaveSate("未保存");
						
						receivePersonalCard.content_messageDetail_to.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent =new Intent(myContext,Personal_Card.class);
								intent.putExtra(Personal_Card.TARGET, "cardlook");
								String content = msg.content();
								intent.putExtra("content", content);
								// Only received cards add the message date to the intent.
								intent.putExtra("msgdate", msg.date());
								jumpToMultiCard(intent, msg.content());
							}
						});
						// An important unread card hides its content behind the placeholder until
						// the placeholder is tapped.
						if(msg.getIsimportant() == 1){
							if(msg.getIsread() == 0){
							iv_shape_receive.setVisibility(View.VISIBLE);
							receivePersonalCard.content_messageDetail_to.setVisibility(View.GONE);
							}else{
							iv_shape_receive.setVisibility(View.GONE);
							receivePersonalCard.content_messageDetail_to.setVisibility(View.VISIBLE);
							}
						}else{
							iv_shape_receive.setVisibility(View.GONE);
						}
						// Marks the card read with the same steps as text rows: a summary update
						// for the newest row, reply code 2, and the local read flag.
						iv_shape_receive.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(position==msglist.size() -1){
									MessageDBAdapter dba = new MessageDBAdapter(myContext);
									dba.open();
									dba.updateContent(msg.content(), msg.date(),msg.getUmid());
									dba.close();	
								}
								try {
									MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								synchronized (MyApp.myApp.msgLock) {
									MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
									dba.open();
									dba.updateIsReaded(msg.getMsgid());
									dba.close();
									}
								iv_shape_receive.setVisibility(View.GONE);
								receivePersonalCard.content_messageDetail_to.setVisibility(View.VISIBLE);
							}
						});
						final RelativeLayout msgDetailLayout_receive = (RelativeLayout)convertView.findViewById(R.id.msgDetailLayout);
						setItemBgColor(msgDetailLayout_receive);
						
						if (isShow) {
							date_receive.setText(time0+" "+time1);
							line_framLayout_receive.setVisibility(View.VISIBLE);
						} else {
							line_framLayout_receive.setVisibility(View.GONE);
							}
						
						switch (msgType) {// 根据type和direction,选择应显示的视图
						case 2001:
							status_receive.setVisibility(View.INVISIBLE);
							break;
						case 2002:
							status_receive.setImageResource(R.drawable.message_ok);
							status_receive.setVisibility(View.GONE);
							if (flag != 0) {
								progress_status_receive.setVisibility(View.GONE);
							}
							break;
						case 2006:
							// 发送中
							status_receive.setImageResource(R.drawable.message_sending);
							status_receive.setVisibility(View.GONE);
							if (flag != 0) {
								progress_status_receive.setVisibility(View.VISIBLE);
							}
							break;
						case 2004:
							// 发送失败,显示点击重发提示
							status_receive.setImageResource(R.drawable.message_failed);
							if (flag != 0) {
								progress_status_receive.setVisibility(View.GONE);
							}
							prompt_receive.setVisibility(View.VISIBLE);
							prompt_receive.setText(R.string.send_message_failed);
							resendLL_receive.setVisibility(View.VISIBLE);
							final View resendBar = resendLL_receive;
							resend_receive.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									synchronized (MyApp.myApp.msgLock) {
										MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
										dba.open();
										dba.deleteOneData(msgType, msg.date());
										dba.close();
									}
									Toast.makeText(myContext, "抱歉:名片暂不支持重新发送", Toast.LENGTH_SHORT).show();
								}
							});
							resendSMS_receive.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									synchronized (MyApp.myApp.msgLock) {
										MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
										dba.open();
										dba.deleteOneData(msgType, msg.date());
										dba.close();
									}
									MobileToolKit.sendSmsDirectly(number, msg.content());
									UIToolKit.showToastShort(myContext, myContext.getString(R.string.sms_sended));
									LXMultiMessageDetail.act.initList(LXMultiMessageDetail.Query_Content_Times, true);
									resendBar.setVisibility(View.GONE);
									refreshHandler.sendEmptyMessage(0);
								}
							});
							break;
						case 2008:
							// 发送成功
							status_receive.setImageResource(R.drawable.message_ok);
							status_receive.setVisibility(View.GONE);
							if (flag != 0) {
								progress_status_receive.setVisibility(View.GONE);
							}
							prompt_receive.setVisibility(View.VISIBLE);
							prompt_receive.setText(R.string.offline_message);
							break;
						default:
							break;
						}
						
					}
				}
		
		//--------------------------------图片信息布局-----------------------------------------
		if (msgType == TYPE_IMAGE) {

			// Picture rows pick their layout by save state. -1, 1 and 2 are outgoing (failed,
			// uploading, sent); 4, 5, 6 and 8 are incoming (receiving, failed, received,
			// cancelled).
			switch (msg.getSavestate()) {
			case -1: {
				// 发送文件失败
				convertView = li.inflate(R.layout.item_file_image_to, null);
				sendPic sp = new sendPic(convertView);
				// 显示图片
				Bitmap bm = showPic(sp, true, msg.content());
				setSenderReceiverIcon(sp.icon, myUmid, myName);
				setIconListener(myUmid, sp.icon.icon);
				sp.setSize(0);
				String remark = msg.getRemark();
				if(StringToolKit.notBlank(remark)){
					try{
						// The second extra field from FileUtils.getExtraInfos supplies the size
						// text. Any failure in parsing it shows "0B".
						sp.sizeTv.setText(FileUtils.getExtraInfos(remark).get(1));
					}catch(Exception e){
						sp.sizeTv.setText("0B");
						e.printStackTrace();
					}
				}else{
					// Without a remark, the size is the byte length of the original picture read
					// by getPicLen.
					int len = getPicLen(msg.content(), true);
					sp.setSize(len);
				}
				sp.setLevel(true);
				sp.setLevel("发送失败");
				sp.setProgressVisible(View.GONE);
				sp.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
				sp.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// reSendImage checks the connection and the local path before moving the
						// row back to the uploading state.
						reSendImage(msg); 
					}
				});
				// With no bitmap, the generic file icon is shown and the size is reset to 0.
				if (bm == null) {
					sp.picTv.setImageResource(R.drawable.file_normal);
					sp.setSize(0);
				}
				sp.picTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, true);
					}
				});
				sp.setTime(time0+" "+time1);
				sp.setTime(isShow);
				sp.tv_read.setVisibility(View.GONE);
				break;
			}
			case 1: {// 文件正在上传
				convertView = li.inflate(R.layout.item_file_image_to, null);
				sendPic sp = new sendPic(convertView);
				sp.picTv.setImageResource(R.drawable.file_normal);// 修改文件的图片
				sp.setTime(time0+" "+time1);
				sp.setTime(isShow);
				try {
					// Progress text comes from this adapter's upfileStatus under content(); with
					// no entry the row shows 0.0%.
					String level = upfileStatus.get(msg.content());
					Logger.O("adapter level:"+level);
					sp.setLevel(true);
					if (level != null) {
						sp.setLevel(level + "%");
					} else {
						sp.setLevel("0.0%");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// The outcome is acted on while drawing. A null or 0 entry calls uploadFile
					// with uploadPicListener, 1 moves the row to state 2, and -1 moves it to -1;
					// each state change writes the database and posts a redraw that picks the new
					// branch.
					Integer integ = upfileOk.get(msg.content());
					if (integ != null) {
						int fileState = integ.intValue() ;
						if (fileState == 0) {
							try {
								MyApp.myApp.gFileUploader.uploadFile(msg.getLocalPath(), msg.content(),msg.getMsgid(),"",uploadPicListener);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (fileState== 1) {// 已经上传完成
							updateMsgState(2,msg);
							sp.setLevel(false);
							refreshHandler.sendEmptyMessage(0);
						} else if (fileState == -1) {
							updateMsgState(-1,msg);
							sp.setLevel(false);
							refreshHandler.sendEmptyMessage(0);
						}
					} else {
						try {
							MyApp.myApp.gFileUploader.uploadFile(msg.getLocalPath(), msg.content(),msg.getMsgid(),"",uploadPicListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				setSenderReceiverIcon(sp.icon, myUmid, myName);
				setIconListener(myUmid, sp.icon.icon);
				// The preview is loaded after the generic icon has been set, so a decoded bitmap
				// replaces the icon while a missing one leaves it.
				showPic(sp, true, msg.content());
				sp.setSize(0);
				String remarks = msg.getRemark();
				if(StringToolKit.notBlank(remarks)){
					try{
						sp.sizeTv.setText(FileUtils.getExtraInfos(remarks).get(1));
					}catch(Exception e){
						sp.sizeTv.setText("0B");
						e.printStackTrace();
					}
					Logger.i("得到文件信息："+msg.getRemark());
				}else{
					int len = getPicLen(msg.content(), true);
					sp.setSize(len);
				}
				sp.picTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, true);
					}
				});
				sp.tv_read.setVisibility(View.GONE);
				break;
			}
			case 2: {// 文件发送成功
				convertView = li.inflate(R.layout.item_file_image_to, null);
				sendPic sp = new sendPic(convertView);
				// A sent picture hides its level panel and spinner and shows only the preview,
				// size and time.
				sp.setLevel(false);
				sp.setProgressVisible(View.GONE);
				sp.picTv.setImageResource(R.drawable.file_normal);// 修改文件的图片
				showPic(sp, true, msg.content());
				sp.setSize(0);
				String remarks = msg.getRemark();
				if(StringToolKit.notBlank(remarks)){
					try{
						sp.sizeTv.setText(FileUtils.getExtraInfos(remarks).get(1));
					}catch(Exception e){
						sp.sizeTv.setText("0B");
						e.printStackTrace();
					}
					Logger.i("得到文件信息："+msg.getRemark());
				}else{
					int len = getPicLen(msg.content(), true);
					sp.setSize(len);
				}
				sp.picTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, true);
					}
				});
				setSenderReceiverIcon(sp.icon, myUmid, myName);
				setIconListener(myUmid, sp.icon.icon);
				Logger.i("定义时间");
				sp.setTime(time0+" "+time1);
				sp.setTime(isShow);
				// Important sent pictures show whether the partner has read them; for others the
				// read view is left as inflated.
				if(msg.getIsimportant() == 1){
					sp.tv_read.setVisibility(View.VISIBLE);
					if(msg.getIsread() == 0){
						sp.tv_read.setText("未读");
					}else{
						sp.tv_read.setText("已读");
					}
				}
				break;
			}
			case 4: {// 正在接收的文件

				convertView = li.inflate(R.layout.item_file_image_from, null);
				getPic gp4 = new getPic(convertView);
				gp4.setDate(time0+" "+time1);
				gp4.setDate(isShow);
				gp4.setTime("");
				gp4.pic.setImageResource(R.drawable.file_normal);// 修改文件的图片
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					// setDevice hides the label for states -1, 1 and 2, so on incoming rows only
					// the blank-text check applies.
					gp4.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(gp4.icon, umid, name);
				setIconListener(umid, gp4.icon.icon);
				if(StringToolKit.notBlank(msg.getRemark())){
					//获得图片大小
					Logger.i("得到文件信息："+msg.getRemark());
				}

				// Thumbnails use the key content() + "_min" and the local name "min_" plus the
				// remark's first field. getRemark() must not be null here, because this split runs
				// outside any try. A transfer already in Transferring state is handed to
				// downloadPic again with fileEvent; with none, one not yet ended here is started.
				FileTransThreadManager.ThreadBean bean = MyApp.myApp.fileLoader
						.getThread(FileUtils.getDownFilePath("min_"+fileNameOf(msg.getRemark().split(":")[0])), msg.content()+"_min");
				if (bean == null ? !downfileOk.containsKey(msg.content()+"_min") : bean.getStatus() == FileTransThreadManager.Status.Transferring) {
					MyApp.myApp.fileLoader.downloadPic(msg.getMsgid(),msg.content()+"_min", "min_"+fileNameOf(msg.getRemark().split(":")[0]),
							fileEvent);
				}
				// 设置接收状态
				try {
					// The thumbnail's progress text comes from this adapter's downfileStatus under
					// the _min key; until a value arrives the row reads connecting at 0%.
					String getLevel = downfileStatus.get(msg.content()+"_min");
					if(getLevel==null){
						gp4.setTime("正在连接...");
						gp4.setLevel("0%");
						gp4.setLevel(true);
					}else{
						gp4.setTime("正在接收...");
						gp4.setLevel(getLevel+"%");
						gp4.setLevel(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// get returns null until an outcome is stored. Unboxing that into an int
					// throws, and the catch leaves the row as already drawn.
					int insetOk = downfileOk.get(msg.content()+"_min");
					if(insetOk == 1){//接收完成的状态
						gp4.setTime("接收完成");
						gp4.setLevel(false);
						// A finished thumbnail moves the row to state 6, which on the next redraw
						// shows the decoded thumbnail.
						updateMsgState(6,msg);
						refreshHandler.sendEmptyMessage(0);
					}else if(insetOk==-1){//接收失败的文件
						updateMsgState(5, msg);
						refreshHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 5: {// 接收失败的文件
				convertView = li.inflate(R.layout.item_file_image_from, null);
				final getPic gp = new getPic(convertView);
				gp.setDate(time0+" "+time1);
				gp.setDate(isShow);
				gp.setTime("");
				gp.pic.setImageResource(R.drawable.file_normal);// 修改文件的图片
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					gp.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				gp.setLevel(true);
				gp.setLevel("接收失败");
				gp.setProgressVisible(View.GONE);
				gp.level.append(Html.fromHtml("<br/><u>点击重收</u>"));
				// Re-receiving requests the thumbnail again with fileEvent and moves the row back
				// to state 4, whose branch then shows progress.
				gp.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MyApp.myApp.fileLoader
						.downloadPic(msg.getMsgid(),msg.content()+"_min","min_"+fileNameOf(msg.getRemark().split(":")[0]),
								fileEvent);
						updateMsgState(4,msg);
						refreshHandler.sendEmptyMessage(0);
					}
				});
				setSenderReceiverIcon(gp.icon, umid, name);
				setIconListener(umid, gp.icon.icon);
				if(StringToolKit.notBlank(msg.getRemark())){
					Logger.i("得到文件信息："+msg.getRemark());
				}
				gp.setTime("接收失败");
				if(msg.getIsimportant() == 1){
					if(msg.getIsread() == 0){
						gp.iv_shape.setVisibility(View.VISIBLE);
						gp.imageLayout.setVisibility(View.GONE);
						gp.device.setVisibility(View.GONE);
					}else{
						gp.iv_shape.setVisibility(View.GONE);
						gp.imageLayout.setVisibility(View.VISIBLE);
						gp.device.setVisibility(View.VISIBLE);
					}
				}
				gp.iv_shape.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(position==msglist.size() -1){
							MessageDBAdapter dba = new MessageDBAdapter(myContext);
							dba.open();
							// Here the conversation summary is set to a fixed picture label, while
							// the state-6 picture row and the file and location rows use
							// getDescribe.
							dba.updateContent("收到[图片]",msg.date(),msg.getUmid());
							dba.close();	
						}
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
						}
						gp.iv_shape.setVisibility(View.GONE);
						gp.imageLayout.setVisibility(View.VISIBLE);
						gp.device.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			case 6: {// 接收完成

				convertView = li.inflate(R.layout.item_file_image_from, null);
				final getPic prrgress = new getPic(convertView);
				prrgress.setLevel(false);
				prrgress.setProgressVisible(View.GONE);
				prrgress.setDate(time0+" "+time1);
				prrgress.setDate(isShow);
				prrgress.time.setVisibility(View.GONE);
				prrgress.pic.setImageResource(R.drawable.file_normal);// 修改文件的图片
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					prrgress.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				// Received pictures are drawn from the downloaded thumbnail named "min_" plus the
				// remark's first field, decoded by getDownLoadPic from um_file.
				showPic(prrgress, false, "min_"+fileNameOf(msg.getRemark().split(":")[0]));
				prrgress.pic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes false so the viewer index comes from the received-picture entry
						// that handleImage built for state 6.
						clickToViewPicture(position, msg, false);
					}
				});
				if(StringToolKit.notBlank(msg.getRemark())){
					Logger.i("得到文件信息："+msg.getRemark());
				}else{
					getPicLen(msg.content(), true);
				}
				setSenderReceiverIcon(prrgress.icon, umid, name);
				setIconListener(umid, prrgress.icon.icon);
				if(msg.getIsimportant() == 1){
					if(msg.getIsread() == 0){
						prrgress.iv_shape.setVisibility(View.VISIBLE);
						prrgress.imageLayout.setVisibility(View.GONE);
						prrgress.device.setVisibility(View.GONE);
					}else{
						prrgress.iv_shape.setVisibility(View.GONE);
						prrgress.imageLayout.setVisibility(View.VISIBLE);
						prrgress.device.setVisibility(View.VISIBLE);
					}
				}
				prrgress.iv_shape.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(position==msglist.size() -1){
							MessageDBAdapter dba = new MessageDBAdapter(myContext);
							dba.open();
							// The newest row's summary is rewritten with the message's describe
							// text when it is opened.
							dba.updateContent(msg.getDescribe(), msg.date(),msg.getUmid());
							dba.close();	
						}
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
						}
						prrgress.iv_shape.setVisibility(View.GONE);
						prrgress.imageLayout.setVisibility(View.VISIBLE);
						prrgress.device.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			case 7:
				break;
			// A cancelled picture shows only the cancelled label and has no listener to restart
			// the download.
			case 8: {
				convertView = li.inflate(R.layout.item_file_image_from, null);
				getPic gp_cancel = new getPic(convertView);
				gp_cancel.setDate(time0+" "+time1);
				gp_cancel.setDate(isShow);
				gp_cancel.setTime("已取消接收");
				gp_cancel.setProgressVisible(View.GONE);
				gp_cancel.pic.setImageResource(R.drawable.file_normal);// 修改文件的图片
				gp_cancel.setLevel(false);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					gp_cancel.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));		}
				if(StringToolKit.notBlank(msg.getRemark())){
					Logger.i("得到文件信息："+msg.getRemark());
				}
				setSenderReceiverIcon(gp_cancel.icon, umid, name);
				setIconListener(umid, gp_cancel.icon.icon);
				break;
			}
			default:
				Logger.i("sfsfsdf");
				break;
			}
		}
		//-----------------------------------------文件布局-----------------------------------------------
		if (msgType == TYPE_FILE) {
			int myumid = DataManager.getInstance().mySelf().UMId();
			// File remarks hold name, size text and a date text in colon-separated fields. For
			// "report.pdf:1.2MB:d" names becomes [report.pdf, 1.2MB, d, ""], and a null remark
			// keeps the empty name and "0B".
			String[] names = {"","0B","","",};
			if(msg.getRemark()!=null){
				String[] recdvList = msg.getRemark().split(":");
		    	for(int i = 0;i<recdvList.length;i++){
		    		names[i]=recdvList[i];	
		    		if(i==3)
		    			break;
		    	}
			}
			// Only the last path segment of the remark's name is shown and later joined onto the
			// download folder.
			names[0] = fileNameOf(names[0]);
			// File save states: -1 failed upload, 1 uploading, 2 sent, 3 waiting for acceptance, 4
			// receiving, 5 failed receive, 6 received, 8 cancelled.
			switch (msg.getSavestate()) {
			case -1: {//上传失败的文件
				convertView = li.inflate(R.layout.item_file_upfile_to, null);
				final sendFile sf = new sendFile(convertView);
				sf.setTime(time0+" "+time1);
				sf.setTime(isShow);
				sf.setFileName(names[0]);
				sf.setFileSize(names[1]);
				sf.setFileStyleIcon(names[0]);
				sf.setLevel("发送失败");
				
				sf.setProgressbarState(View.GONE);
				sf.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
				// Resend needs the detail screen open and a non-empty local path. MyApp's upfileOk
				// entry is removed before the redraw so the state-1 branch does not flip the row
				// straight back to -1 from the old outcome.
				sf.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						//先改为正在发送状态，删除MyApp相应条目，然后刷新界面并重新上传
						if(LXMultiMessageDetail.act != null && msg.getLocalPath().length()>0){
							updateMsgState(1, msg); 
							MyApp.myApp.upfileOk.remove(msg.content());
							refreshHandler.sendEmptyMessage(0);
							LXMultiMessageDetail.act.uploadFile(msg.getLocalPath(), msg.content(),msg.getMsgid());
						}else{
							 // The failure toast goes through mHandler code 3 rather than being
							 // shown directly.
							 mHandler.obtainMessage(3,"重发失败").sendToTarget();
						}
					}
				});
				setSenderReceiverIcon(sf.icon, myumid, myName);
				setIconListener(myumid, sf.icon.icon);
				sf.tv_read.setVisibility(View.GONE);
				break;
			}
			case 1: {//正在上传的文件
				convertView = li.inflate(R.layout.item_file_upfile_to, null);
				final sendFile sf1 = new sendFile(convertView);
				sf1.setTime(time0+" "+time1);
				sf1.setTime(isShow);
				sf1.setFileName(names[0]);
				sf1.setFileSize(names[1]);
				sf1.setFileStyleIcon(names[0]);
				setSenderReceiverIcon(sf1.icon, myumid, myName);
				setIconListener(myumid, sf1.icon.icon);
				try {
					// File rows read progress from MyApp.myApp.upfileStatus, not from this
					// adapter's map of the same name.
					String level = MyApp.myApp.upfileStatus.get(msg.content());
					sf1.setLevel(true);
					if (level != null) {
						sf1.setLevel(level + "%");
					} else {
						sf1.setLevel("0.0%");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Same outcome handling as uploading pictures, but against MyApp's upfileOk
					// and with uploadFileListener.
					Integer integ = MyApp.myApp.upfileOk.get(msg.content());
					Logger.i("song","fasong_wenjian:"+msg.getMsgid());
					if (integ != null) {
						int isSendOk = integ.intValue();
						if (isSendOk == 0) {
							try {
								MyApp.myApp.gFileUploader.uploadFile(msg.getLocalPath(), msg.content(),msg.getMsgid(),"",uploadFileListener);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (isSendOk== 1) {// 已经上传完成
							updateMsgState(2,msg);
							sf1.setLevel(false);
							refreshHandler.sendEmptyMessage(0);
						} else if (isSendOk == -1) {
							updateMsgState(-1,msg);
							sf1.setLevel(false);
							refreshHandler.sendEmptyMessage(0);
						}
					} else {
						try {
							MyApp.myApp.gFileUploader.uploadFile(msg.getLocalPath(), msg.content(),msg.getMsgid(),"",uploadFileListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				sf1.tv_read.setVisibility(View.GONE);
				break;
			}
			case 2: {//上传成功的文件
				convertView = li.inflate(R.layout.item_file_upfile_to, null);
				final sendFile sf2 = new sendFile(convertView);
				sf2.setTime(time0+" "+time1);
				sf2.setTime(isShow);
				sf2.setFileName(names[0]);
				sf2.setFileSize(names[1]);
				sf2.setFileStyleIcon(names[0]);
				sf2.setLevel(true);
				sf2.setLevel("发送成功");
				sf2.setProgressbarState(View.GONE);
				setSenderReceiverIcon(sf2.icon, myumid, myName);
				setIconListener(myumid, sf2.icon.icon);
				// For important sent files the read label replaces the sent-state text.
				if(msg.getIsimportant() == 1){
					sf2.tv_read.setVisibility(View.VISIBLE);
					sf2.level.setVisibility(View.GONE);
					if(msg.getIsread() == 0){
						sf2.tv_read.setText("未读");
					}else{
						sf2.tv_read.setText("已读");
					}
				}else{
					sf2.tv_read.setVisibility(View.GONE);
				}
				break;
			}
			case 3: {// 等待接收
				// content() is the key under which the server copy is downloaded and under which
				// MyApp records its progress and outcome.
				final String localuuid = msg.content();
			
				convertView = li.inflate(R.layout.item_file_downfile_from, null);
				final downFile df3 = new downFile(convertView);
				df3.setTime(time0+" "+time1);
				df3.setTime(isShow);
				df3.setButton(true);
				df3.setLevel(false);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					df3.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				final String  localsavepath = FileUtils.getDownFilePath(names[0]);
				final String filename=names[0];
				Logger.O(" 等待接收 localsavepath:"+localsavepath);
				df3.btn_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// checkNetAndSdCard returns true only when not connected. A missing SD
						// card shows a toast but still lets the download start.
						if(!checkNetAndSdCard()){
							String savepath="";
							File file = new File(localsavepath);
							// 同名文件已存在时另取保存路径
							if(file.exists()){
								Logger.O("file.exists() true===>>>>>>>>>");
								// Splits the name at its last dot, so "a.b.pdf" gives the base
								// "a.b"; a name without a dot is used whole as the base.
								String type = FileUtils.getExtensionName(filename);
								String filenam="";
								if(filename.contains("."))
									filenam = filename.substring(0, filename.lastIndexOf("."));
								else 
									filenam =filename;
								savepath = getSaveFilePath(filenam,type);
							}else{
								Logger.O("file.exists false===>>>>>>>>>");
								savepath = localsavepath;
							}
							Logger.O("savepath:"+savepath);
							// The download starts first. Save state 4 and the chosen path are then
							// written both to the database and to the in-memory message, so the
							// redraw shows the receiving layout and later code finds the file
							// where it was saved.
							MyApp.myApp.fileLoader.downloadFile(msg.getMsgid(), savepath, localuuid, file_fileEvent);
							MessageDetailDBAdapter mdd = new MessageDetailDBAdapter(myContext);
							mdd.open();
							mdd.updateFileState(4, msg, savepath);
							mdd.close();
							msg.setSavestate(4);
							msg.setLocalPath(savepath);
							refreshHandler.sendEmptyMessage(0);
						}
					}
				});
				
				df3.btn_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling moves the row to state 8 and hides the accept and cancel
						// buttons.
						updateMsgState(8, msg);
						df3.setButton(false);
						refreshHandler.sendEmptyMessage(0);
					}
				});
				
				df3.setLevel(false);
				df3.setFileDate(names[2]);
				df3.setFileSize(names[1]);
				df3.setFileName(names[0]);
				df3.setFileStyleIcon(names[0]);
				setSenderReceiverIcon(df3.icon, umid, name);
				setIconListener(umid, df3.icon.icon);
				// An important unread file hides its details behind the placeholder until tapped.
				if(msg.getIsimportant() == 1){
				if(msg.getIsread() == 0){
					df3.iv_shape.setVisibility(View.VISIBLE);
					df3.rl_layout.setVisibility(View.GONE);
					}else{
					df3.iv_shape.setVisibility(View.GONE);
					df3.rl_layout.setVisibility(View.VISIBLE);
					}
				}
				df3.iv_shape.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(position==msglist.size() -1){
							MessageDBAdapter dba = new MessageDBAdapter(myContext);
							dba.open();
							dba.updateContent(msg.getDescribe(), msg.date(),msg.getUmid());
							dba.close();	
						}
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
							}
						df3.iv_shape.setVisibility(View.GONE);
						df3.rl_layout.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			case 4: {// 正在接收的文件
				convertView = li.inflate(R.layout.item_file_downfile_from, null);
				final downFile df4 = new downFile(convertView);
				df4.setTime(time0+" "+time1);
				df4.setTime(isShow);
				df4.setButton(false);
				df4.setLevel(true);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					df4.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(df4.icon, umid, name);
				setIconListener(umid, df4.icon.icon);
				df4.setFileSize(names[1]);
				df4.setFileName(names[0]);
				df4.setFileStyleIcon(names[0]);
				Logger.i("song","得到文件信息："+msg.getRemark());
				// A download already recorded as Transferring for this content and the default
				// path is handed to downloadPic again with file_fileEvent. With no thread record
				// nothing is started from here, unlike picture thumbnails.
				FileTransThreadManager.ThreadBean bean1 = MyApp.myApp.fileLoader.getThread(FileUtils.getDownFilePath(fileNameOf(msg.getRemark().split(":")[0])), msg.content());
				if (bean1 != null&&bean1.getStatus() == FileTransThreadManager.Status.Transferring) {
					MyApp.myApp.fileLoader.downloadPic(msg.getMsgid(),msg.content(), fileNameOf(msg.getRemark().split(":")[0]),
							file_fileEvent);
				}
				try {
					// Progress uses MyApp's downfileStatus keyed by content() without the _min
					// suffix.
					String getLevel = MyApp.myApp.downfileStatus.get(msg.content());
					Logger.i("song","getLevel:"+getLevel);
					if(getLevel==null){
						df4.setFileDate("正在连接...");
						df4.setLevel(false);
					}else{
						df4.setFileDate("正在接收...");
						df4.setLevel(getLevel+"%");
						df4.setLevel(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 设置接收状态
				try {
					// As with thumbnails, a missing outcome throws on unboxing and the row stays
					// as drawn; 1 moves it to state 6 and -1 to state 5.
					int insetOk = MyApp.myApp.downfileOk.get(msg.content());
					if(insetOk == 1){//接收完成的状态
						df4.setLevel(true);
						df4.setLevel("接收完成");
						updateMsgState(6, msg);
						refreshHandler.sendEmptyMessage(0);
					}else if(insetOk==-1){//接收失败的文件
						updateMsgState(5, msg);
						refreshHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 5: {//接收失败的文件
				final String localuuid = msg.content();
				
				convertView = li.inflate(R.layout.item_file_downfile_from, null);
				final downFile df5= new downFile(convertView);
				df5.setTime(time0+" "+time1);
				df5.setTime(isShow);
				df5.setButton(false);
				df5.setLevel(true);
				df5.setLevel("接收失败");
				df5.setProgressVisible(View.GONE);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					df5.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				
				df5.level.append(Html.fromHtml("<br/><u>点击重收</u>"));
				// Re-receiving always targets the default download path for the name, not any copy
				// path chosen earlier, and clears MyApp's old outcome so the receiving branch
				// starts fresh.
				final String localpath5 = FileUtils.getDownFilePath(names[0]);
				df5.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MyApp.myApp.fileLoader.downloadFile(msg.getMsgid(), localpath5, localuuid, file_fileEvent);
						updateMsgState(4, msg);
						MyApp.myApp.downfileOk.remove(msg.content());
						refreshHandler.sendEmptyMessage(0);
					}
				});
				setSenderReceiverIcon(df5.icon, umid, name);
				setIconListener(umid, df5.icon.icon);
				df5.setFileSize(names[1]);
				df5.setFileName(names[0]);
				df5.setFileStyleIcon(names[0]);
				break;
			}
			case 6: {//接收完成的文件
				convertView = li.inflate(R.layout.item_file_downfile_from, null);
				final downFile df6 = new downFile(convertView);
				df6.setTime(time0+" "+time1);
				df6.setTime(isShow);
				df6.setButton(false);
				df6.setLevel(true);
				df6.setLevel("接收成功");
				df6.setProgressVisible(View.GONE);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					df6.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(df6.icon, umid, name);
				setIconListener(umid, df6.icon.icon);
				df6.setFileSize(names[1]);
				df6.setFileName(names[0]);
				df6.setFileStyleIcon(names[0]);
				// Received files show the remark's date field; incoming rows in states 4 and 8 use
				// the same view for status text instead.
				df6.setFileDate(names[2]);
				Logger.i("得到文件信息："+msg.getRemark()+"LocalPath():"+msg.getLocalPath());
				break;
			}
			case 8: {//取消接收的文件
				convertView = li.inflate(R.layout.item_file_downfile_from, null);
				final downFile df8 = new downFile(convertView);
				df8.setTime(time0+" "+time1);
				df8.setTime(isShow);
				df8.setButton(false);
				df8.setLevel(false);
				setSenderReceiverIcon(df8.icon, umid, name);
				setIconListener(umid, df8.icon.icon);
				df8.setFileSize(names[1]);
				df8.setFileName(names[0]);
				df8.setFileStyleIcon(names[0]);
				Logger.i("得到文件信息："+msg.getRemark());

				df8.setFileDate("已取消接收");
				df8.setProgressVisible(View.GONE);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					df8.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				break;
			}
			default:
				break;
			}

		}
//		--------------------------------------语音提示------------------------------------
		if (msgType == TYPE_VOICE) {
			// Voice remarks have five slots. Sent rows prefer names[4] and fall back to names[2],
			// so "v.amr:3KB:7" shows 7 seconds; received rows always use names[4].
			String[] names = {"","0B","","",""};
			if(msg.getRemark()!=null){
				String[] recdvList = msg.getRemark().split(":");
		    	for(int i = 0;i<recdvList.length;i++){
		    		names[i]=recdvList[i];	
		    		if(i==4)
		    			break;
		    	}
			}
			switch (msg.getSavestate()) {
			case -1: {
				// 发送失败的语音消息
				convertView = li.inflate(R.layout.item_file_voice_to,	null);
				final sendVoiceMessage voicemessage0 = new sendVoiceMessage(convertView);
				voicemessage0.setDuringTime(StringToolKit.notBlank(names[4])?names[4]:names[2]);
				voicemessage0.setTime(time0+" "+time1);
				voicemessage0.setTime(isShow);
				voicemessage0.setLevel("发送失败");
				voicemessage0.setProgressVisible(View.GONE);
				voicemessage0.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
				// Resend moves the row to state 1 and clears MyApp's upload outcome, then reloads
				// the duration from the remark's third field into act.voice_during before
				// uploadVoiceMessage runs.
				voicemessage0.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						updateMsgState(1,msg);
						MyApp.myApp.upfileOk.remove(msg.content());
						refreshHandler.sendEmptyMessage(0);
						try {
							String during = msg.getRemark().split(":")[2];
							Logger.O("during:"+during);
							// A missing or non-numeric third field is caught, which leaves
							// voice_during at its previous value.
							LXMultiMessageDetail.act.voice_during = Integer.parseInt(during);
						} catch (Exception e) {
							e.printStackTrace();
						}
						LXMultiMessageDetail.act.uploadVoiceMessage(msg.getLocalPath(), msg.content(), msg.getMsgid());
					}
				});
				setSenderReceiverIcon(voicemessage0.icon, myUmid, myName);
				setIconListener(myUmid, voicemessage0.icon.icon);
				boolean isplay0 = false;
				// Checks the map before reading it so that a path not in the map does not unbox
				// null.
				if(playlist_map.get(msg.getLocalPath())!=null){
					isplay0 = playlist_map.get(msg.getLocalPath());
				}
				// The listener captures this copy, so a tap acts on the play state as it was when
				// the row was drawn.
				final boolean isplay00 = isplay0;
				voicemessage0.setVoiceTag(isplay0);
				voicemessage0.content_linelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String localpath = msg.getLocalPath();
						Logger.O( "detail.getLocalPath():"+localpath);
						File file = new File(msg.getLocalPath());
						// A missing local file only shows a toast; playAudioOrStop is not called.
						if (!file.exists()) {
							UIToolKit.showToastShort(myContext, "文件不存在");
							return;
						}else
							playAudioOrStop(localpath, position,isplay00);
					}
				});
				voicemessage0.content_linelayout.setOnLongClickListener(null);
				voicemessage0.tv_read.setVisibility(View.GONE);
				break;
			}
			case 1: {
				// 正在发送的语音消息
				convertView = li.inflate(R.layout.item_file_voice_to,	null);
				final sendVoiceMessage voicemessage = new sendVoiceMessage(convertView);
				voicemessage.setDuringTime(StringToolKit.notBlank(names[4])?names[4]:names[2]);//语音时长
				voicemessage.setTime(time0+" "+time1);
				voicemessage.setTime(isShow);
				voicemessage.setLevel(false);
				setSenderReceiverIcon(voicemessage.icon, myUmid, myName);
				setIconListener(myUmid, voicemessage.icon.icon);
				boolean isplay = false;
				if(playlist_map.get(msg.getLocalPath())!=null){
					isplay = playlist_map.get(msg.getLocalPath());
				}
				final boolean isplay01 = isplay;
				voicemessage.setVoiceTag(isplay);
				voicemessage.content_linelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String localpath = msg.getLocalPath();
						Logger.O( "detail.getLocalPath():"+localpath);
						File file = new File(msg.getLocalPath());
						if (!file.exists()) {
							UIToolKit.showToastShort(myContext, "文件不存在");
							return;
						}else
							playAudioOrStop(localpath, position,isplay01);
					}
				});
				try {
					String level = MyApp.myApp.upfileStatus.get(msg.content());
					voicemessage.setLevel(true);
					if (level != null) {
						voicemessage.setLevel(level + "%");
					} else {
						voicemessage.setLevel("0.0%");
					}
					// Unlike picture and file rows, a missing outcome counts as 0 here and no
					// upload is restarted; only 1 or -1 move the row.
					int isSendOk = 0;
					if(MyApp.myApp.upfileOk.get(msg.content())!=null)
						isSendOk = MyApp.myApp.upfileOk.get(msg.content());
					if(isSendOk==1){
						updateMsgState(2,msg);
						refreshHandler.sendEmptyMessage(0);
					}else if(isSendOk==-1){
						updateMsgState(-1,msg);
						refreshHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				voicemessage.content_linelayout.setOnLongClickListener(null);
				voicemessage.tv_read.setVisibility(View.GONE);
				break;
			}
			case 2: {//发送成功的语音消息
				convertView = li.inflate(R.layout.item_file_voice_to,	null);
				final sendVoiceMessage voicemessage2 = new sendVoiceMessage(convertView);
				voicemessage2.setDuringTime(StringToolKit.notBlank(names[4])?names[4]:names[2]);
				voicemessage2.setTime(time0+" "+time1);
				voicemessage2.setTime(isShow);
				voicemessage2.setLevel(false);
				voicemessage2.setProgressVisible(View.GONE);
				setSenderReceiverIcon(voicemessage2.icon, myUmid, myName);
				setIconListener(myUmid, voicemessage2.icon.icon);
				boolean isplay2 = false;
				if(playlist_map.get(msg.getLocalPath())!=null){
					isplay2 = playlist_map.get(msg.getLocalPath());
				}
				final boolean isplay02 = isplay2;
				voicemessage2.setVoiceTag(isplay2);
				voicemessage2.content_linelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String localpath = msg.getLocalPath();
						Logger.O( "detail.getLocalPath():"+localpath);
						File file = new File(msg.getLocalPath());
						if (!file.exists()) {
							UIToolKit.showToastShort(myContext, "文件不存在");
							return;
						}else
							playAudioOrStop(localpath, position,isplay02);
					}
				});
				voicemessage2.content_linelayout.setOnLongClickListener(null);
				if(msg.getIsimportant() == 1){
					voicemessage2.tv_read.setVisibility(View.VISIBLE);
					if(msg.getIsread() == 0){
					voicemessage2.tv_read.setText("未读");
					}else{
					voicemessage2.tv_read.setText("已读");
					}
				}else{
					voicemessage2.tv_read.setVisibility(View.GONE);
				}
				break;
			}
			// Waiting (3) and receiving (4) voice rows are drawn alike, with progress from MyApp
			// and no accept button.
			case 3:
			case 4: {
				convertView = li.inflate(R.layout.item_file_voice_from, null);
				final sendVoiceMessage voicemessage_from = new sendVoiceMessage(convertView);
				voicemessage_from.setDuringTime(names[4]);//语音时长
				voicemessage_from.setTime(time0+" "+time1);
				voicemessage_from.setTime(isShow);
				voicemessage_from.setLevel(false);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					voicemessage_from.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				try {
					String level = MyApp.myApp.downfileStatus.get(msg.content());
					voicemessage_from.setLevel(true);
					if (level != null) {
						voicemessage_from.setLevel(level + "%");
					} else {
						voicemessage_from.setLevel("0.0%");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				setSenderReceiverIcon(voicemessage_from.icon, umid, name);
				setIconListener(umid, voicemessage_from.icon.icon);
				
				try {
					int insetOk = MyApp.myApp.downfileOk.get(msg.content());
					if(insetOk == 1){//接收完成的状态
						voicemessage_from.setLevel(true);
						voicemessage_from.setLevel("接收完成");
						updateMsgState(6, msg);
						refreshHandler.sendEmptyMessage(0);
					}else if(insetOk==-1){//接收失败的文件
						updateMsgState(5, msg);
						refreshHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				boolean isPlay3 = false;
				if(playlist_map.get(msg.getLocalPath())!=null){
					isPlay3 = playlist_map.get(msg.getLocalPath());
				}
				voicemessage_from.setFromVoiceTag(isPlay3);
				voicemessage_from.content_linelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap first needs a usable SD card. When the local file exists it shows
						// the receiving toast and restarts the download through reReceiveVoiceFile
						// only if MyApp has no progress recorded for it.
						if(!MobileToolKit.isSDCardEnable()){
							UIToolKit.showToastShort(myContext, "SD卡不存在或者不可用，文件不存在");
							return;
						}
						String localpath = msg.getLocalPath();
						Logger.O( "detail.getLocalPath():"+localpath);
						File file = new File(msg.getLocalPath());
						if (!file.exists()) {
							UIToolKit.showToastShort(myContext, "文件不存在");
							return;
						}else{
							UIToolKit.showToastShort(myContext, "正在接收中,请稍候...");
							String getLevel = MyApp.myApp.downfileStatus.get(msg.content());
							if(null==getLevel)			
								reReceiveVoiceFile(msg);
						}
					}
				});
				voicemessage_from.content_linelayout.setOnLongClickListener(null);
				break;
			}
			case 5: {
				// 接收失败的语音消息
				convertView = li.inflate(R.layout.item_file_voice_from, null);
				final sendVoiceMessage voicemessage_from5 = new sendVoiceMessage(convertView);
				voicemessage_from5.setDuringTime(names[4]);//语音时长
				voicemessage_from5.setTime(time0+" "+time1);
				voicemessage_from5.setTime(isShow);
				voicemessage_from5.setLevel(true);
				voicemessage_from5.setLevel("接收失败");
				voicemessage_from5.setProgressVisible(View.GONE);
				voicemessage_from5.level.append(Html.fromHtml("<br/><u>点击重收</u>"));
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					voicemessage_from5.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(voicemessage_from5.icon, umid, name);
				setIconListener(umid, voicemessage_from5.icon.icon);
				// The whole row is clickable here; checkNetAndSdCard returning false lets the
				// re-receive go ahead.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!checkNetAndSdCard()){
							voicemessage_from5.setLevel("重新接收...");
							reReceiveVoiceFile(msg);
						}
					}
				});
				convertView.setOnLongClickListener(null);
				break;
			}
			case 6: {
				convertView = li.inflate(R.layout.item_file_voice_from, null);
				final sendVoiceMessage voicemessage_from2 = new sendVoiceMessage(convertView);
				voicemessage_from2.setDuringTime(names[4]);//语音时长
				voicemessage_from2.setTime(time0+" "+time1);
				voicemessage_from2.setTime(isShow);
				voicemessage_from2.setLevel(true);
				voicemessage_from2.setLevel("接收成功");
				voicemessage_from2.setProgressVisible(View.GONE);
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					voicemessage_from2.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(voicemessage_from2.icon, umid, name);
				setIconListener(umid, voicemessage_from2.icon.icon);
				boolean isPlay = false;
				if(playlist_map.get(msg.getLocalPath())!=null){
					isPlay = playlist_map.get(msg.getLocalPath());
				}
				final boolean isplay06 = isPlay;
				voicemessage_from2.setFromVoiceTag(isPlay);
				voicemessage_from2.content_linelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String localpath = msg.getLocalPath();
						Logger.O( "detail.getLocalPath():"+localpath);
						File file = new File(msg.getLocalPath());
						if (!file.exists()) {
							UIToolKit.showToastShort(myContext, "文件不存在");
							return;
						}else
							playAudioOrStop(localpath,position,isplay06);
					}
				});
				// 实时播放时自动播放最新收到的语音
				if(LXMultiMessageDetail.act!=null&&LXMultiMessageDetail.act.isRealtimePlay&&
						(getCount()>LXMultiMessageDetail.act.realTimePlayCount)&&position==(getCount()-1)){
					// The row counter is stored right after playing, so later redraws of the same
					// last row do not replay it. For example, with realTimePlayCount 10 and a new
					// eleventh row, that row plays once and the counter becomes 11.
					autoPlay(msg.getLocalPath());
					LXMultiMessageDetail.act.realTimePlayCount = getCount();
					}
				voicemessage_from2.content_linelayout.setOnLongClickListener(null);
				// Important unread voice rows hide the player, level, device and status views
				// behind the placeholder.
				if(msg.getIsimportant() == 1){
					if(msg.getIsread() == 0){
						voicemessage_from2.iv_shape.setVisibility(View.VISIBLE);
						voicemessage_from2.content_linelayout.setVisibility(View.GONE);
						voicemessage_from2.level.setVisibility(View.GONE);
						voicemessage_from2.deviceText.setVisibility(View.GONE);
						voicemessage_from2.status.setVisibility(View.GONE);
					}else{
						voicemessage_from2.iv_shape.setVisibility(View.GONE);
						voicemessage_from2.content_linelayout.setVisibility(View.VISIBLE);
						voicemessage_from2.level.setVisibility(View.VISIBLE);
						voicemessage_from2.deviceText.setVisibility(View.VISIBLE);
						voicemessage_from2.status.setVisibility(View.VISIBLE);
					}
				}
				// Unlike the other mark-read handlers, this one does not update the conversation
				// summary.
				voicemessage_from2.iv_shape.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
							}
						voicemessage_from2.iv_shape.setVisibility(View.GONE);
						voicemessage_from2.content_linelayout.setVisibility(View.VISIBLE);
						voicemessage_from2.level.setVisibility(View.VISIBLE);
						voicemessage_from2.deviceText.setVisibility(View.VISIBLE);
						voicemessage_from2.status.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			default:
				break;
			}
		}
		
		
		
//		-------------------------------------------地理位置--------------------------------------------
		if(msgType==TYPE_LBS){
			// Location save states: -1 failed, 1 sending, 2 sent, 3 received.
			switch(msg.getSavestate()){
			case -1: {
				convertView = li.inflate(R.layout.item_location_to, null);
				final SendLocation tolocation1 = new SendLocation(convertView);
				tolocation1.setProgressVisible(View.GONE);
				tolocation1.setTime(time0+" "+time1);
				tolocation1.setTime(isShow);
				tolocation1.setAddressinfor(msg.content());
				setSenderReceiverIcon(tolocation1.icon, myUmid, myName);
				setIconListener(myUmid, tolocation1.icon.icon);
				tolocation1.setLevel(true);
				tolocation1.setLevel("发送失败");
				tolocation1.setProgressVisible(View.GONE);
				tolocation1.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
				tolocation1.level.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resend is refused with a toast unless connNotificationState is 2.
						if(MyApp.myApp.connNotificationState != 2){
							UIToolKit.showToastShort(myContext, myContext.getString(R.string.no_net_contect));
							return;
						}
						try {
							// The in-memory state becomes 1 only after reSendLocationMsg returns
							// without throwing; that method has already replaced the database row
							// with one in state 1.
							reSendLocationMsg(msg);
							msg.setSavestate(1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
				// The remark holds latitude and longitude separated by a colon, so "31.2:121.5"
				// opens the map at latitude 31.2 and longitude 121.5. The extra key spelled
				// Lontitude is the one put on the intent.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent lbs = new Intent(myContext, LocationFromGaodeMap.class);
						double latitude = Double.parseDouble(msg.getRemark().split(":")[0]);
						double longitude = Double.parseDouble(msg.getRemark().split(":")[1]);
						String addressInfor = msg.content();
						Logger.O("longitude:"+longitude+" latitude:"+latitude);
						lbs.putExtra("Latitude", latitude);
						lbs.putExtra("Lontitude", longitude);
						lbs.putExtra("addressinfor", addressInfor);
						lbs.putExtra("isfrom_adapter_item", true);
						myContext.startActivity(lbs);
					}
				});
				convertView.setOnLongClickListener(null);
				break;
			}
			case 1: {
				convertView = li.inflate(R.layout.item_location_to, null);
				final SendLocation tolocation = new SendLocation(convertView);
				tolocation.setTime(time0+" "+time1);
				tolocation.setTime(isShow);
				tolocation.setAddressinfor(msg.content());
				setSenderReceiverIcon(tolocation.icon, myUmid, myName);
				setIconListener(myUmid, tolocation.icon.icon);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent lbs = new Intent(myContext, LocationFromGaodeMap.class);
						double latitude = Double.parseDouble(msg.getRemark().split(":")[0]);
						double longitude = Double.parseDouble(msg.getRemark().split(":")[1]);
						String addressInfor = msg.content();
						Logger.O("longitude:"+longitude+" latitude:"+latitude);
						lbs.putExtra("Latitude", latitude);
						lbs.putExtra("Lontitude", longitude);
						lbs.putExtra("addressinfor", addressInfor);
						lbs.putExtra("isfrom_adapter_item", true);
						myContext.startActivity(lbs);
					}
				});
				convertView.setOnLongClickListener(null);
				break;
			}
			case 2: {
				convertView = li.inflate(R.layout.item_location_to, null);
				final SendLocation tolocation2 = new SendLocation(convertView);
				tolocation2.setProgressVisible(View.GONE);
				tolocation2.setTime(time0+" "+time1);
				tolocation2.setTime(isShow);
				tolocation2.setAddressinfor(msg.content());
				setSenderReceiverIcon(tolocation2.icon, myUmid, myName);
				setIconListener(myUmid, tolocation2.icon.icon);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent lbs = new Intent(myContext, LocationFromGaodeMap.class);
						double latitude = Double.parseDouble(msg.getRemark().split(":")[0]);
						double longitude = Double.parseDouble(msg.getRemark().split(":")[1]);
						String addressInfor = msg.content();
						Logger.O("longitude:"+longitude+" latitude:"+latitude);
						lbs.putExtra("Latitude", latitude);
						lbs.putExtra("Lontitude", longitude);
						lbs.putExtra("addressinfor", addressInfor);
						lbs.putExtra("isfrom_adapter_item", true);
						myContext.startActivity(lbs);					
					}
				});
				convertView.setOnLongClickListener(null);
				if(msg.getIsimportant() == 1){
					tolocation2.tv_read.setVisibility(View.VISIBLE);
					if(msg.getIsread() == 0){
					tolocation2.tv_read.setText("未读");
					}else{
					tolocation2.tv_read.setText("已读");
					}
				}
				break;
			}
			case 3: {
				convertView = li.inflate(R.layout.item_location_from, null);
				final SendLocation fromlocation = new SendLocation(convertView);
				fromlocation.setTime(time0+" "+time1);
				fromlocation.setTime(isShow);
				fromlocation.setAddressinfor(msg.content());
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					fromlocation.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(fromlocation.icon, umid, name);
				setIconListener(umid, fromlocation.icon.icon);
				// Received locations open the map only from the content frame, not from the whole
				// row.
				fromlocation.contentFL_messageDetail_to.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent lbs = new Intent(myContext, LocationFromGaodeMap.class);
						double latitude = Double.parseDouble(msg.getRemark().split(":")[0]);
						double longitude = Double.parseDouble(msg.getRemark().split(":")[1]);
						String addressInfor = msg.content();
						Logger.O("longitude:"+longitude+" latitude:"+latitude);
						lbs.putExtra("Latitude", latitude);
						lbs.putExtra("Lontitude", longitude);
						lbs.putExtra("addressinfor", addressInfor);
						lbs.putExtra("isfrom_adapter_item", true);			
						myContext.startActivity(lbs);
					}
				});
				convertView.setOnLongClickListener(null);
				// Important unread locations hide the device label, map frame and status behind
				// the placeholder.
				if(msg.getIsimportant() == 1){
					if(msg.getIsread() == 0){
					fromlocation.iv_shape.setVisibility(View.VISIBLE);
					fromlocation.deviceText.setVisibility(View.GONE);
					fromlocation.contentFL_messageDetail_to.setVisibility(View.GONE);
					fromlocation.status.setVisibility(View.GONE);
					}else{
					fromlocation.iv_shape.setVisibility(View.GONE);
					fromlocation.deviceText.setVisibility(View.VISIBLE);
					fromlocation.contentFL_messageDetail_to.setVisibility(View.VISIBLE);
					fromlocation.status.setVisibility(View.VISIBLE);
					}
				}
				fromlocation.iv_shape.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(position==msglist.size() -1){
							MessageDBAdapter dba = new MessageDBAdapter(myContext);
							dba.open();
							dba.updateContent(msg.getDescribe(), msg.date(),msg.getUmid());
							dba.close();	
						}
						try {
							MyApp.myApp.enterprise.sendReply.sendEPMessageReply(Integer.parseInt(msg.getUmid()), msg.getMsgid(), 2);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						synchronized (MyApp.myApp.msgLock) {
							MessageDetailDBAdapter dba = new MessageDetailDBAdapter(myContext);
							dba.open();
							dba.updateIsReaded(msg.getMsgid());
							dba.close();
							}
						fromlocation.iv_shape.setVisibility(View.GONE);
						fromlocation.deviceText.setVisibility(View.VISIBLE);
						fromlocation.contentFL_messageDetail_to.setVisibility(View.VISIBLE);
						fromlocation.status.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			case 6:
				convertView  = li.inflate(R.layout.item_file_voice_from, null);
				break;
			default:
				break;
			}
		}
		
//		-----------------------------------------日历提醒布局-----------------------------------------
		if(msgType==7000){
			// Agenda states -1, 1 and 2 share the sent layout and differ afterwards; 3 uses the
			// received layout.
			switch(msg.getSavestate()){
			case -1:
			case 1:
			case 2: {
				convertView = li.inflate(R.layout.item_agenda_to, null);
				final AgendaViewHolder agendaView = new AgendaViewHolder(convertView);
				agendaView.setTime(time0+" "+time1);
				agendaView.setTime(isShow);
				agendaView.setContent(msg.content());
				setSenderReceiverIcon(agendaView.icon, myUmid, myName);
				setIconListener(myUmid, agendaView.icon.icon);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Finds the agenda entry whose agendaId equals the remark, with single
						// quotes doubled inside the SQL literal, among entries with status 0. With
						// no match the tap does nothing.
						List<AgendaBean> agendaList = MyApp.db.findAllByWhere(AgendaBean.class,"agendaId = '"+String.valueOf(msg.getRemark()).replace("'", "''")+"' and status= 0 ");
						if (agendaList.size()>0) {
							AgendaBean l = agendaList.get(0);
							Intent in=new Intent(myContext, See.class);
	                        in.putExtra("See_data", l);
	                        myContext.startActivity(in);
						}
					}
				});
				// A failed agenda shows the tap-to-resend text, which needs a connection and calls
				// reSendAgendaMsg.
				if(msg.getSavestate() == -1){
					agendaView.setLevel(true);
					agendaView.setLevel("发送失败");
					agendaView.setProgressVisible(View.GONE);
					agendaView.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
					agendaView.level.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(MyApp.myApp.connNotificationState != 2){
								UIToolKit.showToastShort(myContext, myContext.getString(R.string.no_net_contect));
								return;
							}
							try {
								reSendAgendaMsg(msg);
								msg.setSavestate(1);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					});
				}else if(msg.getSavestate() == 2){
					agendaView.setProgressVisible(View.GONE);
					if(msg.getIsimportant() == 1){
						agendaView.tv_read.setVisibility(View.VISIBLE);
						if(msg.getIsread() == 0){
						agendaView.tv_read.setText("未读");
						}else{
						agendaView.tv_read.setText("已读");
						}
					}
				}
				break;
			}
			case 3: {
				convertView = li.inflate(R.layout.item_agenda_from, null);
				final AgendaViewHolder agendaView3 = new AgendaViewHolder(convertView);
				agendaView3.setTime(time0+" "+time1);
				agendaView3.setTime(isShow);
				agendaView3.setContent(msg.content());
				if(msg.getUmid().equals(""+DataManager.getInstance().mySelf().UMId())){
					agendaView3.setDevice(msg, StringToolKit.isBlank(msg.getUuid())?"":getDeviceName(msg.getUuid()));
				}
				setSenderReceiverIcon(agendaView3.icon, umid, name);
				setIconListener(umid, agendaView3.icon.icon);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						List<AgendaBean> agendaList = MyApp.db.findAllByWhere(AgendaBean.class,"agendaId = '"+String.valueOf(msg.getRemark()).replace("'", "''")+"' and status= 0 ");
						if (agendaList.size()>0) {
							AgendaBean l = agendaList.get(0);
							Intent in=new Intent(myContext, See.class);
							in.putExtra("See_data", l);
							myContext.startActivity(in);
						}
					}
				});
				break;
			}
			default:
				break;
			}
		}
		
		// This may be the convertView passed in when no branch matched, or an empty view when
		// none was passed.
		return convertView != null ? convertView : new View(myContext);
	}

	/**
	 * Uses the adapter's umid field. A tap switches the detail screen's pager to page 1 whenever
	 * the conversation partner is not the local user.
	 */
	private void setIconListener(View v) {
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int myumid = DataManager.getInstance().mySelf().UMId();
				if (myumid != umid) {
					LXMultiMessageDetail.act1.setViewpageShowLocation(1);
				}
			}
		});
	}

	/**
	 * Compares the umid argument instead, so a tap on the local user's own icon does nothing and a
	 * tap on the partner's icon moves the pager to page 1.
	 */
	private void setIconListener(int umid, View v) {
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int myumid = DataManager.getInstance().mySelf().UMId();
				if (myumid != umid) {
					LXMultiMessageDetail.act1.setViewpageShowLocation(1);
				}
			}
		});
	}

	private void setMyIconListener(View v) {
	}

	public void insertPersonalInfor(Context context,
			PersonalInfor mpersonnalInfor) {
		// Stores the card's PersonalInfor through a new PersonalInforDB, passing 1 as the second
		// argument.
		PersonalInforDB db = new PersonalInforDB(context);
		db.inserOneData(mpersonnalInfor, 1);
	}

	/**
	 * 在下载目录中找一个还不存在的副本文件名
	 */
	private String getSaveFilePath(String filename, String type) {
		// Returns null when no candidate name is free.
		String path = null;
		String downpath = FileUtils.getDownFilePath();
		Logger.O("downpath:" + downpath + " filename:" + filename + " type:" + type);
		File file = new File(downpath);
		File[] fileArr = file.listFiles();
		// Tries filename_副本i.type for i from 0 and returns the first path that does not exist. The
		// number of tries equals the number of entries in the download folder; with report.pdf and
		// report_副本0.pdf present, i=0 exists and i=1 gives report_副本1.pdf.
		for (int i = 0; i < fileArr.length; i++) {
			String nFiepath = downpath + "/" + filename + "_副本" + i + "." + type;
			Logger.O("nFiepath:" + nFiepath);
			File f = new File(nFiepath);
			if (!f.exists()) {
				path = nFiepath;
				break;
			}
		}
		return path;
	}

	/**
	 *  显示头像
	 * @param view
	 * @param constansUMID
	 * @param name
	 */
	private void setSenderReceiverIcon(IconPanel view, int constansUMID,
			String name) {

		// A loaded bitmap is preferred; without one the panel draws an icon from the name.
		Bitmap bitmap = MyApp.myApp.iconLoader.getIcon(constansUMID);
		if (bitmap != null) {
			view.setIcon(bitmap);
		} else {
			view.setIcon(name);
		}

	}

	/**
	 * Stops any current playback, then plays only if the recorder reports idle. eh_play is
	 * installed before PlayRecordFile so that onPlay and onStop reach this adapter.
	 */
	private void autoPlay(String localpath) {
		File file = new File(localpath);
		if (!file.exists()) {
			UIToolKit.showToastShort(myContext, "文件不存在");
		} else {
			try {
				if (RecordToFile.getInstance().isRunning()) {//判断是否正在播放，是：停止播放，
					RecordToFile.getInstance().StopPlay();
				}
				if (!RecordToFile.getInstance().isRunning()) {
					RecordToFile.setEventhandle(eh_play);//设置新的EventHandler,eh_play,是一个播放完成的操作。
					setSpeakerViewShow();//设置扬声器显示
					RecordToFile.getInstance().PlayRecordFile(localpath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置扬声器图标
	 */
	private void setSpeakerViewShow() {
		// Changes audio routing unless the device is already on the speaker with isOutSpeak set.
		// The labels then report the routing read back from AudioDevice, and the mode label
		// follows isRealtimePlay; LXMultiMessageDetail.act must be non-null here.
		boolean speakstatu = AudioDevice.isSpeaker();
		Logger.i("messageadapter", "setSpeakerViewShow speakstatu:"+speakstatu+" LXMultiMessageDetail.act.isOutSpeak:"+LXMultiMessageDetail.act.isOutSpeak);
		if(speakstatu&&LXMultiMessageDetail.act.isOutSpeak)
			;//不处理
		else {
			AudioDevice.useSpeaker(myContext, LXMultiMessageDetail.act.isOutSpeak);
			speakstatu = AudioDevice.isSpeaker();
		}
		if (speakstatu){
			LXMultiMessageDetail.act.tv_innerSpeak.setText("扬声器模式");
		}else{
			LXMultiMessageDetail.act.tv_innerSpeak.setText("听筒模式");
		}
		
		if (LXMultiMessageDetail.act.isRealtimePlay){
			LXMultiMessageDetail.act.tv_outSpeak.setText("实时播放");
		}else{
			LXMultiMessageDetail.act.tv_outSpeak.setText("点击播放");
		}
		
		LXMultiMessageDetail.act.speakLinelayout.setVisibility(View.VISIBLE);
	}

	/**
	 * When idle, starts the file and records its row in selectpos. When something is playing,
	 * stops it only if this row was drawn as playing, so a tap on another voice row during
	 * playback does nothing.
	 */
	private void playAudioOrStop(String localpath, int position, boolean isplay) {
		Logger.i("messageadapter", "playAudioOrStop");
		try {
			if (!RecordToFile.getInstance().isRunning()) {
				RecordToFile.setEventhandle(eh_play);
				setSpeakerViewShow();
				RecordToFile.getInstance().PlayRecordFile(localpath);
				selectpos = position;
				LXMultiMessageDetail.act.messageDetailList.setStackFromBottom(false);
			} else {
				if (isplay) {//按钮是暂停的话，点击时停止播放
					RecordToFile.getInstance().StopPlay();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 重发图片
	 * 
	 * @param msg
	 */
	private void reSendImage(MessageDetail msg) {
		// The connection check comes first, then the null check on msg. A valid resend clears both
		// adapter maps for the content so the state-1 branch starts at 0.0% without an old
		// outcome, and then calls uploadPic.
		if (MyApp.myApp.connNotificationState != 2) {
			UIToolKit.showToastShort(myContext,
					myContext.getString(R.string.no_net_contect));
		} else if (msg != null) {
			if (LXMultiMessageDetail.act != null
					&& msg.getLocalPath().length() > 0) {
                updateMsgState(1, msg);
				upfileStatus.remove(msg.content());
				upfileOk.remove(msg.content());
				refreshHandler.sendEmptyMessage(0);
				LXMultiMessageDetail.act
						.uploadPic(msg.getLocalPath(), msg.content(),
								msg.getMsgid());
			} else {
				UIToolKit.showToastShort(myContext, "重发失败");
			}

		} else {
			UIToolKit.showToastShort(myContext, "数据错误,不能重发");
		}
	}

	/**
	 * 重发定位消息
	 * 
	 * @param detail 消息
	 * @throws Exception
	 */
	private void reSendLocationMsg(MessageDetail detail) throws Exception {
		// Replaces the failed location row with a new row in state 1 under a fresh random GUID,
		// then sends it as message kind 5 with the latitude and longitude strings and starts
		// delivery monitoring. A remark without a colon leaves both coordinates at 0.
		Long date = detail.date();
		// touid, from the message's umid, goes only into the SupervisedMessage; the database row
		// and sendMessage use the adapter's umid field.
		int touid = Integer.parseInt(detail.getUmid());
		String remark = detail.getRemark();
		double latitude = 0, longtitude = 0;
		if (StringToolKit.notBlank(remark) && remark.contains(":")) {
			latitude = Double.parseDouble(remark.split(":")[0]);
			longtitude = Double.parseDouble(remark.split(":")[1]);
		}
		SupervisedMessage monitorMsg = new SupervisedMessage(touid, MyApp.myApp.messageId,
				detail.content(), date.longValue(), detail.number(),
				detail.getIsimportant());
		monitorMsg.setMsgTag(1);
		monitorMsg.setLatitude(latitude);
		monitorMsg.setLongtitude(longtitude);
		// Holding msgLock keeps the read, use and advance of MyApp.myApp.messageId together with
		// the row swap.
		synchronized (MyApp.myApp.msgLock) {
			ArrayList<String> infos = new ArrayList<String>();
			infos.add(String.valueOf(latitude));// 纬度
			infos.add(String.valueOf(longtitude));// 经度
			UUID uuid = UUID.randomUUID();
			monitorMsg.setGuid(uuid.toString());
			MyApp.myApp.monitorMap.put(uuid.toString(), monitorMsg);
			MessageDetailDBAdapter dbAdapter = new MessageDetailDBAdapter(
					MyApp.myApp);
			dbAdapter.open();
			dbAdapter.deleteOneData(TYPE_LBS, date);
			// The new row keeps the original date, so a later delete by TYPE_LBS and date finds it
			// again.
			dbAdapter
					.insertFileData_Umid(TYPE_LBS, detail.content(), date, number,
							1, detail.getRemark(), "", umid, "", uuid == null ? ""
									+ MyApp.myApp.messageId : uuid.toString(),
							"[位置]", detail.getIsimportant(), detail.getIsread());
			dbAdapter.close();
			MyApp.myApp.message.sendMessage(umid,
					MyApp.myApp.messageId, detail.content(),
					(byte) 5, infos, uuid,
					detail.getIsimportant());
			MyApp.myApp.beginMsgMonitor(0, monitorMsg);
			// messageId wraps from Integer.MAX_VALUE to 0 and is then incremented, so the next id
			// is 1 rather than a negative number.
			if (MyApp.myApp.messageId == Integer.MAX_VALUE)
				MyApp.myApp.messageId = 0;
			MyApp.myApp.messageId++;
		}
	}

	/**
	 * Returns true, meaning the caller should stop, only when not connected. An unavailable SD
	 * card shows a toast but returns false, so callers continue.
	 */
	private boolean checkNetAndSdCard() {
		boolean flag;
		if (MyApp.myApp.connNotificationState != 2) {
			flag = true;
			UIToolKit.showToastShort(myContext,
					myContext.getString(R.string.no_net_contect));
		} else {
			flag = false;
			if (!MobileToolKit.isSDCardEnable()) {
				UIToolKit
						.showToastShort(myContext,
								myContext.getString(R.string.sdcard_unenable_convert_innerstore));
			}

		}

		return flag;
	}

	/**
	 * 跳转名片
	 * @param intent
	 * @param content
	 */
	private void jumpToMultiCard(Intent intent, String content) {
		// A null parse leaves name and number empty before MultiCardUtils.go is called with the
		// card type and the cardlook target.
		PersonalInfor personalInfor = PersonalCardToolKit
				.spilitToPersonalInfor(content);
		String name = "";
		String number = "";
		if (personalInfor!=null) {
			 name = personalInfor.getName();
			 number = personalInfor.getMobile();
		}
		String pathname = LXMultiCard.pathName;
		intent.putExtra("LXMultiCardPathName",pathname);
		MultiCardUtils.go(myContext, intent, LXMultiCard.MultiCardType.Card, name, number, 0, "cardlook", false);
	}

	/**
	 * Downloads again to the message's existing local path using the detail screen's
	 * downFileEvent, moves the row to state 4, and removes MyApp's old outcome so the receiving
	 * branch does not reapply a stale 1 or -1. LXMultiMessageDetail.act must be non-null here.
	 */
	private void reReceiveVoiceFile(MessageDetail msg) {
		MyApp.myApp.fileLoader.downloadFile(msg.getMsgid(), msg.getLocalPath(),
				msg.content(), LXMultiMessageDetail.act.downFileEvent);
		updateMsgState(4, msg);
		MyApp.myApp.downfileOk.remove(msg.content());
		refreshHandler.sendEmptyMessage(0);
	}

	/**
	 * 得到图片的本地路径
	 * @param msg
	 * @param fromMe
	 * @return
	 */
	private String getImagePath(MessageDetail msg, boolean fromMe) {
		// Own pictures use the local path, or the download path of the remark's first field when
		// that path contains a colon. Received ones point to um_file/min_ plus that field on
		// external storage, or to an internal file named "min_" plus content() without an SD card.
		String src = "";
		
		if (MobileToolKit.isSDCardEnable()) {
			if (fromMe) {
				String p = msg.getLocalPath();
				if (p.contains(":"))
					src = FileUtils.getDownFilePath(msg.getRemark().split(":")[0]);
				else
					src = msg.getLocalPath();

			} else {
				// 给非本机用的缩略图
				src = Environment.getExternalStorageDirectory()
						+ "/umcall/um_file/min_"
						+ msg.getRemark().split(":")[0];
				File f = new File(src);
				if (!(f != null && f.isFile())) {
				}
			}
		} else {
			// 内存卡保存
			if (fromMe) {

				src = msg.getLocalPath();
				
			} else {
				src = FileStoreToolkit.getInnerStoreFile(MyApp.myApp,
						"min_" + msg.content(),
						"").getAbsolutePath();
			}
		}
		
		
		return src;
	}
	
	/**
	 * 得到文件的本地路径
	 * @param msg
	 * @param fromMe
	 * @return
	 */
	private String getFileImagePath(MessageDetail msg, boolean fromMe) {
		// Received files use the stored local path when it is a file, otherwise um_file plus the
		// remark's first field on external storage. Without an SD card they fall back to an
		// internal file named by content().
		String src = "";
		
		if (MobileToolKit.isSDCardEnable()) {
			String p = msg.getLocalPath();
			if (fromMe) {
				if (p.contains(":"))
					src = FileUtils.getDownFilePath(msg.getRemark().split(":")[0]);
				else
					src = msg.getLocalPath();

			} else {
				src = msg.getLocalPath();
				File f = new File(src);
				if (!(f != null && f.isFile())) {
					// 无缓存
					src = Environment.getExternalStorageDirectory()
							+ "/umcall/um_file/"
							+ msg.getRemark().split(":")[0];
					f = new File(src);
					if (f != null && f.isFile()) {
					}
				}
			}
		} else {
			// 内存卡保存
			if (fromMe) {

				src = msg.getLocalPath();
				
				
			} else {
				src = FileStoreToolkit.getInnerStoreFile(MyApp.myApp,
						msg.content(),
						"").getAbsolutePath();
			}
		}
		
		
		return src;
	}
	
	/**
	 * 显示图片时，整理成imageUrls、imageList
	 */
	public void handleImage() {
		// Rebuilds all four collections from scratch, so a second call after msglist changes
		// renumbers pictures from 0 and replaces the static imageList.
		imagePos = -1;
		imageUrls = new ArrayList<String>();
		imagePosMap = new HashMap<String, Integer>();
		imageList = new ArrayList<MessageDetail>();
		if (msglist != null) {
			for (MessageDetail msg : msglist) {
				switch (msg.type()) {
				case TYPE_IMAGE:// 图片
					// Skips a message already added, using MessageDetail's equals.
					if (!imageList.contains(msg)) {
						// Pictures are included when sent or failed, from the sender's copy, or
						// when received (6), from the thumbnail. Other states are left out, so
						// tapping them opens nothing.
						switch (msg.getSavestate()) {
						case -1:
						case 2:
							imageUrls.add(getFileImagePath(msg, true));
							// The pre-increment makes the first picture 0, so imagePosMap values
							// index imageUrls directly.
							imagePosMap.put(msg.getMsgid(), ++imagePos);
							imageList.add(msg);
							break;

						case 6:
							imageUrls.add(getImagePath(msg, false));
							imagePosMap.put(msg.getMsgid(), ++imagePos);
							imageList.add(msg);
							break;
						}
					}
					break;
				case TYPE_FILE:// 文件
					if (!imageList.contains(msg)) {
						String path = msg.getLocalPath();
						File f = new File(path);
						switch (msg.getSavestate()) {
						case -1:
						case 2:

							// Files join the viewer only when the local file exists and its name
							// passes FileUtils.isImageFile.
							if (f.exists() && FileUtils.isImageFile(f.getName())) {
								imageUrls.add(getFileImagePath(msg, true));
								imagePosMap.put(msg.getMsgid(), ++imagePos);
								imageList.add(msg);
							}
							break;

						case 6:
							if (f.exists() && FileUtils.isImageFile(f.getName())) {
								imageUrls.add(getFileImagePath(msg, false));
								imagePosMap.put(msg.getMsgid(), ++imagePos);
								imageList.add(msg);
							}
							break;
						}
					}
					break;
				}
			}
		}
	}

	
	/**
	 * 在聊天框单击图片时
	 * @param position
	 * @param msg
	 * @param Sender
	 */
	public void clickToViewPicture(int position, MessageDetail msg,
			boolean Sender) {
		// Stores the tapped row in LXMultiMessageDetail.selection before the lookup. A msgid
		// missing from imagePosMap unboxes null; that is caught, mypos stays -1, and no viewer
		// opens.
		LXMultiMessageDetail.selection = position;
		if (imagePosMap!=null&&msg!=null) {
			int mypos = -1;
			try {
				mypos = imagePosMap.get(msg.getMsgid());
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (mypos != -1) {
				imageBrower(mypos, imageUrls);
			}
		}

	}

	/**
	 * 查看图片
	 * @param position
	 * @param urls2
	 */
	private void imageBrower(int position, ArrayList<String> urls2) {
		// The pager receives the whole picture list, the matching path list and the start index.
		Intent intent = new Intent(myContext, ImagePagerActivity.class);
		intent.putExtra("image_list", imageList);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);

		myContext.startActivity(intent);
	}

	/**
	 * Own pictures are looked up in um_temp under the given name. Others are looked up in um_file,
	 * and the name plus ".jpg" is tried when the plain name is not a file; internal storage is
	 * used without an SD card.
	 */
	private int getPicLen(String fileMd5, boolean fromself) {
		int recLen = 0;
		String picPath = null;

		if (MobileToolKit.isSDCardEnable()) {

			if (fromself) {// 给本机用的原图
				String path = Environment.getExternalStorageDirectory()
						+ "/umcall/um_temp/" + fileMd5;
				File f = new File(path);
				// 原图存在就更新文件路径
				if (f != null && f.isFile()) {
					picPath = path;
				}
			} else {
				// 给非本机用的缩略图
				String path = Environment.getExternalStorageDirectory()
						+ "/umcall/um_file/" + fileMd5;
				File f = new File(path);
				// 查找小图片路径
				if (f != null && f.isFile()) {
					// 小图片存在就更新文件路径
					picPath = path;
				} else {
					path = path + ".jpg";
					picPath = path;
				}
			}
		} else {
			// 内存卡保存
			String src = FileStoreToolkit.getInnerStoreFile(MyApp.myApp,
					fileMd5,
					fromself ? ".jpg" : "").getAbsolutePath();
			if (fromself) {// 给本机用的原图
				picPath = src;
			} else {
				// 给非本机用的缩略图
				File f = new File(src);
				if (!f.isFile()) {
					src = src + ".jpg";
					picPath = src;
				}
			}
		}

		if (StringToolKit.notBlank(picPath)) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(picPath));
				// available() gives the remaining bytes of a freshly opened local file, which is
				// its length; any failure gives 0.
				recLen = fis.available();
			} catch (Exception e) {
				e.printStackTrace();
				recLen = 0;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		return recLen;
	}
	
	private void reSendAgendaMsg(MessageDetail message) throws Exception {
		Long date = message.date();
		int toumid = Integer.parseInt(message.getUmid());
		// Builds the monitor entry for the agenda resend, which follows the location resend but
		// uses kind 6, the raw remark as its single info item and the agenda label.
		final SupervisedMessage monitorMsg = new SupervisedMessage(toumid, MyApp.myApp.messageId, message.content(), date, message.number(),message.getIsimportant());
		
		// 添加到监控链表
		monitorMsg.setMsgTag(1);
		synchronized (MyApp.myApp.msgLock) {
			ArrayList<String> remark = new ArrayList<String>();
			remark.add(message.getRemark());
			// 生成GUID --- UUID
			UUID uuid = UUID.randomUUID();
			monitorMsg.setGuid(uuid.toString());
			MyApp.myApp.monitorMap.put(uuid.toString(), monitorMsg);
			
			MessageDetailDBAdapter dbAdapter = new MessageDetailDBAdapter(MyApp.myApp);
			dbAdapter.open();
			// The old row is deleted by type 7000 and date, and the new row keeps that date, so
			// both resend paths rely on the date staying the same.
			dbAdapter.deleteOneData(7000, date);
			dbAdapter.insertFileData_Umid(7000, message.content(), date,
					number, 1, message.getRemark(), "", umid, "", uuid==null?MyApp.myApp.messageId+"":uuid.toString(), "[日程]",message.getIsimportant(),message.getIsread());
			dbAdapter.close();
			
			// 发送点对点消息
			MyApp.myApp.message.sendMessage(umid, MyApp.myApp.messageId , message.content(), (byte) 6,remark,uuid,message.getIsimportant());
			// 开始监控
			MyApp.myApp.beginMsgMonitor(0, monitorMsg);
			
			// Wraps like the location path, so after Integer.MAX_VALUE the next id used is 1.
			if (MyApp.myApp.messageId == Integer.MAX_VALUE) {
				MyApp.myApp.messageId = 0;
			}
			MyApp.myApp.messageId++;
		}
	}
	
	/**
	 * Checks the local device first, then the cache, then parses the "device" array from
	 * MConfiguration's JSON into the cache. A name is returned wrapped in the 来自[...] form, and an
	 * unknown uuid gives "", which makes callers hide the label.
	 */
	private String getDeviceName(String deviceuuid){
		
		if(UMService.mySelfDeviceUUID != null && UMService.mySelfDeviceUUID.equals(deviceuuid)){	//如果是自己的设备
			return UMService.mySelfDeviceName != null ? "来自["+UMService.mySelfDeviceName + "]" : "";
		}
		
		if(localDeviceMap != null && localDeviceMap.size() > 0){
			String mName = localDeviceMap.get(deviceuuid);
			if(StringToolKit.notBlank(mName)){
				return "来自["+mName+"]";
			}
		}
		
		MConfiguration conf = MConfiguration.getInstance();
		// Reached on every cache miss, so the configuration is read and the JSON parsed again for
		// each unknown uuid.
		conf.readConfig(myContext);
		String deviceJson = conf.deviceJsonString;
		
		if(StringToolKit.isBlank(deviceJson)){
			return "";
		}
		
		try {
			JSONObject jobj = new JSONObject(deviceJson);
			JSONArray jarray = jobj.getJSONArray("device");
			int deviceSize = jarray.length();
			if(deviceSize > 0){
				JSONObject jobjson;
				for(int i = 0 ; i <deviceSize; i++){
					jobjson = jarray.getJSONObject(i);
					localDeviceMap.put(jobjson.getString("uuid"), jobjson.getString("name"));
				}
				String mName = localDeviceMap.get(deviceuuid);
				if(StringToolKit.notBlank(mName)){
					return "来自["+mName+"]";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}
	
	private String InsertDeviceUuid(){
		// Sends the local device uuid with a resent message, or "" when none is known.
		return StringToolKit.notBlank(UMService.mySelfDeviceUUID)?UMService.mySelfDeviceUUID:"";
	}

	/**
	 * Sent pictures are decoded with FileUtils.getUMPicShort and received ones with
	 * FileUtils.getDownLoadPic from um_file. The panel must be a sendPic when issendpic is true
	 * and a getPic when it is false, because of the casts below.
	 */
	private Bitmap showPic(BasePanel panel,boolean issendpic,String uuid) {
		Bitmap bitmap = null;
		if (StringToolKit.notBlank(uuid)) {
			if(picMap != null){
				bitmap = picMap.get(uuid);
			}else{
				picMap = new HashMap<String, Bitmap>(8);
			}
			
			if (bitmap == null) {
				if(issendpic){
					bitmap = FileUtils.getUMPicShort(uuid);
				}else{
					bitmap = FileUtils.getDownLoadPic("um_file", uuid);
				}
				picMap.put(uuid, bitmap);
			}
		}
		
		if (bitmap != null) {
			if(issendpic){
				((sendPic)panel).setPicture(bitmap);
			}else{
			((getPic)panel).setPicture(bitmap);
			}
		}

		return bitmap;
	}

	/**
	 * 更新消息的已读状态和发送状态
	 * @param savestate
	 * @param msg
	 */
	public void updateMsgState(int savestate, MessageDetail msg){
		// Writes the database first and then the in-memory message, so the next getView for the
		// same MessageDetail takes the branch for the new state.
		if (msgDetailDBAdapter == null) {
			msgDetailDBAdapter = new MessageDetailDBAdapter(myContext);
		}
		msgDetailDBAdapter.open();
		msgDetailDBAdapter.updateMsgState(savestate, msg, number);
		msgDetailDBAdapter.close();
		
		msg.setSavestate(savestate);
	}
	
	/**
	 * Reads the colour resource once and reuses it for every row.
	 */
	private void setItemBgColor(RelativeLayout relativeLayout){
		if(relativeLayout != null){
			if(itemBgColor == 0){
				itemBgColor = myContext.getResources().getColor(R.color.msg_detail);
			}
			relativeLayout.setBackgroundColor(itemBgColor);
		}
	}
	
	/**
	 * 文本超链接
	 * @param str
	 * @param tView
	 */
	private void setTextUrl(String str, TextView tView) {
		String url = StringToolKit.getUrl(str);
		if (StringToolKit.notBlank(url)) {
			
			int urlStart = str.indexOf(url);
			int urlLen = url.length();
			String strLeft = "";
			String strRight = "";
			// Guards the substrings, so a URL at the start or the end of the text leaves that side
			// empty.
			if(urlStart>0){
				strLeft = str.substring(0,urlStart);
			}
			if(urlStart+urlLen < str.length()){
				strRight = str.substring(urlStart+url.length());
			}
			
			SpannableStringBuilder urlText = new SpannableStringBuilder();
			urlText.append(MyApp.myApp.appendExpression(strLeft));
			urlText.append(Html.fromHtml("<u>" + url + "</u>"));
			urlText.append(MyApp.myApp.appendExpression(strRight));
			tView.setText(urlText);
			
			final String urlTemp = url;
			tView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					//暂支持 http:// https://
					String newUrl = urlTemp;
					if(!urlTemp.startsWith("http://") && !urlTemp.startsWith("https://")){
						newUrl = "http://"+urlTemp;
					}
					
					Intent web = new Intent(myContext,UMWebBowser.class);
					Recommend recommend = new Recommend();
					recommend.setUrlStr(newUrl );
					UMTaxBean bean = new UMTaxBean();
					bean.setEditmode(0);
					web.putExtra("Recommend", recommend);
					web.putExtra("bean", bean);
					myContext.startActivity(web);
				}
			});
		}else if(StringToolKit.isOnlyNum(str)){
			 // An all-digit message is coloured blue and underlined, and a tap dials it with
			 // ACTION_CALL on a tel: URI.
			 SpannableStringBuilder style=new SpannableStringBuilder(str);   
		        // 利用ForegroundColorSpan改变字体颜色    
		        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);   
		         // 整段号码设为蓝色   
		         style.setSpan(blueSpan, 0, style.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);  
			 //下面为下划线
				tView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		        tView.getPaint().setAntiAlias(true);
		        tView.setText(style);  
			
			
			tView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					//拨打该号码
					Intent intent = new Intent("android.intent.action.CALL",Uri.parse("tel:"+str));
					myContext.startActivity(intent);
				}
			});
		}
	}

	/**
	 * 日程消息的item panel
	 */
	private class AgendaViewHolder extends BasePanel{

		/**
		 * Holds the views of one agenda row. Each getView creates a new holder for a newly
		 * inflated layout, so nothing is reused between rows.
		 */
		private IconPanel icon;
		private TextView timeTv;
		private TextView tv_read;
		private TextView textVContent;
		private ImageView status;
		private TextView deviceText;
		private RelativeLayout level_panel;
		private FrameLayout line_panel;
		private TextView level;
		private ProgressBar progress;
		private RelativeLayout msgDetailLayout;
		
		public AgendaViewHolder(View v) {
			super(v);
			init();
		}
		
		private void init() {
			icon = new IconPanel(mView);
			timeTv = (TextView) load(R.id.chat_time);
			tv_read = (TextView) load(R.id.tv_read);
			textVContent = (TextView) load(R.id.content);
			status = (ImageView) load(R.id.status_messageDetail_to);
			deviceText = (TextView) load(R.id.deviceText);
			level_panel = (RelativeLayout) load(R.id.level_panel);
			line_panel = (FrameLayout) load(R.id.line);
			level = (TextView) load(R.id.level);
			progress = (ProgressBar) load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout) load(R.id.msgDetailLayout);

			setItemBgColor(msgDetailLayout);
		}
		
		private void setTime(boolean visible) {
			if (visible) {
				line_panel.setVisibility(View.VISIBLE);
				timeTv.setVisibility(View.VISIBLE);
			} else {
				line_panel.setVisibility(View.GONE);
				timeTv.setVisibility(View.GONE);
			}
		}
		
		private void setTime(String content){
			timeTv.setText(content);
		}
		
		/**
		 * The text is the already formatted device label from getDeviceName, not the raw uuid. It
		 * is hidden when blank and for the sent states -1, 1 and 2.
		 */
		private void setDevice(MessageDetail message,String uuid){
			if(StringToolKit.isBlank(uuid)){
				deviceText.setVisibility(View.GONE);
			}else{
				if(message.getSavestate()==-1 || message.getSavestate()==1 || message.getSavestate()==2){
					deviceText.setVisibility(View.GONE);
				}else{
					deviceText.setVisibility(View.VISIBLE);
					deviceText.setText(uuid);
				}
			}
		}
		
		private void setContent(String content){
			textVContent.setText(content);
		}
		
		/**
		 * The progress bar is null-checked, so a layout without progressBar1 simply skips the
		 * call.
		 */
		private void setProgressVisible(int visibly){
			if(progress != null){
				progress.setVisibility(visibly);
			}
		}
		
		private void setLevel(boolean state){
			if(state){
				level_panel.setVisibility(View.VISIBLE);
			} else{
				level_panel.setVisibility(View.GONE);
			}
		}
		
		private void setLevel(String content){
			level.setText(content);
		}
	}

	/**
	 * 发送位置消息的item panel
	 */
	private class SendLocation extends BasePanel{

		/**
		 * Holds the views of one location row, used for both the sent and the received layouts.
		 */
		private View v;
		private IconPanel icon;
		private TextView timeTv;
		private TextView tv_read;
		private TextView map_bg;
		private TextView addressinfor;
		private FrameLayout line_panel;
		private FrameLayout contentFL_messageDetail_to;
		private ImageView status;
		private ImageView iv_shape;
		private RelativeLayout level_panel;
		private TextView level;
		private TextView deviceText;
		private ProgressBar progress;
		private RelativeLayout msgDetailLayout;
		
		public SendLocation(View v) {
			super(v);
			this.v = v;
			init();
		}
		
		private void init() {
			icon = new IconPanel(v);
			timeTv = (TextView) load(R.id.chat_time);
			tv_read = (TextView) load(R.id.tv_read);
			map_bg = (TextView) load(R.id.content_messageDetail_to);
			addressinfor = (TextView) load(R.id.content_messageDetail_addressinfor_to);
			line_panel = (FrameLayout) load(R.id.line);
			contentFL_messageDetail_to = (FrameLayout) load(R.id.contentFL_messageDetail_to);
			status = (ImageView) load(R.id.status_messageDetail_to);
			iv_shape = (ImageView) load(R.id.iv_shape);
			level_panel = (RelativeLayout) load(R.id.level_panel);
			line_panel = (FrameLayout) load(R.id.line);
			level = (TextView) load(R.id.level);
			deviceText = (TextView) load(R.id.deviceText);
			progress = (ProgressBar) load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout) load(R.id.msgDetailLayout);

			setItemBgColor(msgDetailLayout);
		}
		
		private void setTime(boolean visible) {
			if (visible) {
				line_panel.setVisibility(View.VISIBLE);
				timeTv.setVisibility(View.VISIBLE);
			} else {
				line_panel.setVisibility(View.GONE);
				timeTv.setVisibility(View.GONE);
			}
		}
		
		private void setTime(String content){
			timeTv.setText(content);
		}
		
		/**
		 * Hides the label when the text is blank and for the sent states -1, 1 and 2, matching the
		 * other panels.
		 */
		private void setDevice(MessageDetail message,String uuid){
			if(StringToolKit.isBlank(uuid)){
				deviceText.setVisibility(View.GONE);
			}else{
				if(message.getSavestate()==-1 || message.getSavestate()==1 || message.getSavestate()==2){
					deviceText.setVisibility(View.GONE);
				}else{
					deviceText.setVisibility(View.VISIBLE);
					deviceText.setText(uuid);
				}
			}
		}
		
		private void setAddressinfor(String address){
			addressinfor.setText(address);
		}
		
		private void setProgressVisible(int visibly){
			if(progress != null){
				progress.setVisibility(visibly);
			}
		}
		
		private void setLevel(boolean state){
			if(state){
				level_panel.setVisibility(View.VISIBLE);
			} else{
				level_panel.setVisibility(View.GONE);
			}
		}
		
		private void setLevel(String content){
			level.setText(content);
		}
	}

	/**
	 * 语音消息的item panel
	 */
	private class sendVoiceMessage extends BasePanel{

		/**
		 * Holds the views of one voice row. The same class serves the sent and received layouts,
		 * which share these view ids.
		 */
		private View v;
		private IconPanel icon;
		private TextView timeTv;
		private TextView tv_read;
		private TextView voiceBgTag;
		private TextView duringofvoice;
		private FrameLayout line_panel;
		private ImageView status;
		private ImageView iv_shape;
		private LinearLayout content_linelayout;
		private RelativeLayout level_panel;
		private TextView level;
		private TextView deviceText;
		private ProgressBar progressBar;
		private RelativeLayout msgDetailLayout;
		
		public sendVoiceMessage(View v) {
			super(v);
			this.v = v;
			init();
		}
		
		private void init() {
			icon = new IconPanel(v);
			timeTv = (TextView) load(R.id.chat_time);
			tv_read = (TextView) load(R.id.tv_read);
			voiceBgTag = (TextView) load(R.id.content_messageDetail_to);
			duringofvoice = (TextView) load(R.id.content_messageDetail_voicetime_to);
			line_panel = (FrameLayout) load(R.id.line);
			status = (ImageView) load(R.id.status_messageDetail_to);
			iv_shape = (ImageView) load(R.id.iv_shape);
			content_linelayout = (LinearLayout) load(R.id.contentLL_messageDetail_to);
			level_panel = (RelativeLayout) load(R.id.level_panel);
			line_panel = (FrameLayout) load(R.id.line);
			level = (TextView) load(R.id.level);
			deviceText = (TextView) load(R.id.deviceText);
			progressBar = (ProgressBar) load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout) load(R.id.msgDetailLayout);

			setItemBgColor(msgDetailLayout);
		}
		
		private void setLevel(boolean state){
			if(state){
				level_panel.setVisibility(View.VISIBLE);
			} else{
				level_panel.setVisibility(View.GONE);
			}
		}
		
		private void setLevel(String content){
			level.setText(content);
		}
		
		private void setDevice(MessageDetail message,String text){
			if(StringToolKit.isBlank(text)){
				deviceText.setVisibility(View.GONE);
			}else{
				if(message.getSavestate()==-1 || message.getSavestate()==1 || message.getSavestate()==2){
					deviceText.setVisibility(View.GONE);
				}else{
					deviceText.setVisibility(View.VISIBLE);
					deviceText.setText(text);
				}
			}
		}
		
		private void setTime(boolean visible) {
			if (visible) {
				line_panel.setVisibility(View.VISIBLE);
				timeTv.setVisibility(View.VISIBLE);
			} else {
				line_panel.setVisibility(View.GONE);
				timeTv.setVisibility(View.GONE);
			}
		}
		
		private void setTime(String content){
			timeTv.setText(content);
		}
		
		private void setDuringTime(String during){
			// Shows the duration with a seconds suffix appended, so "7" becomes "7 秒".
			duringofvoice.setText(during + " 秒");
		}
		
		private void setProgressVisible(int visibly){
			if(progressBar != null){
				progressBar.setVisibility(visibly);
			}
		}
		
		// 发送方语音：播放时启动帧动画
		private void setVoiceTag(boolean isplay){
			// An empty BitmapDrawable is set before the animation resource. The cast expects the
			// resource to be an AnimationDrawable, and the start is posted through mHandler code 1
			// after 100 ms.
			if(isplay){
				voiceBgTag.setBackgroundDrawable(new BitmapDrawable());
				voiceBgTag.setBackgroundResource(R.drawable.voicemail_play);
				frameanim = (AnimationDrawable) voiceBgTag.getBackground();
				mHandler.sendEmptyMessageDelayed(1, 100L);
			}else{
				// The idle background replaces any animation from a previous binding.
				voiceBgTag.setBackgroundResource(R.drawable.leaving_voice_message_middle_to);
			}
		}
		
		// 接收方语音：播放时启动帧动画
		private void setFromVoiceTag(boolean isplay){
			if(isplay){
				voiceBgTag.setBackgroundDrawable(new BitmapDrawable());
				voiceBgTag.setBackgroundResource(R.drawable.voicemail_from_play);
				frameanim = (AnimationDrawable) voiceBgTag.getBackground();
				mHandler.sendEmptyMessageDelayed(1, 100L);
			}else{
				voiceBgTag.setBackgroundResource(R.drawable.leaving_voice_message_middle_from);
			}
		}
	}
	
	/**
	 * Binds a card row's views, used for both sent and received cards.
	 */
	private class SendPersonalCard extends BasePanel{

		private View mView;
		private IconPanel icon;
		private LinearLayout content_messageDetail_to;
		private TextView name;
		private FrameLayout framlayout;
		private TextView saveState;
		private TextView sex;
		private TextView umid;
		private TextView timeTv;
		private FrameLayout line_panel;
		private RelativeLayout msgDetailLayout;
		public SendPersonalCard(View view) {
			super(view);
			this.mView = view;
			init();
		}
		
		private void init(){
			icon = new IconPanel(mView);
			name = (TextView) load(R.id.name);
			sex = (TextView) load(R.id.sex);
			umid = (TextView) load(R.id.umid);
			saveState = (TextView) load(R.id.status);
			framlayout = (FrameLayout) load(R.id.icon_layout1);
			content_messageDetail_to = (LinearLayout)load(R.id.contentLL_messageDetail_to);
			line_panel = (FrameLayout) load(R.id.line);
			timeTv = (TextView) load(R.id.chat_time);
			msgDetailLayout = (RelativeLayout)load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
			// Returning false leaves the long click unconsumed.
			content_messageDetail_to.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
		};
		
		private void setTime(boolean visible){
			line_panel.setVisibility(visible?View.VISIBLE:View.GONE);
			timeTv.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		private void setTime(String textStr){
			timeTv.setText(textStr);
		}
		
		private void setName(String n){
			name.setText(n);
		}
		
		private void setUmid(String umidInt){
			umid.setText(umidInt);
		}
		
		private void setSexBacground(int id){
			sex.setBackgroundResource(id);
		}
		
		private void setSaveSate(String isSave){
			saveState.setText(isSave);
		}
		
		/**
		 * Returns a new IconPanel on the frame layout each time it is called.
		 */
		private IconPanel getFrameIcon(){
			return (new IconPanel(framlayout));
		}

	}	
	
	/**
	 * Binds the views of an outgoing picture row.
	 */
	private class sendPic extends BasePanel{
		
		private ImageView picTv;
		private TextView sizeTv;
		private TextView dateTv;
		private TextView timeTv;
		private ImageView status;
		private ProgressBar progressBar;
		private TextView level;
		private RelativeLayout level_panel;
		
		private IconPanel icon;
		private FrameLayout timePanle;
		private RelativeLayout msgDetailLayout;
		private TextView tv_read;
		private View v;
		
		public sendPic(View v) {
			super(v);
			this.v=v;
			
			init();
		}

		private void init(){
			icon = new IconPanel(v);
			timeTv=(TextView)load(R.id.chat_time);
			tv_read = (TextView) load(R.id.tv_read);
			status=(ImageView)load(R.id.status_messageDetail_to);
			picTv=(ImageView)load(R.id.content_messageDetail_to);
			sizeTv=(TextView)load(R.id.prompt_messageDetail_size);
			dateTv=(TextView)load(R.id.prompt_messageDetail_date);
			level_panel = (RelativeLayout)load(R.id.level_panel);
			level = (TextView)load(R.id.level);
			dateTv.setVisibility(View.GONE);
			timePanle = (FrameLayout)load(R.id.line);
			progressBar = (ProgressBar)load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout)load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
			picTv.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
		}
		private void setLevel(boolean visible){
			level_panel.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		private void setLevel(String text){
			level.setText(text);
		}
		private void setTime(boolean visible){
			timeTv.setVisibility(visible?View.VISIBLE:View.GONE);
			timePanle.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		/**
		 * Also makes the time visible. Callers therefore set the text first and then pass isShow;
		 * the reverse order would leave the time always shown.
		 */
		private void setTime(String text){
			setTime(true);
			timeTv.setText(text);
		}
		
		private void setPicture(Bitmap pic){
			picTv.setImageBitmap(pic);
		}
		
		/**
		 * parseBytesUnit turns the byte count into the size text.
		 */
		private void setSize(long size){
			sizeTv.setText(StringToolKit.parseBytesUnit(size));
		}
		
		private void setDate(int state){
			dateTv.setVisibility(View.VISIBLE);
			dateTv.setText("到期");
		}
		private void setProgressVisible(int state){
			if(progressBar!=null){
				progressBar.setVisibility(state);
			}
		}
		
	}
	
	/**
	 * Binds the views of an incoming picture row. The field named time holds the prompt view used
	 * for status text, and date holds the chat timestamp.
	 */
	private class getPic extends BasePanel{
		
		private ImageView pic;
		private TextView time;
		private TextView date;
		private TextView device;
		private Button btn_ok;
		private Button btn_cancel;
		private RelativeLayout level_panel;
		private TextView level;
		private FrameLayout timePanle;
		private LinearLayout imageLayout;
		private IconPanel icon;
		private RelativeLayout msgDetailLayout;
		private View v;
		private ProgressBar progressBar;
	private ImageView iv_shape;
		public getPic(View v) {
			super(v);
			this.v=v;
			init();
		}

		private void init(){
			icon = new IconPanel(v);
			pic=(ImageView)load(R.id.content_messageDetail_from);
iv_shape = (ImageView) load(R.id.iv_shape);
			time=(TextView)load(R.id.prompt_messageDetail_size);
			date=(TextView)load(R.id.chat_time);
			device=(TextView)load(R.id.deviceText);
			
			btn_ok = (Button) load(R.id.btn_ok);
			btn_cancel = (Button) load(R.id.btn_cancel);
			level_panel = (RelativeLayout)load(R.id.level_panel);
			level = (TextView)load(R.id.level);
			timePanle = (FrameLayout)load(R.id.line);
			imageLayout = (LinearLayout)load(R.id.imageLayout);
			progressBar = (ProgressBar)load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout)load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
			pic.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
		}
		private void setLevel(boolean visible){
			level_panel.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		private void setLevel(String text){
			level.setText(text);
		}
		
		private void setPicture(Bitmap pic){
			this.pic.setImageBitmap(pic);
		}
		
		private void setTime(String text){
			// Makes the status view visible as well, so setting any text, even an empty string,
			// shows it.
			setTime(true);
			time.setText(text);
		}
		
		private void setTime(boolean visible){
			time.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		private void setDate(String text){
			// Shows the timestamp and its bar. Callers set the text first and then call
			// setDate(isShow), which decides the final visibility.
			setDate(true);
			date.setText(text);
		}
		
		private void setDate(boolean visible){
			date.setVisibility(visible?View.VISIBLE:View.GONE);
			timePanle.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		private void setDevice(MessageDetail msg,String text){
			if(StringToolKit.isBlank(text)){
				device.setVisibility(View.GONE);
			}else{
				// the device label is hidden for save states -1, 1 and 2
				if(msg.getSavestate()==-1||msg.getSavestate()==1||msg.getSavestate()==2){
					device.setVisibility(View.GONE);
				}
				else{
					device.setVisibility(View.VISIBLE);
					device.setText(text);
				}
			}
		}
		
		private void setProgressVisible(int state){
			if(progressBar!=null){
				progressBar.setVisibility(state);
			}
		}
		
	}
	
	/**
	 * Binds the views of an outgoing file row.
	 */
	private class sendFile extends BasePanel{
		
		private TextView file_style_iconTv;
		private TextView filedateTv;
		private TextView filenameTv;
		private TextView filesizeTv;
		private TextView timeTv;
		private TextView tv_read;
		private RelativeLayout level_panel;
		private TextView level;
		
		private IconPanel icon;
		private FrameLayout line_panel;
		private RelativeLayout msgDetailLayout;
		private ImageView status;
		private ProgressBar progressBar;
		private View v;
		public sendFile(View v) {
			super(v);
			this.v=v;
			init();
		}

		private void init(){
			icon = new IconPanel(v);
			timeTv = (TextView)load(R.id.chat_time);
			status = (ImageView)load(R.id.status_messageDetail_to);
			file_style_iconTv=(TextView)load(R.id.file_type_icon);
			tv_read = (TextView)load(R.id.tv_read);
			filenameTv = (TextView)load(R.id.file_name);
			filesizeTv = (TextView)load(R.id.file_size);
			filedateTv = (TextView)load(R.id.file_date);
			level_panel = (RelativeLayout)load(R.id.level_panel);
			
			line_panel = (FrameLayout)load(R.id.line);
			level = (TextView)load(R.id.level);
			progressBar = (ProgressBar)load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout)load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
		}
		private void setLevel(boolean visible){
			level_panel.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		private void setLevel(String text){
			level.setText(text);
		}
		private void setTime(boolean visible){
			line_panel.setVisibility(visible?View.VISIBLE:View.GONE);
			timeTv.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		private void setTime(String textStr){
			timeTv.setText(textStr);
		}
		
		private void setFileSize(long filesize){
			filesizeTv.setText(StringToolKit.parseBytesUnit(filesize));
		}
		
		private void setFileSize(String filesize){
			filesizeTv.setText(filesize);
		}
		
		private void setFileName(String filename){
			filenameTv.setText(filename);
		}
		
		private void setFileDate(int date){
			filedateTv.setVisibility(View.VISIBLE);
			filedateTv.setText("到期");
		}
		
		private void setFileDate(String date){
			filedateTv.setVisibility(View.VISIBLE);
			filedateTv.setText(date);
		}
		
		private void setProgressbarState(int state){
			if(progressBar!=null){
				progressBar.setVisibility(state);
			}
		}
		
		/**
		 * The checks run in this order and the first match wins, so a name that several predicates
		 * accept gets the earliest icon.
		 */
		private void setFileStyleIcon(String tv){
			if(FileUtils.isImageFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_image);
			}else if(FileUtils.isVideoFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_video);
			}else if(FileUtils.isAudioFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_music);
			}else if(FileUtils.isDocumentFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_office);
			}else if(FileUtils.isCompressedFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_zip);
			}else if(FileUtils.isPPtFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_ppt);
			}else if(FileUtils.isExcelFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_excel);
			}else{
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_other);
			}
		}
		
	}
	
	/**
	 * Binds the views of an incoming file row, including the accept and cancel buttons used in
	 * state 3.
	 */
	@SuppressWarnings("unused")
	private class downFile extends BasePanel{
		
		private TextView file_style_iconTv;
		private TextView filedateTv;
		private TextView filenameTv;
		private TextView filesizeTv;
		private TextView timeTv;
		private RelativeLayout level_panel;
		private TextView level;
		private TextView deviceText;
		private Button btn_ok;
		private Button btn_cancel;
		private IconPanel icon;
		private FrameLayout line_panel;
		private LinearLayout btn_panel;
		private RelativeLayout msgDetailLayout;
		private ImageView status;
		private ProgressBar progressBar;
	private ImageView iv_shape;
		private RelativeLayout rl_layout;
		private View v;
		public downFile(View v) {
			super(v);
			this.v=v;
			init();
		}
		private void init(){
			icon = new IconPanel(v);
			timeTv = (TextView)load(R.id.chat_time);
			status = (ImageView)load(R.id.status_messageDetail_to);
iv_shape = (ImageView) load(R.id.iv_shape);
			file_style_iconTv=(TextView)load(R.id.file_type_icon);
			filenameTv = (TextView)load(R.id.file_name);
			filesizeTv = (TextView)load(R.id.file_size);
			filedateTv = (TextView)load(R.id.file_date);
			level_panel = (RelativeLayout)load(R.id.level_panel);
			deviceText = (TextView)load(R.id.deviceText);
			rl_layout = (RelativeLayout)load(R.id.rl_layout);
			line_panel = (FrameLayout)load(R.id.line);
			level = (TextView)load(R.id.level);
			btn_ok = (Button) load(R.id.btn_ok);
			btn_cancel = (Button) load(R.id.btn_cancel);
			btn_panel = (LinearLayout) load(R.id.btn_panel);
			progressBar = (ProgressBar)load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout)load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
		}
		private void setLevel(boolean visible){
			level_panel.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		private void setLevel(String text){
			level.setText(text);
		}
		private void setDevice(MessageDetail msg,String text){
			if(StringToolKit.isBlank(text)){
				deviceText.setVisibility(View.GONE);
			}else{
				// the device label is hidden for save states -1, 1 and 2
				if(msg.getSavestate()==-1||msg.getSavestate()==1||msg.getSavestate()==2){
					deviceText.setVisibility(View.GONE);
				}
				else{
					deviceText.setVisibility(View.VISIBLE);
					deviceText.setText(text);
				}
			}
		}
		
		private void setTime(boolean visible){
			line_panel.setVisibility(visible?View.VISIBLE:View.GONE);
			timeTv.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		private void setTime(String textStr){
			timeTv.setText(textStr);
		}
		
		private void setFileSize(long filesize){
			filesizeTv.setText(StringToolKit.parseBytesUnit(filesize));
		}
		
		private void setFileSize(String filesize){
			filesizeTv.setText(filesize);
		}
		
		private void setFileName(String filename){
			filenameTv.setText(filename);
		}
		
		private void setButton(boolean visible){
			// Shows or hides the accept and cancel buttons together, because both sit in
			// btn_panel.
			btn_panel.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		private void setFileDate(String filedate){
			filedateTv.setVisibility(View.VISIBLE);
			filedateTv.setText(filedate);
		}
		
		private void setProgressVisible(int state){
			if(progressBar!=null){
				progressBar.setVisibility(state);
			}
		}
		
		/**
		 * Uses the same ordered checks as sendFile, so a name gets the same icon in both
		 * directions.
		 */
		private void setFileStyleIcon(String tv){
			if(FileUtils.isImageFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_image);
			}else if(FileUtils.isVideoFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_video);
			}else if(FileUtils.isAudioFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_music);
			}else if(FileUtils.isDocumentFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_office);
			}else if(FileUtils.isCompressedFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_zip);
			}else if(FileUtils.isPPtFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_ppt);
			}else if(FileUtils.isExcelFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_excel);
			}else{
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_other);
			}
		}
		
	}


}
