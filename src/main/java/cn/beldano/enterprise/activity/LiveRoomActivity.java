/*
 * Runs a live video room as either its host or a viewer, choosing the role in setdata by comparing
 * the live's creator umid with the signed-in user's umid (cRole 1 host, 2 viewer). In onCreate it
 * registers itself under the key "LiveRoomActivity" with four live-protocol listener maps, and
 * onDestroy removes it from them. Each protocol callback only posts a message to hd, which appends
 * an enter/leave row or a chat row to list and refreshes the chat ListView. initUIandEvent sets up
 * video: it configures the engine with the role and a stored video profile, starts a local preview
 * for a host, and joins the channel named by the room id. The static act lets other screens reach
 * the running room.
 */
package cn.beldano.enterprise.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.LiveRoomAdapter;
import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.enterprise.db.bean.LiveMsgBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.Protocol_AdminLiveNotice;
import cn.beldano.enterprise.protocol.Protocol_LiveMsg;
import cn.beldano.enterprise.protocol.Protocol_MemberEnterExitLiveNotice;
import cn.beldano.enterprise.protocol.Protocol_ReceiveMsg;
import cn.beldano.enterprise.view.LiveExitTipDialog;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.umlxe.R;

import io.agora.openvcall.model.AGEventHandler;
import io.agora.openvcall.model.ConstantApp;
import io.agora.openvcall.ui.BroadBaseActivity;
import io.agora.openvcall.ui.GridVideoViewContainer;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiveRoomActivity extends BroadBaseActivity implements
		AGEventHandler, Protocol_ReceiveMsg.ReceiveMsgListener,
		Protocol_MemberEnterExitLiveNotice.MemberEnterExitLiveNoticeListener,
		Protocol_LiveMsg.LiveMsgListener, Protocol_AdminLiveNotice.AdminLiveNoticeListener {

	/**
	 * Set in onCreate and onResume and cleared in onPause, so it is null whenever this room is
	 * paused or covered.
	 */
	public static LiveRoomActivity act;
	private GridVideoViewContainer io_container;
	/**
	 * Maps a uid to the renderer view given to io_container; the host's local view sits at key 0,
	 * and doRenderRemoteUi clears the map so it then holds only the latest decoded uid.
	 */
	private final HashMap<Integer, SurfaceView> mUidsList = new HashMap<Integer, SurfaceView>();
	/**
	 * Stays 0 until setdata runs, then 1 for the host or 2 for a viewer; the same value is passed
	 * to configEngine.
	 */
	private int cRole;
	private int manageumid;
	private TextView tv_count, tv_leave;
	private LinearLayout ln_broadcaster;
	private ImageView iv_beauty, iv_pause, iv_microphone, iv_rotate;
	/**
	 * True while the local audio stream is muted; videoflag below does the same for local video.
	 */
	private boolean flag = false;
	private boolean videoflag = false;
	private ListView lv_msg;
	private EditText et_msg;
	/**
	 * Rows of the chat ListView, holding both enter/leave rows and chat rows; it only grows.
	 */
	private List<LiveMsgBean> list;
	private LiveRoomAdapter adapter;
	private LiveDetailBean bean;
	private LiveExitTipDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_room);
		act = this;
		// initview must run before setdata, because setbroadcastview shows or hides ln_broadcaster
		// found here.
		initview();
		setdata();
		setAction();
		// Created before the listeners are registered, since every message they post to hd appends
		// to this list.
		list = new ArrayList<LiveMsgBean>();
		// The same fixed key must be used by the removes in onDestroy, or this activity stays
		// registered after it closes.
		MyApp.myApp.live.receiveMsg.event.put("LiveRoomActivity", this);
		MyApp.myApp.live.memberEnterExitLiveNotice.event.put("LiveRoomActivity", this);
		MyApp.myApp.live.liveMsg.event.put("LiveRoomActivity", this);
		MyApp.myApp.live.adminLiveNotice.event.put("LiveRoomActivity", this);
	}

	@Override
	protected void onDestroy() {
		MyApp.myApp.live.receiveMsg.event.remove("LiveRoomActivity");
		MyApp.myApp.live.memberEnterExitLiveNotice.event.remove("LiveRoomActivity");
		MyApp.myApp.live.liveMsg.event.remove("LiveRoomActivity");
		MyApp.myApp.live.adminLiveNotice.event.remove("LiveRoomActivity");
		super.onDestroy();
	}

	/** A chat message of the room: message 2. */
	@Override
	public void OnReceiveMsgResponse(LiveMsgBean msgBean) {
		hd.obtainMessage(2, msgBean).sendToTarget();
	}

	/** My own chat message, taken by the server (which relays it to the others only): message 2. */
	@Override
	public void OnLiveMsgResponse(int resultcode, LiveMsgBean msgBean) {
		if (resultcode == 0) {
			hd.obtainMessage(2, msgBean).sendToTarget();
		}
	}

	/**
	 * The host started (1) or ended (2) a live: its status is kept, the live list reloads, and this
	 * room closes once its live has ended (message 1).
	 */
	@Override
	public void OnAdminLiveNoticeResponse(int status, String reason, String roomid) {
		// Runs for every notice, not only for this room, so the stored status of any live stays
		// current.
		saveStatus(status, roomid);
		// Only the end of this room's own live closes it; a start notice, or another room ending,
		// leaves it open.
		if (status == 2 && roomid.equals(bean.getRoomid())) {
			hd.sendEmptyMessage(1);
		}
	}

	/** Keeps a live's new status (1 started, 2 ended) and has the open live list reload. */
	static void saveStatus(int status, String roomid) {
		// Every stored live whose room id matches is updated, so duplicate rows all get the new
		// status.
		for (LiveDetailBean one : MyApp.db.findAll(LiveDetailBean.class)) {
			if (roomid.equals(one.getRoomid())) {
				one.setStatus(status);
				MyApp.db.update(one);
			}
		}
		// The list screen is reloaded only while its act is set; otherwise only the database
		// changes.
		if (LiveMainActivity.act != null) {
			LiveMainActivity.act.hd.sendEmptyMessage(1);
		}
	}

	/** Someone entered (1) or left (2): message 0 with the umid, the count and the status. */
	@Override
	public void OnMemberEnterExitLiveNoticeResponse(int status, int userumid, String reason, int usercount) {
		// The status goes into obj as a boxed Integer, and case 0 of hd unboxes it.
		hd.obtainMessage(0, userumid, usercount, status).sendToTarget();
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A viewer leaves the room when it closes, not when the screen is only covered or off.
		if (this.cRole != 1 && isFinishing()) {
			MyApp.myApp.live.memberEnterExitLive.manageLive(2, "",
					bean.getRoomid());
		}
		act = null;
	}

	private void setAction() {
		tv_leave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cRole == 1) {// 主播结束直播间。
					// The host confirms first; the exit button only finishes this activity, and
					// onPause sends the leave notice for viewers only.
					dialog = new LiveExitTipDialog(act);
					dialog.setExitListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							LiveRoomActivity.this.finish();
						}

					});
					dialog.setCancleListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					// The width is set after show(), at 80% of the display width, e.g. 864 pixels
					// on a 1080-pixel screen.
					WindowManager windowManager = getWindowManager();
					Display display = windowManager.getDefaultDisplay();
					WindowManager.LayoutParams lp = dialog.getWindow()
							.getAttributes();
					lp.width = (int) (display.getWidth() * 0.8); // 设置宽度
					dialog.getWindow().setAttributes(lp);
				} else {// 非主播离开直播间
					finish();
				}
			}
		});

		et_msg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Done action sends, and empty text is ignored. The sent text is not
				// added to the list here; it shows when OnLiveMsgResponse reports result 0.
				// Returning false lets the editor's default handling run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (et_msg.getText().toString().length() > 0) {
						MyApp.myApp.live.liveMsg.sendLiveMsg(et_msg.getText()
								.toString(), bean.getRoomid());
						et_msg.setText("");
					}

				}
				return false;
			}
		});

		iv_microphone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped first, so the icon and the mute call both follow the new
				// state.
				flag = !flag;
				if (flag) {
					iv_microphone
							.setImageResource(R.drawable.live_microphone_no);
				} else {
					iv_microphone.setImageResource(R.drawable.live_microphone);
				}
				worker().getRtcEngine().muteLocalAudioStream(flag);
			}
		});
		iv_rotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				worker().getRtcEngine().switchCamera();
			}
		});
		iv_pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoflag = !videoflag;
				if (videoflag) {
					iv_pause.setImageResource(R.drawable.live_pause_no);
				} else {
					iv_pause.setImageResource(R.drawable.live_pause);
				}
				worker().getRtcEngine().muteLocalVideoStream(videoflag);
			}
		});
	}

	private void setdata() {
		// The starting intent must carry a LiveDetailBean under "livebean"; its room id is used
		// for chat, leave notices and the channel.
		this.bean = (LiveDetailBean) getIntent().getSerializableExtra(
				"livebean");
		manageumid = bean.getCreateumid();
		if (this.manageumid == DataManager.getInstance().mySelf().UMId()) {
			setbroadcastview(true);
			this.cRole = 1;
		} else {
			setbroadcastview(false);
			this.cRole = 2;
		}
	}

	private void setbroadcastview(boolean isView) {
		if (isView) {
			ln_broadcaster.setVisibility(View.VISIBLE);
		} else {
			ln_broadcaster.setVisibility(View.GONE);
		}
	}

	private void initview() {
		io_container = (GridVideoViewContainer) findViewById(R.id.io_container);
		tv_count = (TextView) findViewById(R.id.tv_count);
		tv_leave = (TextView) findViewById(R.id.tv_leave);
		ln_broadcaster = (LinearLayout) findViewById(R.id.ln_broadcaster);
		iv_beauty = (ImageView) findViewById(R.id.iv_beauty);
		iv_pause = (ImageView) findViewById(R.id.iv_pause);
		iv_microphone = (ImageView) findViewById(R.id.iv_microphone);
		iv_rotate = (ImageView) findViewById(R.id.iv_rotate);
		lv_msg = (ListView) findViewById(R.id.lv_msg);
		et_msg = (EditText) findViewById(R.id.et_msg);
	}

	@Override
	protected void initUIandEvent() {
		event().addEventHandler(this);

		// A role of 0 means setdata has not run yet.
		if (cRole == 0) {
			throw new RuntimeException("Should not reach here");
		}

		doConfigEngine(cRole);

		if (cRole == 1) {
			// Host's VideoView should be the first one
			SurfaceView surfaceV = RtcEngine
					.CreateRendererView(getApplicationContext());
			// The local canvas uses uid 0, and the view is stored at key 0 so the container shows
			// the host's own video first.
			rtcEngine()
					.setupLocalVideo(
							new VideoCanvas(surfaceV,
									VideoCanvas.RENDER_MODE_HIDDEN, 0));
			surfaceV.setZOrderOnTop(true);
			surfaceV.setZOrderMediaOverlay(true);
			mUidsList.put(0, surfaceV);

			io_container.initViewContainer(getApplicationContext(),
					0, mUidsList);

			// The host previews before joining, so its own video shows while the join is in
			// progress.
			worker().preview(true, surfaceV, 0);
		}

		worker().joinChannel(bean.getRoomid(), 0);
	}

	private void doConfigEngine(int cRole) {
		// The stored index defaults to 2, and an index past the end of VIDEO_PROFILES falls back
		// to 2; e.g. with 5 profiles, a stored 7 becomes 2.
		int prefIndex = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt("pref_profile_index", 2);
		if (prefIndex > ConstantApp.VIDEO_PROFILES.length - 1) {
			prefIndex = 2;
		}
		int vProfile = ConstantApp.VIDEO_PROFILES[prefIndex];

		worker().configEngine(cRole, vProfile);
	}

	@Override
	protected void deInitUIandEvent() {
		// The channel is left before this handler is removed from the event list.
		doLeaveChannel();
		event().removeEventHandler(this);

		mUidsList.clear();
	}

	private void doLeaveChannel() {
		// Leaves the channel kept in config() rather than the one named by bean.
		worker().leaveChannel(config().mChannel);
		if (cRole == 1) {
			worker().preview(false, null, 0);
		}
	}

	@Override
	public void onFirstRemoteVideoDecoded(int uid, int width, int height,
			int elapsed) {
		// The first decoded frame from a remote user is what puts that user's video on screen.
		doRenderRemoteUi(uid);
	}

	@Override
	public void onJoinChannelSuccess(String channel, int uid, int elapsed) {

	}

	@Override
	public void onUserOffline(int uid, int reason) {

	}

	@Override
	public void onExtraCallback(int type, Object... data) {

	}

	private void doRenderRemoteUi(final int uid) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Nothing is built once the activity is finishing.
				if (isFinishing()) {
					return;
				}

				SurfaceView surfaceV = RtcEngine
						.CreateRendererView(getApplicationContext());
				surfaceV.setZOrderOnTop(true);
				surfaceV.setZOrderMediaOverlay(true);
				// Clearing leaves only this uid in the grid, so each newly decoded user replaces
				// the view shown before.
				mUidsList.clear();
				mUidsList.put(uid, surfaceV);
				if (cRole == 1) {
					rtcEngine().setupLocalVideo(
							new VideoCanvas(surfaceV,
									VideoCanvas.RENDER_MODE_HIDDEN, uid));
				} else {
					rtcEngine().setupRemoteVideo(
							new VideoCanvas(surfaceV,
									VideoCanvas.RENDER_MODE_HIDDEN, uid));
				}
				switchToDefaultVideoView();
			}
		});
	}

	private void switchToDefaultVideoView() {
		io_container.initViewContainer(getApplicationContext(),
				config().mUid, mUidsList);

		// At most the first 5 container items are checked, and the user's own uid is skipped; with
		// one entry the loop runs once.
		int sizeLimit = mUidsList.size();
		if (sizeLimit > 5) {
			sizeLimit = 5;
		}
		for (int i = 0; i < sizeLimit; i++) {
			int uid = io_container.getItem(i).mUid;
			if (config().mUid != uid) {
				// 0: high-quality stream
				rtcEngine().setRemoteVideoStreamType(uid, 0);
			}
		}
	}

	public Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// member entered or left the room
				// arg2 carries the viewer count shown in the label.
				tv_count.setText(msg.arg2 + "人观看");
				// The name comes from staff of the current org; if no staff matches, the row keeps
				// no name.
				StaffInfoBean staff = StaffInforBeanDao.queryOneByUmid(msg.arg1,
						MyApp.myApp.getOrgid());
				LiveMsgBean bean = new LiveMsgBean();
				if (staff != null) {
					bean.setName(staff.getName());
				}
				// Enter/leave rows get systemmsg 0, while chat rows in case 2 get 1.
				bean.setSystemmsg(0);
				bean.setSendumid(msg.arg1);
				// obj holds the status: 1 marks an entry, any other value a departure.
				if ((int) msg.obj == 1) {
					bean.setMsg("进入了直播间");
				} else {
					bean.setMsg("离开了直播间");
				}
				list.add(bean);
				// The adapter is created on the first row and only refreshed after that.
				if (adapter != null) {
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				} else {
					adapter = new LiveRoomAdapter(LiveRoomActivity.act, list);
					lv_msg.setAdapter(adapter);
				}
				// Scrolls to the newest row.
				lv_msg.setSelection(list.size());
				break;
			case 1:// the live has ended
				// Finishing runs onPause with isFinishing true, so a viewer also sends the leave
				// notice.
				finish();
				break;
			case 2:// chat message received, or my own one taken
				LiveMsgBean bean2 = (LiveMsgBean) msg.obj;
				StaffInfoBean staff2 = StaffInforBeanDao.queryOneByUmid(bean2
						.getSendumid(), MyApp.myApp.getOrgid());
				bean2.setSystemmsg(1);
				if (staff2 != null) {
					bean2.setName(staff2.getName());
				}
				list.add(bean2);
				if (adapter != null) {
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				} else {
					adapter = new LiveRoomAdapter(LiveRoomActivity.act, list);
					lv_msg.setAdapter(adapter);
				}
				lv_msg.setSelection(list.size());
				break;
			}
		}
	};
}
