/*
 * Exchanges contact lists with the server to learn which contacts changed. sendChangedUserList
 * sends an encrypted list of numbers, tagged with a list type, over TCP. parse decodes the reply
 * into up to two status-tagged blocks of key and UMId pairs and merges them into one map of UMer
 * objects keyed by key. It then hands the result, the type and the map to every handler in ehMap.
 * A null map is passed when the result is 1, when the list size is missing, or when that size is
 * not positive.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.ui.ActivateMainActivity;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// 获取联系人（更改过或新增的联系人）

public class Protocol_sendChangedUserList implements I_umProtocol {

	public interface EventHandler {
		/**
		 * get Changed Friends List
		 * 
		 * @param result
		 *            operating result
		 * @param type
		 *            changed list type
		 * @param umerMap
		 *            changed umerMap
		 */
		public void onGetChangedUserStatus(int result, int type,
				 HashMap<String, UMer> umerMap);

	}

	@Override
	public byte type() {
		return Defines.SendChangedUserList;
	}


	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public boolean parse(byte[] msgByte, int orgLen) {

		if (msgByte[0] != type())
			return false;
		HashMap<String, UMer> umerMap = new HashMap<String, UMer>();// 用来存储一组umer
		UMer umer = new UMer();
		try {
			ByteBuffer buff = ByteBuffer.wrap(msgByte, 0, orgLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get(); // type
			// Reply header: type byte, list type byte, result byte. Results other than 0 or 1
			// reach no handler.
			byte type = buff.get();
			byte result = buff.get();

			if (result == 1) {

				if (ehMap.size() > 0) {
					Set set = ehMap.entrySet();
					Iterator iterator = set.iterator();
					while (iterator.hasNext()) {
						Map.Entry mapentry = (Map.Entry) iterator.next();
						((EventHandler) mapentry.getValue()).onGetChangedUserStatus(result, type, null);  
					}
				}
			} else if (result == 0) {
				// STATUS + KEY ~ UMIDs
				int listSize;
				try {
					// listSize covers the blocks that follow. A reply that ends here is treated
					// like an empty list.
					listSize = buff.getInt(); 
				} catch (Exception e) {
					if (ehMap.size() > 0) {
						Set set = ehMap.entrySet();
						Iterator iterator = set.iterator();
						while (iterator.hasNext()) {
							Map.Entry mapentry = (Map.Entry) iterator.next();
							((EventHandler) mapentry.getValue()).onGetChangedUserStatus(
									result, type, null); 
						}
					}
					return true;
				}

				if (listSize > 0) {

					// Each block is a status byte, a 4-byte length and that many encrypted bytes.
					byte type1 = buff.get();
					int list1Size = buff.getInt();
					if (list1Size > 0) {
						Log.v("mylog", "protocol getChange " + list1Size);
						// This length guard turns a truncated block into an exception. The outer
						// catch logs it, and parse returns true without notifying any handler.
						if (list1Size > buff.remaining()) {
							throw new BufferUnderflowException();
						}
						byte[] byteArr1 = new byte[list1Size];
						buff.get(byteArr1);
						String tempStrDecryption1 = SimpleCrypto .decryptToString(byteArr1);
						// The decrypted text alternates key and UMId, so "a:12:b:34" yields two
						// UMers. Even indexes set the key; each odd index completes and stores one
						// UMer, then starts a new one. A non-numeric UMId throws
						// NumberFormatException, which is handled like a truncated block.
						String[] strArr1 = tempStrDecryption1.split(":");
						for (int i = 0; i < strArr1.length; i++) {
							if (i % 2 == 0)
								umer.setKey(strArr1[i]);
							else {
								umer.setUMId(ActivateMainActivity.act, Integer.valueOf(strArr1[i]));
								umer.setStatus(type1);
								umerMap.put(umer.key(), umer);

								umer = new UMer();
							}

						}
					}

					// two list , there may have another one.
					if (listSize - list1Size > 5) {
						// STATUS + KEY ~ UMIDs
						byte type2 = buff.get();
						// Reached only when listSize exceeds the first block's 5-byte header plus
						// its data. For example, listSize 45 with list1Size 40 skips this block,
						// while listSize 60 with list1Size 40 reads it.
						int list2Size = buff.getInt();
						if (list2Size > 0) {
							if (list2Size > buff.remaining()) {
								throw new BufferUnderflowException();
							}
							byte[] byteArr2 = new byte[list2Size];
							buff.get(byteArr2);
							String tempStrDecryption2 = SimpleCrypto .decryptToString(byteArr2);
							String[] strArr2 = tempStrDecryption2.split(":");
							for (int j = 0; j < strArr2.length; j++) {
								if (j % 2 == 0)
									umer.setKey(strArr2[j]);
								else {
									umer.setUMId(ActivateMainActivity.act, Integer.valueOf(strArr2[j]));
									umer.setStatus(type2);
									// A key present in both blocks keeps the second block's UMer,
									// because put overwrites the earlier entry.
									umerMap.put(umer.key(), umer);

									umer = new UMer();
								}

							}
						}
					}

					if (ehMap.size() > 0) {
						Set set = ehMap.entrySet();
						Iterator iterator = set.iterator();
						while (iterator.hasNext()) {
							Map.Entry mapentry = (Map.Entry) iterator.next();
							((EventHandler) mapentry.getValue())
									.onGetChangedUserStatus(result, type, umerMap);  
						}
					}

				} else {
					if (ehMap.size() > 0) {
						Set set = ehMap.entrySet();
						Iterator iterator = set.iterator();
						while (iterator.hasNext()) {
							Map.Entry mapentry = (Map.Entry) iterator.next();
							((EventHandler) mapentry.getValue()).onGetChangedUserStatus(
									result, type, null); 
						}
					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Send new list to server for check if those guys have changed.
	 * 
	 * @param type
	 *            new or del
	 * @param telList
	 *            teleList
	 * 
	 */
	
	public void sendChangedUserList(int type, String telList) {
		if(type==1){
			Log.v("mylog","sendChanged del " + telList.length());
		}
		try {
			byte[] telListEncrypted = SimpleCrypto.encryptString(telList);

			// The header is 10 bytes: type 1 + UMId 4 + list type 1 + length 4. The buffer is
			// filled exactly, so limit equals capacity even without a flip.
			ByteBuffer buff = ByteBuffer.allocate(telListEncrypted.length + 10);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte) type);
			buff.putInt(telListEncrypted.length);
			buff.put(telListEncrypted);
			// UnsupportedEncodingException and other failures are logged.
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 3);// 发送到服务器
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
