/*
 * Each test builds a fresh EntServer in setUp and stops it in tearDown, so no live row or room
 * carries over between tests. Screens are driven through Robolectric controllers, and
 * EntServer.waitFor idles the main looper until the expected state appears in one of three places:
 * the server's stored "live" rows, a screen's private list read by reflection, or the set of users
 * the server counts inside a room. The colleague's own client is a CoreFixture.Peer connection
 * that sends raw 0x95 frames built by colleagueSends. Sub 0 carries the live's details, and sub 5
 * with byte 1 or 2 starts or ends the live.
 */
package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.enterprise.db.bean.LiveMsgBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.view.LiveExitTipDialog;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.umlxe.R;
import server.CoreFixture;
import server.EntFixture;

/**
 * Live: a live created for a colleague is stored and listed; its host enters the room (starting it,
 * which his list then shows) and leaves. A colleague's live watched: my own chat line shows, and the end closes the room and
 * lists the live as ended; a viewer whose screen goes off a while stays in the room. A live edited
 * keeps its viewers.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveJobTest {

	/**
	 * Replaced before each test and stopped after it; its server, org id and user ids feed every
	 * request and fixture lookup below.
	 */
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
	public void createdLiveIsListedAndItsRoomEnteredAndLeft() throws Exception {
		// The controller is kept so that the screen can be paused and resumed after its viewer
		// list is set directly below.
		ActivityController<CreateLiveActivity> c = Robolectric.buildActivity(CreateLiveActivity.class).setup();
		StaffInfoBean viewer = new StaffInfoBean();
		viewer.setUmid(s.peer);
		viewer.setName("李四");
		List<StaffInfoBean> viewers = new ArrayList<StaffInfoBean>();
		viewers.add(viewer);
		// Set directly, with only umid and name filled, instead of going through a picker screen;
		// the assertion on the stored userlist checks that this umid reached the server.
		c.get().setUserList(viewers);
		c.pause().resume();
		c.get().findViewById(R.id.tv_create).performClick();
		// The screen finishing is taken as the sign that the create request was answered; the
		// stored row is read only after that.
		EntServer.waitFor("created", () -> c.get().isFinishing());
		// The store is new for each test, so the only row, index 0, is the live just created.
		JSONObject stored = s.rows("live").get(0);
		// No room name was typed, and the stored name is expected to end in "的直播".
		assertTrue(stored.optString("roomname").endsWith("的直播"));
		assertEquals(s.peer, stored.getJSONArray("userlist").getJSONObject(0).optInt("umid"));

		// listed among my lives, also after the local copy is gone and the list is fetched again
		MyApp.db.deleteAll(LiveDetailBean.class);
		// The local table was emptied just above, so a count of 1 can only come from the list
		// fetched again when this screen opens.
		Robolectric.buildActivity(LiveMainActivity.class).setup();
		EntServer.waitFor("fetched", () -> MyApp.db.findAll(LiveDetailBean.class).size() == 1);
		LiveListCreatedActivity mine = Robolectric.buildActivity(LiveListCreatedActivity.class).setup().get();
		// The screen's private "list" field is read by reflection.
		List<LiveDetailBean> listed = ReflectionHelpers.getField(mine, "list");
		assertEquals(1, listed.size());
		LiveDetailBean live = listed.get(0);
		// The matching roomid ties the listed entry to the server's stored row.
		assertEquals(stored.optString("roomid"), live.getRoomid());

		// the host enters: the live starts and the room opens
		Thread.sleep(1100); // the start time (to the second) must have passed
		// The bean travels in the "livebean" extra, which is also how the list screens hand a live
		// to this screen.
		LiveDetailActivity detail = Robolectric.buildActivity(LiveDetailActivity.class,
				new Intent().putExtra("livebean", live)).setup().get();
		// Tapped by the host, the status button asks the server to start the live; the first wait
		// checks that the server's row turns to status 1.
		detail.findViewById(R.id.tv_livestatus).performClick();
		EntServer.waitFor("started", () -> s.rows("live").get(0).optInt("status") == 1);
		// The list screen "mine" is still the one built earlier, so status 1 here means it was
		// updated in place without being rebuilt.
		EntServer.waitFor("shown started on my list", () -> ReflectionHelpers.<List<LiveDetailBean>>getField(mine, "list").get(0).getStatus() == 1);
		// The room screen is only recorded as the next started intent; the test then builds it by
		// hand from that intent.
		Intent enter = shadowOf(detail).getNextStartedActivity();
		assertEquals(LiveRoomActivity.class.getName(), enter.getComponent().getClassName());
		ActivityController<LiveRoomActivity> room = Robolectric.buildActivity(LiveRoomActivity.class, enter).setup();

		// and leaves it
		room.get().findViewById(R.id.tv_leave).performClick();
		// Leaving opens a confirmation dialog; its private "exit" view is clicked through
		// reflection to confirm.
		LiveExitTipDialog exit = (LiveExitTipDialog) ShadowDialog.getLatestDialog();
		ReflectionHelpers.<View>getField(exit, "exit").performClick();
		// Checked right after the click with no looper wait, so the room finishes synchronously.
		assertTrue(room.get().isFinishing());
		// Ends the room's lifecycle before tearDown stops the server.
		room.pause().stop().destroy();
	}

	@Test
	public void editedLiveKeepsItsViewersAfterAPictureIsPicked() throws Exception {
		// The wait that follows holds until the colleague's staff row exists locally, before the
		// edit screen opens.
		MyApp.myApp.enterprise.getOrgUpdate.update(3, "", "13800000001", ""); // the org's staff, as at start
		EntServer.waitFor("colleague's staff row", () -> StaffInforBeanDao.queryOneByUmid(s.peer, s.org) != null);
		// A live of mine, roomid "room-of-mine", is built by hand with the peer as its only viewer
		// and passed as "livebean", so the create screen opens on an existing live.
		LiveDetailBean live = new LiveDetailBean();
		live.setOrgid(s.org);
		live.setRoomid("room-of-mine");
		live.setRoomname("张三的直播");
		live.setRoomtype(0);
		live.setCreateumid(s.me);
		// A date in "yyyy-MM-dd HH:mm:ss" form that lies in the future.
		live.setLivedate("2030-01-02 09:00:00");
		live.setLiveaddress("");
		live.setPicmd5("");
		// The userlist is held as a JSON string, here [{"umid": peer}].
		live.setUserlist(new JSONArray().put(new JSONObject().put("umid", s.peer)).toString());
		ActivityController<CreateLiveActivity> c = Robolectric.buildActivity(CreateLiveActivity.class,
				new Intent().putExtra("livebean", live)).setup();
		c.pause().resume(); // back from the picture picker
		c.get().findViewById(R.id.tv_create).performClick(); // 完成
		EntServer.waitFor("edited", () -> c.get().isFinishing());
		// After the edit is saved, the server's row still names the peer as its first viewer.
		assertEquals(s.peer, s.rows("live").get(0).getJSONArray("userlist").getJSONObject(0).optInt("umid"));
	}

	@Test
	public void viewerAwayBrieflyStaysInTheRoom() throws Exception {
		// A second client logged in as the colleague (the peer's umid and phone);
		// try-with-resources closes it when the test ends.
		try (CoreFixture.Peer host = new CoreFixture.Peer(s.server, s.peer, "13800000002")) {
			String roomid = "room-of-lisi";
			// Sub 0 with byte 0 sends the live's details; livedate is the current time in
			// milliseconds as a string, and the userlist names only me.
			colleagueSends(host, 0, roomid, 0, new JSONObject().put("roomname", "李四的直播").put("roomtype", 0)
					.put("livedate", String.valueOf(System.currentTimeMillis())).put("liveaddress", "")
					.put("picmd5", "").put("userlist", new JSONArray().put(new JSONObject().put("umid", s.me))));
			colleagueSends(host, 5, roomid, 1, new JSONObject().put("reason", "")); // he starts it
			// Holds until exactly one live row exists and its status is 1, before the list screen
			// is opened.
			EntServer.waitFor("started", () -> s.rows("live").size() == 1 && s.rows("live").get(0).optInt("status") == 1);

			ActivityController<LiveMainActivity> lives = Robolectric.buildActivity(LiveMainActivity.class).setup();
			// "listdoing" is the main screen's private list of ongoing lives; one entry means the
			// started live has arrived.
			EntServer.waitFor("listed live", () -> ReflectionHelpers.<List<?>>getField(lives.get(), "listdoing").size() == 1);
			LiveDetailBean live = ReflectionHelpers.<List<LiveDetailBean>>getField(lives.get(), "listdoing").get(0);
			LiveDetailActivity detail = Robolectric.buildActivity(LiveDetailActivity.class,
					new Intent().putExtra("livebean", live)).setup().get();
			detail.findViewById(R.id.tv_livestatus).performClick(); // 观看直播
			// EntFixture.liveInside gives the users the server counts inside the room, so this
			// confirms that the watch request reached the server.
			EntServer.waitFor("inside", () -> EntFixture.liveInside(s.server, roomid).contains(s.me));
			ActivityController<LiveRoomActivity> room = Robolectric.buildActivity(LiveRoomActivity.class,
					shadowOf(detail).getNextStartedActivity()).setup();

			// the screen goes off and on again; a line sent after it comes back once all before it is served
			room.pause().stop().restart().start().resume();
			// The line is sent through the editor's Done action; no send button is clicked.
			EditText line = room.get().findViewById(R.id.et_msg);
			line.setText("我还在");
			line.onEditorAction(EditorInfo.IME_ACTION_DONE);
			ListView msgs = room.get().findViewById(R.id.lv_msg);
			// The adapter is checked for null before its count is read.
			EntServer.waitFor("my line", () -> msgs.getAdapter() != null && msgs.getAdapter().getCount() == 1);
			// Asserted straight after my line shows, with no wait: the pause, stop, restart, start
			// and resume cycle above must not have taken me out of the server's room.
			assertTrue("still counted in the room", EntFixture.liveInside(s.server, roomid).contains(s.me));

			// leaving the room does take me out
			room.get().findViewById(R.id.tv_leave).performClick();
			// The wait that follows passes only once the server no longer counts me in the room.
			room.pause().stop().destroy();
			EntServer.waitFor("left", () -> !EntFixture.liveInside(s.server, roomid).contains(s.me));
		}
	}

	/** A colleague's live with a picture on the web: once downloaded, the picture fills its row's width and is kept. */
	@Test
	public void livePictureDownloadedFillsTheRowsWidthAndIsKept() throws Exception {
		Bitmap pic = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		pic.compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request to /pic.png gets status 200, the PNG's exact length and its bytes.
		web.createContext("/pic.png", x -> {
			x.sendResponseHeaders(200, png.size());
			x.getResponseBody().write(png.toByteArray());
			x.close();
		});
		web.start();
		try (CoreFixture.Peer host = new CoreFixture.Peer(s.server, s.peer, "13800000002")) {
			String roomid = "room-of-lisi";
			// The picmd5 field carries the picture's full http URL on that local server.
			colleagueSends(host, 0, roomid, 0, new JSONObject().put("roomname", "李四的直播").put("roomtype", 0)
					.put("livedate", String.valueOf(System.currentTimeMillis())).put("liveaddress", "")
					.put("picmd5", "http://127.0.0.1:" + web.getAddress().getPort() + "/pic.png")
					.put("userlist", new JSONArray().put(new JSONObject().put("umid", s.me))));
			colleagueSends(host, 5, roomid, 1, new JSONObject().put("reason", "")); // he starts it
			EntServer.waitFor("started", () -> s.rows("live").size() == 1 && s.rows("live").get(0).optInt("status") == 1);

			ActivityController<LiveMainActivity> lives = Robolectric.buildActivity(LiveMainActivity.class).setup();
			ListView doing = lives.get().findViewById(R.id.lv_livedoing);
			// Polls until the ongoing list has one row whose pic ImageView holds a BitmapDrawable,
			// meaning the download was decoded and set.
			EntServer.waitFor("picture shown", () -> doing.getChildCount() == 1
					&& ((ImageView) doing.getChildAt(0).findViewById(R.id.pic)).getDrawable() instanceof BitmapDrawable);
			ImageView shown = doing.getChildAt(0).findViewById(R.id.pic);
			// The bitmap's width equals the view's width, so the 8-pixel-wide picture was scaled
			// to fill the row.
			assertEquals(shown.getWidth(), ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
			// The saved picture is looked up under roomid + "_" + org, e.g. "room-of-lisi_"
			// followed by the org id.
			assertTrue("kept where the list reads it next time", FileUtils.getBitmap(roomid + "_" + s.org) != null);
		} finally {
			// Stops the web server even when an assertion above fails.
			web.stop(0);
		}
	}

	/** A live request (0x95) from the colleague's own client: org | umid | sub | roomid | byte | json. */
	private void colleagueSends(CoreFixture.Peer host, int sub, String roomid, int b, JSONObject json) throws Exception {
		// Both lengths written below are byte counts of the UTF-8 encodings, not character counts.
		byte[] r = roomid.getBytes("UTF-8");
		byte[] j = json.toString().getBytes("UTF-8");
		// 14 fixed bytes: 1 type, 4 org, 4 umid, 1 sub, 1 roomid length, 1 byte and 2 JSON length;
		// "room-of-lisi" (12 bytes) with a 20-byte JSON gives 46 bytes. The ints and the short are
		// written little-endian.
		ByteBuffer out = ByteBuffer.allocate(14 + r.length + j.length).order(ByteOrder.LITTLE_ENDIAN);
		// The org and sender are always this test's org and the peer, whichever connection is
		// passed as host.
		out.put((byte) 0x95).putInt(s.org).putInt(s.peer).put((byte) sub).put((byte) r.length).put(r).put((byte) b)
				.putShort((short) j.length).put(j);
		// The buffer's capacity equals the bytes written, so the whole backing array is exactly
		// the frame.
		host.send(out.array());
	}

	@Test
	public void watchedLiveShowsMyLineAndEnds() throws Exception {
		try (CoreFixture.Peer host = new CoreFixture.Peer(s.server, s.peer, "13800000002")) {
			String roomid = "room-of-lisi";
			colleagueSends(host, 0, roomid, 0, new JSONObject().put("roomname", "李四的直播").put("roomtype", 0)
					.put("livedate", String.valueOf(System.currentTimeMillis())).put("liveaddress", "")
					.put("picmd5", "").put("userlist", new JSONArray().put(new JSONObject().put("umid", s.me))));
			colleagueSends(host, 5, roomid, 1, new JSONObject().put("reason", "")); // he starts it
			EntServer.waitFor("started", () -> s.rows("live").size() == 1 && s.rows("live").get(0).optInt("status") == 1);

			ActivityController<LiveMainActivity> lives = Robolectric.buildActivity(LiveMainActivity.class).setup();
			EntServer.waitFor("listed live", () -> ReflectionHelpers.<List<?>>getField(lives.get(), "listdoing").size() == 1);
			LiveDetailBean live = ReflectionHelpers.<List<LiveDetailBean>>getField(lives.get(), "listdoing").get(0);
			LiveDetailActivity detail = Robolectric.buildActivity(LiveDetailActivity.class,
					new Intent().putExtra("livebean", live)).setup().get();
			detail.findViewById(R.id.tv_livestatus).performClick(); // 观看直播
			EntServer.waitFor("inside", () -> EntFixture.liveInside(s.server, roomid).contains(s.me));
			ActivityController<LiveRoomActivity> room = Robolectric.buildActivity(LiveRoomActivity.class,
					shadowOf(detail).getNextStartedActivity()).setup();

			// my own line shows as the others' do
			EditText line = room.get().findViewById(R.id.et_msg);
			line.setText("大家好");
			line.onEditorAction(EditorInfo.IME_ACTION_DONE);
			ListView msgs = room.get().findViewById(R.id.lv_msg);
			EntServer.waitFor("my line", () -> msgs.getAdapter() != null && msgs.getAdapter().getCount() == 1);
			assertEquals("大家好", ((LiveMsgBean) msgs.getAdapter().getItem(0)).getMsg());

			// he ends it: the room closes and the live is listed as ended
			colleagueSends(host, 5, roomid, 2, new JSONObject().put("reason", ""));
			// Byte 2 from the colleague finishes the room screen without any tap here.
			EntServer.waitFor("room closed", () -> room.get().isFinishing());
			// The ended live moves from "listdoing" to "listdone" on the main screen, which is
			// still open; both lists are read by reflection.
			EntServer.waitFor("listed ended", () -> ReflectionHelpers.<List<?>>getField(lives.get(), "listdone").size() == 1);
			assertEquals(0, ReflectionHelpers.<List<?>>getField(lives.get(), "listdoing").size());
			room.pause().stop().destroy();
		}
	}
}
