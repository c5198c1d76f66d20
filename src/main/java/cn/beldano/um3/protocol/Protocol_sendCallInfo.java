/*
 * Reports a finished voice call to the server over UDP and relays the server's acknowledgement.
 * sendCallInfo packs the caller's UMId, the call type, the duration and the encrypted number.
 * parse only checks the type byte, then notifies every handler in ehMap without reading any
 * payload.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Protocol_sendCallInfo implements I_umProtocol {
	public interface EventHandler {
		public void onGetSendCallInfoResult();

	}

	@Override
	public byte type() {
		return Defines.SendCallInfo;
	}

	 public HashMap<String, EventHandler> ehMap=new HashMap<String,EventHandler>(2); 

	@Override
	public boolean parse(byte[] msgByte, int orgLen) {
		if (msgByte[0] != type())
			return false;
		if (ehMap.size() > 0) {
			Set set = ehMap.entrySet();   
		    Iterator iterator = set.iterator();   
		    while(iterator.hasNext()){   
		        Map.Entry mapentry = (Map.Entry) iterator.next();
		        ((EventHandler) mapentry.getValue()).onGetSendCallInfoResult();  // 把事件派发出去
		    }  
		}
		return true;
	}

	/**
	 * 语音通讯结束后，通话情况发送到服务器
	 * 
	 * @param callType
	 *            通话类型
	 * @param callTime
	 *            通话时间
	 * @param callTel
	 *            通话人号码
	 */
	public void sendCallInfo(byte callType, int callTime, String callTel) {
		try {
			
			Log.i("Protocol", "==语音通讯结束后，通话情况发送到服务器==");
			byte[] bCallTel = SimpleCrypto.encryptString(callTel);
			byte bCallTelLen = (byte) bCallTel.length;

			// The header is 11 bytes: type 1 + UMId 4 + callType 1 + callTime 4 + length 1. For
			// example, a 16-byte ciphertext needs 27 bytes.
			ByteBuffer buff = ByteBuffer.allocate(bCallTelLen + 11);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put(callType);
			buff.putInt(callTime);
			buff.put(bCallTelLen);
			buff.put(bCallTel);

			// Without a flip the whole backing array is sent. It matches the message because the
			// allocation is exactly the header plus the ciphertext.
			Core.getInstance().Udp().sendData(buff.array());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
