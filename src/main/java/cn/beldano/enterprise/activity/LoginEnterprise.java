/*
 * Runs the enterprise login screen, where the username is typed as "phone@orgid". onCreate and
 * onNewIntent restore the last account from app storage, or take it from an intent sent after
 * registration, and then either start an automatic login or prefill the fields and the account
 * drop-down. Login calls go through app.enterprise.tax_login.TaxLogin, and their outcomes arrive
 * as messages on the handler hd: timeouts, success, failure, the delayed jump to the main screen
 * and the server's account list. The "islogin" flag in the "restartlogin.txt" preferences is
 * written by setAutoLogin and handler case 4 and read at startup, so it decides whether the next
 * launch logs in automatically. Two pop-up lists share one class: one is filtered by the typed
 * number and the other holds every saved account.
 */
package cn.beldano.enterprise.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.AccountBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.LoginAccountUtil;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.UserNamePopWindow;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.ui.todo.WarningService;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class  LoginEnterprise extends BaseActivity {
	/**
	 * Static handle to the current instance. onCreate and onResume set it and onDestroy clears it.
	 */
	public static LoginEnterprise act1;
	/**
	 * Request and result codes for the experience-account screen. onActivityResult matches both
	 * before it reads the returned username and password.
	 */
	public static final int RESULT_CODE = 1214;
	private final int REQUEST_CODE = 1213;
	/**
	 * Organisation number taken from the text after "@" in the username field. The value 0 means
	 * none was given, and loginCheck rejects it.
	 */
	private int orgid = 0;

	/**
	 * Result and request pair checked in onActivityResult to hand registration data to
	 * setRegistSucessAction.
	 */
	public static final int RegistResult = 0x101;
	private final int RegistRequest = 0x100;
	private long lastUmid = 0;
	private long lastOrgid = 0, lastloginOrgid = 0;
	public String lastLoginAccount = "", lastLoginAccountPwd = "";
	public String lastLoginCompany = "";
	private final String LAST_COMPANY = "lastloginCompany";
	private TextView cloud_setting;
	private String cName = getClass().getSimpleName();
	private String queryKeywords = "";
	private final boolean isNewRegister = true;
	public boolean isHasRegisterAutoLogin = false;
	private boolean isActivityRunning = false;
	/**
	 * Delay in milliseconds before message 1 reports a login timeout, here 15 seconds.
	 */
	private final int LoginTimeOut = 15 * 1000;
	public boolean isLoginTimeOut = false;
	public boolean isFromLogin = true;

	/**
	 * Set in onCreate and onResume and cleared in onPause. Handler case 2 only finishes a login
	 * while this is non-null, so a success that arrives while the screen is paused is dropped.
	 */
	public static LoginEnterprise act;

	private TextView tv_orgname;
	private boolean isQueryAccount = false;
	private ScrollView scrollLayout;
	private LinearLayout line_middle;
	private UserNamePopWindow account_popwindow;
	private LinearLayout line_all;
	private RelativeLayout progressRL,login_imglayout;
	private ImageView logo,orgidArrow;
	private EditText phoneInput, pwdInput;
	private LinearLayout orgid_layout;
	private Button enter_login;
	private TextView regist_org;
	private TextView forget_pwd;
	private ImageView pwd_del;
	private TextView regist_sucess_tips;
	private List<AccountBean> accountList,saveaccountlist;
	/**
	 * Accounts keyed by their title, which has the form "phone@orgid". pwd_delAction and the
	 * delete dialogs look entries up by the exact text of that title.
	 */
	private Map<String, AccountBean> accountMap;
	/**
	 * Together with the next flag, tells the keyboard layout listener when a server result pop-up
	 * has just been shown without any local matches.
	 */
	private boolean isPopupmenuHasLocalData = false;
	private boolean isGetServerDataRehresh = false;
	private long mExitTime;
	private UserNamePopWindow loginpopwindow;
	private boolean isSoftKeyboardListenerAdded = false;

	/**
	 * Handler built on the thread that creates the activity, so every case below runs on the UI
	 * thread and may touch views.
	 */
	public Handler hd = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 0 is posted when the login call throws. It re-enables the button and
			// refreshes the server address in the background.
			case 0:
				setLoginButtonText();
				UIToolKit.showToastShort(context,
						getString(R.string.net_contect_timeout));
				ThreadPool.runMethod(new Runnable() {
					public void run() {
						try {
							MyApp.myApp.getLeafServer.getLeafServer();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				break;
			case 1:
				// Message 1 is the delayed timeout. It is cancelled by case 3 or by removeMessages
				// calls, and otherwise fires after the scheduled delay.
				isLoginTimeOut = true;
				setLoginButtonText();
				// After a registration hand-off, a timeout also ends the auto-login. It restores
				// the input area and marks auto-login as failed, so case 4 will not jump to the
				// main screen.
				if (isHasRegisterAutoLogin) {
					isAutoLoginError = true;
					isAutoLogin = false;
					app.isAutoLogin = false;
					line_middle.setVisibility(View.VISIBLE);
					tv_orgname.setVisibility(View.VISIBLE);
					progressRL.setVisibility(View.GONE);
					line_all.setBackgroundResource(R.drawable.bg_activate_login);
					UIToolKit.showToastShort(context, "自动登录超时");
				} else {
					UIToolKit.showToastShort(context, "登录超时");
				}

				ThreadPool.runMethod(new Runnable() {
					public void run() {
						try {
							MyApp.myApp.getLeafServer.getLeafServer();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				break;
			case 2:
				if (act != null) {

					// Message 2 carries the EnterpriseInfoBean of the logged-in company in obj.
					loginSucessAction((EnterpriseInfoBean) msg.obj);

				}
				break;
			case 3:
				// Cancels the pending timeout and the delayed main-screen jump, so a failed login
				// shows only one toast and stays on this screen.
				hd.removeMessages(1);
				hd.removeMessages(3);
				hd.removeMessages(4);
				isAutoLogin = false;

				line_middle.setVisibility(View.VISIBLE);
				tv_orgname.setVisibility(View.VISIBLE);
				progressRL.setVisibility(View.GONE);

				setLoginButtonText();
				// msg.obj is an Integer code. A value of 2 selects the "user does not exist"
				// toast, and any other value selects one of the login-failed toasts.
				if ((Integer) msg.obj == 2) {
					UIToolKit.showToastShort(context, "用户不存在");
				} else {
					if (isHasRegisterAutoLogin) {
						UIToolKit.showToastShort(context, "自动登录失败");
					} else {
						UIToolKit.showToastShort(context, "登录失败,用户名或密码错误");
					}
				}
				break;

			case 4:
				Log.i("Login", "handleMessage: ");
				if (app.company == null) {
					app.getAppCompany();
				}

				// Message 4 is posted 2 seconds after a normal auto-login. It leaves this screen
				// only if "islogin" is still true, which defaults to true when the key is missing,
				// and if auto-login has not failed.
				SharedPreferences sp = getSharedPreferences("restartlogin.txt",
						MODE_PRIVATE);
				isLogin = sp.getBoolean("islogin", true);
				Log.i("Login", "app.company-->: " + app.company + 
				"\nisLogin-->" + isLogin + "\nisAutoLoginError" + isAutoLoginError);
				if (isLogin) {

						if (!isAutoLoginError) {
							jumpToMain();
						}

				} else {
					// When "islogin" is false, it is set back to true so that the following launch
					// can auto-login again. This launch stays on the login screen.
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("islogin", true);
					editor.commit();

				}
				break;
			case 6:
				/**
				 * 获取到服务器用户数据后回调
				 */
				refreshAccountList((List<EnterpriseSimpleBean>)msg.obj);
				// Lets the keyboard layout listener skip one pass, so the pop-up shown below is
				// not dismissed straight away.
				isGetServerDataRehresh = true;
				// refreshAccountList always leaves accountList non-null, so reading its size here
				// cannot fail.
				int size = accountList.size();
				if (accountList != null && size > 0) {
					if (accountMap == null) {
						accountMap = new HashMap<String, AccountBean>(size);
					} else {
						accountMap.clear();
					}
					for (AccountBean a : accountList) {
						accountMap.put(a.getTitle(), a);
					}
					// Rebuilds the filtered pop-up from the server entries and replaces the map
					// contents, so selections and password deletes resolve against these titles.
					initPopWindow(accountList, orgid_layout.getWidth());
					if (account_popwindow != null
							&& !account_popwindow.isShow) {
						account_popwindow.setMenuWidth(pwdInput.getWidth()
								+ 10);
						account_popwindow.showAsDropDown(phoneInput);
					}
				}
				break;
			case 7:
				hd.removeCallbacksAndMessages(null);
				String phoneStr = phoneInput.getText().toString();
				if(phoneStr.contains("@")) {
					// Splits "phone@orgid" before the registration screen opens. For example,
					// "123456789@42" sends phone "123456789" and orgid 42.
					String[] split = phoneStr.split("@");
					orgid = Integer.parseInt(split[1]);
					phoneStr = split[0];
				}
				Intent mIntent = new Intent(context, NewRegisterActivity1.class);
				mIntent.putExtra("phone", phoneStr);
				mIntent.putExtra("orgid", orgid);
				mIntent.putExtra("isFastLogin", true);
				mIntent.putExtra("isNeedCheckPhone", true);
				startActivity(mIntent);
				break;
			}
		}
	};

	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// The extra is read here and then again inside the condition, so the flag reflects the new
		// intent even when the block below is skipped.
		isHasRegisterAutoLogin = i.getBooleanExtra("isNewRegister", false);
		// A registration hand-off or an existing-user intent supplies umid, orgid, orgName,
		// password and phone. These become the last-login values, are stored in the app settings,
		// and turn on auto-login.
		if ((i != null && (isHasRegisterAutoLogin = i.getBooleanExtra(
				"isNewRegister", false)))
				|| (i != null && i.getBooleanExtra("isUserExist", false))) {
			isLogin = true;
			lastUmid = i.getIntExtra("umid", 0);
			orgid = i.getIntExtra("orgid", 0);
			lastOrgid = i.getIntExtra("orgid", 0);
			lastloginOrgid = i.getIntExtra("orgid", 0);
			lastLoginCompany = i.getStringExtra("orgName");

			lastLoginAccountPwd = i.getStringExtra("password");
			String phone = i.getStringExtra("phone");
			// Builds the username key in the same "phone@orgid" form used everywhere else. For
			// example, phone "123456789" and org 42 give "123456789@42".
			lastLoginAccount = phone + "@" + lastOrgid;
			DataManager.getInstance().mySelf().setUMId(context, (int) lastUmid);
			DataManager.getInstance().mySelf().setKey(phone);
			EnterpriseInfoBean e = new EnterpriseInfoBean();
			e.setName(lastLoginCompany);
			e.setShortname(lastLoginCompany);
			e.setOrgId(orgid);
			e.setAutoLogin(true);
			app.company = e;
			app.setLong("LastUmid", lastUmid);
			app.setLong("LastOrg", lastOrgid);
			app.setLong("LastLoginOrg", lastloginOrgid);
			app.setString("LastLoginAccount", lastLoginAccount);
			app.setString("LastLoginAccountPwd", lastLoginAccountPwd);
			app.setString(LAST_COMPANY, lastLoginCompany);
		}
		// Writes the last-login entry on every call, including when no intent data replaced the
		// stored values.
		LoginAccountUtil.saveAccount(lastLoginAccount, lastLoginAccountPwd, lastLoginCompany);
		// Auto-login needs both stored org ids to be positive and the "islogin" flag to be set.
		// Otherwise the form is prefilled for a manual login.
		if ((lastOrgid > 0 && lastloginOrgid > 0) && isLogin) {
			autoLogin();
			logo.setVisibility(View.GONE);
			line_all.setBackgroundResource(R.drawable.auto_login_bg);
			cloud_setting.setVisibility(View.GONE);
		} else {
			cloud_setting.setVisibility(View.VISIBLE);
			String[] account = LoginAccountUtil.query(lastLoginAccount);
			if (account != null) {
				String[] phoneOrgid = account[0].split("@");
				if (phoneOrgid != null && phoneOrgid.length == 2) {
					phoneInput.setText(account[0]);
					pwdInput.setText(account[1]);
					// The logo is looked up under the key "<orgid>_logo", taken from the saved
					// username.
					String strLogoId = (phoneOrgid[1] + "_logo");
					updateEnterpriseLogo(strLogoId);
				}
			}
			buildPopMenuData();
		}

		// The static flag is consumed once, so the registration result is applied only on the
		// first screen shown after it was set.
		if (RegisterEnterprise.isJumpOnExpering) {
			RegisterEnterprise.isJumpOnExpering = false;
			setRegistSucessAction(getIntent());
		}

		// An explicitly selected account replaces the username only when it has the "phone@orgid"
		// form, but the password is cleared whenever the extra is non-blank.
		String account = i.getStringExtra("selectAccount");
		if (StringToolKit.notBlank(account)) {
			String[] phoneOrgid = account.split("@");
			if (phoneOrgid != null && phoneOrgid.length == 2) {
				phoneInput.setText(account);
			}
			pwdInput.setText("");
		}
	}

	public boolean isAutoLogin;
	public boolean isAutoLoginError;
	private boolean isLogin;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.version_enter_login);
		act = this;
		act1 = this;
		// Saved accounts are loaded before any view exists, because buildPopMenuData and
		// pwd_delAction read this map.
		accountMap = LoginAccountUtil.queryAllUser();
		lastUmid = app.getLong("LastUmid");
		lastOrgid = app.getLong("LastOrg");
		lastloginOrgid = app.getLong("LastLoginOrg");
		lastLoginAccount = app.getString("LastLoginAccount");
		lastLoginAccountPwd = app.getString("LastLoginAccountPwd");
		lastLoginCompany = app.getString(LAST_COMPANY);
		// The service is started before the views are loaded. initView must run before the
		// auto-login path below, because that path changes views.
		initService();
		initView();

		SharedPreferences sp = getSharedPreferences("restartlogin.txt", MODE_PRIVATE);
		// A missing key counts as true, so a first launch with stored org ids logs in
		// automatically.
		isLogin = sp.getBoolean("islogin", true);
		Intent i = getIntent();
		if ((i != null && (isHasRegisterAutoLogin = i.getBooleanExtra(
				"isNewRegister", false)))
				|| (i != null && i.getBooleanExtra("isUserExist", false))) {
			isLogin = true;
			lastUmid = i.getIntExtra("umid", 0);
			orgid = i.getIntExtra("orgid", 0);
			lastOrgid = i.getIntExtra("orgid", 0);
			lastloginOrgid = i.getIntExtra("orgid", 0);
			lastLoginCompany = i.getStringExtra("orgName");

			lastLoginAccountPwd = i.getStringExtra("password");
			String phone = i.getStringExtra("phone");
			lastLoginAccount = phone + "@" + lastOrgid;
			DataManager.getInstance().mySelf().setUMId(context, (int) lastUmid);
			DataManager.getInstance().mySelf().setKey(phone);
			EnterpriseInfoBean e = new EnterpriseInfoBean();
			e.setName(lastLoginCompany);
			e.setShortname(lastLoginCompany);
			e.setOrgId(orgid);
			e.setAutoLogin(true);
			app.company = e;

			app.setLong("LastUmid", lastUmid);
			app.setLong("LastOrg", lastOrgid);
			app.setLong("LastLoginOrg", lastloginOrgid);
			app.setString("LastLoginAccount", lastLoginAccount);
			app.setString("LastLoginAccountPwd", lastLoginAccountPwd);
			app.setString(LAST_COMPANY, lastLoginCompany);

		}

		LoginAccountUtil.saveAccount(lastLoginAccount, lastLoginAccountPwd, lastLoginCompany);
		if ((lastOrgid > 0 && lastloginOrgid > 0) && isLogin) {		

			autoLogin();
			logo.setVisibility(View.GONE);
			line_all.setBackgroundResource(R.drawable.auto_login_bg);
			cloud_setting.setVisibility(View.GONE);
		} else {
			cloud_setting.setVisibility(View.VISIBLE);
			String[] account = LoginAccountUtil.query(lastLoginAccount);
			if (account != null) {
				String[] phoneOrgid = account[0].split("@");
				if (phoneOrgid != null && phoneOrgid.length == 2) {
					phoneInput.setText(account[0]);
					pwdInput.setText(account[1]);
					String strLogoId = (phoneOrgid[1] + "_logo");
					updateEnterpriseLogo(strLogoId);
				}
			}
			buildPopMenuData();
		}

		if (RegisterEnterprise.isJumpOnExpering) {
			RegisterEnterprise.isJumpOnExpering = false;
			setRegistSucessAction(getIntent());
		}

		String account = i.getStringExtra("selectAccount");
		if (StringToolKit.notBlank(account)) {
			String[] phoneOrgid = account.split("@");
			if (phoneOrgid != null && phoneOrgid.length == 2) {
				phoneInput.setText(account);
			}
			pwdInput.setText("");
		}
	}

	@Override
	protected void onResume() {
		act = this;
		act1 = this;
		Logger.t(act + "");
		isActivityRunning = true;
		isQueryAccount = false;
		isLoginTimeOut = false;
		softKeboardListener();
		// Each resume resets the org number to the last successful one and narrows the long to an
		// int.
		orgid = (int) lastloginOrgid;
		if (lastLoginCompany != null && lastLoginCompany.length() != 0)
			tv_orgname.setText(lastLoginCompany);
		// The saved-account pop-up is rebuilt on every resume, so accounts added or deleted on
		// other screens appear here.
		buildSaveAccount();
		super.onResume();

	}
	/**
	 * Collects every stored account into a fresh list and replaces the saved-account pop-up with
	 * one built from it.
	 */
	private void buildSaveAccount() {
		Map<String, AccountBean> map = LoginAccountUtil.queryAllUser();
		saveaccountlist=new ArrayList<>();
		if (map != null && map.size() > 0) {
			for (AccountBean a : map.values()) {
				saveaccountlist.add(a);
			}
		}

		initLoginPopWindow(saveaccountlist, orgid_layout.getWidth());

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		orgid = 0;
		act1 = null;
		isHasRegisterAutoLogin = false;
	}

	@Override
	protected void onPause() {
		
		// Clearing act makes handler case 2 ignore results until onResume sets it again.
		act = null;
		isActivityRunning = false;
		super.onPause();
	}

	private void initView() {
		loadView();
		setViewAction();
	}

	private void loadView() {
		tv_orgname = (TextView) load(R.id.tv_orgname);
		scrollLayout = (ScrollView) load(R.id.scrollLayout);
		line_middle = (LinearLayout) load(R.id.line_middle);
		line_all = (LinearLayout) load(R.id.enterlogin_all);
		progressRL = (RelativeLayout) findViewById(R.id.progressRL_activate);
		login_imglayout=(RelativeLayout) findViewById(R.id.login_imglayout);
		logo = (ImageView) load(R.id.logo);
		orgid_layout = (LinearLayout) load(R.id.orgid_layout);
		phoneInput = (EditText) load(R.id.enter_username);
		pwdInput = (EditText) load(R.id.enter_password);
		//用户行头箭头
		orgidArrow=(ImageView) load(R.id.enter_username_arrow);
		pwd_del = (ImageView) load(R.id.enter_password_del);
		enter_login = (Button) load(R.id.enter_login);
		regist_org = (TextView) load(R.id.regist_org);
		forget_pwd = (TextView) load(R.id.forget_pwd);
		regist_sucess_tips = (TextView) load(R.id.regist_success_tips);
		cloud_setting = (TextView) load(R.id.cloud_setting);
	}

	private void setViewAction() {
		phoneInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Lookups in the text watcher run only after the user taps the field. Text set by
				// code before that tap does not query anything.
				isQueryAccount = true;
			}
		});
		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			int aLen = 0;

			@Override
			public void afterTextChanged(Editable s) {
				String aStr = s.toString();

				aLen = StringToolKit.isBlank(aStr) ? 0 : aStr.length();
				// Emptying the username also clears the password, so a password is never left
				// without its account.
				if (aLen == 0) {
					pwdInput.setText("");
				}
				// A lookup needs non-blank text that does not start with "0" and follows a tap on
				// the field. The text must also be exactly 7 characters long or pass the
				// mobile-number check.
				if (StringToolKit.notBlank(aStr) && !aStr.startsWith("0") && isQueryAccount) {
					if (aLen == 7 || StringToolKit.isMoblieNumber(aStr)) {
						// Matching local accounts fill the filtered pop-up and the map. The flag
						// set below tells the layout listener whether any local matches were
						// found.
						accountList = LoginAccountUtil.queryByKeywords(aStr);
						int size = accountList == null ? 0 : accountList.size();
						if (accountList != null && size > 0) {
							initPopWindow(accountList,
									orgid_layout.getWidth());
							if (account_popwindow != null
									&& !account_popwindow.isShow) {
								account_popwindow.setMenuWidth(pwdInput.getWidth()
										+ 10);
								account_popwindow.showAsDropDown(phoneInput);
							}
								if (accountMap == null) {
									accountMap = new HashMap<String, AccountBean>(size);
								} else {
									accountMap.clear();
								}
								for (AccountBean a : accountList) {
									accountMap.put(a.getTitle(), a);
								}
								isPopupmenuHasLocalData = true;
						} else {
							isPopupmenuHasLocalData = false;
						}
						// The typed number is kept so that refreshAccountList can append "@orgid"
						// to it for each entry in the server's reply.
						queryKeywords = aStr;
						app.enterprise.getEnterprise.getLoginAccounts(aStr);
						setPwdDel(View.GONE);
					}
				}
			}
		});
		login_imglayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the image toggles the saved-account pop-up, but only while the activity
				// is resumed.
				if (isActivityRunning) {
					if (loginpopwindow != null && !loginpopwindow.isShow) {
						loginpopwindow.setMenuWidth(pwdInput.getWidth()
								+ 10);
						loginpopwindow.showAsDropDown(phoneInput);
					} else if (loginpopwindow != null && loginpopwindow.isShow) {
						loginpopwindow.dismiss();
					}

				}
		}});
		pwdInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// The clear icon shows only while the password field holds text.
				if (text.length() == 0) {
					setPwdDel(View.INVISIBLE);
				} else {
					setPwdDel(View.VISIBLE);
				}
			}
		});

		pwd_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwdInput.setText("");
				pwd_delAction();
			}
		});

		enter_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A manual login stores "islogin" as true, so later launches may auto-login with
				// this account.
				setAutoLogin(true);
				loginAction();
			}
		});

		regist_org.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, RegInfo.class));
			}
		});

		forget_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(context, ForgetPassword.class);
				mIntent.putExtra("account", phoneInput.getText().toString());
				startActivity(mIntent);
			}
		});
		cloud_setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,EnterpriseNetSetting.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows the registration banner, built from the company name followed by the org number in
	 * parentheses.
	 */
	private void setRegistSucTipsShow(String orgname, int orgid) {
		regist_sucess_tips.setVisibility(View.VISIBLE);

		String tips = orgname + "(" + orgid + ")" + "注册成功，登录添加、邀请好友，协同办公";
		regist_sucess_tips.setText(tips);

	}

	/**
	 * Rebuilds the filtered pop-up from every account in the map. When the map is null or empty,
	 * the pop-up is built from an empty list.
	 */
	private void buildPopMenuData() {
		accountList = new ArrayList<AccountBean>(16);
		if (accountMap != null && accountMap.size() > 0) {
			for (AccountBean a : accountMap.values()) {
 				accountList.add(a);
			}
		}

		initPopWindow(accountList, orgid_layout.getWidth());
	}

	/**
	 * Dismisses any visible pop-up before replacing it. The new one is sorted and wired to the
	 * delete dialog and the selection handler, and is not shown yet.
	 */
	private void initPopWindow(List<AccountBean> data, int width) {
		if (account_popwindow != null && account_popwindow.isShow) {
			account_popwindow.dismiss();
			account_popwindow = null;
		}
		LoginAccountUtil.sortAccountList(data);
		account_popwindow = new UserNamePopWindow(context, data, width);
		account_popwindow.setRefreshListener(refresh);
		account_popwindow.setWindowClickListener(windowClick);
	}
	/**
	 * Same replacement as initPopWindow, but for the saved-account list with its own delete and
	 * selection callbacks.
	 */
	private void initLoginPopWindow(List<AccountBean> data, int width) {
		if (loginpopwindow != null && loginpopwindow.isShow) {
			loginpopwindow.dismiss();
			loginpopwindow = null;
		}
		LoginAccountUtil.sortAccountList(data);
		loginpopwindow = new UserNamePopWindow(context, data, width);
		loginpopwindow.setRefreshListener(loginrefreshWindow);
		loginpopwindow.setWindowClickListener(loginWindowClick);
	}

	private void setPwdDel(int visible) {
		pwd_del.setVisibility(visible);
	}

	/**
	 * Clears the stored password of the account whose title equals the username text exactly, and
	 * keeps its company. Text that matches no entry changes nothing.
	 */
	private void pwd_delAction() {
		pwdInput.setText("");
		String username = phoneInput.getText().toString();
		if (StringToolKit.notBlank(username) && accountMap != null) {
			AccountBean a = accountMap.get(username);

			if (a != null) {
				a.setPassword("");
				LoginAccountUtil.saveAccount(username, "", a.getCompany());
				accountMap.put(username, a);
			}
		}
	}

	private void hideSoftInput() {
		if (imm != null) {
			View v = getWindow().getDecorView();
			if (v != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Needs a network connection and a passing loginCheck. It then sends the login request and
	 * schedules the timeout message, and the button stays unclickable until a handler case
	 * re-enables it.
	 */
	private void loginAction() {
		if (!MobileToolKit.isNetworkConnected(context)) {
			UIToolKit.showToastShort(context, "无法连接至服务器，请检查网络或重试！");
		} else {
			if (loginCheck()) {
				isLoginTimeOut = false;
				setExperAccoutStaus(false);
				enter_login.setText("loading...");
				String phoneStr = phoneInput.getText().toString();
				// loginCheck has already confirmed a numeric org after "@". For example,
				// "123456789@42" gives orgid 42 and phone "123456789".
				if (phoneStr.contains("@")) {
					orgid = Integer
							.parseInt(phoneStr.split("@")[1]);
					phoneStr = phoneStr.split("@")[0];
				}
				lastLoginAccount = phoneStr + "@" + orgid;
				String password = pwdInput.getText().toString();
				lastLoginAccountPwd = password;
				// The timeout is scheduled before the call. If the call throws, message 0 is
				// posted and the timeout is removed, so only one error toast appears.
				hd.sendEmptyMessageDelayed(1, LoginTimeOut);
				try {
					app.enterprise.tax_login.TaxLogin(orgid, 0, 5, phoneStr,
							password, "", false, 0);
				} catch (Exception e) {
					hd.sendEmptyMessage(0);
					hd.removeMessages(1);
					isLoginTimeOut = true;
					e.printStackTrace();
				}
				enter_login.setClickable(false);
				hideSoftInput();
			}
		}
	}

	/**
	 * Logs in with the stored entry for the last account. A saved username must contain
	 * "phone@orgid", because the org part is parsed directly.
	 */
	private void autoLogin() {
		DataManager.getInstance().mySelf().setUMId(context, (int) lastUmid);

		String[] account = LoginAccountUtil.query(lastLoginAccount);
		if (account != null) {
			tv_orgname.setVisibility(View.GONE);
			line_middle.setVisibility(View.GONE);
			progressRL.setVisibility(View.VISIBLE);
			String userName = account[0];
			String[] phoneOrgid = userName.split("@");
			String phone = phoneOrgid[0];
			orgid = Integer.parseInt(phoneOrgid[1]);
			String password = account[1];
			phoneInput.setText(userName);
			pwdInput.setText(password);
			try {
				app.enterprise.tax_login.TaxLogin(orgid, 0, 5, phone, password,
						"", false, 0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// A normal auto-login does not wait for the server result. It marks the session
				// logged in, opens the database for this org and user, and posts message 4 after 2
				// seconds. After registration it waits for the result and uses the timeout
				// instead.
				if (!isHasRegisterAutoLogin) {

					isAutoLogin = true;
					app.isAutoLogin = true;
					MyApp.isLogin = true;
					DBWorker.getInstance().initDB(orgid, (int) lastUmid);
					hd.sendEmptyMessageDelayed(4, 2000);
				} else {
					hd.sendEmptyMessageDelayed(1, LoginTimeOut);
				}
			}

		} else {
			UIToolKit.showToastShort(context, "自动登录出错！");
		}
	}

	/**
	 * Validates the form and, as a side effect, sets orgid. For example, "123@" gives phone "123"
	 * and orgid 0, and "1234567@abc" gives orgid 0 because the number cannot be parsed, so both
	 * later fail the org check.
	 */
	private boolean loginCheck() {
		boolean isCanLogin = false;
		String phone = phoneInput.getText().toString();
		if (phone.contains("@")) {
			if (phone.lastIndexOf("@") + 1 == phone.length()) {
				phone = phone.substring(0, phone.indexOf("@"));
				orgid = 0;
			} else {
				try {
					orgid = Integer
							.parseInt(phone.split("@")[1]);
				} catch (NumberFormatException e) {
					orgid = 0;
				}
				phone = phone.split("@")[0];
			}
		} else {
			orgid = 0;
		}
		if (phone.length() == 0) {
			UIToolKit.showToastShort(context, "用户名不可为空");
		} else {
			// The phone part is checked after remove86 and must be 7 to 11 digits. For example, 6
			// digits or any letter is rejected.
			String personId = StringToolKit.remove86(phone);
			if (!StringToolKit.isOnlyNum(personId) || personId.length() < 7
					|| personId.length() > 11) {
				UIToolKit.showToastShort(context, "请输入正确的手机号或UM号");
			} else {
				if (orgid == 0) {
					UIToolKit.showToastShort(context, "组织号不可为空");
				} else {
					String pwd = pwdInput.getText().toString();
					if (pwd.length() == 0) {
						UIToolKit.showToastShort(context, "密码不可为空");
					} else if (pwd.length() > 16 || pwd.length() < 6) {
						UIToolKit.showToastShort(context, "密码长度为6~16位");
					} else {
						isCanLogin = true;
					}

				}
			}
		}
		return isCanLogin;
	}

	/**
	 * Restores the button label and makes it clickable again after a login attempt ends.
	 */
	private void setLoginButtonText() {
		enter_login.setText("登录");
		enter_login.setClickable(true);
	}

		/**
		 * Asks before deleting a saved account. On confirmation it removes the entry from storage
		 * and from the map, rebuilds the saved list, and clicks the image so the new pop-up opens
		 * again.
		 */
		private UserNamePopWindow.IRefreshWindow loginrefreshWindow = new UserNamePopWindow.IRefreshWindow() {
		public void onWindowRefresh(final String title) {
			SysDialogToolKit.ShowInfoBuilder(context, "提示", "确定删除本地数据?", "是",
					"", "否", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
											int whichButton) {
							LoginAccountUtil.deleteOne(title);
							accountMap.remove(title);
							buildSaveAccount();
							login_imglayout.performClick();
						}
					}, null, null);
		}
	};

	/**
	 * Same delete flow for the filtered pop-up. It rebuilds that pop-up from the whole map and
	 * then clicks the image, which opens the saved-account pop-up.
	 */
	private final UserNamePopWindow.IRefreshWindow refresh = new UserNamePopWindow.IRefreshWindow() {
		public void onWindowRefresh(final String title) {
			SysDialogToolKit.ShowInfoBuilder(context, "提示", "确定删除本地数据?", "是",
					"", "否", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
											int whichButton) {
							LoginAccountUtil.deleteOne(title);
							accountMap.remove(title);
							buildPopMenuData();
							login_imglayout.performClick();
						}
					}, null, null);
		}
	};
 	/**
 	 * Loads the org logo from local storage and falls back to the bundled icon when loading throws
 	 * or returns null.
 	 */
 	public void updateEnterpriseLogo(String strLogoId) {
		Bitmap bmLogo = null;
		try {
			bmLogo = app.iconLoader.getUMIcon4SD(strLogoId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bmLogo != null) {
			logo.setImageBitmap(bmLogo);
 		} else {
 			logo.setImageResource(R.drawable.login_icon);
		}
	}

	/**
	 * Always stores the account. The screen moves on only for a manual login or a registration
	 * hand-off, because a normal auto-login has already scheduled its own jump through message 4.
	 */
	private void loginSucessAction(EnterpriseInfoBean e) {
		LoginAccountUtil.saveAccount(lastLoginAccount, lastLoginAccountPwd, lastLoginCompany);
		if (!isAutoLogin || isHasRegisterAutoLogin) {

			saveMyCompany(e);
			jumpToMain();
			ActivateMainActivity.saveShowGuidepage(true);
			MyApp.myApp.isLoginSuccess = true;
			// The heartbeat starts on a pool thread, after this activity has already been
			// finished.
			ThreadPool.runMethod(new Runnable() {
				public void run() {
					startHeartBeatAfterLogin();
				}
			});

		}

	}

	/**
	 * Fills the form from the serialized EnterpriseInfoBean: the creator's phone with "@" and the
	 * org, plus the control password. It also saves that account and adds it to the map under the
	 * same title.
	 */
	private void setRegistSucessAction(Intent intent) {
		if (intent != null) {
			EnterpriseInfoBean eInfo = (EnterpriseInfoBean) intent
					.getSerializableExtra("enterpriseInfo");
			if (eInfo != null) {
				String eCompany = eInfo.getShortname();
				String ePassword = eInfo.getControlPwd();
				int eOrgId = eInfo.getOrgId();

				phoneInput.setText(eInfo.getCreatePhone() + "@" + eOrgId);
				orgid = eOrgId;
				pwdInput.setText(ePassword);
				setRegistSucTipsShow(eCompany, eOrgId);

				String userName = phoneInput.getText().toString();
				LoginAccountUtil.saveAccount(userName, ePassword, eCompany);
				if (accountMap == null) {
					accountMap = new HashMap<String, AccountBean>();
				}
				accountMap.put(userName, new AccountBean(userName, ePassword,
						eCompany));
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RegistRequest && resultCode == RegistResult) {
			setRegistSucessAction(data);
		}
		if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
			expAccountLoginAction(data.getStringExtra("username"),
					data.getStringExtra("pasword"));
		}
	}

	/**
	 * Sends a heartbeat and updates the connection notification, but only while the service
	 * instance exists.
	 */
	private static void startHeartBeatAfterLogin() {
		if (UMService.umService != null) {
			try {
				MyApp.myApp.heartbeat.HeartBeat();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.t("startHeartBeatAfterLogin");
			UMService.umService.showConnectStateNotification(2);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single menu item with id 0, handled in onMenuItemSelected.
		menu.add(0, 0, 0, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			UIToolKit.showMainWindow();
			ThreadPool.runMethod(new Runnable() {
				public void run() {
					MobileToolKit.exitApp();
				}
			});

			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Starts data sync and contact loading, and finishes this screen before starting the next one.
	 * The staff-adding page opens only for an enterprise admin right after registration when the
	 * page tip is due. Every other case opens MainActivity.
	 */
	private void jumpToMain() {
		GetServerDataReq.getInstance(context).request(phoneInput.getText().toString());
		Core.getInstance().startSynData();
		app.loadAllContacts();
		finish();
		WarningService.startWarnningService(context);
		try {
			if (UIToolKit.isNeedToShowPageTipsAccordingAccount(context,2,false) && MyApp.myApp.isEnterpriseAdmin && isHasRegisterAutoLogin) {
				NewAddStaffActivity.isClick = false;
				Intent i = new Intent(context,
						NewAddStaffActivity.class);
				i.putExtra("isFirstLogin", true);
				startActivity(i);
			}
			else {
				startActivity(new Intent(context, MainActivity.class));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upserts the company by orgId. An existing row lends its id so that update replaces it
	 * instead of adding a duplicate, and the org id and short name are then stored in
	 * MConfiguration.
	 */
	public static void saveMyCompany(EnterpriseInfoBean e) {
		if (e != null) {
			// Creates the app holder if it does not exist yet, because this static method uses
			// MyApp.myApp fields.
			if (MyApp.myApp == null) {
				MyApp.myApp = new MyApp();
			}
			MyApp.myApp.company = e;
			try {
				List<EnterpriseInfoBean> list = MyApp.db.findAllByWhere(
						EnterpriseInfoBean.class,
						"orgId=" + e.getOrgId());
				if (list.size() == 0) {
					MyApp.db.save(e);
				} else {
					e.setId(list.get(0).getId());
					MyApp.db.update(e);
				}

				MConfiguration.getInstance().saveLoginOrgid(MyApp.myApp,
						e.getOrgId());
				MConfiguration.getInstance().saveLoginOrgName(MyApp.myApp,
						e.getShortname());

			} catch (Exception er) {
				er.printStackTrace();
			}
		}
	}

	/**
	 * Marks the login as successful, records the current org as both last org values, starts the
	 * heartbeat and resets the user's status.
	 */
	public static void autoLoginSuccessAction() {
		Logger.i("elogin", "autoLoginSuccessAction>>>>>>>>>>");
		MyApp.myApp.isLoginSuccess = true;
		MyApp.myApp.setLong("LastOrg", MyApp.myApp.getOrgid());
		MyApp.myApp.setLong("LastLoginOrg", MyApp.myApp.getOrgid());
		startHeartBeatAfterLogin();
		onGetLoginResultActionBack();
	}

	/**
	 * Starts the background service only when it has no live instance.
	 */
	private void initService() {
		if (UMService.umService == null) {
			startService(new Intent(context, UMService.class));
		}
	}

	private static void onGetLoginResultActionBack() {
		DataManager.getInstance().mySelf().setStatus(0);
		if (UMService.umService != null) {
			Logger.t("onGetLoginResultActionBack");
			UMService.umService.showConnectStateNotification(2);
		}
		try {
			MyApp.myApp.enterprise.getGrouperIconList.getIconList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs in with an experience account. It stores "islogin" as false so the next launch shows
	 * the form, and sets the experience flag. The username must contain "@" followed by a number.
	 */
	@SuppressLint("CommitPrefEdits")
	private void expAccountLoginAction(final String username,
									   final String password) {

		enter_login.setText("loading...");
		setAutoLogin(false);
		setExperAccoutStaus(true);
		lastLoginAccount = username;
		orgid = Integer.parseInt(username
				.split("@")[1]);
		String s = username
				.split("@")[0];
		lastLoginAccountPwd = password;
		try {
			app.enterprise.tax_login.TaxLogin(orgid, 0, 5, s,
					password, "", false, 0);
			enter_login.setClickable(false);
			// This path uses a 5 second timeout, and it is scheduled only when the call returns
			// without throwing.
			hd.sendEmptyMessageDelayed(1, 5000);
		} catch (Exception e) {

			hd.sendEmptyMessage(0);
			e.printStackTrace();
		}
		hideSoftInput();
	}

	/**
	 * Writes the auto-login flag with commit, so it is on disk before the login call that follows.
	 */
	private void setAutoLogin(boolean antoLogin) {
		SharedPreferences sp = getSharedPreferences("restartlogin.txt", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("islogin", antoLogin);
		editor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second back press within 2 seconds of the first exits the app. Any earlier press
			// only shows a hint and resets the timer.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				UIToolKit.showToastShort(this, "再按一次退出程序");
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
				MobileToolKit.exitApp();
			}
			isExit = true;
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;

	}

	@SuppressLint("CommitPrefEdits")
	private void setExperAccoutStaus(boolean isExperAccout) {
		SharedPreferences sp = getSharedPreferences("restartlogin.txt", MODE_PRIVATE);
		sp.edit().putBoolean("isExperAccount", isExperAccout).commit();
	}

	/**
	 * Posts the server's account list to the handler, so that case 6 builds the pop-up on the UI
	 * thread.
	 */
	public void getEnterpriseList(List<EnterpriseSimpleBean> beans) {
		hd.obtainMessage(6, beans).sendToTarget();
	}

	/**
	 * Turns each non-null server entry into an account titled from the typed keyword plus its org.
	 * For example, "123456789" and org 42 give "123456789@42" with an empty password. The "@" is
	 * appended to queryKeywords only once.
	 */
	private void refreshAccountList(List<EnterpriseSimpleBean> beans) {
		if (!queryKeywords.endsWith("@")) {
			queryKeywords += "@";
		}
		if (accountList == null) {
			accountList = new ArrayList<AccountBean>(8);
		}
		accountList.clear();
		for (EnterpriseSimpleBean data : beans) {
			if (data != null) {
				String loginName = (new StringBuilder(queryKeywords).append(data
						.getOrgId())).toString();
				accountList.add(new AccountBean(loginName, "", data
						.getShortName()));
			}
		}
	}


	/**
	 * Registers the layout listener once per activity. The flag stops onResume from adding another
	 * listener on each return.
	 */
	private void softKeboardListener() {
		try {

			if (isSoftKeyboardListenerAdded) {
				return;
			}
			final View activityRootView = findViewById(R.id.enterlogin_all);
			isSoftKeyboardListenerAdded = true;
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {


						@Override
						public void onGlobalLayout() {

							// Skips a single layout pass after a server refresh that had no local
							// matches, then clears the flag so later passes run normally.
							if (isGetServerDataRehresh && !isPopupmenuHasLocalData) {
								// 防止正则中本地和服务查询结果重复显示
								isGetServerDataRehresh = false;
								return;
							}
							// The difference between the root height and the layout's height grows
							// when the soft keyboard takes space. A difference above 10 pixels
							// closes the filtered pop-up.
							int heightDiff = activityRootView.getRootView()
									.getHeight() - activityRootView.getHeight();
							if (Math.abs(heightDiff)>10&& (account_popwindow != null && account_popwindow.isShow)) {
								account_popwindow.dismiss();
							}

							// After 200 ms, scrolls so the login button sits above the keyboard,
							// using the height difference measured on this pass.
							activityRootView.postDelayed(new Runnable() {

								@Override
								public void run() {

									scrollLayout.scrollTo(0,
											enter_login.getBottom()
													- heightDiff);
								}
							}, 200);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the form from the chosen entry in the filtered pop-up. isQueryAccount is cleared
	 * first, so setting the text does not start another lookup. Titles that do not have exactly
	 * two "@" parts are ignored.
	 */
	private UserNamePopWindow.IWindowClick windowClick = new UserNamePopWindow.IWindowClick() {
		
		@Override
		public void onWindowClick(AccountBean b) {
			if (b != null) {
 				String account = b.getTitle();
 				if (StringToolKit.notBlank(account)) {
					String[] array = account.split("@");
 					if (array != null && array.length == 2) {
						isQueryAccount = false;
 						phoneInput.setText(account);
 						orgid = Integer
 								.parseInt(array[1]);
						
 						pwdInput.setText(b.getPassword());
						//显示公司
						tv_orgname.setText(b.getCompany());
						String strLogoId = (orgid+"_logo");
						updateEnterpriseLogo(strLogoId);
						pwdInput.requestFocus();
 					}
 				}
 			}

		}
	};
	

	/**
	 * Same selection handling as windowClick, applied to the saved-account pop-up.
	 */
	private UserNamePopWindow.IWindowClick loginWindowClick = new UserNamePopWindow.IWindowClick() {

		@Override
		public void onWindowClick(AccountBean b) {
			if (b != null) {
				String account = b.getTitle();
				if (StringToolKit.notBlank(account)) {
					String[] array = account.split("@");
					if (array != null && array.length == 2) {
						isQueryAccount = false;
						phoneInput.setText(account);
						orgid = Integer
								.parseInt(array[1]);

						pwdInput.setText(b.getPassword());
						//显示公司
						tv_orgname.setText(b.getCompany());
						String strLogoId = (orgid+"_logo");
						updateEnterpriseLogo(strLogoId);
						pwdInput.requestFocus();
					}
				}
			}

		}
	};
	
	
		
}
