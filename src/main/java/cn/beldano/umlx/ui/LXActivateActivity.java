/*
 * Runs the phone-number activation screen. It builds the form and starts the background UMService
 * when that service is not found running. On a valid number it schedules ActivationTimerTask every
 * two seconds. Click, editor-action and dialog listeners and the result handler are separate
 * classes constructed with this activity. Shared state lives on MyApp: reactivate decides whether
 * the stored key is prefilled and is cleared once activation starts, and isShowGuidePage is read
 * from and written to the "UM2config" preferences.
 */
package cn.beldano.umlx.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.Country;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.ToastUtil;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlxe.R;

import com.mobclick.android.MobclickAgent;

import java.util.List;

public class LXActivateActivity extends BaseActivity {
	public static LXActivateActivity instance;
	/**
	 * Country entry with dialing code 86, available statically as a default.
	 */
	public static Country defaultCountry = new Country("China", "中国", 86);
	public Handler handler;
	MyApp app;

	CheckBox agreementCheckBox;
	Button activateButton;

	private LinearLayout contentLayout;

	private RelativeLayout progressLayout;

	private LinearLayout backgroundLayout;

	InputMethodManager inputMethodManager;

	// 国家代码区
	private Button countryCodeButton;
	private Button chooseCountryButton;
	private TextView localPhoneText;
	private EditText phoneEdit;
	private TextView agreementText;

	/**
	 * Picks between the activating and activate strings for the button in initViews; resetView
	 * clears it before rebuilding.
	 */
	boolean activating = false;

	boolean restartPending = false;

	private boolean activationFlag = false;

	int counter = 0;

	/**
	 * Time onCreate ran, in epoch milliseconds.
	 */
	long startTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.i("ActivateActivity", "ActivateAct onCreate");
		app = MyApp.myApp;
		startTime = System.currentTimeMillis();
		MyApp.currentActivity = this;

