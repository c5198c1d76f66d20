/*
 * Tracks whether the phone is in a call in the static isOnACall flag. When a call starts while
 * CallActivity.act is set, it calls every EventHandler registered in the static ehMap. An
 * outgoing-call broadcast sets the flag directly. Any other action reads TelephonyManager's
 * current call state: ringing or off-hook sets the flag and may interrupt, and idle clears it.
 */
package cn.beldano.um3.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cn.beldano.um3.ui.CallActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CallStateBroadcast extends BroadcastReceiver {
	
	/**
	 * Callback that sendInterrupt runs once per registered entry.
	 */
	public interface EventHandler {
		abstract void callInterrupt();
	}
	
	/**
	 * Stays true from an outgoing call, ringing or off-hook state until a broadcast arrives while
	 * the state is idle.
	 */
	public static boolean isOnACall = false;
	
	/**
	 * A second put with an existing key replaces the earlier handler, so each key gets at most one
	 * callInterrupt per event.
	 */
	public static HashMap<String, EventHandler> ehMap = new HashMap<>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // 如果是去电
			isOnACall = true;
			if(CallActivity.act != null){
				sendInterrupt();
			}
        } else {
            // 如果是来电
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
            	if(CallActivity.act != null){
    				sendInterrupt();
    			}
            	isOnACall = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	if(CallActivity.act != null){
    				sendInterrupt();
    			}
				isOnACall = true;
                break;
            case TelephonyManager.CALL_STATE_IDLE:
            	isOnACall = false;
                break;
            default:
                break;
            }
		}
	}
	
	private void sendInterrupt(){
		// An empty map means nothing is called. Handlers run on the receiver's thread in HashMap
		// iteration order, which is unspecified.
		if(ehMap.size()>0){
			Iterator<?> i = ehMap.entrySet().iterator(); 
			while (i.hasNext()) {
				 @SuppressWarnings("unchecked")
				EventHandler eh = ((Map.Entry<?, EventHandler>)i.next()).getValue();
				eh.callInterrupt();
			}
		}
	}

}
