package com.beldano.um.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldano.um.api.UmCall;
import com.beldano.um.api.UmCallArgs;
import com.beldano.um.api.UmContact;
import com.beldano.um.api.UmMessage;
import com.beldano.um.api.UmTextMsg;

import java.io.Serializable;

class UmBaseService$MyBroadcastReceiver extends BroadcastReceiver implements Serializable
{
	UmBaseService$MyBroadcastReceiver(UmBaseService service)
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(UmBaseService$ServiceFilterAction.Call.toString()))
		{
			int umid = intent.getIntExtra("umid", 0);
			UmCallArgs callArgs = (UmCallArgs) intent.getSerializableExtra("UmCallArgs");
			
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
		else if (intent.getAction().equals(UmBaseService$ServiceFilterAction.CallAgree.toString()))
		{
			UmCall.getInstance().accept();
		}
		else if (intent.getAction().equals(UmBaseService$ServiceFilterAction.CallRefuse.toString()))
		{
			UmCall.getInstance().hangUp();
		}
		else if (intent.getAction().equals(UmBaseService$ServiceFilterAction.CallStop.toString()))
		{
			UmCall.getInstance().reject();
		}
		else if (intent.getAction().equals(UmBaseService$ServiceFilterAction.MessageSend.toString()))
		{
			UmTextMsg msg = (UmTextMsg) intent.getSerializableExtra("UmTextMsg");
			UmMessage.getInstance().sendMessage(msg);
		}
		
	}
	
}
