/*
 * Sends a one-entry JSON request carrying a review message and edit type for a CRM message, and
 * turns the reply into a single CrmReviewMsg for registered listeners. Both directions use the
 * little-endian header of the other CRM protocol classes, then a length-prefixed JSON body; the
 * request's byte after umid is 0x33.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.db.bean.CrmReviewMsg;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理CRM回顾
 */
public class Protocol_ManageCrmMessageReview implements I_umProtocol{

	public HashMap<String, ManageCrmMessageReviewListener> event = new HashMap<String, ManageCrmMessageReviewListener>();
	
	private static final byte type = (byte) 0x57;
	
	@Override
	public byte type() {
		return type;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// This is the same first-byte test the other CRM classes use, so any 0x57 message passes
		// it.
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
		if (josnlength > 0) {
			byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}
		
		CrmReviewMsg crmReviewMsg = new CrmReviewMsg();

		// With empty JSON, no listener is called, though parse still returns true.
		if (josnStr.length() > 0) {

			try {
				JSONObject funcJsonObject = new JSONObject(josnStr);
				int count = funcJsonObject.getInt("count");
				String packid = funcJsonObject.getString("packid");
				JSONArray jsonArray = funcJsonObject.getJSONArray("data");
				crmReviewMsg.setPackid(packid);
				// Each entry overwrites the same fields of one CrmReviewMsg, so with several
				// entries only the last survives; a count larger than data ends the loop with a
				// caught JSONException.
				for(int i = 0 ; i < count ; i++)
				{

					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String reviewpackid = jsonObject.getString("reviewpackid");
					String reviewumid = jsonObject.getString("reviewumid");
					String createdate = jsonObject.getString("createdate");

					crmReviewMsg.setReviewpackid(reviewpackid);
					crmReviewMsg.setUmid(Integer.parseInt(reviewumid));
					crmReviewMsg.setCreatetime(StringToolKit.String2long(createdate));
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

			// crmReviewMsg is never null here, but after a parse failure it may hold only packid
			// or nothing.
			if (event.size() > 0) {
				Iterator<ManageCrmMessageReviewListener> it = event.values().iterator();
				while (it.hasNext()) {
					it.next().OnManageCrmMessageReviewResponse(umid, result,orgid,crmReviewMsg);
				}
			}
		}

		return true;
	}
	
	public void sendManageCrmMessageReviewRequest(int umid ,int orgid, String userid ,String packid, String msg , int edittype) {

		try {

			// 构造json包
			JSONObject json = new JSONObject();
			json.put("crmuserid", userid);
			json.put("packid", packid);
			
			JSONArray jsonArray = new JSONArray();
			JSONObject json1 = new JSONObject();
			
			// The caller's umid goes both into the header and into the entry as reviewumid.
			json1.put("reviewumid", umid);
			json1.put("msg", msg);
			json1.put("edittype", edittype);
			jsonArray.put(0,json1);
			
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
			buff.put((byte) 0x33);
			// allSize is the JSON bytes plus 6, for orgid and the length; a 40-byte JSON gives a
			// 56-byte packet with allSize 46.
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

	public static interface ManageCrmMessageReviewListener {
		public void OnManageCrmMessageReviewResponse(int umid ,int result , int orgid , CrmReviewMsg crmReviewMsg );
	}

}
