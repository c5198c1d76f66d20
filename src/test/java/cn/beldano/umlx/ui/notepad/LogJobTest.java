/*
 * Runs the work-log screens against the server that UmlxStandIn starts and logs in, and switches
 * between the user and the colleague with actAs. Most tests begin with colleagueWritesMeALog,
 * which posts a log to the user as the colleague and then clears the local log table, so the log
 * reaches the user's screens only through a new fetch. Results are checked on screen adapters, in
 * the local database through MyApp.db, and in the server's stored rows through rows. Some tests
 * put listeners under the key "test" in the event maps of MyApp.myApp.logBus to catch protocol
 * replies directly.
 */
package cn.beldano.umlx.ui.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.umlx.UmlxStandIn;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogGetOwn;
import cn.beldano.umlxe.R;

/**
 * Work logs against the stand-in server: writing one with an attachment, commenting a colleague's,
 * opening a colleague's logs from 我收到的.
 */
@RunWith(RobolectricTestRunner.class)
public class LogJobTest {

	private UmlxStandIn s;

	@Before
	public void setUp() throws Exception {
		// Set before the constructor, which reads MyApp.myApp.
		MyApp.myApp = (MyApp) RuntimeEnvironment.getApplication();
		s = new UmlxStandIn();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void logWithAttachmentShowsInMyLogs() throws Exception {
		Intent start = new Intent().putExtra(LXActivityLogEdit.TYPE, LXActivityLogEdit.TYPE_ADD).putExtra("dailylogtype", 0);
		LXActivityLogEdit edit = Robolectric.buildActivity(LXActivityLogEdit.class, start).setup().get();
		((EditText) edit.findViewById(R.id.content_edit_activity_log_edit)).setText("今天完成了接口联调");
		// The album click starts an activity for result, which the test answers below with a file
		// it writes itself.
		edit.findViewById(R.id.album_rlayout_activity_log_edit).performClick();
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "board.jpg");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			// Four bytes are enough, because only the attachment's name is checked.
			out.write(new byte[] { 1, 2, 3, 4 });
		}
		// Returns the picked image in the imagelist extra against the same request the screen
		// started, so the screen attaches board.jpg.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("imagelist", new String[] { pic.getPath() }));
		edit.tp.right.performClick();
		// The screen finishing is how the test knows the submit went through.
		UmlxStandIn.await(() -> edit.isFinishing());

		List<LXLogBean> stored = MyApp.db.findAllByWhere(LXLogBean.class, "isOwn=0 and localStatus=1");
		// Exactly one row matches these column values, and its msgId must be positive.
		assertEquals(1, stored.size());
		assertTrue(stored.get(0).getMsgId() > 0);
		LXActivityLog logs = Robolectric.buildActivity(LXActivityLog.class).setup().get();
		// the list is refilled by a query thread (cleared, then filled): wait until none runs
		Object query = ReflectionHelpers.getField(logs, "mLogQueryRunableOwns");
		// Three conditions at once: no query thread running, one row, and the right content. The
		// content alone could match between a clear and a refill.
		UmlxStandIn.await(() -> {
			List<LXLogBean> own = new ArrayList<LXLogBean>(logs.ownData); // a copy: a new query may clear it meanwhile
			return ReflectionHelpers.getField(query, "mThread") == null && own.size() == 1
					&& "今天完成了接口联调".equals(own.get(0).getContent());
		});

