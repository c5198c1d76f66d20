/*
 * Sends a JSON request that edits a CRM message's attachments and handles the reply, both framed
 * as a little-endian binary header followed by a length-prefixed JSON body. parse unpacks umid,
 * result, orgid and the JSON into one CrmEnclosureBean per entry. On a zero result with a known
 * packid, it updates the local attachment table under MyApp.myApp.crmLock, then calls every
 * registered listener. sendManageCrmMessageEnclosureRequest builds the matching request and hands
 * it to Core's TCP connection, and the reply arrives later through parse.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmMsgEnclosureAdapter;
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
 * 管理CRM成员附件
 */
public class Protocol_ManageCrmMessageEnclosure implements I_umProtocol{

	/**
	 * Listeners are keyed by a caller-chosen string, so putting an existing key replaces that
	 * listener; parse calls each one on its own thread, in HashMap order, which is unspecified.
	 */
	public HashMap<String, ManageCrmMessageEnclosureListener> event = new HashMap<String, ManageCrmMessageEnclosureListener>();
	
	private static final byte type = (byte) 0x57;
	
	@Override
	public byte type() {
		return type;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// Only the first byte is tested, and the other CRM protocol classes here use the same 0x57
		// type, so any message starting with 0x57 is accepted.
		if (msg[0] != type())
			return false;

		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);

		// The reply is read in this order: type byte, 4-byte umid, one skipped byte, a signed
		// result byte, 4-byte orgid, a signed 2-byte JSON length, then the JSON.
		buff.get();
		int umid = buff.getInt();
		buff.get();
		int result = buff.get();
		int orgid = buff.getInt();
		short josnlength = buff.getShort();

		String josnStr = "";
		// A zero length, or a negative one from a field above 32767, leaves the string empty; then
		// nothing is stored or reported, and parse still returns true.
		if (josnlength > 0) {
			byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}
		 String packid = null;
		 ArrayList<CrmEnclosureBean> list = new ArrayList<CrmEnclosureBean>();
		 JSONObject funcJsonObject;

		if (josnStr.length() > 0) {

			try {
				funcJsonObject = new JSONObject(josnStr);
				int count = funcJsonObject.getInt("count");
				packid = funcJsonObject.getString("packid");
				JSONArray jsonArray = funcJsonObject.getJSONArray("data");
				
				// The loop follows the JSON count, not the array length; if data is shorter,
				// getJSONObject throws, the catch swallows it, and the beans added so far are
				// still stored and reported.
				for(int i = 0 ; i < count ; i++)
				{

					CrmEnclosureBean crmEnclosureBean = new CrmEnclosureBean();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int enclosuretype = jsonObject.getInt("enclosuretype");
					String enclosurename = jsonObject.getString("enclosurename");
					String enclosurenode = jsonObject.getString("enclosurenode");
					String enclosuremd5 = jsonObject.getString("enclosuremd5");
					String createdate = jsonObject.getString("createdate");
					int edittype = jsonObject.getInt("edittype");
					
					crmEnclosureBean.setEnclosurecreatedate(StringToolKit.String2long(createdate));
					crmEnclosureBean.setPackid(packid);
					crmEnclosureBean.setEnclosuretype(enclosuretype);
					crmEnclosureBean.setEnclosuremd5(enclosuremd5);
					crmEnclosureBean.setEnclosurename(enclosurename);
					crmEnclosureBean.setEnclosureedittype(edittype);
					crmEnclosureBean.setEnclosurenode(enclosurenode);
					
					list.add(crmEnclosureBean);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

			// An accepted attachment is marked sent (status 1), so UpLoadCrmThread sends it no more
			// and uploads its file next.
			if (result == 0 && packid != null) {
				// Protocol_QueryAllCrm takes the same crmLock for its table writes; the message
				// adapter is closed before the attachment adapter opens, so only one is open at a
				// time.
				synchronized (MyApp.myApp.crmLock) {
					OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(MyApp.myApp);
					msgDB.open();
					String crmuserid = msgDB.QueryMessageFromPackid(packid).getCrmuserid();
					msgDB.close();
					OrgCrmMsgEnclosureAdapter enclosureDB = new OrgCrmMsgEnclosureAdapter(MyApp.myApp);
					enclosureDB.open();
					for (CrmEnclosureBean bean : list) {
						enclosureDB.updateData(orgid, umid, crmuserid, packid, "0", bean.getEnclosuretype(), bean.getEnclosurename(),
								bean.getEnclosurecreatedate(), bean.getEnclosureedittype(), bean.getEnclosuremd5(),
								bean.getEnclosurenode(), 0, 1, 0);
					}
					enclosureDB.close();
				}
			}
			// Listeners run even when result is non-zero or parsing failed, in which case packid
			// may be null and list empty or partial.
			if (event.size() > 0) {
				Iterator<ManageCrmMessageEnclosureListener> it = event.values().iterator();
				while (it.hasNext()) {
					it.next().OnManageCrmMessageEnclosureResponse(umid, result,orgid,packid,list);
				}
			}
		}

		return true;
	}
	
	/**
	 * One edittype is applied to every attachment, and enclosureid is always 0; a null list or any
	 * other exception is printed, and nothing is sent.
	 */
	public void sendManageCrmMessageEnclosureRequest(int umid ,int orgid, String crmuserid,  String packid , int edittype ,ArrayList<CrmEnclosureBean> list) {

		try {

			// 构造json包
			JSONObject json = new JSONObject();
			json.put("crmuserid", crmuserid);
			json.put("packid", packid);
			JSONArray jsonArray = new JSONArray();
			
			for(int i = 0 ; i< list.size() ; i++)
			{
				JSONObject json1 = new JSONObject();
				json1.put("enclosurenode", list.get(i).getEnclosurenode());
				json1.put("enclosureid", 0);
				json1.put("enclosuretype", list.get(i).getEnclosuretype());
				json1.put("enclosurename", list.get(i).getEnclosurename());
				json1.put("enclosuremd5", list.get(i).getEnclosuremd5());
				json1.put("edittype", edittype);
				jsonArray.put(i,json1);
			}
			
			json.put("data", jsonArray);
			
			String jString = json.toString();

			// 头长度
			int length = 16;
			// The length is counted in bytes, not characters, so multi-byte text fits the
			// allocated buffer.
			int jLen = jString.getBytes().length;
			// 总长度
			int allSize = jLen + 6;
			// 构造包数据
			ByteBuffer buff = ByteBuffer.allocate(length + jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type);
			buff.putInt(umid);
			buff.put((byte) 0x32);
			// allSize counts the bytes after this field: 4 for orgid, 2 for the length, plus the
			// JSON; a 100-byte JSON gives a 116-byte packet with allSize 106.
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

	public static interface ManageCrmMessageEnclosureListener {
		public void OnManageCrmMessageEnclosureResponse(int umid ,int result , int orgid , String packid , ArrayList<CrmEnclosureBean> list );
	}

}
