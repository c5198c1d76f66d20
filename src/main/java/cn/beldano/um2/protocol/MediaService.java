/*
 * Forwards each receiver ack from um3's CCReply protocol (service 16), unchanged, to every
 * MediaListener in listeners. The service is registered under "um2" in the protocol's ehMap from
 * construction until release.
 */
package cn.beldano.um2.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Protocol_CCReply;

import java.util.HashMap;

/**
 * Service 16: the receiver's acks through um3's Protocol_CCReply.
 */
public class MediaService implements Protocol_CCReply.EventHandler {

	public HashMap<String, MediaListener> listeners = new HashMap<String, MediaListener>(2);

	private final Protocol_CCReply ccReply = (Protocol_CCReply) Core.getInstance().getProtocol((byte) 16);

	public MediaService() {
		ccReply.ehMap.put("um2", this);
	}

	@Override
	public void onGetCCReply(int umid, byte ccType, long ccMsgO) {
		for (MediaListener l : listeners.values()) {
			l.onGetCCReply(umid, ccType, ccMsgO);
		}
	}

	public void release() {
		ccReply.ehMap.remove("um2");
	}
}
