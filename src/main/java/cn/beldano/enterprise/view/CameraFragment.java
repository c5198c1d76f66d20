package cn.beldano.enterprise.view;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.beldano.enterprise.activity.NewCrmActivity;
import cn.beldano.enterprise.activity.NewEditStaffActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Photographs a business card. The picture is saved as a JPEG in the app's files and handed to
 * the screen that recognises it: NewCrmActivity for a customer ("fromactivityto" 1), otherwise
 * NewEditStaffActivity for a staff member, both with "FromActivity" 10.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

	public static final String EXTRA_PHOTO_FILENAME = "CrimeCameraFragment.filename";

	private Camera mCamera;
	private SurfaceView mSurfaceView;
	private boolean mTakingPicture;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		mSurfaceView = new SurfaceView(getActivity());
		mSurfaceView.getHolder().addCallback(this);
		root.addView(mSurfaceView);
		Button take = new Button(getActivity());
		take.setText("拍照");
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
		root.addView(take, lp);
		take.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCamera != null && !mTakingPicture) {
					mTakingPicture = true;
					mCamera.takePicture(null, null, mJpegCallback);
				}
			}
		});
		return root;
	}

	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			File file = new File(getActivity().getFilesDir(), UUID.randomUUID().toString() + ".jpg");
			FileOutputStream os = null;
			boolean success = true;
			try {
				os = new FileOutputStream(file);
				os.write(data);
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
					success = false;
				}
			}
			if (success) {
				Intent src = getActivity().getIntent();
				Intent i = new Intent(getActivity(),
						src.getIntExtra("fromactivityto", 0) == 1 ? NewCrmActivity.class : NewEditStaffActivity.class);
				i.putExtra("mode", src.getBooleanExtra("mode", true));
				i.putExtra("gNo", src.getStringExtra("gNo"));
				i.putExtra("FromActivity", 10);
				i.putExtra(EXTRA_PHOTO_FILENAME, file.getAbsolutePath());
				startActivity(i);
			}
			getActivity().finish();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		mTakingPicture = false;
		try {
			mCamera = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
			mCamera = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
