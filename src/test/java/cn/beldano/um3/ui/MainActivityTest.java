/*
 * Robolectric tests for MainActivity's tabs and the message tab (MessageActivity_Ver3): which
 * screens the tabs hold, the unread badge, the reminder rows and a row for one of my own devices.
 * Every screen is opened through open(), which keeps its controller so that close() tears them all
 * down after each test, along with any UMService held in service. Messages arrive by calling
 * UMService callbacks directly. The message tab reloads its list on a pool thread, so the tests
 * idle the main looper in timed loops until the rows appear.
 */
package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.activity.Calllog_E;
import cn.beldano.enterprise.activity.EMoreSettingList;
import cn.beldano.enterprise.activity.MoreApp_EnterpriseVersion;
import cn.beldano.enterprise.db.bean.AppPushBean;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.service.UMService;
import cn.beldano.umlxe.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Holds every controller that open() builds, plus any added by hand, in the order opened;
	 * close() destroys them in that order.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private ServiceController<UMService> service;

	/**
	 * Unlike a bare buildActivity, a screen opened here is always torn down after the test. A null
	 * intent gives the activity the default launch intent.
	 */
	private <T extends android.app.Activity> T open(Class<T> c, Intent in) {
		ActivityController<T> ac = Robolectric.buildActivity(c, in);
		screens.add(ac);
		return ac.setup().get();
	}

	/**
	 * Closes what the test opened: the app keeps MessageActivity_Ver3.act (and through it the
	 * resumed screen's progress dialog) for MyApp's network-state messages, which would otherwise
	 * reach this dead screen in later tests of the same sandbox.
	 */
	@After
	public void close() {
		for (ActivityController<?> ac : screens) {
			ac.pause().stop().destroy();
		}
		// The service exists only in tests that receive messages, so it is null in the others.
		if (service != null) {
			service.destroy();
		}
		MessageActivity_Ver3.act = null;
	}

	private static View tab(MainActivity a, int i) {
		// The tabs are tagged "0" to "4" in the order they were added, so tab i is found by the
		// string of i.
		ShadowTabHost host = shadowOf(a.getTabHost());
		return shadowOf(host.getSpecByTag("" + i)).getIndicatorAsView();
	}

	/** True once the message tab shows the first conversation (the pool thread may be refilling it). */
	private static boolean listed(MessageActivity_Ver3 list, MainActivity a) {
		// The list is copied first because the pool thread may change msgData while it is being
		// read.
		List<cn.beldano.um3.data.Message> now = new ArrayList<cn.beldano.um3.data.Message>(a.msgData);
		return !now.isEmpty() && list.tempData.contains(now.get(0));
	}

	@Test
	public void opensItsTabsAndTheOneAsked() {
		// currentActivity 1 is expected to open on tab 1, which the last assertion checks.
		Intent in = new Intent().putExtra("currentActivity", 1);
		MainActivity a = open(MainActivity.class, in);
		TabHost host = a.getTabHost();
		// The arrays follow tag order: the screen and label at index i belong to tab "i".
		Class<?>[] screens = { MessageActivity_Ver3.class, AddressbookVMain.class,
				MoreApp_EnterpriseVersion.class, EMoreSettingList.class, Calllog_E.class };
		String[] names = { "消息", "通讯录", "应用", "设置", "电话" };
		for (int i = 0; i < screens.length; i++) {
			Intent content = shadowOf(shadowOf(host).getSpecByTag("" + i)).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
			assertEquals(names[i], ((TextView) tab(a, i).findViewById(R.id.main_tab_name)).getText().toString());
		}
		assertEquals(1, host.getCurrentTab());
	}

	/** 应用 on a first load with no apps yet: a search finds nothing, and the screen stays. */
	@Test
	public void appsSearchBeforeAnyAppIsLoadedFindsNothing() {
		// MainActivity is opened on tab 2 before the apps screen itself is opened, as the two are
		// opened on a device.
		open(MainActivity.class, new Intent().putExtra("currentActivity", 2));
		MoreApp_EnterpriseVersion m = open(MoreApp_EnterpriseVersion.class, null);
		((EditText) m.findViewById(R.id.et_search)).setText("任务");
		m.findViewById(R.id.btn_search).performClick();
		// The search is run by idling the main looper, so the list is read only after the search
		// has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) m.findViewById(R.id.enterprise_viewpager_list)).getAdapter().getCount());
	}

	@Test
	public void incomingMessagesRaiseTheBadgeAndAreListed() throws Exception {
		MyApp.myApp.company = new EnterpriseInfoBean();
		// Org id 1024 is the first argument passed to onReceiveEPesonalMessage below.
		MyApp.myApp.company.setOrgId(1024);
		MainActivity a = open(MainActivity.class, null);
		service = Robolectric.buildService(UMService.class).create();
		UMService s = service.get();
		for (int i = 0; i < 2; i++) {
			// Each message gets a fresh UUID, so the two count as separate messages.
			s.onReceiveEPesonalMessage(1024, 1002, 1001, Common.UuidToByte(UUID.randomUUID()), "hello " + i, 0,
					new Date(), null, "", 0);
		}
		TextView badge = (TextView) tab(a, 0).findViewById(R.id.main_tab_badge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The badge counts both messages while msgData holds a single conversation row, whose last
		// content is the later text, "hello 1".
		assertEquals("2", badge.getText().toString());
		assertEquals(1, a.msgData.size());
		assertEquals("hello 1", a.msgData.get(0).lastContent());

		// The message tab lists the conversation: it reloads the list on a pool thread, then shows
		// it on the main thread.
		MessageActivity_Ver3 list = open(MessageActivity_Ver3.class, null);
		long end = System.currentTimeMillis() + 20000;
		// Each pass sleeps 25 ms so the pool thread can work, then idles the main looper to run
		// what it posted. After 20 seconds the loop gives up and the assertion below reports the
		// failure.
		while (!listed(list, a) && System.currentTimeMillis() < end) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(list.tempData.contains(a.msgData.get(0)));
	}

	@Test
	public void theReminderRowsStandOnceEachWithTheNewestReminder() {
		MyApp.myApp.company = new EnterpriseInfoBean();
		MyApp.myApp.company.setOrgId(1024);
		MainActivity a = open(MainActivity.class, null);
		// Only create() runs, so queryMsgData is called by hand and each load can be checked on
		// its own.
		ActivityController<MessageActivity_Ver3> ac = Robolectric.buildActivity(MessageActivity_Ver3.class).create();
		screens.add(ac);
		MessageActivity_Ver3 list = ac.get();
		list.queryMsgData(); // none yet
		// Each reminder row shows its placeholder text while the app-push table holds no matching
		// row.
		assertEquals("工作提醒:暂时没有工作分配O(∩_∩)O~~ 客户提醒:暂时没有客戶消息O(∩_∩)O~~", reminderRows(a));
		// A type-0 push for this user and org is expected to fill the 工作提醒 row with its caption.
		AppPushBean agenda = new AppPushBean(); // as Protocol_AppPush stores them
		agenda.setType(0);
		agenda.setUmid(list.umid);
		agenda.setOrgid(1024);
		agenda.setCreateumid(1002);
		agenda.setScaption("周一例会");
		MyApp.db.save(agenda);
		AppPushBean customer = new AppPushBean();
		// A type-4 push with usertype 1 is expected to fill the 客户提醒 row with its name.
		customer.setType(4);
		customer.setUsertype(1);
		customer.setUmid(list.umid);
		customer.setOrgid(1024);
		customer.setCreateumid(1002);
		customer.setName("【王总】");
		MyApp.db.save(customer);
		list.queryMsgData(); // a reminder came
		list.queryMsgData(); // and the next login's load adds to the same list
		// After two loads each row is expected to appear once, with the stored reminder, not
		// twice.
		assertEquals("工作提醒:周一例会 客户提醒:【王总】", reminderRows(a));
	}

	/** 消息's 工作提醒 (9) and 客户提醒 (10) rows as name:text. */
	private static String reminderRows(MainActivity a) {
		StringBuilder s = new StringBuilder();
		for (cn.beldano.um3.data.Message m : a.msgData) {
			// Only messages of type 9 and 10 are kept, in msgData order and separated by single
			// spaces; an empty list gives "".
			if (m.getMsgType() == 9 || m.getMsgType() == 10)
				s.append(s.length() > 0 ? " " : "").append(m.name()).append(':').append(m.lastContent());
		}
		return s.toString();
	}

	@Test
	public void aTextFromMyOtherDeviceIsListedOnItsDeviceRowAlone() throws Exception {
		MyApp.myApp.company = new EnterpriseInfoBean();
		MyApp.myApp.company.setOrgId(1024);
		// The message below has 1001 as both of its UM ids, so it is a message from my own
		// account.
		DataManager.getInstance().mySelf().setUMId(1001);
		// deviceList is static, so devices left by earlier tests in the sandbox are removed first.
		UMService.deviceList.clear();
		MainActivity a = open(MainActivity.class, null);
		service = Robolectric.buildService(UMService.class).create();
		UMService s = service.get();
		s.OnReceiveDeviceExit(1, 1024, 1001, "pc-uuid", "PC", 1); // my PC is online
		s.onReceiveEPesonalMessage(1024, 1001, 1001, Common.UuidToByte(UUID.randomUUID()), "hello", 0, new Date(),
				null, "pc-uuid", 0);
		MessageActivity_Ver3 list = open(MessageActivity_Ver3.class, null);
		long end = System.currentTimeMillis() + 20000;
		boolean loaded = false; // the reload from the message table is done once its reminder rows show
		while (!loaded && System.currentTimeMillis() < end) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
			// tempData is copied before each scan because the pool thread may still be filling it.
			for (Object row : new ArrayList<Object>(list.tempData))
				loaded |= row instanceof cn.beldano.um3.data.Message && ((cn.beldano.um3.data.Message) row).getMsgType() == 9;
		}
		assertTrue(loaded);
		// No conversation row may carry my own UM id 1001; the message is expected only on the
		// device row.
		for (Object row : list.tempData)
			assertFalse(row instanceof cn.beldano.um3.data.Message && "1001".equals(((cn.beldano.um3.data.Message) row).umid()));
		// The FrameLayout is only a parent for inflating the row; position 0 is expected to be the
		// PC's device row.
		View device = list.adapter.getView(0, null, new FrameLayout(list));
		assertEquals("PC", ((TextView) device.findViewById(R.id.msg_name)).getText().toString());
		assertEquals("1", ((TextView) device.findViewById(R.id.unreadmsNum)).getText().toString());
	}
}
