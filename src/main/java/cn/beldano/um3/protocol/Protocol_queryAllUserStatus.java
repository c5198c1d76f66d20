/*
 * Requests and decodes the online status of all friends over TCP. queryAllUserStatus sends a
 * 6-byte request, and the reply comes through parse. On result 1 or a zero count, parse calls
 * every listener with a null map. Otherwise it decrypts up to two status blocks into UMer objects
 * keyed by their key and calls every listener with the filled map. Each block carries one status
 * byte that applies to every entry it lists.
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
 * 查询所有好友在线状态  tcp
 *
 *  客户端到服务器  (C->S)
 消息命令码：0xb
 消息协议：
 字段             类型            长度
 type              byte           1
 myid              Int           4
 queryType      byte        1           
 
 服务器返回给客户端的消息协议(S---C)：
 字段       类型            长度          
 type       byte           1
 result     byte           1               0正常，1发生错误
 userCount   Int                4      所有好友总人数
 status1     byte              1      
 size1       Int                4      好友数据长度
 data1       byte             size1
 status2     byte                 1
 size2       Int                4                
 data2       byte             size2  （可无）
 --------------------------------------------------------------------------------------------------- 
说明:  data 加密，解密后格式为 KEY:ID:KEY:ID:KEY:ID:...
 */
public class Protocol_queryAllUserStatus implements I_umProtocol {
	public static interface EventHandler{
		public void onGetAllUserStatus(int resultType,HashMap<String, UMer> map);
	}
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);
	
	@Override
	public byte type() {
		return Defines.QueryAllUserStatus;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// Once the type byte matches, parse reports true even if decoding later throws; the
		// exception is only printed and no listener is called.
		boolean parse = false;
		if (msg[0] == this.type()) {
			HashMap<String, UMer> mymap = new HashMap<String, UMer>();
			// One UMer is filled across two array elements. An even index sets the key; the
			// following odd index sets the id and status, stores the UMer and starts a fresh one.
			UMer myu = new UMer();
			parse = true;
			try {
				ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.get();// type
			
				byte result    = buff.get();
				// Result values other than 0 and 1 fall through both branches, so no listener is
				// notified.
				if (result == 1) {
					Log.i("mylog", "queryAllUserStatus取用户失败");
					if (ehMap.size() > 0) {
						Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
						while (iter.hasNext())
							iter.next().getValue().onGetAllUserStatus(result,null);
					}
				} else if(result == 0){// 取用户成功
					int allSize = buff.getInt();
					Log.i("mylog", "queryAllUserStatus取用户成功=="+allSize+"---");
				if(allSize==0){
					if (ehMap.size() > 0) {
						Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
						while (iter.hasNext())
							iter.next().getValue().onGetAllUserStatus(result,null);
					}
				}else{// 好友数量>0
					
					byte type1 = buff.get();//type1
					int list1Size = buff.getInt();//size1  unohlist 长度
					if (list1Size > 0) {
						Log.i("mylog", "protocol queryall "+list1Size);
						if (list1Size > buff.remaining())
							throw new BufferUnderflowException();
						byte[] unohlist = new byte[list1Size];
						buff.get(unohlist);
						String unohlistStr = SimpleCrypto.decryptToString(unohlist);
						// The decrypted text holds KEY:ID pairs; for example, "a:7:b:9" yields
						// entry a with id 7 and entry b with id 9, both with status type1. A
						// non-numeric id makes Integer.valueOf throw into the catch, so listeners
						// are skipped.
						String[] unoh = unohlistStr.split(":");
	
						for (int i = 0; i < unoh.length; i++) {
							if (i % 2 == 0) {
								myu.setKey(unoh[i]);
							} else {
								myu.setUMId(ActivateMainActivity.act,
										Integer.valueOf(unoh[i]));
								myu.setStatus(type1);
								// A key repeated within a block or across both blocks replaces the
								// earlier entry, so the last one read wins.
								mymap.put(myu.key(), myu);
								System.out.println(
										"type1==state:"
												+ type1+
												"=umer.key:"+myu.key());
								myu = new UMer();
							}
						}
					}

					// The second block is read only when allSize exceeds list1Size by more than 5.
					// For example, allSize 40 with list1Size 30 gives 10, so type2 and size2 are
					// read, while allSize 35 gives 5 and the block is skipped.
					if (allSize - list1Size > 5) {
						byte type2 = buff.get();// type2
						int list2Size = buff.getInt();// size2
						if (list2Size > 0) {
							if (list2Size > buff.remaining())
								throw new BufferUnderflowException();
							byte[] unohlist2 = new byte[list2Size];
							buff.get(unohlist2);
							String unohlist2Str = SimpleCrypto.decryptToString(unohlist2);
							String[] unoh2 = unohlist2Str.split(":");
							for (int j = 0; j < unoh2.length; j++) {
								if (j % 2 == 0) {
									myu.setKey(unoh2[j]);
								} else {
									myu.setUMId(ActivateMainActivity.act,
											Integer.valueOf(unoh2[j]));
									myu.setStatus(type2);
									mymap.put(myu.key(), myu);
									myu = new UMer();
									System.out.println(
											"type2==state:"
													+ type2+
													"=umer.key:"+myu.key()+"==");
								}
							}
						}
					}
				
					// 回调
				if (ehMap.size() > 0) {
					Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
					while (iter.hasNext())
						iter.next().getValue().onGetAllUserStatus(result,mymap);
				}			
				}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return parse;
	}
	/**
	 *  客户端查询所有好友状态   客户端到服务器(C->S)
	 * @param type   查询类型
	 * @throws Exception
	 */
	public void queryAllUserStatus(int type) throws Exception {
		// The 6 bytes are the type, the caller's own 4-byte id and the query type narrowed to one
		// byte, so only its low 8 bits are sent.
		ByteBuffer buff = ByteBuffer.allocate(6);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.put((byte) type);
		Logger.i("mylog","queryAllUserStatus发送请求获取好友状态");
		Core.getInstance().Tcp().sendData(buff.array(), 0, 6,3);
	}
}
