/*
 * Verifies a phone number by SMS code as a registration step, then moves on to RegOrgInfo. Tapping
 * the code button checks the number, locks the inputs, shows a progress dialog, arms a 15 s
 * timeout and sends the code request; tapping next checks number and code, then sends the
 * activation request with its own 15 s timeout. The request objects report back through callbacks
 * registered in onResume, which forward results as messages to mHd, where all UI changes happen.
 * After a code is sent, a Timer counts down 60 s and posts its ticks to the same handler, with
 * count as the state both sides share.
 */
package cn.beldano.enterprise.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.protocol.Protocol_GetVerificationCode;
import cn.beldano.um3.protocol.Protocol_VerificationCodeActivate;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册之手机号验证
 */

public class RegInfo extends BaseActivity implements View.OnClickListener,
		Protocol_GetVerificationCode.EventHandler,
		Protocol_VerificationCodeActivate.EventHandler {

	/**
	 * Label the code button returns to after every reset.
	 */
	private static final String GetCodeString = "获取验证码";
	private final String Tag = "RegInfo";
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static RegInfo act = null;

	private Dialog progressBar = null;
	/**
	 * True between onResume and onPause; it gates both mHd and showProgress.
	 */
	private boolean isActivityAlive = false;
	
	/**
	 * Messages that arrive while the screen is paused are dropped, except the resets 4 to 6.
	 * Every other message first closes the progress dialog.
	 */
	private Handler mHd = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (isActivityAlive == false && msg.what != 4 && msg.what != 5 && msg.what != 6) {
				return;
			}
			// Countdown ticks also pass through here, so the dialog cannot stay open past any
			// reply, timeout or tick.
			dismissProgressbar();
			switch (msg.what) {
			case 0:// 正在获取验证码倒数
				// count equals 60 only while no countdown runs, so the first 0 (the success result
				// forwarded by onGetVerificationCode) starts the timer, and later ticks just show
				// the remaining seconds, for example 59 after the first second.
				if (count == 60) {
					startCodeTimer();					
					getCodeTv.setEnabled(false);
					UIToolKit.showToastShort(RegInfo.this, "验证码已发送，请注意查收！");
					getCodeTv.setText("60秒后获取");
				} else {
					getCodeTv.setText(count + "秒后获取");
				}
				break;
			case 1:
				UIToolKit.showToastShort(RegInfo.this, "获取验证码失败！");
				phoneEt.setEnabled(true);
				getCodeTv.setEnabled(true);
				getCodeTv.setText(GetCodeString);
				break;
			case MSG_CODE:
				codeEt.setText((String) msg.obj);
				getCodeTv.setEnabled(false);
				getCodeTv.setText("已获取");
				break;
			case 3:// 注册
			{
				String tip = (String) msg.obj;
				if(StringToolKit.notBlank(tip)){
					UIToolKit.showToastShort(RegInfo.this, tip);
				}
				// arg1 carries the activation result and arg2 the umid; only result 0 stores both
				// with the typed phone and moves on, while any other result unlocks the inputs.
				if (msg.arg1 == 0) {
					MConfiguration.getInstance().saveRegisterUmid(msg.arg2);//保存个人信息
					MConfiguration.getInstance().saveRegisterPhone(phoneEt.getText().toString());
					startActivity(new Intent(RegInfo.this, RegOrgInfo.class));
					finish();
				}				
				else {
					phoneEt.setEnabled(true);
					getCodeTv.setEnabled(true);
					getCodeTv.setText(GetCodeString);
				}
				break;
			}
			case 4: // 验证超时
				UIToolKit.showToastShort(RegInfo.this, "验证超时！");
				phoneEt.setEnabled(true);
				getCodeTv.setEnabled(true);
				getCodeTv.setText(GetCodeString);
				break;
			case 5://获取验证码超时
				UIToolKit.showToastShort(RegInfo.this, "获取验证码超时！");
				phoneEt.setEnabled(true);
				getCodeTv.setEnabled(true);
				getCodeTv.setText(GetCodeString);
				break;
			case 6://重置按钮显示
				phoneEt.setEnabled(true);
				getCodeTv.setEnabled(true);
				getCodeTv.setText(GetCodeString);
				break;
			default:
				break;
			}
		};
	};
	
	
	private TitlePanel titlePanel;
	private EditText phoneEt;
	private EditText codeEt;
	private TextView getCodeTv;
	private Button nextBtn;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		initPageAndViews();
		// The phone field is filled from the SIM once, so a number typed after that stays.
		String pNumSIM = MobileToolKit.getNativePhoneNumber(this);
		if (StringToolKit.notBlank(pNumSIM)) {
			phoneEt.setText(StringToolKit.remove86(pNumSIM));
		}
		setViewsListener();
	}
	@Override
	protected void onResume() {
		super.onResume();

		isActivityAlive = true;
		// The two request objects reach this screen through these maps under Tag, and only while
		// it is resumed.
		app.getVerificationCode.ehMap.put(Tag, this);
		app.VerificationCodeActivate.ehMap.put(Tag, this);

		// On every resume any typed code is cleared.
		codeEt.setText("");
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityAlive = false;
		app.getVerificationCode.ehMap.remove(Tag);
		app.VerificationCodeActivate.ehMap.remove(Tag);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so its timer thread no longer posts ticks to mHd.
		cancleTimer();
		// The resets 4 to 6 are handled while paused, so none may reach a later screen.
		mHd.removeCallbacksAndMessages(null);
		act = null;
	}

	/**
	 * 初始化界面和控件
	 * */
	private void initPageAndViews() {
		setContentView(R.layout.new_register_info);
		titlePanel = new TitlePanel(this);
		titlePanel.setTtile("手机号验证");
		titlePanel.doLeft(true);
		titlePanel.doRight(false);
		phoneEt = (EditText) findViewById(R.id.input_phone);
		codeEt = (EditText) findViewById(R.id.input_code);
		getCodeTv = (TextView) findViewById(R.id.validateCode);
		nextBtn = (Button) findViewById(R.id.nextBtn);
	}

	/**
	 * 添加监听
	 * */
	private void setViewsListener() {
		getCodeTv.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.validateCode) {
			String pNum = phoneEt.getText().toString();
			if (StringToolKit.isMoblieNumber(pNum)) {
				phoneEt.setEnabled(false);
				getCodeTv.setEnabled(false);
				getCodeTv.setText("正在获取");
				showProgress("正在获取...");
				// 获取验证码超时处理
				mHd.sendEmptyMessageDelayed(5, 15*1000);
				app.getVerificationCode.getVerificationCode(pNum, 0); // 发送请求
			} else {
				UIToolKit.showToastShort(this, "请输入正确的手机号！");
			}
		} else if (i == R.id.nextBtn) {
			String phone = phoneEt.getText().toString();
			if (!StringToolKit.isMoblieNumber(phone)) {
				UIToolKit.showToastShort(this, "手机号码错误请重新输入！");
				return;
			}
			String code = codeEt.getText().toString();
			if (StringToolKit.isBlank(code)) {
				UIToolKit.showToastShort(this, "验证码不可为空！");
			} else if (!StringToolKit.isOnlyNum(code)) {
				UIToolKit.showToastShort(this, "请输入数字验证码！");
			} else {
				app.VerificationCodeActivate.verificationCodeActivate(phone,
						code, 0, "", 0);
				// Stopping the countdown here keeps its final message 6 from unlocking the code
				// button while verification runs.
				cancleTimer();
				showProgress("正在验证...");
				// Message 4 fires after 15 s unless onVerificationCodeActivate removes it first.
				mHd.sendEmptyMessageDelayed(4, 15*1000);
			}
		} else if(i == R.id.titlebar_left_button){
			// The title bar's left button leads back to the enterprise login screen and closes
			// this one.
			startActivity(new Intent(this,LoginEnterprise.class));
			finish();
		}
	}

	// 注册回调 VerificationCodeActivate.EventHandler
	@Override
	public void onVerificationCodeActivate(int result, int umid) {
		// Removing the pending timeout keeps it from resetting the screen after this reply;
		// results outside 0 to 3 keep the unknown-error tip.
		mHd.removeMessages(4);
		String tipInfo = "未知错误！";
		switch (result) {
		case 0:
			tipInfo = "验证成功！";
			break;
		case 1:
			tipInfo = "验证失败！";
			break;
		case 2:
			tipInfo = "验证码不存在！";
			break;
		case 3:
			tipInfo = "验证码已过期！";
			break;
		}
		// Posting through mHd moves UI work onto the main thread the handler was created on, with
		// result in arg1 and umid in arg2.
		mHd.obtainMessage(3, result, umid, tipInfo).sendToTarget();
	}

	// 获取验证码回调
	@Override
	public void onGetVerificationCode(int result) {
		// result itself becomes the message code: 0 starts the countdown, and 1 shows the failure
		// and unlocks the inputs.
		mHd.removeMessages(5);
		mHd.sendEmptyMessage(result);
	}

	/**
	 * Message code the SMS observer uses to hand a found code to mHd, which writes it into the
	 * code field.
	 */
	private final int MSG_CODE = 2;
	private SMSContentObserver smsContentObserver = null;

	private void registerSmsObserver() {
		if (smsContentObserver == null) {
			smsContentObserver = new SMSContentObserver(mHd, this, MSG_CODE);
		}
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms"), true, smsContentObserver);
	}

	private void unRegisterSmsObserver() {
		if (smsContentObserver != null) {
			getContentResolver().unregisterContentObserver(smsContentObserver);
		}
	}

	/**
	 * Takes the four characters after the first full-width colon, so "验证码：1234。" gives "1234".
	 * Without a colon, or with fewer than four characters after it, there is no code: null.
	 */
	private String getCode(String msgInfo) {
		int index = msgInfo.indexOf("：");
		if (index < 0 || msgInfo.length() < index + 5) {
			return null;
		}
		String code = msgInfo.substring(index + 1, index + 5);
		// A blank four-character slice is returned as an empty string, not null, so it still
		// counts as a found code.
		if (StringToolKit.isBlank(code)) {
			code = "";
		}
		return code;
	}

	/**
	 * 短信监听
	 * */
	private class SMSContentObserver extends ContentObserver {
		private Uri uri = Uri.parse("content://sms/inbox");
		private Handler mHandler;
		private Context mContext;
		private int mMsgCode;

		private ContentResolver mResolver;

		public SMSContentObserver(Handler handler) {
			super(handler);
			mHandler = handler;
		}

		public SMSContentObserver(Handler handler, Context context, int msgCode) {
			super(handler);
			mHandler = handler;
			mContext = context;
			mMsgCode = msgCode;
			mResolver = mContext.getContentResolver();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			String[] proj = new String[] { "_id", "address", "body", "type" };
			// Only the newest inbox row, by date descending, is read, and a message goes out only
			// when getCode finds a code in its body.
			Cursor c = mResolver.query(uri, proj, null, null, "date desc");
			if (c != null) {
				if (c.moveToFirst()) {
					String msgBody = c.getString(c.getColumnIndex("body"));
					int _id = c.getInt(c.getColumnIndex("_id"));
					String number = c.getString(c.getColumnIndex("address"));
					String type = c.getString(c.getColumnIndex("type"));
					Message msg = Message.obtain();
					msg.what = mMsgCode;
					msg.obj = getCode(msgBody);
					if (msg.obj != null) {
						mHandler.sendMessage(msg);
					}
				}
			}
		}
	}

	private void showProgress(String info) {
		// Nothing is shown while paused, and the tip is set only when the dialog is first shown,
		// so a dialog that is already showing keeps its old text.
		if (isActivityAlive) {
			if (progressBar == null) {
				progressBar = new Dialog(this, R.style.Dialog_Fullscreen);
				progressBar.setContentView(R.layout.fullscreenprogressbar);
			}
			if (progressBar != null && !progressBar.isShowing()) {
				progressBar.show();
				if (StringToolKit.notBlank(info)) {
					TextView tip = (TextView) progressBar
							.findViewById(R.id.progressTip);
					if (tip != null) {
						tip.setText(info);
					}
				}
			}
		}
	}

	private void dismissProgressbar() {
		if (progressBar != null && progressBar.isShowing()) {
			progressBar.dismiss();
		}
	}

	private Timer mTimer = null;
	/**
	 * Seconds left in the countdown; 60 means idle, and the handler checks for that value on
	 * message 0.
	 */
	private int count = 60;
	
	/**
	 * A cancelled Timer cannot schedule again, so it is dropped here and startCodeTimer builds a
	 * new one.
	 */
	private void cancleTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		count = 60;
	}

	/**
	 * Ticks every second after a one-second delay: 60 ticks count from 60 down to 0, and the 61st
	 * resets count, cancels only this task (keeping mTimer) and sends 6 to restore the button.
	 */
	private void startCodeTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		count = 60;
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (count > 0) {
					count--;
					mHd.sendEmptyMessage(0);
				} else {
					count = 60;
					cancel();
					mHd.sendEmptyMessage(6);
				}
			}
		}, 1000, 1000);
	}
}
