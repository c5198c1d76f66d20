/*
 * Lists recommended apps obtained through the app-wide getRecommendApp protocol object, with which
 * this activity registers as a handler under "UmRecommend" while it is in the foreground.
 * getRecommendApp sends the request, shows a fullscreen progress dialog and posts an 8-second
 * timeout message. Each Recommend received in onGetRecommendApp is added to the list and posted to
 * the handler 5 seconds later. The handler switches on arg1 to show a timeout toast, refresh the
 * adapter, or report that there are no recommendations. isStop, set on a timeout with an empty
 * list, makes later results be ignored.
 */
package cn.beldano.um3.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.um3.adapter.RecommendAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.protocol.Protocol_Recommend;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class UmRecommend extends BaseActivity implements
		Protocol_Recommend.EventHandler {
	
	private ListView listview_recommend;
	
	private RecommendAdapter recAdapter;
	
	/**
	 * Shared with the adapter; items added by onGetRecommendApp appear only once message 2 calls
	 * setList.
	 */
	private ArrayList<Object> recList = new ArrayList<Object>();
	private MyApp myApp;
	
	private Dialog progressBarDialog;

	/**
	 * Cleared on pause and destroy, so onResume can tell that it is returning from a pause.
	 */
	private UmRecommend recAct;
	
	private int result = -1;
	
	private int tryTimeFlag = 0;
	
	boolean isStop;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.O("onCreate=============");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		recAct = this;
		
		myApp = (MyApp) getApplication();
		myApp.getRecommendApp.ehMap.put("UmRecommend", this);
		setContentView(R.layout.recommend);

		TextView backImageBtn = (TextView) findViewById(R.id.recommend_imgbtn_back);
		listview_recommend = (ListView) findViewById(R.id.recommend_listview);
		
		backImageBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed(); 
			}
		});
		
		recAdapter = new RecommendAdapter(this, recList);
		listview_recommend.setAdapter(recAdapter);
		
		listview_recommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
	    });
		
		getRecommendApp();
	}

	protected void onResume() {
		Logger.O("onResume=============");
		super.onResume();
		// On the first resume after onCreate this is still set and nothing happens; after a pause
		// it is null, so the handler is registered again.
		if(recAct == null){
			recAct = this;
			myApp.getRecommendApp.ehMap.put("UmRecommend", this);
			initialData();
		}
		
	}

	protected void onDestroy() {
		Logger.O("onDestroy=============");
		recAct = null;
		myApp.getRecommendApp.ehMap.remove("UmRecommend");
		super.onDestroy();
	}

	protected void onPause() {
		Logger.O("onPause=============");
		recAct = null;
		myApp.getRecommendApp.ehMap.remove("UmRecommend");
		super.onPause();
	}

	
	public void initialData(){
	}

	public void onGetRecommendApp(int result, List<Object> list, Recommend rec) {
		this.result = result;
		Logger.v("recommend", "onGetRecommendApp result:" + result + " rec  null:" + (rec == null));
		if(result == 0){
			// removeMessages matches on what, so only the timeout (what 1) is cancelled; messages
			// 2 and 3 keep what at 0 and are not affected.
			recommendHandler.removeMessages(1);
			if(!isStop){
				if(rec != null){
					recList.add(rec);
					Message msg = recommendHandler.obtainMessage();
					msg.arg1=2;
					msg.obj = rec;
					recommendHandler.sendMessageDelayed(msg, 5000);//延迟5s平缓显示
				}else{
					//获取到服务器数据，但是指定APP显示未成功
					if(recList.size() == 0){
						Message msg = recommendHandler.obtainMessage();
						msg.arg1=3;
						recommendHandler.sendMessage(msg);
					}
				}
			}
		}
	}
	
	public void getRecommendApp() {
		// An empty connection name means no network, so no request is sent and a toast is shown
		// instead.
		if (!MobileToolKit.getCurrrentConnectionName(this).equals("")) {
			Message msg = recommendHandler.obtainMessage();
			msg.arg1 = 1;
			msg.what = 1;
			recommendHandler.sendMessageDelayed(msg, 8000);// 设置8秒延迟  
			// A failed request is only printed; the 8-second timeout still dismisses the dialog.
			try {
				myApp.getRecommendApp.getRecommendApp(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			progressBarDialog = new Dialog(this,R.style.Dialog_Fullscreen);
			progressBarDialog.setContentView(R.layout.fullscreenprogressbar);
			progressBarDialog.show();
		} else {
			UIToolKit.showToastShort(this,getString(R.string.no_network_prompt));
		}
	}
	
	/**
	 * Adds a placeholder row with no image, and only when the list is empty.
	 */
	public void notGetAppTip(){
		if (recList != null && recList.size() == 0) { // 获取不到应用给用户提示:	
			Recommend rec = new Recommend();  
			rec.setImgbyte(null);  
			rec.setTitle("抱歉");		
			rec.setDetail("可能由于网络原因没有获取到推荐的应用");
			recAdapter.add(rec);
		}
	}
	
	private Handler recommendHandler = new Handler(){  
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Dispatches on arg1, not what, which only the timeout message sets.
			switch(msg.arg1){
			case 1:
					dismissProgress();
					// When the timeout finds no results, isStop is set so results that arrive
					// later are dropped both in onGetRecommendApp and in case 2.
					if(recList.size() == 0){
						Toast.makeText(UmRecommend.this, "无法连接至服务器，请检查网络或重试",Toast.LENGTH_LONG).show();
						isStop = true;
					}
				System.out.println("msgArg1111111");
				break;
			case 2:
				dismissProgress();
				if(!isStop){
					if(msg.obj!=null){
						recAdapter.setList(recList);
					}
				}
				break;
			case 3:
				dismissProgress();
				UIToolKit.showToastShort(context, "暂无推荐应用");
				break;
			}
		}
	};
	
	private void dismissProgress(){
		if(progressBarDialog != null)
			progressBarDialog.dismiss();
	}
}
