/*
 * Frames and unframes messages for the TCP link. pack encrypts a payload with SimpleCrypto and
 * wraps it as start byte, 2-byte version, 2-byte length, payload, CRC32 of the encrypted bytes and
 * end byte, all little-endian. appendData collects incoming bytes in a 128 KB buffer, and unpack
 * takes out one frame per call. It returns null when more bytes are needed, an empty array when a
 * bad frame was skipped, or else the decrypted payload, and it unwraps payloads that themselves
 * begin with the start byte. appendData and unpack lock on the packager because they share the
 * buffer.
 */
package cn.beldano.um3.net;

import android.util.Log;

import cn.beldano.um3.toolKits.SimpleCrypto;

import com.beldano.um.utils.UmLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/*
 * Package descriptor
 * <start-char><version><data-length><data><sum><end-char>
 */
public class UmPackager {
	public static final byte UmStart = 0x02;
	public static final byte UmEnd = 0x03;
	public static final int UmVersionLength = 2;
	public static final int UmBufferSize = 1024*128;	//default buffer size is 128kb
	public static final int UmPackagerVersion = 1;
	/**
	 * Kept in write mode between calls; unpack flips it to read mode and, through removeFirst,
	 * swaps it for a fresh buffer holding the unread bytes.
	 */
	ByteBuffer buffer;
	
