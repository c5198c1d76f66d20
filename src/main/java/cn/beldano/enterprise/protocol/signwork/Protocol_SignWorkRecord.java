/*
 * Handles sign-work record messages of type 0x57. parse decodes a little-endian reply whose JSON
 * body lists sign records, merges each record into the local database by guid, then hands the
 * batch to every listener in event. sendSignWorkRecordRequest builds the matching request for a
 * one-month window that starts at a given time. A listener has to be in event when a reply
 * arrives, or it does not receive that reply.
 */
package cn.beldano.enterprise.protocol.signwork;

import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_SignWorkRecord implements I_umProtocol{

	@Override
	public byte type() {
		return 0x57;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// Messages for other protocols are rejected before any decoding; the type byte is then
		// skipped again below.
		if(msg[0] != type()){
			return false;
		}
		int orgid, umid, result;
		int curcount = 0;
		
		ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
	    // Reply header, little-endian: type byte, umid int, one ignored byte, result byte, orgid
	    // int, then a short JSON byte count, so the JSON starts at offset 13.
	    buff.get();
	    umid = buff.getInt();
	    buff.get();
	    result = buff.get();
	    orgid = buff.getInt();
	    short josnlength = buff.getShort();
		
	    String josnStr = "";
	    // A zero or negative length leaves josnStr empty, which skips parsing, saving and listener
	    // notification while parse still returns true.
	    if(josnlength > 0){
	    	byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			// Decoded with the platform default charset.
			josnStr = new String(josnbytes);
			

	    }
	    List<SignWorkRecordBean> list = null;
	    if(josnStr.length() > 0){
	    	try{
	    		list = new ArrayList<SignWorkRecordBean>();
	    		JSONObject funcJsonObject = new JSONObject(josnStr);
	    		// allcount and guid are read but not kept; a reply missing either key still throws
	    		// JSONException.
	    		funcJsonObject.getInt("allcount");
	    		curcount = funcJsonObject.getInt("curcount");
	    		funcJsonObject.getString("guid");
	    		JSONArray jsonArray = new JSONArray(funcJsonObject.getString("data"));
	    		
	    		int len = jsonArray.length();
	    		for(int i = 0; i < len; i++){
	    			JSONObject jsonObject = jsonArray.getJSONObject(i);
	    			
	    			// hight and signip are likewise required but discarded.
	    			jsonObject.getDouble("hight");
	    			String  remark= jsonObject.getString("remark");
	    			String  datesString = jsonObject.getString("signdate");
	    			String  address = jsonObject.getString("address");
	    			double longitude = jsonObject.getDouble("longitude");
	    			int  type = jsonObject.getInt("type");
	    			String guid = jsonObject.getString("guid");
	    			double latitude = jsonObject.getDouble("latitude");
	    			jsonObject.getString("signip");
	                // effective and signstatus default to 0 when absent, while every other key
	                // here is required.
	                int effective = jsonObject.optInt("effective", 0);
	                int signstatus = jsonObject.optInt("signstatus", 0);
					SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	    			// A signdate that does not match the pattern leaves date at 0, and the record
	    			// is still stored.
	    			long date = 0L;
					try {
						date = sdf.parse(datesString).getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}

	    			SignWorkRecordBean signWorkRecordBean = new SignWorkRecordBean();
	    			signWorkRecordBean.setGuid(guid);
	    			// orgid and umid come from the header, so every record in one reply shares
	    			// them.
	    			signWorkRecordBean.setOrgid(orgid);
	    			signWorkRecordBean.setUmid(umid);
	    			signWorkRecordBean.setType(type);
	    			signWorkRecordBean.setRemark(remark);
	    			signWorkRecordBean.setDate(date);
	    			signWorkRecordBean.setAddress(address);
	    			signWorkRecordBean.setEffective(effective);
	    			signWorkRecordBean.setLongitude(longitude);
	    			signWorkRecordBean.setLatitude(latitude);
	    			signWorkRecordBean.setSignstatus(signstatus);
	    			signWorkRecordBean.setLocalStatus(true);
	    			list.add(signWorkRecordBean);
	    		}


	    		List<SignWorkRecordBean> signlist;
	    		for(int i=0;i<list.size();i++){
	    			// Single quotes in the guid are doubled so the value stays one SQL string
	    			// literal in the where clause.
	    			signlist = MyApp.db.findAllByWhere(SignWorkRecordBean.class, "guid = '"+list.get(i).getGuid().replace("'", "''")+"'");
	        		// Every stored row with this guid is overwritten with the incoming fields. If
	        		// none exists the new bean is saved, so a repeated reply updates rows instead
	        		// of duplicating them.
	        		if(signlist != null && signlist.size() > 0){
	        			for(int j=0; j<signlist.size(); j++){
	        				SignWorkRecordBean signBean = signlist.get(j);
	        				signBean.setOrgid(list.get(i).getOrgid());
	        				signBean.setUmid(list.get(i).getUmid());
	        				signBean.setType(list.get(i).getType());
	        				signBean.setRemark(list.get(i).getRemark());
	        				signBean.setDate(list.get(i).getDate());
	        				signBean.setAddress(list.get(i).getAddress());
	        				signBean.setEffective(list.get(i).getEffective());
	        				signBean.setLongitude(list.get(i).getLongitude());
	        				signBean.setLatitude(list.get(i).getLatitude());
	        				signBean.setSignstatus(list.get(i).getSignstatus());
	        				signBean.setLocalStatus(list.get(i).isLocalStatus());
	        				MyApp.db.update(signBean);
	        			}
	        		}else{
	            		MyApp.db.save(list.get(i)); 
	        		}
	    		}
	    			
	    		

	    	}catch (JSONException e) {
				// Records are saved only after the whole array parses, so a JSON error means
				// nothing is saved. The listeners below still run, with the records built so far
				// and curcount as far as it was read (0 if not reached).
				e.printStackTrace();
			}
	    	
	    	if(event.size() > 0){
				
				Iterator<SignWorkRecordListener> it = event.values().iterator();
				while(it.hasNext()){
					SignWorkRecordListener listener = it.next();
					listener.OnSignWorkRecordResponse(umid, result, orgid, curcount, list);
				}
			}
		}
		return true;
	}
	
	public void sendSignWorkRecordRequest(int getumid, int orgid, long date){
		try{
			
			JSONObject json = new JSONObject();
			
			json.put("guid", "");
			json.put("getumid",getumid);
			
			// startdate and enddate are sent in the OLE form that StringToolKit produces from
			// millisecond times.
			json.put("startdate",StringToolKit.UTCtoOLE(date));
			
			Calendar cal = Calendar.getInstance();
			Date curtime = new Date(date);
			cal.setTime(curtime);
			// The end is one calendar month after the start, and Calendar clamps the day when the
			// next month is shorter.
			cal.add(Calendar.MONTH, 1);
			Date d = cal.getTime();
			json.put("enddate",StringToolKit.UTCtoOLE(d.getTime()));
			
			String jString = json.toString();
			// A byte count, not a character count, so multi-byte text sizes the buffer and length
			// fields; both getBytes calls use the default charset.
			int jLen = jString.getBytes().length;
			
						
			// 16 header bytes: type 1, umid 4, fixed byte 1, length int 4, orgid 4, short 2. For
			// example, 100 bytes of JSON give a 116-byte buffer.
			ByteBuffer buff = ByteBuffer.allocate(16 + jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(getumid);
			buff.put((byte) 0x26);
			// Counts the bytes after this field: orgid 4 + short 2 + JSON, so 106 for 100 bytes of
			// JSON.
			buff.putInt(6 + jLen);
			buff.putInt(orgid);
			buff.putShort((short) jLen);
			buff.put(jString.getBytes());
			buff.flip();
			
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		}catch(Exception e ){
			e.printStackTrace();
		}
	}
	
	/**
	 * Keyed by a caller-chosen string; putting a listener under an existing key replaces the old
	 * one.
	 */
	public HashMap<String, SignWorkRecordListener> event = new HashMap<String, SignWorkRecordListener>();
	
	public interface SignWorkRecordListener{
		public void OnSignWorkRecordResponse(int getumid, int result, int orgid, int curcount, List<SignWorkRecordBean> signworkBean);
	}
}
