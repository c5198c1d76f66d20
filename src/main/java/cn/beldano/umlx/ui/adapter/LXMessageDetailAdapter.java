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

public class LXMessageDetailAdapter extends BaseAdapter {
	public static final int TYPE_FILE = 4000;
	public static final int TYPE_IMAGE = 3000;
	public static final int TYPE_LBS = 6000;
	public static final int TYPE_NORMAL_TEXT = 0;
	public static final int TYPE_PCARD = 2000;
	public static final int TYPE_VOICE = 5000;

	/**
	 * Time of day in 24-hour form, such as 14:05.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
	public ArrayList<Boolean> timeable = new ArrayList<Boolean>();
	private LayoutInflater li;// layout解析器
	private IFileUploadCallBack uploadPicListener;
	private IFileUploadCallBack uploadFileListener;
	private TransFile.EventHandler fileEvent;
	private TransFile.EventHandler file_fileEvent;
	public HashMap<String, String> upfileStatus = new HashMap<String, String>();
	public HashMap<String, String> downfileStatus = new HashMap<String, String>();
	public HashMap<String, Integer> upfileOk = new HashMap<String, Integer>();
	public HashMap<String, Integer> downfileOk = new HashMap<String, Integer>();
	public HashMap<String, Boolean> playlist_map = new HashMap<String, Boolean>();
	private AnimationDrawable frameanim;
	private Context myContext;
	private boolean ismddopen = false;
	private String name, number;
	private int umid;

	private MessageDetailDBAdapter dbAdapter;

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
		// msglist is static, so each new adapter replaces the list seen by every instance and by
		// imageList users.
		LXMessageDetailAdapter.msglist = msglist;
		this.uploadPicListener = uploadPicListener;
		this.uploadFileListener = uploadFileListener;

		this.li = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		upfileStatus = new HashMap<String, String>();
		downfileStatus = new HashMap<String, String>();

		updateMessage(queryTimes);
	}

	/**
	 * 判断当前消息和列表最后一条消息之间的时间间隔大不大
	 * 
	 * @param m
	 */
	private void setTimeable(MessageDetail m) {

		int count = msglist.size();

		// With an empty list the message gets true, so its time is shown.
		if (count == 0) {
			timeable.add(true);
		} else if (count > 0) {
			MessageDetail last_m = msglist.get(count - 1);
			long now = m.date();
			long prev = last_m.date();
			// 当前时间与上一条消息的时间间隔超过1分钟
			if (Math.abs(now - prev) > (1 * 60 * 1000)) {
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
		// Adds one timeable entry per message, in the list's order before the sort below.
		for (int i = 0; i < msglist.size(); i++) {
			MessageDetail m = msglist.get(i);
			setTimeable(m);
		}
		this.handleImage();

		// Sort runs before reading the last element, so lastestMsgTime gets the newest date.
		Collections.sort(msglist, new MessageDetailComparator());
		int len = msglist.size();
		if (len > 0) {
			MessageDetail msg = msglist.get(len - 1);
			if (msg != null) {
				LXMultiMessageDetail.lastestMsgTime = msg.date();
			}
		}

		refreshHandler.sendEmptyMessage(0);
	}

	// 按时间升序排列消息
	private class MessageDetailComparator implements
			Comparator<MessageDetail> {

		@Override
		public int compare(MessageDetail object1,
				MessageDetail object2) {

			// Orders messages by ascending date; returns -1 when object1 is earlier, otherwise 1,
			// and never 0.
			long d = (object2.date() - object1.date()) > 0 ? -1 : 1;
			return (int) d;

		}
	}

	/**
	 * 消息适配器的数据改变监听 Handler
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what codes: 0 refreshes the list, 1 starts the voice animation if it is not running,
			// and 2 ends playback by refreshing, hiding speakLinelayout and stopping the
			// animation.
			switch (msg.what) {
			case 0:
				notifyDataSetChanged();
				break;
			case 1:
				if (frameanim != null) {
					if (!frameanim.isRunning()) {
						frameanim.start();
					}
				}
				break;

			case 2:
				notifyDataSetChanged();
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
	public Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Skips the refresh once LXMultiMessageDetail.act is null.
				if (LXMultiMessageDetail.act != null)
					notifyDataSetChanged();
				break;

			}
		}

	};
	private RecordToFile.EventHandler eh_play = new RecordToFile.EventHandler() {

		@Override
		public void onStop(String filepath) {
			// 音频停止播放
			Logger.i("messageadapter", "onStop(String filepath :" + filepath);
			playlist_map.put(filepath, false);
			// Playback end goes through mHandler so the view changes run on the handler's thread.
			mHandler.obtainMessage(2).sendToTarget();
		}

		@Override
		public void onPlay(String filepath) {
			// 音频开始播放
			Logger.i("messageadapter", "onPlay filepath :" + filepath);
			// Clears the map first, so only the file now playing is marked true.
			playlist_map.clear();
			playlist_map.put(filepath, true);
			mHandler.obtainMessage(0).sendToTarget();
		}
	};

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored, because DataSetObservable throws on null.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public int getCount() {
		return msglist == null ? 0 : msglist.size();
	}

	@Override
	public Object getItem(int position) {
		return msglist == null ? null : msglist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private int imagePos = -1;
	private ArrayList<String> imageUrls;
	private HashMap<String, String> localDeviceMap = new HashMap<String, String>(
			8);
	/**
	 * 图片缓存列表
	 */
	private Map<String, Bitmap> picMap = null;

	public static ArrayList<MessageDetail> msglist;

	public static ArrayList<MessageDetail> imageList;

	private MessageDetailDBAdapter msgDetailDBAdapter = null;

	private Map<String, Integer> imagePosMap;
	int selectpos;
	private int itemBgColor = 0;


}
