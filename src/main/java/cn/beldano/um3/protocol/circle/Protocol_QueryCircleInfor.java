/*
 * Builds and parses circle query messages. queryCircleInfor packs a little-endian request (type
 * byte, own umid, search type, condition count, then key/length/value triples) and sends it over
 * the core TCP link. parse decodes the matching reply into CircleBean records for search type 0 or
 * CircleMember records for search type 1. The decoded list goes to every handler registered in
 * ehMap, which callers fill and empty directly. A non-zero result code reaches handlers with a
 * null list instead.
 */
package cn.beldano.um3.protocol.circle;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleMember;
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

public class Protocol_QueryCircleInfor implements I_umProtocol{

	/**
	 * Listeners keyed by a caller-chosen string. A duplicate key replaces the earlier handler, and
	 * parse visits them in HashMap order.
	 */
	public HashMap<String, EventHandler> ehMap = new HashMap<String, Protocol_QueryCircleInfor.EventHandler>(2);
	

	@Override
	public byte type() {
		return Defines.queryCircleInfor;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// Only the first byte is checked. A message of any other type is left for other protocol
		// objects by returning false.
		if(msg[0] != type()) return false;
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();//type;
		buff.getInt();//umid
		// Reply header is type byte, umid int, search type byte and result byte. A search type
		// other than 0 or 1 notifies no handler but still returns true.
		byte searchtype = buff.get();
		byte result = buff.get();
		List<Object> list = new ArrayList<Object>();
		Log.i("protocol", "queryCircleInfor 开始解析======");
		//查询我的群组（或者我加入的所有群组）
		if(searchtype==0){
			if(result==0){
				int allcount = buff.getInt();
				for(int i=0;i<allcount;i++) {
					buff.get();//群组标识
					int GroupID = buff.getInt();//群组ID
					int version = buff.getInt();//群的版本号
					// Masking with 0xFF reads the length as unsigned, so lengths from 128 to 255
					// do not turn negative.
					int nameLen = buff.get() & 0xFF;//群组名称大小
					byte[] namebuff = new byte[nameLen];
					buff.get(namebuff);
					try{
						String Name = SimpleCrypto.decryptToString(namebuff);
						int grouptype = buff.get();
						int Property = buff.get();//群组属性
						int CreateUMID = buff.getInt();
						// The creation time arrives as a double and is truncated toward zero to a
						// long.
						long CreateTime = (long) buff.getDouble();
						int circleUserCount=buff.getInt();
						CircleBean cb=new CircleBean();
						cb.setCircleid(GroupID);
						cb.setCircleName(Name);
						cb.setCircletype(grouptype);
						cb.setCircleProperty(Property);
						cb.setCreatedate(CreateTime);
						cb.setCreateumid(CreateUMID);
						cb.setVersion(version);
						cb.setUsercount(circleUserCount);
						list.add(cb);
						} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(ehMap.size()>0){
					Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, EventHandler> entry = iter.next();
						EventHandler e = entry.getValue();
						e.onqueryCircleInforResult(result,searchtype,list);
					}
				}
			}else{
				if(ehMap.size()>0){
					Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, EventHandler> entry = iter.next();
						EventHandler e = entry.getValue();
						// For a failed query, handlers receive the result code with a null list,
						// so they must check result before reading the list.
						e.onqueryCircleInforResult(result,searchtype,null);
					}
				}
			}
			//查询群组成员
		}else if(searchtype==1){
			if(result==0){
				int allcount = buff.getInt();
				for(int i=0;i<allcount;i++) {
					buff.get();
					int mumid = buff.getInt();
					int nameLen = buff.get() & 0xFF;
					byte[] namebuff = new byte[nameLen];
					buff.get(namebuff);
					try {
						String umname = "";
						// An empty name skips decryption and keeps the empty string.
						if(namebuff.length>0){
							umname = SimpleCrypto.decryptToString(namebuff);
						}
						// Unlike the name length, the mobile length is read as a signed byte. The
						// number bytes are decoded with the platform default charset.
						int mobileLen = buff.get();
						byte[] mobilebuff = new byte[mobileLen];
						buff.get(mobilebuff);
						int sex = buff.get();
						String umnumber = new String(mobilebuff);
						CircleMember cm=new CircleMember();
						cm.setUserumid(mumid);
						cm.setName(umname);
						cm.setNumber(umnumber);
						cm.setSex(sex);
						list.add(cm);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(ehMap.size()>0){
					Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, EventHandler> entry = iter.next();
						EventHandler e = entry.getValue();
						e.onqueryCircleInforResult(result,searchtype,list);
					}
				}
			}else{
				if(ehMap.size()>0){
					Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, EventHandler> entry = iter.next();
						EventHandler e = entry.getValue();
						e.onqueryCircleInforResult(result,searchtype,null);
					}
				}
			}
			}
		
		return true;
	}
	
	/**
	 * @param searchType	0/查询自己的所有群 1/查询当前群组的详细信息
	 * @param wherecount    查询条件数目，与“查询条件”组成的字节数组是一一对应的
	 */

	public void queryCircleInfor(
			int searchType,
			int wherecount,
			HashMap<Integer,String> selectArgs) throws Exception 
			{
		int argLength = 0;//用来表示查询条件的字节数满足查询的条件字段需要的字节数总和2*n + (arg1.size() + arg2.size + arg3.size + …… + argn.size())
		Integer key;
		String val; 
		Iterator<Map.Entry<Integer,String>> iter = selectArgs.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer,String> entry = iter.next();
			key = entry.getKey();
			val = entry.getValue();
			Logger.i("protocol", "key:" + key + " value:"
					+ val);
			// Each condition costs 1 key byte + 1 length byte + the value bytes. Both loops call
			// getBytes with the default charset, so the size counted here matches the bytes
			// written below.
			argLength+=val.getBytes().length+2;
		}
		// The 7 header bytes are type (1), umid (4), search type (1) and condition count (1).
		// Example: one condition whose value encodes to 3 bytes adds 2 + 3 = 5, giving a 12-byte
		// buffer.
		ByteBuffer buff = ByteBuffer.allocate(7 + argLength);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.put((byte)searchType);
		// wherecount goes out as passed, separately from how many entries selectArgs holds. Each
		// value's length is written as a single byte, so a value must encode to at most 255 bytes.
		buff.put((byte)wherecount);
		iter = selectArgs.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer,String> entry = iter.next();
			key = entry.getKey();
			val = entry.getValue();
			buff.put(key.byteValue());
			buff.put((byte)val.getBytes().length);
			buff.put(val.getBytes());
		}
		// flip sets the limit to the bytes written, and that limit is the length handed to
		// sendData.
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		Log.i("protocol", "queryCircleInfor ======");
	}

	public interface EventHandler {
		public void onqueryCircleInforResult(int result,int searchType,List<Object> list);
	}

}
