/*
 * Drives the attendance sign-in screen: it shows a map centred on the user's position, lets the
 * user pick one of four sign categories and reacts to location results delivered through
 * SignWorkProtocol. onCreate builds the views, resets the shared position in MyApp to a fixed
 * sentinel coordinate with address "info", shows a progress dialog and schedules handler message 7
 * after 15 seconds. onResume registers this activity as a sign-locate listener under its class
 * name and then either shows the known position or starts locateThread. onPause removes that
 * registration. onSignLocated does not touch views itself and only passes results to the handler
 * as messages.
 */
package cn.beldano.version_enterprise.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.protocol.SignWorkProtocol;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;

import java.util.List;

public class SignWorkMain extends MapActivity implements SignWorkProtocol.SignListener {
	TextView addressText, signTimeText,signAddressText, noRecordText, dateText, categoryText, remarkText;
	private TextView signComeButton, signGoButton;
	ScrollView scrollView;
	EditText remarksInput;
	private ImageView myLocationButton,refreshButton;
	private TextView remarksLabel;
	MapView mapView;
	MapController mapController;
	/**
	 * Static handle to the live screen, set in onCreate and onResume and cleared in onPause, so
	 * other code sees null while this screen is paused.
	 */
	public static SignWorkMain instance;

	String className;
	Context context;
	LinearLayout recordLayout;
	private LinearLayout workLayout, lunchLayout, meetLayout, dutyLayout;
	private ImageView workCheck, lunchCheck, meetCheck, dutyCheck;

	/**
	 * Receives the codes sent from onCreate and onSignLocated: 1 carries the address in obj, 2 to
	 * 4 follow the sign result, and 7 fires 15 seconds after creation.
	 */
	public Handler handler = new SignWorkMainHandler(this);


	ProgressDialog progressDialog;
	private TitleBar titleBar;
	/**
	 * Filled by onSignLocated with "(不在范围内)" when signRange is 1, and otherwise with an empty
	 * string.
	 */
	String rangeHint = null;// 提示文字
	/**
	 * These exact coordinates act as the "not located" sentinel; onResume treats any position
	 * within 0.0001 degrees of both of them as still unknown.
	 */
	double latitude = 39.9087241069, longitude = 116.3975323161;
	/**
	 * Last signType reported by a successful onSignLocated.
	 */
	int signStatus;
	MyApp app;
	String address;
	int enterpriseId, userId;
	boolean locating;
	boolean relocate = true;
	private boolean showMarker = true;
	
	private boolean locationFailed = false;
	private boolean mapReady = false;
	private boolean signed = false;
	int selectedType;
	
