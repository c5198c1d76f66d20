/*
 * Sends and receives meeting heartbeats over UDP as little-endian packets of 14 bytes: type byte,
 * room id, umid, member-type byte and message id. parse passes each decoded heartbeat to every
 * listener in event.
 */
package cn.beldano.enterprise.protocol.callmeeting;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class EProtocol_CallMeetingHeartbeat implements I_umProtocol {

	/** 事件接口 */
	public HashMap<String, ICallMeetingHeartbeat> event = new HashMap<String, ICallMeetingHeartbeat>();
	
	public interface ICallMeetingHeartbeat{
		/** 参数：安排ID，房间ID，操作者umid，类型 */
		void onCallMeetingHeartbeat(int msgid,int roomid,int umid,int type);
	}

	
	@Override
	public byte type() {
		return -117;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// It accepts any member type after the header and does not check the length, so shorter
		// messages fail while reading.
		if( msg[0] == type() ){
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();//协议类型
			int mroomid = buff.getInt();//房间ID
			int umid = buff.getInt();//操作者umid
			int type = buff.get();//类型
			Logger.v("protocol", "EProtocol_CallMeetingHeartbeat parse data start type:"+type);
			int meetingmsgid = buff.getInt();//安排ID
			
			/** 遍历事件 */
			for (String key : event.keySet()) {
				event.get(key).onCallMeetingHeartbeat(meetingmsgid, mroomid, umid, type);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * 发送会议心跳
	 * @throws Exception 
	 * */
	public void sendMeetingHeartbeat(int roomid,int msgid) throws Exception{
		
		// 14 bytes: type 1 + room 4 + umid 4 + member type 1 + msgid 4.
		int len = 2+12;
		int umid = DataManager.getInstance().mySelf().UMId();
		ByteBuffer buff = ByteBuffer.allocate(len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());   
		buff.putInt(roomid);   
		buff.putInt(umid); 
		buff.put((byte) 11);
		buff.putInt(msgid); 
		buff.flip();
		Core.getInstance().Udp().sendData(buff.array(), 0, buff.limit());
	}
}
