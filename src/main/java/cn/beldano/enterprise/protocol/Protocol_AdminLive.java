/*
 * Encodes and decodes packets whose first byte is 0x95, all little-endian. manageLive builds a
 * request with the type byte, org id, own umid, sub-type 0x05, a byte-length room id, a status
 * byte and a short-length JSON body carrying the reason, and sends it over Core's TCP link. parse
 * reads a reply with the same header layout, takes status from its JSON and an optional trailing
 * result byte, and passes them with the room id to every listener in event.
 */
package cn.beldano.enterprise.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理员管理视频会议得协议类定义，该类用于JSON报文的下发。
 * 
 * 
 */
public class Protocol_AdminLive implements I_umProtocol {

	@Override
	public byte type() {
		return (byte) 0x95;
	}
	
	public interface AdminLiveListener {
		public void OnAdminLiveResponse(int result, int status, String roomid);
	}

	/**
	 * Listeners keyed by string; parse calls each of them once per accepted packet.
	 */
	public HashMap<String, AdminLiveListener> event = new HashMap<String, AdminLiveListener>();
	
	public Protocol_AdminLive() {

	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// Any other first byte is rejected, so a caller can offer the packet to another protocol.
		if (msg[0] != type()) {
			return false;
		}
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		// The head, org id, umid and sub-type are read only to advance the buffer.
		int head = buff.get();
		head &= 0xff;
		
		int orgid = buff.getInt();
		
		int umid = buff.getInt();
		
		byte type = buff.get();
		
		// A signed byte: a room id longer than 127 bytes reads as negative, and reading it is
		// skipped.
		byte roomidsize = buff.get();
		
		String roomid = "";
		
		if(roomidsize>0){
			byte[] josnbytes = new byte[roomidsize];
			buff.get(josnbytes);
			roomid = new String(josnbytes);
		}
		
		// Status stays 2 when there is no JSON or the JSON has no "status" key.
		int status = 2;
		
		short josnlength = buff.getShort();
		String josnStr = "";
		if (josnlength > 0) {
			byte[] josnbytes = new byte[josnlength];
			buff.get(josnbytes);
			josnStr = new String(josnbytes);
		}

		if (josnStr.length() > 0) {
			try {
				JSONObject json = new JSONObject(josnStr);
				status = json.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		int result = 0;
		// The result byte is optional; when it is absent, listeners receive 0.
		if(buff.remaining()>0){
			result = buff.get();
		}
		
		if(event.size()>0){
			Iterator<AdminLiveListener> ir = event.values().iterator();
			
			while(ir.hasNext()){
				AdminLiveListener l = ir.next();
				l.OnAdminLiveResponse(result,status,roomid);
			}
		}
		
		return true;
	}
	
	public void manageLive(int status, String reason, String roomid){
		try {

			JSONObject json = new JSONObject();
			json.put("reason", reason);

			String jString = json.toString();
			// 11 bytes of fixed fields: the type byte, two ints, the sub-type byte and the room-id
			// length byte.
			int length = 11;

			int jLen = jString.getBytes().length;
			int uLen = roomid.getBytes().length;

			// Adds the JSON, its 2-byte length, the status byte and the room id; for example, a
			// 20-byte JSON and a 6-byte room id give 11+20+2+1+6=40.
			int allSize = length + jLen + 2 + 1 + uLen;

			ByteBuffer buff = ByteBuffer.allocate(allSize);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			buff.put(this.type());
			buff.putInt(MyApp.myApp.getOrgid());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put((byte) 0x05);
			buff.put((byte) uLen);
			buff.put(roomid.getBytes());
			buff.put((byte)status);
			buff.putShort((short) jLen);
			buff.put(jString.getBytes());

			// After flip the limit equals allSize, so exactly the filled bytes are sent.
			buff.flip();

			Core.getInstance().Tcp()
					.sendData(buff.array(), 0, buff.limit(), 6);

		} catch (JSONException e) {
			e.printStackTrace();	
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
