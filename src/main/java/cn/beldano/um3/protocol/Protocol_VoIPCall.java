/*
 * Sends a VoIP call request and reports the server's result. voIPCall sends over TCP the type, the
 * user's own UMId, and the caller and callee numbers, each behind a one-byte length and encoded as
 * UTF-8. parse reads the single result byte after the type and hands it to every registered
 * EventHandler.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Protocol_VoIPCall implements I_umProtocol{

	public static interface EventHandler
	{
		void onGetCallResult(int result);
	}
	
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>();
	
	@Override
	public byte type() {
		return Defines.VoIPCall;
	}

	@Override
	public boolean parse(byte[] msg, int length) {

		if(msg[0]!=type())
			return false;
		
		byte result;

		try {
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.get();
			// Only these two bytes are read; anything after the result is ignored.
			result = buff.get();
			Log.i("mylog","VoIPCall 接收"+result);
			if(ehMap.size()>0){
				for (Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();iter.hasNext();)
				{
					Map.Entry<String, EventHandler> entry = iter.next();
					entry.getValue().onGetCallResult(result);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	
	public void voIPCall(String callNumber, String calleeNumber) throws Exception
	{
		
		// 类型、umid、主叫号码长度及UTF-8内容、被叫号码长度及UTF-8内容
		ByteBuffer buff = ByteBuffer.allocate(1+4+1+callNumber.length()+1+calleeNumber.length());
		buff.order(ByteOrder.LITTLE_ENDIAN);
		// UTF-8 is a charset every Java platform must support, so the empty catch below is not
		// expected to run. Without the catch, flip would still be the last step before sending.
		try {
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte) (callNumber.length()));
			buff.put(callNumber.getBytes("UTF-8"));
			
			buff.put((byte) (calleeNumber.length()));
			buff.put(calleeNumber.getBytes("UTF-8"));
			
			buff.flip();
		} catch (UnsupportedEncodingException e) {
		}
		
		Log.i("mylog","VoIPCall 发送"+buff.limit());
		Core.getInstance().Tcp().sendData(buff.array(),0,buff.limit(),6);
	}


	
	
}
