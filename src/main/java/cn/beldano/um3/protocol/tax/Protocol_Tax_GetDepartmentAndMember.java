/*
 * Sends a request for departments and members under the Enterprise protocol code, using
 * sub-command 0x0d. parse always returns false, so this class never claims an incoming message.
 */
package cn.beldano.um3.protocol.tax;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol_Tax_GetDepartmentAndMember implements I_umProtocol {

	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int lenth) {
		return false;
	}

	
	public void Tax_GetDepartmentAndMember(int orgid,int umid, int accounttype,
			String taxCode, String taxpassword, String userpwd,String identityname) throws Exception {
				byte[] taxCodeByte = taxCode.getBytes();
				byte[] taxpasswordByte = taxpassword.getBytes();
				byte[] userpwdByte =identityname.getBytes();
				
				
				// allSize counts everything after the size field: accounttype(1) + len(1) +
				// taxCode + len(1) + password + orgid(4) + len(1) + identityname + trailing
				// int(4). With 8, 6 and 4 byte strings that gives 31, and length = 41.
				int allSize = 2 + taxCodeByte.length + 1 + taxpasswordByte.length + 4 +1 +userpwdByte.length +4;
				
				// Header = type(1) + umid(4) + sub-command(1) + allSize(4).
				int length = 4 + 4 + 1 + 1 +allSize;
								
				Logger.i("protocol", "Tax_GetDepartmentAndMember  accountType:" + accounttype
						+ " username:" + taxCode+" length:"+length+
						" umid:"+umid+" orgid:"+orgid);
				ByteBuffer buff = ByteBuffer.allocate(length);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.put(type());
				buff.putInt(umid);
				buff.put((byte)0x0d);
				// The payload size is written ahead of the payload so the receiver can frame it.
				buff.putInt(allSize);			
				buff.put((byte) accounttype);
				buff.put((byte) taxCodeByte.length);
				buff.put(taxCodeByte);
				buff.put((byte) taxpasswordByte.length);
				buff.put(taxpasswordByte);
				
				buff.putInt(orgid);
				buff.put((byte)userpwdByte.length);
				buff.put(userpwdByte);
				// Four zero bytes close the payload and are counted in allSize.
				buff.putInt(0);
				
				buff.flip();
				Logger.i("protocol", "Tax_GetDepartmentAndMember 获取部门和成员");
				Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
				
			}

}
