/*
 * Shows one image full screen in a zoomable DragImageView, loading it from a file path extra, a
 * Bitmap extra, or an icon id read from the same "data" key. onCreate records the window size,
 * picks the image source and registers a layout listener that hands the view the area left below
 * the status bar and title panel. mHandler flips the hidden-by-default title panel each time it
 * gets a message, but only while isActivityLive is true. onPause clears that flag and drops
 * pending what-0 messages, and onResume sets it again.
 */
package cn.beldano.um3.ui.message;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.DragImageView;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

/**
 * 查看较大的图片，支持缩放
 * 该Activity有3个形式，获得形式1，传一个文件PATH过来，String，系统将直接根据path读取图片文件显示到画面上
 *                              2，直接传一个Bitmap过来
 *                              3，传图片的UMID过来，然后到程序内部存贮中读取图片
 */
@SuppressLint("HandlerLeak")
public class IconViewActivity extends BaseActivity{
	private DragImageView customImageView;
	private String path;
	private ViewTreeObserver viewTreeObserver;
	private Bitmap bitmap;
	
	private TitlePanel titlePanel;
	private boolean isShow=false;//实时的显示状态
	
	private int state_height;// 状态栏高度
	private int window_width;
	private int window_height;
	private boolean isActivityLive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.activity_iconview);
		titlePanel = new TitlePanel(this);
		titlePanel.main.setVisibility(View.GONE);//默认隐藏title
		titlePanel.setTtile("查看图片");
		DisplayMetrics dm;
		Display display = getWindowManager().getDefaultDisplay();
		dm = new DisplayMetrics();
		display.getMetrics(dm);
		window_width = dm.widthPixels;// 窗口的宽度
		window_height = dm.heightPixels;// 窗口高度

		path = getIntent().getStringExtra("path");//下面首先处理的是直接从本地目录中获得图片
	
		customImageView = (DragImageView) load(R.id.pic);
		customImageView.setmActivity(this);//实现点击显示title的回调
		isActivityLive = true;// 要实现点一下显示title的功能，当前Activity必须是“活着的”，所以用这个参数标记Activity是否活着
		viewTreeObserver = customImageView.getViewTreeObserver();//下面这个监听为图片控件设置可用的显示区域大小
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The listener fires on every layout pass, and this guard sizes the view only
				// once, the first time the top of the visible frame is nonzero. For example, a
				// height of 1920, a top of 72 and a title height of 0 give 1848.
				if (state_height == 0) {
					// 获取状态栏高度
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					state_height = frame.top;
					int titley = titlePanel.main.getHeight();
					customImageView.setScreen_H(window_height - state_height-titley);
					customImageView.setScreen_W(window_width);
				}
	
			}
		});
		// With no path, a Parcelable under "data" is tried first, then the same key is read as an
		// int id (default 0) for the icon loader.
		if (StringToolKit.isBlank(path)) {
			//考虑点击头像和点击intent传递过来的图片
			bitmap = getIntent().getParcelableExtra("data");
			if(bitmap==null){
				int umid = getIntent().getIntExtra("data", 0);
				bitmap = app.iconLoader.getIcon(umid);
			}
		} else {
			bitmap = FileUtils.getImage(path);
			// An unreadable file falls back to the file_normal drawable, so a path on its own does
			// not close the screen.
			if (bitmap == null) {
				Drawable drawable = getResources().getDrawable(R.drawable.file_normal);
				bitmap = PictureToolKit.drawable2Bitmap(drawable);
			}
		}
		// A null bitmap closes the activity at once, and the back button on the title is only
		// wired when there is an image.
		if(bitmap!=null){
			customImageView.setImageBitmap(bitmap);
			titlePanel.left.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
		}else
			finish();
		
	}
	//切换 title 的显示状态
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(isActivityLive){
				// Each message inverts the current state, so two messages in a row restore the
				// original visibility.
				isShow = isShow?false:true;//注意，实际上总是取反
				titlePanel.main.setVisibility(isShow?View.VISIBLE:View.GONE);
			}
		}
	};
	
	@Override
	protected void onPause() {
		isActivityLive = false;
		// Only pending messages with what equal to 0 are removed.
		mHandler.removeMessages(0);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		isActivityLive = true;
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// References are dropped before super.onDestroy so the image and views can be collected.
		customImageView = null;
		viewTreeObserver = null;
		path=null;
		bitmap = null;
		titlePanel = null;
		System.gc();
		super.onDestroy();
	}
	private static Bitmap getBitmap(Bitmap bitmap, int screenWidth,
			int screenHight) {
		Bitmap mBitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scale = (float) screenWidth / w;
		matrix.postScale(scale, scale);
		mBitmap = Bitmap
				.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		return mBitmap;
	}
}
