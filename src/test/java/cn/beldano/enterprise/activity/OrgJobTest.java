package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.db.bean.AccountBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlxe.R;
import server.CoreFixture;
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
}
