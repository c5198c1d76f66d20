/*
 * Requests project plans with subtype 2, dated from the newest type-1 row stored locally, and
 * decodes the reply. getMyViewPlan converts that date with ProjectPlanDataUtils.long2Double and
 * calls sendGetMyViewPlan. parse reads the same record layout as own-plan replies, marks each bean
 * type 1, advances the saved last date and passes each bean to every listener in event.
 * getLastDate and setLastDate keep a single last time under TAG through ProjectPlanDataUtils, with
 * no organisation key.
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
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;

import com.afinal.FinalDb;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

public class Protocol_GetMyViewPlan implements I_umProtocol {
	
	public interface GetMyViewPlan{
		void onGetMyViewPlan(int etype,LXProjectPlanBean bean);
	}
	
	public HashMap<String, GetMyViewPlan> event = new HashMap<String, GetMyViewPlan>(2);
	
	
	@Override
	public byte type() {
		return 124;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			Logger.i("protocol","Protocol_GetMyViewPlan parse start") ;
			buff.get();
			int orgid = buff.getInt();
			int umid = buff.getInt();
			Logger.i("devtag","umid:"+umid) ;
			int type = buff.get();
			int allcount = buff.getShort();
			int count = buff.getShort();
			Logger.i("protocol","orgid:"+orgid+" umid:"+umid+" type:"+type+
					" allcount:"+allcount+" count:"+count) ;
			// Unlike own-plan replies, an empty count notifies no listener.
			if(count>0){
				for(int i=0;i<count;i++){
					int etype = buff.get();
					int projectid = buff.getInt();
					int projecttype = buff.get();
					int createumid = buff.getInt();
					// The length is an unsigned byte, so names of up to 255 bytes are read.
					int bytesize = buff.get() & 0xFF;
					byte[] StringArr = readBytes(buff, bytesize);
					String sname = new String(StringArr);

					// The message length is read unsigned, like the name length. The three short
					// prefixes after it are read as signed.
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

					int status = buff.get();

					double createdate = buff.getDouble();
					double lasteditdate = buff.getDouble();
					
					
					int referstatue = buff.get();
					

					// The extra field has a four-byte length, so readBytes is the check that keeps
					// a huge or negative value from being allocated.
					StringArr = readBytes(buff, buff.getInt());
					String ex = new String(StringArr);
					LXProjectPlanBean bean = new LXProjectPlanBean();
					// Type 1 marks these rows, and getLastDateFromDB filters on type=1.
					bean.setType(1);
					long lCreateDate = StringToolKit.OLEtoUTC(createdate).getTime();
					bean.setCreatedate(lCreateDate);
					long lLastEditDate = StringToolKit.OLEtoUTC(lasteditdate).getTime();

					bean.setLasteditdate(lLastEditDate);
					// Saves the raw double edit date only when it is newer than the stored one.
					// After a batch, the stored date is therefore the largest seen, unless some
					// record carried 0.
					setLastDate(lasteditdate);
					long lBeginDate = StringToolKit.OLEtoUTC(begintime).getTime();
					bean.setStartdate(lBeginDate);
					long lEndDate = StringToolKit.OLEtoUTC(endtime).getTime();
					bean.setEnddate(lEndDate);
					bean.setOrgid(orgid);
					bean.setProjectid(projectid);
					bean.setProjecttype(projecttype);
					bean.setCommittelist(committelist);
					bean.setCompletionrate(completionrate);
					bean.setCreateumid(createumid);
					bean.setDatasource(datasource);
					bean.setReferlist(referlist);
					bean.setReferstatue(referstatue);
					bean.setSmsg(smsg);
					bean.setSname(sname);
					bean.setStatus(status);
					bean.setExtra(ex);
					Logger.i("protocol"," count:"+count+" etype:"+etype+" projectid:"+projectid+" Ex:"+ex);
					Logger.i("protocol","projecttype:"+projecttype+" createumid:"+createumid+" sname:"+sname+" smsg:"+smsg+
							" begintime:"+begintime+" endtime:"+endtime+" datasource:"+datasource);
					Logger.i("protocol","committelist:"+committelist+" referlist:"+referlist+" completionrate:"+completionrate+
							" status:"+status+" createdate:"+createdate+" lasteditdate:"+lasteditdate+" referstatue:"+referstatue);
					
					for(String key : event.keySet()){
						event.get(key).onGetMyViewPlan(etype,bean);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Returns true even when decoding failed partway, because the exception is only printed.
		return true;
	}
	
	
	public void getMyViewPlan(){
			int umid = DataManager.getInstance().mySelf().UMId();
			int orgId = MyApp.myApp.getOrgid();
			int type = 2;
			long lastDatel = getLastDateFromDB(orgId);
			double lastDate = ProjectPlanDataUtils.long2Double(lastDatel);
			Logger.i("getMyViewPlan:"+lastDate);
			sendGetMyViewPlan(umid,orgId,type,lastDate,0,0);
	}
	
	public void sendGetMyViewPlan(int umid,int orgid,int type,double lastdate,int page,int count){
		try {
			Logger.i("protocol","sendGetMyViewPlan Start umid:"+umid+" orgid:"+orgid+" type:"+type+
					" lastdate:"+lastdate+" page:"+page+" count:"+count);
			// Uses the same 11-byte payload as own-plan requests: lastdate 8, page 2, count 1, so
			// len is 25. getMyViewPlan passes 0 for both page and count.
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
			Logger.e("sendGetMyViewPlan Send Data Exception");
		}
		Logger.d("sendGetMyViewPlan Send Data");
	}
	
	public static String TAG = "Protocol_GetMyViewPlan";
	public static double getLastDate(){
		return ProjectPlanDataUtils.getLastDate(TAG, 0);
	}
	
	public static void setLastDate(double date){
		// A date of 0 resets the stored time; any other date is kept only if it is larger.
		if(getLastDate()<date || date == 0){
			ProjectPlanDataUtils.setLastDate(TAG, 0,date);
		}
	}
	
	private static byte[] readBytes(ByteBuffer buff, int size){
		// Rejects negative sizes and sizes past the remaining bytes before allocating, so parse
		// ends through its catch.
		if(size < 0 || size > buff.remaining()){
			throw new BufferUnderflowException();
		}
		byte[] arr = new byte[size];
		buff.get(arr);
		return arr;
	}
	
	private long getLastDateFromDB(int orgid){
		long ret = 0;
		// Returns 0 without an app, for a non-positive orgid or when no type-1 rows exist.
		// Otherwise it returns the newest row's lasteditdate.
		if(MyApp.myApp != null && orgid>0){
			FinalDb db = MyApp.db;
			if(db==null){
				 db = DBWorker.getInstance().initAfinalDB(MyApp.myApp);
			}
			List<LXProjectPlanBean> list = db.findAllByWhere(LXProjectPlanBean.class, "orgId="+orgid+" and type=1", "lasteditdate desc");
			if(list.size()>0){
				LXProjectPlanBean note = list.get(0);
				if(note!=null){
					Logger.O("note!=null Protocol_GetMyViewPlan getLastDateFromDB:"+note.getLasteditdate());
					ret = note.getLasteditdate();
				}
			}
		}
		return ret ;
	}
	
	}
