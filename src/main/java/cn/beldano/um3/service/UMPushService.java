package cn.beldano.um3.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started on every heartbeat tick; has UMIntentService check in the background that UMService
 * is alive (and restart it if not).
 */
public class UMPushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UMIntentService.startActionCheckUmService(this, "UMPushService", getPackageName());
		return START_STICKY;
	}
}
