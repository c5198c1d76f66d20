package io.agora.openvcall.model;

/**
 * What a screen hears of its video channel, from the worker's MyEngineEventHandler. Events
 * without a method of their own come through onExtraCallback with one of the EVENT_TYPE codes.
 */
public interface AGEventHandler {
    int EVENT_TYPE_ON_USER_JOINED = 1;
    int EVENT_TYPE_ON_LEAVE_CHANNEL = 2;
    int EVENT_TYPE_ON_AGORA_MEDIA_ERROR = 3;

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onExtraCallback(int type, Object... data);
}