		instance = this;
		// instance and currentActivity are assigned before super.onCreate, so they already point
		// here during the base class setup.
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before any content is set; setContentView runs later
		// inside resetView, so this order has to stay.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inputMethodManager = (InputMethodManager) LXActivateActivity.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		SharedPreferences localSharedPreferences = getSharedPreferences(
				"UM2config", Context.MODE_PRIVATE);
		// Defaults to true when the key has never been written.
		app.isShowGuidePage = localSharedPreferences.getBoolean("isShowGuidePage", true);

		// On reactivation the guide page is turned off both in memory and in the stored
		// preferences.
		if (app.reactivate) {
			activating = false;
			app.isShowGuidePage = false;
			SharedPreferences.Editor localEditor = getSharedPreferences(
					"UM2config", Context.MODE_PRIVATE).edit();
			localEditor.putBoolean("isShowGuidePage", false);
			localEditor.commit();
		}

		// 强制设置不显示引导页
		app.isShowGuidePage = false;

		resetView();

	}

	public void resetView() {
		activating = false;

		this.initViews();
	}

	/** The network type the views were built under. */
	private String networkType;

	/**
	 * Can run more than once, from resetView and from onRestart. Each call re-inflates the layout
	 * and binds fresh listeners and a new result handler, replacing the previous handler field.
	 */
	private void initViews() {
		// Remembered so onRestart can tell whether the connection type has changed.
		networkType = MobileToolKit.getCurrrentConnectionName(context);
		setContentView(R.layout.lx_activate);
		this.contentLayout = (LinearLayout) findViewById(R.id.content_activate);
		this.countryCodeButton = (Button) findViewById(R.id.countryCode_activate);
		this.chooseCountryButton = (Button) findViewById(R.id.chooseCountry_activate);
		this.localPhoneText = (TextView) findViewById(R.id.lPhone_activate);
		this.phoneEdit = (EditText) findViewById(R.id.phone_activate);
		this.backgroundLayout = (LinearLayout) findViewById(R.id.bg_activate_allactivity);

		phoneEdit.setOnEditorActionListener(new PhoneEditorActionListener(this));

		// When reactivating, prefills the field with the local user's stored key.
		if (app.reactivate)
			phoneEdit.setText(DataManager.getInstance().mySelf().key());

		activateButton = (Button) findViewById(R.id.activateButton);

		agreementText = (TextView) findViewById(R.id.userAgreementTV);

		progressLayout = (RelativeLayout) findViewById(R.id.progressRL_activate);
		agreementCheckBox = (CheckBox) findViewById(R.id.checkbox_user_agreement);

		if (activating) {
			activateButton.setText(R.string.activating);
		} else {
			activateButton.setText(R.string.activate);
		}

		ActivateClickListener activateClickListener = new ActivateClickListener(
				this);
		activateButton.setOnClickListener(activateClickListener);

		ChooseCountryClickListener chooseCountryListener = new ChooseCountryClickListener(
				this);
		chooseCountryButton.setOnClickListener(chooseCountryListener);

		AgreementClickListener agreementClickListener = new AgreementClickListener(
				this);
		agreementText.setOnClickListener(agreementClickListener);

		handler = new ActivateResultHandler(this);

		MyApp.currentActivity = this;
		Logger.i("ActivateActivity", "activate onCreateInit");
	}

	/**
	 * Empty input and badly formatted numbers only show a toast; activation starts only for a
	 * number that StringToolKit accepts.
	 */
	final void validatePhone() {
		// The text is not trimmed, so a value of only spaces passes the empty check and goes to
		// the format check.
		String phone = phoneEdit.getText().toString();
		// 验证是否输入了正确的手机号
		if (phone.length() == 0) {
			UIToolKit.showToastShort(instance, "手机号码不能为空");
		} else {
			// 验证手机号码的格式是否正确
			if (StringToolKit.isMoblieNumber(phone)) {
				startActivation();
			} else {
				UIToolKit.showToastShort(instance, "手机号码格式不正确");
			}

		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restartPending = false;
		// In run mode 0 the views are rebuilt only when the network type differs from the one the
		// views were built under.
		if (!MyApp.isLocal && !MobileToolKit.getCurrrentConnectionName(context).equals(networkType)) {
			initViews();
		}
	}

	protected void onStart() {
		super.onStart();
		Logger.i("ActivateActivity", "activate start");
	}

	protected void onStop() {
		super.onStop();
		Logger.i("ActivateActivity", "activate stop");
	}

	protected void onDestroy() {
		super.onDestroy();
		Logger.i("ActivateActivity", "activate destory");
	}

	protected void onPause() {
		super.onPause();
		if (!MyApp.isLocal) {
			MobclickAgent.onPause(this);
		}

		// Flow data is saved on every pause, whatever the local-mode flag says.
		app.saveFlowData("flow", app.flowInfo);

		Logger.i("ActivateActivity", "activate pause");
	}

	@SuppressWarnings("deprecation")
	protected void onResume() {
		// Toggles the soft keyboard on each resume; the hide flag HIDE_NOT_ALWAYS leaves a
		// keyboard that was forced open showing.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		backgroundLayout.setBackgroundResource(R.drawable.bg_activate_login);
		MyApp.currentActivity = this;
		if (!MyApp.isLocal)
			MobclickAgent.onResume(this);

		Logger.i("ActivateActivity", "onResume isShowGuidePage" + app.isShowGuidePage);

		// Only this branch reveals the form. The other branch just clears the guide flag in memory
		// and preferences, leaving content and progress visibility as they were.
		if (!app.isShowGuidePage) {
			startUMServiceIfNeeded();
		} else {
			app.isShowGuidePage = false;
			SharedPreferences.Editor localEditor = getSharedPreferences(
					"UM2config", Context.MODE_PRIVATE).edit();
			localEditor.putBoolean("isShowGuidePage", false);
			localEditor.putString("flagnouse", "asdfdsa");
			localEditor.commit();
		}

		if (contentLayout.getVisibility() == View.GONE) {
			backgroundLayout
					.setBackgroundResource(R.drawable.bg_activate_login);
		}

		// super.onResume runs last, after views, analytics and the service start are handled.
		super.onResume();
	}

	public void startUMServiceIfNeeded() {
		// startService on a service that is already running only delivers another start command to
		// it, so a missed detection just repeats that.
		if (!isServiceRunning()) {
			startService(new Intent(context, UMService.class));
		}

		Logger.i("ActivateActivity",
				"init umid:"
						+ DataManager.getInstance().mySelf().UMId()
						+ "isActivated:"
						+ app.isActivated + ": reactivated:"
						+ app.reactivate + "\n");


		showContent();
	}

	public void showContent() {
		showContentView();

	}

	// 激活账号
	private void startActivation() {
		app.reactivate = false;

		// Nothing is scheduled while the local user's UMId is 0. Otherwise the task runs at once
		// and then every 2000 ms at a fixed rate on the shared app timer.
		if (DataManager.getInstance().mySelf().UMId() != 0) {
			app.timer.scheduleAtFixedRate(new ActivationTimerTask(this),
					0, 2000);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 退出系统
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.prompt)
					.setMessage("你确定要退出系统吗？")
					.setNegativeButton(R.string.cancel,
							new CancelClickListener(this))
					.setPositiveButton(R.string.confirm,
							new ConfirmExitClickListener(this)).show();
			// Returning true consumes the back key, so the default back handling does not run and
			// the dialog decides instead.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one matched in onMenuItemSelected.
		menu.add(0, 0, 0, R.string.exit);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Any pending toast is cancelled before exiting; super.onMenuItemSelected is still
			// called afterwards.
			ToastUtil.cancelToast();
			MobileToolKit.exitApp();
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private boolean isServiceRunning() {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> list = mActivityManager
				.getRunningServices(30);
		for (int i = 0; i < list.size(); i++) {
			// Matched by a class-name string, which must be kept equal to UMService's full name if
			// its package or class name changes.
			if ("cn.beldano.um3.service.UMService".equals(list.get(i).service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void showContentView() {
		// Reveals the form and hides the progress panel.
		contentLayout.setVisibility(View.VISIBLE);

		progressLayout.setVisibility(View.GONE);
	}

}
