package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cn.beldano.um3.protocol.Protocol_audio;
import cn.beldano.um3.service.UMService;
import cn.beldano.umlxe.R;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	@Test
	public void callInviteOpensTheCallScreenAndHangUpEndsIt() {
		UMService s = Robolectric.buildService(UMService.class).create().get();
		s.onGetAudioMsg(1002, 1, 0, Protocol_audio.RoleType.ResponseRole);
		Intent invite = shadowOf(s).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals(7, invite.getIntExtra("type", 0));

		CallActivity call = Robolectric.buildActivity(CallActivity.class, invite).setup().get();
		call.findViewById(R.id.refuseOrHangUp_call).performClick();
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(call.isFinishing());
	}

	@Test
	public void anInviteComingOverUdpAndTcpOpensOneCallScreen() {
		UMService s = Robolectric.buildService(UMService.class).create().get();
		s.onGetAudioMsg(1002, 1, 0, Protocol_audio.RoleType.ResponseRole);
		s.onGetAudioMsg(1002, 1, 0, Protocol_audio.RoleType.ResponseRole); // before the screen is created
		assertEquals(CallActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(s).getNextStartedActivity());
	}
}
