/*
 * Builds a settings screen that shows the user's name, id, bound phone, current network and
 * default call method. It wires each row to another screen, to a dialog or to a toggle of a flag
 * on the shared MyApp instance. onCreate inflates the layout, binds the listeners and registers
 * this activity in the login and SMS-reply handler maps, and onDestroy removes both entries.
 * Protocol callbacks are forwarded as messages tagged in arg1 to a Handler built on the UI thread,
 * which updates the views. onResume refreshes state that can change while the screen is hidden
 * (enterprise flag, activation, codec, network name) and starts a timer that onPause cancels.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mobclick.android.MobclickAgent;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_audio;
import cn.beldano.um3.protocol.Protocol_login;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.ToastUtil;
import cn.beldano.um3.ui.view.MenuDialog;
import cn.beldano.enterprise.activity.EnterpriseNetSetting;
import cn.beldano.umlxe.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Settings screen of the older tab host. It listens for login results and SMS activation replies
 * under the key "OthersActivity" from the end of onCreate until onDestroy.
 */
public class OthersActivity extends Activity implements Protocol_login.EventHandler,
		Protocol_SMSReply.EventHandler {
	/**
	 * Shared application state, read from the static MyApp.myApp. The toggles on this screen write
	 * straight into its fields rather than into local state.
	 */
	MyApp app;
	private Button exitButton;
	/**
	 * Label for the default call method, picked from app.defaultWay in onCreate and appended to
	 * the default-call prefix.
	 */
	private String callMethodText;
	private TextView netNameView;
	/**
	 * Built in onCreate. Protocol callbacks post to it with a tag in arg1: 1 for an SMS reply and
	 * 2 for a successful login.
	 */
	private Handler handler;
	TextView nameView;
	EditText nameEdit;
	TextView phoneNumView;
	InputMethodManager inputMethodManager;
	RadioButton flowRadio;
	RadioButton qualityRadio;
	/**
	 * The activity itself, kept as a field so dialogs and listeners built inside anonymous classes
	 * can use it.
	 */
	Context context = this;
	Button editButton;
	RelativeLayout enterpriseLayout;
	private Button loginButton;
	private TextView activatedView;
	private Button verifyCodeButton;
	/**
	 * Replaced by startStatusTimer on each onResume and cancelled in onPause. onPause can rely on
	 * it being set because the lifecycle always runs onResume before onPause.
	 */
	private Timer timer;
	/**
	 * Sent as the "timertask" extra to the verification-code screen. No code in this class changes
	 * it from 0.
	 */
	static int timerTask = 0;
	/** 0 is the release version: analytics on, no debug entry. */
	int versionType;
	/** Raised when the user has no name yet. */
	boolean userNameUnset;
	/** Two-way (call-back) dialing; the "directly dial" box shows its inverse. */
	boolean twoWayMode;
	
	/**
	 * Written both in onCreate and by the call-method dialog whenever the user picks a new
	 * default.
	 */
	TextView callMethodView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Start of the timing that the log line at the end of onCreate reports in milliseconds.
		long startTime = System.currentTimeMillis();
		// If MyApp.myApp is still null here, the first field access below (app.defaultWay) throws.
		app = MyApp.myApp;
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.others);
		final Button test = (Button) findViewById(R.id.test);
		test.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
			}
		});
		test.setVisibility(View.GONE);
		

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		LinearLayout helpLayout = (LinearLayout) this
				.findViewById(R.id.helpLinear);
		LinearLayout guideLayout = (LinearLayout) this
				.findViewById(R.id.guideLinear);
		LinearLayout callMethodLayout = (LinearLayout) this
				.findViewById(R.id.callmethodLinear);
		LinearLayout flowStatLayout = (LinearLayout) this
				.findViewById(R.id.flowStatLinear);
		LinearLayout inviteFriendLayout = (LinearLayout) this
				.findViewById(R.id.inviteFriendLinear);
		LinearLayout netSetLayout = (LinearLayout) this
				.findViewById(R.id.netSetLinear);
		LinearLayout aboutLayout = (LinearLayout) this
				.findViewById(R.id.aboutLinear);

		LinearLayout feedbackLayout = (LinearLayout) this
				.findViewById(R.id.feedback_LL);
		LinearLayout updateCheckLayout = (LinearLayout) this
				.findViewById(R.id.updateCheckLinear);
		LinearLayout debugLayout = (LinearLayout) this
				.findViewById(R.id.debugLinear);

		final LinearLayout recommendLayout = (LinearLayout) this
				.findViewById(R.id.others_linelayout_recommend);
		LinearLayout addressBookInternetLayout = (LinearLayout) this
				.findViewById(R.id.others_addressbook_internet_Linear);
		final LinearLayout personalInfoLayout = (LinearLayout) this
				.findViewById(R.id.others_personal_information_Linear);
		//系统设置
		LinearLayout systemset = (LinearLayout) this
				.findViewById(R.id.other_systemset_layout);
		systemset.setVisibility(View.VISIBLE);
		systemset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//系统设置
				startActivity(new Intent(OthersActivity.this,UMSystemSetting_New.class));
			}
		});
		exitButton = (Button) findViewById(R.id.other_exit);
		exitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UIToolKit.showExitDialog(context);
			}
		});
		//修改个人资料
		editButton = (Button) this.findViewById(R.id.editButton_others);
		netNameView = (TextView) this.findViewById(R.id.netName);
		netNameView.setText(getString(R.string.current_network_colon)+getNetworkName());
		callMethodView = (TextView) findViewById(R.id.callmethod_textView);
		// MyApp.defaultWay最声明为0,1,2,  三种类型: 0代表umcall  1代表voip  2代表手机自带通话
		switch (app.defaultWay) {
		case 0:
			callMethodText = getString(R.string.umcall_network_phone);
			break;
		case 1:
			callMethodText = getString(R.string.voip_phone_call);
			break;
		case 2:
			callMethodText = getString(R.string.phone);
			break;
		}
		callMethodView.setText(getString(R.string.default_call_colon)+callMethodText);
		helpLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
            	Intent intent = new Intent(OthersActivity.this, HelpActivity.class);
            	startActivity(intent);
			}
		});
		// In the release build (versionType 0) the guide row is hidden, although its listener is
		// still attached.
		if(versionType == 0){
			guideLayout.setVisibility(View.GONE);
			guideLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OthersActivity.this, GuidePageActivity.class));
				}
			});	
		}
		//企业登陆按钮
		OnClickListener enterpriseListener = new OntouchToHide();
		enterpriseLayout = (RelativeLayout) this.findViewById(R.id.enterprise_btn);
		enterpriseLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
			}
		});

		loginButton = (Button) this.findViewById(R.id.login);
		// Must come after both enterpriseLayout and loginButton are looked up, because it touches
		// both.
		refreshEnterpriseState();
		loginButton.setVisibility(View.VISIBLE);
		loginButton.setVisibility(View.GONE);
		loginButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Flips the global enterprise flag and keeps the button text and layout visibility
				// in step with it, using the same mapping as refreshEnterpriseState.
				if(MyApp.myApp.isEnterprise){
					MyApp.myApp.isEnterprise = false;
					loginButton.setText("登录组织");
					enterpriseLayout.setVisibility(View.GONE);
				}else{
					MyApp.myApp.isEnterprise = true;
					loginButton.setText("退出组织");
					enterpriseLayout.setVisibility(View.VISIBLE);
				}
			}
			
		});

		editButton.setOnClickListener(enterpriseListener);

		callMethodLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Id 2 maps to createCallMethodDialog in onCreateDialog. As a managed dialog it is
				// built on the first call and reused afterwards, so its radio state persists
				// between openings.
				showDialog(2);
			}
		});

		OnClickListener flowStatListener = new OntouchToHide();

		//个人资料
		personalInfoLayout
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Disabled so that a second tap cannot start the editor twice. onResume
						// enables the row again when the user comes back.
						personalInfoLayout
								.setEnabled(false);
						Intent intent = new Intent(OthersActivity.this, PersonalInfor_Edit_New3_Enter.class);
						startActivity(intent);
					}
				});

		flowStatLayout.setOnClickListener(flowStatListener);
		inviteFriendLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(OthersActivity.this, InviteActivity.class));				
			}
		});
		netSetLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Passes this activity as the context, so the null guard in openWirelessSettings
				// always passes here.
				openWirelessSettings(OthersActivity.this);
			}
		});
		aboutLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(OthersActivity.this, AboutActivity.class));
			}
		});

		// The label shows the name. The edit field stays hidden until the label is tapped
		// (activated users only) or showUsernamePrompt is confirmed.
		nameView = (TextView) this.findViewById(R.id.others_name);
		nameEdit = (EditText) this.findViewById(R.id.others_name_edit);

		final TextView idView = (TextView) this.findViewById(R.id.others_UMid);
		phoneNumView = (TextView) this.findViewById(R.id.others_phonenum);
		// myName must be non-null here. An empty name shows the underlined "not set" text and
		// raises userNameUnset.
		if (app.myName.equals("")) {
			nameView.setText(Html.fromHtml("<u>" + getString(R.string.not_set)
					+ "</u>"));
			// Only ever raised here and never cleared in this class.
			if (!userNameUnset) {
				userNameUnset = true;
			}
		} else {
			nameView.setText(Html.fromHtml("<u>" + app.myName + "</u>"));
		}
		nameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Name editing is refused with a toast until the account is activated.
				if (!app.isActivated) {
					UIToolKit.ServiceToastShort(
							OthersActivity.this,
							getResources().getString(R.string.register_to_use));
				} else {
					// Swaps the label for the edit field, then focuses it and asks the input
					// method to show the keyboard for it.
					nameEdit.setVisibility(View.VISIBLE);
					nameView.setVisibility(View.GONE);
					nameEdit.setFocusable(true);
					nameEdit.setFocusableInTouchMode(true);
					nameEdit.requestFocus();
					// 弹出软键盘
					inputMethodManager.showSoftInput(nameEdit,
							InputMethodManager.RESULT_SHOWN);
				}
			}
		});
		nameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus (for example when onResume moves focus to editButton) hides the
				// keyboard.
				if (!hasFocus) {
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
				}
			}
		});

		nameEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				inputMethodManager.hideSoftInputFromWindow(
						view.getWindowToken(), 0);
				// Returning false lets the default handling of the editor action still run after
				// the keyboard is hidden.
				return false;
			}
		});

		LinearLayout others_all_layout = (LinearLayout)this.findViewById(R.id.others_all_layout);
		others_all_layout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the page background hides the keyboard. Returning false leaves the
				// touch unconsumed, so the layout's normal touch handling still runs.
				inputMethodManager.hideSoftInputFromWindow(
						v.getWindowToken(), 0);
				return false;
			}
		});
		// Read from the DataManager singleton. It is re-read by the handler after a successful
		// login.
		idView.setText(Integer.toString(DataManager.getInstance().mySelf().UMId()));

		// An empty key means no phone is bound, and a prompt to bind one is shown instead.
		// Otherwise, with countryCode "86" and key "12345", the view reads 86-12345 with the
		// number underlined.
		if (DataManager.getInstance().mySelf().key().equals("")) {
			
			phoneNumView.setText(getString(R.string.rebind_phonenum));
		} else {

			phoneNumView.setText(app.countryCode+"-");
			phoneNumView.append(Html.fromHtml("<u>" + DataManager.getInstance().mySelf().key() + "</u>"));

		}

		OnClickListener phoneClickListener = new OnClickListener() {
			public void onClick(View v) {
				Log.i("phoneNumView", "onClick");
				onRebindPhoneClick();
			}

		};
		phoneNumView.setOnClickListener(phoneClickListener);
		OnClickListener imgClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				onRebindPhoneClick();
			}

		};

		CheckBox bellCB = (CheckBox) findViewById(R.id.bell_cb);
		bellCB.setChecked(app.isBell);
		LinearLayout bellLayout = (LinearLayout) findViewById(R.id.bell_layout);
		// The row is the control. Each tap flips app.isBell and mirrors the new value on the
		// checkbox, which has no listener of its own. The vibrate and autorun rows below follow
		// the same pattern.
		bellLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.isBell == true) {
					app.isBell = false;
					((CheckBox) findViewById(R.id.bell_cb)).setChecked(false);
				} else {
					app.isBell = true;
					((CheckBox) findViewById(R.id.bell_cb)).setChecked(true);
				}
			}
		});
		CheckBox vibrateCB = (CheckBox) findViewById(R.id.vibrate_cb);
		vibrateCB.setChecked(app.isVibrate);
		LinearLayout vibrateLayout = (LinearLayout) findViewById(R.id.vibrate_layout);
		vibrateLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.isVibrate) {
					app.isVibrate = false;
					((CheckBox) findViewById(R.id.vibrate_cb)).setChecked(false);
				} else {
					app.isVibrate = true;
					((CheckBox) findViewById(R.id.vibrate_cb)).setChecked(true);
				}
			}
		});
		CheckBox autorunCB = (CheckBox) findViewById(R.id.autorun_cb);
		autorunCB.setChecked(app.isAutoRun);
		LinearLayout autorunLayout = (LinearLayout) findViewById(R.id.autorun_layout);
		autorunLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.isAutoRun) {
					app.isAutoRun = false;
					((CheckBox) findViewById(R.id.autorun_cb)).setChecked(false);
				} else {
					app.isAutoRun = true;
					((CheckBox) findViewById(R.id.autorun_cb)).setChecked(true);
				}
			}
		});
		//直接建立主叫通道
		CheckBox directlyDial = (CheckBox) findViewById(R.id.directly_dial_cb);
		directlyDial.setChecked(!twoWayMode);
		LinearLayout directlyDialLayout = (LinearLayout) findViewById(R.id.directly_dial_layout);
		directlyDialLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other toggles, this flag is a field of the activity rather than of
				// app. Going from twoWayMode true to false checks the box, and the reverse
				// unchecks it.
				if (twoWayMode) {
					twoWayMode = false;
					((CheckBox) findViewById(R.id.directly_dial_cb)).setChecked(true);
				} else {
					twoWayMode = true;
					((CheckBox) findViewById(R.id.directly_dial_cb)).setChecked(false);
				}
			}
		});
		
		RadioGroup chooseModel = (RadioGroup) findViewById(R.id.choose_model_group);
		flowRadio = (RadioButton) findViewById(R.id.flow_radio);
		qualityRadio = (RadioButton) findViewById(R.id.quality_radio);
		chooseModel.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's current selection rather than checkedId. The flow radio
				// selects CODEC1; anything else selects CODEC2.
				if (group.getCheckedRadioButtonId() == R.id.flow_radio) {
					app.audio
							.SetCodecType(Protocol_audio.CodecType.CODEC1);
					// These calls match the state the group already has, so they change nothing
					// and do not fire this listener again.
					flowRadio.setChecked(true);
					qualityRadio.setChecked(false);
				} else {
					app.audio
							.SetCodecType(Protocol_audio.CodecType.CODEC2);
					flowRadio.setChecked(false);
					qualityRadio.setChecked(true);
				}
			}
		});

		feedbackLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OthersActivity.this,
						FeedBackActivity.class);
				startActivity(intent);

			}

		});

		// Only versionType 2 exposes the debug screen.
		if (versionType == 2) {
			debugLayout.setVisibility(View.VISIBLE);
			debugLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OthersActivity.this, DebugActivity.class));
				}
			});
		}
		//推荐应用
		recommendLayout.setVisibility(View.VISIBLE);
		recommendLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(OthersActivity.this, UmRecommend.class));
			}
		});
		//地址簿互联
		addressBookInternetLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OthersActivity.this, AddressBook_Internet.class));
			}
		});
		updateCheckLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// Failures are printed and otherwise ignored, so a failed check does nothing
					// visible here.
					app.update.update();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// A failure here only prints a stack trace, and the screen still opens normally.
		if (app.updateStatus == -1) {

			try {
				// 没有获取到更新信息，再次获取（获取最新版本号）
				app.update.update();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Dispatches on arg1, not what. Case 1 carries the SMS title in obj and the code
				// in arg2, but reads neither.
				switch (msg.arg1) {
				case 1:
					break;
				case 2:
					// Tag 2 comes from onGetLoginResult with code 0. It reloads the displayed UMId
					// from DataManager.
					idView.setText(Integer.toString(DataManager.getInstance().mySelf()
							.UMId()));
					break;
				}
			}
		};

		activatedView = (TextView) findViewById(R.id.others_isactivated);
		// Hidden from the start, although onResume still sets its text to the verified or
		// unverified state.
		activatedView.setVisibility(View.GONE);
		verifyCodeButton = (Button) findViewById(R.id.others_btn_verificationcode);
		verifyCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same action as tapping the phone number.
				onRebindPhoneClick();
			}
		});

		// Registered only after handler is built, because both callbacks post to it. A callback
		// arriving earlier would find handler null.
		app.login.ehMap
				.put("OthersActivity", this);
		app.SMSReply.ehMap.put(
				"OthersActivity", this);
		Log.i("OtherActivity","Oncreate time:"+(System.currentTimeMillis() - startTime)+"毫秒");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 2 are the only ones handled. Any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = createEditUserInfoDialog(this);
			break;
		case 2:
			dialog = createCallMethodDialog(this);
			break;
		}
		return dialog;
	}

	/**
	 * Called from both onCreate and onResume because isEnterprise is global and may change
	 * while this screen is in the background.
	 */
	public void refreshEnterpriseState(){
		if(MyApp.myApp.isEnterprise){
			enterpriseLayout.setVisibility(View.VISIBLE);
			loginButton.setText("退出组织");
		}else{
			loginButton.setText("登录组织");
			enterpriseLayout.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onDestroy() {

		// The keys must match the "OthersActivity" keys used for registration in onCreate, or
		// stale entries would keep pointing at this destroyed activity.
		app.login.ehMap
				.remove("OthersActivity");
		app.SMSReply.ehMap
				.remove("OthersActivity");
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
			EditText pw1 = (EditText) dialog
					.findViewById(R.id.password_first_edit);
			EditText pw2 = (EditText) dialog
					.findViewById(R.id.password_second_edit);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onBackPressed() {
		// Back shows the exit confirmation instead of simply finishing this screen.
		UIToolKit.showExitDialog(context);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the fixed-rate task that startStatusTimer scheduled. A cancelled Timer cannot be
		// reused, which is why onResume builds a new one.
		timer.cancel();
		if (versionType == 0) {
			// Analytics pause and resume calls are paired, and only the release build (versionType
			// 0) makes them.
			MobclickAgent.onPause(this);
		}
	}

	@Override
	protected void onResume() {
		
		refreshEnterpriseState();
		// Re-enables the personal-info row that was disabled when the editor was launched.
		findViewById(R.id.others_personal_information_Linear).setEnabled(true);
		// Records this screen in a static that the rest of the app can read as the current
		// activity.
		MyApp.currentActivity = this;
		app.callLogOrMessageDetailActivityFlag = 0;
		// The phone text is refreshed only for activated users. Otherwise it keeps whatever
		// onCreate or an earlier resume wrote.
		if (app.isActivated) {
			if (DataManager.getInstance().mySelf().key().equals("")) {
				phoneNumView.setText(getString(R.string.rebind_phonenum));
			} else {
				phoneNumView.setText(app.countryCode + "-");
				phoneNumView.append(Html.fromHtml("<u>" + DataManager.getInstance().mySelf().key() + "</u>"));
			}

			activatedView.setText("已验证");
			phoneNumView.setVisibility(View.VISIBLE);
			verifyCodeButton.setText("重新验证");
		} else {
			verifyCodeButton.setText("验证");
			activatedView.setText("未验证");
		}
		super.onResume();
		if (versionType == 0) {
			MobclickAgent.onResume(this);
		}
		// Checking a radio fires the group listener set in onCreate, which writes the codec back.
		// Any codec other than CODEC1 therefore ends up as CODEC2.
		if (app.audio.getCodecType() == Protocol_audio.CodecType.CODEC1) {
			flowRadio.setChecked(true);
			qualityRadio.setChecked(false);
		} else {
			flowRadio.setChecked(false);
			qualityRadio.setChecked(true);
		}
		// 设置当前网络
		if (netNameView != null) {
			netNameView.setText(getString(R.string.current_network_colon)+getNetworkName());
		}

		// If nameEdit held focus, moving focus here triggers its listener, which hides the soft
		// keyboard.
		editButton.setFocusable(true);
		editButton.setFocusableInTouchMode(true);
		editButton.requestFocus();
		
		// Paired with the cancel in onPause, so at most one status timer runs while the screen is
		// visible.
		startStatusTimer();
		
	}

	/**
	 * Builds the user-info dialog. The positive slot carries the Cancel label and the negative
	 * slot carries Confirm. Cancel also calls removeDialog(1), so the next showDialog(1) inflates
	 * a fresh, empty form.
	 */
	private Dialog createEditUserInfoDialog(final Context context) {
		final View contentView = LayoutInflater.from(this).inflate(
				R.layout.edituserinfo, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(contentView);
		builder.setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeDialog(1);
					}
				});

		builder.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						String username = ((EditText) contentView
								.findViewById(R.id.username_edit)).getText()
								.toString();
						
						// Empty or whitespace-only input (for example "   ", which trims to length
						// 0) shows the empty-name toast. Input longer than 20 characters shows the
						// too-long toast. Anything else only updates the label; app.myName is not
						// touched.
						if (username == null || username.length() == 0
								|| username.equals("") || username.trim().length() == 0) {
							ToastUtil.showEmptyNameToast(context);
						} else if (username.length() > 20) {
							ToastUtil.showNameTooLongToast(context);
							
						} else {
							nameView.setText(Html.fromHtml("<u>" + username + "</u>"));
						}
					}
				});

		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Confirming opens the inline name editor the same way tapping nameView does, but without the
	 * activation check.
	 */
	final void showUsernamePrompt(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.prompt);
		builder.setMessage(R.string.other_set_username_prompt);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						nameView.setVisibility(View.GONE);
						nameEdit.setVisibility(View.VISIBLE);
						nameEdit.setFocusable(true);
						nameEdit.setFocusableInTouchMode(true);
						nameEdit.requestFocus();
						// 弹出软键盘
						inputMethodManager.showSoftInput(nameEdit,
								InputMethodManager.RESULT_SHOWN);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
					}
				});

		builder.show();
	}

	/**
	 * Builds the call-method dialog. The radio for the current default is checked before the
	 * change listener is attached, so that initial check does not write defaultWay back. The
	 * dialog has no confirm button: a choice takes effect as soon as it is checked.
	 */
	private Dialog createCallMethodDialog(Context context) {
		
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.changecallmethod, null);

		RadioGroup callMethodGroup = (RadioGroup) contentView
				.findViewById(R.id.callmethod_radioGroup);

		RadioButton checkedButton =null;

		// MyApp.defaultWay最声明为0,1,2,  三种类型: 0代表umcall  1代表voip  2代表手机自带通话
		switch (app.defaultWay) {
		case 0:
			checkedButton = (RadioButton) contentView.findViewById(R.id.networkPhone);
			break;
		case 2:
			checkedButton = (RadioButton) contentView.findViewById(R.id.phone);
			break;
		}
		// the dialog has no button for voip
		if (checkedButton != null) {
			checkedButton.setChecked(true);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.default_call_method);
		builder.setView(contentView);
		builder.setNegativeButton(R.string.cancel, null);

		callMethodGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				// The dialog offers only two choices, which map to defaultWay 0 and 2, and the
				// label on the main screen is updated at the same time.
				switch (checkedId) {
				// MyApp.defaultWay最声明为0,1,2,  三种类型: 0代表umcall  1代表voip  2代表手机自带通话
				case R.id.networkPhone:
					app.defaultWay = 0;
					callMethodView.setText(getString(R.string.default_call_colon)+getString(R.string.umcall_network_phone));
					break;
				case R.id.phone:
					app.defaultWay = 2;
					callMethodView.setText(getString(R.string.default_call_colon)+getString(R.string.phone));
					break;
				}
			}

		});
		Dialog dialog = builder.create();
		return dialog;
	}

	private String getNetworkName() {
		String name = MobileToolKit.getCurrrentConnectionName(this);
		// A null or empty connection name falls back to the no-network string.
		if (name == null || name.length() == 0 || name.equals("")) {
			return getString(R.string.no_network);
		} else {
			return name;
		}
	}

	/**
	 * TimerTask bodies run on the Timer's background thread, not the UI thread. The first run is
	 * immediate, then one runs every 1000 ms. Each call starts a new timer, cancelled in onPause.
	 */
	private void startStatusTimer(){
		// Each call builds a new Timer. The previous one must already have been cancelled in
		// onPause.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask(){

			@Override
			public void run() {
			}
		}, 0, 1000);
	}
	/**
	 * 当前焦点不在输入框点击“完成”按钮时，隐藏键盘
	 *
	 */
	class OntouchToHide implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the clicked view's window token, which belongs to the same window as the
			// keyboard's target.
			inputMethodManager.hideSoftInputFromWindow(
					v.getWindowToken(), 0);
		}
	}

	@Override
	public void onGetSMSReply(int type, String title, int code) {
		// Only type 0 is forwarded. Other reply types are dropped.
		if(type == 0){
			Message msg = handler.obtainMessage(); 
			msg.arg1 = 1;
			msg.obj = title;
			msg.arg2 = code;
			msg.sendToTarget();
		}
	}

	@Override
	public void onGetLoginResult(int code) {
		
		// Only code 0 is forwarded. Any other result leaves the screen unchanged.
		if(code == 0){

			Message msg = handler.obtainMessage(); 
			msg.arg1 = 2;
			msg.sendToTarget();
			
		}
		
	}
	
	/*
	 * 打开系统的WiFi设置界面
	 */
	public void openWirelessSettings(Context context) {
		if (context != null) {
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			context.startActivity(intent);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			// Returning true consumes the back key, so super.onKeyDown never sees it.
			UIToolKit.showExitDialog(OthersActivity.this);
			return true;
		}
		// After the menu is shown, control falls through to super.onKeyDown, which also receives
		// the menu key. Returning false is the only effect of a failure while building the menu.
		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
			try{
				Logger.debug("KeyEvent.KEYCODE_MENU");
				MenuDialog bar = new MenuDialog(context);
				bar.init();
				bar.show();
			}catch(Exception e){
				Logger.debug("KeyEvent.KEYCODE_MENU Exception");
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Not activated with country code 86 opens the verification-code screen. Every other case asks
	 * for confirmation; "yes" clears countryCode and finishes this screen.
	 */
	final void onRebindPhoneClick() {

		// The else-if test is the exact negation of this one, so exactly one branch runs. For
		// example, an unactivated user with country code 44 gets the confirmation dialog.
		if (!app.isActivated
				&& ActivateActivity.country.getCode() == 86) {
			Intent intent = new Intent(OthersActivity.this, Activate_VerificationcodeActivity.class);
			// Passes the static timerTask counter on to the verification screen.
			intent.putExtra("timertask", timerTask);
			startActivity(intent);
		} else if (app.isActivated
				|| ActivateActivity.country.getCode() != 86) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.rebind_phonenum_prompt);

			builder.setPositiveButton(R.string.yes,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							MyApp.myApp.countryCode = "";
							Log.d("OthersActivity", "rebind phone");
							finish();

						}
					});

			builder.setNegativeButton(R.string.no, null);
			builder.create().show();
		}

	}


}
