/*
 * Creates, edits or deletes a label definition on the server and reports the server's answer. The
 * request carries one label's number, name, order and iedittype behind a 16-byte header. parse
 * reads the reply into a single CrmLableBean and passes it to each listener, storing nothing
 * locally.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.db.bean.CrmLableBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_ManageCrmLabel implements I_umProtocol{
	public HashMap<String,ManageCrmLabelListener> event = new HashMap<String,ManageCrmLabelListener>();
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
	    short length=buff.getShort();
	    //解析json
	    String josnStr = "";
	    if(length>0 && length<=buff.remaining()){
	    	byte[] josnbytes=new byte[length];
	    	buff.get(josnbytes);
	    	josnStr = new String(josnbytes);
	    }
	    // The bean is created before parsing, so listeners receive a non-null object even when the
	    // JSON fails to parse.
	    CrmLableBean bean=new CrmLableBean();
	    if(josnStr.length()>0){
	    	try {
				JSONObject funcJsonObject = new JSONObject(josnStr);
				String lableno = funcJsonObject.getString("lableno");
				String editdate = funcJsonObject.getString("editdate");
				int iedittype = funcJsonObject.getInt("iedittype");
				// All three reads come before any setter. If one key is missing, the bean stays
				// wholly unset, orgid included.
				bean.setLableno(lableno);
				bean.setOrgid(orgid);
				bean.setEditdate(StringToolKit.String2long(editdate));
				bean.setEdittype(iedittype);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	// Listeners are called whatever result holds, so they must check it themselves.
	    	if(event.size()>0){
				for(ManageCrmLabelListener ll:event.values())
					ll.onManageCrmLabelResponse(umid, result,orgid,bean);
			}
		}
		return true;
	}
	
	public void sendManageCrmLableRequest(int umid,int orgid,String lableNo,int orderid,String lableName,int iedittype){
			
		try{
			JSONObject json=new JSONObject();
			json.put("lableno", lableNo);
			json.put("lablename", lableName);
			json.put("orderid", orderid);
			json.put("iedittype", iedittype);
			String jString=json.toString();
			int jLen=jString.getBytes().length;
			// The frame is type, umid, command byte 0x2d, allSize, orgid, short JSON length, then
			// the JSON. allSize excludes the first ten bytes.
			int allSize=16+jLen-10;
			ByteBuffer buff = ByteBuffer.allocate(16+jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte)0x2d);
			buff.putInt(allSize);
			buff.putInt(orgid);
			buff.putShort((short)jLen);
			buff.put(jString.getBytes());
			buff.flip();
			// Errors in building or sending are caught and only printed.
			Core.getInstance().Tcp().sendData(buff.array(), buff.position(), buff.limit(), 6);
		
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static interface ManageCrmLabelListener{
		public void onManageCrmLabelResponse(int umid,int result,int orgid,CrmLableBean crmlableBean);
	}
}
