/*
 * Drives an alarm-based heartbeat. Each alarm broadcast lands in onReceive, which sends a beat and
 * reschedules the alarm; onHearBeat runs when a reply arrives, resets the retry count and reports
 * status 1 to UmGlobal's listeners. All state is static and shared by every instance the system
 * creates. retryCount picks the path: below 3 a plain send with an adaptive delay, 3 to 9 a send
 * under a partial wake lock with an immediate restart, and 10 or more a pause of resetDelay.
 * scheduleAlarm acts only while no alarm is recorded as scheduled, so every reschedule cancels
 * first.
 */
package com.beldano.um.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import cn.beldano.um2.core.UmCoreManager;
import cn.beldano.um2.session.SessionConfig;
import cn.beldano.um2.protocol.KeepAliveService;
import cn.beldano.um2.protocol.KeepAliveService.HeartbeatListener;

import com.beldano.um.utils.UmLog;
import com.beldano.um.api.UmGlobal;
import com.beldano.um.api.UmGlobal$GlobalListener;

import java.io.Serializable;

public class HeartbeatBroadcast extends BroadcastReceiver implements Serializable, HeartbeatListener
{
	/**
	 * Beats sent since the last reply; onHearBeat sets it back to 0.
	 */
	public static int retryCount = 1;
	public static int intervalMinutes = 15;
	public static int step = 6;
	/**
	 * Seconds added to intervalMinutes when rescheduling: it grows by step after a reply and
	 * halves on each later unanswered beat.
	 */
	public static int extraDelay = 0;
	public static int beatCount = 0;
	public static int lastDelay = 0;
	public static boolean enabled = true;
	public static PowerManager.WakeLock wakeLock = null;
	private static HeartbeatBroadcast instance = null;
	private static boolean alarmScheduled = false;
	public final int resetDelay;

	public HeartbeatBroadcast()
	{ 
		resetDelay = 60;
		
		instance = this;
		// service id 3 is the handler that delivers heartbeat replies
		KeepAliveService keepAliveService = 
				(KeepAliveService)UmCoreManager.getInstance().getService((byte) 3);
		// Registering under key "hb" routes heartbeat replies to onHearBeat; stopHeartbeat removes
		// the same key.
		keepAliveService.listeners.put("hb", instance);
	}
	
	public void stopHeartbeat()
	{
		KeepAliveService keepAliveService = 
				(KeepAliveService)UmCoreManager.getInstance().getService((byte) 3);
		keepAliveService.listeners.remove("hb");

		cancelAlarm();
	}
	
