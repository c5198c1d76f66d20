/*
 * Sends a request to leave a call meeting and passes the server's two quit packets to listeners.
 * sendQuitCallMeeting writes type 0x8B, room id, own user id, subtype 0x09, message id and a JSON
 * body holding the reason. parse rejects packets whose first byte is not 0x8B, returning false.
 * For subtype 0x09 it reads a result byte and reports a null reason; for subtype 0x0A it reads a
 * JSON reason and reports result -1. Other subtypes are accepted but reach no listener.
 */
package cn.beldano.enterprise.protocol.callmeeting;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 退出的回复协议
 * */
public class EProtocol_QuitCallMeeting implements I_umProtocol {
	public HashMap<String, IQuitCallMeeting> event = new HashMap<String, EProtocol_QuitCallMeeting.IQuitCallMeeting>();
	
	public interface IQuitCallMeeting{
		void onQuitCallMeeting(int meetimgmsgid,int roomid,int result,int umid,int type,String reason);
	}

	@Override
	public byte type() {
		return (byte) 0x8B;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		boolean b = true;
		if(msg[0] != type()) {
			b = false;
		} else {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			int result = -1;
			int meetingmsgid = -1;
			int size = 0;
			int mroomid = 0;
			int umid = 0;
			String reason = "";
			buff.get();// type
			mroomid = buff.getInt();
			umid = buff.getInt();
			int type = buff.get();
			Logger.v("protocol", "EProtocol_QuitCallMeeting parse data start type:"+type);
			if (type == 0x09) {
				meetingmsgid = buff.getInt();
				// For 0x09 the length is read but not used to skip a body: the result is the byte
				// right after it.
				size = buff.getShort();
				result = buff.get();
				for (String key : event.keySet()) {
					event.get(key).onQuitCallMeeting(meetingmsgid, mroomid, result, umid, type,null);
				}
			} else if(type == 0x0A){
				meetingmsgid = buff.getInt();
				size = buff.getShort();
				// reason stays an empty string when the body is missing, too long, not JSON or
				// lacks a "reason" key.
				if(size>0 && size<=buff.remaining()){
					byte[] jsonArr = new byte[size];
					buff.get(jsonArr);
					String jsonStr = new String(jsonArr);
					try {
						JSONObject o = new JSONObject(jsonStr);
						reason = o.getString("reason");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for (String key : event.keySet()) {
					event.get(key).onQuitCallMeeting(meetingmsgid, mroomid, -1, umid, type,reason);
				}
			}
		}
		
		return b;
	}
	
	
	public void sendQuitCallMeeting(int roomid,int msgid,String reason) throws Exception{
		int umid = DataManager.getInstance().mySelf().UMId();
		JSONObject json=new JSONObject(); 
		json.put("reason", reason);
		Logger.i("protocol", "sendQuitCallMeeting jsonStr:"+json.toString() +"  reason:"+reason+" msgid:"+msgid);
		byte[] content = json.toString().getBytes();
		int size = content.length;
		
		// 16 header bytes (1+4+4+1+4+2) plus the body as encoded by the default charset; a body
		// over 32767 bytes would not fit the signed short length.
		int length = 16 + size;
        ByteBuffer buff = ByteBuffer.allocate(length);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        
        buff.put(type());
        buff.putInt(roomid);
		buff.putInt(umid);
		buff.put((byte) 0x09);
		buff.putInt(msgid);
		buff.putShort((short) content.length);
		buff.put(content);
        
        buff.flip();
        Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
	}

}
