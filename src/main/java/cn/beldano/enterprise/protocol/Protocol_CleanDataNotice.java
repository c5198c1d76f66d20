/*
 * Decodes clean-data notices whose first byte is 0x57, the same type byte that Protocol_CheckLogin
 * accepts. It reads the header, an int result and a short-length JSON holding "user" and
 * "function". It notifies listeners only when that JSON text is non-empty.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 清除本地数据通知
 * 
 * 
 */
public class Protocol_CleanDataNotice implements I_umProtocol {

	public Protocol_CleanDataNotice() {

	}

	@Override
	public byte type() {
		return (byte) 0x57;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type()) {
			return false;
		}
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);

		byte head = buff.get();
		int umid = buff.getInt();
		byte type = buff.get();
		int totalSize = buff.getInt();
		// The result is a 4-byte int here, where Protocol_CheckLogin reads a single byte at this
		// position.
		int result = buff.getInt();
		short strLen = buff.getShort();

		String cleanInfo = "";
		if (strLen > 0) {
			byte[] b = new byte[strLen];
			buff.get(b);
			cleanInfo = new String(b);
		}
		// Both values default to 0. If "user" parses but "function" is missing, user keeps its
		// value and function stays 0.
		int user = 0;
		int function = 0;

		if (cleanInfo.length() > 0) {
			try {
				JSONObject funcJsonObject = new JSONObject(cleanInfo);
				user = funcJsonObject.getInt("user");
				function = funcJsonObject.getInt("function");

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Listeners run even after a JSON error, with whatever values were parsed.
			if (event.size() > 0) {
				Iterator<GetCleanDataNoticeListener> ir = event.values()
						.iterator();

				while (ir.hasNext()) {
					GetCleanDataNoticeListener l = ir.next();

					l.OnGetCleanDataNoticeResponse(result, user, function);

				}
			}
		}

		return true;
	}

	public interface GetCleanDataNoticeListener {
		public void OnGetCleanDataNoticeResponse(int result, int user,
				int function);
	}

	public HashMap<String, GetCleanDataNoticeListener> event = new HashMap<String, GetCleanDataNoticeListener>();

}
