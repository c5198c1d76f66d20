package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 修复云端通讯录 (type 63): changes one contact of the server's backup. The contact is named by
 * its stored number ("" when it is added) and sent as "tels;name;group". Result 0 is success.
 */
public class Protocol_ContactRepairToServer implements I_umProtocol {

	public interface EventHandler {
		void onResult(int result);
	}

	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.ContactRepairToServer;
	}

	/**
	 * Reply: type, result.
	 */
	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;
		int result = length > 1 ? msg[1] : 1;
		for (Map.Entry<String, EventHandler> entry : ehMap.entrySet()) {
			entry.getValue().onResult(result);
		}
		return true;
	}

	/**
	 * Request: type, umid, operation type (byte), then the ciphered old number and new contact,
	 * each with its length (int).
	 */
	public void updateContact(int networkType, String originalNumber, String contact) {
		try {
			byte[] old = SimpleCrypto.encryptString(originalNumber == null ? "" : originalNumber);
			byte[] now = SimpleCrypto.encryptString(contact);
			ByteBuffer buff = ByteBuffer.allocate(1 + 4 + 1 + 4 + old.length + 4 + now.length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte) networkType);
			buff.putInt(old.length);
			buff.put(old);
			buff.putInt(now.length);
			buff.put(now);
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
