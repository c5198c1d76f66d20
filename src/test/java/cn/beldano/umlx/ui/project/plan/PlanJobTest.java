/*
 * Drives the project plan screens under Robolectric against a fresh UmlxStandIn server per test,
 * and checks the results in the server's "plan:" + org rows and in the local database. Tests
 * either work through the edit, treat and detail screens by typing and pressing buttons, or call
 * Protocol_ManagerPlan.sendManagerPlan directly after actAs picks the sending user. Each step
 * completes asynchronously, so every check first waits with UmlxStandIn.await on a condition.
 * Screens that would otherwise stay open are paused, stopped or destroyed at the end, so later
 * tests' plan replies do not reach them.
 */
package cn.beldano.umlx.ui.project.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.beldano.enterprise.activity.ProjectPlanDoingActivity;
import cn.beldano.enterprise.activity.ProjectPlanLookActivity;
import cn.beldano.um3.data.MyApp;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.protocol.project.plan.Protocol_ManagerPlan;
import cn.beldano.umlx.UmlxStandIn;
import cn.beldano.umlxe.R;

/**
 * Project plans against the stand-in server: a 月计划 is made (its class, creation and save dates kept),
 * then archived as done; plans made elsewhere are listed from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanJobTest {

	private UmlxStandIn s;

	@Before
	public void setUp() throws Exception {
		// Set before the server object is built; tests reach projectplan and its protocols through
		// this static.
		MyApp.myApp = (MyApp) RuntimeEnvironment.getApplication();
		s = new UmlxStandIn();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void createAndArchivePlan() throws Exception {
		// Editor in add mode with "type" 2; the server row and the saved bean must both keep 2 as
		// projecttype.
		Activity edit = Robolectric.buildActivity(LXActivityProjectPlanEdit.class,
				new Intent().putExtra(LXActivityProjectPlanEdit.TYPE, LXActivityProjectPlanEdit.EditType.add).putExtra("type", 2)).setup().get();
		((EditText) edit.findViewById(R.id.et_content)).setText("上线新版官网");
		edit.findViewById(R.id.titlebar_right_button).performClick();
		// The server rows are read only after the editor has finished.
		UmlxStandIn.await(() -> edit.isFinishing());
		List<JSONObject> plans = s.rows("plan:" + s.org);
		assertEquals(1, plans.size());
		// The projectid from the server row finds the local bean and is passed to the treat
		// screen.
		int id = plans.get(0).getInt("projectid");
		assertEquals(2, plans.get(0).getInt("projecttype"));
		LXProjectPlanBean mine = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "projectid==" + id).get(0);
		assertEquals(2, mine.getProjecttype());
		// Both dates must lie within 60000 ms (one minute) of now, so a date left at zero fails.
		assertTrue(System.currentTimeMillis() - mine.getCreatedate() < 60000);
		assertTrue(System.currentTimeMillis() - mine.getLasteditdate() < 60000);

		// Treat screen opened as Creator on that id with guidang 1; ticking complete and saving
		// must set the server row's status to 1.
		Activity treat = Robolectric.buildActivity(LXActivityProjectPlanTreat.class, new Intent()
				.putExtra(LXActivityProjectPlanTreat.Type, LXActivityProjectPlanDetail.DetailType.Creator)
				.putExtra("id", id).putExtra("guidang", 1)).setup().get();
		((EditText) treat.findViewById(R.id.et_status)).setText("官网已上线，归档");
		((CheckBox) treat.findViewById(R.id.cb_complete)).setChecked(true);
		treat.findViewById(R.id.titlebar_right_button).performClick();
		UmlxStandIn.await(() -> treat.isFinishing());
		assertEquals(1, s.rows("plan:" + s.org).get(0).getInt("status"));
	}

	/** A plan being edited keeps the text typed into it when the user comes back from a picker. */
	@Test
	public void editedPlanKeepsTypedTextAfterPicker() throws Exception {
		// Saved only locally under projectid 5, which the editor then opens by id in edit mode.
		LXProjectPlanBean plan = new LXProjectPlanBean();
		plan.setProjectid(5);
		plan.setSname("上线新版官网");
		plan.setSmsg("官网改版");
		plan.setExtra("{}");
		MyApp.db.save(plan);
		ActivityController<LXActivityProjectPlanEdit> c = Robolectric.buildActivity(LXActivityProjectPlanEdit.class, new Intent()
				.putExtra(LXActivityProjectPlanEdit.TYPE, LXActivityProjectPlanEdit.EditType.edit).putExtra("id", 5)).setup();
		EditText content = c.get().findViewById(R.id.et_content);
		content.setText("官网改版，加英文版");
		// Runs the stop and restart steps a picker activity causes; the typed text must survive
		// rather than be reloaded from the saved plan.
		c.pause().stop().restart().start().resume(); // a recipient picker opened and closed
		assertEquals("官网改版，加英文版", content.getText().toString());
		c.pause().stop().destroy(); // closed: the next tests' plan replies do not reach it
	}

	/**
	 * A plan of mine made on another phone shows on the plan screen, the colleague's plan copied to
	 * me on my 可查阅 list, until he deletes it.
	 */
	@Test
	public void plansFromTheServerAreListed() throws Exception {
		// Both plans go through this one protocol object; actAs decides whom the server takes as
		// the sender.
		Protocol_ManagerPlan manage = MyApp.myApp.projectplan.managerPlan;
		s.actAs(s.peer);
		// The peer's plan carries a recipient argument that the user's own plan leaves empty; only
		// the peer's plan is expected on the shared list.
		manage.sendManagerPlan(Protocol_ManagerPlan.PLAN_ADD, 0, 0, "季度目标", "完成三个项目", 0, 0, "", "", "13800000001", "{}");
		s.actAs(s.me);
		manage.sendManagerPlan(Protocol_ManagerPlan.PLAN_ADD, 0, 0, "上线新版官网", "官网改版", 0, 0, "", "", "", "{}");
		UmlxStandIn.await(() -> s.rows("plan:" + s.org).size() == 2);

		LXActivityProjectPlan plans = Robolectric.buildActivity(LXActivityProjectPlan.class).setup().get();
		// list_left is private, so it is read by reflection; it must hold only the user's own
		// plan.
		ListView mine = ReflectionHelpers.getField(plans, "list_left");
		UmlxStandIn.await(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1
				&& "上线新版官网".equals(((LXProjectPlanBean) mine.getAdapter().getItem(0)).getSname()));

		ProjectPlanLookActivity look = Robolectric.buildActivity(ProjectPlanLookActivity.class).setup().get();
		ListView shared = (ListView) look.findViewById(R.id.lv_look);
		// The shared list must hold only the peer's plan, not the user's own.
		UmlxStandIn.await(() -> shared.getAdapter() != null && shared.getAdapter().getCount() == 1
				&& "季度目标".equals(((LXProjectPlanBean) shared.getAdapter().getItem(0)).getSname()));

		s.actAs(s.peer);
		int id = ((LXProjectPlanBean) shared.getAdapter().getItem(0)).getProjectid();
		// As the peer, deletes by the projectid the shared list shows; the other arguments repeat
		// the plan's fields.
		manage.sendManagerPlan(Protocol_ManagerPlan.PLAN_DELETE, id, 0, "季度目标", "完成三个项目", 0, 0, "", "", "13800000001", "{}");
		// Deletion marks the row with etype PLAN_DELETE, and the row stays on the server.
		UmlxStandIn.await(() -> s.rows("plan:" + s.org).get(0).getInt("etype") == Protocol_ManagerPlan.PLAN_DELETE);
		s.actAs(s.me);
		// Asks again for the plans shared with the user; the list must empty, and no local bean
		// with type 1 may remain.
		MyApp.myApp.projectplan.getMyviewplan.getMyViewPlan();
		UmlxStandIn.await(() -> shared.getAdapter().getCount() == 0);
		assertEquals(0, MyApp.db.findAllByWhere(LXProjectPlanBean.class, "type=1").size());
	}

	/** A plan whose name is longer than 127 bytes is listed with it. */
	@Test
	public void aPlanWithALongNameIsListed() throws Exception {
		// One repeat is 8 characters of 3 UTF-8 bytes, 24 bytes, so six repeats make 144.
		String name = "第三季度工作总结".repeat(6); // 144 bytes
		MyApp.myApp.projectplan.managerPlan.sendManagerPlan(Protocol_ManagerPlan.PLAN_ADD, 0, 0, name, "官网改版", 0, 0, "", "", "", "{}");
		UmlxStandIn.await(() -> s.rows("plan:" + s.org).size() == 1);
		LXActivityProjectPlan plans = Robolectric.buildActivity(LXActivityProjectPlan.class).setup().get();
		ListView mine = ReflectionHelpers.getField(plans, "list_left");
		UmlxStandIn.await(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1
				&& name.equals(((LXProjectPlanBean) mine.getAdapter().getItem(0)).getSname()));
	}

	/** A plan deleted from its detail is gone from 进行中 once the user is back there, and opens no more. */
	@Test
	public void planDeletedFromItsDetailLeavesDoing() throws Exception {
		MyApp.myApp.projectplan.managerPlan.sendManagerPlan(Protocol_ManagerPlan.PLAN_ADD, 0, 0, "上线新版官网", "官网改版", 0, 0, "", "", "", "{}");
		UmlxStandIn.await(() -> s.rows("plan:" + s.org).size() == 1);
		// The controller is kept so 进行中 can be stopped while the detail is open and restarted
		// afterwards.
		ActivityController<ProjectPlanDoingActivity> doing = Robolectric.buildActivity(ProjectPlanDoingActivity.class).setup();
		ListView list = (ListView) doing.get().findViewById(R.id.lv_doing);
		UmlxStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		// The started intent is taken from the application's shadow, not the activity's.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		doing.pause().stop();

		LXActivityProjectPlanDetail detail = Robolectric.buildActivity(LXActivityProjectPlanDetail.class, open).setup().get();
		// The neutral button of the shown dialog is what this test presses to confirm the
		// deletion.
		detail.showDeleteDialog();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		UmlxStandIn.await(() -> detail.isFinishing());
		// Coming back must refresh the list, so the deleted plan is gone.
		doing.restart().resume();
		UmlxStandIn.await(() -> list.getAdapter().getCount() == 0);
		// Only create is run; the detail opened again with the same intent must already be
		// finishing, because its plan no longer exists.
		assertTrue(Robolectric.buildActivity(LXActivityProjectPlanDetail.class, open).create().get().isFinishing());
	}
}
