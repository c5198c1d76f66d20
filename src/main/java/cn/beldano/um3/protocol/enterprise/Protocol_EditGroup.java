/*
 * Sends group add, edit and delete requests built from a GroupInfoBean through the shared exec
 * method, and these differ only in the operation byte; parse reads the fixed-size reply and
 * forwards type, result, org id and version to every listener in event.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_EditGroup implements I_umProtocol {

	public static byte MODE_GROUP_EDIT = 4;
	
	public static byte EDIT_TYPE_ADD = 0;
	public static byte EDIT_TYPE_EDIT = 1;
	public static byte EDIT_TYPE_DELETE = 2;
	
	public interface ModifyGroupListener{
		public void onModifyGroupResponse(int type,int result,int orgid,int version);
	}
	
	public HashMap<String,ModifyGroupListener> event = new HashMap<String, Protocol_EditGroup.ModifyGroupListener>();
	
	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		
		// Only messages tagged with the enterprise protocol id are decoded.
		if(msg[0] != type()){
			return false;
		}else{
			Logger.v("Protocol_EditGroup parse data start");
			try{
				ByteBuffer buff= ByteBuffer.wrap(msg, 0, length);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				int pid = buff.get();
				int umid = buff.getInt();
				int type = buff.get();
				int result = buff.get();
				int orgid = buff.getInt();
				int version = buff.getInt();
				Logger.i("Modify Group:"+pid+","+umid+","+type+","+result+","+orgid+","+version);
				Logger.v("Protocol_EditGroup parse data callback");
				for(String key:event.keySet()){
					event.get(key).onModifyGroupResponse(type, result, orgid,version);
				}
			}catch(Exception e){
				Logger.v("Protocol_EditGroup parse data get a exception:");
				e.printStackTrace();
				// On a decoding failure listeners still get a callback, with type -1 and zeros, so
				// every listener gets a reply even for a bad message.
				for(String key:event.keySet()){
					event.get(key).onModifyGroupResponse(-1, 0,0,0);
				}
				return false;
			}
			Logger.v("Protocol_EditGroup parse data end");
		}
		
		return true;
	}
	
	/**
	 * 添加
	 * @param umid 用户ID
	 * @param group 组信息
	 */
	public void AddGroup(int umid,GroupInfoBean group){
		exec(EDIT_TYPE_ADD, umid, group);
	}
	
	/**
	 * 编辑
	 * @param umid 用户ID
	 * @param group 组信息
	 */
	public void EditGroup(int umid,GroupInfoBean group){
		exec(EDIT_TYPE_EDIT, umid, group);
	}
	
	
	/**
	 * 删除
	 * @param umid 用户ID
	 * @param group 组信息
	 */
	public void DeleteGroup(int umid,GroupInfoBean group){
		exec(EDIT_TYPE_DELETE, umid, group);
	}
	
	private void exec(byte type,int umid,GroupInfoBean bean){
		Logger.v("Protocol_EditGroup start");
		try{
			String parentNo = bean.getParentNode();
			int parentNo_len = 0;
			// Parent node and remark are optional, so blank values send a zero length and no
			// bytes, while number and name must be non-null or getBytes throws and nothing is
			// sent.
			if(StringToolKit.notBlank(parentNo)){
				parentNo_len = parentNo.getBytes().length;
			}
			
			String No = bean.getNo();
			int no_len = No.getBytes().length;
			
			String name = bean.getName();
			int name_len = name.getBytes().length;
			
			String exData = bean.getRemark();
			int exSize = 0;
			if(StringToolKit.notBlank(exData)){
				exSize = exData.getBytes().length;
			}
			
			// The constants add to 12: the operation byte, the 4-byte enterprise id, three
			// one-byte lengths and the 4-byte remark length.
			int len = 1 + 4 + 1 + parentNo_len + 1 + no_len + 1 + name_len + 4 + exSize;
			// For no parent, number "01", name "Sales" and no remark, len is 12+2+5 = 19 and the
			// packet is 29 bytes.
			int length = 1 + 4 + 1 + 4 + len;
			ByteBuffer buff = ByteBuffer.allocate(length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put(MODE_GROUP_EDIT);
			buff.putInt(len);
			buff.put(type);
			buff.putInt(bean.getEnterpriseId());
			// String lengths are byte counts under the default charset, written as single bytes.
			buff.put((byte) parentNo_len);
			if(parentNo_len > 0){
				buff.put(parentNo.getBytes());
			}
			buff.put((byte) no_len);
			buff.put(No.getBytes());
			buff.put((byte) name_len);
			buff.put(name.getBytes());
			// The remark length is a 4-byte int, so it is not limited to one byte.
			buff.putInt(exSize);
			if(exSize>0){
				buff.put(exData.getBytes());
			}
			buff.flip();
			Logger.v("Protocol_EditGroup send data...bean.toString():"+bean.toString());
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		}catch(Exception e){
			Logger.e("Protocol_EditGroup get a exception:");
			e.printStackTrace();
		}
		Logger.v("Protocol_EditGroup end");
	}
}
