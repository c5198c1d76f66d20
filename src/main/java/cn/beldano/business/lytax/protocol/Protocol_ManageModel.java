/*
 * Handles message type 0x84. ManageModel builds a little-endian request and sends it over the core
 * TCP link, and parse decodes the server's reply. After a successful parse, every listener
 * registered in event receives the id and the result byte. A decode or send failure calls the
 * listeners with (-1, -1) instead.
 */
package cn.beldano.business.lytax.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_ManageModel implements I_umProtocol {

	@Override
	public byte type() {
		return (byte)0x84;
	}
	
	public interface ManageModelListener{
		void onManagChange(int id,int newstatus);
	}
	
	/**
	 * Listeners keyed by a caller-chosen string; registering again with the same key replaces the
	 * earlier listener.
	 */
	public HashMap<String, ManageModelListener> event = new HashMap<String, ManageModelListener>();

	/**
	 * Returns false in every case, even after it has handled a matching message.
	 */
	@Override
	public boolean parse(byte[] msg, int msgLenth) {
		
		if (msg[0] == type()){
			
			try {
				
				// The reply is read as 15 bytes: type, orgId (4), umid (4), type (1), id (4),
				// result (1). A shorter array throws BufferUnderflowException, which the catch
				// turns into callBack(-1, -1).
				ByteBuffer buff = ByteBuffer.wrap(msg);
				buff.order(ByteOrder.LITTLE_ENDIAN);

				byte pid = buff.get();
				int orgId = buff.getInt();
				int umid = buff.getInt();
				byte type = buff.get();
				int id = buff.getInt();
				byte result = buff.get();
				
				Logger.i("pid:" + pid + ",orgId:" + orgId + ",umid:" + umid
						+ ",type:" + type + ",id:" + id + ",result:" + result);
				
				callBack(id,result);
				
			} catch (Exception e) {
				callBack(-1,-1);
				
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
	/**
	 * Notifies each registered listener in map order. An exception from a listener propagates to
	 * the caller.
	 */
	private void callBack(int id,int newstatus){
		for (String key : event.keySet()) {
			event.get(key).onManagChange(id, newstatus);
			
		}
		
	}
	

	/**
	 * 向服务器发送模块管理请求
	 * @param id  编号
	 * @param dontClear 为false时标志位发送1，否则发送0
	 */
	public void ManageModel(int id,boolean dontClear){
		
		try {
			Logger.i("taxType:" + MyApp.myApp.taxType + ",isEnterprise:"
					+ MyApp.myApp.isEnterprise);
			// Sends only when the user is logged in and isEnterprise is set. Otherwise it sends
			// nothing and calls no listener.
			if (MyApp.myApp.taxType != MyApp.TaxType.unlogin
					&& MyApp.myApp.isEnterprise) {
				Logger.i("ManageModel start.");
				
				int umid = DataManager.getInstance().mySelf().UMId();
				if (MyApp.myApp == null) {
					MyApp.myApp = new MyApp();
				}
				int orgId = MyApp.myApp.getOrgid();
				byte userType = (byte) MyApp.myApp.accountType;
				
				byte[] body = MyApp.myApp.tax_username.getBytes();
				int bodyLen = body.length;
				// For a 3-byte username: 12 + 3 + 4 + 1 = 20 bytes. The 12-byte head is type,
				// orgId, umid, a zero byte, userType and the length byte.
				int totalLen = 12 + bodyLen + 4 + 1;// 12字节头 + 用户名 + id 4字节 + 1字节标志
				ByteBuffer sendBuff = ByteBuffer.allocate(totalLen);
				sendBuff.order(ByteOrder.LITTLE_ENDIAN);
				sendBuff.put(type());// 消息类型，1字节
				sendBuff.putInt(orgId);// orgId 4bytes
				sendBuff.putInt(umid);// UMID 4bytes
				sendBuff.put((byte) 0);

				sendBuff.put(userType);
				sendBuff.put((byte) bodyLen);
				sendBuff.put(body);
				sendBuff.putInt(id);
				byte group = 0;
			   	// dontClear false sends flag 1; true sends 0.
			   	if(!dontClear)
			   		group=1;
			    sendBuff.put(group);
				// flip sets limit to the bytes written (totalLen), so exactly that many are sent.
				sendBuff.flip();

				Logger.i("ManageModel send...");
				Core.getInstance().Tcp().sendData(sendBuff.array(), 0,
						sendBuff.limit(), 2);
				Logger.i("ManageModel end.");
			}
		} catch (Exception e) {
			callBack(-1,-1);

			e.printStackTrace();
		}
	
		
	}

}
