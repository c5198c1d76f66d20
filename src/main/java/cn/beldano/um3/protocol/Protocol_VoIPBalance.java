/*
 * Queries the VoIP balance and records the answer. voIPBalance sends the type byte and the user's
 * own UMId over UDP. parse reads a result byte. On result 0 it also reads an optional UTF-8
 * validity date and an int balance, stores the balance in MyApp.myApp.VoIPBalance and in shared
 * preferences, then tells every handler. A nonzero result reaches handlers as a null date and a
 * zero balance.
 */
package cn.beldano.um3.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 余额查询
 */
public class Protocol_VoIPBalance implements I_umProtocol{

	public static interface EventHandler
	{
		void onGetBalance(int result, String validDate, int balance);
	}
	
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>();
	
	@Override
	public byte type() {
		return Defines.VoIPBalance;
	}

	@Override
	public boolean parse(byte[] msg, int length) {

		if(msg[0]!=type())
			return false;
		
		byte result;
		String validDate=null;
		int balance;

		Log.i("mylog","VoIPBalance 接收");
		
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.get();
			
			result= buff.get();
			
			if(result==0){
				
				byte validDateSize= buff.get();
				// A length of zero or less leaves validDate null, and the balance int is read
				// straight after the length byte.
				if(validDateSize>0)
				{
					byte validDateByte[] = new byte[validDateSize];
					buff.get(validDateByte);
					validDate = new String(validDateByte, "UTF-8");
				}
				balance = buff.getInt();
				MyApp.myApp.VoIPBalance=balance;
				// The balance is stored in memory and in preferences before handlers run, so a
				// handler reading either one sees the new value.
				saveConfigOthers(balance);
				if(ehMap.size()>0){
					for (Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();iter.hasNext();)
					{
						Map.Entry<String, EventHandler> entry = iter.next();
						entry.getValue().onGetBalance(result, validDate, balance);
					}
				}
			}else{
				if(ehMap.size()>0){
					for (Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();iter.hasNext();)
					{
						Map.Entry<String, EventHandler> entry = iter.next();
						entry.getValue().onGetBalance(result, null, 0);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Stores the balance under the key VoIPBalance in the private UM2config preferences. commit
	 * writes synchronously on the calling thread.
	 */
	private void saveConfigOthers(int balance){
	
		SharedPreferences sp = MyApp.myApp.getSharedPreferences("UM2config",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("VoIPBalance", balance);
		editor.commit();
	}
	
	public void voIPBalance() throws Exception
	{
		String uuid = DataManager.getInstance().mySelf().UMId()+"";
		
		// The buffer is exactly five bytes, so no flip is needed: its limit already equals its
		// capacity, and sending up to the limit sends all five.
		ByteBuffer buff = ByteBuffer.allocate(1 + 4);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		buff.put(type());	
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		
		Log.i("mylog","voIPBalance 发送"+buff.limit());
		Core.getInstance().Udp().sendData(buff.array(),0,buff.limit());
	}

}
