/*
 * Answers a server frame of this type by sending a 5-byte packet over TCP holding the type and own
 * UMId. The packet is sent from parse itself, and the incoming payload is not read. The class has
 * no listeners.
 */
package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol_needTCP implements I_umProtocol {

	@Override
	public byte type() {
		return Defines.NeedTCP;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0] != type()) {
			return false;
		}

		// 5 bytes: type 1 + UMId 4. Wrapping a fresh array makes array() exactly the packet.
		byte[] byteArr = new byte[5];

		ByteBuffer buffer = ByteBuffer.wrap(byteArr);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(type());
		buffer.putInt(DataManager.getInstance().mySelf().UMId());
		
		try {
			// A failed send is printed, and parse still returns true.
			Core.getInstance().Tcp().sendData(buffer.array(), 0, 5, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

	
	
}
