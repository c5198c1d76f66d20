/*
 * Creates a meeting room over frame id 0x8b. sendCreateMeeting sends sub-type 0 with the room name
 * as JSON. parse decodes a sub-type 0 reply carrying a room id in its header, the name and a
 * result byte, then passes them to every listener in event.
 */
package cn.beldano.enterprise.protocol.callmeeting;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EProtocol_CreateMeetingRoom implements I_umProtocol{
	public HashMap<String,ICreateMeetingRoom> event=new HashMap<String,ICreateMeetingRoom>();

	@Override
	public byte type() {
		return (byte)0x8b ;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0]!=type())
			return false;
		Logger.v("EProtocol_CreateMeetingRoom parse data start");
		ByteBuffer buff=ByteBuffer.wrap(msg,0,length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		@SuppressWarnings("unused")
		byte pid = buff.get();
		int mroomid = buff.getInt();
		@SuppressWarnings("unused")
		int umid = buff.getInt();
		
		@SuppressWarnings("unused")
		int type = buff.get();
		// Unlike the other sub-protocol handlers, this one returns false for any other sub-type.
		if(type!=0)
			return false;
		int meetingmsgid  = buff.getInt();
		int size = buff.getShort();
		String name = "";
		if(size>0){
			byte[] b = new byte[size];
			buff.get(b);
			String jsonString = new String(b);
			Logger.v("protocol", " json data :"+jsonString);
			try {
				JSONObject jo = new JSONObject(jsonString);
				// name stays empty when the JSON is absent or lacks roomname.
				name = jo.getString("roomname");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The room id comes from the header, and the result byte from just after the JSON.
		int result = buff.get();
		Iterator<String> iter=event.keySet().iterator();
		while(iter.hasNext()){
			event.get(iter.next()).onCreateMeetingRoom(meetingmsgid, mroomid, name, result);
		}
		return true;
	}
	public void sendCreateMeeting(int meetingMsgid,String roomname) throws Exception{
		
		int umid = DataManager.getInstance().mySelf().UMId();
		StringBuilder json = new StringBuilder();
		json.append("{\"roomname\":");
		json.append(JSONObject.quote(roomname));
		json.append("}");
		
		Logger.i("protocol", "sendCreateMeeting jsonStr:"+(json.toString())+"  roomname:"+roomname+" meetingMsgid:"+meetingMsgid);
		byte[] b = json.toString().getBytes();
		int len = b.length;
		
		// For example, roomname ab gives {"roomname":"ab"}, which is 17 bytes, so allLen is 16+17
		// = 33.
		int allLen = 1 + 15 +  len;
		ByteBuffer buff=ByteBuffer.allocate(allLen);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());
		// The room id is always 0 in this request; parse takes the room id from the reply's
		// header.
		buff.putInt(0);
		buff.putInt(umid);
		buff.put((byte)0x00);
		
		buff.putInt(meetingMsgid);
		buff.putShort((short)len);// json字符串长度
		buff.put(b);
		buff.flip();	
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
	}
	public interface ICreateMeetingRoom{
		public void onCreateMeetingRoom(int meetingmsgid,int mroomid,String roomName,int result);
	}
}
