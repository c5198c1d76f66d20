/*
 * Builds and sends the request that commits a to-do execution record, and decodes the server's
 * reply to it. CommitExecutedToDo packs a 14-byte header and a body into one little-endian buffer
 * and hands it to the shared TCP connection. parse reads the reply's header, job id and result
 * byte, then passes result, orgid and jobid to each listener in event.
 */
package cn.beldano.umlx.protocol.todo;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_CommitToDoExecute implements I_umProtocol {
	
	/**
	 * Listeners keyed by caller-chosen strings. Registering twice under one key replaces the
	 * first, and parse calls them in HashMap iteration order.
	 */
	public HashMap<String,ICommitToDoExecute> event = new HashMap<String, ICommitToDoExecute>();

	public interface ICommitToDoExecute{
		void onCommitToDoExecute(int reason, int orgid, int jobid);
	}
	
	@Override
	public byte type() {
		return (byte)125;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			// 跳过协议类型
			buff.get();
			int orgid = buff.getInt();
			int umid = buff.getInt();
			int type = buff.get();
			int jobid = buff.getInt();
			int result = buff.get();
			
			Logger.i("protocol", "Protocol_CommitExecutedPlan parse umid:"+umid+
					" orgid:"+orgid+" type:"+type+" jobid:"+jobid+" result:"+result);
			
			for(String key : this.event.keySet()){
				this.event.get(key).onCommitToDoExecute(result,orgid,jobid);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 发送待办执行提交
	 * @param orgid
	 * @param umid
	 * @param type
	 * @param jobid
	 * @param userid
	 * @param msg
	 * @param completionrate
	 * @param istatus
	 * @param isdailylog
	 * @param extra
	 */
	public void CommitExecutedToDo(int orgid, int umid, int type, int jobid, String userid, 
			String msg, int completionrate, int istatus,int isdailylog, String extra){
		
		// A umid of 0 stands for the current user, taken from DataManager.
		if(umid == 0){
			umid = DataManager.getInstance().mySelf().UMId();
		}
		
		try{
			Logger.i("protocol", "CommitExecutedToDo Start umid:"+umid+
					" orgid:"+orgid+" type:"+type+" jobid:"+jobid
					+" userid:"+userid+" msg:"+msg+"\ncompletionrate:"
					+completionrate+" istatus:"+istatus
					+" isdailylog:"+isdailylog+" extra:"+""+extra);
			
			byte[] extraArr = extra.getBytes();
			byte[] useridArr =userid.getBytes();
			byte[] msgArr = SimpleCrypto.encryptString(msg);
			
			// The body is 4 (jobid) + 1 (userid length) + userid, 2 (msg length) + encrypted msg,
			// three single bytes, then 4 (extra length) + extra. With a 3-byte userid, a 16-byte
			// encrypted msg and an empty extra, that is 3+5+2+16+3+4+0 = 33.
			int allsize = useridArr.length + 5
					+ 2+msgArr.length+ 1 +1+1+ 4 + extraArr.length; 
			// The 14 extra bytes are the header written next: type 1, orgid 4, umid 4, type 1,
			// allsize 4. In the example above the buffer is 33 + 14 = 47 bytes.
			int len = allsize + 14;
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(orgid);
			buff.putInt(umid);
			buff.put((byte)type);
			buff.putInt(allsize);
			
			buff.putInt(jobid);			
			buff.put((byte)useridArr.length);
			buff.put(useridArr);
			buff.putShort((short)msgArr.length);
			buff.put(msgArr);
			buff.put((byte)completionrate);
			buff.put((byte)istatus);
			buff.put((byte)isdailylog);
			buff.putInt(extraArr.length);
			buff.put(extraArr);
			
			buff.flip();
			
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		}catch(Exception e){
			e.printStackTrace();
			Logger.e("CommitExecutedToDo Send Data Exception");
		}
		Logger.d("CommitExecutedToDo Send Data");
	}

}
