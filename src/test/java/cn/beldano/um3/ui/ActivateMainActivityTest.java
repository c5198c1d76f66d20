package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.um3.data.DataManager;

@RunWith(RobolectricTestRunner.class)
public class ActivateMainActivityTest {

	@Before
	public void grant() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void guidePagesAreSkippedOncePassed() {
		ActivateMainActivity.saveShowGuidepage(true);
		ActivateMainActivity a = Robolectric.buildActivity(ActivateMainActivity.class).setup().get();
		Intent direct = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginEnterprise.class.getName(), direct.getComponent().getClassName());
	}

	@Test
	public void anotherSimResetsTheUmid() {
		RuntimeEnvironment.getApplication().getSharedPreferences("UM2config", 0).edit()
				.putString("IMSI", "460001111111111").commit();
		DataManager.getInstance().mySelf().setUMId(1001);
		Robolectric.buildActivity(ActivateMainActivity.class).setup();
		assertEquals(0, DataManager.getInstance().mySelf().UMId());
	}
}
