package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 注册 (type 1): the international registration. The reply hands out the new umid and the
 * number that binding SMS go to.
 */
public class Protocol_Regist implements I_umProtocol {

	public static interface EventHandler {
		/** result is the new umid (0: not registered). */
		void onRegistResult(int result, String smsNumber);
	}

	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.Regist;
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
			Logger.i("protocol", "regist umid:" + umid + " sms:" + smsNumber);
			for (EventHandler e : ehMap.values()) {
				e.onRegistResult(umid, smsNumber);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Request: type, platform, 1-byte length plus the version, 1-byte length plus the encrypted
	 * IMSI of the SIM.
	 */
	public void register() throws Exception {
		byte[] version = MyApp.myApp.versionCode.getBytes("UTF-8");
		byte[] imsi = SimpleCrypto.encryptString(MyApp.myApp.IMSI == null ? "" : MyApp.myApp.IMSI);
		ByteBuffer buff = ByteBuffer.allocate(4 + version.length + imsi.length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.put(MyApp.platform);
		buff.put((byte) version.length);
		buff.put(version);
		buff.put((byte) imsi.length);
		buff.put(imsi);
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
	}
}
