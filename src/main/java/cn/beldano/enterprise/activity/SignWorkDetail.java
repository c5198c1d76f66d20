/*
 * Shows the details of one attendance record passed in through the launching intent: its date,
 * weekday, time, remark, address and a fixed map marker at its coordinates. The record's type
 * chooses the labels, and type 8 also gets a delete action in the title bar. Deleting either
 * removes the row from the local database at once or sends a request to the server and waits for a
 * matching response. That response arrives through a listener registered only while the screen is
 * resumed, and is passed to a Handler that closes the screen and returns RESULT_OK.
 */
package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.enterprise.protocol.signwork.Protocol_SignWork;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The map base class is required for the MapView in the layout, and the listener interface lets
 * the sign-work module report delete results back to this screen.
 */
public class SignWorkDetail extends MapActivity  implements Protocol_SignWork.SignWorkListener {
	private TitlePanel tp; 
	private SignWorkDetail act; 
	private MapView mMapView;
	private TextView mTextMarker;
	private ImageView mylocation;//位置
	private EditText beizhu;//备注
	
	private TextView day,week;//左侧显示日期
	private TextView tv_title_sign,tv_sign,address;//右侧显示
	
	MapController mMapController;
	private ProgressDialog progress;
	private SignWorkRecordBean bean;
	/**
	 * These defaults are overwritten from the record in setDataAndAction before the marker is
	 * first placed.
	 */
	double myLatitude = 36.067082;    //地图显示的默认中心点
	double myLongitude = 120.382640;
	String locationInfor;




