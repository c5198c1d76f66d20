/*
 * Robolectric tests for the activation flow's first screens. Before each test the shadow
 * application is granted the runtime permissions, so code that checks them sees them granted. One
 * test stores the guide-page flag and expects setup to start LoginEnterprise. One stores an IMSI
 * under UM2config and expects setup to zero the UM id. One broadcasts a received SMS to the
 * verification-code screen and expects the code field to stay empty.
 */
package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.um3.data.DataManager;

@RunWith(RobolectricTestRunner.class)
public class ActivateMainActivityTest {

	@Before
	public void grant() {
		// The permissions are granted on the shadow of the one application that every activity in
		// the test is built against.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void guidePagesAreSkippedOncePassed() {
		// The flag is saved before the activity is built, so the read that setup performs already
		// sees it.
		ActivateMainActivity.saveShowGuidepage(true);
		ActivateMainActivity a = Robolectric.buildActivity(ActivateMainActivity.class).setup().get();
		// getNextStartedActivity removes the intent it returns. If nothing was started it returns
		// null, and the next line then fails with a NullPointerException rather than an assertion.
		Intent direct = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginEnterprise.class.getName(), direct.getComponent().getClassName());
	}

	@Test
	public void anotherSimResetsTheUmid() {
		// commit() writes synchronously, so the IMSI is stored before setup reads the preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("UM2config", 0).edit()
				.putString("IMSI", "460001111111111").commit();
		// The UM id is set to a non-zero value first, so a result of 0 can only come from the
		// activity resetting it.
		DataManager.getInstance().mySelf().setUMId(1001);
		Robolectric.buildActivity(ActivateMainActivity.class).setup();
		assertEquals(0, DataManager.getInstance().mySelf().UMId());
	}

	/** An SMS that names a code but not as "验证码：1234" leaves the code field as it is. */
	@Test
	public void anSmsWithoutTheCodeFormLeavesTheCodeField() {
		Activate_VerificationcodeActivity a = Robolectric.buildActivity(Activate_VerificationcodeActivity.class).setup().get();
		// UTF-16BE gives two bytes per character here, so these 10 characters give 20 bytes, and
		// that count becomes the header's last byte.
		byte[] text = "您的验证码是1234".getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream(); // as delivered: sender 1069, UCS-2 text
		// Only the header's last byte is computed: text.length, the length of the user data in
		// bytes. The write copies all 16 header bytes from offset 0.
		pdu.write(new byte[] {0, 4, 4, (byte) 0x81, 0x01, (byte) 0x96, 0, 8, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length}, 0, 16);
		pdu.write(text, 0, text.length);
		// "pdus" holds one PDU and "format" names 3gpp, the two extras that the platform's
		// SMS-received broadcast carries.
		a.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
		// The broadcast is delivered through the main looper, so the receiver has run only after
		// it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", a.codeEdit.getText().toString());
	}
}
