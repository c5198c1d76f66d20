/*
 * Builds and reads the create, edit and delete messages for a live room, under packet type 0x95
 * with subtype byte 0x00. Outgoing methods write, in little-endian order, the type, the
 * organisation id and the own user id. Then come the subtype, a one-byte room id length with the
 * room id, an edit-type byte, and a two-byte JSON length with the JSON. The result is sent over
 * the core TCP connection. Incoming replies use the same layout plus an optional trailing result
 * byte, and parse fills a LiveDetailBean and hands it to every listener in event.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建或修改直播
 */

public class Protocol_CreateLive implements I_umProtocol{

	public static interface CreateLiveListener{
		void OnCreateLiveResponse(int resultcode,LiveDetailBean bean);
	}
	
	/**
	 * Listeners are keyed by a caller-chosen string, so registering under an existing key replaces
	 * the old listener. Every listener gets each parsed reply.
	 */
	public HashMap<String, CreateLiveListener> event = new HashMap<String, CreateLiveListener>();

	@Override
	public byte type() {
		return (byte)0x95;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean parse(byte[] msg, int length) {
		// Any other packet type returns false without reading further. For type 0x95 it returns
		// true once the reads succeed, whatever the subtype byte holds.
		if(msg[0]!=type())
			return false;
		short head;
		int orgid,createumid;
		String josnStr;
		LiveDetailBean bean = new LiveDetailBean();
		int result = 0;
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		head = (short)(buff.get()&0xff);
		orgid = buff.getInt();
		bean.setOrgid(orgid);
		createumid = buff.getInt();
		// This is the subtype byte that Protocol_Live dispatches on; it must be read here only to
		// advance the buffer to the room id length.
		byte prio = buff.get();
		// The length is a signed byte, so a room id is read only for 1 to 127 bytes; zero leaves
		// the room id unset on the bean.
		byte roomidsize = buff.get();
		byte[] josnbytes;
		if(roomidsize>0){
			josnbytes = new byte[roomidsize];
			buff.get(josnbytes);
			String roomid = new String(josnbytes);
			bean.setRoomid(roomid);
		}
		int edittype = buff.get();
		bean.setEdittype(edittype);
		// The JSON length is a signed short, so a body is read only for 1 to 32767 bytes.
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
				// getInt and getString throw when a key is missing, so fields set before that key
				// stay on the bean and later ones stay unset. The user list is kept as its JSON
				// text.
				json = new JSONObject(josnStr);
				int roomtype = json.getInt("roomtype");
				bean.setRoomtype(roomtype);
				String createdate = json.getString("createdate");
				bean.setCreatedate(createdate);
				String editdate = json.getString("editdate");
				bean.setEditdate(editdate);
				JSONArray jsonarray = json.getJSONArray("userlist");
				String userlist = jsonarray.toString();
				bean.setUserlist(userlist);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The result byte is optional, and a reply without it reports 0.
		if(buff.remaining()>0)
			result = buff.get();
		if(event.size()>0){
			for(CreateLiveListener c : event.values()){
				c.OnCreateLiveResponse(result, bean);
			}
		}
		return true;
	}
	
	/**
	 * edittype 0创建直播间  1 修改 2 删除
	 * */
	public void createOrChangelive(LiveDetailBean bean,List<Integer> umlist){
		try {
			
			String roomid = bean.getRoomid();
			
			// The user list holds one {"umid": n} entry per element of umlist, in order. For an
			// edit (edittype 1), the local user's own id is appended last.
			JSONArray jsonarray = new JSONArray();
			for(int i=0;i<umlist.size();i++){
				JSONObject j = new JSONObject();
				j.put("umid",umlist.get(i));
				jsonarray.put(j);
			}
			
			if(bean.getEdittype()==1){
				JSONObject j = new JSONObject();
				j.put("umid", DataManager.getInstance().mySelf().UMId());
				jsonarray.put(j);
			}
			JSONObject json = new JSONObject();
			json.put("userlist", jsonarray);
			
			json.put("liveaddress",bean.getLiveaddress());
			json.put("livedate",bean.getLivedate());
			json.put("picmd5",bean.getPicmd5());
			json.put("roomtype",bean.getRoomtype());
			json.put("roomname",bean.getRoomname());
			json.put("createumid",bean.getCreateumid());
			
			// Both lengths are byte counts in the platform default charset and must match the
			// bytes written below. Example: room id "r1" (2 bytes) and 50 bytes of JSON give 11 +
			// 2 + 1 + 2 + 50 = 66. The 11 covers the type, two ints, the subtype and the room id
			// length byte.
			int jlen = json.toString().getBytes().length;
			int uLen = roomid.getBytes().length;
			int length = 11 + uLen+1+2+jlen; 
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(MyApp.myApp.getOrgid());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			// Subtype 0x00 is the value Protocol_Live routes to this class.
			buff.put((byte)0x00);
			buff.put((byte)uLen);
			buff.put(roomid.getBytes());
			buff.put((byte)bean.getEdittype());
			buff.putShort((short)jlen);
			buff.put(json.toString().getBytes());
			// flip sets the limit to the bytes written, which equals the allocated length, so the
			// whole array is sent.
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a room with edit type 0 and room type 1, stamping livedate from the current time.
	 * createumid goes into the JSON, while the header still carries the local user's id.
	 */
	public void createvideomeet(int createumid,String roomid,List<Integer> umlist){
		try {
			JSONArray jsonarray = new JSONArray();
			for(int i=0;i<umlist.size();i++){
				JSONObject j = new JSONObject();
				j.put("umid",umlist.get(i));
				jsonarray.put(j);
			}
			JSONObject json = new JSONObject();
			json.put("userlist", jsonarray);
			json.put("livedate", StringToolKit.Long2Word(System.currentTimeMillis()));
			json.put("roomtype",1);
			json.put("createumid", createumid);
			
			int jlen = json.toString().getBytes().length;
			int uLen = roomid.getBytes().length;
			int length = 11 + uLen+1+2+jlen; 
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(MyApp.myApp.getOrgid());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte)0x00);
			buff.put((byte)uLen);
			buff.put(roomid.getBytes());
			// Edit type 0 is the create case.
			buff.put((byte)0);
			buff.putShort((short)jlen);
			buff.put(json.toString().getBytes());
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes a room by sending edit type 2 with a zero JSON length and no body. For room id "r1"
	 * the message is 11 + 2 + 1 + 2 = 16 bytes.
	 */
	public void removelive(String roomid){
		try {
			int uLen = roomid.getBytes().length;
			int length = 11 + uLen+1+2; 
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(MyApp.myApp.getOrgid());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte)0x00);
			buff.put((byte)uLen);
			buff.put(roomid.getBytes());
			buff.put((byte)0x02);
			buff.putShort((short)0);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
