package cn.beldano.um3.toolKits;

import android.icu.text.Transliterator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pinyin for contact sorting and search. Chinese characters become their pinyin (surname
 * readings, no tones, lower case); other characters stay as they are. Search keys are the phone
 * keypad digits of the pinyin, so "zs", "97" and "张三" all find 张三.
 */
public class Im {

	private static Transliterator hanToLatin;
	private static final Map<Character, String> cache = new HashMap<Character, String>();

	/** Outcome of a key search; result is true when the key matches. */
	public static class SimilarResult {
		public boolean result;
	}

	private static synchronized String pinyinOf(char c) {
		String py = cache.get(c);
		if (py == null) {
			if (hanToLatin == null) {
				hanToLatin = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Lower");
			}
			py = hanToLatin.transliterate(String.valueOf(c)).trim();
			cache.put(c, py);
		}
		return py;
	}

	private static boolean isHan(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	/** The pinyin of the Chinese characters in s, other characters unchanged: 张三a1 gives zhangsana1. */
	public String strToPinYin(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(isHan(c) ? pinyinOf(c) : String.valueOf(c));
		}
		return sb.toString();
	}

	/** Letters become keypad digits (abc 2 ... wxyz 9), digits stay, anything else is dropped. */
	public String pinYinToNumber(String pinyin) {
		StringBuilder sb = new StringBuilder();
		for (char c : pinyin.toLowerCase(Locale.US).toCharArray()) {
			if (c >= '0' && c <= '9') {
				sb.append(c);
			} else if (c >= 'a' && c <= 'z') {
				sb.append("22233344455566677778889999".charAt(c - 'a'));
			}
		}
		return sb.toString();
	}

	/**
	 * Whether the keypad key matches the name: the digits of the name's full pinyin contain it,
	 * or the digits of the syllables' initials do. A blank key matches every name.
	 */
	public SimilarResult isKeySimilar(String name, String key) {
		SimilarResult r = new SimilarResult();
		if (key == null || key.length() == 0) {
			r.result = true;
			return r;
		}
		if (name == null) {
			return r;
		}
		StringBuilder full = new StringBuilder();
		StringBuilder initials = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			String digits = pinYinToNumber(strToPinYin(String.valueOf(name.charAt(i))));
			full.append(digits);
			if (digits.length() > 0) {
				initials.append(digits.charAt(0));
			}
		}
		r.result = initials.indexOf(key) >= 0 || full.indexOf(key) >= 0;
		return r;
	}
}
