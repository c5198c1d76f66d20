/*
 * A lazily created singleton that keeps the last known online statuses of staff and re-queries
 * stale ones in the background. Callers add entries with addStatusMap. Every 30 seconds the worker
 * copies entries whose sign time is over two minutes old into map, sends them in an online-status
 * request, and removeKeys drops them from statusMap. clearAll stops the worker, drops both maps
 * and clears the singleton, so the next getInstance builds a new one.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.enterprise.db.bean.OnlineStatus;
import cn.beldano.um3.data.MyApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EnterpriseStaffStatusUtil {

	private boolean isalive = true;
	private HashMap<Integer, OnlineStatus> statusMap = new HashMap<Integer, OnlineStatus>();
	private HashMap<Integer, OnlineStatus> map;
	private Thread thread;
	private static EnterpriseStaffStatusUtil statusManager = null;

	public static EnterpriseStaffStatusUtil getInstance() {
		if (statusManager == null) {
			statusManager = new EnterpriseStaffStatusUtil();
		}
		return statusManager;
	}

	public HashMap<Integer, OnlineStatus> getStatusMap() {
		return statusMap;
	}

	/**
	 * 从statusMap中移除map里已超时的key
	 */
	public synchronized void removeKeys() {
		
		Iterator<Map.Entry<Integer, OnlineStatus>> iter = map.entrySet().iterator(); 
		while (iter.hasNext()) 
		{ 
		    Map.Entry<Integer, OnlineStatus>entry = iter.next(); 
		    Object key = entry.getKey();
		    statusMap.remove(key);
		}
	}

	private EnterpriseStaffStatusUtil() {
		if (thread != null && thread.isAlive()) {
			isalive = false;
			thread = null;
		}
		thread = new Thread() {
			@Override
			public void run() 
			{
				while (isalive)
				{
					if (map != null) {
						map.clear();
					} else {
						map = new HashMap<Integer, OnlineStatus>();
					}

					// Scanning under the instance lock keeps addStatusMap and clearAll from
					// changing statusMap during the iteration.
					synchronized (EnterpriseStaffStatusUtil.this) {
					if (statusMap != null) {
						Iterator<Map.Entry<Integer, OnlineStatus>> iter = statusMap
								.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<Integer, OnlineStatus> entry = iter.next();
							Object key = entry.getKey();
							OnlineStatus val = entry.getValue();
							// 120000 ms: an entry signed 150 seconds ago is collected, one signed
							// 90 seconds ago is kept.
							if ((System.currentTimeMillis() - val.getSigntime()) > 120000) {
								map.put(((Integer) key), val);
							}
						}
					}
					}
					if (map != null && map.size() > 0) {
						MyApp.myApp.enterprise.staffOnlineStatus
								.sendGetOnlineStatusReq(map);
						// Stale ids leave statusMap once their request is sent, so each is
						// requested once and not again until it is added back through
						// addStatusMap.
						removeKeys();
					}

					try {
						sleep(30000);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			}
		};
		ThreadPool.runMethod(thread);
	}

	public synchronized void addStatusMap(HashMap<Integer, OnlineStatus> map) 
	{
		statusMap.putAll(map);
	}

	public synchronized void clearAll() 
	{
		if (statusMap != null) 
		{
			statusMap.clear();
			statusMap = null;
		}
		isalive = false;
		if(thread != null && thread.isAlive())
		{
			thread.stop();
			thread = null;
		}
		if(map != null)
		{
			map.clear();
			map = null;
		}
		statusManager = null;
	}
}
