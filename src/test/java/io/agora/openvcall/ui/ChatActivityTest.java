/*
 * Drives MyApp.goVideoChat, catches the Intent it starts, and builds a ChatActivity from it. The
 * test waits for the "waiting for the other side" state and checks the channel kept in the shared
 * worker thread's EngineConfig. It then hangs up, runs the activity's lifecycle to destroy, and
 * waits for the channel to be cleared.
 */
package io.agora.openvcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.beldano.um3.data.MyApp;
import cn.beldano.umlxe.R;
import io.agora.openvcall.BroadAGApplication;
import io.agora.openvcall.model.EngineConfig;

/** The video call MyApp.goVideoChat opens joins its channel and leaves it on hang-up. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * Polls the condition every 20 ms and fails with "timed out" after 10 s. Each pass idles the
	 * main looper, so work posted to the UI thread, such as the call-state text, actually runs.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void chatJoinsAndLeavesItsChannel() throws Exception {
		MyApp.myApp.goVideoChat(10002, "李四", "13800000002", "5f0c-77aa");
		Intent in = shadowOf(MyApp.myApp).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), in.getComponent().getClassName());

		ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, in).setup();
		final ChatActivity chat = c.get();
		final EngineConfig config = BroadAGApplication.shared().getWorkerThread().getEngineConfig();
		waitFor(() -> "等待对方加入...".equals(((TextView) chat.findViewById(R.id.call_state)).getText().toString()));
		// The channel given to goVideoChat as "5f0c-77aa" is stored upper-cased.
		assertEquals("5F0C-77AA", config.mChannel);
		// The header shows the name and phone passed to goVideoChat, joined by a colon.
		assertEquals("李四:13800000002", ((TextView) chat.findViewById(R.id.channel_name)).getText().toString());

		chat.findViewById(R.id.hang_up).performClick();
		assertTrue(chat.isFinishing());
		// Hang-up only marks the activity finishing, so the test drives pause, stop and destroy
		// itself before it waits for the channel to clear.
		c.pause().stop().destroy();
		waitFor(() -> config.mChannel == null);
		assertNull(config.mChannel);
		// The worker thread belongs to the BroadAGApplication.shared() singleton, so without this
		// a later test in the same JVM would find it still set up.
		BroadAGApplication.shared().deInitWorkerThread();
	}
}
