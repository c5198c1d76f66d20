/*
 * After boot completes, and only when the app's auto-run setting is on, waits ten seconds, marks
 * that the auto-run broadcast was received and starts UMService with the receiving context.
 */
package cn.beldano.um3.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;

public class AutoRunBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			if(MyApp.myApp.isAutoRun){
				Handler handler = new Handler();
				// The Handler posts to the looper of the thread running onReceive, and context is
				// final so the delayed runnable can still use it after onReceive has returned.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Log.i("AutoRunBroadcast", "autorun onReceive===========================");
						MyApp.myApp.isReceiveAutoRunBroadcast = true;
						Log.i("AutoRunBroadcast", "MyApp.myApp.isReceiveAutoRunBroadcast:"+MyApp.myApp.isReceiveAutoRunBroadcast);
						Intent i = new Intent(context, UMService.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startService(i);						
					}
				}, 10000);
				
			}
		}
	}
	
}
