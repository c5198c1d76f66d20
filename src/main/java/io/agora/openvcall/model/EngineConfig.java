package io.agora.openvcall.model;

/**
 * The state of the worker's engine: the client role and video profile it was configured with,
 * the channel joined (null when none) and the user id the channel gave.
 */
public class EngineConfig {
    public int mClientRole;
    public int mVideoProfile;
    public String mChannel;
    public int mUid;

    public void reset() {
        mChannel = null;
    }
}
