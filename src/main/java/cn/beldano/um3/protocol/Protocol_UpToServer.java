package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 通讯录备份至服务器 (type 60): the phone book goes up in chunks of at most 100 contacts, each
 * "tels;name;group" entry joined by ":" (tels joined by "^#"). Every chunk carries its id
 * (from 1) and the tag of the backup; the server acknowledges each chunk with both.
 */
public class Protocol_UpToServer implements I_umProtocol {

	public interface EventHandler {
		void onUploadToServerResult(int result, int chunkId, int random);
	}

	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.UpToServer;
	}

	/**
	 * Reply: type, result, chunk id (int), tag (int).
	 */
	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			byte result = buff.get();
			int chunkId = result == 0 ? buff.getInt() : 0;
			int random = result == 0 ? buff.getInt() : 0;
			for (Map.Entry<String, EventHandler> entry : ehMap.entrySet()) {
				entry.getValue().onUploadToServerResult(result, chunkId, random);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Request: type, umid, contact count, tag, chunk id (ints), then the ciphered list with its
	 * length (int).
	 */
	public void send(int count, int random, int chunkId, String telList) {
		try {
			byte[] list = SimpleCrypto.encryptString(telList == null ? "" : telList);
			ByteBuffer buff = ByteBuffer.allocate(1 + 4 * 5 + list.length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.putInt(count);
			buff.putInt(random);
			buff.putInt(chunkId);
			buff.putInt(list.length);
			buff.put(list);
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
