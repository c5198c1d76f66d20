/*
 * Drives the enterprise protocols over TCP against a local StandInServer: an organisation is
 * registered and its creator logged in, a department and a staff member are added and listed back,
 * and a department notice is sent and then fetched as that staff member. Each request reports
 * through a listener placed in the protocol's event map, and await polls the main looper until the
 * listener has written its result. The helpers must run in order, since each needs the org id,
 * creator umid or department number returned by the one before.
 */
package cn.beldano.um3.protocol.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.protocol.enterprise.notice.Protocol_ENoticeGet;
import cn.beldano.um3.protocol.tax.Protocol_Tax_Login;
import server.CoreFixture;
import server.StandInServer;

/** An organisation against the stand-in server: a department and a staff member, then a notice to the department. */
@RunWith(RobolectricTestRunner.class)
public class OrgNoticeJobTest {

	private StandInServer server;
	private MyApp app;
	/**
	 * Beans collected by the list listeners; shared by addDepartment and addStaff, so each clears
	 * it before its query.
	 */
	private final List<Object> heard = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		MyApp.myApp = app;
		server = StandInServer.start(0, 0, 0);
		CoreFixture.pointAppAt(server); // stops the reconnect that the app's start-up request began
		// Points the core TCP client at the loopback port the server is listening on.
		Core.getInstance().Tcp().setAddressAndPort("127.0.0.1", server.port());
	}

	@After
	public void tearDown() {
		Core.getInstance().stopReconnect();
		Core.getInstance().cleanSocket(true);
		server.stop();
	}

	private void await(Callable<Boolean> done) throws Exception {
		// Polls up to 200 times, idling the main looper so posted listener calls run and sleeping
		// 25 ms between rounds, about 5 seconds of sleep in all. The assert after the loop turns a
		// timeout into a failure.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	/** Registers an organisation as its creator and logs in; returns {orgId, creator umid}. */
	private int[] orgAndLogin() throws Exception {
		EnterpriseInfoBean org = new EnterpriseInfoBean();
		org.setName("示例科技有限公司");
		org.setShortname("示例科技");
		org.setControlPwd("admin1");
		org.setUserPwd("user1");
		org.setCreateName("张三");
		org.setCreatePhone("13800000001");
		final int[] reg = new int[3];
		app.enterprise.register.event.put("t", new Protocol_ERegister.RegisterListener() {
			public void onRegisterResponse(int type, int result, int umid, int orgid, int version) {
				// Stores result + 1 so that 0 still means no reply: a result of 0 becomes 1, which
				// is what the assert below expects.
				reg[0] = result + 1;
				reg[1] = orgid;
				reg[2] = umid;
			}
		});
		app.enterprise.register.registerEnterprise(0, org);
		await(() -> reg[0] != 0);
		assertEquals(1, reg[0]);

		final int[] login = new int[1];
		app.enterprise.tax_login.event.put("t", new Protocol_Tax_Login.TaxLoginListener() {
			public void onTaxLoginResponse(int type, int result, EnterpriseInfoBean bean, String md5, int usertype) {
				login[0] = result + 1;
			}
		});
		// Logs in with the org id from registration and with the creator's phone and control
		// password set above.
		app.enterprise.tax_login.TaxLogin(reg[1], 0, 5, "13800000001", "admin1", "", false, 0);
		await(() -> login[0] != 0);
		assertEquals(1, login[0]);
		// Records the creator's umid as the current user's id before the department and staff
		// requests.
		DataManager.getInstance().mySelf().setUMId(reg[2]);
		return new int[] { reg[1], reg[2] };
	}

	private String addDepartment(int orgId, int me, String name) throws Exception {
		final int[] res = new int[1];
		app.enterprise.editGroup.event.put("t", new Protocol_EditGroup.ModifyGroupListener() {
			public void onModifyGroupResponse(int type, int result, int orgid, int version) {
				res[0] = result + 1;
			}
		});
		GroupInfoBean g = new GroupInfoBean();
		g.setEnterpriseId(orgId);
		// The department goes out with an empty parent and number; the number used later is the
		// one the group list returns.
		g.setParentNode("");
		g.setNo("");
		g.setName(name);
		g.setRemark("1");
		app.enterprise.editGroup.AddGroup(me, g);
		await(() -> res[0] != 0);
		assertEquals(1, res[0]);

		heard.clear();
		app.enterprise.getGroup.event.put("t", new Protocol_GetGroup.GroupListener() {
			public void onGroupResponse(int result, GroupInfoBean bean, int version, int total) {
				if (bean != null) {
					heard.add(bean);
				}
			}
		});
		// Lists the org's groups; the first bean heard is checked by name and its number returned.
		app.enterprise.getGroup.getGroup(me, orgId);
		await(() -> !heard.isEmpty());
		GroupInfoBean got = (GroupInfoBean) heard.get(0);
		assertEquals(name, got.getName());
		return got.getNo();
	}

	private StaffInfoBean addStaff(int orgId, int me, String deptNo) throws Exception {
		final int[] res = new int[1];
		app.enterprise.editStaff.event.put("t", new Protocol_EditStaff.ModifyStaffListener() {
			public void onModifyStaffResponse(int type, int result, int orgid, int version, int umid) {
				res[0] = result + 1;
			}
		});
		StaffInfoBean s = new StaffInfoBean();
		s.setEnterpriseId(orgId);
		s.setGroupNo(deptNo);
		s.setName("李四");
		s.setPhone("13800000002");
		s.setJob("销售");
		s.setType(1);
		app.enterprise.editStaff.AddStaff(s);
		await(() -> res[0] != 0);
		assertEquals(1, res[0]);

		heard.clear();
		app.enterprise.getStaff.event.put("t", new Protocol_GetStaff.StaffListener() {
			public void onStaffResponse(int flag, int orgid, int version, StaffInfoBean bean, int count) {
				if (bean != null) {
					heard.add(bean);
				}
			}
		});
		// Lists the staff of the new department; the first bean heard is returned.
		app.enterprise.getStaff.getStaff(me, orgId, deptNo);
		await(() -> !heard.isEmpty());
		return (StaffInfoBean) heard.get(0);
	}

	@Test
	public void departmentAndStaffAppearInTheOrgLists() throws Exception {
		int[] org = orgAndLogin();
		String no = addDepartment(org[0], org[1], "销售部");
		StaffInfoBean li = addStaff(org[0], org[1], no);
		assertEquals("李四", li.getName());
		assertEquals(no, li.getGroupNo());
	}

	@Test
	public void noticeToADepartmentIsReadBackFromTheList() throws Exception {
		int[] org = orgAndLogin();
		String no = addDepartment(org[0], org[1], "销售部");
		StaffInfoBean li = addStaff(org[0], org[1], no);

		EnterpriseInfoBean company = new EnterpriseInfoBean();
		company.setOrgId(org[0]);
		// Gives the app a company holding only the org id, before the notice is sent.
		app.company = company;
		// Addresses the notice to the department as {"deptlist":[{"deptno": no}]}.
		JSONObject remark = new JSONObject().put("deptlist", new JSONArray().put(new JSONObject().put("deptno", no)));
		app.sendTextNotice("", "明天九点开会", remark);
		// The send has no listener here, so a fixed 300 ms pause is the only wait before the read.
		Thread.sleep(300);

		// Switches the current user to the staff member so the notice is fetched as that person.
		DataManager.getInstance().mySelf().setUMId(li.getUmid());
		final List<ENoticeMsgBean> got = new ArrayList<ENoticeMsgBean>();
		app.eNotice.getMsg.event.put("t", new Protocol_ENoticeGet.ENoticeGetListener() {
			public void onENoticeGetMsg(double date, ArrayList<ENoticeMsgBean> list) {
				got.addAll(list);
			}
		});
		app.eNotice.getMsg.sendENoticeGetRequest(li.getUmid(), org[0]);
		await(() -> !got.isEmpty());
		assertEquals("明天九点开会", got.get(0).getContent());
	}
}
