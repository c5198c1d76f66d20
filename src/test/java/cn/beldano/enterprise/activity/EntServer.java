package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.Callable;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.service.UMService;
import server.CoreFixture;
import server.EntFixture;
import server.StandInServer;

/**
 * The stand-in server on loopback with an organisation, the user (13800000001) and a colleague
 * (13800000002); the app's server setting points at it and UMService logs the user in.
 */
public final class EntServer {

	public final StandInServer server;
	public final int org;
	public final int me;
	public final int peer;

	public EntServer() throws Exception {
		MyApp app = MyApp.myApp;
		server = StandInServer.start(0, 0, 0);
		org = CoreFixture.addOrg(server, "测试单位");
		me = CoreFixture.addStaff(server, org, "13800000001", "张三", "123456");
		peer = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		CoreFixture.pointAppAt(server); // after the app's own start-up request is settled
		MConfiguration.getInstance().saveFileIpAddress("127.0.0.1"); // the file server, as a 0x7e push would set it
		MConfiguration.getInstance().saveFilePort(server.filePort());
		app.setString(MyApp.LastLoginAccount, "13800000001@" + org);
		app.setString(MyApp.LastLoginAccountPwd, "123456");
		EnterpriseInfoBean company = new EnterpriseInfoBean();
		company.setOrgId(org);
		app.company = company;
		Callable<Boolean> settled = CoreFixture.loginAnswersSettled();
		Robolectric.buildService(UMService.class).create().startCommand(0, 1);
		waitFor("login", () -> app.connNotificationState == 2 && settled.call());
	}

	public void stop() {
		Core.getInstance().stopReconnect();
		Core.getInstance().cleanSocket(true);
		server.stop();
	}

	/** The stored rows of one kind of this org ("crm", "crmrecord", "live", ...). */
	List<JSONObject> rows(String kind) {
		return EntFixture.rows(server, kind + ":" + org);
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			assertTrue(what + " timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
