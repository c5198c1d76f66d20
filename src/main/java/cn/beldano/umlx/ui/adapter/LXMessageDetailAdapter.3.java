package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import cn.beldano.enterprise.toolkit.imager.ImagePagerActivity;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.SupervisedMessage;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.FileStoreToolkit;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LXMessageDetailAdapter extends BaseAdapter {
	public static ArrayList<MessageDetail> imageList;
	public static ArrayList<MessageDetail> msglist;
	private Map<String, Integer> imagePosMap;
	private int imagePos = -1;
	public HashMap<String, String> upfileStatus = new HashMap<String, String>();
	public HashMap<String, Integer> upfileOk = new HashMap<String, Integer>();
	int selectpos;
	private String number;
	private MessageDetailDBAdapter dbAdapter;
	private ArrayList<String> imageUrls;
	private int umid;// 联系人UMID
	private Context myContext;

	public Handler refreshHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Only message 0 refreshes, and only while the detail screen exists.
				if (LXMultiMessageDetail.act != null) {
					notifyDataSetChanged();
				}
				break;
			}
		}
	};

	private void setIconListener(View v) {
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int myumid = DataManager.getInstance().mySelf().UMId();
				// Only another contact's icon moves the pager to page 1; clicking one's own icon
				// does nothing.
				if (myumid != umid) {
					LXMultiMessageDetail.act1.setViewpageShowLocation(1);
				}
			}
		});
	}

	private void setIconListener(int umid, View v) {
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int myumid = DataManager.getInstance().mySelf().UMId();
				// Compares against the umid passed in, not the adapter's field.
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
		PersonalInforDB db = new PersonalInforDB(context);
		db.inserOneData(mpersonnalInfor, 1);
	}

	/**
	 * 在下载目录中找一个还不存在的副本文件名
	 */
	private String getSaveFilePath(String filename, String type) {
		String path = null;
		String downpath = FileUtils.getDownFilePath();
		Logger.O("downpath:" + downpath + " filename:" + filename + " type:" + type);
		File file = new File(downpath);
		File[] fileArr = file.listFiles();
		// Candidate names are tried with suffixes 0 to n-1, where n is the number of entries
		// already in the download directory. For filename "a", type "jpg" and 3 entries, it tries
		// a_副本0.jpg, a_副本1.jpg and a_副本2.jpg, and the first missing one wins. If all exist, or the
		// directory is empty, the result is null.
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

		Bitmap bitmap = MyApp.myApp.iconLoader.getIcon(constansUMID);
		if (bitmap != null) {
			view.setIcon(bitmap);
		} else {
			view.setIcon(name);
		}

	}

	private void autoPlay(String localpath) {
		File file = new File(localpath);
		if (!file.exists()) {
			UIToolKit.showToastShort(myContext, "文件不存在");
		} else {
			try {
				if (RecordToFile.getInstance().isRunning()) {//判断是否正在播放，是：停止播放，
					RecordToFile.getInstance().StopPlay();
				}
				// isRunning is checked again after StopPlay, so a new file starts only if the
				// previous playback really stopped.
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
		boolean speakstatu = AudioDevice.isSpeaker();
		Logger.i("messageadapter", "setSpeakerViewShow speakstatu:"+speakstatu+" LXMultiMessageDetail.act.isOutSpeak:"+LXMultiMessageDetail.act.isOutSpeak);
		// When the speaker is already on and speaker output is wanted, nothing is changed.
		// Otherwise the wanted mode is applied and the state is read again, so the label shows the
		// device's actual mode.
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

	private void playAudioOrStop(String localpath, int position, boolean isplay) {
		Logger.i("messageadapter", "playAudioOrStop");
		try {
			// Playback starts only when nothing is playing. While something plays, it stops only
			// when isplay is true; otherwise the call does nothing.
			if (!RecordToFile.getInstance().isRunning()) {
				RecordToFile.setEventhandle(eh_play);
				setSpeakerViewShow();
				RecordToFile.getInstance().PlayRecordFile(localpath);
				// Records the row whose audio is now playing.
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
		// Only state 2 allows a resend; any other state just shows the no-network toast.
		if (MyApp.myApp.connNotificationState != 2) {
			UIToolKit.showToastShort(myContext,
					myContext.getString(R.string.no_net_contect));
		} else if (msg != null) {
			if (LXMultiMessageDetail.act != null
					&& msg.getLocalPath().length() > 0) {
                // The state is reset, and the upload entries keyed by content are cleared before
                // the refresh, so the row does not show old progress while the new upload starts.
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
		Long date = detail.date();
		// Throws NumberFormatException when the stored umid is not numeric.
		int touid = Integer.parseInt(detail.getUmid());
		String remark = detail.getRemark();
		double latitude = 0, longtitude = 0;
		// The remark is expected as "lat:lng", for example "31.2:121.5". Without a colon, both
		// coordinates stay 0. A non-numeric part throws NumberFormatException to the caller.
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
		// Holding msgLock keeps the guid, the monitorMap entry, the database row, the send and the
		// id increment together as one step for every other holder of the lock.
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
			// The old row with the same type and date is deleted before the new one is inserted. A
			// resend therefore replaces the message instead of adding a duplicate.
			dbAdapter.deleteOneData(6000, date);
			dbAdapter
					.insertFileData_Umid(6000, detail.content(), date, number,
							1, detail.getRemark(), "", umid, "", uuid == null ? ""
									+ MyApp.myApp.messageId : uuid.toString(),
							"[位置]", detail.getIsimportant(), detail.getIsread());
			dbAdapter.close();
			MyApp.myApp.message.sendMessage(umid,
					MyApp.myApp.messageId, detail.content(),
					(byte) 5, infos, uuid,
					detail.getIsimportant());
			MyApp.myApp.beginMsgMonitor(0, monitorMsg);
			// The id resets to 0 at Integer.MAX_VALUE, and the increment below then makes it 1, so
			// it never overflows to a negative value. The message just sent used the value before
			// the increment.
			if (MyApp.myApp.messageId == Integer.MAX_VALUE)
				MyApp.myApp.messageId = 0;
			MyApp.myApp.messageId++;
		}
	}

	/**
	 * Returns true only when the network state is not 2, which blocks the caller. A missing SD
	 * card only shows a warning and still returns false.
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
		PersonalInfor personalInfor = PersonalCardToolKit
				.spilitToPersonalInfor(content);
		String name = "";
		String number = "";
		// If the card text cannot be parsed, the card opens with an empty name and number.
		if (personalInfor!=null) {
			 name = personalInfor.getName();
			 number = personalInfor.getMobile();
		}
		String pathname = LXMultiCard.pathName;
		intent.putExtra("LXMultiCardPathName",pathname);
		MultiCardUtils.go(myContext, intent, LXMultiCard.MultiCardType.Card, name, number, 0, "cardlook", false);
	}

	private void reReceiveVoiceFile(MessageDetail msg) {
		MyApp.myApp.fileLoader.downloadFile(msg.getMsgid(), msg.getLocalPath(),
				msg.content(), LXMultiMessageDetail.act.downFileEvent);
		// The download starts first. Then the state is set, and the earlier finished marker is
		// removed so the row shows as downloading again.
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
		String src = "";
		
		if (MobileToolKit.isSDCardEnable()) {
			if (fromMe) {
				String p = msg.getLocalPath();
				// A local path containing ":" is resolved from the first part of the remark, not
				// used directly.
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
				File f = new File(src);
				if (f.isFile()) {
					src = "";
				}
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
				File f = new File(src);
				if (f.isFile()) {
					src = "";
				}
			}
		}
		
		
		return src;
	}
	
	/**
	 * 显示图片时，整理成imageUrls、imageList
	 */
	public void handleImage() {
		// All three collections are rebuilt together, so each value in imagePosMap is an index
		// into imageUrls and imageList. The pre-increment makes the first image 0. For example, a
		// picture, a non-image file and another picture get positions 0 and 1.
		imagePos = -1;
		imageUrls = new ArrayList<String>();
		imagePosMap = new HashMap<String, Integer>();
		imageList = new ArrayList<MessageDetail>();
		if (msglist != null) {
			for (MessageDetail msg : msglist) {
				switch (msg.type()) {
				case 3000:// 图片
					// Duplicate detection depends on MessageDetail equality.
					if (!imageList.contains(msg)) {
						switch (msg.getSavestate()) {
						case -1:
						case 2:
							imageUrls.add(getFileImagePath(msg, true));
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
				case 4000:// 文件
					if (!imageList.contains(msg)) {
						String path = msg.getLocalPath();
						File f = new File(path);
						switch (msg.getSavestate()) {
						case -1:
						case 2:

							// File messages count only when the local file exists and has an image
							// name.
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
		LXMultiMessageDetail.selection = position;
		if (imagePosMap!=null&&msg!=null) {
			int mypos = -1;
			try {
				// An id missing from the map unboxes null and throws. The exception is caught, so
				// mypos stays -1 and no viewer opens.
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
		Intent intent = new Intent(myContext, ImagePagerActivity.class);
		// The list and the URLs are in the same order, so image_index selects the matching entry
		// in both.
		intent.putExtra("image_list", imageList);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);

		myContext.startActivity(intent);
	}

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
					// When no thumbnail is found, the ".jpg" path is used without checking that it
					// exists. If opening it fails, the length is 0.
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
				// available() on a freshly opened file stream is used as the file length. The
				// result is 0 when there is no path or the open fails.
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


}
