/*
 * Decodes the reply Protocol_ENoticeBus routes here for sub-type 0x01: fixed little-endian fields
 * pid, umid, sub-type, organisation id, message type, text id and a result byte, passed to every
 * registered listener.
 */
package cn.beldano.um3.protocol.enterprise.notice;

import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_ENoticeReponse implements I_umProtocol {

	public interface ENoticeReponseListener{
		public void onENoticeReponse(int type,int result,int orgId,int msgType,int txtId);
	}
	
	public  HashMap<String,ENoticeReponseListener> event = new  HashMap<String, Protocol_ENoticeReponse.ENoticeReponseListener>();
	
	@Override
	public byte type() {
		return Defines.ENotice;
	}

	@Override
	public boolean parse(byte[] msg, int len) {
		boolean flag = false;
		if(msg[0] != this.type())
			return flag;
		
		try {
			Logger.i("Protocol_ENoticeReponse send result response start");

			
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			int pid = buff.get();
			int umid = buff.getInt();
			int type = buff.get();
			int orgId = buff.getInt();
			int msgType = buff.get();
			int txtId = buff.getInt();
			// Each single-byte field is sign-extended, so a byte of 0x80 or above arrives as a
			// negative int.
			int result = buff.get();

			Logger.d("pid:"+pid+",umid:"+umid+",type:"+type+",orgId:"+orgId+",msgType:"+msgType+",txtId:"+txtId+",result:"+result);
			
			Logger.v("Protocol_ENoticeReponse callback");
			for(ENoticeReponseListener e : event.values()){
				e.onENoticeReponse(type, result, orgId, msgType, txtId);
			}
			
			flag = true;
		
		} catch (Exception e) {
			Logger.e("Protocol_ENoticeReponse get exception:");
			e.printStackTrace();
			// On a short packet listeners get -1 for type and result and 0 for the rest, and the
			// method returns false.
			for(ENoticeReponseListener e2 : event.values()){
				e2.onENoticeReponse(-1,-1,0,0,0);
			}
			Logger.v("Protocol_ENoticeReponse start");
		}
		return flag;
	}
}
