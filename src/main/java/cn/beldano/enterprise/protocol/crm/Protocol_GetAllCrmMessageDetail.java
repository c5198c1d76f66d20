/*
 * Fetches one CRM message by packid and customer id, stores it with its reviews and attachments,
 * and reports it. sendGetAllCrmMessageDetailRequest sends type 0x57, subtype 0x35, the
 * organisation id, a last-date value and a JSON body naming the packid and crmuserid. parse reads
 * the reply header and a JSON list in which each message carries attachments, reviews and
 * warnings, building one CrmAllMessageBean per message. When result is 0 it writes the messages,
 * reviews and attachments under MyApp.myApp.crmLock and asks an open CrmCardActivity to refresh.
 * Listeners are called whatever the result.
 */
package cn.beldano.enterprise.protocol.crm;

import cn.beldano.enterprise.activity.CrmCardActivity;
import cn.beldano.enterprise.db.bean.CrmAllMessageBean;
import cn.beldano.enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.CrmMessageDetail;
import cn.beldano.enterprise.db.bean.CrmReviewBean;
import cn.beldano.enterprise.db.bean.CrmWarnBean;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmMsgEnclosureAdapter;
import cn.beldano.um3.data.OrgCrmMsgReviewAdapter;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据id获取详细信息
 * */
