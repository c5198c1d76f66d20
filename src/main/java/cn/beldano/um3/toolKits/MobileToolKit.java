package cn.beldano.um3.toolKits;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.ui.ActivateMainActivity;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Device helpers: storage, network, SIM, SMS and leaving the app.
 */
public class MobileToolKit {

	private static final Random random = new Random();

	/** External storage is mounted. */
	public static boolean isSDCardEnable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The folder exists, or is made (with its parents) when isCreate is set. */
	public static boolean checkDir(File file, boolean isCreate) {
		if (file.exists() && file.isDirectory()) {
			return true;
		}
		return isCreate && file.mkdirs();
	}

	/** The roots of removable storage cards besides the primary one; empty when there are none. */
	public static String[] getMultiSDCards(Context context) {
		List<String> roots = new ArrayList<String>();
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 1; dirs != null && i < dirs.length; i++) {
			if (dirs[i] == null) {
				continue;
			}
			String path = dirs[i].getAbsolutePath();
			int cut = path.indexOf("/Android/data/");
			roots.add(cut > 0 ? path.substring(0, cut) : path);
		}
		return roots.toArray(new String[roots.size()]);
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** "WIFI" or "mobile" for the connected network, "" when there is none. */
	public static String getCurrrentConnectionName(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return "";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "mobile";
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** The SIM's subscriber id, or "" when it cannot be read. */
	public static String getIMSI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm == null ? null : tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	/** The SIM's own number, or "" when it cannot be read. */
	public static String getNativePhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm == null ? null : tm.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMobileModel(Context context) {
		return Build.MODEL;
	}

	/** Maker, model and Android release, for reports. */
	public static String getMobileInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " (SDK "
				+ Build.VERSION.SDK_INT + ")";
	}

	public static String getMobileInfo(Context context) {
		return getMobileInfo() + " " + getVersion(context);
	}

	/** The app's version name. */
	public static String getVersion(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionName == null ? "" : pi.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** The wlan interface's hardware address, or "" when it is not available. */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (!ni.getName().equalsIgnoreCase("wlan0") || mac == null) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** A random positive id for a request packet. */
	public static int getRandomForPackId() {
		return random.nextInt(Integer.MAX_VALUE - 1) + 1;
	}

	/** Turns a picture upright as its EXIF orientation says. */
	public static Bitmap rotateBitmap(Bitmap bm, String path) {
		if (bm == null) {
			return null;
		}
		int degree = 0;
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (o == ExifInterface.ORIENTATION_ROTATE_90) {
				degree = 90;
			} else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
				degree = 180;
			} else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
				degree = 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (degree == 0) {
			return bm;
		}
		Matrix m = new Matrix();
		m.postRotate(degree);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	/** Opens the system SMS app with the number and text filled in. */
	public static void SendSMSBySystem(Context context, String number, String text) {
		Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
		it.putExtra("sms_body", text);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

	/** Sends the text as SMS without asking, split into parts when long. */
	public static void sendSmsDirectly(String number, String text) {
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = sms.divideMessage(text);
		sms.sendMultipartTextMessage(number, null, parts, null, null);
	}

	/** Opens a mail app addressed to email. */
	public static void SendEmail(Context context, String email) {
		Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

	/** The logged-in staff member administers the current organisation. */
	public static boolean isAdmain() {
		MyApp app = MyApp.myApp;
		return app != null && app.company != null && app.company.getUserType() == 0;
	}

	/** Keeps the message and packet counters, so ids continue after a restart. */
	public static void saveAllMessageId() {
		MyApp app = MyApp.myApp;
		SharedPreferences.Editor editor = app.getSharedPreferences("UM2config", 0).edit();
		editor.putInt("messageId", app.messageId);
		editor.putInt("roommsgId", app.packid);
		editor.putInt("enterpriseMessageId", app.enterpriseMessageId);
		editor.commit();
	}

	/**
	 * Leaves the organisation's session: open screens close, the server is told, the service
	 * stops, my other devices are no longer listed (no exit of theirs reaches a phone logged out;
	 * the next login hears of those still online) and the login flag drops. tip, when given, is
	 * shown as a toast.
	 */
	public static void exitEnterprise(Context context, String tip) {
		if (tip != null) {
			UIToolKit.ServiceToastLong(context, tip);
		}
		UIToolKit.isExitingApp();
		MyApp app = MyApp.myApp;
		if (app != null) {
			saveAllMessageId();
			try {
				app.logout.logout();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent service = new Intent();
			service.setClassName(app, "cn.beldano.um3.service.UMService");
			app.stopService(service);
			synchronized (UMService.deviceList) {
				UMService.deviceList.clear();
			}
		}
		MyApp.isLogin = false;
		MyApp.isAlreadyLogin = false;
	}

	/**
	 * Logging out, or after the organisation is gone: leaves it as exitEnterprise does, forgets it
	 * as the last organisation (so no auto-login) and starts over at the launcher.
	 */
	public static void exitIssues(Context context, String tip) {
		exitEnterprise(context, tip);
		MyApp.myApp.setLong(MyApp.LastOrg, 0);
		Intent intent = new Intent(context, ActivateMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/** Ends the process. */
	public static void exitApp() {
		if (MyApp.myApp != null) {
			saveAllMessageId();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
}
