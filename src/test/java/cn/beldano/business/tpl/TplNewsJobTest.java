/*
 * Drives the picture-news screens under Robolectric against a StandInServer that is started fresh
 * for each test and stopped after it, with a news module created for a new organisation. The main
 * test starts at TplImageListActivity. Each screen only records the intent it starts, so the test
 * reads that intent from the shadow activity and builds the next screen from it: list, upload,
 * list, detail, editor, detail, list. Server work finishes asynchronously, so waitFor pumps the
 * main looper until a visible result appears. The other tests seed entries with direct HTTP posts
 * to the module's edit URL, then check four cases: a refresh that returns no list, an entry
 * already deleted on the server, a module that shows an entry itself, and an empty title.
 */
package cn.beldano.business.tpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplBean;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.umlxe.R;
import server.CoreFixture;
import server.StandInServer;

/** Picture news against the stand-in: publish, show, edit and delete an entry through the screens. */
@RunWith(RobolectricTestRunner.class)
public class TplNewsJobTest {
	StandInServer server;
	/**
	 * Module bean handed to the screens as their extra. deletingTheEntryAModuleShowsDeletesIt
	 * changes it in place, and setUp builds a new one before every test.
	 */
	UMTaxBean news;

	@Before
	public void setUp() throws Exception {
		// A new server for each test keeps entries from one test out of the next; tearDown stops
		// it.
		server = StandInServer.start(0, 0, 0);
		// addOrg's result feeds module, which returns the bean for the 新闻 module; its getSUrl and
		// getEditurl addresses are used by the direct HTTP calls below.
		news = CoreFixture.module(server, CoreFixture.addOrg(server, "星河科技"), "新闻");
		MyApp.myApp.company = new EnterpriseInfoBean(); // user type 0: the organisation's admin
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper until done holds (10 s at most). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The deadline uses wall-clock time, so a condition that never holds fails with "timed
		// out" after about 10 s instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idle runs whatever has been posted to the main looper, so results delivered there
			// can change what done sees on the next check.
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives background threads time to make progress between passes.
			Thread.sleep(20);
		}
	}

	TplUploadPublishActivity publishScreen(Intent in) {
		// setup takes the activity through create, start and resume to visible, so the returned
		// screen is ready for input.
		return Robolectric.buildActivity(TplUploadPublishActivity.class, in).setup().get();
	}

	@Test
	public void newsIsPublishedShownEditedAndDeleted() throws Exception {
		Intent in = new Intent().putExtra(TplImageListActivity.Extra, news);
		ActivityController<TplImageListActivity> lc = Robolectric.buildActivity(TplImageListActivity.class, in).setup();
		final TplImageListActivity list = lc.get();
		list.titlePanel.right.performClick(); // 发布: the module's upload screen
		// The started intent is only recorded, not launched, so it is taken from the shadow and
		// the upload screen is built from it here.
		final TplUploadPublishActivity p = publishScreen(shadowOf(list).getNextStartedActivity());
		p.panel.et_title.setText("开业");
		p.panel.et_content.setText("明天开业");
		p.panel.et_submitter.setText("张三");
		// The right title button submits. The screen finishing is the sign that the submission
		// completed, and waitFor polls for it.
		p.titlePanel.right.performClick();
		waitFor(p::isFinishing);

		// A pause and resume is how the list is made to load again, after which exactly one entry
		// is expected.
		lc.pause().resume();
		waitFor(() -> list.beans != null && list.beans.size() == 1);
		// Clicking position 0 records a start of the detail screen; that intent is kept in open
		// and reused after the edit.
		list.panel.list.performItemClick(null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		final TplPublishDetailActivity detail = Robolectric.buildActivity(TplPublishDetailActivity.class, open).setup().get();
		waitFor(() -> "开业".equals(((TextView) detail.findViewById(R.id.tv_title)).getText().toString()));

		// edit: long press, "编辑" fetches the entry and opens the editor with it
		list.panel.list.getOnItemLongClickListener().onItemLongClick(list.panel.list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// peekNextStartedActivity looks without consuming, so the next line can still take the
		// same intent.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		final TplUploadPublishActivity edit = publishScreen(shadowOf(list).getNextStartedActivity());
		// The editor arrives filled with the content saved at publish time, which shows the entry
		// was fetched first.
		assertEquals("明天开业", edit.panel.et_content.getText().toString());
		edit.panel.et_content.setText("后天开业");
		// Editing fills et_editor, where publishing filled et_submitter.
		edit.panel.et_editor.setText("李四");
		edit.titlePanel.right.performClick();
		waitFor(edit::isFinishing);
		// A fresh detail screen built from the saved intent shows what the server now holds.
		final TplPublishDetailActivity again = Robolectric.buildActivity(TplPublishDetailActivity.class, open).setup().get();
		waitFor(() -> "后天开业".equals(((TextView) again.findViewById(R.id.tv_content)).getText().toString()));

		// delete: long press, "删除", confirm; the list reloads empty
		list.panel.list.getOnItemLongClickListener().onItemLongClick(list.panel.list, null, 0, 0);
		// Item 1 of the long-press menu is 删除; it raises a confirmation dialog, and that dialog's
		// positive button performs the delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// beans is not null here because it held one entry earlier, so isEmpty can be called
		// directly.
		waitFor(() -> list.beans.isEmpty());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newsRowShownAfterARefreshWithNoListStillOpens() throws Exception {
		HashMap<String, String> f = new HashMap<>();
		f.put("title", "开业");
		f.put("content", "明天开业");
		// Seeding over HTTP skips the upload screen; the post with type=0 adds the single entry
		// the list then shows, and the reply must be exactly OK.
		assertEquals("OK", HTTPUtils.httpClientPost(news.getEditurl() + "&type=0", f).getHtml());
		final TplImageListActivity list = Robolectric.buildActivity(TplImageListActivity.class,
				new Intent().putExtra(TplImageListActivity.Extra, news)).setup().get();
		waitFor(() -> list.beans != null && list.beans.size() == 1);
		WebPage none = new WebPage();
		none.setHtml("{\"ummsg\":null}");
		// A reply whose ummsg is null is handed straight to the list's listener, as if a refresh
		// returned no list; the row shown before must still open.
		list.htmlListener.onHttpListener(0, none);
		// idle runs anything the listener posted before the row is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		list.panel.list.performItemClick(null, 0, 0);
		assertEquals(TplPublishDetailActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/** The detail screen of an entry that another admin deleted after it was listed. */
	TplPublishDetailActivity detailOfDeletedEntry() throws Exception {
		HashMap<String, String> f = new HashMap<>();
		f.put("title", "开业");
		f.put("content", "明天开业");
		assertEquals("OK", HTTPUtils.httpClientPost(news.getEditurl() + "&type=0", f).getHtml());
		// The list URL's JSON holds the rows under ummsg; the first row is read back to learn the
		// id the server gave the entry.
		JSONObject row = new JSONObject(HTTPUtils.httpClientGet(news.getSUrl()).getHtml()).getJSONArray("ummsg").getJSONObject(0);
		// Gson maps the row onto UMTplBean, and toTaxBean turns it into the bean type the detail
		// screen takes as its extra.
		UMTplBean entry = new Gson().fromJson(row.toString(), UMTplBean.class);
		// This post with the entry's id and type=2 removes the entry on the server, so the detail
		// screen opened next finds nothing.
		assertEquals("OK", HTTPUtils.httpClientPost(news.getEditurl() + "&id=" + entry.getId() + "&type=2", null).getHtml());
		final TplPublishDetailActivity detail = Robolectric.buildActivity(TplPublishDetailActivity.class,
				new Intent().putExtra(TplPublishDetailActivity.Extra, entry.toTaxBean())).setup().get();
		// Returning only after this toast appears means the detail screen has finished its load
		// attempt.
		waitFor(() -> "服务器没有此条数据".equals(ShadowToast.getTextOfLatestToast()));
		return detail;
	}

	/** Taps the n-th row of the menu the detail screen's more button drops down. */
	static void menu(TplPublishDetailActivity detail, int n) {
		// The right title button opens a popup window; its content view holds the menu rows in the
		// ListView with id list.
		detail.titlePanel.right.performClick();
		ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		// The tests use row 0 for sharing and row 2 for deleting.
		rows.performItemClick(null, n, 0);
	}

	@Test
	public void sharingAnEntryTheServerNoLongerHasDoesNothing() throws Exception {
		TplPublishDetailActivity detail = detailOfDeletedEntry();
		menu(detail, 0);
		// No started activity means sharing was not attempted for a missing entry.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void deletingAnEntryTheServerNoLongerHasIsReportedAsFailed() throws Exception {
		final TplPublishDetailActivity detail = detailOfDeletedEntry();
		menu(detail, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		// The screen stays open when the delete fails.
		assertFalse(detail.isFinishing());
	}

	/** A module that shows its class's newest entry itself: its own id (16) is not the entry's. */
	@Test
	public void deletingTheEntryAModuleShowsDeletesIt() throws Exception {
		HashMap<String, String> f = new HashMap<>();
		f.put("title", "开业");
		f.put("content", "明天开业");
		assertEquals("OK", HTTPUtils.httpClientPost(news.getEditurl() + "&type=0", f).getHtml());
		// These three setters rewrite the bean in place, so the detail screen treats it as a
		// module that shows its class's newest entry; the list URL swaps news2.json for
		// item.json?class=2.
		news.setId(16);
		news.setEditmode(10);
		news.setSUrl(news.getSUrl().replace("news2.json", "item.json?class=2"));
		final TplPublishDetailActivity detail = Robolectric.buildActivity(TplPublishDetailActivity.class,
				new Intent().putExtra(TplPublishDetailActivity.Extra, news)).setup().get();
		waitFor(() -> "开业".equals(((TextView) detail.findViewById(R.id.tv_title)).getText().toString()));
		menu(detail, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// This toast ends with a full-width exclamation mark, unlike the 删除成功 the list shows in
		// the first test.
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		// After the delete, the module's list URL answers 0, which is the check that nothing is
		// left.
		assertEquals("0", HTTPUtils.httpClientGet(news.getSUrl()).getHtml());
	}

	@Test
	public void publishWithEmptyTitleIsRefused() {
		// Opened directly with the module and a Type extra of 0, the upload screen needs no list
		// in front of it.
		TplUploadPublishActivity p = publishScreen(new Intent().putExtra(TplUploadPublishActivity.Extra, news).putExtra("Type", 0));
		p.panel.et_content.setText("明天开业");
		p.titlePanel.right.performClick();
		assertEquals("标题不能为空！", ShadowToast.getTextOfLatestToast());
		assertTrue(!p.isFinishing());
		// dialog still being null shows that the refusal came before any dialog was created.
		assertNull(p.dialog);
	}
}
