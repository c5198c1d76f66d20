/*
 * Forwards each server ack from um3's reply protocol (service 15) to every ChannelListener. The
 * int GID widens to the listeners' long msgId. The service stays registered under "um2" from
 * construction until release.
 */
package cn.beldano.um2.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Protocol_Reply;

import java.util.HashMap;

/**
 * Service 15: the server's acks through um3's Protocol_Reply.
 */
public class ChannelService implements Protocol_Reply.EventHandler {

	public HashMap<String, ChannelListener> listeners = new HashMap<String, ChannelListener>(2);

	private final Protocol_Reply reply = (Protocol_Reply) Core.getInstance().getProtocol((byte) 15);

	public ChannelService() {
		reply.ehMap.put("um2", this);
	}

	@Override
	public void onReply(int umid, byte type, byte state, int GID) {
		for (ChannelListener l : listeners.values()) {
			l.onReply(umid, type, state, GID);
		}
	}

	public void release() {
		reply.ehMap.remove("um2");
	}
}
