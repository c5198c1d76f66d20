package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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

import java.util.ArrayList;
import java.util.List;

import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.enterprise.view.LiveExitTipDialog;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.umlxe.R;

/** Live: a live created for a colleague is stored and listed; its host enters the room (starting it) and leaves. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobTest {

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
		ActivityController<CreateLiveActivity> c = Robolectric.buildActivity(CreateLiveActivity.class).setup();
		StaffInfoBean viewer = new StaffInfoBean();
		viewer.setUmid(s.peer);
		viewer.setName("李四");
		List<StaffInfoBean> viewers = new ArrayList<StaffInfoBean>();
		viewers.add(viewer);
		c.get().setUserList(viewers);
		c.pause().resume();
		c.get().findViewById(R.id.tv_create).performClick();
		EntServer.waitFor("created", () -> c.get().isFinishing());
		JSONObject stored = s.rows("live").get(0);
		assertTrue(stored.optString("roomname").endsWith("的直播"));
		assertEquals(s.peer, stored.getJSONArray("userlist").getJSONObject(0).optInt("umid"));

		// listed among my lives, also after the local copy is gone and the list is fetched again
		MyApp.db.deleteAll(LiveDetailBean.class);
		Robolectric.buildActivity(LiveMainActivity.class).setup();
		EntServer.waitFor("fetched", () -> MyApp.db.findAll(LiveDetailBean.class).size() == 1);
		LiveListCreatedActivity mine = Robolectric.buildActivity(LiveListCreatedActivity.class).setup().get();
		List<LiveDetailBean> listed = ReflectionHelpers.getField(mine, "list");
		assertEquals(1, listed.size());
		LiveDetailBean live = listed.get(0);
		assertEquals(stored.optString("roomid"), live.getRoomid());

		// the host enters: the live starts and the room opens
		Thread.sleep(1100); // the start time (to the second) must have passed
		LiveDetailActivity detail = Robolectric.buildActivity(LiveDetailActivity.class,
				new Intent().putExtra("livebean", live)).setup().get();
		detail.findViewById(R.id.tv_livestatus).performClick();
		EntServer.waitFor("started", () -> s.rows("live").get(0).optInt("status") == 1);
		Intent enter = shadowOf(detail).getNextStartedActivity();
		assertEquals(LiveRoomActivity.class.getName(), enter.getComponent().getClassName());
		ActivityController<LiveRoomActivity> room = Robolectric.buildActivity(LiveRoomActivity.class, enter).setup();

		// and leaves it
		room.get().findViewById(R.id.tv_leave).performClick();
		LiveExitTipDialog exit = (LiveExitTipDialog) ShadowDialog.getLatestDialog();
		ReflectionHelpers.<View>getField(exit, "exit").performClick();
		assertTrue(room.get().isFinishing());
		room.pause().stop().destroy();
	}
}
