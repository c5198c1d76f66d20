/*
 * Converts between bitmaps, PNG bytes and drawables, shrinks pictures by their encoded size, and
 * writes them to files. imageZoom measures size through bitmap2Bytes, so its 32 KB bound applies
 * to PNG output. saveBitmap writes JPEG and saveIcon writes PNG, both through the shared private
 * save.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap conversions and saving.
 */
public class PictureToolKit {

	/** Largest encoded size imageZoom leaves an avatar at, so it fits one packet. */
	private static final int MAX_ICON_BYTES = 32 * 1024;

	/** PNG bytes of the bitmap. */
	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 does not change what is written.
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap byte2Bitmap(byte[] b) {
		// Null or empty input returns null without calling the decoder; bytes that do not decode
		// also give null from decodeByteArray.
		if (b == null || b.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	public static Drawable bitmap2Drawable(Context context, Bitmap bm) {
		return new BitmapDrawable(context.getResources(), bm);
	}

	public static Bitmap drawable2Bitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// The drawable's existing bitmap is handed back rather than drawn again.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables such as plain colours report -1 as their intrinsic size; clamping to 1 keeps
		// createBitmap from getting a zero or negative size.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bm;
	}

	/** Scales a picture down until its PNG encoding is at most 32 KB. */
	public static Bitmap imageZoom(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		int size = bitmap2Bytes(bm).length;
		while (size > MAX_ICON_BYTES && bm.getWidth() > 16 && bm.getHeight() > 16) {
			// Encoded size grows roughly with pixel count, so each side shrinks by the square root
			// of the ratio, with 0.9 as margin. For 128 KB against 32 KB, sqrt(0.25)*0.9=0.45, so
			// 400x400 becomes 180x180. The 16-pixel floor ends the loop even if a small picture
			// still encodes above 32 KB.
			double scale = Math.sqrt((double) MAX_ICON_BYTES / size) * 0.9;
			bm = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * scale)),
					Math.max(1, (int) (bm.getHeight() * scale)), true);
			// The size is measured again each pass because the ratio is only an estimate.
			size = bitmap2Bytes(bm).length;
		}
		return bm;
	}

	/** Writes an avatar as PNG. */
	public static void saveIcon(File file, Bitmap bm) {
		save(file, bm, Bitmap.CompressFormat.PNG, 100);
	}

	/** Writes a picture as JPEG at full quality. */
	public static void saveBitmap(File file, Bitmap bm) {
		saveBitmap(file, bm, 100);
	}

	public static void saveBitmap(File file, Bitmap bm, int quality) {
		save(file, bm, Bitmap.CompressFormat.JPEG, quality);
	}

	private static void save(File file, Bitmap bm, Bitmap.CompressFormat format, int quality) {
		// A null bitmap writes nothing and leaves any existing file as it was.
		if (bm == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bm.compress(format, quality, out);
			out.flush();
		} catch (IOException e) {
			// Errors are printed, not thrown, and the stream is still closed in finally.
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
