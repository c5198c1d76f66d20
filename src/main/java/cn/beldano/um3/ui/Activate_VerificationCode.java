/*
 * Completes activation for the number passed in the "phoneNumber" intent extra. The verify
 * listener sends the typed code through the app's VerificationCodeActivate protocol and arms a
 * 15-second message with what 4. The protocol answers through onVerificationCodeActivate, reaching
 * it by the handler-map entry this activity holds from onCreate to onDestroy. That callback
 * cancels the timeout. On success it stores the UM id, number, IMSI and country code in
 * DataManager, the application object and the "UM2config" preferences, and it turns statuses 0 to
 * 3 into messages whose arg1 ActivateHandler2 maps to a toast or to the main screen.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Protocol_VerificationCodeActivate;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

//验证码激活
public class Activate_VerificationCode extends Activity implements Protocol_VerificationCodeActivate.EventHandler{

	MyApp app;
	InputMethodManager inputMethodManager;

	EditText phoneEdit;
	Button verifyButton;
	String phoneNumber;
	String verificationCode;
	
	private Button backButton;
	/**
	 * 详见onVerificationActivate
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((MyApp)getApplication());

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Puts this activity into the protocol's handler map under its class name so replies reach
		// onVerificationCodeActivate; onDestroy removes the entry under the same key.
		app.VerificationCodeActivate.ehMap.put("Activate_VerificationCode", this);

		setContentView(R.layout.activate_verificationcode_others);
		backButton= (Button) findViewById(R.id.verificationcode_other_backbutton);
		verifyButton = (Button)findViewById(R.id.verificationcode_other_btn_verification);
		phoneEdit = (EditText)findViewById(R.id.verificationcode_other_edit);
		// May be null when the starting intent has no such extra; the value is both sent with the
		// code and stored as the key on success.
		phoneNumber = getIntent().getStringExtra("phoneNumber");

		backButton.setOnClickListener(new BackClickListener(this));
		verifyButton.setOnClickListener(new VerifyClickListener(this));
		
	}
	
	@Override
	protected void onDestroy() {
	    app.VerificationCodeActivate.ehMap.remove("Activate_VerificationCode");
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		MyApp.currentActivity = this;
		System.out.println("myApp.currentActivity"+MyApp.currentActivity);
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		super.onBackPressed();
	}
	/**
	 * Built while the activity object is constructed, so its messages run on that thread's looper,
	 * where the views may be touched; the protocol callback only posts to it.
	 */
	Handler handler = new ActivateHandler2(this);
	@Override
	public void onVerificationCodeActivate(int s,int umid) {
		// Drops the pending timeout, whose what is 4; the result messages below come from
		// obtainMessage() with what 0, so they are not removed.
		handler.removeMessages(4);
		Log.i("onVerificationCodeActivate","umid:"+umid);
		// A status outside 0 to 3 posts nothing, and with the timeout already removed the user
		// sees no response at all.
		if(s==0){
			// An already activated app keeps its stored UM id, and only the phone-number key is
			// replaced.
			if(!MyApp.myApp.isActivated){
				DataManager.getInstance().mySelf().setUMId(umid);
			}

			DataManager.getInstance().mySelf().setKey(phoneNumber);
			app.isActivated = true;
			app.IMSI = MobileToolKit.getIMSI(this);
			// Reads the static country chosen on ActivateActivity, e.g. a code of 86 is stored as
			// "+86".
			app.countryCode = "+"+ActivateActivity.country.getCode();

			// commit writes synchronously, so these values are saved before the handler opens the
			// main screen.
			SharedPreferences.Editor e = this.getSharedPreferences("UM2config", MODE_PRIVATE).edit();
			e.putString("phoneNum", DataManager.getInstance().mySelf().key());
			e.putInt("UMid", DataManager.getInstance().mySelf().UMId());
			e.putBoolean("isActivated", app.isActivated);
			e.putString("IMSI", app.IMSI);
			e.putString("countryCode", app.countryCode);
			e.commit();
			
			Message msg = handler.obtainMessage();
			msg.arg1 = 0;
			msg.sendToTarget();

		}else if(s==1){
			Message msg = handler.obtainMessage();
			msg.arg1 = 1;
			msg.sendToTarget();
		}
		else if(s==2){
		
			Message msg = handler.obtainMessage();
			msg.arg1 = 2;
			msg.sendToTarget();
		}
		else if(s==3){
			Message msg = handler.obtainMessage();
			msg.arg1 = 3;
			msg.sendToTarget();
		}
	
	}



	/** The back button. */
	static class BackClickListener implements android.view.View.OnClickListener {
		private final Activity act;

		BackClickListener(Activity act) {
			this.act = act;
		}

		@Override
		public void onClick(android.view.View v) {
			act.onBackPressed();
		}
	}

	/** Sends the typed code for the phone number; the reply comes to onVerificationCodeActivate. */
	static class VerifyClickListener implements android.view.View.OnClickListener {
		private final Activate_VerificationCode act;

		VerifyClickListener(Activate_VerificationCode act) {
			this.act = act;
		}

		@Override
		public void onClick(android.view.View v) {
			act.verificationCode = act.phoneEdit.getText().toString().trim();
			if (act.verificationCode.length() == 0) {
				UIToolKit.showToastShort(act, "请输入验证码");
				return;
			}
			act.app.VerificationCodeActivate.verificationCodeActivate(act.phoneNumber, act.verificationCode, 0, "", 0);
			// A reply cancels this timeout (message 4).
			Message timeout = act.handler.obtainMessage(4);
			timeout.arg1 = 4;
			// 15000 ms; arg1 is 4, which the handler's switch sends to its default branch, the
			// timeout toast.
			act.handler.sendMessageDelayed(timeout, 15000);
		}
	}

	/** arg1 0 activated (the app starts over at the launcher), 1 wrong code, 2 code expired, 3 failed, 4 no reply. */
	static class ActivateHandler2 extends Handler {
		private final Activate_VerificationCode act;

		ActivateHandler2(Activate_VerificationCode act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				act.startActivity(new android.content.Intent(act, ActivateMainActivity.class));
				act.finish();
				break;
			case 1:
				UIToolKit.showToastShort(act, "验证码错误");
				break;
			case 2:
				UIToolKit.showToastShort(act, "验证码已过期");
				break;
			case 3:
				UIToolKit.showToastShort(act, "激活失败");
				break;
			default:
				UIToolKit.showToastShort(act, act.getString(R.string.net_contect_timeout));
				break;
			}
		}
	}
}
