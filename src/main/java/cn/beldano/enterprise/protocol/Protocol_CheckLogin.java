/*
 * Asks about the login state of a list of users and decodes the answer. sendCheckLoginRequest
 * wraps each umid in a JSON "userlist" and sends it with type 0x57 and sub-type 0x3e. parse reads
 * the reply header, a result byte and a short-length JSON, and builds one StaffInfoBean per entry
 * from "umid" and "status". It calls listeners only when the JSON text is non-empty.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测用户是否登录的协议类定义，该类用于JSON报文的下发。
 * 
 * 
 */
public class Protocol_CheckLogin implements I_umProtocol {

	public Protocol_CheckLogin() {
		
	}

	@Override
	public byte type() {
		return (byte) 0x57;
	}


	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type()) {
			return false;
		}
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);

		byte head = buff.get();
	
		int umid = buff.getInt();
		
		byte type =  buff.get();
		// The size field is read to advance the buffer but is not checked against the packet
		// length.
		int totalSize = buff.getInt();
		

		int result = buff.get();
		
		short strLen = buff.getShort();

		String userlistInfo = "";
		if (strLen > 0) {
			byte[] b = new byte[strLen];
			buff.get(b);
			userlistInfo = new String(b);
		}

		
		ArrayList<StaffInfoBean> list = new ArrayList<StaffInfoBean>();
		
		if (userlistInfo.length()>0) {
			try {
				JSONObject funcJsonObject = new JSONObject(userlistInfo);
				JSONArray userlist = funcJsonObject.getJSONArray("userlist");
				// A JSONException midway stops the loop. The beans already built stay in the list,
				// and listeners still receive that partial list.
				for(int i=0;i<userlist.length();i++){
					StaffInfoBean bean = new StaffInfoBean();
					JSONObject json1 = userlist.getJSONObject(i);
					bean.setUmid(json1.getInt("umid"));
					bean.setStatus(json1.getInt("status"));
					list.add(bean);			
				}
				
			}catch(JSONException e1){
				e1.printStackTrace();
			}
			
			// Sits inside the non-empty check, so a reply with no JSON notifies no listener but
			// still returns true.
			if (event.size() > 0) {
				Iterator<GetCheckLoginListener> ir = event.values().iterator();

				while (ir.hasNext()) {
					GetCheckLoginListener l = ir.next();
					l.OnCheckLoginResponse(result, list);
				}
			}
		}

		return true;
	}

	public void sendCheckLoginRequest(int umid,int orgid,List<StaffInfoBean> list){
		try {
			JSONArray jsonArray = new JSONArray(); 
			for(int i=0;i<list.size();i++){
				JSONObject json1 = new JSONObject();
				json1.put("umid", list.get(i).getUmid());
				jsonArray.put(json1);
			}
			
			JSONObject json = new JSONObject();
			json.put("userlist", jsonArray);
			String jString = json.toString();
			
			// 16 fixed bytes: type 1, umid 4, sub-type 1, size 4, org id 4 and JSON length 2.
			int length = 16;			
			int jLen = jString.getBytes().length;			
			// Counts the bytes after the size field, that is the org id, the length short and the
			// JSON; a 30-byte JSON gives 16-10+30=36.
			int allSize = length-10+jLen;
			
			ByteBuffer buff = ByteBuffer.allocate(length + jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.put(this.type());
			buff.putInt(umid);
	
			buff.put((byte)0x3e);
			buff.putInt(allSize);
			buff.putInt(orgid);
			buff.putShort((short) jLen);
			buff.put(jString.getBytes());

			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 

	}

	public interface GetCheckLoginListener {
		public void OnCheckLoginResponse(int result,ArrayList<StaffInfoBean> list);
	}

	public HashMap<String, GetCheckLoginListener> event = new HashMap<String, GetCheckLoginListener>();

}
