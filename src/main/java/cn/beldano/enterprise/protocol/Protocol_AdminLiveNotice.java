/*
 * Decodes notices whose first byte is 0x95, the same type byte that Protocol_AdminLive accepts.
 * Here status is a raw byte after the room id, and the JSON body supplies a reason. Status, reason
 * and room id then go to every listener in event.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理员管理视频会议得协议类定义，该类用于JSON报文的下发。
 * 
 * 
 */
public class Protocol_AdminLiveNotice implements I_umProtocol {

	@Override
	public byte type() {
		return (byte) 0x95;
	}
	
	public interface AdminLiveNoticeListener {
		public void OnAdminLiveNoticeResponse(int status, String reason, String roomid);
	}

	public HashMap<String, AdminLiveNoticeListener> event = new HashMap<String, AdminLiveNoticeListener>();
	
	public Protocol_AdminLiveNotice() {

	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type()) {
			return false;
		}
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		int head = buff.get();
		head &= 0xff;
		
		int orgid = buff.getInt();
		
		int umid = buff.getInt();
		
		byte type = buff.get();
		
		byte roomidsize = buff.get();
		
		String roomid = "";
		
		// A room-id length of 0 or below leaves roomid empty; lengths above 127 read as negative.
		if(roomidsize>0){
			byte[] josnbytes = new byte[roomidsize];
			buff.get(josnbytes);
			roomid = new String(josnbytes);
		}
		
		// Read as a signed byte, so values 0x80 and above arrive negative.
		int status = buff.get();
		
		short josnlength = buff.getShort();
		String josnStr = "";
		if (josnlength > 0) {
			byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}

		// Stays empty when there is no JSON or the "reason" key is missing. Listeners are still
		// called in that case.
		String reason = "";
		if (josnStr.length() > 0) {
			try {
				JSONObject json = new JSONObject(josnStr);
				 reason = json.getString("reason");
				 Logger.t("reason: "+reason+"status: "+status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(event.size()>0){
			Iterator<AdminLiveNoticeListener> ir = event.values().iterator();
			
			while(ir.hasNext()){
				AdminLiveNoticeListener l = ir.next();
				l.OnAdminLiveNoticeResponse(status, reason, roomid);
			}
		}
		
		return true;
	}
	

}
