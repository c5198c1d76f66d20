/*
 * Decodes the reply Protocol_ENoticeBus routes here for sub-type 0x04: after the header,
 * organisation id and text id come a count and then that many variable-length entries, each turned
 * into an ENoticeStatusBean. Listeners receive the list, or null when the count is zero or less or
 * when the packet cannot be read.
 */
package cn.beldano.um3.protocol.enterprise.notice;

import cn.beldano.um3.data.enterprise.notice.ENoticeStatusBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Protocol_ENoticeStatusReponse implements I_umProtocol {
	
	public interface ENoticeStatusReponseListener{
		public void onENoticeStatusReponse(List<ENoticeStatusBean> statusList);
	}
	
	public HashMap<String,ENoticeStatusReponseListener> event = new HashMap<String, Protocol_ENoticeStatusReponse.ENoticeStatusReponseListener>(2);

	@Override
	public byte type() {
		return Defines.ENotice;
	}

	@Override
	public boolean parse(byte[] msg, int len) {
		boolean flag = false;
		if(msg[0] !=this.type())
			return flag;
		
		try {
			Logger.v("Protocol_ENoticeStatusReponse start");
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			int pid = buff.get();
			
			int umid = buff.getInt();
			
			int type = buff.get();
			
			int orgId = buff.getInt();
			
			int textId = buff.getInt();
			
			int totalSize = buff.getInt();
			
			Logger.i("pid="+pid+",umid="+umid+",type="+type+",orgId="+orgId+",textId="+textId+",totalSize="+totalSize);
			
			if(totalSize > 0){
				// Capacity is capped by the bytes left, so a huge declared count does not
				// preallocate a huge list; a short packet then fails on a read below.
				List<ENoticeStatusBean> data = new ArrayList<ENoticeStatusBean>(Math.min(totalSize, buff.remaining()));
				// Each entry is 4 umid, 1 phone length, phone bytes, 1 status, 8 time, 4 remark
				// length, remark bytes.
				for(int i = 0;i < totalSize;i++){
					ENoticeStatusBean e = new ENoticeStatusBean();
					e.setOrgId(orgId);
					e.setTextId(textId);
					
					int toUmid = buff.getInt();
					e.setToUmid(toUmid);
					
					// The phone length is one signed byte, so 0x80 and above gives a negative size
					// and an exception.
					int toPhoneSize = buff.get();
					
					byte[] toPhoneArgs = new byte[toPhoneSize];
					
					buff.get(toPhoneArgs);
					
					String toPhone = new String(toPhoneArgs);
					e.setToPhone(toPhone);
					
					int status = buff.get();
					
					e.setStatus(status);
					
					long time = buff.getLong();
					e.setTime(time);
					
					int exSize = buff.getInt();
					if(exSize>0)
					{
						if(exSize > buff.remaining())
							throw new BufferUnderflowException();
						byte[]exArgs=new byte[exSize];
						buff.get(exArgs);
						String exStr = new String(exArgs);
						e.setRemark(exStr);
					}
					
					
					data.add(e);
				}
				
				for(ENoticeStatusReponseListener e : event.values()){
					e.onENoticeStatusReponse(data);
				}
				
			}else{
				
				for(ENoticeStatusReponseListener el : event.values()){
					el.onENoticeStatusReponse(null);
				}
				
			}
			
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure discards the entries read so far, reports null, and still returns true.
			for(ENoticeStatusReponseListener el : event.values()){
				el.onENoticeStatusReponse(null);
			}
			flag = true;
		}
		return flag;
	}

}
