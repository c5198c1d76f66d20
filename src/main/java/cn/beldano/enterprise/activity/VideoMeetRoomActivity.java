/*
 * Runs a multi-party video room on top of BroadBaseActivity and the RTC engine. onCreate binds the
 * views, reads "roomid" and wires the buttons. The base-class hook initUIandEvent registers this
 * class for engine events, configures it as broadcaster, sets up local preview under key 0 and
 * joins the channel named roomid. Remote video appears through onFirstRemoteVideoDecoded and
 * disappears through onUserOffline; both post to the UI thread and then rebuild the grid from
 * mUidsList. deInitUIandEvent leaves the channel, stops preview, unregisters and clears the map.
 */
package cn.beldano.enterprise.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.umlxe.R;

import io.agora.openvcall.model.AGEventHandler;
import io.agora.openvcall.model.ConstantApp;
import io.agora.openvcall.ui.BroadBaseActivity;
import io.agora.openvcall.ui.GridVideoViewContainer;
import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.HashMap;

public class VideoMeetRoomActivity extends BroadBaseActivity implements AGEventHandler {

	public static VideoMeetRoomActivity act;
	private TextView tv_leave;
	private ImageView iv_beauty, iv_pause, iv_microphone, iv_rotate;
	private String roomid;
	/**
	 * Maps uid to its render view: key 0 is the local preview, a remote uid is added on its first
	 * decoded frame and removed when it goes offline. The grid container is always rebuilt from
	 * this map.
	 */
	private final HashMap<Integer, SurfaceView> mUidsList = new HashMap<>();
	private GridVideoViewContainer io_container;
	/**
	 * True means local audio is muted, and videoflag true means local video is muted; both start
	 * false, matching an unmuted start.
	 */
	private boolean flag=false;
	private boolean videoflag=false;

	public Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_meet_room);
		act = this;
		initview();
		setdata();
		setAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}

	private  void setAction(){
		tv_leave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_microphone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same toggled value drives both the icon and muteLocalAudioStream, so the two
				// stay in step.
				flag=!flag;
				if(flag){
					iv_microphone.setImageResource(R.drawable.live_microphone_no);
				}else {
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
				// Same pattern as the microphone: the toggled value sets the icon and is passed to
				// muteLocalVideoStream.
				videoflag=!videoflag;
				if(videoflag){
					iv_pause.setImageResource(R.drawable.live_pause_no);
				}else {
					iv_pause.setImageResource(R.drawable.live_pause);
				}
				worker().getRtcEngine().muteLocalVideoStream(videoflag);
			}
		});
	}

	private void setdata(){
		roomid = getIntent().getStringExtra("roomid");
	}

	private void initview(){
		io_container = (GridVideoViewContainer) findViewById(R.id.io_container);
		tv_leave = (TextView) findViewById(R.id.tv_leave);
		iv_beauty = (ImageView) findViewById(R.id.iv_beauty);
		iv_pause = (ImageView) findViewById(R.id.iv_pause);
		iv_microphone = (ImageView) findViewById(R.id.iv_microphone);
		iv_rotate = (ImageView) findViewById(R.id.iv_rotate);
	}

	@Override
	protected void initUIandEvent() {
		event().addEventHandler(this);

		// Broadcaster role, so this user publishes audio and video rather than only receiving.
		doConfigEngine(Constants.CLIENT_ROLE_BROADCASTER);

		// Initialize a SurfaceView instance for local preview
		SurfaceView surfaceV = RtcEngine.CreateRendererView(getApplicationContext());
		// Uid 0 in the canvas binds this view to the local camera; hidden mode fills the view and
		// crops the overflow.
		rtcEngine().setupLocalVideo(new VideoCanvas(surfaceV, VideoCanvas.RENDER_MODE_HIDDEN, 0));
		// Places the surface above the activity's window so the preview is not hidden behind other
		// views.
		surfaceV.setZOrderOnTop(true);
		surfaceV.setZOrderMediaOverlay(true);

		mUidsList.put(0, surfaceV); // Add to the local container

		// The container starts with only the local view in it.
		io_container.initViewContainer(getApplicationContext(), 0, mUidsList);
		worker().preview(true, surfaceV, 0);

		// Joins the channel named by the room id from the intent, passing 0 as uid.
		worker().joinChannel(roomid, 0);
	}

	private void doConfigEngine(int cRole) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored index defaults to 2 and falls back to 2 when it is past the array, e.g. 9 with 7
		// entries; the index is then replaced by the profile value itself.
		int vProfile = pref.getInt("pref_profile_index", 2);
		if (vProfile > ConstantApp.VIDEO_PROFILES.length - 1) {
			vProfile = 2;
		}
		vProfile = ConstantApp.VIDEO_PROFILES[vProfile];
		worker().configEngine(cRole, vProfile);
	}

	@Override
	protected void deInitUIandEvent() {
		// Leaves the channel named in config().mChannel and stops preview before unregistering the
		// handler and dropping all views.
		doLeaveChannel();
		event().removeEventHandler(this);

		mUidsList.clear();
	}

	private void doLeaveChannel() {
		worker().leaveChannel(config().mChannel);
		worker().preview(false, null, 0);
	}

	@Override
	public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
		doRenderRemoteUi(uid);
	}

	private void doRenderRemoteUi(final int uid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A closing activity gets no new views.
				if (isFinishing()) {
					return;
				}
				SurfaceView surfaceV = RtcEngine.CreateRendererView(getApplicationContext());
				surfaceV.setZOrderOnTop(true);
				surfaceV.setZOrderMediaOverlay(true);
				// put replaces any view already held for the same uid.
				mUidsList.put(uid, surfaceV);

				rtcEngine().setupRemoteVideo(new VideoCanvas(surfaceV, VideoCanvas.RENDER_MODE_HIDDEN, uid));
				switchToDefaultVideoView();
			}
		});
	}

	@Override
	public void onJoinChannelSuccess(String channel, int uid, int elapsed) {

	}

	@Override
	public void onUserOffline(int uid, int reason) {
		// The removal is posted to the UI thread, like the add, so the map and grid change on one
		// thread.
		doRemoveRemoteUi(uid);
	}

	@Override
	public void onExtraCallback(int type, Object... data) {

	}

	private void doRemoveRemoteUi(final int uid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				mUidsList.remove(uid);

				switchToDefaultVideoView();
			}
		});
	}
	/**
	 * Rebuilds the grid from mUidsList with config().mUid as the local uid. Then, for at most the
	 * first 5 grid items, every uid other than config().mUid is asked for the high-quality stream;
	 * with 7 entries only items 0 to 4 are checked.
	 */
	private void switchToDefaultVideoView() {
		io_container.initViewContainer(getApplicationContext(), config().mUid, mUidsList);

		int sizeLimit = mUidsList.size();
		if (sizeLimit > 5) {
			sizeLimit = 5;
		}
		for (int i = 0; i < sizeLimit; i++) {
			int uid = io_container.getItem(i).mUid;
			if (config().mUid != uid) {
				rtcEngine().setRemoteVideoStreamType(uid, Constants.VIDEO_STREAM_HIGH);
			}
		}
	}
}
