package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.view.InvalidSignDialog;
import cn.beldano.umlxe.R;

/**
 * Sign-in with the organisation's place, radius and hours from the server: inside the radius it is
 * sent; outside it the screen holds it back for confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class SignWorkMainTest {

	private EntServer s;

	@Before
	public void setUp() throws Exception {
		s = new EntServer();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private static void fix(double lat, double lng) {
		BDLocation l = new BDLocation();
		l.setLatitude(lat);
		l.setLongitude(lng);
		LocationClient.setLastLocation(l);
	}

	@Test
	public void signInInsideRadiusIsSentAndOutsideIsHeldBack() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MyApp.myApp.enterprise.getSignScope.sendSignScopeRequest(s.org, s.me); // as after a login
		EntServer.waitFor("sign-in settings", () -> !app.getSharedPreferences("signscope", 0).getString(s.org + "_" + s.me, "").isEmpty());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(31.2309, 121.4737); // about 56 m from the organisation's sign-in point, radius 300 m
		SignWorkMain a = Robolectric.buildActivity(SignWorkMain.class).setup().get();
		TextView prompt = (TextView) a.findViewById(R.id.scope_prompt_signwork_main);
		EntServer.waitFor("fix inside", () -> "当前已在考勤范围内".equals(prompt.getText().toString()));
		assertTrue(((TextView) a.findViewById(R.id.date_signwork_main)).getText().toString().endsWith("考勤：09:00-18:00"));
		// the network time (the Date header of www.baidu.com, served on port 80 by the standalone
		// server only): 08:00 today, before the work start
		Calendar early = Calendar.getInstance();
		early.set(Calendar.HOUR_OF_DAY, 8);
		early.set(Calendar.MINUTE, 0);
		ReflectionHelpers.setField(a, "nowtime", early.getTimeInMillis());

		a.findViewById(R.id.sign_come).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // no network time: the 3 s fallback sends
		EntServer.waitFor("sign-in stored", () -> s.rows("sign").size() == 1);
		JSONObject stored = s.rows("sign").get(0);
		assertEquals(0, stored.optInt("type"));
		assertEquals(0, stored.optInt("effective"));
		EntServer.waitFor("answer marks the record synced", () -> MyApp.db.findAllByWhere(SignWorkRecordBean.class,
				"guid = '" + stored.optString("guid") + "'").get(0).isLocalStatus());

		a.findViewById(R.id.shuaxin).performClick();
		fix(31.33, 121.4737); // about 11 km away
		EntServer.waitFor("fix outside", () -> "当前未在考勤范围内".equals(prompt.getText().toString()));
		a.findViewById(R.id.sign_come).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		EntServer.waitFor("held back", () -> ShadowDialog.getLatestDialog() instanceof InvalidSignDialog);
		Thread.sleep(500);
		assertEquals(1, s.rows("sign").size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The record is dated with the network time that answers the sign-in, not an earlier one. */
	@Test
	public void signInTakesTheNetworkTimeOfItsAnswer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(31.2309, 121.4737);
		SignWorkMain a = Robolectric.buildActivity(SignWorkMain.class).setup().get();
		Calendar now = Calendar.getInstance();
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		Calendar earlier = (Calendar) now.clone();
		earlier.add(Calendar.HOUR_OF_DAY, -1);
		ReflectionHelpers.setField(a, "nowtime", earlier.getTimeInMillis()); // fetched when the screen opened

		a.findViewById(R.id.ln_meet).performClick(); // a category whose time is not checked against working hours
		a.findViewById(R.id.sign_come).performClick();
		a.onResponseNetworkTime(now.getTime()); // the network time answers within the 3 s
		shadowOf(Looper.getMainLooper()).idle();
		EntServer.waitFor("sign-in stored", () -> s.rows("sign").size() == 1);
		assertEquals(now.getTimeInMillis(), MyApp.db.findAll(SignWorkRecordBean.class).get(0).getDate());
	}
}
