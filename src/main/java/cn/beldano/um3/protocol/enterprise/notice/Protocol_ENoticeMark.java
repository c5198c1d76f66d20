/*
 * Decodes the reply that Protocol_ENoticeBus routes here for sub-type 0x02, the value MarkNotice
 * in Protocol_ENoticeRequest sends as its command, and reports the result, text id and
 * organisation id to every registered listener.
 */
package cn.beldano.um3.protocol.enterprise.notice;

import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_ENoticeMark implements I_umProtocol {

	public interface ENoticeMarkListener{
		public void onENoticeMark(int result,int txtid,int orgid);
	}

	public HashMap<String, ENoticeMarkListener> event = new HashMap<String, Protocol_ENoticeMark.ENoticeMarkListener>();
	
	@Override
	public byte type() {
		return Defines.ENotice;
	}

	@Override
	public boolean parse(byte[] msg, int len) {
		boolean flag = false;
		if(msg[0] != this.type())
			return flag;
		
		Logger.v("Protocol_ENoticeMark start");
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			@SuppressWarnings("unused")
			int pId = buff.get();
			@SuppressWarnings("unused")
			int umid = buff.getInt();
			@SuppressWarnings("unused")
			int type = buff.get();
			int orgid = buff.getInt();
			// The message-type byte is read only to step past it to the text id.
			@SuppressWarnings("unused")
			int msgtype = buff.get();
			int txtId = buff.getInt();
			int result = buff.get();

			for (ENoticeMarkListener e : event.values()) {
				e.onENoticeMark(result,txtId,orgid);
			}

			flag = true;
		} catch (Exception e) {
			// Any read past the end reports -1 for all three values and returns false.
			for (ENoticeMarkListener e2 : event.values()) {
				e2.onENoticeMark(-1,-1,-1);
			}
			e.printStackTrace();
		}

		return flag;
	}
}
