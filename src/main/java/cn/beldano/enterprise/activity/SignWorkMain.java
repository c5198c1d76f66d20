/*
 * Runs the attendance screen, which finds the device position, shows it on a map and saves and
 * sends sign-in or sign-out records. The scope read from preferences in onCreate holds a reference
 * point, a radius and work hours, and it decides whether a record is in range and on time.
 * Location work starts in exeLocation, which resets the shared coordinates to a default pair; a
 * polling thread and mHandler then refresh the UI once they change. A sign tap fills
 * mSignWorkBean, then fixes its timestamp through network time or a 3-second fallback message.
 * sendSignWorkReady then classifies the record and either sends it or asks the user to confirm it.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.enterprise.http.NetworkTimeHttpRequest;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWork;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.InvalidSignDialog;
import cn.beldano.um3.ui.view.SignPromptDialog;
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
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONObject;

public class SignWorkMain extends MapActivity 
implements Protocol_SignWork.SignWorkListener, BDLocationListener, NetworkTimeHttpRequest.OnResponseNetworkTimeListener,InvalidSignDialog.OnSubmitListener
{
	String range = null;
	String clsName;
	private MapView mMapView;
	/**
	 * Default position; exeLocation writes the same pair back, and the polling thread treats it as
	 * "no fix yet".
	 */
	double myLatitude = 39.9087241069;
	double myLongitude = 116.3975323161;
	String locationInfor;
	boolean mIsSignCome;
	MapController mMapController;
	private Context context;
	private TextView sign_come;
	private TextView sign_go;
	private ProgressDialog pd;
	int orgid;
	int umid;
	private ImageView mylocation;
	private ImageView shuaxin;
	private TextView address;
	private EditText remarks;
	private LinearLayout mLLayoutScopePrompt;
	private TextView mTextScopePrompt;
	/**
	 * Shows the date plus a short weekday name, formatted with the device's default locale.
	 */
	private SimpleDateFormat mFormatDate = new SimpleDateFormat("yyyy-MM-dd E");
	/**
	 * Per-user scope JSON with keys signlatitude, signlongitude, signscope, workstart and workend;
	 * it stays an empty object when nothing is stored or the stored text fails to parse.
	 */
	private JSONObject mJsonSignScope = new JSONObject();
	/**
	 * Selected category, 1 to 4, set by the four row listeners; only category 1 gets range and
	 * work-hour checks, and only category 2 may sign with the device clock when network time is
	 * missing.
	 */
	private int iscategory = 1;
	private ImageView cb_work;
	private ImageView cb_meet;
	private ImageView cb_duty;
	private ImageView cb_lunch;
	/**
	 * Loop flag for the polling thread; exeLocation sets it true, and both a real fix and the
	 * 10-second timeout clear it.
	 */
	private boolean iSNook = true;
	private boolean iSwork = true;
	private boolean iSmeet = false;
	private boolean iSduty = false;
	private boolean iSlunch = false;
	private TextView date;
	private TextView mTextDatePrompt;
	private ScrollView scrollView;
	private TitlePanel tp;
	private SharedPreferences mPreferences;
	private AsyncHttpClient client;
	/**
	 * Sign time in epoch milliseconds; it stays 0 until a network Date header or a network-time
	 * response arrives, and the sign buttons treat values of 100 or less as unknown.
	 */
	private long nowtime = 0;
	private LinearLayout ln_work;
	private LinearLayout ln_meet;
	private LinearLayout ln_duty;
	private LinearLayout ln_lunch;
	private SignPromptDialog mPromptDialog;
	private InvalidSignDialog mInvalidSignDialog;
	MyApp app;
	private NetworkTimeHttpRequest mHttpRequest;
	/**
	 * One record object, reused and overwritten by every sign attempt.
	 */
	SignWorkRecordBean mSignWorkBean;
	
	/**
	 * The scope must load before init(), because init() reads it for the date line and the setup
	 * prompt. setAction() needs the views that init() binds, and initGPS() comes last because it
	 * starts locating.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyApp.myApp == null) {
			MyApp.myApp = new MyApp();
		}
		this.context = this;
		app = MyApp.myApp;
		orgid = app.getOrgid();
		umid = DataManager.getInstance().mySelf().UMId();
		clsName = this.getClass().getSimpleName();
		mPreferences = getSharedPreferences("signscope", MODE_PRIVATE);
		// The preference key joins org id and user id, so org 12 with user 345 reads the key
		// "12_345".
		String strSignScope = mPreferences.getString(orgid + "_" + umid, "");
		if (!strSignScope.isEmpty()) {
			try {
				mJsonSignScope = new JSONObject(strSignScope);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mSignWorkBean = new SignWorkRecordBean();
		init();
		setAction();
		initGPS();
	}

	/**
	 * Locating always starts once: straight away when the GPS provider is on, or after the dialog,
	 * either by returning from the location settings screen through onActivityResult or by
	 * pressing cancel.
	 */
	private void initGPS() {
		if (!((LocationManager) this.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
			dialog.setMessage("GPS未打开，请打开GPS辅助定位");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}
			});
			dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					exeLocation(false);
				}
			});
			dialog.show();
		} else {
			exeLocation(false);
		}
	}

	/**
	 * Any return from another activity restarts locating with the default position reset, not only
	 * the return from GPS settings.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		exeLocation(false);
	}

	/**
	 * Registers this activity under its simple class name in two app-wide maps that onPause clears
	 * again. Each resume also fetches network time afresh.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		context = this;
		LocationClient mLocationClient = MyApp.myApp.getLocationClient();
		MyApp.myApp.setMove(true);
		boolean isStarted = mLocationClient.isStarted();
		if (!isStarted) {
			mLocationClient.start();
		}
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		app.enterprise.signWork.event.put(clsName, this);
		app.gLocationMap.put(clsName, this);
		getNetTime();
	}

	/**
	 * Takes the current time from the Date header of an HTTP response rather than from the device
	 * clock. If no response or no parsable header arrives, nowtime keeps its old value, which may
	 * be 0.
	 */
	private void getNetTime() {
		if (client == null) {
			client = new AsyncHttpClient();
		}
		// HTTP dates use English day and month names in GMT, so Locale.US and a GMT zone let
		// parsing work on any device locale.
		final DateFormat mFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		mFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		client.setTimeout(1500000);
		client.post("http://www.baidu.com/", null,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							for (int i = 0; i < arg1.length; i++) {
								String strTemp = arg1[i].getName();
								String strValue = arg1[i].getValue();
								if (strTemp.equals("Date")) {
									Date date = mFormat.parse(strValue);
									nowtime = date.getTime();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					}
				});
	}

	private void setAction() {
		sign_come.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mIsSignCome = true;
				// Signing needs a known network time. Without it, only category 2 falls back to
				// the device clock, and every other category shows a refusal toast.
				if (nowtime > 100) {
					exeSignWork(mIsSignCome, "正在签到...");
				} else {
					if (iscategory == 2) {
						nowtime = System.currentTimeMillis();
						exeSignWork(mIsSignCome, "正在签到...");
					} else {
						UIToolKit.showToastShort(context, "没有开启网络不允许签到");
					}
				}
			}
		});
		sign_go.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mIsSignCome = false;
				if (nowtime > 100) {
					exeSignWork(mIsSignCome, "正在签退...");
				} else {
					if (iscategory == 2) {
						nowtime = System.currentTimeMillis();
						exeSignWork(mIsSignCome, "正在签退...");
					} else {
						UIToolKit.showToastShort(context, "没有开启网络不允许签退");
					}
				}
			}
		});
		// Stops the surrounding ScrollView from taking touch events so drags pan the map;
		// returning false leaves the event to the map itself.
		mMapView.setOnTouchListener(new android.view.View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					scrollView.requestDisallowInterceptTouchEvent(false);
					break;
				default:
					break;
				}
				scrollView.requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		// Same exit path as onBackPressed: stop the main screen's location client if that activity
		// exists, return RESULT_OK and finish.
		tp.left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (MoreApp_EnterpriseVersion.act != null) {
					if (MoreApp_EnterpriseVersion.act.mLocationClient != null) {
						MoreApp_EnterpriseVersion.act.mLocationClient.stop();
					}
				}
				Intent mIntent = new Intent();
				setResult(RESULT_OK, mIntent);
				SignWorkMain.this.finish();
			}
		});
		mylocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showMapAndLocation();
			}
		});
		tp.right.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), SignWorkNewRecordAcitivity.class);
				startActivity(intent);
			}
		});
		shuaxin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 exeLocation(true);
			}
		});
		// Each row sets the category and redraws the check icons; changing category does not
		// re-run the range check until the next location message.
		ln_work.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				iscategory = 1;
				setbackgroud(iscategory);
			}
		});
		ln_meet.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				iscategory = 2;
				setbackgroud(iscategory);
			}
		});
		ln_duty.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				iscategory = 3;
				setbackgroud(iscategory);
			}
		});
		ln_lunch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				iscategory = 4;
				setbackgroud(iscategory);
			}
		});
	}

	/**
	 * Builds the record for the current position and category, then moves on in one of two ways.
	 * If the app's connection state is not 2, message 9 is sent at once and uses the current
	 * nowtime. Otherwise network time is requested and message 9 is queued after 3 seconds as a
	 * fallback, which onResponseNetworkTime cancels when it wins.
	 */
	private void exeSignWork(boolean isSignCome, String strPrompt) {
		pd = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog);
		pd.setMessage(strPrompt);
		pd.show();
		// Type is 2 × (category − 1), plus 1 for sign-out: category 3 signing out gives 2 × 2 + 1
		// = 5. A category outside 1 to 4 leaves type 0.
		int type = 0;
		if (isSignCome) {
			switch (iscategory) {
			case 1:
				type = 0;
				break;
			case 2:
				type = 2;
				break;
			case 3:
				type = 4;
				break;
			case 4:
				type = 6;
				break;
			}
		} else {
			switch (iscategory) {
			case 1:
				type = 1;
				break;
			case 2:
				type = 3;
				break;
			case 3:
				type = 5;
				break;
			case 4:
				type = 7;
				break;
			}
		}
		// Drops a fallback message left over from an earlier tap, so it cannot send this new
		// record a second time.
		mHandler.removeMessages(9);
		mSignWorkBean.setUmid(umid);
		mSignWorkBean.setOrgid(orgid);
		mSignWorkBean.setType(type);
		mSignWorkBean.setRemark(remarks.getText().toString());
		mSignWorkBean.setLongitude(myLongitude);
		mSignWorkBean.setLatitude(myLatitude);
		// "info" is the placeholder address that exeLocation sets, so the record stores the
		// coordinates as text instead.
		if (locationInfor.equals("info")) {
			locationInfor = "当前坐标"+"("+myLongitude+","+myLatitude+")";
		}
		mSignWorkBean.setAddress(locationInfor);
		mSignWorkBean.setLocalStatus(false);
		mSignWorkBean.setEffective(0);
		// Effective 1 marks a category-1 record outside the radius; the call also copies the scope
		// figures and distance into the record.
		if (iscategory == 1 && !checkValidScope(mSignWorkBean)) {
			mSignWorkBean.setEffective(1);
		}
		if (app.connNotificationState != 2) {
			mHandler.sendEmptyMessage(9);
		} else {
			mHttpRequest = new  NetworkTimeHttpRequest();
			mHttpRequest.setListener(this);
			mHttpRequest.request();
			mHandler.sendEmptyMessageDelayed(9, 3000);
		}
	}

	/**
	 * Hides the range prompt first and shows it again only for category 1, then marks just the
	 * chosen category's icon as selected.
	 */
	private void setbackgroud(int category) {
		mLLayoutScopePrompt.setVisibility(View.GONE);
		switch (category) {
		case 1:
			mLLayoutScopePrompt.setVisibility(View.VISIBLE);
			cb_work.setBackgroundResource(R.drawable.sign_check_s);
			cb_meet.setBackgroundResource(R.drawable.sign_check_n);
			cb_duty.setBackgroundResource(R.drawable.sign_check_n);
			cb_lunch.setBackgroundResource(R.drawable.sign_check_n);
			break;
		case 2:
			cb_work.setBackgroundResource(R.drawable.sign_check_n);
			cb_meet.setBackgroundResource(R.drawable.sign_check_s);
			cb_duty.setBackgroundResource(R.drawable.sign_check_n);
			cb_lunch.setBackgroundResource(R.drawable.sign_check_n);
			break;
		case 3:
			cb_work.setBackgroundResource(R.drawable.sign_check_n);
			cb_meet.setBackgroundResource(R.drawable.sign_check_n);
			cb_duty.setBackgroundResource(R.drawable.sign_check_s);
			cb_lunch.setBackgroundResource(R.drawable.sign_check_n);
			break;
		case 4:
			cb_work.setBackgroundResource(R.drawable.sign_check_n);
			cb_meet.setBackgroundResource(R.drawable.sign_check_n);
			cb_duty.setBackgroundResource(R.drawable.sign_check_n);
			cb_lunch.setBackgroundResource(R.drawable.sign_check_s);
			break;
		}
	}
	
	/**
	 * Stops the shared location client and undoes both registrations made in onResume.
	 */
	protected void onPause() {
		super.onPause();
		app.getLocationClient().stop();
		app.enterprise.signWork.event.remove(clsName);
		app.gLocationMap.remove(clsName);
	}
	
	/**
	 * Removing all handler messages keeps the location timeout and the sign fallback from running
	 * after the activity is gone, and clearing the listener keeps a late network-time reply from
	 * posting here.
	 */
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		context = null;
		pd = null;
		if (mMapView != null) {
			mMapView = null;
		}
		if (mHttpRequest != null) {
			mHttpRequest.setListener(null);
		}
		super.onDestroy();
	}

	/**
	 * Binds all views and sets the map to zoom 18. The start position and address come from the
	 * intent, with fallbacks used when the coordinate extras are missing.
	 */
	private void init() {
		setContentView(R.layout.signworkmain);
		tp = new TitlePanel(this);
		tp.setTtile("网络考勤");
		tp.setRightTitle("考勤记录");
		// The longitude extra key is spelled "Lontitude", so callers must use that exact spelling.
		myLatitude = this.getIntent().getDoubleExtra("Latitude", 36.067082);
		myLongitude = this.getIntent().getDoubleExtra("Lontitude", 120.38264);
		locationInfor = this.getIntent().getStringExtra("addressinfor");
		mMapView = (MapView) this.findViewById(R.id.main_mapView);
		mylocation = (ImageView) this.findViewById(R.id.mylocation);
		shuaxin = (ImageView) this.findViewById(R.id.shuaxin);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(18);
		scrollView = (ScrollView) this.findViewById(R.id.scrollview);
		date = (TextView) this.findViewById(R.id.date_signwork_main);
		mTextDatePrompt = (TextView) this.findViewById(R.id.date_prompt_signwork_main);
		address = (TextView) this.findViewById(R.id.address_signwork_main);
		mLLayoutScopePrompt = (LinearLayout) this.findViewById(R.id.scope_prompt_llayout_signwork_main);
		mTextScopePrompt = (TextView) this.findViewById(R.id.scope_prompt_signwork_main);
		sign_come = (TextView) this.findViewById(R.id.sign_come);
		sign_go = (TextView) this.findViewById(R.id.sign_go);
		remarks = (EditText) this.findViewById(R.id.remark_edit_signwork_main);
		ln_work = (LinearLayout) this.findViewById(R.id.ln_work);
		ln_meet = (LinearLayout) this.findViewById(R.id.ln_meet);
		ln_duty = (LinearLayout) this.findViewById(R.id.ln_duty);
		ln_lunch = (LinearLayout) this.findViewById(R.id.ln_lunch);
		cb_work = (ImageView) this.findViewById(R.id.cb_work);
		cb_meet = (ImageView) this.findViewById(R.id.cb_meet);
		cb_duty = (ImageView) this.findViewById(R.id.cb_duty);
		cb_lunch = (ImageView) this.findViewById(R.id.cb_lunch);
		// Work hours are shown only when both start and end are non-empty. Otherwise a tappable
		// "not set" prompt appears and re-runs the setup check.
		if (mJsonSignScope.optString("workstart").length() > 0 && mJsonSignScope.optString("workend").length() > 0) {
			date.setText(mFormatDate.format(new Date())+"    "+"考勤："+mJsonSignScope.optString("workstart", "")+"-"+mJsonSignScope.optString("workend", ""));
		} else {
			date.setText(mFormatDate.format(new Date()));
			mTextDatePrompt.setVisibility(View.VISIBLE);
			mTextDatePrompt.setText("考勤时间未设置？");
			mTextDatePrompt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					checkIsSetScope();
				}
			});
		}
		checkIsSetScope();
	}
	
	/**
	 * Shows the setup prompt in mode 1 when any of the five scope fields is missing, empty or
	 * exactly 0.
	 */
	private void checkIsSetScope() {
		if (mJsonSignScope.optDouble("signlongitude", 0) == 0 ||
			mJsonSignScope.optDouble("signlatitude", 0) == 0 ||
			mJsonSignScope.optDouble("signscope", 0) == 0 ||
			mJsonSignScope.optString("workstart","").length() <= 0 ||
			mJsonSignScope.optString("workend","").length() <= 0) {
			mPromptDialog = new SignPromptDialog(SignWorkMain.this, R.style.dialog, null, 1);
			mPromptDialog.show();
		}
	}
	
	/**
	 * Leaves like the title's left button: stops the other screen's location client if present,
	 * returns RESULT_OK and finishes.
	 */
	public void onBackPressed() {
		if (MoreApp_EnterpriseVersion.act != null) {
			if (MoreApp_EnterpriseVersion.act.mLocationClient != null) {
				MoreApp_EnterpriseVersion.act.mLocationClient.stop();
			}
		}
		Intent mIntent = new Intent();
		setResult(RESULT_OK, mIntent);
		SignWorkMain.this.finish();
	}

	/**
	 * Centres the map on the current position and draws one marker there. A new overlay is built
	 * on each call and replaces the overlay at index 0, so repeated refreshes do not pile up
	 * markers.
	 */
	private void showMapAndLocation() {
		if (mMapView != null) {
			List<Overlay> mapOverlays = mMapView.getOverlays();
			Drawable drawable = this.getResources().getDrawable(R.drawable.da_marker_green);
			FirstOverlay firstoverlay = new FirstOverlay(drawable, this);
			MapController mapController = mMapView.getController();
			// The map uses integer microdegrees, so 39.9087241069 × 1e6 truncates to 39908724.
			GeoPoint p = new GeoPoint((int) (myLatitude * 1e6), (int) (myLongitude * 1e6));
			mapController.animateTo(p);
			OverlayItem overlayItem = new OverlayItem(p, "", "henbshua");
			firstoverlay.addOverylayItem(overlayItem);
			if (mapOverlays.size() >= 1) {
				mapOverlays.remove(0);
			}
			mapOverlays.add(firstoverlay);
		}
	}

	public void OnSignWorkResponse(final int umid, final int result,
			final int orgid, final int type, final String date,
			final int effective, final String guid) {

	}

	/**
	 * Marker layer that holds its items in a list; the base class reads them back through size()
	 * and createItem().
	 */
	class FirstOverlay extends ItemizedOverlay<OverlayItem> {
		private Context mContext;
		private List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

		public FirstOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}

		public FirstOverlay(Drawable defaultMarker, Context context) {
			super(boundCenterBottom(defaultMarker));
			mContext = context;
		}

		/**
		 * populate() must follow each add so the base class re-reads size() and createItem() and
		 * draws the new item.
		 */
		public void addOverylayItem(OverlayItem overlayItem) {
			overlayItems.add(overlayItem);
			populate();
		}

		/**
		 * Returns true so a tap on a marker counts as handled and goes no further.
		 */
		@Override
		protected boolean onTap(int arg0) {
			OverlayItem item = overlayItems.get(arg0);
			Projection projection = mMapView.getProjection();
			projection.toPixels(item.getPoint(), null);
			return true;
		}

		@Override
		protected OverlayItem createItem(int arg0) {
			return overlayItems.get(arg0);
		}

		@Override
		public int size() {
			return overlayItems.size();
		}

		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, shadow);
		}
	}

	/**
	 * Starts a fresh fix. It shows a progress dialog, resets the app-wide and local position to
	 * the default pair with the "info" address, and ensures the location client runs. It then
	 * polls on the thread pool, with a 10-second timeout sent as message 7.
	 */
	private void exeLocation(boolean isRefresh) {
		pd = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog);
		pd.setMessage("正在定位...");
		pd.show();
		mHandler.sendEmptyMessageDelayed(7, 10 * 1000);
		// The reset is required: the polling thread only sees a new fix when values move away from
		// this pair, so a stale position left from before would end the wait at once.
		MyApp.myApp.setLatitude(39.9087241069);
		MyApp.myApp.setLontitude(116.3975323161);
		MyApp.myApp.setAddress("info");
		myLatitude = 39.9087241069;
		myLongitude = 116.3975323161;
		locationInfor = "info";
		// A refresh clears the old address and marker right away; the first locate keeps the
		// intent's values on screen until a fix arrives.
		if(isRefresh){
			address.setText(locationInfor);
			showMapAndLocation();
		}
		iSNook = true;
		LocationClient mLocationClient = MyApp.myApp.getLocationClient();
		MyApp.myApp.setMove(true);
		boolean isStarted = mLocationClient.isStarted();
		if (!isStarted) {
			mLocationClient.start();
		}
		ThreadPool.runMethod(thread);
	}

	/**
	 * Checks the app-wide position every 2 seconds until it moves more than 0.0001 degrees from
	 * the default on either axis. Then it stops, closes the progress dialog and sends message 6.
	 */
	Thread thread = new Thread() {

		@Override
		public void run() {
			while (iSNook) {
				myLatitude = MyApp.myApp.getLatitude();
				myLongitude = MyApp.myApp.getLontitude();
				locationInfor = MyApp.myApp.getAddressInfor();
				if (Math.abs(myLatitude - 39.9087241069) > 0.0001
						|| Math.abs(myLongitude - 116.3975323161) > 0.0001) {
					iSNook = false;
					if(pd!=null)
					    pd.dismiss();
					mHandler.sendEmptyMessage(6);
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Runs on the main thread. Cases 7, 6 and 8 deliberately fall through: a timeout (7) stops
	 * polling, a fix (6) cancels the timeout, and both then run the shared refresh in 8.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				UIToolKit.showToastShort(context, "签到成功！");
				break;
			case 3:
				UIToolKit.showToastShort(context, "签退成功！");
				break;
			case 4:
				if (mIsSignCome) {
					UIToolKit.showToastShort(context, "签到失败！");
				} else {
					UIToolKit.showToastShort(context, "签退失败！");
				}
				break;
			case 5:
				if(pd!=null)
				    pd.dismiss();
				UIToolKit.showToastShort(context, "服务器无响应，请检查网络是否连接！");
				break;
			// Fires after 10 seconds without a fix, then goes on to show whatever position is
			// stored, which may still be the default.
			case 7:
				if(pd!=null)
				    pd.dismiss();
				iSNook = false;
				if (thread.isAlive()) {
					thread.interrupt();
				}
			case 6:
				mHandler.removeMessages(7);
			// Reads the position from the app object and ignores msg.obj. For category 1 it
			// updates the range prompt, then redraws the address and marker.
			case 8:
				myLatitude = MyApp.myApp.getLatitude();
				myLongitude = MyApp.myApp.getLontitude();
				locationInfor = MyApp.myApp.getAddressInfor();
				if(locationInfor.equals("info")){
					locationInfor = "当前坐标"+"("+myLongitude+","+myLatitude+")";
				}
				if (iscategory == 1) {
					if (checkValidScope(null)) {
						mTextScopePrompt.setText("当前已在考勤范围内");
						Drawable drawableSignScope = getResources().getDrawable(R.drawable.signin_isin);
						drawableSignScope.setBounds(0, 0, drawableSignScope.getMinimumWidth(), drawableSignScope.getMinimumHeight());
						mTextScopePrompt.setCompoundDrawables(drawableSignScope, null, null, null);
					} else {
						Drawable drawableSignScope = getResources().getDrawable(R.drawable.signin_isout);
						drawableSignScope.setBounds(0, 0, drawableSignScope.getMinimumWidth(), drawableSignScope.getMinimumHeight());
						mTextScopePrompt.setCompoundDrawables(drawableSignScope, null, null, null);
						mTextScopePrompt.setText("当前未在考勤范围内");
					}
				}
				address.setText(locationInfor);
				showMapAndLocation();
				break;
			// Fallback path: no network time arrived within the delay, or none was requested, so
			// the record uses the current nowtime.
			case 9:
				if (mHttpRequest != null) {
					mHttpRequest.setListener(null);
				}
				mSignWorkBean.setDate(nowtime);
				sendSignWorkReady();
				break;
			// Network time arrived; if the object is not a Date, the previous nowtime is used.
			case 10:
				if (msg.obj instanceof Date) {
					nowtime = ((Date) msg.obj).getTime();
				}
				mSignWorkBean.setDate(nowtime);
				sendSignWorkReady();
				break;
			}
		}

		;
	};

	/**
	 * Only posts message 8 so the refresh runs on the main thread; the handler reads the position
	 * from the app object, not from this location.
	 */
	@Override
	public void onReceiveLocation(BDLocation arg0) {
		this.mHandler.obtainMessage(8, arg0).sendToTarget();
	}

	/**
	 * Cancels the pending 3-second fallback first, so only the network-time path finishes this
	 * sign attempt.
	 */
	@Override
	public void onResponseNetworkTime(Date date) {
		mHandler.removeMessages(9);
		mHandler.obtainMessage(10, date).sendToTarget();
	}

	/**
	 * 校验考勤范围
	 * @param signBean 考勤记录类
	 * @return true 在范围内， false 不在范围内
	 */
	private boolean checkValidScope(SignWorkRecordBean signBean) {
		// Distance from the current position to the scope's reference point, compared with the
		// stored radius; an equal distance counts as in range. With no scope stored, every value
		// is 0, so only a distance of exactly 0 passes.
		boolean isValid = false;
		double signLatitude = mJsonSignScope.optDouble("signlatitude", 0);
		double signLongitude = mJsonSignScope.optDouble("signlongitude", 0);
		double signscope = mJsonSignScope.optDouble("signscope", 0);
		// Both points are truncated to integer microdegrees before the distance is measured.
		GeoPoint currentLocation = new GeoPoint((int) (myLatitude * 1e6), (int) (myLongitude * 1e6));
		GeoPoint standardLcoation = new GeoPoint((int) (signLatitude * 1e6), (int) (signLongitude * 1e6));
		double scopeVal = MapController.calculateDistance(currentLocation, standardLcoation);
		if(signBean != null) {
			signBean.setSignlatitude(signLatitude);
			signBean.setSignlongitude(signLongitude);
			signBean.setSignscope(signscope);
			signBean.setScopeVal(scopeVal);
		}
		if (scopeVal <= signscope) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * 校验签到状态
	 * @return true 为正常，false 为异常
	 */
	private boolean checkValidStatus() {
		// Only category 1 checks work hours, so other categories always count as on time.
		boolean isValidStatus = false;
		boolean isValidTime = true;
		if(iscategory == 1) {
			String strStartTime = mJsonSignScope.optString("workstart");
			String strEndTime = mJsonSignScope.optString("workend");
			if(strStartTime.length()==0 || strEndTime.length() == 0){
				isValidTime = false;
			}
			else{
				// A day string built by Long2WordYear from the record's time is joined with a
				// space to the start or end string and turned into milliseconds. A sign-in after
				// the start, or a sign-out before the end, is late or early.
				String strCurDate = StringToolKit.Long2WordYear(mSignWorkBean.getDate());
				long signStartTime = StringToolKit.String2long(strCurDate + " " + strStartTime);
				long signEndTime = StringToolKit.String2long(strCurDate + " " + strEndTime);
				if((mIsSignCome && mSignWorkBean.getDate() > signStartTime) || 
					(!mIsSignCome && mSignWorkBean.getDate() < signEndTime)) {
					isValidTime = false;
				}
			}
		}
		// Status combines range and time: 0 is in range and on time, 1 is in range but off time, 2
		// is out of range but on time, and 3 is both. Only status 0 returns true.
		if(mSignWorkBean.getEffective() == 0) {
			if(isValidTime) {
				isValidStatus = true;
				mSignWorkBean.setSignstatus(0);
			} else {
				mSignWorkBean.setSignstatus(1);
			}
		} else {
			if(isValidTime) {
				mSignWorkBean.setSignstatus(2);
			} else {
				mSignWorkBean.setSignstatus(3);
			}
		}
		return isValidStatus;
	}

	/**
	 * Called when the user confirms an irregular record; it sends the record without checking it
	 * again.
	 */
	@Override
	public void onSubmit() {
		sendSignWorkRequest();
	}

	/**
	 * Closes the progress dialog, then sends a normal record at once; any other record first needs
	 * confirmation, which comes back through onSubmit.
	 */
	private void sendSignWorkReady() {
		if(pd != null)
		    pd.dismiss();
		if (checkValidStatus()) {
			sendSignWorkRequest();
		} else {
			mInvalidSignDialog = new InvalidSignDialog(SignWorkMain.this, R.style.dialog, mSignWorkBean, this);
			mInvalidSignDialog.show();
		}
	}

	/**
	 * Every send gets a new random GUID and is saved locally before the request goes out. It also
	 * clears the remark and shows the result prompt in mode 0 with the record.
	 */
	private void sendSignWorkRequest() {
		mSignWorkBean.setGuid(UUID.randomUUID().toString());
		MyApp.db.save(mSignWorkBean);
		remarks.setText("");
		mPromptDialog = new SignPromptDialog(SignWorkMain.this, R.style.dialog, mSignWorkBean, 0);
		mPromptDialog.show();
		app.enterprise.signWork.sendSignWorkRequest(mSignWorkBean, 0);
	}
}
