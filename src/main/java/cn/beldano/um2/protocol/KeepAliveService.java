package cn.beldano.um2.protocol;

import cn.beldano.um2.session.SessionConfig;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Protocol_heartbeat;

import java.util.HashMap;

/**
 * Service 3: the heartbeat, sent and answered through um3's Protocol_heartbeat.
 */
public class KeepAliveService implements Protocol_heartbeat.EventHandler {

	public HashMap<String, HeartbeatListener> listeners = new HashMap<String, HeartbeatListener>(2);

	private final Protocol_heartbeat heartbeat = (Protocol_heartbeat) Core.getInstance().getProtocol((byte) 3);

	public KeepAliveService() {
		heartbeat.ehMap.put("um2", this);
	}

	/**
	 * Sent only while the session's state isn't 0, as the alarm checks; a logout sets 0 and waits
	 * for a heartbeat under way.
	 */
	public void heartBeat() throws Exception {
		SessionConfig.Session session = SessionConfig.getInstance().getSession();
		synchronized (session) {
			if (session.getState() != 0) {
				heartbeat.HeartBeat();
			}
		}
	}

	@Override
	public void onHearBeat() {
		for (HeartbeatListener l : listeners.values()) {
			l.onHearBeat();
		}
	}

	public void release() {
		heartbeat.ehMap.remove("um2");
	}

	/**
	 * Called on each heartbeat reply.
	 */
	public interface HeartbeatListener {
		void onHearBeat();
	}
}