	public UmPackager() {
		buffer = ByteBuffer.allocate(UmBufferSize);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	//TCP原始数据输入在这里
	public UmPackager appendData(byte[]src,int offset,int length) throws Exception {
		synchronized (this){
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// Throws BufferOverflowException if more than 128 KB piles up without being unpacked.
			buffer.put(src,offset,length);
			return this;
		}
	}
	
	/**
	 * Parses the whole array as a frame and repeats while the result still starts with the start
	 * byte; any failure or empty result gives null.
	 */
	private byte[] unPackData(byte[] data, int offset, int length) {

		byte[] sec_data = null;
		UmPackager unPack = null;
		try {
			unPack = new UmPackager();
			unPack.appendData(data,0,data.length);
			sec_data = unPack.unpack(true);

			while (sec_data != null && sec_data.length > 0) {
				if (sec_data[0] != 0x02) {
					return sec_data;
				}
				// 嵌套的包继续解析
				sec_data = unPackData(sec_data,0,sec_data.length);

			}
			sec_data = null;
		} catch (Exception e) {
			sec_data = null;
		}
		
		return sec_data;
	}
	
	//TCP数据会转成Buffer，在这里解析。
	//返回解析完成一个包数据的数组。
	//autoClear:解析完成后是否清除buffer数据。
	
	public byte[] unpack(boolean autoClear) throws Exception {
		// Null means wait for more data; an empty array means one broken frame was dropped, and
		// the caller may call again for the rest.
		int startpos = 0;
		int datalenSize = 2;
		int checkSumLen = 4;
		int endlen = 1;
		
		synchronized (this){
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.flip();
			
			if(buffer.remaining() == 0){
				UmLog.d("tcp buffer is empty.");				
				buffer.clear();
				return null;
			}

			boolean findHeader = false;
			// Bytes before the first start byte are dropped by the removeFirst calls below, which
			// keep data from startpos onward.
			while(buffer.remaining()>0){
				startpos = buffer.position();
				byte b = buffer.get();
				if(b == UmPackager.UmStart){
					findHeader = true;	//find header.
					break;	
				}
			}
			
			if(buffer.remaining() == 0){
				if(findHeader){
					android.util.Log.w("umsdk","only header, no data. wait for more data...");
					buffer = removeFirst(buffer,startpos);
				}else{
					android.util.Log.w("umsdk","not found header.");
					buffer.clear();
				}
				return null;
			}
			
			// Incomplete headers keep the buffer from startpos, so the frame is parsed again after
			// the next append.
			if(buffer.remaining() < 2){
				android.util.Log.w("umsdk","wait for version");
				buffer = removeFirst(buffer, startpos);
				return null;
			}
			int version = buffer.getShort()&0xFFFF;
			if(version > UmPackager.UmPackagerVersion){
				android.util.Log.w("umsdk","packager version is unprocessable:" + version);
				
				// Skipping to startpos + 1 drops only this start byte, so the next call rescans
				// from the byte after it.
				buffer = removeFirst(buffer, startpos + 1);
				return new byte[0];
			}
			
			if(buffer.remaining()< datalenSize){
				android.util.Log.w("umsdk","wait for datalen.");
				buffer = removeFirst(buffer, startpos);
				return null;
			}
			
			// The length counts payload, 4-byte checksum and end byte; e.g. 10 payload bytes give
			// 15, so the whole frame is 20 bytes.
			int datalen = buffer.getShort()&0xFFFF;
			if(buffer.remaining() < datalen){
				android.util.Log.w("umsdk","length is not enough:[" 
						+ buffer.remaining() + "/" + datalen + "]");
				buffer = removeFirst(buffer, startpos);
				return null;
			}
			
			// A length below 5 leaves no room for the checksum and end byte.
			if(datalen < checkSumLen + endlen){
				android.util.Log.w("umsdk","length is error:" + datalen);
				buffer = removeFirst(buffer, startpos+1);
				return new byte[0];
			}
			
			//到这里，说明：
			//1.包头+版本号正常
			//2.包长度基本正确
			//接下来校验结束符和校验和.
    
			byte[] data = new byte[datalen - checkSumLen - endlen];
			buffer.get(data);

			// Masked to an unsigned 32-bit value so it compares with CRC32.getValue().
			long checksum = buffer.getInt() & 0x0FFFFFFFFl;
			if(buffer.get() != UmPackager.UmEnd){
				android.util.Log.w("umsdk","end charactor is error.");
				buffer = removeFirst(buffer, startpos+1);
				return new byte[0];
			}
			
			long cs = getChecksum(data, 0,data.length);
			if(cs != checksum){
				android.util.Log.w("umsdk","checksum error.");
				buffer = removeFirst(buffer, startpos+1);
				return new byte[0];
			}
			
			// Removes the consumed frame; any bytes after it stay for the next call.
			if (autoClear) {
				buffer = removeFirst(buffer, buffer.position());
			}
			
			
			byte []ret = SimpleCrypto.decrypt2(data);
			
			// A decrypted payload that begins with the start byte is a nested frame and is
			// unpacked again.
			if (ret != null && ret.length > 0 && ret[0]==UmStart) {
				ret = unPackData(ret,0,ret.length);
			}
				
			return ret;
		}
	}
	
	/**
	 * Uses its own local buffer, so packing never touches the receive buffer.
	 */
	public byte[] pack(byte[] src,int offset, int length) throws Exception {
		
		ByteBuffer buffer = ByteBuffer.allocate(128*1024);	
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		 
		byte[] in = new byte[length];
		System.arraycopy(src, offset, in, 0, length);
		
		byte[] encrypted = SimpleCrypto.encrypt2(in);
		
		long checksum = getChecksum(encrypted,0,encrypted.length);
		
		// The length field is written in 16 bits, so only the low 16 bits of this value are kept.
		int length_1 = encrypted.length+4/*checksum*/ + 1/*end*/;
		
		buffer.put(UmStart);
		buffer.putShort((short)UmPackagerVersion);
		buffer.putShort((short)(length_1&0xffff));
		buffer.put(encrypted);
		// The int cast keeps the low 32 bits, which unpack reads back as unsigned.
		buffer.putInt((int)(checksum&0xFFFFFFFF));
		buffer.put(UmEnd);
		
		buffer.flip();
		
		byte [] data = new byte[buffer.limit()];
		buffer.get(data);
		
		return data;
	}
	
	public void clearCache(){
		buffer.clear();
	}
	
	public long getChecksum(byte[] data,int offset,int length){
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);			
		return crc.getValue();
	}
	
	/**
	 * Returns a new write-mode buffer holding the bytes from startpos up to the old limit, ready
	 * for further appends.
	 */
	ByteBuffer removeFirst(ByteBuffer buffer,int startpos){
		ByteBuffer ret = ByteBuffer.allocate(UmBufferSize);
		ret.order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(startpos);
		if(buffer.remaining()>0){
			ret.put(buffer.array(),buffer.position(),buffer.remaining());
		}
		return ret;
	}
}
