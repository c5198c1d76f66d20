/*
 * Handles VoIP meeting messages of type 0x92. Three senders build requests to create, join or end
 * a meeting, and parse decodes the server's reply and passes status, ids, action and content to
 * every listener in event. Each request is a 15-byte little-endian header holding type, the app's
 * orgid, the user's own UMId, the action and the JSON length, followed by the JSON body. It goes
 * out over the shared TCP connection.
 */
package cn.beldano.enterprise.protocol.voipmeet;

import cn.beldano.enterprise.db.bean.MeetMemberBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_VoIpMeet implements I_umProtocol{

	@Override
	public byte type() {
		return (byte)0x92;
	}

	@Override
	public boolean parse(byte[] msg, int length) {

		if(msg[0] != type()){
			return false;
		}

        int result, orgid, umid, action;
        // result and action stay 0 when the JSON body is empty.
        result = action =0;
		ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
	    // Reply header: type byte, one ignored byte, orgid int, umid int, an ignored int, then a
	    // short JSON length, 16 bytes in all. The request layout below has no extra byte.
	    buff.get();
	    buff.get();
	    orgid = buff.getInt();
	    umid = buff.getInt();
	    buff.getInt();
	    short josnlength = buff.getShort();
		
	    String josnStr = "";
	    if(josnlength > 0){
	    	byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
	    }

		String content=null;
	    if(josnStr.length() > 0){
	    	try{
	    		JSONObject funcJsonObject = new JSONObject(josnStr);
	    		// status and action arrive as JSON strings and are converted to ints; reqId must
	    		// be present, but its value is unused.
	    		result = Integer.parseInt(funcJsonObject.getString("status"));
	    		funcJsonObject.getString("reqId");
				action = Integer.parseInt(funcJsonObject.getString("action"));
				content =  funcJsonObject.getString("content");

	    		
	    	}catch (JSONException e) {
				e.printStackTrace();
				// true still marks the message as handled even though listeners are skipped.
				return true;
			}
	    	
	    	// Not reached after a JSONException, so listeners only receive a fully parsed
	    	// reply.
	    	if(event.size() > 0){
				
				Iterator<VoIpMeetListener> it = event.values().iterator();
				while(it.hasNext()){
					VoIpMeetListener listener = it.next();
					listener.OnVoIpMeetListenerResponse(result, orgid, umid,action,content);
				}
			}
	    }
		return true;

	}
	
	public void sendJoinInVoIpMeetRequest(int action, ArrayList<MeetMemberBean> calllist,String meetid){
		try{
			JSONObject json = new JSONObject();
			json.put("meetId", meetid);
			// action goes into the JSON as a string and into the header as an int.
			json.put("action", ""+ action);
			
			JSONArray jsonArray = new JSONArray();
			// One object holding a caller number per member; an empty list sends an empty callers
			// array.
			for (int i = 0; i < calllist.size(); i++) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("caller", calllist.get(i).getNumber());
				jsonArray.put(jsonObject);
			}
			json.put("callers", jsonArray);
			
			
			String jString = json.toString();
					
			int jLen = jString.getBytes().length;

			// 15 bytes = type 1 + orgid 4 + umid 4 + action 4 + length short 2. Unlike the
			// sign-work request, there is no total-length int.
			ByteBuffer buff = ByteBuffer.allocate(15 + jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(MyApp.myApp.getOrgid());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.putInt(action);
			buff.putShort((short) jLen);
			buff.put(jString.getBytes());
			buff.flip();
			
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);	
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void sendCreateVoIpMeetRequest(int action, String mycall ,int meetNums){
		try{
			JSONObject json = new JSONObject();
			// The same number fills the costNum, showNum and caller fields.
			json.put("costNum", mycall);
			json.put("showNum", mycall);
			json.put("caller", mycall);
			json.put("meetNums", meetNums);
			// Here action is a JSON number, whereas the join and end requests send it as a string.
			json.put("action", action);
			
			String jString = json.toString();
					
			int jLen = jString.getBytes().length;

			ByteBuffer buff = ByteBuffer.allocate(15 + jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(MyApp.myApp.getOrgid());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.putInt(action);
			buff.putShort((short) jLen);
			buff.put(jString.getBytes());
			buff.flip();
			
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);	
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
		/**
		 * Uses the same framing as the join request, with only meetId and action in the JSON.
		 */
		public void sendEndVoIpMeetRequest(int action, String meetid){
			try{
				JSONObject json = new JSONObject();
				json.put("meetId", meetid);
				json.put("action", ""+ action);
				
			
				
				String jString = json.toString();
						
				int jLen = jString.getBytes().length;

				ByteBuffer buff = ByteBuffer.allocate(15 + jLen);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.put(type());
				buff.putInt(MyApp.myApp.getOrgid());
				buff.putInt(DataManager.getInstance().mySelf().UMId());
				buff.putInt(action);
				buff.putShort((short) jLen);
				buff.put(jString.getBytes());
				buff.flip();
				
				Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);	
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

	public interface VoIpMeetListener{
		public void OnVoIpMeetListenerResponse(int result, int orgid, int umid, int action, String content);
	}
	/**
	 * Keyed by a caller-chosen string; parse notifies every listener present when a reply arrives.
	 */
	public HashMap<String,VoIpMeetListener> event = new HashMap<String,VoIpMeetListener>();
}
