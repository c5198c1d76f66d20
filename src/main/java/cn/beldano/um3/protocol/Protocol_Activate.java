package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 激活 (type 26): activates a registered umid with an international number.
 */
public class Protocol_Activate implements I_umProtocol {

	public static interface EventHandler {
		/** 0 activated, 1 the number is used by another account. */
		void onActivateResult(int result);
	}

	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.Activate;
	}

	/**
	 * Reply: type, result.
	 */
	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.get();
		byte result = buff.get();
		Logger.i("protocol", "activate result:" + result);
		for (EventHandler e : ehMap.values()) {
			e.onActivateResult(result);
		}
		return true;
	}

	/**
	 * Request: type, umid, country code (ints), 1-byte length plus the encrypted number.
	 */
	public void activate(int countryCode, String tel) {
		try {
			byte[] telbyte = SimpleCrypto.encryptString(tel);
			ByteBuffer buff = ByteBuffer.allocate(1 + 4 + 4 + 1 + telbyte.length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.putInt(countryCode);
			buff.put((byte) telbyte.length);
			buff.put(telbyte);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
