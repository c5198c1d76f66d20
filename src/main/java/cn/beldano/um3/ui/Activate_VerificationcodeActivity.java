/*
 * Activates a phone number with a code on one screen. The code button checks the number, asks the
 * getVerificationCode protocol to send a code and starts a one-second Timer countdown. The login
 * button sends number and code to the VerificationCodeActivate protocol. Each request arms a
 * 15-second timeout on verifyHandler that the matching reply removes. Replies and countdown ticks
 * become messages, so VerificationHandler updates the views on the main thread. An SMS receiver
 * fills in the code, and the static pendingPhoneNumber carries the number from request to success
 * handling and into an instance started with a "timertask" extra.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Protocol_GetVerificationCode;
import cn.beldano.um3.protocol.Protocol_VerificationCodeActivate;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//手机激活
//验证码激活
public class Activate_VerificationcodeActivity extends Activity implements Protocol_GetVerificationCode.EventHandler,Protocol_VerificationCodeActivate.EventHandler{

	MyApp app;
	EditText phoneEdit;
	EditText codeEdit;
	Button getCodeButton;
	Button loginButton;
	TextView codeHintText;
	private TextView messageText;
	InputMethodManager inputMethodManager;
	/**
	 * Seconds left on the code button, with 0 meaning no countdown; it is written by CountdownTask
	 * on the Timer thread and read by the handler on the main thread.
	 */
	int timerCount = 0;
	private Timer timer = new Timer();
	private String localPhoneNumber = null;
	/**
	 * Static, so it outlives this instance: the code and login buttons set it, success stores it
	 * as the key, and a new instance resuming a countdown puts it back in the number field.
	 */
	static  String pendingPhoneNumber = null;
	SmsReceiver receiverCallback=  new SmsReceiver(this);
	/**
	 * 详见onVerificationActivate ,onGetVerificationCode
	 */
	protected void onCreate(Bundle savedInstanceState) {

		app = ((MyApp)getApplication());
		
		
		localPhoneNumber = MobileToolKit.getNativePhoneNumber(this);
		// Only a number starting with "+86" is changed, e.g. "+86" followed by 11 digits leaves
		// the 11 digits; replace removes every occurrence, not just the leading one.
		if (localPhoneNumber != null && localPhoneNumber.length() > 0 && localPhoneNumber.contains("+86")){
			if (localPhoneNumber.indexOf("+86")==0){
				localPhoneNumber = localPhoneNumber.replace("+86", "");
			}
		}
		
		// Starts UMService only when isServiceRunning does not find it among the listed running
		// services.
		if (!isServiceRunning()) {
			Intent intent = new Intent(this, UMService.class);
			this.startService(intent);
		}
		
		// A window feature must be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.activate_verificationcode);
		
		 //注册广播
       registerSmsReceiver();
		  
		// Both protocols reply through these entries; onDestroy removes them under the same key.
		app.getVerificationCode.ehMap.put("Activate_VerificationcodeActivity", this);
		app.VerificationCodeActivate.ehMap.put("Activate_VerificationcodeActivity", this);
		
		phoneEdit = (EditText)findViewById(R.id.verification_edittext_number);
		codeEdit = (EditText)findViewById(R.id.verification_edittext_verificaton);
		getCodeButton = (Button)findViewById(R.id.verification_btn_getverification);
		loginButton = (Button)findViewById(R.id.verification_btn_login);
		codeHintText = (TextView)findViewById(R.id.verification_text_verificationcode);
		messageText = (TextView)findViewById(R.id.verification_text_msgactivate);
		
		messageText.setText(Html.fromHtml("<u>“短信快速验证”</u>"));
		
		phoneEdit.setText(localPhoneNumber);
	
		findViewById(R.id.verificationcode_back).setOnClickListener(new BackButtonListener(this));
		phoneEdit.setOnFocusChangeListener(new PhoneFocusListener(this));
		codeEdit.setOnClickListener(new CodeClickListener(this));
		getCodeButton.setOnClickListener(new GetCodeListener(this));
		loginButton.setOnClickListener(new LoginListener(this));
		messageText.setOnClickListener(new AppState(this));
		
		// A positive "timertask" extra resumes a countdown: the button stays disabled and the
		// number field shows the number the code was requested for.
		timerCount = getIntent().getIntExtra("timertask", 0);
		if (timerCount > 0) {
			getCodeButton.setEnabled(false);
			phoneEdit.setText(pendingPhoneNumber);
			startCountdown(timerCount);
		}
	
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		// Leaves the remaining seconds in OthersActivity.timerTask when the screen is left by
		// back.
		OthersActivity.timerTask = timerCount;
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
	
		app.getVerificationCode.ehMap.remove("Activate_VerificationcodeActivity");
		app.VerificationCodeActivate.ehMap.remove("Activate_VerificationcodeActivity");
		// Unregisters the receiver registered in onCreate and stops the Timer thread, so no
		// further countdown ticks are scheduled.
		this.unregisterReceiver(smsReceiver);
		timer.cancel();
	
		super.onDestroy();
	}
	

	Handler verifyHandler = new VerificationHandler(this);//验证Handler监听
	
	@Override//验证激活时，服务器返回码
	public void onVerificationCodeActivate(int s,int umid) {
		
		// Removes the login timeout (what 6); the result messages posted here have what 0.
		verifyHandler.removeMessages(6);
		if(s==0){
			
			DataManager.getInstance().mySelf().setUMId(umid);
			DataManager.getInstance().mySelf().setKey(pendingPhoneNumber);
			app.isActivated = true;
			app.IMSI = MobileToolKit.getIMSI(this);
			app.countryCode = "+"+String.valueOf(ActivateActivity.country.getCode());
			SharedPreferences prefs  = this.getSharedPreferences("UM2config", MODE_PRIVATE);
			// phoneNumBack holds an earlier number; when it is set and differs from the number
			// just activated, all database data is cleared before the new identity is saved.
			String oldPhoneNum = prefs.getString("phoneNumBack", "");
			if (oldPhoneNum.length()>0) {
				if(!pendingPhoneNumber.equals(oldPhoneNum)){
					 //手机号改变 了
					ActivateMainActivity.clearAllDBData(app);
				}
			}
		
			SharedPreferences.Editor e = prefs.edit();
			e.putString("phoneNum", DataManager.getInstance().mySelf().key());
			e.putInt("UMid", DataManager.getInstance().mySelf().UMId());
			e.putBoolean("isActivated", app.isActivated);
			e.putString("IMSI", app.IMSI);
			e.putString("countryCode", app.countryCode);
			
			e.commit();
			
			// Flags new content for the message screen only while MessageActivity_Ver3.act is set.
			if (MessageActivity_Ver3.act!=null) {
				MessageActivity_Ver3.isHaveNew = true;
			}
			// Success maps to arg1 4, and statuses 1, 2, 3 map to arg1 5, 7, 8; any other status
			// posts nothing.
			Message msg = verifyHandler.obtainMessage();
			msg.arg1 = 4;
			// arg1 4 is handled about 1000 ms later; the protocol has told its other handlers.
			verifyHandler.sendMessageDelayed(msg,1000);
			
		}else if(s==1){
			Message msg = verifyHandler.obtainMessage();
			msg.arg1 = 5;
			msg.sendToTarget();
		}else if(s==2){
		
			Message msg = verifyHandler.obtainMessage();
			msg.arg1 = 7;
			msg.sendToTarget();
		}else if(s==3){
			Message msg = verifyHandler.obtainMessage();
			msg.arg1 = 8;
			msg.sendToTarget();
		}

	}
	
	@Override
	public void onGetVerificationCode(int s) {//获取服务器返回的验证码Code
		//移除意外断开消息
		if (verifyHandler.hasMessages(3)) {
			verifyHandler.removeMessages(3);
		}
		//移除延时发送消息
		if(verifyHandler.hasMessages(9)){
			verifyHandler.removeMessages(9);
		}
		Logger.log("====>>>>>>>onGetVerificationCode:"+s);
		// Status 0 becomes arg1 1, the sent-to hint; status 1 becomes arg1 2, the
		// already-registered toast. Other statuses post nothing, so only the countdown re-enables
		// the button.
		if(s==0){//验证码
			Message msg = verifyHandler.obtainMessage();
			msg.arg1 = 1;
			msg.sendToTarget();
		}else if (s==1){//通知已注册
			Message msg = verifyHandler.obtainMessage();
			msg.arg1 = 2;
			msg.sendToTarget();

		}
	}

	private void startCountdown (int second) {
		timerCount = second;
		// Delay 0 runs the first tick at once, and each tick decrements before posting. With 60
		// the button shows 59秒 immediately and 1秒 after 58 s; at the next tick the count reaches
		// 0, the task cancels itself and the button is enabled again.
		timer.scheduleAtFixedRate(new CountdownTask(this),0,1000);
	}
	
	public SmsReceiver smsReceiver = new SmsReceiver(this);
