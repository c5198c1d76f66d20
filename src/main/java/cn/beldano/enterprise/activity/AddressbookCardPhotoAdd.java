/*
 * Runs a full-screen, landscape camera screen that shows a live preview on a surface and takes a
 * photo when the button is pressed. The surface callbacks drive the camera's life: surfaceCreated
 * opens the camera and attaches the preview, surfaceChanged sets the preview and picture sizes and
 * starts the preview, and surfaceDestroyed stops the preview and releases the camera. All of these
 * methods share the camera field and check it for null before using it, so a camera that failed to
 * open turns every later step into a no-op.
 */
package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.beldano.umlxe.R;

import java.util.Iterator;
import java.util.List;

public class AddressbookCardPhotoAdd extends Activity implements
		SurfaceHolder.Callback {
	private SurfaceView previewSurface;
	private SurfaceHolder surfaceHolder;
	private Button captureButton;
	Camera camera;
	ScreenOrientationListener orientationSensor = new ScreenOrientationListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, or Android throws; this is why
		// the title is removed before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_enterprise_photosearchcard);

		previewSurface = (SurfaceView) findViewById(R.id.mSurfaceView);
		surfaceHolder = previewSurface.getHolder();
		surfaceHolder.addCallback(this);
		// Older Android versions need push buffers for a camera preview surface. Newer versions
		// ignore this setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		captureButton = (Button) findViewById(R.id.myButton);
		captureButton.setOnClickListener(new CaptureClickListener(this));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
		} catch (Exception exception) {
			// If opening the camera or attaching the preview fails, any opened camera is released
			// and left null, so the later camera calls all skip.
			if (camera != null) {
				camera.release();
			}
			camera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The surface size is handed on, but the sizes are really chosen by chooseOptimalSize,
		// which picks the largest supported size.
		setCameraParameters(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
		/**
		 * These callbacks are built once for each activity and reused by every takePicture call.
		 */
		private Camera.ShutterCallback shutterCallback = new PhotoShutterCallback(this);

		private Camera.PictureCallback rawCallback = new RawPictureCallback(this);
		private Camera.PictureCallback jpegCallback =new JpegPictureCallback(this);
	
	final void takePicture() {
		if (camera != null) {
			// The camera calls the three callbacks in order: shutter, then raw data, then JPEG
			// data.
			camera.takePicture(shutterCallback, rawCallback, jpegCallback);
		}
	}

	/**
	 * Sets both the preview size and the picture size to the largest one the camera supports, then
	 * starts the preview. If either size list is empty or setParameters fails, the exception is
	 * printed and the preview is not started.
	 */
	private void setCameraParameters(int width, int height) {
		if (camera != null) {
			try {

				Camera.Parameters params = camera.getParameters();
				// 设置预览大小
				List<Camera.Size> psize = params.getSupportedPreviewSizes();
				Camera.Size preSize = chooseOptimalSize(psize, width, height);
				params.setPreviewSize(preSize.width, preSize.height);
				// 设置图片分辨率
				List<Camera.Size> list = params.getSupportedPictureSizes();
				Camera.Size size = chooseOptimalSize(list, width, height);
				params.setPictureSize(size.width, size.height);

				camera.setParameters(params);
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the list from its first entry and keeps a size only if it has strictly more pixels, so
	 * on a tie the earlier size wins. For example, 640x480 (307200), 1280x720 (921600) and 800x600
	 * (480000) give 1280x720. An empty list throws on get(0).
	 */
	private Camera.Size chooseOptimalSize(List<Camera.Size> slist, int w, int h) {
		Camera.Size intSize = slist.get(0), size;
		int pixIntSize = intSize.width * intSize.height, pixSize;
		for (Iterator<Camera.Size> iter = slist.iterator(); iter.hasNext();) {
			size = iter.next();
			pixSize = size.width * size.height;
			if (pixSize > pixIntSize) {
				intSize = size;
				pixIntSize = pixSize;
			}
		}
		return intSize;
	}

	/**
	 * The exception is caught here so that surfaceDestroyed still goes on to release the camera
	 * when stopPreview fails.
	 */
	private void stopPreview() {
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
