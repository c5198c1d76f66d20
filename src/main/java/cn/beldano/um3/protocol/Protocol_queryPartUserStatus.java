/*
 * Requests the online status of a chosen set of friends over TCP and decodes the reply.
 * queryPartUserStatus encrypts the given list and sends it with the caller's id and the query
 * type. parse decodes the reply: result 1 or a zero allCount gives listeners a null map. Otherwise
 * up to two status blocks are decrypted into UMer objects keyed by key, and the filled map goes to
 * every listener.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.ui.ActivateMainActivity;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 查询某些好友在线状态  tcp
 * 
消息命令码：0xc
消息协议：
字段           	类型    长度
type        	byte    1
myid        	Int     4
queryType    	byte    1
usrlistlen    	Int     4
usrlist        bytes   xx

服务器返回给客户端的消息协议(S--C)：
字段    		类型    长度
type    		byte    1
result    		byte    1
allCount    	Int     4
status1        	byte    1
size1        	Int     4
data1        	bytes	size1 (可无)   
status2        	byte    1
size2        	Int     4
data2        	bytes	size2 (可无)   
 *
 */
public class Protocol_queryPartUserStatus implements I_umProtocol{

	public static interface EventHandler{
		public void onGetPartUserStatus(int resultType,HashMap<String, UMer> map);
	}
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);
	@Override
	public byte type() {
		return Defines.QueryPartUserStatus;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// This becomes true as soon as the type byte matches, so decoding errors caught below
		// still count as handled.
		boolean parse = false;
		if(msg[0] == this.type()){
			HashMap<String, UMer> mymap = new HashMap<String, UMer>();
			UMer myu = new UMer();
			parse = true;
			try{
				ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.get();//type
			byte result = buff.get();
			Logger.O(" protocol queryPart result"+result);
				// Results other than 0 and 1 notify no one.
				if(result == 1){//取用户失败
					if(ehMap.size()>0){
						Iterator<Map.Entry<String,EventHandler>> iter  = ehMap.entrySet().iterator();
						while(iter.hasNext()){
							EventHandler eh =iter.next().getValue();
							eh.onGetPartUserStatus(result,null);
						}
					}
				}
				else if(result == 0){//取用户成功
					int allCount = buff.getInt();
					if(allCount == 0){
						Logger.O("protocol query part allSize=0 ehMap.size()"+ehMap.size());
						if(ehMap.size() > 0){
							Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
							while(iter.hasNext()){
								iter.next().getValue().onGetPartUserStatus(result,null);
							}
						}
					}
					else{
						byte type1 = buff.get();
						int list1Size = buff.getInt();
						if(list1Size > 0){
							Log.v("mylog", "protocol queryPart "+list1Size+" allsize :"+allCount);
							if (list1Size > buff.remaining())
								throw new BufferUnderflowException();
							byte[] unohlist = new byte[list1Size];
							buff.get(unohlist);
							String unohlistStr = SimpleCrypto.decryptToString(unohlist);
							// The decrypted text alternates key and id, so even positions start a
							// UMer and odd ones finish it. For example, "x:12:y:15" gives x with
							// id 12 and y with id 15, both with status type1.
							String[] unoh = unohlistStr.split(":");
	
							for (int i = 0; i < unoh.length; i++) {
								Log.i("protocol querypartuser status",">>>>>"+unoh[i]+" type1:"+type1);
								if (i % 2 == 0) {
									myu.setKey(unoh[i]);
								} else {
									myu.setUMId(ActivateMainActivity.act,
											Integer.valueOf(unoh[i]));
									myu.setStatus(type1);
									// A repeated key overwrites the earlier UMer, including one
									// from block 1 that reappears in block 2.
									mymap.put(myu.key(), myu);
									myu = new UMer();
								}
							}
						}
						
						// Block 2 is read only if allCount minus list1Size is above 5. For
						// example, allCount 30 with list1Size 20 gives 10 and reads it; allCount
						// 25 gives 5 and stops here.
						if(allCount-list1Size >5){
							byte type2 = buff.get();// type2
							int list2Size = buff.getInt();
							if (list2Size > 0) {
								if (list2Size > buff.remaining())
									throw new BufferUnderflowException();
								byte[] unohlist2 = new byte[list2Size];
								buff.get(unohlist2);
								String unohlist2Str = SimpleCrypto.decryptToString(unohlist2);
								String[] unoh2 = unohlist2Str.split(":");
								for (int j = 0; j < unoh2.length; j++) {
									Log.i("protocol querypartuser status",unoh2[j]);
									if (j % 2 == 0) {
										myu.setKey(unoh2[j]);
									} else {
										myu.setUMId(ActivateMainActivity.act,
												Integer.valueOf(unoh2[j]));
										myu.setStatus(type2);
										mymap.put(myu.key(), myu);
										myu = new UMer();
									}
								}
							}
						}
						
						// 通知监听者
						if (ehMap.size() > 0) {
							Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
							while (iter.hasNext()) {
								iter.next().getValue().onGetPartUserStatus(result,mymap);
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return parse;
	}

	public void queryPartUserStatus(int type,String telList)
	{
		try {
			
			byte[] list = SimpleCrypto.encryptString(telList);
			// Ten header bytes (1 type + 4 own id + 1 query type + 4 list length) precede the
			// encrypted list. Without a flip, limit() equals the capacity, so the whole array is
			// sent.
			ByteBuffer buff = ByteBuffer.allocate(list.length+10);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(this.type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte)type);
			buff.putInt(list.length);
			buff.put(list);
			
		
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),3);
			Logger.O("queryPartUserStatus=======tellist:"+telList);
		} catch (Exception e) {
			// A failure while encrypting or sending is only printed, and the caller gets no error.
			e.printStackTrace();
		}
	}
}
