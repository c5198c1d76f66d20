/*
 * Robolectric tests of the template list, upload and detail screens, each run against a local HTTP
 * server that setUp starts and tearDown stops, with base holding its address. Entries are seeded
 * either with post, which sends the upload form directly, or through the upload screen itself;
 * list screens are opened with the intent Start.next builds from a UMTaxBean, and waitFor polls
 * until the asynchronous loads arrive. The tests check row counts, which detail screen an item
 * opens, the userList that is sent, and date filtering.
 */
package cn.beldano.business.lytax.tpl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static cn.beldano.business.tpl.TplNewsJobTest.waitFor;

import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.beldano.business.lytax.view.PlusTplDatePopup;
import cn.beldano.business.tpl.TplPublishDetailActivity;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.http.HTTPUtils;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.umlxe.R;
import server.CoreFixture;
import server.StandInServer;

/** Template lists loaded from the stand-in, routed by Start. */
@RunWith(RobolectricTestRunner.class)
public class TaxTplListJobTest {
	StandInServer server;
	String base;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0, 0, 0);
		base = "http://127.0.0.1:" + server.httpPort();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Posts an entry as a module's upload screen does. */
	void post(String cls, String title, String date) {
		HashMap<String, String> f = new HashMap<>();
		f.put("title", title);
		f.put("content", title + "的内容");
		if (date != null) {
			f.put("date", date);
		}
		// The server replies "OK" when the upload succeeds; date is sent only when given, and cls
		// selects which list the entry joins.
		assertEquals("OK", HTTPUtils.httpClientPost(base + "/tpl/?s=Upload&class=" + cls + "&type=0", f).getHtml());
	}

	/**
	 * A bare module bean: fixed caption, itype 1, the given mode, and url as the list's address.
	 */
	UMTaxBean module(int mode, String url) {
		UMTaxBean tax = new UMTaxBean();
		tax.setSCaption("通知");
		tax.setItype(1);
		tax.setMode(mode);
		tax.setSUrl(url);
		return tax;
	}

	/** The organisation's 税务通知 module: 发布 opens its upload screen, the list then shows the notice. */
	@Test
	public void publishedNoticeIsListedAndOpensItsDetail() throws Exception {
		// Seeded before the screen opens, so the first load is expected to show exactly one row.
		post("1", "放假通知", null);
		UMTaxBean tax = CoreFixture.module(server, CoreFixture.addOrg(server, "星河科技"), "税务通知");
		ActivityController<TaxTplListActivity> lc = Robolectric.buildActivity(TaxTplListActivity.class,
				Start.next(MyApp.myApp, tax, true)).setup();
		final TaxTplListActivity list = lc.get();
		waitFor(() -> list.bs != null && list.panel.list.getAdapter().getCount() == 1);
		// The title bar's right button starts the upload screen; its intent is read from the
		// shadow and built by hand, since Robolectric does not start it.
		list.titlePanel.right.performClick();
		TaxTplUploadActivity up = Robolectric.buildActivity(TaxTplUploadActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		up.p.title.setText("停电通知");
		up.p.content.setText("停电通知的内容");
		up.titlePanel.right.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The upload's reply text is shown as the dialog message.
		assertEquals("OK", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Pausing and resuming the list makes it load again and pick up the new entry.
		lc.pause().resume();
		waitFor(() -> list.panel.list.getAdapter().getCount() == 2);
		// Row 0 must be the notice just published, as the detail content checked below shows.
		list.panel.list.performItemClick(null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(TplPublishDetailActivity.class.getName(), open.getComponent().getClassName());
		final TplPublishDetailActivity detail = Robolectric.buildActivity(TplPublishDetailActivity.class, open).setup().get();
		waitFor(() -> "停电通知的内容".equals(((TextView) detail.findViewById(R.id.tv_content)).getText().toString()));
	}

	StaffInfoBean staff(String name, String phone) {
		StaffInfoBean b = new StaffInfoBean();
		b.setName(name);
		b.setPhone(phone);
		return b;
	}

	/** A taxpayer whose chip is removed before 完成 is not in the notice's userList. */
	@Test
	public void removedTaxpayerIsNotSent() throws Exception {
		UMTaxBean tax = CoreFixture.module(server, CoreFixture.addOrg(server, "星河科技"), "税务通知");
		Intent in = new Intent(MyApp.myApp, TaxTplUploadActivity.class).putExtra(TaxTplUploadActivity.Extra, tax);
		TaxTplUploadActivity up = Robolectric.buildActivity(TaxTplUploadActivity.class, in).setup().get();
		// Two taxpayers become chips; clicking the second chip's view removes it before sending.
		up.p.setUserList(Arrays.asList(staff("李四", "13712340008"), staff("王五", "13712340009")));
		up.p.data.get(1).v.performClick();
		up.p.title.setText("申报提醒");
		up.titlePanel.right.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Reads back what the module's URL now serves; the first ummsg entry is the notice just
		// sent.
		JSONObject sent = new JSONObject(HTTPUtils.httpClientGet(tax.getSUrl()).getHtml()).getJSONArray("ummsg").getJSONObject(0);
		assertEquals("13712340008", sent.getString("userList"));
	}

	/** The server answers the first load with an error: the search box and filters still show, to try again. */
	@Test
	public void searchAndFiltersShowWhenTheFirstLoadFails() throws Exception {
		// Only the search box's visibility is awaited; no rows are expected from this URL.
		Intent in = Start.next(MyApp.myApp, module(TPLConfig.TPL_LIST_DETAIL, base + "/tpl/gone.json?from=app"), true);
		final TaxTplListDetailActivity list = Robolectric.buildActivity(TaxTplListDetailActivity.class, in).setup().get();
		waitFor(() -> list.panel.search.isShown());
	}

	@Test
	public void dateFilterNarrowsTheList() throws Exception {
		// Two dated entries in class 3, the list news3.json serves.
		post("3", "三月", "2015-03-01");
		post("3", "四月", "2015-04-01");
		Intent in = Start.next(MyApp.myApp, module(TPLConfig.TPL_LIST_DETAIL, base + "/tpl/news3.json?from=app"), true);
		final TaxTplListDetailActivity list = Robolectric.buildActivity(TaxTplListDetailActivity.class, in).setup().get();
		waitFor(() -> list.beans != null && list.beans.size() == 2);
		// Calls the date listener directly, skipping the popup; the range starts after the first
		// entry's date and covers the second's, so only the later entry should remain.
		list.panel.dateListener.onDateChange(PlusTplDatePopup.Type.time, "2015-03-15", "2015-04-30");
		waitFor(() -> list.beans.size() == 1);
		assertEquals("四月", list.beans.get(0).getTitle());
	}
}
