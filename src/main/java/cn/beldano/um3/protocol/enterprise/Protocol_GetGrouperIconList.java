/*
 * Fetches the list of organisation members whose icons changed since a stored timestamp, and marks
 * those icons for reloading. sendGetIconListRequest sends operation 0x18 with the stored lastdate
 * wrapped in JSON. parse reads the returned member ids and upserts one IconBean per id inside a
 * single database transaction, then tells the icon loader about each one. For update type 1 it
 * stores the server's new lastdate through setLastDate, so the next request carries the newer
 * date.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.IconBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;

import com.afinal.FinalDb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Protocol_GetGrouperIconList implements I_umProtocol{
	private static final String TAG = "Protocol_GetGrouperIconList";
	
	@Override
	public byte type() {
		
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type()) return false;
		
		// This method has no catch, so a short buffer throws BufferUnderflowException out to the
		// caller.
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);buff.order(ByteOrder.LITTLE_ENDIAN);
		/*协议码*/         								buff.get();
		/*操作人id*/       								buff.getInt();
		/*操作码*/         								buff.get();
		
		/* 公司id */										int orgid = buff.getInt();
		/*更新方式 1=头像*/                               byte up_type = buff.get();
		
		/* 数据个数*/										int curr_num = buff.getInt();
		
		// When the count is zero or negative, nothing is stored and the trailing JSON is not read,
		// so the saved lastdate stays unchanged.
		if(curr_num > 0){
			
			FinalDb db = MyApp.db;
			db.beginTransaction();
			try {
			
			for(int i = 0; i < curr_num; i++){
				int  info_umid = buff.getInt();

			IconBean bean = new IconBean();
			bean.setUmid(info_umid);
			bean.setOrgid(orgid);
			bean.setCanUpdate(true);
			bean.setType(up_type);
			// The upsert is keyed on umid and orgid. An existing row lends its id so update
			// overwrites it; otherwise a new row is saved.
			List<IconBean> list = MyApp.db.findAllByWhere(IconBean.class, "umid="+info_umid+" and orgid="+orgid);
			if(list.size() > 0){
				bean.setId(list.get(0).getId());
				db.update(bean);
			}else{
				db.save(bean);
			}
			
			MyApp.myApp.iconLoader.update(info_umid, bean);
			}
			
			} finally {
				// The finally block ends the transaction even when a read or database call throws
				// partway through the loop.
				db.endTransaction();
			}
			
			// The JSON length is a signed short. Zero or a negative value leaves josnStr empty and
			// skips the date update.
			if(up_type == 1){//last modify
				/*json string length*/ short josnlength = buff.getShort();
				String josnStr = "";
				if(josnlength > 0){
					byte[] josnbytes = new byte[josnlength];buff.get(josnbytes);
					josnStr = new String(josnbytes);
				}
				
				if(josnStr.length() > 0){
					try {
						JSONObject funcJsonObject = new JSONObject(josnStr);
						String mCreateDate = funcJsonObject.getString("lastdate");
						//更新本地时间戳;
						SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// The pattern carries no time zone, so the string is read in the device's
						// default zone and converted to epoch milliseconds.
						Date d = sf.parse(mCreateDate);
						setLastDate(d.getTime());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		return true;
	}
	
	public void getIconList(){
		try{
			if(MyApp.myApp != null)
				sendGetIconListRequest(MyApp.myApp.getOrgid());
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	请求更新列表，组织业务id 或用号码
	结构定义：
	u_int8_type 协议类型
	u_int32_type umid；操作人
	u_int8_type cmdcode；命令码：24
	u_int32_type 业务总数据长度 
	u_int32_type orgid/umid，公司id)
	u_int8_type 升级类型 1=头像 
	u_int16_type 以后以Json格式扩展的数据长度 url 字符串（exargs_len） 
	u_int8_type[exargs_len] 	json扩展数据 
	{“lastdate”:"yyyy-MM-dd HH:mm:ss"}
	*/
	private void sendGetIconListRequest(int orgid) throws Exception{
		Logger.i("protocol", "Protocol_GetGrouperAvatarList sendGetAvatarListRequest>>>>>");

		JSONObject funcJsonObject = new JSONObject();
		long lastdate = getLastDate();
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// With no stored date, getLastDate returns 0 and the epoch instant, formatted in the
		// device's zone, is what gets sent.
		String date = sf.format(new Date(lastdate));
			
		funcJsonObject.put("lastdate", date);
		String jString = funcJsonObject.toString();
		
		int jsonlength = jString.getBytes().length;
		
		// The buffer holds 17 bytes of fixed fields plus the JSON. The length field counts only
		// the body after the 10-byte header: orgid 4, type 1 and the short 2, plus the JSON.
		ByteBuffer buff = ByteBuffer.allocate(1+4+1+4+4+1+2+jsonlength);buff.order(ByteOrder.LITTLE_ENDIAN);
		/*协议码 1 */				buff.put(type());
		/*本身 id 4 */				buff.putInt(DataManager.getInstance().mySelf().UMId());
		/*操作码 1 */				buff.put((byte) 0x18);
		/*总长度 */					buff.putInt(4+1+2+jsonlength);
		/*更新项目 id  4 */			buff.putInt(orgid);
		/*更新 类型*/				buff.put((byte)1);
		/*lastdate长度 */			buff.putShort((short)jsonlength);
		/*lastdate */				buff.put(jString.getBytes());
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),6);	
	}
	
	public static long getLastDate(){
		// The value is stored under this class's key with index 1. The zero branch returns the
		// same number the else branch would, so the result is simply the stored value as a long.
		Double dou = ProjectPlanDataUtils.getLastDate("Protocol_GetGrouperIconList",1);
		Long zero = 0L;
		if(ProjectPlanDataUtils.double2Long(dou) == 0){
			return zero;
		}else{
			return ProjectPlanDataUtils.double2Long(dou);
		}
	}
	
	public static void setLastDate(long date){
		long lastdate = getLastDate();
		// The stored date only moves forward. With 5000 stored, a date of 3000 leaves 5000 in
		// place, while a date of 0 always overwrites it and resets it.
		if(lastdate < date || date == 0){
			ProjectPlanDataUtils.setLastDate("Protocol_GetGrouperIconList",1, ProjectPlanDataUtils.long2Double(date));
		}
	}
}
