/*
 * Fetches one staff member's profile by umid and hands it to listeners as a StaffInfoBean.
 * sendPersonInfoRequest sends a 20-byte packet with type 0x57 and cast type 0x29 that carries the
 * org id and the queried umid. parse reads the result and the JSON reply, fills a bean using the
 * org id from the header, and calls every listener in event.
 */
package cn.beldano.enterprise.protocol.orginfo;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 定义获取员工信息Protocol
 *
 */
public class Protocol_QueryPersonInfo implements I_umProtocol {
	//事件类型
	public interface QueryPersonInfoListener{
		public void OnQueryPersonInfo(int result  , StaffInfoBean staff);
	}
	//事件集合
	public  HashMap<String, QueryPersonInfoListener> event ;
	
	public Protocol_QueryPersonInfo(){
		event = new HashMap<String, Protocol_QueryPersonInfo.QueryPersonInfoListener>(2);
	}
	@Override
	public byte type() {
		return (byte)0x57;
	}

	@Override
	public boolean parse(byte[] msg, int len) {
		if(msg[0]!=this.type())return false;
		ByteBuffer buffer = ByteBuffer.wrap(msg, 0, len);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.get();
		// Reply layout after the type byte: sender id int, an ignored byte, org id int, result
		// byte, signed short JSON length, then JSON in the platform default charset.
		int sendid = buffer.getInt();
		buffer.get();
		int orgid = buffer.getInt();
		int result = buffer.get();
		int jlen = buffer.getShort();
		String json = "";
		if(jlen>0){
			byte[] juser = new byte[jlen];
			buffer.get(juser);
			json = new String(juser);
		}
		StaffInfoBean staff = null;
		if(json.length()>0){
			JSONObject jo;
			try {
				jo = new JSONObject(json);
				if(jo!=null){
					// Every key below is required. A missing key throws after staff has been
					// created; staff is then reset to null so listeners never get a partly filled one.
					staff = new StaffInfoBean();
					staff.setEnterpriseId(orgid);
					staff.setUmid(jo.getInt("umid"));
					staff.setGroupNo(jo.getString("deptno"));
					staff.setName(jo.getString("name"));
					staff.setStaffNo(jo.getString("userid"));
					staff.setPhone(jo.getString("phone"));
					staff.setTel(jo.getString("tel"));
					staff.setJob(jo.getString("job"));
					staff.setType(jo.getInt("usertype"));
					staff.setAddress(jo.getString("address"));
					staff.setEmail(jo.getString("email"));
					staff.setStaffIndex(jo.getInt("order"));
					staff.setScompany(jo.getString("company"));
					staff.setPhonevisible(jo.getInt("isvisible"));
					if(jo.has("isvisible")){
						// Version is |isvisible - 1|: 1 gives 0, 0 gives 1, 2 gives 1.
						staff.setVersion(Math.abs(jo.getInt("isvisible")-1));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				staff = null;
			}
		}
		// Listeners are called even when staff is null, whether from missing JSON or a parse
		// error, so they must check it alongside result.
		if(event.size()>0){
			for(QueryPersonInfoListener ibs : event.values()){
				ibs.OnQueryPersonInfo(result , staff);
			}
		}
		return true;
	}
	/**
	 * 发送员工信息请求
	 * @param queryUmid
	 */
	public void sendPersonInfoRequest(int queryUmid , int orgid){
		try {
			//type+umid+casttype(0x29)+length+orgid+queryumid+jlength
			ByteBuffer buffer = ByteBuffer.allocate(20);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			/***********************************/
			buffer.put(this.type());
			buffer.putInt(DataManager.getInstance().mySelf().UMId());
			buffer.put((byte)0x29);
			buffer.putInt(10);
			buffer.putInt(orgid);
			buffer.putInt(queryUmid);
			//jlength,short
			buffer.putShort((short)0);
			/**************************************/
			buffer.flip();
			Core.getInstance().Tcp().sendData(buffer.array(), 0, buffer.limit(),(byte)0x06);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
