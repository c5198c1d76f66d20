package cn.beldano.enterprise.calendar.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.beldano.enterprise.calendar.CaldroidActivity;
import cn.beldano.enterprise.calendar.OneWeekFragment;
import cn.beldano.enterprise.calendar.PoorEditTestRunner;
import cn.beldano.enterprise.calendar.WorkPanelActivity;
import cn.beldano.enterprise.calendar.action.CreateEdit;
import cn.beldano.enterprise.calendar.action.See;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.activity.EntServer;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgAdapter;
import cn.beldano.um3.ui.view.FootmarkDialog;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.ui.notepad.LXActivityEdit;
import cn.beldano.umlxe.R;
import server.EntFixture;

/** An agenda item created on one device is listed by a full fetch (as on another device). */
@RunWith(PoorEditTestRunner.class)
public class AgendaListTest {

	private EntServer server;
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		server = new EntServer(); // logged in as staff of an organisation
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private AgendaBean stored(String agendaId) {
		for (AgendaBean a : MyApp.db.findAll(AgendaBean.class)) {
			if (agendaId.equals(a.getAgendaId())) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void createdItemIsListed() throws Exception {
		String agendaId = create("-[ ]周会");
		for (int i = 0; i < 200 && stored(agendaId).getType() != 1; i++) {
			Thread.sleep(25);
		}
		assertEquals(1, stored(agendaId).getType());

		MyApp.db.deleteAll(AgendaBean.class);
		app.enterprise.getAgenda.queryAll();
		for (int i = 0; i < 200 && stored(agendaId) == null; i++) {
			Thread.sleep(25);
		}
		assertEquals("-[ ]周会", stored(agendaId).getSmsg());
	}

	/** A new agenda item of today, created on the server as the editor does. */
	private String create(String smsg) {
		String agendaId = UUID.randomUUID().toString().toUpperCase();
		long now = System.currentTimeMillis();
		AgendaBean a = new AgendaBean();
		a.setLocalId(CreateEdit.random());
		a.setOrgid(app.getOrgid());
		a.setCreateumid(server.me);
		a.setAgendaId(agendaId);
		a.setSmsg(smsg);
		a.setStartdate(now);
		a.setEnddate(now + 3600000L);
		a.setCommittelist("");
		a.setWarnTips("");
		MyApp.db.save(a);
		app.enterprise.manageAgenda.sendAction(Protocol_Agenda_Manager.CREATE, a);
		return agendaId;
	}

	private void waitSynced(String agendaId) throws Exception {
		EntServer.waitFor("created " + agendaId, () -> stored(agendaId).getType() == 1);
	}

	/** A full fetch whose reply is over 32767 bytes (120 items) still lists every item. */
	@Test
	public void longListIsListed() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 120; i++) {
			ids.add(create("-[ ]第" + i + "次周会，会议室三楼，带上本周的工作总结和下周计划"));
		}
		for (String id : ids) {
			waitSynced(id);
		}

		MyApp.db.deleteAll(AgendaBean.class);
		app.enterprise.getAgenda.queryAll();
		EntServer.waitFor("listed", () -> MyApp.db.findAll(AgendaBean.class).size() == 120);
		assertEquals("-[ ]第119次周会，会议室三楼，带上本周的工作总结和下周计划", stored(ids.get(119)).getSmsg());
	}

