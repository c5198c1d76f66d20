/*
 * Handles message type 0x83. parse decodes a notice carrying an id and a title, sends an
 * acknowledgement of the same type back over TCP when the user is an enterprise, and then passes
 * the id and title to every registered listener. It returns true only when decoding, the
 * acknowledgement and all callbacks finish without an exception.
 */
package cn.beldano.business.lytax.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_TaxNotice implements I_umProtocol {

	public static interface TaxNoticeListener {
		public void onTaxNoticeAchieve(int id, String title);
	}

	@Override
	public byte type() {

		return (byte) 0x83;
	}

	public HashMap<String, TaxNoticeListener> event = new HashMap<String, TaxNoticeListener>(2);

	@Override
	public boolean parse(byte[] msg, int len) {

		int taxType = 0, id = 0;

		boolean parseSuccess = false;

		// Returns false at once for any other message type, without touching the listeners.
		if (msg[0] != type()) {
			return false;
		}

		try {

			ByteBuffer buff = ByteBuffer.wrap(msg);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			int pid = buff.get();
			int orgId = buff.getInt();
			int umid = buff.getInt();
			taxType = buff.get();
			id = buff.getInt();
			// Masking with 0xFF reads the length as 0..255. The title bytes are then decoded with
			// the platform default charset.
			int titleLen = buff.get() & 0xFF;
			byte[] titles = new byte[titleLen];
			buff.get(titles);
			String title = new String(titles);

			Logger.i("pid:" + pid + ",orgId:" + orgId + ",umid:" + umid + ",type:" + taxType + ",id:" + id + ",len:" + titleLen
					+ ",title:" + title);

			// The acknowledgement is sent before the listeners are called. If it throws, no
			// listener runs and parse returns false.
			maskRead(taxType, id);

			event_onTaxNoticeAchieve(id, title);
			parseSuccess = true;

		} catch (Exception e) {

			e.printStackTrace();
		}
		return parseSuccess;
	}

	private void event_onTaxNoticeAchieve(int id, String title) {

		for (String taxworkid : event.keySet()) {
			event.get(taxworkid).onTaxNoticeAchieve(id, title);
		}
	}

	private void maskRead(int taxType, int id) throws Exception {
		if (MyApp.myApp == null) {
			MyApp.myApp = new MyApp();
		}

		if (MyApp.myApp.isEnterprise) {
			int orgId = MyApp.myApp.getOrgid();
			int umid = DataManager.getInstance().mySelf().UMId();

			// 14 bytes: type (1) + orgId (4) + umid (4) + taxType (1) + id (4). taxType is
			// narrowed back to the byte it was read from.
			ByteBuffer newBuff0 = ByteBuffer.allocate(14);
			newBuff0.order(ByteOrder.LITTLE_ENDIAN);
			newBuff0.put(type());// 消息类型，1字节
			newBuff0.putInt(orgId);// orgId 4bytes
			newBuff0.putInt(umid);// UMID 4bytes
			newBuff0.put((byte) taxType);
			newBuff0.putInt(id);
			newBuff0.flip();

			Core.getInstance().Tcp().sendData(newBuff0.array(), 0, newBuff0.limit(), 2);
		}

	}

}
