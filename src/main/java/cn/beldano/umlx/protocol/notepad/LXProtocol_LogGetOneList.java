/*
 * Fetches one colleague's log list, selected by phone, and decodes the reply record by record.
 * getOnePerson builds a little-endian request carrying the phone and the newest stored lastDate
 * for that person, then sends it over the TCP core. For each record in the reply, parse calls
 * every registered listener with the entry type, an LXLogBean marked isOwn=2 and its enclosures.
 * The static TAG, rebuilt by getTag from org id and phone, is the preference key read by
 * getLastDate and written by setLastDate.
 */
package cn.beldano.umlx.protocol.notepad;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.config.DBWorker;

import com.afinal.FinalDb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LXProtocol_LogGetOneList implements I_umProtocol {
	
	/**
	 * Called once per decoded record, not once per reply.
	 */
	public interface GetOneListListener{
		public void onGetOnList(int type,LXLogBean bean,List<LXLogEnclosureBean> enclosureList);
	}
	
	/**
	 * Sub-command byte for the single-person request.
	 */
	public static final byte TYPE = 2;
	
	public static String TAG = "";
	/**
	 * TAG joins org id and phone, so each person has a separate stored date; outside enterprise
	 * mode it is emptied, which makes getLastDate return 0 and setLastDate write nothing.
	 */
	public static void getTag(String phone){
		if(MyApp.myApp.isEnterprise){
			TAG = "LXProtocol_LogGetOneList" + MyApp.myApp.getOrgid() + "-" + phone;
		}else{
			TAG = "";
		}
	}

	/**
	 * Listeners keyed by name and called in HashMap order, with no key given priority.
	 */
	public HashMap<String,GetOneListListener> event = new HashMap<String, GetOneListListener>(2);
	
	@Override
	public byte type() {
		// Same command byte as the colleague-list protocol; parse checks only this first byte.
		return (byte)123;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != this.type())return false;
		
		byte pid;
		int orgId;
		int umid;
		byte type;
		String remark="";
		byte usersize;
		short allcount;
		
		try{
			
			List<LXLogEnclosureBean> enclosureList=new ArrayList<LXLogEnclosureBean>();
			Logger.d(TAG, "parse start.");
			
			ByteBuffer buff = ByteBuffer.wrap(msg);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			pid = buff.get();
			orgId = buff.getInt();
			umid = buff.getInt();
			type = buff.get();
			
			// The phone appears once in the header, before the counts, and is applied to every
			// record.
			usersize = buff.get();
			String usersizestr = "";
			if(usersize>0){
				byte[] usr = new byte[usersize];
				buff.get(usr);
				usersizestr = new String(usr);
			}
			
			allcount = buff.getShort();
			short count =  buff.getShort();
			
			Logger.d(TAG, "get pid="+pid+",orgId="+orgId+",umid="+umid+",type="+type+",phone="+usersizestr+",allcount="+allcount+",count="+count);
			
			// The enclosure list object is reused and cleared at the top of each record, so a
			// listener that keeps it past its callback sees it change and must copy it to keep its
			// contents.
			for(int i=0;i<count;i++){
				enclosureList.clear();
				LXLogBean bean = null;
				
				//msgid
				int msgid = buff.getInt();
				Logger.w("msgId="+msgid);
				//createdate
				double createdate1 = buff.getDouble();
				double lastdate1 = buff.getDouble();
				long lastdate = StringToolKit.OLEtoUTC(lastdate1).getTime();
				long createdate = StringToolKit.OLEtoUTC(createdate1).getTime();
				
				//type
				byte etype = buff.get();
				Logger.w("etype="+etype);
				//msgtype
				byte msgType = buff.get();
				Logger.w("msgType="+msgType);
				
				
				//title
				int titleSize = buff.get() & 0xFF;
				Logger.w("titleLen="+titleSize);
				// The title length is an unsigned byte, 0–255.
				String title = "";
				if(titleSize>0){
					byte[] titleBytes = new byte[titleSize];
					buff.get(titleBytes);
					title = new String(titleBytes);
				}
				Logger.w("title="+title);
				
				//content
				int contentSize = buff.getInt();
				Logger.w("contentLen="+contentSize);
				String content = "";
				if(contentSize>0){
					byte[] contentBytes = new byte[contentSize];
					buff.get(contentBytes);
					
					content = new String(contentBytes);
				}
				Logger.w("content="+content);
				
				//selfrefer
				byte selfRefer = buff.get();
				// Any positive selfRefer sets myReviewIt below.
				Logger.w("selfRefer="+selfRefer);
				
				//review
				short reviewSize = buff.getShort();
				// The review text has a short length prefix and is followed by an 8-byte review
				// date read as a long.
				Logger.w("reviewLen="+reviewSize);
				String review = "";
				if(reviewSize>0){
					byte[] reviewBytes = new byte[reviewSize];
					buff.get(reviewBytes);
					review = new String(reviewBytes);
				}
				Logger.w("review="+review);
				
				long reviewDate = buff.getLong();
				Logger.w("reviewDate="+reviewDate);
				
				int extsize = buff.getInt();
				Logger.w("exLen="+extsize);
				
				String ext = "";
				if(extsize>0){
					byte[] extbytes = new byte[extsize];
					buff.get(extbytes);
					ext = new String(extbytes);
				}
				Logger.w("ext="+ext);
				
				
				// The bean is built only after the whole record has been read, so the buffer
				// already sits at the next record whichever way ext parsing ends.
				bean = new LXLogBean();
				bean.setIsOwn(2);
				bean.setUserId(usersizestr);
				bean.setOrgId(orgId);
				
				bean.setMsgId(msgid);
				bean.setType(msgType);
				bean.setTitle(title);
				bean.setContent(content);
				bean.setLocalStatus(true);
				bean.setCreateDate(createdate);
				bean.setLastDate(lastdate);
				
				bean.setMyReviewIt(selfRefer>0?true:false);
				bean.setMyReView(review);
				// The wire long is converted with OLELong2Long and also serves as the allcount
				// default below; for example, ext without allcount keeps this converted date as
				// the review value.
				reviewDate = StringToolKit.OLELong2Long(reviewDate);
				bean.setReview(reviewDate);
				
				// dailylogid and every enclosure field are required; a missing one throws
				// JSONException, and continue skips the listener call for this record only.
				if(ext.length()>0){
					try {
						JSONObject jObj = new JSONObject(ext);
						bean.setDailylogid(jObj.getString("dailylogid"));
						bean.setDailylogtype(jObj.optInt("dailylogtype", 0));
						bean.setLongitude(jObj.optDouble("longitude", 0));
						bean.setLatitude(jObj.optDouble("latitude", 0));
						bean.setHeight(jObj.optDouble("hight", 0));
						bean.setAddr(jObj.optString("addr", ""));
						bean.setZancount(jObj.optInt("zancount", 0));
						bean.setPingcount(jObj.optInt("pingcount", 0));
						bean.setReview(jObj.optLong("allcount",reviewDate));
						
						JSONArray jArray = jObj.optJSONArray("enclosure");
						JSONArray jArrayGroups =jObj.optJSONArray("grouplist");
						// Only the group array is kept, rewrapped under a "grouplist" key as the
						// remark.
						if (jArrayGroups!=null) {
							JSONObject jObjGroups = new JSONObject();
							jObjGroups.put("grouplist", jArrayGroups);
							remark= jObjGroups.toString();
							bean.setRemark(remark);
						}
						
						for(int j=0;jArray!=null&&j<jArray.length();j++){
							LXLogEnclosureBean enclosureBean = new LXLogEnclosureBean();
							JSONObject subJObj = jArray.getJSONObject(j);
							enclosureBean.setDailylogid(bean.getDailylogid());
							
							enclosureBean.setEnclosuremd5(subJObj.getString("enclosuremd5"));
							
						
							enclosureBean.setEnclosurename(subJObj.getString("enclosurename"));
							
							
							enclosureBean.setEnclosuresize(subJObj.getLong("enclosuresize"));
							enclosureBean.setEnclosuretype(subJObj.getInt("enclosuretype"));
							enclosureList.add(enclosureBean);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						
						continue;
					}
				}
				
				Logger.v("get bean:"+bean.toString());
				// Listeners are called inside the loop, so records before a later failure are
				// already delivered.
				for(String key:this.event.keySet()){
					this.event.get(key).onGetOnList(etype, bean,enclosureList);
				}
			}
			
		}catch(Exception e){
			// Any decode error, such as a short buffer, ends the parse and returns false, and
			// listeners are not told of the failure.
			Logger.d(TAG, "parse get a error.");
			e.printStackTrace();
			
			Logger.d(TAG, "parse end.");
			return false;
		}
		
		return true;
	}
	
	public void getOnePerson(String phone){
		// Zero page and count; a stored lastDate is still sent when one exists.
		this.getOnePerson(phone, 0, 0);
	}
	public void getOnePerson(String phone,int page,int count){
		try{
			
			Logger.d(TAG, "getOnePerson start.");
			
			// The phone length is counted in default-charset bytes and must fit the single length
			// byte written below.
			int phonesize = phone.getBytes().length;
			int orgId = MyApp.myApp.getOrgid();
			// frontSize counts what follows the size field: 1 length byte, the phone, an 8-byte
			// date, a 2-byte page and a 1-byte count. For a 5-byte phone, frontSize is 17, and
			// allSize adds the 14-byte header to make 31.
			int frontSize = 1 + phonesize + 8 + 2 + 1;
			int allSize = frontSize + 1 + 4 + 4 + 1 + 4;
			int umid = DataManager.getInstance().mySelf().UMId();
			
			ByteBuffer buff = ByteBuffer.allocate(allSize);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.put(this.type());
			buff.putInt(orgId);
			buff.putInt(umid);
			buff.put(TYPE);
			
			buff.putInt(frontSize);
			buff.put((byte)phonesize);
			buff.put(phone.getBytes());
			
			// The date comes from the newest stored row for this org and phone; 0 there means 0.0
			// is sent.
			long lastdate = this.getLastDateFromDB(orgId,phone);
			double lastdate_d = 0.0;
			if(lastdate > 0){
				lastdate_d = StringToolKit.UTCtoOLE(lastdate);
			}
			
			buff.putDouble(lastdate_d);
			buff.putShort((short)page);
			buff.put((byte)count);
			
			// flip sets the limit to the written length, which sendData uses as the byte count.
			buff.flip();
			
			Logger.d(TAG, "getOnePerson sending.lastdate:"+lastdate+" lastdate_d:"+lastdate_d);
			Core.getInstance().Tcp().sendData( buff.array(),0, buff.limit(), 2);
			
		}catch(Exception e){
			Logger.d(TAG, "getOnePerson get error.");
			e.printStackTrace();
		}
		
		Logger.d(TAG, "getOnePerson end.");
	}
	
	public static long getLastDate(String phone){
		
		getTag(phone);
		if(!StringToolKit.notBlank(TAG)){
			return 0;
		}
		return MyApp.myApp.getLong(TAG);
	}
	
	/**
	 * Writes only a newer date or 0, and only when getLastDate has left TAG non-empty.
	 */
	public static void setLastDate(long date,String phone){
		if((LXProtocol_LogGetOneList.getLastDate(phone)<date || date ==0) && StringToolKit.notBlank(TAG)){
			
			MyApp.myApp.setLong(TAG, date);
		}
	}
	private long getLastDateFromDB(int orgid,String phone){
		// Returns 0 when the app is missing, the org id is not positive or the phone is blank.
		if(MyApp.myApp==null || orgid<=0 || !StringToolKit.notBlank(phone))return 0;
		FinalDb db = MyApp.db;
		if(db==null)
			db = DBWorker.getInstance().initAfinalDB(MyApp.myApp);
		
		// quotes are doubled so the phone stays a single SQL string literal
		List<LXLogBean> list = db.findAllByWhere(LXLogBean.class, "orgId="+orgid+" and isOwn=2 and userId='"+phone.replace("'", "''")+"'","lastDate desc");
		
		// Sorted by lastDate descending, so the first row holds the newest date.
		if(list.size()>0){
			LXLogBean note = list.get(0);
			if(note!=null){
				Logger.O("note!=null  LXProtocol_LogGetOneList getLastDateFromDB:"+note.getLastDate());
				return note.getLastDate();
			}
		}
		
		return 0;
	}

}
