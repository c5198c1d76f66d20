/*
 * Requests and parses the current user's own log entries for the current organization. getOwnLog
 * builds a little-endian request and sends it over TCP; the request carries the newest stored
 * lastDate as an OLE date, plus a start and a count. parse later decodes the reply into one map
 * per record, holding the etype, an LXLogBean and its enclosure list, and hands the list to every
 * listener in event. The static TAG is also the preference key for the saved timestamp, so getTag
 * or getTag(orgid) must run before TAG is read or written; the getLastDate methods do this
 * themselves.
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

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取本人在notice中的日志列表
 *
 */
public class LXProtocol_LogGetOwn implements I_umProtocol {

	/**
	 * Listeners keyed by a name the caller chooses; parse notifies all of them from its finally
	 * block, on success or failure.
	 */
	public HashMap<String, GetOwnListener> event = new HashMap<String, GetOwnListener>(2);
	public static final byte TYPE = 3;

	/**
	 * Shared by all instances and rewritten by getTag. It is both the log tag and the preference
	 * key for the saved last date, so it holds whichever organization was set last.
	 */
	public static String TAG = "";

	/**
	 * Sets TAG only in enterprise mode; otherwise TAG keeps its previous value, which starts as
	 * the empty string.
	 */
	public static void getTag(){
		if(MyApp.myApp.isEnterprise){
			TAG = "LXProtocol_LogGetOwn" + MyApp.myApp.getOrgid();
		}
	}

	public static void getTag(int orgid){
		TAG = "LXProtocol_LogGetOwn" + orgid;
	}