public class Protocol_GetAllCrmMessageDetail implements I_umProtocol {
	/**
	 * Listeners keyed by name; each gets every non-empty reply, whether or not result is 0.
	 */
	public HashMap<String, GetAllCrmMessageDetailListener> event = new HashMap<String, GetAllCrmMessageDetailListener>();
	@Override
	public byte type() {
		return 0x57;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		boolean ok = true;
		// Packets not starting with 0x57 are left alone and parse returns false.
		if(msg[0]!=type()){
			ok = false;
		}else{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			int umid = 0;
			int result = 0;
			int orgid = 0;
			double lastdate = 0;
			int josnlength = 0;
			String josnStr = "";
			// first byte is type
			buff.get();
			// Header: type 1, user id 4, one discarded byte, result 1, organisation id 4, last
			// date 8, then a 4-byte body length, so 23 bytes come before the JSON; the request
			// uses a 2-byte length instead.
			umid = buff.getInt();
			buff.get();
			result = buff.get();
			orgid = buff.getInt();
			lastdate = buff.getDouble();
			
			josnlength = buff.getInt();
			// A length that is zero, negative or past the end leaves josnStr empty; then nothing
			// is stored, no refresh is asked and no listener runs.
			if(josnlength > 0 && josnlength <= buff.remaining()){
				byte[] josnbytes = new byte[josnlength];
				buff.get(josnbytes);
				josnStr = new String(josnbytes);
			}
			
			ArrayList<CrmAllMessageBean> beanList = new ArrayList<CrmAllMessageBean>();
			if(josnStr.length() > 0){
				try {
					 JSONObject funcJsonObject=null;
					funcJsonObject = new JSONObject(josnStr);
					int count = funcJsonObject.getInt("count");
					JSONArray data = funcJsonObject.getJSONArray("data");
					// Each loop here and below runs to its count field, not the array length. A
					// count past the array's end throws JSONException, which drops the message
					// being built (it is only added at the end) and all that follow.
					for(int i=0;i<count;i++){
						 CrmAllMessageBean bean = new CrmAllMessageBean();
						 CrmMessageDetail  crmMessageDetail = new CrmMessageDetail();
						 JSONObject json1 = data.getJSONObject(i);
						 int u = json1.getInt("umid");
						 String crmuserid = json1.getString("crmuserid");
						 String packid = json1.getString("packid");
						 String Msg = json1.getString("msg");
						 String createdate = json1.getString("createdate");
						 String editdate = json1.getString("editdate");
						 String runtime = json1.getString("runtime");
						 String address = json1.getString("address");
						 double longitude = json1.getDouble("longitude");
						 double latitude = json1.getDouble("latitude");
						 int iswarn = json1.getInt("iswarn");
						 int edittype =json1.getInt("edittype");
						 crmMessageDetail.setUmid(u);
						 crmMessageDetail.setCrmuserid(crmuserid);
						 crmMessageDetail.setPackid(packid);
						 crmMessageDetail.setMsg(Msg);
						 // Date strings become longs through StringToolKit.String2long, as for
						 // every date below.
						 crmMessageDetail.setCreatedate(StringToolKit.String2long(createdate));
						 crmMessageDetail.setEditdate(StringToolKit.String2long(editdate));
						 crmMessageDetail.setRuntime(StringToolKit.String2long(runtime));
						 crmMessageDetail.setAddress(address);
						 crmMessageDetail.setLongitude(longitude);
						 crmMessageDetail.setLatitude(latitude);
						 crmMessageDetail.setIswarn(iswarn);
						 crmMessageDetail.setEdittype(edittype);
						 bean.setCrmMessageDetail(crmMessageDetail);
						 //附件
						 int enclosurecount =json1.getInt("enclosurecount");
						 // The attachment, review and warning arrays must all be present even when
						 // their counts are 0, or the message is dropped in the same way.
						 JSONArray jsonArray1 = json1.getJSONArray("dataenclosure");
						 ArrayList<CrmEnclosureBean> enclosurelist = new ArrayList<CrmEnclosureBean>();
						 for(int j=0;j<enclosurecount;j++){
							 CrmEnclosureBean crmEnclosureBean = new CrmEnclosureBean();
							 JSONObject json2 = jsonArray1.getJSONObject(j);
							 String enclosurenode =  json2.getString("enclosurenode");
							 int enclosuretype =  json2.getInt("enclosuretype");
							 String enclosurename =  json2.getString("enclosurename");
							 String enclosurecreatedate =  json2.getString("createdate");
							 int enclosureedittype =  json2.getInt("edittype");
							 String enclosurepath =  json2.getString("enclosurepath");
							 String enclosuremd5 =  json2.getString("enclosuremd5");
							 crmEnclosureBean.setEnclosurenode(enclosurenode);
							 crmEnclosureBean.setEnclosuretype(enclosuretype);
							 crmEnclosureBean.setEnclosureedittype(enclosureedittype);
							 crmEnclosureBean.setEnclosurename(enclosurename);
							 crmEnclosureBean.setEnclosurecreatedate(StringToolKit.String2long(enclosurecreatedate));
							 crmEnclosureBean.setEnclosureedittype(enclosureedittype);
							 crmEnclosureBean.setEnclosurepath(enclosurepath);
							 crmEnclosureBean.setEnclosuremd5(enclosuremd5);
							 enclosurelist.add(crmEnclosureBean);
						 }
						 int reviewcount = json1.getInt("reviewcount");
						 JSONArray jsonArray2 = json1.getJSONArray("datareview");
						 ArrayList<CrmReviewBean> reviewlist = new ArrayList<CrmReviewBean>();
						 for(int k=0;k<reviewcount;k++){
							  CrmReviewBean crmReviewBean = new CrmReviewBean();
							  JSONObject json3 = jsonArray2.getJSONObject(k);
							  int reviewumid = json3.getInt("reviewumid");
							  String reviewpackid = json3.getString("reviewpackid");
							  String reviewmsg = json3.getString("msg");
							  String reviewcreatedate = json3.getString("createdate");
							  String revieweditdate = json3.getString("editdate");
							  int reviewedittype = json3.getInt("edittype");
							  crmReviewBean.setReviewumid(reviewumid);
							  crmReviewBean.setReviewpackid(reviewpackid);
							  crmReviewBean.setReviewmsg(reviewmsg);
							  crmReviewBean.setReviewcreatedate(StringToolKit.String2long(reviewcreatedate));
							  crmReviewBean.setRevieweditdate(StringToolKit.String2long(revieweditdate));
							  crmReviewBean.setReviewedittype(reviewedittype);
							  reviewlist.add(crmReviewBean);
						 }
						 int warncount = json1.getInt("warncount");
						 JSONArray jsonArray3 = json1.getJSONArray("datawarn");
						 ArrayList<CrmWarnBean> warnlist = new ArrayList<CrmWarnBean>();
						 // Warnings only reach listeners; the storage step below does not write
						 // them.
						 for(int l=0;l<warncount;l++){
							 CrmWarnBean crmWarnBean = new CrmWarnBean();
							 JSONObject json4 = jsonArray3.getJSONObject(l);
							 String warntime = json4.getString("warntime");
							 String warnmsg = json4.getString("warnmsg");
							 crmWarnBean.setWarnmsg(warnmsg);
							 crmWarnBean.setWarntime(StringToolKit.String2long(warntime));
							 warnlist.add(crmWarnBean);
						 }
						 bean.setCrmMessageDetail(crmMessageDetail);
						 bean.setEnclosurelist(enclosurelist);
						 bean.setReviewlist(reviewlist);
						 bean.setWarnlist(warnlist);
						 beanList.add(bean);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This runs after a JSON error too, so listeners may get only the messages
				// completed before it.
				// The records are kept by packid in the table the customer card lists; a record
				// with a change not yet uploaded keeps it. Its reviews and attachments not held yet
				// are kept in the tables its detail screen reads (an attachment as sent and its file
				// uploaded, so UpLoadCrmThread sends neither again).
				if(result==0){
					// Storage runs only for result 0, holding the same lock the label reply takes
					// for the whole batch.
					synchronized (MyApp.myApp.crmLock) {
						OrgCrmMsgAdapter msgDB = new OrgCrmMsgAdapter(MyApp.myApp);
						msgDB.open();
						OrgCrmMsgReviewAdapter reviewDB = new OrgCrmMsgReviewAdapter(MyApp.myApp);
						reviewDB.open();
						OrgCrmMsgEnclosureAdapter enclosureDB = new OrgCrmMsgEnclosureAdapter(MyApp.myApp);
						enclosureDB.open();
						for(CrmAllMessageBean bean : beanList){
							CrmMessageDetail d = bean.getCrmMessageDetail();
							// A record whose packid comes back null counts as not stored yet and
							// is inserted; a stored one is updated only when its status is 1,
							// keeping its phone message id.
							CrmMessage old = msgDB.QueryMessageFromPackid(d.getPackid());
							if(old.getPackid()==null){
								msgDB.insertData(orgid, d.getUmid(), d.getCrmuserid(), d.getPackid(), d.getMsg(), d.getCreatedate(),
										d.getEditdate(), d.getRuntime(), d.getAddress(), d.getLongitude(), d.getLatitude(),
										d.getIswarn(), d.getEdittype(), 0, 1, "");
							}else if(old.getStatus()==1){
								msgDB.updateData(d.getUmid(), d.getPackid(), d.getMsg(), d.getEditdate(), d.getRuntime(),
										d.getLongitude(), d.getLatitude(), d.getAddress(), d.getIswarn(), d.getEdittype(), 0, 1,
										old.getPhonemsgid());
							}
							for(CrmReviewBean v : bean.getReviewlist()){
								// Reviews are matched by review packid alone, so one already
								// stored under any message is not inserted again; new ones take
								// crmuserid and packid from the parent message.
								if(!reviewDB.QueryisHave(v.getReviewpackid())){
									reviewDB.insertData(orgid, v.getReviewumid(), d.getCrmuserid(), d.getPackid(), v.getReviewpackid(),
											v.getReviewumid(), v.getReviewmsg(), v.getReviewcreatedate(), v.getRevieweditdate(), v.getReviewedittype());
								}
							}
							for(CrmEnclosureBean e : bean.getEnclosurelist()){
								// Attachments are matched by md5 together with the message packid,
								// so the same file under two messages is stored twice.
								if(!enclosureDB.QueryisHave(e.getEnclosuremd5(), d.getPackid())){
									enclosureDB.insertData(orgid, d.getUmid(), d.getCrmuserid(), d.getPackid(), 0, e.getEnclosuretype(),
											e.getEnclosurename(), e.getEnclosurecreatedate(), e.getEnclosureedittype(), e.getEnclosurepath(),
											e.getEnclosuremd5(), e.getEnclosurenode(), 0, 1, 1);
								}
							}
						}
						msgDB.close();
						reviewDB.close();
						enclosureDB.close();
					}
					// The refresh is started after the lock is released, through the static act
					// field, and only when that field is not null.
					CrmCardActivity card = CrmCardActivity.act;
					if(card != null){
						ThreadPool.runMethod(card.thread02);
					}
				}
				// Listeners get beanList even when result is not 0, in which case nothing above
				// was stored.
				if(event.size()>0){
					for(GetAllCrmMessageDetailListener li : event.values()){
						li.OnGetAllCrmMessageDetailResponse(umid, result, orgid, beanList);
					}
				}
			}
		}
		return ok;
	}
	
	/**
	 * 发包
	 * */
	public void sendGetAllCrmMessageDetailRequest(int umid,int orgid,double lastdate,String packid,String userid){
		try {
			JSONObject json=new JSONObject(); 
			json.put("packid", packid);
			json.put("crmuserid", userid);
			String jString = json.toString();
			// 24 header bytes: 1+4+1+4+4+8+2. allSize counts the bytes after it: 4 organisation id
			// + 8 date + 2 length + body; a 40-byte body gives allSize 54 and a 64-byte packet.
			int length = 24;
			int jLen = jString.getBytes().length;
			int allSize = jLen + 14;
			ByteBuffer buff = ByteBuffer.allocate(length+jLen);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte) 0x35);
			buff.putInt(allSize);
			buff.putInt(orgid);
			buff.putDouble(lastdate);
			// The body length is written as a signed short, so a body over 32767 bytes would wrap.
			buff.putShort((short) jLen);
			buff.put(jString.getBytes());
			buff.flip();		
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//返回
	public interface GetAllCrmMessageDetailListener{
		void OnGetAllCrmMessageDetailResponse(int umid, int result, int orgid,ArrayList<CrmAllMessageBean> beanlist);
	}

}