//	请求发生错误回调
	public void onRequestError(String ip, int port) {
		System.out.println("Activate_VerificationcodeActivity==ip:"+ip+"port:"+port);
		// Only the what 9 message is dropped here; the timeouts with what 3 and 6 stay armed.
		verifyHandler.removeMessages(9);
	}
	
	//判断服务是否启动
	private boolean isServiceRunning () {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 30 running services are listed, and each is matched by the service's full class
		// name.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
		for (int i = 0; i < serviceList.size(); i++) {
			if ("cn.beldano.um3.service.UMService".equals(serviceList.get(i).service.getClassName()) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	
	//注册短信获取验证码广播
	private void registerSmsReceiver () {
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Priority 999 ranks this receiver among the receivers of the same SMS broadcast.
		filter.setPriority(999);
		this.registerReceiver(smsReceiver, filter);
	}
	
	//获取验证码
	private String extractVerificationCode (String msgBody) {
		String verificationcode = null;
		// The four characters after the full-width colon are taken, e.g. "码：1234。" gives "1234".
		// With no colon, or fewer than four characters after it, there is no code: null.
		int index = msgBody.indexOf("：");
		if (index < 0 || msgBody.length() < index + 5) {
			return null;
		}
		verificationcode = msgBody.substring(index + 1, index + 5);
		Logger.log("getSubVerificationcode Verificationcode:" + verificationcode);
		return verificationcode;
	}

	/** Puts the code of the server's SMS into the code field. */
	static class SmsReceiver extends BroadcastReceiver {
		private final Activate_VerificationcodeActivity act;

		SmsReceiver(Activate_VerificationcodeActivity act) {
			this.act = act;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each message of the broadcast is checked, and only bodies containing 验证码 are parsed.
			// A later code in the same broadcast overwrites an earlier one; onReceive runs on the
			// main thread, so the field is set directly.
			for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				String body = sms.getMessageBody();
				if (body != null && body.contains("验证码")) {
					String code = act.extractVerificationCode(body);
					if (code != null) {
						act.codeEdit.setText(code);
					}
				}
			}
		}
	}

	static class BackButtonListener implements View.OnClickListener {
		private final Activate_VerificationcodeActivity act;

		BackButtonListener(Activate_VerificationcodeActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.onBackPressed();
		}
	}

	/** Leaving the number field tells about a number that is not a mobile number. */
	static class PhoneFocusListener implements View.OnFocusChangeListener {
		private final Activate_VerificationcodeActivity act;

		PhoneFocusListener(Activate_VerificationcodeActivity act) {
			this.act = act;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			String phone = act.phoneEdit.getText().toString().trim();
			// Warns only on losing focus with a non-empty value, so entering the field or leaving
			// it empty shows nothing.
			if (!hasFocus && phone.length() > 0 && !StringToolKit.isMoblieNumber(phone)) {
				UIToolKit.showToastShort(act, "手机号码格式不正确");
			}
		}
	}

	static class CodeClickListener implements View.OnClickListener {
		private final Activate_VerificationcodeActivity act;

		CodeClickListener(Activate_VerificationcodeActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.inputMethodManager.showSoftInput(v, 0);
		}
	}

	/** Asks the server to send a code to the number (type 52), then counts down 60 s. */
	static class GetCodeListener implements View.OnClickListener {
		private final Activate_VerificationcodeActivity act;

		GetCodeListener(Activate_VerificationcodeActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			String phone = act.phoneEdit.getText().toString().trim();
			// A rejected number leaves pendingPhoneNumber, the button and the countdown unchanged.
			if (!StringToolKit.isMoblieNumber(phone)) {
				UIToolKit.showToastShort(act, "手机号码格式不正确");
				return;
			}
			// Stored before the request so that the reply's hint text (arg1 1) names this number.
			pendingPhoneNumber = phone;
			act.app.getVerificationCode.getVerificationCode(phone, 0);
			act.getCodeButton.setEnabled(false);
			act.startCountdown(60);
			// A reply cancels this (message 3).
			act.verifyHandler.sendEmptyMessageDelayed(3, 15000);
		}
	}

	/** Activates the number with the typed code (type 53). */
	static class LoginListener implements View.OnClickListener {
		private final Activate_VerificationcodeActivity act;

		LoginListener(Activate_VerificationcodeActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			String phone = act.phoneEdit.getText().toString().trim();
			String code = act.codeEdit.getText().toString().trim();
			// Only emptiness is checked here; the number is not tested as a mobile number again.
			if (phone.length() == 0 || code.length() == 0) {
				UIToolKit.showToastShort(act, "请输入手机号码和验证码");
				return;
			}
			// Overwrites the number from the code request, so the key stored on success is the
			// number activated with, even if it differs.
			pendingPhoneNumber = phone;
			act.app.VerificationCodeActivate.verificationCodeActivate(phone, code, 0, "", 0);
			// A reply cancels this (message 6).
			act.verifyHandler.sendEmptyMessageDelayed(6, 15000);
		}
	}

	/** "短信快速验证": activation by SMS, on ActivateActivity. */
	static class AppState implements View.OnClickListener {
		private final Activate_VerificationcodeActivity act;

		AppState(Activate_VerificationcodeActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.startActivity(new Intent(act, ActivateActivity.class));
			act.finish();
		}
	}

	/**
	 * what 3 / 6: no answer to the code request / the activation; what 10: a countdown tick.
	 * Otherwise arg1: 1 code sent, 2 number already registered, 4 activated, 5 wrong code,
	 * 7 code expired, 8 activation failed.
	 */
	static class VerificationHandler extends Handler {
		private final Activate_VerificationcodeActivity act;

		VerificationHandler(Activate_VerificationcodeActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// what is tested before arg1 because timeout and tick messages carry arg1 0, while
			// reply messages have what 0.
			if (msg.what == 3 || msg.what == 6) {
				UIToolKit.showToastShort(act, act.getString(R.string.net_contect_timeout));
				return;
			}
			if (msg.what == 10) {
				// Reads the count the Timer thread last wrote; at 0 the button gets back its label
				// and is enabled.
				if (act.timerCount > 0) {
					act.getCodeButton.setText(act.timerCount + "秒");
				} else {
					act.getCodeButton.setText("获取验证码");
					act.getCodeButton.setEnabled(true);
				}
				return;
			}
			switch (msg.arg1) {
			case 1:
				act.codeHintText.setText("验证码已发送到" + pendingPhoneNumber);
				break;
			case 2:
				UIToolKit.showToastShort(act, "该号码已注册");
				break;
			case 4:
				UIToolKit.showToastShort(act, "激活成功");
				act.startActivity(new Intent(act, ActivateMainActivity.class));
				act.finish();
				break;
			case 5:
				UIToolKit.showToastShort(act, "验证码错误");
				break;
			case 7:
				UIToolKit.showToastShort(act, "验证码已过期");
				break;
			case 8:
				UIToolKit.showToastShort(act, "激活失败");
				break;
			default:
				break;
			}
		}
	}

	/** One second of the countdown of the code button. */
	static class CountdownTask extends TimerTask {
		private final Activate_VerificationcodeActivity act;

		CountdownTask(Activate_VerificationcodeActivity act) {
			this.act = act;
		}

		@Override
		public void run() {
			// Runs on the Timer thread, so it touches no views and only posts what 10 to the
			// handler; cancel stops this task, not the Timer.
			act.timerCount--;
			if (act.timerCount <= 0) {
				act.timerCount = 0;
				cancel();
			}
			act.verifyHandler.sendEmptyMessage(10);
		}
	}
}
