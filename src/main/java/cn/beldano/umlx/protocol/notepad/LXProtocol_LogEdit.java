/*
 * Sends add, edit and delete requests for log entries and decodes the server's reply. `EditLog`
 * and `DeleteLog` pick the operation and call `setData`. `setData` encrypts the content, trims the
 * title, builds a JSON extras block and sends a sized little-endian packet over TCP. It also
 * stores the user list and remark in app string storage under the current key fields set by
 * `getTag`. `parse` decodes the reply and notifies either every delete listener or every edit
 * listener, depending on the operation byte. Two batch methods resend logs and upload enclosures
 * still marked local.
 */
package cn.beldano.umlx.protocol.notepad;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class LXProtocol_LogEdit implements I_umProtocol {
	public static final byte TYPE = 0x00;

	
	public static final byte TYPE_ADD = 0x00;
	public static final byte TYPE_EDIT = 0x01;
	public static final byte TYPE_DELETE = 0x02;
	
	@Override
	public byte type() {
		return 123;
	}
	
	
	
	public static String TAG = "LXProtocol_LogEdit";
	public static String UserListDefault = "LxLogUserListDefault";
	public static String GroupListDefault = "LxLogGroupListDefault";
	
	
	/**
	 * Rewrites the shared static tag and storage-key fields with the current org id, so stored
	 * lists are kept per organisation; it does nothing outside enterprise mode.
	 */
	public static void getTag() {
		if (MyApp.myApp.isEnterprise) {
			TAG = "LXProtocol_LogEdit" + MyApp.myApp.getOrgid();
			UserListDefault = "LXProtocol_LogEdit" + MyApp.myApp.getOrgid();
			GroupListDefault = "LxLogGroupListDefault" + MyApp.myApp.getOrgid();
		}
	}
	
	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0]!=type())
			return false;
		Logger.d(TAG, "parse start.");
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			// Reply layout: id, org id, user id, sub-type, operation, msg id, msg type and result
			// (1+4+4+1+1+4+1+1 bytes), an 8-byte version, then a 2-byte JSON length and the JSON
			// bytes.
			byte pid = buff.get();
			int orgId = buff.getInt();
			int umid= buff.getInt();
			byte type = buff.get();
			byte etype = buff.get();
			int msgId = buff.getInt();
			byte msgType = buff.get();
			byte result = buff.get();
			double version = buff.getDouble();
			short jsonsize = buff.getShort();
			String josnStr = "";
			String dailylogid = "";
			// A zero length, or a negative one from a value over 32767 read as signed, skips the
			// JSON, and `dailylogid` stays empty.
			if(jsonsize>0){
				byte[] josnbytes = new byte[jsonsize];
				buff.get(josnbytes);
				josnStr = new String(josnbytes);
			}
			if(josnStr.length()>0){
				JSONObject JsonObject = new JSONObject(josnStr);
				// A JSON block without `dailylogid` throws, which lands in the catch and notifies
				// both listener sets with -1.
				dailylogid = JsonObject.getString("dailylogid");
			}
			Logger.d(TAG, "get pid=" + pid + ",orgId=" + orgId + ",umid=" + umid + ",type="+ type + ",etype=" + etype + ",msgId=" + msgId + ",msgType=" + msgType + ",result="+ result);
			// Result 0 means success and returns true; any other result still notifies the same
			// listeners with that result but returns false.
			if (result == 0) {
				if (etype == TYPE_DELETE) {
					for(String key : delEvent.keySet()){
						delEvent.get(key).onLXLogDelete(result, orgId,msgId,dailylogid);
					}
				} else {
					for(String key : editEvent.keySet()){
						editEvent.get(key).onLXLogEdit(result,etype,orgId,msgType,msgId,dailylogid);
					}
				}
				Logger.d(TAG, "parse success end.");
				return true;
			} else {
				if (etype == TYPE_DELETE) {
					for(String key : delEvent.keySet()){
						delEvent.get(key).onLXLogDelete(result, orgId,msgId,dailylogid);
					}
				} else {
					for(String key : editEvent.keySet()){
						editEvent.get(key).onLXLogEdit(result,etype,orgId,msgType,msgId,dailylogid);
					}
				}
				return false;
			}
			
			
		}catch(Exception e){
			Logger.e(TAG, "parse get error.");
			e.printStackTrace();
			// On a decode failure both listener sets are told, because the operation byte may not
			// have been read.
			for(String key : delEvent.keySet()){
				delEvent.get(key).onLXLogDelete(-1, 0,0,"");
			}
			for(String key : editEvent.keySet()){
				editEvent.get(key).onLXLogEdit(-1,0,0,0,0,"");
			}
		}
		Logger.d(TAG, "parse end.");
		return false;
	}
	//编辑日志
	public void EditLog(LXLogBean bean ,List<LXLogEnclosureBean> enclosureList){
		Logger.d(TAG, "EditLog start.");
		// A positive message id means the server already has this entry, so it is sent as an edit;
		// zero or less sends it as a new entry.
		if(bean.getMsgId()>0){
			this.setData(TYPE_EDIT, bean, enclosureList);
		}else{
			this.setData(TYPE_ADD, bean, enclosureList);
		}
		Logger.d(TAG, "EditLog end.");
	}
	//删除日志
	public void DeleteLog(LXLogBean bean){
		Logger.d(TAG, "DeleteLog start.");
		// No enclosure list is passed, so the JSON for a delete carries no `enclosure` array.
		this.setData(TYPE_DELETE, bean,null);
		Logger.d(TAG, "DeleteLog end.");
	}
	
	
	public void setData(byte type,LXLogBean bean,List<LXLogEnclosureBean> enclosureList){
		Logger.d(TAG, "setData start.");
		try {
			int orgId = MyApp.myApp.getOrgid();
			byte[] contentArgs = null;
			int contentLen = 0;
			// Empty content is sent with length 0 and no encrypted bytes.
			if(bean.getContent().length()>0){
				contentArgs = SimpleCrypto.encryptString(bean.getContent());
				contentLen = contentArgs.length;
			}
			
			int umid = DataManager.getInstance().mySelf().UMId();
			String title = bean.getTitle();
			// The length goes out as one byte, so a longer title is cut to whole characters.
			while (title.getBytes().length > 255) {
				title = title.substring(0, title.length() - 1);
			}
			int titleLen = title.getBytes().length;
			int userListSize =  bean.getuList().getBytes().length;
			
			JSONObject json = new JSONObject();
			json.put("dailylogid", bean.getDailylogid());
			json.put("dailylogtype", bean.getDailylogtype());
			String strDailylogTime = "";
			// The JSON time is the creation date for an add and the last-modified date for an edit
			// or delete.
			if(type==TYPE_ADD){
				strDailylogTime = StringToolKit.Long2Word(bean.getCreateDate());
			}else{
				strDailylogTime =  StringToolKit.Long2Word(bean.getLastDate());
			}
			json.put("dailylogtime",strDailylogTime);
			json.put("longitude", bean.getLongitude());
			json.put("latitude", bean.getLatitude());
			json.put("hight", bean.getHeight());
			json.put("addr", bean.getAddr());
			
			
			if(enclosureList!=null && enclosureList.size()>0){
				JSONArray jsonArray = new JSONArray(); 
				for (int i = 0; i < enclosureList.size(); i++) {
					JSONObject subJson = new JSONObject();
					subJson.put("enclosuremd5", enclosureList.get(i).getEnclosuremd5());
					subJson.put("enclosurename", enclosureList.get(i).getEnclosurename());
					subJson.put("enclosuresize", enclosureList.get(i).getEnclosuresize());
					subJson.put("enclosuretype", enclosureList.get(i).getEnclosuretype());
					jsonArray.put(subJson);
				}
				json.put("enclosure", jsonArray);
			}
			
			// The remark is parsed as JSON only to copy its `grouplist` array; remark text that is
			// not JSON is ignored, and the send still goes ahead.
			try {
				JSONObject jObjGroups = new JSONObject(bean.getRemark());
				JSONArray jArrayGroups = jObjGroups.optJSONArray("grouplist");
				if (jArrayGroups != null) {
					json.put("grouplist", jArrayGroups);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			int ExLen = json.toString().getBytes().length;
			
			// Body size is the 17 fixed bytes (sub-type 1, msg id 4, bean type 1, title length 1,
			// content length 4, list length 2, extras length 4) plus the variable parts. For
			// example, a 10-byte title, 32 content bytes, a 20-byte list and 100 JSON bytes give
			// 179.
			int allSize = 1 + 4 + 1 + 1 + titleLen + 4 + contentLen + 2 + userListSize + 4 + ExLen;
			// Adds the 14-byte prefix (protocol byte, org id, user id, zero byte, body size), so
			// the example above needs 193 bytes.
			int capacity = allSize + 1 + 4 + 4 + 1 + 4;
			ByteBuffer buff = ByteBuffer.allocate(capacity);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			buff.put(this.type());
			buff.putInt(orgId);
			buff.putInt(umid);
			buff.put((byte) 0);
			buff.putInt(allSize);
			
			buff.put(type);
			buff.putInt(bean.getMsgId());
			buff.put((byte)bean.getType());
			//标题长度

			buff.put((byte)titleLen);
			//标题内容
			if(titleLen>0){
				buff.put(title.getBytes());
			}
			
			buff.putInt(contentLen);
			if (contentLen > 0) {
				buff.put(contentArgs);
			}
			
			buff.putShort((short)userListSize);
			if(userListSize > 0 ){
				buff.put(bean.getuList().getBytes());
			}
			buff.putInt(ExLen);
			if(ExLen > 0 ){
				buff.put(json.toString().getBytes());
			}
			// Every byte is written exactly to capacity, so after the flip the limit equals the
			// packet length passed to `sendData`.
			buff.flip();
			
			// The lists are stored under whatever key fields are current, so `getTag` must already
			// have run for them to land under the org-specific keys.
			setUserList(bean.getuList());
			setGroupList(bean.getRemark());
			Logger.d(TAG, "setData sending.");
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		} catch (Exception e) {
			Logger.e(TAG, "setData get a error.");
			e.printStackTrace();
		}
		Logger.d(TAG, "setData end.");
	}
	
	/**
	 * Listeners are keyed by string, so registering under an existing key replaces the earlier
	 * one; parse notifies every entry.
	 */
	public HashMap<String, LXLogDeleteListener> delEvent = new HashMap<String, LXLogDeleteListener> (2);
	public HashMap<String, LXLogListener> editEvent = new HashMap<String, LXLogListener> (2);
	
	public interface LXLogListener {
		public void onLXLogEdit(int result, int etype, int orgId, int msgType,
				int msgId, String dailylogid);
	}
	
	public interface LXLogDeleteListener{
		public void onLXLogDelete(int result,int orgId, int msgId,String dailylogid);
	}
	
	private static void setUserList(String userList) {
		MyApp.myApp.setString(UserListDefault, userList);
	}

	public static String getUserList() {
		getTag();
		if (StringToolKit.notBlank(TAG))
			return MyApp.myApp.getString(UserListDefault);
		return "";
	}
	
	private static void setGroupList(String strGroups) {
		MyApp.myApp.setString(GroupListDefault, strGroups);
	}

	public static String getGroupList() {
		getTag();
		return MyApp.myApp.getString(GroupListDefault);
	}

	public synchronized void sendLocalDataToServer() {
		// Each unsent log goes through `EditLog`, so its message id again decides between add and
		// edit; its enclosures are looked up by `dailylogid`.
		List<LXLogBean> loglist = MyApp.db.findAllByWhere(LXLogBean.class,
				"localStatus = 0");
		for (int i = 0; i < loglist.size(); i++) {
			// quotes are doubled so the id cannot break out of the SQL literal
			List<LXLogEnclosureBean> listEnclosure = MyApp.db
					.findAllByWhere(LXLogEnclosureBean.class,
							"dailylogid = '" + String.valueOf(loglist.get(i).getDailylogid()).replace("'", "''")
									+ "'");
			MyApp.myApp.logBus.edit.EditLog(loglist.get(i), listEnclosure);
		}
	}

	public synchronized void sendLocalEnclosureDataToServer(){
		List<LXLogEnclosureBean> listEnclosure = MyApp.db.findAllByWhere(
				LXLogEnclosureBean.class, "localstatus = 0 and uploadStatus = 0");
		for (int i = 0; i < listEnclosure.size(); i++) {
			LXLogEnclosureBean enclosureBean = listEnclosure.get(i);
			try {
				// Each pending enclosure gets a fresh upper-case UUID in braces. A failing upload
				// is only logged, and the loop goes on to the next file.
				MyApp.myApp.gFileUploader.uploadFile(
						enclosureBean.getEnclosurepath(),
						enclosureBean.getEnclosuremd5(),
						"{" + UUID.randomUUID().toString().toUpperCase() + "}",
						enclosureBean.getEnclosurename(), false, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
}
