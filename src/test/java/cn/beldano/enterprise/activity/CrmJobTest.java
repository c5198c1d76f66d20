/*
 * Drives the CRM screens under Robolectric against an EntServer built fresh for each test, and
 * checks both the phone's local tables and the rows the server keeps. Each test builds activities,
 * types into their EditText fields and clicks the title bar's right button to save. Screens hand
 * results to each other through the shadow's getNextStartedActivityForResult and receiveResult.
 * State is read back through the Org*Adapter classes and s.rows(table), and waitFor guards every
 * step whose effect shows up only later. Tests that call HttpUtils point its port at the server's
 * HTTP port, and tearDown puts the port back before stopping the server.
 */
package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cn.beldano.enterprise.adapter.SelectTagAdapter;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.CrmReviewMsg;
import cn.beldano.enterprise.db.bean.CrmSearchCustomer;
import cn.beldano.enterprise.db.bean.CrmShareUser;
import cn.beldano.enterprise.protocol.crm.upcrmprotocol.UpLoadCrmThread;
import cn.beldano.enterprise.view.CrmTagDialog;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.message.FileBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.OrgCrmLableAdapter;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.data.OrgCrmMsgEnclosureAdapter;
import cn.beldano.um3.data.OrgCrmMsgReviewAdapter;
import cn.beldano.um3.data.OrgCrmMsgWarnAdapter;
import cn.beldano.um3.data.OrgCrmShareUserAdapter;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.um3.ui.enterprise.EditStaffActivity;
import cn.beldano.umlxe.R;
import server.EntFixture;

/** CRM: a customer added by hand gets a label and a follow-up record with a review, and is found by search. */
@RunWith(RobolectricTestRunner.class)
public class CrmJobTest {

