/*
 * Settings screen that shows and edits app-wide options kept on MyApp and in the "UM2config"
 * shared preferences: auto-start, ring tone, vibration, the direct-dial prompt, the default call
 * method and the codec mode, plus the process-wide echo-cancellation flag on AudioDevice. onCreate
 * copies the current values into checkboxes, radios and text, then wires one small static listener
 * class to each row. The auto-start, ring-tone and vibration listeners change the MyApp field and
 * write it through saveFlag, so memory and storage stay in step. The default-call chooser is built
 * by onCreateDialog for id 2 and closed by its own radio listener. The activity registers in
 * VerificationCodeActivate.ehMap in onCreate and leaves it in onDestroy, and the activation
 * callback reaches the UI through a Handler.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.protocol.Protocol_VerificationCodeActivate;
import cn.beldano.um3.protocol.Protocol_audio;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.umlxe.R;

public class UMSystemSetting extends Activity implements Protocol_VerificationCodeActivate.EventHandler {

	InputMethodManager inputMethodManager;
	CheckBox echoCancellationCheckBox;
	/**
	 * Created in onCreate, so it is bound to the main thread; onVerificationCodeActivate sends to
	 * it and SystemSettingHandler shows the result there.
	 */
	private Handler handler;

	MyApp app;
	CheckBox callTipCheckBox;
	private TextView currentNetText;
	RadioButton qualityRadio;
	RadioButton flowRadio;

	/**
	 * Display label for app.defaultWay, set in onCreate and by CallMethodChangeListener and
	 * appended to the default-call prefix in callMethodText; it stays null when defaultWay is
	 * outside 0..2.
	 */
	private String defaultCallMethod;
	TextView callMethodText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The app object has to be in place first, because the checkboxes below take their start
		// state from its flags.
		this.app = (MyApp) this.getApplication();

		// Android requires window features to be requested before setContentView adds content, so
		// this order cannot be swapped.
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
		// The box starts from the in-memory flag, which AutoRunClick keeps equal to the stored
		// "isAutoRun" value.
		autoRunCheckBox.setChecked(app.isAutoRun);
		LinearLayout autoRunLayout = (LinearLayout) this
				.findViewById(R.id.systemset_autorun_layout);
		callMethodText = (TextView) findViewById(R.id.systemset_callmethod_textView);

		// 当前网络
		currentNetText = (TextView) findViewById(R.id.systemset_currentNet_text);
		// getNetworkName falls back to the no_network text, so the line always shows a name after
		// the prefix.
		currentNetText.setText(getString(R.string.current_network_colon)
				+ getNetworkName());

		// 默认呼叫
		switch (app.defaultWay) {
		// Each stored defaultWay code maps to its label; for example 1 shows the VoIP call text
		// and 2 the plain phone text.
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
		bellCheckBox.setChecked(app.isBell);
		LinearLayout bellLayout = (LinearLayout) this
				.findViewById(R.id.systemset_bell_layout);
		bellLayout.setOnClickListener(new BellClick(this,bellCheckBox));

		// 震动
		CheckBox vibrateCheckBox = (CheckBox) this
				.findViewById(R.id.systemset_vibrate_cb);
		vibrateCheckBox.setChecked(app.isVibrate);
		LinearLayout vibrateLayout = (LinearLayout) this
				.findViewById(R.id.systemset_vibrate_layout);
		vibrateLayout.setOnClickListener(new VibrateClick(this,vibrateCheckBox));

		//呼叫等待提示音
		callTipCheckBox = (CheckBox) this.findViewById(R.id.systemset_calltip_cb);
		// Looked up here because both onCreate and EchoCancellationClick update this box.
		echoCancellationCheckBox = (CheckBox) this.findViewById(R.id.systemset_echo_cancellation_checkbox);
		// The checkbox is inverted against the flag: isTipDirectlyDial true shows unchecked.
		callTipCheckBox.setChecked(!app.isTipDirectlyDial);
		LinearLayout callTipLayout = (LinearLayout) this.findViewById(R.id.systemset_calltip_layout);
		callTipLayout.setOnClickListener(new CallTipClick(this));
		
		// 声音回音消除
		LinearLayout echoCancellationLayout = (LinearLayout) findViewById(R.id.systemset_echo_cancellation_layout);
		// The box mirrors a static field of AudioDevice, so it shows the value shared by the whole
		// process, not a per-screen setting.
		if(AudioDevice.isAutoEchoCancel)
			echoCancellationCheckBox.setChecked(true);
		else 
			echoCancellationCheckBox.setChecked(false);
		
		echoCancellationLayout.setOnClickListener(new EchoCancellationClick(this));

		// 编码模式选择
		RadioGroup mRadioGroup = (RadioGroup) findViewById(R.id.systemset_choose_model_group);
		// The codec radios are only looked up here; onResume ticks them so the screen re-reads the
		// codec each time it returns to the front.
		flowRadio = (RadioButton) findViewById(R.id.systemset_flow_radio);
		qualityRadio = (RadioButton) findViewById(R.id.systemset_quality_radio);
		// Attached before onResume ticks a radio, so that tick also runs CodecModeChangeListener
		// and stores the codec that is already active.
		mRadioGroup.setOnCheckedChangeListener(new CodecModeChangeListener(this));
		
		// 设置默认的呼叫方式
		callMethodLayout.setOnClickListener(new CallMethodClick(this));
		
		//修改密码
		LinearLayout passwordsetLayout=(LinearLayout)findViewById(R.id.systemset_password_set_linelayout);
		passwordsetLayout.setOnClickListener(new PasswordSetClick(this));
		
		// The key is the class's simple name, so a later instance of this screen replaces an
		// earlier one in the map.
		app.VerificationCodeActivate.ehMap.put(UMSystemSetting.class.getSimpleName(), this);

		// Receives the arg1 = 2 message posted by onVerificationCodeActivate.
		handler = new SystemSettingHandler(this);

		super.onCreate(savedInstanceState);
	}

	// 跳转到无线网络设置界面
	private void startWirelessSettings(Context context) {
		// A null context is ignored instead of failing on startActivity.
		if (context != null) {
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the put in onCreate so the protocol no longer calls back into a destroyed
		// activity.
		app.VerificationCodeActivate.ehMap.remove(UMSystemSetting.class.getSimpleName());
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		
		// Only CODEC1 selects the flow radio; any other codec type shows the quality radio.
		if(app.audio.getCodecType() == Protocol_audio.CodecType.CODEC1){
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

		// The check covers both a null result and an empty name.
		if (netType == null || netType.length() == 0 || netType.equals("")) {
			netType = getString(R.string.no_network);
		}
		return netType;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Id 0 builds the user-info editor and id 2 the default-call chooser; any other id returns
		// null. The activity caches what this returns, so each builder runs only the first time
		// its id is shown.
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

		// Code 0 preselects the network-phone radio and 2 the phone radio; any other code, 1
		// included, leaves the group with nothing ticked.
		switch (app.defaultWay) {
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

		// The listener is attached after the preselection, so ticking the saved choice above
		// neither saves nor dismisses anything.
		radioGroup.setOnCheckedChangeListener(new CallMethodChangeListener(this));

		return builder.create();
	}

	private void showCallMethodHint(int method) {
		String hintText = "";
		// Code 1 comes from a ticked box and explains what unticking does; code 2 comes from an
		// unticked box and explains ticking.
		if (method == 1) {
			hintText = "取消后,若对方离线或者非UM用户,直接拨打普通电话";
		} else if (method == 2) {
			hintText = "勾选后,若对方离线或者非UM用户,将弹出是否拨打普通电话的提示框";
		}

		// The box is not changed on the row click; only HintConfirmListener flips the setting, and
		// cancel leaves it as it was.
		Builder builder = new AlertDialog.Builder(UMSystemSetting.this);
		builder.setTitle(R.string.prompt).setMessage(hintText)
				.setNegativeButton(R.string.cancel, new HintCancelListener(this))
				.setPositiveButton(R.string.confirm, new HintConfirmListener(this)).show();
	}

	// 编辑用户信息
	private Dialog createEditUserInfoDialog(Context context) {

		// The inflated view goes to the confirm listener, which reads the three edit fields from
		// it when the button is pressed.
		View v = LayoutInflater.from(UMSystemSetting.this).inflate(
				R.layout.edituserinfo, null);

		Builder builder = new AlertDialog.Builder(context);

		builder.setView(v);

		builder.setPositiveButton(R.string.confirm, new EditUserInfoConfirmListener(this, v));
		builder.setNegativeButton(R.string.cancel, new EditUserInfoCancelListener(this));

		return builder.create();
	}

	@Override
	public void onVerificationCodeActivate(int result, int umid) {
		// Only result 0 is forwarded; other results produce no message. Message.obtain(handler)
		// makes the handler its target, so sendToTarget delivers it there.
		if (result == 0) {
			Message msg = Message.obtain(handler);
			msg.arg1 = 2;
			msg.sendToTarget();
		}
	}

	/** Saves a flag of the settings under its key in the "UM2config" prefs that MyApp loads. */
	static void saveFlag(Context context, String key, boolean value) {
		// commit writes synchronously before returning; its boolean result is not checked.
		SharedPreferences.Editor editor = context.getSharedPreferences("UM2config", Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	static class SystemSettingBackClick implements View.OnClickListener {
		private final UMSystemSetting act;

		SystemSettingBackClick(UMSystemSetting act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.finish();
		}
	}

	/** Opens the system's wireless settings. */
	static class NetworkSettingClick implements View.OnClickListener {
		private final UMSystemSetting act;

		NetworkSettingClick(UMSystemSetting act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// The activity passes itself as the context, so the null guard in
			// startWirelessSettings lets the intent through.
			act.startWirelessSettings(act);
		}
	}

	/** Start with the phone: flips the box and MyApp.isAutoRun, and keeps it. */
	static class AutoRunClick implements View.OnClickListener {
		private final UMSystemSetting act;
		private final CheckBox box;

		AutoRunClick(UMSystemSetting act, CheckBox box) {
			this.act = act;
			this.box = box;
		}

		@Override
		public void onClick(View v) {
			// Clicks land on the row layout, so the box is toggled by hand and the flag is then
			// read back from it. For example, unchecked with isAutoRun false becomes checked,
			// true, and "isAutoRun" is stored as true.
			box.setChecked(!box.isChecked());
			act.app.isAutoRun = box.isChecked();
			saveFlag(act, "isAutoRun", act.app.isAutoRun);
		}
	}

	/** Ring tone: flips the box and MyApp.isBell, and keeps it. */
	static class BellClick implements View.OnClickListener {
		private final UMSystemSetting act;
		private final CheckBox box;

		BellClick(UMSystemSetting act, CheckBox box) {
			this.act = act;
			this.box = box;
		}

		@Override
		public void onClick(View v) {
			box.setChecked(!box.isChecked());
			act.app.isBell = box.isChecked();
			saveFlag(act, "isBell", act.app.isBell);
		}
	}

	/** Vibration: flips the box and MyApp.isVibrate, and keeps it. */
	static class VibrateClick implements View.OnClickListener {
		private final UMSystemSetting act;
		private final CheckBox box;

		VibrateClick(UMSystemSetting act, CheckBox box) {
			this.act = act;
			this.box = box;
		}

		@Override
		public void onClick(View v) {
			box.setChecked(!box.isChecked());
			act.app.isVibrate = box.isChecked();
			saveFlag(act, "isVibrate", act.app.isVibrate);
		}
	}

	/** The direct-dial prompt: explains what unticking (1) or ticking (2) does before the change. */
	static class CallTipClick implements View.OnClickListener {
		private final UMSystemSetting act;

		CallTipClick(UMSystemSetting act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// For example, a ticked box shows the hint for code 1, which describes the effect of
			// unticking.
			act.showCallMethodHint(act.callTipCheckBox.isChecked() ? 1 : 2);
		}
	}

	/** Confirms the prompt: flips MyApp.isTipDirectlyDial (shown inverted) and keeps it. */
	static class HintConfirmListener implements DialogInterface.OnClickListener {
		private final UMSystemSetting act;

		HintConfirmListener(UMSystemSetting act) {
			this.act = act;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The box shows the negation of the flag, and the stored key "isDirectlyDial" differs
			// from the field name. For example, a false flag (box ticked) becomes true, the box
			// unticks, and true is stored.
			act.app.isTipDirectlyDial = !act.app.isTipDirectlyDial;
			act.callTipCheckBox.setChecked(!act.app.isTipDirectlyDial);
			saveFlag(act, "isDirectlyDial", act.app.isTipDirectlyDial);
		}
	}

	static class HintCancelListener implements DialogInterface.OnClickListener {
		HintCancelListener(UMSystemSetting act) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Dismissing changes no setting, so the flag and the box keep their earlier values.
			dialog.dismiss();
		}
	}

	/** Echo cancellation of the call audio (AudioDevice.isAutoEchoCancel). */
	static class EchoCancellationClick implements View.OnClickListener {
		private final UMSystemSetting act;

		EchoCancellationClick(UMSystemSetting act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// Flipping the static field changes echo cancellation for every user of AudioDevice in
			// the process, and the box is then set from it.
			AudioDevice.isAutoEchoCancel = !AudioDevice.isAutoEchoCancel;
			act.echoCancellationCheckBox.setChecked(AudioDevice.isAutoEchoCancel);
		}
	}

	/** Codec: the flow radio uses CODEC1 (speech mode 1), quality CODEC2 (mode 2); kept. */
	static class CodecModeChangeListener implements RadioGroup.OnCheckedChangeListener {
		private final UMSystemSetting act;

		CodecModeChangeListener(UMSystemSetting act) {
			this.act = act;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any checked id other than the flow radio is taken as the quality choice.
			boolean flow = checkedId == R.id.systemset_flow_radio;
			// For example, choosing the flow radio stores speechMode 1 and CODEC1, and choosing
			// quality stores 2 and CODEC2.
			act.app.speechMode = flow ? 1 : 2;
			act.app.audio.SetCodecType(flow ? Protocol_audio.CodecType.CODEC1 : Protocol_audio.CodecType.CODEC2);
			SharedPreferences.Editor editor = act.getSharedPreferences("UM2config", Context.MODE_PRIVATE).edit();
			editor.putInt("speechMode", act.app.speechMode);
			editor.commit();
		}
	}

	static class CallMethodClick implements View.OnClickListener {
		private final UMSystemSetting act;

		CallMethodClick(UMSystemSetting act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// The first call builds the dialog through onCreateDialog; later calls reuse the
			// cached one.
			act.showDialog(2);
		}
	}

	/** The default call: UM network phone (0) or phone (2); kept, shown, and the dialog closed. */
	static class CallMethodChangeListener implements RadioGroup.OnCheckedChangeListener {
		private final UMSystemSetting act;

		CallMethodChangeListener(UMSystemSetting act) {
			this.act = act;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An id that matches neither radio leaves defaultWay unchanged, but the label is still
			// refreshed, the value saved and the dialog closed.
			if (checkedId == R.id.networkPhone) {
				act.app.defaultWay = 0;
				act.defaultCallMethod = act.getString(R.string.umcall_network_phone);
			} else if (checkedId == R.id.phone) {
				act.app.defaultWay = 2;
				act.defaultCallMethod = act.getString(R.string.phone);
			}
			act.callMethodText.setText(act.getString(R.string.default_call_colon) + act.defaultCallMethod);
			SharedPreferences.Editor editor = act.getSharedPreferences("UM2config", Context.MODE_PRIVATE).edit();
			editor.putInt("defaultWay", act.app.defaultWay);
			editor.commit();
			// dismissDialog hides the cached dialog without discarding it, so its radio state
			// carries over to the next showDialog(2).
			act.dismissDialog(2);
		}
	}

	/** The password of the user's own account. */
	static class PasswordSetClick implements View.OnClickListener {
		private final UMSystemSetting act;

		PasswordSetClick(UMSystemSetting act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			Intent next = new Intent(act, ModifyPassword.class);
			next.putExtra("mode", ModifyPassword.TAG_USER_PWD);
			// The account key of the own entry in DataManager tells ModifyPassword whose password
			// to change.
			next.putExtra("id", DataManager.getInstance().mySelf().key());
			act.startActivity(next);
		}
	}

	/** Saves the name, sex and e-mail of the dialog as the own card (type 82). */
	static class EditUserInfoConfirmListener implements DialogInterface.OnClickListener {
		private final UMSystemSetting act;
		private final View view;

		EditUserInfoConfirmListener(UMSystemSetting act, View view) {
			this.act = act;
			this.view = view;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			PersonalInfor p = new PersonalInfor();
			// The three fields are taken exactly as typed, without trimming.
			p.setName(((EditText) view.findViewById(R.id.user_name_edit_view)).getText().toString());
			p.setSex(((EditText) view.findViewById(R.id.user_sex_edit_view)).getText().toString());
			p.setEmail(((EditText) view.findViewById(R.id.user_mail_edit_view)).getText().toString());
			// The mobile field is filled from the own entry's key, not from the dialog.
			p.setMobile(DataManager.getInstance().mySelf().key());
			// The local name is updated before the save request is sent.
			MyApp.SetMyName(p.getName());
			act.app.savePersonalInforToServer.savePersonalInforToServer(0, p.beantoString());
		}
	}

	static class EditUserInfoCancelListener implements DialogInterface.OnClickListener {
		EditUserInfoCancelListener(UMSystemSetting act) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** arg1 2: the number was activated. */
	static class SystemSettingHandler extends Handler {
		private final UMSystemSetting act;

		SystemSettingHandler(UMSystemSetting act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only arg1 2, posted after a zero activation result, shows the toast; other messages
			// are ignored.
			if (msg.arg1 == 2) {
				Toast.makeText(act, "激活成功", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
