/*
 * Looks up the address text passed in "addressinfo" with an AMap POI keyword search and marks the
 * matches on the map in red. Each onResume calls doSearchQuery, which runs the search on a worker
 * thread at 10 results per page, stores the paged result and posts POISEARCH or ERROR to handler.
 * The handler runs on the main thread: it fetches page 1, centres on the first item at zoom 18,
 * replaces any earlier overlay and opens the first item's popup. An empty or missing result gives
 * a "no results" toast.
 */
package cn.beldano.enterprise.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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

import java.util.ArrayList;
import java.util.List;

public class CrmAddressWatchActivity extends MapActivity{
	private CrmAddressWatchActivity act;
	private MapView mMapView;
	private TitlePanel tp;
	private String addressinfo;
	private MapController mMapController;
	
	private double mylatitude;
	private double mylontitude;
	
	/**
	 * Page index used by POISEARCH_NEXT, reset to 1 by each new search.
	 */
	private int curpage = 1;
	private final int POISEARCH_NEXT = 5000;
	private final int POISEARCH = 1000;
	private final int ERROR = 1001;
	/**
	 * Page count of the last search, written on the worker thread.
	 */
	private int cnt = 0;
	
	private GeoPoint point;
	
	/**
	 * Written by the search thread and read in handler; sending the message after the write orders
	 * the two.
	 */
	private PoiPagedResult result;
	
	private PoiOverlay poiOverlay;
	List<PoiItem> poiItems;
	
	/**
	 * Built in a field initializer on the main thread, so handleMessage runs there and may touch
	 * the map.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case POISEARCH_NEXT: {//搜索下一页
				// The index is raised before fetching, so the first such message shows page 2; a
				// failing getPage is caught and printed below.
				curpage++;
				try {
					List<PoiItem> tempPOIs = result.getPage(curpage);
					if(tempPOIs != null && tempPOIs.size() > 0){
						mMapController.setZoom(18);
						mMapController.animateTo(tempPOIs.get(0).getPoint());
						if(poiOverlay != null){
							poiOverlay.removeFromMap();
						}
						Drawable marker = getResources().getDrawable(R.drawable.da_marker_red);
						poiOverlay = new PoiOverlay(marker, tempPOIs);
						poiOverlay.addToMap(mMapView);
						poiOverlay.showPopupWindow(0);
						
						mMapView.invalidate();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
				
			case POISEARCH:{
				try {
					if(result != null ){ 
						poiItems = result.getPage(1);
						if(poiItems != null && poiItems.size() > 0){
							mMapController.setZoom(18);
							mMapController.animateTo(poiItems.get(0).getPoint());
							
							// The old overlay is removed first, so only one set of red markers is
							// on the map.
							if(poiOverlay != null){
								poiOverlay.removeFromMap();
							}
							Drawable marker = getResources().getDrawable(R.drawable.da_marker_red);
							poiOverlay = new PoiOverlay(marker, poiItems);
							poiOverlay.addToMap(mMapView);
							poiOverlay.showPopupWindow(0);
							
							// Leaves the switch early, skipping the "no results" toast below.
							break;
						}
					}
					// Reached when result is null or page 1 is empty.
					UIToolKit.showToastShort(getApplicationContext(),"无相关结果！");
				} catch (AMapException e) {
					UIToolKit.showToastShort(getApplicationContext(),"网络连接错误！");
				}
				break;
			}
			
			case ERROR: {
				UIToolKit.showToastShort(getApplicationContext(), "搜索失败,请检查网络连接！");
			}
				break;
			}
			
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_watch);
		act = this;
		poiItems = new ArrayList<PoiItem>();
		getIntentData();
		initview();
		setAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		// The search runs again on every resume, resetting the page to 1.
		doSearchQuery();
	}

	

	private void setAction() {
		
	}

	private void initview() {
		mMapView = (MapView) findViewById(R.id.main_mapView);
		mMapView.setBuiltInZoomControls(true);
		// MapView的管理器
		mMapController = mMapView.getController();
		mMapController.setZoom(18);
		
		tp = new TitlePanel(this);
		tp.setTtile("查看位置");
		tp.doLeft(true);
	}
	
	private void getIntentData() {
		addressinfo = getIntent().getStringExtra("addressinfo");
	}
	
	private void doSearchQuery() {
		curpage = 1;
		cnt = 0;
		Thread cq = new Thread(new Runnable() {
			public void run() {
				try {
					// The address is the keyword; category and city are empty strings.
					PoiSearch poiSearch = new PoiSearch(CrmAddressWatchActivity.this,new PoiSearch.Query(addressinfo, "", ""));
					poiSearch.setPageSize(10);
					result= poiSearch.searchPOI();
					if (result != null) {
						cnt = result.getPageCount();
					}
					handler.sendMessage(Message.obtain(handler,POISEARCH));
				} catch (AMapException e) {
					handler.sendMessage(Message.obtain(handler,ERROR));
					e.printStackTrace();
				}
			};
		});
		cq.start();
	}
}
