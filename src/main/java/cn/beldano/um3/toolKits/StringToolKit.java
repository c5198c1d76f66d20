package cn.beldano.um3.toolKits;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String, number and date helpers.
 * <p>
 * Dates on the wire are OLE automation dates: a double counting days (and fractions of a day)
 * since 1899-12-30 00:00 UTC. OLEtoUTC and UTCtoOLE convert between them and epoch
 * milliseconds; day 25569.0 is 1970-01-01.
 */
public class StringToolKit {

	/** Days between 1899-12-30 and 1970-01-01. */
	private static final double OLE_EPOCH_DAYS = 25569.0;
	private static final double MS_PER_DAY = 86400000.0;

	private static final Pattern MOBILE = Pattern.compile("^(\\+?86)?1[3-9]\\d{9}$");
	private static final Pattern IPV4 = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
	private static final Pattern HOST = Pattern
			.compile("^(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern URL = Pattern.compile("(https?://|www\\.)[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+",
			Pattern.CASE_INSENSITIVE);

	public static boolean notBlank(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static boolean isBlank(String s) {
		return !notBlank(s);
	}

	/** Digits only, at least one. */
	public static boolean isOnlyNum(String s) {
		return s != null && s.matches("\\d+");
	}

	public static boolean isOnlyNumAndLetter(String s) {
		return s != null && s.matches("[0-9A-Za-z]+");
	}

	public static boolean isContainsChinese(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (isChinese(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isChinese(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	/** Length where a Chinese character counts 2 and anything else 1 (60 = 30 Chinese characters). */
	public static int getWordCount(String s) {
		if (s == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			count += isChinese(s.charAt(i)) ? 2 : 1;
		}
		return count;
	}

	/** Line breaks (text and html) become spaces, for one-line titles. */
	public static String replaceBr(String s) {
		if (s == null) {
			return "";
		}
		return s.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("\r\n|\r|\n", " ");
	}

	/** The last character of a name, shown as its avatar text; "" for a blank name. */
	public static String getLastWord(String name) {
		if (isBlank(name)) {
			return "";
		}
		String n = name.trim();
		return n.substring(n.length() - 1).toUpperCase(Locale.getDefault());
	}

	/** The first web address in the text, or "". */
	public static String getUrl(String s) {
		if (s == null) {
			return "";
		}
		Matcher m = URL.matcher(s);
		return m.find() ? m.group() : "";
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	/** A dotted IPv4 address or a host name ("网址或IP地址"). */
	public static boolean isIpAddress(String s) {
		if (isBlank(s)) {
			return false;
		}
		s = s.trim();
		if (s.matches("[\\d.]+")) {
			return checkIp(s);
		}
		return HOST.matcher(s).matches();
	}

	/** A dotted IPv4 address only. */
	public static boolean checkIp(String s) {
		return s != null && IPV4.matcher(s.trim()).matches();
	}

	// ---- phone numbers ----

	/** A mainland mobile number: 11 digits starting 13-19, optionally after +86 or 86. */
	public static boolean isMoblieNumber(String s) {
		return s != null && MOBILE.matcher(s.trim()).matches();
	}

	/** Drops a leading +86 or 86 country code from a 13-digit number, and spaces and dashes. */
	public static String remove86(String s) {
		if (s == null) {
			return "";
		}
		String n = s.replaceAll("[\\s-]", "");
		if (n.startsWith("+86")) {
			n = n.substring(3);
		} else if (n.startsWith("86") && n.length() == 13) {
			n = n.substring(2);
		}
		return n;
	}

	/** Masks the middle of a number, keeping the first 3 and last 4 characters: 138****5678. */
	public static String MaskPhoneNumber(String number, String mask) {
		if (number == null || number.length() < 8) {
			return number;
		}
		StringBuilder sb = new StringBuilder(number.substring(0, 3));
		for (int i = 3; i < number.length() - 4; i++) {
			sb.append(mask);
		}
		return sb.append(number.substring(number.length() - 4)).toString();
	}

	// ---- sizes, durations, distances ----

	/** Bytes with a unit: 512B, 1.5KB, 2.25MB, 1.02GB. */
	public static String parseBytesUnit(long bytes) {
		DecimalFormat df = new DecimalFormat("0.##");
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024L * 1024) {
			return df.format(bytes / 1024.0) + "KB";
		} else if (bytes < 1024L * 1024 * 1024) {
			return df.format(bytes / (1024.0 * 1024)) + "MB";
		}
		return df.format(bytes / (1024.0 * 1024 * 1024)) + "GB";
	}

	/** Traffic with a unit and two decimals: 0.00KB, 12.50KB, 3.20MB. */
	public static String getByteString(long bytes) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (bytes < 1024L * 1024) {
			return df.format(bytes / 1024.0) + "KB";
		} else if (bytes < 1024L * 1024 * 1024) {
			return df.format(bytes / (1024.0 * 1024)) + "MB";
		}
		return df.format(bytes / (1024.0 * 1024 * 1024)) + "GB";
	}

	/** Seconds as HH:mm:ss. */
	public static String getTimeStringSecond(long seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}

	/** Seconds as text; "ch" gives 1小时2分3秒 with leading zero parts left out. */
	public static String getTimeStringSecond(long seconds, String lang) {
		if (!"ch".equals(lang)) {
			return getTimeStringSecond(seconds);
		}
		long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
		StringBuilder sb = new StringBuilder();
		if (h > 0) {
			sb.append(h).append("小时");
		}
		if (h > 0 || m > 0) {
			sb.append(m).append("分");
		}
		return sb.append(s).append("秒").toString();
	}

	/** A running count of seconds, started at base seconds, as mm:ss (HH:mm:ss from an hour). */
	public static String getTimeCount(long seconds, long base) {
		long t = seconds + base;
		if (t >= 3600) {
			return getTimeStringSecond(t);
		}
		return String.format(Locale.US, "%02d:%02d", t / 60, t % 60);
	}

	/** Metres as 850米 or 1.2公里. */
	public static String TransformMeters(double meters) {
		if (meters < 1000) {
			return (int) meters + "米";
		}
		return new DecimalFormat("0.#").format(meters / 1000) + "公里";
	}

	/** The one-character label of a circle type (CircleBean.Type). */
	public static String getCircleTypeName(int type) {
		switch (type) {
		case 1:
			return "家";
		case 2:
			return "学";
		case 3:
			return "友";
		case 4:
			return "事";
		default:
			return "团";
		}
	}

	/** The items of an array as a list that callers may add to. */
	public static List<String> getListFromArgs(String[] args) {
		return new ArrayList<String>(Arrays.asList(args));
	}

	/** A file name for a new picture: prefix plus the current time to the millisecond. */
	public static String getTempPictureName(String prefix) {
		return prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}

	// ---- dates ----

	private static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
	}

	private static Date parse(String s, String pattern) {
		if (s == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(s.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Formats a date in one of the app's styles: 1 yyyy-MM-dd, 5 yyyyMMddHHmmss (file names),
	 * 6 HH:mm, 7 MM-dd HH:mm, 10 yyyy.MM.dd, 11 MM/yyyy (month header), 12 yyyy-MM-dd HH:mm,
	 * 13 yyyy年MM月dd日 (day header); any other style yyyy-MM-dd HH:mm:ss.
	 */
	public static String Date2Word(Date date, int style) {
		String pattern;
		switch (style) {
		case 1:
			pattern = "yyyy-MM-dd";
			break;
		case 5:
			pattern = "yyyyMMddHHmmss";
			break;
		case 6:
			pattern = "HH:mm";
			break;
		case 7:
			pattern = "MM-dd HH:mm";
			break;
		case 10:
			pattern = "yyyy.MM.dd";
			break;
		case 11:
			pattern = "MM/yyyy";
			break;
		case 12:
			pattern = "yyyy-MM-dd HH:mm";
			break;
		case 13:
			pattern = "yyyy年MM月dd日";
			break;
		default:
			pattern = "yyyy-MM-dd HH:mm:ss";
		}
		return format(date.getTime(), pattern);
	}

	/** yyyy-MM-dd HH:mm:ss, the form dates take in the app's JSON. */
	public static String Long2Word(long millis) {
		return format(millis, "yyyy-MM-dd HH:mm:ss");
	}

	/** yyyy年MM月dd日 HH:mm */
	public static String Long2Word2(long millis) {
		return format(millis, "yyyy年MM月dd日 HH:mm");
	}

	/** yyyy-MM-dd */
	public static String Long2WordYear(long millis) {
		return format(millis, "yyyy-MM-dd");
	}

	/** yyyy-MM-dd HH:mm */
	public static String Long2WordYMD(long millis) {
		return format(millis, "yyyy-MM-dd HH:mm");
	}

	/** yyyy-MM-dd and the weekday */
	public static String Long2WordYMDW(long millis) {
		return format(millis, "yyyy-MM-dd EEEE");
	}

	/** MM-dd HH:mm */
	public static String Long2WordMDHM(long millis) {
		return format(millis, "MM-dd HH:mm");
	}

	/** HH:mm */
	public static String Long2WordHM(long millis) {
		return format(millis, "HH:mm");
	}

	/**
	 * Reads yyyy-MM-dd HH:mm:ss (or yyyy-MM-dd HH:mm) into epoch milliseconds; text that is
	 * neither gives 0.
	 */
	public static long String2long(String s) {
		Date d = parse(s, "yyyy-MM-dd HH:mm:ss");
		if (d == null) {
			d = parse(s, "yyyy-MM-dd HH:mm");
		}
		return d == null ? 0 : d.getTime();
	}

	/** Reads yyyy-MM-dd; null when the text is not a date. */
	public static Date String2Date(String s) {
		return parse(s, "yyyy-MM-dd");
	}

	public static Date String2Date(String s, String pattern) {
		return parse(s, pattern);
	}

	/** Reads a month, yyyy年MM月. */
	public static Date String2Date1(String s) {
		return parse(s, "yyyy年MM月");
	}

	/** Reads yyyy-MM-dd HH:mm. */
	public static Date String2Date2(String s) {
		return parse(s, "yyyy-MM-dd HH:mm");
	}

	/** Normalises a picked date such as 2015-3-5 to yyyy-MM-dd. */
	public static String FormatDate(String s) {
		Date d = parse(s, "yyyy-MM-dd");
		return d == null ? s : format(d.getTime(), "yyyy-MM-dd");
	}

	/** Normalises a picked month such as 2015-3 to yyyy年MM月. */
	public static String FormatDate1(String s) {
		Date d = parse(s, "yyyy-MM");
		return d == null ? s : format(d.getTime(), "yyyy年MM月");
	}

	/** 今天, 昨天, 前天, or the date (MM-dd this year, else yyyy-MM-dd). */
	public static String getDayStyle(long millis) {
		long today = get24HourMillis(new Date(), true);
		long day = get24HourMillis(new Date(millis), true);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(today);
		if (day == today) {
			return "今天";
		}
		c.add(Calendar.DATE, -1);
		if (day == c.getTimeInMillis()) {
			return "昨天";
		}
		c.add(Calendar.DATE, -1);
		if (day == c.getTimeInMillis()) {
			return "前天";
		}
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(millis);
		if (d.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
			return format(millis, "MM-dd");
		}
		return format(millis, "yyyy-MM-dd");
	}

	/** The first (true) or last (false) millisecond of the date's day. */
	public static long get24HourMillis(Date date, boolean start) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (!start) {
			c.add(Calendar.DATE, 1);
			return c.getTimeInMillis() - 1;
		}
		return c.getTimeInMillis();
	}

	/** The first millisecond of the date's month (true) or the last one (false). */
	public static long getFirstOrLastDayMillis(Date date, boolean first) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		if (!first) {
			c.add(Calendar.MONTH, 1);
		}
		long start = get24HourMillis(c.getTime(), true);
		return first ? start : start - 1;
	}

	// ---- OLE automation dates ----

	/** An OLE date (days since 1899-12-30 UTC) as a Date. */
	public static Date OLEtoUTC(double ole) throws ParseException {
		return new Date(Math.round((ole - OLE_EPOCH_DAYS) * MS_PER_DAY));
	}

	/** Epoch milliseconds as an OLE date. */
	public static double UTCtoOLE(long millis) throws ParseException {
		return millis / MS_PER_DAY + OLE_EPOCH_DAYS;
	}

	/** A yyyy-MM-dd date as an OLE date; 0 when the text is not a date. */
	public static double String2OLE(String s) {
		Date d = String2Date(s);
		try {
			return d == null ? 0 : UTCtoOLE(d.getTime());
		} catch (ParseException e) {
			return 0;
		}
	}

	/** An OLE date carried as the raw bits of its double in a long. */
	public static double OLELong2Double(long bits) {
		return Double.longBitsToDouble(bits);
	}

	/** An OLE date carried as raw bits in a long, as epoch milliseconds. */
	public static long OLELong2Long(long bits) {
		try {
			return OLEtoUTC(OLELong2Double(bits)).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
