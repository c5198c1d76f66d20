/*
 * Sends member add, remove and edit requests for a circle and routes the server's reply.
 * RepairCircleMember encrypts each content string, sizes the buffer from the encrypted lengths and
 * writes one record per member. parse reads the type, circle id and result, then chooses the
 * listener map by type. Type 4 goes only to ehMap_service, and every other type goes only to
 * ehMap.
 */
package cn.beldano.um3.protocol.circle;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Protocol_RepairCircleMember implements I_umProtocol{

	/**
	 * Handlers for every reply type except 4.
	 */
	public HashMap<String, EventHandler> ehMap = new HashMap<String, Protocol_RepairCircleMember.EventHandler>(2);
	@Override
	public byte type() {
		return Defines.repairCircleMember;
	}
	
	//添加了服务号成员使用独立handler标识
	public HashMap<String, EventHandler> ehMap_service = new HashMap<String, Protocol_RepairCircleMember.EventHandler>(2);
	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type()) return false;
		
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();// type
		buff.getInt();// umid
		byte type = buff.get();
		int circleId = buff.getInt();
		// The reply ends after these fields, so handlers get only result, circle id and type.
		byte result = buff.get();
		Log.i("protocol", "RepairCircleMember 开始解析======");
		
		if(ehMap.size()>0 && type != 4){
			Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, EventHandler> entry = iter.next();
				EventHandler e = entry.getValue();
				e.onRepairCircleMember(result,circleId,type);
			}
		}
		
		if(ehMap_service.size()>0 && type == 4){
			Iterator<Map.Entry<String, EventHandler>> iter = ehMap_service.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, EventHandler> entry = iter.next();
				EventHandler e = entry.getValue();
				String key = entry.getKey();
				Logger.e("umservice ehmap_service test>>>>>>>>>>>>>>>key"+key);
				e.onRepairCircleMember(result,circleId,type);
			}
		}
		
		return true;
	}
	
	/**
	 * 
	 * @param repairType type==1 添加成员   type==2 移除成员  type==3 编辑成员
	 * @param circleId  只有一个群id，后面是成员umid
	 * @param contentlist 只有添加 和 编辑操作使用 content list 1移除
	 */
	public void RepairCircleMember(int repairType,
			int circleId,
			List<String> contentlist,
			List<Integer> umidlist,int usertype){
		int allsize=0;
		List<byte[]> contentbyte=new ArrayList<byte[]>();
		byte[] namebyte ;
		// The record count comes from contentlist. umidlist must hold at least as many entries, or
		// get(i) throws, the catch below logs it and nothing is sent.
		int allcount=contentlist.size();
		Logger.O("repairtype:"+repairType);
		Logger.i("type->"+repairType);
		Logger.d("umid->"+umidlist);
		Logger.d("content->"+contentlist);
		try {
			for(int i=0;i<contentlist.size();i++){
				namebyte = SimpleCrypto.encryptString(contentlist.get(i));
				// Each record is 1 index byte + 4 umid + 1 user type + 4 length + the encrypted
				// bytes, hence the +10.
				allsize+=namebyte.length+10;
				contentbyte.add(namebyte);
			}
			// The 18 header bytes are type (1), umid (4), repair type (1), circle id (4), count
			// (4) and total record size (4). Example: two names encrypting to 16 bytes each give
			// allsize 2 × (16 + 10) = 52 and len 70.
			int len = 18+allsize;
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte)repairType);
			buff.putInt(circleId);
			buff.putInt(allcount);
			buff.putInt(allsize);
			for(int i=0;i<allcount;i++){
				// The record index goes out as a single byte, followed by the same usertype for
				// every member.
				buff.put((byte) i);
				buff.putInt(umidlist.get(i));
				buff.put((byte)usertype);
				buff.putInt(contentbyte.get(i).length);
				buff.put(contentbyte.get(i));
			}
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
			Log.i("protocol", "RepairCircleMember");
		} catch (Exception e) {
			Log.e("protocol", "RepairCircleMember");

			e.printStackTrace();
		}
		
	}
	
	/**
	 * eventHandler
	 * 
	 */
	public interface EventHandler {
		public void onRepairCircleMember(int result,int CircleID,int type);
	}
}
