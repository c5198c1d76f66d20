/*
 * Lets the user confirm or edit an address for a CRM record or activity log, showing the app's
 * last known location as a green marker on an AMap map and handing it back to the calling screen.
 * onResume reads latitude, longitude and address text from MyApp.myApp, fills the address box and
 * redraws the marker through showMapAndLocation. The title bar's right button stops the location
 * clients of the three caller screens that are still alive, then returns result code 1 with the
 * address text. It adds the coordinates only if the address box has not been touched since the
 * last refresh. Back and the left button stop the same clients before closing.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.notepad.LXActivityLogEdit;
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

public class CrmAddressActivity extends MapActivity {
	
	/**
	 * Values of the "tag" extra; they choose which screen class the result Intent names.
	 */
	public static final int TYPE_ADDCRMRECORD = 1;
	public static final int TYPE_EDITCRMRECORD = 2;
	public static final int TYPE_LOG_LOCATION = 3;
	
	private CrmAddressActivity act;
	private Context context;
	
	MapController mMapController;
	private MapView mMapView;
	private ImageView mylocation;
	private ScrollView scrollView;
	private ImageView iv_refresh;
	private EditText et_address;
	private TextView tv_sure;
	/**
	 * Degrees, read from MyApp.myApp in onResume and on refresh; 0.0 until the first read.
	 */
	double myLatitude = 0.0;
	double myLongitude = 0.0;
	String locationInfor;
	private TitlePanel tp;
	private int tag;
	
	private String clsName = null;
	
	/**
	 * Whether the confirm button attaches coordinates. A press on the address box clears it and
	 * refresh or my-location set it again, so a hand-typed address is returned without
	 * coordinates.
	 */
	boolean isSendLatLong = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		context = this;
		clsName = this.getClass().getSimpleName();
		setContentView(R.layout.activity_address_crm);
		getIntentData();
		initview();
		setAction();
	}

	private void getIntentData() {
		// A missing extra gives 0, which matches none of the TYPE_ constants, so the result Intent
		// then names no target class.
		tag = getIntent().getIntExtra("tag", 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		
		// This runs on every resume, so coming back to this screen overwrites any address text the
		// user typed.
		myLatitude = MyApp.myApp.getLatitude();
		myLongitude = MyApp.myApp.getLontitude();
		locationInfor = MyApp.myApp.getAddressInfor();
		// The sentinel string marks a failed lookup; equals is called on locationInfor, so it must
		// not be null here.
		if (locationInfor.equals("未获取到地址")) {
            UIToolKit.showToastLong(getApplicationContext(), "更新位置失败，请检查GPS或网络设置。");
            et_address.setText("未获取到地址");
        } else {
            et_address.setText(locationInfor);
        }
		
		// The marker is redrawn even after a failed lookup, at whatever coordinates MyApp
		// currently holds.
		showMapAndLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}

	@Override
	public void onBackPressed() {
		// Each caller keeps its instance in a static act that may be null; only the live ones have
		// their location client stopped.
		if (AddCrmRecordActivity.act != null) {
		    AddCrmRecordActivity.act.mLocationClient.stop();
        }
		if (EditCrmRecordActivity.act != null) {
		    EditCrmRecordActivity.act.mLocationClient.stop();
        }
		if (LXActivityLogEdit.act != null) {
		    LXActivityLogEdit.act.mLocationClient.stop();
        }
		super.onBackPressed();
	}

	private void setAction() {
		// Every touch ends by asking the ScrollView not to intercept, so drags on the map pan the
		// map rather than scroll the page. Returning false leaves the event to the map itself.
		mMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_UP:
					// 允许ScrollView截断点击事件，ScrollView可滑动
					scrollView.requestDisallowInterceptTouchEvent(false);
					break;
				default:
					break;
				}
				// 不允许ScrollView截断点击事件，点击事件由子View处理
				scrollView.requestDisallowInterceptTouchEvent(true);
				return false;
			}

		});
		
		tp.left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (AddCrmRecordActivity.act != null) {
	                AddCrmRecordActivity.act.mLocationClient.stop();
	            }
				if (EditCrmRecordActivity.act != null) {
	                EditCrmRecordActivity.act.mLocationClient.stop();
	            }
				if (LXActivityLogEdit.act != null) {
	                LXActivityLogEdit.act.mLocationClient.stop();
	            }
				act.finish();
			}
		});
		
		mylocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Turns sending coordinates back on and redraws the marker at the coordinates
			    // already held; it does not read MyApp again.
			    isSendLatLong = true;
				// 更新我当前的位置信息
				showMapAndLocation();
			}
		});
		
		tp.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (AddCrmRecordActivity.act != null) {
	                AddCrmRecordActivity.act.mLocationClient.stop();
	            }
				if (EditCrmRecordActivity.act != null) {
	                EditCrmRecordActivity.act.mLocationClient.stop();
	            }
				if (LXActivityLogEdit.act != null) {
	                LXActivityLogEdit.act.mLocationClient.stop();
	            }
				
				Intent intent = new Intent();
				
				// The Intent is only handed back through setResult with code 1, not started, so
				// the class set here is carried as data to the receiving screen.
				if (tag == TYPE_ADDCRMRECORD) {
				    intent.setClass(context, AddCrmRecordActivity.class);
                } else if (tag == TYPE_EDITCRMRECORD) {
                    intent.setClass(context, EditCrmRecordActivity.class);
                } else if (tag == TYPE_LOG_LOCATION) {
                    intent.setClass(context, LXActivityLogEdit.class);
                }
				if (isSendLatLong) {
				    // The keys "Latitude" and "Lontitude", spelled as here, are what the receiving
				    // screen must read.
				    intent.putExtra("Latitude", myLatitude);
	                intent.putExtra("Lontitude", myLongitude);
                }
				intent.putExtra("addressinfor", et_address.getText().toString());
				setResult(1, intent);
				finish();
				
			}
		});
		
		iv_refresh.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                isSendLatLong = true;
                myLatitude = MyApp.myApp.getLatitude();
                myLongitude = MyApp.myApp.getLontitude();
                locationInfor = MyApp.myApp.getAddressInfor();
                // Unlike onResume, this path moves the marker only when an address was found.
                if (locationInfor.equals("未获取到地址")) {
                    UIToolKit.showToastLong(getApplicationContext(), "更新位置失败，请检查GPS或网络设置。");
                    et_address.setText("未获取到地址");
                } else {
                    et_address.setText(locationInfor);
                    showMapAndLocation();
                }
            }
        });
		
		et_address.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Any press on the box counts as an edit, even if the text stays the same, so
					// coordinates are dropped until refresh or my-location.
					isSendLatLong = false;
					break;
				default:
					break;
				}
				// Returning false lets the EditText still take the touch and place the cursor.
				return false;
			}
		});
		
	}

	private void initview() {
		// TitlePanel is given act, so onCreate must set act before calling initview.
		tp = new TitlePanel(act);
		tp.setTtile("设置地址");
		tp.setRightTitle("确定");
		
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
		mylocation = (ImageView) findViewById(R.id.mylocation);
		mylocation.requestFocus();
		tv_sure = (TextView) findViewById(R.id.tv_sure);
		et_address = (EditText) findViewById(R.id.et_address);
		
		mMapView = (MapView) findViewById(R.id.main_mapView);
		mMapView.setBuiltInZoomControls(true);
		// MapView的管理器
		mMapController = mMapView.getController();
		// Zoom 18 stays in effect when showMapAndLocation later animates to the marker.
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
			// GeoPoint takes integer microdegrees: 31.2304 degrees becomes 31230400, and the cast
			// truncates toward zero.
			GeoPoint destination = new GeoPoint((int) (myLatitude * 1e6),
					(int) (myLongitude * 1e6));
			mapController.animateTo(destination);
			OverlayItem oItem = new OverlayItem(destination, "", "henbshua");
			DestinationOverlay.addOverylayItem(oItem);

			// Removes only the first overlay before adding the new one, so repeated calls keep a
			// single marker while this method is the only one adding overlays.
			if (mapOverlays.size() >= 1) {
				mapOverlays.remove(0);
			}

			mapOverlays.add(DestinationOverlay);
		}
	}

	/**
	 * Holds marker items in a list. Each addOverylayItem calls populate, so the base class
	 * rebuilds its items through createItem and size. boundCenterBottom anchors the bottom centre
	 * of the marker image on the point.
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
			// The projected pixel position is not kept; returning true only marks the tap as
			// handled.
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
