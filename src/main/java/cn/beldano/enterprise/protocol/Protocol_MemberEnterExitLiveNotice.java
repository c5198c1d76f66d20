/*
 * Reads server notices, under packet type 0x95 with subtype 0x09, that a member entered or left a
 * live room. After the room id come a status byte and a JSON body with reason, userumid and
 * usercount. Every listener gets those four values. Unlike the reply handlers, it reads no
 * trailing result byte.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.enterprise.db.bean.LiveMsgBean;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 直播成员进出通知
 */

public class Protocol_MemberEnterExitLiveNotice implements I_umProtocol{

	public static interface MemberEnterExitLiveNoticeListener{
		void OnMemberEnterExitLiveNoticeResponse(int status,int userumid,String reason,int usercount);
	}
	
	public HashMap<String, MemberEnterExitLiveNoticeListener> event = new HashMap<String, MemberEnterExitLiveNoticeListener>();
	
	@Override
	public byte type() {
		return (byte)0x95;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0]!=type())
			return false;
		short head;
		int orgid,sendumid;
		int userumid = 0;
		String josnStr;
		int usercount = 0;
		String reason = "";
		LiveMsgBean bean = new LiveMsgBean();
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		head = (short)(buff.get()&0xff);
		orgid = buff.getInt();
		sendumid = buff.getInt();
		byte prio = buff.get();
		byte roomidsize = buff.get();
		String roomid = "";
		byte[] josnbytes;
		if(roomidsize>0){
			josnbytes = new byte[roomidsize];
			buff.get(josnbytes);
			roomid = new String(josnbytes);
		}
		// Status is sign-extended from one byte, so values above 127 arrive negative.
		int status = buff.get();
		short josnlength = buff.getShort();
		josnStr = "";
		if(josnlength>0){
			josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}

		if(josnStr.length()>0){
			JSONObject json;
			try {
				// reason is read first; if it is missing, it stays empty.
				json = new JSONObject(josnStr);
				reason = json.optString("reason", reason);
				// These two keys are required. A missing userumid leaves both numbers at 0, and a
				// missing usercount leaves only it at 0; in both cases the reason is already kept.
				userumid = json.getInt("userumid");
				usercount = json.getInt("usercount");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(event.size()>0){
			for(MemberEnterExitLiveNoticeListener c : event.values()){
				c.OnMemberEnterExitLiveNoticeResponse(status, userumid, reason,usercount);
			}
		}
		return true;
	}

}
