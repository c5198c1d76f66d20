/*
 * Creates or edits circles on the server and reports the outcome. saveCircleToServer encrypts the
 * name and writes a little-endian message. Its content block holds the name, circle type and
 * property, plus an organisation id for type 1 only, and it is sent over TCP. parse reads the
 * reply and hands type, result, circle id and version to every handler in ehMap.
 */
package cn.beldano.um3.protocol.circle;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Protocol_SaveCircle implements I_umProtocol{


	public HashMap<String, EventHandler> ehMap = new HashMap<String, Protocol_SaveCircle.EventHandler>(2);
	

	@Override
	public byte type() {
		return Defines.circleSave;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type()) return false;
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();// type
		buff.getInt();
		byte type = buff.get();
		byte result = buff.get();
		Log.i("protocol", "saveCircleToServer 开始解析======result:"+result);
		// Circle id and version are read only when result is 0. On any other result, handlers get
		// 0 for both.
		if(result==0){
			int circleId = buff.getInt();
			int version = buff.getInt();
			if(ehMap.size()>0){
				Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, EventHandler> entry = iter.next();
					EventHandler e = entry.getValue();
					e.onSaveCircleToServer(type,result,circleId,version);
				}
			}
		}else{
			if(ehMap.size()>0){
				Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, EventHandler> entry = iter.next();
					EventHandler e = entry.getValue();
					e.onSaveCircleToServer(type,result,0,0);
				}
			}
		}
		
		return true;
	}

	/**
	 * @param type type==1/添加机构群 type==0/添加系统群
	 *             type==3/修改机构群 type==2/修改系统群
	 * @param circleName 群名称
	 * @param circleType 群类型
	 * @param property 群属性 1/系统群2/机构群 
	 */
	public void saveCircleToServer(
			int type,
			String circleName,
			int circleType,
			int property) {
		// Delegates with orgId 0, which the overload writes only when type is 1.
		saveCircleToServer(type, circleName, circleType, property, 0);
	}
	
	
	/**
	 * @param type type==1/添加机构群 type==0/添加系统群 type==3/修改机构群 type==2/修改系统群
	 * @param circleName 群名称
	 * @param circleType 群类型
	 * @param property 群属性 1/系统群2/机构群 
	 * @param orgId 机构id，只在type==1时发送
	 */
	public void saveCircleToServer(
			int type,
			String circleName,
			int circleType,
			int property,
			int orgId) {
		
		System.out.println("circlename"+circleName+" circleType:"+circleType+" property:"+property);
		
		try {
			byte[] namebyte = SimpleCrypto.encryptString(circleName);
			int namesize = namebyte.length;
			// The content block is 1 name-length byte + the name + 1 circle type byte + 1 property
			// byte, i.e. 3 + namesize.
			int circlecontentSize = 3 + namesize;
			
			if(type == 1){
				circlecontentSize += 4;
			}
			
			// The 10 header bytes are type (1), umid (4), save type (1) and content size (4).
			// Example: a name encrypting to 16 bytes with type 1 gives content 3 + 16 + 4 = 23 and
			// len 33.
			int len = 10 + circlecontentSize;
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte)type);
			buff.putInt(circlecontentSize);
			//结构数据长度不定
			buff.put((byte)namesize);
			buff.put(namebyte);
			buff.put((byte)circleType);
			buff.put((byte)property);
			
			if(type == 1){
				buff.putInt(orgId);
			}
			
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		} catch (Exception e) {
			Log.e("protocol", "saveCircleToServer");
			e.printStackTrace();
		}
		Log.i("protocol", "saveCircleToServer");
	}

	
	public interface EventHandler {
		public void onSaveCircleToServer(int type,int result,int CircleID,int version);
	}
	

}
