/*
 * Screen for setting a new login password, with a skip button and a "don't prompt again" toggle.
 * While resumed it is registered by simple class name as a listener on the staff protocol. Confirm
 * validates the input, shows a progress dialog, looks up the staff record and sends a
 * change-password request, then posts message 2 after 15 seconds. onPasswordChanged closes the
 * dialog, stores the new password and posts message 1 on success, or posts message 3 when method
 * is -1.
 */
package cn.beldano.version_enterprise.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.listener.SetPassCallback;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.dao.StaffDao;
import cn.beldano.version_enterprise.db.settings.SettingsStore;

public class SetPassActivity extends BaseActivity implements View.OnClickListener, SetPassCallback {

	EditText pwdInput;
	/**
	 * 输入框右侧眼睛
	 */
	private ImageView pwdMask;
	/**
	 * 头部显示栏
	 */
	private TitleBar titleBar;
	/**
	 * 登录id显示栏
	 */
	private TextView accountText;
	/**
	 * 下次不再提示
	 */
	private TextView tipText;
	/**
	 * 确定按钮
	 */
	private Button sureButton;

	/**
	 * Set in onCreate before initViews and bindListeners, which pass it as context and click
	 * listener.
	 */
	private SetPassActivity instance;

	ProgressDialog progressDialog;

	private String className = null;

	View rootView = null;

	/**
	 * 下次不在提示是否被选中
	 */
	private boolean checked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(context).inflate(R.layout.set_pass_activity, null);
		setContentView(rootView);
		instance = this;
		className = getClass().getSimpleName();

		initViews();
		bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();

		register();
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregister();

		// Only true is written, so unchecking later never clears a stored true.
		if (checked) {
			SettingsStore mSettingsStore = SettingsStore.getInstance();
			mSettingsStore.setNoPrompt(context, checked);
		}

	}

	/**
	 * 清除缓存回调
	 */
	private void unregister() {
		myApp.protocols.staffProtocol.listeners.remove(className);
	}

	/**
	 * 注册缓存回调
	 */
	private void register() {
		myApp.protocols.staffProtocol.listeners.put(className, this);
	}

	private void bindListeners() {
		titleBar.rightButton.setOnClickListener(instance);
		sureButton.setOnClickListener(instance);
		tipText.setOnClickListener(instance);

		pwdMask.setOnTouchListener(new PwdTouchListener(instance));
	}

	private void initViews() {
		titleBar = new TitleBar(instance);
		titleBar.setTitle("\u8bbe\u7f6e\u5bc6\u7801");
		titleBar.setRightButtonText("\u8df3\u8fc7");
		titleBar.setLeftButtonVisible(false);

		tipText = (TextView) findViewById(R.id.tv_tip);
		pwdInput = (EditText) findViewById(R.id.input_pwd);
		pwdMask = (ImageView) findViewById(R.id.pwd_mask);
		accountText = (TextView) findViewById(R.id.tv_showaccount);
		// Combines the LastLoginAccount setting with the enterprise short name; enterpriseInfo
		// must already be loaded when the screen is created.
		accountText.setText("\u5e10\u53f7\uff1a" + myApp.getSetting("LastLoginAccount") + "(" + MyApp.instance.enterpriseInfo.getShortname() + ")");
		sureButton = (Button) findViewById(R.id.btn_sure);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:

			if (validatePassword()) {

				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle("\u63d0\u793a");
				progressDialog.setMessage("\u6b63\u5728\u4fee\u6539\u5bc6\u7801...");
				progressDialog.show();

				StaffInfoBean staffInfoBean = StaffDao.getStaff(AppContext.getInstance().getLoginInfo().getOrgId(), getUserId());
				
				// A null staff number is sent as an empty string; the old password comes from the
				// LastLoginAccountPwd setting, and message 2 is queued after 15000 ms.
				myApp.protocols.staffProtocol.changePassword(staffInfoBean.getStaffNo() != null ? staffInfoBean.getStaffNo() : "", myApp.getSetting("LastLoginAccountPwd"), pwdInput.getText().toString());

				// 超时处理
				handler.sendEmptyMessageDelayed(2, 15000);

			}

			break;
		case R.id.titlebar_right_button:
			// Skipping reports RESULT_OK without sending any request.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.tv_tip:
			// 如果选中，显示状态为选中
			if (!checked) {
				// The icon reflects the state after the flip below: unchecked draws btn_check_s,
				// then checked becomes true; setBounds is needed because setCompoundDrawables does
				// not size drawables itself.
				Drawable icon = getResources().getDrawable(R.drawable.btn_check_s);
				icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
				tipText.setCompoundDrawables(icon, null, null, null);
			} else {
				Drawable icon = getResources().getDrawable(R.drawable.btn_check_n);
				icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
				tipText.setCompoundDrawables(icon, null, null, null);
			}
			checked = !checked;

			break;
		default:
			break;
		}
	}

	/**
	 * 判断密码格式是否合法
	 */
	private boolean validatePassword() {
		// Length must be 6 to 16 inclusive, e.g. 5 characters fail and 16 pass.
		if (pwdInput.getText().toString().length() < 6 || pwdInput.getText().toString().length() > 16) {
			ToastUtils.showToast(context, "\u5bc6\u7801\u957f\u5ea6\u4e3a6-16\u4f4d\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\uff01");
			return false;
		}
		// Rejects input that is all digits or has no digit: "123456" and "abcdef" fail, "abc123"
		// passes, and symbols are not checked.
		boolean isNumeric = TextUtils.isDigitsOnly(pwdInput.getText().toString()) || !pwdInput.getText().toString().matches(".*\\d.*");
		if (isNumeric) {
			ToastUtils.showToast(context, "\u5bc6\u7801\u5fc5\u987b\u4e3a\u6570\u5b57\u548c\u5b57\u6bcd\u7ec4\u5408\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u5bc6\u7801\uff01");
			return false;
		}
		return true;
	}

	private Handler handler = new SetPassHandler(this);

	@Override
	public void onPasswordChanged(int method, int code, String msg) {
		// Guarded so a callback after the dialog is gone, or before it was created, does not fail.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// -1 表示网络错误
		if (method != -1) {

			// Any other code with a valid method posts nothing; only the dialog is closed.
			if (code == 0) {
				// Read from the field at callback time, so the stored password is whatever the
				// field holds then.
				String pwd = pwdInput.getText().toString();
				myApp.putSetting("LastLoginAccountPwd", pwd);
				handler.obtainMessage(1).sendToTarget();
			}

		} else {
			handler.obtainMessage(3).sendToTarget();
		}

	}
}
