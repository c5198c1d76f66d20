/*
 * Sends a list of umids with edit types for one shared userid as JSON, and reports the reply's
 * shareuserid and per-user entries to registered listeners. parse and sendShareCrmRequest use the
 * same little-endian header as the other CRM protocol classes, with 0x2C as the request's byte
 * after umid.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.db.bean.CrmShareUser;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CRM分享
 */
public class Protocol_ShareCrm implements I_umProtocol {

	public HashMap<String, ShareCrmListener> event = new HashMap<String, ShareCrmListener>();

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

		int count = 0;

		String josnStr = "";
		String shareuserid = null;

		ArrayList<CrmShareUser> list = new ArrayList<CrmShareUser>();

		JSONArray data;
		JSONObject funcJsonObject;

		// A non-positive signed length leaves the JSON empty, and then no listener is called.
		if (josnlength > 0) {
			byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}

		if (josnStr.length() > 0) {
			try {
				funcJsonObject = new JSONObject(josnStr);
				count = funcJsonObject.getInt("count");
				shareuserid = funcJsonObject.getString("shareuserid");
				data = funcJsonObject.getJSONArray("data");
				// The loop reads up to the JSON count; if data is shorter, the caught exception
				// leaves list partial, while count still reports the JSON value.
				for (int i = 0; i < count; i++) {
					JSONObject umidbject = data.getJSONObject(i);
					CrmShareUser bean = new CrmShareUser();
					int edittype = umidbject.getInt("edittype");
					int um = umidbject.getInt("shareumid");
					bean.setUmid(um);
					bean.setEdittype(edittype);
					list.add(bean);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (event.size() > 0) {
				Iterator<ShareCrmListener> it = event.values().iterator();
				while (it.hasNext()) {
					// shareuserid is null when parsing failed before it was read, and umid and
					// orgid are not passed on.
					it.next().OnShareCrmResponse(result, count, shareuserid, list);
				}
			}

		}

		return true;
	}
	
	/**
	 * Each CrmShareUser contributes its umid and edit type, and sharetype is always 0; a null list
	 * throws inside the try, is printed, and nothing is sent.
	 */
	public void sendShareCrmRequest(int umid, int orgid, String userid,ArrayList<CrmShareUser> list ) {

		try {

			// 构造json包
			JSONObject json = new JSONObject();
			json.put("shareuserid", userid);
			
			JSONArray jsonArray = new JSONArray();
			
			for(int i = 0 ; i < list.size() ; i++)
			{
				JSONObject json1 = new JSONObject();
				json1.put("shareumid", list.get(i).getUmid());
				json1.put("edittype", list.get(i).getEdittype());
				json1.put("sharetype", 0);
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
			buff.put((byte) 0x2C);
			// allSize is the JSON bytes plus 6, so a 30-byte JSON is sent as a 46-byte packet with
			// allSize 36.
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

	public static interface ShareCrmListener {
		public void OnShareCrmResponse(int result, int count, String shareuserid , ArrayList<CrmShareUser> list);
	}

}
