/*
 * Robolectric tests for the feedback screen. The send helper builds the screen, types the text,
 * focuses the field and taps the title bar's right button. Non-blank text reaches account 800
 * through StandIn, shows the success toast and finishes the screen. Blank text only shows a prompt
 * and leaves MyApp.myApp.messageId unchanged.
 */
package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.beldano.um3.data.MyApp;
import cn.beldano.umlxe.R;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	private FeedBackActivity send(String text) {
		FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		EditText input = (EditText) a.findViewById(R.id.edittext_feedback);
		input.setText(text);
		// The field is given focus, so the screen has a focused view when the tap arrives, as it
		// would after typing.
		shadowOf(a).setCurrentFocus(input);
		a.findViewById(R.id.titlebar_right_button).performClick();
		return a;
	}

	@Test
	public void feedbackTextIsSentToTheServiceAccount() throws Exception {
		// StandIn is started before the screen and stopped in finally, so it does not outlive a
		// failing test.
		StandIn s = new StandIn();
		try {
			FeedBackActivity a = send("请增加夜间模式");
			assertEquals(a.getString(R.string.feedback_succ_prompt), ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
			assertEquals("请增加夜间模式", s.messageTo(800));
		} finally {
			s.stop();
		}
	}

	@Test
	public void blankFeedbackIsRefused() {
		// The message id is taken first; if it is unchanged afterwards, no message was created for
		// the blank text.
		int id = MyApp.myApp.messageId;
		FeedBackActivity a = send("");
		assertEquals(id, MyApp.myApp.messageId);
		assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
