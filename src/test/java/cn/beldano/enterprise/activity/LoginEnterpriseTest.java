package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
		LoginEnterprise a = Robolectric.buildActivity(LoginEnterprise.class).setup().get();
		((EditText) a.findViewById(R.id.enter_username)).setText("13800000001@1024");
		((EditText) a.findViewById(R.id.enter_password)).setText("");
		a.findViewById(R.id.enter_login).performClick();
		assertEquals("密码不可为空", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
