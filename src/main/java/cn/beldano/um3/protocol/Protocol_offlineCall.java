/*
 * Handles the server's offline-call notice. parse checks the type byte, reads the little-endian
 * body and decrypts the optional phone field. It then echoes an acknowledgement over UDP and
 * passes the caller id, the time converted by StringToolKit.OLEtoUTC and the phone to every
 * registered EventHandler.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//0x25
//接收离线通话    (C<-S)
//消息协议体：
//字段    					类型    长度 
//type    					byte    1 
//myid    					Int     4  
//fromid    				Int     4 
//carryTime    				double  8
//phone    					bytes   1+n
public class Protocol_offlineCall implements I_umProtocol{
	
	public static interface EventHandler{
		void onGetOfflineCall(int fromUMId,Date carryTime,String phone);
	}
	
	/**
	 * Listeners are keyed by an arbitrary string, and each one gets every parsed call in HashMap
	 * iteration order, which is unspecified.
	 */
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);
	

	@Override
	public byte type() {
		return Defines.OfflineCall;
	}

	@Override
	public boolean parse(byte[] msg,int length) {
		
		if(msg[0] != this.type())
			return false;
		
		Log.i("mylog", "离线电话接收");
		
		String tel = "";
		
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.get();
			int UMid = buff.getInt();
			int toUMid = buff.getInt();
			double dateTime = buff.getDouble();
			// The length prefix is one signed byte, so zero or less leaves tel as the empty
			// string. A decrypt or short-buffer failure drops into the catch before any reply or
			// callback, yet parse still returns true.
			int size = buff.get();
			if(size > 0){
				byte[] bs = new byte[size];
				buff.get(bs);
				bs = SimpleCrypto.decrypt(bs);
				tel = new String(bs,"UTF-8");
			}
			
			// Errors inside sendOfflineCallResult are caught there, so a failed acknowledgement
			// still lets the listeners below run.
			sendOfflineCallResult(toUMid, dateTime, tel);
			
			//回调上层
			if(ehMap.size()> 0){
				Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
				while (iter.hasNext()) {
					iter.next().getValue().onGetOfflineCall(UMid, StringToolKit.OLEtoUTC(dateTime), tel);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		

		return true;
	}
	
	
	//向服务器回复离线电话
	public void sendOfflineCallResult(int UMid,double dateTime,String tel){
		try {
			byte[] myTel = SimpleCrypto.encryptString(tel);
			byte size = (byte)myTel.length;
			// The packet is 18 header bytes (1 type + 4 + 4 ids + 8 time + 1 length) plus the
			// encrypted phone; for example, 16 encrypted bytes give a 34-byte packet.
			ByteBuffer buff = ByteBuffer.allocate(18+size);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(this.type());
			buff.putInt(UMid);
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.putDouble(dateTime);
			buff.put(size);
			buff.put(myTel);
			buff.flip();
			Core.getInstance().Udp().sendData(buff.array(), 0, buff.limit());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
