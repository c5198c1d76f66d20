/*
 * Forwards message callbacks from UmMessage as broadcasts through the owning service. Received
 * messages go out as onReceiveMessage with "UmMessageArgs". Status changes go out as
 * onGetMessageStatus with the contact id, message id, status and the full status args.
 */
package com.beldano.um.service;

import android.content.Intent;

import com.beldano.um.api.UmMessage$MessageListener;
import com.beldano.um.api.UmMessageArgs;
import com.beldano.um.api.UmMessageStatus;
import com.beldano.um.api.UmMessageStatusArgs;

class UmBaseService$2 implements UmMessage$MessageListener
{
	private UmBaseService service;
	
	UmBaseService$2(UmBaseService service)
	{
		this.service = service;
	}
	
	@Override
	public void onMessageReceived(UmMessageArgs messageArgs)
	{
		Intent intent = new Intent();
		intent.setAction(UmBaseService.ServiceIntentAction.onReceiveMessage.toString());
		intent.putExtra("UmMessageArgs", messageArgs);
		service.sendBroadcast(intent);
	}
	
	@Override
	public void onMessageStatusChanged(UmMessageStatusArgs args)
	{
		Intent intent = new Intent();
		UmMessageArgs messageArgs = (UmMessageArgs)args.getMessageArgs();
		UmMessageStatus status = args.getStatus();
		
		intent.setAction(UmBaseService.ServiceIntentAction.onGetMessageStatus.toString());
		intent.putExtra("umid", args.getContact().getID());
		intent.putExtra("msgid", args.getMessageId());
		intent.putExtra("msgstatus", args.getStatus());
		intent.putExtra("UmMessageStatusArgs", args);
		
		// The message arguments are attached only while the status is Msg_Sending and they are
		// present.
		if (status == UmMessageStatus.Msg_Sending && messageArgs!=null)
		{
			intent.putExtra("UmMessageArgs", messageArgs);
		}
		service.sendBroadcast(intent);
	}
	
}
