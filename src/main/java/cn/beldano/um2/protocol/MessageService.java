package cn.beldano.um2.protocol;

import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Protocol_Message;
import cn.beldano.um3.protocol.Protocol_offlineMessage;
import cn.beldano.um3.protocol.enterprise.Protocol_Enterprise;
import cn.beldano.um3.protocol.enterprise.Protocol_EnterprisePersonalMsg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Service 14: one-to-one text messages through um3's Protocol_Message (type 14). A received
 * message is acknowledged (CCReply) when a listener took it. A message held while offline (0x22)
 * is handed to the listeners as received, and so is a colleague's text from the app (0x57 sub 20,
 * its id the high half of its guid), which is acknowledged (0x57 sub 18) when a listener took it.
 */
public class MessageService implements Protocol_Message.EventHandler, Protocol_offlineMessage.EventHandler,
		Protocol_EnterprisePersonalMsg.IEReceivePesonalMsg {

	public HashMap<String, MessageServiceListener> listeners = new HashMap<String, MessageServiceListener>(2);

	private final Protocol_Message message = (Protocol_Message) Core.getInstance().getProtocol((byte) 14);

	private final Protocol_offlineMessage offlineMessage = (Protocol_offlineMessage) Core.getInstance().getProtocol((byte) 34);

	private final Protocol_EnterprisePersonalMsg personalMessage = ((Protocol_Enterprise) Core.getInstance().getProtocol((byte) 87)).sendPMsg;

	public MessageService() {
		message.ehMap.put("um2", this);
		offlineMessage.ehMap.put("um2", this);
		personalMessage.ehMap.put("um2", this);
	}

	public void sendMessage(int toUmid, long msgId, String content, byte type, ArrayList<String> extras) throws Exception {
		message.sendPesonalMessage(toUmid, msgId, content, type, extras);
	}

	@Override
	public boolean onReceiveMessage(int srcUmid, long txtid, String content, byte messageType, Date msgTime,
			ArrayList<String> extraInfos) {
		for (MessageServiceListener l : listeners.values()) {
			l.onReceiveMessage(srcUmid, txtid, content, messageType, msgTime, extraInfos);
		}
		return listeners.size() > 0;
	}

	@Override
	public void onGetOfflineMessage(int fromUMId, Date dateTime, int txtId, String text) {
		onReceiveMessage(fromUMId, txtId, text, (byte) 0, dateTime, null);
	}

	@Override
	public boolean onReceiveEPesonalMessage(int orgid, int fromumid, int toumid, byte[] msg_guid, String message,
			int message_type, Date messagetime, ArrayList<String> extraInfos, String uuid, int sign) {
		return onReceiveMessage(fromumid, Common.UuidFromByte(msg_guid).getMostSignificantBits(), message,
				(byte) message_type, messagetime, extraInfos);
	}

	public void release() {
		message.ehMap.remove("um2");
		offlineMessage.ehMap.remove("um2");
		personalMessage.ehMap.remove("um2");
	}
}
