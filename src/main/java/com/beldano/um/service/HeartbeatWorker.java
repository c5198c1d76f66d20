package com.beldano.um.service;

import cn.beldano.um2.core.UmCoreManager;
import cn.beldano.um2.protocol.KeepAliveService;

import com.beldano.um.utils.UmLog;

/**
 * Retries a heartbeat while the broadcast holds its wake lock. The lock is released by
 * onHearBeat when the reply comes, or here when the heartbeat cannot be sent.
 */
class HeartbeatWorker extends Thread
{
	HeartbeatWorker(HeartbeatBroadcast broadcast)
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
			UmLog.e("HeartbeatWorker:" + e.toString());
			if (HeartbeatBroadcast.wakeLock != null)
			{
				HeartbeatBroadcast.wakeLock.release();
			}
		}
	}
}
