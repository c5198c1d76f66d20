/*
 * Adds or removes label links on one customer on the server and reports the reply.
 * sendManageCrmAndLabelRequest sends every label number with one shared edittype. parse turns the
 * reply's data entries into CrmMemberAndLableBean objects, each tagged with the top-level userid.
 * It hands them to the listeners without touching the local database.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.db.bean.CrmMemberAndLableBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_ManageCrmAndLabel implements I_umProtocol{

	public HashMap<String,CrmAndLableListener> event = new HashMap<String,CrmAndLableListener>();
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
		int umid = buff.getInt();
	    buff.get();
	    int result = buff.get();
	    int orgid=buff.getInt();
	    // This reply has no lastdate: the JSON length comes straight after orgid, for 13 header
	    // bytes in all.
	    short length=buff.getShort();
	    String josnStr = "";
	    String userid=null;
		ArrayList<CrmMemberAndLableBean> list=new ArrayList<CrmMemberAndLableBean>();
	    if(length>0 && length<=buff.remaining()){
	    	byte[] josnbytes=new byte[length];
	    	buff.get(josnbytes);
	    	josnStr = new String(josnbytes);
	    }
	    if(josnStr.length()>0){
	    	try {
				JSONObject funcJsonObject = new JSONObject(josnStr);
				// userid is read before count, so a missing count still leaves userid set, with an
				// empty list.
				userid = funcJsonObject.getString("userid");
				int count = funcJsonObject.getInt("count");
				JSONArray lablelistarray = funcJsonObject.getJSONArray("data");
				for (int i = 0; i < count; i++) {
					CrmMemberAndLableBean bean=new CrmMemberAndLableBean();
					JSONObject lablesting = lablelistarray.getJSONObject(i);
					String lableno = lablesting.getString("lableno");
					bean.setLableno(lableno);
					bean.setUserid(userid);
					list.add(bean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	if(event.size()>0){
				for(CrmAndLableListener ll:event.values())
					ll.OnCrmAndLableResponse(umid, result,orgid, userid, list);
			}
		}
		return true;
	}
	
	public void sendManageCrmAndLabelRequest(int umid,int orgid,String userid,int edittype,ArrayList<String> list){
			
		try{
			JSONObject json=new JSONObject();
			json.put("userid", userid);
			JSONArray jsonArray= new JSONArray();
			// Every label gets the same edittype. For labels ["a","b"] and edittype 1, data
			// becomes [{lableno:a,edittype:1},{lableno:b,edittype:1}]. An empty list sends an
			// empty data array. A null list throws inside the try, so nothing is sent.
			for (int i = 0; i < list.size(); i++) {
				JSONObject json1=new JSONObject();
				json1.put("lableno", list.get(i));
				json1.put("edittype", edittype);
				jsonArray.put(i, json1);
			}
			json.put("data", jsonArray);
			
			String jString=json.toString();
			int jLen=jString.getBytes().length;
			// This is a 16-byte header without lastdate. allSize is the frame length minus its
			// first ten bytes.
			int allSize=16+jLen-10;
			ByteBuffer buff = ByteBuffer.allocate(16+jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte)0x2e);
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
	
	public static interface CrmAndLableListener{
		public void OnCrmAndLableResponse(int umid,int result,int orgid,String userid,ArrayList<CrmMemberAndLableBean> mCrmMemberAndLableBensList);
	}
}
