/*
 * Walks the app's first screens under Robolectric with every requested permission granted. The
 * launcher activity must start UMService, its login button must open LoginEnterprise, and that
 * screen's cloud setting view must open EnterpriseNetSetting. Each step reads the next intent the
 * shadow application recorded, so the checks depend on the order of the clicks.
 */
package cn.beldano.um3;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.beldano.enterprise.activity.EnterpriseNetSetting;
import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.umlxe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The start: launcher (permissions granted, guide pages) → login screen → private-cloud link. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherLeadsToLoginAndItsPrivateCloudLink() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UMService.umService = null; // a service left by an earlier test in this JVM
		// Grants each permission the package lists as requested, before the launcher is built.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), 4096).requestedPermissions);
		ActivateMainActivity launcher = Robolectric.buildActivity(ActivateMainActivity.class).setup().get();
		// Creating the launcher must have started the service; getNextStartedService takes that
		// start off the recorded queue.
		assertEquals(UMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		launcher.findViewById(R.id.loginBtn).performClick();
		Intent toLogin = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginEnterprise.class.getName(), toLogin.getComponent().getClassName());

		// Builds the login screen from the very intent the launcher sent, so any extras it carries
		// reach the activity.
		LoginEnterprise login = Robolectric.buildActivity(LoginEnterprise.class, toLogin).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull((EditText) login.findViewById(R.id.enter_username));
		assertNotNull((EditText) login.findViewById(R.id.enter_password));
		login.findViewById(R.id.cloud_setting).performClick();
		assertEquals(EnterpriseNetSetting.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
