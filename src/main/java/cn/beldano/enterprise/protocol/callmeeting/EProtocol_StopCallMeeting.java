/*
 * Sends a request to end a call meeting and passes the server's two stop packets to listeners.
 * sendStopCallMeeting writes type 0x8B, room id, own user id, subtype 0x07, message id and a zero
 * length, 16 bytes in all. parse returns false when the first byte is not 0x8B. Subtype 0x07
 * yields a result byte and a null reason, and subtype 0x08 yields a JSON "reason" followed by a
 * result byte. Both cases pass the subtype to listeners so they can tell them apart.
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

public class EProtocol_StopCallMeeting implements I_umProtocol {
	public HashMap<String, IStopCallMeeting> event = new HashMap<String, EProtocol_StopCallMeeting.IStopCallMeeting>();
	
	public interface IStopCallMeeting{
		void onStopCallMeeting(int meetimgmsgid,int roomid,int result,int umid,int type,String reason);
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
			Logger.v("protocol", "EProtocol_StopCallMeeting parse data start type:"+type);
			if (type == 0x07) {
				meetingmsgid = buff.getInt();
				size = buff.getShort();
				result = buff.get();
				for (String key : event.keySet()) {
					event.get(key).onStopCallMeeting(meetingmsgid, mroomid, result, umid, type,null);
				}
			} else if(type == 0x08){
				meetingmsgid = buff.getInt();
				size = buff.getShort();
				// An absent, oversized or unparsable body leaves reason as an empty string.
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
				// Unlike the quit reply, this case reads the result after the body; with the body
				// skipped it is the byte right after the length.
				result = buff.get();
				for (String key : event.keySet()) {
					event.get(key).onStopCallMeeting(meetingmsgid, mroomid, result, umid, type,reason);
				}
			}
		}
		
		return b;
	}

	public void sendStopCallMeeting(int roomid,int msgid) throws Exception{
		Logger.i("protocol", "sendStopCallMeeting roomid:"+roomid);
		int umid = DataManager.getInstance().mySelf().UMId();
		byte[] content = new byte[0];
		int size = content.length;
		
		int length = 16 + size;
        ByteBuffer buff = ByteBuffer.allocate(length);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        
        buff.put(type());
        buff.putInt(roomid);
		buff.putInt(umid);
		buff.put((byte) 0x07);
		buff.putInt(msgid);
		buff.putShort((short) content.length);
        
        buff.flip();
        Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		
	}

}
