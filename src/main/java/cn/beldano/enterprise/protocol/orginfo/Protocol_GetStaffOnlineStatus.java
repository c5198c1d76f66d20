/*
 * Requests the online status of a set of staff and delivers the parsed reply to listeners. Both
 * sendGetOnlineStatusReq overloads send the same packet, type 0x57 and cast type 0x1c, around a
 * JSON userlist of umids. parse turns the reply's userlist into a map of umid to OnlineStatus,
 * with per-device entries and phone and PC flags, and passes it with the request type to every
 * listener in event.
 */
package cn.beldano.enterprise.protocol.orginfo;

import cn.beldano.enterprise.db.bean.OnlineStatus;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定义获取员工在线状态Protocol
 *
 */
public class Protocol_GetStaffOnlineStatus implements I_umProtocol {
	//事件类型
	public interface IStaffOnlineStatus{
		/**
		 * 接收员工在线状态
		 * @param requestType 请求类型
		 * @param onlineUmidHashMap 在线状态的umid集合
		 */
		public void OnGetOnlineStatus(int requestType ,HashMap<Integer , OnlineStatus> onlineUmidHashMap);
	}
	//事件集合
	public HashMap<String, IStaffOnlineStatus> event ;
		
	public Protocol_GetStaffOnlineStatus(){
		event = new HashMap<String, Protocol_GetStaffOnlineStatus.IStaffOnlineStatus>(2);
	}
	
	
	@Override
	public byte type() {
		return (byte)0x57;
	}

