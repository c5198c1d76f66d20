/*
 * Frames bytes as 0x02, a 2-byte version, a 2-byte length, the SimpleCrypto-encrypted payload, a
 * CRC32 of that encrypted payload, then 0x03, all little-endian. pack builds one frame. appendData
 * collects received bytes into one 128 KB buffer that unpack scans for the next frame. unpack
 * returns null to wait for more bytes. It returns an empty array when a frame is rejected, after
 * dropping one byte so the next call resumes the scan past the false start. A valid frame yields
 * its decrypted payload.
 */
package cn.beldano.enterprise.protocol.file;

import android.util.Log;

import cn.beldano.um3.toolKits.SimpleCrypto;

import com.beldano.um.utils.UmLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * 数据包格式 - UmStart(1字节) -> Version(2字节) -> DataLen(2字节) -> Data(...字节) -> CheckSum(4字节)
 * -> UmEnd(1字节)
 * <ul>
 * <li>当UmStart、UmEnd是包的头尾，依据start做为一个包的开头
 * <li>当出现了所有数据收尾时，用checksum来避免包尾的0x03的干扰。
 * </ul>
 */
class UmFilePackager {
	public final static byte UmStart = 0x02;
	public final static byte UmEnd = 0x03;
	public final static int UmPackagerVersion = 1;
	public final static int UmVersionLength = 2;
	/**
	 * Receive-buffer capacity; appending beyond the unread bytes plus this limit makes
	 * ByteBuffer.put throw BufferOverflowException.
	 */
	public final static int UmBufferSize = 1024 * 128;

	/**
	 * Kept in write mode between calls: unpack flips it to read, then either clears it or replaces
	 * it with a fresh copy from removeFirst.
	 */
	private ByteBuffer bs;

