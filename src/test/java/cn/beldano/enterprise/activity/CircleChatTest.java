/*
 * Exercises Circle_Chat against an EntServer created for each test, each test adding a circle with
 * the current user and one peer through EntFixture. Messages sent from the screen are checked on
 * the server as content prefixed by a number and a colon: 0 for the text, 2 for the picture, whose
 * stored file the server also returns. Local state is read back through CircleMessagesDB, CircleDB
 * and PersonalInforDB. Besides sending text and a picture, the tests cover drafts saved on pause,
 * a log sent once, a long history page, a rename, back with nothing focused, link underlining and
 * sending one's own card.
 */
package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlxe.R;
import server.EntFixture;

/** Group chat: a text and a picture sent in a circle reach the server. */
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
		// The text reaches the server asynchronously, so the server's message list is polled.
		EntServer.waitFor("text", () -> EntFixture.circleMessages(s.server, circle).contains("0:下午三点开会"));

		// a picture picked in the gallery, on a device whose card has free space
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File pic = new File(MyApp.myApp.getCacheDir(), "photo.png");
		// ImageIO writes a real 8×8 PNG, so its bytes can be compared with the file the server
		// ends up storing.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pic);
		// registerStats gives the external storage directory 1000 blocks, all free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// The gallery's reply is delivered by calling onActivityResult directly, with one path in
		// imagelist and thumbnail set to false.
		chat.onActivityResult(Circle_Chat.REQUEST_GRALLY, Activity.RESULT_OK,
				new Intent().putExtra("imagelist", new String[] { pic.getPath() }).putExtra("thumbnail", false));
		EntServer.waitFor("picture", () -> EntFixture.circleMessages(s.server, circle).size() == 2);
		List<String> sent = EntFixture.circleMessages(s.server, circle);
		assertEquals("2:", sent.get(1).substring(0, 2));
		// What follows "2:" names the stored file, and its bytes must equal the picked file
		// exactly, so the picture was sent unchanged.
		assertArrayEquals(Files.readAllBytes(pic.toPath()), EntFixture.file(s.server, sent.get(1).substring(2)));
	}

	private ActivityController<Circle_Chat> open(int circle, Intent extra) {
		return Robolectric.buildActivity(Circle_Chat.class,
				extra.putExtra("circleid", circle).putExtra("circlename", "项目群")).setup();
	}

	private String draft(int circle) {
		CircleMessagesDB db = new CircleMessagesDB(MyApp.myApp);
		db.open();
		// queryContent for the circle is where the tests expect the draft, prefixed with [草稿].
		return db.queryContent(circle, 1);
	}

	@Test
	public void draftKeepsTheLatestText() throws Exception {
		int circle = EntFixture.addCircle(s.server, "项目群", s.me, s.peer);
		ActivityController<Circle_Chat> c = open(circle, new Intent());
		EditText box = (EditText) c.get().findViewById(R.id.editText_messageDetail);
		box.setText("第一稿");
		// The first pause stores 第一稿; the later destroy must replace it with 第二稿 rather than keep
		// the first.
		c.pause().resume();
		box.setText("第二稿");
		c.pause().stop().destroy();
		assertEquals("[草稿]第二稿", draft(circle));

		// the chat opens with that draft; a message is sent, then other text left in the box
		c = open(circle, new Intent());
		box = (EditText) c.get().findViewById(R.id.editText_messageDetail);
		box.setText("收到");
		c.get().findViewById(R.id.send_message).performClick();
		// Typing 第三稿 after a send and then pausing checks that the draft follows what is left in
		// the box after sending.
		box.setText("第三稿");
		c.pause();
		assertEquals("[草稿]第三稿", draft(circle));
	}

	@Test
	public void logSummaryIsSentOnce() throws Exception {
		int circle = EntFixture.addCircle(s.server, "项目群", s.me, s.peer);
		LXLogBean log = new LXLogBean();
		log.setTitle("周报");
		log.setContent("本周完成接口联调");
		// The log passed under logbean is sent as one message when the chat opens.
		ActivityController<Circle_Chat> c = open(circle, new Intent().putExtra("logbean", log));
		EntServer.waitFor("log", () -> EntFixture.circleMessages(s.server, circle).size() == 1);
		c.pause().resume(); // back from the gallery
		Thread.sleep(500); // time for a second copy to reach the server
		// Still one message means the resume did not send the log again.
		assertEquals(1, EntFixture.circleMessages(s.server, circle).size());
	}

	@Test
	public void longHistoryArrives() throws Exception {
		int circle = EntFixture.addCircle(s.server, "项目群", s.me, s.peer);
		StringBuilder text = new StringBuilder();
		// Each pass adds the 14-character phrase, so the loop stops after 43 passes at 602
		// characters, about 1.8 KB in UTF-8.
		while (text.length() < 600) {
			text.append("今天的会议纪要已经整理好了，");
		}
		for (int i = 0; i < 20; i++) { // a page of 20 long messages: a reply of over 32 KB
			// The index in front keeps the 20 contents distinct; 20 of them make a reply of about
			// 36 KB.
			EntFixture.addCircleMessage(s.server, circle, s.peer, i + text.toString());
		}
		open(circle, new Intent());
		CircleMessagesDB db = new CircleMessagesDB(MyApp.myApp);
		db.open();
		// All 20 rows in the first queried page show that the whole long reply was read and
		// stored.
		EntServer.waitFor("history", () -> db.queryCircleDataByQueryTimes(circle, 1).size() == 20);
	}

	@Test
	public void titleFollowsARename() throws Exception {
		int circle = EntFixture.addCircle(s.server, "项目群", s.me, s.peer);
		CircleDB cdb = new CircleDB(MyApp.myApp).open();
		// The circle is put into the local CircleDB first, so the rename below has a row to
		// change.
		cdb.insertOneData(circle, "项目群", s.me, System.currentTimeMillis(), 0, 2, 0, 0, 1, "", 1, s.org, 0);
		ActivityController<Circle_Chat> c = open(circle, new Intent());
		c.pause();
		cdb.updateCircleNamebyCircleId(circle, "产品群");
		// The rename happens while the screen is paused, so resume must read the name again rather
		// than keep the one from creation.
		c.resume();
		String title = ((TextView) c.get().findViewById(R.id.big_title)).getText().toString();
		// startsWith allows for further text after the name in the title.
		assertTrue(title, title.startsWith("产品群"));
	}

	@Test
	public void backWithNothingFocused() throws Exception {
		int circle = EntFixture.addCircle(s.server, "项目群", s.me, s.peer);
		Circle_Chat chat = open(circle, new Intent()).get();
		View focused = chat.getCurrentFocus();
		if (focused != null) {
			focused.clearFocus();
		}
		assertEquals(null, chat.getCurrentFocus());
		// Back is pressed with no focused view, and the screen must still finish.
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void linkIsUnderlined() throws Exception {
		int circle = EntFixture.addCircle(s.server, "项目群", s.me, s.peer);
		Circle_Chat chat = open(circle, new Intent()).get();
		((EditText) chat.findViewById(R.id.editText_messageDetail)).setText("资料在 www.example.com 上");
		chat.findViewById(R.id.send_message).performClick();
		EntServer.waitFor("text", () -> EntFixture.circleMessages(s.server, circle).size() == 1);
		// The row is built from the adapter's last item, the message just sent, with no convert
		// view or parent.
		View row = chat.adapter.getView(chat.adapter.getCount() - 1, null, null);
		CharSequence text = ((TextView) row.findViewById(R.id.chat_self_text)).getText();
		assertEquals("资料在 www.example.com 上", text.toString());
		assertTrue(text instanceof Spanned
				&& ((Spanned) text).getSpans(0, text.length(), UnderlineSpan.class).length == 1);
	}

	/** My own card, saved with an email but no landline: the others read the email as the email. */
	@Test
	public void ownCardWithoutPhoneKeepsItsFields() throws Exception {
		int circle = EntFixture.addCircle(s.server, "项目群", s.me, s.peer);
		PersonalInfor mine = new PersonalInfor();
		mine.setName("张三");
		mine.setSex("1");
		mine.setMobile("13800000001");
		mine.setEmail("zhangsan@example.com");
		PersonalInforDB db = new PersonalInforDB(MyApp.myApp);
		db.open();
		// My own record goes into PersonalInforDB with mobile and email set and no landline.
		db.inserOneData(mine, 0);
		db.close();
		MyApp.myApp.myName = "张三"; // as the data load after the login sets it (GetServerDataReq)
		ActivityController<Circle_Chat> c = open(circle, new Intent());
		// my own card picked (contact id 0); the chat is left at once, its card row not drawn
		c.get().onActivityResult(Circle_Chat.REQUEST_PERSONAL_CARD, Activity.RESULT_OK, new Intent()
				.putExtra("umid", s.me).putExtra("number", "13800000001").putExtra("name", "张三"));
		c.pause().stop().destroy();
		// The card still reaches the server after the screen is destroyed.
		EntServer.waitFor("card", () -> EntFixture.circleMessages(s.server, circle).size() == 1);
		String sent = EntFixture.circleMessages(s.server, circle).get(0);
		// as a colleague's chat reads the card
		PersonalInfor card = PersonalCardToolKit.spilitToPersonalInfor(sent.substring(sent.indexOf(':') + 1));
		assertEquals("13800000001", card.getMobile());
		assertEquals("zhangsan@example.com", card.getEmail());
	}
}
