/*
 * Sends a push request over TCP naming the target user before a call attempt, and relays the
 * server's push result. sendPush writes the type, own UMId, target UMId and a begin flag. parse
 * reads back the target UMId and push type and calls every handler in ehMap.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 在尝试呼叫前发送的
 * 
 */
public class Protocol_sendPush implements I_umProtocol {
	public interface EventHandler {
		
		public void onGetPushResult(int touMId, final byte pushtype);
	}

	@Override
	public byte type() {
		return Defines.SendPush;
	}

	@Override
	public boolean parse(byte[] msgByte, int orgLen) {
		if (msgByte[0] != type())
			return false;
		try {
			ByteBuffer buff = ByteBuffer.wrap(msgByte, 0, orgLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get(); // type
			// Reply layout: type 1, target UMId 4, one skipped byte, push type 1. A shorter
			// message throws inside the try and is logged, and parse still returns true.
			int toUMid = buff.getInt(); // toUMid

			buff.get();
			byte pushtype = buff.get();

			Log.i("mylog", "19 || " + pushtype);

			if (ehMap.size() > 0) {
				for (EventHandler e : ehMap.values()) {
					e.onGetPushResult(toUMid, pushtype);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	 public HashMap<String, EventHandler> ehMap=new HashMap<String,EventHandler>(2); 

	/**
	 * Send push through Tcp channel. Waiting for devices' response.
	 * 
	 * @param toUmid
	 *            Push to finder user's UMid.
	 * @param isCallBegin
	 *            true is sent as 0, false as 1.
	 * @throws Exception
	 */
	public void sendPush(int toUmid, boolean isCallBegin) throws Exception {
		// Exactly 10 bytes: type 1 + own UMId 4 + target UMId 4 + flag 1. The sender's exception
		// propagates to the caller, as declared.
		ByteBuffer buff = ByteBuffer.allocate(10);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.putInt(toUmid);
		buff.put(isCallBegin ? (byte) 0 : (byte) 1);
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 1);
	}
}
