package cn.beldano.um3.protocol;

public interface I_umProtocol {

	/**
	 * Byte that must match data[0] for parse() to accept a packet.
	 */
	byte type();
	
	/**
	 *
	 * @param data
	 * @param len
	 * @return 成功解析返回true, 否则返回false
	 */
	boolean parse(byte[] data,int len) ;
	
}
