/*
 * Decodes a fixed-size reply message and passes its fields to every EventHandler in ehMap. The
 * little-endian layout is type(1), umid(4), type(1), state(1), GID(4), eleven bytes in all. If the
 * buffer is shorter, a get throws and the catch swallows it, so no handler is called, yet parse
 * still returns true.
 */
package cn.beldano.um3.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 消息回复
 */
public class Protocol_Reply implements I_umProtocol {

	public static interface EventHandler
	{
		void onReply(int umid, byte type, byte state, int GID);
	}

	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);
	
	@Override
	public byte type() {
		return Defines.Reply;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		
		if(msg[0]!=type())
			return false;
		
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.get();
			int umid = buff.getInt();
			byte type= buff.get();
			byte state = buff.get();
			int gid = buff.getInt();

			if(ehMap.size()>0){
				for (Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();iter.hasNext();)
				{
					Map.Entry<String, EventHandler> entry = iter.next();
					entry.getValue().onReply(umid, type, state, gid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
}
