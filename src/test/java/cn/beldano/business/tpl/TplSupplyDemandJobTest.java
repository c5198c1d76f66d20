/*
 * Checks the supply-and-demand screen against a fresh StandInServer with one 供求信息 module. One
 * entry is seeded through the module's edit URL, and the screen must list it. A reply whose ummsg
 * is null is then handed to the screen's listener as a refresh with no list, and the row still
 * shown must still open TplPublishDetailActivity. It reuses TplNewsJobTest.waitFor to pump the
 * main looper while waiting.
 */
package cn.beldano.business.tpl;

import static cn.beldano.business.tpl.TplNewsJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import server.CoreFixture;
import server.StandInServer;

/** Supply and demand against the stand-in: the two lists of the 供求信息 module. */
@RunWith(RobolectricTestRunner.class)
public class TplSupplyDemandJobTest {
	StandInServer server;
	UMTaxBean supply;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server and organisation, and tearDown stops the server.
		server = StandInServer.start(0, 0, 0);
		supply = CoreFixture.module(server, CoreFixture.addOrg(server, "星河科技"), "供求信息");
		MyApp.myApp.company = new EnterpriseInfoBean(); // user type 0: the organisation's admin
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void supplyRowShownAfterARefreshWithNoListStillOpens() throws Exception {
		HashMap<String, String> f = new HashMap<>();
		f.put("title", "出售钢材");
		f.put("content", "钢材十吨");
		assertEquals("OK", HTTPUtils.httpClientPost(supply.getEditurl() + "&type=0", f).getHtml());
		final TplViewPageSupplyDemandActivity s = Robolectric.buildActivity(TplViewPageSupplyDemandActivity.class,
				new Intent().putExtra(TplViewPageSupplyDemandActivity.Extra, supply)).setup().get();
		// The count of listView1's adapter is what shows the seeded entry has loaded.
		waitFor(() -> s.p.listView1.getAdapter().getCount() == 1);
		WebPage none = new WebPage();
		none.setHtml("{\"ummsg\":null}");
		// The listener call runs on the test thread; the idle that follows runs anything it posted
		// before the row is clicked.
		s.htmlListener.onHttpListener(0, none);
		shadowOf(Looper.getMainLooper()).idle();
		s.p.listView1.performItemClick(null, 0, 0);
		assertEquals(TplPublishDetailActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}
}
