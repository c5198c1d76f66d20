/*
 * Fetches which users a customer is shared with and stores the answer. The request frame matches
 * the label request except for its command byte. parse reads the same reply header, discards
 * lastdate and collects the data umids. It then rebuilds the customer's share rows under
 * MyApp.myApp.crmLock, has an open CrmCardActivity run its thread04 task, and finally calls each
 * listener.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.activity.CrmCardActivity;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmShareUserAdapter;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_GetCrmShareUM implements I_umProtocol{

	public HashMap<String,GetCrmShareUMListener> event = new HashMap<String,GetCrmShareUMListener>();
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
	    // lastdate is read only to move past its 8 bytes.
	    buff.getDouble();
	    short length=buff.getShort();
	    //解析json
	    String josnStr = "";
	    String userid=null;
	    if(length>0 && length<=buff.remaining()){
	    	byte[] josnbytes=new byte[length];
	    	buff.get(josnbytes);
	    	josnStr = new String(josnbytes);
	    }
		ArrayList<Integer> list=new ArrayList<Integer>();
	    if(josnStr.length()>0){
	    	try {
				JSONObject funcJsonObject = new JSONObject(josnStr);
				int count = funcJsonObject.getInt("count");
				userid = funcJsonObject.getString("userid");
				JSONArray jsonArray = funcJsonObject.getJSONArray("data");
				// count drives the loop, so a count above the array length ends it with a
				// JSONException and a partial list.
				for (int i = 0; i < count; i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int shareumid = jsonObject.getInt("umid");
					list.add(shareumid);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	// Whom the customer is shared with replaces the uploaded rows; a change not yet uploaded
	    	// stays.
	    	if(result==0 && userid!=null && userid.length()>0){
	    		synchronized (MyApp.myApp.crmLock) {
	    			OrgCrmShareUserAdapter shareDB = new OrgCrmShareUserAdapter(MyApp.myApp);
	    			shareDB.open();
	    			shareDB.deleteallExceptNoUpOk(userid);
	    			for(int shareumid : list){
	    				// Rows kept by deleteallExceptNoUpOk may already hold this umid, so it is
	    				// inserted only when it is not yet stored.
	    				if(!shareDB.QueryIsHave(shareumid, userid)){
	    					shareDB.insertData(orgid, shareumid, userid, 0, 0, 0, 1);
	    				}
	    			}
	    			shareDB.close();
	    		}
	    		// This refresh runs outside the lock, on the thread pool, and only when a
	    		// CrmCardActivity instance is set.
	    		CrmCardActivity card = CrmCardActivity.act;
	    		if(card != null){
	    			ThreadPool.runMethod(card.thread04);
	    		}
	    	}
	    	// Listeners are called even when result is nonzero. userid may be null after a JSON
	    	// error.
	    	if(event.size()>0){
				for(GetCrmShareUMListener ll:event.values())
					ll.OnGetCrmShareUMResponse(umid, result, orgid, list, userid);
			}
		}
		return true;
	}
	
	public void sendGetCrmShareUMRequest(int umid,int orgid,String userid,double lastdate){
		try{
			JSONObject json=new JSONObject();
			json.put("userid", userid);
			
			String jString=json.toString();
			int jLen=jString.getBytes().length;
			
			// The 24-byte header holds type, umid, command byte 0x36, allSize, orgid, lastdate and
			// the JSON length. allSize leaves out the first ten of these bytes.
			int allSize=24+jLen-10;
			ByteBuffer buff = ByteBuffer.allocate(24+jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte)0x36);
			buff.putInt(allSize);
			buff.putInt(orgid);
			buff.putDouble(lastdate);
			buff.putShort((short)jLen);
			buff.put(jString.getBytes());
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), buff.position(), buff.limit(), 6);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static interface GetCrmShareUMListener{
		public void OnGetCrmShareUMResponse(int umid,int result,int orgid, ArrayList<Integer> list,String userid);
	}
}
