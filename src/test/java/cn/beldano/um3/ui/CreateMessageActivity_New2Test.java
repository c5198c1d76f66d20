package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.beldano.um3.data.Message;

@RunWith(RobolectricTestRunner.class)
public class CreateMessageActivity_New2Test {

	@Test
	public void messageToAPeerIsSentAndListed() throws Exception {
		StandIn s = new StandIn();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			CreateMessageActivity_New2.sendMessageToMyApp(s.peer, "明天九点开会", "13800000002", "李四", 0, 0);
			assertEquals("明天九点开会", s.messageTo(s.peer));
			Message conv = main.msgData.get(0);
			assertEquals("" + s.peer, conv.umid());
			assertEquals("明天九点开会", conv.lastContent());
		} finally {
			s.stop();
		}
	}
}
