/*
 * Requests the group list of one enterprise with mode MODE_FIND_GROUP and decodes the reply one
 * group record at a time. Each parsed group is delivered at once to every listener with the
 * reply's result, version and total. An exception part way through leaves earlier groups delivered
 * and then sends each listener (-1, null, 0, 0).
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_GetGroup implements I_umProtocol{

	/**
	 * Public and non-final; written as the mode byte of getGroup requests.
	 */
	public static byte MODE_FIND_GROUP = 0x06;
	
	public HashMap<String, GroupListener> event = new HashMap<String, GroupListener>(2);
	
	@Override
	public byte type() {
		return Defines.Enterprise;
	}
	
	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != this.type()) return false;
		Logger.i("Protocol_GetGroup parse data start.");
		byte type,result;
		int umid,orgId;
		int version,total;
		try {
		 	ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();//type
			umid = buff.getInt();
			type = buff.get();
			result = buff.get();
			orgId = buff.getInt();
			version = buff.getInt();
			total = buff.getInt();
			// Signed byte: above 127 reads negative, so no groups are delivered and no listener is
			// called.
			int count = buff.get();
			Logger.i("Protocol_GetGroup parse data,result:"+result+",orgId:"+orgId+",version:"+version+",total:"+total+",count:"+count );
			if(count>0){
				while(count > 0){//每个小分组遍历
					
					Logger.i("sub count:"+count);
					count--;
					GroupInfoBean bean = new GroupInfoBean();
					// Each string is a signed-byte length then bytes in the default charset; zero
					// leaves the bean field unset.
					int parentSize = buff.get();
					if (parentSize > 0)
					{
						byte[] parentNoArgs = new byte[parentSize];
						buff.get(parentNoArgs);
						String parentNo = new String(parentNoArgs);
						bean.setParentNode(parentNo);
					}
					int noSize = buff.get();
					if (noSize > 0)
					{
						byte[] noArgs = new byte[noSize];
						buff.get(noArgs);
						String no = new String(noArgs);
						bean.setNo(no);
					}
					int nameSize = buff.get();
					if (nameSize > 0)
					{
						byte[] nameArgs = new byte[nameSize];
						buff.get(nameArgs);
						String name = new String(nameArgs);
						bean.setName(name);
					}
					int membercount = buff.getInt();
					bean.setMemberCount(membercount);
					
					int exSize = buff.getInt();
					// The remark is read only for sizes 1..10239.
					if(exSize > 0 && exSize < 10240) {
						byte[] exArgs = new byte[exSize];
						buff.get(exArgs);
						String exInfo = new String(exArgs);
						bean.setRemark(exInfo);
					}
					// Every bean gets sequence index 0 and the header's orgId and version.
					bean.setSequenceIndex(0);
					bean.setEnterpriseId(orgId);
					bean.setVersion(version);
				
					for (GroupListener e : this.event.values()){
						// Called once per group, so listeners must accumulate groups themselves.
						e.onGroupResponse(result, bean, version,total);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			for (GroupListener et : this.event.values()){
				et.onGroupResponse(-1, null, 0,0);
			}
			return false;
		}
		
		
		return true;
	}

	public void getGroup(int umid,int orgid)
	{
		Logger.d(" Protocol getGroup start");
		// 10-byte header plus orgid 4 and a zero int 4, matching the payload length of 8.
		int len = 18;
		try
		{
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put(MODE_FIND_GROUP);
			buff.putInt(8);
			buff.putInt(orgid);
			buff.putInt(0);// 4
			buff.flip();
			// Priority 2.
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
			Logger.d(" Protocol getGroup send data");
		}
		catch (Exception e)
		{
			Logger.d(" Protocol getGroup get exception");
			e.printStackTrace();
		}
		Logger.d(" Protocol getGroup end");
	}
	
	//回调接口
	public static abstract interface GroupListener
	{	
		public abstract void onGroupResponse(int result,GroupInfoBean bean, int version,int total);
	
	}

}
