/*
 * Shows a full-screen camera preview, takes one photo, saves it as a private app file and passes
 * its path on to the screen chosen by the tag extra. Form state read from the caller's intent is
 * kept in fields so it can be sent back unchanged: with result 0 on back press, or with RESULT_YES
 * and the photo path after a shot. The camera is opened in onResume and released in onPause, and
 * both onResume and the surface callbacks configure and start the preview. Focus and capture go
 * through the handler hd: a capture runs autofocus first and sends TAKEPICTURE 1.2 s later, and
 * the JPEG callback writes the file and finishes.
 */
package cn.beldano.enterprise.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlxe.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CrmMakePhotoActivity extends BaseActivity implements
		View.OnTouchListener, View.OnClickListener {
	/**
	 * Values of the tag extra; they decide where the photo path goes after a capture and whether
	 * back press returns the form state.
	 */
	public static final int TYPE_ADDCRMRECORD = 1;
	public static final int TYPE_EDITCRMRECORD = 2;
	public static final int TYPE_ADDCRMFROMSCAN = 3;
	public static final int TYPE_NOTEPADFROMSCAN = 4;

	private SurfaceView mSurfaceView;
	private View mProgressContainer;
	private ArrayList<HashMap<String, Object>> list;
	/**
	 * Form state carried through from the caller. These fields are static, so every instance of
	 * this activity shares them and they keep the values read last.
	 */
	private static double Latitude, Lontitude;
	private static String locationInfor;
	private static ArrayList<Long> warntimes;
	private static long date;
	private static String dateStr;
	private static String edittext;
	private ImageView takePictureButton, ivcameraFocus;
	/**
	 * Copied from the tag extra, 0 when it is absent; 0 matches none of the TYPE_ constants, so
	 * back press then only runs the default handling and a saved photo is not passed on.
	 */
	private int tag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fragment_personcard_camera);
		getIntentData();
		initview();
		setAction();

	}

	@SuppressWarnings("unchecked")
	private void getIntentData() {
		// Missing extras become null for the objects and 0 for the numbers; the values are sent
		// back exactly as read.
		list = (ArrayList<HashMap<String, Object>>) getIntent()
				.getSerializableExtra("list");
		edittext = getIntent().getStringExtra("edittext");
		Latitude = getIntent().getDoubleExtra("Latitude", 0);
		Lontitude = getIntent().getDoubleExtra("Lontitude", 0);
		locationInfor = getIntent().getStringExtra("addressinfor");
		date = getIntent().getLongExtra("date", 0);
		dateStr = getIntent().getStringExtra("dateStr");
		warntimes = (ArrayList<Long>) getIntent().getSerializableExtra(
				"warntime");
		tag = getIntent().getIntExtra("tag", 0);
	}

	private void setAction() {
		ivcameraFocus.setOnClickListener(this);
		takePictureButton.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// Only the add and edit callers get the form state back, with result 0 (RESULT_CANCELED)
		// and no file path; super.onBackPressed still runs afterwards for every tag.
		Intent i = new Intent();
		if (tag == TYPE_ADDCRMRECORD) {

			i.setClass(context, AddCrmRecordActivity.class);
			i.putExtra("list", list);
			i.putExtra("edittext", edittext);
			i.putExtra("Latitude", Latitude);
			i.putExtra("Lontitude", Lontitude);
			i.putExtra("addressinfor", locationInfor);
			i.putExtra("date", date);
			i.putExtra("dateStr", dateStr);
			i.putExtra("warntime", warntimes);
			setResult(0, i);
			finish();
		} else if (tag == TYPE_EDITCRMRECORD) {
			i.setClass(context, EditCrmRecordActivity.class);
			i.putExtra("list", list);
			i.putExtra("edittext", edittext);
			i.putExtra("Latitude", Latitude);
			i.putExtra("Lontitude", Lontitude);
			i.putExtra("addressinfor", locationInfor);
			i.putExtra("date", date);
			i.putExtra("dateStr", dateStr);
			i.putExtra("warntime", warntimes);
			setResult(0, i);
			finish();
		}

		super.onBackPressed();
	}

	private SurfaceHolder.Callback mHolderCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			// The camera is null when opening failed or after onPause, so there is nothing to
			// configure.
			if (mCamera == null)
				return;
			setCameraParameters(w, h);

			// If starting the preview or focusing throws, the camera is released and nulled so
			// later clicks and messages skip it.
			try {
				mCamera.startPreview();
				mCamera.autoFocus(mAutoFocusCallback);
			} catch (Exception e) {
				mCamera.release();
				mCamera = null;
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Attaches the display only when onResume has already opened the camera; when the
			// surface already exists at resume, onResume attaches it itself.
			try {
				if (mCamera != null) {
					mCamera.setPreviewDisplay(holder);
				}
			} catch (IOException ioe) {}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Preview is only stopped here; the camera is released in onPause.
			if (mCamera != null) {
				mCamera.stopPreview();
			}

		}

	};

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Manual focus shows the white indicator, then AUTO_FOCUS starts autofocus; the focus
		// callback turns the indicator red and hides it a second later.
		if (id == R.id.personcard_camera_takePictureFocus) {
			if (mCamera != null) {
				autoFocusImage.setVisibility(View.VISIBLE);
				autoFocusImage
						.setBackgroundResource(R.drawable.camera_big_white);
	
				hd.sendEmptyMessage(AUTO_FOCUS);
			}
		} else if (id == R.id.personcard_camera_takePictureButton) {
			// hasMessages blocks a second capture while one is pending, so repeated taps within
			// 1.2 s take one photo. The delay gives autofocus time to run before takePicture.
			if (mCamera != null && !hd.hasMessages(TAKEPICTURE)) {
				mCamera.autoFocus(mAutoFocusCallback);
				hd.sendEmptyMessageDelayed(TAKEPICTURE, 1200);
			}
		}

	}

	@SuppressLint("InlinedApi")
	private void setCameraParameters(int w, int h) {
		// The preview gets the supported size with the largest area; the picture size follows the
		// width rule in getBestSupportedSize.
		Camera.Parameters parameters = mCamera.getParameters();

		Camera.Size s = getBestSupportedSize(parameters.getSupportedPreviewSizes(), w,
				h, true);
		parameters.setPreviewSize(s.width, s.height);
	
		s = getBestSupportedSize(parameters.getSupportedPictureSizes(), w, h,
				false);
		parameters.setPictureSize(s.width, s.height);

		// If the device rejects the parameters, the activity finishes instead of previewing.
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			this.finish();
			e.printStackTrace();
		}
	}

	/**
	 * Preview: returns the size with the largest area, and the earliest one on ties. For example,
	 * 1920x1080 (2073600) wins over 1280x720 (921600). Picture: returns the narrowest size wider
	 * than 1280, in any list order. Widths [2592,1920,1280] give 1920. If none is wider than 1280,
	 * it gives the widest. An empty list throws on get(0).
	 */
	private Camera.Size getBestSupportedSize(List<Camera.Size> sizes, int width, int height,
			boolean isPreview) {
		Camera.Size bestSize = sizes.get(0);

		if (!isPreview) {
			for (Camera.Size s : sizes) {
				// A candidate wider than 1280 wins if the current best is not wider than 1280 or
				// is wider than the candidate; one at or below 1280 wins only while the best is
				// also at or below 1280 and narrower. Trace [1280,2592,1920]: 1280, then 2592
				// (best was not above 1280), then 1920 (narrower than 2592).
				if (s.width > 1280 ? (bestSize.width <= 1280 || s.width < bestSize.width)
						: (bestSize.width <= 1280 && s.width > bestSize.width)) {
					bestSize = s;
				}
			}
			return bestSize;
		}

		int largestArea = bestSize.width * bestSize.height;

		for (Camera.Size s : sizes) {
			int area = s.width * s.height;
			if (area > largestArea) {
				bestSize = s;
				largestArea = area;
			}
		}

		return bestSize;
	}

	@TargetApi(9)
	@Override
	public void onResume() {
		super.onResume();
		// API 9 及以上使用Camera.open(cameraId)打开0位置的摄像头
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				mCamera = Camera.open(0);
			} catch (Exception ee) {
				
				UIToolKit.showToastLong(this, "相机启动失败！");
				Intent intent = new Intent(context, MainActivity.class);
				startActivity(intent);
				if(MainActivity.act != null)
				{
					MainActivity.act.setActivity(2);
				}
				finish();
				ee.printStackTrace();
			}
		} else {// API 9 以下使用Camera.open()打开摄像头
			try {
				mCamera = Camera.open();
			} catch (Exception ee) {
				UIToolKit.showToastLong(this, "相机启动失败！");
				Intent intent = new Intent(context, MainActivity.class);
				startActivity(intent);
				if(MainActivity.act != null)
				{
					MainActivity.act.setActivity(2);
				}
				finish();
				ee.printStackTrace();
			}
		}
		// When the surface already exists and is valid, this attaches it and runs surfaceChanged
		// directly with the view's size so preview starts now; otherwise surfaceCreated and
		// surfaceChanged do this once the surface appears.
		Surface surface = mSurfaceView.getHolder().getSurface();
		if (mCamera != null && surface != null && surface.isValid()) {
			try {
				mCamera.setPreviewDisplay(mSurfaceView.getHolder());
				mHolderCallback.surfaceChanged(mSurfaceView.getHolder(), 0,
						mSurfaceView.getWidth(), mSurfaceView.getHeight());
			} catch (IOException ioe) {}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releasing here gives the camera back while paused; onResume opens it again.
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		
	}
	 private ImageView autoFocusImage;
	 @SuppressWarnings("deprecation")
	 private void initview() {
	 mProgressContainer = findViewById(R.id.process_bar);
	 mProgressContainer.setVisibility(View.INVISIBLE);
	 ivcameraFocus = (ImageView) findViewById(R.id.personcard_camera_takePictureFocus);
	 autoFocusImage = (ImageView) findViewById(R.id.focus_status);
     takePictureButton = (ImageView) findViewById(R.id.personcard_camera_takePictureButton);
	
	mSurfaceView = (SurfaceView) findViewById(R.id.personcard_camera_surfaceView);
	SurfaceHolder holder = mSurfaceView.getHolder();
	// The push-buffer type is needed for camera preview on older Android versions and ignored on
	// newer ones.
	holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	holder.addCallback(mHolderCallback);
	
	}

	/**
	 * Set in onResume, and nulled in onPause and after preview or capture failures.
	 */
	private Camera mCamera;

	Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Both outcomes show the red indicator, which AUTO_FOCUS_INVISIBLE hides 1 s later.
			if (success) {
				autoFocusImage.setBackgroundResource(R.drawable.camera_red);
			} else {
				autoFocusImage.setBackgroundResource(R.drawable.camera_red);
			}
			
			hd.sendEmptyMessageDelayed(AUTO_FOCUS_INVISIBLE, 1000);
		}
	};

	/**
	 * Message ids for hd; they only need to differ from each other.
	 */
	private final static int AUTO_FOCUS = 1212;
	private final static int AUTO_FOCUS_INVISIBLE = 1213;
	private final static int TAKEPICTURE = 1214;
	/**
	 * Built on the thread that constructs the activity, so all three actions run on that thread's
	 * looper and can touch views.
	 */
	Handler hd = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case TAKEPICTURE :
					try {
						// If the camera was released during the 1.2 s delay, this call throws and
						// the catch finishes the activity; any other failure does the same after
						// releasing the camera.
						mCamera.takePicture(mShutterCallback, null,
								mJpegCallBack);
					} catch (Exception e) {
						e.printStackTrace();
						if (mCamera != null) {
							mCamera.release();
						}
						mCamera = null;

						finish();
					}
					break;
				case AUTO_FOCUS_INVISIBLE :
					autoFocusImage.setVisibility(View.GONE);
					break;
				case AUTO_FOCUS :
					try {
						if (mCamera != null) {
							mCamera.autoFocus(mAutoFocusCallback);
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};

	private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			// Shows the progress view once the shutter fires, while the JPEG is produced and
			// saved.
			mProgressContainer.setVisibility(View.VISIBLE);
		}
	};

	private Camera.PictureCallback mJpegCallBack = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			Calendar cal = Calendar.getInstance();
			// The name comes from the current time through Date2Word with mode 5; MODE_PRIVATE
			// replaces an existing file of the same name.
			String filename = StringToolKit.Date2Word(cal.getTime(),
					5) + ".jpg";
			FileOutputStream fos = null;
			// Becomes false if opening, writing or closing fails; then this callback sets no
			// result.
			boolean success = true;
			try {
				fos = openFileOutput(filename, Context.MODE_PRIVATE);
				fos.write(data);
			} catch (Exception e) {
				success = false;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					success = false;
				}
			}

			// Add and edit callers get RESULT_YES with the absolute path plus the form state;
			// scan-to-add starts AddCrmFromScan with the path instead of returning a result; the
			// notepad scan returns RESULT_OK.
			if (success) {
				if (success) {
					Intent i = new Intent();
					if (tag == TYPE_ADDCRMRECORD) {
						i.setClass(context, AddCrmRecordActivity.class);
						String path = getFileStreamPath(filename)
								.getAbsolutePath();
						i.putExtra("filepath", path);
						i.putExtra("list", list);
						i.putExtra("edittext", edittext);
						i.putExtra("Latitude", Latitude);
						i.putExtra("Lontitude", Lontitude);
						i.putExtra("addressinfor", locationInfor);
						i.putExtra("date", date);
						i.putExtra("dateStr", dateStr);
						i.putExtra("warntime", warntimes);
						setResult(RESULT_YES, i);
						finish();
					} else if (tag == TYPE_EDITCRMRECORD) {
						i.setClass(context, EditCrmRecordActivity.class);
						String path = getFileStreamPath(filename)
								.getAbsolutePath();
						i.putExtra("filepath", path);
						i.putExtra("list", list);
						i.putExtra("edittext", edittext);
						i.putExtra("Latitude", Latitude);
						i.putExtra("Lontitude", Lontitude);
						i.putExtra("addressinfor", locationInfor);
						i.putExtra("date", date);
						i.putExtra("dateStr", dateStr);
						i.putExtra("warntime", warntimes);
						setResult(RESULT_YES, i);
						finish();
					} else if (tag == TYPE_ADDCRMFROMSCAN) {
						i.setClass(context, AddCrmFromScan.class);
						String path = getFileStreamPath(filename)
								.getAbsolutePath();
						i.putExtra("filepath", path);
						startActivity(i);
						finish();
					} else if (tag == TYPE_NOTEPADFROMSCAN) {
						// Only the path is returned, with no form state.
						String path = getFileStreamPath(filename)
								.getAbsolutePath();
						i.putExtra("filepath", path);
						setResult(RESULT_OK, i);
						finish();
					}
				} else {
					setResult(0);
					finish();
				}
			}

			// Also finishes when saving failed or when the tag matched no branch.
			finish();
		}

	};

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Any touch-down shows the white indicator and starts autofocus; returning true consumes
		// the whole gesture.
		MotionEvent me = arg1;
		switch (me.getActionMasked()) {
			case MotionEvent.ACTION_DOWN : {
				autoFocusImage.setVisibility(View.VISIBLE);
				autoFocusImage.setBackgroundResource(R.drawable.camera_big_white);
				hd.sendEmptyMessage(AUTO_FOCUS);
			}

		}

		return true;
	}

}
