/*
 * Recharge screen for the VoIP account: the user picks a card type and enters card number,
 * password and amount, and the recharge button calls app.voIPRecharge, while the engineering build
 * adds a balance button that calls app.voIPBalance. The activity registers in both protocols'
 * ehMap in onCreate and leaves them in onDestroy. The two callbacks turn results into Messages for
 * VoIPPayHandler, which shows a toast or the balance on the main thread. The value 888 in arg1 or
 * arg2 tells a recharge reply from a balance reply.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.TextView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Protocol_VoIPBalance;
import cn.beldano.um3.protocol.Protocol_VoIPRecharge;
import cn.beldano.umlxe.R;

public class VoIPPayActivity extends Activity implements Protocol_VoIPRecharge.EventHandler,Protocol_VoIPBalance.EventHandler{
	TextView balanceText;
	EditText cardNoEdit,cardPwdEdit,moneyEdit;
	/**
	 * Starts at 0x1D, the code CardTypeChangeListener gives index 0, so this value is sent if the
	 * group is never changed.
	 */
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
		// Any non-zero status of the own entry starts a reconnect; a failure is only printed and
		// the screen still opens.
		if(DataManager.getInstance().mySelf().status() != 0){
			try {
				Core.getInstance().startReconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		backButton = (ImageButton) this.findViewById(R.id.backButton_about);
		backButton.setOnClickListener(new VoIPPayBackClick(this));
		// The balance button is shown and wired only in the engineering build (MyApp.isLocal).
		if(MyApp.isLocal){
			Button balanceButton = (Button) this.findViewById(R.id.balance_Button_voippay);
			balanceButton.setVisibility(Button.VISIBLE);
			balanceButton.setOnClickListener(new BalanceQueryClick(this));
		}
		balanceText = (TextView)this.findViewById(R.id.balance_textView);
		// Both registrations use the class's simple name as key and are removed in onDestroy.
		app.voIPRecharge.ehMap.put(VoIPPayActivity.class.getSimpleName(), this);
		app.voIPBalance.ehMap.put(VoIPPayActivity.class.getSimpleName(), this);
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
		// The soft keyboard is hidden before the activity is left, using the focused view's window
		// token.
		inputMethodManager.hideSoftInputFromWindow(VoIPPayActivity.this.getCurrentFocus().getWindowToken(),0);
		super.onBackPressed();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause and resume are both limited to the release build, so the calls stay paired.
		if(!MyApp.isLocal) {
			com.mobclick.android.MobclickAgent.onPause(this);
		}
	}
	@Override
	protected void onResume() {
		// The current activity is recorded before super.onResume runs.
		MyApp.currentActivity = VoIPPayActivity.this;
		
		super.onResume();
		if(!MyApp.isLocal) {
			com.mobclick.android.MobclickAgent.onResume(this);
		}
		
		// The back button takes focus so that no edit field holds it when the screen reappears.
		backButton.setFocusable(true);
		backButton.setFocusableInTouchMode(true);
		backButton.requestFocus();
	}
	@Override
	protected void onDestroy() {
		app.voIPRecharge.ehMap.remove(VoIPPayActivity.class.getSimpleName());
		app.voIPBalance.ehMap.remove(VoIPPayActivity.class.getSimpleName());
		super.onDestroy();
	}
	@Override
	public void onGetRechargeResult(int result) {
		// arg1 888 marks a recharge reply and arg2 carries its result.
		Message msg = handler.obtainMessage();
		msg.arg1 = 888;
		msg.arg2 = result;
		msg.sendToTarget();
	}
	@Override
	public void onGetBalance(int result, String validDate, int balance) {
		Log.i("mylog", "查询余额结果validDate"+validDate);
		Message msg = handler.obtainMessage();
		// Here the roles swap: arg1 carries the result and arg2 the marker, and the balance bundle
		// is attached only when the result is 0.
		msg.arg1 = result;
		msg.arg2 = 888;
		if(result == 0){
			Log.i("mylog", "查询成功");
			Bundle temp = new Bundle();
			temp.putInt("balance", balance);
			temp.putString("validDate", validDate);
			msg.setData(temp);
		}
		msg.sendToTarget();
	}
	

	static class VoIPPayBackClick implements View.OnClickListener {
		private final VoIPPayActivity act;

		VoIPPayBackClick(VoIPPayActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.onBackPressed();
		}
	}

	/** Asks the server for the VoIP balance (type 43). */
	static class BalanceQueryClick implements View.OnClickListener {
		private final VoIPPayActivity act;

		BalanceQueryClick(VoIPPayActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			try {
				act.app.voIPBalance();
			} catch (Exception e) {
				Toast.makeText(act, "查询失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** The card type: the n-th choice of the group sends pay type 0x1D + n. */
	static class CardTypeChangeListener implements RadioGroup.OnCheckedChangeListener {
		private final VoIPPayActivity act;

		CardTypeChangeListener(VoIPPayActivity act) {
			this.act = act;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The position of the checked child sets the code; for example, the third child gives
			// cardType 2 and typeCode 0x1F.
			act.cardType = group.indexOfChild(group.findViewById(checkedId));
			act.typeCode = (byte) (0x1D + act.cardType);
		}
	}

	/** Sends the recharge (type 41) with the card number, password and amount. */
	static class RechargeClick implements View.OnClickListener {
		private final VoIPPayActivity act;

		RechargeClick(VoIPPayActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.cardNumber = act.cardNoEdit.getText().toString().trim();
			act.cardPassword = act.cardPwdEdit.getText().toString().trim();
			String money = act.moneyEdit.getText().toString().trim();
			// Fields are trimmed first, so input of only spaces counts as empty and nothing is
			// sent.
			if (act.cardNumber.length() == 0 || act.cardPassword.length() == 0 || money.length() == 0) {
				Toast.makeText(act, "请输入卡号、密码和金额", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// An amount such as "50" is sent as 50; a non-numeric or too-large amount makes
				// parseInt throw, and that or any failure in the call shows the failure toast.
				act.app.voIPRecharge(act.typeCode, act.cardNumber, act.cardPassword, Integer.parseInt(money));
			} catch (Exception e) {
				Toast.makeText(act, "充值失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The results, as onGetRechargeResult and onGetBalance post them: (888, result) for a
	 * recharge, (result, 888) with the balance and valid date for a balance query.
	 */
	static class VoIPPayHandler extends Handler {
		private final VoIPPayActivity act;

		VoIPPayHandler(VoIPPayActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// The recharge marker is tested first; otherwise arg1 0 means a successful balance
			// query whose bundle holds the balance and valid date, and any other value is a failed
			// query.
			if (msg.arg1 == 888) {
				Toast.makeText(act, msg.arg2 == 0 ? "充值成功" : "充值失败", Toast.LENGTH_SHORT).show();
			} else if (msg.arg1 == 0) {
				Bundle data = msg.getData();
				act.balanceText.setText("余额：" + data.getInt("balance") + "  有效期：" + data.getString("validDate"));
			} else {
				Toast.makeText(act, "查询余额失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
