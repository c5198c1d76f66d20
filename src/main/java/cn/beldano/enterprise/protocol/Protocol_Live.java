/*
 * Routes each incoming 0x95 live message to one of eleven sub-handlers, chosen by the subtype byte
 * at offset 9. That byte follows the type byte, organisation id and sender id. Each handler gets
 * the untouched array and length and re-reads it from the start, so the header read here only
 * locates the subtype.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 直播
 */

public class Protocol_Live implements I_umProtocol {
	
	/**
	 * These are public so callers reach the handler instances directly, such as createLive.event
	 * to receive create replies.
	 */
	public Protocol_CreateLive createLive =new Protocol_CreateLive();
	public Protocol_ReplyLiveInvite replyLiveInvite = new Protocol_ReplyLiveInvite();
	public Protocol_QueryLive queryLive = new Protocol_QueryLive();
	public Protocol_LiveMsg liveMsg = new Protocol_LiveMsg();
	public Protocol_ReceiveMsg receiveMsg = new Protocol_ReceiveMsg();
	public Protocol_AdminLive adminLive = new Protocol_AdminLive();
	public Protocol_AdminLiveNotice adminLiveNotice = new Protocol_AdminLiveNotice();
	public Protocol_ServerManageLive serverManageLive = new Protocol_ServerManageLive();
	public Protocol_MemberEnterExitLive memberEnterExitLive = new Protocol_MemberEnterExitLive();
	public Protocol_MemberEnterExitLiveNotice memberEnterExitLiveNotice = new Protocol_MemberEnterExitLiveNotice();
	public Protocol_QueryMemberInLive queryMemberInLive = new Protocol_QueryMemberInLive();
	
	@Override
	public byte type() {
		return (byte)0x95;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type())
			return false;
		// Any exception from the header reads or a handler, such as a message too short for its
		// layout, is printed and swallowed. parse still returns true for type 0x95.
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			@SuppressWarnings("unused")
			int type = (short)(buff.get()&0xff);
			@SuppressWarnings("unused")
			int orgid = buff.getInt();
			@SuppressWarnings("unused")
			int sendumid = buff.getInt();
			// The subtype byte is sign-extended, so only values 0x00 to 0x0A match a case; any
			// other value falls through and is ignored.
			type = buff.get();
			switch(type){
			case 0x00:
				createLive.parse(msg, length);
				break;
			case 0x01:
				replyLiveInvite.parse(msg, length);
				break;
			case 0x02:
				queryLive.parse(msg, length);
				break;
			case 0x03:
				liveMsg.parse(msg, length);
				break;
			case 0x04:
				receiveMsg.parse(msg, length);
				break;
			case 0x05:
				adminLive.parse(msg, length);
				break;
			case 0x06:
				adminLiveNotice.parse(msg, length);
				break;
			case 0x07:
				serverManageLive.parse(msg, length);
				break;
			case 0x08:
				memberEnterExitLive.parse(msg, length);
				break;
			case 0x09:
				memberEnterExitLiveNotice.parse(msg, length);
				break;
			case 0x0A:
				queryMemberInLive.parse(msg, length);
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}

}
