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
import cn.beldano.um3.protocol.VerificationCallback;
import cn.beldano.um3.toolKits.NetworkUtil;
import cn.beldano.umlxe.R;

//验证码激活
public class Activate_VerificationCode extends Activity implements VerificationCallback{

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
		// Registered under a fixed key, so a second instance replaces the first entry; onDestroy
		// removes the same key.
		app.verificationActivateProtocol.listeners.put("Activate_VerificationCode", this);

		setContentView(R.layout.activate_verificationcode_others);
		backButton= (Button) findViewById(R.id.verificationcode_other_backbutton);
		verifyButton = (Button)findViewById(R.id.verificationcode_other_btn_verification);
		phoneEdit = (EditText)findViewById(R.id.verificationcode_other_edit);
		phoneNumber = getIntent().getStringExtra("phoneNumber");

		backButton.setOnClickListener(new BackClickListener(this));
		verifyButton.setOnClickListener(new VerifyClickListener(this));
		
	}
	
	@Override
	protected void onDestroy() {
	    app.verificationActivateProtocol.listeners.remove("Activate_VerificationCode");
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
	 * Receives the activation status as arg1, with the same value as s (0 to 3).
	 */
	Handler handler = new ActivateHandler2(this);
	@Override
	public void onVerificationActivate(int s,int umid) {
		// A reply has arrived, so any queued message with what 4 is dropped before the result is
		// posted.
		handler.removeMessages(4);
		Log.i("onVerificationCodeActivate","umid:"+umid);
		if(s==0){
			// The umid is only overwritten when not already activated, but the phone number below
			// is always replaced.
			if(!MyApp.instance.isActivated){
				DataManager.getInstance().getAccount().setUmid(umid);
			}

			DataManager.getInstance().getAccount().setPhoneNumber(phoneNumber);
			app.isActivated = true;
			app.imsi = NetworkUtil.getImsi(this);
			app.countryCode = "+"+ActivateActivity.country.getCode();

			// commit writes synchronously, so the values are stored before the handler sees arg1
			// 0.
			SharedPreferences.Editor e = this.getSharedPreferences("UM2config", 0).edit();
			e.putString("phoneNum", DataManager.getInstance().getAccount().getPhoneNumber());
			e.putInt("UMid", DataManager.getInstance().getAccount().getUmid());
			e.putBoolean("isActivated", app.isActivated);
			e.putString("IMSI", app.imsi);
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


}
