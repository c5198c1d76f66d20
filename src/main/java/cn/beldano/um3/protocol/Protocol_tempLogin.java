/*
 * Performs the temporary login exchange. tempLogin sends the current UMId, a fixed byte and the
 * app's version string over TCP. On result 0, parse decrypts the returned phone number and passes
 * any trailing JSON text to ProtocolUtil.parseJson. Every handler in ehMap then receives the
 * result, the number and the UMId.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Protocol_tempLogin implements I_umProtocol {
	public interface EventHandler {
		public void onGetTempLoginResult(int result,String tel,int umid);
	}

	@Override
	public byte type() {
		return Defines.TempLogin;
	}

	 public HashMap<String, EventHandler> ehMap=new HashMap<String,EventHandler>(2); 


	@Override
	public boolean parse(byte[] msgByte, int orgLen) {
		if (msgByte[0] != type())
			return false;
		// Stays empty for any nonzero result, so handlers see an empty number on failure.
		String tel="";
		try {
			ByteBuffer buff = ByteBuffer.wrap(msgByte, 0, orgLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get(); // type
			int umid=buff.getInt();
			byte result = buff.get();
			if(result==0){
				// The number's length is a single byte, followed by that many encrypted bytes.
				byte telSize=buff.get();
				byte[] telArr=new byte[telSize];
				buff.get(telArr);
				tel=SimpleCrypto.decryptToString(telArr);
				
				if(buff.remaining() >0 ){
					// The mask reads the 2-byte length as unsigned, so bytes FF FF give 65535
					// rather than -1.
					int jsonsize=buff.getShort() & 0xFFFF;
					byte[] jsonByte=new byte[jsonsize];
					buff.get(jsonByte);
					// Decoded with the platform default charset.
					String json=new String(jsonByte);
					Logger.i("protocol", "9>>templogin json:"+json);
					// Runs before the handler loop below, so handlers are notified only after
					// parseJson returns.
					ProtocolUtil.parseJson(json, 1);
				}
			}
			if (ehMap.size() > 0) {
				Set set = ehMap.entrySet();   
			    Iterator iterator = set.iterator();   
			    while(iterator.hasNext()){   
			        Map.Entry mapentry = (Map.Entry) iterator.next();
			        ((EventHandler) mapentry.getValue()).onGetTempLoginResult(result, tel,umid);  // 把事件派发出去
			    }  
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 发送临时登录请求
	 * @throws Exception
	 * 
	 */
	
	public void tempLogin() throws Exception {
		// Seven fixed bytes precede the version text, leaving room for 57 bytes. A longer version
		// causes a BufferOverflowException, which is not caught here and reaches the caller.
		ByteBuffer buff = ByteBuffer.allocate(64);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		Log.i("protocol","tempLogin myUMid:"+DataManager.getInstance().mySelf().UMId());
		buff.put((byte) 0x33);
		String versionCode=MyApp.myApp.versionCode;
		// The length byte is the string's char count, which equals its UTF-8 byte count only for
		// ASCII text.
		buff.put((byte) versionCode.length());
		try {
			buff.put(versionCode.getBytes("UTF-8"));
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);// 发送到服务器
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
