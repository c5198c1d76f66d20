/*
 * Owns the video engine on a looper thread of its own. run prepares the looper, creates the
 * handler and the engine, and only then sets mReady, so callers start the thread and wait in
 * waitForReady before using it, since the action methods post through mWorkerHandler. Each action
 * method checks onWorkerThread: from any other thread it packs its arguments into a Message and
 * returns at once, and the handler calls the same method again on this thread, so these actions
 * reach the engine here and in the order they were posted. EngineConfig records the role, profile
 * and channel as they are applied.
 */
package io.agora.openvcall.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

/**
 * The thread that owns the video engine: screens call it from any thread, and each call is
 * carried out in order on this thread's looper.
 */
public class BroadWorkerThread extends Thread {
    private static final String TAG = "BroadWorkerThread";

    /**
     * Message codes that WorkerThreadHandler switches on; they only need to differ from each
     * other.
     */
    private static final int ACTION_WORKER_THREAD_QUIT = 0x1010;
    private static final int ACTION_WORKER_JOIN_CHANNEL = 0x2010;
    private static final int ACTION_WORKER_LEAVE_CHANNEL = 0x2011;
    private static final int ACTION_WORKER_CONFIG_ENGINE = 0x2012;
    private static final int ACTION_WORKER_PREVIEW = 0x2014;

    private final Context mContext;
    private final EngineConfig mEngineConfig = new EngineConfig();
    /**
     * Shares mEngineConfig, so engine callbacks write the uid into the same object the screens
     * read through getEngineConfig.
     */
    private final MyEngineEventHandler mEngineEventHandler = new MyEngineEventHandler(mEngineConfig);
    private RtcEngine mRtcEngine;
    private WorkerThreadHandler mWorkerHandler;
    /**
     * volatile so that waitForReady, polling on another thread, sees the write made in run.
     */
    private volatile boolean mReady;

    private static final class WorkerThreadHandler extends Handler {
        /**
         * Cleared by release during exit; from then on messages still delivered are dropped.
         */
        private BroadWorkerThread mWorkerThread;

        WorkerThreadHandler(BroadWorkerThread thread) {
            this.mWorkerThread = thread;
        }

