package com.beldano.um.service;

import cn.beldano.um2.core.UmCoreManager;
import cn.beldano.um2.protocol.KeepAliveService;

import com.beldano.um.utils.UmLog;

/**
 * Sends one heartbeat off the receiver's thread; the reply comes back to the broadcast's
 * onHearBeat.
 */
class HeartbeatSender extends Thread
{
	HeartbeatSender(HeartbeatBroadcast broadcast)
	{
	}

	@Override
	public void run()
	{
		try
		{
			((KeepAliveService) UmCoreManager.getInstance().getService((byte) 3)).heartBeat();
		}
		catch (Exception e)
		{
			UmLog.e("HeartbeatSender:" + e.toString());
		}
	}
}