	@Override
	public byte type() {
		return (byte) 0x7b;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// A frame whose first byte is not 0x7b is left to other parsers, and no listener is
		// called.
		if (msg[0] != type())
			return false;
		List<Object> logBeanlist = new ArrayList<Object>();
		// state and parsed stay 1 and true unless the outer catch runs; the finally block reports
		// state with whatever records were collected before an error.
		int state = 1;
		boolean parsed = true;
		try {
			Logger.d("LXProtocol_LogGetOwn", "LXProtocol_LogGetOwn parse start.");
			// Reply header, little-endian: pid byte, orgId int, umid int, type byte, allcount
			// short, count short (14 bytes); count records follow.
			ByteBuffer buff = ByteBuffer.wrap(msg);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			byte pid = buff.get();
			int orgId = buff.getInt();
			int umid = buff.getInt();
			byte type = buff.get();
			short allcount = buff.getShort();
			short count = buff.getShort();

			Logger.d("LXProtocol_LogGetOwn", "LXProtocol_LogGetOwnCount get pid=" + pid + ",orgId=" + orgId
					+ ",umid=" + umid + ",type=" + type + ",allcount=" + allcount + ",count=" + count);
			for(int i = 0 ; i < count ; i ++){
				HashMap<String, Object> logBeanMap = new HashMap<String, Object>();
				LXLogBean bean = new LXLogBean();
				List<LXLogEnclosureBean> encloseLst = new ArrayList<LXLogEnclosureBean>();
				int msgid = buff.getInt();
				double createdate_d = buff.getDouble();
				double lastdate_d = buff.getDouble();
				// Both dates arrive as OLE automation doubles and are converted to UTC
				// milliseconds.
				long lastdate = StringToolKit.OLEtoUTC(lastdate_d).getTime();
				long createdate = StringToolKit.OLEtoUTC(createdate_d).getTime();
				byte etype = buff.get();
				byte msgType = buff.get();
				// Masking gives an unsigned title length from 0 to 255; without it a byte such as
				// 0xC8 would read as -56 and the title would be skipped.
				int len = buff.get() & 0xFF;
				short uListSize;
				int size;
				Logger.w(TAG, "titleLen:" + len);
				String title = "";
				if(len > 0){
					byte[] temp = new byte[len];
					buff.get(temp);
					title = new String(temp);
				}
				Logger.w(TAG,"title:"+title);
				size = buff.getInt();
				Logger.w (TAG, "msgLen:" + size);
				String content = "";
				if(size > 0){
					// Content and remark lengths are ints, so they are checked against the
					// remaining bytes before allocating. Title and user list have no such check; a
					// short buffer there makes get throw BufferUnderflowException, which the outer
					// catch handles.
					if(size > buff.remaining()){
						throw new BufferUnderflowException();
					}
					byte[] temp = new byte[size];
					buff.get(temp);
					content = new String(temp);
				}
				Logger.w (TAG, "content:" + content);
				byte status = buff.get();

				uListSize = buff.getShort();
				String userlst = "";
				// A zero or negative user-list length leaves userlst empty.
				if(uListSize > 0){
					byte[] temp = new byte[uListSize];
					buff.get(temp);
					userlst = new String(temp);
				}

				short review = buff.getShort();
				int exSize = buff.getInt();
				String remark = "";
				if (exSize > 0) {
					if (exSize > buff.remaining()) {
						throw new BufferUnderflowException();
					}
					byte[] temp = new byte[exSize];
					buff.get(temp);
					remark = new String(temp);
				}

				Logger.d(TAG, "get msgId=" + msgid + ",status=" + status + ",createDate=" + createdate + ",lastDate=" + lastdate
						+ ",etype=" + etype + ",msgType=" + msgType + ",title=" + title + ",content=" + content
						+ ",userLst=" + userlst + ",review=" + review + ",remark=" + remark);

				bean.setOrgId(orgId);
				bean.setMsgId(msgid);
				bean.setTitle(title);
				bean.setContent(content);
				bean.setLastDate(lastdate);
				bean.setCreateDate(createdate);
				// 0 marks the record as the user's own; getLastDateFromDB filters on this same
				// value.
				bean.setIsOwn(0);
				bean.setStatus(status);
				bean.setuList(userlst);
				bean.setType(msgType);
				bean.setReview(review);
				bean.setLocalStatus(true);
				bean.setUmid(umid);

				// The remark is JSON with the log id, location, counters, enclosures and group
				// list; an allcount there replaces the review count read from the binary field.
				if(remark.length() > 0) {
					try {
						JSONObject jObj = new JSONObject(remark);
						bean.setDailylogid(jObj.getString("dailylogid"));
						bean.setDailylogtype(jObj.optInt("dailylogtype", 0));
						bean.setLongitude(jObj.optDouble("longitude", 0));
						bean.setLatitude(jObj.optDouble("latitude", 0));
						// The key is spelled hight as it stands in the reply.
						bean.setHeight(jObj.optDouble("hight", 0));
						bean.setAddr(jObj.optString("addr", ""));
						bean.setZancount(jObj.optInt("zancount", 0));
						bean.setPingcount(jObj.optInt("pingcount", 0));
						bean.setReview(jObj.optLong("allcount", review) );

						JSONArray jArray = jObj.optJSONArray("enclosure");
						JSONArray jArrayGroups = jObj.optJSONArray("grouplist");
						// Only the grouplist array is kept as the bean's remark, wrapped in a new
						// object with that single key.
						if(jArrayGroups != null){
							JSONObject jObjGroups = new JSONObject();
							jObjGroups.put("grouplist", jArrayGroups);
							bean.setRemark(jObjGroups.toString());
						}
						for(int j = 0 ; jArray != null && j < jArray.length() ; j ++){
							LXLogEnclosureBean encBean = new LXLogEnclosureBean();
							JSONObject jObjSub = jArray.getJSONObject(j);
							encBean.setDailylogid(bean.getDailylogid());
							encBean.setEnclosuremd5(jObjSub.getString("enclosuremd5"));
							encBean.setEnclosurename(jObjSub.getString("enclosurename"));
							encBean.setEnclosuresize(jObjSub.getLong("enclosuresize"));
							encBean.setEnclosuretype(jObjSub.getInt("enclosuretype"));
							encloseLst.add(encBean);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed remark or enclosure drops the whole record: continue skips
						// adding it, and parsing goes on with the next one.
						continue;
					}
				}

				// etype is boxed as an Integer, so listeners read this map value as Integer.
				logBeanMap.put("etype", (int)etype);
				logBeanMap.put("logbean", bean);
				logBeanMap.put("enclosurelist", encloseLst);
				logBeanlist.add(logBeanMap);
			}
		} catch (Exception e) {
			Logger.e(TAG, " parse get error.");
			e.printStackTrace();
			state = -1;
			parsed = false;
		} finally{
			// Runs even after an exception, so listeners always receive a call; on failure they
			// get -1 and a possibly partial list.
			for (String key : event.keySet()) {
				event.get(key).onGetOwnLog(state, logBeanlist);
			}
		}

		Logger.d(TAG, " parse end.");
		return parsed;
	}

	public void getOwnLog() {

		getOwnLog(0,0,true);
	}

	/**
	 * start is cut to a short and lnt to a byte before sending, so lnt 300 is sent as 44. With
	 * isOleDate false, the request carries lastdate 0 instead of the newest stored date.
	 */
	public void getOwnLog(int start,int lnt,boolean isOleDate){

		Logger.d(TAG, "getOwnLog start.");
		int umid = DataManager.getInstance().mySelf().UMId();
		int orgid = 0;
		// Without a company, orgid stays 0 and getLastDateFromDB returns 0.
		if(MyApp.myApp.company != null){
			orgid = MyApp.myApp.getOrgid();
		}
		long lastdate = 0;
		if(isOleDate) {
			lastdate = getLastDateFromDB(orgid);
		}
		short lstart = (short)start;
		byte llnt = (byte)lnt;

		// The payload is an 8-byte OLE date, a 2-byte start and a 1-byte count, so iLen is 11 and
		// the whole frame is 1+4+4+1+4+11 = 25 bytes.
		int iLen = 8+2+1;
		int len = 1 + 4 + 4 + 1 + 4 + iLen;// 数据包总长度;

		try {
			double lastdate_d = StringToolKit.UTCtoOLE(lastdate);
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put(TYPE);
			buff.putInt(iLen);
			buff.putDouble(lastdate_d);
			buff.putShort(lstart);
			buff.put(llnt);
			// flip sets the limit to the 25 bytes written, which is the length passed to sendData.
			buff.flip();
			Logger.d(TAG, "getOwnLog sending.lastdate_d:" +lastdate_d + " lastdate:" + lastdate);
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		} catch (Exception e) {
			Logger.d(TAG, "getOwnLog get error.");
			e.printStackTrace();
		}
		Logger.d(TAG, "getOwnLog end.");
	}

	public interface GetOwnListener {
		public void onGetOwnLog(int code, List<Object> loglist);
	}

	/**
	 * 获取保存的最后时间戳
	 */
	public static long getLastDate() {
		// Refreshes TAG first; if TAG is still blank, 0 is returned without a lookup.
		getTag();
		long date = 0;
		if(StringToolKit.notBlank(TAG)) {
			date = MyApp.myApp.getLong(TAG);
		}
		return date;
	}

	/**
	 * 获取保存的最后时间戳
	 */
	public static long getLastDate(int orgid) {
		long date = 0;
		if(orgid > 0) {
			getTag(orgid);
			if(StringToolKit.notBlank(TAG)) {
				date = MyApp.myApp.getLong(TAG);
			}
		}
		return date;
	}

	public static void setLastDate(long date, int orgid){
		// Order matters: getLastDate(orgid) sets TAG to this organization's key before setLong
		// uses it. The stored value only moves forward, except that a date of 0 always overwrites
		// it.
		if(orgid > 0 && (getLastDate(orgid) < date || date == 0)) {
			MyApp.myApp.setLong(TAG, date);
		}
	}

	public static void setLastDate(long date){
		// getLastDate() refreshes TAG before it is used as the key here.
		if(getLastDate() < date || date == 0) {
			MyApp.myApp.setLong(TAG, date);
		}
	}

	/**
	 * 获取数据库中最新的时间戳
	 */
	private long getLastDateFromDB(int orgid){
		long lastdate = 0;
		// Falls back to initializing the database when the shared handle is null.
		if (MyApp.myApp != null && orgid > 0) {
			FinalDb db = MyApp.db;
			if (db == null)
				db = DBWorker.getInstance().initAfinalDB(MyApp.myApp);
			// Rows come sorted by lastDate descending, so the first holds the newest date among
			// this organization's own logs; an empty result leaves 0.
			List<LXLogBean> list = db.findAllByWhere(LXLogBean.class,"orgId=" + orgid + " and isOwn=0","lastDate desc");
			if(list.size() > 0){
				LXLogBean note = list.get(0);
				if(note != null){
					lastdate = note.getLastDate();
					Logger.O("note!=null getown getLastDateFromDB:" + lastdate);
				}
			}
		}
		return lastdate;
	}

}
