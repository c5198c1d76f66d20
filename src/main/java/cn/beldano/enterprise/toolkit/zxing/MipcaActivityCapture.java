/*
 * Scans QR codes with the ZXing library through a camera preview, and can also decode a picture
 * picked from the gallery. The camera opens only once a preview surface exists. onResume opens it
 * directly when hasSurface is already true; otherwise it registers this activity as the surface
 * callback, and surfaceCreated opens it. initCamera then creates the CaptureActivityHandler that
 * owns decoding, and decoded text arrives in handleDecode. onPause quits that handler and closes
 * the camera driver; onDestroy stops the inactivity timer and releases the beep player. Links and
 * digit-only text get a confirm dialog, while any other text goes to ZXingCaputerResult.
 */
package cn.beldano.enterprise.toolkit.zxing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.toolkit.zxing.camera.CameraManager;
import cn.beldano.enterprise.toolkit.zxing.decoding.CaptureActivityHandler;
import cn.beldano.enterprise.toolkit.zxing.decoding.InactivityTimer;
import cn.beldano.enterprise.toolkit.zxing.view.ViewfinderView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

/**
 * 扫描二维码的界面
 * 
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback {

	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private TextView leftButtonView;
	private TextView rightButtonView;
	private Button scanButton;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_capture);
		CameraManager.init(getApplication());
		// These three extras are passed on unchanged to the result screen in handleDecode.
		groupNo = getIntent().getStringExtra("firstLoginGroupNo");
		firstLogin = getIntent().getBooleanExtra("isFirstLogin", false);
		scanCrmCode = getIntent().getBooleanExtra("isScanCrmCode", false);

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		scanButton = (Button) findViewById(R.id.scan_btn);

		leftButtonView = (TextView) findViewById(R.id.left);
		rightButtonView = (TextView) findViewById(R.id.right);

		// Starts false so the first onResume waits for surfaceCreated rather than opening the
		// camera on a surface that does not exist yet.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);

		leftButtonView.setOnClickListener(new CaptureBackClickListener(this));

		scanButton.setOnClickListener(new PickImageClickListener(this));

		rightButtonView.setOnClickListener(new ManualInputClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);

		SurfaceHolder surfaceHolder = surfaceView.getHolder();

		// After a pause the surface can still exist, so surfaceCreated will not fire again and the
		// camera must be opened here.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Push-buffer surfaces are required for camera preview on older Android versions and
			// ignored on newer ones.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes turn the beep off; vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// Runs after playBeep is decided, so no player is built when the beep is off.
		initBeepSound();
		vibrate = true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			handler.quit();
			// Nulled so the next initCamera builds a fresh handler for the reopened camera.
			handler = null;
		}

		CameraManager.get().closeDriver();

	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	private boolean scanCrmCode = false;

	/**
	 * 扫描结果
	 * 
	 * @param result
	 * @param barcode
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		String strResult = result.getText();
		Logger.debug("handleDecode scanStr" + strResult);
		// Empty decoded text only shows a failure toast and leaves the scanner open.
		if (strResult.equals("")) {
			UIToolKit.showToastShort(context, "扫描失败!");
		} else {
			// The lower-case copy is used only for the prefix tests; the original text is what
			// gets shown and passed on.
			String checkStr = strResult.toLowerCase();
			boolean isOpenUrl = checkStr.startsWith("http:")
					|| checkStr.startsWith("https:");
			boolean isOpenCacheUrl = checkStr.startsWith("urlto:");
			if (isOpenUrl || isOpenCacheUrl || StringToolKit.isOnlyNum(strResult)) {
				// "urlto:abc" gives "abc". Math.min keeps the index in range for short digit
				// strings; for example "12345" gives an empty urlstr.
				String urlstr = strResult.substring(isOpenCacheUrl ? 6 : Math.min(7, strResult.length()));
				// The dialog shows the stripped text for urlto: links and the full text otherwise;
				// both forms go to OpenLinkClickListener.
				new AlertDialog.Builder(context)
						.setTitle("是否要打开此链接？")
						.setMessage((isOpenCacheUrl ? urlstr : strResult))
						.setPositiveButton("是",
								new OpenLinkClickListener(this, isOpenCacheUrl, urlstr, strResult))
						.setNegativeButton("否", null).show();

			} else {

				// Other text, such as a MECARD or vCard payload, is parsed by the result screen.
				// This screen finishes, so back from the result does not return to the scanner.
				Intent intent = new Intent(MipcaActivityCapture.this,
						ZXingCaputerResult.class);
				intent.putExtra("result", strResult);
				intent.putExtra("isScanCrmCode", scanCrmCode);
				intent.putExtra("isFirstLogin", firstLogin);
				intent.putExtra("firstLoginGroupNo", groupNo);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Initialize the camera
	 * 
	 * @param surfaceHolder
	 *            the target surface for the camera
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// If the camera fails to open, the method returns with no handler, so nothing is decoded
		// and no message is shown.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a second surfaceCreated reopening a camera that is already open.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Reset so the next onResume registers the callback again instead of opening the camera
		// without a surface.
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	private void initBeepSound() {
		// The mediaPlayer check stops each resume from creating another player.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.scan);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				// The beep plays at one tenth of full volume.
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// Nulled on failure so playBeepSoundAndVibrate skips the sound but still vibrates.
				mediaPlayer = null;
			}
		}
	}

	private static final long VIBRATE_DURATION = 200L;

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * Field initialisers run at construction, before onResume calls initBeepSound, so this
	 * listener is already set when the player is built.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new BeepCompletionListener(this);

	// 从相册选择二维码图片的请求码
	static final int REQUEST_CODE = 11;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_CODE results are handled; any other request code is ignored.
		switch (requestCode) {
		case REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						String file;
						// Asks MediaStore for the file path behind the returned URI. With no
						// cursor, FileUtils.getRealPath converts the URI string instead.
						Cursor c = this.getContentResolver().query(uri,
								new String[] { MediaStore.Images.Media.DATA },
								null, null, null);
						if (c != null) {
							c.moveToFirst();
							file = c.getString(c
									.getColumnIndex(MediaStore.Images.Media.DATA));
							c.close();
						} else {
							file = FileUtils.getRealPath(uri.toString());
						}
						final String filePath = file;
						showProgress();
						// Decoding runs on the thread pool to keep the main thread free while the
						// progress dialog is up.
						ThreadPool.runMethod(new DecodeImageTask(this, filePath));
					}
				}
			}
			break;
		}
	}

	private void showProgress() {
		// One dialog is created and reused for later scans.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage("正在扫描...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	final void dismissProgress() {
		// Does nothing when no dialog was ever created or it is already hidden.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	Handler scanHandler = new CaptureScanHandler(this);
	private String groupNo = "";
	private boolean firstLogin = false;

}
