/*
 * Asks the server how upgrade data should be fetched and tells listeners whether to use HTTP.
 * sendDataTypeRequest writes a 16-byte packet with type 0x57 and cast type 0x28. parse reads the
 * result and the optional JSON from the reply and calls every listener in event with result and
 * isHttp.
 */
package cn.beldano.enterprise.protocol.orginfo;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 定义获取升级数据方式Protocol,
 * 升级数据方式 ： 升级获取部门、员工管理组以及员工数据
 *
 */
public class Protocol_GetLoadDataType implements I_umProtocol {
	public interface GetLoadDataTypeListener{
		public void OnGetLoadDataTypeResponse(int result , boolean isHttp);
	}
	
	public  HashMap<String, GetLoadDataTypeListener> event ;
	
	public Protocol_GetLoadDataType(){
		event = new HashMap<String, Protocol_GetLoadDataType.GetLoadDataTypeListener>(2);
	}
	/**
	 * 发送获取升级数据方式请求
	 */
	public void sendDataTypeRequest(int umid , int orgId){
		try {
			//type+umid+casttype(0x28)+length(6)+orgid+jlength
			ByteBuffer buffer = ByteBuffer.allocate(16);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			/************************************/
			buffer.put(this.type());
			buffer.putInt(umid);
			buffer.put((byte)0x28);
			buffer.putInt(6);
			buffer.putInt(orgId);
			buffer.putShort((short)0);
			/*********************************/
			buffer.flip();
			Core.getInstance().Tcp().sendData(buffer.array(), 0, buffer.limit(),(byte)0x06);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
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
		byte b = buffer.get();
		// Reply layout here: org id int, an ignored byte, result byte, data size int, signed short
		// JSON length, then JSON in the default charset.
		int orgid = buffer.getInt();
		buffer.get();
		int result = buffer.get();
		int all = buffer.getInt();
		int jlen = buffer.getShort();
		String json = "";
		if(jlen>0){
			byte[] bytes = new byte[jlen];
			buffer.get(bytes);
			json = new String(bytes);
		}
		boolean isHttp = false;
		if(json.length()>0){
			JSONObject jo;
			try {
				jo = new JSONObject(json);
				// isHttp is true only when gettype is 1. A missing key, any other value or JSON
				// that fails to parse leaves it false.
				if(jo!=null && jo.has("gettype")){
					int gettype = jo.getInt("gettype");
					if(gettype==1)isHttp = true;
					else isHttp = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(event.size()>0){
			for(GetLoadDataTypeListener ibs : event.values()){
				ibs.OnGetLoadDataTypeResponse(result,isHttp);
			}
		}
		return true;
	}
	
	

}
