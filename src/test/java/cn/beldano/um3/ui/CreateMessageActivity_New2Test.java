package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.beldano.um3.data.Message;
import cn.beldano.umlxe.R;

@RunWith(RobolectricTestRunner.class)
public class CreateMessageActivity_New2Test {

	private MainActivity main;

	private CreateMessageActivity_New2 compose(int umid, String text) {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent to = new Intent().putExtra("number", "13800000002").putExtra("umid", umid).putExtra("name", "李四");
		CreateMessageActivity_New2 a = Robolectric.buildActivity(CreateMessageActivity_New2.class, to).setup().get();
		((EditText) a.findViewById(R.id.messageET_createMessage)).setText(text);
		a.findViewById(R.id.send_createMessage).performClick();
		return a;
	}

	@Test
	public void messageToAPeerIsSentAndListed() throws Exception {
		StandIn s = new StandIn();
		try {
			compose(s.peer, "明天九点开会");
			assertEquals("明天九点开会", s.messageTo(s.peer));
			Message conv = main.msgData.get(0);
			assertEquals("" + s.peer, conv.umid());
			assertEquals("明天九点开会", conv.lastContent());
		} finally {
			s.stop();
		}
	}

	@Test
	public void blankMessageIsNotSent() {
		CreateMessageActivity_New2 a = compose(10002, "");
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(main.msgData.isEmpty());
		assertFalse(a.isFinishing());
	}
}
