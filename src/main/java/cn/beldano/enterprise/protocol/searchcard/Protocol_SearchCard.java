/*
 * Sends a staff-card search and passes the decoded matches to every registered listener. It writes
 * the same frame layout as Protocol_QueryStaff (0x57, sub-command 0x1B), but the JSON body is
 * always attached, even for a blank term. On a reply it fills fewer bean fields and always hands
 * listeners a non-null list. Listeners are called only when the reply carries JSON text.
 */
package cn.beldano.enterprise.protocol.searchcard;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_SearchCard implements I_umProtocol {

	/**
	 * Keyed by string, so a second registration under the same key replaces the first listener.
	 */
	public HashMap<String, SearchCardListener> event = new HashMap<String, SearchCardListener>();
	
	/**
	 * These constants are the JSON keys the reply is read with.
	 */
	private static final String ALLCOUNT = "allcount";

	private static final String USERLIST = "userlist";

	private static final String UMID = "umid";
	private static final String DEPTNO = "deptno";
	private static final String USERID = "userid";
	private static final String NAME = "name";

	private static final String ORDER = "order";

	private static final String TEL = "tel";
	private static final String USERTYPE = "usertype";
	private static final String PHONE = "phone";
	private static final String JOB = "job";

	private static final String COMPANY = "company";

	private static final String ADDRESS = "address";

	private static final String EMAIL = "email";

	@Override
	public byte type() {
		return (byte) 0x57;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;
		// The list is created before parsing, so listeners always get a list: empty, complete, or
		// holding the beans read before a JSON error.
		List<StaffInfoBean> mList = new ArrayList<StaffInfoBean>();
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();
		int umid = buff.getInt();
		// This byte sits between umid and orgid and reaches listeners as type.
		int type = buff.get();
		int orgid = buff.getInt();
		
		short josnlength = buff.getShort();
		String josnStr = "";
		if (josnlength > 0) {
			byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}
		int acount = 0;

		if (josnStr.length() > 0)
		{
			JSONObject funcJsonObject;
			JSONObject user;
			
			try {
					funcJsonObject = new JSONObject(josnStr);
				acount = funcJsonObject.getInt(ALLCOUNT);

				JSONArray userlist = funcJsonObject.getJSONArray(USERLIST);
				// Reading stops at the smaller of allcount and the array size, so 30 and 12 give
				// 12 beans.
				int count = Math.min(acount, userlist.length());

				for (int i = 0; i < count; i++) {
					StaffInfoBean mBean = new StaffInfoBean();
					user = userlist.getJSONObject(i);
					// The umid is sent as a string and parsed to an int.
					mBean.setUmid(Integer.parseInt(user.getString(UMID)));
					// 以下部分字段只读取，不写入结果
					user.getString(DEPTNO);
					// getString throws JSONException on a missing key, so these reads still
					// require the keys; one missing key ends the loop and keeps the beans built so
					// far.
					user.getString(USERID);
					mBean.setName(user.getString(NAME));
					mBean.setPhone(user.getString(PHONE));
					mBean.setTel(user.getString(TEL));
					mBean.setJob(user.getString(JOB));
					user.getString(USERTYPE);
					mBean.setAddress(user.getString(ADDRESS));
					mBean.setEmail(user.getString(EMAIL));
					user.getString(ORDER);
					mBean.setScompany(user.getString(COMPANY));
	
					mList.add(mBean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Logger.i("sendGetSearchCardRequest", "" + mList.size());
			Logger.i("sendGetSearchCardRequest", "" + event.size());
			// A reply without JSON text skips this block, so it notifies no one.
			if (event.size() > 0) {
				for (SearchCardListener listener : event.values()) {
					listener.OnSearchCardResponse(type,orgid, umid, mList);
				}
			}

		}
		return true;
	}

	public void sendGetSearchCardRequest(int umid,int orgid, String temp) {

		try {
			
			JSONObject json = new JSONObject();
			json.put("search", temp);
			
			String jString = json.toString();
			// The JSON is counted even for an empty term; "" yields {"search":""}, 13 bytes,
			// giving a 29-byte frame with 19 in the body length field.
			int len = jString.getBytes().length;
			ByteBuffer buff = ByteBuffer.allocate(16 + len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte) 0x1B);
			buff.putInt(len + 6);
			buff.putInt(orgid);
			buff.putShort((short) len);
			buff.put(jString.getBytes());
			buff.flip();
			Logger.i("sendGetSearchCardRequest", "  Data");
			Core.getInstance().Tcp()
					.sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			Logger.i("sendGetSearchCardRequest", "  get a exception:" );
			e.printStackTrace();
		}
		// This line is logged whether or not the send threw.
		Logger.i("sendGetSearchCardRequest", "  End");
	}

	public interface SearchCardListener {
		public void OnSearchCardResponse(int type, int orgid, int umid, List<StaffInfoBean> list);
	}

}
