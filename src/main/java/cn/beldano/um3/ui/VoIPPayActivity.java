package cn.beldano.um3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.BalanceCallback;
import cn.beldano.um3.protocol.PayCallback;
import cn.beldano.umlxe.R;

public class VoIPPayActivity extends Activity implements PayCallback,BalanceCallback{
	TextView balanceText;
	EditText cardNoEdit,cardPwdEdit,moneyEdit;
	byte typeCode = (byte) 0x1D;
	int cardType;
	String cardNumber,cardPassword;
	private ImageButton backButton;
	private Handler handler;
	MyApp app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApp) this.getApplication();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voippay);
		// Any status other than 0 triggers a reconnect. A failure is only logged, so the screen
		// still opens.
		if(DataManager.getInstance().getConnection().getStatus() != 0){
			try {
				app.reconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		backButton = (ImageButton) this.findViewById(R.id.backButton_about);
		backButton.setOnClickListener(new VoIPPayBackClick(this));
		// The balance button is shown and wired only when versionType is 2.
		if(app.versionType == 2){
			Button balanceButton = (Button) this.findViewById(R.id.balance_Button_voippay);
			balanceButton.setVisibility(Button.VISIBLE);
			balanceButton.setOnClickListener(new BalanceQueryClick(this));
		}
		balanceText = (TextView)this.findViewById(R.id.balance_textView);
		// Both listeners use the simple class name as key; onDestroy removes them with the same
		// key.
		app.payProtocol.listeners.put(VoIPPayActivity.class.getSimpleName(), this);
		app.balanceProtocol.listeners.put(VoIPPayActivity.class.getSimpleName(), this);
		handler = new VoIPPayHandler(this);
		
		RadioGroup typeRadioGroup = (RadioGroup) this.findViewById(R.id.card_type_radiogroup);
		typeRadioGroup.setOnCheckedChangeListener(new CardTypeChangeListener(this));
		
		cardNoEdit = (EditText)this.findViewById(R.id.cardNo_edit);
		cardPwdEdit = (EditText)this.findViewById(R.id.cardPwd_edit);
		moneyEdit = (EditText)this.findViewById(R.id.money_edit);
		
		Button rechargeButton = (Button) this.findViewById(R.id.recharge_Button_voippay);
		rechargeButton.setOnClickListener(new RechargeClick(this));
	}
	@Override
	public void onBackPressed() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// getCurrentFocus() is dereferenced directly. onResume requests focus on the back button,
		// which gives it a view to return.
		inputMethodManager.hideSoftInputFromWindow(VoIPPayActivity.this.getCurrentFocus().getWindowToken(),0);
		super.onBackPressed();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause and resume are both limited to versionType 0, so the calls stay paired.
		if(app.versionType == 0 ) {
			com.mobclick.android.MobclickAgent.onPause(this);
		}
	}
	@Override
	protected void onResume() {
		// The current activity is recorded before super.onResume.
		MyApp.currentActivity = VoIPPayActivity.this;
		
		super.onResume();
		if(app.versionType == 0 ) {
			com.mobclick.android.MobclickAgent.onResume(this);
		}
		
		backButton.setFocusable(true);
		backButton.setFocusableInTouchMode(true);
		backButton.requestFocus();
	}
	@Override
	protected void onDestroy() {
		app.payProtocol.listeners.remove(VoIPPayActivity.class.getSimpleName());
		app.balanceProtocol.listeners.remove(VoIPPayActivity.class.getSimpleName());
		super.onDestroy();
	}
	@Override
	public void onPayResult(int result) {
		// The pay and balance callbacks share one handler. A pay result puts 888 in arg1 and the
		// result in arg2; a balance result puts the result in arg1 and 888 in arg2. For example,
		// pay failure 3 arrives as (888, 3) and balance failure 3 as (3, 888).
		Message msg = handler.obtainMessage();
		msg.arg1 = 888;
		msg.arg2 = result;
		msg.sendToTarget();
	}
	@Override
	public void onBalanceResult(int result, String validDate, int balance) {
		Log.i("mylog", "查询余额结果validDate"+validDate);
		Message msg = handler.obtainMessage();
		msg.arg1 = result;
		msg.arg2 = 888;
		// The balance and validDate bundle is attached only when result is 0; failure messages
		// carry no data.
		if(result == 0){
			Log.i("mylog", "查询成功");
			Bundle temp = new Bundle();
			temp.putInt("balance", balance);
			temp.putString("validDate", validDate);
			msg.setData(temp);
		}
		msg.sendToTarget();
	}
	
}
