/*
 * Fetches the organisation's CRM labels and stores them locally. sendGetAllCrmLableRequest sends
 * type 0x57, subtype 0x2F, the organisation id, a last-date value and an empty JSON body to the
 * TCP core. parse reads the reply header and decodes the JSON "data" entries into CrmLableBean
 * objects. It writes them to the label table while holding MyApp.myApp.crmLock, and then calls
 * each listener with the list. Packets whose first byte is not 0x57 make parse return false.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.db.bean.CrmLableBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmLableAdapter;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_GetAllCrmLable implements I_umProtocol {
	public HashMap<String, GetAllCrmLableListener> event = new HashMap<String, GetAllCrmLableListener>();

	@Override
	public byte type() {
		return 0x57;
	}

	@Override
	/**
	 * 响应
	 * **/
	public boolean parse(byte[] msg, int length) {
		boolean ok = true;
		if(msg[0]!=type()){
			ok = false;
		}else{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			int umid = 0;
			int result = 0;
			int orgid = 0;
			double lastdate = 0;
			short josnlength = 0;
			String josnStr = "";
			// first byte is type
			buff.get();
			// Reply header: type 1, user id 4, one discarded byte, result 1, organisation id 4,
			// last date 8, body length 2, so 21 bytes come before the JSON.
			umid = buff.getInt();
			buff.get();
			result = buff.get();
			orgid = buff.getInt();
			lastdate = buff.getDouble();
			
			josnlength = buff.getShort();
			if(josnlength > 0 && josnlength <= buff.remaining()){
				byte[] josnbytes = new byte[josnlength];
				buff.get(josnbytes);
				josnStr = new String(josnbytes);
			}
			ArrayList<CrmLableBean> list = new ArrayList<CrmLableBean>();
			if(josnStr.length() > 0){
				try {
					JSONObject funcJsonObject = new JSONObject(josnStr);
					int count = funcJsonObject.getInt("count");
					int allcount = funcJsonObject.getInt("allcount");
					JSONArray jsonArray =  funcJsonObject.getJSONArray("data");
					// The loop trusts "count", not the array length; a count larger than the array
					// throws at the first missing index. allcount must be present or nothing is
					// decoded, though its value is not used.
					for(int i=0;i<count;i++){
						CrmLableBean bean = new CrmLableBean();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						int orgidner = jsonObject.getInt("orgid");
						String lableno = jsonObject.getString("lableno");
						String lablename = jsonObject.getString("lablename");
						int orderid = jsonObject.getInt("orderid");
						String editdate = jsonObject.getString("editdate");
						String createdate = jsonObject.getString("createdate");
						bean.setOrgid(orgidner);
						bean.setLableno(lableno);
						bean.setLablename(lablename);
						bean.setOrderid(orderid);
						bean.setCreatedate(StringToolKit.String2long(createdate));
						bean.setEditdate(StringToolKit.String2long(editdate));
						list.add(bean);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Listeners still run after a JSON error, getting the partial list. They do not
				// run at all when the body is empty.
				// The labels are kept in the table SelectTagActivity and the customer card read.
				synchronized (MyApp.myApp.crmLock) {
					OrgCrmLableAdapter lableDB = new OrgCrmLableAdapter(MyApp.myApp);
					lableDB.open();
					for(CrmLableBean bean : list){
						// New labels are inserted without an order id, so the update that follows
						// for every label, new or old, is what sets orderid and the latest name
						// and edit date.
						if(!lableDB.QueryisHave(bean.getLableno())){
							lableDB.insertData(bean.getOrgid(), bean.getLableno(), bean.getLablename(), bean.getCreatedate(), bean.getEditdate(), 0);
						}
						lableDB.updateData(bean.getOrgid(), bean.getLableno(), bean.getLablename(), bean.getOrderid(), bean.getEditdate(), 0);
					}
					lableDB.close();
				}
				if(event.size()>0){
					for(GetAllCrmLableListener li : event.values()){
						li.OnGetAllCrmLableResponse(umid, result, orgid, lastdate, list);
					}
				}
			}
		}
		return ok;
	}
	public void sendGetAllCrmLableRequest(int umid,int orgid,double lastdate){
		try {
			JSONObject json=new JSONObject(); 
			String jString = json.toString();
			// 24 header bytes: 1+4+1+4+4+8+2. allSize counts what follows it: 4 organisation id +
			// 8 date + 2 length + body. The empty object serialises as "{}", so jLen is 2, allSize
			// 16 and the packet 26 bytes.
			int length = 24;
			int jLen = jString.getBytes().length;
			int allSize = jLen + 14;
			ByteBuffer buff = ByteBuffer.allocate(length+jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte) 0x2F);
			buff.putInt(allSize);
			buff.putInt(orgid);
			buff.putDouble(lastdate);
			buff.putShort((short) jLen);
			buff.put(jString.getBytes());
			buff.flip();		
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public interface GetAllCrmLableListener{
		void OnGetAllCrmLableResponse(int umid,int result,int orgid,double lastDate,ArrayList<CrmLableBean> list);
	}

}
