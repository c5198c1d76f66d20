/*
 * Sends a member's enter or exit request for a live room and reads the reply, under packet type
 * 0x95 with subtype 0x08. The message carries a status byte after the room id and a JSON body
 * holding only a reason. parse walks the status and reason, but hands listeners only the trailing
 * result byte, or 0 when it is absent.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 直播成员进出
 */

public class Protocol_MemberEnterExitLive implements I_umProtocol{

	public static interface MemberEnterExitLiveListener{
		void OnMemberEnterExitLiveResponse(int resultcode);
	}
	
	public HashMap<String, MemberEnterExitLiveListener> event = new HashMap<String, MemberEnterExitLiveListener>();
	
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
		String josnStr;
		int result = 0;
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		head = (short)(buff.get()&0xff);
		orgid = buff.getInt();
		sendumid = buff.getInt();
		byte prio = buff.get();
		// The length is a signed byte, so room id bytes are read only for lengths 1 to 127.
		byte roomidsize = buff.get();
		String roomid = "";
		byte[] josnbytes;
		if(roomidsize>0){
			josnbytes = new byte[roomidsize];
			buff.get(josnbytes);
			roomid = new String(josnbytes);
		}
		// Status sits between the room id and the JSON length, so it must be consumed before the
		// length is read.
		byte status = buff.get();
		short josnlength = buff.getShort();
		josnStr = "";
		if(josnlength>0){
			josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}
		String reason = "";
		if(josnStr.length()>0){
			JSONObject json;
			try {
				json = new JSONObject(josnStr);
				reason = json.getString("reason");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(buff.remaining()>0)
			result = buff.get();
		if(event.size()>0){
			for(MemberEnterExitLiveListener c : event.values()){
				c.OnMemberEnterExitLiveResponse(result);
			}
		}
		return true;
	}

	/**
	 * status is cast to one byte, so only its low 8 bits are sent, and reason is wrapped as
	 * {"reason": ...}. Example: room id "r1" and 20 bytes of JSON give 11 + 2 + 1 + 2 + 20 = 36
	 * bytes.
	 */
	public void manageLive(int status, String reason, String roomid) {
		try {
			JSONObject json = new JSONObject();
			json.put("reason", reason);
			int jLen = json.toString().getBytes().length;
			int uLen = roomid.getBytes().length;
			int length = 11 + uLen+1+2+jLen;
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(MyApp.myApp.getOrgid());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte)0x08);
			buff.put((byte)uLen);
			buff.put(roomid.getBytes());
			buff.put((byte)status);
			buff.putShort((short)jLen);
			buff.put(json.toString().getBytes());
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