        void release() {
            mWorkerThread = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mWorkerThread == null) {
                return;
            }
            switch (msg.what) {
            case ACTION_WORKER_THREAD_QUIT:
                mWorkerThread.exit();
                break;
            case ACTION_WORKER_JOIN_CHANNEL:
                // The uid travels in arg1 and the channel in obj, as joinChannel's obtain call
                // packs them.
                mWorkerThread.joinChannel((String) msg.obj, msg.arg1);
                break;
            case ACTION_WORKER_LEAVE_CHANNEL:
                mWorkerThread.leaveChannel((String) msg.obj);
                break;
            case ACTION_WORKER_CONFIG_ENGINE:
                mWorkerThread.configEngine(msg.arg1, msg.arg2);
                break;
            case ACTION_WORKER_PREVIEW:
                // preview packs start, view and uid into an Object[] in that order; the casts
                // unbox them in the same order.
                Object[] args = (Object[]) msg.obj;
                mWorkerThread.preview((Boolean) args[0], (SurfaceView) args[1], (Integer) args[2]);
                break;
            }
        }
    }

    public BroadWorkerThread(Context context) {
        this.mContext = context;
    }

    /** Blocks until the thread's looper runs. */
    public final void waitForReady() {
        // Polls every 20 ms; an interrupt returns early even though the thread may not be ready.
        while (!mReady) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void run() {
        // The looper must exist before the Handler is created, because the handler binds to the
        // looper of the thread that creates it.
        Looper.prepare();
        mWorkerHandler = new WorkerThreadHandler(this);
        // The engine is created before mReady is set, so callers released by waitForReady find
        // getRtcEngine non-null; if creation throws, run ends before the looper starts.
        ensureRtcEngineReadyLock();
        mReady = true;
        Looper.loop();
    }

    private boolean onWorkerThread() {
        // True only for code running inside run, which includes every message this thread's
        // handler processes.
        return Thread.currentThread() == this;
    }

    /**
     * Creates the engine on first use and returns the same instance afterwards, until exit
     * destroys it.
     */
    private RtcEngine ensureRtcEngineReadyLock() {
        if (mRtcEngine == null) {
            try {
                mRtcEngine = RtcEngine.create(mContext, ConstantApp.APP_ID, mEngineEventHandler.mRtcEventHandler);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                throw new RuntimeException("video engine cannot start: " + e);
            }
            // The live-broadcast profile and video are switched on once, right after creation.
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            mRtcEngine.enableVideo();
        }
        return mRtcEngine;
    }

    public final void joinChannel(final String channel, int uid) {
        if (!onWorkerThread()) {
            // arg1 carries the uid; arg2 is 0.
            Message msg = Message.obtain(mWorkerHandler, ACTION_WORKER_JOIN_CHANNEL, uid, 0, channel);
            mWorkerHandler.sendMessage(msg);
            return;
        }
        ensureRtcEngineReadyLock();
        mEngineConfig.mChannel = channel;
        // No token is passed (null), and "OpenVCall" goes in as the optional info string; the uid
        // given to the channel arrives later through onJoinChannelSuccess.
        mRtcEngine.joinChannel(null, channel, "OpenVCall", uid);
    }

    public final void leaveChannel(String channel) {
        if (!onWorkerThread()) {
            Message msg = Message.obtain(mWorkerHandler, ACTION_WORKER_LEAVE_CHANNEL, channel);
            mWorkerHandler.sendMessage(msg);
            return;
        }
        // With no engine, from before creation or after exit, only the recorded channel is
        // cleared.
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
        mEngineConfig.reset();
    }

    public EngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    public final void configEngine(int cRole, int vProfile) {
        if (!onWorkerThread()) {
            // arg1 carries the client role and arg2 the video profile.
            Message msg = Message.obtain(mWorkerHandler, ACTION_WORKER_CONFIG_ENGINE, cRole, vProfile);
            mWorkerHandler.sendMessage(msg);
            return;
        }
        ensureRtcEngineReadyLock();
        mEngineConfig.mClientRole = cRole;
        mEngineConfig.mVideoProfile = vProfile;
        mRtcEngine.setVideoProfile(vProfile, true);
        mRtcEngine.setClientRole(cRole);
    }

    /** Starts (with the view for the local video of uid) or stops the camera preview. */
    public final void preview(boolean start, SurfaceView view, int uid) {
        if (!onWorkerThread()) {
            // Message holds only two ints and one object, so the three arguments are boxed into
            // one array.
            Message msg = Message.obtain(mWorkerHandler, ACTION_WORKER_PREVIEW, new Object[] { start, view, uid });
            mWorkerHandler.sendMessage(msg);
            return;
        }
        ensureRtcEngineReadyLock();
        if (start) {
            // RENDER_MODE_HIDDEN fills the view and crops the video where the aspect ratios
            // differ.
            mRtcEngine.setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            mRtcEngine.startPreview();
        } else {
            mRtcEngine.stopPreview();
        }
    }

    public RtcEngine getRtcEngine() {
        return mRtcEngine;
    }

    public MyEngineEventHandler eventHandler() {
        return mEngineEventHandler;
    }

    /** Ends the thread once the calls posted before are done; the engine is released. */
    public final void exit() {
        if (!onWorkerThread()) {
            // Queued behind messages posted earlier, so those still run before the thread quits.
            mWorkerHandler.sendEmptyMessage(ACTION_WORKER_THREAD_QUIT);
            return;
        }
        mReady = false;
        RtcEngine.destroy();
        mRtcEngine = null;
        // quit makes Looper.loop in run return, which ends the thread; release then makes the
        // handler ignore anything still delivered.
        Looper.myLooper().quit();
        mWorkerHandler.release();
    }
}
