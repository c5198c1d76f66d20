/*
 * Drives the to-do screens under Robolectric against a fresh UmlxStandIn server per test, and
 * calls WarningService's reminder check directly. newTodo opens the editor in add mode with the
 * content typed in. saveForColleague adds the peer as recipient, then waits for both the close and
 * the follow-up list answer. myTodos registers a listener under "test" on the GetMyToDo protocol,
 * requests a user's list, and returns its open or finished items. complete saves progress with the
 * done box ticked. Tests switch users with actAs between these steps, so a to-do one user saved is
 * read and completed as the other.
 */
package cn.beldano.umlx.ui.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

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

import cn.beldano.enterprise.activity.LXPersonalCardRelative;
import cn.beldano.enterprise.activity.WorkTaskWaitHandleActivity;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.WheelDateTimeActivity;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.umlx.UmlxStandIn;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.todo.Protocol_GetMyToDo;
import cn.beldano.umlxe.R;

/**
 * To-dos against the stand-in server: one given to a colleague and carried out, one refused, and
 * tasks saved then listed under 工作任务 → 待办理.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoJobTest {

	/**
	 * Server object for the test; org, me and peer give the organisation and the two users the
	 * tests act as.
	 */
	private UmlxStandIn s;

	@Before
	public void setUp() throws Exception {
		MyApp.myApp = (MyApp) RuntimeEnvironment.getApplication();
		s = new UmlxStandIn();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/**
	 * Returns the editor unsaved, so callers can set a title or recipients before pressing save.
	 */
	private LXActivityTodoEdit newTodo(String content) {
		LXActivityTodoEdit edit = Robolectric.buildActivity(LXActivityTodoEdit.class,
				new Intent().putExtra(LXActivityTodoEdit.TYPE, LXActivityTodoEdit.ToDoEditType.add)).setup().get();
		((EditText) edit.findViewById(R.id.et_todo_content)).setText(content);
		return edit;
	}

	/** The to-dos the server lists for the current user. */
	private List<LXTodoBean> myTodos(int umid, final boolean done) throws Exception {
		// The list and the one-element flag array let the anonymous callback hand results back to
		// this method.
		final List<LXTodoBean> got = new ArrayList<LXTodoBean>();
		final boolean[] answered = new boolean[1];
		// The listener stays registered under "test" only for this request and is removed once the
		// answer arrives.
		MyApp.myApp.ToDoEntrance.getMyToDo.event.put("test", new Protocol_GetMyToDo.IGetMyToDo() {
			public void onGetMyToDoresponse(List<LXTodoBean> open, List<LXTodoBean> finished, int count, int orgid, double last) {
				// done selects the finished list, otherwise the open one; a null list adds nothing
				// but still counts as an answer.
				List<LXTodoBean> l = done ? finished : open;
				if (l != null) {
					got.addAll(l);
				}
				answered[0] = true;
			}
		});
		Protocol_GetMyToDo.setLastDate(0, s.org);
		MyApp.myApp.ToDoEntrance.getMyToDo.sendGetMyToDo(umid, s.org, 1, 0, 50);
		UmlxStandIn.await(() -> answered[0]);
		MyApp.myApp.ToDoEntrance.getMyToDo.event.remove("test");
		return got;
	}

	/** A to-do given to the colleague 李四, saved. */
	private void saveForColleague(String content) throws Exception {
		LXActivityTodoEdit edit = newTodo(content);
		// The recipient is the peer, built with user id "2", a number and the name 李四, and set
		// through edit.p.
		edit.p.setUserList(Collections.singletonList(s.staff(s.peer, "2", "13800000002", "李四")));
		// once saved, the screen asks for its user's list; that answer (which holds the to-do too)
		// is let in before the colleague asks, so it is not taken for his
		final boolean[] refreshed = new boolean[1];
		// This listener is not removed here; the next myTodos call puts its own listener under the
		// same key.
		MyApp.myApp.ToDoEntrance.getMyToDo.event.put("test", (open, finished, count, orgid, last) -> refreshed[0] = true);
		edit.findViewById(R.id.titlebar_right_button).performClick();
		UmlxStandIn.await(() -> edit.isFinishing() && refreshed[0]);
	}

	/** The to-do carried out, with this progress, on its treat screen. */
	private static void complete(LXTodoBean todo, String status) throws Exception {
		// The treat screen gets the bean under "lxtodobean"; the call waits until the screen
		// finishes after saving.
		Activity treat = Robolectric.buildActivity(LXActivityTodoTreat.class,
				new Intent().putExtra("lxtodobean", todo)).setup().get();
		((EditText) treat.findViewById(R.id.et_status)).setText(status);
		((CheckBox) treat.findViewById(R.id.cb_complete)).setChecked(true);
		treat.findViewById(R.id.titlebar_right_button).performClick();
		UmlxStandIn.await(() -> treat.isFinishing());
	}

	@Test
	public void todoForColleagueIsDoneAfterProgress() throws Exception {
		saveForColleague("整理季度报表");

		s.actAs(s.peer);
		// As the peer, the colleague's to-do must be his only open one.
		List<LXTodoBean> his = myTodos(s.peer, false);
		assertEquals(1, his.size());
		complete(his.get(0), "已完成，报表已发邮箱");

		s.actAs(s.me);
		// Local to-dos are wiped, so the main screen's list can come only from the server.
		MyApp.db.deleteAll(LXTodoBean.class);
		ActivityController<LXActivityTodoMain> c = Robolectric.buildActivity(LXActivityTodoMain.class).setup();
		Activity main = c.get();
		// rightDataList is private and read by reflection; its single entry must be the to-do the
		// peer completed.
		UmlxStandIn.await(() -> ((List<?>) ReflectionHelpers.getField(main, "rightDataList")).size() == 1);
		assertEquals("整理季度报表", ((List<LXTodoBean>) ReflectionHelpers.getField(main, "rightDataList")).get(0).getSmsg());
		c.pause(); // left: its listeners go, so the next test's answers do not reach it
	}

	@Test
	public void colleaguesCardOffersTheListedTaskForDeletionAfterFiltering() throws Exception {
		// Two to-dos go to the colleague and only the report is completed, so the filter has
		// exactly one item to keep.
		for (String content : new String[] { "整理季度报表", "准备周会材料" }) {
			saveForColleague(content);
		}
		s.actAs(s.peer);
		LXTodoBean report = null;
		for (LXTodoBean t : myTodos(s.peer, false)) {
			// Keeps the to-do whose name is 整理季度报表; it stays null if none matches.
			report = "整理季度报表".equals(t.getSname()) ? t : report;
		}
		complete(report, "已完成");

		// 李四's card → 工作任务, filtered to 已办理: only the report is listed
		s.actAs(s.me);
		// Opens 李四's card with show_tag 2 and his user id and umid.
		ActivityController<LXPersonalCardRelative> c = Robolectric.buildActivity(LXPersonalCardRelative.class,
				new Intent().putExtra("show_tag", 2).putExtra("userid", "2").putExtra("umid", s.peer)).setup();
		ListView list = c.get().findViewById(R.id.detail_list);
		// Waits for both to-dos and for one of them to show status 1, set by the completion above.
		UmlxStandIn.await(() -> list.getAdapter().getCount() == 2
				&& (((LXTodoBean) list.getAdapter().getItem(0)).getStatus() == 1 || ((LXTodoBean) list.getAdapter().getItem(1)).getStatus() == 1));
		// The popup menu's inner list is private and reached by reflection; position 1 is the
		// filter item.
		ListView menu = ReflectionHelpers.getField(ReflectionHelpers.<PopupMenu>getField(c.get(), "menu"), "list");
		menu.performItemClick(null, 1, 1);
		assertEquals(1, list.getAdapter().getCount());
		// A long press on the one remaining item must ask to delete it by its name.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("确定要删除“整理季度报表”吗?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		c.pause();
	}

	@Test
	public void savedTasksAreListedAsWaiting() throws Exception {
		for (String content : new String[] { "整理季度报表", "准备周会材料" }) {
			// Saved with no recipient; both must later be listed as waiting.
			LXActivityTodoEdit edit = newTodo(content);
			edit.findViewById(R.id.titlebar_right_button).performClick();
			UmlxStandIn.await(() -> edit.isFinishing());
		}
		MyApp.db.deleteAll(LXTodoBean.class); // the list comes from the server's answer
		// the screen is created and a quick answer would come before it shows
		ActivityController<WorkTaskWaitHandleActivity> wait = Robolectric.buildActivity(WorkTaskWaitHandleActivity.class).create();
		// The 500 ms pause lets the server's answer arrive while the screen has only been created.
		Thread.sleep(500);
		// Runs the rest of what setup() would do, in the same order.
		wait.start().postCreate(null).resume().visible();
		ListView list = wait.get().findViewById(R.id.lv_waithandle);
		UmlxStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}

	/** A to-do whose name is longer than 127 bytes is listed with it. */
	@Test
	public void aTodoWithALongNameIsListed() throws Exception {
		// Each repeat is 24 UTF-8 bytes, so six repeats make 144.
		String name = "第三季度工作总结".repeat(6); // 144 bytes
		LXActivityTodoEdit edit = newTodo("整理季度报表");
		((EditText) edit.findViewById(R.id.et_todo_title)).setText(name);
		edit.findViewById(R.id.titlebar_right_button).performClick();
		UmlxStandIn.await(() -> edit.isFinishing());
		// The server's list for the current user must return the full name, not a shortened one.
		assertEquals(name, myTodos(s.me, false).get(0).getSname());
	}

	@Test
	public void emptyTodoIsRefused() throws Exception {
		LXActivityTodoEdit edit = newTodo("");
		edit.findViewById(R.id.titlebar_right_button).performClick();
		// The refusal toast is already shown when the click returns, and the screen stays open.
		assertEquals("内容不可为空", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// Waits 300 ms, so any request that did go out would have reached the server before the
		// empty check.
		Thread.sleep(300);
		assertTrue(s.rows("todo:" + s.org).isEmpty());
	}

	/** A task set for another month is edited: the time picker's calendar opens on that month. */
	@Test
	public void timePickerOfATaskInAnotherMonthShowsThatMonth() {
		Calendar due = Calendar.getInstance();
		// Adding three months always lands in a month other than the current one.
		due.add(Calendar.MONTH, 3);
		LXTodoBean todo = new LXTodoBean();
		todo.setSname("年度审计");
		todo.setSmsg("年度审计");
		todo.setStartdate(due.getTimeInMillis());
		todo.setEnddate(due.getTimeInMillis());
		LXActivityTodoEdit edit = Robolectric.buildActivity(LXActivityTodoEdit.class, new Intent()
				.putExtra(LXActivityTodoEdit.TYPE, LXActivityTodoEdit.ToDoEditType.edit).putExtra("lxtodobean", todo)).setup().get();
		edit.findViewById(R.id.date_start).performClick();
		Activity picker = Robolectric.buildActivity(WheelDateTimeActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		// Calendar.MONTH counts from 0, hence the +1 in the year-年-month-月 text.
		String month = due.get(Calendar.YEAR) + "年" + (due.get(Calendar.MONTH) + 1) + "月";
		// Every TextView under the calendar view is searched for that text.
		assertTrue(texts(picker.findViewById(R.id.calendar_activity_wheel_date_time)).contains(month));
	}

	/** A task due in an hour, its one-hour reminder set, is told of once. */
	@Test
	public void oneHourReminderComesOnce() throws Exception {
		LXTodoBean todo = new LXTodoBean();
		todo.setSname("整理季度报表");
		todo.setOrgid(s.org);
		todo.setJobid(7);
		// The reminder is warn3 set to 1, with the end time 3600000 ms (one hour) ahead.
		todo.setWarn3(1);
		todo.setEnddate(System.currentTimeMillis() + 3600000);
		MyApp.db.save(todo);
		WarningService warn = Robolectric.buildService(WarningService.class).create().get(); // not started: no timer of its own
		NotificationManager nm = (NotificationManager) warn.getSystemService(Context.NOTIFICATION_SERVICE);
		ReflectionHelpers.callInstanceMethod(warn, "warn"); // the service's three-minute check
		// Runs what warn posted to the main looper, so its notification exists before it is
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(nm).size());
		nm.cancelAll(); // the user clears it
		// A second check must not notify again for the same to-do, even after the first
		// notification was cleared.
		ReflectionHelpers.callInstanceMethod(warn, "warn");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
	}

	/**
	 * Collects the text of every TextView under v, depth first in child order; any other view that
	 * is not a ViewGroup adds nothing.
	 */
	private static List<String> texts(android.view.View v) {
		List<String> l = new ArrayList<String>();
		if (v instanceof TextView) {
			l.add(((TextView) v).getText().toString());
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				l.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return l;
	}
}
