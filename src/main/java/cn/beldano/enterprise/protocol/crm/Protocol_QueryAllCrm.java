/*
 * Queries the server for CRM customers, filtered by name, phone and job, then mirrors the reply
 * into the local customer table and notifies the UI and listeners. parse reads a header that,
 * unlike the sibling classes, has an 8-byte field before the JSON length, and builds one CrmMember
 * per data entry. Under MyApp.myApp.crmLock it inserts or updates each member, unless that member
 * has local changes awaiting upload. After the lock is released, it posts to CrmActivity if one is
 * set, then calls every listener in event.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.activity.CrmActivity;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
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
 * 查询所有CRM
 */
public class Protocol_QueryAllCrm implements I_umProtocol {

	public HashMap<String, QueryAllCrmListener> event = new HashMap<String, QueryAllCrmListener>();

	private static final byte type = (byte) 0x57;

	@Override
	public byte type() {
		return type;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type())
			return false;

		ArrayList<CrmMember> mList = new ArrayList<CrmMember>();

		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);

		buff.get();
		int umid = buff.getInt();
		buff.get();
		int result = buff.get();
		int orgid = buff.getInt();
		double time = buff.getLong();
		// The mask keeps the length in 0..65535, so a value above 32767 is not read as negative.
		int josnlength = buff.getShort() & 0xFFFF;

		int count = 0;

		String josnStr = "";
		if (josnlength > 0) {
			byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}

		JSONObject funcJsonObject;
		if (josnStr.length() > 0) {
			try {
				funcJsonObject = new JSONObject(josnStr);
				int allcount = funcJsonObject.getInt("allcount");
				count = funcJsonObject.getInt("count");
				JSONArray data = funcJsonObject.optJSONArray("data");

				// The loop runs to the JSON count; if data has fewer entries, the JSONException is
				// caught and mList keeps the members read before it.
				for (int i = 0; i < count; i++) {
					CrmMember crmMember = new CrmMember();
					JSONObject crmuser = data.getJSONObject(i);
					String remark = crmuser.getString("remark");
					int sedittype = crmuser.getInt("sedittype");
					int iedittype = crmuser.getInt("iedittype");
					String umname = crmuser.getString("umname");
					int createumid = crmuser.getInt("createumid");
					// The JSON userid is the key for the pending check and for the
					// insert-or-update choice below.
					String name = crmuser.getString("userid");
					String phone = crmuser.getString("phone");
					String telephone = crmuser.getString("telephone");
					String job = crmuser.getString("job");
					int usertype = crmuser.getInt("usertype");
					String address = crmuser.getString("address");
					String email = crmuser.getString("email");
					int orderid = crmuser.getInt("orderid");
					String company = crmuser.getString("company");
					String createdate = crmuser.getString("createdate");
					String eidtdate = crmuser.getString("editdate");

					crmMember.setRemark(remark);
					crmMember.setSedittype(sedittype);
					crmMember.setIedittype(iedittype);
					crmMember.setUmname(umname);
					crmMember.setCreateumid(createumid);
					crmMember.setUserid(name);
					crmMember.setPhone(phone);
					crmMember.setTelephone(telephone);
					crmMember.setJob(job);
					crmMember.setUsertype(usertype);
					crmMember.setAddress(address);
					crmMember.setEmail(email);
					crmMember.setOrderid(orderid);
					crmMember.setCompany(company);
					crmMember.setCreatedate(StringToolKit.String2long(createdate));
					crmMember.setEditdate(StringToolKit.String2long(eidtdate));

					mList.add(crmMember);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Listeners receive the JSON count, which can exceed mList.size() when parsing stopped
			// early. umid and orgid are not passed on.
			// The customers are kept in the table CrmActivity lists; a customer with a change not
			// yet uploaded keeps it.
			synchronized (MyApp.myApp.crmLock) {
				// The table is written whatever result holds; after a failed parse, only the
				// members in mList, possibly none, are stored.
				OrgCrmUserDBSAdapter userDB = new OrgCrmUserDBSAdapter(MyApp.myApp);
				userDB.open();
				ArrayList<String> pending = new ArrayList<String>();
				for (CrmMember m : userDB.QueryNoUpOk()) {
					pending.add(m.getUserid());
				}
				// For example, if the table has A with an unsent change and B already synced, and
				// the reply lists A, B and C, then A is skipped, B is updated and C is inserted.
				for (CrmMember m : mList) {
					if (pending.contains(m.getUserid())) {
						continue;
					}
					// An update writes only the editable fields; orgid, createumid, usertype and
					// createdate are written only on insert and keep their first values.
					if (userDB.queryisHave(m.getUserid())) {
						userDB.updateData(m.getUserid(), m.getUmname(), m.getJob(), m.getCompany(), m.getPhone(),
								m.getTelephone(), m.getEmail(), m.getEditdate(), m.getAddress(), m.getRemark(),
								m.getIedittype(), 0, 1);
					} else {
						userDB.insertData(orgid, m.getCreateumid(), m.getUserid(), m.getUmname(), m.getJob(),
								m.getCompany(), m.getPhone(), m.getTelephone(), m.getEmail(), m.getAddress(),
								m.getRemark(), m.getUsertype(), m.getCreatedate(), m.getEditdate(), m.getIedittype(), 0, 1);
					}
				}
				userDB.close();
			}
			// This runs after the lock is released and only when CrmActivity.act is set, posting
			// empty messages 5 then 1.
			if (CrmActivity.act != null) {
				CrmActivity.act.hd.sendEmptyMessage(5);
				CrmActivity.act.hd.sendEmptyMessage(1);
			}
			if (event.size() > 0) {
				Iterator<QueryAllCrmListener> it = event.values().iterator();
				while (it.hasNext()) {
					it.next().OnQueryAllCrmResponse(result, count, mList);
				}
			}
		}

		return true;
	}

	/**
	 * Only the three filter strings go into the JSON; the 8-byte header field is written as zero.
	 */
	public void sendQueryAllCrmRequest(int umid, int orgid, String name, String phone, String job) {

		try {

			// 构造json包
			JSONObject json = new JSONObject();
			json.put("name", name);
			json.put("phone", phone);
			json.put("job", job);
			String jString = json.toString();

			// 头长度
			int length = 24;
			int jLen = jString.getBytes().length;
			// 总长度
			int allSize = jLen + 14;
			// 构造包数据
			ByteBuffer buff = ByteBuffer.allocate(length + jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type);
			buff.putInt(umid);
			buff.put((byte) 0x2B);
			// The header is 24 bytes: type, umid, 0x2B, allSize, orgid, 8 zero bytes and the
			// length; allSize is the JSON bytes plus 14, so a 50-byte JSON yields 74 bytes with
			// allSize 64.
			buff.putInt(allSize);
			buff.putInt(orgid);
			buff.putDouble(0);
			buff.putShort((short) jLen);
			buff.put(jString.getBytes());
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static interface QueryAllCrmListener {
		public void OnQueryAllCrmResponse(int result, int count, ArrayList<CrmMember> mList);
	}

}
