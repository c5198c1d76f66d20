package com.beldano.um.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.beldano.um.api.UmCall;
import com.beldano.um.api.UmCall$CallListener;
import com.beldano.um.api.UmMessage;
import com.beldano.um.api.UmMessage$MessageListener;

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
		
		filter.addAction(UmBaseService$ServiceFilterAction.Call.toString());
		filter.addAction(UmBaseService$ServiceFilterAction.CallAgree.toString());
		filter.addAction(UmBaseService$ServiceFilterAction.CallRefuse.toString());
		filter.addAction(UmBaseService$ServiceFilterAction.CallStop.toString());
		filter.addAction(UmBaseService$ServiceFilterAction.MessageSend.toString());
		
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
	
	public BroadcastReceiver actionReceiver = new UmBaseService$MyBroadcastReceiver(this);
}