	/**
	 * Resets the shared MyApp position to the sentinel every time the screen is created, so the
	 * first onResume always starts a fresh locate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyApp.instance == null) {
			MyApp.instance = new MyApp();
		}
		context = this;
		instance = this;
		app = MyApp.instance;
		enterpriseId = app.getEnterpriseId();
		userId = AppContext.getInstance().getCurrentUser().getUserId();
		className = getClass().getSimpleName();
		initViews();
		bindListeners();
		// Writing the sentinel position and "info" here replaces whatever initViews has just read
		// from the intent extras.
		app.setLongitude(116.3975323161);//默认值，表示没定位上
		app.setLatitude(39.9087241069);//默认值，表示没定位上
		app.setAddress("info");
		latitude = 39.9087241069;//默认值，表示没定位上
		longitude = 116.3975323161;//默认值，表示没定位上
		address = "info";
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在定位...");
		progressDialog.show();
		// Message 7 fires after 15000 ms; onSignLocated removes only message 5, so this message is
		// still delivered after a successful locate.
		handler.sendEmptyMessageDelayed(7, 15000);
		// Copies the shared values back, so at this point the fields hold the sentinel position
		// and the address "info".
		latitude = app.getLatitude();
		longitude = app.getLongitude();
		address = app.getAddress();
	}
	
	private void bindListeners() {
		signComeButton.setOnClickListener(new SignComeClickListener(this));
		signGoButton.setOnClickListener(new SignGoClickListener(this));
		mapView.setOnTouchListener(new SignMapTouchListener(this));
		titleBar.leftButton.setOnClickListener(new SignBackClickListener(this));
		myLocationButton.setOnClickListener(new SignMyLocationClickListener(this));
		titleBar.rightButton.setOnClickListener(new SignRecordsClickListener(this));
		refreshButton.setOnClickListener(new SignRefreshClickListener(this));
		workLayout.setOnClickListener(new SignWorkTypeClickListener(this));
		meetLayout.setOnClickListener(new SignMeetTypeClickListener(this));
		dutyLayout.setOnClickListener(new SignDutyTypeClickListener(this));
		lunchLayout.setOnClickListener(new SignLunchTypeClickListener(this));
	}
	/**
	 * Maps 1 to work, 2 to meet, 3 to duty and 4 to lunch, marking that check image as selected
	 * and clearing the other three; any other value leaves all four unchanged.
	 */
	final void setSignType(int selected) {
		switch (selected) {
		case 1:
			workCheck.setBackgroundResource(R.drawable.sign_check_s);
			meetCheck.setBackgroundResource(R.drawable.sign_check_n);
			dutyCheck.setBackgroundResource(R.drawable.sign_check_n);
			lunchCheck.setBackgroundResource(R.drawable.sign_check_n);
			break;
		case 2:
			workCheck.setBackgroundResource(R.drawable.sign_check_n);
			meetCheck.setBackgroundResource(R.drawable.sign_check_s);
			dutyCheck.setBackgroundResource(R.drawable.sign_check_n);
			lunchCheck.setBackgroundResource(R.drawable.sign_check_n);
			break;
		case 3:
			workCheck.setBackgroundResource(R.drawable.sign_check_n);
			meetCheck.setBackgroundResource(R.drawable.sign_check_n);
			dutyCheck.setBackgroundResource(R.drawable.sign_check_s);
			lunchCheck.setBackgroundResource(R.drawable.sign_check_n);
			break;
		case 4:
			workCheck.setBackgroundResource(R.drawable.sign_check_n);
			meetCheck.setBackgroundResource(R.drawable.sign_check_n);
			dutyCheck.setBackgroundResource(R.drawable.sign_check_n);
			lunchCheck.setBackgroundResource(R.drawable.sign_check_s);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		// Keyed by className, so a registration from another instance of this class replaces this
		// one; onPause removes the entry under the same key.
		app.protocolManager.signLocate.listeners.put(className, this);
		// 坐标或地址仍是默认值时重新定位，否则直接显示
		if((Math.abs(latitude - 39.9087241069) > 0.0001 ||Math.abs(longitude - 116.3975323161) > 0.0001)
				&& !address.equals("info")){
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			addressText.setText(address);
			updateMarker();
		}else{
			relocate = true;
			// Example: latitude 39.90872 differs from the sentinel by about 0.0000041, which is
			// below 0.0001, so even with a real address this branch raises relocate and runs the
			// shared locate task.
			TaskRunner.execute(locateThread);
		}
	}

	/**
	 * Created once per activity and reused by every onResume that finds the position still
	 * unknown.
	 */
	Thread locateThread = new SignLocateThread(this);

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, this screen can no longer be reached through the static handle or the
		// listener map.
		instance = null;
		app.protocolManager.signLocate.listeners.remove(className);
	}

	@Override
	protected void onDestroy() {
		if (mapView != null)
			mapView = null;
		// Stops the shared location service when the screen is destroyed.
		app.locationService.stop();
		super.onDestroy();
	}

