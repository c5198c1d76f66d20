/*
 * Shows one picture whose path comes in the launching intent, with back and confirm buttons and a
 * checkbox labelled with the size passed as "imgsize". The picture is decoded off the main thread
 * by ImageTask each time the activity resumes. On confirm, unless the checkbox is ticked, the file
 * is read again through FileUtils.getImage with 480 and 960 and written back over the same path at
 * quality 100. The activity then finishes with RESULT_OK and an empty intent.
 */
package cn.beldano.enterprise.toolkit.imager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlxe.R;

import java.io.File;

public class ImagePreviewActivity extends BaseActivity {
	public ImageView mImgBack;
	public ImageView mImgConfirm;
	public ImageView mImgMain;
	public CheckBox mCheckSwitch;


	public String mStrImgPath;
	public Bitmap mBitmap;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_preview);

		// Read before initView, because both click listeners and the ImageTask started in onResume
		// use this path.
		mStrImgPath = getIntent().getStringExtra("imgpath");

		initView();
    }

	private void initView(){
		mImgBack = (ImageView)findViewById(R.id.back_img_activity_image_preview);
		mImgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ImagePreviewActivity.this.onBackPressed();
			}
		});
		mImgConfirm = (ImageView)findViewById(R.id.confirm_img_activity_image_preview);
		mImgConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ticked box keeps the file as it is. Unticked, the file at mStrImgPath is
				// overwritten in place, so the caller finds the re-saved image at the path it
				// passed in.
				if(!mCheckSwitch.isChecked()){//压缩到指定大小后保存
					mBitmap = FileUtils.getImage(mStrImgPath,480,960);
					PictureToolKit.saveBitmap(new File(mStrImgPath),mBitmap,100);
				}
                Intent intent = new Intent();
                ImagePreviewActivity.this.setResult(Activity.RESULT_OK, intent);
                ImagePreviewActivity.this.finish();

			}
		});
		mImgMain = (ImageView)findViewById(R.id.main_img_activity_image_preview);
		mCheckSwitch = (CheckBox)findViewById(R.id.switch_check_activity_image_preview);

		mCheckSwitch.setText("原图（"+getIntent().getStringExtra("imgsize")+"）");


	}

	@Override
    protected void onResume() {
        super.onResume();
        // A new task is started on every resume, so the picture is decoded again whenever the
        // activity returns to the foreground.
        new ImageTask().execute(mStrImgPath);
    }
	@Override
    protected void onPause() {
        super.onPause();

    }
	@Override
    protected void onDestroy() {
        super.onDestroy();
		
    }

	/**
	 * 打开图片显示
	 */
	private class ImageTask extends AsyncTask<String, Void, Bitmap> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String... params) {
            Bitmap image = FileUtils.getImage(params[0]);
        	return image;
        }

        protected void onPostExecute(Bitmap bm) {
        	// A null bitmap leaves the image view unchanged.
        	if(null != bm)
        		mImgMain.setImageBitmap(bm);
        }
	}


}
