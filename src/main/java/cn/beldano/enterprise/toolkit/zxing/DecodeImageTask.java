package cn.beldano.enterprise.toolkit.zxing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes the code in a picture from the album, off the main thread. The scanner's scanHandler
 * gets message 1 with the Result, or message 0 when the picture holds no code.
 */
public class DecodeImageTask implements Runnable {
	private MipcaActivityCapture activity;
	private String filePath;

	public DecodeImageTask(MipcaActivityCapture activity, String filePath) {
		this.activity = activity;
		this.filePath = filePath;
	}

	@Override
	public void run() {
		Result result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			// Large photos are scaled down to about 800 px on the longer side.
			options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 800);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			result = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {
			activity.scanHandler.obtainMessage(1, result).sendToTarget();
		} else {
			activity.scanHandler.sendEmptyMessage(0);
		}
	}
}