		final List<Object> mine = new ArrayList<Object>();
		// Collects every list reply of the shared own-log protocol under the key "test".
		MyApp.myApp.logBus.own.event.put("test", new LXProtocol_LogGetOwn.GetOwnListener() {
			public void onGetOwnLog(int code, List<Object> list) {
				mine.addAll(list);
			}
		});
		MyApp.myApp.logBus.own.getOwnLog(0, 50, false);
		UmlxStandIn.await(() -> !mine.isEmpty());
		// Each entry is a map with the log bean under logbean and its attachments under
		// enclosurelist.
		Map<?, ?> log = (Map<?, ?>) mine.get(0);
		assertEquals("今天完成了接口联调", ((LXLogBean) log.get("logbean")).getContent());
		List<?> files = (List<?>) log.get("enclosurelist");
		assertEquals(1, files.size());
		// The attachment keeps only the file name, without the cache directory path.
		assertEquals("board.jpg", ((LXLogEnclosureBean) files.get(0)).getEnclosurename());
	}

	@Test
	public void commentOnColleaguesLog() throws Exception {
		colleagueWritesMeALog();

		// I receive it among my colleagues' logs, open it and comment.
		s.actAs(s.me);
		// The helper cleared the local copy, so the row counted below comes from this fetch.
		MyApp.myApp.logBus.colleage.getColleagueLogList(0, 50, false);
		UmlxStandIn.await(() -> MyApp.db.findAllByWhere(LXLogBean.class, "isOwn=2").size() == 1);
		LXLogBean log = MyApp.db.findAllByWhere(LXLogBean.class, "isOwn=2").get(0);
		ActivityController<LXActivityLogDetail> detail = Robolectric.buildActivity(LXActivityLogDetail.class,
				new Intent().putExtra(LXActivityLogEdit.TYPE, LXActivityLogDetail.TYPE_COLLEAGUE).putExtra("data", log)).setup();
		// The review screen is built from the intent the detail screen queued.
		detail.get().findViewById(R.id.review_text_activity_log_detail).performClick();
		Intent reviewIntent = shadowOf(detail.get()).getNextStartedActivity();
		LXActivityLogReview review = Robolectric.buildActivity(LXActivityLogReview.class, reviewIntent).setup().get();
		review.p.mEditContent.setText("写得很清楚");
		review.tp.right.performClick();
		UmlxStandIn.await(() -> review.isFinishing());

		// The server's stored comments for this organisation: one row with the typed text shows
		// that the comment arrived.
		List<JSONObject> refs = s.rows("logref:" + s.org);
		assertEquals(1, refs.size());
		assertEquals("写得很清楚", refs.get(0).getString("refer"));
		// A pause and a resume is all the detail screen gets before its review list must show the
		// comment.
		detail.pause().resume();
		UmlxStandIn.await(() -> detail.get().p.mListReview.getAdapter().getCount() == 1);
	}

	/** A colleague no longer in my staff list: a comment from his page still marks his log 签阅成功. */
	@Test
	public void commentFromThePageOfAColleagueNotInMyStaffList() throws Exception {
		colleagueWritesMeALog();
		s.actAs(s.me);
		// Removes the colleague, by phone number, from the staff table that UmlxStandIn seeded.
		MyApp.db.deleteByWhere(StaffInfoBean.class, "phone='13800000002'");
		LXActivityReview page = Robolectric.buildActivity(LXActivityReview.class,
				new Intent().putExtra("phone", "13800000002")).setup().get();
		// The page still finds his log by phone number.
		UmlxStandIn.await(() -> page.p.list.getAdapter().getCount() == 1);
		LXActivityLogDetail detail = Robolectric.buildActivity(LXActivityLogDetail.class,
				new Intent().putExtra(LXActivityLogEdit.TYPE, LXActivityLogDetail.TYPE_COLLEAGUE).putExtra("data", MyApp.db.findAllByWhere(LXLogBean.class, "isOwn=2").get(0))).setup().get();
		detail.findViewById(R.id.review_text_activity_log_detail).performClick();
		LXActivityLogReview review = Robolectric.buildActivity(LXActivityLogReview.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		review.p.mEditContent.setText("写得很清楚");
		review.tp.right.performClick();
		// showedToast looks at every toast shown, not only the latest one.
		UmlxStandIn.await(() -> ShadowToast.showedToast("签阅成功"));
		// The flag is read from the page's own data list, not from a new query.
		assertTrue(page.data.get(0).getMyReviewIt());
	}

	/** 我收到的 → a colleague: his log sent to me is fetched, stored and listed on his page. */
	@Test
	public void colleaguesPageShowsHisLogs() throws Exception {
		colleagueWritesMeALog();

		s.actAs(s.me);
		LXActivityReview page = Robolectric.buildActivity(LXActivityReview.class,
				new Intent().putExtra("phone", "13800000002")).setup().get();
		UmlxStandIn.await(() -> page.p.list.getAdapter().getCount() == 1);
		assertEquals("周报：完成发布", page.data.get(0).getContent());
		// Stored rows keep the colleague's phone number in userId.
		List<LXLogBean> stored = MyApp.db.findAllByWhere(LXLogBean.class, "isOwn=2 and userId='13800000002'");
		assertEquals(1, stored.size());
		assertEquals("周报：完成发布", stored.get(0).getContent());
	}

	/** 下拉刷新 on a colleague's page brings his new log, and no timeout follows the answer. */
	@Test
	public void aRefreshAnsweredInTimeDoesNotTimeOut() throws Exception {
		colleagueWritesMeALog();
		s.actAs(s.me);
		LXActivityReview page = Robolectric.buildActivity(LXActivityReview.class,
				new Intent().putExtra("phone", "13800000002")).setup().get();
		UmlxStandIn.await(() -> page.p.list.getAdapter().getCount() == 1);
		colleagueWritesMeALog("第二份周报");
		// The helper leaves the colleague's identity set, so it is switched back before the
		// refresh.
		s.actAs(s.me);
		page.p.mPullToRefreshView.headerRefreshing();
		UmlxStandIn.await(() -> page.p.list.getAdapter().getCount() == 2);
		// Once the answer is handled, the header is back in its pull state.
		assertEquals(PullToRefreshView.PULL_TO_REFRESH, page.p.mPullToRefreshView.mHeaderState);
		// Moves the clock 11 s on, so a timeout of up to 11 s still pending on the main looper
		// runs now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(ShadowToast.showedToast("获取日志超时"));
	}

	/** A published log is deleted and 我提交的 is left before the server's answer is handled. */
	@Test
	public void myLogsLeftRightAfterADelete() throws Exception {
		LXActivityLogEdit edit = Robolectric.buildActivity(LXActivityLogEdit.class,
				new Intent().putExtra(LXActivityLogEdit.TYPE, LXActivityLogEdit.TYPE_ADD)).setup().get();
		((EditText) edit.findViewById(R.id.content_edit_activity_log_edit)).setText("今天完成了接口联调");
		edit.tp.right.performClick();
		UmlxStandIn.await(() -> edit.isFinishing());
		ActivityController<LXActivityLog> c = Robolectric.buildActivity(LXActivityLog.class).setup();
		// The size is taken from a copy, because a query thread may clear and refill ownData
		// meanwhile.
		UmlxStandIn.await(() -> new ArrayList<LXLogBean>(c.get().ownData).size() == 1);
		ListView list = ReflectionHelpers.getField(c.get(), "list_left");
		// Long-pressing the first row opens the options dialog that holds the delete item.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 2, 2); // 删除
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Lets the main looper run once before the screen is torn down.
		shadowOf(Looper.getMainLooper()).idle();
		// A full teardown right after the request, before any reply has been handled.
		c.pause().stop().destroy();
		// the 15-second delete timeout passes without reaching the closed screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
	}

	/** A title of more than 127 bytes reads back in his own logs, on his page and in 我收到的. */
	@Test
	public void aLongTitleIsReadBack() throws Exception {
		// Each of the 8 characters takes 3 bytes in UTF-8, and 8 × 3 × 6 = 144, which is more than
		// 127.
		String title = "第三季度工作总结".repeat(6); // 144 bytes
		colleagueWritesMeALog(title);
		final List<Object> his = new ArrayList<Object>();
		// Fetched while still acting as the colleague, since the helper leaves that identity set.
		MyApp.myApp.logBus.own.event.put("test", (code, list) -> his.addAll(list));
		MyApp.myApp.logBus.own.getOwnLog(0, 50, false);
		UmlxStandIn.await(() -> !his.isEmpty());
		assertEquals(title, ((LXLogBean) ((Map<?, ?>) his.get(0)).get("logbean")).getTitle());

		s.actAs(s.me);
		LXActivityReview page = Robolectric.buildActivity(LXActivityReview.class,
				new Intent().putExtra("phone", "13800000002")).setup().get();
		UmlxStandIn.await(() -> page.p.list.getAdapter().getCount() == 1);
		assertEquals(title, page.data.get(0).getTitle());
		// Clearing the local logs makes the check below read only the row written by the
		// colleague-list fetch.
		MyApp.db.deleteAll(LXLogBean.class);
		MyApp.myApp.logBus.colleage.getColleagueLogList(0, 50, false);
		UmlxStandIn.await(() -> MyApp.db.findAllByWhere(LXLogBean.class, "isOwn=2").size() == 1);
		assertEquals(title, MyApp.db.findAllByWhere(LXLogBean.class, "isOwn=2").get(0).getTitle());
	}

	private void colleagueWritesMeALog() throws Exception {
		colleagueWritesMeALog("");
	}

	/** The colleague writes a log to me (a blank title takes the content's start); my local copies are cleared. */
	private void colleagueWritesMeALog(String title) throws Exception {
		s.actAs(s.peer);
		LXActivityLogEdit his = Robolectric.buildActivity(LXActivityLogEdit.class,
				new Intent().putExtra(LXActivityLogEdit.TYPE, LXActivityLogEdit.TYPE_ADD)).setup().get();
		// The only recipient is the user, built with the same fields the local staff table was
		// seeded with.
		his.p.setUserList(java.util.Collections.singletonList(s.staff(s.me, "1", "13800000001", "张三")));
		((EditText) his.findViewById(R.id.title_edit_activity_log_edit)).setText(title);
		((EditText) his.findViewById(R.id.content_edit_activity_log_edit)).setText("周报：完成发布");
		his.tp.right.performClick();
		UmlxStandIn.await(() -> his.isFinishing());
		// Clearing every local log here makes later checks depend on fetches from the server.
		MyApp.db.deleteAll(LXLogBean.class);
	}
}
