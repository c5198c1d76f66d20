/*
 * Decodes the enterprise message announcing that a device has exited and forwards it to every
 * listener in ehMap. parse reads a little-endian header, then a uuid, a name and a platform
 * string, each behind a one-byte length. It calls the listeners only when a uuid is present.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_ReceiveExit implements I_umProtocol {
	
	public interface ReceiveDeviceExit{
		public void OnReceiveDeviceExit(int type, int orgid, int staffid, String uuid, String name, int platform);
	}
	public HashMap<String, ReceiveDeviceExit> ehMap = new HashMap<String, ReceiveDeviceExit>(2);
	

	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0]==type()){
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			byte pid = buff.get();
			int umid= buff.getInt();
			byte type =buff.get();
			int type1 = buff.get();
			int orgid= buff.getInt();
			// Length bytes here are signed, so only values 1 to 127 count as present. A uuid
			// length byte of 0, or of 0x80 and up, skips the rest of the message and notifies no
			// one.
			int uuidsize = buff.get();
			if(uuidsize>0){
				byte[] uuidbyte = new byte[uuidsize];
				buff.get(uuidbyte);
				String uuid = new String(uuidbyte);
				
				int namesize = buff.get();
				String name="";
				if(namesize>0){
					uuidbyte = new byte[namesize];
					buff.get(uuidbyte);
					name = new String(uuidbyte);
				}
				
				int platSize = buff.get();
				String platformStr="";
				if(platSize>0){
					uuidbyte = new byte[platSize];
					buff.get(uuidbyte);
					platformStr = new String(uuidbyte);
				}
				
				// Platform defaults to 1 when no string is sent. Listeners receive only its last
				// digit, so "21" parses to 21 and is passed on as 1.
				int platform = 1;
				if(StringToolKit.notBlank(platformStr)){
					platform = Integer.parseInt(platformStr);
				}
				
				Logger.e("protocol", "Protocol_ReceiveExit type:" + type + " umid:" + umid  + " type1:" + type1 + " orgid:" + orgid + " uuid:" + uuid + " name:" + name + ", platform:" + platform);
				
				for(ReceiveDeviceExit event:ehMap.values()){
					// The umid from the header is passed in the staffid position.
					event.OnReceiveDeviceExit(type1, orgid, umid, uuid, name, platform % 10);
				}
			}
		}
		return false;
	}

}
