/*
 * Requests the current user's own project plans with subtype 1 and decodes the reply. getMyOwnPlan
 * reads the newest lasteditdate among type-0 rows in the local database, converts it with UTCtoOLE
 * and sends it through sendGetMyOwnPlan. parse builds one LXProjectPlanBean per record, marks it
 * type 0 and passes it, together with the raw double edit date, to every listener in event.
 * getLastDate and setLastDate keep a last time for each organisation under TAG in MyApp.
 */
package cn.beldano.umlx.protocol.project.plan;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.config.DBWorker;

import com.afinal.FinalDb;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

public class Protocol_GetMyPlan implements I_umProtocol {
	
	public interface GetMyPlan{
		void onGetMyPlan(int etype,LXProjectPlanBean bean,double lasteditdate);
	}
	
	public HashMap<String, GetMyPlan> event = new HashMap<String, GetMyPlan>(2);
	
	
	@Override
	public byte type() {
		return 124;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// Stays false if any read throws. In that case, listeners for the records already decoded
		// have still been called.
		boolean status = false;
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			Logger.i("protocol","Protocol_GetMyPlan parse start") ;
			buff.get();
			int orgid = buff.getInt();
			int umid = buff.getInt();
			int type = buff.get();
			// Both counts are signed shorts. Only count drives the loop; allcount is just logged.
			int allcount = buff.getShort();
			int count = buff.getShort();
			Logger.i("protocol","orgid:"+orgid+" umid:"+umid+" type:"+type+
					" allcount:"+allcount+" count:"+count) ;
			if(count>0){
				for(int i=0;i<count;i++){
					// Each record holds etype, projectid, projecttype, createumid, name, message,
					// begin and end doubles, three short-prefixed strings, completion rate and
					// status bytes, create and edit doubles, a refer status byte and an extra
					// string with an int prefix.
					int etype = buff.get();
					int projectid = buff.getInt();
					int projecttype = buff.get();
					int createumid = buff.getInt();
					// The length is an unsigned byte, so names of up to 255 bytes are read.
					int bytesize = buff.get() & 0xFF;
					byte[] StringArr = readBytes(buff, bytesize);
					String sname = new String(StringArr);

					// The message length is read unsigned. Later short length prefixes are read as
					// signed, so lengths over 32767 give a negative size that readBytes rejects.
					StringArr = readBytes(buff, buff.getShort() & 0xFFFF);
					String smsg = new String(StringArr);
					double begintime = buff.getDouble();
					double endtime = buff.getDouble();

					StringArr = readBytes(buff, buff.getShort());
					String datasource = new String(StringArr);

					StringArr = readBytes(buff, buff.getShort());
					String committelist = new String(StringArr);

					StringArr = readBytes(buff, buff.getShort());
					String referlist = new String(StringArr);

					int completionrate = buff.get();
					int status2 = buff.get();
					double createdate = buff.getDouble();
					double lasteditdate = buff.getDouble();
					int referstatue = buff.get();


					StringArr = readBytes(buff, buff.getInt());
					String ex = new String(StringArr);
					LXProjectPlanBean bean = new LXProjectPlanBean();
					// Type 0 marks own plans. getLastDateFromDB filters on type=0, so these rows
					// set the date for the next request.
					bean.setType(0);
					bean.setOrgid(orgid);
					bean.setProjectid(projectid);
					bean.setProjecttype(projecttype);
					bean.setCommittelist(committelist);
					bean.setCompletionrate(completionrate);
					// Dates arrive as doubles and are stored as epoch milliseconds through
					// StringToolKit.OLEtoUTC and getTime.
					long lCreateDate = StringToolKit.OLEtoUTC(createdate).getTime();
					bean.setCreatedate(lCreateDate);
					long lLastEditDate = StringToolKit.OLEtoUTC(lasteditdate).getTime();

					bean.setLasteditdate(lLastEditDate);
					long lBeginDate = StringToolKit.OLEtoUTC(begintime).getTime();
					bean.setStartdate(lBeginDate);
					long lEndDate = StringToolKit.OLEtoUTC(endtime).getTime();
					bean.setEnddate(lEndDate);
					bean.setCreateumid(createumid);
					bean.setDatasource(datasource);
					bean.setReferlist(referlist);
					bean.setReferstatue(referstatue);
					bean.setSmsg(smsg);
					bean.setSname(sname);
					bean.setStatus(status2);
					bean.setExtra(ex);
					
					Logger.i("protocol"," count:"+count+" etype:"+etype+" projectid:"+projectid+" Ex:"+ex);
					Logger.i("protocol","projecttype:"+projecttype+" createumid:"+createumid+" sname:"+sname+" smsg:"+smsg+
							" begintime:"+begintime+" endtime:"+endtime+" datasource:"+datasource);
					Logger.i("protocol","committelist:"+committelist+" referlist:"+referlist+" completionrate:"+completionrate+
							" status:"+status2+" createdate:"+createdate+" lasteditdate:"+lasteditdate+" referstatue:"+referstatue);
					for(String key : event.keySet()){
						event.get(key).onGetMyPlan(etype,bean,lasteditdate);
					}
				}
			}else{
				// A zero or negative count still notifies listeners, with etype -1, a null bean
				// and date 0.
				for(String key : event.keySet()){
					event.get(key).onGetMyPlan(-1,null,0);
				}
			}
			status = true;
		}catch(Exception e){
			Logger.e("Protocol_GetMyPlan get exception.");
			e.printStackTrace();
			status = false;
		}			
		return status;
	}
	
	
	public void getMyOwnPlan(){
		// Nothing is sent while no company is loaded.
		if(MyApp.myApp.company!=null){
			int umid = DataManager.getInstance().mySelf().UMId();
			int orgId = MyApp.myApp.getOrgid();
			int type = 1;
			long lastDatel = getLastDateFromDB(orgId);
			// If UTCtoOLE throws ParseException this stays 0, so the request carries a zero date.
			double lastDate = 0;
			try {
				lastDate = StringToolKit.UTCtoOLE(lastDatel);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Logger.i("getMyOwnPlan:"+lastDate);
			sendGetMyOwnPlan(umid,orgId,type,lastDate,0,0);
		}
	}
	
	public void sendGetMyOwnPlan(int umid,int orgid,int type,double lastdate,int page,int count){
		try {
			Logger.i("protocol","sendGetMyOwnPlan Start umid:"+umid+" orgid:"+orgid+" type:"+type+
					" lastdate:"+lastdate+" page:"+page+" count:"+count);
			// The payload is 11 bytes: lastdate double 8, page short 2, count byte 1. With the
			// 14-byte header, len is 25.
			int allsize  = 8+2+1;
			int len  = allsize+14;
			
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put((byte)type);
			buff.putInt(allsize);
			buff.putDouble(lastdate);
			buff.putShort((short)page);
			buff.put((byte)count);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("sendGetMyOwnPlan Send Data Exception");
		}
		Logger.d("sendGetMyOwnPlan Send Data");
	}
	

	public static String TAG = "Protocol_GetMyPlan";
	public static double getLastDate(int orgid){
		return MyApp.myApp.getLastTime(TAG, 0,orgid);
	}
	
	public static void setLastDate(double date,int orgid){
		Logger.O(TAG+"setLastDate date:"+date+" orgid:"+orgid);
		// The stored time only moves forward, except that a date of 0 always overwrites it.
		if(getLastDate(orgid)<date || date == 0){
			MyApp.myApp.setLastTime(TAG, 0,orgid, date);
		}
	}
	
	private static byte[] readBytes(ByteBuffer buff, int size){
		// A negative size, or one larger than the remaining bytes, throws BufferUnderflowException
		// before any allocation, and parse catches it.
		if(size < 0 || size > buff.remaining()){
			throw new BufferUnderflowException();
		}
		byte[] arr = new byte[size];
		buff.get(arr);
		return arr;
	}
	
	private long getLastDateFromDB(int orgid){
		long ret = 0;
		// Returns 0 when the app is missing, orgid is not positive or no type-0 rows exist.
		// Otherwise it returns the newest row's lasteditdate in milliseconds.
		if(MyApp.myApp != null && orgid>0){
			FinalDb db = MyApp.db;
			// Falls back to opening the afinal database when MyApp holds none.
			if(db==null){
				 db = DBWorker.getInstance().initAfinalDB(MyApp.myApp);
			}
			List<LXProjectPlanBean> list = db.findAllByWhere(LXProjectPlanBean.class, "orgId="+orgid+" and type=0", "lasteditdate desc");
			if(list.size()>0){
				LXProjectPlanBean note = list.get(0);
				if(note!=null){
					Logger.O("note!=null Protocol_GetMyPlan getLastDateFromDB:"+note.getLasteditdate());
					ret = note.getLasteditdate();
				}
			}
		}
		return ret ;
	}
	
	}
