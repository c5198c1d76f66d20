/*
 * Uploads one CRM message record and handles the server's answer. sendManageCrmMessageRequest
 * sends the message's fields behind a 16-byte header, with runtime converted by
 * StringToolKit.Long2Word. parse reads packid, editdate, iedittype and iswarn from the reply. For
 * accepted non-delete edits it marks the record uploaded under MyApp.myApp.crmLock, then calls
 * each listener with these values.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_ManageCrmMessage implements I_umProtocol{

	public HashMap<String,ManageCrmMessageListener> event = new HashMap<String,ManageCrmMessageListener>();
	
	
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
	    // These are the defaults listeners receive for any field the JSON does not supply.
	    String packid=null;
	    long editdate=0;
	    int iedittype=0;
	    int iswarn=0;
	    if(length>0 && length<=buff.remaining()){
	    	byte[] josnbytes=new byte[length];
	    	buff.get(josnbytes);
	    	josnStr = new String(josnbytes);
	    }
	    
	    if(josnStr.length()>0){
	    	try {
				JSONObject funcJsonObject = new JSONObject(josnStr);
				// Reads run in the order packid, editdate, iedittype, iswarn. A missing iswarn
				// still leaves the first three set, so the upload mark below is still written.
				packid = funcJsonObject.getString("packid");
				editdate=StringToolKit.String2long(funcJsonObject.getString("editdate"));
				iedittype=funcJsonObject.getInt("iedittype");
				iswarn =funcJsonObject.getInt("iswarn");//提醒标示
				 
			} catch (JSONException e) {
				e.printStackTrace();
			}

	    	// An accepted add or edit marks the local record as uploaded, so UpLoadCrmThread sends it
	    	// no more and goes on with its reminders and files (a delete is handled by the screen).
	    	if(result==0 && packid!=null && iedittype!=2){
	    		synchronized (MyApp.myApp.crmLock) {
	    			OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(MyApp.myApp);
	    			msgDB.open();
	    			// editdate is passed for both date arguments.
	    			msgDB.updateUpOk(packid, editdate, editdate);
	    			msgDB.close();
	    		}
	    	}
	    	// Listeners are called for every result and edit type, deletes included.
	    	if(event.size()>0){
				for(ManageCrmMessageListener ll:event.values())
					ll.OnManageCrmMessageResponse(umid, result,orgid,packid,editdate,iswarn,iedittype);
			}
	    	
		}
		return true;
	}
	
	
	public void sendManageCrmMessageRequest(final int umid,final int orgid,CrmMessage crmMessage){
		
		
		try{
			JSONObject json=new JSONObject();
			json.put("crmuserid", crmMessage.getCrmuserid());
			json.put("packid", crmMessage.getPackid());
			json.put("msg", crmMessage.getMsg());
			json.put("runtime", StringToolKit.Long2Word(crmMessage.getRuntime()));
			json.put("address", crmMessage.getAddress());
			json.put("longitude", crmMessage.getLongitude());
			json.put("latitude",  crmMessage.getLatitude());
			// asl is fixed at 0, and iswarn is copied from the message.
			json.put("asl", 0);
			json.put("edittype", crmMessage.getEdittype());
			json.put("iswarn", crmMessage.getIswarn());
			String jsonString=json.toString();
			int jLen=jsonString.getBytes().length;
			// For example, a 200-byte JSON gives a 216-byte frame and allSize 206: the 16-byte
			// header minus the ten leading bytes, plus the JSON.
			int allSize=16+jLen-10;
			ByteBuffer buff = ByteBuffer.allocate(16+jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte)0x31);
			buff.putInt(allSize);
			buff.putInt(orgid);
			buff.putShort((short)jLen);
			buff.put(jsonString.getBytes());
			buff.flip();
			// A null crmMessage or a failing send ends in the catch, which only prints the error.
			Core.getInstance().Tcp().sendData(buff.array(), buff.position(), buff.limit(), 6);
			
		
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static interface ManageCrmMessageListener{
	
		public void OnManageCrmMessageResponse(int umid,int result,int orgid,String packid,long editdate,int iswarn,int iedittype);
	}
}
