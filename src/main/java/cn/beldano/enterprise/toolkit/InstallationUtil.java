/*
 * Gives an id that is made once per app install from a random UUID and stored in the file
 * INSTALLATION in the app's files directory. After the first read it stays in sID for the life of
 * the process. id is synchronized, so simultaneous first calls create and read the file only once.
 * Any I/O error is rethrown as a RuntimeException.
 */
package cn.beldano.enterprise.toolkit;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A random id made once per installation and kept in the app's files: the device uuid that the
 * login and heartbeat packets carry.
 */
public class InstallationUtil {

	private static String sID = null;
	private static final String INSTALLATION = "INSTALLATION";

	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				// The value is always read back from the file, even right after it was written, so
				// the id in memory matches the stored one.
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws Exception {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws Exception {
		FileOutputStream out = new FileOutputStream(installation);
		out.write(UUID.randomUUID().toString().getBytes());
		out.close();
	}
}
