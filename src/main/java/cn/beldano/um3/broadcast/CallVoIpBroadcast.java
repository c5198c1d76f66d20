/*
 * Receives call broadcasts, separating outgoing calls from other actions and reading
 * TelephonyManager's call state, but no branch acts on either. onBack separately injects a Back
 * key press from a background thread.
 */
package cn.beldano.um3.broadcast;

import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

public class CallVoIpBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // 如果是去电
        } else {
            // 如果是来电
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tManager.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                break;
            default:
                break;
            }
        }
	}
	
	/**
	 * sendKeyDownUpSync waits for the key event to be delivered, so it runs on a new thread
	 * instead of the caller's. Any exception is discarded, so the caller gets no signal whether
	 * the press arrived.
	 */
	public void onBack() {
	new Thread() { 
	public void run() { 
		try { 
			Instrumentation inst = new Instrumentation(); 
			inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK); 
		} catch (Exception e) { 
		} 
	} 
}.start(); 
}

}
