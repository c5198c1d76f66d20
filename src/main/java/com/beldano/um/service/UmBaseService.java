/*
 * Bridges broadcast intents and the UmCall and UmMessage singletons. onCreate registers
 * actionReceiver for the five ServiceFilterAction names and adds the two forwarding listeners, and
 * onDestroy removes them again. Incoming intents become calls on the singletons, and events from
 * them leave as ServiceIntentAction broadcasts. onBind returns null, so the service can be started
 * but not bound.
 */
package com.beldano.um.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.beldano.um.api.UmCall;
import com.beldano.um.api.UmCall$CallListener;
import com.beldano.um.api.UmCallArgs;
import com.beldano.um.api.UmContact;
import com.beldano.um.api.UmMessage;
import com.beldano.um.api.UmMessage$MessageListener;
import com.beldano.um.api.UmTextMsg;

import java.io.Serializable;

public class UmBaseService extends Service implements Serializable
{

	@Override public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override public void onCreate()
	{
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(ServiceFilterAction.Call.toString());
		filter.addAction(ServiceFilterAction.CallAgree.toString());
		filter.addAction(ServiceFilterAction.CallRefuse.toString());
		filter.addAction(ServiceFilterAction.CallStop.toString());
		filter.addAction(ServiceFilterAction.MessageSend.toString());
		
		this.registerReceiver(actionReceiver, filter);
		
		UmCall.getInstance().addCallListener(callListener);
		UmMessage.getInstance().addListener(messageListener);
	}

	@Override public void onDestroy()
	{
		this.unregisterReceiver(actionReceiver);
		
		UmCall.getInstance().removeCallListener(callListener);
		UmMessage.getInstance().removeListener(messageListener);
		
		super.onDestroy();
	}

	// Forwards call events as broadcasts
	private UmCall$CallListener callListener = new UmBaseService$1(this);
	
	// Forwards message events as broadcasts
	private UmMessage$MessageListener messageListener = new UmBaseService$2(this);
	
	/**
	 * Field initializers run when the service object is constructed, before onCreate, so both
	 * listeners and this receiver exist by the time they are registered.
	 */
	public BroadcastReceiver actionReceiver = new MyBroadcastReceiver(this);

	static class MyBroadcastReceiver extends BroadcastReceiver implements Serializable
	{
		/**
		 * The service argument is not kept.
		 */
		MyBroadcastReceiver(UmBaseService service)
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ServiceFilterAction.Call.toString()))
			{
				int umid = intent.getIntExtra("umid", 0);
				UmCallArgs callArgs = (UmCallArgs) intent.getSerializableExtra("UmCallArgs");
				
				// A nonzero umid wins. umid defaults to 0 when absent, and then the contact in
				// UmCallArgs is used; with neither, nothing is called.
				if (umid!=0)
				{
					UmContact contact = new UmContact(umid);
					UmCall.getInstance().call(contact);
				}
				else if (callArgs!=null)
				{
					UmCall.getInstance().call(callArgs.getContact());
				}

			}
			else if (intent.getAction().equals(ServiceFilterAction.CallAgree.toString()))
			{
				UmCall.getInstance().accept();
			}
			else if (intent.getAction().equals(ServiceFilterAction.CallRefuse.toString()))
			{
				UmCall.getInstance().hangUp();
			}
			else if (intent.getAction().equals(ServiceFilterAction.CallStop.toString()))
			{
				UmCall.getInstance().reject();
			}
			else if (intent.getAction().equals(ServiceFilterAction.MessageSend.toString()))
			{
				// A missing "UmTextMsg" extra is passed on as null.
				UmTextMsg msg = (UmTextMsg) intent.getSerializableExtra("UmTextMsg");
				UmMessage.getInstance().sendMessage(msg);
			}
			
		}
		
	}

	/**
	 * Actions UmBaseService listens for.
	 */
	public enum ServiceFilterAction
	{
		/**
		 * Each constant's name is used as the intent action, so renaming one changes the action
		 * string that senders must use.
		 */
		Call, CallAgree, CallRefuse, CallStop, MessageSend
	}

	/**
	 * Actions UmBaseService broadcasts.
	 */
	public enum ServiceIntentAction
	{
		onCallIncoming, onCallAgree, onCallBusy, onCallRefused, onCallStop, onCallError, onReceiveMessage, onGetMessageStatus
	}
}