	public UmFilePackager() {
		bs = ByteBuffer.allocate(UmBufferSize);
		bs.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * 根据包格式，添加字节流
	 * 
	 * @param src
	 *            数据源
	 * @param srcOffset
	 *            数据偏移
	 * @param byteCount
	 *            长度
	 * @return 当前实例
	 * @throws Exception
	 *             抛出所有异常，必须在外层catch
	 */
	synchronized public UmFilePackager appendData(byte[] src, int srcOffset,
			int byteCount) throws Exception {
		bs.order(ByteOrder.LITTLE_ENDIAN);
		bs.put(src, srcOffset, byteCount);
		return this;
	}

	/**
	 * 从缓存池内分析包数据，找不到包头时会清空整个池数据
	 * 
	 * @param autoClear
	 *            解析成功后是否从缓存池内删除该包
	 * @return 正常返回包数据，如果返回null，则表明需要等待更多数据，如果返回长度为0的包数据，则表示当前包数据错误，需要重新取
	 * @throws Exception
	 *             抛出所有异常，必须在外层catch
	 */
	synchronized public byte[] unpack(boolean autoClear) throws Exception {
		final int datalenSize = 2;
		bs.order(ByteOrder.LITTLE_ENDIAN);
		bs.flip();
		if (bs.remaining() == 0) {
			UmLog.d("tcp buffer is empty.");
			bs.clear();
			return null;
		}

		int startpos = 0;
		boolean findHeader = false;
		// Leading bytes before the first 0x02 are discarded, because every later removeFirst
		// starts at startpos.
		while (bs.remaining() > 0) {
			startpos = bs.position();
			if (bs.get() == UmStart) {
				findHeader = true;
				break;
			}
		}

		if (bs.remaining() == 0) {
			if (findHeader) {
				Log.w("umsdk", "only header, no data. wait for more data...");
				bs = removeFirst(bs, startpos);
			} else {
				Log.w("umsdk", "not found header.");
				bs.clear();
			}
			return null;
		}

		if (bs.remaining() < UmVersionLength) {
			Log.w("umsdk", "wait for version");
			bs = removeFirst(bs, startpos);
			return null;
		}

		// Read unsigned; versions above 1 are rejected by dropping only the start byte, so a 0x02
		// inside other data cannot block the stream.
		int version = (bs.getShort() & 0xFFFF);
		if (version > UmPackagerVersion) {
			Log.w("umsdk", "packager version is unprocessable:" + version);
			bs = removeFirst(bs, startpos + 1);
			return new byte[0];
		}

		if (bs.remaining() < datalenSize) {
			Log.w("umsdk", "wait for datalen.");
			bs = removeFirst(bs, startpos);
			return null;
		}

		int datalen = (bs.getShort() & 0xFFFF);
		// The length counts the payload plus the 4-byte checksum and the end byte, so 5 is the
		// minimum and means an empty payload.
		if (datalen < 4 + 1) {
			Log.w("umsdk", "datalen is invalid:" + datalen);
			bs = removeFirst(bs, startpos + 1);
			return new byte[0];
		}
		// Not all bytes have arrived yet, so everything from the header is kept and parsing
		// restarts there once more data is appended.
		if (bs.remaining() < datalen || datalen <= 0) {
			Log.w("umsdk", "length is not enough:[" + bs.remaining() + "/"
					+ datalen + "]");
			bs = removeFirst(bs, startpos);
			return null;
		}

		// datalen 包含 CheckSum(4字节) 和 UmEnd(1字节)
		byte[] data = new byte[datalen - 4 - 1];
		bs.get(data);

		long checksum = (bs.getInt() & 0xFFFFFFFFL);
		byte end = bs.get();
		if (end != UmEnd) {
			Log.w("umsdk", "end charactor is error.");
			bs = removeFirst(bs, startpos + 1);
			return new byte[0];
		}

		// The CRC covers the encrypted bytes, exactly as pack computes it, and the payload is
		// checked before decryption.
		long cs = getChecksum(data, 0, data.length);
		if (cs != checksum) {
			Log.w("umsdk", "checksum error.");
			bs = removeFirst(bs, startpos + 1);
			return new byte[0];
		}

		// this is ok.
		if (autoClear) {
			// Dropping everything up to the current position removes this frame and keeps any
			// following bytes for the next call.
			bs = removeFirst(bs, bs.position());
		}
		return SimpleCrypto.decrypt2(data);
	}

	/**
	 * 将数据打包成UmFile格式的数据包
	 * 
	 * @param src
	 *            数据源
	 * @param srcOffset
	 *            数据偏移量
	 * @param byteCount
	 *            数据长度
	 * @return 已打包的数据包
	 * @throws Exception
	 *             抛出所有异常，必须在外层catch
	 */
	public byte[] pack(byte[] src, int srcOffset, int byteCount)
			throws Exception {
		// The frame is the encrypted size plus 10 bytes and must fit this 128 KB buffer; example:
		// 100 encrypted bytes give length 105 and a 110-byte frame.
		ByteBuffer bs = ByteBuffer.allocate(1024 * 128);
		bs.order(ByteOrder.LITTLE_ENDIAN);

		byte[] in = new byte[byteCount];
		System.arraycopy(src, srcOffset, in, 0, byteCount);
		byte[] encrypted = SimpleCrypto.encrypt2(in);
		long checksum = getChecksum(encrypted, 0, encrypted.length);

		int length = encrypted.length + 4 + 1;

		bs.put(UmStart);
		bs.putShort((short) UmPackagerVersion);
		// The length is masked to 16 bits and read back unsigned, so values up to 65535
		// round-trip.
		bs.putShort((short) (length & 0xFFFF));
		bs.put(encrypted);
		bs.putInt((int) (checksum & 0xFFFFFFFFL));
		bs.put(UmEnd);

		bs.flip();

		byte[] data = new byte[bs.limit()];
		bs.get(data);
		return data;
	}

	/**
	 * 手动清理缓存数据
	 */
	public void clearCache() {
		bs.clear();
	}

	private long getChecksum(byte[] data, int offset, int byteCount) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, byteCount);
		return crc.getValue();
	}

	/**
	 * Copies the bytes from startpos to the limit into a new buffer left in write mode, ready for
	 * further appends; bytes before startpos are lost.
	 */
	private ByteBuffer removeFirst(ByteBuffer bs, int startpos) {
		ByteBuffer ret = ByteBuffer.allocate(UmBufferSize);
		ret.order(ByteOrder.LITTLE_ENDIAN);
		bs.position(startpos);
		if (bs.remaining() > 0) {
			ret.put(bs.array(), bs.position(), bs.remaining());
		}
		return ret;
	}
}
