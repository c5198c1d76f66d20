/*
 * Loads the member list of one circle. getAllCircleMember sends a request with the caller's umid,
 * a type byte, the circle id and a version. parse decodes the reply into CircleMember objects with
 * decrypted content. It passes them, with the circle id and the reply's version, to every handler,
 * while a non-zero result sends a null list instead.
 */
package cn.beldano.um3.protocol.circle;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.circle.CircleMember;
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

public class Protocol_GetOneCircleAllMember implements I_umProtocol {
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);
	public static interface EventHandler {
		public void onGetAllCircleMember(int result, List<Object> cmList, int circleId, int version); 
	}
	public byte type() {
		return Defines.getOneCircleAllMember;
	}
	@Override
	public boolean parse(byte[] msg, int length) {
		boolean needSetMonitor = true;
		if (msg[0] != type()) return needSetMonitor = false;
		else {
			// The version stays 0 for failure replies, since its field is read only when result is
			// 0.
			int version = 0;
			List<Object> cmList=new ArrayList<Object>();

			ByteBuffer buff = ByteBuffer.wrap( msg, 0,length );
			buff.order(ByteOrder.LITTLE_ENDIAN);
			byte ptype = buff.get();
			int umid = buff.getInt();
			byte type = buff.get();
			int circleId = buff.getInt();
			byte result = buff.get();
			if(result==0){
				try {
					version = buff.getInt();
					int allCount = buff.getInt();
					
					Logger.v("protocol", "GetAllCircleMember 开始解析======"+"length:"+length+" ptype:"+ptype+" umid:"+umid+" type:"+type+" circleId:"+circleId+" result:"+result);

					// A zero or negative allCount yields an empty list, yet handlers are still
					// called with it.
					if(allCount>0){
						for(int i=0;i<allCount;i++){
							int membersize = buff.getInt();
							// A zero membersize marks an empty entry: only its 4-byte size is
							// consumed and no member is added.
							if(membersize!=0){
								int taglength = buff.get();
								int userumid = buff.getInt();
								int usertype = buff.get();
								int namesize = buff.getInt();
								// The 4-byte name length is checked before allocating, so a
								// negative or oversized value ends decoding and no array of that
								// size is created.
								if (namesize < 0 || namesize > buff.remaining()) {
									throw new BufferUnderflowException();
								}
								CircleMember cm = new CircleMember();
								byte[] contentarr = new byte[namesize];
								buff.get(contentarr);
								String content = "";
								if(namesize>0){
									content = SimpleCrypto.decryptToString(contentarr);
								}
								cm.setCircleId(circleId);
								cm.setUsertype(usertype);
								cm.setUserumid(userumid);
								cm.setContent(content);
								
								cmList.add(cm);
							}
							
						}
					}
					if(ehMap.size()>0){
						for (EventHandler e: ehMap.values()) {
							e.onGetAllCircleMember(result, cmList, circleId, version);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				if(ehMap.size()>0){
					for (EventHandler e: ehMap.values()) {
						e.onGetAllCircleMember(result, null, circleId, version);
					}
				}
				
			}
		}
		
		return needSetMonitor;
	}
	
	public void getAllCircleMember(int type,int circleId,int version) throws Exception{
		// 14 bytes = type(1) + umid(4) + type(1) + circleId(4) + version(4).
		ByteBuffer buff = ByteBuffer.allocate(14);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put( type() );
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.put((byte)type);
		buff.putInt(circleId);
		buff.putInt(version);
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0 ,buff.limit(),2);
	}

}
