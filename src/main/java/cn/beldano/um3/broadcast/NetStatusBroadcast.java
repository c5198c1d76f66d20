/*
 * Watches connectivity broadcasts and reduces mobile and Wi-Fi state to a connected flag and a
 * network code: 0 none, 1 mobile, 2 Wi-Fi, with Wi-Fi winning when both are up. It acts only when
 * either value changes. On connection it stops and restarts the core reconnect cycle; on loss it
 * shows a connection-state notification and stops reconnecting. The static isConnected and
 * lastNetwork are shared with isConnected() and isNetConnected(), which recompute them on demand
 * through the application's ConnectivityManager. getInstance returns the last instance that
 * received a broadcast, or a new one.
 */
package cn.beldano.um3.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.net.NatChecker;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;

public class NetStatusBroadcast extends BroadcastReceiver implements NatChecker.EventListener {

	
	/**
	 * Compared with every new reading, so switching between mobile and Wi-Fi counts as a change
	 * even while connected.
	 */
	private static int lastNetwork = 0;
	/**
	 * Starts true with lastNetwork 0. A connected reading always carries network 1 or 2, so the
	 * first broadcast always counts as a change.
	 */
	public static boolean isConnected = true;
	
	
	/**
	 * Overwritten by each onReceive with the receiving instance.
	 */
	private static NetStatusBroadcast THIS;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			THIS = this;
			boolean is = false;
			int network = 0;
			
			ConnectivityManager connectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectManager == null) {
				return;		
			}
			
			NetworkInfo mobileNet = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNet = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(mobileNet!=null && mobileNet.getState() == NetworkInfo.State.CONNECTED){
				is = true;
				network = 1;
			}
			if(wifiNet!=null && wifiNet.getState() == NetworkInfo.State.CONNECTED){
				is = true;
				network = 2;
			}
			
			// For example, moving from Wi-Fi to mobile keeps isConnected true but changes
			// lastNetwork from 2 to 1, so the reconnect cycle is restarted.
			if(isConnected != is  ||  lastNetwork != network){
				isConnected = is;
				lastNetwork = network;
				if (lastNetwork < 0) {
					lastNetwork = 0;
				}
				
				if(isConnected){		//网络连接成功
					Logger.t("NetStatusBroadcast : network is connected");
					Core.getInstance().stopReconnect();
					
					Core.getInstance().startReconnect();					
				}else{
					Logger.t("NetStatusBroadcast : network is disconnected");
					// The notification needs the running service; stopping the reconnect happens
					// either way.
					if(UMService.umService != null){
						Logger.t("NetStatusBroad.onReceive() disconnected status.");
						UMService.umService.showConnectStateNotification(4);
					}
					Core.getInstance().stopReconnect();
				}
			}
			
			// Written on every broadcast, changed or not, unless the missing-ConnectivityManager
			// return above was taken.
			MyApp.myApp.preConnected = isConnected;
			
		}catch(Exception e){
			Logger.e("netstatus", "catch exception:"+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onGetNatType(NatChecker.NatType n, Exception e) {
	}
	
	public static NetStatusBroadcast getInstance(){
		if(THIS == null){
			THIS = new NetStatusBroadcast();
		}
		return THIS;
	}
	
	/**
	 * Overwrites the shared fields without running any reconnect logic. When neither network is
	 * connected, lastNetwork keeps its previous value.
	 */
	public boolean isConnected(){
		ConnectivityManager connectManager = (ConnectivityManager)MyApp.myApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		
		NetworkInfo mobileNet = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNet = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		isConnected = false;
		
		if(mobileNet!=null && mobileNet.getState() == NetworkInfo.State.CONNECTED){
			isConnected =  true;
			lastNetwork = 1;
		}
		if(wifiNet!=null && wifiNet.getState() == NetworkInfo.State.CONNECTED){
			isConnected =  true;
			lastNetwork = 2;
		}
		
		return isConnected;
	}

	/**
	 * The connected flag comes from the active network, which may be neither mobile nor Wi-Fi.
	 * lastNetwork changes only for those two, so it can keep an older value.
	 */
	public boolean isNetConnected(){
		
		ConnectivityManager conn = (ConnectivityManager)MyApp.myApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conn.getActiveNetworkInfo();
		isConnected = (netInfo != null && netInfo.isConnected());
		
		NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mobile!=null && mobile.getState() == NetworkInfo.State.CONNECTED){
			lastNetwork = 1;
		}
		if(wifi!=null && wifi.getState() == NetworkInfo.State.CONNECTED){
			lastNetwork = 2;
		}
		return isConnected;
	}
	
}
