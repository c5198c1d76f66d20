/*
 * Checks a phone number with a code the server sends by SMS. onResume registers this activity
 * under TAG with both the send and validate protocols, fills the phone field from the device,
 * clears the code and starts watching the SMS content provider; onPause removes all of these. The
 * code view and the next button check the input, show a progress dialog, post a 15-second timeout
 * message (5 for sending, 4 for validating) and then call the protocol. Each result callback
 * removes its timeout and passes the outcome to handler as a message. instance refers to the live
 * activity from onCreate until onDestroy.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.um3.protocol.SendSmsCodeListener;
import cn.beldano.um3.protocol.ValidateSmsCodeListener;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.NetworkUtil;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import java.util.Timer;

/**
 * 手机号验证页面
 *        1. 自动填充手机号
 *        2. 监听短信获取验证码
 */
public class RegInfo extends BaseActivity implements OnClickListener, SendSmsCodeListener, ValidateSmsCodeListener {
	public static RegInfo instance = null;

	private TitleBar titleBar;
	EditText phoneInput, codeInput;
	TextView validateCodeView;
	private Button nextButton;
	boolean resumed = false;

	private Dialog progressDialog = null;
	private final String TAG = "RegInfo";

	Handler handler = new RegInfoHandler(this);

	private final int SMS_CODE_LENGTH = 4;

	private SmsObserver smsObserver = null;
	private java.util.Timer countdownTimer = null;
	/**
	 * Both cancelCountdown and startCountdown reset this to 60.
	 */
	int countdownSeconds = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		initViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		app.sendSmsCodeProtocol.listeners.put(TAG, this);
		app.validateSmsCodeProtocol.listeners.put(TAG, this);
		// 显示手机号
		String phone = NetworkUtil.getPhoneNumber(this);

		if (DateRangeUtils.isNotEmpty(phone)) {
			phoneInput.setText(DateRangeUtils.normalizePhone(phone));
		}

		// Cleared on every resume, so a code typed before leaving the screen is lost.
		codeInput.setText("");

		registerSmsObserver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		app.sendSmsCodeProtocol.listeners.remove(TAG);
		app.validateSmsCodeProtocol.listeners.remove(TAG);
		unregisterSmsObserver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelCountdown();
		instance = null;
	}

	private void initViews() {
		setContentView(R.layout.new_register_info);
		titleBar = new TitleBar(this);
		titleBar.setTitle("手机号验证");
		titleBar.showLeftButton(true);
		titleBar.showRightButton(false);
		phoneInput = (EditText) findViewById(R.id.input_phone);
		codeInput = (EditText) findViewById(R.id.input_code);
		validateCodeView = (TextView) findViewById(R.id.validateCode);
		nextButton = (Button) findViewById(R.id.nextBtn);

	}

	private void setListeners() {
		validateCodeView.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		findViewById(R.id.titlebar_left_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_left_button:
			startActivity(new Intent(RegInfo.this, LoginEnterprise.class));
			finish();
			break;
		case R.id.validateCode: {
			// Appending "" turns the Editable into a String.
			String phone = phoneInput.getText() + "";
			if (DateRangeUtils.isPhoneNumber(phone)) {
				// This method only disables the phone field and the button; it never enables them
				// again.
				phoneInput.setEnabled(false);
				validateCodeView.setEnabled(false);
				validateCodeView.setText("正在获取");
				showProgress("正在获取...");
				// If no send result comes within 15 seconds, message 5 reaches handler;
				// onSendCodeResult removes it when the result comes first.
				handler.sendEmptyMessageDelayed(5, 15000L);
				app.sendSmsCodeProtocol.send(phone);
			} else {
				ToastUtils.showToast(this, "请输入正确的手机号！");
			}
		}
			break;

		case R.id.nextBtn: {
			String phone = phoneInput.getText() + "";
			if (DateRangeUtils.isPhoneNumber(phone)) {
				String code = codeInput.getText() + "";
				if (DateRangeUtils.isEmpty(code)) {

					ToastUtils.showToast(this, "验证码不可为空！");
				} else {
					if (DateRangeUtils.isNumeric(code)) {
						app.validateSmsCodeProtocol.validate(phone, code);
						// The countdown stops as soon as a code is submitted.
						cancelCountdown();
						showProgress("正在验证...");
						handler.sendEmptyMessageDelayed(4, 15000L);
					} else {
						ToastUtils.showToast(this, "请输入数字验证码！");
					}
				}

			} else {
				ToastUtils.showToast(RegInfo.this, "手机号码错误请重新输入！");
			}
		}
			break;
		}
	}

	@Override
	public void onValidateResult(int status, int platform) {
		// The answer has arrived, so the pending validation timeout (message 4) is dropped.
		handler.removeMessages(4);

		String errorMsg = "未知错误！";

		// Any status outside 0 to 3 keeps the default unknown-error text.
		switch (status) {
		case 0:
			errorMsg = "验证成功！";
			break;
		case 1:
			errorMsg = "验证失败！";
			break;
		case 2:
			errorMsg = "验证码不存在！";
			break;
		case 3:
			errorMsg = "验证码已过期！";
			break;
		}

		// Message 3 carries status in arg1, platform in arg2 and the text in obj.
		handler.obtainMessage(3, status,
				platform, errorMsg).sendToTarget();
	}

	@Override
	public void onSendCodeResult(int status) {
		handler.removeMessages(5);
		// The status value itself becomes the message code.
		handler.sendEmptyMessage(status);
	}

	private void registerSmsObserver() {
		if (smsObserver == null)
			smsObserver = new SmsObserver(RegInfo.this, handler, RegInfo.this,
					SMS_CODE_LENGTH);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms"), true, smsObserver);
	}

	private void unregisterSmsObserver() {
		// The observer object is kept, so the next resume registers the same instance again.
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
		}
	}

	// Takes the four characters after the full-width colon in the SMS text; "" when there are none
	private String extractCode(String result) {
		int index = result.indexOf("：");
		// Example: in "code：1234" the colon is at index 4 and the length 9 reaches 4 + 5, so
		// "1234" is returned; "code：12" is too short and gives "".
		if (index < 0 || result.length() < index + 5) {
			return "";
		}
		String code = result.substring(index + 1, index + 5);
		if (DateRangeUtils.isEmpty(code)) {
			code = "";
		}

		return code;
	}

	private void showProgress(String tip) {

		// No dialog is shown while the activity is paused.
		if (!resumed)
			return;

		if (progressDialog == null) {
			progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
			progressDialog.setContentView(R.layout.fullscreenprogressbar);
		}

		// The dialog is built once and reused; if it is already showing, the new tip is not
		// applied.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();

			if (DateRangeUtils.isNotEmpty(tip)) {
				TextView tipView = (TextView) progressDialog
						.findViewById(R.id.progressTip);
				if (tipView != null)
					tipView.setText(tip);
			}
		}
	}

	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void cancelCountdown() {
		if (countdownTimer != null) {
			// A cancelled Timer cannot schedule tasks again, so it is dropped and startCountdown
			// builds a new one.
			countdownTimer.cancel();
			countdownTimer = null;
		}

		this.countdownSeconds = 60;
	}

	final void startCountdown() {
		if (countdownTimer == null)
			countdownTimer = new java.util.Timer();
		this.countdownSeconds = 60;
		// The first tick comes after one second, then one tick each second.
		countdownTimer.schedule(new CountdownTask(this), 1000, 1000);
	}
}
