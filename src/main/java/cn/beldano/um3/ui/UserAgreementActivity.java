/*
 * Shows the user service and privacy agreement under a title bar, and is registered as an SMS
 * reply handler under "UserAgreementActivity" from creation until destruction, although its
 * callback does nothing.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

/**
 * 用户服务及隐私协议
 */
public class UserAgreementActivity extends Activity implements
		Protocol_SMSReply.EventHandler {

	private MyApp myApp;
	
	private UserAgreementActivity act;
	
	private TitlePanel tp;
	
	protected void onCreate(Bundle savedInstanceState) {

		act = this;
		myApp = (MyApp)  getApplication();

		// The window feature must be requested before setContentView, so both calls come before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.useragreement);
	
		super.onCreate(savedInstanceState);
				
		myApp.SMSReply.ehMap.put("UserAgreementActivity", this);

		tp = new TitlePanel(act);
		tp.setTtile("用户服务及隐私协议");
		
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		// Marks this screen as the current activity each time it comes to the front.
		MyApp.currentActivity = this;
		super.onResume();
	}

	protected void onDestroy() {
		myApp.SMSReply.ehMap.remove("UserAgreementActivity");
		super.onDestroy();
	}

	public void onGetSMSReply(int result, String tel, int umid) {
	}

}
