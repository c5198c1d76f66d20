/*
 * Checks that the boot receiver starts UMService only when the app's auto-run flag is set, by
 * calling onReceive directly and reading what the shadow application recorded.
 */
package cn.beldano.um3.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;

/** After boot, UMService is started only when auto-run is on. */
@RunWith(RobolectricTestRunner.class)
public class AutoRunBroadcastTest {

	private Intent bootAndWait(boolean autoRun) {
		MyApp.myApp.isAutoRun = autoRun;
		// Clears starts left by earlier calls, so a null result below means this boot started
		// nothing.
		shadowOf(MyApp.myApp).clearStartedServices();
		new AutoRunBroadcast().onReceive(MyApp.myApp, new Intent("android.intent.action.BOOT_COMPLETED"));
		// Runs main-looper work that falls due within the next ten seconds, so a delayed start is
		// also seen.
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		return shadowOf(MyApp.myApp).getNextStartedService();
	}

	@Test
	public void bootStartsUMServiceWhenAutoRunIsOn() {
		assertEquals(UMService.class.getName(), bootAndWait(true).getComponent().getClassName());
	}

	@Test
	public void bootStartsNothingWhenAutoRunIsOff() {
		assertNull(bootAndWait(false));
	}
}
