/*
 * Builds little-endian enterprise login requests, either direct or sub-account, and sends them
 * over the core TCP connection; parse decodes the server's login reply into an EnterpriseInfoBean
 * and hands it, with the reply type and result, to each listener in event.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_ELogin implements I_umProtocol {

	public static byte MODE_LOGIN = 2;//直接登录
	public static byte MODE_LOGIN_SUB = 3;//子账号登录
	
	/**
	 * Listeners are keyed by caller-chosen strings, so reusing a key replaces the earlier
	 * listener.
	 */
	public HashMap<String,LoginListener> event = new HashMap<String, Protocol_ELogin.LoginListener>();
	
	public interface LoginListener{
		public void onLoginResponse(int type,int result,EnterpriseInfoBean bean);
	}
	
	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			// Skips the protocol byte and a 4-byte field; the first byte is not checked against
			// type() here.
			buff.get();
			buff.getInt();
			int type = buff.get();
			int result = buff.get();
			// Any nonzero result reaches listeners as result 1 with a null bean, and no payload is
			// read.
			if(result != 0){
				for(String key:event.keySet()){
					event.get(key).onLoginResponse(type, 1, null);
				}
				return false;
			}
			
			//data
			buff.get();
			int orgid = buff.getInt();
			int version = buff.getInt();
			
			// Name, short name and server address each have a one-byte length prefix; a zero
			// length leaves the array null and the bean gets an empty string.
			int nameSize = Common.unsignedToBytes(buff.get());
			byte[] nameArgs = null;
			if(nameSize>0){
				nameArgs = new byte[nameSize];
				buff.get(nameArgs);
			}
			
			int shortSize = Common.unsignedToBytes(buff.get());
			byte[] shortArgs = null;
			if(shortSize>0){
				shortArgs = new byte[shortSize];
				buff.get(shortArgs);
			}
			
			int serverType = buff.get();
			
			int ipSize = Common.unsignedToBytes(buff.get());
			byte[] ipArgs = null;
			if(ipSize>0){
				ipArgs = new byte[ipSize];
				buff.get(ipArgs);
			}
			
			int port = buff.getInt();
			
			int exSize = buff.getInt();
			byte[] exArgs = null;
			// The 4-byte extra length is checked against the bytes left before allocating; a
			// negative size passes the check but is never read.
			if(exSize > buff.remaining()){
				throw new BufferUnderflowException();
			}
			if(exSize>0){
				exArgs = new byte[exSize];
				buff.get(exArgs);
			}
			
			// Optional trailer: a 2-byte length and that many JSON bytes, decoded with the default
			// charset and given to ProtocolUtil.parseJson with mode 2.
			if(buff.remaining() > 0){
				int jsonsize = buff.getShort();
				byte[] jsonByte = new byte[jsonsize];
				buff.get(jsonByte);
				String json = new String(jsonByte);
				Logger.i("protocol", type() + " -----" + "Protocol_ELogin:3>> json:" + json);
				ProtocolUtil.parseJson(json, 2);
			}
			
			EnterpriseInfoBean bean = new EnterpriseInfoBean();
			bean.setOrgId(orgid);
			bean.setVersion(version);
			if(nameSize > 0){
				bean.setName(new String(nameArgs));
			}else{
				bean.setName("");
			}
			
			if(shortSize > 0){
				bean.setShortname(new String(shortArgs));
			}else{
				bean.setShortname("");
			}
			
			bean.setDiyServer(serverType == 1);
			
			if(ipSize > 0){
				bean.setServerIp(new String(ipArgs));
			}else{
				bean.setServerIp("");
			}
			
			bean.setServerPort(""+port);
			
			if(exSize > 0){
				bean.setRemark(new String(exArgs));
			}else{
				bean.setRemark("");
			}
			for(String key:event.keySet()){
				event.get(key).onLoginResponse(type, result, bean);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		// Exceptions are caught and printed and true is still returned; listeners hear nothing if
		// the failure comes before the final loop.
		return true;
	}
	
	/**
	 * 
	 * @param umid	要登录的账户id
	 * @param orgid	要登录的账号归属的组织id
	 * @param pwd	密码
	 */
	public void sendLogin(int umid, int orgid, String pwd){
		try{
			Logger.d("Login Enterprise Start");
			byte[] pwdArgs = pwd.getBytes();
			// the length field here covers the whole packet, header included
			int len = 1 + 4 + 1 + 4 + 4 + 1 + pwdArgs.length + 1;
			
			// With a 3-byte password, len is 1+4+1+4+4+1+3+1 = 19, which is both the buffer size
			// and the written length field.
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);//要登录的账户id
			buff.put(MODE_LOGIN);
			buff.putInt(len);
			buff.putInt(orgid);//要登录的企业
			// The password's byte length, not its character count, goes into a single byte.
			buff.put((byte) pwdArgs.length);
			buff.put(pwdArgs);
			buff.put((byte) 0);//状态
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
			Logger.d("Login Enterprise Send Data");
		}catch(Exception e){
			Logger.d("Login Enterprise get a exception:");
			e.printStackTrace();
		}
		Logger.d("Login Enterprise End");
	}
	/**
	 * 自定义服务器登陆
	 * @param umid	要登录的账户id
	 * @param orgid	要登录的账号归属的组织id
	 * @param userid	子账号
	 * @param pwd	密码
	 */
	public void sendDiyLogin(int umid, int orgid,String userid,String pwd){
		try{
			Logger.d("Login Enterprise Start");
			byte[] userIdArgs = userid.getBytes();
			byte[] pwdArgs = pwd.getBytes();
			// Here the length field counts only the payload, which ends with a 4-byte zero.
			int len = 4 + 1 + userIdArgs.length + 1 + pwdArgs.length + 4;
			
			// Adds the 10-byte header; user id "u1" and password "pw" give len 14 and a 24-byte
			// packet.
			int length = 1 + 4 + 1 + 4 + len;
			
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);//要登录的账户id
			buff.put(MODE_LOGIN_SUB);
			buff.putInt(len);
			buff.putInt(orgid);//要登录的企业
			buff.put((byte) userIdArgs.length);
			buff.put(userIdArgs);
			buff.put((byte) pwdArgs.length);
			buff.put(pwdArgs);
			buff.putInt(0);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
			Logger.d("Login Enterprise Send Data");
		}catch(Exception e){
			Logger.d("Login Enterprise get a exception:");
			e.printStackTrace();
		}
		Logger.d("Login Enterprise End");
	}
}
