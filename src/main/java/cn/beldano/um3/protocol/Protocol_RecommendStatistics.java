/*
 * Sends a click statistic for a recommended app as a UDP datagram: the type byte, the user's own
 * UMId as a little-endian int, a one-byte length, then the title's bytes in the platform default
 * charset. parse accepts no incoming message and always returns false.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol_RecommendStatistics implements I_umProtocol{

	@Override
	public byte type() {
		return Defines.RecommendStatistics;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		
		return false;
	}
	
	/**
	 * 推荐应用的点击统计
	 * @param titel
	 * @throws Exception
	 */
	public void sendRecommendStatistics(String titel) throws Exception
	{
		byte data[] = titel.getBytes();
		byte dataSize = (byte) data.length;
		ByteBuffer buff = ByteBuffer.allocate(1 + 4 + 1 + data.length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		buff.put(type());
		
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		
		buff.put(dataSize);
		buff.put(data);
		
		buff.flip();

		Log.i("protocol", "sendRecommendAppStatistics 发送精品推荐的应用的统计");
		Core.getInstance().Udp().sendData(buff.array());
	}

}
