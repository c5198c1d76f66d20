/*
 * Asks the server to handle a forgotten password for a phone number within an enterprise and
 * reports the reply. getPassword frames the request and sends it over TCP. parse decodes the
 * response and calls every listener in event with the result, orgid and phone.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_forgetPassword implements I_umProtocol { 

	@Override
	public byte type() { 
		return Defines.ForgetPassword;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type())
			return false;
		Logger.d("Protocol_forgetPassword parse start");
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			int result=buff.get();
			buff.get();
			int orgid=buff.getInt();
			String ph = null;
			int size = 0;
			// The phone length byte goes through Common.unsignedToBytes. When the size is 0, the
			// phone stays null rather than empty.
			size = Common.unsignedToBytes(buff.get());
			if(size > 0){
				byte[] nk=new byte[size];
				buff.get(nk);
				ph = new String(nk);
			}
			// A second string with a signed short length follows the phone.
			size=buff.getShort();
			String pw = null;
			if(size > 0){
				byte[] nk=new byte[size];
				buff.get(nk);
				pw = new String(nk);
			}
			for(ForgetPasswordListener e:event.values()){
				e.onGetPasswordResponse(result, orgid, ph);
			}
		}catch (Exception e) {
			// Decoding failures are still reported: listeners receive result -1, orgid 0 and a
			// null phone. parse returns true either way.
			e.printStackTrace();
			for(ForgetPasswordListener et:event.values()){
				et.onGetPasswordResponse(-1, 0, null);
			}
		}
		return true;
	}
	
	public void getPassword(int orgid, String phone){
		byte[] ph = null;
		// There are nine fixed bytes: type, a zero byte, orgid (4), phone length (1) and a
		// trailing zero short (2). An 11-byte phone makes a 20-byte request, while a blank phone
		// sends length 0 and no phone bytes.
		int len = 9;
		try{
			if(StringToolKit.notBlank(phone)){
				ph = phone.getBytes();
				len += ph.length;
			}
			
			ByteBuffer buff=ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.put((byte) 0x00);
			buff.putInt(orgid); 
			buff.put((byte) (ph != null ? ph.length : 0));
			if(ph != null)
				buff.put(ph);
			buff.putShort((short)0);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public HashMap<String,ForgetPasswordListener> event=new HashMap<String, Protocol_forgetPassword.ForgetPasswordListener>(2);
	
	public interface ForgetPasswordListener{
		public void onGetPasswordResponse(int reuslt, int orgid, String phone);
	}
}
