package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import cn.beldano.um3.adapter.SelectionAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlxe.R;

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

	@Test
	public void blankMessageIsNotSent() {
		Intent to = new Intent(MyApp.myApp, CreateMessageActivity_New2.class)
				.putExtra("number", "13800000002").putExtra("name", "李四");
		CreateMessageActivity_New2 a = Robolectric.buildActivity(CreateMessageActivity_New2.class, to).setup().get();
		a.findViewById(R.id.send_createMessage).performClick();
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	/** Typing part of a colleague's number, or the initials of the name, lists that colleague. */
	@Test
	public void typingFindsAColleague() throws Exception {
		EnterpriseInfoBean company = new EnterpriseInfoBean();
		company.setOrgId(7);
		MyApp.myApp.company = company;
		staff("张三", "13800000001");
		staff("李四", "13800000002");
		CreateMessageActivity_New2 a = Robolectric.buildActivity(CreateMessageActivity_New2.class).setup().get();
		EditText edit = a.findViewById(R.id.contact);
		assertEquals("[李四]", listed(a, edit, "0002"));
		assertEquals("[张三]", listed(a, edit, "zs"));
	}

	/** Clearing the people picker's search lists again only the people it offers. */
	@Test
	public void clearingThePickerSearchListsOnlyThePeopleItOffers() {
		User off = new User(); // a contact the picker does not offer (status 4)
		UMer number = new UMer();
		number.setStatus(4);
		off.setDefaultUmer(number);
		MyApp.myApp.userList.add(off);
		SelectionAdapter picker = new SelectionAdapter(MyApp.myApp, 0);
		picker.refresh("", false);
		assertEquals(0, picker.getCount());
	}

	/** Picking colleagues again replaces the recipients and keeps the recipient field. */
	@Test
	public void pickingColleaguesAgainKeepsTheRecipientField() {
		CreateMessageActivity_New2 a = Robolectric.buildActivity(CreateMessageActivity_New2.class).setup().get();
		a.add("张三", "13800000001", 0);
		StaffInfoBean s = new StaffInfoBean();
		s.setName("李四");
		s.setPhone("13800000002");
		a.onSelectEnterprisePeopleResult(Collections.singletonList(s));
		ViewGroup area = a.findViewById(R.id.area);
		assertEquals(2, area.getChildCount());
		assertEquals(R.id.contact, area.getChildAt(1).getId());
	}

	/** Your own card picked while the colleague's status is still unknown goes out when the status arrives. */
	@Test
	public void ownCardGoesOutWhenTheStatusArrives() {
		CreateMessageActivity_New1 a = pickOwnCard(new Intent().putExtra("number", "13800000002").putExtra("name", "李四"));
		a.onGetPartUserStatus(0, online("13800000002", 2));
		Intent chat = shadowOf(MyApp.myApp).getNextStartedActivity();
		assertEquals(LXMultiCard.class.getName(), chat.getComponent().getClassName());
		assertEquals(2, chat.getIntExtra("umid", 0));
		assertTrue(a.isFinishing());
	}

	/** Your own card to a contact known only by UM id goes to the number the server gives for that id. */
	@Test
	public void ownCardGoesToTheNumberFoundForTheUmId() {
		CreateMessageActivity_New1 a = pickOwnCard(new Intent().putExtra("number", "2").putExtra("umid", 2).putExtra("name", "李四"));
		cardGoesToTheNumberFound(found -> a.onGetTelByUMid(0, found), reply -> a.onGetPartUserStatus(0, reply));
	}

	/** The same on the compose screen in use. */
	@Test
	public void ownCardGoesToTheNumberFoundForTheUmIdOnTheComposeScreen() {
		ownCard();
		Intent to = new Intent(MyApp.myApp, CreateMessageActivity_New2.class).putExtra("number", "2").putExtra("umid", 2).putExtra("name", "李四");
		CreateMessageActivity_New2 a = Robolectric.buildActivity(CreateMessageActivity_New2.class, to).setup().get();
		a.onActivityResult(2, 2, new Intent().putExtra("umid", 1).putExtra("number", "13800000001"));
		cardGoesToTheNumberFound(found -> a.onGetTelByUMid(0, found), reply -> a.onGetPartUserStatus(0, reply));
	}

	/** A message sent to a number just added, before its status comes, waits for it: a UM user's chat opens, no SMS. */
	@Test
	public void messageSentBeforeTheStatusComesGoesToTheUmUser() {
		CreateMessageActivity_New2 a = sendHello("13800000003");
		a.onGetPartUserStatus(0, online("13800000003", 3));
		Intent chat = shadowOf(MyApp.myApp).getNextStartedActivity();
		assertEquals(LXMultiCard.class.getName(), chat.getComponent().getClassName());
		assertEquals(3, chat.getIntExtra("umid", 0));
	}

	/** A message to two numbers that are no UM user's opens an SMS to both. */
	@Test
	public void messageToTwoNumbersOfNoUmUserOpensAnSmsToBoth() {
		sendHello("13900000001", "13900000002").onGetPartUserStatus(0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("smsto:13900000001;13900000002", shadowOf(MyApp.myApp).getNextStartedActivity().getDataString());
	}

	/** When no status comes for a landline, your card falls back to an ordinary text message. */
	@Test
	public void cardFallsBackToATextMessageWhenNoStatusComes() {
		pickOwnCard(new Intent().putExtra("number", "01062345678").putExtra("name", "王五"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("对方是非UM用户,普通短信发送中", ShadowToast.getTextOfLatestToast());
		assertEquals("smsto:01062345678", shadowOf(MyApp.myApp).getNextStartedActivity().getDataString());
	}

	/** The upload notice goes away when the picture could not be sent. */
	@Test
	public void uploadNoticeGoesAwayWhenThePictureFails() throws Exception {
		Intent to = new Intent(MyApp.myApp, CreateMessageActivity_New1.class).putExtra("number", "13800000009");
		CreateMessageActivity_New1 a = Robolectric.buildActivity(CreateMessageActivity_New1.class, to).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File pic = new File(MyApp.myApp.getCacheDir(), "photo.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pic);
		a.onActivityResult(CreateMessageActivity_New1.REQUEST_PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		for (int i = 0; i < 100 && !"对方是非联通状态，请增值业务发送".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("对方是非联通状态，请增值业务发送", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A picked picture the gallery has no row for only tells that no picture was got. */
	@Test
	public void pickedPictureWithNoRowOnlyTellsSo() {
		CreateMessageActivity_New1 a = Robolectric.buildActivity(CreateMessageActivity_New1.class).setup().get();
		Uri gone = Uri.parse("content://media/external/images/media/5");
		shadowOf(a.getContentResolver()).setCursor(gone, new BaseCursor() {
			public int getColumnIndex(String column) { return 0; }
			public boolean moveToFirst() { return false; }
			public String getString(int column) { throw new CursorIndexOutOfBoundsException(-1, 0); }
			public void close() {}
		});
		a.onActivityResult(CreateMessageActivity_New1.REQUEST_PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(gone));
		assertEquals("没获取到图片", ShadowToast.getTextOfLatestToast());
	}

	/** A picture upload that fails after you left the new message screen only tells so. */
	@Test
	public void failedUploadAfterLeavingOnlyTellsSo() {
		Intent to = new Intent(MyApp.myApp, CreateMessageActivity_New1.class).putExtra("number", "13800000009");
		ActivityController<CreateMessageActivity_New1> c = Robolectric.buildActivity(CreateMessageActivity_New1.class, to).setup();
		shadowOf(c.get()).setCurrentFocus(c.get().findViewById(R.id.messageET_createMessage)); // as on a phone
		c.pause().stop().destroy();
		c.get().toolKitListener.onRefresh(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("对方是非联通状态，请增值业务发送", ShadowToast.getTextOfLatestToast());
	}

	/** The compose screen, online, with these numbers added and 你好 typed, after a tap on send. */
	private static CreateMessageActivity_New2 sendHello(String... numbers) {
		CreateMessageActivity_New2 a = Robolectric.buildActivity(CreateMessageActivity_New2.class).setup().get();
		MyApp.myApp.connNotificationState = 2;
		for (String n : numbers) {
			a.add(n, n, 0);
		}
		((EditText) a.findViewById(R.id.messageET_createMessage)).setText("你好");
		a.findViewById(R.id.send_createMessage).performClick();
		return a;
	}

	/** The status reply for this number: a UM user (umid) who is online. */
	private static HashMap<String, UMer> online(String number, int umid) {
		UMer peer = new UMer();
		peer.setKey(number);
		peer.setUMId(umid);
		peer.setStatus(0);
		HashMap<String, UMer> reply = new HashMap<String, UMer>();
		reply.put(number, peer);
		return reply;
	}

	/** The user (umid 1) with a card of his own, on the new message screen opened with to; the card is picked. */
	private static CreateMessageActivity_New1 pickOwnCard(Intent to) {
		ownCard();
		CreateMessageActivity_New1 a = Robolectric.buildActivity(CreateMessageActivity_New1.class,
				to.setClass(MyApp.myApp, CreateMessageActivity_New1.class)).setup().get();
		a.pickPersonalCard();
		a.onActivityResult(2, 2, new Intent().putExtra("umid", 1).putExtra("number", "13800000001"));
		return a;
	}

	/** The server finds 13800000002, online, for UM id 2 (tel, then status): the card goes to that number. */
	private static void cardGoesToTheNumberFound(Consumer<UMer> tel, Consumer<HashMap<String, UMer>> status) {
		UMer found = new UMer();
		found.setKey("13800000002");
		found.setUMId(2);
		tel.accept(found);
		found.setStatus(0);
		HashMap<String, UMer> reply = new HashMap<String, UMer>();
		reply.put("13800000002", found);
		status.accept(reply);
		Intent chat = shadowOf(MyApp.myApp).getNextStartedActivity();
		assertEquals(LXMultiCard.class.getName(), chat.getComponent().getClassName());
		assertEquals("13800000002", chat.getStringExtra("number"));
	}

	/** The user (umid 1) has a card of his own. */
	private static void ownCard() {
		EnterpriseInfoBean company = new EnterpriseInfoBean();
		company.setOrgId(7);
		MyApp.myApp.company = company;
		UMer me = new UMer();
		me.setUMId(1);
		me.setKey("13800000001");
		DataManager.getInstance().setMySelf(me);
		PersonalInfor info = new PersonalInfor();
		info.setName("张三");
		info.setMobile("13800000001");
		MyApp.myApp.onGetPersonalInforFromServer(1, 0, info);
	}

	private static void staff(String name, String phone) {
		StaffInfoBean s = new StaffInfoBean();
		s.setEnterpriseId(7);
		s.setName(name);
		s.setPhone(phone);
		MyApp.db.save(s);
	}

	private static String listed(CreateMessageActivity_New2 a, EditText edit, String typed) throws Exception {
		a.adapter.dataList = new ArrayList<StaffInfoBean>();
		edit.setText(typed);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
			names.clear();
			for (StaffInfoBean s : a.adapter.dataList) {
				names.add(s.getName());
			}
			if (!names.isEmpty()) {
				break;
			}
		}
		return names.toString();
	}
}
