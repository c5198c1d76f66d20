/*
 * Runs the app's first screen: an optional guide pager, then a phone activation form, then a
 * loading view that waits until the account is activated and contacts are loaded before opening
 * MainActivity. onCreate shows either the guide or the form, and each resume runs startUpFlow,
 * which starts UMService and lets initWindow choose between the form and the loading view.
 * Pressing activate calls doActivate, which registers first or goes straight to activation or SMS
 * binding, and the protocol callbacks carry that chain on to scheduleLoadTask. A Handler built in
 * initActivateLayout brings timeout, failure and success messages to the UI thread, and
 * PollingTask on the shared timer decides when loading has finished.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.data.Country;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.Protocol_Activate;
import cn.beldano.um3.protocol.Protocol_ChinaRegist;
import cn.beldano.um3.protocol.Protocol_Regist;
import cn.beldano.um3.protocol.Protocol_getLeafServer;
import cn.beldano.um3.protocol.Protocol_login;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * Registers itself under the single key "ActivateActivity" in each protocol's ehMap in
 * initActivateLayout and removes those entries in onDestroy, so a newer instance replaces an older
 * one's entry rather than adding a second listener.
 */
public class ActivateActivity extends Activity implements
		Protocol_Regist.EventHandler, Protocol_ChinaRegist.EventHandler,
		Protocol_getLeafServer.EventHandler, Protocol_login.EventHandler,
		Protocol_Activate.EventHandler, OnViewChangeListener {

	/**
	 * Taken from the static MyApp.myApp in onCreate; its flags (reactivate, isActivated,
	 * hasLoadedUser, isShowGuidePage) steer almost every branch below.
	 */
	MyApp myApp;
	/** The register (type 1), China-register (type 38) and activate (type 26) requests. */
	Protocol_Regist foreignRegister = (Protocol_Regist) Core.getInstance().getProtocol(Defines.Regist);
	Protocol_ChinaRegist chinaRegister = (Protocol_ChinaRegist) Core.getInstance().getProtocol(Defines.ChinaRegist);
	Protocol_Activate activateManager = (Protocol_Activate) Core.getInstance().getProtocol(Defines.Activate);
	/** The number the binding SMS goes to, as the last register reply gave it. */
	static String smsNumber;
	/** How the app was started; 11 skips the guide pages for this launch. */
	static int startType;
	/** 0: the market build, with analytics and the SIM check. */
	int appType;
	boolean registerSuccess;
	/** The number of a reactivation (kept by Personal_Card as "phoneNumBack"). */
	String reactivatePhone = "";

	/**
	 * Both buttons share one ActivateClickListener, and their text always switches between
	 * activate and activating together.
	 */
	Button activateButton, foreignActivateButton;
	private TextView userAgreementText;
	private TextView sendMsgTipText;
	private LinearLayout userAgreementLayout;
	CheckBox userAgreementCheckBox;
	private Button countryCodeButton;
	private Button chooseCountryButton;
	private TextView phoneLabel, phoneLabelAlt;
	private LinearLayout contentLayout;
	private EditText phoneEditText;
	private RelativeLayout phoneNumLayout;
	private LinearLayout bgLayout;
	private RelativeLayout progressLayout;
	InputMethodManager inputMethodManager;
	/**
	 * Read from the launching intent with default 2; routeStartPage treats 0 as success and
	 * anything else as failure, and 1 with a non-86 country also shows the used-number toast.
	 */
	private int activateResult; // 得到的激活结果
	private MyScrollLayout scrollLayout;
	/**
	 * One indicator per guide page; a disabled indicator marks the current page.
	 */
	private ImageView[] pageIndicators;
	private int pageCount, currentPage;
	private ImageView startButton;
	private RelativeLayout mainLayout;
	private LinearLayout indicatorLayout;

	/**
	 * Static, so it outlives this activity; code 86 selects the China flow (SMS binding), and any
	 * other code selects the foreign flow (register, then activate with the typed number).
	 */
	public static Country country = new Country("China", "中国", 86);
	/**
	 * Set by doActivate and cleared by routeStartPage's failure branch, initWindow's form branches
	 * and ActivateHandler's failure messages; while it is true, the activate buttons ignore
	 * clicks.
	 */
	boolean activating = false; // 是否正在激活
	public static ActivateActivity instance;
	/**
	 * Set by NetDialogConfirmListener before it opens the settings screen, and cleared in
	 * onRestart.
	 */
	boolean restartPending = false; // 是否等待重新启动
	/**
	 * Guards showNoNetworkDialog so that only one dialog appears; it is cleared when the user
	 * opens settings or when startUpFlow takes the offline loading path.
	 */
	boolean netDialogShown = false; // 是否显示没有网络的对话框
	/**
	 * In this class it is only ever set to 3, inside doActivate, and only when it is already above
	 * 0, so from its initial 0 the foreign flow activates at once.
	 */
	int registerState = 0; // 大于0时，收到LeafServer回应后再次调用激活
	/**
	 * Captured in onCreate; initWindow logs the milliseconds elapsed when it jumps straight to
	 * MainActivity.
	 */
	long startTime = 0;
	/**
	 * Assigned in initActivateLayout, so it is null while only the guide page is built; doActivate
	 * and the protocol callbacks rely on it.
	 */
	public Handler handler; // 处理激活超时等消息
	/**
	 * Only one polling task is tracked: scheduleLoadTask cancels the previous task before
	 * scheduling a new one, and onDestroy cancels the last.
	 */
	private PollingTask pollingTask;
	private View.OnClickListener clickListener = new ClickListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log("ActivateActivity", "ActivateAct onCreate");

		myApp = MyApp.myApp;
		startTime = System.currentTimeMillis();
		// 激活窗口变为全局Activity
		MyApp.currentActivity = ActivateActivity.this;
		instance = this;

		// 关闭窗口标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 获得激活结果
		activateResult = getIntent().getIntExtra("activateResult", 2);

		// The "UM2config" preferences hold the guide flag and the reactivation backups
		// phoneNumBack and UMidBack.
		SharedPreferences sp = getSharedPreferences("UM2config",
				MODE_PRIVATE);
		myApp.isShowGuidePage = sp
				.getBoolean("isShowGuidePage", true);

		// A reactivation turns the guide off permanently by writing false to the preferences, not
		// only for this launch.
		if (myApp.reactivate) {
			// 如果是重新激活，就不显示引导页
			activating = false;
			reactivatePhone = sp.getString("phoneNumBack", "");
			myApp.isShowGuidePage = false;
			SharedPreferences.Editor editor = getSharedPreferences(
					"UM2config", MODE_PRIVATE).edit();
			editor.putBoolean("isShowGuidePage", false);
			editor.commit();
		}

		// startType 11 hides the guide for this launch only; nothing is written to the
		// preferences.
		if (startType == 11) {
			myApp.isShowGuidePage = false;
		}

		// On the guide branch the form is not built yet; ClickListener builds it when the start
		// button is pressed.
		if (myApp.isShowGuidePage) {
			initGuidePage();
		} else {
			routeStartPage();
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * 根据激活结果决定显示的页面
	 */
	public void routeStartPage() {
		// Both branches build the same form; success also opens InviteActivity on the first run,
		// and failure clears activating. Example: with no extra the default 2 takes the failure
		// branch, and no toast is shown because 2 is not 1.
		if (activateResult == 0) {
			// 如果激活成功
			initActivateLayout();
			if (myApp.isFirstIn) {
				// 跳转到邀请页面
				Intent intent = new Intent(this, InviteActivity.class);
				intent.putExtra("isFirst", true);
				startActivity(intent);
			}
		} else {
			// 如果激活失败
			if (country != null
					&& country.getCode() != 86
					&& activateResult == 1) {
				// 国际版的提示电话号码已被注册
				UIToolKit.showToastShort(this, getString(R.string.activate_phone_num_used));
			}

			activating = false;
			initActivateLayout();
		}
	}

	/**
	 * 初始化引导页面的方法
	 */
	private void initGuidePage() {
		// 设置全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The fullscreen flag is set before the layout is inflated, and the no-title feature was
		// already requested in onCreate before any setContentView.
		setContentView(R.layout.guide_page);

		scrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);

		indicatorLayout = (LinearLayout) findViewById(R.id.llayout);
		mainLayout = (RelativeLayout) findViewById(R.id.mainRLayout);
		startButton = (ImageView) findViewById(R.id.startBtn);
		startButton.setOnClickListener(clickListener);

		// The indicator layout must hold at least as many ImageView children as the scroll layout
		// has pages; each indicator is tagged with its page index.
		pageCount = scrollLayout.getChildCount();
		pageIndicators = new ImageView[pageCount];
		for (int i = 0; i < pageCount; i++) {
			pageIndicators[i] = (ImageView) indicatorLayout.getChildAt(i);
			pageIndicators[i].setEnabled(true);
			pageIndicators[i].setTag(i);
		}
		// Page 0 starts as the current page, so its indicator is the one disabled.
		currentPage = 0;
		pageIndicators[currentPage].setEnabled(false);

		scrollLayout.SetOnViewChangeListener(this);

	}

	/**
	 * 初始化激活界面的方法
	 */
	private void initActivateLayout() {
		// Also called again from onRestart when the SIM changes, so each call rebinds every view
		// and installs fresh listeners and a fresh handler.
		setContentView(R.layout.activate);

		contentLayout = (LinearLayout) findViewById(R.id.content_activate);
		countryCodeButton = (Button) findViewById(R.id.countryCode_activate);
		chooseCountryButton = (Button) findViewById(R.id.chooseCountry_activate);
		phoneLabel = (TextView) findViewById(R.id.lPhone_activate);
		phoneLabelAlt = (TextView) findViewById(R.id.lPhone_activate_1);
		phoneNumLayout = (RelativeLayout) findViewById(R.id.activte_phonenum_relative);
		phoneEditText = (EditText) findViewById(R.id.phone_activate);

		bgLayout = (LinearLayout) findViewById(R.id.bg_activate_allactivity);
		phoneEditText.setOnEditorActionListener(new EditorActionListener(this));
		if (myApp.reactivate) {
			// 如果是重新激活，就填写原来的电话号码
			phoneEditText.setText(reactivatePhone);
		}

		activateButton = (Button) findViewById(R.id.activateButton);
		foreignActivateButton = (Button) findViewById(R.id.activateButton_foreign);
		userAgreementLayout = (LinearLayout) findViewById(R.id.userAgreement_linelayout);
		userAgreementText = (TextView) findViewById(R.id.userAgreementTV);
		sendMsgTipText = (TextView) findViewById(R.id.tv_send_msg_tip);
		progressLayout = (RelativeLayout) findViewById(R.id.progressRL_activate);
		userAgreementCheckBox = (CheckBox) findViewById(R.id.checkbox_user_agreement);

		// Keeps the activating text across a rebuild, so a rebuild in the middle of an activation
		// still shows the button as busy.
		if (activating) {
			// 如果正在激活，就把按钮文字修改为激活中
			activateButton.setText(R.string.activating);
			foreignActivateButton.setText(R.string.activating);
		} else {
			activateButton.setText(R.string.activate);
			foreignActivateButton.setText(R.string.activate);
		}

		ActivateClickListener activateClickListener = new ActivateClickListener(
				this);
		activateButton.setOnClickListener(activateClickListener);
		foreignActivateButton.setOnClickListener(activateClickListener);

		CountryClickListener countryClickListener = new CountryClickListener(
				this);
		chooseCountryButton.setOnClickListener(countryClickListener);

		AgreementClickListener agreementClickListener = new AgreementClickListener(
				this);
		userAgreementText.setOnClickListener(agreementClickListener);

		// Created on the UI thread, so messages that PollingTask sends from the timer thread are
		// handled on the UI thread.
		handler = new ActivateHandler(this);

		// 注册消息接口
		foreignRegister.ehMap.put("ActivateActivity", this);
		activateManager.ehMap.put("ActivateActivity", this);
		chinaRegister.ehMap.put("ActivateActivity", this);
		myApp.getLeafServer.ehMap.put("ActivateActivity", this);
		MyApp.currentActivity = this;
		
		Logger.log("ActivateActivity", "activate onCreateInit");
	}

	/**
	 * 进行激活的方法
	 */
	final void doActivate() {
		Log.v("mylog",
				"activate myUMid:" + DataManager.getInstance().mySelf().UMId());

		// For a China reactivation the backed-up UMId (default 0) is restored first, so the UMId
		// test below chooses SMS binding when a backup exists and a fresh China registration when
		// it does not.
		if (myApp.reactivate && country.getCode() == 86) {
			// 如果用户是点击了重新激活,而且是国内版本,就从SharedPreference里面取出umidback，保存到myApp中
			int umidBack = getSharedPreferences("UM2config",
					MODE_PRIVATE).getInt("UMidBack", 0);
			Logger.debug("reactivate umidback==" + umidBack);
			DataManager.getInstance().mySelf().setUMId(umidBack);
		}
		
		// Example routes: foreign with UMId 0 registers, and onRegistResult then activates; China
		// with UMId 0 calls chinaRegister.register, and onChinaRegist then sends the SMS; a
		// non-zero UMId skips registration in both flows.
		if (DataManager.getInstance().mySelf().UMId() == 0) {
			// 如果umid是0，注册
			if (country.getCode() != 86) {
				if (phoneEditText.getText().toString().length() <= 0) {
					// 如果输入了空的手机号，提示用户，并直接返回
					Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT)
							.show();
					// Returning here skips the timeout and leaves activating false, so the button
					// stays usable.
					return;
				} else {
					// 向服务器注册手机号码
					try {
						// A failure here is only printed; the 15 s timeout scheduled below still
						// resets the button.
						foreignRegister.register();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// 国内版用手机号码注册
				chinaRegister
						.register(phoneEditText.getText().toString());
			}
		} else {
			// 如果umid不是0
			if (country.getCode() != 86) {
				// 国际版如果umid不是0，说明已经完成了注册，直接发送激活信息给服务器
				if (registerState == 0) {
					// 保存国际版激活时的号码
					DataManager.getInstance().mySelf()
							.setKey(phoneEditText.getText().toString());
					// Stored as "+" followed by the code, for example "+44" for code 44.
					myApp.countryCode = "+"
							+ Integer.toString(country.getCode());
					activateManager.activate(country.getCode(),
							phoneEditText.getText().toString());
				} else {
					// 否则将标识符置为3
					registerState = 3;
				}

			} else {// 国内版
				// 发送短信给服务器，绑定手机号码
				String smsText = "[UMREG" + DataManager.getInstance().mySelf().UMId()
						+ "]" + getString(R.string.sms_content);
				// The body is "[UMREG" + UMId + "]" + the localized text, so UMId 12345 gives
				// "[UMREG12345]" followed by that text; the target is the static number from the
				// last register reply.
				MobileToolKit.sendSmsDirectly(ActivateActivity.smsNumber, smsText);
				// 重新绑定手机号码时umid不会改变，所以把注册成功标志置为false
				registerSuccess = false;

				// 保存国内版激活时的号码
				DataManager
						.getInstance()
						.mySelf()
						.setKey(phoneEditText.getText().toString()
								+ "("
								+ getString(R.string.rebind_phonenum) + ")");
				// 保存国内版激活时的区号
				myApp.countryCode = "+" + Integer.toString(country.getCode());
				// Same tail as onChinaRegist: reconnect, temp login (whose failure is only
				// printed), then poll until the account is activated.
				Core.getInstance().startReconnect();
				try {
					myApp.tempLogin.tempLogin();
				} catch (Exception e) {
					e.printStackTrace();
				}
				scheduleLoadTask();
			}
		}

		// Reached on every path except the empty-number return, including the path where
		// registerState is set to 3 and nothing is sent.
		activating = true;
		activateButton.setText(R.string.activating);
		foreignActivateButton.setText(R.string.activating);
		// 发送延迟消息，如果超时就会收到激活失败的结果
		handler.sendEmptyMessageDelayed(2, 15000);
		// The flag is set only while the message screen's static act reference exists.
		if (MessageActivity_Ver3.act != null) {
			MessageActivity_Ver3.isHaveNew = true;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restartPending = false;
		// On the market build, a SIM whose IMSI differs from the stored one rebuilds the form; the
		// following onResume runs startUpFlow, which decides what is shown.
		if (appType == 0
				&& !MobileToolKit.getIMSI(this).equals(
						myApp.IMSI)) {
			initActivateLayout();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.log("ActivateActivity", "activate start");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.log("ActivateActivity", "activate stop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myApp.saveFlowData("flow", myApp.flowInfo);
		activateManager.ehMap.remove("ActivateActivity");
		chinaRegister.ehMap.remove("ActivateActivity");
		foreignRegister.ehMap.remove("ActivateActivity");
		myApp.getLeafServer.ehMap.remove("ActivateActivity");
		if (pollingTask != null) {
			pollingTask.cancel();
		}
		Logger.log("ActivateActivity", "activate destory");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (appType == 0) {
			com.mobclick.android.MobclickAgent.onPause(this);
		}

		myApp.saveFlowData("flow", myApp.flowInfo);
		Logger.log("ActivateActivity", "activate pause");
	}

	@Override
	protected void onResume() {
		// Foreign users get a soft keyboard toggle; China users get the login background, but only
		// once the form exists, because bgLayout is null before that.
		if (country.getCode() != 86) {
			inputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		} else if (bgLayout != null) {
			bgLayout.setBackgroundResource(R.drawable.bg_activate_login);
		}

		MyApp.currentActivity = this;

		if (appType == 0) {
			com.mobclick.android.MobclickAgent.onResume(this);
		}
		
		Logger.log("ActivateActivity", "onResume isShowGuidePage"
				+ myApp.isShowGuidePage);
		// While the guide is showing, startUpFlow is skipped because the form views it uses do not
		// exist yet; the flag is cleared and saved instead, so the next launch starts without the
		// guide.
		if (!myApp.isShowGuidePage) {
			// 不显示引导页时执行启动流程
			startUpFlow();

		} else {
			myApp.isShowGuidePage = false;
			SharedPreferences.Editor editor = getSharedPreferences(
					"UM2config", MODE_PRIVATE).edit();
			editor.putBoolean("isShowGuidePage", false);
			editor.putString("flagnouse", "asdfdsa");
			editor.commit();

		}

		// The loading view, where the content is gone, also uses the login background.
		if (contentLayout != null && contentLayout.getVisibility() == View.GONE) {
			bgLayout.setBackgroundResource(R.drawable.bg_activate_login);
		}
		super.onResume();
	}

	/**
	 * 激活界面每次启动时的流程检查
	 */
	public void startUpFlow() {
		// 如果服务没有运行就启动服务
		if (!isUMServiceRunning()) {
			startService(new Intent(this, UMService.class));
		}
		Logger.log("ActivateActivity", "init umid:"
				+ DataManager.getInstance().mySelf().UMId() + "isActivated:"
				+ myApp.isActivated + ": reactivated:"
				+ myApp.reactivate + "\n");

		// An empty connection name means offline. A device that was never activated and has no
		// UMId gets the dialog, while an existing account goes straight to loading; when online,
		// nothing is done here and initWindow decides.
		if (MobileToolKit.getCurrrentConnectionName(ActivateActivity.this).equals("")) {
			if (!myApp.isActivated
					&& DataManager.getInstance().mySelf().UMId() == 0) {
				// 如果没有网络 激活/加载 页面出显示对话框提示网络 设置
				showNoNetworkDialog();
			} else {
				// 如果已经激活或者umid已经存在了，就直接开始加载
				netDialogShown = false;
				progressLayout.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.GONE);
				setButtonsVisibility(View.GONE);
				if (!MyApp.myApp.hasLoadedUser) {
					myApp.loadContacts();
				}
				scheduleLoadTask();
			}
		}

		// Five seconds later the service is started again if the start above has not taken effect.
		new Handler().postDelayed(new DelayedStartTask(this), 5000);

		// initWindow runs on every path, including the offline ones, and can change the views
		// those paths just set.
		initWindow();
	}

	public void initWindow() {
		Logger.log("ActivateActivity", "initWindow umid:"
				+ DataManager.getInstance().mySelf().UMId() + "isActivated:"
				+ myApp.isActivated + ": reactivated:"
				+ myApp.reactivate + "\n"
				+ MobileToolKit.getIMSI(ActivateActivity.this) + "imsi"
				+ myApp.IMSI);

		// There are two rule sets: when appType is not 0 the IMSI is ignored, and when it is 0 an
		// activated account counts as ready only if the SIM's IMSI equals the stored one. Example:
		// appType 0, activated, IMSI changed falls through to the form branch.
		if (appType != 0) {
			// A UMId without activation means registration has finished and binding is still
			// awaited, so the loading view polls for it.
			if (DataManager.getInstance().mySelf().UMId() != 0
					&& !myApp.isActivated && !myApp.reactivate) {
				// 如果umid不是0，且没有激活，且不是重新激活，就开始加载
				progressLayout.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.GONE);
				setButtonsVisibility(View.GONE);
				scheduleLoadTask();
			} else if (myApp.isActivated) {
				// 如果已经激活，就开始加载
				progressLayout.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.GONE);
				setButtonsVisibility(View.GONE);
				scheduleLoadTask();
			} else {
				// 否则显示激活界面
				updateCountryView();
				contentLayout.setVisibility(View.VISIBLE);
				activateButton.setVisibility(View.VISIBLE);
				userAgreementText.setVisibility(View.VISIBLE);
				// 设置按钮可见性
				setButtonsVisibility(View.VISIBLE);
				activating = false;
				activateButton.setText(R.string.activate);
				foreignActivateButton.setText(R.string.activate);
			}
		} else if (DataManager.getInstance().mySelf().UMId() != 0
				&& !myApp.isActivated && !myApp.reactivate) {
			// 如果umid不是0，且没有激活，且不是重新激活，就开始加载
			progressLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
			setButtonsVisibility(View.GONE);
			scheduleLoadTask();
		} else if (myApp.isActivated
				&& MobileToolKit.getIMSI(ActivateActivity.this)
						.equals(myApp.IMSI)) {
			Logger.log("ActivateActivity",
					"myApp.isActivated true imsi nochange>>>>>>>>>>");
			// 如果激活了，并且imsi没有改变
			progressLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
			setButtonsVisibility(View.GONE);
			// 如果获取到了用户信息，就跳转到MainActivity，否则开始加载用户信息
			if (myApp.hasLoadedUser) {
				Logger.log("ActivateActivity",
						"myApp.isActivated true imsi nochange>>>>>>>>>>myApp.hasLoadedUser true jumpToMain");
				startActivity(new Intent(ActivateActivity.this,
						MainActivity.class));
				Logger.log("ActivateActivity", "myApp.hasLoadedUser true jumpToMain use time:"+(System.currentTimeMillis()-startTime)+"毫秒");
			} else {
				Logger.log("ActivateActivity",
						"myApp.isActivated true imsi nochange>>>>>>>>>>myApp.hasLoadedUser false jumpToMain()");
				scheduleLoadTask();
			}
		} else {
			// 否则提示用户激活
			updateCountryView();
			contentLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			// 只有国内版要设置按钮可见
			if (country.getCode() == 86) {
				setButtonsVisibility(View.VISIBLE);
			}
			activating = false;
			activateButton.setText(R.string.activate);
			foreignActivateButton.setText(R.string.activate);
		}

		// A prefilled reactivation number is used only once, because every window init clears it.
		reactivatePhone = "";
	}

	/**
	 * 设置服务器消息拉取任务
	 */
	final void scheduleLoadTask() {
		myApp.reactivate = false;//把是否重新激活标志归位
		// Without a UMId nothing is polled, although reactivate has already been cleared.
		if (DataManager.getInstance().mySelf().UMId() != 0) {
			// Runs PollingTask at once and then every 2000 ms on the shared myApp.timer. A task
			// scheduled by an earlier call is cancelled first.
			if (pollingTask != null) {
				pollingTask.cancel();
			}
			pollingTask = new PollingTask(this);
			myApp.timer.scheduleAtFixedRate(
					pollingTask, 0, 2000);
		}
	}

	@SuppressWarnings("serial")
	private void updateCountryView() {
		// The country is worked out from the SIM only when the static country is null; otherwise
		// the current choice is just shown.
		if (country == null) {
			country = new Country("China", "中国", 86);
			// The country list is filled before it is searched below.
			if (ChooseCountryActivity.countryList.isEmpty()) {
				ChooseCountryActivity.initCountryList();
			}

			// 根据IMSI判断国家代码
			HashMap<String, String> countryMap = new HashMap<String, String>() {
				{
					put("213", "376");
					put("424", "971");
					put("430", "971");
					put("431", "971");
					put("412", "93");
					put("344", "1268");
					put("365", "1264");
					put("276", "355");
					put("283", "374");
					put("631", "244");
					put("722", "54");
					put("232", "43");
					put("505", "61");
					put("400", "994");
					put("342", "1246");
					put("470", "880");
					put("206", "32");
					put("613", "226");
					put("284", "359");
					put("426", "973");
					put("642", "257");
					put("616", "229");
					put("350", "1441");
					put("528", "673");
					put("736", "591");
					put("724", "55");
					put("364", "1242");
					put("652", "267");
					put("257", "375");
					put("702", "501");
					put("302", "1");
					put("623", "236");
					put("629", "242");
					put("228", "41");
					put("548", "682");
					put("730", "56");
					put("624", "237");
					put("461", "86");
					put("460", "86");
					put("732", "57");
					put("712", "506");
					put("368", "53");
					put("280", "357");
					put("230", "420");
					put("262", "49");
					put("638", "253");
					put("238", "45");
					put("370", "1890");
					put("603", "213");
					put("740", "593");
					put("248", "372");
					put("602", "20");
					put("214", "34");
					put("636", "251");
					put("244", "358");
					put("542", "679");
					put("208", "33");
					put("628", "241");
					put("234", "44");
					put("235", "44");
					put("352", "1809");
					put("282", "995");
					put("742", "594");
					put("620", "233");
					put("266", "350");
					put("607", "220");
					put("611", "224");
					put("202", "30");
					put("704", "502");
					put("535", "1671");
					put("738", "592");
					put("454", "852");
					put("708", "504");
					put("372", "509");
					put("216", "36");
					put("510", "62");
					put("272", "353");
					put("425", "972");
					put("404", "91");
					put("406", "91");
					put("405", "91");
					put("418", "964");
					put("432", "98");
					put("274", "354");
					put("222", "39");
					put("338", "1876");
					put("416", "962");
					put("441", "81");
					put("440", "81");
					put("639", "254");
					put("437", "331");
					put("456", "855");
					put("467", "850");
					put("450", "82");
					put("419", "965");
					put("401", "327");
					put("457", "856");
					put("415", "961");
					put("358", "1758");
					put("295", "423");
					put("413", "94");
					put("618", "231");
					put("651", "266");
					put("246", "370");
					put("270", "352");
					put("247", "371");
					put("606", "218");
					put("604", "212");
					put("212", "377");
					put("259", "373");
					put("646", "261");
					put("610", "223");
					put("414", "95");
					put("428", "976");
					put("455", "853");
					put("354", "1664");
					put("278", "356");
					put("617", "230");
					put("472", "960");
					put("650", "265");
					put("334", "52");
					put("502", "60");
					put("643", "258");
					put("649", "264");
					put("614", "227");
					put("621", "234");
					put("710", "505");
					put("204", "31");
					put("242", "47");
					put("429", "977");
					put("536", "674");
					put("530", "64");
					put("422", "968");
					put("714", "507");
					put("716", "51");
					put("547", "689");
					put("537", "675");
					put("515", "63");
					put("410", "92");
					put("260", "48");
					put("330", "1787");
					put("268", "351");
					put("744", "595");
					put("427", "974");
					put("226", "40");
					put("250", "7");
					put("420", "966");
					put("540", "677");
					put("633", "248");
					put("634", "249");
					put("240", "46");
					put("525", "65");
					put("293", "386");
					put("231", "421");
					put("619", "232");
					put("292", "378");
					put("608", "221");
					put("637", "252");
					put("746", "597");
					put("626", "239");
					put("706", "503");
					put("417", "963");
					put("653", "268");
					put("622", "235");
					put("615", "228");
					put("520", "66");
					put("436", "992");
					put("438", "993");
					put("605", "216");
					put("539", "676");
					put("286", "90");
					put("374", "1809");
					put("466", "886");
					put("640", "255");
					put("255", "380");
					put("641", "256");
					put("316", "1");
					put("315", "1");
					put("310", "1");
					put("311", "1");
					put("312", "1");
					put("313", "1");
					put("314", "1");
					put("748", "598");
					put("434", "233");
					put("360", "1784");
					put("734", "58");
					put("452", "84");
					put("421", "967");
					put("655", "27");
					put("645", "260");
					put("648", "263");
				}
			};
			// 根据imsi中前三位数和countryMap判断国家号码，在国家List中查找对应的国家
			String countryCode = null;
			if (MobileToolKit.getIMSI(this) != null
					&& MobileToolKit.getIMSI(this).length() > 0) {
				// The lookup key is the first three characters of the IMSI. Example: an IMSI
				// beginning "460" maps to "86", which selects China from the list; a key missing
				// from the map gives null and keeps the China default.
				String countryKey = MobileToolKit.getIMSI(this)
						.substring(0, 3);
				countryCode = countryMap.get(countryKey);
			} else {
				// With no IMSI the list is searched for a country whose code equals 461, and China
				// stays if none matches.
				countryCode = "461";
			}

			// 查不到国家号码时保留默认的中国
			if (countryCode != null) {
				// The list is scanned in order and the first matching code wins, so a code shared
				// by several countries, such as "1", selects the first country in the list with
				// that code.
				for (int i = 0; i < ChooseCountryActivity.countryList.size(); i++) {
					if (ChooseCountryActivity.countryList.get(i).getCode() == Integer
							.parseInt(countryCode)) {
						country = ChooseCountryActivity.countryList.get(i);
						break;
					}
				}
			}
		}

		// Shows, for example, "+86" on the code button and the country's name on the chooser
		// button.
		countryCodeButton.setText("+" + country.getCode());
		chooseCountryButton.setText(country.getName());

		// Code 86 shows the China activate button, the agreement row and the SMS tip, and hides
		// the number entry; any other code does the reverse.
		if (country.getCode() != 86) {
			// 非中国地区，显示phoneLabel和号码输入区域，隐藏国内版的激活按钮
			phoneLabel.setVisibility(View.VISIBLE);
			setButtonsVisibility(View.GONE);
			phoneLabelAlt.setVisibility(View.GONE);
			phoneNumLayout.setVisibility(View.VISIBLE);
			activateButton.setVisibility(View.GONE);
		} else {
			// 中国地区，隐藏phoneLabelAlt和号码输入区域，显示激活按钮
			phoneLabelAlt.setVisibility(View.INVISIBLE);
			setButtonsVisibility(View.VISIBLE);
			phoneNumLayout.setVisibility(View.GONE);
			activateButton.setVisibility(View.VISIBLE);
		}

	}

	/*
	 * 返回键弹出退出确认框
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves directly: the key is consumed by returning true, and the app exits
		// only through the dialog's confirm button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(ActivateActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.prompt)
					.setMessage("你确定要退出系统吗？")
					.setNegativeButton(R.string.cancel,
							new CancelListener(this))
					.setPositiveButton(R.string.confirm,
							new ExitConfirmListener(this)).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * menu初始化，添加退出选项
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * 点击menu事件
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Item id 0 is the single exit item added in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 0:
			UIToolKit.isExitingApp();
			MobileToolKit.exitApp();
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * 判断UMService是否在运行
	 * 
	 * @return boolean 服务是否存活
	 */
	private boolean isUMServiceRunning() {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are checked, matched by UMService's class name.
		List<ActivityManager.RunningServiceInfo> runningService = manager
				.getRunningServices(30);
		for (int i = 0; i < runningService.size(); i++) {
			if (UMService.class.getName()
					.equals(runningService.get(i).service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * 实现注册接口中收到的方法
	 */
	@Override
	public void onRegistResult(int result, String smsNumber) {
		// result is the new UMId, with 0 meaning failure; it is stored only when the account is
		// not yet activated, so an activated account keeps its UMId.
		if (!MyApp.myApp.isActivated) {
			// 如果没有激活，设置umid
			DataManager.getInstance().mySelf().setUMId(result);
		}
		ActivateActivity.smsNumber = smsNumber;

		Log.v("mylog",
				"activate getRegistResult" + result + smsNumber);
		// 只有在注册成功后，才去请求服务器
		if (DataManager.getInstance().mySelf().UMId() != 0) {
			// 保存国际版激活时的号码
			DataManager.getInstance().mySelf()
					.setKey(phoneEditText.getText().toString());
			// Same save-and-activate steps as doActivate's foreign branch when a UMId is already
			// set.
			myApp.countryCode = "+"
					+ Integer.toString(country.getCode());
			activateManager.activate(country.getCode(),
					phoneEditText.getText().toString());
		}
	}

	@Override
	public void onActivateResult(int result) {

		Log.v("mylog", "activate getActivateResult" + result);

		// Message.obtain leaves what at 0, so a message with arg1 4 reaches ActivateHandler's
		// used-number branch.
		Message message = Message.obtain(handler);

		// 0 cancels the timeout and starts polling, 1 cancels the timeout and reports a used
		// number, and any other value leaves the 15 s timeout to reset the button.
		if (result == 0) {
			handler.removeMessages(2);
			scheduleLoadTask();
		} else if (result == 1) {
			handler.removeMessages(2);
			message.arg1 = 4;
			message.sendToTarget();
		}

	}

	/**
	 * 如果没网弹框
	 */
	private void showNoNetworkDialog() {
		Log.v("mylog", "MyApp showCheckNetDialog");
		if (!netDialogShown) {
			// 创建对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.prompt);
			builder.setMessage(R.string.no_network_prompt);
			builder.setPositiveButton(R.string.confirm,
					new NetDialogConfirmListener(this));
			// Cancel only closes the dialog; netDialogShown stays true, so no further dialog
			// appears until the flag is cleared.
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			netDialogShown = true;
			dialog.show();
		}
	}

	@Override
	public void onChinaRegist(int result, String smsNumber) {
		// Unlike onRegistResult, a reactivation overwrites the UMId even on an activated account.
		if (!MyApp.myApp.isActivated || MyApp.myApp.reactivate) {
			DataManager.getInstance().mySelf().setUMId(result);
		}
		ActivateActivity.smsNumber = smsNumber;

		// 日志
		Log.v("mylog", "activate getChinaRegist" + result + smsNumber);

		// Same SMS as in doActivate, now carrying the UMId just stored.
		String smsText = "[UMREG" + DataManager.getInstance().mySelf().UMId()
				+ "]" + getString(R.string.sms_content);
		MobileToolKit.sendSmsDirectly(ActivateActivity.smsNumber, smsText);

		// 取消超时消息
		handler.removeMessages(2);

		registerSuccess = false;// 注册后把成功标志归位成未成功
		// 保存国内版激活时的手机号码
		DataManager
				.getInstance()
				.mySelf()
				.setKey(phoneEditText.getText().toString() + "("
						+ getString(R.string.rebind_phonenum) + ")");
		// 保存国内版激活时的区号
		myApp.countryCode = "+" + Integer.toString(country.getCode());
		Core.getInstance().startReconnect();
		try {
			myApp.tempLogin.tempLogin();
		} catch (Exception e) {
			e.printStackTrace();
		}
		scheduleLoadTask();
	}

	/**
	 * 当收到LeafServer回应时的逻辑
	 */
	@Override
	public void onGetLeafServer(String leafServer, int leafServerPort) {
		Logger.print("ActivateActivity onGetLeafServer");
		// With a foreign UMId already set, doActivate only sets registerState to 3 again and
		// restarts the 15 s timeout; the China and UMId 0 paths proceed as from a click.
		if (registerState > 0) {
			// 如果注册状态大于0，就调用激活函数
			doActivate();
		}
	}

	@Override
	public void onGetLoginResult(int state) {
		Log.i("mylog", "收到密码登录结果" + state);
		handler.obtainMessage();
	}

	/**
	 * 切换引导页时的回调
	 */
	@Override
	public void OnViewChange(int page) {
		selectPage(page);
	}

	/**
	 * 根据选中的页更新页指示器
	 */
	private void selectPage(int page) {
		// Out-of-range or unchanged pages are ignored; for example, with 3 pages, page 3 or a
		// repeat of the current page changes nothing.
		if (page >= 0 && page <= pageCount - 1 && currentPage != page) {
			pageIndicators[currentPage].setEnabled(true);
			pageIndicators[page].setEnabled(false);
			currentPage = page;
		}
	}

	/**
	 * Changes the agreement row and the SMS tip together, not the activate buttons.
	 */
	private void setButtonsVisibility(int visibility) {
		userAgreementLayout.setVisibility(visibility);
		sendMsgTipText.setVisibility(visibility);
	}

	/** The start button of the last guide page: leaves the guide for the start page. */
	static class ClickListener implements View.OnClickListener {
		private final ActivateActivity act;

		ClickListener(ActivateActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// Order matters: routeStartPage builds the form views that startUpFlow and initWindow
			// use, and clearing the flag lets later resumes run startUpFlow.
			act.myApp.isShowGuidePage = false;
			act.routeStartPage();
			act.startUpFlow();
		}
	}

	/** The keyboard's done key on the number field acts as the activate button. */
	static class EditorActionListener implements TextView.OnEditorActionListener {
		private final ActivateActivity act;

		EditorActionListener(ActivateActivity act) {
			this.act = act;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// Going through the foreign button means the agreement check and the activating
				// guard still apply.
				act.foreignActivateButton.performClick();
				return true;
			}
			return false;
		}
	}

	/** Both activate buttons: once the agreement is ticked, activates (once at a time). */
	static class ActivateClickListener implements View.OnClickListener {
		private final ActivateActivity act;

		ActivateClickListener(ActivateActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			if (act.activating) {
				return;
			}
			if (!act.userAgreementCheckBox.isChecked()) {
				UIToolKit.showToastShort(act, "请先阅读并同意用户协议");
				return;
			}
			// The keyboard is hidden before activation starts.
			act.inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			act.doActivate();
		}
	}

	/** Opens the country list; the chosen country shows when this screen resumes. */
	static class CountryClickListener implements View.OnClickListener {
		private final ActivateActivity act;

		CountryClickListener(ActivateActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, ChooseCountryActivity.class));
		}
	}

	/**
	 * Opens the agreement screen; the checkbox is left unchanged.
	 */
	static class AgreementClickListener implements View.OnClickListener {
		private final ActivateActivity act;

		AgreementClickListener(ActivateActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, UserAgreementActivity.class));
		}
	}

	/**
	 * what 1: activated and contacts loaded (PollingTask), opens MainActivity; what 2: no answer
	 * within 15 s; arg1 4: the number is used by another account (activate result 1).
	 */
	static class ActivateHandler extends Handler {
		private final ActivateActivity act;

		ActivateHandler(ActivateActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The pending 15 s timeout is removed before leaving, so it cannot show a toast
				// afterwards.
				removeMessages(2);
				act.startActivity(new Intent(act, MainActivity.class));
				act.finish();
				return;
			}
			if (msg.what == 2) {
				UIToolKit.showToastShort(act, "激活超时，请重试");
			} else if (msg.arg1 == 4) {
				UIToolKit.showToastShort(act, act.getString(R.string.activate_phone_num_used));
			} else {
				// Messages other than these, such as what 0 without arg1 4, leave the state
				// unchanged.
				return;
			}
			// After either failure the buttons become usable again.
			act.activating = false;
			act.activateButton.setText(R.string.activate);
			act.foreignActivateButton.setText(R.string.activate);
		}
	}

	/** Starts UMService again if it is still not running 5 s after the start flow. */
	static class DelayedStartTask implements Runnable {
		private final ActivateActivity act;

		DelayedStartTask(ActivateActivity act) {
			this.act = act;
		}

		@Override
		public void run() {
			// Skipped once the activity is finishing, so the service is not restarted after the
			// user has left.
			if (!act.isFinishing() && !act.isUMServiceRunning()) {
				act.startService(new Intent(act, UMService.class));
			}
		}
	}

	/**
	 * Waits for the account to be activated (MyApp sets isActivated on the SMS reply or the temp
	 * login), loads the contacts, then lets the handler open MainActivity.
	 */
	static class PollingTask extends TimerTask {
		private final ActivateActivity act;

		PollingTask(ActivateActivity act) {
			this.act = act;
		}

		@Override
		public void run() {
			// Runs on the timer thread and does nothing until the account is activated.
			if (!act.myApp.isActivated) {
				return;
			}
			if (!act.myApp.hasLoadedUser) {
				// loadContacts may be called again every 2 s until hasLoadedUser turns true.
				act.myApp.loadContacts();
				return;
			}
			// Cancelling before sending means only one "what 1" message is sent, so MainActivity
			// opens once.
			cancel();
			act.handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Takes the activity but keeps no reference to it.
	 */
	static class CancelListener implements DialogInterface.OnClickListener {
		CancelListener(ActivateActivity act) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** Leaves the app, as the exit menu item does. */
	static class ExitConfirmListener implements DialogInterface.OnClickListener {
		ExitConfirmListener(ActivateActivity act) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			UIToolKit.isExitingApp();
			MobileToolKit.exitApp();
		}
	}

	/** Opens the network settings; the flow runs again when the user comes back. */
	static class NetDialogConfirmListener implements DialogInterface.OnClickListener {
		private final ActivateActivity act;

		NetDialogConfirmListener(ActivateActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clearing the flag lets the dialog show again on return if the device is still
			// offline.
			act.netDialogShown = false;
			act.restartPending = true;
			act.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		}
	}
}
