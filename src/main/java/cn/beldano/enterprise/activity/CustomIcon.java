/*
 * Gets a picture from the camera or the gallery, previews it, and returns it as the activity
 * result. onCreate picks the source from the boolean extra "select": gallery with crop (request 2)
 * or camera (request 1). A camera picture is scaled to screen size and written as JPEG to
 * umcall/myicon.db on external storage. The handler then starts a crop on that file (request 3).
 * Gallery and crop results go through PictureToolKit.imageZoom, are kept in tempBitmap and shown
 * as the image view background. The upload button returns tempBitmap under "bitmap" and finishes,
 * and the reselect button offers both sources again.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomIcon  extends BaseActivity {

	private TitlePanel tp;
	/**
	 * Request codes 1 to 3, each handled by its own branch in onActivityResult.
	 */
	private final int ACTIVITY_GET_CAPTURE = 1;
	private final int ACTIVITY_SELECT_IMAGE = 2;
	private final int ACTIVITY_CUT_IMAGE = 3;
	/**
	 * Pixel width and height requested from both crop intents, and the size of the preview after a
	 * crop.
	 */
	private int PHOTO_SIZE = 173;// 裁剪的长宽
	private Button btn_upload, btn_reselect;
	/**
	 * Set only by the gallery and crop branches. While it is null, upload shows a toast instead of
	 * returning.
	 */
	private Bitmap tempBitmap = null;

	/**
	 * Shared file: the camera branch writes it and the crop started from the handler reads it
	 * through a file Uri.
	 */
	private File iconFile;

	private ImageView imageView = null;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				UIToolKit.showToastShort(context, msg.obj.toString());
				// arg1 of 0 closes the screen after the toast.
				if (msg.arg1 == 0) {
					onBackPressed();
				}
				break;
			case 1:
				// Posted after a capture is saved; the crop result comes back with request code 3.
				Uri uri = Uri.fromFile(iconFile);
				cropImageUri(uri, ACTIVITY_CUT_IMAGE);
				break;
			case 5:
				UIToolKit.showToastShort(context, msg.obj.toString());
				if (msg.arg1 == 0) {
					onBackPressed();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takephoto);
		String pathStr = Environment.getExternalStorageDirectory()
				+ "/umcall";
		String iconStr = "myicon.db";
		File path = new File(pathStr);
		iconFile = new File(pathStr + "/" + iconStr);
		// The folder is created if missing so saveMyBitmap can create the file inside it.
		if (!path.exists()) {
			path.mkdir();
		}
		// Defaults to false, which opens the camera.
		boolean isSelect = this.getIntent().getBooleanExtra("select", false);
		if (isSelect) {
			Intent i=getImageClipIntent();
			this.startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, ACTIVITY_GET_CAPTURE);
		}

		tp = new TitlePanel(this);
		tp.setTtile("选择头像");
		tp.doLeft(true);
		tp.left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setScaleType(ScaleType.FIT_XY);
		btn_upload = (Button) load(R.id.btn_upload);
		btn_reselect = (Button) load(R.id.btn_reselect);
		btn_upload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tempBitmap != null) {
					setEditStaffPhotoResult(tempBitmap);
				} else {
					UIToolKit.showToastShort(context, "获取缓存头像失败！");
				}
			}
		});

		btn_reselect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("请选择头像来源");
				builder.setNeutralButton("从相册选一张",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i=getImageClipIntent();
								startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
								
							}
						});
				builder.setNegativeButton("从相机拍一张",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(intent,
										ACTIVITY_GET_CAPTURE);
							}
						});
				builder.show();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String filepath = "";
		Uri uri = null;
		Cursor cursor = null;
		Bitmap bitmap = null;
		Bitmap bm = null;
		int width = 0, height = 0, bmWidth = 0, bmHeight = 0;

		switch (requestCode) {
		case ACTIVITY_GET_CAPTURE:
			if (data != null) {
				// try to read bitmap
				bm = (Bitmap) data.getParcelableExtra("data");
				if (bm == null) {
					Bundle bundle = data.getExtras();
					if (bundle != null)
						bm = (Bitmap) bundle.get("data");
					else if (data.getData() != null) {
						uri = data.getData();
						cursor = getContentResolver().query(uri,
								new String[] { Media.DATA }, null, null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								filepath = cursor.getString(cursor
										.getColumnIndex(Media.DATA));
							}
							cursor.close();
						} else {
							try {
								bm = Media.getBitmap(getContentResolver(), uri);
								bm = PictureToolKit.imageZoom(bm);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						// An empty path means no file was found, and bm keeps whatever the earlier
						// steps produced.
						if (filepath.length() > 0) {
							bm = BitmapFactory.decodeFile(filepath);
						}
					}
				}
				if (bm != null) {
					// bitmap ready
					bmWidth = bm.getWidth();
					bmHeight = bm.getHeight();
					width = UIToolKit.GetScreenWidth(context);
					height = UIToolKit.GetScreenHeight(context);
					// 横向图片按屏幕高宽互换后缩放
					if (bmWidth > bmHeight) {
						bitmap = Bitmap.createScaledBitmap(bm, height, width,
								false);
					} else {
						bitmap = Bitmap.createScaledBitmap(bm, width, height,
								false);
					}

					// Falls back to the unscaled bitmap if scaling returned null.
					if (bitmap != null) {
						saveMyBitmap(bitmap);
					} else {
						saveMyBitmap(bm);
					}

					// saveMyBitmap reports no errors, so the file's existence is the only check
					// before cropping.
					if (iconFile.exists()) {
						Message msg = mHandler.obtainMessage();
						msg.what = 1;
						msg.sendToTarget();
					} else {
						UIToolKit.showToastShort(context, "保存图片失败！");
					}
				} else {
					UIToolKit.showToastShort(context, "获取图片失败！");
				}
			}
			break;

		case ACTIVITY_SELECT_IMAGE:
			// A cancelled pick closes the activity.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					bm = (Bitmap) data.getParcelableExtra("data");
					if (bm == null) {
						uri = data.getData();
						if (uri != null) {
								// The stream is closed in finally whether or not decoding
								// succeeds.
								InputStream in = null;
								try {
									in = getContentResolver().openInputStream(uri);
									bm = BitmapFactory
											.decodeStream(in);
								} catch (Exception ex) {
									ex.printStackTrace();
								} finally {
									if (in != null) {
										try {
											in.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
						}
					}
					if (bm != null) {
							// Zoomed once, and that bitmap is used both for the preview and for
							// upload.
							bm = PictureToolKit.imageZoom(bm);
						tempBitmap = bm;
							Drawable databg = PictureToolKit.bitmap2Drawable(
									CustomIcon.this, bm);
							imageView.setBackgroundDrawable(databg);
						
					} else {
						UIToolKit.showToastShort(context, "没获取到图片");
					}
				}
			}
			else{
				//取消选择时直接返回
				onBackPressed();
			}
			break;

		case ACTIVITY_CUT_IMAGE:
			if (data != null) {
				bm = (Bitmap) data.getParcelableExtra("data");
				if (bm != null) {
					bm = PictureToolKit.imageZoom(bm);
					tempBitmap = bm;
					// Only the preview is forced to 173x173. tempBitmap keeps the zoomed bitmap,
					// and that is what upload returns.
					Bitmap target = Bitmap.createScaledBitmap(bm, PHOTO_SIZE, PHOTO_SIZE,
							false);
					if(target!=null){
						Drawable databg = PictureToolKit.bitmap2Drawable(this, target);
						imageView.setBackgroundDrawable(databg);
					}
					else{
						Drawable databg = PictureToolKit.bitmap2Drawable(this, bm);
						imageView.setBackgroundDrawable(databg);
					}
				} else {
					UIToolKit.showToastShort(context, "没获取到图片");
				}
			}
			else{
				//没有裁剪结果时直接返回
				onBackPressed();
			}
			break;
		}
	}
	
	
	private Intent getImageClipIntent() {
	    // GET_CONTENT with crop extras asks the picker for a square crop of PHOTO_SIZE.
	    // return-data asks for the bitmap in the "data" extra, which the gallery branch reads
	    // first.
	    Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
	    intent.setType("image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    intent.putExtra("outputX", PHOTO_SIZE);
	    intent.putExtra("outputY", PHOTO_SIZE);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, iconFile.toURI());
	    intent.putExtra("return-data", true);
	    return intent;
	}
	private void cropImageUri(Uri uri,int requestcode) {
	        // Crops the saved camera file to a square, asks for the output at the same Uri and for
	        // the bitmap in the "data" extra.
	        Intent intent = new Intent("com.android.camera.action.CROP");
	        intent.setDataAndType(uri, "image/*");
	        intent.putExtra("crop", "true");
	        intent.putExtra("aspectX", 1);
	        intent.putExtra("aspectY", 1);
	        intent.putExtra("outputX", PHOTO_SIZE);
	        intent.putExtra("outputY", PHOTO_SIZE);
	        intent.putExtra("scale", true);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
	        intent.putExtra("return-data", true);
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	        startActivityForResult(intent, requestcode);
	}	
	public void saveMyBitmap(Bitmap mBitmap) {
		FileOutputStream fOut;
		try {
			// createNewFile does nothing when the file exists, and FileOutputStream then
			// overwrites it with a JPEG at quality 100.
			iconFile.createNewFile();
			fOut = new FileOutputStream(iconFile);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bitmap travels back to the caller as a Parcelable extra named "bitmap".
	 */
	private void setEditStaffPhotoResult(Bitmap bm) {
		Intent data = new Intent();
		data.putExtra("bitmap", bm);
		setResult(RESULT_OK, data);
		finish();
	}

}
