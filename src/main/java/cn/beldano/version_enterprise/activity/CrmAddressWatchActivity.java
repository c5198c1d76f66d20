/*
 * Shows on a map the location of an address string passed in the "addressinfo" extra. Each
 * onResume calls startQuery, which resets queryStep and retryCount and then starts a new
 * background thread running PoiQueryRunnable. Results reach the screen through WatchHandler.
 * queryStep moves through the three stages documented on the field.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapView;

import java.util.ArrayList;
import java.util.List;

public class CrmAddressWatchActivity extends com.amap.mapapi.map.c {

	private TitleBar titleBar;
	private CrmAddressWatchActivity activeInstance;
	com.amap.mapapi.c.a geocodeSearch;

	List<PoiItem> poiItems;
	/**
	 * 1.初始化
	 * 2.搜索翻译地址
	 * 3.查询完成
	 */
	int queryStep = 1;
	/** 地址 */
	String addressInfo;

	com.amap.mapapi.map.t myLocationOverlay;
	MapView mapView;
	com.amap.mapapi.map.d mapController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_watch);
		activeInstance = this;
		
		poiItems = new ArrayList<PoiItem>();
		readAddressFromIntent();
		initMap();
		setupTitle();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		activeInstance = this;
		// Each resume starts a fresh query thread, so coming back to this screen repeats the
		// lookup from step 1.
		startQuery();
	}

	private void setupTitle() {

	}

	private void initMap() {
		// 初始化MapView
		mapView = (MapView) findViewById(R.id.main_mapView);
		// 设置支持内置放大
		mapView.setBuiltInZoomControls(true);
		// 用MapView构造MapController
		mapController = mapView.getController();
		mapController.c(18);
		
		// The title bar is configured here, with its left button visible.
		titleBar = new TitleBar(this);
		titleBar.setTitle("查看位置");
		titleBar.setLeftVisible(true);
	}

	private void readAddressFromIntent() {
		Intent intent = getIntent();
		addressInfo = intent.getStringExtra("addressinfo");
	}

	/**
	 * 开始查询，把地址转换为坐标值，通过handler相应变化UI元素
	 */
	private void startQuery() {
		// Both counters are reset before the thread starts, so the runnable and handler begin at
		// the first step with no retries counted.
		queryStep = 1;
		retryCount = 0;
		Thread query = new Thread(new PoiQueryRunnable(this));
		query.start();
	}

	private final int refreshInterval = 5000;
	private final int pollInterval = 1000;
	private final int updateMessage = 1001;

	Handler handler = new WatchHandler(this);

	int retryCount = 0;

}
