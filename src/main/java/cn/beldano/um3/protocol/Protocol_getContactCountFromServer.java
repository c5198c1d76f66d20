/*
 * Asks the server how many contacts its backup holds. query() builds a little-endian request of
 * the type byte, the own umid and a query-type byte, and sends it over TCP. parse() takes a reply
 * whose first byte is this type, reads its result byte and hands it to every registered handler.
 */
package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 查询云端通讯录数量 (type 64): how many contacts the server's backup holds.
 */
public class Protocol_getContactCountFromServer implements I_umProtocol {

	public interface EventHandler {
		void onQueryAllContactCount(int result, int count);
	}

	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.getContactCountFromServer;
	}

	/**
	 * Reply: type, result, then on success the count (int).
	 */
	@Override
	public boolean parse(byte[] msg, int length) {
		// Returns false for another type; once the type matches, true is returned even when
		// reading the reply fails.
		if (msg[0] != type())
			return false;
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			byte result = buff.get();
			// The count is read only on result 0; any other result reaches the handlers with count
			// 0.
			int count = result == 0 ? buff.getInt() : 0;
			for (Map.Entry<String, EventHandler> entry : ehMap.entrySet()) {
				entry.getValue().onQueryAllContactCount(result, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Request: type, umid, query type (byte).
	 */
	public void query(int queryType) {
		try {
			ByteBuffer buff = ByteBuffer.allocate(1 + 4 + 1);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte) queryType);
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
