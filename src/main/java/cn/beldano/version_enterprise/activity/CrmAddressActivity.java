/*
 * Lets the user set a customer address on a map. On every resume it copies the app-wide location
 * in MyApp into latitude, longitude and the address field, then refreshOverlay recentres the map
 * and swaps in one green marker. onCreate must run readTagFromIntent, initViews and bindListeners
 * in that order, because the listeners attach to views that initViews finds. activeInstance is set
 * to this in onCreate and onResume and cleared in onPause. Going back also stops location updates
 * held by the add or edit record screens.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;

import java.util.List;

/**
 * 客户地址选择
 */

public class CrmAddressActivity extends com.amap.mapapi.map.c {
	Context context;
	private String className = null;
	private TitleBar titleBar;
	CrmAddressActivity activeInstance;
	/**
	 * Read from the launching intent's "tag" extra; it is 0 when the extra is absent.
	 */
	int sourceTag;

	ScrollView scrollView;
	EditText addressEdit;
	private ImageView locateButton;
	private ImageView refreshButton;
	double latitude = 0.0;
	double longitude = 0.0;
	/** 地址 */
	String address;
	private TextView sureText;

	MapView mapView;
	// 用MapView构造MapController
	com.amap.mapapi.map.d mapController;

	// 第一次定位
	boolean locating = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before initViews, which passes activeInstance to TitleBar; assigning it later
		// would hand TitleBar null.
		this.activeInstance = this;
		this.context = this;
		className = getClass().getSimpleName();
		setContentView(R.layout.activity_address_crm);
		readTagFromIntent();
		initViews();
		bindListeners();
	}

	private void readTagFromIntent() {
		Intent intent = getIntent();
		sourceTag = intent.getIntExtra("tag", 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		activeInstance = this;
		// 获取与应用程序本身关联的能被识别的位置对象
		latitude = MyApp.location.getLatitude();
		longitude = MyApp.location.getLongitude();
		address = MyApp.location.getAddress();
		// MyApp reports a failed fix with this exact text, so the user gets a toast and the text
		// is shown as is instead of being treated as an address.
		if (address.equals("未获取到地址")) {
			ToastUtils.show(getApplicationContext(), "更新位置失败，请检查GPS或网络设置。");
			addressEdit.setText("未获取到地址");
		} else {
			addressEdit.setText(address);
		}
		// Runs after the fields are refreshed so the marker matches the new fix; because of this,
		// each return to the screen also replaces any address the user typed.
		refreshOverlay();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activeInstance = null;
	}

	@Override
	public void onBackPressed() {
		// Either record screen may have started location updates, and each is stopped only if its
		// static instance is still alive.
		if (AddCrmRecordActivity.instance != null) {
			AddCrmRecordActivity.instance.mapHelper.stopLocation();
		}
		if (EditCrmRecordActivity.instance != null) {
			EditCrmRecordActivity.instance.locationClient.stopLocation();
		}
		super.onBackPressed();
	}

	private void bindListeners() {
		mapView.setOnTouchListener(new MapTouchListener(this));
		titleBar.leftButton.setOnClickListener(new TitleLeftClickListener2(this));
		locateButton.setOnClickListener(new LocateClickListener(this));
		titleBar.rightButton.setOnClickListener(new TitleRightClickListener3(this));
		refreshButton.setOnClickListener(new RefreshClickListener(this));
		addressEdit.setOnTouchListener(new AddressTouchListener(this));
	}

	private void initViews() {
		titleBar = new TitleBar(activeInstance);
		titleBar.setTitle("设置地址");
		titleBar.setRightText("确定");
		scrollView = (ScrollView) findViewById(R.id.scrollview);

		refreshButton = (ImageView) findViewById(R.id.iv_refresh);
		locateButton = (ImageView) findViewById(R.id.mylocation);
		locateButton.requestFocus();

		sureText = (TextView) findViewById(R.id.tv_sure);
		addressEdit = (EditText) findViewById(R.id.et_address);
		// initMap
		mapView = (MapView) findViewById(R.id.main_mapView);
		// 设置支持内置放大
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		mapController.c(18);
	}

	final void refreshOverlay() {
		if (mapView != null) {
			List<com.amap.mapapi.map.s> overlays = mapView.getOverlays();
			Drawable marker = getResources().getDrawable(
					R.drawable.da_marker_green);
			AddressMarkerOverlay itemOverlay = new AddressMarkerOverlay(this,
					marker, this);
			com.amap.mapapi.map.d mMapController = mapView
					.getController();
			// Degrees are scaled by one million and truncated to int, e.g. latitude 31.5 becomes
			// 31500000.
			GeoPoint point = new GeoPoint((int) (latitude * 1E6),
					(int) (longitude * 1E6));
			// 将地图移动至定位点
			mMapController.b(point);
			// 添加ItemizedOverlay实例到mMapView
			OverlayItem item = new OverlayItem(point, "", "henbshua");
			itemOverlay.addItem(item);
			// Only the first overlay is removed before the new one is added, so when this screen's
			// marker is the only overlay the list stays at one and markers do not pile up across
			// resumes.
			if (overlays.size() >= 1) {
				overlays.remove(0);
			}
			overlays.add(itemOverlay);
		}
	}
}
