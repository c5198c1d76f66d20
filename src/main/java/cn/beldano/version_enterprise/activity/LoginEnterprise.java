/*
 * Runs the enterprise login screen. It restores the last account, organization and company from
 * stored preferences, then either fills the form for manual entry or sends an automatic login at
 * once. A manual login validates the "account@orgId" text, sends the request through the shared
 * login protocol and arms a delayed timeout message. The protocol reports back through
 * onLoginResult, which persists the enterprise and posts a success message. Handler messages carry
 * every UI change; the activity is registered as a result listener only between onResume and
 * onPause. Two popups list saved accounts for picking or deleting.
 */
package cn.beldano.version_enterprise.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.protocol.EnterpriseProtocol;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.NetworkUtil;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlx.config.ConfigManager;
import cn.beldano.umlx.ui.todo.WarningService;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.account.AccountStore;
import cn.beldano.version_enterprise.db.bean.AccountBean;
import cn.beldano.version_enterprise.db.settings.SettingsStore;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import cn.beldano.version_enterprise.view.AccountListener;
import cn.beldano.version_enterprise.view.AccountPopup;
import cn.beldano.version_enterprise.view.AccountSelectListener;
import cn.beldano.version_enterprise.view.OrgListener;
import cn.beldano.version_enterprise.view.OrgPopup;
import cn.beldano.version_enterprise.view.OrgSelectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Login results come in through the LoginListener callback, keyed in the protocol's listener map
 * by this class's simple name.
 */
