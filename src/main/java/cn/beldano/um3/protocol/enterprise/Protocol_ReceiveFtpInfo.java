/*
 * Applies the file-server address and port that the server sends in a JSON block. parse reads the
 * type byte, umid and a four-byte JSON length, then updates the static TransFile fields and saves
 * the values through MConfiguration. It returns true only when the JSON parsed.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_ReceiveFtpInfo  implements I_umProtocol {

	@Override
	public byte type() {
		return Defines.FtpInfo;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type()){
			return false;
		}
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		byte type=buff.get();
		int umid = buff.getInt();
		int jsonSize = buff.getInt();
		if(jsonSize>0){
			byte[] jsonByte = new byte[jsonSize];
			buff.get(jsonByte);
			String jsonStr = new String(jsonByte);
			if(StringToolKit.notBlank(jsonStr)){
				try{
					JSONObject jObj = new JSONObject(jsonStr);
					if(jObj.has("ftpip")){
						String ip = jObj.getString("ftpip");
						TransFile.ftpAddress = ip;
						// The address in TransFile is replaced even when it is blank, but only a
						// non-blank address is saved.
						if(StringToolKit.notBlank(ip)){
							MConfiguration.getInstance().saveFileIpAddress(ip);
						}
					}
					if(jObj.has("ftpport")){
						// The port arrives as a string. A non-numeric value throws
						// NumberFormatException and parse returns false, though an address read
						// just before stays applied. Ports below 1000 are used but not saved.
						int port = Integer.parseInt(jObj.getString("ftpport"));
						TransFile.ftpPort = port;
						if(port>=1000){
							MConfiguration.getInstance().saveFilePort(port);
						}						
					}
					
					return true;
				}catch (NumberFormatException e) {
					e.printStackTrace();
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
