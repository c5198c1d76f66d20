/*
 * Displays a fixed point that the caller passes as the "myLatitude" and "myLongitude" double
 * extras, with no address lookup. onCreate reads the coordinates and then lets initViews find the
 * map and title bar. Each onResume calls refreshOverlay, which recentres on the point and replaces
 * the first overlay with a single green marker. activeInstance is set in onCreate and onResume and
 * cleared in onPause.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;

import java.util.List;

public class CrmAddressWatchTwoActivity extends com.amap.mapapi.map.c {

	private CrmAddressWatchTwoActivity activeInstance;
	MapView mapView;
	// 用MapView构造MapController
	com.amap.mapapi.map.d mapController;

	private TitleBar titleBar;
	double latitude = 0.0;
	double longitude = 0.0;
	private Context context;
	private String className;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before initViews, because TitleBar is constructed with activeInstance.
		this.activeInstance = this;
		this.context = this; 
		className = getClass().getSimpleName();
		setContentView(R.layout.activity_address_watch);
		readCoordinatesFromIntent();
		initViews();
		bindListeners();
	}
	
	private void readCoordinatesFromIntent() {
		Intent intent = getIntent();
		// Missing extras fall back to 0.0, which places the marker at latitude 0, longitude 0;
		// multiplying by 1.0 leaves the value unchanged.
		latitude = (intent.getDoubleExtra("myLatitude", 0.0)) * 1.0;
		longitude = (intent.getDoubleExtra("myLongitude", 0.0))
				* 1.0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		activeInstance = this;
		refreshOverlay();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activeInstance = null;
	}

	private void bindListeners() {

	}

	private void initViews() {
		titleBar = new TitleBar(activeInstance);
		titleBar.setTitle("查看位置");
		titleBar.setRightVisible(false);
		mapView = (MapView) findViewById(R.id.main_mapView);
		// 设置支持内置放大
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		mapController.c(18);
	}

	// 刷新当前位置标记
	private void refreshOverlay() {
		if (mapView != null) {
			List<com.amap.mapapi.map.s> overlays = mapView.getOverlays();
			Drawable marker = getResources().getDrawable(R.drawable.da_marker_green);
			WatchMarkerOverlay itemOverlay = new WatchMarkerOverlay(this, marker,
					this);
			com.amap.mapapi.map.d mMapController = mapView.getController();
			// Coordinates are stored in millionths of a degree and truncated, e.g. longitude
			// 120.25 gives 120250000.
			GeoPoint point = new GeoPoint((int) (latitude * 1E6),
					(int) (longitude * 1E6));
			// 将地图移动至定位点
			mMapController.b(point);
			// 添加ItemizedOverlay实例到mMapView
			OverlayItem item = new OverlayItem(point, "", "henbshua");
			itemOverlay.addItem(item);
			// Only index 0 is removed before adding, which keeps a single marker while this
			// screen's own overlay is the only one, so repeated resumes do not stack markers.
			if (overlays.size() >= 1) {
				overlays.remove(0);
			}
			overlays.add(itemOverlay);
		}
	}

}
