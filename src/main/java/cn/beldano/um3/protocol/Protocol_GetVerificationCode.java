/*
 * Requests a verification code for a phone number and passes the server's one-byte result to every
 * handler in ehMap.
 */
package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_GetVerificationCode implements I_umProtocol {

	@Override
	public byte type() {
		return Defines.GetVerificatonCode;
	}

	public HashMap<String,EventHandler> ehMap=new HashMap<String,Protocol_GetVerificationCode.EventHandler>(2);

	public static interface EventHandler{
		public void onGetVerificationCode(int Code) ;
	}

	@Override
	public boolean parse(byte[] _data, int len) {
		if(_data[0]!=type()) return false;

		ByteBuffer buff=ByteBuffer.wrap(_data, 0, len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		byte type=buff.get();
		byte result = buff.get() ;
		Logger.i("protocol", "协议头的信息:\ntype:"+type+"==result:"+result);
		if(ehMap.size()>0){
			for(EventHandler e:ehMap.values()){
				e.onGetVerificationCode(result) ;
			}
		}

		return true;
	}

	public void getVerificationCode(String tel, int orgid){
		try {
			byte[] version =  MyApp.myApp.versionCode.getBytes("UTF-8");
			int versionlength = version.length;

			byte[] platformVer =  MyApp.myApp.OSCode.getBytes("UTF-8");
			int platformVer_length = platformVer.length;

			byte[] telbyte = SimpleCrypto.encryptString(tel);
			int tellength = telbyte.length;

			// Ten fixed bytes (command, two constant bytes, three length bytes, four-byte orgid)
			// plus the three variable fields. For example, a 16-byte encrypted number, a 5-byte
			// version and a 2-byte OS code give 33.
			ByteBuffer buff = ByteBuffer.allocate(tellength+10+versionlength+platformVer_length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.put((byte)5);
			// Each length is written in one byte, so a field of 300 bytes would be sent as length
			// 44.
			buff.put((byte)tellength);
			buff.put(telbyte);

			buff.put((byte)51);
			buff.put((byte)versionlength);
			buff.put(version);

			buff.put((byte)platformVer_length);
			buff.put(platformVer);

			buff.putInt(orgid);
			buff.flip();

			// Any failure while encoding or sending is only printed, and the caller gets no
			// result.
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),6);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}


}
