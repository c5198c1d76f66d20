package cn.beldano.um2.protocol;

/**
 * Called on each heartbeat reply.
 */
public interface groupNoExtra$HeartbeatListener {
	void onHearBeat();
}
