package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import cn.beldano.enterprise.view.OrgTypePop;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseNotice;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlxe.R;
import server.CoreFixture;
import server.StandInServer;

/** Registration and login against the stand-in server, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

	private StandInServer server;
	private ServiceController<UMService> service;

	@Before
	public void start() throws Exception {
		server = StandInServer.start(0, 0, 0);
		CoreFixture.pointAppAt(server);
		// the service LoginEnterprise starts: it hands the login reply to the screen
		service = Robolectric.buildService(UMService.class).create();
	}

	@After
	public void stop() {
		service.destroy();
		Core.getInstance().stopReconnect();
		Core.getInstance().cleanSocket(true);
		server.stop();
	}

	private static void text(android.app.Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Runs the main looper until done holds (30 s at most). Its clock moves with the real one, so
	 * the screens' own timeouts (15 s) do not fire before a late reply from the server.
	 */
	private static boolean until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return true;
	}

	/** Runs the main looper until the activity starts the given screen. */
	private static Intent next(android.app.Activity a, Class<?> screen) throws Exception {
		Intent[] started = new Intent[1];
		boolean ok = until(() -> {
			Intent n = shadowOf(a).getNextStartedActivity();
			if (n != null && n.getComponent().getClassName().equals(screen.getName())) {
				started[0] = n;
			}
			return started[0] != null;
		});
		if (!ok) {
			throw new AssertionError(screen.getSimpleName() + " not started; toast: " + ShadowToast.getTextOfLatestToast());
		}
		return started[0];
	}

	private LoginEnterprise login(String account, String pwd) {
		LoginEnterprise a = Robolectric.buildActivity(LoginEnterprise.class).setup().get();
		text(a, R.id.enter_username, account);
		text(a, R.id.enter_password, pwd);
		a.findViewById(R.id.enter_login).performClick();
		return a;
	}

	@Test
	public void registerOrgWithItsCreatorThenLogIn() throws Exception {
		String phone = "13900000009";
		RegInfo reg = Robolectric.buildActivity(RegInfo.class).setup().get();
		text(reg, R.id.input_phone, phone);
		reg.findViewById(R.id.validateCode).performClick();
		until(() -> server.lastCode(phone) > 0);
		text(reg, R.id.input_code, String.valueOf(server.lastCode(phone)));
		reg.findViewById(R.id.nextBtn).performClick();
		next(reg, RegOrgInfo.class);

		RegProcess p = Robolectric.buildActivity(RegProcess.class).setup().get();
		// the type list comes from the server; a tap on the type field then opens it as a drop-down
		until(() -> ReflectionHelpers.getField(p, "typeData") != null);
		p.findViewById(R.id.typeInput).performClick();
		OrgTypePop pop = ReflectionHelpers.getField(p, "typePop");
		ListView types = ReflectionHelpers.getField(pop, "list");
		types.getAdapter().getView(0, null, types).findViewById(R.id.typeText).performClick();
		text(p, R.id.company_name, "新星科技");
		p.findViewById(R.id.orgTypeBtn).performClick();
		text(p, R.id.createName, "王五");
		text(p, R.id.input_pwd, "abc12345");
		p.findViewById(R.id.passwordBtn).performClick();
		Intent toLogin = next(p, LoginEnterprise.class);
		int org = toLogin.getIntExtra("orgid", 0);

		LoginEnterprise a = login(phone + "@" + org, "abc12345");
		next(a, MainActivity.class);
	}

	/** A phone typed over the SIM's number stays when the user comes back from reading the SMS. */
	@Test
	public void typedPhoneStaysAfterLeavingToReadTheCode() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("+8613900000001");
		ActivityController<RegInfo> c = Robolectric.buildActivity(RegInfo.class).setup();
		text(c.get(), R.id.input_phone, "13900000009");
		c.pause().resume();
		assertEquals("13900000009", ((EditText) c.get().findViewById(R.id.input_phone)).getText().toString());
	}

	/** 组织通知 closes at once ("请先登录组织") unless the login has made the app an organisation's. */
	@Test
	public void loginOpensTheNoticeListAndLogoutLeadsToTheLoginScreen() throws Exception {
		int org = CoreFixture.addOrg(server, "测试单位");
		CoreFixture.addStaff(server, org, "13800000001", "张三", "123456");
		next(login("13800000001@" + org, "123456"), MainActivity.class);
		assertFalse(Robolectric.buildActivity(EnterpriseNotice.class).setup().get().isFinishing());

		EMoreSettingList settings = Robolectric.buildActivity(EMoreSettingList.class).setup().get();
		settings.findViewById(R.id.emore_set_exit).performClick();
		Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivateMainActivity.class.getName(), launcher.getComponent().getClassName());
		// which leads to the login screen, and no auto-login there
		LoginEnterprise again = Robolectric.buildActivity(LoginEnterprise.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.progressRL_activate).getVisibility());
	}

	/** An organisation whose name takes more than 127 bytes (47 characters) logs in as any other. */
	@Test
	public void loginToAnOrgWithALongName() throws Exception {
		int org = CoreFixture.addOrg(server, "中国建筑第八工程局有限公司上海分公司浦东新区张江科学城国际社区二期住宅及配套商业建设项目经理部");
		CoreFixture.addStaff(server, org, "13800000001", "张三", "123456");
		next(login("13800000001@" + org, "123456"), MainActivity.class);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		int org = CoreFixture.addOrg(server, "测试单位");
		CoreFixture.addStaff(server, org, "13800000001", "张三", "123456");
		LoginEnterprise a = login("13800000001@" + org, "abc99999");
		until(() -> "登录失败,用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("登录失败,用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
