/*
 * Lets the user either view a given location on the map with a marker, or pick one by panning the
 * map under a fixed center sign and then return or send it. onCreate reads the coordinates and the
 * mode from the launching intent. In picking mode a background loop posts a tick every second to
 * the handler, which waits for the app's location service to report a fix before centering the map
 * there. Each finished map move takes the map center as the chosen point and reverse-geocodes it
 * on a pool thread, whose result reaches the UI through handler message 1. The send button either
 * hands the point back to the caller or stores and sends it as a chat message through
 * sendLocation.
 */
package cn.beldano.um3.ui.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.SupervisedMessage;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiMessageDetail;
import cn.beldano.umlxe.R;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MapViewListener;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationFromGaodeMap extends MapActivity {
	/**
	 * Caller code read from the intent: 11 and 1011 make the send button return the point as a
	 * result, and any other value sends it as a message.
	 */
	private int FromTAG ;
	MapView mMapView;
	MapController mMapController;
	private Geocoder coder;
	private GeoPoint centerGp;
	private Point point;
	TitlePanel tp;
	ProgressDialog progressDialog;
	MyApp app;
	
	/**
	 * Current chosen point in degrees; these defaults apply when the intent carries no
	 * coordinates, and map moves and location fixes overwrite them.
	 */
	double myLatitude=36.067082,myLongitude=120.38264;
	String locationInfor;
	
	TextView map_tv_addressinfor,map_tv_centerlocation_sigh;
	/**
	 * True when the screen shows an existing location read-only; false means the user is picking a
	 * location to send.
	 */
	boolean isFindLocation;
	/**
	 * Set between onPause and onResume; polling ticks are ignored while it holds, so the miss
	 * counter stops as well.
	 */
	boolean isPause ;
	
	Context context;
	ProgressBar progressbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gaodemap);
		context=this;
		app=MyApp.myApp;
		isPause = false;
		Intent in = getIntent();
		if(in != null)
		{
			// The longitude key is spelled as read here; callers must use the same spelling or the
			// default applies.
			myLatitude = in.getDoubleExtra("Latitude", 36.067082);
			myLongitude = in.getDoubleExtra("Lontitude", 120.38264);
			locationInfor = in.getStringExtra("addressinfor");
			isFindLocation =in.getBooleanExtra("isfrom_adapter_item",false);
			name = in.getStringExtra("name");
			number = in.getStringExtra("number");
			umid = in.getIntExtra("umid", 0);
			FromTAG =in.getIntExtra("FromTAG", 0);
			isChooseSevice=in.getBooleanExtra("isChooseSevice", false);
		}    
		map_tv_centerlocation_sigh =(TextView) findViewById(R.id.centerlocationlayer);
		map_tv_addressinfor = (TextView) findViewById(R.id.addressinfor);
		progressbar = (ProgressBar) findViewById(R.id.progressBar1);
		mMapView = (MapView) findViewById(R.id.main_mapView);
		mMapView.setBuiltInZoomControls(true);
		coder = new Geocoder(this);
		tp = new TitlePanel(this);
		tp.setTtile("位置");
	    mMapController = mMapView.getController();
	    // Viewing uses zoom 16 and picking uses zoom 18; a higher level shows a smaller area.
	    if(isFindLocation)
	    {
		    mMapController.setZoom(16); // 设置地图zoom级别
	    }else{
	    	mMapController.setZoom(18); // 设置地图zoom级别
	    }
	    progressDialog = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog);
	    if(!isFindLocation)
	    {
			tp.setRightTitle("发送");
			tp.right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			      // Code 11 returns the point in the launching intent; 1011 returns a new intent
			      // that also carries the point as one "latitude:longitude" string; other callers
			      // get the point stored and sent, and the screen closes with no result data.
			      if(FromTAG == 11)
			      {
			    	    Intent in = getIntent();
			    		in.putExtra("myLatitude", myLatitude);
			    		in.putExtra("myLongitude", myLongitude);
			    		in.putExtra("locationInfor", locationInfor);
			    		setResult(Activity.RESULT_OK, in);
						finish();
			      }else if(FromTAG == 1011){
			    	  Intent mIntent = new Intent();
			    	  mIntent.putExtra("mlatAndmlongti", myLatitude+":"+myLongitude);
			    	  mIntent.putExtra("locationInfor",locationInfor );
			    	  mIntent.putExtra("myLatitude", myLatitude);
			    	  mIntent.putExtra("myLongitude", myLongitude);
			    	  setResult(Activity.RESULT_OK, mIntent);
			    	  finish();
			      }else{
			    		// A failure while sending is printed and the screen still closes with
			    		// RESULT_OK.
			    		try {
							sendLocation(umid, number, name, myLatitude+":"+myLongitude, locationInfor, myLatitude, myLongitude);
						} catch (Exception e) {
							e.printStackTrace();
						}
					    setResult(Activity.RESULT_OK);
					    finish();  
			      }
				}
			});
	        // Starts the once-per-second polling loop; the dialog stays up until a fix arrives or
	        // the sixth missed tick.
	        ThreadPool.runMethod(load);
			progress("提示", "正在获取位置,请稍候...");
			progressDialog.show();
			mMapView.registerMapViewListener(new MapViewListener(){

				@Override
				public void onMapMoveFinish() {
					
					// The map center is in microdegrees, so a latitudeE6 of 36067082 becomes
					// 36.067082; storing it makes the send button use whatever point sits under
					// the center sign.
					centerGp = mMapView.getMapCenter();
					/**
					 * 设置位置 
					 * */
					double mlat = centerGp.getLatitudeE6() / 1E6;
					double mlongt = centerGp.getLongitudeE6() / 1E6;
					myLatitude = mlat;
					myLongitude =mlongt;
					Logger.O("myLatitude:"+mlat+" myLongitude: "+mlongt);
					
					/**
					 * 加载地址 
					 * */
					try {
							showMapAndLocation();
							// The old address is hidden and the progress bar shown until handler
							// message 1 arrives from getAddress.
							map_tv_addressinfor.setVisibility(View.GONE);
							Animation anim = AnimationUtils.loadAnimation(context,R.anim.map_jump);
							map_tv_centerlocation_sigh.startAnimation(anim);
							progressbar.setVisibility(View.VISIBLE);
	                    	getAddress(mlat,mlongt);
					} catch (Exception e){
							// Geocoding still runs if any of the view steps above throws.
							getAddress(mlat,mlongt);
							e.printStackTrace();
					}
					mMapController.setCenter(centerGp);
				}});
			
		}else{
			// In viewing mode the fixed center sign and the address label are hidden, and the
			// point is shown by a marker overlay instead.
			map_tv_centerlocation_sigh.setVisibility(View.GONE);
			map_tv_addressinfor.setVisibility(View.GONE);
			showMapAndLocation();
			Message msg = handle.obtainMessage();
			msg.what = 1;
			handle.sendEmptyMessageDelayed(1, 2000);
			
		}
	}
	
	/**
	 * 设置进度对话框的标题和内容
	 */
	public void progress(String title, String message) {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setTitle(title);
	}

	/**Handle Load infor*/
    Handler handle = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			 case 0:
				 
				 // Each tick checks whether the location service has produced a new fix.
				 if(!isPause){
				boolean isnewlocation = app.isMove();
					if(isnewlocation)
					{
						Logger.v("get new local");
						// A fix ends polling, takes the app's coordinates and address, recenters
						// the map and stops the location client; a failure to stop it is ignored.
						isRun=false;
						myLongitude = app.getLontitude();
						myLatitude  = app.getLatitude();
						locationInfor =app.getAddressInfor();
						progressDialog.dismiss();
						showMapAndLocation();
						map_tv_addressinfor.setText(locationInfor);
						try {
							if (app.getLocationClient().isStarted()) {
								app.getLocationClient().stop();
							}
						} catch (Exception e) {
						}
					}
					else{
						// Misses are counted. At count 5, the sixth miss, the dialog closes and
						// the map shows the current point with a toast. Counting continues up to
						// 51, and the next miss ends the loop, about 52 seconds after the start.
						if(count>50)
						{
							isRun=false;
						}else{
							if(count==5)
							{
								progressDialog.dismiss();
								UIToolKit.showToastShort(context, "载入最后一次位置");
								showMapAndLocation();
							}
							count++;
						}
					}
				 }
				break;
			 // Posted when a geocode attempt ends; in picking mode it replaces the spinner with
			 // the latest address text.
			 case 1:
				 if(!isFindLocation)
				 {
					 progressbar.setVisibility(View.GONE);
					 map_tv_addressinfor.setVisibility(View.VISIBLE);
					 map_tv_addressinfor.setText(locationInfor);
				 }
				 break;
			}
			 super.handleMessage(msg);
		 }	
		}; 
	private boolean isChooseSevice=false;
	boolean isRun=true;
	long count = 0;
	/**
	 * Runs on a pool thread and only posts messages, so all state changes happen on the thread
	 * that owns the handler; the handler clears isRun to end the loop.
	 */
	Runnable load = new Runnable(){

		@Override
		public void run() {
			while(isRun){
				try {
					Message msg = handle.obtainMessage();
					msg.what=0;
					msg.sendToTarget();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}};
	/**Displays a map location**/
	private void showMapAndLocation() {
		
		if (mMapView != null) {
			List<Overlay> mapOverlays = mMapView.getOverlays();
			Drawable drawable = getResources().getDrawable(
					R.drawable.da_marker_green);
			FirstOverlay firstOverlay = new FirstOverlay(drawable,this);

			MapController mapController = mMapView.getController();

			// Degrees are converted back to microdegrees, and any digits past the sixth decimal
			// are dropped.
			GeoPoint p = new GeoPoint((int) (myLatitude * 1E6),(int) (myLongitude * 1E6));

			mapController.animateTo(p);

			OverlayItem overlayItem = new OverlayItem(p, "", "henbshua");

			firstOverlay.addOverylayItem(overlayItem);

			// Only the overlay at index 0 is removed, so repeated calls keep a single marker as
			// long as this screen adds the only overlays.
			if (mapOverlays.size() >= 1) {
				mapOverlays.remove(0);
			} 
			// The marker is added only in viewing mode; in picking mode the old marker is removed
			// and none is added.
			if(isFindLocation)
			{
				mapOverlays.add(firstOverlay);
			}
		}
	}

	/**
	 * Item overlay holding the marker items for one point; the marker image is anchored at its
	 * bottom center so its tip sits on the coordinate.
	 */
	class FirstOverlay extends ItemizedOverlay<OverlayItem> {

		private List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
		private Context context;


		public FirstOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}

		public FirstOverlay(Drawable defaultMarker,Context context) {
			super(boundCenterBottom(defaultMarker));
			this.context = context;
		}

		public void addOverylayItem(OverlayItem overlayItem) {
			overlayItems.add(overlayItem);
			// populate must run after each change so the base class re-reads size and createItem;
			// without it the new item is not drawn.
			populate();
		}

		@Override
		protected OverlayItem createItem(int arg0) {
			return overlayItems.get(arg0);
		}

		@Override
		public int size() {
			return overlayItems.size();
		}

		@Override
		protected boolean onTap(int arg0) {
			
			// A tap stores the item's screen position in the outer class's point field and
			// consumes the event.
			OverlayItem item = overlayItems.get(arg0);
			Projection projection = mMapView.getProjection();
			Point point = projection.toPixels(item.getPoint(), null);
			LocationFromGaodeMap.this.point = point;
			
			return true;
		}

		@Override
		public void draw(Canvas arg0, MapView arg1, boolean arg2) {
			super.draw(arg0, arg1, arg2);

		}

	} 
	protected void  onDestroy(){
		// Stops the polling loop and the location client before the activity goes away.
		isRun = false;
		if (app.getLocationClient().isStarted()) {
			app.getLocationClient().stop();
		}
		super.onDestroy();
	}

	protected void onPause() {
		isPause=true;
		super.onPause();
	};

	protected void onResume() {
		isPause = false;
		super.onResume();
	}
	/**
	 * Reverse-geocodes on a pool thread, asking for up to three addresses and using the first. The
	 * text is the administrative area, sub-locality and feature name, with missing parts left out,
	 * plus a "nearby" suffix.
	 */
	public void getAddress(final double mlat,final double mLon){
		ThreadPool.runMethod(new Runnable() {
			
			@Override
			public void run() {
				try {
					List<Address> address= coder.getFromLocation(mlat, mLon, 3);
					if(address!=null&&address.size()>0){
						Address addres =address.get(0);
						locationInfor=orEmpty(addres.getAdminArea())+orEmpty(addres.getSubLocality())+orEmpty(addres.getFeatureName())+"附近";
						Logger.O("locationInfor:"+locationInfor);
					}
				} catch (AMapException e) {
				} finally {
					// Message 1 is posted even after a failure or an empty result, so the spinner
					// always hides; the label then shows the previous address text.
					handle.obtainMessage(1).sendToTarget();
				}
			}
		});
	}

	/**
	 * Turns a null address part into an empty string so the concatenation never adds the word
	 * null.
	 */
	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
	/**
	 * http search address infor from google map
	 * @param mlat
	 * @param mlongti
	 * @throws JSONException
	 */
	private void getAddressByJson(final double mlat,final double mlongti)throws JSONException{
		ThreadPool.runMethod(new Runnable() {
			
			@Override
			public void run() {
				try {
					httpSearchAddressInfor(mlat, mlongti);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Asks an HTTP geocoding service for the address. Only a status of OK stores the first
	 * result's formatted address and posts message 1; any error is printed, no message is posted,
	 * and the spinner stays visible.
	 */
	private void httpSearchAddressInfor(double mlat,double mlongti)throws JSONException{
		String url = "http://maps.google.com/maps/api/geocode/json?latlng="+mlat+","+mlongti+"&language=zh-CN&sensor=false";
		Logger.O("json url:"+url);
		HttpPost request = new HttpPost(url);
		try {
			HttpResponse httpResponse=new DefaultHttpClient().execute(request);
			String retSrc = EntityUtils.toString(httpResponse.getEntity());
			 JSONObject result = new JSONObject(retSrc);
			 String status =(String) result.get("status");
			 if(status.equals("OK"))
			 {
				 JSONArray jsonArray = result.getJSONArray("results");
					JSONObject objectC0 = jsonArray.getJSONObject(0);
					 //地址信息
					 locationInfor =objectC0.getString("formatted_address");
				 handle.obtainMessage(1).sendToTarget();
			 }


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	   /**
     * 
     * @param umid 联系人编号
     * @param number 发送者号码
     * @param name 联系人名称
     * @param mlatAndmlongti 位置经纬度
     * @param addressinfor 位置信息
     */
	String name;
	String number;
	int umid;
    
	/**
	 * Stores a location message locally, sends it and registers it for monitoring; the point
	 * arrives both as one "lat:lon" string and as separate numbers.
	 */
	private void sendLocation(int umid, String number, String name,
			String mlatAndmlongti, String addressinfor,double latitude,double longtitude) throws Exception {
		
		long nowTime = System.currentTimeMillis();
		boolean C_chat=false;
	    
		// Circle chat is chosen only by code 1011; circle chat and ordinary chat keep separate
		// latest-time values.
		if(FromTAG == 1011){
	         C_chat = true;
	       }else{
	         C_chat = false;
	       }
	    
		 if(C_chat) //圈聊
	       {
	    	 // Times are kept increasing: if the clock reads earlier than the last message, the
	    	 // time becomes the last plus 100 ms, so latest 1000 and now 950 give 1100.
	    	 if(nowTime < Circle_Chat.lastestCircleMsgTime){
	    		 nowTime = Circle_Chat.lastestCircleMsgTime +100;  
	    		 Circle_Chat.lastestCircleMsgTime = nowTime; 
	    	 }else{
	    		 Circle_Chat.lastestCircleMsgTime = nowTime;     
	    	 }
	       }
	       else    //普通聊天
	       {
	    	   if(nowTime < LXMultiMessageDetail.lastestMsgTime){
	    		   nowTime = LXMultiMessageDetail.lastestMsgTime+100;
	    		   LXMultiMessageDetail.lastestMsgTime =nowTime; 
	    	   }else{
	    		   LXMultiMessageDetail.lastestMsgTime =nowTime;
	    	   }
	       }
		 
		  SupervisedMessage monitorMsg = new SupervisedMessage(umid, app.messageId,addressinfor, nowTime, number,LXMultiMessageDetail.iSimportant);
		  monitorMsg.setMsgTag(1);
		  monitorMsg.setLatitude(latitude);
		  monitorMsg.setLongtitude(longtitude);
		  
		  // The random GUID keys the monitor map entry, the stored detail row and the sent
		  // message, which ties the three together.
		  UUID uuid = UUID.randomUUID();
		  monitorMsg.setGuid(uuid.toString());
		  
		  app.monitorMap.put(uuid.toString(), monitorMsg);
		  
		  // Both database writes happen under the app-wide message lock.
		  synchronized(MyApp.myApp.msgLock){
			  
			  String deviceStr="";
			  // A device id is attached only when the caller asked for a device choice and one is
			  // set; the flag is then cleared, so it applies to one send.
			  if(isChooseSevice)
					{
						if(StringToolKit.notBlank(MessageActivity_Ver3.curDeviceUuid))
						{
							deviceStr = MessageActivity_Ver3.curDeviceUuid;
						}
						isChooseSevice=false;
					}
			  
				  MessageDetailDBAdapter msgDetailDB = new MessageDetailDBAdapter(context);
				  msgDetailDB.open();
				  
			  msgDetailDB.insertFileData_Umid(6000,addressinfor , nowTime , number, 1, mlatAndmlongti, "", umid,deviceStr, null == uuid? (""+app.messageId):uuid.toString(),"[位置]",LXMultiMessageDetail.iSimportant,0); 
				  
				  msgDetailDB.close();
				  
			  MessageDBAdapter msgDB = new MessageDBAdapter(context);
			  String no;
			  // Umid 800 is stored under the app's secretary number instead of the contact number.
			  if(umid==800){
				  no = app.secretaryNum;
			  }else{
				  no = number;
			  }
			  
			  msgDB.open();
			  
			  // Circle chat rows get no device id.
			  if(C_chat){
				  msgDB.insertData(name,no,"[位置]",nowTime,0, umid ,true,0,"",umid,0);
			  }else{
				  msgDB.insertData(name,no,"[位置]",nowTime,0, umid ,true,0,deviceStr,umid,0);   
			  }
			  
			  msgDB.close();
		  }
		  
			  ArrayList<String> extras = new ArrayList<String>();
			  extras.add(String.valueOf(latitude));
			  extras.add(String.valueOf(longtitude));
			  app.message.sendMessage(umid, app.messageId, addressinfor, (byte)5,extras,uuid,LXMultiMessageDetail.iSimportant);
			  
			  app.beginMsgMonitor(0, monitorMsg);
		  
			  // The shared message id wraps before it can overflow: at Integer.MAX_VALUE it
			  // becomes 0, and then 1 after the increment.
			  if(app.messageId == Integer.MAX_VALUE){
				  app.messageId = 0;
			  }
			  app.messageId++;
			  
	
				// Updates the conversation list entry, using the umid as the number when number is
				// null.
				cn.beldano.um3.data.Message msg = new cn.beldano.um3.data.Message();
				msg.setUmid(umid + "");
				msg.setMsgType(0);
				msg.setName(name);
				msg.setNumber(null==number ? umid+"":number);
				msg.setLastContent("[位置]");
				msg.setLastDate(nowTime);
				msg.setDate(nowTime);
				new MsgListUtils().setCount(false).update(msg);	  
	}
	
	
	/**
	 * 将View转换为Bitmap
	 * @param view
	 * @param dragImgWidth
	 * @return
	 */
	public Bitmap convertViewToBitmap(View view,int dragImgWidth){

		 // The view is laid out at screen width minus 50 pixels, or at its measured width minus 50
		 // when the screen width reads 0. The drawing cache is then returned, so the bitmap
		 // belongs to the view's cache.
		 int windowwidth=getWindow().getWindowManager().getDefaultDisplay().getWidth();
		 view.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));           
			int width = windowwidth;
			if(windowwidth == 0){
				width = view.getMeasuredWidth();
			}
	        view.layout(0, 0, width-50,view.getMeasuredHeight());             
		view.buildDrawingCache();          
		Bitmap bitmap = view.getDrawingCache(); 
		return bitmap;

	}
}
