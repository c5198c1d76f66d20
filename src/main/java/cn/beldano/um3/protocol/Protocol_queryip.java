/*
 * Queries the server for an ip:port pair tied to the caller's own id. QueryIP sends the type byte
 * and that id over UDP. parse takes the text that follows a 9-byte reply header and passes the
 * split ip and port to every registered EventHandler.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 查询自己的IP协议 0x02
 *
 */
public class Protocol_queryip implements I_umProtocol {
	public interface EventHandler {
		void onGetIp(String ip, int port);
	}
	
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);

	@Override
	public byte type() {
		return Defines.QueryIP;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] == this.type()){
			

			Log.e("查询自己IP的协议","data:"+SimpleCrypto.toHex(msg));

			try {
				ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.get();
				buff.getInt();
				buff.getInt();
				// Offset 9 matches the three reads above (1 type byte + two 4-byte ints), which
				// only skip the header.
				String tmp = new String(msg,9,length-9,"UTF-8");
				
				String[] sa = tmp.split(":");
				
				if(sa!=null && sa.length>=2){
					
					String ip = sa[0];
					int port = 0;
					// A blank port leaves port at 0, while a non-numeric one throws into the catch
					// and no handler is called.
					if(StringToolKit.notBlank(sa[1]))
						port = Integer.parseInt(sa[1]);

					if(ehMap.size()>0) {
						for (EventHandler e:ehMap.values()) {
							e.onGetIp(ip,port);
						}
					}
				}
			
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	
	public void QueryIP() throws Exception {
		ByteBuffer buff = ByteBuffer.allocate(5);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		Core.getInstance().Udp().sendData(buff.array());
	}

}