	private static void rescheduleAlarm(final int sec)
	{
		int delay = sec;
		// Delays below 10 seconds are raised to 10, and failures from cancel or schedule are
		// swallowed so the receiver keeps running.
		if (delay < 10)
		{
			delay = 10;
		}
		
		try
		{
			cancelAlarm();
		}
		catch (Exception e)
		{
		}

		try
		{
			scheduleAlarm(delay);
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		if (SessionConfig.getInstance().context == null)
		{
			SessionConfig.getInstance().context = context;
		}
		
		if (!NetStatus.getInstance().isConnected())
		{
			UmLog.w("NetStatus.getInstance().isConnected() is false.");
			notifyListeners(0);
		}
		else
		{
			instance = this;
			beatCount++;
			
			if (SessionConfig.getInstance().getSession().getState() != 0)
			{
				if (retryCount < 3)
				{
					HeartbeatSender heart = new HeartbeatSender(this);
					heart.start();
					retryCount++;
					
					// retryCount was 0, so this is the first beat after a reply. With
					// intervalMinutes 15 and extraDelay 0, extraDelay becomes 6 and the alarm
					// first fires 21 seconds out. The cap is checked before adding, so 42 still
					// grows to 48 (sum 63) and the next pass sets it to 45.
					if (retryCount == 1)
					{
						if (intervalMinutes + extraDelay > 60)
						{
							extraDelay = 60 - intervalMinutes;
						}
						else
						{
							extraDelay += step;
						}
						rescheduleAlarm(intervalMinutes + extraDelay);
					}
					else
					{
						extraDelay >>= 1;
						rescheduleAlarm(intervalMinutes + extraDelay);
					}
				}
				else if (retryCount < 10)
				{
					if (!enabled)
					{
						// With heartbeats disabled, escalation stops here: the count resets and a
						// single status 0 is reported.
						if (retryCount == 3)
						{
							retryCount = 0;
							notifyListeners(0);
							return;
						}
					}
					
					if (retryCount == 4)
					{
						notifyListeners(0); //only notify once
					}
					
					// The lock is not reference counted, so one release in onHearBeat or in the
					// reset branch frees it however often it was acquired.
					if (wakeLock == null || !wakeLock.isHeld()) 
					{
						PowerManager pm = (PowerManager)SessionConfig.getInstance().context.getSystemService(Context.POWER_SERVICE);
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Heartbeat");	
						wakeLock.setReferenceCounted(false);
						wakeLock.acquire();
					}
					
					HeartbeatWorker worker = new HeartbeatWorker(this);
					worker.start();
					
					// Cancelling clears alarmScheduled, so startHeartbeat re-arms the alarm 10
					// seconds out and starts a poller.
					cancelAlarm();
					startHeartbeat();
					retryCount++;
				}
				else
				{ 
					// Once the count passes 9 it drops back to 3, so the wake-locked retries
					// repeat after a resetDelay pause of 60 seconds.
					retryCount = 3;
					if (wakeLock != null) 
					{
						wakeLock.release();
					}

					rescheduleAlarm(resetDelay);
				}
			}
		}
	}
	
	public static void startHeartbeat()
	{
		if (alarmScheduled == false) 
		{
			//start alarm broadcast
			SessionConfig s = SessionConfig.getInstance();
			
			if (s != null && s.context != null)
			{
				AlarmManager alm = (AlarmManager)s.context.getSystemService(Context.ALARM_SERVICE);
				Intent alarm = new Intent(s.context, HeartbeatBroadcast.class);
				alarm.setAction("android.intent.action.UMcallHeartbeat");
				 
				// The request code, component and action here match those in scheduleAlarm and
				// cancelAlarm, so cancelAlarm builds a PendingIntent that AlarmManager treats as
				// the same alarm.
				PendingIntent aPendingIntent = PendingIntent.getBroadcast(s.context, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);

				long startTimeMillis = System.currentTimeMillis() + 10 * 1000; //10 sec
				alm.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTimeMillis, 60 * 1000, aPendingIntent);

				alarmScheduled = (alm != null);
			}
		}

		// A poller is started on every call, even when the alarm was already scheduled.
		HeartbeatPoller poller = new HeartbeatPoller();
		poller.start();
	}
	
	public static void scheduleAlarm(int delay)
	{
		if (alarmScheduled == false) 
		{
			SessionConfig s = SessionConfig.getInstance();
			AlarmManager alm = (AlarmManager)s.context.getSystemService(Context.ALARM_SERVICE);
			Intent alarm = new Intent(s.context, HeartbeatBroadcast.class);
			alarm.setAction("android.intent.action.UMcallHeartbeat");
			 
			PendingIntent aPendingIntent = PendingIntent.getBroadcast(s.context, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);
			
			long startTimeMillis = System.currentTimeMillis() + delay * 1000; 
			alm.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTimeMillis, 60 * 1000, aPendingIntent);
			
			alarmScheduled = (alm != null);
		}
	}
	
	public static void cancelAlarm()
	{
		if (alarmScheduled)
		{
			SessionConfig s = SessionConfig.getInstance();
			AlarmManager alm = (AlarmManager)s.context.getSystemService(Context.ALARM_SERVICE);
			Intent alarm = new Intent(s.context, HeartbeatBroadcast.class);
			alarm.setAction("android.intent.action.UMcallHeartbeat");
	
			PendingIntent aPendingIntent = PendingIntent.getBroadcast(s.context, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);			
			alm.cancel(aPendingIntent);
            alarmScheduled = false;
		}
	}

	@Override
	public void onHearBeat()
	{
		retryCount = 0;

		if (wakeLock != null) 
		{
			wakeLock.release();
		}
		
		notifyListeners(1);
		
		NetStatus.getInstance();
		NetStatus.connected = true;
		UmLog.i("onHearBeat");
	}
	
	public static void notifyListeners(final int status)
	{
		// A status of 0 while heartbeats are disabled also cancels the alarm; null listeners are
		// skipped.
		if (status == 0)
		{
			if (!enabled)
			{
				cancelAlarm();
			}
		}
		
		final UmGlobal g = UmGlobal.getInstance();
		for (final UmGlobal$GlobalListener whenConnectedListener : g.globalListeners) 
		{
			if (whenConnectedListener != null)
			{
				whenConnectedListener.onStatusChanged(status);
			}
		}
	}
}
