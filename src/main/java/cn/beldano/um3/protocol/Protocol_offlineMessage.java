/*
 * Handles offline text messages pushed by the server. parse reads the little-endian body and
 * decrypts the text, then acknowledges it with a fixed 21-byte UDP reply carrying the sender id,
 * time and text id. Only after that reply is sent is the message handed to every registered
 * EventHandler.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//接收离线消息    (C<-S)
//消息命令码：0x22
//消息协议体：
//字段    				类型    长度
//type    				byte    1
//myid    				Int     4
//fromid    			Int     4
//carryTime    			double  8
//txtid    				Int     4
//txtsize    			Int     4
//contentBytes[txtsize] bytes   
//离线消息回复协议体：
//字段    				类型    长度
//type    				byte    1
//myid    				Int     4
//fromid    			Int     4
//carryTime    			double  8
//txtid    				Int     4

public class Protocol_offlineMessage implements I_umProtocol{
	
	
	public static interface EventHandler{
		void onGetOfflineMessage(int fromUMId,Date dateTime,int txtId,String text);
	}
	
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.OfflineMessage;
	}

	@Override
	public boolean parse(byte[] msg,int length) {
		
		if(msg[0] != this.type())
			return false;
		
		Log.i("mylog", "离线消息接收");
		
		String txt = "";
		
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.get();
			int UMid = buff.getInt();
			// The recipient id is read only to move past it.
			buff.getInt();
			double dateTime = buff.getDouble();
			int txtId = buff.getInt();
			
			int txtSize = buff.getInt();
			if(txtSize > 0){
				// Checking against remaining() before allocating means an oversized length throws
				// here instead of allocating that many bytes. The catch swallows the exception, so
				// nothing is acknowledged or reported.
				if(txtSize > buff.remaining())
					throw new BufferUnderflowException();
				byte[] bs = new byte[txtSize];
				buff.get(bs);
				bs = SimpleCrypto.decrypt(bs);
				txt = new String(bs, "UTF-8");
			}
			
			// sendOfflineMessageResult declares its exceptions, so a failed reply jumps to the
			// catch and no listener hears of this message.
			sendOfflineMessageResult(UMid, dateTime, txtId);
			
			//回调上层
			if(ehMap.size()> 0){
				Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
				while (iter.hasNext()) {
					iter.next().getValue().onGetOfflineMessage(UMid, 
							StringToolKit.OLEtoUTC(dateTime),
							txtId,
							txt);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		return true;
	}
	
	
	//向服务器回复离线消息
	public void sendOfflineMessageResult(int UMid,double dateTime,int txtId) throws Exception{
		// The 21 bytes are 1 type + 4 + 4 ids + 8 time + 4 text id.
		ByteBuffer buff = ByteBuffer.allocate(21);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());
		buff.putInt(UMid);
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.putDouble(dateTime);
		buff.putInt(txtId);
		buff.flip();
		Log.i("mylog", "接收离线消息回复"+buff.limit());
		Core.getInstance().Udp().sendData(buff.array(),0,buff.limit());
	}
	

}
