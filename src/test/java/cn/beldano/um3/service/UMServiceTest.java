/*
 * Each test starts a fresh StandInServer holding one org and one staff member, points the app at
 * it, and saves that account as the last login so UMService can log in with no login screen open.
 * Tests drive the service through startCommand or by calling its callbacks directly, and use
 * CoreFixture.Peer connections to act as a colleague sending over a second socket. Replies are
 * handled on the socket's thread, so every check polls with waitFor until the app's shared state
 * settles: connNotificationState, missedMessageNum, database rows, notifications and static
 * fields. Static fields on HeartbeatBroadcast, LoginEnterprise, Circle_Chat and
 * MessageActivity_Ver3 outlive a test, so setUp or the test itself resets the ones it relies on.
 */
package cn.beldano.um3.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import cn.beldano.enterprise.activity.AppPushActivity;
import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.enterprise.activity.EMoreSettingList;
import cn.beldano.enterprise.activity.LoginEnterprise;
import cn.beldano.enterprise.db.bean.DeviceBean;
import cn.beldano.enterprise.db.dao.AppPushBeanDao;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.http.HTTPUtils;
import cn.beldano.um3.broadcast.HeartbeatBroadcast;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MessageDBAdapter;
import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeGet;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import io.agora.openvcall.ui.ChatActivity;
import cn.beldano.umlxe.R;
import server.CoreFixture;
import server.EntFixture;
import server.StandInServer;

/** The background session against the stand-in server: login, heartbeat, reconnect, messages. */
@RunWith(RobolectricTestRunner.class)
public class UMServiceTest {

