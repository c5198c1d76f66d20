/*
 * Requests that the TCP link be closed and reports the server's answer. getCloseTCPResult sends
 * the command byte and the user's own id, and parse passes the single result byte to every handler
 * in ehMap.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_CloseTCP implements I_umProtocol{

	@Override
	public byte type() {
		return Defines.CloseTCP;
	}
	public HashMap<String,EventHandler> ehMap=new HashMap<String,Protocol_CloseTCP.EventHandler>(2);
	public interface EventHandler{
		/**
		 * 关闭tcp申请的结果
		 * @param result
		 */
		public void onGetCloseTCPResult(int result);
	}
	@Override
	public boolean parse(byte[] msg, int len) {
		if(msg[0]!=type()) return false;
		try{
			ByteBuffer buff=ByteBuffer.wrap(msg, 0, len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();

			// The byte widens to int for handlers, so 0xFF arrives as -1. A packet too short to
			// hold it is caught below, and parse still returns true.
			byte result=buff.get();
			if(ehMap.size()>0){
				for(EventHandler e:ehMap.values()){
					e.onGetCloseTCPResult(result);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return true;
	}
	/**
	 * 申请关闭tcp
	 */
	public void getCloseTCPResult() {
		Log.v("mylog", "protocol getCloseTCPResult");
		ByteBuffer buff = ByteBuffer.allocate(5);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		try {
			Core.getInstance().Tcp().sendData(buff.array(), 0, 5, 2);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
