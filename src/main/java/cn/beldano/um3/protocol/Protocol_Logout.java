/*
 * Sends a 5-byte logout packet, the command byte and the user's own id, over TCP; errors are only
 * printed.
 */
package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol_Logout implements I_umProtocol {

	@Override
	public byte type() {
		return Defines.Logout;
	}

	@Override
	public boolean parse(byte[] _data, int len) {
		// Always returns false, so this class never claims a received packet.
		return false;

	}

	public void logout(){
		try {
			ByteBuffer buff = ByteBuffer.allocate(5);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),14);
			Logger.i("...退出登录...logout..Protocol_Logout...");
		} catch (Exception e) {

			e.printStackTrace();
		}


	}

}
