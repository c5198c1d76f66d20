/*
 * Builds a request for another user's personal-card relation and decodes the reply, passing it to
 * every listener in the event map. The request takes this user's umid and the org id, and the
 * userid found for them through StaffInforBeanDao; nothing is sent when that lookup returns null.
 * parse accepts only frames whose first byte equals type(). It reads a little-endian header of
 * orgid, umid, getumid, a one-byte type and a short length, then the JSON text.
 */
package cn.beldano.enterprise.protocol.personalcard;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

public class EProtocol_PersonalcardRelative implements I_umProtocol {
	
	/**
	 * Listeners are keyed by string, so registering under an existing key replaces the earlier
	 * listener.
	 */
	public HashMap<String, IGetPersonalcardRelative> event = new HashMap<String, EProtocol_PersonalcardRelative.IGetPersonalcardRelative>(2);

	@Override
	public byte type() {
		return -115;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0]!=type())
			return false;
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();
		String json = null;
		int orgid = buff.getInt();
		int umid = buff.getInt();
		int getumid = buff.getInt();
		// The byte is widened with its sign, so values above 127 arrive as negative ints.
		int type = buff.get();
		int size = buff.getShort();
		byte[] jsonArr = new byte[size];
		// With a zero size, json stays null and listeners receive null.
		if(size>0){
			buff.get(jsonArr);
			json = new String(jsonArr);
		}
		Logger.v("protocol", "EProtocol_personalcard_relative parse data start type:"+type+" orgid:"+orgid+" umid:"+umid+" getumid:"+getumid+" json:"+json);
		Iterator<String> it = event.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			IGetPersonalcardRelative  ipr= event.get(key);
			ipr.onGetPersonalcardRelative(getumid, orgid, umid, type, json);
		}
		return true;
	}
	
	public void getPeraonlCardRelative(int relative_umid) throws Exception{
		int umid = DataManager.getInstance().mySelf().UMId();
		int orgid = MyApp.myApp.getOrgid();
		String myuserid = StaffInforBeanDao.queryUseridByUmid(umid, orgid);
		Logger.i("protocol", "getPeraonlCardRelative orgid:"+orgid+" myuserid:"+myuserid);
		if(myuserid!=null){
			byte[] useridbyte = null;
			if(myuserid!=null){
				useridbyte = myuserid.getBytes();
			}
			// The 16 bytes are the type byte, three 4-byte ints, a flag byte and the 2-byte userid
			// length, and the extra 2 are the trailing zero short; a 3-byte userid gives a 21-byte
			// frame.
			int length = useridbyte.length + 16 + 2;
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.putInt(relative_umid);
			buff.put((byte)0);
			buff.putShort((short)useridbyte.length);
			buff.put(useridbyte);
			buff.putShort((short) 0);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		}
	}
	public interface IGetPersonalcardRelative{
		public void onGetPersonalcardRelative(int getumid,int orgid,int umid, int type, String json);
	}

}
