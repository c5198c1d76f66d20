package cn.beldano.umlx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.service.UMService;
import server.CoreFixture;
import server.StandInServer;

/**
 * The stand-in server on loopback with an organisation, the user (13800000001, staff no. 1) and a
 * colleague (13800000002, staff no. 2), both also in the local staff table; the user is logged in
 * by UMService.
 */
public final class UmlxStandIn {

	public final StandInServer server;
	public final int org;
	public final int me;
	public final int peer;

	public UmlxStandIn() throws Exception {
		MyApp app = MyApp.myApp;
		server = StandInServer.start(0, 0, 0);
		org = CoreFixture.addOrg(server, "测试单位");
		me = CoreFixture.addStaff(server, org, "13800000001", "张三", "123456");
		peer = CoreFixture.addStaff(server, org, "13800000002", "李四", "123456");
		CoreFixture.pointAppAt(server);
		app.setString(MyApp.LastLoginAccount, "13800000001@" + org);
		app.setString(MyApp.LastLoginAccountPwd, "123456");
		EnterpriseInfoBean company = new EnterpriseInfoBean();
		company.setOrgId(org);
		app.company = company;
		app.isEnterprise = true;
		Callable<Boolean> settled = CoreFixture.loginAnswersSettled();
		Robolectric.buildService(UMService.class).create().startCommand(0, 1);
		await(() -> app.connNotificationState == 2 && settled.call());
		MyApp.db.save(staff(me, "1", "13800000001", "张三"));
		MyApp.db.save(staff(peer, "2", "13800000002", "李四"));
	}

	public StaffInfoBean staff(int umid, String staffNo, String phone, String name) {
		StaffInfoBean s = new StaffInfoBean();
		s.setUmid(umid);
		s.setStaffNo(staffNo);
		s.setPhone(phone);
		s.setName(name);
		s.setEnterpriseId(org);
		return s;
	}

	/** Acts as the given staff member from now on (the server takes the umid of each request). */
	public void actAs(int umid) {
		DataManager.getInstance().mySelf().setUMId(umid);
	}

	public void stop() {
		Core.getInstance().stopReconnect();
		Core.getInstance().cleanSocket(true);
		server.stop();
	}

	/** The server's stored rows of one kind ("log:org", "todo:org"...), copied. */
	@SuppressWarnings("unchecked")
	public List<JSONObject> rows(String kind) {
		Object store = ReflectionHelpers.getField(server, "store");
		synchronized (store) {
			List<JSONObject> l = ((Map<String, List<JSONObject>>) ReflectionHelpers.getField(store, "records")).get(kind);
			return l == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(l);
		}
	}

	/** The text of the first message the server holds for this umid, or null. */
	public String messageTo(int to) {
		Object store = ReflectionHelpers.getField(server, "store");
		synchronized (store) {
			for (Object m : (List<?>) ReflectionHelpers.getField(store, "msgs")) {
				if ((Integer) ReflectionHelpers.getField(m, "to") == to) {
					return ReflectionHelpers.getField(m, "text");
				}
			}
		}
		return null;
	}

	/**
	 * Runs the main looper until done holds (30 s at most). It returns as soon as done holds after
	 * a run, so a state that the screens' pool threads pass through is not checked a second time.
	 */
	public static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(25)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
		}
		assertTrue(done.call());
	}
}
