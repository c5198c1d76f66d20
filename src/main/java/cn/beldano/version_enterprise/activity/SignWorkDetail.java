/*
 * Shows one attendance sign-in record: date, weekday, time, address, read-only remark and a single
 * map marker at the recorded position. onCreate reads the record from the "bean" extra, looks up
 * the views and the map controller, then fillViews copies the record into fields and views and
 * draws the marker. The instance field is set in onCreate and onResume and cleared in onPause.
 */
package cn.beldano.version_enterprise.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.bean.SignWorkRecordBean;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SignWorkDetail extends com.amap.mapapi.map.c {
	private SignWorkDetail instance;
	private TitleBar titleBar;
	/**
	 * 日期
	 */
	private TextView dayText;
	/**
	 * 星期
	 */
	private TextView weekText;
	/**
	 * 签到时间
	 */
	private TextView signText;
	/**
	 * 签到地址
	 */
	private TextView addressText;
	/**
	 * 备注
	 */
	private EditText remarkInput;
	/**
	 * 定位按钮
	 */
	private ImageView locationButton;

	/**
	 * Default coordinates are overwritten by fillViews before drawMarker reads them.
	 */
	double latitude = 36.067082;

	double longitude = 120.382640;

	String address;
	private SignWorkRecordBean record;

	MapView mapView;

	com.amap.mapapi.map.d mapController;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signworkdetail);
		instance = this;

		loadRecord();
		initViews();
		fillViews();
	}

	@Override
	protected void onResume() {

		super.onResume();
		instance = this;
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Listeners built in fillViews keep the reference they were given, even after this is
		// cleared.
		instance = null;
	}

	private void fillViews() {
		// Must come before drawMarker, which reads these fields.
		longitude = record.getLongitude();
		latitude = record.getLatitude();
		address = record.getAddress();
		remarkInput.setText(record.getRemark());
		locationButton.setOnClickListener(new LocationClickListener(instance));
		drawMarker();
		mapView.setOnTouchListener(new MapTouchListener2(instance));

		// The record date is taken as milliseconds since the epoch.
		Date d = new Date(record.getDate());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String dateString = sdf.format(d);

		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Calendar numbers Sunday as 1 through Saturday as 7; each value maps to one weekday
		// label.
		int w = cal.get(Calendar.DAY_OF_WEEK);
		switch (w) {
		case 1:
			weekText.setText("\u5468\u65e5");
			break;
		case 2:
			weekText.setText("\u5468\u4e00");
			break;
		case 3:
			weekText.setText("\u5468\u4e8c");
			break;
		case 4:
			weekText.setText("\u5468\u4e09");
			break;
		case 5:
			weekText.setText("\u5468\u56db");
			break;
		case 6:
			weekText.setText("\u5468\u4e94");
			break;
		case 7:
			weekText.setText("\u5468\u516d");
			break;
		default:
			break;
		}

		// Appending "" turns the number into text, e.g. 5 becomes "5".
		dayText.setText(cal.get(Calendar.DAY_OF_MONTH) + "");

		if (record.getEffective() == 1) { // 不在范围内使用红色
			addressText.setText(address + "(\u4e0d\u5728\u8303\u56f4\u5185)");
			// The span starts at the address length, so only the appended suffix turns red; with a
			// 10-character address it covers index 10 to the end.
			int errorInfoLenth = address.length();
			SpannableStringBuilder style = new SpannableStringBuilder(addressText.getText().toString()); // 包含要操作的字符串的对象字符串
			style.setSpan(new ForegroundColorSpan(Color.RED), errorInfoLenth, addressText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			addressText.setText(style);
		} else {
			addressText.setText(address);
		}

		signText.setText(dateString);

	}

	final void drawMarker() {

		if (mapView != null) {
			List<com.amap.mapapi.map.s> list = mapView.getOverlays();
			Drawable defaultDrawable = this.getResources().getDrawable(R.drawable.da_marker_green);
			MarkerOverlay markerOverlay = new MarkerOverlay(this, defaultDrawable, this);

			com.amap.mapapi.map.d mMapController = mapView.getController();

			// GeoPoint takes integer microdegrees: 36.067082 * 1E6 gives 36067082, and the cast
			// drops any remaining fraction.
			GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			mMapController.b(point);
			markerOverlay.addOverlay(new OverlayItem(point, "", "henbshua"));
			// 只保留一个标记
			if (list.size() >= 1) {
				// Drops the overlay at index 0 before adding the new one, so with a single overlay
				// repeated calls still leave one marker.
				list.remove(0);
			}
			list.add(markerOverlay);
		}
	}

	private void initViews() {
		titleBar = new TitleBar(instance);
		titleBar.setTitle("\u8003\u52e4\u8be6\u60c5");

		dayText = (TextView) findViewById(R.id.day);
		weekText = (TextView) findViewById(R.id.week);
		signText = (TextView) findViewById(R.id.tv_sign);
		addressText = (TextView) findViewById(R.id.address);

		mapView = (MapView) findViewById(R.id.main_mapView);

		locationButton = (ImageView) findViewById(R.id.mylocation);
		remarkInput = (EditText) findViewById(R.id.beizhu);
		// Not focusable, so the remark can be read but not edited.
		remarkInput.setFocusable(false);

		mapController = mapView.getController();
		mapController.c(18);
	}

	private void loadRecord() {
		Bundle bundle = getIntent().getExtras();
		// The screen must be started with a "bean" extra; without it record is null and fillViews
		// fails.
		record = (SignWorkRecordBean) bundle.get("bean");
	}
}
