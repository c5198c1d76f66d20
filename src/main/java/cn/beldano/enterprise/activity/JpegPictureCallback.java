package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Stores the card photo as a JPEG in the app's files and returns its path (extra "path") to the
 * screen that opened the camera.
 */
public class JpegPictureCallback implements Camera.PictureCallback {
	private AddressbookCardPhotoAdd activity;

	public JpegPictureCallback(AddressbookCardPhotoAdd activity) {
		this.activity = activity;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		File file = new File(activity.getFilesDir(), UUID.randomUUID().toString() + ".jpg");
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write(data);
			} finally {
				os.close();
			}
			activity.setResult(Activity.RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
		} catch (Exception e) {
			e.printStackTrace();
			activity.setResult(Activity.RESULT_CANCELED);
		}
		activity.finish();
	}
}
