package com.beldano.um.service;

import cn.beldano.um2.core.UmCoreManager;
import cn.beldano.um2.protocol.KeepAliveService;

import com.beldano.um.utils.UmLog;

/**
 * First heartbeat when the heartbeat starts, before the alarm's first tick.
 */
class HeartbeatPoller extends Thread
{
	@Override
	public void run()
	{
		try
		{
			((KeepAliveService) UmCoreManager.getInstance().getService((byte) 3)).heartBeat();
		}
		catch (Exception e)
		{
			UmLog.e("HeartbeatPoller:" + e.toString());
		}
	}
}
