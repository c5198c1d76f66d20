/*
 * Drives CallMeeting against an EntServer created for each test. Each test waits until the
 * screen's private roomid, read by reflection, is at least 1000, which marks the room as created.
 * The app-wide MyApp.myApp.callMeetingUtil holds the current room id and a heartbeat, so the tests
 * check it as well as the screen. tearDown stops that heartbeat before stopping the server.
 */
package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.beldano.enterprise.db.dao.CallMeetingContentDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleMessage;
import server.EntFixture;

/**
 * Call meeting: opening the screen creates a room on the server; its creator closes it and leaves,
 * also from the screen opened again; a failed text is sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class CallMeetingTest {

	private EntServer s;

	@Before
	public void setUp() throws Exception {
		s = new EntServer();
	}

	@After
	public void tearDown() {
		// The heartbeat belongs to the static app's callMeetingUtil rather than to a screen, so it
		// is stopped here before the server goes away.
		MyApp.myApp.callMeetingUtil.stopHeartBeat();
		s.stop();
	}

	@Test
	public void meetingIsOpenedAndLeft() throws Exception {
		CallMeeting m = Robolectric.buildActivity(CallMeeting.class).setup().get();
		// roomid is private, hence ReflectionHelpers; polling is needed because the room is
		// created asynchronously after setup.
		EntServer.waitFor("room created", () -> (Integer) ReflectionHelpers.getField(m, "roomid") >= 1000);
		assertTrue(MyApp.myApp.callMeetingUtil.getCurrentRoomId() >= 1000);

		ReflectionHelpers.<android.view.View>getField(m, "callmeetingmain_stop").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs the work the confirmation posted; afterwards the screen is finishing, the room
		// id is 0 and isCallMeetingRun is false.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m.isFinishing());
		assertTrue(MyApp.myApp.callMeetingUtil.getCurrentRoomId() == 0 && !MyApp.myApp.isCallMeetingRun);
	}

	@Test
	public void meetingReopenedIsClosedOnItsRoom() throws Exception {
		ActivityController<CallMeeting> first = Robolectric.buildActivity(CallMeeting.class).setup();
		EntServer.waitFor("room created", () -> (Integer) ReflectionHelpers.getField(first.get(), "roomid") >= 1000);
		// The room id is saved from the shared util before the first screen is torn down, because
		// the second screen is checked against that room.
		int room = MyApp.myApp.callMeetingUtil.getCurrentRoomId();
		first.get().onBackPressed();
		// Backing out and destroying the first screen, then stopping from a fresh one, checks that
		// the fresh screen still ends the same room on the server.
		first.pause().stop().destroy();

		CallMeeting again = Robolectric.buildActivity(CallMeeting.class).setup().get();
		ReflectionHelpers.<android.view.View>getField(again, "callmeetingmain_stop").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server is polled because the end of the room is reported asynchronously.
		EntServer.waitFor("room ended", () -> !EntFixture.callRoomOpen(s.server, room));
	}

	@Test
	public void failedTextIsResent() throws Exception {
		CallMeeting m = Robolectric.buildActivity(CallMeeting.class).setup().get();
		EntServer.waitFor("room created", () -> (Integer) ReflectionHelpers.getField(m, "roomid") >= 1000);
		// The row goes straight into the local table under the screen's circleid and the current
		// user, with the numeric arguments set to the values that mark it as a failed text.
		new CallMeetingContentDao().insertData(System.currentTimeMillis() - 1000, "明天九点开会", "", s.me, "张三",
				m.circleid, 1, 0, 2, 0); // a text that failed to go out
		// initChatContent(false) reloads the list from the table, so the inserted row becomes the
		// last adapter item.
		m.initChatContent(false);

		ListView rows = m.logListView;
		int failed = rows.getAdapter().getCount() - 1;
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, failed, failed);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 重发
		shadowOf(Looper.getMainLooper()).idle();
		CircleMessage last = (CircleMessage) m.logListView.getAdapter().getItem(m.logListView.getAdapter().getCount() - 1);
		assertEquals("明天九点开会", last.getContent());
		// After the resend, the last row keeps its text and shows message state 0.
		assertEquals(0, last.getMsgstate());
	}
}
