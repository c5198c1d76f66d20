/*
 * Asks the server for one customer's labels and handles the reply. sendGetCrmAndLableRequest puts
 * a userid JSON behind a fixed little-endian header and passes it to the shared TCP sender. parse
 * reads the reply's header and JSON body into CrmLableBean objects, replaces that customer's
 * stored label links under MyApp.myApp.crmLock, and then passes everything to each listener in
 * event.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.db.bean.CrmLableBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmLableUserAdapter;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_GetCrmAndLable implements I_umProtocol{

	/**
	 * Listeners are keyed by a caller-chosen string. A second listener put under the same key
	 * replaces the first, and being a HashMap it calls them in no set order.
	 */
	public HashMap<String,GetCrmAndLableListener> event = new HashMap<String,GetCrmAndLableListener>();
	@Override
	public byte type() {
		return (byte)0x57;
	}

	@Override
	public boolean parse(byte[] msg, int msgLen) {
		// Only the leading type byte is checked. Every other outcome, even an empty body, returns
		// true.
		if(msg[0]!=type()) return false;
		
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, msgLen);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();
		int umid = buff.getInt();
	    // The reply header is read in this order: type byte, umid, one skipped byte, result byte,
	    // orgid, lastdate as a double, and a signed short JSON length. That makes 21 bytes before
	    // the JSON.
	    buff.get();
	    int result = buff.get();
	    int orgid=buff.getInt();
	    double lastdate=buff.getDouble();
	    short length=buff.getShort();
	    //解析json
	    String josnStr = "";
	    String userid=null;
	    // A zero, negative or oversized length leaves josnStr empty, and then no database work or
	    // listener call happens. The bytes are decoded with the platform default charset.
	    if(length>0 && length<=buff.remaining()){
	    	byte[] josnbytes=new byte[length];
	    	buff.get(josnbytes);
	    	josnStr = new String(josnbytes);
	    }
		ArrayList<CrmLableBean> list=new ArrayList<CrmLableBean>();
	    if(josnStr.length()>0){
	    	try {
				JSONObject funcJsonObject = new JSONObject(josnStr);
				int count = funcJsonObject.getInt("count");
				// allcount is read only to require it. If it is missing, getInt throws before
				// userid is read, so userid stays null and nothing is written to the database.
				funcJsonObject.getInt("allcount");
				userid = funcJsonObject.getString("userid");
				JSONArray jsonArray = funcJsonObject.getJSONArray("data");
				// The loop follows count, not the array length. A count larger than data makes
				// getJSONObject throw, which leaves the beans built so far in list.
				for (int i = 0; i < count; i++) {
					CrmLableBean bean = new CrmLableBean();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int orgidner = jsonObject.getInt("orgid");
					String lableno = jsonObject.getString("lableno");
					String lablename = jsonObject.getString("lablename");
					int orderid = jsonObject.getInt("orderid");
					String editdate = jsonObject.getString("editdate");
					bean.setOrgid(orgidner);
					bean.setLableno(lableno);
					bean.setLablename(lablename);
					bean.setOrderid(orderid);
					bean.setEditdate(StringToolKit.String2long(editdate));
					list.add(bean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	// Listeners still run after a JSON error, with the partial list and userid possibly
	    	// null.
	    	// One customer's labels replace the stored ones, unless a label change of that
	    	// customer is still waiting for upload.
	    	if(result==0 && userid!=null && userid.length()>0){
	    		synchronized (MyApp.myApp.crmLock) {
	    			OrgCrmLableUserAdapter lableUserDB = new OrgCrmLableUserAdapter(MyApp.myApp);
	    			lableUserDB.open();
	    			if(lableUserDB.QueryLablenoUpNoOk(userid).size()==0){
	    				lableUserDB.deletelableuser(userid);
	    				for(CrmLableBean bean : list){
	    					lableUserDB.insertData(orgid, userid, bean.getLableno(), 0, 1);
	    				}
	    			}
	    			lableUserDB.close();
	    		}
	    	}
	    	if(event.size()>0){
				for(GetCrmAndLableListener ll:event.values())
					ll.OnGetCrmAndLableResponse(umid, result, orgid, lastdate,userid,list);
			}
		}
		return true;
	}
	
	public void sendGetCrmAndLableRequest(int umid,int orgid,String userid,double lastdate){
		try{
			JSONObject json=new JSONObject();
			json.put("userid", userid);
			
			String jString=json.toString();
			int jLen=jString.getBytes().length;
			// allSize counts the bytes after the first ten (type, umid, command byte 0x30,
			// allSize). For example, a 15-byte JSON such as {"userid":"u1"} gives a 39-byte buffer
			// and allSize 29.
			int allSize=24+jLen-10;
			ByteBuffer buff = ByteBuffer.allocate(24+jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte)0x30);
			buff.putInt(allSize);
			buff.putInt(orgid);
			buff.putDouble(lastdate);
			buff.putShort((short)jLen);
			buff.put(jString.getBytes());
			buff.flip();
			// After flip, position is 0 and limit is the frame length, so the whole frame is sent.
			// Any exception is only printed.
			Core.getInstance().Tcp().sendData(buff.array(), buff.position(), buff.limit(), 6);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static interface GetCrmAndLableListener{
		public void OnGetCrmAndLableResponse(int umid,int result,int orgid,double lastdate,String userid,ArrayList<CrmLableBean> mCrmLableBensList);
	}
}
