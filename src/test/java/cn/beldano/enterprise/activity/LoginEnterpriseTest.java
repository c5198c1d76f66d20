/*
 * Checks that the login and forgot-password screens refuse bad input on the spot. Each test fills
 * the fields or passes an account extra, taps the button and reads the latest toast; the login
 * tests also check that no next screen was started.
 */
package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.beldano.umlxe.R;

@RunWith(RobolectricTestRunner.class)
public class LoginEnterpriseTest {

	@Test
	public void blankPasswordIsRefusedByTheScreen() {
		// No server is set up in this class, and the refusal is read straight after the click with
		// no looper wait.
		LoginEnterprise a = Robolectric.buildActivity(LoginEnterprise.class).setup().get();
		((EditText) a.findViewById(R.id.enter_username)).setText("13800000001@1024");
		((EditText) a.findViewById(R.id.enter_password)).setText("");
		a.findViewById(R.id.enter_login).performClick();
		assertEquals("密码不可为空", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	/** A letter in the organisation number after the "@" is refused, on login and on 忘记密码. */
	@Test
	public void nonNumericOrgNumberIsRefusedByTheScreen() {
		LoginEnterprise a = Robolectric.buildActivity(LoginEnterprise.class).setup().get();
		((EditText) a.findViewById(R.id.enter_username)).setText("13800000001@10o1");
		((EditText) a.findViewById(R.id.enter_password)).setText("123456");
		// In "10o1" the part after the "@" holds the letter o, and the screen refuses it with the
		// empty-org-number message.
		a.findViewById(R.id.enter_login).performClick();
		assertEquals("组织号不可为空", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void nonNumericOrgNumberIsRefusedByForgetPassword() {
		// The forgot-password screen reads the account from the "account" extra, and its
		// validate-code button checks the same org number with its own message text.
		Intent i = new Intent().putExtra("account", "13800000001@10o1");
		ForgetPassword f = Robolectric.buildActivity(ForgetPassword.class, i).setup().get();
		f.findViewById(R.id.validateCode).performClick();
		assertEquals("组织号不能为空！", ShadowToast.getTextOfLatestToast());
	}
}
