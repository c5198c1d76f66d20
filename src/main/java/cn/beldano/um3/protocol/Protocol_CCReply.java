/*
 * Sends and receives receipt packets of 14 little-endian bytes: command byte, sender id, receiver
 * id, receipt type byte and a 4-byte message value. parse hands each decoded receipt to every
 * handler in ehMap, and sendCCReply sends the same layout over both UDP and TCP.
 */
package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Protocol_CCReply implements I_umProtocol {

	@Override
	public byte type() {
		return Defines.CCReply;
	}

	public HashMap<String,EventHandler> ehMap = new HashMap<String,Protocol_CCReply.EventHandler>(2);

	public static interface EventHandler{
		public void onGetCCReply(int umid, byte ccType,long ccMsgO) ;
	}

	@Override
	public boolean parse(byte[] _data, int len) {
		if(_data[0]!=type()) return false;

		ByteBuffer buff=ByteBuffer.wrap(_data, 0, len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();

		int fromUmid=buff.getInt();
		int toUmid=buff.getInt();
		byte replyType=buff.get();

		// The 4-byte value is sign-extended, so 0xFFFFFFFF arrives as -1; sendCCReply likewise
		// keeps only the low 32 bits of txt.
		long ccMsgO=buff.getInt();

		if(ehMap.size()>0){
			Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = iter.next();
				EventHandler eh=(EventHandler) entry.getValue();
				eh.onGetCCReply(fromUmid,replyType,ccMsgO);
			}
		}

		return true;
	}
	/**
	 * 发送在线回执
	 * @param toUMid
	 * @param type
	 * @param txt
	 * @throws Exception
	 */
	public void sendCCReply(int toUMid,int type, long txt)throws Exception{

		ByteBuffer buff =ByteBuffer.allocate(255);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.putInt(toUMid);
		buff.put( (byte)type);
		buff.putInt((int) txt);
		// flip sets the limit to 14, so only the written bytes of the 255-byte buffer are sent.
		buff.flip();

		Core.getInstance().Udp().sendData(buff.array(),0,buff.limit());
		Core.getInstance().Tcp().sendData(buff.array(),0,buff.limit(),0);
	}
}
