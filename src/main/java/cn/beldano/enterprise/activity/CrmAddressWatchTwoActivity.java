/*
 * Shows a fixed location, passed as the "myLatitude" and "myLongitude" extras in degrees, as one
 * green marker on an AMap map. onCreate reads the extras and sets up the title bar and the map at
 * zoom 18. Each onResume calls showMapAndLocation, which converts the point to microdegrees, pans
 * there and swaps in a new FirstOverlay holding that one point. No location service is read, so
 * the marker depends only on the extras.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

public class CrmAddressWatchTwoActivity extends MapActivity {

    private CrmAddressWatchTwoActivity act;
	private Context context;
	
	MapController mMapController;
	private MapView mMapView;
	double myLatitude = 0.0;
	double myLongitude = 0.0;
	private TitlePanel tp;
	
	
	private String clsName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		context = this;
		clsName = this.getClass().getSimpleName();
		setContentView(R.layout.activity_address_watch);
		getIntentData();
		initview();
		setAction();
	}

	private void getIntentData() {
	    // Missing extras give 0.0, putting the marker at latitude 0, longitude 0; the
	    // multiplication by 1.000000 leaves the value unchanged.
	    myLatitude = getIntent().getDoubleExtra("myLatitude", 0.0) * 1.000000;
	    myLongitude = getIntent().getDoubleExtra("myLongitude", 0.0) * 1.000000;
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		showMapAndLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}
	
	private void setAction() {
		
	}

	private void initview() {
	    
		// act is set in onCreate before initview, so TitlePanel gets the live activity.
		tp = new TitlePanel(act);
		tp.setTtile("查看位置");
		tp.doRight(false);
		// 地图
		mMapView = (MapView) findViewById(R.id.main_mapView);
		mMapView.setBuiltInZoomControls(true);
		// MapView的管理器
		mMapController = mMapView.getController();
		mMapController.setZoom(18);
	}

	/**
	 * 显示地图和我的位置
	 */
	private void showMapAndLocation() {
		if (mMapView != null) {
			List<Overlay> mapOverlays = mMapView.getOverlays();
			Drawable destinationDrawable = getResources().getDrawable(
					R.drawable.da_marker_green);
			FirstOverlay DestinationOverlay = new FirstOverlay(
					destinationDrawable, this);
			MapController mapController = mMapView.getController();
			// Microdegrees as integers: 39.9087 becomes 39908700, truncated toward zero.
			GeoPoint destination = new GeoPoint((int) (myLatitude * 1e6),(int) (myLongitude * 1e6));
			mapController.animateTo(destination);
			OverlayItem oItem = new OverlayItem(destination, "", "henbshua");
			DestinationOverlay.addOverylayItem(oItem);

			// Dropping the first overlay before adding keeps one marker across repeated resumes.
			if (mapOverlays.size() >= 1) {
				mapOverlays.remove(0);
			}

			mapOverlays.add(DestinationOverlay);
		}
	}

	/**
	 * Keeps marker items in a list and calls populate after each add, so the base class reads them
	 * back through createItem and size; the marker image is anchored at its bottom centre.
	 */
	class FirstOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> aMapOverlayItem = new ArrayList<OverlayItem>();
		private Context activity;

		public FirstOverlay(Drawable marker) {
			super(boundCenterBottom(marker));
		}

		public FirstOverlay(Drawable marker, Context activity) {
			super(boundCenterBottom(marker));
			this.activity = activity;
		}

		public void addOverylayItem(OverlayItem oItem) {
			aMapOverlayItem.add(oItem);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return aMapOverlayItem.get(i);
		}

		@Override
		public int size() {
			return aMapOverlayItem.size();
		}

		@Override
		protected boolean onTap(int index) {
			OverlayItem item = aMapOverlayItem.get(index);

			Projection projection = mMapView.getProjection();
			// The projected position is discarded; returning true only consumes the tap.
			projection.toPixels(item.getPoint(), null);

			return true;
		}

		@Override
		public void draw(android.graphics.Canvas canvas, MapView mapview,
				boolean shadow) {
			super.draw(canvas, mapview, shadow);
		}
	}

}
