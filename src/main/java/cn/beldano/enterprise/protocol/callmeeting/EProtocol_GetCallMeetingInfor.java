/*
 * Asks the server for the members of a call meeting and hands their statuses to listeners.
 * GetCallMeetingInfro sends a 16-byte little-endian packet of type 0x8B, subtype 0x0C and an empty
 * body to the TCP core. parse reads the same header (type byte, room id, user id, subtype). For
 * subtype 0x0C it then reads a message id, a 2-byte body length, a JSON body whose "invite" array
 * becomes CallMeetingPersonBean entries, and a result byte, and calls every listener in event.
 * parse returns true for every packet, and other subtypes reach no listener.
 */
package cn.beldano.enterprise.protocol.callmeeting;

import cn.beldano.enterprise.db.bean.CallMeetingPersonBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取会议各成员的状态
 * */
public class EProtocol_GetCallMeetingInfor implements I_umProtocol {
	/**
	 * Listeners keyed by name; putting an existing key replaces the earlier listener.
	 */
	public HashMap<String, IGetCallMeetingInfor> event = new HashMap<String, EProtocol_GetCallMeetingInfor.IGetCallMeetingInfor>();
	
	public interface IGetCallMeetingInfor{
		void onGetCallMeetingInfor(int result,int meetingmsgid,int mroomid,int umid,ArrayList<CallMeetingPersonBean> applylist);
	}

	@Override
	public byte type() {
		return (byte) 0x8B;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		int result = -1;
		int meetingmsgid = -1;
		int size = 0;
		int mroomid = 0;
		int umid = 0;
		ArrayList<CallMeetingPersonBean > applylist = null;
		buff.get();// type
		mroomid = buff.getInt();
		umid = buff.getInt();
		int type = buff.get();
		Logger.v("protocol", "EProtocol_GetCallMeetingInfor parse data start type:"+type);
		if(type == 0x0C) {
			meetingmsgid = buff.getInt();
			// getShort is signed, so a declared length of 32768 or more reads as negative and the
			// body is skipped.
			size = buff.getShort();
			// When the length is zero or longer than the bytes left, applylist stays null and
			// listeners get null rather than an empty list.
			if(size>0 && size<=buff.remaining()){
				applylist = new ArrayList<CallMeetingPersonBean>();
				byte[] jsonArr = new byte[size];
				buff.get(jsonArr);
				String jsonStr = new String(jsonArr);
				Logger.v("protocol", " json data :"+jsonStr);
				try {
					JSONObject o = new JSONObject(jsonStr);
					JSONArray joarr = o.getJSONArray("invite");
					for(int i=0;i<joarr.length();i++){
						JSONObject jo = (JSONObject) joarr.get(i);
						int umid1 = jo.getInt("umid");
						String personName = jo.getString("username");
						int status = jo.getInt("status");
						CallMeetingPersonBean cpb = new CallMeetingPersonBean(umid1,personName);
						cpb.setCallStatue(status);
						applylist.add(cpb);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The result byte follows the body; if the body was skipped, it is read from the byte
			// right after the length field.
			result =  buff.get();	/* 结果：成功 or 失败*/
		
			for (String key : event.keySet()) {
				event.get(key).onGetCallMeetingInfor(result, meetingmsgid, mroomid, umid, applylist);
			}
		}
		
		return true;
	}
	
	public void GetCallMeetingInfro(int roomid,int msgid) throws Exception{
		int umid = DataManager.getInstance().mySelf().UMId();
		byte[] content = new byte[0];
		Logger.i("protocol", "GetCallMeetingInfro  msgid:"+msgid);
		
		int size = content.length;
		
		int length = 16 + size;
        ByteBuffer buff = ByteBuffer.allocate(length);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        
        buff.put(type());
        buff.putInt(roomid);
		buff.putInt(umid);
		buff.put((byte) 0x0C);
		buff.putInt(msgid);
		buff.putShort((short) content.length);
        
        buff.flip();
        Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		
	}

}
