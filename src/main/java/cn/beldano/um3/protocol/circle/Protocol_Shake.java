/*
 * Handles the shake and location exchange. ShareRequestSubmit sends a 30-byte request with
 * coordinates, and ClearLocationInfo sends a 6-byte request with subtype 2. parse decodes the
 * reply's list of users. For each user it marks any cached IconBean in MyApp.db as updatable and
 * saves it. It then passes the whole list to every handler in ehMap.
 */
package cn.beldano.um3.protocol.circle;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.IconBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.ShakeBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Protocol_Shake implements I_umProtocol {

	public HashMap<String, EventHandler> ehMap = new HashMap<String, Protocol_Shake.EventHandler>(2);
	@Override
	public byte type(){
		return Defines.circleShake;
	}
	
	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type()) return false;
		Logger.i("Shake Reponse start. parse begin");
		try{
			List<ShakeBean> data = new ArrayList<ShakeBean>();
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();//type;
			buff.getInt();//umid;
			buff.get(); //type
			// The user count is a signed byte. A negative value skips the loop, and handlers get
			// an empty list.
			int total = buff.get();
			for(int i=0;i<total;i++){
				int subUmid = buff.getInt();
				int size = buff.getInt();
				// A negative or oversized name length becomes a BufferUnderflowException before
				// the array is allocated, so a bad length never requests a huge allocation.
				if(size < 0 || size > buff.remaining()){
					throw new BufferUnderflowException();
				}
				byte[] namebyte = new byte[size];
				buff.get(namebyte);
				// Names here are decoded explicitly as UTF-8, not encrypted as in the other circle
				// messages.
				String name = new String(namebyte, "utf-8");
				int juli = buff.getInt();
				int datetime = buff.getInt();
				data.add(new ShakeBean(subUmid, name, juli, datetime));
				
				// Only users already cached in the database are updated; missing ids are not
				// inserted.
				IconBean bean = MyApp.db.findById(subUmid, IconBean.class);
				if(bean != null){
					bean.setCanUpdate(true);
					MyApp.db.save(bean);
				}
			}
			// Handlers run only after every record has parsed. Any exception during parsing or
			// database work skips them entirely.
			if(ehMap.size()>0){
				Iterator<Map.Entry<String,EventHandler>> iter = ehMap.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<String,EventHandler> me = iter.next();
					me.getValue().onShakeResponse(data);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		Logger.i("Shake Reponse parse end.");
		// Matching messages also return false after being handled.
		return false;
	}
	
	public interface EventHandler {
		public void onShakeResponse(List<ShakeBean> data);
	}
	
	public void ClearLocationInfo()
	{
		int type = 2;
		int umid = DataManager.getInstance().mySelf().UMId();// UMID;
		try {
			// The message is 1 type byte + 4 umid + 1 subtype = 6 bytes.
			ByteBuffer buff = ByteBuffer.allocate(6);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());// type;
			buff.putInt(umid);
			buff.put((byte) type);//0直到经纬度 ，1 直到摇一摇在地图上定位 ， 2清空后台位置信息
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),
					2);
			Logger.v("Protocol_Shake clear location info");

		} catch (Exception e) {
			Logger.e("Protocol_Shake clear location  have a err!");
			e.printStackTrace();
		}
	}
	
	public void ShareRequestSubmit(double longitude,double latitude,double hight,int type)
	{
		int umid = DataManager.getInstance().mySelf().UMId();// UMID;
		try {
			// The message is 1 type byte + 4 umid + 1 subtype + three 8-byte doubles = 30 bytes.
			// The type argument is written as a single byte.
			ByteBuffer buff = ByteBuffer.allocate(30);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());// type;
			buff.putInt(umid);
			buff.put((byte)type);	//1摇一摇 2定位
			buff.putDouble(longitude);
			buff.putDouble(latitude);
			buff.putDouble(hight);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),
					2);
			Logger.v("Protocol_Shake ShareRequestSubmit begin ehMap.size():"+ehMap.size());

		} catch (Exception e) {
			Logger.e("Protocol_Shake have a err!");
			e.printStackTrace();
		}
	}
}
