/*
 * Full-screen camera screen that opens the back camera in onResume and releases it in onPause, so
 * the device is held only while the screen is in front. The surface, focus, shutter and picture
 * callbacks and the handler are objects of hn, ho, hp, hq and hr, each built with this activity.
 * The record draft received in the intent is copied into static fields and, on back, returned
 * unchanged with RESULT_CANCELED to the add or edit screen that tag selects.
 */
package cn.beldano.version_enterprise.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CrmMakePhotoActivity extends BaseActivity implements OnClickListener,OnTouchListener {
	Camera camera;
	ArrayList<HashMap<String, Object>> photoInfoList;
	/**
	 * Static, so one copy is shared by all instances and by other classes of this package; each
	 * launch's readIntentExtras overwrites it.
	 */
	static String noteText;
	static double latitude;
	static double longitude;
	static String address;
	static long date;
	static String dateString;
	static ArrayList<Long> warnTimes;
	int tag;
	private SurfaceView surfaceView;
	/** surface的回调函数  **/
	private SurfaceHolder.Callback surfaceCallback = new hn(this);
	private ImageView focusButton, takePictureButton;
	/**相机自动聚焦回调**/
	Camera.AutoFocusCallback autoFocusCallback = new ho(this);
			
	/** 快门的回调 **/
	Camera.ShutterCallback shutterCallback= new hp(this);
	/** 获取图片的回调**/
	Camera.PictureCallback pictureCallback = new hq(this);

	/** 聚焦状态 **/
	ImageView focusStatus;
	View progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fragment_personcard_camera);
		readIntentExtras();
		initViews();
		bindClickListeners();
	}
	/**
	 * 读取传递过来的数据。
	 */
	private void readIntentExtras(){
		// Keys here must match those written in onBackPressed letter for letter, including
		// "Lontitude" and "addressinfor"; a missing "list" extra leaves photoInfoList null.
		this.photoInfoList = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("list");
		noteText = getIntent().getStringExtra("edittext");
		latitude = getIntent().getDoubleExtra("Latitude", 0.0);
		longitude = getIntent().getDoubleExtra("Lontitude", 0.0);
		address = getIntent().getStringExtra("addressinfor");
		date = getIntent().getLongExtra("date", 0);
		dateString = getIntent().getStringExtra("dateStr");
		warnTimes = (ArrayList<Long>) getIntent().getSerializableExtra("warntime");
		tag = getIntent().getIntExtra("tag", 0);
	}
	/**
	 * 绑定点击事件的监听器，点击对焦或点击拍照
	 */
	private void bindClickListeners(){
		focusButton.setOnClickListener(this);
		takePictureButton.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Tag 1 returns to AddCrmRecordActivity and tag 2 to EditCrmRecordActivity with identical
		// extras; any other tag skips both and only the default back handling runs.
		if(tag == 1){
			intent.setClass(p, AddCrmRecordActivity.class);
			intent.putExtra("list", photoInfoList);
			intent.putExtra("edittext", noteText);
			intent.putExtra("Latitude", latitude);
			intent.putExtra("Lontitude", longitude);
			intent.putExtra("addressinfor",address);
			intent.putExtra("date",date);
			intent.putExtra("dateStr",dateString);
			intent.putExtra("warntime", warnTimes);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
		else if(tag == 2){
			intent.setClass(p, EditCrmRecordActivity.class);
			intent.putExtra("list", photoInfoList);
			intent.putExtra("edittext", noteText);
			intent.putExtra("Latitude", latitude);
			intent.putExtra("Lontitude", longitude);
			intent.putExtra("addressinfor",address);
			intent.putExtra("date",date);
			intent.putExtra("dateStr",dateString);
			intent.putExtra("warntime", warnTimes);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
		// Runs in every branch, including after finish in the tag 1 and 2 cases.
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
				switch (v.getId()) {
				case R.id.personcard_camera_takePictureButton:
					// Starts auto focus with autoFocusCallback, then posts message 1214 to handler
					// 1200 ms later; the null check skips this after onPause or a failed open.
					if(camera!=null){
						camera.autoFocus(autoFocusCallback);
						handler.sendEmptyMessageDelayed(1214, 1200);
					}
					break;
				case R.id.personcard_camera_takePictureFocus:
					// Shows the focus indicator in white and posts message 1212 at once.
					if(camera!=null){
					focusStatus.setVisibility(View.VISIBLE);
					focusStatus.setBackgroundResource(R.drawable.camera_big_white);
					handler.sendEmptyMessage(1212);
					}
					break;
				}
		
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onResume() {
		super.onResume();
		// From API 9 the camera is opened by id, passing CAMERA_FACING_BACK, which is 0, as that
		// id; older versions use open(), which returns the first back-facing camera.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				camera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
			} catch (Exception e) {
				// On failure the user is sent to MainActivity, tab 2 is selected if that activity
				// exists, and this screen finishes; camera stays null, so the click handler does
				// nothing.
				ToastUtils.show(this, "相机启动失败！");
				startActivity(new Intent(p,MainActivity.class));
				if (MainActivity.instance!=null) {
					MainActivity.instance.selectTab(2);
				}
				finish();
				e.printStackTrace();
			}
		}else {
			try {
				camera = Camera.open();
			} catch (Exception e) {
				ToastUtils.show(this, "相机启动失败！");
				startActivity(new Intent(p,MainActivity.class));
				if (MainActivity.instance!=null) {
					MainActivity.instance.selectTab(2);
				}
				finish();
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(camera!=null){
			// Releasing lets other apps use the camera while this screen is hidden; nulling makes
			// onClick skip its camera calls until onResume reopens it.
			camera.release();
			camera=null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void initViews() {
		progressBar = findViewById(R.id.process_bar);
		progressBar.setVisibility(View.INVISIBLE);
		focusButton = (ImageView) findViewById(R.id.personcard_camera_takePictureFocus);
		focusStatus = (ImageView) findViewById(R.id.focus_status);
		takePictureButton = (ImageView) findViewById(R.id.personcard_camera_takePictureButton);
		surfaceView = (SurfaceView) findViewById(R.id.personcard_camera_surfaceView);
		SurfaceHolder holder = surfaceView.getHolder();
		// PUSH_BUFFERS is required for camera preview before API 11 and ignored on later versions.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registered before the surface is created, so surfaceCallback receives its create and
		// change events.
		holder.addCallback(surfaceCallback);
	}
	/**
	 * 相机设置
	 * @param width
	 * @param height
	 */
	@SuppressLint("InlinedApi")
	private void setPreviewSize(int width,int height) {
		Parameters parameters =camera.getParameters();
		Size size=chooseBestPreviewSize(parameters.getSupportedPreviewSizes(),width, height);
		parameters.setPreviewSize(size.width, size.height);
		try {
			// setParameters throws when the camera rejects the values; the screen then finishes.
			camera.setParameters(parameters);
		} catch (Exception e) {
			finish();
			e.printStackTrace();
		}
	}
	
	 /**
     * 选择面积最大的相机预览分辨率
     * 
     * @param sizes
     * @param w
     * @param h
     * @return
     */
    private Size chooseBestPreviewSize(List<Size> sizes, int w, int h) {
    	// Picks the largest area among the supported sizes, and the strict > keeps the earlier
    	// entry on a tie; e.g. 640x480 (307200), 1280x720 (921600) and 1920x1080 (2073600) give
    	// 1920x1080. The list must not be empty.
    	Size bestSize = sizes.get(0);
        int largestArea = bestSize.width * bestSize.height;
        for(Size s : sizes){
            int area = s.width * s.height;
            if(area > largestArea){
                bestSize = s;
                largestArea = area;
            }
        }
        return bestSize;
    }
    
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch-down shows the white focus indicator and posts 1212, as the focus button
			// does; returning true consumes every event passed in.
			focusStatus.setVisibility(View.VISIBLE);
			focusStatus.setBackgroundResource(R.drawable.camera_big_white);
			handler.sendEmptyMessage(1212);
			break;
		}
		return true;
	}
    
    /**
     * Field initialisers run at construction, so handler exists before onCreate even though it is
     * declared last.
     */
    Handler handler = new hr(this);
		
}
