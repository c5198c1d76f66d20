/*
 * Bridges the engine's callbacks to the screens. The worker passes mRtcEventHandler to the engine
 * when it creates it; each callback loops over the registered AGEventHandler objects, with join
 * success first storing the uid in the shared EngineConfig, and user joined, leave and error
 * events folded into onExtraCallback with an EVENT_TYPE code. Nothing here switches threads, so
 * handlers receive the engine's calling thread and post to their UI thread themselves.
 */
package io.agora.openvcall.model;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's event handler: keeps the worker's EngineConfig up to date and passes each event on
 * to the screens that added themselves.
 */
public class MyEngineEventHandler {
    private final EngineConfig mConfig;
    /**
     * A concurrent map used as a set: the values are unused, adding a handler twice keeps one
     * entry, and handlers may be added or removed while an event is being delivered.
     */
    private final ConcurrentHashMap<AGEventHandler, Integer> mEventHandlerList = new ConcurrentHashMap<AGEventHandler, Integer>();

    public MyEngineEventHandler(EngineConfig config) {
        this.mConfig = config;
    }

    public void addEventHandler(AGEventHandler handler) {
        mEventHandlerList.put(handler, 0);
    }

    public void removeEventHandler(AGEventHandler handler) {
        mEventHandlerList.remove(handler);
    }

    final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // Stored before the handlers run, so a handler reading EngineConfig.mUid already sees
            // the new uid.
            mConfig.mUid = uid;
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                // data carries the stats as its only element.
                handler.onExtraCallback(AGEventHandler.EVENT_TYPE_ON_LEAVE_CHANNEL, stats);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                // data carries the uid, then the elapsed time.
                handler.onExtraCallback(AGEventHandler.EVENT_TYPE_ON_USER_JOINED, uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onError(int err) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                // data carries the error code as its only element.
                handler.onExtraCallback(AGEventHandler.EVENT_TYPE_ON_AGORA_MEDIA_ERROR, err);
            }
        }
    };
}
