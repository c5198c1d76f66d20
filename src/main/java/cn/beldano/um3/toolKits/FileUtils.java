package cn.beldano.um3.toolKits;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.message.FileBean;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Files of the chat and file transfers.
 * <p>
 * Folders: on external storage umcall/um_file holds downloads (and their "min_" thumbnails),
 * umcall/um_temp pictures taken or sent, umcall/um_tmp other cached pictures; without external
 * storage every name lives in the app's files folder (FileStoreToolkit).
 * <p>
 * A file message carries extras: [0] name, [1] size text, [2] date, [3] MD5 (a picture's: name,
 * size, width, height, MD5). A voice adds its seconds; in a circle a voice or file adds the MD5 again.
 * In the message row they are stored as one remark, each extra followed by ':'.
 */
public class FileUtils {

	private static final String ROOT = "umcall";
	private static final String DOWN_DIR = "um_file";
	private static final String TEMP_DIR = "um_temp";
	private static final String SEPARATOR = ":";

	private static final String[] IMAGE = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };
	private static final String[] AUDIO = { "mp3", "amr", "wav", "aac", "m4a", "ogg", "wma", "mid", "spx" };
	private static final String[] VIDEO = { "mp4", "3gp", "avi", "rmvb", "rm", "mkv", "mov", "wmv", "flv" };
	private static final String[] DOCUMENT = { "doc", "docx", "txt", "pdf", "wps", "rtf" };
	private static final String[] PPT = { "ppt", "pptx", "pps" };
	private static final String[] EXCEL = { "xls", "xlsx", "csv", "et" };
	private static final String[] COMPRESSED = { "zip", "rar", "7z", "tar", "gz", "jar", "apk" };

	/** Newest first, for file lists. */
	public static Comparator<FileBean> g_lastTimeComparator = new Comparator<FileBean>() {
		@Override
		public int compare(FileBean a, FileBean b) {
			return Long.compare(b.getLastTime(), a.getLastTime());
		}
	};

	// ---- folders ----

	private static File externalDir(String dir) {
		File path = new File(new File(Environment.getExternalStorageDirectory(), ROOT), dir);
		return MobileToolKit.checkDir(path, true) ? path : null;
	}

	private static String pathIn(String dir, String name, Context context) {
		if (MobileToolKit.isSDCardEnable()) {
			File d = externalDir(dir);
			if (d != null) {
				return new File(d, name).getPath();
			}
		}
		return FileStoreToolkit.getInnerStoreFilePath(context, name, "");
	}

	/** Where a downloaded file of this name is kept. */
	public static String getDownFilePath(String name) {
		return pathIn(DOWN_DIR, name, MyApp.myApp);
	}

	/** The folder downloads go to: umcall/um_file, or the app's files folder without external storage. */
	public static String getDownFilePath() {
		if (MobileToolKit.isSDCardEnable()) {
			File d = externalDir(DOWN_DIR);
			if (d != null) {
				return d.getPath();
			}
		}
		return FileStoreToolkit.getBaseInnerStoreDirectory(MyApp.myApp);
	}

	/** umcall/um_file on external storage (which may not exist yet); null without external storage. */
	public static String getDownFilePathSdcard() {
		if (!MobileToolKit.isSDCardEnable()) {
			return null;
		}
		return new File(new File(Environment.getExternalStorageDirectory(), ROOT), DOWN_DIR).getPath();
	}

	/** Where a picture taken for sending is written. */
	public static String getTempFilePath(String name, Context context) {
		return pathIn(TEMP_DIR, name, context);
	}

	/** The local file a downloaded picture is saved to. */
	public static File getPicFile(String md5) {
		return new File(getDownFilePath(md5));
	}

	public static void deleteFile(String name) {
		File f = new File(getDownFilePath(name));
		if (f.exists()) {
			f.delete();
		}
	}

	/** There is room for size more bytes where downloads go. */
	public static boolean isMemorySizeAvailable(long size) {
		StatFs stat = new StatFs(getDownFilePath());
		return stat.getAvailableBytes() > size;
	}

	/** The path of a file:// address. */
	public static String getRealPath(String uri) {
		return cutUri(uri);
	}

	public static String cutUri(String uri) {
		if (uri == null) {
			return null;
		}
		return uri.startsWith("file://") ? Uri.decode(uri.substring("file://".length())) : uri;
	}

	// ---- kinds ----

	/** The extension without the dot, lower case; "" when there is none. */
	public static String getExtensionName(String name) {
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	private static boolean is(String name, String[] kinds) {
		return Arrays.asList(kinds).contains(getExtensionName(name));
	}

	public static boolean isImageFile(String name) {
		return is(name, IMAGE);
	}

	public static boolean isAudioFile(String name) {
		return is(name, AUDIO);
	}

	public static boolean isVideoFile(String name) {
		return is(name, VIDEO);
	}

	public static boolean isDocumentFile(String name) {
		return is(name, DOCUMENT);
	}

	public static boolean isPPtFile(String name) {
		return is(name, PPT);
	}

	public static boolean isExcelFile(String name) {
		return is(name, EXCEL);
	}

	public static boolean isCompressedFile(String name) {
		return is(name, COMPRESSED);
	}

	/** A picture over 1 MB, which is decoded at reduced size. */
	public static boolean isBigPicture(String path) {
		return path != null && new File(path).length() > 1024 * 1024;
	}

	/** Opens the file in a viewer app chosen by its type. */
	public static void openFile(File file, Context context) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtensionName(file.getName()));
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type == null ? "*/*" : type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	// ---- extras ----

	/** The extras of a picture about to be sent; null when the file is missing. */
	public static ArrayList<String> getExtra(String path) {
		File f = new File(path);
		if (!f.isFile()) {
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		ArrayList<String> extras = new ArrayList<String>();
		extras.add(f.getName());
		extras.add(StringToolKit.parseBytesUnit(f.length()));
		extras.add(String.valueOf(o.outWidth));
		extras.add(String.valueOf(o.outHeight));
		extras.add(md5(path));
		return extras;
	}

	/** The extras of a file (or voice clip) about to be sent; null when the file is missing. */
	public static ArrayList<String> getFileExtra(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		File f = new File(path);
		ArrayList<String> extras = new ArrayList<String>();
		extras.add(f.getName());
		extras.add(StringToolKit.parseBytesUnit(f.length()));
		extras.add(StringToolKit.Long2WordYear(f.lastModified()));
		extras.add(md5(path));
		return extras;
	}

	private static String md5(String path) {
		try {
			return MD5Checksum.getMD5Checksum(path);
		} catch (Exception e) {
			return "";
		}
	}

	/** The extras joined into a message row's remark. */
	public static String expandExtra(ArrayList<String> extras) {
		StringBuilder sb = new StringBuilder();
		for (String s : extras) {
			sb.append(s).append(SEPARATOR);
		}
		return sb.toString();
	}

	/** A remark split back into its extras. */
	public static ArrayList<String> getExtraInfos(String remark) {
		return new ArrayList<String>(Arrays.asList((remark == null ? "" : remark).split(SEPARATOR)));
	}

	/** Like getExtraInfos, but a blank remark gives no extras. */
	public static ArrayList<String> getFileExtraInfos(String remark) {
		if (StringToolKit.isBlank(remark)) {
			return new ArrayList<String>();
		}
		return getExtraInfos(remark);
	}

	// ---- progress ----

	/** Whole percent of x in y, as text. */
	public static String getXYPercent(long x, long y) {
		return y <= 0 ? "0" : String.valueOf((int) (x * 100 / y));
	}

	/** Percent of x in y with two decimals, as text. */
	public static String getDecimalForTwo(long x, long y) {
		return new DecimalFormat("0.00").format(y <= 0 ? 0 : x * 100.0 / y);
	}

	// ---- pictures ----

	/** Decodes a picture, reduced to at most 1280 pixels on its longer side. */
	public static Bitmap getImage(String path) {
		return getImage(path, 1280, 1280);
	}

	/** Decodes a picture, reduced by powers of two to fit width x height. */
	public static Bitmap getImage(String path, int width, int height) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int sample = 1;
		while (o.outWidth / (sample * 2) >= width || o.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, o);
	}

	/** A downloaded picture by name; null when it is not there. */
	public static Bitmap getBitmap(String name) {
		return decode(getDownFilePath(name));
	}

	/** A picture kept under umcall/dir by name; null when it is not there. */
	public static Bitmap getBitmap(String dir, String name) {
		return decode(pathIn(dir, name, MyApp.myApp));
	}

	/** A downloaded picture under umcall/dir by name; null when it is not there. */
	public static Bitmap getDownLoadPic(String dir, String name) {
		return getBitmap(dir, name);
	}

	/** The thumbnail of a picture by its MD5; null when there is none. */
	public static Bitmap getUMPicShort(String md5) {
		return decode(getDownFilePath("min_" + md5));
	}

	private static Bitmap decode(String path) {
		return path != null && new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
	}

	/**
	 * Makes the thumbnail ("min_" + md5, at most 200 pixels) of a picture, read from the taken
	 * pictures (isTemp) or from the downloads, and keeps a copy of the picture under its MD5 in the
	 * folder it was read from.
	 */
	public static void saveUMPicShort(Context context, String fileName, String md5, boolean isTemp) {
		String src = isTemp ? getTempFilePath(fileName, context) : getDownFilePath(fileName);
		Bitmap bm = getImage(src, 200, 200);
		if (bm == null) {
			return;
		}
		bm = MobileToolKit.rotateBitmap(bm, src);
		PictureToolKit.saveBitmap(new File(getDownFilePath("min_" + md5)), bm, 80);
		File copy = new File(isTemp ? getTempFilePath(md5, context) : getDownFilePath(md5));
		if (!copy.exists()) {
			try {
				org.apache.commons.io.FileUtils.copyFile(new File(src), copy);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Keeps a picture under umcall/dir as JPEG. */
	public static void savePic2SD(String dir, String name, Bitmap bm, int quality) {
		if (bm != null) {
			PictureToolKit.saveBitmap(new File(pathIn(dir, name, MyApp.myApp)), bm, quality);
		}
	}

	/** Writes a picture to path: PNG for quality 0, JPEG at that quality otherwise. */
	public static void saveBitmap(Bitmap bm, String path, int quality) {
		if (bm == null || path == null) {
			return;
		}
		if (quality == 0) {
			PictureToolKit.saveIcon(new File(path), bm);
		} else {
			PictureToolKit.saveBitmap(new File(path), bm, quality);
		}
	}
}