	/** Content edited in the viewer and kept by back (no remark) is saved and sent. */
	@Test
	public void viewerEditIsSentOnBack() throws Exception {
		String agendaId = create("-[ ]周会");
		waitSynced(agendaId);
		app.myName = "张三";

		Intent in = new Intent(app, See.class).putExtra(See.DATA, stored(agendaId));
		ActivityController<See> c = Robolectric.buildActivity(See.class, in).setup();
		See see = c.get();
		see.findViewById(R.id.pe_content).performClick(); // the content opens the viewer
		Intent viewer = shadowOf(see).getNextStartedActivityForResult().intent;
		shadowOf(see).receiveResult(viewer, Activity.RESULT_OK, new Intent().putExtra("retvalue", "-[ ]周会改到周二"));
		see.onBackPressed();

		EntServer.waitFor("edit stored on the server", () -> {
			for (JSONObject g : EntFixture.rows(server.server, "agenda:" + server.org)) {
				if (agendaId.equals(g.optString("schedule"))) {
					return "-[ ]周会改到周二".equals(g.optString("content"));
				}
			}
			return false;
		});
		assertEquals("-[ ]周会改到周二", stored(agendaId).getSmsg());
	}

	/** An agenda item of today from hour to hour, stored as synced. */
	private void agendaAt(int from, int to) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		AgendaBean a = new AgendaBean();
		a.setLocalId(CreateEdit.random());
		a.setOrgid(app.getOrgid());
		a.setCreateumid(server.me);
		a.setAgendaId(UUID.randomUUID().toString().toUpperCase());
		a.setSmsg("-[ ]周会" + from);
		c.set(Calendar.HOUR_OF_DAY, from);
		a.setStartdate(c.getTimeInMillis());
		c.set(Calendar.HOUR_OF_DAY, to);
		a.setEnddate(c.getTimeInMillis());
		a.setCommittelist("");
		a.setWarnTips("");
		a.setType(1);
		a.setLocalStatus(true);
		MyApp.db.save(a);
	}

	/** The texts of a work-panel group (0 unfinished, 1 finished) on the selected day's page, as its rows show them. */
	private static List<String> rows(WorkPanelActivity panel, int group, int view) {
		ExpandableListView list = (ExpandableListView) panel.pagerViews.get(2).findViewById(R.id.expandlist_pageview_workpanel);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			texts.add(((TextView) adapter.getChildView(group, i, false, null, list).findViewById(view)).getText().toString());
		}
		return texts;
	}

	private static WorkPanelActivity openWorkPanel() {
		return Robolectric.buildActivity(WorkPanelActivity.class).setup().get();
	}

	/** Taps child i of a group on the selected day's page. */
	private static void tap(WorkPanelActivity panel, int group, int i) {
		ExpandableListView list = (ExpandableListView) panel.pagerViews.get(2).findViewById(R.id.expandlist_pageview_workpanel);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, i)), 0);
	}

	/** With the device in UTC+8, an agenda at 07:00 is listed before one at 09:00. */
	@Test
	public void workPanelListsAgendasByLocalStart() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			agendaAt(9, 10);
			agendaAt(7, 8);
			assertEquals(List.of("07:00", "09:00"), rows(openWorkPanel(), 0, R.id.time));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The only agenda of a day, from 09:00 to 10:00, is shown at 09:00. */
	@Test
	public void workPanelShowsLoneAgendaAtItsStart() throws Exception {
		agendaAt(9, 10);
		assertEquals(List.of("09:00"), rows(openWorkPanel(), 0, R.id.time));
	}

	/** A customer record whose customer is deleted is listed, and tapping it opens nothing. */
	@Test
	public void workPanelRecordOfDeletedCustomer() throws Exception {
		OrgCrmMsgAdapter records = new OrgCrmMsgAdapter(app);
		records.open();
		long now = System.currentTimeMillis();
		records.insertData(app.getOrgid(), server.me, "deleted-customer", UUID.randomUUID().toString(), "回访", now, now, now, "", 0, 0, 0, 0, 0, 0, "");
		records.close();
		WorkPanelActivity panel = openWorkPanel();
		assertEquals(List.of("回访"), rows(panel, 1, R.id.info));
		tap(panel, 1, 0);
		assertNull(shadowOf(panel).getNextStartedActivity());
	}

	/** A note deleted from the work panel leaves its page. */
	@Test
	public void workPanelNoteDeletedLeavesPage() throws Exception {
		NotePadBean note = new NotePadBean();
		note.setTitle("周报草稿");
		note.setContent("周报草稿");
		note.setCreateDate(System.currentTimeMillis());
		MyApp.db.save(note);
		WorkPanelActivity panel = openWorkPanel();
		assertEquals(List.of("周报草稿"), rows(panel, 1, R.id.info));
		tap(panel, 1, 0);
		Intent editor = shadowOf(panel).getNextStartedActivityForResult().intent;
		shadowOf(panel).receiveResult(editor, LXActivityEdit.RESULT_DELETE, new Intent().putExtra("data", MyApp.db.findAll(NotePadBean.class).get(0)));
		EntServer.waitFor("note deleted", () -> MyApp.db.findAll(NotePadBean.class).isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), rows(panel, 1, R.id.info));
	}

	/** Taps an item of the work panel's add menu (4 签到, 5 足迹). */
	private static void menu(WorkPanelActivity panel, int item) {
		panel.findViewById(R.id.rightImg).performClick();
		GridView grid = ReflectionHelpers.getField(ReflectionHelpers.getField(panel, "popMenu"), "grid");
		grid.performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A footmark whose locating the user left before its 10 s timeout can be started again. */
	@Test
	public void footmarkStartsAgainAfterLeavingWhileLocating() throws Exception {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationClient.setLastLocation(null); // no fix comes
		ActivityController<WorkPanelActivity> c = Robolectric.buildActivity(WorkPanelActivity.class).setup();
		menu(c.get(), 5);
		Dialog locating = ShadowDialog.getLatestDialog();
		c.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		c.resume();
		menu(c.get(), 5);
		assertNotSame(locating, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A fix that comes after the sign-in menu started locating opens no footmark. */
	@Test
	public void signInMenuOpensNoFootmark() throws Exception {
		BDLocation fix = new BDLocation();
		fix.setLatitude(31.2309);
		fix.setLongitude(121.4737);
		fix.setAddrStr("上海市黄浦区人民大道200号");
		LocationClient.setLastLocation(fix);
		WorkPanelActivity panel = openWorkPanel();
		menu(panel, 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(ShadowDialog.getLatestDialog() instanceof FootmarkDialog);
	}

	/** The 工作日历 screen, once its start-up fetches are answered and shown. */
	private static ActivityController<CaldroidActivity> openCalendar() throws Exception {
		ActivityController<CaldroidActivity> c = Robolectric.buildActivity(CaldroidActivity.class).setup();
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return c;
	}

	/** A note written at noon, days from today. */
	private static void noteOn(int days, String title) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, 12);
		NotePadBean note = new NotePadBean();
		note.setTitle(title);
		note.setContent(title);
		note.setCreateDate(c.getTimeInMillis());
		MyApp.db.save(note);
	}

	/** Three days ahead in the calendar's day pages, the note tapped there is that day's. */
	@Test
	public void calendarDaySwipedToOpensThatDaysNote() throws Exception {
		noteOn(-2, "前天的随记");
		noteOn(3, "大后天的随记");
		CaldroidActivity cal = openCalendar().get();
		ViewPager days = (ViewPager) cal.findViewById(R.id.calendarViewPager);
		for (int i = 0; i < 3; i++) { // a finger's fling to the next day, three times
			days.setCurrentItem(days.getCurrentItem() + 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView list = (ListView) cal.pagerViews.get(days.getCurrentItem() % 5).findViewById(R.id.calendarListView);
		list.performItemClick(null, 0, 0);
		Intent editor = shadowOf(cal).getNextStartedActivityForResult().intent;
		assertEquals("大后天的随记", ((NotePadBean) editor.getSerializableExtra("data")).getTitle());
	}

	/** The calendar, which opens on its week view, is shown again after the screen is turned. */
	@Test
	public void calendarTurnedShowsItsWeekAgain() throws Exception {
		ActivityController<CaldroidActivity> c = openCalendar();
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.calendar1) instanceof OneWeekFragment);
	}
}
