/*
 * Decodes a department add, edit or delete notice carried as JSON and passes it to listeners as a
 * GroupInfoBean. parse acts only on sub-type 21. For that sub-type it reads the org id and a
 * length-prefixed JSON object, copies its fields into a new bean and calls every listener in
 * event.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 接收部门修改消息，返回添加，修改，删除消息
 *
 */
public class Protocol_ReceiveEditDepartment implements I_umProtocol {
	
	public interface IReceiveEditDepartment{
		void onReceiveModifyDepartment(GroupInfoBean gib);
	}
	/**
	 * Listeners keyed by a caller-chosen name, with initial capacity 2.
	 */
	public HashMap<String,IReceiveEditDepartment> event=new HashMap<String,IReceiveEditDepartment>(2);
	/**
	 * Values expected in the JSON "edittype" field; parse copies that field into the bean without
	 * checking it against these values.
	 */
	public static byte EDIT_TYPE_ADD = 0;
	public static byte EDIT_TYPE_EDIT = 1;
	public static byte EDIT_TYPE_DELETE = 2;


	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != this.type())
			return false;
		Logger.v("protocol","Protocol_ReceiveEditDepartment parse start");
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			@SuppressWarnings("unused")
			byte pid = buff.get();
			int umid = buff.getInt();
			int type = buff.get();

			Logger.v("protocol","Protocol_ReceiveEditDepartment parse callback type:"+type+" umid:"+umid);
			// Other sub-types pass the type check but return true without any callback.
			if (type==21){
				int orgid = buff.getInt();
				// The JSON length is a signed 2-byte value; a negative one makes new byte[] throw,
				// and parse returns false.
				int size = buff.getShort();
				byte[] jsonArr = new byte[size];
				buff.get(jsonArr);
				String jsonStr=new String(jsonArr);
				// Every key read below is required; a missing one throws JSONException, so parse
				// returns false and no listener is called.
				JSONObject json=new JSONObject(jsonStr);
				String groupno=json.getString("deptno");
				String parentno=json.getString("parentno");
				String name=json.getString("name");
				int order=json.getInt("order");
				int editType=json.getInt("edittype");
				GroupInfoBean group=new GroupInfoBean();
				group.setNo(groupno);
				group.setEditType(editType);
				group.setEnterpriseId(orgid);
				// The order number is kept as the bean's remark text, so order 3 is stored as "3".
				group.setRemark(order+"");
				group.setParentNode(parentno);
				group.setName(name);
				for(IReceiveEditDepartment e:event.values()){
					e.onReceiveModifyDepartment(group);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}	
		
		return true;
	}

}
