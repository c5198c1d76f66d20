package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.db.bean.AccountBean;
import cn.beldano.enterprise.db.bean.PublicNumberMsgBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.enterprise.http.AppHttpRequest;
import cn.beldano.enterprise.http.PublicNumberMessageHttpRequest;
import cn.beldano.enterprise.http.StaffHttpRequest;
import cn.beldano.enterprise.toolkit.zxing.MipcaActivityCapture;
import cn.beldano.enterprise.toolkit.zxing.ZXingCaputerResult;
import cn.beldano.enterprise.view.DraggableGridViewItem;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.um3.AppConsole;
import cn.beldano.um3.adapter.EnterpriseMemberAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.um3.ui.enterprise.EditStaffActivity;
import cn.beldano.umlxe.R;
import server.CoreFixture;
import server.EntFixture;
import server.OrgFixture;

/** The jobs of a logged-in user on the organisation: switch org, staff, password, invites, apps. */
@RunWith(RobolectricTestRunner.class)
public class OrgJobTest {

	private EntServer s;

	@Before
	public void start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		s = new EntServer();
	}

	@After
	public void stop() {
		HttpUtils.isHttp = false;
		HttpUtils.port = 2339;
		s.stop();
	}

	/**
	 * The organisation is read over HTTP, as GetServerDataReq sets it up after a load-data-type
	 * answer of gettype 1 (the server's HTTP port is not the fixed 2339 here).
	 */
	private void orgOverHttp() {
		HttpUtils.updateData(s.me, s.org);
		HttpUtils.port = s.server.httpPort();
		HttpUtils.isHttp = true;
	}

	/** Runs the main looper, its clock keeping pace with real time, until the condition holds (15 s at most). */
	private static void until(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (done.call()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		throw new AssertionError(what + " timed out; toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static Intent started(android.app.Activity a, Class<?> screen) throws Exception {
		final Intent[] n = new Intent[1];
		until(screen.getSimpleName(), () -> {
			n[0] = shadowOf(a).getNextStartedActivity();
			return n[0] != null && n[0].getComponent().getClassName().equals(screen.getName());
		});
		return n[0];
	}

	@Test
	public void switchOrgLogsIntoTheOtherOrganisation() throws Exception {
		int other = CoreFixture.addOrg(s.server, "第二单位");
		CoreFixture.addStaff(s.server, other, "13800000001", "张三", "123456");
		Intent i = new Intent(MyApp.myApp, SwitchOrgActivity.class)
				.putExtra("account", new AccountBean("13800000001@" + other, "123456", "第二单位"));
		ActivityController<SwitchOrgActivity> c = Robolectric.buildActivity(SwitchOrgActivity.class, i);
		// the server answers once the screen is up and listening (on loopback it would answer
		// before onResume registers the screen's listener)
		synchronized (ReflectionHelpers.getField(s.server, "store")) {
			c.setup();
		}
		started(c.get(), MainActivity.class);
		assertEquals(other, MyApp.myApp.company.getOrgId());
		c.pause();
	}

	@Test
	public void staffAddedByHandShowsInTheOrgTree() throws Exception {
		OrgFixture.makeAdmin(s.server, s.org, s.me);
		NewAddStaffActivity ways = Robolectric.buildActivity(NewAddStaffActivity.class).setup().get();
		ways.findViewById(R.id.rl_input).performClick();
		Intent byHand = shadowOf(ways).getNextStartedActivity();
		AddStaffFromInput add = Robolectric.buildActivity(AddStaffFromInput.class, byHand).setup().get();
		((EditText) add.findViewById(R.id.et_name)).setText("王五");
		((EditText) add.findViewById(R.id.et_mobile)).setText("13800000003");
		add.findViewById(R.id.titlebar_right_button).performClick();
		until("staff added", add::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		ActivityController<OrgInfo> treeScreen = Robolectric.buildActivity(OrgInfo.class).setup();
		ListView list = (ListView) treeScreen.get().findViewById(R.id.enterpriselist);
		until("王五 in the org tree", () -> {
			ListAdapter ad = list.getAdapter();
			for (int k = 0; ad != null && k < ad.getCount(); k++) {
				Object o = ad.getItem(k);
				if (o instanceof StaffInfoBean && "王五".equals(((StaffInfoBean) o).getName())) {
					return true;
				}
			}
			return false;
		});
		// paused, it lets go of its listeners and static flags, which later tests' org updates reach
		treeScreen.pause();
	}

	/** 维护组织 gave the members the password abc999: a member added from a scanned card gets it too. */
	@Test
	public void staffAddedByCardScanGetsTheOrgsInitialPassword() throws Exception {
		OrgFixture.makeAdmin(s.server, s.org, s.me);
		UIToolKit.saveUserPassWord(s.org, "abc999"); // as 维护组织 keeps it after a save
		ActivityController<Activity_ScanAddStaff> c = Robolectric.buildActivity(Activity_ScanAddStaff.class).setup();
		Activity_ScanAddStaff add = c.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // nothing read from the card: the form shows
		((EditText) add.findViewById(R.id.et_name)).setText("王五");
		((EditText) add.findViewById(R.id.et_phone)).setText("13800000003");
		add.findViewById(R.id.titlebar_right_button).performClick();
		until("staff added", add::isFinishing);
		Object store = ReflectionHelpers.getField(s.server, "store");
		Object org = ReflectionHelpers.callInstanceMethod(store, "org", ReflectionHelpers.ClassParameter.from(int.class, s.org));
		Object wang = ReflectionHelpers.callInstanceMethod(store, "staffByPhone",
				ReflectionHelpers.ClassParameter.from(org.getClass(), org),
				ReflectionHelpers.ClassParameter.from(String.class, "13800000003"));
		assertEquals("abc999", ReflectionHelpers.getField(wang, "pwd"));
		c.pause(); // lets go of its listener, which later tests' staff replies reach
	}

	/** My record opened for editing before it is stored here, its number read from a card: the edit shows 修改成功. */
	@Test
	public void ownRecordNotYetStoredIsEdited() throws Exception {
		ActivityController<EditStaffActivity> c = Robolectric.buildActivity(EditStaffActivity.class,
				new Intent().putExtra("mode", false).putExtra("phone", "13800000001")).setup();
		confirmEdit(c.get(), "张三", "13800000001", "01", "销售部");
		until("edit saved", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		c.pause(); // lets go of its listener, which later tests' staff replies reach
	}

	/** The edit screen filled with this name and number (as a read card fills it), the department picked, and confirmed. */
	static void confirmEdit(EditStaffActivity edit, String name, String phone, String deptNo, String deptName) {
		((EditText) edit.findViewById(R.id.input_name)).setText(name);
		((EditText) edit.findViewById(R.id.input_phone)).setText(phone);
		GroupInfoBean dept = new GroupInfoBean();
		dept.setNo(deptNo);
		dept.setName(deptName);
		edit.findViewById(R.id.input_group).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("EnterpriseGroupSelect", dept));
		edit.findViewById(R.id.titlebar_right_button).performClick();
	}

	/** 维护组织 gave the members the password abc999: the invitation to a member added without one tells it. */
	@Test
	public void invitationToANewMemberTellsTheOrgsInitialPassword() throws Exception {
		OrgFixture.makeAdmin(s.server, s.org, s.me);
		UIToolKit.saveUserPassWord(s.org, "abc999"); // as 维护组织 keeps it after a save
		ActivityController<NewEditStaffActivity> c = Robolectric.buildActivity(NewEditStaffActivity.class,
				new Intent().putExtra("mode", true)).setup();
		NewEditStaffActivity add = c.get();
		((EditText) add.findViewById(R.id.et_name)).setText("王五");
		((EditText) add.findViewById(R.id.et_mobile)).setText("13800000003");
		add.findViewById(R.id.titlebar_right_button).performClick();
		final Intent[] share = new Intent[1];
		until("the invitation to share", () -> {
			share[0] = shadowOf(add).getNextStartedActivity();
			return share[0] != null && Intent.ACTION_CHOOSER.equals(share[0].getAction());
		});
		String text = ((Intent) share[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("初始密码：abc999"));
		c.pause();
	}

	/** A card photo still being read after 10 s: the scan screen closes, as its text says, instead of going blank. */
	@Test
	public void cardStillReadAfterTenSecondsClosesTheScanScreen() {
		List<Runnable> reading = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(reading::add); // the reading does not end
		CardScanEdit scan = Robolectric.buildActivity(CardScanEdit.class, new Intent().putExtra("CrimeCameraFragment.filename",
				new File(MyApp.myApp.getFilesDir(), "card.jpg").getPath())).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(scan.isFinishing());
	}

	/** A card read with no fax (nor degree, address...): its company, email and web still fill the form. */
	@Test
	public void cardReadWithoutAFaxStillFillsCompanyEmailAndWeb() {
		List<Runnable> reading = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(reading::add);
		CardScanEdit scan = Robolectric.buildActivity(CardScanEdit.class, new Intent().putExtra("CrimeCameraFragment.filename",
				new File(MyApp.myApp.getFilesDir(), "card.jpg").getPath())).setup().get();
		ReflectionHelpers.setField(scan, "hwCloudManagerBcard", new com.hanvon.HWCloudManager(scan, "") {
			@Override
			public String cardLanguage(String language, String imagePath) {
				return "{\"code\":\"0\",\"result\":\"\",\"name\":[\"王五\"],\"title\":[\"经理\"],\"tel\":[],\"mobile\":[\"13800000003\"],"
						+ "\"comp\":[\"星河科技\"],\"email\":[\"w@xh.example\"],\"web\":[\"xh.example\"]}";
			}
		});
		reading.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("星河科技", ((EditText) scan.findViewById(R.id.et_company)).getText().toString());
		assertEquals("w@xh.example", ((EditText) scan.findViewById(R.id.et_email)).getText().toString());
		assertEquals("xh.example", ((EditText) scan.findViewById(R.id.et_wangzhi)).getText().toString());
	}

	/** The row of the org tree that shows this staff member's or department's name, or -1. */
	private static int rowOf(ListView list, String name) {
		ListAdapter ad = list.getAdapter();
		for (int k = 0; ad != null && k < ad.getCount(); k++) {
			Object o = ad.getItem(k);
			if ((o instanceof StaffInfoBean && name.equals(((StaffInfoBean) o).getName()))
					|| (o instanceof GroupInfoBean && name.equals(((GroupInfoBean) o).getName()))) {
				return k;
			}
		}
		return -1;
	}

	@Test
	public void departmentDeleteTheServerRefusesKeepsTheDepartment() throws Exception {
		// logged in as an admin; on the server the user has since been made a plain member
		MyApp.myApp.isEnterpriseAdmin = true;
		OrgFixture.addDept(s.server, s.org, "01", "销售部");
		ActivityController<OrgInfo> treeScreen = Robolectric.buildActivity(OrgInfo.class).setup();
		ListView list = (ListView) treeScreen.get().findViewById(R.id.enterpriselist);
		until("销售部 in the org tree", () -> rowOf(list, "销售部") >= 0);
		list.getAdapter().getView(rowOf(list, "销售部"), null, list).findViewById(R.id.groupLayout).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 删除部门
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the server's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("删除部门"));
		assertEquals("删除部门失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId=" + s.org + " and no='01'").size());
		treeScreen.pause();
	}

	/** While a member's delete awaits the server, another member is tapped and let be: only the deleted one goes. */
	@Test
	public void memberTappedWhileADeleteIsPendingStays() throws Exception {
		OrgFixture.makeAdmin(s.server, s.org, s.me);
		OrgFixture.addDept(s.server, s.org, "01", "销售部");
		int wang = CoreFixture.addStaff(s.server, s.org, "13800000003", "王五", "123456");
		OrgFixture.moveToDept(s.server, s.org, s.peer, "01");
		OrgFixture.moveToDept(s.server, s.org, wang, "01");
		MyApp.myApp.enterprise.getOrgUpdate.update(3, "", "13800000001", "");
		until("王五's row", () -> StaffInforBeanDao.queryOneByUmid(wang, s.org) != null);
		ActivityController<cn.beldano.um3.ui.enterprise.EnterpriseMembersAcitvity> c = Robolectric.buildActivity(
				cn.beldano.um3.ui.enterprise.EnterpriseMembersAcitvity.class, new Intent().putExtra("no", "01")).setup();
		ListView list = (ListView) c.get().findViewById(R.id.list);
		synchronized (ReflectionHelpers.getField(s.server, "store")) {
			list.performItemClick(null, rowOf(list, "李四"), 0);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 删除成员
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			list.performItemClick(null, rowOf(list, "王五"), 0);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		until("the delete's answer", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StaffInforBeanDao.queryOneByUmid(wang, s.org) != null);
		assertTrue(StaffInforBeanDao.queryOneByUmid(s.peer, s.org) == null);
		c.pause();
	}

	/** The organisation's member list searched for a name: only that member is listed. */
	@Test
	public void memberListSearchListsOnlyTheNameTyped() throws Exception {
		StaffInfoBean li = new StaffInfoBean();
		li.setName("李四");
		li.setPhone("13800000002");
		StaffInfoBean wang = new StaffInfoBean();
		wang.setName("王五");
		wang.setPhone("13800000003");
		EnterpriseMemberAdapter list = new EnterpriseMemberAdapter(MyApp.myApp, new ArrayList<StaffInfoBean>(Arrays.asList(li, wang)));
		list.addressbookQuery("王五", true);
		until("only 王五 listed", () -> list.getCount() == 1);
		assertEquals("王五", ((StaffInfoBean) list.getItem(0)).getName());
	}

	@Test
	public void pullToRefreshOverHttpShowsStaffAddedMeanwhile() throws Exception {
		orgOverHttp();
		ActivityController<OrgInfo> treeScreen = Robolectric.buildActivity(OrgInfo.class).setup();
		ListView list = (ListView) treeScreen.get().findViewById(R.id.enterpriselist);
		until("李四 in the org tree", () -> rowOf(list, "李四") >= 0);
		// added on the server since, e.g. on the web back office
		CoreFixture.addStaff(s.server, s.org, "13800000003", "王五", "123456");
		treeScreen.get().onHeaderRefresh((PullToRefreshView) treeScreen.get().findViewById(R.id.addressbook_pull_refresh_view));
		until("王五 after the pull", () -> rowOf(list, "王五") >= 0);
		treeScreen.pause();
	}

	/** A staff reply that fails on a later member saves nothing, and the next update brings that member. */
	@Test
	public void staffUpdateAfterAReplyThatFailedBringsTheMember() throws Exception {
		orgOverHttp();
		int wang = CoreFixture.addStaff(s.server, s.org, "13800000003", "王五", "123456");
		Object row = ReflectionHelpers.<java.util.Map<Integer, Object>>getField(ReflectionHelpers.callInstanceMethod(
				ReflectionHelpers.getField(s.server, "store"), "org", ReflectionHelpers.ClassParameter.from(int.class, s.org)),
				"staff").get(wang);
		ReflectionHelpers.setField(row, "company", null); // his row, of a minute ago, comes without "company"
		ReflectionHelpers.setField(row, "date", System.currentTimeMillis() - 60000);
		StaffHttpRequest.getInstance().requestUpdate();
		for (int i = 0; i < 40; i++) { // the reply is in and read
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertEquals(null, StaffInforBeanDao.queryOneByUmid(wang, s.org));
		ReflectionHelpers.setField(row, "company", ""); // mended on the server, his row unchanged since
		StaffHttpRequest.getInstance().requestUpdate();
		until("王五 stored", () -> StaffInforBeanDao.queryOneByUmid(wang, s.org) != null);
	}

	/** The multi-level address book opened at the root: it lists the org's department and a member in none. */
	@Test
	@Config(shadows = AppConsole.EmbeddingActivityManager.class) // the pager's page started as a phone does
	public void multiLevelAddressBookListsTheRootsDepartmentAndMember() throws Exception {
		OrgFixture.addDept(s.server, s.org, "01", "销售部");
		MyApp.myApp.enterprise.getOrgUpdate.update(3, "", "13800000001", "");
		until("销售部 stored", () -> StaffInforBeanDao.queryOneGroup("01", s.org) != null);
		UIToolKit.isNeedToShowPageTipsAccordingAccount(MyApp.myApp, 2, true); // its tip seen before
		ActivityController<AddressbookVPMain> c = Robolectric.buildActivity(AddressbookVPMain.class).setup();
		ListView list = (ListView) AddressbookEMultiLevel.instance.findViewById(R.id.enterpriselist);
		until("销售部 and 李四 listed", () -> rowOf(list, "销售部") >= 0 && rowOf(list, "李四") >= 0);
		c.pause().stop().destroy(); // its page too lets go of its listeners
	}

	/** The whole staff list fetched, its members in two departments: each department keeps its own member count. */
	@Test
	public void staffListOfTwoDepartmentsKeepsEachDepartmentsCount() throws Exception {
		orgOverHttp();
		OrgFixture.addDept(s.server, s.org, "01", "销售部");
		OrgFixture.addDept(s.server, s.org, "02", "财务部");
		int wang = CoreFixture.addStaff(s.server, s.org, "13800000003", "王五", "123456");
		OrgFixture.moveToDept(s.server, s.org, s.me, "01");
		OrgFixture.moveToDept(s.server, s.org, s.peer, "01");
		OrgFixture.moveToDept(s.server, s.org, wang, "02");
		cn.beldano.enterprise.http.GroupHttpRequest.getInstance().requestDept("", 0);
		until("the departments stored", () -> StaffInforBeanDao.queryOneGroup("02", s.org) != null);
		final List<Boolean> heard = new ArrayList<Boolean>();
		StaffHttpRequest.event.put("OrgJobTest", (isSuccess, deptNo) -> heard.add(isSuccess));
		try {
			StaffHttpRequest.getInstance().requestAll();
			until("the staff list stored", () -> !heard.isEmpty());
		} finally {
			StaffHttpRequest.event.remove("OrgJobTest");
		}
		assertEquals(2, StaffInforBeanDao.queryOneGroup("01", s.org).getMemberCount());
		assertEquals(1, StaffInforBeanDao.queryOneGroup("02", s.org).getMemberCount());
	}

	@Test
	public void passwordIsSetOnFirstLogin() throws Exception {
		MyApp.myApp.enterprise.getOrgUpdate.update(3, "", "13800000001", "");
		until("my staff row", () -> StaffInforBeanDao.queryOneByUmid(s.me, s.org) != null);
		SetPassActivity p = Robolectric.buildActivity(SetPassActivity.class).setup().get();
		((EditText) p.findViewById(R.id.input_pwd)).setText("abc12345");
		p.findViewById(R.id.btn_sure).performClick();
		until("password set", p::isFinishing);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("abc12345", MyApp.myApp.getString(MyApp.LastLoginAccountPwd));
	}

	/** The saved password no longer matches (changed on another phone): the server refuses and the screen says so. */
	@Test
	public void refusedPasswordChangeIsReported() throws Exception {
		MyApp.myApp.enterprise.getOrgUpdate.update(3, "", "13800000001", "");
		until("my staff row", () -> StaffInforBeanDao.queryOneByUmid(s.me, s.org) != null);
		MyApp.myApp.setString(MyApp.LastLoginAccountPwd, "abc99999");
		SetPassActivity p = Robolectric.buildActivity(SetPassActivity.class).setup().get();
		((EditText) p.findViewById(R.id.input_pwd)).setText("abc12345");
		p.findViewById(R.id.btn_sure).performClick();
		until("refusal shown", () -> "数据异常！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(p.isFinishing());
	}

	/** 维护组织 saved with a new short name, the member password only shown as its hint: the server keeps that password. */
	@Test
	public void orgSavedWithoutRetypingTheMemberPasswordKeepsIt() throws Exception {
		OrgFixture.makeAdmin(s.server, s.org, s.me);
		EnterpriseInfoBean org = MyApp.myApp.company;
		org.setName("测试单位");
		org.setCreateName("张三");
		UIToolKit.saveUserPassWord(s.org, "abc999"); // as this screen keeps it after an earlier save
		ActivityController<ConfigEnterpriseActivity1> c = Robolectric.buildActivity(ConfigEnterpriseActivity1.class,
				new Intent().putExtra("type", false)).setup();
		ConfigEnterpriseActivity1 a = c.get();
		((EditText) a.findViewById(R.id.et_shortname)).setText("测试");
		a.findViewById(R.id.titlebar_right_button).performClick();
		until("修改成功", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "修改成功！".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		Object stored = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(s.server, "store"), "org",
				ReflectionHelpers.ClassParameter.from(int.class, s.org));
		assertEquals("abc999", ReflectionHelpers.getField(stored, "userPwd"));
		c.pause().stop().destroy(); // lets go of its listener, which later tests' org replies reach
	}

	/** 维护组织 with a short name of its own: the full name changed and saved, the short name stays. */
	@Test
	public void orgFullNameChangedKeepsItsOwnShortName() throws Exception {
		OrgFixture.makeAdmin(s.server, s.org, s.me);
		EnterpriseInfoBean org = MyApp.myApp.company;
		org.setName("星河科技");
		org.setShortname("星河");
		org.setCreateName("张三");
		ActivityController<ConfigEnterpriseActivity1> c = Robolectric.buildActivity(ConfigEnterpriseActivity1.class,
				new Intent().putExtra("type", false)).setup();
		ConfigEnterpriseActivity1 a = c.get();
		((EditText) a.findViewById(R.id.et_fullname)).setText("星河科技公司");
		a.findViewById(R.id.titlebar_right_button).performClick();
		until("修改成功", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "修改成功！".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		Object stored = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(s.server, "store"), "org",
				ReflectionHelpers.ClassParameter.from(int.class, s.org));
		assertEquals("星河", ReflectionHelpers.getField(stored, "shortName"));
		c.pause().stop().destroy();
	}

	@Test
	public void inviteShowsTheLinkAsQrCodeAndCopiesIt() throws Exception {
		MConfiguration.getInstance().saveInviteAddress("http://web.app.example/umlxmanage/index.php");
		InvitePeopleMainActivity a = Robolectric.buildActivity(InvitePeopleMainActivity.class).setup().get();
		ImageView qr = (ImageView) a.findViewById(R.id.iv_qrcode);
		until("QR code", () -> qr.getDrawable() != null);
		a.findViewById(R.id.tv_copy).performClick();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		String link = cm.getText().toString();
		assertTrue(link, link.startsWith("http://web.app.example/umlxmanage/index.php?s=/Home/activity/invation/orgid/"
				+ s.org + "/umid/" + s.me + "/time/"));
	}

	@Test
	public void appsTabListsTheOrgsModules() throws Exception {
		orgOverHttp();
		// the apps tab, under the tab host that its page tips anchor to
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("currentActivity", 2)).setup();
		MoreApp_EnterpriseVersion m = Robolectric.buildActivity(MoreApp_EnterpriseVersion.class).setup().get();
		ListView apps = (ListView) m.findViewById(R.id.enterprise_viewpager_list);
		// the modules the organisation got when it was created, built-in screens and templates
		List<String> wanted = Arrays.asList("项目计划", "工作任务", "考勤", "直播", "我的文件", "新闻", "供求信息");
		until("the organisation's modules in the apps list", () -> {
			List<String> shown = new ArrayList<String>();
			ListAdapter ad = apps == null ? null : apps.getAdapter();
			for (int k = 0; ad != null && k < ad.getCount(); k++) {
				Object o = ad.getItem(k);
				if (o instanceof UMTaxBean) {
					shown.add(((UMTaxBean) o).getSCaption());
				}
			}
			return shown.containsAll(wanted);
		});
	}

	/** The apps list asked for while the server cannot be reached is told as failed to those who wait for it. */
	@Test
	public void appsListAskedWhileTheServerIsDownIsToldAsFailed() throws Exception {
		orgOverHttp();
		try (java.net.ServerSocket gone = new java.net.ServerSocket(0)) {
			HttpUtils.port = gone.getLocalPort(); // closed below: nothing answers there
		}
		final List<Boolean> heard = new ArrayList<Boolean>();
		AppHttpRequest.event.put("OrgJobTest", (isSuccess, size) -> heard.add(isSuccess));
		try {
			AppHttpRequest.getInstance().requestAll();
			until("the failure heard", () -> !heard.isEmpty());
			assertEquals(Arrays.asList(false), heard);
		} finally {
			AppHttpRequest.event.remove("OrgJobTest");
		}
	}

	/** The apps list turned down by the server (a status other than 100) is told as failed to those who wait for it. */
	@Test
	public void appsListTurnedDownByTheServerIsToldAsFailed() throws Exception {
		orgOverHttp();
		com.sun.net.httpserver.HttpServer refusing = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(0), 0);
		refusing.createContext("/", ex -> {
			byte[] b = "{\"status\":101}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		refusing.start();
		HttpUtils.port = refusing.getAddress().getPort();
		final List<Boolean> heard = new ArrayList<Boolean>();
		AppHttpRequest.event.put("OrgJobTest", (isSuccess, size) -> heard.add(isSuccess));
		try {
			AppHttpRequest.getInstance().requestAll();
			until("the refusal heard", () -> !heard.isEmpty());
			assertEquals(Arrays.asList(false), heard);
		} finally {
			AppHttpRequest.event.remove("OrgJobTest");
			refusing.stop(0);
		}
	}

	/** The captions of the 应用 tab's tiles (its first page), in the order shown. */
	private static List<String> tiles(MoreApp_EnterpriseVersion m) {
		ViewGroup grid = ReflectionHelpers.getField(m, "draggableGridView");
		List<String> shown = new ArrayList<String>();
		for (int k = 0; k < grid.getChildCount(); k++) {
			View v = grid.getChildAt(k);
			String id = v instanceof DraggableGridViewItem ? ((DraggableGridViewItem) v).getItemId() : null;
			if (id != null && !id.isEmpty()) { // itype_funtype_caption; the add tile has none
				shown.add(id.substring(id.indexOf('_', id.indexOf('_') + 1) + 1));
			}
		}
		return shown;
	}

	@Test
	public void appsTilesFollowThePageArrangedOnAnotherDevice() throws Exception {
		orgOverHttp();
		// a 应用 screen that an earlier test left undestroyed keeps the static count of first resumes
		ReflectionHelpers.setStaticField(MoreApp_EnterpriseVersion.class, "on_resume_count", 0);
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("currentActivity", 2)).setup();
		ActivityController<MoreApp_EnterpriseVersion> c = Robolectric.buildActivity(MoreApp_EnterpriseVersion.class).setup();
		MoreApp_EnterpriseVersion m = c.get();
		until("the tiles", () -> tiles(m).contains("直播"));
		// arranged on the PC client: 直播 (module 14) first, then 项目计划 (module 1), in place of
		// any page this phone saved meanwhile
		EntFixture.put(s.server, "page:" + s.org, new JSONObject().put("umid", s.me).put("time", System.currentTimeMillis())
				.put("data", "{\"data\":[{\"funid\":14,\"orderid\":1},{\"funid\":1,\"orderid\":2}]}"));
		c.pause().resume(); // another tab, then back
		until("直播 before 项目计划", () -> tiles(m).equals(Arrays.asList("直播", "项目计划")));
		c.pause().stop().destroy();
	}

	/** 设置 with no staff row of mine stored: the name the server gives shows in the QR card too. */
	@Test
	public void settingsQrCardShowsMyNameFromTheServer() throws Exception {
		EMoreSettingList set = Robolectric.buildActivity(EMoreSettingList.class).setup().get();
		TextView name = (TextView) set.findViewById(R.id.name);
		until("my name", () -> "张三".equals(name.getText().toString()));
		set.findViewById(R.id.code).performClick();
		PopupWindow pop = ReflectionHelpers.getField(set, "codePop");
		assertEquals("张三", ((TextView) pop.getContentView().findViewById(R.id.popName)).getText().toString());
	}

	/** The camera refused to 设置's scan button: the answer comes while the request covers the screen. */
	@Test
	public void refusedCameraForTheScanIsToldWithoutACrash() {
		ActivityController<EMoreSettingList> c = Robolectric.buildActivity(EMoreSettingList.class).setup();
		c.pause();
		c.get().onRequestPermissionsResult(19, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("权限被拒绝，扫描功能将不能正常使用", ShadowToast.getTextOfLatestToast());
	}

	/** 客服热线 confirmed without the call permission granted: the dialer opens with the number. */
	@Test
	public void hotlineWithoutCallPermissionOpensTheDialer() {
		EMoreSettingList set = Robolectric.buildActivity(EMoreSettingList.class).setup().get();
		set.findViewById(R.id.emore_set_customer_tel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	/** A public number's new message, fetched while its list is open, shows in that list. */
	@Test
	public void publicNumberListShowsTheNewMessageFetched() throws Exception {
		orgOverHttp();
		PublicNumberActivity p = Robolectric.buildActivity(PublicNumberActivity.class,
				new Intent().putExtra("publicid", "7").putExtra("publicname", "星河资讯")).setup().get();
		EntFixture.add(s.server, "getorgpublicnumberinfo:" + s.org, new JSONObject().put("publicinfoid", "1")
				.put("url", "http://web.app.example/p/1.html").put("caption", "年会通知").put("introduction", "周五晚上")
				.put("picurl", "").put("order", "1").put("publicnumberid", "7").put("publicnumbername", "星河资讯")
				.put("sendumid", s.peer).put("senddate", "2026-01-05 10:00:00"));
		// as the data load after a login asks for them (GetServerDataReq), here while the list is open
		PublicNumberMessageHttpRequest.getInstance().requestPublicNumberMessageint(s.org);
		ListView list = (ListView) p.findViewById(R.id.lv_public);
		until("the new message listed", () -> list.getAdapter().getCount() == 1);
		assertEquals("年会通知", ((PublicNumberMsgBean) list.getAdapter().getItem(0)).getCaption());
	}

	/** A colleague's card scanned (the vCard ZXingUtil makes) and saved: mobile and work numbers stay apart. */
	@Test
	public void scannedCardKeepsMobileAndWorkNumber() {
		String card = "BEGIN:VCARD\nVERSION:3.0\nFN:李四\nTEL:13800000002\nTEL;WORK:021-55550000\nORG:星河科技\nEMAIL:\nEND:VCARD";
		ZXingCaputerResult r = Robolectric.buildActivity(ZXingCaputerResult.class,
				new Intent().putExtra("result", card)).setup().get();
		r.findViewById(R.id.save).performClick();
		Intent contact = shadowOf(r).getNextStartedActivity();
		assertEquals("13800000002", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("021-55550000", contact.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
	}

	/** A short number code scanned: the scanner asks whether to open it instead of crashing. */
	@Test
	public void shortNumberCodeScannedIsOffered() {
		// created only: its resume reads the beep's file descriptor, which this JVM does not open
		MipcaActivityCapture scan = Robolectric.buildActivity(MipcaActivityCapture.class).create().get();
		scan.handleDecode(new Result("123456", null, null, BarcodeFormat.QR_CODE), null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("123456", shadowOf(d).getMessage().toString());
	}
}
