package cn.beldano.um3.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes an avatar picture: from the album with extra select=true, else from the camera. Started
 * with FromActivity (the staff editors' mode) it returns the picture as "bitmap" and its file as
 * "iconpath"; otherwise it sets the picture as the user's own avatar and uploads it.
 */
public class TakePhotoActivity extends Activity {

	/** The FromActivity value of the staff and customer editors, which take the picture back. */
	private static final int RETURN_MODE = 4097;
	private static final int ICON_SIZE = 120;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent pick = getIntent().getBooleanExtra("select", false)
				? new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
				: new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			startActivityForResult(pick, 1);
		} catch (Exception e) {
			UIToolKit.showToastShort(this, "无法打开相册或相机");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bm = null;
		if (resultCode == RESULT_OK && data != null) {
			try {
				if (data.getData() != null) {
					InputStream in = getContentResolver().openInputStream(data.getData());
					bm = BitmapFactory.decodeStream(in);
					in.close();
				} else if (data.getExtras() != null) {
					bm = (Bitmap) data.getExtras().get("data");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bm != null) {
			final Bitmap icon = Bitmap.createScaledBitmap(bm, ICON_SIZE, ICON_SIZE, true);
			if (getIntent().getIntExtra("FromActivity", 0) == RETURN_MODE) {
				Intent result = new Intent();
				result.putExtra("bitmap", icon);
				result.putExtra("iconpath", save(icon));
				setResult(RESULT_OK, result);
			} else {
				final int umid = DataManager.getInstance().mySelf().UMId();
				MyApp.myApp.iconLoader.putIcon("" + umid, icon);
				MyApp.saveUMIcon2SD("" + umid, icon);
				ThreadPool.runMethod(new Runnable() {
					@Override
					public void run() {
						try {
							MyApp.myApp.enterprise.setGrouperIcon.uploadIcon(icon, umid);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		finish();
	}

	private String save(Bitmap bm) {
		File f = new File(getCacheDir(), "icon_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return f.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
