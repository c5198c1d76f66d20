/*
 * Decodes an SMS reply that carries a result code and an encrypted phone number, and relays them
 * to every registered EventHandler. The layout is type(1), umid(4), result(1), length(1), then
 * that many encrypted bytes, which SimpleCrypto turns back into a string.
 */
package cn.beldano.um3.protocol;

import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 短信回复
 */
public class Protocol_SMSReply implements I_umProtocol {

	public static interface EventHandler{
		
		void onGetSMSReply(int result, String tel, int umid);
	}
	
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);
	
	@Override
	public byte type() {
		return Defines.SMSReply;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		
		if(msg[0]!=type())
			return false;
		
		int result;
		String tel;
		int  umid;
		
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.get();
			umid=buff.getInt();
			result = buff.get();
			byte telSize= buff.get();
			// A length of zero or less means no number, and byte values 128–255 read as negative.
			// In that case handlers get a null tel and umid 0, not the umid that was read.
			if(telSize>0)
			{
				byte telByte[] = new byte[telSize];
				buff.get(telByte);
				// If decryption or the byte read throws, the catch below absorbs it and no handler
				// is called.
				tel = SimpleCrypto.decryptToString(telByte);
				if(ehMap.size()>0){
					for (Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();iter.hasNext();)
					{
						Map.Entry<String, EventHandler> entry = iter.next();
						entry.getValue().onGetSMSReply(result, tel, umid);
					}
				}
			}else {
				if(ehMap.size()>0){
					for (Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();iter.hasNext();)
					{
						Map.Entry<String, EventHandler> entry = iter.next();
						entry.getValue().onGetSMSReply(result, null, 0);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

}
