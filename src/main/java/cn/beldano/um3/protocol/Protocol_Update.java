/*
 * Sends an update check and decodes the answer. update sends over TCP the type, the user's own
 * UMId, a fixed byte, and the app's versionCode behind a one-byte length. parse reads type, umid
 * and result. A nonzero result is followed by three length-prefixed UTF-8 strings: new version,
 * remarks and path. Every handler then receives the result with whatever strings were read, with
 * an empty string for any that was absent.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_Update implements I_umProtocol{

	public static interface EventHandler
	{
		
		void onGetUpdateResult(int result, String newVersion, String remarks, String sPath);
	}
	
	public HashMap<String, EventHandler> ehMap = new HashMap<String, Protocol_Update.EventHandler>(2);
	
	@Override
	public byte type() {
		return Defines.Update;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		
		if(msg[0]!=type())
			return false;
		
		Log.i("mylog","Update信息 接收");
		
		int result;
		int umid;
		byte type;
		String newVersion="";
		String remarks="";
		String sPath="";
		
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			type= buff.get();
			umid= buff.getInt();
			result = buff.get();
			Log.i("protocol","result:"+result+" type:"+type+" umid:"+umid);
			// Result 0 carries no strings, so handlers get three empty strings, not null. Any
			// nonzero result is read as carrying them.
			if(result!=0){
				
				byte newVersionSize=buff.get();
				if(newVersionSize>0){
					byte[] newVersionBuff = new byte[newVersionSize];
					buff.get(newVersionBuff);
					newVersion = new String(newVersionBuff, "UTF-8");
					
				}
				
				byte remarksSize=buff.get();
				Logger.O("remarksSize:"+remarksSize);
				// The remarks length is read as unsigned, allowing 1–255 bytes. The version
				// length stays signed, so only 1–127 bytes are read for it.
				int nRemarksSize=remarksSize & 0xff;//长度按无符号字节读取
				Logger.O("remarksSize size:"+nRemarksSize);
				if(nRemarksSize>0){
					byte[] remarksBuff = new byte[nRemarksSize];
					buff.get(remarksBuff);
					remarks = new String(remarksBuff, "UTF-8");
				}
				// The path length is read unsigned like the remarks length, so a prefix byte of
				// 0xFF yields 255 bytes.
				byte sPathSize=buff.get();
				int nSPathSize=sPathSize & 0xff;
				if(nSPathSize>0){
					byte[] sPathBuff = new byte[nSPathSize];
					buff.get(sPathBuff);
					sPath = new String(sPathBuff, "UTF-8");
				}
				
				
			}
			// Handlers run only when every read above succeeded; a short buffer throws inside the
			// block and skips them.
			if(ehMap.size()>0){
				for (EventHandler e : ehMap.values())
				{
					e.onGetUpdateResult(result, newVersion, remarks, sPath);
				}
			}
			
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public void update() throws Exception{
		
		try {
			
			// Size: type 1 + UMId 4 + fixed byte 1 + length byte 1 + the versionCode length in
			// characters.
			ByteBuffer buff = ByteBuffer.allocate(1+4+1+ 1+ MyApp.myApp.versionCode.length());
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte)0xC9);
			buff.put((byte)MyApp.myApp.versionCode.length());
			buff.put(MyApp.myApp.versionCode.getBytes("UTF-8"));
			buff.flip();
			
			Log.i("mylog", "Update信息发送"+buff.limit());
			Core.getInstance().Tcp().sendData(buff.array(),0,buff.limit(),3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
		
	}

}
