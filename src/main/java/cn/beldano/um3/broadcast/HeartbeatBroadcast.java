/*
 * Each broadcast drives one heartbeat cycle. It starts UMPushService, reloads config when no user
 * id is loaded, and relaunches the app through UMIntentService when UMService is missing or not
 * alive. Then, for a logged-in user, it either sends a heartbeat on the thread pool or starts
 * reconnection. The static errorTime decides which: below 1 it sends a heartbeat and increments
 * the counter; otherwise the core reconnects and enterprise staff online statuses are cleared.
 * Both paths reschedule UMService's heartbeat task every baseElpse seconds through resetTimer.
 */
package cn.beldano.um3.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.beldano.enterprise.toolkit.EnterpriseStaffStatusUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMIntentService;
import cn.beldano.um3.service.UMPushService;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;

public class HeartbeatBroadcast extends BroadcastReceiver {
	
	/**
	 * With the check errorTime < 1, a broadcast at 0 sends a heartbeat and raises it to 1. Unless
	 * it is set back to 0 in between, the next broadcast takes the reconnect path.
	 */
	public static int errorTime = 0;
	
	/**
	 * Interval in seconds given to resetTimer on every logged-in cycle.
	 */
	public static int baseElpse = 20;
	 
	
	
	
	/**
	 * Stops, then starts, so the new interval takes effect. Each call has its own try, so a
	 * failing stop still lets the start run. Does nothing while UMService.umService is null.
	 */
	public void resetTimer(int timeInSec)
	{
		if(UMService.umService != null){
			
			try {
				UMService.umService.stopHeartbeatTask();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				UMService.umService.startHeartbeatTask(timeInSec);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Any exception, including the NullPointerException when umService is null, yields false.
	 */
	private boolean UMServiceStarted(){
		boolean started = false;
		try {
			started = UMService.umService.isAlive();
		} catch (Exception e) {
		}
		return started;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		context.startService(new Intent(context,UMPushService.class));
		
		if (MyApp.myApp == null) {
			Logger.t("MyApp.myApp is null, it's impossible!! Quit the App.");
		}
		
		// A UMId of 0 means no user is loaded, so config is reloaded before the login check below.
		if(DataManager.getInstance().mySelf().UMId() == 0){
			MyApp.myApp.loadConfig(MyApp.myApp);		//reload
		}
		
		if (!UMServiceStarted() || UMService.umService == null) {
			Logger.t("restart umservice from heartbeat broadcast");
			UMIntentService.startNewActivity(context, context.getPackageName());
		}
		
		if(DataManager.getInstance().mySelf().UMId() != 0){	//已登录
			String address = Core.getInstance().Udp().address;
			Logger.t("HeartbeatBroadcast onreceive errorTime:"+errorTime+" address:"+address);
			Logger.i("HeartBeat", "HeartbeatBroadcast onreceive errorTime:"+errorTime+" address:"+address);
			if(errorTime < 1){
				// HeartBeat runs off the receiver thread. Its exceptions are only printed, and
				// errorTime is incremented right away whatever the outcome.
				ThreadPool.runMethod(new Runnable() {
					@Override
					public void run() {
						try {
							MyApp.myApp.heartbeat.HeartBeat();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				errorTime++;
				resetTimer(baseElpse);
			}else{
				Logger.t("HeartbeatBroadcast is error more than 3 times.");
				Logger.i("HeartBeat", "HeartbeatBroadcast is disconnected");
				if(UMService.umService != null){
				}
				resetTimer(baseElpse);
				Core.getInstance().startReconnect();
				//清除企业内人员在线状态
				EnterpriseStaffStatusUtil.getInstance().clearAll();
				
			} 
		}
	}
	
	
	
}
