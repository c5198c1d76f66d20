/*
 * onCreate reads the channel, binds the views and wires the hang-up, mute and camera buttons; then
 * BroadBaseActivity's onPostCreate starts the worker and calls initUIandEvent, which registers for
 * events, configures the engine as broadcaster, starts the local preview and joins. Engine events
 * arrive off the UI thread and are posted with runOnUiThread: join success updates the state text,
 * the first remote frame adds that user's view to the grid, and the remote user going offline
 * finishes the screen. deInitUIandEvent, run from onDestroy, leaves, stops the preview and
 * unregisters, all queued on the worker.
 */
package io.agora.openvcall.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.umlxe.R;

import io.agora.openvcall.model.AGEventHandler;
import io.agora.openvcall.model.ConstantApp;
import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.HashMap;

/**
 * The video call with one person (MyApp.goVideoChat): joins the channel named by "ecHANEL",
 * shows "disHANEL" as its title, and leaves the channel when the call is hung up or the other
 * side goes away.
 */
public class ChatActivity extends BroadBaseActivity implements AGEventHandler {
    /**
     * Video views by uid, with 0 for the local preview; the grid always puts uid 0 first, so the
     * map's order does not matter.
     */
    private final HashMap<Integer, SurfaceView> mUidsList = new HashMap<Integer, SurfaceView>();
    private GridVideoViewContainer mGridVideoViewContainer;
    private TextView mTitle;
    private TextView mState;
    private ImageView mMute, mSwitchCamera;
    /**
     * Starts false, i.e. unmuted; each tap on the mute button flips it.
     */
    private boolean mAudioMuted;
    String channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);
        // Read here, before onPostCreate's initUIandEvent joins this channel.
        channel = getIntent().getStringExtra("ecHANEL");
        mGridVideoViewContainer = (GridVideoViewContainer) findViewById(R.id.grid_video_view_container);
        mTitle = (TextView) findViewById(R.id.channel_name);
        mState = (TextView) findViewById(R.id.call_state);
        mMute = (ImageView) findViewById(R.id.mute);
        mSwitchCamera = (ImageView) findViewById(R.id.switch_camera);
        mTitle.setText(getIntent().getStringExtra("disHANEL"));
        mState.setText("正在连接...");

        findViewById(R.id.hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hang-up only finishes; leaving the channel happens in onDestroy through
                // deInitUIandEvent.
                finish();
            }
        });
        mMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioMuted = !mAudioMuted;
                mMute.setImageResource(mAudioMuted ? R.drawable.live_microphone_no : R.drawable.live_microphone);
                // Goes straight to the engine from the UI thread, not through the worker's queue.
                rtcEngine().muteLocalAudioStream(mAudioMuted);
            }
        });
        mSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rtcEngine().switchCamera();
            }
        });
    }

    @Override
    protected void initUIandEvent() {
        // Registered before the join is queued, so the join success event has a listener.
        event().addEventHandler(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Default index 2 picks VIDEO_PROFILE_240P, and a stored index past the last profile also
        // falls back to 2.
        int prefIndex = pref.getInt("pref_profile_index", 2);
        if (prefIndex > ConstantApp.VIDEO_PROFILES.length - 1) {
            prefIndex = 2;
        }
        worker().configEngine(Constants.CLIENT_ROLE_BROADCASTER, ConstantApp.VIDEO_PROFILES[prefIndex]);

        SurfaceView surfaceV = RtcEngine.CreateRendererView(getApplicationContext());
        // Puts the local preview's surface above other surfaces, so the remote video's surface
        // does not cover it.
        surfaceV.setZOrderOnTop(true);
        surfaceV.setZOrderMediaOverlay(true);
        mUidsList.put(0, surfaceV);
        mGridVideoViewContainer.initViewContainer(getApplicationContext(), 0, mUidsList);
        // configEngine, preview and joinChannel are all queued on the worker and run there in this
        // order.
        worker().preview(true, surfaceV, 0);

        // uid 0 lets the engine choose the user id; the chosen one comes back in
        // onJoinChannelSuccess and is stored in EngineConfig.mUid.
        worker().joinChannel(channel, 0);
    }

    @Override
    protected void deInitUIandEvent() {
        // Queued behind any join still pending on the worker, so the leave runs after it.
        worker().leaveChannel(config().mChannel);
        worker().preview(false, null, 0);
        event().removeEventHandler(this);
        mUidsList.clear();
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Engine events can still arrive after hang-up; a finishing screen ignores them.
                if (!isFinishing()) {
                    mState.setText("等待对方加入...");
                }
            }
        });
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Each first-frame event gets a new view; a uid already in the map has its view
                // replaced.
                SurfaceView surfaceV = RtcEngine.CreateRendererView(getApplicationContext());
                mUidsList.put(uid, surfaceV);
                rtcEngine().setupRemoteVideo(new VideoCanvas(surfaceV, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                rtcEngine().setRemoteVideoStreamType(uid, Constants.VIDEO_STREAM_HIGH);
                // Rebuilding from the whole map keeps the local view first and switches to two
                // columns once there are more than two views.
                mGridVideoViewContainer.initViewContainer(getApplicationContext(), 0, mUidsList);
                mState.setText("");
            }
        });
    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        // The other side hung up: the call is over.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // The remote view is dropped and the call ends; the leave runs in onDestroy.
                    mUidsList.remove(uid);
                    finish();
                }
            }
        });
    }

    @Override
    public void onExtraCallback(int type, Object... data) {
    }
}
