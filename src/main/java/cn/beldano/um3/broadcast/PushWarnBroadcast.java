/*
 * Handles scheduled reminder alarms. Each broadcast posts a notification with the intent's
 * content, keyed by its alarmtype, plays the message sound, and schedules the next alarm of that
 * type from the current user's stored PushwarnBean. Type 101 uses the bean's start time, and types
 * 102 and 103 use its end time; each is gated by the sign or log switch and has its own lead time
 * and text. sendPushWarnNotice builds a broadcast PendingIntent with request code alarmtype, so
 * each type keeps one pending alarm that is replaced when rescheduled. It gets the next time from
 * PushWarnActivity.cacluteNextAlarm, sets an RTC wakeup alarm and records that time on the bean.
 */
package cn.beldano.um3.broadcast;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.beldano.enterprise.PushWarnActivity;
import cn.beldano.enterprise.db.bean.PushwarnBean;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlxe.R;

import java.util.Calendar;
import java.util.List;

public class PushWarnBroadcast extends BroadcastReceiver {

	private static final int NOTIFICATION_FLAG = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String content = intent.getStringExtra("content");
		// -1 when the extra is absent. That value is then used as the notification id and matches
		// none of the reschedule cases.
		int alarmtype = intent.getIntExtra("alarmtype", -1);
		
		PendingIntent pendingIntent = PendingIntent
				.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
		// 通过Notification.Builder来创建通知，注意API Level 
		// API16之后才支持 
		Notification notify3 = new Notification.Builder(context) 
				.setSmallIcon(R.drawable.ic_launcher) 
				.setTicker(content) 
				.setContentTitle(MyApp.myApp.getOrgName()) 
				.setContentText(content) 
				.setContentIntent(pendingIntent).build(); 
		notify3.flags |= Notification.FLAG_AUTO_CANCEL; 
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		// Using alarmtype as the id makes a new reminder of a type replace the earlier one of that
		// type in the tray.
		manager.notify(alarmtype, notify3); 

		
		msgIncomingRing(false, false);
		
		//启动新闹钟提醒
		startPushwarnTask(alarmtype);
	}
	
	private void msgIncomingRing(boolean useSpeaker, boolean loop) {
		
		try {
			if(MyApp.myApp != null){
				MyApp.myApp.startPlay(R.raw.message, useSpeaker, loop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first bean for this umid is used. No rows means nothing is rescheduled.
	 */
	private void startPushwarnTask(int alarmtype){
		List<PushwarnBean> list = MyApp.db.findAllByWhere(PushwarnBean.class, "umid =='"
				+ DataManager.getInstance().mySelf().UMId() + "'");
		if (list != null && list.size() > 0) {
			PushwarnBean bean = list.get(0);
			String sStart = bean.getStarttime();
			String sEnd = bean.getEndtime();
			if(alarmtype == 101){
				if (bean.isOpensign() && !sStart.equals("")) {
					// Expects "HH:mm": "08:30" gives hour "08" and minute "30".
					String[] start = sStart.split(":");
					String hour = start[0];
					String minute = start[1];
					sendPushWarnNotice(101, bean.getSignwarntype(), hour, minute, bean.getSigncomewarntime(),"亲~上班记得要签到(⊙o⊙)",bean);
				}
			}else if(alarmtype == 102){
				if (bean.isOpensign() && !sEnd.equals("")) {
					String[] start = sEnd.split(":");
					String hour = start[0];
					String minute = start[1];
					sendPushWarnNotice(102, bean.getSignwarntype(), hour, minute, bean.getSignoutwarntime(),"亲~下班记得要签退(⊙o⊙)",bean);
				}
			}else if(alarmtype == 103){
				if (bean.isOpenlog() && !sEnd.equals("")) {
					String[] start = sEnd.split(":");
					String hour = start[0];
					String minute = start[1];
					sendPushWarnNotice(103, bean.getSignwarntype(), hour, minute, bean.getLogwarntime(),"亲~下班记得要写日志(⊙o⊙)",bean);
				}
			}
		}
	}
	

	private void sendPushWarnNotice(int alarmtype, int daytype,
			String hour, String minute, int time, String content, PushwarnBean bean) {
		/*等于0代表周末无提醒,为其他值都是周末有提醒*/
		AlarmManager mAlarmManager = (AlarmManager) UMService.umService.getSystemService(UMService.ALARM_SERVICE);
		int dayofweek;
		// daytype 0 selects 62 and any other value selects 127. The mask is interpreted by
		// cacluteNextAlarm.
		if(daytype == 0){
			dayofweek = 62;
		}else{
			dayofweek = 127;
		}
		// Removes one leading zero, so "08" becomes "8" and "00" becomes "0".
		if(hour.startsWith("0")){
			hour = hour.substring(1);
		}
		if(minute.startsWith("0")){
			minute = minute.substring(1);
		}
		// The alarm fires this action with the content and alarmtype extras that onReceive reads
		// back.
		Intent intent = new Intent("android.intent.action.PushWarnBroadcast");
		intent.putExtra("content", content);
		intent.putExtra("alarmtype", alarmtype);
		PendingIntent pi = PendingIntent.getBroadcast(UMService.umService, alarmtype, intent, 0);

		Calendar mCalendar = PushWarnActivity.cacluteNextAlarm(Integer.parseInt(hour), Integer.parseInt(minute),dayofweek, time);
		
		// A computed time already in the past is not scheduled and the bean is left unchanged, so
		// that reminder type stops until something else schedules it.
		if(mCalendar.getTimeInMillis() >= System.currentTimeMillis()){
			
			// From KITKAT on, set() may be batched and delayed by the system, so setExact is used
			// to fire at the computed time.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				// Types 102 and 103 both derive from the end time, so with equal lead times the
				// log reminder fires one second after the sign-out one.
				if(alarmtype == 103){
					mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis()+1000, pi);
				} else {
					mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pi);
				}
			}else {
				if(alarmtype == 103){
					mAlarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis()+1000, pi);
				} else {
					mAlarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pi);
				}
				
			}
			// Stores the computed time without the 1000 ms offset applied to type 103.
			bean.setNexttime(mCalendar.getTimeInMillis());
			 MyApp.db.update(bean);
		}
	}


}
