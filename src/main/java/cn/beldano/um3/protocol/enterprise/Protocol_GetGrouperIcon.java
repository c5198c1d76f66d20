/*
 * Requests one member's icon from the enterprise server and turns the reply into a Bitmap for
 * registered listeners. getOrgIcon or sendGetAvatarResquest builds a little-endian packet with
 * operation code 0x17 and passes it to the core TCP channel. parse later reads the reply and hands
 * the decoded fields to every listener in event.
 */
package cn.beldano.um3.protocol.enterprise;

import android.graphics.Bitmap;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_GetGrouperIcon implements I_umProtocol {
	
	public interface GetGrouperIconListener{
		void onGetGrouperIconResponse(int umid, int orgid, int getumid, int iconpackid, int version, Bitmap icon);
	}
	
	/**
	 * Listeners are keyed by string, so registering under an existing key replaces the earlier
	 * one. parse calls them in HashMap iteration order.
	 */
	public HashMap<String, GetGrouperIconListener> event = new HashMap<String, GetGrouperIconListener>(2);

	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// Only the first byte is checked. Once it matches, true is returned even when the body
		// fails to parse, because exceptions are caught and printed.
		if(msg[0] != type()) return false;
		
		try{
			Logger.i("protocol", "Protocol_GetGrouperAvatar parse>>>>>>>>>>>>>>>>");
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);buff.order(ByteOrder.LITTLE_ENDIAN);
			
			/*协议码*/                           buff.get();
			/*用号码*/						   int umid =       buff.getInt();
			/*操作码*/                           buff.get();
		
			int orgid = buff.getInt();
			int getumid = buff.getInt();
			
			/*客户端操作码*/	buff.get();
			
			int iconpackid = buff.getInt();
			int version = buff.getInt();
			int iconsize = buff.getInt();
			Bitmap bm = null;
			if(iconsize > 0){
				// The declared size is checked against the bytes left before the array is
				// allocated. bm stays null when the size is zero or negative, and listeners still
				// receive that null.
				if(iconsize > buff.remaining()) throw new BufferUnderflowException();
				byte[] iconbm = new byte[iconsize];buff.get(iconbm);
				bm = PictureToolKit.byte2Bitmap(iconbm);
			}
			
			if( event.size() > 0){
				for(GetGrouperIconListener l : event.values()){
					l.onGetGrouperIconResponse(umid, orgid,getumid, iconpackid, version, bm);
				}
			}
			
		}catch(Exception e){e.printStackTrace();}
		return true;
	}
	
	public void getOrgIcon(int umid) throws Exception{
		// Nothing is sent when the application object is absent. Otherwise the loader's pack
		// counter is post-incremented, so this request carries the current value and the next call
		// gets that value plus one.
		if(MyApp.myApp != null)
			sendGetAvatarResquest(MyApp.myApp.getOrgid(), umid, MyApp.myApp.iconLoader.iconPackid ++, "");
	}
	
	public void sendGetAvatarResquest(int orgid,int getumid, int packid , String jsonStr) throws Exception{
		byte[] jsonbyte = null;
		int jsonsize = 0;
		if(StringToolKit.notBlank(jsonStr)){
			jsonbyte = jsonStr.getBytes();
			jsonsize = jsonbyte.length;
		}
		// allsize counts only the body after the 10-byte header: orgid 4, getumid 4, image type 1,
		// packid 4 and json length 4 make 17, plus the JSON bytes. With an empty string the buffer
		// is 27 bytes and allsize is 17.
		int allsize = 17 + jsonsize;
		ByteBuffer buff = ByteBuffer.allocate(1+4+1+4+4+4+1+4+4+jsonsize);buff.order(ByteOrder.LITTLE_ENDIAN);
		/*协议码 1 */				buff.put(type());
		/*本身 id 4 */				buff.putInt(DataManager.getInstance().mySelf().UMId());
		/*操作码 1 */				buff.put((byte) 0x17);
		/*数据总和 4 */			buff.putInt(allsize);
		
		/*公司id, 4 */				buff.putInt(orgid);
		/*用户号码 */				buff.putInt(getumid);
		/*图像类型， 1 */			buff.put((byte)0x00);
		/*pack包序号 4 */			buff.putInt(packid);
		/*exdata 长度  4 */		    buff.putInt(jsonsize);
		/*exdata=json   */		    if(jsonsize > 0)buff.put(jsonbyte);
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),6);	
	}

}
