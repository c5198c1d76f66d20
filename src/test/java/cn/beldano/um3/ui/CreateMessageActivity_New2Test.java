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
import cn.beldano.um3.data.MyApp;
import cn.beldano.umlxe.R;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CreateMessageActivity_New2Test {

	private MainActivity main;

	private CreateMessageActivity_New2 compose(String text) {
		MyApp.myApp.connNotificationState = 2;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent to = new Intent().putExtra("number", "13800000002").putExtra("umid", 1002).putExtra("name", "李四");
		CreateMessageActivity_New2 a = Robolectric.buildActivity(CreateMessageActivity_New2.class, to).setup().get();
		((EditText) a.findViewById(R.id.messageET_createMessage)).setText(text);
		a.findViewById(R.id.send_createMessage).performClick();
		return a;
	}

	@Test
	public void messageToAPeerIsSentAndListed() throws Exception {
		StandInServer s = StandIn.start();
		try {
			compose("明天九点开会");
			assertEquals("明天九点开会", StandIn.messageTo(s, 1002));
			Message conv = main.msgData.get(0);
			assertEquals("1002", conv.umid());
			assertEquals("明天九点开会", conv.lastContent());
		} finally {
			s.stop();
		}
	}

	@Test
	public void blankMessageIsNotSent() {
		CreateMessageActivity_New2 a = compose("");
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(main.msgData.isEmpty());
		assertFalse(a.isFinishing());
	}
}
