/*
 * Sends a push verification code for a user and reports the server's one-byte result to every
 * registered handler. Unlike the live messages, this packet type 0x18 puts the user id right after
 * the type, then the length-prefixed code, then the organisation id and a fixed 0x33 byte.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 推送验证码
 */
public class Protocol_PushCode implements I_umProtocol{


	public interface EventHandler{
		void onGetPushCodeResult(int result);
	}

	/**
	 * Handlers are keyed by caller-chosen strings, and each handler gets every result.
	 */
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);


	@Override
	public byte type() {
		return 0X18;
	}
	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;
		int result = 0;
		try {
			// The result is the reply's last byte (byte 0 is the type 0x18).
			result = msg[length - 1];

			// result is a signed byte, so server values above 127 reach handlers as negative
			// numbers.
			if (ehMap.size() > 0) {
				for (EventHandler e : ehMap.values())
					e.onGetPushCodeResult(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	public void sendPushCode(int umid,String code,int orgid){
		try {
			// The code length goes out as a single byte, so only its low 8 bits are sent.
			byte codebyte[] = code.getBytes("UTF-8");
			int size = codebyte.length;

			// The 11 covers the type, user id, length byte, organisation id and the trailing 0x33
			// byte, so a 4-byte code gives 15.
			int length = 11 + size;
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte)size);
			buff.put(codebyte);
			buff.putInt(orgid);
			buff.put((byte)0x33);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
