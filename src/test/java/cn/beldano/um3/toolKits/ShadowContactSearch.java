package cn.beldano.um3.toolKits;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the native library "cs" behind ContactSearch's native methods (the library is not
 * in the first commit, and a JVM cannot load it). Keeps each list's contacts as the bytes
 * ContactSearch serializes, and finds those with an info that contains the query, ignoring case.
 * Registered for every test in robolectric.properties.
 */
@Implements(ContactSearch.class)
public class ShadowContactSearch {

	private static final Map<Integer, Map<Integer, byte[]>> lists = new HashMap<Integer, Map<Integer, byte[]>>();

	@RealObject
	private ContactSearch real;

	/** Replaces the class's System.loadLibrary("cs"). */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void init(int listID) {
		lists.put(listID, new LinkedHashMap<Integer, byte[]>());
	}

	@Implementation
	protected void add(byte[] data, int len, int listID) throws Exception {
		list(listID).put(contact(data, len).gid, Arrays.copyOf(data, len));
	}

	@Implementation
	protected void modify(byte[] data, int len, int listID) throws Exception {
		add(data, len, listID);
	}

	@Implementation
	protected void remove(int gid, int listID) {
		list(listID).remove(gid);
	}

	@Implementation
	protected int hasHanzi(byte[] data, int len) {
		String s = new String(data, 0, len, StandardCharsets.UTF_16LE);
		for (int i = 0; i < s.length(); i++) {
			if (Character.UnicodeScript.of(s.charAt(i)) == Character.UnicodeScript.HAN) {
				return 1;
			}
		}
		return 0;
	}

	/** useNum 2: the query is UTF-16LE, else UTF-8. The matches go to result one after another. */
	@Implementation
	protected int search(byte[] str, int len, int useNum, byte[] result, int listID) throws Exception {
		String q = new String(str, 0, len, useNum == 2 ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8).toLowerCase();
		int n = 0;
		for (byte[] c : list(listID).values()) {
			for (String info : contact(c, c.length).infos) {
				if (info.toLowerCase().contains(q) && n + c.length <= result.length) {
					System.arraycopy(c, 0, result, n, c.length);
					n += c.length;
					break;
				}
			}
		}
		return n;
	}

	@Implementation
	protected void release(int listID) {
		lists.remove(listID);
	}

	@Resetter
	public static void reset() {
		lists.clear();
	}

	private static Map<Integer, byte[]> list(int listID) {
		Map<Integer, byte[]> l = lists.get(listID);
		if (l == null) {
			l = new LinkedHashMap<Integer, byte[]>();
			lists.put(listID, l);
		}
		return l;
	}

	private ContactSearch.Contact contact(byte[] data, int len) throws Exception {
		ContactSearch.Contact c = real.new Contact();
		c.fromBytes(data, 0, len);
		return c;
	}
}