public class LoginEnterprise extends BaseActivity implements
        EnterpriseProtocol.LoginListener {


    /**
     * Holds this activity from onCreate until the next onPause, and again after each onResume;
     * null while paused, so outside callers must check it.
     */
    @SuppressLint("StaticFieldLeak")

    public static LoginEnterprise activeInstance;
    private TextView orgNameText;// 组织名称
    ScrollView scrollLayout;
    LinearLayout middleLayout;

    RelativeLayout activateProgressLayout;
    RelativeLayout imageLayout;
    private LinearLayout loginLayout;
    /**
     * Read from the "LastUmid" key, replaced by the "umid" extra after a registration, and pushed
     * into the current user before an automatic login.
     */
    private long lastUmid;

    /**
     * Comes from the "islogin" preference, which defaults to true when absent; forced to true for
     * a new registration. When false, the manual form is shown even if an organization is stored.
     */
    boolean autoLogin;
    /**
     * Set to true by startAutoLogin on the ordinary auto-login path. While true and isNewRegister
     * is false, onLoginResult only cancels the timeout and applies nothing, because that path has
     * already marked the app as logged in.
     */
    boolean loginFailed;

    LinearLayout orgIdLayout;
    EditText usernameInput;
    EditText passwordInput;
    private ImageView usernameArrow;
    private ImageView passwordClear;
    private ImageView logoImage;
    Button loginButton;
    private TextView registOrgText;
    private TextView forgetPwdText;
    private TextView registSuccessTips;
    private TextView cloudSettingText;

    AccountPopup accountPopup;
    OrgPopup orgPopup;

    /**
     * Keyed by the full "account@orgId" text; backs clearPassword, deletion and the account popup.
     */
    Map<String, AccountBean> accountMap;
    List<AccountBean> accountList;
    /**
     * Rebuilt from the account store on every resume; feeds the organization popup and serves as a
     * fallback for the account popup.
     */
    private List<AccountBean> accountListCache;

    /**
     * Paired with result code 1214 in onActivityResult, which returns a username and password from
     * the cloud setting screen.
     */
    private final int requestCodeLogin = 1213;

    /**
     * Organization id parsed from the text after "@". Zero means none was given, and validateInput
     * rejects it.
     */
    int orgId = 0;

    /**
     * Paired with result code 257 in onActivityResult for the registration screen.
     */
    private final int requestCodeEnterprise = 0x100;//256

    private long lastOrg = 0L;
    private long lastLoginOrg = 0;

    private String lastLoginAccount = "";
    private String lastLoginPassword = "";
    private String lastCompany = "";
    private final String lastCompanyKey = "lastloginCompany";

    private String simpleClassName  = this.getClass().getSimpleName();
    /**
     * buildAccountList appends a single "@" the first time it runs. Since nothing else here
     * assigns it, each generated account reads "@" followed by the organization id.
     */
    String accountPrefix = "";
    /**
     * 是否开启企业注册
     */
    private final boolean registerEnabled = true;

    /**
     * 是否是新注册用户
     */
    boolean isNewRegister = false;


    boolean resumed = false;
    private final int loginTimeoutMs = 15000;
    /**
     * Set when the login timed out (message 1) or the send threw. While true, a late successful
     * result is not applied. Cleared by onResume and at the start of each manual login.
     */
    boolean loginPending = false;
    boolean needsRefresh = false;
    boolean pendingCheck = false;
    boolean pendingRefresh = false;
    /**
     * Set to true on a failed result and cleared by message 4.
     */
    boolean needsReload;
    /**
     * Non-null once watchKeyboard has attached it, so the layout listener is added only once per
     * activity.
     */
    private OnGlobalLayoutListener keyboardListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored values are read before the views are set up, and initViews must run before
        // any branch below writes to the input fields.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.version_enter_login);
        activeInstance = this;

        accountMap = AccountStore.loadAccounts();
        lastUmid = app.readLong("LastUmid");
        lastOrg = app.readLong("LastOrg");
        lastLoginOrg = app.readLong("LastLoginOrg");
        lastLoginAccount = app.readString("LastLoginAccount");
        lastLoginPassword = app.readString("LastLoginAccountPwd");
        lastCompany = app.readString(lastCompanyKey);
        // Starts the background service only when no instance exists yet.
        startUmService();
        initViews();

        SharedPreferences sharedPreferences = getSharedPreferences("restartlogin.txt", MODE_PRIVATE); //私有数据
        autoLogin = sharedPreferences.getBoolean("islogin", true);

        Intent intent = getIntent();
        if (intent != null) {
            isNewRegister = intent.getBooleanExtra("isNewRegister", false);
            // After a registration, the extras replace the stored values and are written back at
            // once, so the auto-login below and the next launch use them. For example, phone P
            // with orgid 5001 gives the account "P@5001".
            if (isNewRegister) {
                autoLogin = true;
                lastUmid = intent.getIntExtra("umid", 0);
                orgId = intent.getIntExtra("orgid", 0);
                lastOrg = intent.getIntExtra("orgid", 0);
                lastLoginOrg = intent.getIntExtra("orgid", 0);
                lastCompany = intent.getStringExtra("orgName");
                lastLoginPassword = intent.getStringExtra("password");
                String phone = intent.getStringExtra("phone");
                lastLoginAccount = phone + "@" + lastOrg;
                // The user's id and phone are set before startAutoLogin, which sets the id again
                // from lastUmid.
                AppContext.getInstance().getUser().setUmid((int) lastUmid);
                AppContext.getInstance().getUser().setPhone(phone);


                EnterpriseInfoBean enterpriseInfoBean = new EnterpriseInfoBean();
                enterpriseInfoBean.setName(lastCompany);
                enterpriseInfoBean.setShortname(lastCompany);
                enterpriseInfoBean.setOrgId(orgId);
                enterpriseInfoBean.setAutoLogin(true);
                app.enterpriseInfo = enterpriseInfoBean;
                app.saveLong("LastUmid", lastUmid);
                app.saveLong("LastOrg", lastOrg);
                app.saveLong("LastLoginOrg", lastLoginOrg);
                app.saveString("LastLoginAccount", lastLoginAccount);
                app.saveString("LastLoginAccountPwd", lastLoginPassword);
                app.saveString("lastloginCompany", lastCompany);
            }
        }
        // Writes the current last-login account, password and company into the account store
        // before that account is looked up below.
        AccountStore.saveAccount(lastLoginAccount, lastLoginPassword, lastCompany);
        // Shows the manual form if either stored organization is missing (zero or less) or
        // auto-login is off; otherwise logs in at once.
        if (lastOrg <= 0 || lastLoginOrg <= 0 || !autoLogin) {
            cloudSettingText.setVisibility(View.VISIBLE);
            // findAccount's result is used as account text at index 0 and password at index 1.
            String[] info = AccountStore.findAccount(
                    lastLoginAccount);
            if (info != null) {
                String[] split = info[0].split("@");
                // Only a two-part "account@org" value fills the form. The part after "@" names the
                // cached logo, so "P@5001" loads "5001_logo".
                if (split != null && split.length == 2) {
                    usernameInput.setText(info[0]);
                    passwordInput.setText(info[1]);
                    loadLogo(split[1] + "_logo");
                }
            }
            refreshAccountPopup();
        } else {
            // The auto-login path hides the logo and swaps the background; startAutoLogin also
            // hides the form behind a progress view.
            startAutoLogin();
            logoImage.setVisibility(View.GONE);
            loginLayout.setBackgroundResource(R.drawable.auto_login_bg);
        }

        // Static flag set by the registration screen. It is cleared before use, so the
        // registration result is applied only once.
        if (RegisterEnterprise.sFlag) {
            RegisterEnterprise.sFlag = false;
            applyRegisterResult(getIntent());
        }


        // A "selectAccount" extra replaces the username only when it has exactly one "@", but the
        // password is cleared in every case.
        String selectAccount = intent.getStringExtra("selectAccount");
        if (DateRangeUtils.isNotEmpty(selectAccount)) {
            String[] split = selectAccount.split("@");
            if (split != null && split.length == 2) {
                usernameInput.setText(selectAccount);
            }
            passwordInput.setText("");
        }
    }

    @Override
    protected void onResume() {
        activeInstance = this;
        resumed = true;
        needsRefresh = false;
        loginPending = false;
        // Re-registers for login results, since onPause removes this activity from the listener
        // map.
        registerLoginListener();
        watchKeyboard();
        // The stored long is narrowed to int to become the working organization id.
        orgId = (int) lastLoginOrg;
        if (lastCompany != null && lastCompany.length() != 0) {
            orgNameText.setText(lastCompany);
        }
        // Rebuilds the organization popup on every resume so added or deleted accounts show up.
        refreshOrgPopup();
        super.onResume();
    }

    final void refreshOrgPopup() {
        // Reads a fresh map from the store rather than using the accountMap field.
        Map<String, AccountBean> accountMap = AccountStore.loadAccounts();
        accountListCache = new ArrayList<>();
        if (accountMap != null && accountMap.size() > 0) {
            for (AccountBean value :
                    accountMap.values()) {
                accountListCache.add(value);
            }
        }
        createOrgPopup(accountListCache, orgIdLayout.getWidth());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        orgId = 0;
        isNewRegister = false;
    }

    @Override
    protected void onPause() {
        // Cleared before unregistering, so the static reference and the protocol listener both go
        // away while the screen is hidden.
        activeInstance = null;
        resumed = false;
        unregisterLoginListener();
        super.onPause();
    }


    private void initViews() {
        findViews();
        setListeners();
    }

    private void findViews() {
        orgNameText = (TextView) findView(R.id.tv_orgname);
        scrollLayout = (ScrollView) findView(R.id.scrollLayout);
        middleLayout = (LinearLayout) findView(R.id.line_middle);
        loginLayout = (LinearLayout) findView(R.id.enterlogin_all);
        activateProgressLayout = (RelativeLayout) findViewById(R.id.progressRL_activate);
        imageLayout = (RelativeLayout) findViewById(R.id.login_imglayout);
        logoImage = (ImageView) findView(R.id.logo);
        orgIdLayout = (LinearLayout) findView(R.id.orgid_layout);
        usernameInput = (EditText) findView(R.id.enter_username);
        passwordInput = (EditText) findView(R.id.enter_password);
        usernameArrow = (ImageView) findView(R.id.enter_username_arrow);
        passwordClear = (ImageView) findView(R.id.enter_password_del);
        loginButton = (Button) findView(R.id.enter_login);
        registOrgText = (TextView) findView(R.id.regist_org);
        forgetPwdText = (TextView) findView(R.id.forget_pwd);
        registSuccessTips = (TextView) findView(R.id.regist_success_tips);
        cloudSettingText = (TextView) findView(R.id.cloud_setting);
    }


    private void setListeners() {

        // Opens the account popup only when accountList has entries. If no popup exists yet, one
        // is built from the cache.
        usernameInput.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (accountList != null && accountList.size() > 0) {
                    if (accountPopup == null) {
                        if (accountListCache != null && accountListCache.size() > 0) {
                            createAccountPopup(accountListCache, orgIdLayout.getWidth());
                        }
                    }
                    accountPopup.show(v);
                }

            }
        });

        // After every edit, the current accountList is pushed into both popups so they show the
        // same entries.
        usernameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}

            @Override
            public void afterTextChanged(final Editable s) {
                if (accountPopup != null) {
                    accountPopup.setAccounts(accountList);
                }
                if (orgPopup != null) {
                    orgPopup.setAccounts(accountList);
                }
            }
        });

        // Tapping the image area opens the organization popup, building it from the cache first
        // when needed.
        imageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (orgPopup == null) {
                    if (accountListCache != null
                            && accountListCache.size() > 0) {
                        createOrgPopup(accountListCache, orgIdLayout.getWidth());
                    }
                }
                orgPopup.show(arg0);
            }
        });

        // The clear icon is visible exactly when the password field has text.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int cout) {
                if (s.length() > 0) {
                    setPasswordClearVisibility(View.VISIBLE);
                } else {
                    setPasswordClearVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

            }
            @Override
            public void afterTextChanged(Editable p1) {

            }
        });
        passwordClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                clearPassword();
            }
        });
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                login();
            }
        });

        registOrgText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When registration is enabled, the result comes back through onActivityResult
                // under requestCodeEnterprise.
                if (registerEnabled) {
                    hideKeyboard();
                    Intent intent = new Intent(
                            LoginEnterprise.this,
                            RegisterEnterprise.class);
                    startActivityForResult(intent,
                            requestCodeEnterprise);
                }
            }
        });
        forgetPwdText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                startActivity(new Intent(
                        LoginEnterprise.this,
                        ForgetPwd.class));
            }
        });

        // 添加自定义云
        cloudSettingText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                Intent intent = new Intent(LoginEnterprise.this, AddCloudActivity.class);
                intent.putExtra(AddCloudActivity.COME_TYPE, AddCloudActivity.COME_ADD);
                startActivityForResult(intent, requestCodeLogin);
            }
        });
    }

    /**
     * 成功注册后显示
     */
    private void showRegisterTips(String orgName, int orgid) {
        registSuccessTips.setVisibility(View.VISIBLE);
        // Produces text such as "Acme(5001)" followed by the fixed success message.
        String tips = orgName + "(" + orgid + ")注册成功，登录添加、邀请好友，协同办公";
        registSuccessTips.setText(tips);
    }

    final void refreshAccountPopup() {
        // Copies the values of the accountMap field into a new list, which then backs both the
        // account popup and later text-change updates.
        accountList = new ArrayList<>(16);
        if (accountMap != null && accountMap.size() > 0) {
            for (AccountBean value :
                    accountMap.values()) {
                accountList.add(value);
            }
        }
        createAccountPopup(accountList, orgIdLayout.getWidth());
    }

    /**
     * 创建账号下拉列表
     */
    private void createAccountPopup(List<AccountBean> accountList, int width) {
        // A showing popup is dismissed first; in every case a new popup replaces the old one.
        // Sorting changes the given list in place, and that same list is handed to the popup.
        if (accountPopup != null) {
            if (accountPopup.isShowing) {
                accountPopup.dismiss();
                accountPopup = null;
            }
        }
        AccountStore.sortAccounts(accountList);
        accountPopup = new AccountPopup(
                context,
                accountList, width);
        accountPopup.setListener(accountListener);
        accountPopup.setSelectListener(accountSelectListener);
    }

    /**
     * 创建企业下拉列表
     */
    private void createOrgPopup(List<AccountBean> accountList, int width) {
        // Same replacement rule as the account popup, but wired to the organization listeners.
        if (orgPopup != null) {
            if (orgPopup.isShowing) {
                orgPopup.dismiss();
                orgPopup = null;
            }
        }
        AccountStore.sortAccounts(accountList);
        orgPopup = new OrgPopup(context,
                accountList, width);
        orgPopup.setListener(orgListener);
        orgPopup.setSelectListener(orgSelectListener);
    }

    private void setPasswordClearVisibility(int visible) {
        this.passwordClear.setVisibility(visible);
    }

    /**
     * Clears the field, and also clears the stored password for an account whose key equals the
     * username text exactly. The company name is kept.
     */
    final void clearPassword() {
        this.passwordInput.setText("");
        String username = usernameInput.getText().toString();
        if (DateRangeUtils.isNotEmpty(username)) {
            if (accountMap != null) {
                AccountBean account = accountMap.get(username);
                if (account != null) {
                    account.setPassword("");
                    AccountStore.saveAccount(username, "", account.getCompany());
                    accountMap.put(username, account);
                }
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = inputMethodManager;
        if (imm != null) {
            // Uses the decor view's window token, so the keyboard closes no matter which view has
            // focus.
            View decorView = getWindow().getDecorView();
            if (decorView != null)
                imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }
    }

    final void login() {
        // With no network, nothing is validated or sent.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtils.showToast(context, "无法连接至服务器，请检查网络或重试！");
            return;
        }
        if (validateInput()) {
            loginPending = false;
            saveExperAccountFlag(false);
            loginButton.setText("loading...");
            String loginAccount = usernameInput.getText().toString();
            // For example, "P@5001" sets orgId to 5001 and sends just "P" as the account.
            if (loginAccount.contains("@")) {
                String[] info = loginAccount.split("@");
                orgId = Integer.parseInt(info[1]);
                loginAccount = info[0];
            }
            String loginPassword = passwordInput.getText()
                    .toString();
            // The account is stored in the normalized "account@orgId" form, which is later saved
            // as the last login on success.
            lastLoginAccount = (loginAccount + "@" + orgId);
            lastLoginPassword = loginPassword;
            // Message 1 fires after 15000 ms unless onLoginResult removes it first.
            handler.sendEmptyMessageDelayed(1, loginTimeoutMs);
            try {
                app.protocols.loginProtocol.sendLogin(
                        orgId, 0,
                        5,
                        loginAccount,
                        loginPassword, "", false, 0);
            } catch (Exception e) {
                // If sending throws, message 0 resets the button, the timeout is cancelled, and
                // loginPending blocks any late success.
                handler.sendEmptyMessage(0);
                handler.removeMessages(1);
                loginPending = true;
                e.printStackTrace();
            }
            // The button stays disabled until message 0, 1, 3 or 4 resets it; on success the
            // activity finishes instead.
            loginButton.setClickable(false);
            hideKeyboard();
        }
    }

    private void startAutoLogin() {
        // The stored user id is restored before the request, so a changed id can be detected in
        // onLoginResult.
        AppContext.getInstance().getUser().setUmid((int) lastUmid);
        String[] accounts = AccountStore.findAccount(lastLoginAccount);
        if (accounts != null) {
            orgNameText.setVisibility(View.GONE);
            middleLayout.setVisibility(View.GONE);
            activateProgressLayout.setVisibility(View.VISIBLE);

            String user = accounts[0];
            String[] userInfo = user.split("@");
            String userName = userInfo[0];
            // The organization id comes from the stored "account@org" text, so "P@5001" sends
            // account "P" to organization 5001.
            orgId = Integer.parseInt(userInfo[1]);
            String password = accounts[1];
            // 界面先显示账号密码，然后自动登录
            usernameInput.setText(user);
            passwordInput.setText(password);
            try {
                app.protocols.loginProtocol.sendLogin(
                        orgId, 0,
                        5, userName,
                        password, "", false, 0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block runs whether or not the send threw. On the ordinary path, the
                // app is marked logged in without waiting, later results are ignored, and message
                // 4 resets the UI after 2000 ms. After a registration, it waits for onLoginResult,
                // guarded by the 15000 ms timeout.
                if (!isNewRegister) {
                    loginFailed = true;
                    app.isAutoLogin = true;
                    MyApp.loggedIn = true;
                    ConfigManager.getInstance().saveAccount(orgId, (int) lastUmid);
                    handler.sendEmptyMessageDelayed(4, 2000);
                } else {
                    handler.sendEmptyMessageDelayed(1, loginTimeoutMs);
                }
            }
        } else {
            ToastUtils.showToast(context, "自动登录出错！");
        }
    }

    /**
     * Checks run in order, and only the first failure is shown as a toast. The result is true only
     * if every check passes.
     */
    private boolean validateInput() {
        boolean result = false;
        String loginAccount = usernameInput.getText().toString();
        if (loginAccount.contains("@")) {
            String[] info = loginAccount.split("@");
            // A missing or non-numeric part after "@" gives orgId 0. For example, "123456789@"
            // splits to one element, so reading info[1] throws and is caught.
            try {
                orgId = Integer.parseInt(info[1]);
            } catch (RuntimeException e) {
                orgId = 0;
            }
            // For "@", split returns an empty array, so the account becomes empty. For "@5001",
            // the first element is empty, so "username empty" is reported.
            loginAccount = info.length > 0 ? info[0] : "";
        }

        if (loginAccount.length() == 0) {
            ToastUtils.showToast(context, "用户名不可为空");
        } else {
            loginAccount = DateRangeUtils.normalizeNumber(loginAccount);
            // After normalizeNumber, the account must be all digits and 7 to 11 characters long
            // inclusive, so 12 digits is rejected.
            if (!DateRangeUtils.isNumeric(loginAccount) || loginAccount.length() < 7 || loginAccount.length() > 11) {
                ToastUtils.showToast(context, "请输入正确的手机号或UM号");
            } else {
                if (orgId == 0) {
                    ToastUtils.showToast(context, "组织号不可为空");
                } else {
                    String loginPassword = passwordInput.getText()
                            .toString();
                    if (loginPassword.length() == 0) {
                        ToastUtils.showToast(context, "密码不可为空");
                    } else {
                        // The password must be 6 to 16 characters long inclusive.
                        if (loginPassword.length() > 16
                                || loginPassword.length() < 6) {
                            ToastUtils.showToast(context, "密码长度为6~16位");
                        } else {
                            result = true;// validate success;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onLoginResult(int type, int state, EnterpriseInfoBean enterpriseInfoBean,
                  String phone, int prepaidflag) {
        // Every result cancels the pending timeout, including results that are otherwise ignored.
        handler.removeMessages(1);
        // Success needs no prior timeout, type 12, state 0 and a bean. The same auto-login gate as
        // the failure branch also applies.
        if (!loginPending && type == 12 && state == 0 && enterpriseInfoBean != null
                && (!loginFailed || isNewRegister)) {
            int entOrgId = enterpriseInfoBean.getOrgId();
            int entUmid = enterpriseInfoBean.getUmid();
            orgId = entOrgId;
            SettingsStore.getInstance().saveOrgId(context, orgId);
            app.saveLong("LastOrg", (long) orgId);
            MyApp.instance.protocols.contactProtocol.refresh();
            // A stored row for this organization is deleted and replaced by the new bean. The new
            // bean keeps the stored row's umid, while entUmid was read before that swap.
            List<EnterpriseInfoBean> db_list_orgid = MyApp.db.findAllByWhere(EnterpriseInfoBean.class, "orgId=" + entOrgId);
            if (db_list_orgid.size() > 0) {
                EnterpriseInfoBean eb = db_list_orgid.get(0);
                MyApp.db.deleteById(EnterpriseInfoBean.class, eb.getId());
                enterpriseInfoBean.setUmid(eb.getUmid());
                MyApp.db.save(enterpriseInfoBean);
            } else {
                MyApp.db.save(enterpriseInfoBean);
            }
            SettingsStore.getInstance().saveEnterprise(context, enterpriseInfoBean);
            app.enterpriseInfo = enterpriseInfoBean;
            app.loginSuccess = true;
            // The cached location is cleared only when the user id reported by the server differs
            // from the current one.
            if (entUmid != AppContext.getInstance().getUser().getUmid()) {
                app.lastLocation = "";
                app.lastLocationX = 0;
                app.lastLocationY = 0;
            }
            AppContext.getInstance().getUser().setUmid(entUmid);
            app.networkType = NetworkUtil.getNetworkType(app);
            app.updateNetworkType(context);
            // These keys are what onCreate reads to decide on an automatic login at the next
            // start.
            app.saveLong("LastUmid", (long) entUmid);
            app.saveLong("LastOrg", (long) entOrgId);
            app.saveLong("LastLoginOrg", (long) entOrgId);
            app.saveString("LastLoginAccount", lastLoginAccount);
            app.saveString("LastLoginAccountPwd", lastLoginPassword);
            lastCompany = enterpriseInfoBean.getShortname();
            app.saveString(lastCompanyKey
                    , lastCompany);
            ConfigManager.getInstance().saveAccount(entOrgId, entUmid);
            MyApp.loggedIn = true;
            // A prepaidflag of 0 marks the app as prepaid; any other value clears it.
            if (prepaidflag == 0) {
                app.prepaid = true;
            } else {
                app.prepaid = false;
            }
            // The rest of the success handling runs through message 2 on the handler.
            handler.obtainMessage(2, enterpriseInfoBean)
                    .sendToTarget();
        } else if (!loginFailed || isNewRegister) {
            if (isNewRegister) {
                app.isAutoLogin = false;
            }
            needsReload = true;
            loginFailed = false;
            app.saveLong("LastOrg", 0L);
            handler.sendEmptyMessage(3);
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    resetLoginButton();
                    break;
                case 1:// 登录操作超时， 都提示的登录失败
                    // Marking the login as pending means a result arriving after the timeout is
                    // not applied as a success.
                    loginPending = true;
                    resetLoginButton();
                    ToastUtils.showToast(context, "账号或密码错误");
                    break;
                case 2:// 登录成功
                    EnterpriseInfoBean enterpriseInfoBean = (EnterpriseInfoBean) msg.obj;
                    onLoginSuccess(enterpriseInfoBean);
                    break;

                case 3:
                    resetLoginButton();
                    break;
                case 4:
                    needsReload = false;
                    resetLoginButton();
                    break;
                case 6:
                    // The list is posted by postEnterpriseList.
                    buildAccountList((List<EnterpriseSimpleBean>) msg.obj);
                    break;
            }
        }
    };

    private AccountListener accountListener = new AccountListener() {
        @Override
        public void clickRL(View parent, String account) {
        }

        @Override
        public void clickArrow(View v, List<AccountBean> dataList) {
            if (accountPopup.isShowing) {
                accountPopup.dismiss();
            } else {
                accountPopup.show(v);
            }
        }

        // If the deleted account is the one currently typed, the fields are cleared. It is then
        // stored with an empty password and company and removed from the map and list. position
        // must index accountList.
        @Override
        public void btnDelete(AccountBean o, List<AccountBean> allDatas, int position) {
            // 判断是否是当前账号
            String currentAccount = usernameInput.getText().toString();
            if (DateRangeUtils.isNotEmpty(currentAccount)) {
                if (currentAccount.equals(o.getAccount())) {
                    // 当前账号
                    usernameInput.setText("");
                    passwordInput.setText("");
                }
            }
            AccountStore.saveAccount(o.getAccount(), "", "");
            accountMap.remove(o.getAccount());
            if (accountList != null) {
                accountList.remove(position);
            }

            accountPopup.setAccounts(accountList);
            if (orgPopup != null) {
                orgPopup.setAccounts(accountList);
            }
            // Once no accounts are left, the cloud setting entry is shown and the popup closes.
            if (accountList.size() == 0) {
                cloudSettingText.setVisibility(View.VISIBLE);
                accountPopup.dismiss();
            }
        }
    };
    /**
     * 企业列表弹出框的监听器
     */
    private OrgListener orgListener = new OrgListener() {
        @Override
        public void clickRL(View parent, String account) {
        }

        @Override
        public void clickArrow(View v, List<AccountBean> dataList) {
            if (orgPopup.isShowing) {
                orgPopup.dismiss();
            } else {
                orgPopup.show(v);
            }
        }

        // Deleting from the organization popup changes nothing here.
        @Override
        public void btnDelete(AccountBean o, List<AccountBean> allDatas, final int position) {
        }
    };
    private AccountSelectListener accountSelectListener = new AccountSelectListener() {
        @Override
        public void onSelect(String account, String password, String company) {
            // Fills both fields. The organization label changes only when a company name is given.
            usernameInput.setText(account);
            passwordInput.setText(password);
            if (DateRangeUtils.isNotEmpty(company)) {
                orgNameText.setText(company);
            }
        }
    };
    private OrgSelectListener orgSelectListener = new OrgSelectListener() {
        @Override
        public void onSelect(String account, String password, String company) {
            usernameInput.setText(account);
            passwordInput.setText(password);
            if (DateRangeUtils.isNotEmpty(company)) {
                orgNameText.setText(company);
            }
        }
    };

    private void registerLoginListener() {
        // One entry per class name, so registering again replaces the earlier entry instead of
        // adding a second one.
        app.protocols.loginProtocol.listeners.put(simpleClassName, this);
    }

    private void unregisterLoginListener() {
        app.protocols.loginProtocol.listeners.remove(simpleClassName);
    }

    final void resetLoginButton() {
        loginButton.setText("登录");
        loginButton.setClickable(true);
    }

    private void onLoginSuccess(EnterpriseInfoBean enterpriseInfoBean) {
        // The credentials are saved to the store on every success message, even when the gate
        // below skips the rest.
        AccountStore.saveAccount(lastLoginAccount, lastLoginPassword,
                lastCompany);
        if (!loginFailed || isNewRegister) {
            saveEnterpriseInfo(enterpriseInfoBean);
            enterMain();
            ActivateMainActivity.setActivated(true);
            MyApp.instance.loginCompleted = true;
            // 切换账号后删除本地短信记录
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String urlWhere = "";
                        List<Messagebean> Msgs = MyApp.db.findAllByWhere(Messagebean.class, urlWhere);
                        if (Msgs.size() > 0) {
                            for (Messagebean mb : Msgs) {
                                MyApp.db.deleteById(Messagebean.class, mb.getId());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 读取注册结果并填入账号密码
     */
    private void applyRegisterResult(Intent data) {
        if (data != null) {
            // Reads the serialized bean put in the result intent; nothing is filled in if it is
            // missing.
            EnterpriseInfoBean cloudEnterpriseBean = (EnterpriseInfoBean) data.getSerializableExtra("enterpriseInfo");
            if (cloudEnterpriseBean != null) {
                String orgName = cloudEnterpriseBean.getShortname();
                String orgPass = cloudEnterpriseBean.getControlPwd();
                int orgid = cloudEnterpriseBean.getOrgId();
                // The form is filled with "createPhone@orgid" and the control password, which are
                // also saved to the store and map under that key.
                usernameInput.setText(cloudEnterpriseBean.getCreatePhone() + "@" + orgid);
                orgId = orgid;
                passwordInput.setText(orgPass);
                showRegisterTips(orgName, orgid);
                String login_name = usernameInput.getText().toString();//当前注册成功的user
                AccountStore.saveAccount(login_name, orgPass, orgName);
                if (accountMap == null) {
                    accountMap = new HashMap<>();
                }
                accountMap.put(login_name, new AccountBean(login_name, orgPass, orgName));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The two request codes are checked separately, and each needs its own result code.
        if (requestCode == requestCodeEnterprise
                && resultCode == 257) {
            applyRegisterResult(data);
        }
        if (requestCode == requestCodeLogin && resultCode == 1214) {
            // 带账号密码返回数据
            String accountName = data.getStringExtra("username");
            String password = data.getStringExtra("pasword");
            loginWithAccount(accountName, password);
        }
    }

    static void stopSync() {
        // Runs only when the service exists. A failure to stop sync is printed and does not
        // prevent the state update.
        if (UMService.instance != null) {
            try {
                MyApp.instance.syncManager.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            UMService.instance.updateState(1);
        }
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single exit item with id 0, handled in onMenuItemSelected.
        menu.add(0, 0, 0, R.string.exit);
        return super.onCreateOptionsMenu(menu);
    }

    /* Handles item selections */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                ToastUtils.cancelAll();
                // Stopping sync, resetting the session and stopping the service run off the main
                // thread.
                TaskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        stopSync();
                        app.resetSession();
                        miniStopService();
                    }
                });
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    final void enterMain() {
        // The session is reset and this screen finished before the next one starts; finish does
        // not stop the startActivity calls below.
        SessionManager.getInstance(context).reset();
        app.resetSession();
        finish();
        WarningService.startWarnningService(context);
        try {
            // A new registration on a prepaid account with the permission opens the staff guide in
            // first-login mode; every other case opens the main screen. If hasPermission throws,
            // neither screen is started.
            if (ToastUtils.hasPermission(context, 2, false) && MyApp.instance.prepaid && isNewRegister) {
                NewAddStaffActivity.guideDismissed = false;
                Intent intent = new Intent(context,
                        NewAddStaffActivity.class);
                intent.putExtra("isFirstLogin", true);
                startActivity(intent);
            } else {
                Intent mainIntent = new Intent(context,
                        MainActivity.class);
                startActivity(mainIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Static so it can be called without an activity. When no app instance exists, one is created
     * to hold the enterprise.
     */
    public static void saveEnterpriseInfo(EnterpriseInfoBean enterpriseInfoBean) {
        if (enterpriseInfoBean != null) {
            if (MyApp.instance == null) {
                MyApp.instance = new MyApp();
            }
            MyApp.instance.enterpriseInfo = enterpriseInfoBean;
            try {
                List<EnterpriseInfoBean> enterpriseInfoList = MyApp.db
                        .findAllByWhere(EnterpriseInfoBean.class,
                                "orgId=" + enterpriseInfoBean.getOrgId());
                // Works as an upsert by orgId: a new row is saved, or the first match's id is
                // reused so the update overwrites it.
                if (enterpriseInfoList.isEmpty()) {
                    MyApp.db.save(enterpriseInfoBean);
                } else {
                    enterpriseInfoBean.setId(enterpriseInfoList.get(0).getId());
                    MyApp.db.update(enterpriseInfoBean);
                }
                SettingsStore.getInstance().saveOrgId(MyApp.instance,
                        enterpriseInfoBean.getOrgId());
                SettingsStore.getInstance().saveShortName(MyApp.instance,
                        enterpriseInfoBean.getShortname());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void onAutoLoginSuccess() {
        // Copies the current organization into both last-org keys, so the next start logs in
        // automatically.
        Logger.log("elogin", "autoLoginSuccessAction>>>>>>>>>>");
        MyApp.instance.loginCompleted = true;
        MyApp.instance.saveLong("LastOrg",
                (long) MyApp.instance.getOrgId());
        MyApp.instance.saveLong("LastLoginOrg",
                (long) MyApp.instance.getOrgId());
        stopSync();
        refreshAfterLogin();
    }

    private void startUmService() {
        if (UMService.instance == null) {
            startService(new Intent(context, UMService.class));
        }
    }

    private static void refreshAfterLogin() {
        // Sets the user's status and the service state, then refreshes contacts; a refresh failure
        // is printed and ignored.
        AppContext.getInstance().getUser().setStatus(0);
        if (UMService.instance != null) {
            UMService.instance.updateState(1);
        }
        try {
            MyApp.instance.protocols.contactProtocol.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param phoneNumber
     * @param password    登录逻辑调用
     */
    @SuppressLint("CommitPrefEdits")
    private void loginWithAccount(String phoneNumber, String password) {
        // Expects "account@orgId" with no validation, so text without "@" throws when parsed. It
        // turns auto-login off for the next launch, marks an experience account, and arms a 5000
        // ms timeout (15000 - 10000).
        loginButton.setText("loading...");
        saveLoginFlag(false);
        saveExperAccountFlag(true);

        String loginAccount = phoneNumber;
        lastLoginAccount = phoneNumber;
        orgId = Integer.parseInt(loginAccount.split("@")[1]);
        loginAccount = loginAccount.split("@")[0];
        String loginPassword = password;
        lastLoginPassword = password;
        try {
            app.protocols.loginProtocol.sendLogin(orgId,
                    0,
                    5,
                    loginAccount, loginPassword, "", false, 0);
            loginButton.setClickable(false);
            // The timeout is armed only when sending succeeds; a failure resets the button at once
            // through message 0.
            handler.sendEmptyMessageDelayed(1, loginTimeoutMs - 10000);
        } catch (Exception e) {
            handler.sendEmptyMessage(0);
            e.printStackTrace();
        }
        hideKeyboard();                                                     //收软键盘
    }

    @SuppressLint("CommitPrefEdits")
    private void saveLoginFlag(boolean isLogin) {
        SharedPreferences sharedPreferences = getSharedPreferences("restartlogin.txt",
                MODE_PRIVATE); //私有数据
        Editor editor = sharedPreferences.edit();// 获取编辑器
        editor.putBoolean("islogin", isLogin);
        // commit writes synchronously; onCreate reads this "islogin" value to decide on
        // auto-login.
        editor.commit();// 提交修改
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // NetworkUtil is told about the back key, and the default handling still runs
                // afterwards.
                NetworkUtil.onBackKey();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void postEnterpriseList(List<EnterpriseSimpleBean> groups_ids) {
        // Can be called from any thread; the list is handled on the main thread through message 6.
        handler.obtainMessage(6, groups_ids).sendToTarget();
    }

    @SuppressLint("CommitPrefEdits")
    private void saveExperAccountFlag(boolean flag) {
        SharedPreferences sharedPreferences = getSharedPreferences("restartlogin.txt",
                MODE_PRIVATE); //私有数据
        Editor editor = sharedPreferences.edit();// 获取编辑器
        // Stored under "isExperAccount" in the same preference file as the login flag.
        editor.putBoolean("isExperAccount", flag);
        editor.commit();
    }


    private void buildAccountList(List<EnterpriseSimpleBean> groups_ids) {
        // Only one "@" is ever appended, so repeated calls keep the same prefix.
        if (!accountPrefix.endsWith("@")) {
            accountPrefix += "@";
        }

        if (accountList == null) {
            accountList = new ArrayList<>(8);
        }
        // The list is refilled in place, but the popups are not refreshed here. For organizations
        // 5001 and 5002, it gets "@5001" and "@5002" with empty passwords; null entries are
        // skipped.
        accountList.clear();
        for (EnterpriseSimpleBean esi :
                groups_ids) {
            if (esi != null) {
                String account = accountPrefix + esi.getOrgId();
                accountList.add(new AccountBean(account, "", esi.getShortName()));
            }
        }
    }


    private void watchKeyboard() {
        // onResume calls this every time, so the early return keeps a single layout listener.
        if (keyboardListener != null) {
            return;
        }
        try {
            final View activityRoot = findViewById(R.id.enterlogin_all);
            ViewTreeObserver viewTreeObserver = activityRoot.getViewTreeObserver();
            keyboardListener = new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A gap of more than 100 pixels between the root view and the login layout is
                    // treated as the keyboard being open. For example, 1920 - 1100 = 820, so the
                    // middle section is hidden and the image area shown.
                    int heightDiff = activityRoot.getRootView().getHeight() - activityRoot.getHeight();
                    if (heightDiff > 100) {
                        middleLayout.setVisibility(View.GONE);
                        imageLayout.setVisibility(View.VISIBLE);
                    } else {
                        // 软键盘不可见
                        middleLayout.setVisibility(View.VISIBLE);
                        imageLayout.setVisibility(View.GONE);
                    }
                }
            };
            viewTreeObserver.addOnGlobalLayoutListener(keyboardListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadLogo(String logourl) {

        Bitmap bitmap = null;
        // 加载更改图像
        try {
            // A lookup that throws is handled like a cache miss.
            bitmap = app.imageCache.getBitmap(logourl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            logoImage.setImageBitmap(bitmap);
        } else {
            // Falls back to the default icon when no cached bitmap exists.
            logoImage.setImageResource(R.drawable.login_icon);
        }
    }

}
