/*
 * Logs the user in by sending an encrypted phone key and the app version over both TCP and UDP,
 * then parses the server's reply. login(boolean) does nothing while the UMId is 0, and login()
 * always closes the TCP link first. parse passes any JSON trailer to ProtocolUtil.parseJson before
 * notifying, so listeners see the result only after the JSON has been processed.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Protocol_login implements I_umProtocol {
	@Override
	public byte type() {
		return Defines.Login;   
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] == type()) {
			

			try {
				ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);

				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.get(); // type
				// Skips the UMId echoed back in the reply.
				buff.getInt(); // umid

				byte result = buff.get();
				
				// Any bytes after the result are a 2-byte length followed by JSON text.
				if(buff.remaining()>0){
					//说明还有数据：json
					int jsonsize = buff.getShort();
					byte[] jsonByte = new byte[jsonsize];
					buff.get(jsonByte);
					String json =  new String(jsonByte);
					Logger.i("protocol", "8>>login json:"+json);
					ProtocolUtil.parseJson(json, 1);
				}

				// 通知
					if (ehMap.size() > 0) {
						Iterator<Map.Entry<String, EventHandler>> iter = ehMap
								.entrySet().iterator();
						while (iter.hasNext()) {
							iter.next().getValue().onGetLoginResult(result);
						}
					}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		}
		return false;
	}

	
	public void login(boolean isCleanTcp) {
		try {
			UMer mySelf = DataManager.getInstance().mySelf();
			if (mySelf.UMId() != 0) {

				String versionCode = MyApp.myApp.versionCode;

				String str_tel = "";
				// The key may carry the "(待验证)" marker. It is stripped before encryption, so the
				// same text is encrypted whether or not the marker is present.
				if (mySelf.key().contains("(待验证)")) {
					str_tel = mySelf.key().replace("(待验证)", "");
				} else {
					str_tel = mySelf.key();
				}

				byte[] tel = SimpleCrypto.encryptString(str_tel);

				// Size: type 1 + UMId 4 + key length 1 + encrypted key + fixed byte 51 + version
				// length 1 + version text.
				ByteBuffer buff = ByteBuffer.allocate(1 + 4 + 1 + tel.length
						+ 1 + 1 + versionCode.length());  //1 + 4 + 1 + tel.length + 1 + 1 是字节数
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.put(type());
				buff.putInt(mySelf.UMId());
				Log.v("mylog", "protocol login umid:"+mySelf.UMId());
				buff.put((byte) tel.length);
				buff.put(tel);
				buff.put((byte) 51);
				buff.put((byte) versionCode.length());
				buff.put(versionCode.getBytes("UTF-8"));
				buff.flip();

				// When isCleanTcp is true, the TCP link is closed before the login packet is sent
				// on it.
				if(isCleanTcp){
					Core.getInstance().Tcp().Close();
				}
				Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 4);

				// The same packet is then sent over UDP as well.
				Core.getInstance().Udp().sendData(buff.array(), 0, buff.limit());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The no-argument form always closes the TCP link before logging in.
	 */
	public void login() {
		
		Logger.v("UM login_1 00000000000>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		
		login(true);
		
	}

	// event
	// ------------------------------------------------------------------------------------------------
	public HashMap<String,EventHandler> ehMap = new HashMap<String,EventHandler>(2);
	

	public interface EventHandler {
		
		public void onGetLoginResult(int loginResult);
	}
	// ------------------------------------------------------------------------------------------------
}
