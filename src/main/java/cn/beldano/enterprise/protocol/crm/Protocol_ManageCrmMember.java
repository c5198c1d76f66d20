/*
 * Uploads one customer record to the server and settles the local copy from the reply.
 * sendManageCrmMemberRequest puts the CrmMember's fields into a single-entry data array behind a
 * 16-byte header. parse reads editdate and the first data entry. For an accepted reply it deletes
 * or marks the customer in the local table under MyApp.myApp.crmLock, signals CrmActivity's
 * handler, and calls each listener.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.activity.CrmActivity;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_ManageCrmMember implements I_umProtocol{

	public HashMap<String,ManageCrmMemberListener> event = new HashMap<String,ManageCrmMemberListener>();
	private static final String USERID = "userid";
	private static final String EDITDATE = "editdate";
	private static final String IEDITTYPE = "iedittype";
	

	
	@Override
	public byte type() {
		return (byte)0x57;
	}

	@Override
	public boolean parse(byte[] msg, int msgLen) {
		if(msg[0]!=type()) return false;

		ByteBuffer buff = ByteBuffer.wrap(msg, 0, msgLen);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();
		// The reply's umid and orgid are read past and not used. Only result and the JSON reach
		// the database step and the listeners.
		buff.getInt();
	    buff.get();
	    int result = buff.get();
	    buff.getInt();
	    short length=buff.getShort();
	    String josnStr = "";
	    long editdate=0;
	    String userid =null;
	    int iedittype=0;
	    if(length>0 && length<=buff.remaining()){
	    	byte[] josnbytes=new byte[length];
	    	buff.get(josnbytes);
	    	josnStr = new String(josnbytes);
	    }
	    if(josnStr.length()>0){
	    	try {
				JSONObject funcJsonObject = new JSONObject(josnStr);
				// Only data[0] is read, so one reply settles one customer. Keys are read in the
				// order editdate, data, userid, iedittype. If only iedittype is missing, userid is
				// set and iedittype stays 0, so an accepted reply takes the update path.
				editdate=StringToolKit.String2long(funcJsonObject.getString(EDITDATE));
				JSONArray data = funcJsonObject.getJSONArray("data");
				JSONObject crmuser =data.getJSONObject(0);
				userid = crmuser.getString(USERID);
				iedittype = crmuser.getInt(IEDITTYPE);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

	    	// Listeners fire after JSON errors too, with the defaults above for any field not
	    	// read.
	    	// An accepted change is kept: the customer is marked uploaded (a new one is created
	    	// at editdate), or removed when the server confirms its delete; CrmActivity reloads.
	    	if(result==0 && userid!=null){
	    		synchronized (MyApp.myApp.crmLock) {
	    			OrgCrmUserDBSAdapter userDB = new OrgCrmUserDBSAdapter(MyApp.myApp);
	    			userDB.open();
	    			if(iedittype==2){
	    				userDB.deleteOneCrmMember(userid);
	    			}else{
	    				userDB.updateUpOk(userid, editdate, editdate);
	    			}
	    			userDB.close();
	    		}
	    		if(CrmActivity.act!=null){
	    			// Message 1 is sent after the lock is released.
	    			CrmActivity.act.hd.sendEmptyMessage(1);
	    		}
	    	}
	    	if(event.size()>0){
				for(ManageCrmMemberListener ll:event.values())
					ll.OnManageCrmMemberResponse(result,userid, editdate,iedittype);
			}
	    	
		}
		return true;
	}
	
	//新增修改删除由 edittype 区分, 本质上一样
	public void sendManageCrmMemberRequest(int umid,int orgid,int edittype,CrmMember crmMember){
		// The single member is wrapped in a list, so the loop builds data with exactly one entry,
		// at index 0.
		ArrayList<CrmMember> list=new ArrayList<CrmMember>();
		list.add(crmMember);
		try{
			JSONObject json=new JSONObject();
			JSONArray jsonArray= new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				JSONObject json1=new JSONObject();
				json1.put("name", list.get(i).getUmname());
				json1.put("edittype", edittype);
				json1.put("userid", list.get(i).getUserid());
				json1.put("phone", list.get(i).getPhone());
				json1.put("tel",  list.get(i).getTelephone());
				json1.put("job", list.get(i).getJob());
				json1.put("usertype", list.get(i).getUsertype());
				json1.put("order",list.get(i).getOrderid());
				json1.put("address", list.get(i).getAddress());
				json1.put("email", list.get(i).getEmail());
				json1.put("company", list.get(i).getCompany());
				json1.put("remark",  list.get(i).getRemark());
				// qq is always sent as an empty string.
				json1.put("qq","");
				json1.put("gender", list.get(i).getGender());
				jsonArray.put(i, json1);
			}
			json.put("data", jsonArray);
			String jString=json.toString();
			int jLen=jString.getBytes().length;
			// The 16-byte header has no lastdate: type, umid, command byte 0x2a, allSize (frame
			// length minus 10), orgid, JSON length. The JSON must stay within 32767 bytes to fit
			// the signed short.
			int allSize=16+jLen-10;
			ByteBuffer buff = ByteBuffer.allocate(16+jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte)0x2a);
			buff.putInt(allSize);
			buff.putInt(orgid);
			buff.putShort((short)jLen);
			buff.put(jString.getBytes());
			buff.flip();
			
			Core.getInstance().Tcp().sendData(buff.array(), buff.position(), buff.limit(), 6);
		
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static interface ManageCrmMemberListener{
		public void OnManageCrmMemberResponse(int result,String userid,long editdate,int iedittype);
	}
}
