/*
 * Sends a quit-circle request and decodes the server's message for it. quitCircle writes a fixed
 * 10-byte little-endian message. parse reads either a reply carrying circle id and result, or,
 * when the type byte is 2, an edit notice with edit type, circle id and a phone string. It
 * forwards the decoded fields to every handler in ehMap.
 */
package cn.beldano.um3.protocol.circle;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Protocol_QuitCircle implements I_umProtocol{

	public HashMap<String, EventHandler> ehMap = new HashMap<String, Protocol_QuitCircle.EventHandler>(
			2);
	@Override
	public byte type() {
		return Defines.quitCircle;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		boolean ret = false;
		byte result = 0;
		if(msg[0] != type()) return ret;
		int edittype = -1;
		String phone = "";
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();// type
		// This umid comes from the incoming message and is passed to handlers unchanged.
		int umid = buff.getInt();
		byte type = buff.get();
		Log.i("protocol", "quitCircle 开始解析======umid:"+umid+" type:"+type);
		int circleId = 0;
		// For type 2 the result stays 0, and the phone length is read as a signed byte. For other
		// types edittype stays -1 and phone stays empty.
		if(type==2){
			edittype = buff.get();
			circleId = buff.getInt();
			int size = buff.get();
			byte[] phoneArr = new byte[size];
			buff.get(phoneArr);
			phone = new String(phoneArr);
			Logger.i("Protocol_QuitCircle parse callback type==2 edittype:"+edittype+" circleid:"+circleId+" phone:"+phone);
		}else{
			circleId = buff.getInt();
			result = buff.get();
		}
		
		if(ehMap.size()>0){
			Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, EventHandler> entry = iter.next();
				EventHandler e = entry.getValue();
				if(phone==null) phone="";
				e.onQuitCircle(type,result,circleId,umid,edittype,phone);
			}
		}
		return true;
	}
	/**
	 * 
	 * @param type type==1/退出群  type==2/踢人
	 */
	public void quitCircle(int type,int circleId) throws Exception {
		// The message is 1 type byte + 4 umid + 1 quit type + 4 circle id = 10 bytes.
		int len = 10;
		
		ByteBuffer buff = ByteBuffer.allocate(len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.put((byte)type);
		buff.putInt(circleId);
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		Log.i("protocol", "quitCircle ======circleId:"+circleId);
		}
		
	/**
	 * eventHandler
	 * 
	 */
	public interface EventHandler {
		public void onQuitCircle(int type, int result,int circleId,int umid,int edittype,String phone);
	}
	
}
