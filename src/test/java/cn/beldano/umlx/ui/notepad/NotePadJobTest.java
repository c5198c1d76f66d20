/*
 * Drives the notepad screens under Robolectric against a UmlxStandIn server built fresh for each
 * test and stopped after it. The write helper fills and saves the edit screen and returns the
 * saved NotePadBean from its result intent. The synced helper then pushes local notes to the
 * server, waits until no local note has localStatus 0, and returns the single server row of the
 * given kind. Tests chain these helpers, and they reopen LXActivityNotePad on an emptied local
 * table so that its list can only come from the server.
 */
package cn.beldano.umlx.ui.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.beldano.enterprise.activity.WorkSpaceActivity;
import cn.beldano.um3.data.MyApp;
import cn.beldano.umlx.UmlxStandIn;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlxe.R;

/** The cloud notepad against the stand-in server: a note is written, edited and synced. */
@RunWith(RobolectricTestRunner.class)
public class NotePadJobTest {

	/**
	 * Server object for the test; s.me forms the row kind "notepad:" + s.me, and rows(kind)
	 * returns what the server holds under that kind.
	 */
	private UmlxStandIn s;

	@Before
	public void setUp() throws Exception {
		// Set before the server object is built; the helpers reach notePadBus through this static.
		MyApp.myApp = (MyApp) RuntimeEnvironment.getApplication();
		s = new UmlxStandIn();
	}

	@After
	public void tearDown() {
		// Runs after every test, pass or fail, so each test starts with a fresh server.
		s.stop();
	}

	/**
	 * Opens the edit screen with the given intent, types the title and content, and presses the
	 * title bar's right button. It then requires that the screen is finishing with RESULT_SAVED,
	 * and returns the bean the screen put under the "data" extra.
	 */
	private NotePadBean write(Intent start, String title, String content) {
		LXActivityEdit edit = Robolectric.buildActivity(LXActivityEdit.class, start).setup().get();
		((EditText) edit.findViewById(R.id.title_edit_activity_edit)).setText(title);
		((EditText) edit.findViewById(R.id.content_edit_activity_edit)).setText(content);
		edit.tp.right.performClick();
		assertTrue(edit.isFinishing());
		assertEquals(LXActivityEdit.RESULT_SAVED, shadowOf(edit).getResultCode());
		return (NotePadBean) shadowOf(edit).getResultIntent().getSerializableExtra("data");
	}

	/**
	 * Sends the unsynced local notes, then blocks until no local note has localStatus 0. It then
	 * requires exactly one server row of that kind, so an edit that added a second row instead of
	 * updating the first would fail here.
	 */
	private JSONObject synced(String kind) throws Exception {
		MyApp.myApp.notePadBus.edit.sendLocalDataToServer();
		UmlxStandIn.await(() -> MyApp.db.findAllByWhere(NotePadBean.class, "localStatus = 0").isEmpty());
		List<JSONObject> rows = s.rows(kind);
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	@Test
	public void createEditAndSync() throws Exception {
		NotePadBean note = write(new Intent().putExtra(LXActivityEdit.TYPE, LXActivityEdit.TYPE_ADD), "采购", "买打印纸");
		assertEquals("采购", synced("notepad:" + s.me).getString("title"));

		// The bean that write returned is from before the sync, so the note is read again from the
		// database, where its msgId must now be set.
		note = MyApp.db.findById(note.getId(), NotePadBean.class);
		assertTrue(note.getMsgId() > 0);
		// The edit screen is given the reloaded note under "data"; the single server row must then
		// carry the new title and the same msgid.
		write(new Intent().putExtra(LXActivityEdit.TYPE, LXActivityEdit.TYPE_EDIT).putExtra("data", note), "采购清单", "买打印纸和墨盒");
		JSONObject row = synced("notepad:" + s.me);
		assertEquals("采购清单", row.getString("title"));
		assertEquals(note.getMsgId(), row.getInt("msgid"));

		// Another device: the notepad fills its list from the server.
		MyApp.db.deleteAll(NotePadBean.class);
		// With the local table emptied, this list can fill only from what the server sends.
		LXActivityNotePad pad = Robolectric.buildActivity(LXActivityNotePad.class).setup().get();
		UmlxStandIn.await(() -> pad.data.size() == 1);
		assertEquals("采购清单", pad.data.get(0).getTitle());
	}

	/** A title longer than its one length byte holds goes to the server cut to whole characters and comes back so. */
	@Test
	public void aLongTitleSyncsCutAndComesBack() throws Exception {
		// Each of the 8 characters takes 3 bytes in UTF-8, so one repeat is 24 bytes and twelve
		// are 288; the first 85 characters are 255 bytes, with no character split.
		String title = "第三季度工作总结".repeat(12); // 288 bytes
		String cut = title.substring(0, 85); // 255 bytes
		write(new Intent().putExtra(LXActivityEdit.TYPE, LXActivityEdit.TYPE_ADD), title, "买打印纸");
		assertEquals(cut, synced("notepad:" + s.me).getString("title"));
		MyApp.db.deleteAll(NotePadBean.class);
		LXActivityNotePad pad = Robolectric.buildActivity(LXActivityNotePad.class).setup().get();
		UmlxStandIn.await(() -> pad.data.size() == 1);
		assertEquals(cut, pad.data.get(0).getTitle());
	}

	/** A synced note deleted from 工作记录: once the server has answered, no network-timeout toast follows. */
	@Test
	public void aNoteDeletedInTheWorkRecordsIsToldNoTimeout() throws Exception {
		write(new Intent().putExtra(LXActivityEdit.TYPE, LXActivityEdit.TYPE_ADD), "采购", "买打印纸");
		synced("notepad:" + s.me);
		// The controller is kept so the screen can be paused at the end.
		ActivityController<WorkSpaceActivity> c = Robolectric.buildActivity(WorkSpaceActivity.class).setup();
		WorkSpaceActivity records = c.get();
		ListView list = records.findViewById(R.id.list_activity_work_space);
		// The first adapter item is itself a list; waiting until it is non-empty waits for the
		// synced note to be listed.
		UmlxStandIn.await(() -> list.getAdapter().getCount() > 0 && !((List<?>) list.getAdapter().getItem(0)).isEmpty());
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(records).getNextStartedActivity();
		LXActivityEdit edit = Robolectric.buildActivity(LXActivityEdit.class, open).setup().get();
		edit.p.delete.performClick();
		// Hands the edit screen's result back to the records screen, as it would get it when the
		// user returns there.
		shadowOf(records).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Both the server row's etype of 2 and the absence of a pending timeout message are
		// required before the clock is moved.
		UmlxStandIn.await(() -> s.rows("notepad:" + s.me).get(0).optInt("etype") == 2
				&& !records.mHandler.hasMessages(WorkSpaceActivity.HANDLER_NOTEPAD_CONNECTION_TIME_OUT));
		// Advances the main looper 15 seconds, so any timeout message still queued would run and
		// show its toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertNotEquals("删除云记事本网络超时", ShadowToast.getTextOfLatestToast());
		c.pause(); // left: its listeners go, so the next test's answers do not reach it
	}
}