	private void initViews() {
		setContentView(R.layout.signworkmain);
		// onCreate sets instance before calling initViews, so the title bar is attached to this
		// activity.
		titleBar = new TitleBar(instance);
		titleBar.setTitle("签到");
		titleBar.setRightText("记录");
		// These intent values and their fallbacks are overwritten by onCreate as soon as initViews
		// returns.
		latitude = this.getIntent().getDoubleExtra("Latitude", 36.067082);
		longitude = this.getIntent().getDoubleExtra("Lontitude", 120.38264);
		address = this.getIntent().getStringExtra("addressinfor");
		addressText = (TextView) findViewById(R.id.address);
		
		mapView = (MapView) findViewById(R.id.main_mapView);
		myLocationButton=(ImageView)findViewById(R.id.mylocation);
		refreshButton=(ImageView)findViewById(R.id.shuaxin);

		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		// The zoom level is applied once here; updateMarker later only recentres the map and does
		// not change the zoom.
		mapController.setZoom(18);
		
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		// record
		dateText = (TextView) findViewById(R.id.date);
		noRecordText = (TextView) findViewById(R.id.no_record);
		signTimeText = (TextView) findViewById(R.id.sign_time);
		signAddressText = (TextView) findViewById(R.id.sign_address);
		categoryText = (TextView) findViewById(R.id.sign_category);
		remarkText = (TextView) findViewById(R.id.sign_remark);
		signComeButton = (TextView) findViewById(R.id.sign_come);
		signGoButton = (TextView) findViewById(R.id.sign_go);
		remarksInput = (EditText) findViewById(R.id.remarks);

		workLayout = (LinearLayout) findViewById(R.id.ln_work);
		meetLayout = (LinearLayout) findViewById(R.id.ln_meet);
		dutyLayout = (LinearLayout) findViewById(R.id.ln_duty);
		lunchLayout = (LinearLayout) findViewById(R.id.ln_lunch);
		
		workCheck = (ImageView) findViewById(R.id.cb_work);
		meetCheck = (ImageView) findViewById(R.id.cb_meet);
		dutyCheck = (ImageView) findViewById(R.id.cb_duty);
		lunchCheck = (ImageView) findViewById(R.id.cb_lunch);

		recordLayout = (LinearLayout) findViewById(R.id.ln_record);
		
		remarksLabel = (TextView) findViewById(R.id.tv_remarks);
		remarksLabel.setFocusableInTouchMode(true);
		remarksLabel.setFocusable(true);
		// Giving the label focus at start keeps the initial focus off remarksInput.
		remarksLabel.requestFocus();
	}

	@Override
	public void onBackPressed() {
		// Stops that screen's locationHelper only while its static instance exists.
		if (MoreApp_EnterpriseVersion.instance != null)
			MoreApp_EnterpriseVersion.instance.locationHelper.stop();
		super.onBackPressed();
	}

	/**
	 * Converts degrees to integer microdegrees for GeoPoint; for example, latitude 39.9087241069
	 * times 1e6 truncates to 39908724. It then passes the point to the map controller and adds a
	 * fresh green marker overlay at that position.
	 */
	final void updateMarker() {
		if (mapView != null) {
			List<Overlay> overlays = mapView.getOverlays();
			Drawable marker = getResources().getDrawable(
					R.drawable.da_marker_green);
			SignMarkerOverlay aiocmarker = new SignMarkerOverlay(this, marker, this);
			
			MapController mapController = this.mapView
					.getController();
			GeoPoint locationpoint = new GeoPoint((int) (latitude * 1e6),
					(int) (longitude * 1e6));
			mapController.b(locationpoint);
			aiocmarker.addOverlay(new OverlayItem(locationpoint, "", "henbshua"));
			// Dropping index 0 before adding keeps repeated calls from stacking markers, as long
			// as this method is the only code adding overlays.
			if (overlays.size() >= 1)
				overlays.remove(0);
			overlays.add(aiocmarker);
		}
	}

	/**
	 * Status 0 stores signType, sends message 2 for types 0, 2, 4 and 6 and message 3 for all
	 * others, sets rangeHint and then sends message 1 with the address. Any other status sends
	 * message 4 only.
	 */
	@Override
	public void onSignLocated(int enterprise, int statusCode,
			final int userid, final int signType, final String address,
			int signRange) {
		// Drops a pending message 5 so it is not delivered after this result arrives.
		handler.removeMessages(5);
		if (progressDialog != null)
			progressDialog.dismiss();
		if (statusCode == 0) {
			signStatus = signType;
			// For example, signType 4 sends message 2 while signType 3 sends message 3, and every
			// value above 6 also goes to message 3.
			if (signType == 0 || signType == 2 || signType == 4 || signType == 6)
				handler.sendEmptyMessage(2);
			else 
				handler.sendEmptyMessage(3);
			if (signRange == 1) {
				rangeHint = "(不在范围内)";
			} else {
				rangeHint = "";
			}
			// The address travels in msg.obj so that the handler, not this callback, updates the
			// views.
			Message msg = new Message();
			msg.what = 1;
			msg.obj = address;
			handler.sendMessage(msg);
		} else {
			handler.sendEmptyMessage(4);
		}
	}
}
