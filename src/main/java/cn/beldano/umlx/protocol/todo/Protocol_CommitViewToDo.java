/*
 * Sends the request that marks a to-do as viewed and decodes the reply. ViewToDo writes the
 * 14-byte header, then jobid and a length-prefixed userid. parse reads the header, jobid and
 * result byte and forwards result, orgid and jobid to each registered IViewToDo listener.
 */
package cn.beldano.umlx.protocol.todo;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_CommitViewToDo implements I_umProtocol {
	
	public HashMap<String,IViewToDo> event = new HashMap<String, IViewToDo>();

	public interface IViewToDo{
		void onViewToDo(int reason, int orgid, int jobid);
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
			
			Logger.i("protocol", "Protocol_CommitViewToDo parse umid:"+umid+
					" orgid:"+orgid+" type:"+type+" jobid:"+jobid+" result:"+result);
			
			for(String key : this.event.keySet()){
				this.event.get(key).onViewToDo(result,orgid,jobid);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reports success to the caller even after a decoding exception.
		return true;
	}

	/*
	 * 设置已查看
	 */
	public void ViewToDo(int orgid, int umid, int type, int jobid, String userid){
		
		// Unlike CommitExecutedToDo, umid is sent as given: 0 is not replaced with the current
		// user's id.
		try{
			Logger.i("protocol", "ViewToDo Start umid:"+umid+
					" orgid:"+orgid+" type:"+type+" jobid:"+jobid
					+" userid:"+userid);
			
			byte[] useridArr =userid.getBytes();			
			// The body is 4 bytes of jobid plus a 1-byte length and the userid. A 4-byte userid
			// gives allsize 9 and a 23-byte buffer.
			int allsize = useridArr.length + 5; 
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
			
			buff.flip();
			
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		}catch(Exception e){
			e.printStackTrace();
			Logger.e("ViewToDo Send Data Exception");
		}
		Logger.d("ViewToDo Send Data");
	}

}
