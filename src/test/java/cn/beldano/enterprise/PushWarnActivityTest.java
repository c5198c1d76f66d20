/*
 * Checks the sign-in reminder end to end. The test creates UMService, stores a sign scope in the
 * signscope preferences, turns on PushWarnActivity's sign-in switch and pauses the screen. It then
 * takes the next scheduled alarm, cancels it and fires its PendingIntent by hand. After running
 * the main looper, it expects a notification whose id is the intent's alarmtype extra and which
 * carries the sign-in text. It also expects an alarm with the same operation to be scheduled
 * again.
 */
package cn.beldano.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.umlxe.R;

/** A sign-in reminder switched on in PushWarnActivity sets an alarm whose broadcast posts the reminder and sets the next. */
@RunWith(RobolectricTestRunner.class)
public class PushWarnActivityTest {

	@Test
	public void signInReminderFiresItsBroadcast() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(UMService.class).create();
		int umid = DataManager.getInstance().mySelf().UMId();
		// work starts in two hours, so the sign-in reminder is the next alarm whatever the time of day
		java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm");
		long now = System.currentTimeMillis();
		// The key joins the organisation id and UMId with an underscore, and the value is JSON
		// with HH:mm times two and three hours ahead; at 09:15 it stores 11:15 and 12:15, and at
		// 23:00 it stores 01:00 and 02:00.
		app.getSharedPreferences("signscope", 0).edit().putString(MyApp.myApp.getOrgid() + "_" + umid,
				new JSONObject().put("workstart", hm.format(now + 7200000)).put("workend", hm.format(now + 10800000)).toString()).commit();
		ActivityController<PushWarnActivity> c = Robolectric.buildActivity(PushWarnActivity.class).setup();
		((Switch) c.get().findViewById(R.id.sw_signwork)).setChecked(true);
		// The alarm is looked up only after pause, so the switch's effect is expected to be
		// applied by then.
		c.pause();

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertNotNull(alarm);
		// Cancelling first removes this alarm from the shadow's list, so a matching alarm found at
		// the end must have been scheduled again by the broadcast.
		am.cancel(alarm.operation);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is looked up by the saved intent's alarmtype extra, with 0 if the extra
		// is absent.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(
				shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmtype", 0));
		assertNotNull(n);
		assertEquals("亲~上班记得要签到(⊙o⊙)", shadowOf(n).getContentText().toString());
		// The rescheduled alarm is found by comparing operations, so it must reuse the same
		// PendingIntent.
		assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(a -> a.operation.equals(alarm.operation)));
	}
}