	/**
	 * Created anew in setUp for each test and stopped in tearDown.
	 */
	private StandInServer server;
	/**
	 * Org id returned by CoreFixture.addOrg, used as the org for every staff member, message and
	 * circle the tests add.
	 */
	private int org;
	/**
	 * Id of the staff member the app logs in as; the first test checks it against the LastUmid the
	 * app stores.
	 */
	private int umid;
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		app = MyApp.myApp;
		server = StandInServer.start(0, 0, 0);
		org = CoreFixture.addOrg(server, "测试单位");
		umid = CoreFixture.addStaff(server, org, "13800000001", "张三", "123456");
		CoreFixture.pointAppAt(server);
		// The saved account takes the form number@org: with org 5 it would read "13800000001@5".
		// The service reads this account and the password below when it logs in on its own.
		app.setString(MyApp.LastLoginAccount, "13800000001@" + org);
		app.setString(MyApp.LastLoginAccountPwd, "123456");
		EnterpriseInfoBean company = new EnterpriseInfoBean();
		company.setOrgId(org);
		app.company = company;
		// errorTime is static and may hold a count from an earlier test; the heartbeat test waits
		// for it to read 0.
		HeartbeatBroadcast.errorTime = 0;
		LoginEnterprise.act = null; // no login screen open: the service logs in on its own
	}

	@After
	public void tearDown() {
		// Reconnecting is stopped before the socket is cleaned, so no reconnect pass opens a new
		// connection while the server shuts down.
		Core.getInstance().stopReconnect();
		Core.getInstance().cleanSocket(true);
		server.stop();
	}

	/**
	 * Starts the service with startId 1 and waits up to 10 s for connNotificationState 2, the
	 * state the first test pairs with the online notification.
	 */
	private void login() throws Exception {
		Robolectric.buildService(UMService.class).create().startCommand(0, 1);
		waitFor(() -> app.connNotificationState == 2, 10000);
	}

	/**
	 * Calls the check before any sleep, so a condition that already holds returns at once;
	 * otherwise it rechecks every 50 ms and fails with "timed out" once ms have passed. An
	 * exception thrown by the check fails the test directly.
	 */
	private static void waitFor(Callable<Boolean> c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void logsInAndTheStateNotificationSaysOnline() throws Exception {
		login();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the state is set before the notification is posted, on the socket's thread
		waitFor(() -> {
			// The OR runs over every notification posted, so one with the online text is enough
			// even when other notifications exist.
			boolean online = false;
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				online |= "在线".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
			}
			return online;
		}, 5000);
		// LastUmid is stored as a long and is cast to int to compare it with umid.
		assertEquals(umid, (int) app.getLong(MyApp.LastUmid));
	}

	@Test
	public void aHeartbeatReplyKeepsTheConnection() throws Exception {
		login();
		// a reconnect pass still under way quits after its 10 s sleep
		waitFor(() -> !Core.getInstance().isReConnectting(), 20000);
		// Two ticks: after each one, errorTime must return to 0 within 5 s, which shows that the
		// server's reply arrived.
		for (int tick = 0; tick < 2; tick++) {
			new HeartbeatBroadcast().onReceive(app, new Intent());
			waitFor(() -> HeartbeatBroadcast.errorTime == 0, 5000);
		}
		assertFalse(Core.getInstance().isReConnectting());
	}

	@Test
	public void afterTheServerDropsTheSocketTheAppLogsInAgain() throws Exception {
		login();
		// Server-side connection object for this umid, kept so the wait below can tell a new
		// connection from the old one by reference.
		Object before = CoreFixture.tcpOf(server, umid);
		CoreFixture.dropTcp(server);
		// Waits up to 30 s for a connection that is non-null and not the same object as before,
		// which can only come from a fresh login after the drop.
		waitFor(() -> {
			Object now = CoreFixture.tcpOf(server, umid);
			return now != null && now != before;
		}, 30000);
		// A new server-side connection alone is not enough: the app must also report online and
		// have finished its reconnect pass.
		waitFor(() -> app.connNotificationState == 2 && !Core.getInstance().isReConnectting(), 10000);
	}

	@Test
	public void anIncomingMessageIsStoredAndAcknowledged() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		String guid = CoreFixture.pushMessage(server, org, colleague, umid, "下午开会");
		// delivered turns true once the app has acknowledged the guid, so by then the message row
		// should already be stored.
		waitFor(() -> CoreFixture.delivered(server, guid), 5000);
		MessageDetailDBAdapter db = new MessageDetailDBAdapter(app);
		db.open();
		assertTrue(db.isMsgExisted(guid));
		db.close();
	}

	@Test
	public void aTextItsOpenChatShowsIsNotCountedAndOneWithItClosedIs() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		// missedMessageNum belongs to the whole app and may not be zero, so the checks compare
		// against this snapshot and not against 0.
		int missed = app.missedMessageNum;
		try (CoreFixture.Peer peer = new CoreFixture.Peer(server, colleague, "13800000002")) {
			// The test assigns currentMessageUMid itself; the service compares the sender against
			// it to decide whether a message counts as missed.
			app.currentMessageUMid = colleague; // his chat is open
			String shown = peer.sendMessage(colleague, org, umid, "下午开会", 0);
			waitFor(() -> CoreFixture.delivered(server, shown), 5000);
			// A message from the colleague whose chat is open leaves the count unchanged.
			assertEquals(missed, app.missedMessageNum);
			app.currentMessageUMid = 0; // and closed
			String unseen = peer.sendMessage(colleague, org, umid, "收到请回复", 0);
			waitFor(() -> CoreFixture.delivered(server, unseen), 5000);
			// Once the chat is closed, exactly one message is added to the count.
			assertEquals(missed + 1, app.missedMessageNum);
		}
	}

	@Test
	public void aColleaguesCircleMessageIsStoredInItsCircleUnread() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		// The circle has both the colleague and this user as members, so the peer's circle message
		// reaches the app.
		int circle = EntFixture.addCircle(server, "项目群", colleague, umid);
		Circle_Chat.chatAct = null; // its chat is not open (another test's may be left)
		try (CoreFixture.Peer peer = new CoreFixture.Peer(server, colleague, "13800000002")) {
			peer.sendCircleMessage(colleague, circle, "下午开会", 0);
			CircleMessagesDB db = new CircleMessagesDB(app);
			db.open();
			// The same db stays open for the poll and the asserts; the row shows up on the
			// socket's thread some time after the send.
			waitFor(() -> db.queryLastestMsgByCircleId(circle) != null, 5000);
			CircleMessage m = db.queryLastestMsgByCircleId(circle);
			assertEquals("下午开会", m.getContent());
			assertEquals(1, m.getMsgtag()); // shown as another's
			// Reads the first circle listed, which here is the only one stored; its unread count
			// must be 1 after a single message.
			assertEquals(1, ((CircleBean) db.queryMsgData().get(0)).getUnreadmsgcount());
		}
	}

	@Test
	public void aColleaguesFileIsStoredAsAFileToReceiveWithItsExtras() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		try (CoreFixture.Peer peer = new CoreFixture.Peer(server, colleague, "13800000002")) {
			// Type 3 with four extras: file name, size, date and one more value.
			String guid = peer.sendMessage(colleague, org, umid, "aa0c583b", 3, "offer2026.txt", "12B", "2026-12-16",
					"aa0c583b");
			waitFor(() -> CoreFixture.delivered(server, guid), 5000);
			MessageDetailDBAdapter db = new MessageDetailDBAdapter(app);
			db.open();
			MessageDetail file = db.queryDataByUmid(colleague, "", "", 1).get(0); // as his chat reads it
			db.close();
			// The wire type 3 is stored as row type 4000.
			assertEquals(4000, file.type());
			assertEquals(3, file.getSavestate()); // 等待接收
			// Each extra is followed by a colon, trailing one included: the four extras give
			// "offer2026.txt:12B:2026-12-16:aa0c583b:".
			assertEquals("offer2026.txt:12B:2026-12-16:aa0c583b:", file.getRemark());
		}
	}

	@Test
	public void aFileFromMyPcShowsInTheChatWithIt() throws Exception {
		// The controller is kept so the test can call onReceiveEPesonalMessage on the service
		// instance directly, without a peer.
		ServiceController<UMService> service = Robolectric.buildService(UMService.class).create();
		service.startCommand(0, 1);
		waitFor(() -> app.connNotificationState == 2, 10000);
		// Two longs written big-endian fill the 16-byte guid.
		byte[] guid = ByteBuffer.allocate(16).putLong(0x5eedL).putLong(0xf11eL).array();
		// Sender and receiver are both this umid, with device uuid "pc-uuid", so the file counts
		// as coming from one of my own devices.
		service.get().onReceiveEPesonalMessage(org, umid, umid, guid, "aa0c583b", 3, new Date(),
				new ArrayList<String>(Arrays.asList("offer2026.txt", "12B", "2026-12-16", "aa0c583b")), "pc-uuid", 0);
		// curDeviceUuid is static; its old value is restored in finally so later tests see it
		// unchanged.
		String open = MessageActivity_Ver3.curDeviceUuid;
		MessageActivity_Ver3.curDeviceUuid = "pc-uuid"; // the chat with my PC is open
		try {
			MessageDetailDBAdapter db = new MessageDetailDBAdapter(app);
			db.open();
			// Reads the rows between this user on the PC device and this device, as the open chat
			// does; exactly one file row must come back.
			ArrayList<MessageDetail> shown = db.queryDataByUmid(umid, "pc-uuid", UMService.mySelfDeviceUUID, 1);
			db.close();
			assertEquals(1, shown.size()); // as that chat reads it
			assertEquals(4000, shown.get(0).type());
		} finally {
			MessageActivity_Ver3.curDeviceUuid = open;
		}
	}

	@Test
	public void aColleaguesCircleFileIsStoredToBeReceived() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		int circle = EntFixture.addCircle(server, "项目群", colleague, umid);
		try (CoreFixture.Peer peer = new CoreFixture.Peer(server, colleague, "13800000002")) {
			peer.sendCircleMessage(colleague, circle, "aa0c583b", 3, "offer2026.txt", "12B", "2026-12-16", "aa0c583b");
			CircleMessagesDB db = new CircleMessagesDB(app);
			db.open();
			waitFor(() -> db.queryLastestMsgByCircleId(circle) != null, 5000);
			assertEquals(3, db.queryLastestMsgByCircleId(circle).getMsgstate()); // 取消 / 确定, not the upload row
		}
	}

	@Test
	public void aColleaguesVoiceIsStoredWithItsLengthWhereItsRowReadsIt() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		// A three-byte temporary file is enough for getFileExtra to build the extras that describe
		// it.
		File clip = File.createTempFile("voice", ".amr");
		Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		// The appended seconds must land at index 4 of the colon-split remark, right after the
		// extras getFileExtra returns.
		ArrayList<String> extras = FileUtils.getFileExtra(clip.getPath()); // as his chat sends a voice
		extras.add("7"); // its seconds
		try (CoreFixture.Peer peer = new CoreFixture.Peer(server, colleague, "13800000002")) {
			String guid = peer.sendMessage(colleague, org, umid, "aa0c583b", 1, extras.toArray(new String[0]));
			waitFor(() -> CoreFixture.delivered(server, guid), 5000);
			MessageDetailDBAdapter db = new MessageDetailDBAdapter(app);
			db.open();
			MessageDetail voice = db.queryDataByUmid(colleague, "", "", 1).get(0);
			db.close();
			// A voice sent with wire type 1 is stored as row type 5000.
			assertEquals(5000, voice.type());
			assertEquals("7", voice.getRemark().split(":")[4]); // the length LXMessageDetailAdapter shows (names[4])
		}
	}

	@Test
	public void aWorkReminderIsStoredAndMarksTheMessageTabForReload() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		// isHaveNew is static; clearing it first shows that the reminder below is what sets it.
		MessageActivity_Ver3.isHaveNew = false; // 消息 has loaded it
		// Reminder kind 0 carries schedule fields; the wait below then checks that a push row
		// exists for this org and user.
		CoreFixture.remind(server, org, umid, 0, new JSONObject().put("createumid", colleague).put("schedule", "a1")
				.put("editdate", "2026-03-02 09:00:00").put("edittype", 0).put("content", "周一例会")
				.put("startdate", "2026-03-02 09:00").put("enddate", "2026-03-02 10:00"));
		waitFor(() -> AppPushBeanDao.querynewBynine(org, umid) != null, 5000);
		// The push row is stored first and the flag is set after it, so this second wait can be
		// shorter.
		waitFor(() -> MessageActivity_Ver3.isHaveNew, 2000);
	}

	/** A to-do's reminder that comes before the to-do itself: tapping it in 工作提醒 opens nothing yet. */
	@Test
	public void aTodoReminderBeforeItsTodoOpensNothing() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		CoreFixture.remind(server, org, umid, 2, new JSONObject().put("jobid", 77).put("createumid", colleague)
				.put("sname", "整理季度报表").put("startdate", "2026-03-02 09:00").put("enddate", "2026-03-06 18:00")
				.put("createdate", "2026-03-02 08:00:00").put("editdate", "2026-03-02 08:00:00").put("edittype", 0).put("usertype", 0));
		waitFor(() -> AppPushBeanDao.querynewBynine(org, umid) != null, 5000);
		// setup() runs the full lifecycle; the main looper is then idled so the list has its rows
		// before the click.
		AppPushActivity reminders = Robolectric.buildActivity(AppPushActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) reminders.findViewById(R.id.lv_list)).performItemClick(null, 0, 0);
		// No Intent was started by the click on the to-do reminder.
		assertNull(shadowOf(reminders).getNextStartedActivity());
	}

	@Test
	public void aStaffMemberAddedOnTheServerIsStoredByTheOrgSyncOverTcp() throws Exception {
		login();
		int added = CoreFixture.addStaff(server, org, "13800000003", "王五", "123456");
		// Requests an org update for this account over the TCP connection; the staff member added
		// after login must then appear in the local staff table.
		app.enterprise.getOrgUpdate.update(3, "", "13800000001", "");
		waitFor(() -> StaffInforBeanDao.queryOneByUmid(added, org) != null, 5000);
	}

	@Test
	public void aNoticeIsStoredOnceAndToldAndTheFetchDateKept() throws Exception {
		login();
		int admin = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		try (CoreFixture.Peer peer = new CoreFixture.Peer(server, admin, "13800000002")) {
			// The notice uses textId 7, the id the queries below count by.
			peer.sendNotice(admin, org, "13800000001", 7, "明天九点开会");
			waitFor(() -> UMService.umService.isENotice, 5000); // told once it is stored
		}
		// Exactly one row after the push.
		assertEquals(1, MyApp.db.findAllByWhere(ENoticeMsgBean.class, "textId=7").size());
		app.eNotice.getMsg.sendENoticeGetRequest(umid, org); // brings the same notice again
		// A last fetch date above 0 shows the get reply was handled; the count must still be 1, so
		// the same textId is not stored twice.
		waitFor(() -> ProjectPlanDataUtils.getENotcieLastDate(Protocol_ENoticeGet.TAG) > 0, 5000);
		assertEquals(1, MyApp.db.findAllByWhere(ENoticeMsgBean.class, "textId=7").size());
	}

	@Test
	public void aTaxNoticeNamingMeAsTaxpayerIsToldWithItsTitle() throws Exception {
		login();
		HashMap<String, String> f = new HashMap<>(); // as the 税务通知 upload screen posts it
		f.put("title", "申报提醒");
		f.put("content", "本月十五日前申报");
		f.put("userList", "13800000001");
		// The upload posts to the server's HTTP port, which must answer "OK" before the
		// notification is awaited.
		assertEquals("OK", HTTPUtils.httpClientPost("http://127.0.0.1:" + server.httpPort() + "/tpl/?s=Upload&class=1&type=0", f)
				.getHtml());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Passes once any posted notification's text equals the notice title.
		waitFor(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				if ("申报提醒".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
					return true;
			}
			return false;
		}, 5000);
	}

	@Test
	public void theHistoryStoresWhatThePhoneLacksAsMineOrTheirsUntold() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		int circle = EntFixture.addCircle(server, "项目群", colleague, umid);
		// A message sent from this user to the colleague, so the history holds one of mine and one
		// of his.
		app.sendMessage(colleague, "你好", "13800000002", "李四", 0, "", 0);
		String guid = CoreFixture.pushMessage(server, org, colleague, umid, "下午开会");
		MessageDetailDBAdapter db = new MessageDetailDBAdapter(app);
		CircleMessagesDB cdb = new CircleMessagesDB(app);
		db.open();
		cdb.open();
		try (CoreFixture.Peer peer = new CoreFixture.Peer(server, colleague, "13800000002")) {
			peer.sendCircleMessage(colleague, circle, "收到", 0);
			// Both the message ack and the stored circle row are awaited before the peer closes,
			// so the server holds all three messages.
			waitFor(() -> CoreFixture.delivered(server, guid) && cdb.queryLastestMsgByCircleId(circle) != null, 5000);
		}
		db.deleteAll(); // a phone that has none of them
		cdb.deleteAll();
		// Snapshot of missedMessageNum; rows brought back by the history must not raise it.
		int told = app.missedMessageNum;
		app.enterprise.getServerPersonalMsg.sendGetServerPersonalMsg(0, 0, 20, 0);
		app.enterprise.getServerCircleMsg.sendGetServerCircleMsg(0, 0, 20, 0);
		// A TreeSet keeps the types sorted, so toString gives "[1, 2]" whatever order the rows
		// come in.
		Set<Integer> types = new TreeSet<Integer>();
		waitFor(() -> {
			// Column 1 holds the row type; each poll reads the cursor again and adds every type it
			// finds to the set.
			Cursor c = db.queryDataByUmid(colleague);
			while (c.moveToNext())
				types.add(c.getInt(1));
			c.close();
			return types.size() == 2 && cdb.queryLastestMsgByCircleId(circle) != null;
		}, 5000);
		assertEquals("[1, 2]", types.toString()); // his, and mine as sent
		assertEquals(1, cdb.queryLastestMsgByCircleId(circle).getMsgtag()); // another's
		// Rows rebuilt from the history are stored without being counted as missed.
		assertEquals(told, app.missedMessageNum);
	}

	@Test
	public void aReceiptOfMineFromTheHistoryAddsNoRow() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		try (CoreFixture.Peer peer = new CoreFixture.Peer(server, colleague, "13800000002")) {
			String file = peer.sendMessage(colleague, org, umid, "aa0c583b", 3, "offer2026.txt", "12B", "2026-12-16",
					"aa0c583b");
			waitFor(() -> CoreFixture.delivered(server, file), 5000);
			// Type 8 sent with the file's guid as content, as the receipt for that file.
			app.sendMessage(colleague, file, "13800000002", "李四", 8, "", 0); // 接收, as his chat sends it
			String text = peer.sendMessage(colleague, org, umid, "好的", 0);
			waitFor(() -> CoreFixture.delivered(server, text), 5000);
		}
		MessageDetailDBAdapter db = new MessageDetailDBAdapter(app);
		db.open();
		db.deleteAll(); // the history brings all three again
		app.enterprise.getServerPersonalMsg.sendGetServerPersonalMsg(0, 0, 20, 0); // as opening his chat does
		Set<Integer> types = new TreeSet<Integer>();
		// A one-element array lets the lambda hand the row count of its latest poll back to the
		// test.
		int[] rows = new int[1];
		waitFor(() -> {
			Cursor c = db.queryDataByUmid(colleague);
			rows[0] = c.getCount();
			while (c.moveToNext())
				types.add(c.getInt(1));
			c.close();
			return types.contains(1) && types.contains(4000); // his text and his file, my receipt between them
		}, 5000);
		// Only the text and the file are stored; the receipt brought back by the history adds no
		// row.
		assertEquals(2, rows[0]);
	}

	@Test
	public void aVideoCallBeforeTheStaffListJoinsItsChannelAndEndsUnderTheCallersName() throws Exception {
		login();
		int colleague = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		// This message content makes the app open ChatActivity for a video call.
		String guid = CoreFixture.pushMessage(server, org, colleague, umid, "视频通话");
		waitFor(() -> CoreFixture.delivered(server, guid), 5000);
		Intent chat;
		// Takes started Intents one by one, skipping any others, until one targets ChatActivity.
		do {
			chat = shadowOf(app).getNextStartedActivity();
		} while (!ChatActivity.class.getName().equals(chat.getComponent().getClassName()));
		// The channel passed to the call is the message guid in upper case.
		assertEquals(guid.toUpperCase(), chat.getStringExtra("ecHANEL"));
		// Before the staff list arrives, both name and number show the colleague's id: an id of 42
		// would give "42:42".
		assertEquals(colleague + ":" + colleague, conversations());
		app.enterprise.getOrgUpdate.update(3, "", "13800000001", ""); // the staff list comes
		// The org sync fills in the real name and number for the same conversation.
		waitFor(() -> conversations().equals("李四:13800000002"), 5000);
		app.sendMessage(colleague, "好的", "13800000002", "李四", 0, "", 0);
		// Sending to the colleague afterwards keeps that name and number.
		assertEquals("李四:13800000002", conversations());
	}

	@Test
	public void myOtherDeviceHeardBeforeTheLoginReplyIsListed() throws Exception {
		// UMId 0 stands for a phone that has not logged in before; the real id arrives with the
		// login reply.
		DataManager.getInstance().mySelf().setUMId(0); // a phone's first login: its UMId comes with the reply
		ServiceController<UMService> service = Robolectric.buildService(UMService.class).create();
		// Called before startCommand, so the device push is handled while the app still has no
		// UMId.
		service.get().OnReceiveDeviceExit(1, org, umid, "pc-uuid", "PC", 1); // the push behind it, handled first
		service.startCommand(0, 1);
		waitFor(() -> app.connNotificationState == 2, 10000);
		boolean listed = false;
		// deviceList is static; the check passes if any entry has the PC's uuid and this umid.
		for (DeviceBean d : UMService.deviceList)
			listed |= d.getUuid().equals("pc-uuid") && d.getUmid() == umid;
		assertTrue(listed);
	}

	@Test
	public void aDeviceListedBeforeALogoutIsNotListedAfterTheNextLogin() throws Exception {
		ServiceController<UMService> service = Robolectric.buildService(UMService.class).create();
		service.startCommand(0, 1);
		waitFor(() -> app.connNotificationState == 2, 10000);
		// A pad of mine is listed before the logout.
		service.get().OnReceiveDeviceExit(1, org, umid, "pad-uuid", "Pad", 2); // my pad logs in
		// Clicking the exit entry on the settings screen logs this phone out.
		Robolectric.buildActivity(EMoreSettingList.class).setup().get().findViewById(R.id.emore_set_exit).performClick();
		// the pad leaves while this phone is logged out: no exit reaches it
		app.connNotificationState = 0;
		// entrance() logs in again on the same service instance.
		service.get().entrance();
		waitFor(() -> app.connNotificationState == 2, 10000);
		// Not one entry may still carry the pad's uuid after the new login.
		for (DeviceBean d : UMService.deviceList)
			assertFalse(d.getUuid().equals("pad-uuid"));
	}

	/** Each conversation as name:number. */
	private String conversations() {
		// Rows are joined with single spaces and no trailing space; the cursor and the db are
		// closed before returning.
		MessageDBAdapter db = new MessageDBAdapter(app);
		db.open();
		Cursor c = db.queryAll();
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(s.length() > 0 ? " " : "").append(c.getString(c.getColumnIndex(MessageDBAdapter.NAME))).append(':')
					.append(c.getString(c.getColumnIndex(MessageDBAdapter.NUMBER)));
		c.close();
		db.close();
		return s.toString();
	}
}
