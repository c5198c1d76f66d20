package cn.beldano.umlx.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.ui.message.SendPersonalCard;
import cn.beldano.umlx.data.UnityDB.UnityContactDB;
import cn.beldano.umlx.data.UnityDB.UnityContactDataBean;
import cn.beldano.umlx.UmlxStandIn;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

/** The contact hub against the stand-in server: its chat page sends a message to the contact. */
@RunWith(RobolectricTestRunner.class)
public class MultiCardJobTest {

	private UmlxStandIn s;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	private <T extends Activity> T open(Class<T> c, Intent in) {
		ActivityController<T> ac = Robolectric.buildActivity(c, in);
		screens.add(ac);
		return ac.setup().get();
	}

	@Before
	public void setUp() throws Exception {
		MyApp.myApp = (MyApp) RuntimeEnvironment.getApplication();
		s = new UmlxStandIn();
	}

	@After
	public void tearDown() {
		// The chat page would stay in LXMultiMessageDetail.act, which message updates of later tests
		// reach. Paused first: its onPause checks the voice message player.
		for (ActivityController<?> ac : screens) {
			ac.pause().stop().destroy();
		}
		s.stop();
	}

	@Test
	public void chatPageSendsMessage() throws Exception {
		Activity contacts = Robolectric.buildActivity(Activity.class).setup().get();
		// As the message list opens a conversation: the contact's extras, then the hub.
		Intent conversation = new Intent().putExtra("number", "13800000002").putExtra("name", "李四").putExtra("umid", s.peer);
		MultiCardUtils.go(contacts, conversation, LXMultiCard.MultiCardType.Msg, "李四", "13800000002", s.peer, "", false);
		Intent opened = shadowOf(contacts).getNextStartedActivity();
		assertEquals(LXMultiCard.class.getName(), opened.getComponent().getClassName());
		// The hub shows its chat page with its own intent (LXMultiCard.addView); Robolectric has no
		// LocalActivityManager, so the page is started here the same way.
		LXMultiMessageDetail chat = open(LXMultiMessageDetail.class,
				new Intent(opened).setClass(contacts, LXMultiMessageDetail.class));
		((EditText) chat.findViewById(R.id.editText_messageDetail)).setText("明天九点开会");
		chat.findViewById(R.id.send_message).performClick();
		UmlxStandIn.await(() -> s.messageTo(s.peer) != null);
		assertEquals("明天九点开会", s.messageTo(s.peer));
		((EditText) chat.findViewById(R.id.editText_messageDetail)).setText("带上报告");
		chat.findViewById(R.id.send_message).performClick();
		// the chat shows both messages on its screen
		UmlxStandIn.await(() -> chat.messageDetailList.getCount() == 2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, chat.messageDetailList.getChildCount());

		// The hub's card page for the same contact.
		LXMultiCardPersonalCard card = open(LXMultiCardPersonalCard.class,
				new Intent(opened).setClass(contacts, LXMultiCardPersonalCard.class));
		assertEquals("李四", card.panel.name.getText().toString());
	}

	@Test
	public void cardPageShowsTheColleaguesHeadPicture() throws Exception {
		// The colleague has set a head picture on the server (a 6 x 4 PNG).
		Bitmap pic = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		pic.compress(Bitmap.CompressFormat.PNG, 100, png);
		Object store = ReflectionHelpers.getField(s.server, "store");
		Object user = ReflectionHelpers.callInstanceMethod(store, "user", ClassParameter.from(int.class, s.peer));
		ReflectionHelpers.setField(user, "avatar", png.toByteArray());
		ReflectionHelpers.setField(user, "avatarVer", 1);

		Activity contacts = Robolectric.buildActivity(Activity.class).setup().get();
		Intent conversation = new Intent().putExtra("number", "13800000002").putExtra("name", "李四").putExtra("umid", s.peer);
		MultiCardUtils.go(contacts, conversation, LXMultiCard.MultiCardType.Msg, "李四", "13800000002", s.peer, "", false);
		Intent opened = shadowOf(contacts).getNextStartedActivity();
		LXMultiCardPersonalCard card = open(LXMultiCardPersonalCard.class,
				new Intent(opened).setClass(contacts, LXMultiCardPersonalCard.class));
		// the card asks the server for his picture and shows it in place of his name's initials
		UmlxStandIn.await(() -> card.panel.icon.icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) card.panel.icon.icon.getDrawable()).getBitmap().getWidth() == 6);
	}

	/** A contact stored with no source (outer_id 0) is renamed: the other contacts keep their names. */
	@Test
	public void renamingAContactWithNoSourceLeavesTheOthers() {
		UnityContactDB db = new UnityContactDB(RuntimeEnvironment.getApplication());
		db.open();
		UnityContactDataBean other = new UnityContactDataBean();
		other.setName("王五");
		other.setNumber("13900000005");
		other.setOuter_ID(1);
		db.insertOneData(other);
		UnityContactDataBean mine = new UnityContactDataBean();
		mine.setName("李四");
		mine.setNumber("13900000002");
		db.insertOneData(mine);
		mine.setName("李四新");
		db.updateOneData(mine);
		assertEquals("李四新", db.queryDisplayName(mine));
		assertEquals("王五", db.queryDisplayName(other));
	}

	/** A card sent to a number that is not a UM user goes out through the SMS composer. */
	@Test
	public void cardToANonUmNumberGoesOutBySms() throws Exception {
		PersonalInfor info = new PersonalInfor();
		info.setName("李四");
		info.setMobile("13800000002");
		SendPersonalCard send = open(SendPersonalCard.class,
				new Intent(RuntimeEnvironment.getApplication(), SendPersonalCard.class).putExtra("data", info));
		((EditText) send.findViewById(R.id.contact)).setText("13900000009");
		send.findViewById(R.id.btn_send).performClick();
		Intent sms = null;
		for (int i = 0; i < 80 && sms == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			sms = shadowOf(send).getNextStartedActivity();
		}
		assertEquals("smsto:13900000009;", sms.getDataString());
	}
}
