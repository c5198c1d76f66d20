/*
 * Shows a map in a WebView with a title-bar send action, zoom buttons and touch handling, using
 * the app's shared Baidu LocationClient for the position. onCreate wires the helper listeners,
 * starts the client if it is not running, runs locateRunnable on the thread pool and shows a
 * progress dialog while locating. Zoom changes and notices are passed to MapHandler as messages.
 * Position, radius, zoom level, touch mode and the last touch coordinates are fields the helper
 * classes read and update.
 */
package cn.beldano.um3.ui.message;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.toolkit.ThreadPool;

import com.baidu.location.LocationClient;

/**
 * 在WebView中处理地图的Activity，定位使用百度定位
 * 
 */
public class WebMapActivity extends BaseActivity{
	
	Context context = this;
	TitlePanel titleBar;
	LocationClient locationClient;	// 百度的定位client
	WebView webView;
	Button addButton;
	Button plusButton;
	ProgressDialog progressDialog;
	ImageView marksImage;
	double longitude;
	double latitude;
	double radius;
	String mapUrl;
	int screenWidth;
	int downX;
	int lastX;
	int lastY;
	boolean isFirstLocate = true;
	long lastTouchTime = 0L;
	Runnable locateRunnable = new LocateRunnable(this);
	Handler handler = new MapHandler(this);
	
	int zoomLevel = 17;
	float pinchSpacing;		// 多点触控时，两个触点之间的间距
	public static int MODE_NONE = 0;	// 无操作状态
	public static int MODE_ZOOM = 1;	// 缩放状态
	public static int MODE_DRAG = 2;	// 拖动地图
	/**
	 * Starts idle; touch handling switches it among the three MODE_ values.
	 */
	int touchMode = MODE_NONE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webmap);
		
		titleBar = new TitlePanel(this);
		titleBar.setTtile("位置");
		screenWidth = UIToolKit.GetScreenWidth(context);
		
		webView = (WebView)load(R.id.webView);
		marksImage = (ImageView)load(R.id.marks);
		hide(marksImage);
		addButton = (Button)load(R.id.btn_add);
		plusButton = (Button)load(R.id.btn_plus);
		progressDialog = new ProgressDialog(context);
		
		titleBar.setRightTitle("发送");
		titleBar.right.setOnClickListener(new SendButtonListener(this));
		addButton.setOnClickListener(new AddButtonListener(this));
		plusButton.setOnClickListener(new PlusButtonListener(this));
		webView.setWebChromeClient(new MapWebChromeClient(this));
		webView.setOnTouchListener(new MapTouchListener(this));
		
		locationClient = MyApp.myApp.getLocationClient();
		MyApp.myApp.setMove(false);	// 重置定位标志
		if( !locationClient.isStarted() ){
			locationClient.start();
		}
		
		progressDialog.setMessage("正在定位...");
		ThreadPool.runMethod(locateRunnable);
		progressDialog.show();
	}
	

	
	/**
	 * 计算两个触点之间的距离
	 */
	float getSpacing(MotionEvent event){
		// Distance between pointer 0 and pointer 1, so at least two pointers must be down; for
		// example, points (0,0) and (3,4) give 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * para isAdd  true: 放大地图 false: 缩小地图
	 */
	public void changeZoom(boolean isAdd){
		if(isAdd){
			// The check comes before the increment, so the level can reach 19: at 18 it becomes
			// 19, and at 19 the maximum-level notice is sent instead. Message 0 reports a level
			// change; message 1 carries the notice text.
			if(zoomLevel <= 18){
				zoomLevel++;
				handler.obtainMessage(0).sendToTarget();
			} else {
				handler.obtainMessage(1, "地图已到最大级别").sendToTarget();
			}
		} else {
			// Likewise the floor is 13: at 14 the level drops to 13, and at 13 the minimum-level
			// notice is sent.
			if(zoomLevel >= 14){
				zoomLevel--;
				handler.obtainMessage(0).sendToTarget();
			} else {
				handler.obtainMessage(1, "地图已到最小级别").sendToTarget();
			}
		}
	}
	
}
