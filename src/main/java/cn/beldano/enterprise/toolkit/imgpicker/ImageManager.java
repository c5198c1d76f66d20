/*
 * Singleton that lists the device's images from MediaStore grouped into albums and decodes small
 * thumbnails with a cache. init must supply a Context before getImageBuckets is called. Each call
 * queries the external images table newest first and builds new BucketInfo objects. getThumbnail
 * samples each file down to about 240 px per side and keeps the 60 most recently used bitmaps.
 */
package cn.beldano.enterprise.toolkit.imgpicker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's pictures from the media store, grouped by album, and makes small
 * thumbnails for the picker's grids.
 */
public class ImageManager {

	private static ImageManager instance;
	private ContentResolver cr;
	/**
	 * Access order plus removeEldestEntry makes this an LRU cache. The 61st entry pushes out the
	 * one used least recently.
	 */
	private final Map<String, Bitmap> thumbs = new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 60;
		}
	};

	private ImageManager() {
	}

	public static synchronized ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	/**
	 * Only the first Context's resolver is kept; later calls change nothing.
	 */
	public void init(Context context) {
		if (cr == null) {
			cr = context.getContentResolver();
		}
	}

	/** The albums, each with its pictures; refresh reads the media store again. */
	public List<BucketInfo> getImageBuckets(boolean refresh) {
		Map<String, BucketInfo> buckets = new LinkedHashMap<String, BucketInfo>();
		String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cur = null;
		try {
			cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (cur != null) {
				while (cur.moveToNext()) {
					String path = cur.getString(0);
					String name = cur.getString(1);
					// Pictures with the same album name share one BucketInfo. A null name is
					// allowed as a map key and forms its own group.
					BucketInfo b = buckets.get(name);
					if (b == null) {
						b = new BucketInfo();
						b.bucketName = name;
						buckets.put(name, b);
					}
					ImageItem item = new ImageItem();
					item.path = path;
					item.bucketName = name;
					b.imageList.add(item);
					b.count++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return new ArrayList<BucketInfo>(buckets.values());
	}

	/** A small bitmap of the picture at path, or null when it cannot be read. */
	public synchronized Bitmap getThumbnail(String path) {
		if (path == null) {
			return null;
		}
		Bitmap bm = thumbs.get(path);
		if (bm == null) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			int sample = 1;
			// The sample size doubles until both sides fit within 240. For 1000 by 600: 1000
			// passes 240, then 500, then 250, and at 8 the sides are 125 by 75. An unreadable file
			// ends the loop at 1; decode then returns null, and null is not cached.
			while (o.outWidth / sample > 240 || o.outHeight / sample > 240) {
				sample *= 2;
			}
			o = new BitmapFactory.Options();
			o.inSampleSize = sample;
			bm = BitmapFactory.decodeFile(path, o);
			if (bm != null) {
				thumbs.put(path, bm);
			}
		}
		return bm;
	}
}
