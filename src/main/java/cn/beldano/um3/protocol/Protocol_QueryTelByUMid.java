/*
 * Asks the server for the phone number bound to a user id and delivers the answer. queryTelByUMid
 * sends a 9-byte frame of type, own id and queried id. parse reads a result byte, where 1 notifies
 * handlers with a null user and any value other than 0 or 1 is ignored. A result of 0 carries an
 * id and an encrypted number, which become a UMer stored in DataManager's UMer map under that
 * number before the handlers are called.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.ui.ActivateMainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Protocol_QueryTelByUMid implements I_umProtocol {
	public interface EventHandler
	{
		void onGetTelByUMid(int result,  UMer user);
	}
	
	public HashMap<String, Protocol_QueryTelByUMid.EventHandler> ehMap=new HashMap<String, Protocol_QueryTelByUMid.EventHandler>(2);

	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0]!=type()) return false;

		UMer umer = new UMer();
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
	        buff.order(ByteOrder.LITTLE_ENDIAN);

	        byte type = buff.get();
	        
	        byte result = buff.get();
	        if(result ==1){				
					if (ehMap.size()>0){
						 Iterator<Map.Entry<String, Protocol_QueryTelByUMid.EventHandler>> iter = ehMap.entrySet().iterator();
						 while(iter.hasNext()){
							iter.next().getValue().onGetTelByUMid(result, null);
						 }
					}
							
			}
			else if(result ==0){
				//获取id
				int oppoUMid = buff.getInt();
				//获取电话
				byte telSize =  buff.get();
				// The length was read as a signed byte, so a length above 127 goes negative and
				// this allocation throws; the catch below then skips storing and notifying.
				byte[] telArr = new byte[telSize];
				buff.get(telArr);
				String tel = SimpleCrypto.decryptToString(telArr);
				
				Log.i("protocol", "=======getuserByTel获取成功 TEl:"+tel);

				umer.setUMId(ActivateMainActivity.act, oppoUMid);
				umer.setKey(tel);
				umer.setStatus(0);
			
				
				//存入内存
				DataManager.getInstance().UMerMap().put(tel, umer);
				
				if (ehMap.size()>0){
					 Iterator<Map.Entry<String, Protocol_QueryTelByUMid.EventHandler>> iter = ehMap.entrySet().iterator();
					 while(iter.hasNext()){
						iter.next().getValue().onGetTelByUMid(result, umer);
					 }
				}
					
								
				
				}
		} catch (Exception e) {
			e.printStackTrace();			
		}		
        return true;
	}

	@Override
	public byte type() {
		return Defines.QueryTelByUMid;
	}

	public void queryTelByUMid(int umid) throws Exception {
		

		// The buffer is filled exactly, so its limit is already 9 and no flip is needed before
		// sending.
		ByteBuffer buff = ByteBuffer.allocate(9);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.putInt(umid);
		Core.getInstance().Tcp().sendData(buff.array(),0,buff.limit(),1);	
	}

}
