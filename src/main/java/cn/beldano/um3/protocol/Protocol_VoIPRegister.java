/*
 * Sends an invitation-registration request over UDP and passes the server's one-byte result to
 * registered listeners. voIPRegister builds a fixed 10-byte packet. parse accepts only frames
 * whose first byte matches this protocol's type and calls each handler in ehMap with the result
 * byte.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 请求网络邀请注册回执的支持
 */
public class Protocol_VoIPRegister implements I_umProtocol {
	
	@Override
	public byte type() {
		return Defines.VoIPRegister;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type())
			return false;

		Log.i("mylog", "VoIPRegister接收");
		
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();

			// The result is the second byte; nothing after it is read.
			byte result = buff.get();
			if(ehMap.size()>0){
				Iterator< Map.Entry<String, EventHandler> > iter = ehMap.entrySet().iterator();
				while(iter.hasNext()){
					iter.next().getValue().onGetRegisterResult(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true once the type matched, even when a frame too short for the result byte
		// threw and was swallowed.
		return true;
	}
	
	public void voIPRegister(byte recommendtype,int recommend) throws Exception {
		// 10 bytes = type 1 + UMId 4 + recommendtype 1 + invitation code 4. All 10 are filled, so
		// limit stays at 10 without a flip and the whole array is sent.
		ByteBuffer buff = ByteBuffer.allocate(10);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		buff.put(type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.put(recommendtype);
		buff.putInt(recommend);        //邀请码
		
		Log.i("mylog", "VoIPRegister 发送" + buff.limit());
		
		//使用UDP 向服务器发送请求
		Core.getInstance().Udp().sendData(buff.array(), 0,buff.limit());
	}

	// event
	//------------------------------------------------------------------------------------------------
	public HashMap<String,EventHandler> ehMap = new HashMap<String,EventHandler>();
	
	public interface EventHandler{
		public void onGetRegisterResult(int i);
	}
	//------------------------------------------------------------------------------------------------
}
