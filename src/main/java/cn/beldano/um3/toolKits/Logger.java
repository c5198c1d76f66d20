/*
 * Every public method ends in the private log(level, tag, msg), which checks isLog and then writes
 * one line through Log.println. The many names are aliases that differ only in level and in where
 * the tag comes from: the caller's string, the simple class name of a Context, or PACKNAME.
 * PACKNAME is read on each call, so changing it affects the next line logged. O, print and out
 * skip Log and write to standard output, behind the same isLog check.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.util.Log;

/**
 * The app's log: every call goes to android.util.Log under a tag (the package name unless the
 * caller gives one). O prints to standard out, as UmLog's type O does. isLog switches all off.
 */
public class Logger {
	public static boolean isLog = true;
	/** Default tag; MyApp sets it to the package name at start. */
	public static String PACKNAME = "cn.beldano.umlxe";

	/**
	 * A null context falls back to PACKNAME; otherwise the tag is the runtime simple class name,
	 * so an activity class MainActivity tags its lines "MainActivity" rather than the package.
	 */
	private static String tag(Context context) {
		return context == null ? PACKNAME : context.getClass().getSimpleName();
	}

	/**
	 * A null tag becomes PACKNAME and a null message is logged as the text null via
	 * String.valueOf, so neither reaches Log.println as null.
	 */
	private static void log(int level, String tag, String msg) {
		if (!isLog) {
			return;
		}
		Log.println(level, tag == null ? PACKNAME : tag, String.valueOf(msg));
	}

	/**
	 * The one-argument overloads here and below always tag with PACKNAME as it stands at the time
	 * of the call.
	 */
	public static void i(String msg) {
		log(Log.INFO, PACKNAME, msg);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}

	public static void i(Context context, String msg) {
		log(Log.INFO, tag(context), msg);
	}

	public static void d(String msg) {
		log(Log.DEBUG, PACKNAME, msg);
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg);
	}

	public static void d(Context context, String msg) {
		log(Log.DEBUG, tag(context), msg);
	}

	public static void e(String msg) {
		log(Log.ERROR, PACKNAME, msg);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg);
	}

	public static void w(String msg) {
		log(Log.WARN, PACKNAME, msg);
	}

	public static void w(String tag, String msg) {
		log(Log.WARN, tag, msg);
	}

	public static void v(String msg) {
		log(Log.VERBOSE, PACKNAME, msg);
	}

	public static void v(String tag, String msg) {
		log(Log.VERBOSE, tag, msg);
	}

	/** Standard output, for traces that should show outside logcat too. */
	public static void O(String msg) {
		// Level and tag do not apply here; a null msg prints as null.
		if (isLog) {
			System.out.println(msg);
		}
	}

	/** Trace level: verbose. */
	public static void t(String msg) {
		// Same as v: both log at VERBOSE under PACKNAME.
		log(Log.VERBOSE, PACKNAME, msg);
	}

	public static void error(String msg) {
		log(Log.ERROR, PACKNAME, msg);
	}

	public static void error(String tag, String msg) {
		log(Log.ERROR, tag, msg);
	}

	public static void log(String msg) {
		log(Log.INFO, PACKNAME, msg);
	}

	public static void log(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}

	public static void log(Context context, String msg) {
		log(Log.INFO, tag(context), msg);
	}

	public static void info(String msg) {
		log(Log.INFO, PACKNAME, msg);
	}

	public static void info(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}

	public static void debug(String msg) {
		log(Log.DEBUG, PACKNAME, msg);
	}

	public static void debug(String tag, String msg) {
		log(Log.DEBUG, tag, msg);
	}

	public static void verbose(String msg) {
		log(Log.VERBOSE, PACKNAME, msg);
	}

	public static void trace(String msg) {
		log(Log.VERBOSE, PACKNAME, msg);
	}

	public static void trace(String tag, String msg) {
		log(Log.VERBOSE, tag, msg);
	}

	public static void trace(Context context, String msg) {
		log(Log.VERBOSE, tag(context), msg);
	}

	public static void print(String msg) {
		// print and out delegate to O, so they share its isLog check and its standard-output
		// destination.
		O(msg);
	}

	public static void warn(String msg) {
		log(Log.WARN, PACKNAME, msg);
	}

	public static void warn(String tag, String msg) {
		log(Log.WARN, tag, msg);
	}

	public static void tagInfo(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}

	public static void infoWithTag(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}

	public static void logTagged(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}

	public static void logFor(Context context, String msg) {
		log(Log.INFO, tag(context), msg);
	}

	public static void traceFor(Context context, String msg) {
		log(Log.VERBOSE, tag(context), msg);
	}

	public static void out(String msg) {
		O(msg);
	}
}
