/*
 * Asks the server which departments and staff the current user may view and reports the answer to
 * listeners. GetAuthorityStaffRequest reads the org id from MyApp and the user's UMId from
 * DataManager, then sends a packet with type 0x57 and cast type 0x42. parse splits the reply's
 * JSON into three list strings and calls every listener in event.
 */
package cn.beldano.enterprise.protocol.orginfo;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义获取有权限查看的员工Protocol,
 *
 */
public class Protocol_GetAuthorityStaff implements I_umProtocol {
	//事件类型
	public interface GetAuthorityStaffListener{
		public void OnGetAuthorityStaffResponse(int result,String deptlist,String alldeptlist,String umidlist);
	}
	//事件集合
	public  HashMap<String, GetAuthorityStaffListener> event ;
		
	public Protocol_GetAuthorityStaff()
	{
		event = new HashMap<>();
	}
	
	@Override
	public byte type() {
		return (byte)0x57;
	}

	@Override
	public boolean parse(byte[] msg, int len) {
		if(msg[0]!=this.type())return false;
		String j_result = "";
		String a_deptlist = "";
		String d_alldeptlist = "";
		String u_umlist = "";
		// Reply layout after the type byte: org id int, cast type byte, data size int, result
		// byte, signed short JSON length, then JSON in the platform default charset. Only the
		// first byte is compared with type().
		ByteBuffer buffer = ByteBuffer.wrap(msg, 0, len);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.get();
		int orgid = buffer.getInt();
		byte castType = buffer.get();
		int alldata = buffer.getInt();
		int result = buffer.get();
		int jlength = buffer.getShort();
		j_result = "";
		if(jlength > 0){
			byte[] bj_result = new byte[jlength];
			buffer.get(bj_result);				
			j_result = new String(bj_result);				
		}
		
		int  authorizedatas= 0;;
		if(j_result.length()>0)
		{
			try{
				JSONObject object =  new JSONObject(j_result);
				authorizedatas = object.getInt("alldate");
				a_deptlist = object.getString("deptlist");
				d_alldeptlist = object.getString("alldeptlist");
				u_umlist = object.getString("umidlist");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Listeners are skipped when alldate is 1. With no JSON, authorizedatas stays 0, so
		// listeners get the result and three empty strings. A JSON error keeps only the fields
		// read before it.
		if(event.size()>0 && authorizedatas!=1){
			for(GetAuthorityStaffListener ibs : event.values()){
				ibs.OnGetAuthorityStaffResponse(result,a_deptlist,d_alldeptlist,u_umlist);
			}
		}
		return true;
	}
	
	
	/**
	 * 发送获取有权限查看的员工数据请求
	 */
	public void GetAuthorityStaffRequest()
	{
		try {
			//type+umid+casttype+length+orgid
			int orgid =MyApp.myApp.getOrgid();
			int umid = DataManager.getInstance().mySelf().UMId();
			// 14 bytes: 1 type + 4 UMId + 1 cast type + 4 length + 4 org id. The length value 4
			// counts only the org id.
			ByteBuffer buffer = ByteBuffer.allocate(14);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			/************************************/
			buffer.put(this.type());
			buffer.putInt(umid);
			buffer.put((byte)0x42);
			buffer.putInt(4);
			buffer.putInt(orgid);
			/*********************************/
			buffer.flip();
			Core.getInstance().Tcp().sendData(buffer.array(), 0, buffer.limit(),(byte)0x06);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
	}

}
