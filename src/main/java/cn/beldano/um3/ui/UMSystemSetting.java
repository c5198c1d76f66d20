package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.ActivationListener;
import cn.beldano.um3.protocol.Protocol_audio;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.umlxe.R;

public class UMSystemSetting extends Activity implements ActivationListener {

	InputMethodManager inputMethodManager;
	CheckBox echoCancellationCheckBox;
	private Handler handler;

	MyApp app;
	CheckBox callTipCheckBox;
	private TextView currentNetText;
	RadioButton qualityRadio;
	RadioButton flowRadio;

	private String defaultCallMethod;
	TextView callMethodText;

	/**
	 * Setup runs before super.onCreate; the window feature is requested before setContentView,
	 * which Android requires.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.app = (MyApp) this.getApplication();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.systemsetting);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		ImageButton backButton = (ImageButton) this
				.findViewById(R.id.systemset_imgbtn_back);
		backButton.setOnClickListener(new SystemSettingBackClick(this));

		// 修改网络设置
		LinearLayout networkLayout = (LinearLayout) this
				.findViewById(R.id.systemset_currentNet_layout);

		// 默认呼叫方式
		LinearLayout callMethodLayout = (LinearLayout) findViewById(R.id.systemset_callmethod_Linearlayout);

		// 开机自动启动
		CheckBox autoRunCheckBox = (CheckBox) this
				.findViewById(R.id.systemset_autorun_cb);
		autoRunCheckBox.setChecked(app.autoRun);
		LinearLayout autoRunLayout = (LinearLayout) this
				.findViewById(R.id.systemset_autorun_layout);
		callMethodText = (TextView) findViewById(R.id.systemset_callmethod_textView);

		// 当前网络
		currentNetText = (TextView) findViewById(R.id.systemset_currentNet_text);
		currentNetText.setText(getString(R.string.current_network_colon)
				+ getNetworkName());

		// 默认呼叫
		switch (app.callMethod) {
		case 0:
			defaultCallMethod = getString(R.string.umcall_network_phone);
			break;
		case 1:
			defaultCallMethod = getString(R.string.voip_phone_call);
			break;
		case 2:
			defaultCallMethod = getString(R.string.phone);
			break;
		default:
			break;
		}

		callMethodText.setText(getString(R.string.default_call_colon)
				+ defaultCallMethod);

		// 打开当前网络设置界面
		networkLayout.setOnClickListener(new NetworkSettingClick(this));

		// 开机自动启动
		autoRunLayout.setOnClickListener(new AutoRunClick(this,autoRunCheckBox));

		// 提示音
		CheckBox bellCheckBox = (CheckBox) this
				.findViewById(R.id.systemset_bell_cb);
		bellCheckBox.setChecked(app.bellOn);
		LinearLayout bellLayout = (LinearLayout) this
				.findViewById(R.id.systemset_bell_layout);
		bellLayout.setOnClickListener(new BellClick(this,bellCheckBox));

		// 震动
		CheckBox vibrateCheckBox = (CheckBox) this
				.findViewById(R.id.systemset_vibrate_cb);
		vibrateCheckBox.setChecked(app.vibrateOn);
		LinearLayout vibrateLayout = (LinearLayout) this
				.findViewById(R.id.systemset_vibrate_layout);
		vibrateLayout.setOnClickListener(new VibrateClick(this,vibrateCheckBox));

		//呼叫等待提示音
		callTipCheckBox = (CheckBox) this.findViewById(R.id.systemset_calltip_cb);
		echoCancellationCheckBox = (CheckBox) this.findViewById(R.id.systemset_echo_cancellation_checkbox);
		// The checkbox is inverted against the flag: noCallTip true shows unchecked.
		callTipCheckBox.setChecked(!app.noCallTip);
		LinearLayout callTipLayout = (LinearLayout) this.findViewById(R.id.systemset_calltip_layout);
		callTipLayout.setOnClickListener(new CallTipClick(this));
		
		// 声音回音消除
		LinearLayout echoCancellationLayout = (LinearLayout) findViewById(R.id.systemset_echo_cancellation_layout);
		if(AudioDevice.r)
			echoCancellationCheckBox.setChecked(true);
		else 
			echoCancellationCheckBox.setChecked(false);
		
		echoCancellationLayout.setOnClickListener(new EchoCancellationClick(this));

		// 编码模式选择
		RadioGroup mRadioGroup = (RadioGroup) findViewById(R.id.systemset_choose_model_group);
		flowRadio = (RadioButton) findViewById(R.id.systemset_flow_radio);
		qualityRadio = (RadioButton) findViewById(R.id.systemset_quality_radio);
		mRadioGroup.setOnCheckedChangeListener(new CodecModeChangeListener(this));
		
		// 设置默认的呼叫方式
		callMethodLayout.setOnClickListener(new CallMethodClick(this));
		
		//修改密码
		LinearLayout passwordsetLayout=(LinearLayout)findViewById(R.id.systemset_password_set_linelayout);
		passwordsetLayout.setOnClickListener(new PasswordSetClick(this));
		
		// Registered under the class's simple name; onDestroy removes it with the same key, so
		// both calls must keep using the same string.
		app.activationProtocol.listeners.put(UMSystemSetting.class.getSimpleName(), this);

		// Receives the arg1 = 2 message posted by onActivationResult.
		handler = new SystemSettingHandler(this);

		super.onCreate(savedInstanceState);
	}

	// 跳转到无线网络设置界面
	private void startWirelessSettings(Context context) {
		// With a null context nothing is started.
		if (context != null) {
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		app.activationProtocol.listeners.remove(UMSystemSetting.class.getSimpleName());
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		
		// Done in onResume rather than onCreate so the radios reflect the current codec every time
		// the screen returns. CODEC1 selects the flow radio; any other codec selects quality.
		if(app.audioProtocol.getCodecType() == Protocol_audio.CodecType.CODEC1){
			flowRadio.setChecked(true);
			qualityRadio.setChecked(false);
		}else{
			flowRadio.setChecked(false);
			qualityRadio.setChecked(true);
		}
		
		super.onResume();
	}

	private String getNetworkName() {
		String netType = MobileToolKit.getCurrrentConnectionName(UMSystemSetting.this);

		// A null or empty network type falls back to the no_network label, so the text never ends
		// in an empty name.
		if (netType == null || netType.length() == 0 || netType.equals("")) {
			netType = getString(R.string.no_network);
		}
		return netType;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only ids 0 and 2 build a dialog. Any other id returns null, and no dialog is created.
		switch (id) {
		case 0:
			dialog = createEditUserInfoDialog(UMSystemSetting.this);
			break;
		case 2:
			dialog = createCallMethodDialog(this);
			break;
		}

		return dialog;
	}

	private Dialog createCallMethodDialog(Context context) {
		View v = LayoutInflater.from(this).inflate(R.layout.changecallmethod,
				null);
		RadioGroup radioGroup = (RadioGroup) v
				.findViewById(R.id.callmethod_radioGroup);

		RadioButton radioButton = null;

		// Only 0 and 2 are preselected; for 1 or any other value the group starts with nothing
		// checked.
		switch (app.callMethod) {
		case 0:
			radioButton = (RadioButton) v.findViewById(R.id.networkPhone);
			break;
		case 2:
			radioButton = (RadioButton) v.findViewById(R.id.phone);
			break;
		default:
			break;
		}

		if (radioButton != null) {
			radioButton.setChecked(true);
		}

		Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.default_call_method);
		builder.setView(v);
		builder.setNegativeButton(R.string.cancel, null);

		// The listener is attached after the preselection above, so that setChecked does not fire
		// it.
		radioGroup.setOnCheckedChangeListener(new CallMethodChangeListener(this));

		return builder.create();
	}

	private void showCallMethodHint(int method) {
		// Only methods 1 and 2 have hint text; any other value shows the prompt with an empty
		// message.
		String hintText = "";
		if (method == 1) {
			hintText = "取消后,若对方离线或者非UM用户,直接拨打普通电话";
		} else if (method == 2) {
			hintText = "勾选后,若对方离线或者非UM用户,将弹出是否拨打普通电话的提示框";
		}

		Builder builder = new AlertDialog.Builder(UMSystemSetting.this);
		builder.setTitle(R.string.prompt).setMessage(hintText)
				.setNegativeButton(R.string.cancel, new HintCancelListener(this))
				.setPositiveButton(R.string.confirm, new HintConfirmListener(this)).show();
	}

	// 编辑用户信息
	private Dialog createEditUserInfoDialog(Context context) {

		View v = LayoutInflater.from(UMSystemSetting.this).inflate(
				R.layout.edituserinfo, null);

		Builder builder = new AlertDialog.Builder(context);

		builder.setView(v);

		builder.setPositiveButton(R.string.confirm, new EditUserInfoConfirmListener(this, v));
		builder.setNegativeButton(R.string.cancel, new EditUserInfoCancelListener(this));

		return builder.create();
	}

	@Override
	public void onActivationResult(int result) {
		// Only result 0 is acted on; every other result is ignored.
		if (result == 0) {
			// Message.obtain(handler) sets the target, so sendToTarget delivers on the thread the
			// handler was created on, which is the thread that ran onCreate.
			Message msg = Message.obtain(handler);
			msg.arg1 = 2;
			msg.sendToTarget();
		}
	}
}
