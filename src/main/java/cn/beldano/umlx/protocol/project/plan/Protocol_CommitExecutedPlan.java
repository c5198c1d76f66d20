/*
 * Sends an executed-plan update for a project to the server and passes the server's reply on to
 * listeners. Execute fills in the organisation, user and subtype 4, then calls CommitExecutedPlan,
 * which builds a little-endian frame and hands it to the core TCP channel. A reply later comes
 * into parse, which decodes the result and calls every listener in event.
 */
package cn.beldano.umlx.protocol.project.plan;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_CommitExecutedPlan implements I_umProtocol {
	
	public interface CommitExecutedPlan{
		void onCommitExecutedPlan(int result,int orgid, int projectid);
	}
	
	/**
	 * Listeners are keyed by strings the caller chooses, and putting the same key again replaces
	 * the earlier listener.
	 */
	public HashMap<String, CommitExecutedPlan> event = new HashMap<String, CommitExecutedPlan>(2);
	
	
	@Override
	public byte type() {
		return 124;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			// Skips the leading protocol type byte. The reply is read as orgid, umid, subtype,
			// projectid and then a one-byte result.
			buff.get();
			int orgid = buff.getInt();
			int umid = buff.getInt();
			int type = buff.get();
			int projectid = buff.getInt();
			int result = buff.get();
			Logger.i("protocol","Protocol_CommitExecutedPlan parse umid:"+umid+" orgid:"+orgid+" type:"+type+
					" projectid:"+projectid+" result:"+result) ;
			
			for(String key : event.keySet()){
				event.get(key).onCommitExecutedPlan(result,orgid,projectid);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Decoding errors are only printed, so the method returns true even when the frame was
		// short and no listener ran.
		return true;
	}
	
	public void Execute(LXProjectPlanCommitDetail bean){
		int orgId = ProjectPlanDataUtils.getOrgId();
		int umid =  ProjectPlanDataUtils.getMyUmid();
		String userId = ProjectPlanDataUtils.getMyUserId();
		int type = 4;
		Logger.i("Execute:"+TaxLoader.superToString(bean));
		CommitExecutedPlan(orgId,umid,type,bean.getProjectid(),userId,bean.getSmsg(), 
									bean.getCompletionrate(),bean.getStatus(), 
									bean.getIsdailylog(),"");
	}
	
	
	public void CommitExecutedPlan(int orgid,int umid, int type,int projectid,String userid,String msg,
			int completionrate,int istatus,int isdailylog,String extra){
		try {
			Logger.i("protocol","CommitExecutedPlan Start umid:"+umid+" orgid:"+orgid+" type:"+type+" projectid:"+projectid+" userid:"+userid+" msg:"+msg+"\n"+
					"completionrate:"+completionrate+" istatus:"+istatus+" isdailylog:"+isdailylog+" extra:"+extra);
			byte[] ExtraArr = extra.getBytes();
			byte[] userIdArr = userid.getBytes();
			byte[] msgArr = msg.getBytes();
			Logger.i(""+msgArr.length);
			// The message is encrypted before allsize is computed, so both its two-byte length
			// prefix and allsize count encrypted bytes.
			msgArr = SimpleCrypto.encrypt(msgArr);
			Logger.i(""+msgArr.length);
			// This is the payload size after the 14-byte header (type 1, orgid 4, umid 4, subtype
			// 1, allsize 4). For example, a 3-byte userid, 16 encrypted message bytes and an empty
			// extra give 4+1+3+2+16+3+4+0 = 33, so len is 47.
			int allsize  = 4+1+userIdArr.length+2+msgArr.length+1+1+1+4+ExtraArr.length;
			int len  = allsize+14;

			Logger.i("allsize:" + allsize+",len:"+len);
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put((byte)type);
			buff.putInt(allsize);
			buff.putInt(projectid);
			
			// The userid length is written as a single byte. Every string here is encoded with the
			// platform default charset from getBytes.
			buff.put((byte)userIdArr.length);
			if(userIdArr.length>0){
				buff.put(userIdArr);
			}
			
			buff.putShort((short)msgArr.length);
			if(msgArr.length>0){
				buff.put(msgArr);
			}
			buff.put((byte)completionrate);
			buff.put((byte)istatus);
			buff.put((byte)isdailylog);
			
			buff.putInt(ExtraArr.length);
			
			if(ExtraArr.length>0){
				buff.put(ExtraArr);
			}
			
			// The buffer is filled exactly to len, so after flip the limit equals len and the
			// whole backing array is sent.
			buff.flip();
		
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
			Logger.d("CommitExecutedPlan Send Data");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("CommitExecutedPlan Send Data Exception");
		}
	}
	
	
	}
