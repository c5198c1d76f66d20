/*
 * Turns each call callback from UmCall into a broadcast sent through the owning service, with the
 * action taken from UmBaseService.ServiceIntentAction. Call events carry the contact id as "umid"
 * and the arguments as "UmCallArgs". Errors carry the result code as "type" and the arguments as
 * "UmErrorArgs".
 */
package com.beldano.um.service;

import android.content.Intent;

import com.beldano.um.api.UmCall$CallListener;
import com.beldano.um.api.UmCallArgs;
import com.beldano.um.api.UmErrorArgs;

class UmBaseService$1 implements UmCall$CallListener
{
	/**
	 * Service used as the Context for sendBroadcast.
	 */
	private UmBaseService service;
	
	UmBaseService$1(UmBaseService service)
	{
		this.service = service;
	}

	@Override
	public void onCallRejected(UmCallArgs callArgs)
	{
		Intent intent = new Intent();
		// The action string is the bare enum name. The mapping is rejected to onCallStop, hangup
		// to onCallRefused, started to onCallIncoming, ringing to onCallBusy and answered to
		// onCallAgree.
		intent.setAction(UmBaseService.ServiceIntentAction.onCallStop.toString());
		intent.putExtra("umid", callArgs.getContact().getID());
		intent.putExtra("UmCallArgs", callArgs);
		service.sendBroadcast(intent);
	}
	
	@Override
	public void onCallHangup(UmCallArgs callArgs)
	{
		Intent intent = new Intent();
		intent.setAction(UmBaseService.ServiceIntentAction.onCallRefused.toString());
		intent.putExtra("umid", callArgs.getContact().getID());
		intent.putExtra("UmCallArgs", callArgs);
		service.sendBroadcast(intent);
	}
	
	@Override
	public void onCallStarted(UmCallArgs callArgs)
	{
		Intent intent = new Intent();
		intent.setAction(UmBaseService.ServiceIntentAction.onCallIncoming.toString());
		intent.putExtra("umid", callArgs.getContact().getID());
		intent.putExtra("UmCallArgs", callArgs);
		service.sendBroadcast(intent);
		
	}
	
	@Override
	public void onCallError(UmErrorArgs errorArgs)
	{
		Intent intent = new Intent();
		intent.setAction(UmBaseService.ServiceIntentAction.onCallError.toString());
		// Error broadcasts carry no umid.
		intent.putExtra("type", errorArgs.getResultCode());
		intent.putExtra("UmErrorArgs", errorArgs);
		service.sendBroadcast(intent);
	}
	
	@Override
	public void onCallRinging(UmCallArgs callArgs)
	{
		Intent intent = new Intent();
		intent.setAction(UmBaseService.ServiceIntentAction.onCallBusy.toString());
		intent.putExtra("umid", callArgs.getContact().getID());
		intent.putExtra("UmCallArgs", callArgs);
		service.sendBroadcast(intent);
	}
	
	@Override
	public void onCallAnswered(UmCallArgs callArgs)
	{
		Intent intent = new Intent();
		intent.setAction(UmBaseService.ServiceIntentAction.onCallAgree.toString());
		intent.putExtra("umid", callArgs.getContact().getID());
		intent.putExtra("UmCallArgs", callArgs);
		service.sendBroadcast(intent);
	}

}
