/*
 * Sends create, edit and delete requests for a project plan, using command byte 0x7C with sub-type
 * 0, and decodes the server's result reply. addPlan, editPlan and deletePlan convert the bean's
 * start and end dates to OLE doubles and pass its fields to sendManagerPlan, which frames the
 * request and sends it over TCP. parse reads the operation kind, project id and result code from
 * the reply and passes them to each listener in event. A failure in one listener is kept from the
 * others.
 */
package cn.beldano.umlx.protocol.project.plan;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.HashMap;

public class Protocol_ManagerPlan  implements I_umProtocol{

	@Override
	public byte type() {
		// This is the same command byte as the other plan protocols; the sub-type byte after the
		// header ids tells them apart.
		return (byte)0x7C;
	}
	
	public HashMap<String, ManagerPlan> event = new HashMap<String, Protocol_ManagerPlan.ManagerPlan>(2);
	
	
	
	@Override
	public boolean parse(byte[] data, int len) {

		try {
			
			ByteBuffer buff = ByteBuffer.wrap(data, 0, len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			byte pId=buff.get();
			int orgid=buff.getInt();
			int umid=buff.getInt();
			int type=buff.get();
			int etype=buff.get();
			int projectid=buff.getInt();
			// The result is a signed byte handed to listeners unchanged; its meaning is not
			// interpreted here.
			int result=buff.get();
			
			Logger.i("protocol", "Protocol_ManagerPlan"+" parse umid:" + umid+ " orgid:" + orgid + " type:" + type+ " etype:"+etype +" projectid:" + projectid + " result:"+result );
			

			for (String key : event.keySet()) {
				// Each listener call has its own catch, so one failing listener does not stop the
				// rest from being notified.
				try {
					event.get(key).onManagerPlanResponse(result, orgid, projectid, etype);
				} catch (Exception e) {
					Logger.d("Protocol_ManagerPlan listener get a exception:");
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			Logger.d("Protocol_ManagerPlan parse get a exception:");
			e.printStackTrace();
		}
		// Returns true even when decoding failed, since the outer catch only logs.
		return true;
	}
	
	
	public static final int PLAN_ADD 	= 0;		// 增
	public static final int PLAN_EDIT 	= 1;		// 改
	public static final int PLAN_DELETE	= 2;		// 删
	
	public void addPlan(LXProjectPlanBean bean){
		
		// If a date fails to parse, the unconverted date stays 0 (the end date too when the start
		// fails), and the request is still sent.
		double dStart = 0;
		double dEnd = 0;
		try {
			dStart = StringToolKit.UTCtoOLE(bean.getStartdate());
			dEnd = StringToolKit.UTCtoOLE(bean.getEnddate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Project id 0 is sent for a new plan, while edit and delete pass the bean's own id.
		sendManagerPlan(PLAN_ADD, 0, bean.getProjecttype(), bean.getSname(), bean.getSmsg(), dStart, dEnd, 
				bean.getDatasource(), bean.getCommittelist(), bean.getReferlist(), bean.getExtra());
		Logger.d("Protocol_ManagerPlan", "addPlan:" + TaxLoader.superToString(bean));
	}
	
	public void editPlan(LXProjectPlanBean bean){
		double dStart = 0;
		double dEnd = 0;
		try {
			dStart = StringToolKit.UTCtoOLE(bean.getStartdate());
			dEnd = StringToolKit.UTCtoOLE(bean.getEnddate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		sendManagerPlan(PLAN_EDIT, bean.getProjectid(), bean.getProjecttype(), bean.getSname(), bean.getSmsg(), dStart, dEnd, 
				bean.getDatasource(), bean.getCommittelist(), bean.getReferlist(), bean.getExtra());
		Logger.d("Protocol_ManagerPlan", "editPlan:" + TaxLoader.superToString(bean));
	}
	
	public void deletePlan(LXProjectPlanBean bean){
		double dStart = 0;
		double dEnd = 0;
		try {
			dStart = StringToolKit.UTCtoOLE(bean.getStartdate());
			dEnd = StringToolKit.UTCtoOLE(bean.getEnddate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		sendManagerPlan(PLAN_DELETE, bean.getProjectid(), bean.getProjecttype(), bean.getSname(), bean.getSmsg(), dStart, dEnd, 
				bean.getDatasource(), bean.getCommittelist(), bean.getReferlist(), bean.getExtra());
	}
	

	public void sendManagerPlan(int etype,int projectid,int projecttype,
			String sname,String msg,double begindate,double enddate,
			String datasource,String commitList,String referList,String extra){

		try {
			// Any exception from here on, including one from these lookups, is logged, and the
			// request is not sent.
			int umid = DataManager.getInstance().mySelf().UMId();
			int orgid = MyApp.myApp.getOrgid();
			int type = 0;
			Logger.i("protocol","sendManagerPlan"+" Start umid:" + umid+ " orgid:" + orgid + " type:" + type + " etype:"+etype +" projectid:" + projectid+" "
					+ "\nprojecttype:"+projecttype+" sname:"+sname+" msg:"+msg+" begindate:"+begindate+" enddate:"+enddate+" datasource:"+datasource+" "
					+ "\ncommitList:"+commitList+" referList:"+referList+" extra:"+extra);

			byte[] nameArr = sname.getBytes();
			byte[] msgArr = msg.getBytes();
			// The message is encrypted before its length is taken, so its 2-byte length prefix
			// counts encrypted bytes, not the original text.
			msgArr = SimpleCrypto.encrypt(msgArr);
			byte[] datasourceArr = datasource.getBytes();
			byte[] commitListArr = commitList.getBytes();
			byte[] referListArr = referList.getBytes();
			byte[] extraArr = extra.getBytes();

			// Body size: 7 = etype 1 + project id 4 + project type 1 + name length 1, then the
			// name, 2 + message, two 8-byte dates, three 2-byte-prefixed strings and a
			// 4-byte-prefixed extra. With every string empty and an encrypted message of n bytes
			// this is 7+2+n+16+6+4 = 35+n.
			int allsizse = 7+nameArr.length+2+msgArr.length+8+8+2+datasourceArr.length+2+commitListArr.length
					+2+referListArr.length+4+extraArr.length;

			// Adds the same 14-byte header as the other plan requests: command byte, orgid, umid,
			// type and body size.
			int len = 14 + allsizse;

			ByteBuffer buff = ByteBuffer.allocate(len);

			buff.order(ByteOrder.LITTLE_ENDIAN);

			buff.put(type());

			buff.putInt(orgid);

			buff.putInt(umid);

			buff.put((byte) type);

			buff.putInt(allsizse);
			/**---------data-------**/

			buff.put((byte)etype);

			buff.putInt(projectid);

			buff.put((byte)projecttype);

			// The name has a one-byte length prefix, the message and the three lists have two-byte
			// prefixes, and extra has a four-byte one, matching the terms summed in allsizse.
			buff.put((byte)nameArr.length);
			buff.put(nameArr);

			buff.putShort((short)msgArr.length);
			buff.put(msgArr);

			buff.putDouble(begindate);

			buff.putDouble(enddate);

			buff.putShort((short)datasourceArr.length);
			buff.put(datasourceArr);

			buff.putShort((short)commitListArr.length);
			buff.put(commitListArr);

			buff.putShort((short)referListArr.length);
			buff.put(referListArr);

			buff.putInt(extraArr.length);
			buff.put(extraArr);


			buff.flip();

			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);


			Logger.d("sendManagerPlan Send Data");
		} catch (Exception e) {
			Logger.d("sendManagerPlan get a exception:");
			e.printStackTrace();
		}
		Logger.d("sendManagerPlan End" );
	}

	
	
	public interface ManagerPlan{
		void onManagerPlanResponse(int result,int orgid,int projectid,int etype);
	}
	
}
