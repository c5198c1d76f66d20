/*
 * Connects um3's audio protocol (service 5) to the CallAudioListener map. call, accept and hangUp
 * drive the protocol, and each protocol event is passed on to every registered listener. The
 * constructor registers this object under "um2" in the protocol's ehMap, and release removes that
 * registration.
 */
package cn.beldano.um2.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Protocol_audio;

import java.util.HashMap;

/**
 * Service 5: voice calls through um3's Protocol_audio.
 */
public class CallService implements Protocol_audio.EventHandler {

	public HashMap<String, CallAudioListener> listeners = new HashMap<String, CallAudioListener>(2);

	private final Protocol_audio audio = (Protocol_audio) Core.getInstance().getProtocol((byte) 5);

	public CallService() {
		audio.ehMap.put("um2", this);
	}

	public void call(int umid) {
		try {
			audio.Pray(umid);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed invite is reported to the listeners as a timeout stop.
			timeoutStop();
		}
	}

	public void accept() {
		try {
			audio.Agree();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed agree is reported the same way as a timeout stop.
			timeoutStop();
		}
	}

	public void hangUp() {
		audio.Stop();
	}

	@Override
	public void onGetAudioMsg(int fromUmid, int audioMsgType, int msgLen, Protocol_audio.RoleType roleType) {
		for (CallAudioListener l : listeners.values()) {
			// The role type is dropped, so listeners get only the sender, the sub type and the
			// length.
			l.onGetAudioMsg(fromUmid, audioMsgType, msgLen);
		}
	}

	@Override
	public void onGetFlowUp(int length) {
		for (CallAudioListener l : listeners.values()) {
			l.onGetFlowUp(length);
		}
	}

	@Override
	public void timeoutStop() {
		for (CallAudioListener l : listeners.values()) {
			l.timeoutStop();
		}
	}

	public void release() {
		audio.ehMap.remove("um2");
	}
}
