package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import cn.beldano.um3.data.MyApp;
import cn.beldano.umlxe.R;
import server.EntFixture;

/** Group chat (issue 10): a text and a picture sent in a circle reach the server. */
@RunWith(RobolectricTestRunner.class)
public class CircleChatTest {

	private EntServer s;

	@Before
	public void setUp() throws Exception {
		s = new EntServer();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void textAndPictureAreSent() throws Exception {
		int circle = EntFixture.addCircle(s.server, "项目群", s.me, s.peer);
		Circle_Chat chat = Robolectric.buildActivity(Circle_Chat.class,
				new Intent().putExtra("circleid", circle).putExtra("circlename", "项目群")).setup().get();
		((EditText) chat.findViewById(R.id.editText_messageDetail)).setText("下午三点开会");
		chat.findViewById(R.id.send_message).performClick();
		EntServer.waitFor("text", () -> EntFixture.circleMessages(s.server, circle).contains("0:下午三点开会"));

		// a picture picked in the gallery, on a device whose card has free space
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File pic = new File(MyApp.myApp.getCacheDir(), "photo.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pic);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		chat.onActivityResult(Circle_Chat.REQUEST_GRALLY, Activity.RESULT_OK,
				new Intent().putExtra("imagelist", new String[] { pic.getPath() }).putExtra("thumbnail", false));
		EntServer.waitFor("picture", () -> EntFixture.circleMessages(s.server, circle).size() == 2);
		List<String> sent = EntFixture.circleMessages(s.server, circle);
		assertEquals("2:", sent.get(1).substring(0, 2));
		assertArrayEquals(Files.readAllBytes(pic.toPath()), EntFixture.file(s.server, sent.get(1).substring(2)));
	}
}