	@Override
	public boolean parse(byte[] msg, int len) {
		if(msg[0] != this.type())return false;
		ByteBuffer buffer = ByteBuffer.wrap(msg, 0, len);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.get();
		// Reply layout after the type byte: an id int, an ignored byte, result read as an int,
		// signed short JSON length, then UTF-8 JSON.
		int saveid = buffer.getInt();
		buffer.get();
		int result = buffer.getInt();
		int jlength = buffer.getShort();
		String json = "";
		if(jlength>0){
			byte[] jbytes = new byte[jlength];
			buffer.get(jbytes);
			try {
				json = new String(jbytes,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
			Logger.e("Protocol_GetStaffOnlineStatus jStr" , json);
		}
		if(json.length()>0){
			JSONObject jo;
			try {
//				type : 请求类型
//				userlist : 在线状态的umid集合
//				userlist : [{
//					"umid" : ,
//				 	"status" : ,
// 					"statussub" : [
// 						{
//  		 		 			"uuid" : , //设备的唯一标识
//    		     				"platform" : ,设备平台	
//  		         				"statussub" : 设备状态
//  		  				},
//  		     		]
//				}]
				jo = new JSONObject(json);
				// A missing type or userlist key makes org.json throw. The catch only prints it,
				// no listener is called, and parse still returns true. An empty userlist likewise
				// notifies no one.
				if(jo != null){
					int requestType = jo.getInt("type");
					JSONArray ulist = jo.getJSONArray("userlist");
					int s = ulist==null?0 : ulist.length();
					if(s>0){
						HashMap<Integer, OnlineStatus> onlineUids = new HashMap<Integer, OnlineStatus>(s);
						for(int i=0;i<s;i++){
							OnlineStatus onlineStatus = new OnlineStatus();
							// Each entry is stamped with the local receive time in milliseconds.
							onlineStatus.setSigntime(System.currentTimeMillis());
							JSONObject temp = ulist.getJSONObject(i);
							//umid可能不存在，此时取0
							int umid = isHas(temp, "umid")?temp.getInt("umid"):0;
							onlineStatus.setUmid(umid);
							// A missing status defaults to 1.
							onlineStatus.setStatus(isHas(temp, "status")?temp.getInt("status"):1);
							//各设备的状态
							JSONArray statusSub = isHas(temp, "statussub")?temp.getJSONArray("statussub"):null;
							int t = statusSub==null?0 : statusSub.length();
							if(t>0){
								List<OnlineStatus> deviceList = new ArrayList<OnlineStatus>(t);
								for(int j=0;j<t;j++){
									OnlineStatus subOnlieStatus = new OnlineStatus();
									temp = statusSub.getJSONObject(j);
									subOnlieStatus.setUmid(umid);
									// Every device entry needs statussub, uuid and platform. If
									// one is missing, the exception drops the whole reply.
									subOnlieStatus.setStatus(temp.getInt("statussub"));
									subOnlieStatus.setUuid(temp.getString("uuid"));
									// Only the last decimal digit of platform is kept: 14 gives 4
									// and marks PC online, 21 gives 1 and marks phone online. A
									// negative value keeps its sign and matches no case.
									int platform = (int) (temp.getInt("platform") % 10l);
									subOnlieStatus.setPlatform(platform);
									deviceList.add(subOnlieStatus);
									// Platforms other than 0, 1 and 4 still go into the device
									// list but set neither flag.
									switch (platform){
										case 0:
										case 1:
											//手机端
											onlineStatus.setPhoneOnline(true);
											break;
										case 4:
											//PC端
											onlineStatus.setPcOnline(true);
											break;
									}
								}
								onlineStatus.setDeviceList(deviceList);
							}
							// Entries that share a umid overwrite each other, including all
							// entries that lack one and fall back to 0, so the last one wins.
							onlineUids.put(umid, onlineStatus);
						}
						if(event.size()>0){
							for(IStaffOnlineStatus t : event.values()){
								t.OnGetOnlineStatus(requestType , onlineUids);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}

	private boolean isHas(JSONObject jo , String key) {
		return jo.has(key);
	}
	/**
	 * 发送请求员工在线状态请求
	 * @param userlist
	 */
	public void sendGetOnlineStatusReq(List<StaffInfoBean> userlist){
		try {
			//type+umid+casttype(0x1c) +length+orgid + jsL +jsonobject
			int jsonsize = 0;
			String json = "";
			int orgid = MyApp.myApp.getOrgid();
			int uid = DataManager.getInstance().mySelf().UMId();
			int size = userlist==null?0 : userlist.size();
			if(size>0){
				JSONArray ul = new JSONArray();
				JSONObject jo = new JSONObject();
				for(int i=0;i<size;i++){
					JSONObject temp = new JSONObject();
					temp.put("umid" , userlist.get(i).getUmid());
					ul.put(i, temp);
				}
				jo.put("userlist", ul);
				json = jo.toString();
				// The length comes from the same default-charset getBytes call that writes the
				// payload below, so header and payload agree.
				jsonsize = json.getBytes().length;
			}
			// Header is 1 type + 4 umid + 1 cast type + 4 length + 4 org id + 2 JSON length = 16
			// bytes. With a 30-byte JSON the packet is 46 bytes and alldatasize is 36, counting
			// org id, JSON length and JSON.
			int bytesize = 1+4+1+4+4+2+jsonsize;
			int alldatasize = 4+2+jsonsize;
			Logger.e("获取在线状态人员列表:"+json);
			ByteBuffer buffer = ByteBuffer.allocate(bytesize);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			/*****************塞数据*************/
			buffer.put(this.type());
			buffer.putInt(uid);
			buffer.put((byte)0x1c);
			buffer.putInt(alldatasize);
			buffer.putInt(orgid);
			buffer.putShort((short)jsonsize);
			// There is no flip before sending. The buffer was sized exactly, so its limit stays at
			// capacity and the whole array goes out.
			buffer.put(json.getBytes());
			/********************************/
			Core.getInstance().Tcp().sendData(buffer.array(), 0, buffer.limit(),(byte)0x02);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送请求员工在线状态请求
	 * @param onlineStatusMap
	 */
	public void sendGetOnlineStatusReq(HashMap<Integer, OnlineStatus> onlineStatusMap){
		try {
			//type+umid+casttype(0x1c) +length+orgid + jsL +jsonobject
			int jsonsize = 0;
			String json = "";
			int orgid = MyApp.myApp.getOrgid();
			int uid = DataManager.getInstance().mySelf().UMId();
			int size = onlineStatusMap==null?0 : onlineStatusMap.size();
			if(size>0){
				JSONArray ul = new JSONArray();
				JSONObject jo = new JSONObject();
				Set<Entry<Integer, OnlineStatus>> sOnlineStatus = onlineStatusMap.entrySet();
				Iterator<Entry<Integer, OnlineStatus>> iterator = sOnlineStatus.iterator();
				int position = 0;
				while (iterator.hasNext()) {
					Entry<Integer, OnlineStatus> en = iterator.next();
					Integer key = en.getKey();
					JSONObject temp = new JSONObject();
					temp.put("umid" , key);
					ul.put(position, temp);
					position++;
				}
				jo.put("userlist", ul);
				json = jo.toString();
				jsonsize = json.getBytes().length;
			}
			int bytesize = 1+4+1+4+4+2+jsonsize;
			int alldatasize = 4+2+jsonsize;
			Logger.e("获取在线状态人员列表:"+json);
			ByteBuffer buffer = ByteBuffer.allocate(bytesize);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			/*****************塞数据*************/
			buffer.put(this.type());
			buffer.putInt(uid);
			buffer.put((byte)0x1c);
			buffer.putInt(alldatasize);
			buffer.putInt(orgid);
			buffer.putShort((short)jsonsize);
			buffer.put(json.getBytes());
			/********************************/
			Core.getInstance().Tcp().sendData(buffer.array(), 0, buffer.limit(),(byte)0x02);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

}
