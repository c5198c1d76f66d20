/*
 * Routes each incoming enterprise-notice packet to one of five handlers built in the constructor,
 * whose public fields callers use to register listeners. parse reads only the shared header
 * (one-byte protocol id, four-byte umid, one-byte sub-type) and passes the whole array to the
 * handler picked by the sub-type, which rereads it from byte zero.
 */
package cn.beldano.um3.protocol.enterprise.notice;

import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol_ENoticeBus implements I_umProtocol {

	public Protocol_ENoticeMsg enMsg;
	public Protocol_ENoticeReponse msgResponse;
	public Protocol_ENoticeMark mark;
	public Protocol_ENoticeGet getMsg;
	public Protocol_ENoticeStatusReponse statusReponse;
	
	public Protocol_ENoticeBus(){
		enMsg = new Protocol_ENoticeMsg();
		msgResponse = new Protocol_ENoticeReponse();
		mark = new Protocol_ENoticeMark();
		getMsg = new Protocol_ENoticeGet();
		statusReponse = new Protocol_ENoticeStatusReponse();
	}
	
	@Override
	public byte type() {
		return Defines.ENotice;
	}
	
	@Override
	public boolean parse(byte[] msg, int len) {
		boolean flag = false;
		if(msg[0] != this.type())
			return flag;
		
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			int pId = buff.get();
			int umid = buff.getInt();
			int type = buff.get();
			Logger.v("Protocol_ENoticeBus to " + type + " where pid=" + pId + " and umid=" + umid);
			// Unlisted sub-types such as 0x03 are skipped yet still return true; handler results
			// are ignored, so only an exception escaping a handler yields false.
			switch(type) {
			
			case 0x00:
				enMsg.parse(msg, len);
				break;
				
			case 0x01:
				msgResponse.parse(msg, len);
				break;
			
			case 0x05:
				getMsg.parse(msg, len);
				break;
				
			case 0x02:
				mark.parse(msg, len);
				break;
				
			case 0x04:
				statusReponse.parse(msg, len);
				break;
			}
			
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return flag;
	}

}
