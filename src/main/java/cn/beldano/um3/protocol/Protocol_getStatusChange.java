/*
 * Decodes a pushed user-status change and forwards it to listeners; nothing here sends. parse
 * checks the type byte and reads a status byte, a 4-byte umid and a length-prefixed encrypted
 * phone number. It decrypts the number with SimpleCrypto and passes all three values to every
 * handler in ehMap.
 */
package cn.beldano.um3.protocol;

import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Protocol_getStatusChange implements I_umProtocol{

	@Override
	public byte type() {
		return Defines.GetStatusChanged;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		
		if(msg[0] != type())
			return false;
		
		try{

			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			
			byte status = buff.get();		
			int umid = buff.getInt();
			
			// The length is a signed byte, so a prefix of 128 to 255 reads as negative and the
			// array allocation throws. A length beyond the remaining bytes throws underflow
			// instead. Either way the exception is caught below and no listener is called.
			byte telSize = buff.get();
			byte[] telArr = new byte[telSize];
			buff.get(telArr);
			String tel = SimpleCrypto.decryptToString(telArr);

		//通知
		if(ehMap.size()>0){
			Iterator< Map.Entry<String, EventHandler> > iter = ehMap.entrySet().iterator();
			while(iter.hasNext()){
				iter.next().getValue().onGetUserStatus(umid,status,tel);   
			}
		}

	}catch(Exception e){
		e.printStackTrace();
	}
	
	// Returns true whenever the type matched, including after a caught decode error.
	return true;
	}
	
	// event
		//------------------------------------------------------------------------------------------------
	
	public HashMap<String,EventHandler> ehMap = new HashMap<String,EventHandler>(2);

		public interface EventHandler {
			public void onGetUserStatus(int umid,byte status ,String tel);
		}
		//------------------------------------------------------------------------------------------------
}
