package cn.beldano.um3.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.beldano.um3.toolKits.Logger;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UMIntentService extends IntentService {

	private static final String ACTION_CHECK_UMSERVICE = "cn.beldano.um3.service.action.CHECKUM";
	private static final String ACTION_RECONNECT_UMSERVICE = "cn.beldano.um3.service.action.RECONNECTUM";
	private static final String EXTRA_NAME = "cn.beldano.um3.service.extra.NAME";
	private static final String EXTRA_VALUE = "cn.beldano.um3.service.extra.VALUE";

	/**
	 * Names the worker thread, and intents are handled one at a time on it.
	 */
	public UMIntentService() {
		super("UMIntentService");
	}

	public static void startActionCheckUmService(Context context, String param1,
			String param2) {
		Intent intent = new Intent(context, UMIntentService.class);
		intent.setAction(ACTION_CHECK_UMSERVICE);
		intent.putExtra(EXTRA_NAME, param1);
		intent.putExtra(EXTRA_VALUE, param2);
		context.startService(intent);
	}
	
	// Restarts UMService with the "isrestart" flag
	public static void startNewActivity(Context context,String packageName){
		
		// This starts UMService, not an activity.
		Intent intent = new Intent(context, UMService.class);
		intent.putExtra("isrestart", true);
		context.startService(intent);
	}

	/**
	 * Starts this service to perform the reconnect action with the given
	 * parameters. If the service is already performing a task this action will
	 * be queued.
	 * 
	 * @see IntentService
	 */
	public static void startActionReconnectUmService(Context context,
			String param1, String param2) {
		Intent intent = new Intent(context, UMIntentService.class);
		intent.setAction(ACTION_RECONNECT_UMSERVICE);
		intent.putExtra(EXTRA_NAME, param1);
		intent.putExtra(EXTRA_VALUE, param2);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an unknown action is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CHECK_UMSERVICE.equals(action)) {
				final String param1 = intent.getStringExtra(EXTRA_NAME);
				final String param2 = intent.getStringExtra(EXTRA_VALUE);
				handleActionCheckUmService(param1, param2);
			} else if (ACTION_RECONNECT_UMSERVICE.equals(action)) {
				final String param1 = intent.getStringExtra(EXTRA_NAME);
				final String param2 = intent.getStringExtra(EXTRA_VALUE);
				handleActionReconnectUmService(param1, param2);
			}
		}
	}

	/**
	 * Checks that UMService is alive in the background thread and restarts it
	 * if it is not.
	 */
	private void handleActionCheckUmService(String param1, String param2) {
		Log.i("UMIntentService", "handleActionCheckUmService:" + param1 + "," + param2);
		
		try {
			// If umService is null the call throws, and the catch restarts UMService. A normal
			// return does nothing, whatever isAlive reports.
			UMService.umService.isAlive();
		} catch (Exception e) {
			Logger.t("UMIntentService: UmService不存在了，重启吧");
			startNewActivity(this, getPackageName());
		}

	}

	/**
	 * Handles the reconnect action in the background thread; only logs the
	 * parameters.
	 */
	private void handleActionReconnectUmService(String param1, String param2) {
		Log.i("UMIntentService", "handleActionReconnectUmService" + param1 + "," + param2);

	}

}
