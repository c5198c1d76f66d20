/*
 * Requests the current organisation's colleague log list from the server and decodes the reply
 * into log beans. getColleagueLogList builds a little-endian request and sends it over the TCP
 * core. When the matching reply arrives, parse turns each record into a map holding the entry
 * type, an LXLogBean marked isOwn=2 and its enclosure beans, and hands the whole list to every
 * registered listener. The static TAG is rebuilt by getTag and used as the preference key by
 * getLastDate and setLastDate, so getTag must run before that key is read or written.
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

public class LXProtocol_LogGetColleague implements I_umProtocol {

	
	/**
	 * Sub-command byte written after the user id in each request; parse reads the matching reply
	 * byte only to log it.
	 */
	public static final byte TYPE = 1;
	
	public interface GetColleagueListener{
		public void onGetColleager(int result,List<Object> logBeanList);
	}
	
	/**
	 * Listeners keyed by name; parse calls the one under "UMService" first, then the rest in
	 * HashMap order, and a repeated key replaces the earlier listener.
	 */
	public HashMap<String,GetColleagueListener> event = new HashMap<String, GetColleagueListener>(2);
	
	/**
	 * Preference key for the stored last date; it stays empty until a getTag call sets it, and
	 * getTag leaves it unchanged when not in enterprise mode or when orgid is not positive.
	 */
	public static String TAG = "";
	public static void getTag(){
		if(MyApp.myApp.isEnterprise){
			TAG = "LXProtocol_LogGetColleague" + MyApp.myApp.getOrgid();
		}
	}
	
	public static void getTag(int orgid){
		
		if(orgid>0){
			TAG = "LXProtocol_LogGetColleague" + orgid;
		}
	}
	
	
	
	@Override
	public byte type() {
		// Command byte shared by request and reply; parse rejects any message whose first byte
		// differs.
		return (byte) 123;
	}

	@Override
	public boolean parse(byte[] msg,int length) {
		if(msg[0]!=this.type())return false;
		
		// 1 means success and -1 a failure anywhere in decoding; listeners receive it either way.
		int exeResultFlag = 1;
		boolean result = true;
		
		byte pid = 0;
		int orgId = 0;
		int umid = 0;
		byte type = 0;
		short allcount = 0;
		short count = 0;
		
		String remark = "";
		
		List<Object> logBeanList = new ArrayList<Object>();
		
		try{
			
			Logger.d(TAG, "parse start.");
			
			ByteBuffer buff = ByteBuffer.wrap(msg);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			// Reply header: 1-byte command, 4-byte org id, 4-byte user id, 1-byte sub-command,
			// then total and per-reply record counts as shorts; only count drives the loop.
			pid = buff.get();
			orgId = buff.getInt();
			umid = buff.getInt();
			type = buff.get();
			allcount = buff.getShort();
			count = buff.getShort();
			
			Logger.d(TAG, "get pid="+pid+",orgId="+orgId+",umid="+umid+",type="+type+",allcount="+allcount+",count="+count);
			
			// Records are packed back to back with no padding, so fields must be read in exactly
			// this order; a short buffer throws BufferUnderflowException, which ends the whole
			// parse with flag -1.
			for(int i=0;i<count;i++){ 
				
				HashMap<String,Object> logBeanMap = new HashMap<String,Object>();
				LXLogBean bean = new LXLogBean();
				List<LXLogEnclosureBean> enclosureList=new ArrayList<LXLogEnclosureBean>();
				//phone
				byte	usersize = buff.get();
				String usersizestr = "";
				// The user id has a signed one-byte length prefix; only a positive length reads
				// bytes, which are decoded with the platform default charset.
				if(usersize>0){
					byte[] usr = new byte[usersize];
					buff.get(usr);
					usersizestr = new String(usr);
				}
				
				//msgid
				int msgid = buff.getInt();
				
				//createdate
				double createdate1=buff.getDouble();
				// Create date comes before last date on the wire; both are doubles turned into
				// epoch milliseconds through OLEtoUTC.
				double lastdate1 = buff.getDouble();
				long lastdate = StringToolKit.OLEtoUTC(lastdate1).getTime();
				long createdate = StringToolKit.OLEtoUTC(createdate1).getTime();
				
				//type
				byte etype = buff.get();
				
				//msgtype
				byte msgType = buff.get();
				
				Logger.w("etype:"+etype+" lastDate1:");
				
				
				//title
				int titleSize = buff.get() & 0xFF;
				// The title length is masked with 0xFF so it reads 0–255; a raw byte of -56 gives
				// a 200-byte title.
				String title = "";
				if(titleSize>0){
					byte[] titlebyte = new byte[titleSize];
					buff.get(titlebyte);
					title = new String(titlebyte);
				}
				
				//content
				int contentSize = buff.getInt();
				// Content and ext have 4-byte int lengths, so unlike the title they are not
				// limited to 255 bytes.
				String content = "";
				if(contentSize>0){
					byte[] contentbytes = new byte[contentSize];
					buff.get(contentbytes);
					content = new String(contentbytes);
				}
				
				//ext
				int extsize = buff.getInt();
				String ext = "";
				if(extsize>0){
					byte[] extbytes = new byte[extsize];
					buff.get(extbytes);
					ext = new String(extbytes);
				}
				
				
				bean.setIsOwn(2);
				bean.setUserId(usersizestr);
				// The org id comes from the reply header, not from the current app state.
				bean.setOrgId(orgId);
				bean.setMsgId(msgid);
				bean.setType(msgType);
				Logger.O("lastDate1111111:"+lastdate+" createdateD:"+createdate1);
				Logger.O("lastDate22222222:"+lastdate1+" createdate:"+createdate);
				bean.setCreateDate(createdate);
				bean.setLastDate(lastdate);
				bean.setTitle(title);
				bean.setContent(content);
				bean.setLocalStatus(true);
				Logger.w("get Colleague data:" + bean.toString() );
				
				// Ext is JSON; dailylogid and every enclosure field use get* and throw when
				// missing, while the other keys fall back to defaults.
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
						bean.setReview(jObj.optLong("allcount",0));
						JSONArray jArray = jObj.optJSONArray("enclosure");
						JSONArray jArrayGroups =jObj.optJSONArray("grouplist");
						// Only the group array is kept, rewrapped as {"grouplist":[...]} and
						// stored as the remark.
						if (jArrayGroups!=null) {
							JSONObject jObjGroups = new JSONObject();
							jObjGroups.put("grouplist", jArrayGroups);
							remark= jObjGroups.toString();
							bean.setRemark(remark);
						}
						
						for(int j=0;jArray!=null&&j<jArray.length();j++){
							LXLogEnclosureBean enclosureBean = new LXLogEnclosureBean();
							JSONObject subJObj = jArray.getJSONObject(j);
							// Each enclosure is tied to its log through the dailylogid set above,
							// so that read must happen first.
							enclosureBean.setDailylogid(bean.getDailylogid());
							
							enclosureBean.setEnclosuremd5(subJObj.getString("enclosuremd5"));
							
						
							enclosureBean.setEnclosurename(subJObj.getString("enclosurename"));
							
							
							enclosureBean.setEnclosuresize(subJObj.getLong("enclosuresize"));
							enclosureBean.setEnclosuretype(subJObj.getInt("enclosuretype"));
							enclosureList.add(enclosureBean);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						
						// Malformed ext drops only this record: continue skips adding its map and
						// the loop moves to the next record.
						continue;
					}
				}
				logBeanMap.put("etype",(int)etype);
				logBeanMap.put("logbean",bean);
				logBeanMap.put("enclosurelist",enclosureList);
				logBeanList.add(logBeanMap);
				
			}
			
			
		}catch(Exception e){
			Logger.d(TAG, "parse get a error.");
			
			e.printStackTrace();
			
			exeResultFlag = -1;
			
			result = false;
		}finally{
			
			// Runs on success and failure alike, so after an error listeners get flag -1 together
			// with the records decoded before it.
			if(this.event.get("UMService")!=null)
				this.event.get("UMService").onGetColleager(exeResultFlag, logBeanList);
			for(String key:this.event.keySet()){
				if(!key.equals("UMService"))
					this.event.get(key).onGetColleager(exeResultFlag, logBeanList);
			}
		}
		
		Logger.d(TAG, "parse end.");
		
		return result;
	}
	
	/**
	 * get first page data.
	 */
	public void getColleagueLogList(){
		// Page 0, count 0 and no timestamp, so the request carries a zero date.
		this.getColleagueLogList(0,0,false);
	}
	
	public void getColleagueLogList(int page,int count,boolean isUseTimestamp){
		try{
			
			Logger.d(TAG, "getColleagueLogList start.");
			
			// 11 is the size of the trailing fields: 8-byte date + 2-byte page + 1-byte count.
			int allSize = 11;
			// 25 bytes in all: 1 command, 4 org id, 4 user id, 1 sub-command, 4 size field, then
			// the 11 bytes counted above.
			int length = 1 + 20 +4;
			
			int umid = DataManager.getInstance().mySelf().UMId();
			int orgid = MyApp.myApp.getOrgid();
			long lastdate = 0;
			double lastdate_d = 0.0;
			// With isUseTimestamp, the newest stored colleague lastDate is sent, converted back to
			// a double with UTCtoOLE; otherwise the date is 0.0.
			if(isUseTimestamp){
				lastdate = this.getLastDateFromDB(orgid);
				lastdate_d = StringToolKit.UTCtoOLE(lastdate);
			}
			
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.put(this.type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put(TYPE);
			buff.putInt(allSize);
			buff.putDouble(lastdate_d);
			buff.putShort((short)page);
			// count is narrowed to one byte and page to a short, so larger values wrap; a count of
			// 300 is sent as 44.
			buff.put((byte)count);
			
			// flip sets the limit to the written length, which sendData then uses as the byte
			// count.
			buff.flip();
			
			Logger.i("this.type:"+this.type());
			Logger.i("ordId:"+orgid);
			Logger.i("umid:"+umid);
			Logger.i("TYPE:"+TYPE);
			Logger.i("allsize:"+allSize);
			Logger.i("double lastDate:"+lastdate_d);
			Logger.i("page:"+page);
			Logger.i("count:"+count);
			
			Logger.d(TAG, "getColleagueLogList sending.");
			
			Core.getInstance().Tcp().sendData( buff.array(), 0, buff.limit(), 2);
			
		}catch(Exception e){
			Logger.e(TAG, "getColleagueLogList get a error.");
			
			e.printStackTrace();
		}
		
		Logger.d(TAG, "getColleagueLogList end.");
	}
	
	
	
	public static long getLastDate(){
		// TAG is only the preference key once getTag has run; outside enterprise mode it keeps its
		// earlier value, and an empty TAG yields 0.
		getTag();
		if(!StringToolKit.notBlank(TAG)){
			return 0;
		}
		return MyApp.myApp.getLong(TAG);
	}
	
	public static long getLastDate(int orgid){
		if(orgid>0){
			getTag(orgid);
			if(!StringToolKit.notBlank(TAG)){
				return 0;
			}
			return MyApp.myApp.getLong(TAG);
		}
		
		return 0;
	}
	
	public static void setLastDate(long date){
		// Stores only a date newer than the stored one, or 0 to reset; the getLastDate call also
		// sets TAG, which setLong then uses.
		if(LXProtocol_LogGetColleague.getLastDate()<date || date ==0){
			
			MyApp.myApp.setLong(TAG, date);
		}
	}
	public static void setLastDate(long date,int orgid){
		// Same rule, keyed by the given org; a non-positive orgid writes nothing.
		if(orgid>0 && (LXProtocol_LogGetColleague.getLastDate(orgid)<date || date ==0)){
			
			MyApp.myApp.setLong(TAG, date);
		}
	}
	
	private long getLastDateFromDB(int orgid){
		// Gives the lastDate of the newest colleague row for the org, or 0 when the app is
		// missing, the org id is not positive or no row matches; the database is opened through
		// DBWorker if MyApp.db is null.
		if(MyApp.myApp==null || orgid<=0)return 0;
		FinalDb db = MyApp.db;
		if(db==null)
			db = DBWorker.getInstance().initAfinalDB(MyApp.myApp);
		
		// Colleague rows are stored with isOwn=2 (see parse).
		List<LXLogBean> list = db.findAllByWhere(LXLogBean.class, "orgId="+orgid+" and isOwn=2","lastDate desc");
		
		// Rows are sorted by lastDate descending, so the first holds the latest date.
		if(list.size()>0){
			LXLogBean note = list.get(0);
			if(note!=null){
				Logger.O("note!=null  getcolleage getLastDateFromDB:"+note.getLastDate());
				return note.getLastDate();
			}
		}
		
		return 0;
	}
	
}
