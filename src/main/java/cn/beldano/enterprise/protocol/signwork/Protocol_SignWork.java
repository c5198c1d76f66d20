/*
 * Sends sign-in records to the server as 0x57 frames with sub-command 0x24, and applies the
 * server's reply to the local SignWorkRecordBean table, matched by guid. A reply with result 0 and
 * JSON marks matching rows as sent when edittype is 0, or deletes them when it is 2; listeners are
 * notified afterwards. sendLocalDataToServer re-sends every row whose localStatus is 0. Once parse
 * marks a row, later re-send passes no longer select it.
 */
package cn.beldano.enterprise.protocol.signwork;

import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：签到协议处理类
 * <p>
 */
public class Protocol_SignWork implements I_umProtocol {

	
	public HashMap<String, SignWorkListener> event = new HashMap<String, SignWorkListener>();
	@Override
	public byte type() {
		return (byte) 0x57;
	}
	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;
		
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();
		int umid = buff.getInt();
		buff.get();
		// Here the result byte comes before orgid; in the other 0x57 parsers, orgid follows the
		// channel byte directly.
		int result = buff.get();
		int orgid = buff.getInt();
		short josnlength = buff.getShort();
		String josnStr = "";
		if (josnlength > 0) {
			byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}

		String date = "";
		String guid = "";
		int type = 0, effective = 0;
		
		// A nonzero result or an empty body leaves the database untouched and notifies no one.
		if(josnStr.length()>0 && result==0){
			JSONObject funcJsonObject;
			try {
				funcJsonObject = new JSONObject(josnStr);
				type = funcJsonObject.optInt("type");
				date = funcJsonObject.optString("signdate");
				// guid is the only required key, since getString throws when it is missing; the
				// opt reads default to 0 or "".
				guid = funcJsonObject.getString("guid");
				effective = funcJsonObject.optInt("effective");
				int editType = funcJsonObject.optInt("edittype");
				// Each single quote in the guid is doubled so it stays inside the SQL literal; a'b
				// becomes 'a''b'.
				List<SignWorkRecordBean> signList = MyApp.db.findAllByWhere(SignWorkRecordBean.class, "guid = '"+guid.replace("'", "''")+"'");
				SignWorkRecordBean signBean;
				for(int i = 0;signList!=null && i < signList.size(); i++){
					signBean = signList.get(i);
					// An edittype other than 0 or 2 leaves the matching rows as they are.
					if(editType == 0){
						signBean.setLocalStatus(true);
						MyApp.db.update(signBean);
					}
					else if(editType == 2){
						MyApp.db.delete(signBean);
					} 
				}
				// Listeners are reached only when the JSON parsed, and the guid is passed as the
				// last argument, named data.
				if(event.size()>0){
					for(SignWorkListener lis : event.values())
						lis.OnSignWorkResponse(umid, result,orgid, type, date, effective,guid);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		return true;
	}
	
	/**
	 * 发送签到请求，editType 随数据一起发送
	 */
	public void sendSignWorkRequest(SignWorkRecordBean signRecordBean, int editType){
		try {
			JSONObject json = new JSONObject();
			json.put("guid", signRecordBean.getGuid());
			json.put("type", signRecordBean.getType());
			json.put("longitude", signRecordBean.getLongitude());
			json.put("latitude", signRecordBean.getLatitude());
			json.put("hight", 0);
			json.put("remark", signRecordBean.getRemark());
			json.put("address", signRecordBean.getAddress());
			// The stored long date is turned into text by StringToolKit.Long2Word before it is
			// sent.
			String date = StringToolKit.Long2Word(signRecordBean.getDate());
			json.put("signdate", date);
			json.put("effective", signRecordBean.getEffective());
			json.put("signstatus", signRecordBean.getSignstatus());
			json.put("edittype", editType);
			json.put("signlatitude", signRecordBean.getSignlatitude());
			json.put("signlongitude", signRecordBean.getSignlongitude());
			json.put("signscope", signRecordBean.getSignscope());
			json.put("scopeval", signRecordBean.getScopeVal());
			String jString = json.toString();
			int len = jString.getBytes().length;
			// Same 16-byte header as the search frames: type, umid, sub-command, body length (len
			// + 6), orgid and the short JSON length.
			ByteBuffer buff = ByteBuffer.allocate(16 + len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(signRecordBean.getUmid());
			buff.put((byte) 0x24);
			buff.putInt(len + 6);
			buff.putInt(signRecordBean.getOrgid());
			buff.putShort((short) len);
			buff.put(jString.getBytes());
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送签到请求
	 */
	public void sendSignWorkRequest(int umid, int orgid,int type, String remark, double myLongitude, double myLatitude, String locationInfor){
		try {
			JSONObject json = new JSONObject();
			// Each call makes a fresh random guid, so a reply updates a local row only if one was
			// saved with that guid.
			json.put("guid", ""+UUID.randomUUID());
			json.put("type", type);
			json.put("longitude", myLongitude);
			json.put("latitude", myLatitude);
			json.put("hight", 0);
			json.put("remark", remark);
			json.put("address", locationInfor);
			String jString = json.toString();
			int len = jString.getBytes().length;
			ByteBuffer buff = ByteBuffer.allocate(16 + len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte) 0x24);
			buff.putInt(len + 6);
			buff.putInt(orgid);
			buff.putShort((short) len);
			buff.put(jString.getBytes());
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送数据库中未发送到服务器的签到记录
	 */
	public synchronized void sendLocalDataToServer(){
		// A localStatus of 0 marks a row the server has not yet acknowledged with edittype 0; each
		// such row is sent again with editType 0.
		List<SignWorkRecordBean> loaclSaved = MyApp.db.findAllByWhere(SignWorkRecordBean.class, "localStatus = 0");
		if(loaclSaved!=null && loaclSaved.size()>0){
			for(SignWorkRecordBean signBean: loaclSaved){
				sendSignWorkRequest(signBean,0);
			}
		}
	}
	
	public interface SignWorkListener{
		public void OnSignWorkResponse(int umid, int result, int orgid, int type, String date,int effective, String data);
	}
}