	/**
	 * Server for the current test; its me, peer and org identify this phone's user, a colleague
	 * and the enterprise, and rows(table) returns the JSONObject rows it stored for that table.
	 */
	private EntServer s;
	/**
	 * Cast to MyApp so tests can reach its enterprise request managers, crmLock, the location
	 * getters and the static db.
	 */
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		// A new server per test lets assertions on s.rows counts start from none, as
		// customerWithoutNameIsRefused expects.
		s = new EntServer();
	}

	@After
	public void tearDown() {
		// Two tests set HttpUtils.port to this server's HTTP port; putting it back to 2339 keeps a
		// later test from addressing a server that is stopped below.
		HttpUtils.port = 2339;
		s.stop();
	}

	/**
	 * Exact match on umname; the list is empty until the form has stored the customer, so callers
	 * that call get(0) rely on an earlier wait or on a synchronous save.
	 */
	private List<CrmMember> customers(String name) {
		OrgCrmUserDBSAdapter db = new OrgCrmUserDBSAdapter(app);
		db.open();
		List<CrmMember> l = db.queryCrmMember("umname=?", new String[] { name }, null);
		// The adapter is opened and closed on each call, so every poll inside waitFor reads fresh
		// rows.
		db.close();
		return l;
	}

	/**
	 * True when any member in QueryYesUpOk has this userid; with no such rows it stays false,
	 * which keeps waitFor retrying.
	 */
	private boolean uploaded(String userid) {
		OrgCrmUserDBSAdapter db = new OrgCrmUserDBSAdapter(app);
		db.open();
		boolean up = false;
		// The |= keeps scanning after a match; the result is the same either way.
		for (CrmMember m : db.QueryYesUpOk()) {
			up |= userid.equals(m.getUserid());
		}
		db.close();
		return up;
	}

	/**
	 * Empty company or mobile strings are passed as typed; only a missing name is refused by the
	 * form, as customerWithoutNameIsRefused shows.
	 */
	private void addCustomer(String name, String company, String mobile) {
		// setup() carries the activity through create, start and resume, so its views exist before
		// findViewById.
		AddCrmFromInput input = Robolectric.buildActivity(AddCrmFromInput.class).setup().get();
		((EditText) input.findViewById(R.id.et_name)).setText(name);
		((EditText) input.findViewById(R.id.et_company)).setText(company);
		((EditText) input.findViewById(R.id.et_mobile)).setText(mobile);
		// On each of these screens the title bar's right button is the save or confirm action.
		input.findViewById(R.id.titlebar_right_button).performClick();
	}

	@Test
	public void customerGetsLabelAndReviewedRecord() throws Exception {
		// a new label, picked in the label screen
		SelectTagActivity tags = Robolectric.buildActivity(SelectTagActivity.class, new Intent().putExtra("from", 0)).setup().get();
		// rl_all is private, so it is read by reflection; clicking it opens the CrmTagDialog that
		// getLatestDialog returns next.
		ReflectionHelpers.<android.view.View>getField(tags, "rl_all").performClick();
		CrmTagDialog dialog = (CrmTagDialog) ShadowDialog.getLatestDialog();
		dialog.getEditText().setText("重要");
		// In this dialog the view held in the field named negative is the one that submits the
		// typed label.
		ReflectionHelpers.<android.view.View>getField(dialog, "negative").performClick();
		// The label table and the screen's adapter fill at different times, and adapter is null
		// until loaded, so both are checked before row 0 is used.
		EntServer.waitFor("label", () -> {
			OrgCrmLableAdapter db = new OrgCrmLableAdapter(app);
			db.open();
			int n = db.QueryAllLable().size();
			db.close();
			return n == 1 && ReflectionHelpers.getField(tags, "adapter") != null
					&& ((SelectTagAdapter) ReflectionHelpers.getField(tags, "adapter")).getCount() == 1;
		});
		SelectTagAdapter tagAdapter = ReflectionHelpers.getField(tags, "adapter");
		// The row view is built with a throwaway ListView as parent only so that its checkImage
		// can be clicked to tick the label.
		tagAdapter.getView(0, null, new ListView(tags)).findViewById(R.id.checkImage).performClick();
		tags.findViewById(R.id.titlebar_right_button).performClick();
		// The tag screen's result intent is kept and later delivered to the customer form as if
		// the picker had returned it.
		Intent picked = shadowOf(tags).getResultIntent();

		// the customer, typed in, with that label
		AddCrmFromInput input = Robolectric.buildActivity(AddCrmFromInput.class).setup().get();
		((EditText) input.findViewById(R.id.et_name)).setText("王五");
		((EditText) input.findViewById(R.id.et_company)).setText("王氏贸易");
		input.findViewById(R.id.imageView1).performClick();
		ShadowActivity.IntentForResult forTag = shadowOf(input).getNextStartedActivityForResult();
		// Result code 1 together with the kept intent is what the form takes as a picked label.
		shadowOf(input).receiveResult(forTag.intent, 1, picked);
		input.findViewById(R.id.titlebar_right_button).performClick();
		// A finishing form means the input passed its checks and the customer was saved.
		assertTrue(input.isFinishing());
		// All three conditions are needed: the local row, the server's first crm row under that
		// name, and the local row flagged as uploaded, which the label link below depends on.
		EntServer.waitFor("customer uploaded", () -> customers("王五").size() == 1
				&& !s.rows("crm").isEmpty() && "王五".equals(s.rows("crm").get(0).optString("umname"))
				&& uploaded(customers("王五").get(0).getUserid()));
		CrmMember member = customers("王五").get(0);
		// run() is called directly, so this upload pass executes on the test's thread instead of a
		// new one.
		new UpLoadCrmThread(app, UpLoadCrmThread.UPLOADCRMMEMBER).run();
		EntServer.waitFor("label of the customer", () -> s.rows("crmlabeluser").size() == 1);
		assertEquals(member.getUserid(), s.rows("crmlabeluser").get(0).optString("userid"));
		// The link row must carry the same lableno as the label the server stored, tying the
		// customer to the label picked above.
		assertEquals(s.rows("crmlabel").get(0).optString("lableno"), s.rows("crmlabeluser").get(0).optString("lableno"));

		// a follow-up record
		AddCrmRecordActivity record = Robolectric.buildActivity(AddCrmRecordActivity.class,
				new Intent().putExtra("CrmMember", member)).setup().get();
		((EditText) record.findViewById(R.id.et_msg)).setText("拜访客户");
		record.findViewById(R.id.titlebar_right_button).performClick();
		EntServer.waitFor("record", () -> s.rows("crmrecord").size() == 1);
		JSONObject stored = s.rows("crmrecord").get(0);
		assertEquals("拜访客户", stored.optString("msg"));
		OrgCrmMsgAdapter msgs = new OrgCrmMsgAdapter(app);
		msgs.open();
		// The server's packid finds the local CrmMessage, so the review screen gets the very
		// record the server holds.
		CrmMessage message = msgs.QueryMessageFromPackid(stored.optString("packid"));
		msgs.close();

		// a review of that record
		CrmReviewActivity review = Robolectric.buildActivity(CrmReviewActivity.class,
				new Intent().putExtra("CrmMember", member).putExtra("CrmMessage", message)).setup().get();
		((EditText) review.findViewById(R.id.et_review)).setText("跟进及时");
		review.findViewById(R.id.titlebar_right_button).performClick();
		// The screen finishes only after its review request completes, so the server row can be
		// read straight after.
		EntServer.waitFor("review", () -> review.isFinishing());
		assertEquals("跟进及时", s.rows("crmreview").get(0).optString("msg"));
		assertEquals(message.getPackid(), s.rows("crmreview").get(0).optString("packid"));
	}

	/**
	 * A customer's follow-up record with its attachment and a colleague's review, and whom it is
	 * shared with, kept by the server, show on the card of a phone that has none: opening it from
	 * the list fetches and stores them, the review and attachment once however often it is opened.
	 */
	@Test
	public void cardShowsRecordAndShareFromServer() throws Exception {
		AddCrmFromInput input = Robolectric.buildActivity(AddCrmFromInput.class).setup().get();
		((EditText) input.findViewById(R.id.et_name)).setText("王五");
		input.findViewById(R.id.titlebar_right_button).performClick();
		EntServer.waitFor("customer uploaded", () -> uploaded(customers("王五").get(0).getUserid()));
		CrmMember member = customers("王五").get(0);
		AddCrmRecordActivity record = Robolectric.buildActivity(AddCrmRecordActivity.class,
				new Intent().putExtra("CrmMember", member)).setup().get();
		((EditText) record.findViewById(R.id.et_msg)).setText("拜访客户");
		// The bean built below carries the same fields the file explorer returns under
		// enclosureBean.
		File quote = new File(app.getFilesDir(), "报价单.txt"); // picked in the file explorer
		Files.write(quote.toPath(), "报价 100 元".getBytes());
		// BigInteger with signum 1 reads the 16 digest bytes as a non-negative number before they
		// are turned into hex.
		String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(quote.toPath()))).toString(16);
		CrmEnclosureBean picked = new CrmEnclosureBean();
		picked.setEnclosurepath(quote.getPath());
		picked.setEnclosurenode(quote.getPath());
		picked.setEnclosuremd5(md5);
		picked.setEnclosurename(quote.getName());
		record.findViewById(R.id.rl_enclosure).performClick();
		// RESULT_YES is the record screen's own result code for an attachment picked.
		shadowOf(record).receiveResult(shadowOf(record).getNextStartedActivityForResult().intent, record.RESULT_YES,
				new Intent().putExtra("enclosureBean", picked));
		record.findViewById(R.id.titlebar_right_button).performClick();
		CrmShareUser share = new CrmShareUser();
		share.setUmid(s.peer);
		ArrayList<CrmShareUser> shares = new ArrayList<CrmShareUser>();
		shares.add(share);
		// The share goes out through the app's shareCrm manager directly, naming the peer as the
		// only sharer of this customer.
		app.enterprise.shareCrm.sendShareCrmRequest(s.me, s.org, member.getUserid(), shares);
		EntServer.waitFor("record and share", () -> s.rows("crmrecord").size() == 1 && s.rows("crmshare").size() == 1);
		// packid is the key that joins the record to its attachment, review and reminders, both
		// locally and on the server.
		String packid = s.rows("crmrecord").get(0).optString("packid");
		// the next upload passes send the uploaded record's attachment, then its file
		OrgCrmMsgAdapter msgs = new OrgCrmMsgAdapter(app);
		// Both adapters stay open across the waits below, because the lambdas poll them many
		// times.
		msgs.open();
		OrgCrmMsgEnclosureAdapter files = new OrgCrmMsgEnclosureAdapter(app);
		files.open();
		// The attachment is sent only for a record already uploaded, so the upload passes wait
		// until no local message is pending.
		EntServer.waitFor("record uploaded", () -> msgs.QueryNoUpOk().isEmpty());
		new UpLoadCrmThread(app, UpLoadCrmThread.UPLOADCRMMESSAGE).run();
		// The first pass has sent the attachment row when QueryYesUpOk for this packid holds
		// exactly one.
		EntServer.waitFor("attachment sent", () -> files.QueryYesUpOk(packid).size() == 1);
		new UpLoadCrmThread(app, UpLoadCrmThread.UPLOADCRMMESSAGE).run();
		// The second pass sends the file itself; EntFixture.file finds it on the server by its
		// checksum.
		EntServer.waitFor("file uploaded", () -> EntFixture.file(s.server, md5) != null);
		// 李四's review, as his phone sends it; its answer comes here, where no review screen listens
		app.enterprise.manageCrmMessageReview.event.clear(); // (another test's stays resumed)
		// Sent as the peer, so the review belongs to the colleague and not to this phone's user.
		app.enterprise.manageCrmMessageReview.sendManageCrmMessageReviewRequest(s.peer, s.org, member.getUserid(), packid, "跟进及时，下周再访", 0);
		EntServer.waitFor("review", () -> s.rows("crmreview").size() == 1);
		// Clearing the record, share and attachment tables under crmLock keeps other code holding
		// that lock from writing in between, leaving the phone with none of them.
		synchronized (app.crmLock) {
			msgs.deleteAll();
			OrgCrmShareUserAdapter shared = new OrgCrmShareUserAdapter(app);
			shared.open();
			shared.deleteAll();
			files.deleteall();
		}
		StaffInfoBean peer = new StaffInfoBean();
		peer.setUmid(s.peer);
		peer.setName("李四");
		peer.setPhone("13800000002");
		peer.setEnterpriseId(s.org);
		// The peer is saved as staff so the card can turn the share's umid into the name shown in
		// tv_share.
		MyApp.db.save(peer);

		AtomicInteger fetched = new AtomicInteger();
		// The listener counts every answer to the detail fetch; its key "test" lets it be removed
		// below without touching other listeners.
		app.enterprise.getAllCrmMessageDetail.event.put("test", (umid, result, orgid, beans) -> fetched.incrementAndGet());
		CrmActivity list = Robolectric.buildActivity(CrmActivity.class).setup().get();
		ListView lv = ReflectionHelpers.getField(list, "lv_crm");
		// Clicking the first row starts CrmCardActivity, which is then built from the intent the
		// list started.
		lv.performItemClick(null, 0, 0);
		CrmCardActivity card = Robolectric.buildActivity(CrmCardActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// The card's adapter is null until loaded; one record and the peer's name mean the card's
		// fetch stored the record and the share.
		EntServer.waitFor("card lists", () -> ReflectionHelpers.getField(card, "crmmessageadapter") != null
				&& ((android.widget.BaseAdapter) ReflectionHelpers.getField(card, "crmmessageadapter")).getCount() == 1
				&& "李四".equals(((TextView) ReflectionHelpers.getField(card, "tv_share")).getText().toString()));
		assertEquals("拜访客户", msgs.QueryAllMsg(member.getUserid()).get(0).getMsg());
		// A second open must fetch again, and fetched reaching 2 proves it, while the asserts
		// below show nothing was stored twice.
		lv.performItemClick(null, 0, 0);
		EntServer.waitFor("fetched again", () -> fetched.get() == 2);
		app.enterprise.getAllCrmMessageDetail.event.remove("test");
		OrgCrmMsgReviewAdapter reviews = new OrgCrmMsgReviewAdapter(app);
		reviews.open();
		List<CrmReviewMsg> held = reviews.queryall(packid);
		// Exactly one review after two fetches: storing the same review again does not add a row.
		assertEquals(1, held.size());
		assertEquals("跟进及时，下周再访", held.get(0).getMsg());
		assertEquals(s.peer, held.get(0).getUmid());
		List<CrmEnclosureBean> attached = files.QueryAllFromPackId(packid);
		// Likewise a single attachment row for the packid after the second fetch.
		assertEquals(1, attached.size());
		assertEquals(md5, attached.get(0).getEnclosuremd5());
		assertEquals("报价单.txt", attached.get(0).getEnclosurename());
		// An attachment that came from the server is stored as neither pending its row nor pending
		// its file, so no upload pass sends it back.
		assertTrue(files.QueryNoUpOk(packid).isEmpty() && files.QueryYesUpOkAndNoUpFile().isEmpty()); // not sent back
	}

	/** 电话短信 on the card of a customer with text messages but no calls takes in the messages. */
	@Test
	public void phoneAndSmsImportTakesMessagesWithoutCalls() throws Exception {
		addCustomer("王五", "", "13900001111");
		CrmMember member = customers("王五").get(0);
		CrmCardActivity card = Robolectric.buildActivity(CrmCardActivity.class, new Intent().putExtra("CrmMember", member)).setup().get();
		// Calls and messages are served from RoboCursor objects registered on the card's
		// ContentResolver, one for the call log and one for the sms URI.
		RoboCursor calls = new RoboCursor(); // no calls with him
		calls.setColumnNames(Arrays.asList(CallLog.Calls.DATE, CallLog.Calls.TYPE));
		calls.setResults(new Object[0][]);
		RoboCursor sms = new RoboCursor(); // one message from him
		sms.setColumnNames(Arrays.asList("type", "date"));
		// One message row with a type and a date column only; the call cursor has no rows, so only
		// this row can become a record.
		sms.setResults(new Object[][] { { "1", 1700000000000L } });
		shadowOf(card.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
		shadowOf(card.getContentResolver()).setCursor(Uri.parse("content://sms/"), sms);
		// popupMenu and its list are private, so the menu's ListView is reached by reflection and
		// clicked by position.
		ListView menu = ReflectionHelpers.getField(ReflectionHelpers.getField(card, "popupMenu"), "list");
		menu.performItemClick(null, 2, 2); // 电话短信
		OrgCrmMsgAdapter msgs = new OrgCrmMsgAdapter(app);
		msgs.open();
		assertEquals(1, msgs.QueryAllMsg(member.getUserid()).size());
		// The single record has the text the card writes for an imported message.
		assertEquals("[短信]", msgs.QueryAllMsg(member.getUserid()).get(0).getMsg());
		msgs.close();
	}

	/** A record's reminders stay through the photo screen, when it is added and when it is edited. */
	@Test
	public void remindersSurviveThePhotoScreen() throws Exception {
		addCustomer("王五", "", "");
		CrmMember member = customers("王五").get(0);
		AddCrmRecordActivity record = Robolectric.buildActivity(AddCrmRecordActivity.class,
				new Intent().putExtra("CrmMember", member)).setup().get();
		// rl_title_bottom opens the time screen for a result; the test builds that screen from the
		// very intent the record started.
		record.findViewById(R.id.rl_title_bottom).performClick();
		ShadowActivity.IntentForResult forTime = shadowOf(record).getNextStartedActivityForResult();
		AddCrmRecordToSelectTime time = Robolectric.buildActivity(AddCrmRecordToSelectTime.class, forTime.intent).setup().get();
		time.findViewById(R.id.rl_warn).performClick();
		// rl_warn opens the reminder choice and tv_five picks one, so the confirm returns exactly
		// one reminder.
		time.findViewById(R.id.tv_five).performClick();
		time.findViewById(R.id.titlebar_right_button).performClick();
		shadowOf(record).receiveResult(forTime.intent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
		record.findViewById(R.id.rl_makephoto).performClick();
		ShadowActivity.IntentForResult forPhoto = shadowOf(record).getNextStartedActivityForResult();
		CrmMakePhotoActivity photo = Robolectric.buildActivity(CrmMakePhotoActivity.class, forPhoto.intent).setup().get();
		// Backing out of the photo screen returns whatever result code and intent it set; feeding
		// them back is the case in which reminders must not be lost.
		photo.onBackPressed(); // no photo after all
		shadowOf(record).receiveResult(forPhoto.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		((EditText) record.findViewById(R.id.et_msg)).setText("拜访客户");
		record.findViewById(R.id.titlebar_right_button).performClick();
		OrgCrmMsgAdapter msgs = new OrgCrmMsgAdapter(app);
		msgs.open();
		CrmMessage message = msgs.QueryAllMsg(member.getUserid()).get(0);
		msgs.close();
		OrgCrmMsgWarnAdapter warns = new OrgCrmMsgWarnAdapter(app);
		warns.open();
		// One reminder stored for the new record's packid; its value is kept to compare after
		// editing.
		assertEquals(1, warns.QueryWarnTime(message.getPackid()).size());
		long warn = warns.QueryWarnTime(message.getPackid()).get(0);

		EditCrmRecordActivity edit = Robolectric.buildActivity(EditCrmRecordActivity.class,
				new Intent().putExtra("CrmMember", member).putExtra("CrmMessage", message)).setup().get();
		// warntimes stays null until the edit screen has read the stored reminders; saving earlier
		// could not show whether they survive.
		EntServer.waitFor("reminders read", () -> ReflectionHelpers.getField(edit, "warntimes") != null);
		edit.findViewById(R.id.rl_phone).performClick();
		forPhoto = shadowOf(edit).getNextStartedActivityForResult();
		photo = Robolectric.buildActivity(CrmMakePhotoActivity.class, forPhoto.intent).setup().get();
		photo.onBackPressed();
		shadowOf(edit).receiveResult(forPhoto.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		edit.findViewById(R.id.titlebar_right_button).performClick();
		assertEquals(1, warns.QueryWarnTime(message.getPackid()).size());
		// Same count and same time after the edit, so the photo round trip neither dropped nor
		// duplicated the reminder.
		assertEquals(warn, (long) warns.QueryWarnTime(message.getPackid()).get(0));
		warns.close();
	}

	/**
	 * The customer list sorted by unit opens the row shown while the search box holds text, and
	 * shows a customer added since when the sort is chosen again.
	 */
	@Test
	public void unitSortedListOpensRowShownAndShowsNewCustomer() throws Exception {
		addCustomer("安平", "安氏贸易", "");
		addCustomer("王五", "王氏贸易", "");
		// The controller is kept so the screen can be paused and resumed later.
		ActivityController<CrmActivity> screen = Robolectric.buildActivity(CrmActivity.class).setup();
		CrmActivity list = screen.get();
		ListView menu = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "popupMenu"), "list");
		ListView units = (ListView) list.findViewById(R.id.lv_part);
		// Item 1 switches to the unit-sorted list lv_part.
		menu.performItemClick(null, 1, 1); // 单位排序
		((EditText) list.findViewById(R.id.et_search)).setText("王五");
		// With the search box holding the second customer's name, row 0 of the unit list must
		// still open the first customer, the row that list shows there.
		units.performItemClick(null, 0, 0);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals("安平", ((CrmMember) opened.getSerializableExtra("CrmMember")).getUmname());

		addCustomer("李四", "李氏贸易", "");
		// Pausing and resuming gives the screen the chance to reload before the sort is chosen
		// again, which must then list all three customers.
		screen.pause().resume();
		menu.performItemClick(null, 1, 1);
		assertEquals(3, units.getAdapter().getCount());
	}

	/** A second search on the server lists its own results, and the customer tapped shows its card. */
	@Test
	public void secondSearchListsItsResultsAndOpensCard() throws Exception {
		addCustomer("王五", "", "");
		addCustomer("赵六", "", "6688123"); // a landline without area code
		EntServer.waitFor("customers uploaded", () -> s.rows("crm").size() == 2);
		// The search screen queries over HTTP, so HttpUtils gets this user and enterprise and the
		// server's own port first.
		HttpUtils.updateData(s.me, s.org);
		HttpUtils.port = s.server.httpPort(); // (the server's HTTP port is not the fixed 2339 here)
		CrmSearchActivity search = Robolectric.buildActivity(CrmSearchActivity.class).setup().get();
		ListView lv = (ListView) search.findViewById(R.id.lv_crm);
		// Both searches run in one screen; each must leave exactly its own match in the list, not
		// rows from the search before.
		for (String name : new String[] { "王五", "赵六" }) {
			((EditText) search.findViewById(R.id.et_search)).setText(name);
			search.findViewById(R.id.btn_search).performClick();
			EntServer.waitFor("found " + name, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1
					&& name.equals(((CrmSearchCustomer) lv.getAdapter().getItem(0)).getLinkman()));
		}
		// Row 0 now holds the last search's result, so the card opened must show that customer's
		// landline in tv_mobile.
		lv.performItemClick(null, 0, 0);
		AddCrmCardActivity card = Robolectric.buildActivity(AddCrmCardActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
		assertEquals("赵六", ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("6688123", ((TextView) card.findViewById(R.id.tv_mobile)).getText().toString());
	}

	/** Nearby customers: once the search text is cleared, even before any answer, a row opens its customer. */
	@Test
	public void nearbyRowOpensItsCustomerOnceSearchIsCleared() throws Exception {
		addCustomer("王五", "", "");
		addCustomer("赵六", "", "");
		EntServer.waitFor("customers uploaded", () -> s.rows("crm").size() == 2);
		for (CrmMember m : new CrmMember[] { customers("王五").get(0), customers("赵六").get(0) }) {
			// Each visit is recorded at the phone's own latitude and longitude, so both customers
			// count as nearby.
			CrmMessage visit = new CrmMessage(); // a visit recorded where this phone is
			visit.setCrmuserid(m.getUserid());
			// The packid wraps the userid in braces, which keeps the two visits apart.
			visit.setPackid("{" + m.getUserid() + "}");
			visit.setMsg("拜访");
			visit.setLatitude(app.getLatitude());
			visit.setLongitude(app.getLontitude());
			app.enterprise.manageCrmMessage.sendManageCrmMessageRequest(s.me, s.org, visit);
		}
		EntServer.waitFor("visits", () -> s.rows("crmrecord").size() == 2);
		CrmNearbyActivity nearby = Robolectric.buildActivity(CrmNearbyActivity.class).setup().get();
		EditText search = (EditText) nearby.findViewById(R.id.et_search);
		search.setText("赵六");
		// Text typed and cleared before any search has answered, the case the test is about.
		search.setText(""); // before any answer
		HttpUtils.updateData(s.me, s.org);
		HttpUtils.port = s.server.httpPort();
		ListView lv = (ListView) nearby.findViewById(R.id.lv_crm);
		nearby.findViewById(R.id.btn_search).performClick();
		// Both customers come back once an empty search is sent.
		EntServer.waitFor("both nearby", () -> lv.getAdapter().getCount() == 2);
		search.setText("赵六");
		nearby.findViewById(R.id.btn_search).performClick();
		EntServer.waitFor("赵六 found", () -> lv.getAdapter().getCount() == 1);
		// Clearing the box after the one-row answer must not leave the list's rows pointing at the
		// old results.
		search.setText("");
		// The row order is not fixed, so the row is chosen by its linkman.
		int row = "王五".equals(((CrmSearchCustomer) lv.getAdapter().getItem(0)).getLinkman()) ? 0 : 1;
		lv.performItemClick(null, row, row);
		assertEquals("王五", ((CrmSearchCustomer) shadowOf(nearby).getNextStartedActivity().getSerializableExtra("crmsearchbean")).getLinkman());
	}

	/**
	 * The attachment picker's confirm attaches nothing in an empty folder: neither the empty card
	 * itself nor an empty folder opened after a file was ticked.
	 */
	@Test
	public void confirmInEmptyFolderAttachesNothing() throws Exception {
		File card = new File(app.getFilesDir(), "card");
		card.mkdirs();
		// The same extras open the picker in both tests; sdPath makes the empty folder its
		// starting directory.
		Intent open = new Intent().putExtra("tag", 1).putExtra("filetag", 2).putExtra("sdPath", card.getPath());
		CrmFileExplorerNext picker = Robolectric.buildActivity(CrmFileExplorerNext.class, open).setup().get();
		picker.findViewById(R.id.titlebar_right_button).performClick();
		// Confirm with nothing ticked in an empty folder must leave the picker open instead of
		// returning a result.
		assertTrue(!picker.isFinishing());

		Files.write(new File(card, "报价单.txt").toPath(), "报价 100 元".getBytes());
		new File(card, "空").mkdirs();
		picker = Robolectric.buildActivity(CrmFileExplorerNext.class, open).setup().get();
		ListView lv = (ListView) picker.findViewById(R.id.listview);
		// The folder has one file and one subfolder in no fixed order, so the file's row is found
		// by name.
		int file = "报价单.txt".equals(((FileBean) lv.getAdapter().getItem(0)).getFile_name()) ? 0 : 1;
		lv.getAdapter().getView(file, null, lv).findViewById(R.id.checkLayout).performClick();
		// 1 - file is the other of the two rows, the empty subfolder, so the tick made in the
		// parent is followed by entering a folder with nothing in it.
		lv.performItemClick(null, 1 - file, 1 - file); // into 空
		picker.findViewById(R.id.titlebar_right_button).performClick();
		assertTrue(!picker.isFinishing());
	}

	/** A picked file whose checksum starts with a zero is attached with all 32 digits of it. */
	@Test
	public void pickedFileKeepsLeadingZeroOfItsChecksum() throws Exception {
		File card = new File(app.getFilesDir(), "card");
		card.mkdirs();
		// UTF-8 is named so the bytes, and with them the checksum, do not depend on the platform's
		// default charset.
		Files.write(new File(card, "报价单.txt").toPath(), "报价 198 元".getBytes("UTF-8"));
		Intent open = new Intent().putExtra("tag", 1).putExtra("filetag", 2).putExtra("sdPath", card.getPath());
		CrmFileExplorerNext picker = Robolectric.buildActivity(CrmFileExplorerNext.class, open).setup().get();
		ListView lv = (ListView) picker.findViewById(R.id.listview);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.checkLayout).performClick();
		picker.findViewById(R.id.titlebar_right_button).performClick();
		CrmEnclosureBean picked = (CrmEnclosureBean) shadowOf(picker).getResultIntent().getSerializableExtra("enclosureBean");
		// The expected checksum has all 32 hex digits, including the leading zero.
		assertEquals("05d85e61175f6417f3405afe5b2fd667", picked.getEnclosuremd5());
	}

	/** A photo whose checksum starts with zeros reaches the server's record with all 32 digits of it. */
	@Test
	public void recordPhotoKeepsLeadingZerosOfItsChecksum() throws Exception {
		addCustomer("王五", "", "");
		EntServer.waitFor("customer uploaded", () -> uploaded(customers("王五").get(0).getUserid()));
		CrmMember member = customers("王五").get(0);
		AddCrmRecordActivity record = Robolectric.buildActivity(AddCrmRecordActivity.class,
				new Intent().putExtra("CrmMember", member)).setup().get();
		((EditText) record.findViewById(R.id.et_msg)).setText("拜访客户");
		record.findViewById(R.id.rl_makephoto).performClick();
		ShadowActivity.IntentForResult forPhoto = shadowOf(record).getNextStartedActivityForResult();
		CrmMakePhotoActivity photo = Robolectric.buildActivity(CrmMakePhotoActivity.class, forPhoto.intent).setup().get();
		// The picker callback is called directly with fixed bytes and a null camera, so no camera
		// is needed for a picture to be taken.
		ReflectionHelpers.<android.hardware.Camera.PictureCallback>getField(photo, "mJpegCallBack")
				.onPictureTaken("照片 83".getBytes("UTF-8"), null); // the camera's picture
		shadowOf(record).receiveResult(forPhoto.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		record.findViewById(R.id.titlebar_right_button).performClick();
		OrgCrmMsgAdapter msgs = new OrgCrmMsgAdapter(app);
		msgs.open();
		// The record must be on the server and not pending locally before an upload pass can send
		// its attachment.
		EntServer.waitFor("record uploaded", () -> s.rows("crmrecord").size() == 1 && msgs.QueryNoUpOk().isEmpty());
		msgs.close();
		new UpLoadCrmThread(app, UpLoadCrmThread.UPLOADCRMMESSAGE).run();
		EntServer.waitFor("attachment sent", () -> s.rows("crmenclosure").size() == 1);
		// Stored as all 32 hex digits, with its leading zeros kept.
		assertEquals("00dfec2770d273b13c82b5d455a08ed9", s.rows("crmenclosure").get(0).optString("enclosuremd5"));
	}

	/**
	 * A colleague's 99 customers (over 32 KB of JSON), fetched by pulling the customer list, are
	 * all listed, by name and by company, though many share a first letter or have no company.
	 */
	@Test
	public void manyCustomersAreListedByNameAndCompany() throws Exception {
		String[] surnames = { "李", "王", "张" };
		String[] companies = { "", "58同城", "阿里巴巴" };
		// i % 3 cycles the surnames and i / 3 % 3 changes the company every three customers; for
		// example i = 4 gives the second surname and the second company, so each surname and each
		// company, the empty one included, gets 33 customers.
		for (int i = 0; i < 99; i++) {
			CrmMember m = new CrmMember();
			m.setUserid("");
			m.setUmname(surnames[i % 3] + i);
			m.setCompany(companies[i / 3 % 3]);
			// 1000 + i keeps every phone number at 11 digits, from 13900001000 for i = 0 to
			// 13900001098 for i = 98.
			m.setPhone("1390000" + (1000 + i));
			m.setTelephone("");
			m.setJob("经理");
			m.setAddress("北京市海淀区中关村大街" + i + "号");
			m.setEmail("");
			m.setRemark("");
			// Sent as the peer, so these customers reach this phone only through the list pull
			// below; 0 is passed as that request's third argument.
			app.enterprise.manageCrmMember.sendManageCrmMemberRequest(s.peer, s.org, 0, m); // as 李四's phone does
		}
		EntServer.waitFor("customers stored", () -> s.rows("crm").size() == 99);
		CrmActivity list = Robolectric.buildActivity(CrmActivity.class).setup().get();
		// onHeaderRefresh is the pull-to-refresh handler; calling it with null fetches the list
		// from the server.
		list.onHeaderRefresh(null);
		ListView byName = ReflectionHelpers.getField(list, "lv_crm");
		EntServer.waitFor("customers listed", () -> byName.getAdapter() != null && byName.getAdapter().getCount() == 99);
		// Rows are grouped by first letter, so the first row has the first surname and the last
		// row the third.
		assertTrue(((CrmMember) byName.getAdapter().getItem(0)).getUmname().startsWith("李"));
		assertTrue(((CrmMember) byName.getAdapter().getItem(98)).getUmname().startsWith("张"));
		// The title click opens the popup menu whose list is then reached by reflection.
		list.findViewById(R.id.titlebar_title).performClick();
		ListView menu = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "popupMenu"), "list");
		menu.performItemClick(null, 1, 1); // 单位排序
		ListView byCompany = ReflectionHelpers.getField(list, "lv_part");
		assertEquals(99, byCompany.getAdapter().getCount());
		// The first company row is the third company string, so customers without a company are
		// not placed first.
		assertEquals("阿里巴巴", ((CrmMember) byCompany.getAdapter().getItem(0)).getCompany());
	}

	/** The customer list's search box finds a customer by name. */
	@Test
	public void customerIsFoundBySearch() throws Exception {
		AddCrmFromInput input = Robolectric.buildActivity(AddCrmFromInput.class).setup().get();
		((EditText) input.findViewById(R.id.et_name)).setText("王五");
		input.findViewById(R.id.titlebar_right_button).performClick();
		CrmActivity list = Robolectric.buildActivity(CrmActivity.class).setup().get();
		((EditText) list.findViewById(R.id.et_search)).setText("王五");
		ListView lv = ReflectionHelpers.getField(list, "lv_crm");
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("王五", ((CrmMember) lv.getAdapter().getItem(0)).getUmname());
	}

	/** The customer form's own check: no name, no customer. */
	@Test
	public void customerWithoutNameIsRefused() throws Exception {
		AddCrmFromInput input = Robolectric.buildActivity(AddCrmFromInput.class).setup().get();
		((EditText) input.findViewById(R.id.et_company)).setText("王氏贸易");
		input.findViewById(R.id.titlebar_right_button).performClick();
		// The form answers with this toast text and stays open when the name is missing.
		assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
		assertTrue(!input.isFinishing());
		// Neither a local row with an empty name nor a server row was created.
		assertTrue(customers("").isEmpty() && s.rows("crm").isEmpty());
	}

	/** A customer opened for editing whose number has no record, once its number and department are given, is saved as new. */
	@Test
	public void editedCustomerWithoutRecordIsSavedAsNew() throws Exception {
		// The phone extra has no staff record; mode false and CRM true open the editor for a
		// customer.
		EditStaffActivity edit = Robolectric.buildActivity(EditStaffActivity.class, new Intent().putExtra("CRM", true)
				.putExtra("mode", false).putExtra("phone", "13900001111")).setup().get();
		// OrgJobTest's helper fills name, number, group and department and confirms, as a user
		// would.
		OrgJobTest.confirmEdit(edit, "王五", "13900001111", "G1", "客户部");
		assertEquals("添加客户成功", ShadowToast.getTextOfLatestToast());
		// The saved staff row for that number carries the group given, so the customer was saved
		// as new.
		assertEquals("G1", DBWorker.getInstance().initAfinalDB(app).findAllByWhere(StaffInfoBean.class, "phone='13900001111'").get(0).getGroupNo());
	}

	/** A customer edited without touching whom it is shared with stays shared with them. */
	@Test
	public void editedCustomerKeepsItsSharer() throws Exception {
		addCustomer("王五", "", "");
		CrmMember member = customers("王五").get(0);
		OrgCrmShareUserAdapter shares = new OrgCrmShareUserAdapter(app);
		shares.open();
		EditCrmMemberActivity edit = editSharedWithPeer(member, shares);
		((EditText) edit.findViewById(R.id.et_company)).setText("王氏贸易");
		edit.findViewById(R.id.titlebar_right_button).performClick();
		assertEquals(1, shares.QueryShareUmid(member.getUserid(), s.org).size());
		shares.close();
	}

	/** A customer saved after the sharer picker was left by back stays shared with its sharer. */
	@Test
	public void customerKeepsItsSharerWhenThePickerIsLeftByBack() throws Exception {
		addCustomer("王五", "", "");
		CrmMember member = customers("王五").get(0);
		OrgCrmShareUserAdapter shares = new OrgCrmShareUserAdapter(app);
		shares.open();
		EditCrmMemberActivity edit = editSharedWithPeer(member, shares);
		// imageView2 opens the sharer picker for a result.
		edit.findViewById(R.id.imageView2).performClick();
		// A cancelled result with no data is what back delivers; the saved sharer must stay.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
		edit.findViewById(R.id.titlebar_right_button).performClick();
		assertEquals(1, shares.QueryShareUmid(member.getUserid(), s.org).size());
		shares.close();
	}

	/** The customer shared with the peer 李四, opened in the edit screen once the sharer shows. */
	private EditCrmMemberActivity editSharedWithPeer(CrmMember member, OrgCrmShareUserAdapter shares) throws Exception {
		// The peer is saved as staff so its name can be shown as the customer's sharer.
		StaffInfoBean peer = new StaffInfoBean();
		peer.setUmid(s.peer);
		peer.setName("李四");
		peer.setEnterpriseId(s.org);
		MyApp.db.save(peer);
		// The local share row links the peer to this customer in this enterprise.
		shares.insertData(s.org, s.peer, member.getUserid(), 0, 0, 0, 1);
		EditCrmMemberActivity edit = Robolectric.buildActivity(EditCrmMemberActivity.class,
				new Intent().putExtra("CrmMember", member)).setup().get();
		// deletelist fills once the screen has read the stored sharer; saving before that would
		// not test keeping it.
		EntServer.waitFor("sharer shown", () -> ((List<?>) ReflectionHelpers.getField(edit, "deletelist")).size() == 1);
		return edit;
	}

	/** Back on the card after the customer was edited, its mobile and landline rows show the new numbers. */
	@Test
	public void cardShowsEditedMobileAndLandline() throws Exception {
		addCustomer("王五", "", "13900001111");
		ActivityController<CrmCardActivity> screen = Robolectric.buildActivity(CrmCardActivity.class,
				new Intent().putExtra("CrmMember", customers("王五").get(0))).setup();
		CrmCardActivity card = screen.get();
		ListView menu = ReflectionHelpers.getField(ReflectionHelpers.getField(card, "popupMenu"), "list");
		// Item 0 opens the editor from the card's menu.
		menu.performItemClick(null, 0, 0); // 编辑客户
		// The card is paused while the editor runs, and resumed after the save so it can reload
		// the customer.
		screen.pause();
		EditCrmMemberActivity edit = Robolectric.buildActivity(EditCrmMemberActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.et_mobile)).setText("13900003333");
		((EditText) edit.findViewById(R.id.et_tel)).setText("010-66885678");
		edit.findViewById(R.id.titlebar_right_button).performClick();
		screen.resume();
		TextView mobile = (TextView) card.findViewById(R.id.tv_num);
		TextView landline = (TextView) card.findViewById(R.id.tv_tel);
		// Both rows must show the new numbers once the card has reloaded after resuming.
		EntServer.waitFor("numbers shown", () -> "13900003333".equals(mobile.getText().toString())
				&& "010-66885678".equals(landline.getText().toString()));
	}
}
