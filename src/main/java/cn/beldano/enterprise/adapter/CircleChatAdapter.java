/*
 * Turns a list of CircleMessage records into chat rows for text, voice, image, file, location and
 * card messages, picking a layout first by message type and then by the message's send or receive
 * state. The constructor filters and names the messages, builds one time-header flag per row,
 * sorts the list by date and indexes the viewable pictures. getView then draws each row. For
 * transfers in progress it reads progress and result maps shared on MyApp.myApp or held on this
 * adapter; when a transfer ends it writes the new state to the database and posts a redraw. Voice
 * playback goes through RecordToFile with eh_play, which marks the playing path in playlist_map
 * and posts to mHandler so the list redraws on the handler's thread. Many paths read the static
 * Circle_Chat.chatAct and its fields, so the adapter relies on that screen being alive.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.enterprise.toolkit.FileTransThreadManager;
import cn.beldano.enterprise.toolkit.imager.ImagePagerActivity;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.FileStoreToolkit;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.message.LocationFromGaodeMap;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.CircleChatItem;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CircleChatAdapter extends BaseAdapter{

	/**
	 * getView switches on getMsgtype with TYPE_NORMAL_MSG and the literal values 1, 2, 3, 5 and 6.
	 * Within each type it switches on getMsgtag or getMsgstate.
	 */
	public static final int TYPE_NORMAL_MSG = 0;
	public static final int TYPE_QUIT_Circle = 1;   
	public static final int TYPE_APPLY_MSG     = 2; 
	public static final int TYPE_CANCEL_MSG    = 3; 
	public static final int TYPE_ENORMAL_MSG   = 4; 
	public static final int TYPE_QUIT_CircleGroup   = 11; 
	public static final int TYPE_EDIT_MEMBER   = 5; 
	public static boolean PersonalCardSaveFlag = false;
	private Context context; 
	
	/**
	 * Set to this in the constructor, so it refers to the adapter constructed most recently.
	 */
	public static CircleChatAdapter circleChatAdapter;
	
	private LayoutInflater inflater;
	private TransFile.EventHandler fileEvent;
	private TransFile.EventHandler file_fileEvent;
	private IFileUploadCallBack uploadPicListener;
	private IFileUploadCallBack uploadFileListener;
	/**
	 * Progress text per transfer key, held as a number without the percent sign. The image upload
	 * and thumbnail download rows read these adapter maps; the voice and file rows read the maps
	 * of the same names on MyApp.myApp.
	 */
	public HashMap<String,String> upfileStatus = new HashMap<String, String>();
	public HashMap<String,String> downfileStatus = new HashMap<String, String>();
	public HashMap<String, Integer> downfileOk = new HashMap<String, Integer>();
	/**
	 * Playing flag per local audio path. onPlay clears the map before marking its path, so at most
	 * one path is true at a time; a path with no entry counts as not playing.
	 */
	public HashMap<String,Boolean> playlist_map = new HashMap<String,Boolean>();
	/**
	 * msgList and timeable are parallel lists: timeable.get(i) says whether row i shows its date
	 * header. setTimeable is the only method here that appends to them, and it appends to both
	 * together.
	 */
	public List<CircleMessage> msgList = new ArrayList<CircleMessage>();
	public List<Boolean> timeable = new ArrayList<Boolean>();
	private int umid=0;
	private SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
	private CircleMemberDB circleDB;
	/**
	 * Maps umid to member name for the current circle, as loaded from CircleMemberDB. It stays
	 * null until a query fills it.
	 */
	private HashMap<Integer,String> nameMap = null;
	/**
	 * The picture messages in browse order, rebuilt by handleImage and handed to
	 * ImagePagerActivity together with imageUrls.
	 */
	public static ArrayList<CircleMessage> imageList;
	
	/**
	 * The animation of the voice row that was last bound while playing. It is shared by all rows,
	 * so the most recently bound playing row wins; the handler starts and stops it.
	 */
	private AnimationDrawable frameanim;
	/**
	 * A Handler built with no Looper argument runs on the thread that created the adapter, which
	 * lets worker callbacks redraw safely. Codes: 0 redraws, 1 starts the animation if idle, 2
	 * redraws and hides the speaker bar and animation, 3 shows msg.obj as a toast. If
	 * Circle_Chat.chatAct is null, every code is ignored.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(Circle_Chat.chatAct!=null){
				switch(msg.what){
				case 0:
					notifyDataSetChanged();
					break;
				case 1:
					if(frameanim!=null&&!frameanim.isRunning())
					frameanim.start();
					break;
				case 2:
					notifyDataSetChanged();
					if(Circle_Chat.chatAct.speakLinelayout.getVisibility()==View.VISIBLE){
						Circle_Chat.chatAct.speakLinelayout.setVisibility(View.GONE);
					}
					if(frameanim!=null&&frameanim.isRunning()){
						frameanim.stop();
					}
					break;
				case 3:
					String text_CallMemo_FileSndResult1 = (String) msg.obj;
					UIToolKit.showToastShort(Circle_Chat.chatAct, text_CallMemo_FileSndResult1);
					break;
				default:
					break;
				}
			}
		}
		
	};
	/**
	 * Playback callbacks passed to RecordToFile by playAudioOrStop and autoPlay. Both callbacks
	 * update playlist_map first and only then post to mHandler, so the redraw sees the new playing
	 * state.
	 */
	private RecordToFile.EventHandler eh_play = new RecordToFile.EventHandler() {
		@Override
		public void onStop(String filepath) {
			Logger.i("messageadapter", "onStop(String filepath :" + filepath);
			// Code 2 also hides the speaker bar and stops the animation once playback ends.
			playlist_map.put(filepath, false);
			mHandler.obtainMessage(2).sendToTarget();	
		}

		@Override
		public void onPlay(String filepath) {
			Logger.i("messageadapter", "onPlay filepath :" + filepath);
			// Clearing first drops the flag of any earlier clip, so only the new path is drawn as
			// playing.
			playlist_map.clear();
			playlist_map.put(filepath, true);
			mHandler.obtainMessage(0).sendToTarget();
		}
	};

	/**
	 * Copies the callbacks used by the transfer rows, loads member names and keeps each message of
	 * data except images in state 3. Each kept message is named and appended through setTimeable;
	 * the list is then sorted and the picture index built. Callers should pass data in date order:
	 * the header flags are computed before the sort and are not reordered with it.
	 */
	@SuppressWarnings("static-access")
	public CircleChatAdapter(Context context1, List<CircleMessage> data,
			TransFile.EventHandler fileEvent1,
			TransFile.EventHandler file_fileEvent1,
			IFileUploadCallBack uploadPicListener1,
			IFileUploadCallBack uploadFileListener1) {
		this.circleChatAdapter = this;
		this.context = context1;
		this.fileEvent = fileEvent1;
		this.file_fileEvent = file_fileEvent1;
		this.uploadPicListener = uploadPicListener1;
		this.uploadFileListener = uploadFileListener1;
		// The local user's id. The rows for the user's own messages pass it to setIconListener and
		// setSenderReceiverIcon.
		umid = DataManager.getInstance().mySelf().UMId();

		circleDB = new CircleMemberDB(context1);

		// The field is still null at this point, so the inflater is always fetched here.
		if (this.inflater == null) {
			this.inflater = ((LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}
		try {
			// The database must be open before the loop, because getMemberName queries it for
			// names missing from nameMap. It is closed again after the loop.
			circleDB.open();
			if (Circle_Chat.chatAct != null
					&& Circle_Chat.chatAct.circleid > 0) {
				nameMap = circleDB.queryAllMemberByCircleID(String
						.valueOf(Circle_Chat.chatAct.circleid));
			}

			int len = data.size();
			long curTime = System.currentTimeMillis();
			for (int i1 = 0; i1 < len; i1++) {
				CircleMessage cMsg = data.get(i1);
				// image messages in state 3 are left out of the list
				if (data.get(i1).getMsgtype() != 2
						|| data.get(i1).getMsgstate() != 3) {

					// A message still in state 0 more than 60000 ms after its date gets state 2,
					// which the own-text row draws with a resend button. For example, a message
					// dated 90 s ago moves to state 2, while one dated 30 s ago stays in state 0.
					// The change is made in memory only.
					if (curTime - cMsg.getMsgdate() > 60000l
							&& cMsg.getMsgstate() == 0) {
						cMsg.setMsgstate(2);
					}

					cMsg.setName(getMemberName(cMsg.getUmid(), cMsg.getCircleid()));
					// Appends to msgList and timeable in input order; the header flag compares the
					// message with the one appended just before it.
					setTimeable(cMsg);
				}

			}

			circleDB.close();

			// The sort reorders msgList only. timeable keeps its input order, so the two stay
			// aligned only if data already arrived sorted.
			Collections.sort(msgList, new CircleMessageComparator());

			int size = msgList.size();

			// msgList is never null here. The date of the newest message is published to
			// Circle_Chat.lastestCircleMsgTime.
			if (msgList != null && size > 0) {
				CircleMessage msg = msgList.get(size - 1);
				if (msg != null)
					Circle_Chat.lastestCircleMsgTime = msg.getMsgdate();
			}
			// Must run after the sort, because the picture indices it assigns follow msgList
			// order.
			handleImage();
		} catch (Exception localException) {
			localException.printStackTrace();
		}

	}
	
	/**
	 * Returns curName when it is not blank. Otherwise it tries, in order, the cached circle member
	 * name, then the staff directory name for the current organisation, then the umid as text. For
	 * example, umid 1005 with no name anywhere gives "1005".
	 */
	private String getName(String curName,int umid){
		String name=curName;
		if(!StringToolKit.notBlank(name)){
			if(nameMap!=null&&nameMap.size()>0){
				String nameLink = nameMap.get(umid);
				if(StringToolKit.notBlank(nameLink)){
					return nameLink;
				}	
			}else{
				// An empty or missing map is reloaded for the current circle here, but this call
				// still goes on to the staff lookup below. The reloaded map only helps later
				// calls.
				nameMap = circleDB.queryAllMemberByCircleID(String.valueOf(Circle_Chat.chatAct.circleid));
			}
			String	staff_name = StaffInforBeanDao.queryOneNameByUmid(umid,MyApp.myApp.getOrgid());
			if(StringToolKit.notBlank(staff_name)){
				name = staff_name;
			}else{
				name = umid+"";
			}
		}
		
		return name;
	}
	
	
	/**
	 * Same fallback chain as getName, with a direct per-member query between the map and the staff
	 * lookup. It is called from the constructor while circleDB is open.
	 */
	private String getMemberName(int umid,int circleId){
		String memberName="";
		if(nameMap!=null&&nameMap.size()>0){
			memberName = nameMap.get(umid);
			if(StringToolKit.notBlank(memberName)){
				return memberName;
			}
		}
		memberName = circleDB.queryMemberNameByUmid(umid, circleId);
		if(StringToolKit.notBlank(memberName)){
			return memberName;
		}else{
			String	staff_name = StaffInforBeanDao.queryOneNameByUmid(umid,MyApp.myApp.getOrgid());
			if(StringToolKit.notBlank(staff_name)){
				memberName = staff_name;
			}else{
				memberName = umid+"";
			}
		}
		return memberName;
	}
	
	/**
	 * The first message always shows a header. A later one shows a header only when it is more
	 * than 60000 ms away from the message appended before it, in either direction. For example,
	 * after 10:00:00, a message at 10:00:45 gets false and one at 10:02:00 gets true.
	 */
	private void setTimeable(CircleMessage message){
		int size = msgList.size();
		if(size ==0){
			msgList.add(message);
			timeable.add(true);
		}else if(size >0){
			CircleMessage lastMessage = msgList.get(size-1);
			long nowTime = message.getMsgdate();
			long lastTime = lastMessage.getMsgdate();
			if(Math.abs(nowTime-lastTime)>60000l){
				timeable.add(true);
			}else{
				timeable.add(false);
			}
			msgList.add(message);
		}
	}

	
	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id changes whenever rows are inserted ahead of it.
		return position;
	}

	/**
	 * Most branches inflate a new view and do not reuse convertView. A type or state that no
	 * branch matches leaves the incoming convertView as it is, and the fallback at the end
	 * inflates the other-text layout if that view is null. Voice, image and file rows can write a
	 * new state to the database while they are being bound and post code 0, so the row is drawn
	 * again in its new state.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CircleMessage msg = msgList.get(position);
		String time1 = sdf1.format(new Date(msg.getMsgdate()));
		String time0 = StringToolKit.getDayStyle(msg.getMsgdate());
		// Taken from the parallel list, so it is the flag computed for the message at this index
		// when the list was built.
		final boolean isShow = timeable.get(position);
		switch (msg.getMsgtype()) {
		case TYPE_NORMAL_MSG:
			switch (msg.getMsgtag()) {
			case 0:
				// Tag 0 is the user's own text, tag 1 a text received from a member; other tags
				// inflate nothing here and reach the fallback.
				convertView = getView(context, R.layout.circle_chat_self);
				CircleChatItem chatItemSend = new CircleChatItem(convertView, 1);
				int myUmid = DataManager.getInstance().mySelf().UMId();
				Bitmap bm = getImageWithUmid(myUmid);
				if (bm != null) {
					Drawable d = new BitmapDrawable(bm);
					chatItemSend.selfItem.iconPanel.icon
							.setImageDrawable(d);
				} else {
					chatItemSend.selfItem.iconPanel
							.setIcon(MyApp.myApp.myName);
				}
				setIconListener(umid, chatItemSend.selfItem.iconPanel.icon,
						msg);
				chatItemSend.selfItem.m_text.append(MyApp.myApp
						.appendExpression(msg.getContent()));
				chatItemSend.setStatus(msg.getMsgstate());
				// Only state 2 wires the resend button. The initial 60-second check in the
				// constructor is one way a message reaches this state.
				if (msg.getMsgstate() == 2) {
					chatItemSend.selfItem.btn_resend
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A connection state of exactly 2 is the only value treated as
									// connected; any other value shows the no-network toast.
									if (MyApp.myApp.connNotificationState != 2) {
										UIToolKit
												.showToastShort(
														context,
														R.string.no_net_contect);
									} else {
										// The state is then set to 1 in memory only;
										// ReSendTxtMessage has already replaced the database row.
										ReSendTxtMessage(msg);
										msg.setMsgstate(1);
									}
								}
							});
				}
				// Runs after the append above. When the content holds a URL or only digits,
				// setText replaces the appended text with a styled version.
				setTextUrl(msg.getContent(), chatItemSend.selfItem.m_text);
				break;
			case 1:
				convertView = getView(context, R.layout.circle_chat_other);
				CircleChatItem chatItemReceive = new CircleChatItem(
						convertView, 2);
				int senderUmid = msg.getUmid();
				String senderName = getName(msg.getName(), senderUmid);
				chatItemReceive.setName(StringToolKit.isBlank(senderName) ? ""
						+ senderUmid : senderName);
				Bitmap bitmap = getImageWithUmid(senderUmid);
				if (bitmap != null)
					chatItemReceive.setIcon(bitmap);
				else {
					chatItemReceive.setIcon(senderName);
				}

				setSenderIconListener(msg,
						chatItemReceive.otherItem.iconPanel.icon);
				chatItemReceive.otherItem.o_text.append(MyApp.myApp
						.appendExpression(msg.getContent()));
				setTextUrl(msg.getContent(), chatItemReceive.otherItem.o_text);
				break;

			default:
				break;

			}
			// Every text row layout has the line frame, and isShow decides whether it and the date
			// are shown.
			final FrameLayout line_framLayout = (FrameLayout) convertView
					.findViewById(R.id.line);
			if (isShow) {
				TextView date = (TextView) convertView
						.findViewById(R.id.chat_time);
				date.setText(time0 + " " + time1);
				line_framLayout.setVisibility(View.VISIBLE);
			} else {
				line_framLayout.setVisibility(View.GONE);
			}
			break;

		case 1:
			// Defaults for the colon-separated remark: field 1 starts as "0B". Remark fields
			// beyond the sixth are dropped. For example, "a:2KB:c:d" fills fields 0 to 3 and
			// leaves fields 4 and 5 empty.
			String[] remarkArr = { "", "0B", "", "", "", "" };
			if (msg.getRemark() != null) {
				String[] tempArr = msg.getRemark().split(":");
				for (int i = 0; i < tempArr.length; i++) {
					if (remarkArr.length > i)
						remarkArr[i] = tempArr[i];
				}
			}
			Logger.O("circleMessage.getMsgstate():" + msg.getMsgstate());
			// Voice states: -1 wires a resend click; 1 shows upload progress and checks the upload
			// result; 2 is static; 3 and 4 show download progress; 5 wires a receive retry; 6 is
			// playable and may play automatically.
			switch (msg.getMsgstate()) {
			case -1:
				convertView = inflater.inflate(R.layout.item_file_voice_to,
						null);
				SendVoiceMessage voicemessage0 = new SendVoiceMessage(
						convertView);
				// Split directly rather than through remarkArr, so this state needs at least three
				// remark fields. Field 2 is the duration.
				voicemessage0.setDuringTime(msg.getRemark().split(":")[2]);
				voicemessage0.setTime(time0 + " " + time1);
				voicemessage0.setTime(isShow);

				voicemessage0.setLevel("\u53d1\u9001\u5931\u8d25");
				voicemessage0.setProgressVisible(View.GONE);
				voicemessage0.level.append(Html.fromHtml("<br/><u>\u70b9\u51fb\u91cd\u53d1</u>"));
				voicemessage0.level
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The state is set to 1 and the old result removed before the
								// upload starts. Otherwise the next redraw could read the old
								// result again and switch the row back.
								saveCurrentMessageState(msg, 1);
								String vmd5 = msg.getRemark().split(":")[3];
								MyApp.myApp.upfileOk.remove(vmd5);

								mHandler.obtainMessage(0).sendToTarget();

								try {
									String during = msg.getRemark()
											.split(":")[2];
									Logger.O("during:" + during);
									// voice_during on the activity is set before uploadVoice runs.
									// A duration that cannot be parsed is only printed, and the
									// upload still starts.
									Circle_Chat.chatAct.voice_during = Integer
											.parseInt(during);

								} catch (Exception e) {
									e.printStackTrace();
								}

								String gStr = msg.getGuid();
								Circle_Chat.chatAct.uploadVoice(
										msg.getLocalpath(),
										vmd5,
										StringToolKit.notBlank(gStr) ? gStr
												: "" + msg.getMsgid());

							}
						});
				setIconListener(umid, voicemessage0.icon.icon, msg);
				setSenderReceiverIcon(voicemessage0.icon, umid,
						MyApp.myApp.myName, position);

				// The row is drawn as playing when playlist_map holds true for its local path.
				boolean isplay0 = false;
				if (playlist_map.get(msg.getLocalpath()) != null)
					isplay0 = playlist_map.get(msg.getLocalpath())
							.booleanValue();

				final boolean isplay00 = isplay0;
				voicemessage0.setVoiceTag(isplay00);
				voicemessage0.content_linelayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final String localpath = msg.getLocalpath();
								File file = new File(msg.getLocalpath());
								if (!file.exists()) {
									UIToolKit.showToastShort(context, "\u6587\u4ef6\u4e0d\u5b58\u5728");
								} else {
									// The flag captured at bind time decides whether a click stops
									// playback. A click on another row while a clip plays does
									// nothing.
									playAudioOrStop(localpath, position,
											isplay00);
								}
							}
						});
				voicemessage0.content_linelayout
						.setOnLongClickListener(null);

				break;
			case 1:

				convertView = inflater.inflate(R.layout.item_file_voice_to,
						null);
				SendVoiceMessage voicemessage = new SendVoiceMessage(
						convertView);
				voicemessage.setDuringTime(msg.getRemark().split(":")[2]);
				voicemessage.setTime(time0 + " " + time1);
				voicemessage.setTime(isShow);
				voicemessage.setLevel(false);

				setIconListener(umid, voicemessage.icon.icon, msg);
				setSenderReceiverIcon(voicemessage.icon, umid,
						MyApp.myApp.myName, position);

				boolean isplay = false;
				if (playlist_map.get(msg.getLocalpath()) != null)
					isplay = playlist_map.get(msg.getLocalpath())
							.booleanValue();

				final boolean isplay01 = isplay;
				voicemessage.setVoiceTag(isplay01);
				voicemessage.content_linelayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final String localpath = msg.getLocalpath();
								File file = new File(msg.getLocalpath());
								if (!file.exists()) {
									UIToolKit.showToastShort(context, "\u6587\u4ef6\u4e0d\u5b58\u5728");
								} else {
									playAudioOrStop(localpath, position,
											isplay01);
								}
							}
						});

				// Field 3 of the remark keys both the upload progress map and the result map on
				// MyApp.myApp.
				String vmd5 = msg.getRemark().split(":")[3];
				try {
					String level = MyApp.myApp.upfileStatus.get(vmd5);
					voicemessage.setLevel(true);
					if (level != null)
						voicemessage.setLevel(level + "%");
					else
						voicemessage.setLevel("0.0%");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.O("circleMessage.getContent():" + vmd5);
				try {

					// Result 1 moves the message to state 2 and result -1 to state -1, each saved
					// to the database and followed by a redraw. A result of 0, or no result,
					// leaves the row in state 1 showing progress.
					int issendOk = 0;
					if (MyApp.myApp.upfileOk.get(vmd5) != null)
						issendOk = MyApp.myApp.upfileOk.get(vmd5);
					if (issendOk == 1) {
						saveCurrentMessageState(msg, 2);

						mHandler.obtainMessage(0).sendToTarget();

					} else if (issendOk == -1) {
						saveCurrentMessageState(msg, -1);
						mHandler.obtainMessage(0).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				voicemessage.content_linelayout
						.setOnLongClickListener(null);

				break;
			case 2:

				convertView = inflater.inflate(R.layout.item_file_voice_to,
						null);
				SendVoiceMessage voicemessage2 = new SendVoiceMessage(
						convertView);
				voicemessage2.setDuringTime(msg.getRemark().split(":")[2]);
				voicemessage2.setTime(time0 + " " + time1);
				voicemessage2.setTime(isShow);
				voicemessage2.setLevel(false);
				voicemessage2.setProgressVisible(View.GONE);
				setIconListener(umid, voicemessage2.icon.icon, msg);
				setSenderReceiverIcon(voicemessage2.icon, umid,
						MyApp.myApp.myName, position);
				boolean isplay2 = false;
				if (playlist_map.get(msg.getLocalpath()) != null)
					isplay2 = playlist_map.get(msg.getLocalpath())
							.booleanValue();

				final boolean isplay02 = isplay2;
				voicemessage2.setVoiceTag(isplay02);
				voicemessage2.content_linelayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final String localpath = msg.getLocalpath();
								File file = new File(msg.getLocalpath());
								if (!file.exists()) {
									UIToolKit.showToastShort(context, "\u6587\u4ef6\u4e0d\u5b58\u5728");
								} else {
									playAudioOrStop(localpath, position,
											isplay02);
								}
							}
						});

				voicemessage2.content_linelayout
						.setOnLongClickListener(null);

				break;
			case 3:
			case 4:

				convertView = inflater.inflate(R.layout.item_file_voice_from,
						null);
				SendVoiceMessage voicemessage_from = new SendVoiceMessage(
						convertView);
				// Field 4 is shown as the duration and also keys the download progress lookup
				// below.
				voicemessage_from.setDuringTime(remarkArr[4]);
				voicemessage_from.setTime(time0 + " " + time1);
				voicemessage_from.setTime(isShow);
				voicemessage_from.setLevel(false);
				try {

					String level = MyApp.myApp.downfileStatus
							.get(remarkArr[4]);
					voicemessage_from.setLevel(true);
					if (level != null) {
						voicemessage_from.setLevel(level + "%");
					} else {
						voicemessage_from.setLevel("0.0%");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				int senderUmid = msg.getUmid();
				String senderName = getName(msg.getName(), senderUmid);
				setSenderIconListener(msg, voicemessage_from.icon.icon);
				setSenderReceiverIcon(voicemessage_from.icon, senderUmid,
						senderName, position);

				try {
					// The download result is keyed by field 5: 1 moves the message to state 6 and
					// -1 to state 5. Any exception here is only logged, and the state stays as it
					// is.
					Integer fileStatus = MyApp.myApp.downfileOk.get(remarkArr[5]);
					if (fileStatus.intValue() == 1) {
						voicemessage_from.setLevel(true);
						voicemessage_from.setLevel("\u63a5\u6536\u5b8c\u6210");
						saveCurrentMessageState(msg, 6);
						mHandler.obtainMessage(0).sendToTarget();

					} else if (fileStatus == -1) {
						saveCurrentMessageState(msg, 5);
						mHandler.obtainMessage(0).sendToTarget();

					}
				} catch (Exception e) {
					Logger.i("\u63a5\u6536\u72b6\u6001\u672a\u66f4\u65b0");
				}
				boolean isplay3 = false;
				if (playlist_map.get(msg.getLocalpath()) != null) {
					isplay3 = playlist_map.get(msg.getLocalpath())
							.booleanValue();
				}
				voicemessage_from.setFromVoiceTag(isplay3);
				voicemessage_from.content_linelayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A click needs external storage. If the local file exists, the
								// click shows a toast and, when no progress is recorded under
								// field 5, starts the download again.
								if (!MobileToolKit.isSDCardEnable()) {
									UIToolKit
											.showToastShort(context,
													"SD\u5361\u4e0d\u5b58\u5728\u6216\u8005\u4e0d\u53ef\u7528\uff0c\u6587\u4ef6\u4e0d\u5b58\u5728");
									return;
								}
								File file = new File(msg.getLocalpath());
								if (!file.exists()) {
									UIToolKit.showToastShort(context, "\u6587\u4ef6\u4e0d\u5b58\u5728");
								} else {
									UIToolKit.showToastShort(context, "\u6b63\u5728\u63a5\u6536\u4e2d,\u8bf7\u7a0d\u5019...");
									String level = MyApp.myApp.downfileStatus
											.get(remarkArr[5]);
									if (level == null) {
										reReceiveVoiceFile(msg);
									}
								}
							}
						});
				voicemessage_from.content_linelayout
						.setOnLongClickListener(null);
				break;
			case 5:

				convertView = inflater.inflate(R.layout.item_file_voice_from,
						null);
				SendVoiceMessage voicemessage_from5 = new SendVoiceMessage(
						convertView);
				voicemessage_from5.setDuringTime(remarkArr[4]);
				voicemessage_from5.setTime(time0 + " " + time1);
				voicemessage_from5.setTime(isShow);

				voicemessage_from5.setLevel(true);
				voicemessage_from5.setLevel("\u63a5\u6536\u5931\u8d25");

				voicemessage_from5.level.append(Html
						.fromHtml("<br/><u>\u70b9\u51fb\u91cd\u6536</u>"));
				voicemessage_from5.setProgressVisible(View.GONE);
				int senderUmid5 = msg.getUmid();
				String senderName5 = getName(msg.getName(), senderUmid5);

				setSenderIconListener(msg, voicemessage_from5.icon.icon);
				setSenderReceiverIcon(voicemessage_from5.icon, senderUmid5,
						senderName5, position);

				// The whole row is clickable in this state. checkNetAndSdCard returns false when
				// the network is up, so false means go ahead.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!checkNetAndSdCard()) {
							voicemessage_from5.setLevel("\u91cd\u65b0\u63a5\u6536...");
							reReceiveVoiceFile(msg);
						}
					}
				});
				convertView.setOnLongClickListener(null);

				break;
			case 6:
				convertView = inflater.inflate(R.layout.item_file_voice_from,
						null);
				SendVoiceMessage voicemessage_from6 = new SendVoiceMessage(
						convertView);
				voicemessage_from6.setDuringTime(remarkArr[4]);
				voicemessage_from6.setTime(time0 + " " + time1);
				voicemessage_from6.setTime(isShow);

				voicemessage_from6.setLevel(true);
				voicemessage_from6.setLevel("\u63a5\u6536\u6210\u529f");
				voicemessage_from6.setProgressVisible(View.GONE);

				int senderUmid6 = msg.getUmid();
				String senderName6 = getName(msg.getName(), senderUmid6);

				setSenderIconListener(msg, voicemessage_from6.icon.icon);
				setSenderReceiverIcon(voicemessage_from6.icon, senderUmid6,
						senderName6, position);
				boolean isplay6 = false;

				if (playlist_map.get(msg.getLocalpath()) != null) {
					isplay6 = playlist_map.get(msg.getLocalpath())
							.booleanValue();
				}
				final boolean isplay06 = isplay6;
				voicemessage_from6.setFromVoiceTag(isplay06);
				voicemessage_from6.content_linelayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final String localpath = msg.getLocalpath();
								File file = new File(msg.getLocalpath());
								if (!file.exists()) {
									UIToolKit.showToastShort(context, "\u6587\u4ef6\u4e0d\u5b58\u5728");
								} else {
									playAudioOrStop(localpath, position,
											isplay06);
								}
							}
						});

				// auto-play the newest received voice message in real-time mode
				if (Circle_Chat.chatAct != null
						&& Circle_Chat.chatAct.isRealtimePlay
						&& getCount() > Circle_Chat.chatAct.realTimePlayCount
						&& position == getCount() - 1) {
					autoPlay(msg.getLocalpath());
					// Recording the count stops the same last row from playing again on later
					// redraws; auto-play fires again only after the list grows.
					Circle_Chat.chatAct.realTimePlayCount = getCount();
				}

				voicemessage_from6.content_linelayout
						.setOnLongClickListener(null);
				break;
			default:
				break;
			}
			break;

		case 2:
			// Image states: -1, 1 and 2 are outgoing pictures, while 4, 5, 6 and 8 are incoming
			// ones.
			switch (msg.getMsgstate()) {
			case -1:

				convertView = inflater.inflate(R.layout.item_file_image_to,
						null);
				final sendPic sp0 = new sendPic(convertView);
				// The picture is looked up by the content key. A null result falls back to the
				// placeholder icon and a zero size further down.
				final Bitmap filePic = showPic(sp0, true, msg.getContent());
				setIconListener(umid, sp0.icon.icon, msg);
				setSenderReceiverIcon(sp0.icon, umid, MyApp.myApp.myName,
						position);
				sp0.setSize(0);
				String remark0 = msg.getRemark();
				// A non-blank remark supplies the size text from extra info index 1. Otherwise the
				// size is measured from the local file with getPicLen.
				if (StringToolKit.notBlank(remark0)) {
					sp0.sizeTv.setText(FileUtils.getExtraInfos(remark0).get(1));
				} else {
					int len = getPicLen(msg, true);

					sp0.setSize(len);
				}
				sp0.setLevel(true);
				sp0.setLevel("\u53d1\u9001\u5931\u8d25");
				sp0.setProgressVisible(View.GONE);
				sp0.level.append(Html.fromHtml("<br/><u>\u70b9\u51fb\u91cd\u53d1</u>"));
				sp0.level.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reSendImage(msg, umid);
					}
				});
				if (filePic == null) {
					sp0.picTv
							.setImageResource(R.drawable.file_normal);
					sp0.setSize(0);
				}
				sp0.picTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, true);
					}
				});
				sp0.setTime(time0 + " " + time1);
				sp0.setTime(isShow);

				break;
			case 1:

				convertView = inflater.inflate(R.layout.item_file_image_to,
						null);
				final sendPic sp1 = new sendPic(convertView);
				sp1.picTv
						.setImageResource(R.drawable.file_normal);
				sp1.setTime(time0 + " " + time1);
				sp1.setTime(isShow);

				try {
					// Outgoing picture progress is read from this adapter's map, keyed by the
					// content value.
					String level = upfileStatus.get(msg.getContent());
					Logger.O("adapter level:" + level);
					sp1.setLevel(true);
					if (level != null)
						sp1.setLevel(level + "%");
					else
						sp1.setLevel("0.0%");
				} catch (Exception e) {
					e.printStackTrace();
					Logger.i("\u4e0a\u4f20\u72b6\u6001\u672a\u66f4\u65b0");
				}
				try {

					// While the result is missing or 0, every bind calls uploadFile with the guid
					// and uploadPicListener. Result 1 moves to state 2 and -1 to state -1, both
					// with a redraw.
					Integer integ = MyApp.myApp.upfileOk.get(msg.getContent());

					if (integ != null) {
						int fileState = integ.intValue();
						if (fileState == 0) {
							try {
								MyApp.myApp.gFileUploader.uploadFile(msg
										.getLocalpath(), msg.getContent(), ""
										+ msg.getGuid(), "", uploadPicListener);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (fileState == 1) {
							saveCurrentMessageState(msg, 2);
							sp1.setLevel(false);
							mHandler.obtainMessage(0).sendToTarget();
						} else if (fileState == -1) {
							saveCurrentMessageState(msg, -1);
							sp1.setLevel(false);
							mHandler.obtainMessage(0).sendToTarget();
						}
					} else {
						try {
							MyApp.myApp.gFileUploader.uploadFile(msg
									.getLocalpath(), msg.getContent(), ""
									+ msg.getGuid(), "", uploadPicListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.i("\u4e0a\u4f20\u7ed3\u679c\u672a\u66f4\u65b0");
				}
				setIconListener(umid, sp1.icon.icon, msg);
				setSenderReceiverIcon(sp1.icon, umid, MyApp.myApp.myName,
						position);
				// Draws the picture after the progress handling, so the placeholder set above
				// shows only when no bitmap is found.
				showPic(sp1, true, msg.getContent());
				sp1.setSize(0);
				String remark1 = msg.getRemark();
				if (StringToolKit.notBlank(remark1)) {
					sp1.sizeTv.setText(FileUtils.getExtraInfos(remark1).get(1));
					Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark());
				} else {
					int len = getPicLen(msg, true);

					sp1.setSize(len);
				}

				sp1.picTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, true);
					}
				});

				break;
			case 2:

				convertView = inflater.inflate(R.layout.item_file_image_to,
						null);
				final sendPic sp2 = new sendPic(convertView);
				sp2.setLevel(false);
				sp2.setProgressVisible(View.GONE);
				sp2.picTv
						.setImageResource(R.drawable.file_normal);

				showPic(sp2, true, msg.getContent());
				sp2.setSize(0);
				String remark2 = msg.getRemark();
				if (StringToolKit.notBlank(remark2)) {
					sp2.sizeTv.setText(FileUtils.getExtraInfos(remark2).get(1));
					Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark());
				} else {
					int len = getPicLen(msg, true);

					sp2.setSize(len);
				}
				sp2.picTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, true);
					}
				});
				setIconListener(umid, sp2.icon.icon, msg);
				setSenderReceiverIcon(sp2.icon, umid, MyApp.myApp.myName,
						position);
				sp2.setTime(time0 + " " + time1);
				sp2.setTime(isShow);

				break;

			case 5:

				convertView = inflater.inflate(R.layout.item_file_image_from,
						null);
				final getPic gp5 = new getPic(convertView);
				gp5.setDate(time0 + " " + time1);
				gp5.setDate(isShow);
				gp5.setTime("");
				gp5.pic
						.setImageResource(R.drawable.file_normal);
				gp5.setLevel(true);
				gp5.setLevel("\u63a5\u6536\u5931\u8d25");
				gp5.setProgressVisible(View.GONE);
				gp5.level.append(Html.fromHtml("<br/><u>\u70b9\u51fb\u91cd\u6536</u>"));
				gp5.level.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Downloads the thumbnail again under the content key plus "_min", into a
						// local name made of "min_" and the base name of remark field 0. The
						// database row is then set to state 4, matched by guid.
						MyApp.myApp.fileLoader.downloadPic(msg.getGuid(), msg
								.getContent()
								+ "_min", "min_"
								+ getDownFileName(msg.getRemark().split(":")[0]), fileEvent);
						CircleMessagesDB adapter = new CircleMessagesDB(
								context);
						adapter.open();
						adapter.updatestate(4, msg.getGuid());
						adapter.close();

						notifyDataSetChanged();
					}
				});
				int senderUmid5 = msg.getUmid();
				String senderName5 = getName(msg.getName(), senderUmid5);
				setIconListener(umid, gp5.icon.icon, msg);
				setSenderIconListener(msg, gp5.icon.icon);
				setSenderReceiverIcon(gp5.icon, senderUmid5, senderName5,
						position);
				if (StringToolKit.notBlank(msg.getRemark())) {
					Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark());
				}
				gp5.setTime("\u63a5\u6536\u5931\u8d25");

				break;
			case 4:

				convertView = inflater.inflate(R.layout.item_file_image_from,
						null);
				getPic gp4 = new getPic(convertView);
				gp4.setDate(time0 + " " + time1);
				gp4.setDate(isShow);
				gp4.setTime("");
				gp4.pic
						.setImageResource(R.drawable.file_normal);
				int senderUmid4 = msg.getUmid();
				String senderName4 = getName(msg.getName(), senderUmid4);
				setIconListener(umid, gp4.icon.icon, msg);
				setSenderIconListener(msg, gp4.icon.icon);
				setSenderReceiverIcon(gp4.icon, senderUmid4, senderName4,
						position);

				String remark4 = msg.getRemark();
				// The file key comes from extra info index 4 of the remark. With "_min" appended
				// it names the thumbnail transfer.
				String pmd5 = FileUtils.getExtraInfos(remark4).get(4);
				if (StringToolKit.notBlank(remark4)) {
					Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark());
				}

				String name = "min_" + getDownFileName(msg.getRemark().split(":")[0]);
				FileTransThreadManager.ThreadBean bean = MyApp.myApp.fileLoader
						.getThread(FileUtils.getDownFilePath(name), pmd5
								+ "_min");
				// If the transfer manager reports a thread for this thumbnail as Transferring,
				// downloadPic is called again using the message id as its identifier.
				if (bean != null
						&& bean.getStatus() == FileTransThreadManager.Status.Transferring) {
					MyApp.myApp.fileLoader.downloadPic("" + msg.getMsgid(), pmd5
							+ "_min", name, fileEvent);
				}
				// With no progress entry yet the row shows a connecting text and hides the level.
				// Otherwise it shows the value with a percent sign.
				String getLevel = downfileStatus.get(pmd5 + "_min");
				if (getLevel == null) {
					gp4.setTime("\u6b63\u5728\u8fde\u63a5...");
					gp4.setLevel(false);
				} else {
					gp4.setTime("\u6b63\u5728\u63a5\u6536...");
					gp4.setLevel(getLevel + "%");
					gp4.setLevel(true);

				}

				break;
			case 6:

				String remark6 = msg.getRemark();
				// Received thumbnails are stored as "min_" plus the base name of remark field 0,
				// and showPic reads that name from the download folder.
				String name_min6 = "min_"
						+ getDownFileName(msg.getRemark().split(":")[0]);

				convertView = inflater.inflate(R.layout.item_file_image_from,
						null);
				final getPic gp6 = new getPic(convertView);
				gp6.setLevel(false);
				gp6.setProgressVisible(View.GONE);
				gp6.setDate(time0 + " " + time1);
				gp6.setDate(isShow);
				gp6.time.setVisibility(View.GONE);
				gp6.pic
						.setImageResource(R.drawable.file_normal);
				showPic(gp6, false, name_min6);
				gp6.pic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickToViewPicture(position, msg, false);
					}
				});
				if (StringToolKit.notBlank(remark6)) {
					Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark());
				} else {
					getPicLen(msg, false);
				}
				int senderUmid6 = msg.getUmid();
				String senderName6 = getName(msg.getName(), senderUmid6);
				setSenderIconListener(msg, gp6.icon.icon);
				setSenderReceiverIcon(gp6.icon, senderUmid6, senderName6,
						position);
				break;

			case 8:

				convertView = inflater.inflate(R.layout.item_file_image_from,
						null);
				getPic gp8 = new getPic(convertView);
				gp8.setDate(time0 + " " + time1);
				gp8.setDate(isShow);
				gp8.setTime("\u5df2\u53d6\u6d88\u63a5\u6536");
				gp8.pic
						.setImageResource(R.drawable.file_normal);
				gp8.setLevel(false);
				if (StringToolKit.notBlank(msg.getRemark())) {
					Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark());
				}
				int senderUmid8 = msg.getUmid();
				String senderName8 = getName(msg.getName(), senderUmid8);
				setSenderIconListener(msg, gp8.icon.icon);
				setSenderReceiverIcon(gp8.icon, senderUmid8, senderName8,
						position);

				break;
			default:
				break;
			}
			break;

		case 3:
			// File remark fields: 0 is the file name, 1 the size (defaulting to "0B"), 2 the date
			// and 4 the transfer key used by the download maps.
			String[] remarkArrs = { "", "0B", "", "", "" };
			if (msg.getRemark() != null) {
				String[] tempArr = msg.getRemark().split(":");
				for (int i = 0; i < tempArr.length; i++) {
					if (remarkArrs.length > i)
						remarkArrs[i] = tempArr[i];
				}
			}
			switch (msg.getMsgstate()) {
			case -1:
				convertView = inflater.inflate(R.layout.item_file_upfile_to,
						null);
				sendFile sf = new sendFile(convertView);
				sf.setTime(time0 + " " + time1);
				sf.setTime(isShow);
				sf.setFileName(remarkArrs[0]);
				sf.setFileSize(remarkArrs[1]);
				sf.setFileStyleIcon(remarkArrs[0]);
				sf.setProgressbarState(View.GONE);
				sf.setLevel("\u53d1\u9001\u5931\u8d25");
				sf.level.append(Html.fromHtml("<br/><u>\u70b9\u51fb\u91cd\u53d1</u>"));
				sf.level.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A resend needs the chat screen and a non-empty local path. It sets state
						// 1 and clears the old result before uploading, for the same reason as the
						// voice resend.
						if (Circle_Chat.chatAct != null
								&& msg.getLocalpath().length() > 0) {
							Logger.O("circleMessage.getLocalpath():"
									+ msg.getLocalpath());
							saveCurrentMessageState(msg, 1);
							MyApp.myApp.upfileOk.remove(msg
									.getContent());

							mHandler.obtainMessage(0).sendToTarget();

							Circle_Chat.chatAct.uploadFile(msg.getLocalpath(),
									msg.getContent(),
									StringToolKit.notBlank(msg.getGuid()) ? msg
											.getGuid() : "" + msg.getMsgid());
						} else {
							UIToolKit.showToastShort(context, "\u91cd\u53d1\u5931\u8d25");
						}
					}
				});
				setIconListener(umid, sf.icon.icon, msg);
				setSenderReceiverIcon(sf.icon, umid, MyApp.myApp.myName,
						position);

				break;
			case 1:
				convertView = inflater.inflate(R.layout.item_file_upfile_to,
						null);
				sendFile sf1 = new sendFile(convertView);
				sf1.setTime(time0 + " " + time1);
				sf1.setTime(isShow);
				sf1.setFileName(remarkArrs[0]);
				sf1.setFileSize(remarkArrs[1]);
				sf1.setFileStyleIcon(remarkArrs[0]);

				setIconListener(umid, sf1.icon.icon, msg);
				setSenderReceiverIcon(sf1.icon, umid, MyApp.myApp.myName,
						position);

				try {
					// File upload progress and results are keyed by the content value in the maps
					// on MyApp.myApp.
					String level = MyApp.myApp.upfileStatus.get(msg.getContent());
					sf1.setLevel(true);
					if (level != null)
						sf1.setLevel(level + "%");
					else
						sf1.setLevel("0.0%");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {

					// Result 0 starts the upload using the message id as its identifier, unlike
					// the picture upload, which uses the guid. Results 1 and -1 move the message
					// to states 2 and -1.
					int issendOk = MyApp.myApp.upfileOk.get(msg.getContent());
					if (issendOk == 0) {
						try {
							MyApp.myApp.gFileUploader.uploadFile(msg
									.getLocalpath(), msg.getContent(), ""
									+ msg.getMsgid(), "", uploadFileListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (issendOk == 1) {
						saveCurrentMessageState(msg, 2);
						sf1.setLevel(false);
						mHandler.obtainMessage(0).sendToTarget();

					} else if (issendOk == -1) {
						saveCurrentMessageState(msg, -1);
						sf1.setLevel(false);
						mHandler.obtainMessage(0).sendToTarget();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 2:
				convertView = inflater.inflate(R.layout.item_file_upfile_to,
						null);
				sendFile sf2 = new sendFile(convertView);
				sf2.setTime(time0 + " " + time1);
				sf2.setTime(isShow);
				sf2.setFileName(remarkArrs[0]);
				sf2.setFileSize(remarkArrs[1]);
				sf2.setFileStyleIcon(remarkArrs[0]);
				sf2.setLevel(true);
				sf2.setLevel("\u53d1\u9001\u6210\u529f");
				sf2.setProgressbarState(View.GONE);
				setIconListener(umid, sf2.icon.icon, msg);
				setSenderReceiverIcon(sf2.icon, umid, MyApp.myApp.myName,
						position);
				break;

			case 3:
				convertView = inflater.inflate(R.layout.item_file_downfile_from,
						null);
				final downFile df3 = new downFile(convertView);
				df3.setTime(time0 + " " + time1);
				df3.setTime(isShow);
				df3.setButton(true);
				df3.setLevel(false);
				// The default save location is the download folder plus the base name of remark
				// field 0.
				final String localSavepath = FileUtils
						.getDownFilePath(getDownFileName(remarkArrs[0]));

				final String fileName3 = getDownFileName(remarkArrs[0]);
				Logger.O(" \u7b49\u5f85\u63a5\u6536 localsavepath:" + localSavepath);
				df3.btn_ok.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!checkNetAndSdCard()) {
							try {
								String savepath = localSavepath;
								File file = new File(localSavepath);
								// If a file already exists at the default path, a numbered copy
								// name is chosen instead. For example, an existing "report.pdf" is
								// split into "report" and its extension type, and getSaveFilePath
								// then returns the first free numbered name with that type.
								if (file.exists()) {
									String type = FileUtils
											.getExtensionName(fileName3);
									String fileName = fileName3;
									if (fileName3.contains(".")) {
										fileName = fileName3.substring(0,
												fileName3.lastIndexOf("."));
									}
									savepath = getSaveFilePath(fileName, type);
								}
								Logger.O("savepath:" + savepath);
								String gStr = msg.getGuid();
								MyApp.myApp.fileLoader
										.downloadFile(
												StringToolKit.notBlank(gStr) ? gStr
														: msg.getMsgid() + "",
												savepath, remarkArrs[4],
												file_fileEvent);
								// The database gets state 4 and the chosen path before the
								// message's own path is updated. Code 0 then redraws the row as
								// receiving.
								saveFileStateAndLocalPath(msg, 4, savepath);
								msg.setLocalpath(savepath);
								mHandler.obtainMessage(0).sendToTarget();

							} catch (Exception e) {
								// Code 3 shows the object string as a toast on the handler's
								// thread.
								mHandler.obtainMessage(3, "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25")
										.sendToTarget();
								e.printStackTrace();
							}
						}
					}
				});
				df3.btn_cancel.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling saves state 8 and hides the buttons at once, before the
						// redraw rebuilds the row.
						saveCurrentMessageState(msg, 8);
						df3.setButton(false);

						notifyDataSetChanged();

					}
				});
				df3.setLevel(false);
				df3.setFileDate(remarkArrs[2]);
				df3.setFileSize(remarkArrs[1]);
				df3.setFileName(remarkArrs[0]);
				df3.setFileStyleIcon(remarkArrs[0]);
				Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark());
				int senderUmid3 = msg.getUmid();
				String senderName3 = getName(msg.getName(), senderUmid3);
				setSenderIconListener(msg, df3.icon.icon);
				setSenderReceiverIcon(df3.icon, senderUmid3, senderName3,
						position);
				break;
			case 4:

				convertView = inflater.inflate(R.layout.item_file_downfile_from,
						null);
				downFile df4 = new downFile(convertView);
				df4.setTime(time0 + " " + time1);
				df4.setTime(isShow);
				df4.setButton(false);
				df4.setLevel(true);
				int senderUmid4 = msg.getUmid();
				String senderName4 = getName(msg.getName(), senderUmid4);
				setSenderIconListener(msg, df4.icon.icon);
				setSenderReceiverIcon(df4.icon, senderUmid4, senderName4,
						position);

				df4.setFileSize(remarkArrs[1]);
				df4.setFileName(remarkArrs[0]);
				df4.setFileStyleIcon(remarkArrs[0]);
				Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark());
				String df4md5 = FileUtils.getExtraInfos(msg.getRemark()).get(4);
				// The transfer thread is looked up by the default download path and the key from
				// extra info index 4. A Transferring thread has its download requested again.
				FileTransThreadManager.ThreadBean bean = MyApp.myApp.fileLoader
						.getThread(FileUtils.getDownFilePath(getDownFileName(msg.getRemark()
								.split(":")[0])), df4md5);
				if (bean != null
						&& bean.getStatus() == FileTransThreadManager.Status.Transferring) {
					MyApp.myApp.fileLoader.downloadPic("" + msg.getMsgid(), df4md5,
							getDownFileName(msg.getRemark().split(":")[0]), file_fileEvent);
				}

				try {

					// Download progress is read from MyApp.myApp by field 4. With no entry the row
					// shows a connecting text and hides the level.
					String getLevel = MyApp.myApp.downfileStatus
							.get(remarkArrs[4]);
					Logger.i("getLevel:" + getLevel);
					if (getLevel == null) {
						df4.setFileDate("\u6b63\u5728\u8fde\u63a5...");
						df4.setLevel(false);

					} else {
						df4.setFileDate("\u6b63\u5728\u63a5\u6536...");
						df4.setLevel(getLevel + "%");
						df4.setLevel(true);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {

					// Result 1 saves state 6 and result -1 saves state 5. A missing entry throws
					// while unboxing, and the catch only logs it.
					int fileStatus = MyApp.myApp.downfileOk.get(remarkArrs[4]);
					if (fileStatus == 1) {
						df4.setLevel(true);
						df4.setLevel("\u63a5\u6536\u5b8c\u6210");
						saveCurrentMessageState(msg, 6);

						mHandler.obtainMessage(0).sendToTarget();

					} else if (fileStatus == -1) {
						saveCurrentMessageState(msg, 5);
						mHandler.obtainMessage(0).sendToTarget();

					}
				} catch (Exception e) {
					Logger.i("\u63a5\u6536\u72b6\u6001\u672a\u66f4\u65b0");
				}
				break;
			case 5:

				convertView = inflater.inflate(R.layout.item_file_downfile_from,
						null);
				final downFile df5 = new downFile(convertView);
				df5.setTime(time0 + " " + time1);
				df5.setTime(isShow);
				df5.setButton(false);
				df5.setLevel(true);
				df5.setLevel("\u63a5\u6536\u5931\u8d25");

				df5.setProgressVisible(View.GONE);
				df5.level.append(Html.fromHtml("<br/><u>\u70b9\u51fb\u91cd\u6536</u>"));
				final String localpath5 = FileUtils
						.getDownFilePath(getDownFileName(remarkArrs[0]));
				Logger.O(" \u63a5\u6536\u5931\u8d25 localpath:" + localpath5);
				df5.level.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String gStr = msg.getGuid();
						// A retry downloads to the default path under field 4, saves state 4 and
						// removes the old result so the next redraw does not read the old failure
						// again.
						MyApp.myApp.fileLoader
								.downloadFile(StringToolKit.notBlank(gStr) ? gStr
										: msg.getMsgid() + "", localpath5,
										remarkArrs[4], file_fileEvent);
						saveCurrentMessageState(msg, 4);
						MyApp.myApp.downfileOk.remove(remarkArrs[4]);
						mHandler.obtainMessage(0).sendToTarget();
					}
				});
				int senderUmid5 = msg.getUmid();
				String senderName5 = getName(msg.getName(), senderUmid5);
				setSenderIconListener(msg, df5.icon.icon);
				setSenderReceiverIcon(df5.icon, senderUmid5, senderName5,
						position);

				df5.setFileSize(remarkArrs[1]);
				df5.setFileName(remarkArrs[0]);
				df5.setFileStyleIcon(remarkArrs[0]);
				Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark());
				break;
			case 6:

				convertView = inflater.inflate(R.layout.item_file_downfile_from,
						null);
				downFile df6 = new downFile(convertView);
				df6.setTime(time0 + " " + time1);
				df6.setTime(isShow);
				df6.setButton(false);
				df6.setLevel(true);
				df6.setLevel("\u63a5\u6536\u6210\u529f");
				df6.setProgressVisible(View.GONE);
				int senderUmid6 = msg.getUmid();
				String senderName6 = getName(msg.getName(), senderUmid6);
				setSenderIconListener(msg, df6.icon.icon);
				setSenderReceiverIcon(df6.icon, senderUmid6, senderName6,
						position);
				df6.setFileSize(remarkArrs[1]);
				df6.setFileName(remarkArrs[0]);
				df6.setFileStyleIcon(remarkArrs[0]);
				df6.setFileDate(remarkArrs[2]);
				Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark() + "LocalPath():"
						+ msg.getLocalpath());
				break;
			case 8:

				convertView = inflater.inflate(R.layout.item_file_downfile_from,
						null);
				downFile df8 = new downFile(convertView);
				df8.setTime(time0 + " " + time1);
				df8.setTime(isShow);
				df8.setButton(false);
				df8.setLevel(false);
				int senderUmid8 = msg.getUmid();
				String senderName8 = getName(msg.getName(), senderUmid8);
				setSenderIconListener(msg, df8.icon.icon);
				setSenderReceiverIcon(df8.icon, senderUmid8, senderName8,
						position);

				df8.setFileSize(remarkArrs[1]);
				df8.setFileName(remarkArrs[0]);
				df8.setFileStyleIcon(remarkArrs[0]);
				Logger.i("\u5f97\u5230\u6587\u4ef6\u4fe1\u606f\uff1a" + msg.getRemark());
				df8.setFileDate("\u5df2\u53d6\u6d88\u63a5\u6536");

				break;

			default:
				break;
			}

			break;

		case 5:

			switch (msg.getMsgstate()) {
			case 1:
			case 2:
				convertView = inflater.inflate(R.layout.item_location_to, null);
				final SendLocation tolocation = new SendLocation(convertView);
				tolocation.setProgressVisible(View.GONE);
				tolocation.setTime(time0 + " " + time1);
				tolocation.setTime(isShow);
				tolocation.setAddressinfor(msg.getContent());
				setIconListener(umid, tolocation.icon.icon, msg);
				setSenderReceiverIcon(tolocation.icon, umid,
						MyApp.myApp.myName, position);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent lbs = new Intent(context,
								LocationFromGaodeMap.class);
						// The remark holds latitude and longitude as its first two colon-separated
						// fields. For example, "31.2:121.5" gives a latitude of 31.2 and a
						// longitude of 121.5.
						double latitude = Double.parseDouble(msg.getRemark()
								.split(":")[0]);
						double longitude = Double.parseDouble(msg.getRemark()
								.split(":")[1]);
						Logger.O("longitude:" + longitude + " latitude:"
								+ latitude);
						lbs.putExtra("Latitude", latitude);
						lbs.putExtra("Lontitude", longitude);
						lbs.putExtra("addressinfor", msg.getContent());
						lbs.putExtra("isfrom_adapter_item", true);
						context.startActivity(lbs);
					}
				});
				convertView.setOnLongClickListener(null);
				break;
			case 3:
				convertView = inflater
						.inflate(R.layout.item_location_from, null);
				final SendLocation fromlocation = new SendLocation(convertView);
				fromlocation.setTime(time0 + " " + time1);
				fromlocation.setTime(isShow);
				fromlocation.setAddressinfor(msg.getKey0());
				int senderUmid3 = msg.getUmid();
				String senderName3 = getName(msg.getName(), senderUmid3);
				setSenderIconListener(msg, fromlocation.icon.icon);
				setSenderReceiverIcon(fromlocation.icon, senderUmid3,
						senderName3, position);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent lbs = new Intent(context,
								LocationFromGaodeMap.class);
						double latitude = Double.parseDouble(msg.getRemark()
								.split(":")[0]);
						double longitude = Double.parseDouble(msg.getRemark()
								.split(":")[1]);
						Logger.O("longitude:" + longitude + " latitude:"
								+ latitude);
						lbs.putExtra("Latitude", latitude);
						lbs.putExtra("Lontitude", longitude);
						lbs.putExtra("addressinfor", msg.getKey0());
						lbs.putExtra("isfrom_adapter_item", true);
						context.startActivity(lbs);
					}
				});
				convertView.setOnLongClickListener(null);
				break;
			case 6:
				// State 6 only inflates the layout, with no data bound to it.
				convertView = inflater.inflate(R.layout.item_file_voice_from,
						null);
				break;
			default:
				break;
			}

			break;

		case 6:
			// Card tags 0 and 2 are outgoing and tag 1 is incoming. Tag 2 takes its card text from
			// key0 instead of the content.
			switch (msg.getMsgtag()) { 
			case 0: 
			case 2: 
			{ 
				convertView = inflater.inflate(R.layout.messagedetailitem_personalinfor_to, null); 
				final SendPersonalCard sendPersonalCard = new SendPersonalCard(convertView); 
				sendPersonalCard.setTime(isShow); 
				sendPersonalCard.setTime(time0 + " " + time1); 
				setIconListener(umid, sendPersonalCard.icon.icon,msg); 
				setSenderReceiverIcon(sendPersonalCard.icon, umid,MyApp.myApp.myName, position);
				String msgContent="";
				if(msg.getMsgtag()==2)
					msgContent = msg.getKey0();
				else
					msgContent=msg.getContent();
				
				PersonalInfor personInfo = PersonalCardToolKit.spilitToPersonalInfor(msgContent); 
				
				if(msgContent!=null&&msgContent.length()>0){ 
					// The first colon-separated field of the card text is used as the display name
					// and as the source of the icon.
					String sendName =msgContent.split(":")[0]; 
					sendPersonalCard.setName(sendName); 
					sendPersonalCard.getFrameIcon().setIcon(sendName); 
					}

				sendPersonalCard.setUmid(personInfo.getMobile());
				
				try {
					// Sex "1" picks the girl background. Any other value, or an exception such as
					// a null sex, picks the boy background.
					if (personInfo.getSex().equals("1")) {
						sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_girl);
					} else {
						sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
					} 
				} catch (Exception e) {
					sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
				}
				final String s = msgContent;
				sendPersonalCard.content_messageDetail_to.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,Personal_Card.class);
						intent.putExtra("content", s);
						intent.putExtra(Personal_Card.TARGET, "cardlook");
						jumpToMultiCard(intent, s);
					}
				});
				break; 
			} 
			case 1: 
			{ 
				convertView = inflater.inflate(R.layout.messagedetailitem_personalinfor_from, null); 
				final SendPersonalCard receivePersonalCard = new SendPersonalCard(
					convertView); 
				receivePersonalCard.setTime(isShow); 
				receivePersonalCard.setTime(time0 + " " + time1);
				int senderUmid1 = msg.getUmid();
				String senderName1 = getName(msg.getName(), senderUmid1);
				setSenderIconListener(msg, receivePersonalCard.icon.icon);
				setSenderReceiverIcon(receivePersonalCard.icon, senderUmid1,senderName1, position);
				final String content = msg.getKey0(); 
				PersonalInfor personInfos = PersonalCardToolKit.spilitToPersonalInfor(content);
				
				if(content!=null&&content.length()>0){
					String sendName = content.split(":")[0]; 
					receivePersonalCard.setName(sendName);
					receivePersonalCard.getFrameIcon().setIcon(sendName, position);
				}
				
				receivePersonalCard.setUmid(personInfos.getMobile());
				if(personInfos.getSex()!=null&&personInfos.getSex().equals("1")){
					receivePersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_girl);
				}
				else{ 
					receivePersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
				}
				
				// State 1 marks an incoming card that has been saved; any other state shows the
				// unsaved text.
				if(msg.getMsgstate()==1){
					receivePersonalCard.setSaveSate("\u5df2\u4fdd\u5b58");
				}
				else
					receivePersonalCard.setSaveSate("\u672a\u4fdd\u5b58");
					receivePersonalCard.content_messageDetail_to.setOnClickListener(new View.OnClickListener() { 
				@Override 
				public void onClick(View v) {
					Intent intent = new Intent(context, Personal_Card.class);
					intent.putExtra(Personal_Card.TARGET, "cardlook");
					intent.putExtra("content", content);
					intent.putExtra("msgdate", msg.getMsgdate());
					// cards not yet saved carry the message along
					if (msg.getMsgstate() != 1) {
						jumpToMultiCard(intent, content, msg);
						return;
					}
					jumpToMultiCard(intent, content);
		        }
				});
				break; 
			}
			default:
				break;
			} 
			break;
		default:
			// Rows of any other type are logged and drawn as plain text. No resend or icon
			// listeners are wired for them.
			String strMsg = msg.EntityToString();
			Log.e("circlemsg", strMsg);
			switch (msg.getMsgtag()) {
			case 0:
				convertView = getView(context, R.layout.circle_chat_self);
				CircleChatItem chatItemSend = new CircleChatItem(convertView, 1);
				int myUmid = DataManager.getInstance().mySelf().UMId();
				Bitmap bm = getImageWithUmid(myUmid);
				if (bm != null) {
					Drawable d = new BitmapDrawable(bm);
					chatItemSend.selfItem.iconPanel.icon
							.setImageDrawable(d);
				} else {
					chatItemSend.selfItem.iconPanel
							.setIcon(MyApp.myApp.myName);
				}
				chatItemSend.selfItem.m_text.append(MyApp.myApp
						.appendExpression(msg.getContent()));
				setTextUrl(msg.getContent(), chatItemSend.selfItem.m_text);
				break;
			case 1:
				convertView = getView(context, R.layout.circle_chat_other);
				CircleChatItem chatItemReceive = new CircleChatItem(
						convertView, 2);
				int senderUmid = msg.getUmid();
				String senderName = getName(msg.getName(), senderUmid);
				chatItemReceive.setName(StringToolKit.isBlank(senderName) ? ""
						+ senderUmid : senderName);
				Bitmap bitmap = getImageWithUmid(senderUmid);
				if (bitmap != null)
					chatItemReceive.setIcon(bitmap);
				else {
					chatItemReceive.setIcon(senderName);
				}
				chatItemReceive.otherItem.o_text.append(MyApp.myApp
						.appendExpression(msg.getContent()));

				setTextUrl(msg.getContent(), chatItemReceive.otherItem.o_text);
				break;

			default:
				break;

			}
			break;
		}
		// Reached when no branch inflated a view and the list passed no view to reuse.
		if(null == convertView)
			convertView = getView(context, R.layout.circle_chat_other);

		return convertView;
	}

	private View getView(Context context, int layout) {
		return LayoutInflater.from(context).inflate(layout, null);
	}
    
	/**
	 * Holds the views of a card row, looked up once by id through BasePanel.load.
	 */
	private class SendPersonalCard extends BasePanel {
		private View mView;

		private IconPanel icon;
		private TextView sex;
		private TextView timeTv;
		private TextView name;
		private TextView umid;
		private TextView saveState;
		private LinearLayout content_messageDetail_to;
		private FrameLayout framlayout;
		private RelativeLayout msgDetailLayout;
		private FrameLayout line_panel;

		public SendPersonalCard(View view) {
			super(view);
			this.mView = view;
			this.init();
		}

		private void init() {
			icon = new IconPanel(mView);
			name = (TextView) this
					.load(R.id.name);
			sex = (TextView) this
					.load(R.id.sex);
			umid = (TextView) this
					.load(R.id.umid);

			saveState = (TextView) this
					.load(R.id.status);
			framlayout = (FrameLayout) load(R.id.icon_layout1);
			content_messageDetail_to = (LinearLayout) this
					.load(R.id.contentLL_messageDetail_to);
			line_panel = (FrameLayout) this.load(R.id.line);
			timeTv = (TextView) this.load(R.id.chat_time);
			msgDetailLayout = (RelativeLayout) this
					.load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);

			// Returning false leaves the long click unconsumed, so any handler further up the view
			// tree still receives it.
			content_messageDetail_to.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					return false;
				}
			});
		}

		@SuppressWarnings("unused")
		private void setTime(boolean flag) {
			line_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
			timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		@SuppressWarnings("unused")
		private void setTime(String time) {
			timeTv.setText(time);
		}

		private void setName(String nameStr) {
			name.setText(nameStr);
		}

		private void setUmid(String umidStr) {
			umid.setText(umidStr);
		}

		private void setSexBacground(int sourceID) {
			sex.setBackgroundResource(sourceID);

		}

		private void setSaveSate(String stateStr) {
			saveState.setText(stateStr);
		}

		/**
		 * Creates a new IconPanel over the icon frame on every call, so callers set the icon on
		 * the panel they get back.
		 */
		private IconPanel getFrameIcon() {
			IconPanel framIcon = new IconPanel(framlayout);
			return framIcon;
		}
	}

	/**
	 * Holds the views of an incoming file row. setButton toggles the accept and cancel panel, and
	 * setLevel toggles or fills the status panel.
	 */
	private class downFile extends BasePanel {
		private IconPanel icon;
		private TextView timeTv;
		private TextView file_style_iconTv;
		private TextView filenameTv;
		private TextView filesizeTv;
		private TextView filedateTv;
		private RelativeLayout level_panel;
		private FrameLayout line_panel;
		private TextView level;
		private Button btn_ok;
		private Button btn_cancel;
		private LinearLayout btn_panel;
		private ImageView status;
		private ProgressBar progressBar;
		private RelativeLayout msgDetailLayout;
		private View v;

		public downFile(View v) {
			super(v);
			this.v = v;
			this.init();
		}

		private void init() {
			icon = new IconPanel(v);
			timeTv = (TextView) this.load(R.id.chat_time);
			status = (ImageView) this.load(R.id.status_messageDetail_to);
			file_style_iconTv = (TextView) this.load(R.id.file_type_icon);
			filenameTv = (TextView) this.load(R.id.file_name);
			filesizeTv = (TextView) this.load(R.id.file_size);
			filedateTv = (TextView) this.load(R.id.file_date);
			level_panel = (RelativeLayout) this.load(R.id.level_panel);
			line_panel = (FrameLayout) this.load(R.id.line);
			level = (TextView) this.load(R.id.level);
			btn_ok = (Button) this.load(R.id.btn_ok);
			btn_cancel = (Button) this.load(R.id.btn_cancel);
			btn_panel = (LinearLayout) this.load(R.id.btn_panel);
			progressBar = (ProgressBar) this.load(R.id.progressBar1);

			msgDetailLayout = (RelativeLayout) this
					.load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
		}

		private void setLevel(boolean flag) {
			level_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setLevel(String str) {
			level.setText(str);
		}

		private void setTime(boolean flag) {
			line_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
			timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setTime(String time) {
			timeTv.setText(time);
		}

		private void setFileSize(long size) {
			filesizeTv.setText(StringToolKit.parseBytesUnit(size));
		}

		private void setFileSize(String str) {
			filesizeTv.setText(str);
		}

		private void setFileName(String str) {
			filenameTv.setText(str);
		}

		private void setButton(boolean flag) {
			btn_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setFileDate(String str) {
			filedateTv.setVisibility(View.VISIBLE);
			filedateTv.setText(str);
		}

		private void setProgressVisible(int flag) {
			if (progressBar != null)
				progressBar.setVisibility(flag);
		}

		/**
		 * The checks run in order and the first match wins, so a name matched by more than one
		 * check gets the earlier icon. A name matched by none gets the generic icon.
		 */
		private void setFileStyleIcon(String remarks) {
			if (FileUtils.isImageFile(remarks))
				file_style_iconTv
						.setBackgroundResource(R.drawable.file_icon_image);
			else if (FileUtils.isVideoFile(remarks))
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_video);
			else if (FileUtils.isAudioFile(remarks))
				file_style_iconTv
						.setBackgroundResource(R.drawable.file_icon_music);
			else if (FileUtils.isDocumentFile(remarks))
				file_style_iconTv
						.setBackgroundResource(R.drawable.file_icon_office);
			else if (FileUtils.isCompressedFile(remarks))
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_zip);
			else if (FileUtils.isPPtFile(remarks))
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_ppt);
			else if (FileUtils.isExcelFile(remarks))
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_excel);
			else
				file_style_iconTv
						.setBackgroundResource(R.drawable.file_icon_other);
		}
	}

	/**
	 * Holds the views of an incoming picture row. The size prompt view serves as its status text,
	 * and setTime(String) makes it visible.
	 */
	private class getPic extends BasePanel {
		private IconPanel icon;
		private Button btn_ok;
		private Button btn_cancel;
		private RelativeLayout msgDetailLayout;
		private RelativeLayout level_panel;
		private ImageView pic;
		private TextView time;
		private TextView date;
		private TextView level;
		private ProgressBar progressBar;
		private FrameLayout timePanle;
		private View v;

		public getPic(View v) {
			super(v);
			this.v = v;
			this.init();
		}

		private void init() {
			icon = new IconPanel(v);
			pic = (ImageView) this
					.load(R.id.content_messageDetail_from);
			time = (TextView) this
					.load(R.id.prompt_messageDetail_size);
			date = (TextView) this.load(R.id.chat_time);
			btn_ok = (Button) this.load(R.id.btn_ok);
			btn_cancel = (Button) this.load(R.id.btn_cancel);
			level_panel = (RelativeLayout) this.load(R.id.level_panel);
			level = (TextView) this.load(R.id.level);
			timePanle = (FrameLayout) this.load(R.id.line);
			progressBar = (ProgressBar) this.load(R.id.progressBar1);

			msgDetailLayout = (RelativeLayout) this.load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
			pic.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					return false;
				}
			});
		}

		private void setLevel(boolean flag) {
			level_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setLevel(String str) {
			level.setText(str);
		}

		private void setPicture(Bitmap bm) {
			pic.setImageBitmap(bm);
		}

		private void setTime(String str) {
			setTime(true);
			time.setText(str);
		}

		private void setTime(boolean flag) {
			time.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		/**
		 * Setting the date text also shows both the date and its separator frame.
		 */
		private void setDate(String str) {
			setDate(true);
			date.setText(str);

		}

		private void setDate(boolean flag) {
			date.setVisibility(flag ? View.VISIBLE : View.GONE);
			timePanle.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setProgressVisible(int flag) {
			if (progressBar != null)
				progressBar.setVisibility(flag);
		}
	}

	/**
	 * Holds the views of an outgoing picture row. The date prompt starts hidden, and setDate shows
	 * a fixed text whatever number it is given.
	 */
	private class sendPic extends BasePanel {
		private IconPanel icon;
		private TextView timeTv;
		private ImageView status;
		private ImageView picTv;
		private TextView sizeTv;
		private TextView dateTv;
		private RelativeLayout level_panel;
		private TextView level;
		private RelativeLayout msgDetailLayout;
		private ProgressBar progressBar;
		private FrameLayout timePanle;
		private View v;

		public sendPic(View v) {
			super(v);
			this.v = v;
			this.init();
		}

		private void init() {
			icon = new IconPanel(v);
			timeTv = (TextView) this.load(R.id.chat_time);
			status = (ImageView) this.load(R.id.status_messageDetail_to);
			picTv = (ImageView) this
					.load(R.id.content_messageDetail_to);
			sizeTv = (TextView) this
					.load(R.id.prompt_messageDetail_size);
			dateTv = (TextView) this
					.load(R.id.prompt_messageDetail_date);
			level_panel = (RelativeLayout) this.load(R.id.level_panel);
			level = (TextView) this.load(R.id.level);
			progressBar = (ProgressBar) this.load(R.id.progressBar1);
			dateTv.setVisibility(View.GONE);
			msgDetailLayout = (RelativeLayout) this
					.load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
			timePanle = (FrameLayout) this.load(R.id.line);
			picTv.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					return false;
				}
			});

		}

		private void setLevel(boolean flag) {
			level_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setLevel(String str) {
			level.setText(str);
		}

		private void setTime(boolean flag) {
			timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
			timePanle.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setTime(String time) {
			setTime(true);
			timeTv.setText(time);
		}

		private void setPicture(Bitmap bm) {
			picTv.setImageBitmap(bm);
		}

		private void setSize(long lenght) {
			sizeTv.setText(StringToolKit.parseBytesUnit(lenght));
		}

		private void setDate(int time) {
			dateTv.setVisibility(View.VISIBLE);
			dateTv.setText("\u5230\u671f");
		}

		private void setProgressVisible(int flag) {
			if (progressBar != null)
				progressBar.setVisibility(flag);
		}
	}

	/**
	 * Holds the views of a location row. setTime(boolean) toggles the header line and the time
	 * text together.
	 */
	private class SendLocation extends BasePanel {
		private IconPanel icon;
		private TextView timeTv;
		private TextView addressinfor;
		private TextView map_bg;
		private ProgressBar progress;
		private ImageView status;
		private RelativeLayout level_panel;
		private RelativeLayout msgDetailLayout;
		private TextView level;
		private FrameLayout line_panel;
		private View v;

		public SendLocation(View v) {
			super(v);
			this.v = v;
			this.init();
		}

		private void init() {
			icon = new IconPanel(v);
			timeTv = (TextView) this.load(R.id.chat_time);
			map_bg = (TextView) this
					.load(R.id.content_messageDetail_to);
			addressinfor = (TextView) this
					.load(R.id.content_messageDetail_addressinfor_to);
			line_panel = (FrameLayout) this.load(R.id.line);
			status = (ImageView) this.load(R.id.status_messageDetail_to);
			level_panel = (RelativeLayout) this.load(R.id.level_panel);
			line_panel = (FrameLayout) this.load(R.id.line);
			level = (TextView) this.load(R.id.level);
			progress = (ProgressBar) this.load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout) this
					.load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
		}

		private void setTime(boolean flag) {
			line_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
			timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setTime(String time) {
			timeTv.setText(time);
		}

		private void setAddressinfor(String addressinforstr) {
			addressinfor.setText(addressinforstr);
		}

		private void setProgressVisible(int flag) {
			if (progress != null)
				progress.setVisibility(flag);
		}
	}

	/**
	 * Holds the views of an outgoing file row. The icon choice in setFileStyleIcon follows the
	 * same order as in downFile.
	 */
	private class sendFile extends BasePanel {
	
		private IconPanel icon;
		private TextView timeTv;
		private TextView file_style_iconTv;
		private TextView filenameTv;
		private TextView filesizeTv;
		private TextView filedateTv;
		private RelativeLayout level_panel;
		private FrameLayout line_panel;
		private TextView level;
		private ImageView status;
		private ProgressBar progressBar;
		private RelativeLayout msgDetailLayout;
		private View v;

		public sendFile(View v) {
			super(v);
			this.v = v;
			this.init();
		}

		private void init() {
			icon = new IconPanel(v);
			timeTv = (TextView) this.load(R.id.chat_time);
			status = (ImageView) this.load(R.id.status_messageDetail_to);
			file_style_iconTv = (TextView) this.load(R.id.file_type_icon);
			filenameTv = (TextView) this.load(R.id.file_name);
			filesizeTv = (TextView) this.load(R.id.file_size);
			filedateTv = (TextView) this.load(R.id.file_date);
			level_panel = (RelativeLayout) this.load(R.id.level_panel);
			line_panel = (FrameLayout) this.load(R.id.line);
			level = (TextView) this.load(R.id.level);
			progressBar = (ProgressBar) this.load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout) this
					.load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
		}

		private void setLevel(boolean flag) {
			level_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setLevel(String str) {
			level.setText(str);
		}

		private void setTime(boolean flag) {
			line_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
			timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setTime(String time) {
			timeTv.setText(time);
		}

		private void setFileSize(long size) {
			filesizeTv.setText(StringToolKit.parseBytesUnit(size));
		}

		private void setFileSize(String str) {
			filesizeTv.setText(str);
		}

		private void setFileName(String str) {
			filenameTv.setText(str);
		}

		@SuppressWarnings("unused")
		private void setFileDate(int time) {
			filedateTv.setVisibility(View.VISIBLE);
			filedateTv.setText("\u5230\u671f");
		}

		private void setFileDate(String str) {
			filedateTv.setVisibility(View.VISIBLE);
			filedateTv.setText(str);
		}

		private void setProgressbarState(int style) {
			if (progressBar != null)
				progressBar.setVisibility(style);

		}

		private void setFileStyleIcon(String remarks) {
			if (FileUtils.isImageFile(remarks)) {
				file_style_iconTv
						.setBackgroundResource(R.drawable.file_icon_image);
			} else if (FileUtils.isVideoFile(remarks)) {
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_video);
			} else if (FileUtils.isAudioFile(remarks)) {
				file_style_iconTv
						.setBackgroundResource(R.drawable.file_icon_music);
			} else if (FileUtils.isDocumentFile(remarks)) {
				file_style_iconTv
						.setBackgroundResource(R.drawable.file_icon_office);
			} else if (FileUtils.isCompressedFile(remarks)) {
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_zip);
			} else if (FileUtils.isPPtFile(remarks)) {
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_ppt);
			} else if (FileUtils.isExcelFile(remarks)) {
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_excel);
			} else {
				file_style_iconTv
						.setBackgroundResource(R.drawable.file_icon_other);
			}

		}
	}

	/**
	 * Holds the views of a voice row. The playing background is an animation that is started
	 * through the adapter's handler.
	 */
	private class SendVoiceMessage extends BasePanel {
		private IconPanel icon;
		private TextView timeTv;
		private ImageView status;
		private TextView voiceBgTag;
		private TextView duringofvoice;
		private ProgressBar progressBar;
		private TextView level;
		private RelativeLayout level_panel;
		private LinearLayout content_linelayout;
		private FrameLayout line_panel;
		private RelativeLayout msgDetailLayout;
		private View v;

		public SendVoiceMessage(View v) {
			super(v);
			this.v = v;
			this.init();
		}

		private void init() {
			icon = new IconPanel(v);
			timeTv = (TextView) this.load(R.id.chat_time);
			voiceBgTag = (TextView) this
					.load(R.id.content_messageDetail_to);
			duringofvoice = (TextView) this
					.load(R.id.content_messageDetail_voicetime_to);

			line_panel = (FrameLayout) this.load(R.id.line);
			status = (ImageView) this.load(R.id.status_messageDetail_to);
			content_linelayout = (LinearLayout) this
					.load(R.id.contentLL_messageDetail_to);

			level_panel = (RelativeLayout) this.load(R.id.level_panel);

			line_panel = (FrameLayout) this.load(R.id.line);
			level = (TextView) this.load(R.id.level);
			progressBar = (ProgressBar) this.load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout) this
					.load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);

		}

		private void setLevel(boolean flag) {
			level_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setLevel(String str) {
			level.setText(str);
		}

		private void setTime(boolean flag) {
			line_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
			timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
		}

		private void setTime(String time) {
			timeTv.setText(time);
		}

		private void setDuringTime(String during) {
			// The duration text is shown followed by a fixed unit suffix.
			duringofvoice.setText(during + " \u79d2");
		}

		private void setProgressVisible(int flag) {
			if (progressBar != null)
				progressBar.setVisibility(flag);
		}

		private void setVoiceTag(boolean isplay) {
			if (!isplay) {
				voiceBgTag
						.setBackgroundResource(R.drawable.leaving_voice_message_middle_to);
			} else {
				// The background is cleared before the animated drawable is set. The cast then
				// needs voicemail_play to be an animation list.
				voiceBgTag.setBackgroundDrawable(new BitmapDrawable());
				voiceBgTag
						.setBackgroundResource(R.drawable.voicemail_play);

				frameanim = (AnimationDrawable) voiceBgTag.getBackground();

				// Code 1 is posted 100 ms later to start the animation, after the row has been
				// handed to the list.
				mHandler.sendEmptyMessageDelayed(1, 100);

			}
		}

		private void setFromVoiceTag(boolean isplay) {
			if (!isplay) {
				voiceBgTag
						.setBackgroundResource(R.drawable.leaving_voice_message_middle_from);
			} else {
				voiceBgTag.setBackgroundDrawable(new BitmapDrawable());
				voiceBgTag
						.setBackgroundResource(R.drawable.voicemail_from_play);

				frameanim = (AnimationDrawable) voiceBgTag.getBackground();

				mHandler.sendEmptyMessageDelayed(1, 100);

			}
		}

	}

	/**
	 * The color is read from resources on first use and cached in itemBgColor. A layout that is
	 * null is skipped.
	 */
	private void setItemBgColor(RelativeLayout layout) {
		if (layout != null) {
			if (this.itemBgColor == 0) {
				itemBgColor = context.getResources()
						.getColor(R.color.msg_detail);
			}
			layout.setBackgroundColor(itemBgColor);
		}
	}

	/**
	 * Clicking the user's own icon opens their card through MultiCardUtils.goCard, with the user's
	 * name and key, the given umid and the message's circle id in the intent.
	 */
	private void setIconListener(final int umid, View v, final CircleMessage circleMessage) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pCard = new Intent(context, Personal_Card.class);
				pCard.putExtra(Personal_Card.TARGET, "othersactivity");
				pCard.putExtra("LXMultiCardPathName", "\u7fa4\u7ec4");
                pCard.putExtra("LXMultiCardCircleId", circleMessage.getCircleid());
				
				MultiCardUtils.goCard(context, pCard, MyApp.myApp.myName,
						DataManager.getInstance().mySelf().key(), umid);

			}
		});

	}

	/**
	 * If the message has no name, the sender is looked up in the staff directory and an enterprise
	 * card opens only when a record is found. If it has a name, a circle chat card opens with the
	 * message attached.
	 */
	private void setSenderIconListener(final CircleMessage cm, View mView) {
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = cm.getName();
				final int umid = cm.getUmid();
				Intent pCard = new Intent(context, Personal_Card.class);
				if (StringToolKit.isBlank(name)) {
					if (umid > 0) {
						StaffInfoBean u = StaffInforBeanDao.queryOneByUmid(
								umid, MyApp.myApp.getOrgid());
						if (u != null) {
							pCard.putExtra(Personal_Card.TARGET, "enterprise");
							pCard.putExtra("phone", u.getPhone());
							pCard.putExtra("clickgroupno", u.getGroupNo());
							pCard.putExtra("staff", u);
							pCard.putExtra("LXMultiCardPathName", "\u7fa4\u7ec4");
                              MultiCardUtils.go(context, pCard, LXMultiCard.MultiCardType.Card, u.getName(),
                                        u.getPhone(), u.getUmid(), "enterprise", false);
						}
					}
				}
				else {
					pCard.putExtra(Personal_Card.TARGET, "circlechat");
					pCard.putExtra("data", cm);
					pCard.putExtra("LXMultiCardPathName", "\u7fa4\u7ec4");
                      MultiCardUtils.goCard(context, pCard, name, umid+"", umid);
				}
			}
		});

	}

	/**
	 * A resend needs a connection, a message, the chat screen and a non-empty local path. It saves
	 * state 1 and clears this message's progress and result before calling uploadPic, so the
	 * redraw starts from zero progress.
	 */
	private void reSendImage(CircleMessage msg, int umid) {
		if (MyApp.myApp.connNotificationState != 2) {
			UIToolKit.showToastShort(context,
					context.getString(R.string.no_net_contect));
		} else {
			if (msg != null) {
				if (Circle_Chat.chatAct != null
						&& msg.getLocalpath().length() > 0) {
					saveCurrentMessageState(msg, 1);
					upfileStatus.remove(msg.getContent());
					MyApp.myApp.upfileOk.remove(msg.getContent());

					mHandler.obtainMessage(0).sendToTarget();

					String gStr = msg.getGuid();
					Circle_Chat.chatAct.uploadPic(msg.getLocalpath(),
							msg.getContent(),
							StringToolKit.notBlank(gStr) ? gStr : ""
									+ msg.getMsgid());
				} else {
					UIToolKit.showToastShort(context, "\u91cd\u53d1\u5931\u8d25");
				}
			} else {
				UIToolKit.showToastShort(context, "\u6570\u636e\u9519\u8bef,\u4e0d\u80fd\u91cd\u53d1");
			}
		}
	}

	/**
	 * Same check as the overload without arguments, but toasts on the given context. It returns
	 * true only when there is no connection; missing storage shows a toast and still returns
	 * false.
	 */
	private boolean checkNetAndSdCard(Context myContext) {
		boolean needBreak = false;
		if (MyApp.myApp.connNotificationState != 2) {
			UIToolKit.showToastShort(myContext,
					myContext.getString(R.string.no_net_contect));
			needBreak = true;
		} else if (!MobileToolKit.isSDCardEnable()) {
			UIToolKit.showToastShort(myContext,
					myContext.getString(R.string.sdcard_unenable_convert_innerstore));
		}

		return needBreak;
	}

	/**
	 * Uses the cached icon for the umid when there is one. Otherwise the panel builds an icon from
	 * the name.
	 */
	private void setSenderReceiverIcon(IconPanel view, int umid, String name,
			int position) {
		Bitmap bitmap = MyApp.myApp.iconLoader.getIcon(umid);
		if (bitmap != null) {
			view.setIcon(bitmap);
		} else {
			view.setIcon(name);
		}
	}

	/**
	 * Returns the cached icon for the umid, or null when none is cached.
	 */
	private Bitmap getImageWithUmid(int umid) {
		Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
		if (bm == null)
			return null;
		return bm;
	}

	/**
	 * The row position of the last playback started from a click.
	 */
	private int selectpos;

	/**
	 * When nothing is playing, registers eh_play, shows the speaker bar and plays the file. When
	 * something is playing, only a click on the row drawn as playing stops it. The chat list's
	 * stack-from-bottom mode is also turned off when playback starts.
	 */
	private void playAudioOrStop(final String localpath, final int position,
			boolean isplay) {

		Logger.i("messageadapter", "playAudioOrStop");
		try {
			if (!RecordToFile.getInstance().isRunning()) {
				RecordToFile.setEventhandle(eh_play);
				setSpeakerViewShow();
				RecordToFile.getInstance().PlayRecordFile(localpath);
				selectpos = position;
				Circle_Chat.chatAct.logListView.setStackFromBottom(false);
			} else {
				if (isplay) {
					RecordToFile.getInstance().StopPlay();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads again into the message's existing local path, keyed by remark field 5 and reported
	 * to the activity's file_downFileEvent. It then saves state 4 and removes the old result so
	 * the row shows progress again.
	 */
	private void reReceiveVoiceFile(CircleMessage msg) {
		String vmd5 = msg.getRemark().split(":")[5];
		String gStr = msg.getGuid();
		MyApp.myApp.fileLoader
				.downloadFile(
						StringToolKit.notBlank(gStr) ? gStr : "" + msg.getMsgid(),
						msg.getLocalpath(), vmd5,
						Circle_Chat.chatAct.file_downFileEvent);
		saveCurrentMessageState(msg, 4);
		MyApp.myApp.downfileOk.remove(vmd5);

		mHandler.obtainMessage(0).sendToTarget();
	}

	/**
	 * Returns true only when the connection state is not 2. Missing storage shows a toast but
	 * returns false, so callers go ahead.
	 */
	private boolean checkNetAndSdCard() {
		boolean needBreak = false;
		if (MyApp.myApp.connNotificationState != 2) {
			UIToolKit.showToastShort(context,
					context.getString(R.string.no_net_contect));
			needBreak = true;
		} else if (!MobileToolKit.isSDCardEnable()) {
			UIToolKit.showToastShort(context,
					context.getString(R.string.sdcard_unenable_convert_innerstore));
		}
		return needBreak;
	}

	/**
	 * Stops any clip that is playing, then starts the given file with eh_play. If the file is
	 * missing, only a toast is shown.
	 */
	private void autoPlay(String str) {
		Logger.O("autoPlay detail.getLocalPath():" + str);
		File file = new File(str);
		if (!file.exists()) {
			UIToolKit.showToastShort(context, "\u6587\u4ef6\u4e0d\u5b58\u5728");
		} else {
			try {
				if (RecordToFile.getInstance().isRunning()) {
					RecordToFile.getInstance().StopPlay();
				}
				if (!RecordToFile.getInstance().isRunning()) {
					RecordToFile.setEventhandle(eh_play);
					setSpeakerViewShow();
					RecordToFile.getInstance().PlayRecordFile(str);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Turns on the loudspeaker when it is off or when isOutSpeak is false, then reads the output
	 * again. The two bar labels are set from that output and from isRealtimePlay before the bar is
	 * shown.
	 */
	private void setSpeakerViewShow() {
		boolean speakstatu = AudioDevice.isSpeaker();
		if (!speakstatu || !Circle_Chat.chatAct.isOutSpeak) {
			AudioDevice.useSpeaker(context, Circle_Chat.chatAct.isOutSpeak);
			speakstatu = AudioDevice.isSpeaker();
		}
		if (speakstatu) {
			Circle_Chat.chatAct.tv_innerSpeak.setText("\u626c\u58f0\u5668\u6a21\u5f0f");
		} else {
			Circle_Chat.chatAct.tv_innerSpeak.setText("\u542c\u7b52\u6a21\u5f0f");
		}
		if (Circle_Chat.chatAct.isRealtimePlay) {
			Circle_Chat.chatAct.tv_outSpeak.setText("\u5b9e\u65f6\u64ad\u653e");
		} else {
			Circle_Chat.chatAct.tv_outSpeak.setText("\u70b9\u51fb\u64ad\u653e");
		}
		Circle_Chat.chatAct.speakLinelayout.setVisibility(View.VISIBLE);
	}

	// finds a free numbered copy name in the download folder
	private String getSaveFilePath(String filename, String type) {
		// Numbers run from 0 up to one less than the count of entries in the download folder, and
		// the first name that does not exist is returned. It returns null if every candidate
		// exists, which includes an empty folder.
		String downpath = FileUtils.getDownFilePath();
		Logger.O("downpath:" + downpath + " filename:" + filename + " type:"
				+ type);
		String path = null;
		File file = new File(downpath);
		File[] fileArr = file.listFiles();
		for (int i = 0; i < fileArr.length; i++) {
			String nFiepath = downpath + "/" + filename + "_\u526f\u672c" + i + "."
					+ type;
			Logger.O("nFiepath:" + nFiepath);
			File f = new File(nFiepath);
			if (!f.exists()) {
				path = nFiepath;
				break;
			}

		}
		Logger.O("path:" + path);
		return path;
	}

	// keeps only the last name component of a received file name
	private String getDownFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Keeps only the last path component, so "a/b/c.txt" becomes "c.txt".
		return new File(fileName).getName();
	}

	/**
	 * The row is matched by tag, date and umid, so every row sharing all three is updated. The
	 * in-memory state is changed after the database write.
	 */
	public void saveCurrentMessageState(CircleMessage message, int which) {
		CircleMessagesDB mdd = new CircleMessagesDB(context);
		mdd.open();
		mdd.updateOneDataByUmid(message.getMsgtag(), message.getMsgdate(),
				which, message.getUmid());
		mdd.close();
		message.setMsgstate(which);
	}

	/**
	 * Same matching as saveCurrentMessageState, and it also stores the local path the download is
	 * saved to.
	 */
	private void saveFileStateAndLocalPath(CircleMessage message, int which,
			String localpath) {
		CircleMessagesDB mdd = new CircleMessagesDB(context);
		mdd.open();
		mdd.updateOneFileLocalpathAndState(message.getMsgtag(),
				message.getMsgdate(), which, message.getUmid(), localpath);
		mdd.close();
		message.setMsgstate(which);
	}

	/**
	 * Passes the name and mobile number parsed from the card text, or empty strings when parsing
	 * gives null, to the card screen.
	 */
	private void jumpToMultiCard(Intent intent, String content) {
		PersonalInfor personalInfor = PersonalCardToolKit
				.spilitToPersonalInfor(content);
		String name = "";
		String number = "";
		if (personalInfor != null) {
			name = personalInfor.getName();
			number = personalInfor.getMobile();
		}
		String pathname = "\u7fa4\u7ec4";
		intent.putExtra("LXMultiCardPathName", pathname);
		MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Card, name, number, 0, "cardlook", false);
	}

	/**
	 * Same as the two-argument version, and it also attaches the message so the card screen
	 * receives it.
	 */
	private void jumpToMultiCard(Intent intent, String content,
			CircleMessage message) {
		PersonalInfor personalInfor = PersonalCardToolKit
				.spilitToPersonalInfor(content);
		String name = "";
		String number = "";
		if (personalInfor != null) {
			name = personalInfor.getName();
			number = personalInfor.getMobile();
		}
		String pathname = "\u7fa4\u7ec4";
		intent.putExtra("LXMultiCardPathName", pathname);
		intent.putExtra("LXMultiCardCircleMessage", message);
		MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Card, name, number, 0, "cardlook", false);
	}

	/**
	 * For sent pictures: a local path containing ":" is swapped for the download path of remark
	 * field 0. For received pictures the thumbnail "min_" plus extra info index 0 is used, from
	 * inner storage without an SD card or external storage otherwise. ".jpg" is added when no
	 * plain file exists.
	 */
	private String getImagePath(CircleMessage msg, boolean isSend) {
		String path = "";
		if (isSend) {
			if (msg.getLocalpath().contains(":"))
				path = FileUtils
						.getDownFilePath(msg.getRemark().split(":")[0]);
			else
				path = msg.getLocalpath();

		} else {
			String md5 = FileUtils.getExtraInfos(msg.getRemark()).get(0);
			if (MobileToolKit.isSDCardEnable() == false) {
				String src = FileStoreToolkit.getInnerStoreFile(MyApp.myApp,
						"min_" + md5, "").getAbsolutePath();
				File f = new File(src);
				if (f == null || !f.isFile()) {
					path = src + ".jpg";
				} else {
					path = src;
				}
			} else {
				path = Environment.getExternalStorageDirectory()
						+ "/umcall/um_file/" + "min_" + md5;
				File f = new File(path);
				if (f == null || !f.isFile()) {
					path = path + ".jpg";
				}
			}
		}
		return path;
	}

	/**
	 * Like getImagePath but without the "min_" prefix. With an SD card it tries the message's
	 * local path first, then the external file by key, then the same path with ".jpg".
	 */
	private String getFileImagePath(CircleMessage msg, boolean isSend) {
		String path = "";
		if (isSend) {
			if (msg.getLocalpath().contains(":"))
				path = FileUtils
						.getDownFilePath(msg.getRemark().split(":")[0]);
			else
				path = msg.getLocalpath();

		} else {
			String md5 = FileUtils.getExtraInfos(msg.getRemark()).get(0);
			if (MobileToolKit.isSDCardEnable() == false) {
				String src = FileStoreToolkit.getInnerStoreFile(MyApp.myApp,
						md5, "").getAbsolutePath();
				File f = new File(src);
				if (f == null || !f.isFile()) {
					path = src + ".jpg";
				} else {
					path = src;
				}
			} else {
				path = msg.getLocalpath();
				File f1 = new File(path);
				if (f1 == null || !f1.isFile()) {
					path = Environment.getExternalStorageDirectory()
							+ "/umcall/um_file/" + md5;
					File f2 = new File(path);
					if (f2 == null || !f2.isFile()) {
						path = path + ".jpg";
					}
				}
			}
		}
		return path;
	}

	/**
	 * imageUrls holds picture paths in browse order, imagePosMap maps each guid to its index in
	 * imageUrls, and imagePos is the last index given out.
	 */
	private ArrayList<String> imageUrls;
	private Map<String, Integer> imagePosMap;
	private int imagePos = -1;

	@SuppressWarnings("null")
	public void handleImage() {
		imagePos = -1;
		imageUrls = new ArrayList<String>();
		imagePosMap = new HashMap<String, Integer>();
		imageList = new ArrayList<CircleMessage>();
		if (msgList != null) {
			for (CircleMessage msg : msgList) {
				switch (msg.getMsgtype()) {
				case 2:
					if(!imageList.contains(msg)){
					switch (msg.getMsgstate()) {
					case 1:
					case -1:
					case 2:
						imageUrls.add(getFileImagePath(msg, true));
						// The pre-increment makes the first picture index 0, the second 1, and so
						// on, matching its place in imageUrls.
						imagePosMap.put(msg.getGuid(), ++imagePos);
						imageList.add(msg);
						break;

					case 6:
						imageUrls.add(getImagePath(msg, false));
						imagePosMap.put(msg.getGuid(), ++imagePos);
						imageList.add(msg);
						break;

					default:
						break;
					}
					}
					// falls through to the file check below
				case 3:
					if(!imageList.contains(msg)){
					String path = msg.getLocalpath();
					// If the local path does not exist, the download path of remark field 0 is
					// tried instead.
					File f = new File(path);
					if (!f.exists()) {
						path = FileUtils.getDownFilePath(msg.getRemark()
								.split(":")[0]);
						f = new File(path);
					}
					switch (msg.getMsgstate()) {
					case -1:
					case 1:
					case 2:

						if (f.exists()) {
							if (FileUtils.isImageFile(f.getName())) {
								imageUrls.add(getFileImagePath(msg, true));
								imagePosMap.put(msg.getGuid(), ++imagePos);
								imageList.add(msg);
							}
						}
						break;

					case 6:
						if (f.exists()) {
							if (FileUtils.isImageFile(f.getName())) {
								imageUrls.add(getFileImagePath(msg, false));
								imagePosMap.put(msg.getGuid(), ++imagePos);
								imageList.add(msg);
							}
						}
						break;

					default:
						break;
					}
						// This break sits inside the duplicate check; a message that is already
						// indexed goes on to the default case, which also breaks.
						break;
					}
				default:
					break;
				}
			}
		}

	}

	/**
	 * Records the clicked row on Circle_Chat and opens the picture browser at the message's index.
	 * A guid missing from the map leaves the index at -1, and nothing opens.
	 */
	public void clickToViewPicture(int pos, CircleMessage msg, boolean isSend) {
		Circle_Chat.position = pos;
		int imagePos = -1;
		if (imagePosMap != null && msg != null) {
			try {
				imagePos = imagePosMap.get(msg.getGuid());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (imagePos != -1)
				imageBrower(imagePos, imageUrls);
		}
	}

	/**
	 * Passes the paths, the start index and the picture message list to ImagePagerActivity.
	 */
	private void imageBrower(int position, ArrayList<String> urls) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_circlelist", imageList);
		context.startActivity(intent);
	}

	/**
	 * Replaces the stored row with a new one that has the same date, a new pack id and a random
	 * UUID, then sends it. The pack id is read first and incremented last, after the message has
	 * been registered under it.
	 */
	private void ReSendTxtMessage(CircleMessage circleMessage) {
		String content = circleMessage.getContent();
		Logger.O("ReSendTxtMessage content:" + content);
		int circlemsgid = MyApp.myApp.packid;
		int circleid = circleMessage.getCircleid();
		CircleMessagesDB circleMessageDB = new CircleMessagesDB(context);
		circleMessageDB.open();
		long lastSendTime = circleMessage.getMsgdate();
		// The old row is matched by state and date, so it must still hold the state it was drawn
		// with.
		circleMessageDB.deleteOneData(circleMessage.getMsgstate(),
				circleMessage.getMsgdate());
		UUID uuid = UUID.randomUUID();
		// Reusing the old date keeps the resent message in the same place in date order.
		circleMessageDB.insertData(
				lastSendTime,
				content,
				"",
				DataManager.getInstance().mySelf().UMId(),
				MyApp.myApp.myName, circleid, circlemsgid, 0,
				0, 0, uuid,
				0);

		circleMessageDB.close();
		try {
			MyApp.myApp.circleexchangeinfor.sendCircleMessageToServer(
					circleid, 0, content, circlemsgid, uuid);
		} catch (Exception e) {
			// A send that throws marks the message as failed through ProtocolUtil using the same
			// date and content.
			ProtocolUtil.updateCircleMessageSendFailed(lastSendTime, true,
					content);
			e.printStackTrace();
		}

		CircleMessage cmsg = new CircleMessage();
		cmsg.setContent(content);
		cmsg.setMsgdate(lastSendTime);
		cmsg.setUmid(DataManager.getInstance().mySelf().UMId());

		// The pack id and guid maps let later server replies find this message by either key.
		MyApp.myApp.packidMap.put(circlemsgid, cmsg);
		String uuidstr = uuid.toString();
		cmsg.setGuid(uuidstr);
		MyApp.myApp.guidMap.put(uuidstr, cmsg);
		MyApp.myApp.packid++;

	}

	private Map<String, Bitmap> picMap = null;

	/**
	 * Caches bitmaps by name. Sent pictures load a short version by name, and received ones load
	 * from the download folder. The bitmap is set on the panel only when found.
	 */
	private Bitmap showPic(BasePanel view, boolean isSendPic, String name) {
		Bitmap bm = null;
		if (StringToolKit.notBlank(name)) {
			if (picMap != null) {
				bm = picMap.get(name);
			} else {
				picMap = new HashMap<String, Bitmap>(8);
			}
			if (bm == null) {
				if (isSendPic) {
					bm = FileUtils.getUMPicShort(name);
				} else {
					bm = FileUtils.getDownLoadPic("um_file", name);
				}
				// A null result is stored too, but since the lookup only loads when bm is null, a
				// missing picture is tried again on each call.
				picMap.put(name, bm);
			}
		}
		if (bm != null) {
			if (isSendPic) {
				((sendPic) view).setPicture(bm);
			} else {
				((getPic) view).setPicture(bm);
			}
		}
		return bm;
	}

	/**
	 * Finds the picture file for the key at extra info index 4, either in the external temp or
	 * download folder or in inner storage, and returns its byte count. It returns 0 when no path
	 * is found or the file cannot be read.
	 */
	private int getPicLen(CircleMessage message, boolean isSend) {
		int picLen = 0;
		String picPath = null;
		String remark = message.getRemark();
		String fileMd5 = FileUtils.getExtraInfos(remark).get(4);

		if (MobileToolKit.isSDCardEnable()) {
			if (isSend) {
				String pathStr = Environment.getExternalStorageDirectory()
						+ "/umcall/um_temp/" + fileMd5;
				File file = new File(pathStr);
				if (file != null && file.isFile()) {
					picPath = pathStr;
				}

			} else {
				String path = Environment.getExternalStorageDirectory()
						+ "/umcall/um_file/" + fileMd5;
				File f = new File(path);
				if (f == null || !f.isFile()) {
					picPath = path + ".jpg";
				} else {
					picPath = path;
				}
			}
		} else {
			String src = FileStoreToolkit.getInnerStoreFile(MyApp.myApp,
					fileMd5, isSend ? ".jpg" : "").getAbsolutePath();
			if (!isSend) {
				File file = new File(src);
				if (!file.isFile()) {
					picPath = src + ".jpg";
				}
			} else {
				picPath = src;
			}
		}
		if (StringToolKit.notBlank(picPath)) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(picPath));
				// For a stream just opened on a local file, available returns the file's length in
				// bytes as an int.
				picLen = fis.available();
			} catch (Exception e) {
				e.printStackTrace();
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
		return picLen;
	}

	private int itemBgColor = 0;

	/**
	 * Sorts by date, oldest first. Equal dates compare as 0, and null messages sort first.
	 */
	private class CircleMessageComparator implements Comparator<CircleMessage> {

		@Override
		public int compare(CircleMessage m1, CircleMessage m2) {
			if (m1 == null || m2 == null)
				return (m1 == null ? 0 : 1) - (m2 == null ? 0 : 1);
			long d1 = m1.getMsgdate();
			long d2 = m2.getMsgdate();
			return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
		}
	}

	/**
	 * Underlines the first URL in the content and opens it in the in-app browser on click.
	 * Otherwise, content made only of digits is shown blue and underlined, and a click dials it.
	 */
	private void setTextUrl(String content, TextView textView) {
		String url = StringToolKit.getUrl(content);
		if (StringToolKit.notBlank(url)) {
			int startIndex = content.indexOf(url);
			int endIndex = startIndex + url.length();
			String strLeft = "";
			String strRight = "";
			if (startIndex > 0) {
				strLeft = content.substring(0, startIndex);
			}
			if (endIndex < content.length()) {
				strRight = content.substring(url.length() + startIndex);
			}
			SpannableStringBuilder urlText = new SpannableStringBuilder();
			urlText.append(MyApp.myApp.appendExpression(strLeft));
			urlText.append(Html.fromHtml("<u>" + url + "</u>"));
			urlText.append(MyApp.myApp.appendExpression(strRight));
			textView.setText(urlText);
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String urlNew = url;
					if (!(url.startsWith("http://") || url
							.startsWith("https://"))) {
						urlNew = "http://" + url;
					}
					Intent web = new Intent(context, UMWebBowser.class);
					Recommend rec = new Recommend();
					rec.setUrlStr(urlNew);
					UMTaxBean tax = new UMTaxBean();
					tax.setEditmode(0);
					web.putExtra("Recommend", rec);
					web.putExtra("bean", tax);

					context.startActivity(web);
				}
			});
		} else if (StringToolKit.isOnlyNum(content)) {
			// a plain number is shown as an underlined, callable link
			SpannableStringBuilder builder = new SpannableStringBuilder(content);
			// 0xFF0000FF is opaque blue, applied over the whole number.
			ForegroundColorSpan blueSpan = new ForegroundColorSpan(0xFF0000FF);
			builder.setSpan(blueSpan, 0, builder.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			textView.getPaint().setAntiAlias(true);
			textView.setText(builder);
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_CALL dials at once instead of opening the dialer, so the app needs
					// the call permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + content));
					context.startActivity(intent);
				}
			});
		}
	}
}
