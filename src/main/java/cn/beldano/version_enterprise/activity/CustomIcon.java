/*
 * Gets an avatar image from the camera or from a content picker. onCreate creates the umcall
 * folder on external storage. The boolean extra "select" decides whether it launches a picker that
 * requests a 1:1 crop of iconSize pixels into iconFile, or launches the camera. onActivityResult
 * branches on the request code. A camera result is recovered from the extras, a media query, or
 * MediaStore, scaled to the screen, written to iconFile by saveBitmap, and announced to handler as
 * message 1. Picked or cropped images are adjusted by BitmapUtils, kept in the bitmap field and
 * shown as the image view's background.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cn.beldano.um3.toolKits.BitmapUtils;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomIcon extends BaseActivity{
	
	private TitleBar titleBar;
	File iconFile;
	private Button uploadButton;
	private Button reselectButton;
	
	/**
	 * Request codes route results in onActivityResult and must stay distinct.
	 */
	private final int requestCamera = 1;
	private final int requestPick = 2;
	private final int requestCrop = 3;
	
	/**
	 * Used as outputX/outputY in both crop intents; the requestCrop branch scales to a literal
	 * 173, so changing this value does not change that branch.
	 */
	private int iconSize = 173;
	
	private ImageView imageView = null;
	private Handler handler = new IconHandler(this);
	
	public CustomIcon(){
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_takephoto);
		String iconFilePath = Environment.getExternalStorageDirectory() + "/umcall";
		File dir = new File(iconFilePath);
		// The file keeps the .db name, but saveBitmap writes JPEG data into it.
		iconFile = new File(iconFilePath  + "/myicon.db");
		if(!dir.exists()) dir.mkdir();
		// When the extra is missing it defaults to false, so the camera is launched.
		boolean isSelect = getIntent().getBooleanExtra("select", false);
		if(isSelect) {
			this.startActivityForResult(this.createPickIntent(), requestPick);
		}else{
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			this.startActivityForResult(intent, requestCamera);
		}
		titleBar = new TitleBar(this);
		titleBar.setTitle("选择头像");
		titleBar.showBackButton(true);
		titleBar.backButton.setOnClickListener(new IconBackListener(this));
		imageView = (ImageView)this.findViewById(R.id.image);
		imageView.setScaleType(ScaleType.FIT_XY);
		uploadButton = (Button)this.findView(R.id.btn_upload);
		reselectButton = (Button)this.findView(R.id.btn_reselect);
		uploadButton.setOnClickListener(new IconUploadListener(this));
		reselectButton.setOnClickListener(new IconReselectListener(this));
	}
	/**
	 * Holds the last adjusted picked or cropped image. The camera branch and the 173×173 scale in
	 * the crop branch use local variables with the same name, so they do not change this field.
	 */
	Bitmap bitmap = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// resultCode is not checked here; a null data intent simply does nothing.
		case requestCamera:
			if(data != null){
				// Sources are tried in order: the "data" parcelable, then the extras bundle, then
				// the returned URI. The URI is first resolved to a file path through a media
				// query; if the query returns no cursor, the image is loaded through
				// MediaStore.getBitmap and adjusted instead.
				Bitmap bp = (Bitmap) data.getParcelableExtra("data");
				if(bp == null){
					Bundle bundle = data.getExtras(); 
					if (bundle != null){
						bp = (Bitmap) bundle.get("data");
					}
					if(bp == null && data.getData() != null){
						Uri uri = data.getData();
						String path = "";
						Cursor cursor = getContentResolver().query(uri , new String[]{MediaStore.Images.Media.DATA},null,null,null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								path = cursor.getString(
										cursor.getColumnIndex(
												MediaStore.Images.Media.DATA));
							}
							cursor.close();
						}else{
							try {
								bp = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
								bp = BitmapUtils.adjustBitmap(bp);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// An empty path means the cursor had no row, so no file is decoded.
						if(path.length() > 0){
							bp = BitmapFactory.decodeFile(path);
						}
					}
				}
				if(bp != null){
					int w = bp.getWidth();
					int h = bp.getHeight();
					int cw = ToastUtils.getScreenWidth(context);
					int ch = ToastUtils.getScreenHeight(context);
					Bitmap bitmap = null;
					// Landscape images are scaled to (screen height × screen width), others to
					// (screen width × screen height). For example, on a 720×1280 screen a
					// 4000×3000 photo becomes 1280×720 and a 3000×4000 photo becomes 720×1280,
					// without keeping the exact aspect ratio.
					if( w > h){
						bitmap = Bitmap.createScaledBitmap(bp, ch, cw, false);
					}else{
						bitmap = Bitmap.createScaledBitmap(bp, cw, ch, false);
					}
					if(bitmap != null){
						saveBitmap(bitmap);
					}else saveBitmap(bp);
					// The file's existence is the success test, because saveBitmap deletes it when
					// compression or writing fails.
					if(iconFile.exists()){
						Message message = handler.obtainMessage();
						message.what = 1;
						message.sendToTarget();
					}else {
						ToastUtils.showToast(context, "保存图片失败！");
					}
				}else ToastUtils.showToast(context, "获取图片失败！");
			}
			
			break;
		case requestPick:
			// Any result other than RESULT_OK, such as cancelling the picker, leaves the screen
			// through onBackPressed.
			if(resultCode == Activity.RESULT_OK){
				if(data != null){
					// The picker was asked for return-data, so a bitmap may arrive inline;
					// otherwise it is decoded from the URI stream, which is closed in the finally
					// block.
					Bitmap bp = (Bitmap) data.getParcelableExtra("data");
					if(bp == null){
						Uri uri = data.getData();
						if (uri != null) {
							try {
								InputStream in = getContentResolver().openInputStream(uri);
								try {
									bp = BitmapFactory.decodeStream(in);
								} finally {
									if (in != null) in.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if(bp != null){
						bitmap = BitmapUtils.adjustBitmap(bp);
						Drawable drawable = BitmapUtils.toDrawable(this,bitmap);
						imageView.setBackgroundDrawable(drawable);
					}else ToastUtils.showToast(context, "没获取到图片");
				}
			}else this.onBackPressed();
			break;
		case requestCrop:
			if(data != null){
				Bitmap bp = (Bitmap) data.getParcelableExtra("data");
				if(bp != null){
					Bitmap b = BitmapUtils.adjustBitmap(bp);
					bitmap = b;
					// The image is shown scaled to 173×173, while the full adjusted image stays in
					// the field.
					Bitmap bitmap = Bitmap.createScaledBitmap(b, 173, 173, false);
					if(bitmap != null){
						Drawable drawable = BitmapUtils.toDrawable(this,bitmap);
						imageView.setBackgroundDrawable(drawable);
					}else{
						Drawable drawable = BitmapUtils.toDrawable(this,b);
						imageView.setBackgroundDrawable(drawable);
					}
					
				}else ToastUtils.showToast(context, "没获取到图片");
			}else this.onBackPressed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The crop, aspect, output and return-data extras only take effect if the handling app reads
	 * them; the output target is iconFile.
	 */
	final Intent createPickIntent() {
	    Intent picImage = new Intent(Intent.ACTION_GET_CONTENT, null);
	    picImage.setType("image/*");
	    picImage.putExtra("crop", "true");
	    picImage.putExtra("aspectX", 1);
	    picImage.putExtra("aspectY", 1);
	    picImage.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    picImage.putExtra("outputX", iconSize);
	    picImage.putExtra("outputY", iconSize);
	    picImage.putExtra("output",Uri.fromFile(iconFile));
	    picImage.putExtra("return-data", true);
	    return picImage;
	  }
	
	/**
	 * The crop result is written back to the same URI it was read from, and the result returns
	 * under the given request code.
	 */
	private void cropImage(Uri imageUri,int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(imageUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", iconSize);
		intent.putExtra("outputY", iconSize);
		intent.putExtra("scale", true);
		intent.putExtra("output", imageUri);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
		startActivityForResult(intent, requestCode);
	}
	
	/**
     * 将bitmap保存为本地文件
     * @param bitmap
     */
    public void saveBitmap(Bitmap bitmap) {
    	FileOutputStream out = null;
        try {
        	// createNewFile makes sure the file exists, and FileOutputStream then truncates any
        	// earlier content before the JPEG is written at quality 100.
        	iconFile.createNewFile();
			out = new FileOutputStream(iconFile);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100,  
                  out);
			out.flush();
			out.close();
			// If compress reports failure, the partly written file is removed so that callers
			// checking iconFile.exists() see the failure.
			if (!written) iconFile.delete();
		} catch (IOException e) {
			// A failed write is printed and the file removed; the caller then checks iconFile.exists().
			e.printStackTrace();
			iconFile.delete();
		}
    }
    
    /**
     * 设置返回值
     * @param bitmap
     */
    final void returnResult(Bitmap bitmap) {    	
        // Returns the bitmap to the caller under the "bitmap" extra with RESULT_OK, then closes
        // this activity.
        Intent intent = new Intent();
        // 传递图片
        intent.putExtra("bitmap", bitmap);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
