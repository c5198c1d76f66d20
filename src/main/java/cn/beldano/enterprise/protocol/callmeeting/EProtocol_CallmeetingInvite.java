/*
 * Handles member invitations to a meeting over frame id 0x8b. parse decodes four sub-types and
 * notifies every listener in event through the matching ICallMeetingInvite method: 1 is the result
 * of an invite, with the invited members; 2 and 3 are an invitation answer or notice, with a
 * reason; 4 is another member's answer, with name and agreement status. sendInvitePersion and
 * reponseInvitePersion build their JSON by hand, wrap it in the same 16-byte header and send it
 * over the core TCP connection.
 */
package cn.beldano.enterprise.protocol.callmeeting;

import cn.beldano.enterprise.db.bean.CallMeetingPersonBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EProtocol_CallmeetingInvite implements I_umProtocol{
	
	/**
	 * Listeners keyed by name; each decoded frame is delivered to all of them.
	 */
	public HashMap<String,ICallMeetingInvite> event=new HashMap<String,ICallMeetingInvite>();

	@Override
	public byte type() {
		return (byte)0x8b;
	}
	
	@Override
	public boolean parse(byte[] b, int msglength) {
		if(b[0]!=type())
			return false;
		// The list stays null when the JSON length is 0, so listeners must accept a null list. A
		// JSON error leaves only the members parsed before it.
		ArrayList<CallMeetingPersonBean> applylist = null;
		ByteBuffer buff = ByteBuffer.wrap(b, 0, msglength);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		@SuppressWarnings("unused")
		byte pid = buff.get();
		int mroomid = buff.getInt();
		int umid = buff.getInt();
		
		int type = buff.get();
		Logger.v("protocol", "EProtocol_CallmeetingInvite parse data start type:"+type);
		if(type==1){
			//发起会议成员邀请
			int meetingmsgid = buff.getInt();
			int size = buff.getShort();//json字符串长度
			if(size>0){
				applylist = new ArrayList<CallMeetingPersonBean>();
				byte[] b1 = new byte[size];
				buff.get(b1);
				String jsonString = new String(b1);
				Logger.v("protocol", " json data :"+jsonString);
				try {
					JSONObject jo = new JSONObject(jsonString);
					JSONArray joarr = jo.getJSONArray("invite");
					for(int i=0;i<joarr.length();i++){
						JSONObject jo1 = (JSONObject)joarr.get(i);
						int umid1 = jo1.getInt("umid");
						String personName = jo1.getString("username");
						CallMeetingPersonBean cpb = new CallMeetingPersonBean(umid1,personName);
						applylist.add(cpb);
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The result byte comes after the JSON block, which is consumed into b1 even when it
			// cannot be parsed, so the read position stays correct.
			int result  = buff.get();
			Iterator<String> it =event.keySet().iterator();
			while(it.hasNext()){
				event.get(it.next()).onCallMeetingInvite(meetingmsgid,mroomid,applylist,result);
			}
		}else if(type==2){
			int meetingmsgid = buff.getInt();
			int size = buff.getShort();//json字符串长度
			String reason ="";
			if(size>0){
				new ArrayList<CallMeetingPersonBean>();
				byte[] b1 = new byte[size];
				buff.get(b1);
				String jsonString = new String(b1);
				Logger.v("protocol", " json data :"+jsonString);
				try {
					JSONObject jo = new JSONObject(jsonString);
					reason = jo.getString("reason");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			Iterator<String> it =event.keySet().iterator();
			while(it.hasNext()){
				// type is passed through so listeners can tell sub-type 2 from sub-type 3.
				event.get(it.next()).onReceiveCallMeetingInvite(type,meetingmsgid,mroomid,reason);
			}
		}else if(type==3){
			int meetingmsgid = buff.getInt();
			int size = buff.getShort();//json字符串长度
			// For sub-type 3 the JSON is only logged, so reason is always empty here.
			String reason = "";
			if(size>0){
				new ArrayList<CallMeetingPersonBean>();
				byte[] b1 = new byte[size];
				buff.get(b1);
				String jsonString = new String(b1);
				Logger.v("protocol", " json data :"+jsonString);
			}
			Iterator<String> it =event.keySet().iterator();
			while(it.hasNext()){
				event.get(it.next()).onReceiveCallMeetingInvite(type,meetingmsgid,mroomid,reason);
			}

		}else if(type==4){
			//接受回应
			int meetingmsgid = buff.getInt();
			int size = buff.getShort();
			// cpb is created only after umid, username, reason and status all parse, so listeners
			// get null for an empty or incomplete JSON.
			CallMeetingPersonBean cpb = null;
			if(size>0){
				byte[] b1 = new byte[size];
				buff.get(b1);
				String jsonString = new String(b1);
				Logger.v("protocol", " json data :"+jsonString);
				try {
					JSONObject jo = new JSONObject(jsonString);
					int umid1 = jo.getInt("umid");
					String personName = jo.getString("username");
					String reason = jo.getString("reason");
					int status = jo.getInt("status");
					cpb = new CallMeetingPersonBean(umid1,personName);
					cpb.setReason(reason);
					cpb.setAgreeStatue(status);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Iterator<String> it =event.keySet().iterator();
			while(it.hasNext()){
				// Unlike the other callbacks, this one also receives the umid from the header.
				event.get(it.next()).onReceiveOtherInvitedResonse(umid,meetingmsgid,mroomid,cpb);
			}
		}
		return true;
	}
	/**
	 * @param applylist 被邀请的成员，元素为CallMeetingPersonBean
	 * @param reason 邀请理由
	 */
	
	public void sendInvitePersion(int roomid,int msgid, List<Object> applylist,String reason) throws Exception{
		
		// Each element of applylist must be a CallMeetingPersonBean, or the cast below throws
		// ClassCastException.
		int umid = DataManager.getInstance().mySelf().UMId();
		// The JSON is assembled by hand, with JSONObject.quote escaping the strings and umid
		// written as a quoted string. For example, reason "hi" and one member A with umid 12 give
		// {"reason":"hi","invite":[{"username":"A","umid":"12"}]}; an empty list gives
		// "invite":[].
		StringBuilder json = new StringBuilder();
		json.append("{\"reason\":");
		json.append(JSONObject.quote(reason));
		json.append(",");
		json.append("\"invite\":");
		json .append("[");
			for(int i = 0;i < applylist.size();i++){
				CallMeetingPersonBean cpb = (CallMeetingPersonBean) applylist.get(i);
				json.append("{\"username\":");
				json.append(JSONObject.quote(cpb.getPersonName()));
				json.append(",");
				json.append("\"umid\":");
				json.append("\"");
				json.append(cpb.getUmid());
				
				// The last member is closed without a trailing comma so the array stays valid
				// JSON.
				if(i == applylist.size() - 1){
					json.append("\"}");
				}else{
					json.append("\"},");
				}
				
			}
		json.append("]");
		json.append("}");
		
		Logger.i("protocol", "sendInvitePersion jsonStr:"+(json.toString())+"  reason:"+reason+" msgid:"+msgid);
		byte[] b = json.toString().getBytes();
		int len = b.length;
		// 16 header bytes plus the JSON; unlike chat messages there is no extras length field.
		int allLen = 1 + 15 + len;
		ByteBuffer buff=ByteBuffer.allocate(allLen);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());
		buff.putInt(roomid);
		buff.putInt(umid);
		
		buff.put((byte)0x01);
		
		buff.putInt(msgid);
		buff.putShort((short)len);// json字符串长度
		buff.put(b);

		buff.flip();	
		
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
	}

	public void reponseInvitePersion(int roomid,int msgid,String reason,int status) throws Exception{
		
		// Answers an invitation with sub-type 2, writing status as a quoted string. For example,
		// reason "ok" and status 1 give {"reason":"ok","status":"1"}.
		int umid = DataManager.getInstance().mySelf().UMId();
		
		
		StringBuilder json = new StringBuilder();
		json.append("{\"reason\":");
		json.append(JSONObject.quote(reason));
		json.append(",");
		json.append("\"status\":");
		json.append("\"");
		json.append(status);
		json.append("\"}");
		Logger.i("protocol", "reponseInvitePersion jsonStr:"+(json.toString())+"  reason:"+reason+" msgid:"+msgid);
		byte[] b = json.toString().getBytes();
		int len = b.length;
		int allLen = 1 + 15 +  len;
		ByteBuffer buff=ByteBuffer.allocate(allLen);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());
		buff.putInt(roomid);
		buff.putInt(umid);
		buff.put((byte)0x02);
		buff.putInt(msgid);
		buff.putShort((short)len);// json字符串长度
		buff.put(b);
		buff.flip();	
		
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
	}

	/**
	 * The list and person arguments can be null in the cases described in parse.
	 */
	public interface ICallMeetingInvite{
		public void onCallMeetingInvite(int meetingmsgid,int mroomid,ArrayList<CallMeetingPersonBean> applylist,int result);
		public void onReceiveCallMeetingInvite(int type,int meetingmsgid,int mroomid,String reason);
		public void onReceiveOtherInvitedResonse(int umid,int meetingmsgid,int mroomid,CallMeetingPersonBean cp);
	}
}
