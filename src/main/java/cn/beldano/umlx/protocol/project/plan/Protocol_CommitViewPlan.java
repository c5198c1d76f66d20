/*
 * Tells the server that the current user has viewed a project plan and passes the reply on. read
 * supplies the organisation, the user and subtype 5, then calls CommitViewPlan, which sends a
 * little-endian frame over the core TCP channel. parse decodes the reply and calls every listener
 * in event with the result.
 */
package cn.beldano.umlx.protocol.project.plan;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_CommitViewPlan implements I_umProtocol {
	
	public interface CommitViewPlan{
		void onCommitViewPlan(int result,int orgid, int projectid);
	}
	
	public HashMap<String, CommitViewPlan> event = new HashMap<String, CommitViewPlan>(2);
	
	
	@Override
	public byte type() {
		return 124;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			int orgid = buff.getInt();
			int umid = buff.getInt();
			int type = buff.get();
			int projectid = buff.getInt();
			// The result is a signed byte widened to int, so byte values above 127 arrive as
			// negative numbers.
			int result = buff.get();
			Logger.i("protocol","Protocol_CommitViewPlan parse umid:"+umid+" orgid:"+orgid+" type:"+type+
					" projectid:"+projectid+" result:"+result) ;
			
			for(String key : event.keySet()){
				event.get(key).onCommitViewPlan(result,orgid,projectid);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	public void read(int projectid){
		int orgId = ProjectPlanDataUtils.getOrgId();
		int umid =  ProjectPlanDataUtils.getMyUmid();
		int type = 5;
		String userId = ProjectPlanDataUtils.getMyUserId();
		CommitViewPlan(orgId,umid,type,projectid,userId,"");
	}
	
	public void CommitViewPlan(int orgid,int umid, int type,int projectid,String userid,String extra){
		try {
			Logger.i("protocol","CommitViewPlan Start umid:"+umid+" orgid:"+orgid+" type:"+type+" projectid:"+projectid+" userid:"+userid+" extra:"+extra);
			byte[] ExtraArr = extra.getBytes();
			byte[] userIdArr = userid.getBytes();
			
			// The payload after the 14-byte header is projectid 4, userid length 1, userid, extra
			// length 4 and extra. A 3-byte userid with an empty extra gives 12, so len is 26.
			int allsize  = 4+1+userIdArr.length
							+4+ExtraArr.length;
			int len  = allsize+14;
			
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put((byte)type);
			buff.putInt(allsize);
			buff.putInt(projectid);
			
			buff.put((byte)userIdArr.length);
			buff.put(userIdArr);
			
			buff.putInt(ExtraArr.length);
			buff.put(ExtraArr);
			
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
			
			Logger.i("protocol","CommitViewPlan end");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("CommitViewPlan Send Data Exception");
		}
		// This line is outside the try block, so it is logged even when sending failed.
		Logger.d("CommitViewPlan Send Data");
	}
	
	
	}
