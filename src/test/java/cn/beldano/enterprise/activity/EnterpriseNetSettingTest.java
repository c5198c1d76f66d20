/*
 * Drives the server-setting screen under Robolectric: each test fills the host and port fields and
 * taps save through the open helper, then checks the "UMConfiguration" preferences, the field
 * hints and whether the login screen was started.
 */
package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.beldano.umlxe.R;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseNetSettingTest {

	/**
	 * The "ip" preference as it stood after set-up and before save was tapped, or null if none was
	 * stored; the refusal tests compare against it to show that nothing was written.
	 */
	private String savedIp;

	private EnterpriseNetSetting open(String host, String port) {
		EnterpriseNetSetting a = Robolectric.buildActivity(EnterpriseNetSetting.class).setup().get();
		// Read before the fields are filled and save is clicked, so it holds the value from before
		// this screen could write anything.
		savedIp = a.getSharedPreferences("UMConfiguration", 0).getString("ip", null);
		((EditText) a.findViewById(R.id.enterprise_net_address)).setText(host);
		((EditText) a.findViewById(R.id.enterprise_net_port)).setText(port);
		a.findViewById(R.id.save_button).performClick();
		return a;
	}

	@Test
	public void savesHostAndPortThenGoesToLogin() {
		EnterpriseNetSetting a = open("127.0.0.1", "4666");
		SharedPreferences sp = a.getSharedPreferences("UMConfiguration", 0);
		assertEquals("127.0.0.1", sp.getString("ip", null));
		// The port is stored as an int, so "4666" must have been parsed as a number.
		assertEquals(4666, sp.getInt("port", 0));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginEnterprise.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void blankHostIsRefused() {
		EnterpriseNetSetting a = open("", "4666");
		EditText host = (EditText) a.findViewById(R.id.enterprise_net_address);
		// A blank host is reported through the field's hint, not a toast, so the hint text is what
		// the test checks.
		assertEquals("网址或IP地址为空", host.getHint().toString());
		assertEquals(savedIp, a.getSharedPreferences("UMConfiguration", 0).getString("ip", null));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void portTooLongForANumberIsRefused() {
		// Eleven digits, 46664666466, exceed the int maximum of 2147483647, so this port cannot be
		// read as an int.
		EnterpriseNetSetting a = open("127.0.0.1", "46664666466");
		EditText port = (EditText) a.findViewById(R.id.enterprise_net_port);
		assertEquals("端口号不正确", port.getHint().toString());
		assertEquals(savedIp, a.getSharedPreferences("UMConfiguration", 0).getString("ip", null));
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
