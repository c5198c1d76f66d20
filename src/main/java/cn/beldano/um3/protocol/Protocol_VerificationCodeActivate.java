/*
 * Sends a verification-code activation request over TCP and decodes its answer. The request holds
 * the type, an account type byte, the encrypted phone number and password (each behind a one-byte
 * length), the code parsed as an int, and an organisation id. The answer gives a result byte and,
 * only on success, a UMId, which every handler then receives.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 验证码激活
 *
 */
public class Protocol_VerificationCodeActivate implements I_umProtocol {
	
	public static interface EventHandler{
		
		void onVerificationCodeActivate(int result,int umid);
	}
	
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.VerificatonCodeActivate;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0]!=type())
			return false;
		
		// This parse has no try block, so a buffer too short for the reads throws out of parse to
		// its caller.
		ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		byte type=buff.get();
		// Here the result comes straight after the type byte. The umid follows it, and only when
		// the result is 0.
		byte result=buff.get();

		Logger.i("VerificationCode", "协议头的信息:\ntype:"+type+"=="+"result:"+result);
		if(result==0){
			int umid=buff.getInt();
			Logger.i("VerificationCode", "协议头的信息:\ntype:"+type+"=="+"result:"+result+"umid:"+umid);
			if(ehMap.size()>0)
			{
				for (EventHandler e : ehMap.values()) {
					e.onVerificationCodeActivate(result,umid);
				}
				
			}
		}else {
			if(ehMap.size()>0)
			{
				for (EventHandler e : ehMap.values()) {
					// On a nonzero result, handlers get -1 in place of a UMId.
					e.onVerificationCodeActivate(result,-1);
				}
			}
		}
		
		
		return true;
	}
	
	/**
	 * 验证码激活
	 * @param tel
	 * @param verificationcode
	 * @param type
	 * @param pwd
	 * @param orgid
	 */
	public void verificationCodeActivate(String tel,String verificationcode,int type,String pwd,int orgid){
		
		try {
			// A code that is not a decimal integer throws NumberFormatException, which the catch
			// below absorbs, so nothing is sent.
			int vcint=Integer.parseInt(verificationcode);
			byte[] telbyte=SimpleCrypto.encryptString(tel);
			int tellength=telbyte.length;
			byte[] pwdbyte=SimpleCrypto.encryptString(pwd);
			int pwdlength=pwdbyte.length;
			// Size: type 1 + account type 1 + phone length 1 + phone bytes + code 4 + password
			// length 1 + password bytes + orgid 4.
			ByteBuffer buff = ByteBuffer.allocate(1+1+1+tellength+4+1+pwdlength+4);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.put((byte) type);
			buff.put((byte)tellength);
			buff.put(telbyte);
			buff.putInt(vcint);
			buff.put((byte)pwdlength);
			buff.put(pwdbyte);
			buff.putInt(orgid);
			
			buff.flip();
			Log.i("VerificationCode", "VerificationCodeActivate验证码激活获取umid===========tel:"+tel);
			Core.getInstance().Tcp().sendData(buff.array(),0,buff.limit(),6);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

}
