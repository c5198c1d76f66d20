/*
 * Sends a staff search and turns the reply into a list of StaffInfoBean that it hands to every
 * registered listener. A request frame is the type byte 0x57, umid, sub-command 0x1B, an int body
 * length, orgid, a short JSON length and then the JSON {"search": term}. A reply carries umid, a
 * type byte, orgid, a short length and a JSON object with allcount and userlist. Listeners receive
 * null when the reply has no JSON or the JSON fails to parse.
 */
package cn.beldano.enterprise.protocol.searchcard;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：检索员工
 * <p>
 */
public class Protocol_QueryStaff implements I_umProtocol {

	public HashMap<String,QueryStaffListener> event = new HashMap<String, QueryStaffListener>(2);
	@Override
	public byte type() {
		return (byte) 0x57;
	}
	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0]!=type())
			return false;
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();
		
		int umid = buff.getInt();
		int type = buff.get(); 
		int orgid = buff.getInt();
		List<StaffInfoBean> mList = null;
		short josnlength = buff.getShort();
		String josnStr = "";
		if(josnlength>0)
		{
			byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
			Logger.i("Protocol_QueryStaff", josnStr);
		}
		if(josnStr.length()>0)
		{
			JSONObject funcJsonObject;
			try {
				funcJsonObject = new JSONObject(josnStr);
			
			int acount = funcJsonObject.getInt("allcount");
			 mList = new ArrayList<StaffInfoBean>();
			JSONArray userlist = funcJsonObject.getJSONArray("userlist");
			// allcount caps the entries that are read, so an allcount of 50 with 20 entries in
			// userlist yields 20 beans, and an allcount of 5 yields 5.
			int count = Math.min(acount, userlist.length());
			for(int i =0;i<count;i++){
				StaffInfoBean s = new StaffInfoBean();
				JSONObject user = userlist.getJSONObject(i);
				// The umid and usertype values arrive as JSON strings and are turned into ints
				// with Integer.parseInt.
				s.setUmid(Integer.parseInt(user.getString("umid")));
				s.setGroupNo(user.getString("deptno"));
				s.setStaffNo(user.getString("userid"));
				s.setName(user.getString("name"));
				s.setPhone(user.getString("phone"));
				s.setTel(user.getString("tel"));
				s.setJob(user.getString("job"));
				s.setType(Integer.parseInt(user.getString("usertype")));
				s.setAddress(user.getString("address"));
				s.setEmail(user.getString("email"));
				// The "order" value is stored through setRemark.
				s.setRemark(user.getString("order"));
				s.setScompany(user.getString("company"));
				mList.add(s);
			}
			} catch (JSONException e) {
				e.printStackTrace();
				// Beans already built are dropped, so a single bad entry makes listeners receive
				// null rather than a partial list.
				mList = null;
			}
			
		}
		// Listeners are called even when mList is null.
		if(event.size()>0){
			for(QueryStaffListener lis : event.values())
				lis.OnQueryStaffResponse(type,orgid, umid,mList);
		}
		return true;
	}
	
	/**
	 * 描述：发送员工检索请求，检索词为空时不附带数据
	 */
	public void query(int umid, int orgid,String temp){
		try {
			Logger.i("Protocol_QueryStaff query staff", temp);
			JSONObject json = new JSONObject();
			json.put("search", temp);
			String jString = json.toString();
			int len = 0;
			// A blank term keeps len at 0, so the JSON is built but not sent and the frame is the
			// bare 16-byte header.
			if(!StringToolKit.isBlank(temp))
				len = jString.getBytes().length;
			// The header is 1+4+1+4+4+2 = 16 bytes; the body length written next counts the orgid
			// and the short (6) plus the JSON, so 20 bytes of JSON give a 36-byte frame with 26 in
			// that field.
			ByteBuffer buff = ByteBuffer.allocate(16 + len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte) 0x1B);
			buff.putInt(len + 6);
			buff.putInt(orgid);
			buff.putShort((short) len);
			if(len>0)
				buff.put(jString.getBytes());
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public interface QueryStaffListener{
		public void OnQueryStaffResponse(int type, int orgid, int umid, List<StaffInfoBean> staffInfoBeans);
	}
	
}
