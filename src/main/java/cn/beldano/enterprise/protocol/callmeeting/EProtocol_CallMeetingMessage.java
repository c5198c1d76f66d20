/*
 * Handles meeting chat over frame id 0x8b. parse decodes sub-type 6, a message from another
 * member, and sub-type 5, the status of a sent message, and passes each to every listener in
 * event. sendCallMeetingMsg and sendResponseMsg build little-endian frames and hand them to the
 * core TCP connection. Every frame starts with the same header: pid, room id, sender umid,
 * sub-type, message id and a 16-bit JSON length, followed by the JSON text. Sub-type 6 adds a
 * 4-byte length and a block of length-prefixed UTF-8 strings, which SimpleCrypto encrypts on
 * sending and decrypts on receipt.
 */
package cn.beldano.enterprise.protocol.callmeeting;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EProtocol_CallMeetingMessage implements I_umProtocol{
	
	/**
	 * Listeners keyed by names the callers choose; parse calls every registered listener once per
	 * decoded frame, and a second put under the same key replaces the earlier listener.
	 */
	public HashMap<String,ICallMeetingMessage> event=new HashMap<String,ICallMeetingMessage>();
	

	@Override
	public byte type() {
		return (byte)0x8b;
	}
	
	/**
	 * Returns false only when the first byte is not 0x8b; a sub-type other than 5 or 6 is read
	 * past the header and still returns true without calling any listener.
	 */
	@Override
	public boolean parse(byte[] b, int msglength) {
		if(b[0]!=type())
			return false;
		
		ByteBuffer buff = ByteBuffer.wrap(b, 0, msglength);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		@SuppressWarnings("unused")
		byte pid = buff.get();
		int mroomid = buff.getInt();
		int umid = buff.getInt();
		
		int type = buff.get();
		// txt and msgtype keep these defaults when the JSON is absent or a field is missing, so
		// listeners then see an empty text and message type 0.
		String txt ="";
		int msgtype = 0;
		ArrayList<String> extraInfos = new ArrayList<String>();
		Logger.v("protocol", "EProtocol_CallMeetingMessage parse data start type:"+type);
		
		if(type==6){
			//接受别人发送的消息
			int meetingmsgid = buff.getInt();
			// This is an unsigned 16-bit read, so lengths up to 65535 are consumed in full.
			int size = buff.getShort() & 0xFFFF;//json字符串长度
			
			if(size>0){
				try{
					byte[] b1 = new byte[size];
					buff.get(b1);
					// The JSON is decoded with the platform default charset, while the extra
					// strings below are decoded as UTF-8.
					String jsonString = new String(b1);
					Logger.v("protocol", " json data :"+jsonString);
					JSONObject json = new JSONObject(jsonString);
					txt = json.getString("txt");
					msgtype = json.getInt("msgtype");
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			int total_size = 0;
			total_size = buff.getInt();
			// Extras are read only when the declared length is positive and fits in what is left
			// of the frame; otherwise extraInfos stays empty.
			if(total_size > 0 && total_size <= buff.remaining()){//额外信息(加密处理)
				try{
					byte[] cryp_info = new byte[total_size];
					buff.get(cryp_info);
					ByteBuffer exbuff = ByteBuffer.wrap(SimpleCrypto.decrypt(cryp_info));
					exbuff.order(ByteOrder.LITTLE_ENDIAN);
					int sizeExtra = 0;
					byte[] info_bytes = null;
					String info = null;
					StringBuffer sb = new StringBuffer();
					// Each entry is a 4-byte length followed by that many UTF-8 bytes. The loop
					// stops at a trailing fragment under 4 bytes, or at a negative or oversized
					// length, and keeps the entries already read. Example: decrypted bytes 02 00
					// 00 00 'a' 'b' yield ["ab"].
					while(exbuff.remaining() >= 4){
						sizeExtra = exbuff.getInt();
						if(sizeExtra < 0 || exbuff.remaining() < sizeExtra)
							break;
						info_bytes = new byte[sizeExtra];
						exbuff.get(info_bytes);
						info = new String(info_bytes,"UTF-8");
						sb.append(info + ":");
						extraInfos.add(info);
					}
					Logger.i("protocol", "msgType:" + msgtype + " extraInfos:" + sb.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
			}

				Iterator<String> it =event.keySet().iterator();
				while(it.hasNext()){
					// Received messages carry no status byte, so result is fixed at -1 here.
					event.get(it.next()).onCallMeetingMessage(umid, meetingmsgid, mroomid, txt, extraInfos, msgtype, -1,type);
				}

			
		}else if(type==5){
			// 发送消息状态
			int meetingmsgid = buff.getInt();
			int size = buff.getShort();//json字符串长度
			String jsonString ="";
			if(size>0){
			
					byte[] b1 = new byte[size];
					buff.get(b1);
					jsonString = new String(b1);
			
			}
			// The status byte follows the JSON. For sub-type 5 the raw JSON text is passed as
			// content, extraInfos is null and msgtype stays 0.
			int result = buff.get();
			Iterator<String> it =event.keySet().iterator();
			while(it.hasNext()){
				event.get(it.next()).onCallMeetingMessage(umid, meetingmsgid, mroomid, jsonString, null, msgtype, result,type);
			}
		}
		return true;
	}
	/**
	 * @param content 文本内容
	 * @param msgtype 消息类型
	 * @param extraInfos 额外信息
	 */
	
	public void sendCallMeetingMsg(String content,int msgtype, int roomid,int msgid,ArrayList<String> extraInfos) throws Exception{
		
		// Sends a sub-type 5 frame with the local user's umid as sender.
		int umid = DataManager.getInstance().mySelf().UMId();
		JSONObject json = new JSONObject();
		json.put("txt", content);
		json.put("msgtype", msgtype);
		
		Logger.i("protocol", "sendCallMeetingMsg json:"+(json.toString())+"  content:"+content+" msgtype:"+msgtype);
		byte[] b = json.toString().getBytes();
		int len = b.length;
		
		int extra_len = 0;
		byte[] cryp_info = null;
		if(extraInfos!=null && extraInfos.size()>0){
			// Entries are staged in a 128 KiB buffer, so if their bytes plus 4-byte prefixes
			// exceed 131072, BufferOverflowException is thrown.
			ByteBuffer exbuff = ByteBuffer.allocate(1024*128);
			exbuff.order(ByteOrder.LITTLE_ENDIAN);
			byte[] info_bytes = null;
			for(String s:extraInfos){
				info_bytes = s.getBytes("UTF-8");
				exbuff.putInt(info_bytes.length);
				exbuff.put(info_bytes);
			}
			exbuff.flip();
			cryp_info = new byte[exbuff.limit()];
			System.arraycopy(exbuff.array(), 0, cryp_info, 0, exbuff.limit());
			cryp_info = SimpleCrypto.encrypt(cryp_info);
			extra_len = cryp_info.length;
		}
		// The size is 16 header bytes (pid, room id, umid, sub-type, msg id, JSON length), plus
		// the JSON, a 4-byte extras length and the encrypted extras. For example, a 20-byte JSON
		// with no extras gives 1+15+20+4+0 = 40 bytes.
		int allLen = 1 + 15+ len +4 + extra_len;
		ByteBuffer buff=ByteBuffer.allocate(allLen);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());
		buff.putInt(roomid);
		buff.putInt(umid);
		
		buff.put((byte)0x05);
		
		buff.putInt(msgid);//消息id
		// Only the low 16 bits are sent, so the JSON must stay under 65536 bytes.
		buff.putShort((short)len);// json字符串长度
		buff.put(b);
		// The extras length is written as 0 when there are no extras, so the field is always
		// present.
		buff.putInt(extra_len);
		if(extra_len > 0)
			buff.put(cryp_info);
		buff.flip();	
		
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
	}
	/**
	 * Sends a sub-type 6 frame holding an empty JSON object "{}" of 2 bytes and no extras length
	 * field, so the frame is 1+15+2 = 18 bytes.
	 */
	public void sendResponseMsg(int roomid,int msgid) throws Exception{
		int umid = DataManager.getInstance().mySelf().UMId();
		JSONObject json = new JSONObject();
		
		Logger.i("protocol", "sendCallMeetingMsg json:"+(json.toString()));
		byte[] b = json.toString().getBytes();
		int len = b.length;
		int allLen = 1 + 15+ len;

		ByteBuffer buff=ByteBuffer.allocate(allLen);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());
		buff.putInt(roomid);
		buff.putInt(umid);
		buff.put((byte)0x06);
		buff.putInt(msgid);//消息id
		buff.putShort((short)len);// json字符串长度

		if(len>0){
			buff.put(b);
		}

		buff.flip();	
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);
	}

	/**
	 * Receives both decoded sub-types. type tells them apart, result is -1 for sub-type 6, and
	 * extraInfos is null for sub-type 5.
	 */
	public interface ICallMeetingMessage{
		public void onCallMeetingMessage(int umid,int  meetingmsgid, int mroomid,String content,ArrayList<String> extraInfos,int msgtype,int result,int type);
	}
}
