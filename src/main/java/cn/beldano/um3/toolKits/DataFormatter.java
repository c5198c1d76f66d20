package cn.beldano.um3.toolKits;

/**
 * Recipient text of the compose screens.
 */
public class DataFormatter {

	/** A recipient in contact form: a name and a number, one of them in angle brackets ("张三<13800000000>"). */
	public static boolean isContactFormat(String text) {
		int open = text.indexOf('<');
		int close = text.indexOf('>');
		return open > 0 && close > open + 1;
	}
}
