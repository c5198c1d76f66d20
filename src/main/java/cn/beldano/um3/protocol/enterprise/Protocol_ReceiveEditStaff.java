/*
 * Decodes staff-edit notifications from the enterprise channel into a StaffInfoBean and passes
 * each one to every listener in event. parse checks the leading type byte and reads a
 * little-endian header. Only for the staff-edit mode does it go on to read length-prefixed text
 * fields and an optional JSON extension block, build the bean, and call the listeners with it.
 * Listeners must be in event under a string key before messages arrive.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;

public class Protocol_ReceiveEditStaff implements I_umProtocol{

	/**
	 * Mode byte that follows the header. For any other value, parse returns true without building
	 * a bean or notifying anyone.
	 */
	public static byte MODE_STAFF_EDIT=0x10;

	/**
	 * These are the edit kinds carried in editType. Only EDIT_TYPE_DELETE changes how the bean is
	 * built, by setting its delete tag.
	 */
	public static byte EDIT_TYPE_ADD=0x00;
	public static byte EDIT_TYPE_EDIT=0x01;
	public static byte EDIT_TYPE_DELETE=0x02;
	
	public static byte EDIT_TYPE_OFF_ISSUE=0x04;
	
	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type())
			return false;
		Logger.v("protocol", "Protocol_ReceiveEditStaff parse start");
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			int pid=buff.get();
			int umid=buff.getInt();
			int type=buff.get();
			if(type==MODE_STAFF_EDIT){
				int editType=buff.get();
				int orgid=buff.getInt();
				// Text field lengths are unsigned single bytes, so each field holds 0 to 255
				// bytes. A length of 0 leaves the field as an empty string.
				int size=buff.get()&0xFF;
				byte[] byte3=new byte[size];
				buff.get(byte3);
				String userid=new String(byte3);
				Logger.v("Protocol_ReceiveEditStaff", "Modify staff response pid="+pid+",umid="+umid+",type="+type+",editType="+editType+",orgid="+orgid+",userid="+userid);
				String groupno="";
				size=buff.get()&0xFF;
				if(size>0){
					byte3=new byte[size];
					buff.get(byte3);
					groupno=new String(byte3);
				}
				String name="";
				size=buff.get()&0xFF;
				if(size>0){
					byte3=new byte[size];
					buff.get(byte3);
					name=new String(byte3);
				}
				String phone="";
				size=buff.get()&0xFF;
				if(size>0){
					byte3=new byte[size];
					buff.get(byte3);
					phone=new String(byte3);
				}
				String tel="";
				size=buff.get()&0xFF;
				if(size>0){
					byte3=new byte[size];
					buff.get(byte3);
					tel=new String(byte3);
				}
				String job="";
				size=buff.get()&0xFF;
				if(size>0){
					byte3=new byte[size];
					buff.get(byte3);
					job=new String(byte3);
				}
				int userType = buff.get();
				// The extension block has a four-byte length, unlike the one-byte text lengths. It
				// is parsed as JSON only when it begins with '{'; otherwise address, email and
				// company stay empty and order stays 0.
				size=buff.getInt();
				String address="";
				String email="";
				int order=0;
				String company="";
				if(size>0){
					byte3=new byte[size];
					buff.get(byte3);
					String extr=new String(byte3);
					if(extr.length()>0 && extr.startsWith("{")){
						JSONObject exjson=new JSONObject(extr);
						// getString and getInt throw when a key is absent, so all four keys must
						// be present. If one is missing, the exception reaches the catch, parse
						// returns false and no listener is called.
						address=exjson.getString("address");
						email=exjson.getString("email");
						order=exjson.getInt("order");
						company=exjson.getString("company");
					}
				}
				
				StaffInfoBean staff = new StaffInfoBean();
				
				staff.setEnterpriseId(orgid);
				staff.setGroupNo(groupno);
				staff.setJob(job);
				staff.setStaffNo(userid);
				staff.setTel(tel);
				staff.setName(name);
				staff.setPhone(phone);
				staff.setEmail(email);
				staff.setAddress(address);
				staff.setScompany(company);
				// The JSON order value is kept as the remark text; for example, order 3 becomes
				// "3".
				staff.setRemark(order + "");
				staff.setType(userType);
				staff.setUmid(umid);
				staff.setEditType(editType);
				// 1 marks the staff as deleted
				staff.setDeleteTag(editType==EDIT_TYPE_DELETE ? 1 : 0);
				
				for(ReceiveEditStaff e:event.values()){
					e.onReceiveModifyStaff(type, editType, orgid, userid, staff);
				}
			}
		}catch (Exception e) {
			// A read past the end of the buffer or malformed JSON ends up here, and the message
			// counts as not handled.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	
	/**
	 * Listeners are keyed by name, and a second listener put under the same key replaces the
	 * first.
	 */
	public HashMap<String,ReceiveEditStaff> event=new HashMap<String, Protocol_ReceiveEditStaff.ReceiveEditStaff>(2);
	
	public interface ReceiveEditStaff{
		public void onReceiveModifyStaff(int type, int editType, int orgid, String userid, StaffInfoBean staff);
	}
}
