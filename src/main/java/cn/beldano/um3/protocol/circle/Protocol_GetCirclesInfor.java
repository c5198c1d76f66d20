/*
 * Fetches the current user's circles and decodes them into CircleBean objects.
 * getCirclesInfroFromServer sends the request and adds the organization id when type is 1. parse
 * reads the matching mark byte from the reply, then the result, and on success walks count circle
 * records before giving the list to every handler. A non-zero result reaches handlers as count 0
 * and a null list.
 */
package cn.beldano.um3.protocol.circle;

import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Protocol_GetCirclesInfor implements I_umProtocol {
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);
	public static interface EventHandler {
		public void onGetCirclesInfroFromServer(int result,int count,List<CircleBean> cList); 
	}

	public byte type() {
		
		return Defines.getCirclesInfor;
	}

	@Override
	public boolean parse(byte[] data, int length) {
		boolean needSetMonitor = true;
		if (data[0] != type()) return needSetMonitor = false;
		else {
			Logger.v("protocol", "GetCirclesInfor 开始解析======");
			ByteBuffer buff = ByteBuffer.wrap( data, 0,length );
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			buff.getInt();
			// mark mirrors the request type: only when it is 1 does the reply carry a 4-byte
			// organization id, which is then stamped on every circle in the list.
			byte mark = buff.get();
			int orgid=0;
			if(mark==1){
				orgid = buff.getInt();
			}
			byte result = buff.get();

			if(result==0){
				int version = buff.getInt();
				int count = buff.getInt();
				// A negative count skips decoding and notifies no handler at all.
				if(count>=0){
					List<CircleBean> cList=new ArrayList<CircleBean>();
					for(int i=0;i<count;i++){
						CircleBean c=new CircleBean();
						c.setOrgId(orgid);
						c.setBigType(mark);
						int taglength = buff.get();
						int circleid = buff.getInt();
						int c_version = buff.getInt();
						// Both the name length and the introduction length are single bytes,
						// passed through Common.unsignedToBytes before allocating.
						int namesize = Common.unsignedToBytes(buff.get());
						byte[] namebyte = new byte[namesize];
						// These reads sit outside the try, so running out of bytes here throws out
						// of parse.
						buff.get(namebyte);
						String name="";
						String introduce="";
						try {
							int circletype = buff.get();
							int property = buff.get();
							int createumid = buff.getInt();
							// The creation date arrives as an 8-byte double and is truncated to a
							// long.
							long createdate = (long)buff.getDouble();
							byte usertype = buff.get();
							int usercount = buff.getInt();
							int introducesize = Common.unsignedToBytes(buff.get());
							if(introducesize>0){
								byte[] introducebyte = new byte[introducesize];
								buff.get(introducebyte);
								introduce = new String(introducebyte);
							}
							if(namesize>0){
								name = SimpleCrypto.decryptToString(namebyte);
							}

							c.setCircleid(circleid);
							c.setVersion(c_version);
							c.setCircleName(name);
							c.setCircletype(circletype);
							c.setCircleProperty(property);
							c.setCreatedate(createdate);
							c.setCreateumid(createumid);
							c.setUserType(usertype);
							c.setUsercount(usercount);
							if (introduce.length() > 0){
								c.setCircleIntroduce(introduce);
							}
							cList.add(c);
						} catch (BufferUnderflowException e) {
							e.printStackTrace();
							break;
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					try {
						if(ehMap.size()>0){
							for (EventHandler listener: ehMap.values()) {
								// count is the announced number, which can be larger than
								// cList.size() when records were dropped. If one handler throws,
								// the remaining handlers are skipped, but parse itself continues.
								listener.onGetCirclesInfroFromServer(result,count,cList);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				if(ehMap.size()>0){
					for (EventHandler listener: ehMap.values()) {
						listener.onGetCirclesInfroFromServer(result,0,null);
					}
				}
				
			}
		}

		return needSetMonitor;
	}

	public void getCirclesInfroFromServer(int type,int version) throws Exception{
		// type 1 also sends the organization id
		int len = 10;
		if(type==1){
			len+=4;
		}
		ByteBuffer buff = ByteBuffer.allocate(len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.put((byte)type);
		buff.putInt(version);
		if(type==1){
			buff.putInt(MyApp.myApp.getOrgid());
		}
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0 ,buff.limit(),2);
	}

}
