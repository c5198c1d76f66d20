/*
 * Sends a message receipt carrying org id, peer id, receipt type and the message GUID; parse
 * decodes the same layout from the server, turning the 16 GUID bytes into a UUID string for each
 * listener in event.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.UUID;

public class Protocol_ESendMsgReply implements I_umProtocol {
	
	public interface ESendMsgReplyListener{
		void OnESendMsgReplyResponse(int toUmid,String txtid,int orgid,int replyType);
	}
	
	public HashMap<String,ESendMsgReplyListener> event = new HashMap<String, Protocol_ESendMsgReply.ESendMsgReplyListener>();

	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// parse has no try block, so a short message throws BufferUnderflowException to the
		// caller.
		if(msg[0]!=type())return false;
		
		ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		int orgid = 0;
		int toUmid = 0;
		byte replyType = 0;
		byte[] guidbyte = new byte[16];
		
		// Skips the protocol byte, a 4-byte id, the mode byte and the 4-byte length.
		buff.get();
		buff.getInt();
		buff.get();
		buff.getInt();
		orgid = buff.getInt();
		toUmid = buff.getInt();
		replyType = buff.get();
		buff.get(guidbyte);
		String txt = Common.UuidFromByte(guidbyte).toString();
		
		if(event.size() > 0){
			for(ESendMsgReplyListener listener : event.values()){
				listener.OnESendMsgReplyResponse(toUmid, txt, orgid,replyType);
			}
		}
		
		return true;
	}
	
	/**
	 * 回执
	 * @param toUmid 对方id
	 * @param txtid guid
	 * @param replyType 回执类型
	 * @throws Exception
	 */
	public void sendEPMessageReply(int toUmid, String txtid, int replyType)
			throws Exception {
		byte reply = 0x12;// 18
		int datasize = 0;

		// Without a current company nothing is sent and no error is raised.
		if (MyApp.myApp.company != null) {
			int orgid = MyApp.myApp.getOrgid();
			datasize += 4;
			datasize += 4;
			datasize += 1;
			datasize += 16;
			datasize += 1;

			// datasize is 4+4+1+16+1 = 26, so with the 10-byte header the buffer is 36 bytes.
			int allsize = 1 + 4 + 1 + 4 + datasize;
			ByteBuffer buff = ByteBuffer.allocate(allsize);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.put(type());// 1 1
			buff.putInt(DataManager.getInstance().mySelf().UMId());// 4 5
			buff.put(reply);// 6
			buff.putInt(datasize);// 10
			buff.putInt(orgid);// 14
			buff.putInt(toUmid);// 18
			buff.put((byte)replyType);//19

			// A txtid that is not a UUID string throws here, before anything is sent.
			UUID uuid = UUID.fromString(txtid);
			byte[] txtidbyte = Common.UuidToByte(uuid);
			// The buffer reserves exactly 16 bytes for the converted GUID.
			buff.put(txtidbyte);//35
			buff.put((byte) 0);// 36结束

			buff.flip();
			Logger.i("protocol", "sendEPMessageReply>>>>>>>>>>>>>>");
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),6);

		}
	}

}
