/*
 * Encodes an enterprise create or edit request from an EnterpriseInfoBean as length-prefixed
 * little-endian fields and sends it over the core TCP connection; parse reads the fixed-size reply
 * and forwards type, result, the header's user id, organization id and version to every listener
 * in event. registerEnterprise and modifyEnterprise differ only in the operation byte they pass to
 * sendRegisterRequest.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class Protocol_ERegister implements I_umProtocol {

	public static byte MODE_REGISTER = 0x01;
	public static byte MODIFY_NEW = 0; 
	public static byte MODIFY_EDIT = 1;
	public static byte MODIFY_DELETE = 2;
	
	public interface RegisterListener{
		public void onRegisterResponse(int type,int result,int registrantid,int orgid,int version);
	}
	
	public HashMap<String,RegisterListener> event = new HashMap<String, Protocol_ERegister.RegisterListener>();
	
	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// Messages whose first byte is not the enterprise protocol id are rejected before any
		// decoding.
		if (msg[0] != type()) {
			return false;
		} else {
			Logger.d("Protocol_ERegister parse start");
			ByteBuffer buff;
			try {
				buff = ByteBuffer.wrap(msg, 0, length);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				byte protocol_id = buff.get();
				// The 4-byte header field after the protocol byte is passed to listeners as
				// registrantid.
				int umid = buff.getInt();
				int type = buff.get();
				int result = buff.get();
				int orgid = buff.getInt();
				int version = buff.getInt();
				Logger.i("Protocol_ERegister data:"+protocol_id+","+umid+","+type+","+result+","+orgid+","+version);
				if(event.size() > 0){
					for(Map.Entry<String,RegisterListener> me : event.entrySet()){
						me.getValue().onRegisterResponse(type, result, umid, orgid, version);
					}
				}
			} catch (Exception e) {
				// A reply shorter than the 15 bytes read above, or a listener that throws, ends
				// here with false.
				Logger.e("Protocol_ERegister get exception:");
				e.printStackTrace();
				Logger.d("Protocol_ERegister parse end");
				return false;
			}

			return true;
		}
	}
	
	/**
	 * 注册企业
	 * @param enterpriseInfoBean 企业信息
	 * @param userid 注册人id
	 */
	public void registerEnterprise(int userid,EnterpriseInfoBean enterpriseInfoBean){
		sendRegisterRequest(MODIFY_NEW, userid, enterpriseInfoBean);
	}
	
	/**
	 * 修改企业信息
	 * @param enterpriseInfoBean 企业信息
	 * @param userid 注册人id
	 */
	public void modifyEnterprise(int userid,EnterpriseInfoBean enterpriseInfoBean){
		sendRegisterRequest(MODIFY_EDIT, userid, enterpriseInfoBean);
	}
	
	public void sendRegisterRequest(byte type,int userid,EnterpriseInfoBean bean){
		Logger.d("Register Enterprise Start");
		try{
			
			// A null in name, short name, either password, the creator fields or extra info makes
			// getBytes throw inside the try, so nothing is sent.
			String name = bean.getName();
			int name_len = name.getBytes().length;
			
			String shortName = bean.getShortname();
			int shortName_len = shortName.getBytes().length;
			
			boolean isDiyServer = bean.getDiyServer();
			
			String ip = bean.getServerIp();
			int ip_len = 0;
			// A null address or the literal string "null" counts as absent, giving length 0 and no
			// address bytes.
			if(ip != null && !"null".equals(ip)){
				ip_len = ip.getBytes().length;
			}
			String portStr = bean.getServerPort();
			// This default is used when the port string is missing or not a number.
			int port = 4665;
			try{
				port = Integer.parseInt(portStr);
			}catch(Exception e){
			}
			
			String controlPwd = bean.getControlPwd();
			int controlPwd_len = controlPwd.getBytes().length;
			
			String userPwd = bean.getUserPwd();
			int userPwd_len = userPwd.getBytes().length;
			
			String createName = bean.getCreateName();
			int createName_len = createName.getBytes().length;
			
			String createPhone = bean.getCreatePhone();
			int createPhone_len = createPhone.getBytes().length;
			
			String createTel = bean.getCreateTel();
			int createTel_len = createTel.getBytes().length;
			
			String extraInfo = bean.getExtraInfo();
			int extraInfo_len = extraInfo.getBytes().length;
			
			// The constants add to 22 bytes, matching the fixed fields: the operation byte, the
			// 4-byte org id, nine one-byte lengths or flags, the 4-byte port and the 4-byte
			// extra-info length.
			int len = 2 + name_len + 1 + shortName_len + 1 + 1 + ip_len + 4 + 1 + controlPwd_len + 1 + userPwd_len + 4 + 4 + 1 + createName_len + 1 + createPhone_len + 1 + createTel_len + extraInfo_len;
			// Adds the 10-byte header (protocol id, user id, mode, length), which the length field
			// itself does not count.
			int length = 1 + 4 + 1 + 4 + len;
			
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());//1
			buff.putInt(userid);//2
			buff.put(MODE_REGISTER);//3
			buff.putInt(len);//4
			
			buff.put(type);//1 type
			//如果是new.那么企业id是0
			if(type == MODIFY_EDIT){
				buff.putInt(bean.getOrgId());
			}else{
				buff.putInt(0);
			}
			
			
			// Lengths are byte counts under the default charset written as single bytes, so each
			// string's encoding must fit in one byte.
			buff.put((byte) name_len);//1
			buff.put(name.getBytes());
			buff.put((byte) shortName_len);//1
			buff.put(shortName.getBytes());
			buff.put(isDiyServer?((byte)1):((byte)0));//1
			buff.put((byte) ip_len);
			if(ip_len>0){
				buff.put(ip.getBytes());
			}
			buff.putInt(port);//4
			buff.put((byte) controlPwd_len);//1
			buff.put(controlPwd.getBytes());
			buff.put((byte) userPwd_len);//1
			buff.put(userPwd.getBytes());
			buff.put((byte) createName_len);//1
			buff.put(createName.getBytes());
			// Creator fields go out as name, then tel, then phone; keep this order when changing
			// the layout.
			buff.put((byte) createTel_len);//1
			buff.put(createTel.getBytes());
			buff.put((byte) createPhone_len);//1
			buff.put(createPhone.getBytes());
			buff.putInt(extraInfo_len);//4
			buff.put(extraInfo.getBytes());

			buff.flip();
			Logger.d("Register Enterprise Send Data");
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		}catch(Exception e){
			Logger.e("Register Enterprise get a exception:");
			e.printStackTrace();
		}
		Logger.d("Register Enterprise End");
	}

}
