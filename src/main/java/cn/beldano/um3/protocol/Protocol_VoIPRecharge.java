/*
 * Builds a card recharge request and sends it over UDP, then turns the server's reply into a
 * result code for registered listeners. voIPRecharge writes a little-endian packet of
 * length-prefixed fields. parse rejects any frame whose first byte is not this protocol's type,
 * then passes the result byte to every handler in ehMap. Handlers are keyed by string, so
 * registering under an existing key replaces the earlier handler.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Protocol_VoIPRecharge implements I_umProtocol {
	
	@Override
	public byte type() {
		return Defines.VoIPRecharge;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// A frame of another type returns false. Once the type matches, parse returns true even if
		// decoding later throws.
		if(msg[0] != type())
			return false;

		Log.i("mylog", "VoIPRecharge 接收");
		
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			// Steps past the type byte already checked above.
			buff.get();

			// The result is the byte after the type. Only 0 (success) leads to reading the extra
			// length byte.
			byte result = buff.get();
			if(result == 0){
				// 成功
				int k = buff.get();  
				if(k > 0){
					new String(msg,3,  length-3, "UTF-8");
				}
			}
			
			// 通知
			if(ehMap.size()>0){
				Iterator< Map.Entry<String, EventHandler> > iter = ehMap.entrySet().iterator();
				while(iter.hasNext()){
					// Listeners get the signed result byte widened to int, so a byte above 127
					// arrives as a negative number.
					iter.next().getValue().onGetRechargeResult(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A short frame throws inside the try, and that exception is printed and swallowed. The
		// frame still counts as handled.
		return true;
	}
	

	/**
	 * Packet layout, little-endian: type byte, UMId as 4-byte int, the fixed byte 22, the UMId as
	 * length-prefixed decimal text, payType, money as 4-byte int, then length-prefixed card
	 * number, password and version code. Each length prefix is one byte.
	 */
	public void voIPRecharge(byte payType, String cardNo, String cardPwd,int money) throws Exception {
		String kcid = "" + DataManager.getInstance().mySelf().UMId();
		
		// The size adds one byte for each single-byte field, four for each int, and each string's
		// length. For example, UMId 12345 gives kcid "12345", which adds 5 bytes.
		ByteBuffer buff = ByteBuffer.allocate( 1+ 4 + 1+1 + kcid.length() + 1 + 4 + 1 + cardNo.length() +
				1 + cardPwd.length() + 1 + MyApp.myApp.versionCode.length());
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		try {
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte)22);
			buff.put((byte)kcid.length());
			buff.put(kcid.getBytes("UTF-8"));
			
			buff.put(payType);
			buff.putInt(money);
			buff.put((byte)cardNo.length());
			buff.put(cardNo.getBytes("UTF-8"));
			
			buff.put((byte)cardPwd.length());
			buff.put(cardPwd.getBytes("UTF-8"));

			buff.put((byte)MyApp.myApp.versionCode.length());
			buff.put(MyApp.myApp.versionCode.getBytes("UTF-8"));
			
			// flip sets the limit to the bytes written, and sendData sends that many.
			buff.flip();
		} catch (UnsupportedEncodingException e) {
		}
		
		Log.i("mylog", "VoIPRecharge 发送" + buff.limit());
		
		Core.getInstance().Udp().sendData(buff.array(), 0,buff.limit());
	}

	// event
	//------------------------------------------------------------------------------------------------
	public HashMap<String,EventHandler> ehMap = new HashMap<String,EventHandler>(2);
	
	public interface EventHandler{
		public void onGetRechargeResult(int i);
	}
	//------------------------------------------------------------------------------------------------
}
