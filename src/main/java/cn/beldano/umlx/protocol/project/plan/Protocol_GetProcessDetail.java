/*
 * Requests and decodes the commit history of a project plan, using command byte 0x7C with sub-type
 * 3. getDetail looks up the newest commit time stored in the local database for the project and
 * passes it to getProcessdetail, which frames the request and sends it over TCP. parse decodes the
 * reply's records one by one, records the newest commit time through setLastDate, and hands each
 * record as a bean to every listener in event. Listeners must be in event before a reply arrives,
 * because parse notifies only those present at that moment.
 */
package cn.beldano.umlx.protocol.project.plan;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;

import com.afinal.FinalDb;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

public class Protocol_GetProcessDetail implements I_umProtocol {
	
	public static final String TAG = "Protocol_GetProcessDetail";

	@Override
	public byte type() {
		return (byte) 0x7C;// 124
	}
	
	/**
	 * Listeners are keyed by an arbitrary string; putting the same key again replaces the earlier
	 * listener, and HashMap iteration gives no fixed notification order.
	 */
	public HashMap<String, GetProcessDetail> event = new HashMap<String, Protocol_GetProcessDetail.GetProcessDetail>(2);
	
	@Override
	public boolean parse(byte[] data, int len) {

		
		try {
			
			ByteBuffer buff = ByteBuffer.wrap(data, 0, len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			// The reply is read from offset 0, so data must hold the whole packet including the
			// command byte; unlike the request built in getProcessdetail, no int size field is
			// read after the type byte.
			byte commandid=buff.get();
			int orgid=buff.getInt();
			int umid=buff.getInt();
			int type=buff.get();
			int projectid=buff.getInt();
			// This is read as a signed short, so a value with the high bit set comes out negative
			// and the loop below runs zero times, as it does for 0.
			int refercount=buff.getShort();
			Logger.i("protocol", "Protocol_GetProcessDetail" + " parse start orgid:" + orgid + " umid:" + umid + " type:" + type + " projectid:" + projectid + " refercount:" + refercount);
			if(refercount > 0){
				for(int i=0;i < refercount;i++)
				{
					
					byte[] StringArr;
					// The user id length prefix is a single unsigned byte.
					int bytesize = buff.get() & 0xFF;
					StringArr = new byte[bytesize];
					buff.get(StringArr);
					String userid = new String(StringArr);
					    
					bytesize = buff.getShort() & 0xFFFF;
					StringArr = new byte[bytesize];
					buff.get(StringArr);
					String	smsg = new String(StringArr);
					
					// This is a signed byte, so a wire value of 200 reads as -56.
					int	completionrate = buff.get();
					double committedate = buff.getDouble();
					int isdailylog = buff.get();
					// The extra field has a 4-byte length. A length larger than the bytes left
					// throws BufferUnderflowException, and a negative one fails at the array
					// allocation; the outer catch turns either into false, but listeners already
					// notified keep the earlier records.
					bytesize = buff.getInt();
					if (bytesize > buff.remaining()) {
						throw new BufferUnderflowException();
					}
					StringArr = new byte[bytesize];
					buff.get(StringArr);
					String	ex = new String(StringArr);
					
					setLastDate(projectid, committedate);
					
					LXProjectPlanCommitDetail bean = new LXProjectPlanCommitDetail();
					bean.setProjectid(projectid);
					// committedate arrives as an OLE-style day count and is converted to epoch
					// milliseconds for the bean, the same form getLastDateFromDB later reads back.
					long lCommitteDate = StringToolKit.OLEtoUTC(committedate).getTime();
					Logger.i("song", "项目计划 double：" + committedate + " 项目计划 long：" + lCommitteDate);
					bean.setCommittedate(lCommitteDate);
					setLastDate(projectid, committedate);
					
					bean.setCompletionrate(completionrate);
					bean.setUserid(userid);
					bean.setOrgid(orgid);
					bean.setSmsg(smsg);
					bean.setExtra(ex);
					bean.setIsdailylog(isdailylog);
					
					// A listener that throws ends this loop and all remaining records, because
					// only the outer catch handles it.
					for (String key : event.keySet()) {
						event.get(key).onGetProcessDetailResponse(bean);
					}
					
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG + " parse Exception");
			return false;
		}

		// This returns true only when every record was parsed.
		return true;
	}
	
	
	/**
	 * Sends a type 3 request whose lower bound is the newest commit time in the local database,
	 * converted to the double form used on the wire; 0 is sent when nothing is stored.
	 */
	public void getDetail(int projectId) {
		int type = 3;
		int umid = ProjectPlanDataUtils.getMyUmid();
		int orgid = ProjectPlanDataUtils.getOrgId();
		long lastDate_l = getLastDateFromDB(orgid, projectId);
		double lastDate = ProjectPlanDataUtils.long2Double(lastDate_l);
		Logger.e("getDetail projectId:" + projectId + " lastDate:" + lastDate);
		getProcessdetail(umid, orgid, type, projectId, lastDate, "");
	}
	
	/**
	 * 获取项目计划内的执行计划ID + 项目详情
	 * @param umid
	 * @param orgid
	 * @param type
	 * @param projectid
	 * @param lastdate
	 * @param extra
	 */
	public void getProcessdetail(int umid,int orgid,int type,int projectid,double lastdate,String extra)
	{
		
		try {
			
			Logger.i("protocol", "getProcessdetail" + " Start umid:" + umid + " orgid:" + orgid + " type:" + type+ " lastdate:"+lastdate +" projectid:" + projectid + " extra:"+extra);

			byte[] extraArr = extra.getBytes();
			
			// Body size: 4 bytes of project id + 8 bytes of date + 4 bytes of extra length = 16
			// (written as 8 + 8), plus the extra bytes, so an empty extra gives 16.
			int allsize = 8 + 8 + extraArr.length;
			
			// The 14-byte header is command byte 1 + orgid 4 + umid 4 + type 1 + body size 4, so
			// with an empty extra the packet is 30 bytes.
			int len = 14 + allsize;

			ByteBuffer buff = ByteBuffer.allocate(len);

			buff.order(ByteOrder.LITTLE_ENDIAN);

			buff.put(type());

			buff.putInt(orgid);

			buff.putInt(umid);

			buff.put((byte) type);

			buff.putInt(allsize);
			/**---------data-------**/
			buff.putInt(projectid);
			buff.putDouble(lastdate);
			buff.putInt(extraArr.length);
			buff.put(extraArr);

			// The buffer is sized exactly, so after flip the limit equals len and the whole array
			// is sent.
			buff.flip();

			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("getProcessdetail Send Data Exception");
		}

		Logger.d("getProcessdetail Send Data");
	}

	public interface GetProcessDetail{
		void onGetProcessDetailResponse(LXProjectPlanCommitDetail bean);
	}
	
	
	public static double getLastDate(int projectId) {
		return ProjectPlanDataUtils.getLastDate(TAG, projectId);
	}
	
	/**
	 * Stores date when it is later than the stored value, or when it is 0, which overwrites
	 * whatever was stored.
	 */
	public static void setLastDate(int projectId, double date) {
		if (getLastDate(projectId) < date || date == 0) {
			ProjectPlanDataUtils.setLastDate(TAG, projectId, date);
		}
	}
	
	/**
	 * 从数据库中取该项目最新一条提交记录的提交时间
	 */
	private long getLastDateFromDB(int orgid, int projectid){
		// An organisation id below 1 or a missing application context yields 0, which getDetail
		// then sends as the last date.
		if (1 > orgid || null == MyApp.myApp) {
			return 0;
		}
		
		FinalDb db = MyApp.db != null ? MyApp.db :  DBWorker.getInstance().initAfinalDB(MyApp.myApp);
		// The query is sorted by committedate descending, so element 0 is the newest commit; the
		// ids are joined straight into the where text.
		List<LXProjectPlanCommitDetail> list = db.findAllByWhere(
				LXProjectPlanCommitDetail.class, "orgId=" + orgid + " and projectid=" + projectid, "committedate desc");
		if(list.size() > 0){
			LXProjectPlanCommitDetail note = list.get(0);
			if(note != null){
				Logger.O("note!=null " + TAG +" getLastDateFromDB:"+note.getCommittedate());
				return note.getCommittedate();
			}
		}
		return 0;
	}
	
}
