/*
 * Shows a map centred on the app's stored position and, when started with a non-blank "keywords"
 * extra, runs a keyword POI search on a worker thread. The thread stores the paged result in a
 * field and posts a message to the handler. The handler runs on the thread that created the
 * activity; it closes the progress dialog, zooms to the first hit and swaps the marker overlay. A
 * POISEARCH_NEXT message moves to the next page and draws it the same way. Errors end as short
 * toasts.
 */
package cn.beldano.enterprise.poisearch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.PoiOverlay;
import com.amap.mapapi.poisearch.PoiPagedResult;
import com.amap.mapapi.poisearch.PoiSearch;

import java.util.List;

public class PoiSearchActivity extends MapActivity {

	private MapView mMapView;
	private MapController mMapController;
	/**
	 * Start centre, built from MyApp's latitude and longitude cast to int.
	 */
	private GeoPoint point ;
	private TitlePanel tp;
	private String query = "";
	/**
	 * Written by the search thread and read by the handler. Every handler case reads it.
	 */
	private PoiPagedResult result;
	private PoiOverlay poiOverlay;//poi图层	
	private ProgressDialog progDialog = null;
	/**
	 * Paging state; doSearchQuery resets it to 1 so that POISEARCH_NEXT counts on from the first
	 * page.
	 */
	private int curpage = 1;//当前页码，从1开始

	private final int POISEARCH_NEXT = 5000;
	private final int POISEARCH = 1000;
	private final int ERROR = 1001;
	/**
	 * Page count of the last search; it is reset to 0 before each search and stays 0 when the
	 * result is null.
	 */
	private int cnt = 0;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case POISEARCH:
				dismissDialog();
				try {
					if (result != null) {// 搜索poi的结果
						// Always reads page 1; doSearchQuery has just set curpage back to 1, so
						// the two agree.
						List<PoiItem> poiItems = result.getPage(1);// 取得第一页的poiitem数据
						// An empty page returns early, which leaves any earlier overlay on the
						// map.
						if (null == poiItems || poiItems.size() <= 0) {
							UIToolKit.showToastShort(getApplicationContext(), "无相关结果！");
							return;
						}
						// Zooms in one level past the start zoom of 12 before centring on the
						// first item.
						mMapController.setZoom(13);
						mMapController.animateTo(poiItems.get(0).getPoint());
						// The old overlay is removed first so that markers from the previous page
						// do not stay on the map.
						if (poiOverlay != null)
							poiOverlay.removeFromMap();
						
						Drawable drawable = getResources().getDrawable(R.drawable.da_marker_red);	
						poiOverlay = new PoiOverlay(drawable, poiItems);
						//将poioverlay添加到地图上
						poiOverlay.addToMap(mMapView);
						//将poioverlay显示当前页第一个poi的弹窗
						poiOverlay.showPopupWindow(0);
					} else {
						UIToolKit.showToastShort(getApplicationContext(), "无相关结果！");
					}
				} catch (AMapException e) {
					UIToolKit.showToastShort(getApplicationContext(), "网络连接错误！");
				}
				break;
			case POISEARCH_NEXT:
				// The page number is raised before the fetch, so with curpage 1 the first such
				// message requests page 2. It stays raised even if that page is empty.
				curpage++;
				try {
					List<PoiItem> poiItems = result.getPage(curpage);// 取得下一页的poiitem数据
					if (null == poiItems || poiItems.size() <= 0) {						
						return;
					}
					mMapController.setZoom(13);
					mMapController.animateTo(poiItems.get(0).getPoint());
					if (poiOverlay != null)
						poiOverlay.removeFromMap();
					Drawable drawable = getResources().getDrawable(R.drawable.da_marker_red);	
					poiOverlay = new PoiOverlay(drawable, poiItems);
					//将poioverlay添加到地图上
					poiOverlay.addToMap(mMapView);
					//将poioverlay显示当前页第一个poi的弹窗
					poiOverlay.showPopupWindow(0);
					mMapView.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case ERROR:
				dismissDialog();
				UIToolKit.showToastShort(getApplicationContext(), "搜索失败,请检查网络连接！");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poisearch);
		mMapView = (MapView) findViewById(R.id.poisearch_MapView);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		// Casts whatever MyApp returns to int, which drops any fractional part, before building
		// the GeoPoint.
		point = new GeoPoint((int) MyApp.myApp.getLatitude(),(int) MyApp.myApp.getLontitude());
		mMapController.setCenter(point);
		mMapController.setZoom(12);
		
		tp = new TitlePanel(this);		
		tp.setTtile("地址搜索");
		tp.doRight(false);	
		tp.doLeft(true);
		Intent in = this.getIntent();
		if(in!=null){
			query = in.getStringExtra("keywords");			
			// A search starts only for a non-blank keyword; otherwise the map just shows the start
			// position.
			if(StringToolKit.notBlank(query)){
				doSearchQuery();
			}
		}
	}

	/**
	 * 开启POI搜索
	 */
	private void doSearchQuery() {
		
		// Resets the paging state before a new search so that a later POISEARCH_NEXT starts from
		// page 1.
		curpage = 1;
		cnt = 0;
		// The search call runs off the UI thread and reports back only through handler messages.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// 初始化查询条件
					PoiSearch poiSearch = new PoiSearch(PoiSearchActivity.this, new PoiSearch.Query(query, "",""));
					// 设置每页最多返回多少条poiitem
					poiSearch.setPageSize(10);
					result = poiSearch.searchPOI();
					// A null result still sends POISEARCH; the handler then shows "no results" and
					// cnt stays 0.
					if (result != null) {
						cnt = result.getPageCount();
					}
					handler.sendMessage(Message.obtain(handler, POISEARCH));// 发送消息

				} catch (AMapException e) {
					handler.sendMessage(Message.obtain(handler, ERROR));
					e.printStackTrace();
				}
			}
		});
		// The dialog is shown before the thread starts, so the handler's dismissDialog cannot run
		// before it.
		showDialog();
		t.start();
	}
	/**
	 * 显示进度条对话框
	 */
	private void showDialog() {
		// The single dialog is reused across searches; only its message changes, to the current
		// query.
		if (progDialog == null){
			progDialog = new ProgressDialog(this);
		}
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setIndeterminate(false);
			// Cancelling hides the dialog but does not stop the thread; a late result is still
			// drawn.
			progDialog.setCancelable(true);
			progDialog.setMessage("正在搜索:\n" + query);
			progDialog.show();
		
		
	}

	/**
	 * 隐藏进度条对话框
	 */
	private void dismissDialog() {
		// Guards against a null dialog and against one that is already hidden.
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
	}

	

	
}
