package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 国内注册 (type 38): registers a Chinese mobile number. The reply hands out the new umid and
 * the number that the binding SMS "[UMREG<umid>]" goes to.
 */
public class Protocol_ChinaRegist implements I_umProtocol {

	public static interface EventHandler {
		/** result is the new umid (0: not registered). */
		void onChinaRegist(int result, String smsNumber);
	}

	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.ChinaRegist;
	}

	/**
	 * Reply: type, umid (int), 1-byte length plus the encrypted SMS number.
	 */
	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			int umid = buff.getInt();
			byte[] number = new byte[buff.get()];
			buff.get(number);
			String smsNumber = SimpleCrypto.decryptToString(number);
			Logger.i("protocol", "china regist umid:" + umid + " sms:" + smsNumber);
			for (EventHandler e : ehMap.values()) {
				e.onChinaRegist(umid, smsNumber);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Request: type, platform, 1-byte length plus the encrypted number, 1-byte length plus the
	 * version.
	 */
	public void register(String tel) {
		try {
			byte[] telbyte = SimpleCrypto.encryptString(tel);
			byte[] version = MyApp.myApp.versionCode.getBytes("UTF-8");
			ByteBuffer buff = ByteBuffer.allocate(4 + telbyte.length + version.length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.put(MyApp.platform);
			buff.put((byte) telbyte.length);
			buff.put(telbyte);
			buff.put((byte) version.length);
			buff.put(version);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
