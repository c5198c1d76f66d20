/*
 * Checks that tapping the auto-run row on the settings screen flips MyApp.isAutoRun and stores the
 * new value, so that reloading the config restores it.
 */
package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.beldano.um3.data.MyApp;
import cn.beldano.umlxe.R;

@RunWith(RobolectricTestRunner.class)
public class UMSystemSetting_NewTest {

	@Test
	public void autoRunSettingSurvivesARestart() {
		MyApp app = MyApp.myApp;
		boolean before = app.isAutoRun;
		UMSystemSetting_New a = Robolectric.buildActivity(UMSystemSetting_New.class).setup().get();
		a.findViewById(R.id.systemset_autorun_layout).performClick();
		assertEquals(!before, app.isAutoRun);
		// A restart reads the settings back from the preferences.
		app.isAutoRun = before;
		// The field was put back by hand, so only the stored preference can make the next
		// assertion see the flipped value.
		app.loadConfig(app);
		assertEquals(!before, app.isAutoRun);
	}
}
