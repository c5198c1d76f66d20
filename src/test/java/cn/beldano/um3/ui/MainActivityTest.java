package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Date;
import java.util.UUID;

import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.activity.Calllog_E;
import cn.beldano.enterprise.activity.EMoreSettingList;
import cn.beldano.enterprise.activity.MoreApp_EnterpriseVersion;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.service.UMService;
import cn.beldano.umlxe.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static View tab(MainActivity a, int i) {
		ShadowTabHost host = shadowOf(a.getTabHost());
		return shadowOf(host.getSpecByTag("" + i)).getIndicatorAsView();
	}

	@Test
	public void opensItsTabsAndTheOneAsked() {
		Intent in = new Intent().putExtra("currentActivity", 1);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().get();
		TabHost host = a.getTabHost();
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

	@Test
	public void incomingMessagesRaiseTheBadgeAndAreListed() {
		MyApp.myApp.company = new EnterpriseInfoBean();
		MyApp.myApp.company.setOrgId(1024);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		UMService s = Robolectric.buildService(UMService.class).create().get();
		for (int i = 0; i < 2; i++) {
			s.onReceiveEPesonalMessage(1024, 1002, 1001, Common.UuidToByte(UUID.randomUUID()), "hello " + i, 0,
					new Date(), null, "", 0);
		}
		TextView badge = (TextView) tab(a, 0).findViewById(R.id.main_tab_badge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		assertEquals(1, a.msgData.size());
		assertEquals("hello 1", a.msgData.get(0).lastContent());

		// The message tab lists the conversation.
		MessageActivity_Ver3 list = Robolectric.buildActivity(MessageActivity_Ver3.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(list.tempData.contains(a.msgData.get(0)));
	}
}
