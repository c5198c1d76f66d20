/*
 * In reads fields one after another from a little-endian view of the request. Out starts at 1024
 * bytes and at least doubles whenever a write would not fit. array() returns only the bytes
 * written up to the current position, and putAt fills in a size field at an earlier position.
 */
package server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.UUID;

import cn.beldano.um3.toolKits.SimpleCrypto;

/**
 * Part of the stand-in for the app's server (see StandInServer). Reads and writes the
 * little-endian fields of the app's packets: sN = an N-bit signed length followed by bytes
 * (the client's default charset, UTF-8), OLE = f64 days since 1899-12-30, E() = SimpleCrypto.
 */
final class Buf {
	static final Charset UTF8 = Charset.forName("UTF-8");
	private static final double OLE_EPOCH_MS = -2209161600000.0;

	/** Reader over one request. */
	static final class In {
		final ByteBuffer b;

		In(byte[] data) {
			b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		}

		int u8() { return b.get() & 0xff; }
		int i8() { return b.get(); }
		int i16() { return b.getShort(); }
		int i32() { return b.getInt(); }
		long i64() { return b.getLong(); }
		double f64() { return b.getDouble(); }
		int left() { return b.remaining(); }
		In skip(int n) { b.position(b.position() + n); return this; }

		byte[] bytes(int n) {
			byte[] r = new byte[Math.max(0, Math.min(n, b.remaining()))];
			b.get(r);
			return r;
		}

		byte[] rest() { return bytes(b.remaining()); }
		String s8() { return str(bytes(u8())); }
		String s16() { return str(bytes(b.getShort() & 0xffff)); }
		String s32() { return str(bytes(b.getInt())); }
		/** An enciphered string with a one-byte length. */
		String e8() { return dec(bytes(u8())); }
		String e32() { return dec(bytes(b.getInt())); }

		UUID uuid() {
			ByteBuffer u = ByteBuffer.wrap(bytes(16));
			return new UUID(u.getLong(), u.getLong());
		}

		byte[] raw16() { return bytes(16); }
	}

	/** Writer of one reply. */
	static final class Out {
		ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

		private Out room(int n) {
			if (b.remaining() < n) {
				ByteBuffer nb = ByteBuffer.allocate(Math.max(b.capacity() * 2, b.position() + n + 256))
						.order(ByteOrder.LITTLE_ENDIAN);
				b.flip();
				nb.put(b);
				b = nb;
			}
			return this;
		}

		Out u8(int v) { room(1); b.put((byte) v); return this; }
		Out i16(int v) { room(2); b.putShort((short) v); return this; }
		Out i32(int v) { room(4); b.putInt(v); return this; }
		Out i64(long v) { room(8); b.putLong(v); return this; }
		Out f64(double v) { room(8); b.putDouble(v); return this; }
		Out bytes(byte[] v) { room(v.length); b.put(v); return this; }
		Out s8(String v) { byte[] x = bs(v); u8(x.length); return bytes(x); }
		Out s16(String v) { byte[] x = bs(v); i16(x.length); return bytes(x); }
		Out s32(String v) { byte[] x = bs(v); i32(x.length); return bytes(x); }
		Out e8(String v) { byte[] x = enc(v); u8(x.length); return bytes(x); }
		Out e32(String v) { byte[] x = enc(v); i32(x.length); return bytes(x); }

		Out uuid(UUID u) {
			ByteBuffer x = ByteBuffer.allocate(16); // big-endian, as Common.UuidToByte
			x.putLong(u.getMostSignificantBits());
			x.putLong(u.getLeastSignificantBits());
			return bytes(x.array());
		}

		Out ole(long ms) { return f64(toOle(ms)); }
		int pos() { return b.position(); }
		/** Writes a little-endian int at an earlier position (for size fields). */
		Out putAt(int pos, int v) { b.putInt(pos, v); return this; }

		byte[] array() {
			byte[] r = new byte[b.position()];
			System.arraycopy(b.array(), 0, r, 0, r.length);
			return r;
		}
	}

	static Out out(int type) {
		return new Out().u8(type);
	}

	static byte[] bs(String s) {
		return s == null ? new byte[0] : s.getBytes(UTF8);
	}

	static String str(byte[] b) {
		return new String(b, UTF8);
	}

	static byte[] enc(String s) {
		try {
			return SimpleCrypto.encryptString(s == null ? "" : s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String dec(byte[] b) {
		try {
			return b.length == 0 ? "" : SimpleCrypto.decryptToString(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Message texts: SimpleCrypto.encrypt of the UTF-8 bytes. */
	static byte[] encMsg(String s) {
		try {
			return SimpleCrypto.encrypt(bs(s));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String decMsg(byte[] b) {
		try {
			return str(SimpleCrypto.decrypt(b));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static double toOle(long ms) {
		return (ms - OLE_EPOCH_MS) / 86400000.0;
	}

	static long fromOle(double ole) {
		return (long) (ole * 86400000.0 + OLE_EPOCH_MS);
	}

	static String date(long ms) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	private Buf() {
	}
}
