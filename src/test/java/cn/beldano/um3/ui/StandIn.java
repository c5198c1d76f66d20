package cn.beldano.um3.ui;

import static org.junit.Assert.assertTrue;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.service.UMService;
import server.CoreFixture;
import server.StandInServer;

/**
 * The stand-in server on loopback with an organisation, the user (13800000001) and a colleague
 * (13800000002); the app's server setting points at it and the user is logged in by UMService.
 */
final class StandIn {

	final StandInServer server;
	final int org;
	final int me;
	final int peer;

	StandIn() throws Exception {
		MyApp app = MyApp.myApp;
		server = StandInServer.start(0, 0, 0);
		org = CoreFixture.addOrg(server, "测试单位");
		me = CoreFixture.addStaff(server, org, "13800000001", "张三", "123456");
		peer = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		CoreFixture.pointAppAt(server); // also stops the reconnect thread of the app's start-up request
		app.setString(MyApp.LastLoginAccount, "13800000001@" + org);
		app.setString(MyApp.LastLoginAccountPwd, "123456");
		EnterpriseInfoBean company = new EnterpriseInfoBean();
		company.setOrgId(org);
		app.company = company;
		Robolectric.buildService(UMService.class).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 30000;
		while (app.connNotificationState != 2) {
			assertTrue("login timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	void stop() {
		Core.getInstance().stopReconnect();
		Core.getInstance().cleanSocket(true);
		server.stop();
	}

	/** Waits up to 20 s for the server to hold a message to this umid; returns its text or null. */
	String messageTo(int to) throws InterruptedException {
		Object store = ReflectionHelpers.getField(server, "store");
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			List<Object> msgs;
			synchronized (store) {
				msgs = new ArrayList<Object>((List<?>) ReflectionHelpers.getField(store, "msgs"));
			}
			for (Object m : msgs) {
				if ((Integer) ReflectionHelpers.getField(m, "to") == to) {
					return ReflectionHelpers.getField(m, "text");
				}
			}
			Thread.sleep(50);
		}
		return null;
	}
}
