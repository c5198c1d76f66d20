/*
 * Builds a 6-byte NAT-check reply of type, own UMId and natType. parse always returns false, so
 * this protocol never claims an incoming frame.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.data.DataManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 用户境内环境检测推送反馈
 */
public class Protocol_natChecker implements I_umProtocol {

	@Override
	public byte type() {
		return Defines.NatChecker;   
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// Returns false for every frame, whatever its type byte.
		return false;
	}

	/**按照协议说明请求客户端反馈
	 * @param natType 0,表示内网(NAT环境)，1表示公网IP地址返回
	 */
	public void netChecker(byte natType) {
		
		ByteBuffer buff =null ;
			buff = ByteBuffer.allocate(1+4+1); //1 + 4 + 1
			buff.order(ByteOrder.LITTLE_ENDIAN);
	
			// Layout, little-endian: type byte, own UMId as 4-byte int, then the natType flag.
			buff.put(type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.put(natType);
			
		
			Log.i("mylog", ""+ natType+"netChecker 发送" + buff.limit());
		
		// 数据包只构造并记录日志，不发送
	}
	
}