	/**
	 * The order matters: getFlag must load the record before init reads its type, and init must
	 * look up the views before setDataAndAction fills them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signworkdetail);
		act = this; 
		getFlag() ;
		init() ;
		setDataAndAction();	
	}
	/**
	 * Registers this screen under its simple class name, so server responses are delivered only
	 * while it is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		act = this ;
		MyApp.myApp.enterprise.signWork.event.put(getClass().getSimpleName(), 
				this);
	}

	/**
	 * Unregistering under the same key as onResume means a response that arrives while paused is
	 * never seen, and the result is then settled by the 15-second timeout message.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		act = null; 
		 
		MyApp.myApp.enterprise.signWork.event.remove(getClass().getSimpleName());
		
	}
	/**
	 * Copies the record into the views and the map; the view fields must already be set by init.
	 */
	private void setDataAndAction(){
		
		myLongitude = bean.getLongitude();
		myLatitude = bean.getLatitude();
		locationInfor = bean.getAddress();
		
		beizhu.setText(bean.getRemark());
		mylocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showMapAndLocation();	
			}
		});
		
		showMapAndLocation();	//显示其中位置所在地图
		// Returning true consumes every touch, so the map cannot be panned or zoomed by the user;
		// the location button is what recenters it.
		mMapView.setOnTouchListener(new View.OnTouchListener() {//设置地图界面不可移动
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				arg1.getAction();
				return true;
			}
		});
		
			
		//日期处理
		Date date=new Date(bean.getDate());
		String format="yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf=new SimpleDateFormat(format);
		String dateStr = sdf.format(date);
		
		Calendar cal = Calendar.getInstance();  
        cal.setTime(date);  
        
        // Calendar numbers weekdays from SUNDAY = 1, and each case sets the matching short Chinese
        // weekday name.
        switch(cal.get(Calendar.DAY_OF_WEEK)){
        case Calendar.SUNDAY:
        	week.setText("周日");
        	break;
        case Calendar.MONDAY:
        	week.setText("周一");
        	break;
        case Calendar.TUESDAY:
        	week.setText("周二");
        	break;
        case Calendar.WEDNESDAY:
        	week.setText("周三");
        	break;
        case Calendar.THURSDAY:
        	week.setText("周四");
        	break;
        case Calendar.FRIDAY:
        	week.setText("周五");
        	break;
        case Calendar.SATURDAY:
        	week.setText("周六");
        	break;
        }
        
        // Only the day of the month goes in the left column; the full date and time go in tv_sign.
        day.setText(""+cal.get(Calendar.DAY_OF_MONTH));
		
		// An effective value of 1 adds a not-in-range suffix, except for type 8 records, which
		// always show the plain address.
		if(bean.getEffective() == 1&&bean.getType()!=8){   //地址信息处理，根据是否超出范围加入(不在范围内),并且如果是足迹就直接显示
			address.setText(locationInfor+"(不在范围内)");   
			
			// The span begins at the end of the original address, so only the suffix is red. For
			// example, the address "ABC" has length 3, so the span runs from 3 to the end of
			// "ABC(不在范围内)".
			int length = locationInfor.length();
			
			SpannableStringBuilder style = new SpannableStringBuilder(
					address.getText().toString()); // 通过传入的string得到一个SpannableStringBuilder对象
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED); // 创建一个前景色对象；

			/**
			 * 通过SpannableStringBuilder 对象的setSpan()方法将 SpannableStringBuilder
			 * 以及 ForegroundColorSpan 联系起来；
			 */
			style.setSpan(redSpan, length, address.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			address.setText(style);	
		}else{
			address.setText(locationInfor);
		}
		tv_sign.setText(dateStr);
		
	}
	/**
	 * Recenters on the record's coordinates and replaces the marker; the location button and
	 * setDataAndAction both call it.
	 */
	private void showMapAndLocation(){   //展示地图以及当前位置，实现定位标签
		if (mMapView != null) {
			List<Overlay> mapOverlays = mMapView.getOverlays();
			Drawable drawable = getResources().getDrawable(R.drawable.da_marker_green);
			FirstOverlay firstOverlay = new FirstOverlay(drawable, SignWorkDetail.this);
			MapController mapController = mMapView.getController();
			// GeoPoint takes microdegrees, so 36.067082 becomes 36067082 after the int cast
			// truncates the fraction.
			GeoPoint p = new GeoPoint(
					(int) (myLatitude * 1E6),
					(int) (myLongitude * 1E6));
			mapController.animateTo(p);
			OverlayItem overlayItem = new OverlayItem(p,"", "henbshua");
			firstOverlay.addOverylayItem(overlayItem);
			// Dropping the first overlay before adding a new one stops repeated taps from piling
			// up markers.
			if(mapOverlays.size()>=1){
				mapOverlays.remove(0);
			}
			mapOverlays.add(firstOverlay);			
		}		
	}
	
	/**
	 * Looks up the views and sets the labels. It needs bean, so it has to run after getFlag.
	 */
	private void init(){		
		tp = new TitlePanel(act);	
		tp.setTtile("考勤详情");
		day = (TextView) findViewById(R.id.day);
		week = (TextView) findViewById(R.id.week);
		tv_title_sign = (TextView) findViewById(R.id.tv_title_sign);
		tv_sign = (TextView) findViewById(R.id.tv_sign);
		address = (TextView) findViewById(R.id.address);
		mTextMarker = (TextView) findViewById(R.id.marker_text_signwork_detail);
		mMapView = (MapView) findViewById(R.id.main_mapView);
		mylocation = (ImageView) findViewById(R.id.mylocation);
		beizhu = (EditText) findViewById(R.id.beizhu);
		// The remark box is made non-focusable, so it can be read but not edited.
		beizhu.setFocusable(false);

		mMapController = mMapView.getController();
		mMapController.setZoom(18);   //缩放大小
		
		
		// Types 0, 2, 4 and 6 get sign-in labels, 1, 3, 5 and 7 get sign-out labels, and only type
		// 8 gets footprint labels and the delete button. Other values keep the layout's default
		// text.
		if(bean.getType()==0||bean.getType()==2||bean.getType()==4||bean.getType()==6){
			tv_title_sign.setText("签到:");
			mTextMarker.setText("签到位置");
			
		}else if(bean.getType()==1||bean.getType()==3||bean.getType()==5||bean.getType()==7){
			tv_title_sign.setText("签退:");
			mTextMarker.setText("签退位置");
		}else if(bean.getType()==8){
			tp.setTtile("我的足迹");
			tv_title_sign.setText("足迹:");
			mTextMarker.setText("足迹位置");
			tp.setRightTitle("删除");
			
			tp.right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					showDeleteDialog();	
				}
			});
		}
	}
	
	/**
	 * Reads the record from the "bean" extra; every later step depends on this being present.
	 */
	private void getFlag(){
		Intent it = getIntent();
		Bundle b = it.getExtras();
		bean = (SignWorkRecordBean) b.get("bean");
	}

	/**
	 * Responses for other records are ignored by comparing guids. The result is passed as arg1 of
	 * message 0, so the Handler, which was created on the activity's thread, deals with it there.
	 */
	@Override
	public void OnSignWorkResponse(int umid, int result, int orgid, int type,
			String date, int effective, String guid) {
		if(bean!=null && bean.getGuid().equals(guid) )
		{
			mHandle.obtainMessage(0, result, 0).sendToTarget(); 			
		}	
	}
	
	private void showDeleteDialog(){
		
		if(bean!=null){
			AlertDialog.Builder mt = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog);
			mt.setTitle("提示");
			mt.setMessage("是否删除该足迹?");
			mt.setNegativeButton("否", null);
			// Only the neutral "yes" button deletes; the negative "no" button just closes the
			// dialog.
			mt.setNeutralButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					SignWorkDetail.this.sendActionRequest(bean);
				}
			});
			
			mt.show();
		}
	}
	
	/**
	 * Records with localStatus false are only deleted from the local database. The others need the
	 * server, so they are sent only when the connection state equals 2 and otherwise fail right
	 * away through message 2.
	 */
	private void sendActionRequest(SignWorkRecordBean bean){
		if(!bean.isLocalStatus()){
			MyApp.db.delete(bean);
			UIToolKit.showToastShort(this, "删除成功"); 
			Intent mIntent = new Intent();   
			setResult(Activity.RESULT_OK, mIntent);
			finish();
		}else{
			
			if(MyApp.myApp.connNotificationState != 2)
			{
				mHandle.sendEmptyMessage(2); 
			}else{
				MyApp.myApp.enterprise.signWork.sendSignWorkRequest(bean, 2);
				showProgress("", "正在提交");  
				// Schedules a 15-second timeout as message 1; a matching response (message 0)
				// cancels it first.
				mHandle.sendEmptyMessageDelayed(1, 15000); 
			}
		}
	}
	
	/**
	 * Every message closes the screen with RESULT_OK. What differs is the toast: message 0 carries
	 * the server result in arg1, 1 is the timeout and 2 is a missing connection.
	 */
	private Handler mHandle = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			String result = ""; 
			boolean isSuccess = false; 
			switch(msg.what)
			{
			case 0:
				// Removing the pending timeout stops a late message 1 from showing a timeout toast
				// and calling finish again.
				removeMessages(1); 
				dismissProgress(); 
				isSuccess =  msg.arg1==0;
				if(isSuccess){
					result = "操作成功"; 
				}else{
					result = "操作失败"; 
				}
				
				break;
			
			case 1:
				dismissProgress(); 
				result = "操作超时";  
				break;
			case 2:
				result = "无法连接至服务器"; 
				break;
			}
			
			// Only failures show a toast; when arg1 is 0 the screen closes without one.
			if(!isSuccess){
				UIToolKit.showToastShort(SignWorkDetail.this, result);
			}
			Intent mIntent = new Intent();   
			setResult(Activity.RESULT_OK, mIntent);
			finish();
		}
	};
	
		/**
		 * Creates the spinner dialog once and reuses it, resetting its title and message on each
		 * call.
		 */
		private void showProgress(String title,String message){
			if(progress == null){
				progress = new ProgressDialog(this); 
			}
			
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setMessage(message);
				progress.setTitle(title); 
				progress.show();
			
			
		}
		
		private void dismissProgress(){
			if(progress!=null &&progress.isShowing()){
				progress.dismiss(); 
			}
		}

	/**
	 * An itemized overlay that holds the markers in a list and feeds them to the base class
	 * through createItem and size.
	 */
	class FirstOverlay extends ItemizedOverlay<OverlayItem> {

		private List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
		private Context context ;

		/**标记图片经 boundCenterBottom 处理，以底部中心对准坐标点*/
		public FirstOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}
		/**标记图片经 boundCenterBottom 处理，以底部中心对准坐标点*/
		public FirstOverlay(Drawable defaultMarker,Context context) {
			super(boundCenterBottom(defaultMarker));
			this.context = context;
		}

		/**添加一个覆盖物*/
		public void addOverylayItem(OverlayItem overlayItem){
			overlayItems.add(overlayItem);
			// populate must follow each add so that the base class reads the new size and items
			// and can draw them.
			populate();
		}
		
		@Override
		protected OverlayItem createItem(int i) {
			return overlayItems.get(i);
		}

		@Override
		public int size() {
			return overlayItems.size();
		}

		/**
		 * 这里可以处理在地图上手动触发标记物后事件的处理
		 */
		@Override
		protected boolean onTap(int i) {
			// The tap only computes the marker's screen position and discards it; returning true
			// marks the tap as handled.
			OverlayItem item = overlayItems.get(i);
			Projection projection = mMapView.getProjection();
			projection.toPixels(item.getPoint(), null);
			return true;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
		}
	}

}
