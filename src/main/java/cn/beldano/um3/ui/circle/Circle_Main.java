/*
 * Shows the user's circles from a local database, refreshes them from a server, and offers header
 * shortcuts plus a menu for creating a new circle. In onResume the activity registers itself under
 * "Circle_Main" in the handler maps of myApp.getcircleList and myApp.getcirclemember, shows the
 * locally stored circles, and asks the server for fresh ones. The server callback writes results
 * into CircleDB and posts a message to myhandle, which rebuilds the list adapter on the handler's
 * thread. onPause removes the registrations and the accelerometer listener, so callbacks and shake
 * detection are active only while the screen is resumed.
 */
package cn.beldano.um3.ui.circle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.um3.adapter.CircleMainAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.protocol.circle.Protocol_GetCirclesInfor;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.enterprise.view.HorizontalListView;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.um3.ui.view.UMPop;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class Circle_Main extends Activity implements Protocol_GetCirclesInfor.EventHandler , Protocol_GetOneCircleAllMember.EventHandler ,SensorEventListener{
	
	/**
	 * Set in onCreate to the newest instance and also stored as MyApp.currentActivity.
	 */
	public static Circle_Main circleMainAct;
	
	/**
	 * Holds the activity itself so the anonymous listeners and the handler can pass it as a
	 * Context.
	 */
	Context context=this;
	
	private TextView c_new;
	private  ListView c_list;
	private ImageView c_NoCircleDataTip;
	private TitlePanel tp;
	
	private List<String> menu_data;
	UMPop umenu;
	
	MyApp myApp;

	CircleDB circledb;
	CircleMemberDB cmDB;
	List<CircleBean> circleDataList;
	private CircleMainAdapter cma;
	
	View listHeader;
	HorizontalListView hlist;
	
	/**
	 * Index into the circle data, so it is the list position minus the one header row; the handler
	 * uses it to restore the scroll position after a rebuild, and it is reset to 0 when the server
	 * reports no circles.
	 */
	public  int  selectPos;	
	private SensorManager sm;
    /**
     * Compared with the absolute x-axis acceleration in m/s²: a reading of 20 or -20 passes, 18
     * does not.
     */
    public  static final int  MaxValue=19;
    
    public InputMethodManager imm;
	 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		  
		setContentView(R.layout.circle_main);
		sm= (SensorManager) getSystemService(SENSOR_SERVICE);  
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		myApp = MyApp.myApp;
		circleMainAct=this;
		MyApp.currentActivity=circleMainAct;
		// init must run before BangdingDB, because the refresh message it posts is handled with
		// c_new, c_list and cma, which init creates.
		init();
		BangdingDB(); 

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	/**
	 * Any exception while reading is swallowed, which leaves circleDataList as it was (the empty
	 * list from init, or an earlier result); the refresh is posted either way.
	 */
	private void BangdingDB(){
		try{
			circledb=new CircleDB(this); 
			circledb.open();
			circleDataList=circledb.queryAllCircleData();
			circledb.close();
		}catch(Exception e){
			
		}
		
		BangdingData();
	}

	private void init()
	{
		listHeader = LayoutInflater.from(context).inflate( R.layout.plus_circle_main_list_header, null);
		hlist=(HorizontalListView)listHeader.findViewById(R.id.horizontalListView1);
		BandingHeaderData();
		
		circledb=new CircleDB(this);
		cmDB=new CircleMemberDB(this);
		
		menu_data = new ArrayList<String>();
		menu_data.add("家人");
		menu_data.add("同学");
		menu_data.add("朋友");
		menu_data.add("同事");
		menu_data.add("团体");
		
		umenu=new UMPop(context,menu_data);
		tp=new TitlePanel(this);
		tp.setTtile("我的社交");
		tp.doLeft(true);
		tp.setRight(R.drawable.x_bg_circle_t_new );
		
		c_new=(TextView)findViewById(R.id.circle_new);
		c_list=(ListView)findViewById(R.id.circle_list);
		c_NoCircleDataTip=(ImageView)findViewById(R.id.circlenodata_tip);
		// Because the header takes position 0, every circle row's click position is one more than
		// its index in the adapter data.
		c_list.addHeaderView(listHeader);//注意记得添加在setAdapter()之前                             

		// Starts with an empty list so an adapter exists before the first handler message; the
		// handler's empty branch writes to cma.data.
		circleDataList=new ArrayList<CircleBean>();
		cma=new CircleMainAdapter(context,circleDataList);
		c_list.setAdapter(cma);		
		
		umenu.setEventListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				umenu.dismiss();	
				String type=parent.getAdapter().getItem(position).toString();
				// Maps menu position to the weight passed as "index": positions 0 to 3 give 1 to
				// 4, and position 4 gives 0; e.g. tapping the third entry (position 2) sends index
				// 3.
				int gweight=0;
				switch(position){
				case 0:
					gweight=1;
					 break;
				case 1:
					gweight=2;
					 break;	
				case 2:
					 gweight=3;
					 break;
				case 3:
					gweight=4;
					 break;
				case 4:
					gweight=0;
					 break;	
				}	
			    Intent intent =new Intent(context,Circle_Name.class);
			    intent.putExtra("isnew", true);
			    intent.putExtra("type",type);
			    intent.putExtra("index", gweight);	
			    startActivity(intent);
			}		
		 });
		
		tp.right.setOnClickListener(fun_new_ocl);	
		
		c_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position 0 is the header and is ignored; position n opens cma.data[n-1], e.g.
				// the first circle row is position 1, which gives index 0.
				if(position!=0){
					CircleBean cb=cma.data.get(position-1);
					// Kept for handler case 3, which puts this name into the chat intent.
					currentCircleName=cb.getCircleName();
					selectPos=position-1;
					Intent circle=new Intent(context,Circle_Member_List.class);	
					circle.putExtra("circleid", cb.getCircleid());
					circle.putExtra("circlename",cb.getCircleName());
					circle.putExtra("circleversion",cb.getVersion());
					circle.putExtra("circletype",cb.getCircletype());
					circle.putExtra("usertype",cb.getUserType());
					startActivity(circle);	
				}
			}
		});
	}
	
	
	/**
	 * Only posts arg1=2, so the rebuild always runs on the handler's thread, the thread that built
	 * the activity, whichever thread calls this.
	 */
	public void BangdingData(){	
		Message msg=myhandle.obtainMessage();
		msg.arg1=2;
		msg.sendToTarget();		
	}
	
	/**
	 * Fills the horizontal header with four fixed shortcuts; the tap position selects the target
	 * screen.
	 */
	public void BandingHeaderData(){
		
		/**
		 * 简单的封装一下例子用的数据 
		 */
		
		List<Item> data = new ArrayList<Item>();
		Item it=new Item(" 交换名片 ",R.drawable.circle_shake);
		Item it2=new Item(" 可能认识 ",R.drawable.fun2);
		Item it3=new Item(" 附近的人 ",R.drawable.fun3);	
		Item it4=new Item("  搜 索   ",R.drawable.fun4);
        
		data.add(it);
		data.add(it2);
		data.add(it3);
		data.add(it4);
		
		
		hlist.setAdapter(new MyAdapter(context,data));
        hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			 
				String tips=""; 
				Class<?> cl=null;
				boolean r=false;
				
			    // Positions 0 and 2 first need isRealUser to pass; if it fails, cl stays null and
			    // nothing is started. Positions 1 and 2 both open Circle_LBS, and the screen can
			    // tell them apart only by the "type" extra, which is the position.
			    switch(arg2){
			    case 0:
			    	    r=isRealUser("不能交换名片");
				        if(r){
				        	
					        tips="交换名片";
							cl=Circle_Shake.class;
				        }
				        break;
			    case 1:
					     tips="可能认识";
					     cl=Circle_LBS.class;
					     break;
			    case 2: 
			    	    r=isRealUser("不能查找附近的人");
				        if(r){ 
				        	
							tips="附近的人";
						    cl=Circle_LBS.class;
				        }
				        break; 
			    case 3:
					     tips="搜索";
					     cl=Circle_Search.class;
					     break;
			    }
			    
			    if(cl!=null){
			    	Intent intent =new Intent(context,cl);
			    	intent.putExtra("title", tips);
				    intent.putExtra("type",arg2);
				    startActivity(intent);
			    }
			}
		});
	}
	/**
	 * Yes opens the system location settings; No starts Circle_Shake with the same extras as
	 * header shortcut 0.
	 */
	public void showGPSTips(){
 
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("当前未开启GPS设备，是否开启？");
		builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				/**
				 * 转到系统地里位置服务界面 
				 */
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				/**
				 *  仍然执行扫描 功能 
				 */
				 Intent intent =new Intent(context,Circle_Shake.class);
				 intent.putExtra("title", "交换名片");
				 intent.putExtra("type",0);
				 startActivity(intent);
			}
		});
		builder.create().show();
	}
		
	@Override
	public void onGetCirclesInfroFromServer(int result, int circlecount,List<CircleBean> circleList) {
		Logger.O("result:"+result+" list.size:"+circlecount);
		try{
			if(result==0){ 		
				  circledb.open();	
				  if(circleList!=null&&circlecount>0){
					  circledb.insertMoreData(circleList);
					  circleDataList=circledb.queryCircleBeanList(circleList);
				  }else if(circlecount==0){
					  selectPos=0;
					  circledb.deleteAllCircle();
					  circleDataList=new ArrayList<CircleBean>();
				  }
				  circledb.close();
				 /**
				  * 绑定圈子数据
				  */
				  BangdingData();	
			}
		}catch(Exception e){
			
		}
    }
	
	@Override
	protected void onDestroy() {
		// Removes the same keys as onPause.
		myApp.getcircleList.ehMap.remove("Circle_Main");
		myApp.getcirclemember.ehMap.remove("Circle_Main");
		sm=null;
		super.onDestroy();
	}
	
	protected void onResume() {
		Logger.O("onResume    selectPos:"+selectPos);
		hideSoftInput();
		// The two map entries exist only between here and onPause or onDestroy, which remove the
		// same "Circle_Main" keys.
		myApp.getcircleList.ehMap.put("Circle_Main", this);
		myApp.getcirclemember.ehMap.put("Circle_Main",this);
		// Shows the stored circles at once, before the server request below can replace them.
		BangdingDB(); 
		/**
		 * 注册传感器
		 */
		register();
		
		try{
			myApp.getcircleList.getCirclesInfroFromServer(0,0);	
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onResume();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onGetAllCircleMember(int result, List<Object> memberlist,int circleId,int version) {
		System.out.println("result:"+result+" list.size"+memberlist.size()+"circleId:"+circleId);
		if(result==0){
			cmDB.open();
			if(memberlist.size()>0){
		        cmDB.deleteOneCircleData(circleId);
			    cmDB.insertMoreData(memberlist);
			}else if(memberlist.size()==0){
				cmDB.deleteOneCircleData(circleId);
			}
			cmDB.close();	
		    Message msg=myhandle.obtainMessage();
	        msg.arg1=4;
	        msg.arg2=circleId;
	        msg.sendToTarget();	
		}	
	}
	
	@Override
	protected void onPause() {
		myApp.getcircleList.ehMap.remove("Circle_Main");
	    myApp.getcirclemember.ehMap.remove("Circle_Main");
	    // Paired with register in onResume, so the accelerometer is sampled only while the screen
	    // is in front.
	    unRegister();
		super.onPause();
	}
	
	/**
	 * Returns true only when isPersonalInforEnable gives 0; for 1 or 2 it shows a toast ending in
	 * content, and for any other value it returns false without a message.
	 */
	public  boolean  isRealUser(String content){
		switch(UIToolKit.isPersonalInforEnable()){
        case 0:  
        	return true;
        case 1:
        	UIToolKit.showToastShort(context, "当前号码未验证，"+content);
        	break;
        case 2:
        	UIToolKit.showToastShort(context, "你未设置姓名，"+content);
        	break;
	   }
		
		return false;
	}
	
	/**
	 * One header shortcut: its label and the drawable shown as the icon background.
	 */
	public class  Item{
		private String title;
		private int resId;
		
		public Item(String title,int resId){
			setTitle(title);
			setResId(resId);
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getResId() {
			return resId;
		}

		public void setResId(int resId) {
			this.resId = resId;
		}
	}
	
	/**
	 * Adapter for the header shortcuts; every item id is 0, so ids cannot tell items apart.
	 */
	public class MyAdapter extends BaseAdapter
	{
		
		Context context;
		List<Item> data;

		public MyAdapter(Context context,List<Item> data){
			
			this.context=context;	
			this.data=data;
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflates only when no recycled view is given; a reused view has its text and image
			// overwritten, so no stale content remains.
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.item_cirlcebutton, null);
			}
			Item item=data.get(position);
			
			TextView tv=(TextView)convertView.findViewById(R.id.text);
			ImageView iv=(ImageView)convertView.findViewById(R.id.image);
			tv.setText(item.getTitle());
			
			iv.setBackgroundResource(item.getResId());
			
			return convertView;
		}
		
	}
	
	/**
	 * Name of the last tapped circle, empty until a row is tapped.
	 */
	String currentCircleName="";

	/**
	 * 加入新圈子窗口入口 
	 */
	View.OnClickListener fun_new_ocl=new View.OnClickListener() {
		// Creating a circle needs connNotificationState to be 2, then the same 0/1/2 check as
		// isRealUser, but with its own messages. The empty-list placeholder reuses this listener.
		public void onClick(View v) {
			/**
			 * 如果没网络并连接提示 
			 */
			if (myApp.connNotificationState != 2) {
				UIToolKit.showToastShort(context, getString(R.string.no_net_contect));
			} else {	
				switch(UIToolKit.isPersonalInforEnable()){
	            case 0:  
	        	     umenu.Show();
	        	     break;
	            case 1:
	        	     UIToolKit.showToastShort(context, "当前号码未验证，不能创建圈子");
	        	     break;
	            case 2:
	        	     UIToolKit.showToastShort(context, "你未设置姓名，不能创建圈子"); 	
	        	     break;   			 
	            }
			}
		}
	};
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only the x axis is checked, and only when MyApp.myApp.isActivated is set. Each event
		// over the threshold starts Circle_Shake with "auto" true. Further events stop once that
		// screen covers this one and onPause unregisters the listener.
		if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER ) 
		{  
			if(Math.abs(event.values[0])>MaxValue){
				if(MyApp.myApp.isActivated){
					Intent i=new Intent(context,Circle_Shake.class);
					i.putExtra("auto", true);
					startActivity(i);
				}
	    	}
	    }
	}

	/**
	 * Every message first sets the c_new text. Case 2 rebuilds the list: a new adapter when there
	 * is data, otherwise the placeholder. Case 3 opens the chat for the circle id in arg2.
	 */
	private Handler myhandle=new Handler(){
		public void handleMessage(Message msg) {
			c_new.setText("圈子数据加载成功!");
		    switch(msg.arg1){
			 case 2:
					if(circleDataList.size()>0){
						c_new.setVisibility(View.GONE);
						c_NoCircleDataTip.setVisibility(View.GONE);
						cma=new CircleMainAdapter(context,circleDataList);
						c_list.setAdapter(cma);	
					    // Adds the header count because the ListView counts the header as a row,
					    // e.g. selectPos 3 with one header selects row 4; at 0 the list stays at
					    // the top.
					    if(selectPos>0){	
						   c_list.setSelection(selectPos+c_list.getHeaderViewsCount());
					    }
					}else{
						// The old adapter is cleared instead of replaced, and c_new becomes a
						// clickable prompt to create a first circle.
						cma.data=new ArrayList<CircleBean>();
						cma.notifyDataSetChanged();
						c_list.setVisibility(View.VISIBLE);
						c_NoCircleDataTip.setVisibility(View.VISIBLE);
						c_new.setVisibility(View.VISIBLE);
						c_new.setText(" ");
						c_new.setBackgroundResource(R.drawable.x_bg_circle_new);
						c_new.setOnClickListener(fun_new_ocl);
					}		
				 break; 
			 case 3:
				 Intent intent =new Intent(context,Circle_Chat.class);	
				 intent.putExtra("circleid", msg.arg2);
				 intent.putExtra("circlename", currentCircleName);
				 startActivity(intent); 	    
				 break;		 	 
			}		   
			super.handleMessage(msg);
		}
	};
	
	
    public void register() {
        // SENSOR_DELAY_GAME gives a fast sample rate, so a short shake is still seen.
        sm .registerListener(this,sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
    }   
    
 
    public void unRegister() {
        sm.unregisterListener(this);
    }
    
	/**
	 * Hides the keyboard left open by an earlier screen, using the decor view's window token.
	 */
	private void  hideSoftInput(){
		View v= getWindow().getDecorView();
		if(v!=null){
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
 
}
