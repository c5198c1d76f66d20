/*
 * Builds and reads protocol 0x87 packets that set a company's function page.
 * sendSetEnterprisePageRequest sends type, org id, user id, a zero byte and a short-length text.
 * parse only reads and logs the 11-byte reply header.
 */
package cn.beldano.umlx.protocol.more;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol_SetEnterprisePage   implements I_umProtocol {

	
	
	public interface SetEnterprisePageListener{
		public void onSetEnterprisePageResponse(int orgid,int umid,int result,int id);
	}
	
	public Protocol_SetEnterprisePage() {
	}

	@Override
	public byte type() {
		return (byte) 0x87;
	}

	@Override
	public boolean parse(byte[] data, int length) {
		if (data[0] != type())
			return false;
		// 处理
		try {
			ByteBuffer buff = ByteBuffer.wrap(data, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			byte protocol_id = buff.get();
			int orgid = buff.getInt();
			int umid = buff.getInt();
			int type = buff.get();
			int result = buff.get();
			Logger.i("Protocol_SetEnterprisePage parse", "page set ok..."
							+ "protocol_id..."+protocol_id+"...umid..."+umid+"...type..."+type+"...result..."+result+"...orgid..."+orgid+"");
			// True once the header is read; a reply shorter than 11 bytes throws, is caught, and
			// gives false.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	

	/**
	 * 发送设置企业功能页面请求
	 * 
	 * @param orgid
	 * @param umid
	 * @param str
	 */
	public void sendSetEnterprisePageRequest(int orgid,int umid, String str) {
		try {
			byte[] data = str.getBytes();
			int length = data.length;
			// 12 bytes plus the text; the length is cast to short, so the text must stay within
			// 32767 bytes.
			ByteBuffer buff = ByteBuffer.allocate(1 + 4 + 4 + 1 + 2 + length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put((byte) 0);
			buff.putShort((short)length);
			buff.put(data);
			buff.flip();
			Logger.i("sendSetEnterprisePageRequest","  Data");
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
