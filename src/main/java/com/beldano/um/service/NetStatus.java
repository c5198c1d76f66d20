/*
 * Tracks network connectivity in two statics, connected and networkType, read from the system's
 * mobile and wifi NetworkInfo. onReceive reacts to connectivity broadcasts only when either value
 * changes. On connect it sends a "connected" status broadcast and, if heartbeats are enabled,
 * calls HeartbeatBroadcast.startHeartbeat. On disconnect it reports status 0 to heartbeat
 * listeners and sends "disconnected". isConnected re-reads the same state on demand through the
 * context held in SessionConfig.
 */
package com.beldano.um.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.beldano.um2.session.SessionConfig;
import cn.beldano.um3.net.NatChecker;
import cn.beldano.um3.toolKits.Logger;

public class NetStatus extends BroadcastReceiver implements NatChecker.EventListener
{
	private static NetStatus instance;
	// 0 = none, 1 = mobile, 2 = wifi
	private static int networkType = 0;
	public static boolean connected = true;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// Keeps the system-created receiver as the one getInstance returns.
			instance = this;

			ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn == null)
			{
				Logger.e("netstatus", "getSystemService:null");
			}
			else
			{
				NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				boolean connect = false;
				int network = 0;

				if (mobile != null && (mobile.getState() == NetworkInfo.State.CONNECTED))
				{
					network = 1;
					connect = true;
				}

				// Wifi is checked second, so when both networks are up networkType is 2.
				if (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTED))
				{
					network = 2;
					connect = true;
				}

				// A switch from mobile to wifi with both connected still counts as a change, and
				// it repeats the connected broadcast and the startHeartbeat call.
				if ((connected != connect) || networkType != network)
				{
					connected = connect;
					networkType = network;

					if (networkType < 0) 
					{
						networkType = 0;
					}

					if (connected)
					{
						Logger.i("netstatus", "network is connected");
						sendStatusBroadcast(context, "connected");

						if (HeartbeatBroadcast.enabled)
						{
							HeartbeatBroadcast.startHeartbeat();
						}							
					} 
					else
					{
						HeartbeatBroadcast.notifyListeners(0);
						Logger.i("netstatus", "network is disconnected");
						sendStatusBroadcast(context, "disconnected");
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.e("netstatus", "catch exception:" + ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	public void onGetNatType(NatChecker.NatType type, Exception error)
	{

	}
	
	public static NetStatus getInstance()
	{
		if (instance == null) 
		{
			instance = new NetStatus();
		}
		
		return instance;
	}
	
	public boolean isConnected()
	{
		// Without a context, the last value set by onReceive or onHearBeat is returned unchanged.
		if (SessionConfig.getInstance().context != null)
		{
			ConnectivityManager conn = (ConnectivityManager)SessionConfig.getInstance().context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		
			NetworkInfo mobile = null;
			NetworkInfo wifi = null;

			if (conn != null)
			{
				mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
			
			// Reset first, so a null ConnectivityManager or no connected network yields false.
			connected = false;
			if (mobile != null && (mobile.getState() == NetworkInfo.State.CONNECTED))
			{
				connected = true;
				networkType = 1;
			}

			if (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTED))
			{
				connected = true;
				networkType = 2;
			}
		}

		return connected;
	}

	public static void sendStatusBroadcast(Context context, String status)
	{
		Intent connIntent = new Intent("cn.beldano.um.intent.NET_STATUS");
		connIntent.putExtra("status", status);
		context.sendBroadcast(connIntent);
	}
}
