/*
 * Sends reminder times for a CRM entry as a JSON request and reports the server's reply as a list
 * of CrmWarnBean. The reply is read from the little-endian header shared with the other CRM
 * classes, and each JSON data entry becomes a bean holding only a time. The list and packid then
 * go to every registered listener.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.db.bean.CrmWarnBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理CRM提醒
 */
public class Protocol_ManageCrmWarn implements I_umProtocol{

	public HashMap<String, ManageCrmWarnListener> event = new HashMap<String, ManageCrmWarnListener>();
	
	private static final byte type = (byte) 0x57;
	
	@Override
	public byte type() {
		return type;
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
		int result = buff.get();
		int orgid = buff.getInt();
		short josnlength = buff.getShort();

		String josnStr = "";
		// A negative length from the signed short, like zero, leaves the JSON empty and skips the
		// listeners.
		if (josnlength > 0) {
			byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}
		
		 String packid = null;
		 ArrayList<CrmWarnBean> list = new ArrayList<CrmWarnBean>();
		 JSONObject funcJsonObject;
		if (josnStr.length() > 0) {

			 try {
				funcJsonObject = new JSONObject(josnStr);
				int count = funcJsonObject.getInt("count");
				packid = funcJsonObject.getString("packid");
				JSONArray jsonArray = funcJsonObject.getJSONArray("data");
				
				// The loop follows the JSON count; a shorter data array throws, the catch keeps
				// the beans built so far, and packid stays null only if the failure came before it
				// was read.
				for(int i = 0 ; i < count ; i++)
				{
					 CrmWarnBean bean = new CrmWarnBean();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String warntime = jsonObject.getString("warntime");
					bean.setWarntime(StringToolKit.String2long(warntime));
					// No message text is read from the reply, so each bean's message is an empty
					// string.
					bean.setWarnmsg("");
					list.add(bean);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

			if (event.size() > 0) {
				Iterator<ManageCrmWarnListener> it = event.values().iterator();
				while (it.hasNext()) {
					it.next().OnManageCrmWarnResponse(umid, result,orgid,packid,list);
				}
			}
		}

		return true;
	}
	
	/**
	 * Each entry in list is formatted by StringToolKit.Long2Word and sent as warntime, with
	 * warnmsg and edittype fixed at 0.
	 */
	public void sendManageCrmWarnRequest(int umid ,int orgid, String crmuserid , String packid , ArrayList<Long> list ) {

		try {

			// 构造json包
			JSONObject json = new JSONObject();
			json.put("crmuserid", crmuserid);
			json.put("packid", packid);
			JSONArray jsonArray = new JSONArray();
			
			for(int i = 0 ; i < list.size(); i++)
			{
				JSONObject json1 = new JSONObject();
				StringToolKit.Long2Word(list.get(i));
				json1.put("warntime", StringToolKit.Long2Word(list.get(i)));
				json1.put("warnmsg", 0);
				json1.put("edittype", 0);
				jsonArray.put(i,json1);
			}
			
			json.put("data", jsonArray);
			
			String jString = json.toString();

			// 头长度
			int length = 16;
			int jLen = jString.getBytes().length;
			// 总长度
			int allSize = jLen + 6;
			// 构造包数据
			ByteBuffer buff = ByteBuffer.allocate(length + jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type);
			buff.putInt(umid);
			buff.put((byte) 0x34);
			// allSize is the JSON bytes plus 6, for orgid and the length, inside a buffer 16 bytes
			// longer than the JSON.
			buff.putInt(allSize);
			buff.putInt(orgid);
			buff.putShort((short) jLen);
			buff.put(jString.getBytes());
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static interface ManageCrmWarnListener {
		public void OnManageCrmWarnResponse(int umid ,int result , int orgid , String packid,ArrayList<CrmWarnBean> list );
	}

}
