/*
 * Decodes a single pushed notice, routed here by Protocol_ENoticeBus for sub-type 0x00, into an
 * ENoticeMsgBean flagged unread and unmarked, and passes it to each registered listener. The
 * layout follows the comment in parse, with length-prefixed text and remark.
 */
package cn.beldano.um3.protocol.enterprise.notice;

import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_ENoticeMsg implements I_umProtocol {

	public interface ENoticeMsgListener {
		public void onENoticeMsg(ENoticeMsgBean bean);
	}

	public HashMap<String, ENoticeMsgListener> event = new HashMap<String, Protocol_ENoticeMsg.ENoticeMsgListener>(
			2);

	@Override
	public byte type() {
		return Defines.ENotice;
	}

	@Override
	public boolean parse(byte[] msg, int len) {
		/**
		 * pid + umid + type + size + orgId + msgtype + txtid + txtsize +
		 * txt+second+exmsgsize+exmsg
		 */
		boolean flag = false;
		if (msg[0] != this.type())
			return flag;
		Logger.i("Protocol_ENoticeMsg  receive msg start");
		try {

			ENoticeMsgBean bean = new ENoticeMsgBean();

			ByteBuffer buff = ByteBuffer.wrap(msg, 0, len);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			@SuppressWarnings("unused")
			int pId = buff.get();
			int umid = buff.getInt();
			@SuppressWarnings("unused")
			int type = buff.get();
			@SuppressWarnings("unused")
			int totalsize = buff.getInt();
			bean.setUmid(umid);

			int orgid = buff.getInt();
			bean.setOrgId(orgid);

			int msgtype = buff.get();
			bean.setMsgType(msgtype);

			int txtid = buff.getInt();
			bean.setTextId(txtid);

			int txtsize = buff.getInt();

			if (txtsize > 0) {
				// A length beyond the bytes left throws, which the catch below turns into a silent
				// drop.
				if (txtsize > buff.remaining())
					throw new BufferUnderflowException();
				byte[] buf = new byte[txtsize];
				buff.get(buf);
				String content = new String(buf);
				bean.setContent(content);
			} else {
				bean.setContent("");
			}

			double time = buff.getDouble();
			// The eight-byte double is converted by StringToolKit.OLEtoUTC and stored as the value
			// of its getTime().
			bean.setTime(StringToolKit.OLEtoUTC(time).getTime());

			int exsize = buff.getInt();
			// With no remark bytes the bean's remark is left unset.
			if (exsize > 0) {
				if (exsize > buff.remaining())
					throw new BufferUnderflowException();
				byte[] exbuf = new byte[exsize];
				buff.get(exbuf);
				String remark = new String(exbuf);
				bean.setRemark(remark);
			}

			bean.setUnRead(true);
			bean.setUnMark(true);

			for (ENoticeMsgListener e : event.values()) {
				e.onENoticeMsg(bean);
			}
			flag = true;

		} catch (Exception e) {
			e.printStackTrace();
			// A malformed packet still returns true, but no listener hears of it.
			flag = true;
		}

		return flag;
	}
}
