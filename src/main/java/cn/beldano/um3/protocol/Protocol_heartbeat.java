/*
 * Sends a keep-alive packet over both UDP and TCP, and reports incoming heartbeat frames to
 * listeners. HeartBeat does nothing while the own UMId is 0. Otherwise it builds a packet of type,
 * UMId, org id and a length-prefixed installation id. parse reads no payload: any frame whose
 * first byte matches the type calls onHearBeat on each handler.
 */
package cn.beldano.um3.protocol;

import cn.beldano.enterprise.toolkit.InstallationUtil;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_heartbeat implements I_umProtocol{

	@Override
	public byte type() {
		return Defines.HeartBeat;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type())
			return false;
		
		Logger.i("Protocol_heartbeat parse:  "+ ehMap.toString()+"   size : "+ehMap.size());
		Logger.i("HeartBeat", "Protocol_heartbeat parse ehMap:"+ ehMap.toString()+" size : "+ehMap.size());
		//通知
			if(ehMap.size()>0){
				for(EventHandler listener : ehMap.values()){
					listener.onHearBeat();
				}
			}
		return true;
	}

	/**
	 * 通过udp和tcp各发送一次心跳包
	 */
	public void HeartBeat() throws Exception {
		
		Logger.i("HeartBeat", "Protocol_heartbeat heartbeat umid:"+DataManager.getInstance().mySelf().UMId());
		
		if(DataManager.getInstance().mySelf().UMId() != 0){
			
			String id = InstallationUtil.id(MyApp.myApp);
			byte[] uuid = id.getBytes();
			byte ulength = (byte)uuid.length;
			// Size = type 1 + UMId 4 + installation id bytes + org id 4 + length byte 1. For
			// example, a 36-byte id gives 46.
			int size = 1 + 4 + ulength + 4+1;
			byte[] msg = new byte[size];
			ByteBuffer buff = ByteBuffer.wrap(msg);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			// With no company set, only type and UMId are written, and the flip below limits the
			// packet to those 5 bytes.
			if (MyApp.myApp.company != null) {
				buff.putInt(MyApp.myApp.getOrgid());
				buff.put(ulength);
				buff.put(uuid);
			}
			buff.flip();
			
			Logger.i("protocol", "Protocol_heartbeat heartbeat>>>>>>>>>>>");

			Core.getInstance().Udp().sendData(buff.array(), 0,buff.limit());
			
			// The same bytes go out on TCP after UDP.
			Core.getInstance().Tcp().sendData(buff.array(), 0,buff.limit(),1);
		
		}
		
	}

	public HashMap<String, EventHandler> ehMap = new HashMap<String,EventHandler>(2);
		
		public interface EventHandler{
			public  void onHearBeat();   
		}
}
