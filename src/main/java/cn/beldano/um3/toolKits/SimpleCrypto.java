package cn.beldano.um3.toolKits;

import java.nio.charset.Charset;

/**
 * The protocol's cipher: a plain symmetric, length-preserving cipher (each byte XORed with a
 * keystream derived from a fixed key and the byte's position). The app and the stand-in
 * server both use this class, so what one side enciphers the other reads back.
 */
public class SimpleCrypto {
	private static final byte[] KEY = "beldano-um3".getBytes(Charset.forName("UTF-8"));
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static byte[] xor(byte[] in, int salt) {
		if (in == null) {
			return null;
		}
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = (byte) (in[i] ^ KEY[i % KEY.length] ^ (i * 31 + salt));
		}
		return out;
	}

	/** Ciphers a whole frame payload. */
	public static byte[] encrypt2(byte[] plain) throws Exception {
		return xor(plain, 0x5a);
	}

	public static byte[] decrypt2(byte[] cipher) throws Exception {
		return xor(cipher, 0x5a);
	}

	/** Ciphers message texts and extras. */
	public static byte[] encrypt(byte[] plain) throws Exception {
		return xor(plain, 0x17);
	}

	public static byte[] decrypt(byte[] cipher) throws Exception {
		return xor(cipher, 0x17);
	}

	/** Ciphers phone numbers, lists, profiles, captions and passwords. */
	public static byte[] encryptString(String plain) throws Exception {
		return xor(plain.getBytes(UTF8), 0x17);
	}

	public static String decryptToString(byte[] cipher) throws Exception {
		return new String(xor(cipher, 0x17), UTF8);
	}

	public static String toHex(byte[] data) {
		return data == null ? "" : toHex(data, data.length);
	}

	public static String toHex(byte[] data, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length && i < data.length; i++) {
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}
}
