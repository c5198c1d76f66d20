/*
 * Sends chat messages into a live room and reads their replies, under packet type 0x95 with
 * subtype 0x03. The layout is the type, organisation id, sender id, subtype, one-byte room id
 * length with room id, and two-byte JSON length with JSON, little-endian. It has no edit-type
 * byte, and replies may add a trailing result byte. parse copies the sender id and the message
 * text and guid into a LiveMsgBean and passes it with the result to every listener.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.enterprise.db.bean.LiveMsgBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 发送直播消息
 */

public class Protocol_LiveMsg implements I_umProtocol{

	public static interface LiveMsgListener{
		void OnLiveMsgResponse(int resultcode,LiveMsgBean bean);
	}
	
	public HashMap<String, LiveMsgListener> event = new HashMap<String, LiveMsgListener>();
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
		int orgid;
		int sendumid;
		String josnStr;
		int result = 0;
		LiveMsgBean bean = new LiveMsgBean();
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		head = (short)(buff.get()&0xff);
		orgid = buff.getInt();
		sendumid = buff.getInt();
		bean.setSendumid(sendumid);
		byte prio = buff.get();
		byte roomidsize = buff.get();
		byte[] josnbytes;
		String roomid = "";
		// The length is a signed byte, so room id bytes are read only for lengths 1 to 127.
		if(roomidsize>0){
			josnbytes = new byte[roomidsize];
			buff.get(josnbytes);
			roomid = new String(josnbytes);
		}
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
				// Both keys are required. A missing msg makes getString throw before either field
				// is set, while a missing guid leaves the bean with text but no guid.
				json = new JSONObject(josnStr);
				String m = json.getString("msg");
				String guid = json.getString("guid");

				bean.setMsg(m);
				bean.setGuid(guid);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Without a trailing byte the listeners get result 0.
		if(buff.remaining()>0)
			result = buff.get();
		if(event.size()>0){
			for(LiveMsgListener c : event.values()){
				c.OnLiveMsgResponse(result, bean);
			}
		}
		return true;
	}
	
	public void sendLiveMsg(String msg,String roomid){
		try {
			JSONObject json = new JSONObject();
			// guid and senduuid come from two separate random UUIDs, upper-cased.
			json.put("guid", UUID.randomUUID().toString().toUpperCase());
			json.put("msg", msg);
			json.put("msgtype",1);
			json.put("senduuid", UUID.randomUUID().toString().toUpperCase());
			int jLen = json.toString().getBytes().length;
			int uLen = roomid.getBytes().length;
			// With no edit-type byte the size is 11 + room id + 2 + JSON. For example, a 2-byte
			// room id and 80 bytes of JSON give 95.
			int length = 11 + uLen+2+jLen; 
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(MyApp.myApp.getOrgid());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte)0x03);
			buff.put((byte)uLen);
			buff.put(roomid.getBytes());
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
