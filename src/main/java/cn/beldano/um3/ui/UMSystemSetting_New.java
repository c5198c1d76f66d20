/*
 * Settings screen that binds each option row to a check box or dialog and stores the choice so
 * later code can read it. For most switches, tapping the row flips its box, and the box's listener
 * writes the value into a shared MyApp field and commits it to the "UM2config" SharedPreferences.
 * The call type, phone card and group order rows instead save through the MConfiguration singleton
 * inside the row's click handler. The voice row opens a chooser that only sets cb_flow, leaving
 * the codec switch to that box's listener. Other rows open the password, Wi-Fi, push warning and
 * flow statistics screens.
 */
package cn.beldano.um3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.beldano.enterprise.PushWarnActivity;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Protocol_audio;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.enterprise.ModifyPassword;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

/**
 * 系统设置
 */
public class UMSystemSetting_New extends BaseActivity{
	/**
	 * Set to this in onCreate and onResume and set to null in onPause; the MConfiguration reads
	 * and writes for call type, phone card and group order take it as their Context.
	 */
	private UMSystemSetting_New act;
	private MyApp myApp;
	private LinearLayout setpassword,currentnet,emore_set_flowstatus;
	private TextView text_callmethod,netname;
	private CheckBox directlyDialCheckBox;
	private Handler handler;
	/**
	 * Dialog id shared by onCreateDialog and dismissDialog so the managed call method dialog built
	 * by buildCallMethodDialog can be found and closed again.
	 */
	private static final int CALLMETHODDIALOG = 2;
	private CheckBox checkBox_pageTips;
	/**
	 * Filled lazily in onCreate; the page tips row changes its flags in memory and then calls
	 * saveConfig to write them out.
	 */
	private MConfiguration config = null;
	private LinearLayout pageTips_LinearLayout;
	/**
	 * Initialized to the activity itself when the object is built, and used for config reads,
	 * toasts and the Intents started from this screen.
	 */
	private Context context=this;
	
	
	private LinearLayout systemset_pushwarn;
	
	private TitlePanel tp;
	
	
	private LinearLayout linelayout_autorun;

	private LinearLayout linelayout_bell;

	private LinearLayout linelayout_flow;

	private LinearLayout linelayout_vibate;

	private CheckBox cb_autorun;

	private CheckBox cb_bell;

	private CheckBox cb_flow;

	private CheckBox cb_vibate;

	private TextView voiceType;

	private LinearLayout linelayout_call;

	private CheckBox cb_call;
	
	private LinearLayout systemset_workspace;
	private CheckBox systemset_workspace_cb;
	
	private LinearLayout sorder_layout;
	private CheckBox sorder_cb;
	
	
	private LinearLayout phone_layout;
	private CheckBox phone_cb;
	
	
	private LinearLayout phoneCard_layout;
	private CheckBox phoneCard_cb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		
		
		
		myApp =(MyApp) getApplication();
		
		// Window features must be requested before setContentView, otherwise Android throws when
		// the feature is added after content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置窗口属性
		setContentView(R.layout.systemsetting_new);
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);// 调用系统的软键盘工具类
		
		if (config == null) {
			config = MConfiguration.getInstance();
		}
		
		tp = new TitlePanel(act);
		tp.setTtile("系统设置");
		tp.doRight(false);
		
		
		
		linelayout_autorun = (LinearLayout) findViewById(R.id.systemset_autorun_layout);
		cb_autorun = (CheckBox) findViewById(R.id.systemset_autorun_cb);
		// The box is seeded before its listener is attached, so this initial setChecked does not
		// write preferences.
		cb_autorun.setChecked(myApp.isAutoRun);
		
		// commit writes synchronously, so the stored value matches myApp.isAutoRun as soon as the
		// listener returns.
		cb_autorun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				myApp.isAutoRun = isChecked;
				// Saved under the key MyApp.loadConfig reads at start.
				SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isAutoRun", myApp.isAutoRun);
				editor.commit();
			}
		});
		// Toggling the box from the row runs the box's own listener, so tapping the row and
		// tapping the box both take the same save path.
		linelayout_autorun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cb_autorun.isChecked()){
					cb_autorun.setChecked(false);
				}else{
					cb_autorun.setChecked(true);
				}
			}
		});
		
		
		systemset_workspace=(LinearLayout) findViewById(R.id.systemset_workspace);
		
		systemset_workspace_cb = (CheckBox) findViewById(R.id.systemset_workspace_cb);
		// Same pattern as auto run: the box is seeded from MyApp first, then its listener mirrors
		// changes into myApp.isWorkspaceRun and the "isWorkspaceRun" key.
		systemset_workspace_cb.setChecked(myApp.isWorkspaceRun);
		systemset_workspace_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				myApp.isWorkspaceRun = isChecked;
				SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isWorkspaceRun", myApp.isWorkspaceRun);
				editor.commit();
			}
		});
		systemset_workspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(systemset_workspace_cb.isChecked()){
					systemset_workspace_cb.setChecked(false);
				}else{
					systemset_workspace_cb.setChecked(true);
				}
			}
		});
		
		
		
		linelayout_bell = (LinearLayout) findViewById(R.id.systemset_bell_layout);
		cb_bell = (CheckBox) findViewById(R.id.systemset_bell_cb);
		cb_bell.setChecked(myApp.isBell);
		cb_bell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				myApp.isBell = isChecked;
				// Setting the state the box already has is a no-op in CompoundButton, so this call
				// does not re-enter the listener.
				cb_bell.setChecked(myApp.isBell);
				SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isBell", myApp.isBell);
				editor.commit();
			}
		});
		linelayout_bell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cb_bell.isChecked()) {
					cb_bell.setChecked(false);
				} else {
					cb_bell.setChecked(true);
				}
			}
		});
		
		linelayout_vibate = (LinearLayout) findViewById(R.id.systemset_vibrate_layout);
		cb_vibate = (CheckBox) findViewById(R.id.systemset_vibrate_cb);
		cb_vibate.setChecked(myApp.isVibrate);
		cb_vibate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				myApp.isVibrate = isChecked;
				// As with the bell box, re-setting the same state does not fire the listener
				// again.
				cb_vibate.setChecked(myApp.isVibrate);
				SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isVibrate", myApp.isVibrate);
				editor.commit();
			}
		});
		linelayout_vibate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cb_vibate.isChecked()) {
					cb_vibate.setChecked(false);
				} else {
					cb_vibate.setChecked(true);
				}
			}
		});

		//设置密码
		setpassword = (LinearLayout)this.findViewById(R.id.systemset_password_set_linelayout);
		setpassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JumpToEnterpriseModifyPwd();	
			}
		});
		
		//设置网络
		netname = (TextView) this.findViewById(R.id.netname);
		// The connection name is read only here in onCreate.
		netname.setText(getNetName());
		
		currentnet = (LinearLayout) this.findViewById(R.id.systemset_currentNet_layout);
		currentnet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNetSet(UMSystemSetting_New.this);
			}
		});
		
		
		
		//是否直接拨打电话
		cb_call = (CheckBox) findViewById(R.id.systemset_call_cb);
		// The flag is stored under the key "isDirectlyDial", not under its field name.
		cb_call.setChecked(myApp.isTipDirectlyDial);
		cb_call.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				myApp.isTipDirectlyDial=isChecked;
				SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isDirectlyDial", myApp.isTipDirectlyDial);
				editor.commit();
			}
		});
		linelayout_call = (LinearLayout) findViewById(R.id.systemset_call_layout);
		linelayout_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cb_call.isChecked()) {
					cb_call.setChecked(false);
				} else {
					cb_call.setChecked(true);
				}
			}
		});
		
		//是否流量优先
		voiceType=(TextView) findViewById(R.id.voice_type);
		
		cb_flow = (CheckBox) findViewById(R.id.systemset_flow_cb);
		
		// Only speechMode 1 counts as flow priority; any other value, such as 2, shows the
		// sound-quality label and an unchecked box.
		boolean isFlow= myApp.speechMode==1;
		voiceType.setText(isFlow?"流量优先":"音质优先");
		cb_flow.setChecked(isFlow);
			cb_flow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checked maps to speechMode 1 with CODEC1 and unchecked maps to speechMode 2 with
			// CODEC2; both cases store the int under "speechMode".
			if(isChecked){
				cb_flow.setChecked(true);
				myApp.speechMode = 1;
				myApp.audio.SetCodecType(Protocol_audio.CodecType.CODEC1);
				voiceType.setText("流量优先");
			}else{
				cb_flow.setChecked(false);
				myApp.speechMode = 2;
				myApp.audio.SetCodecType(Protocol_audio.CodecType.CODEC2);
				voiceType.setText("音质优先");
			}
			SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("speechMode", myApp.speechMode);
			editor.commit();
		}
	});
			
	    linelayout_flow = (LinearLayout)this.findViewById(R.id.systemset_flow_layout);
		linelayout_flow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row does not toggle directly; it opens a chooser with the current state
				// preselected, and the chosen item sets cb_flow.
				selectVoiceType(cb_flow.isChecked());
			}
		});
		
		
		// 点击UM通话选择通话方式
		phone_layout = (LinearLayout) findViewById(R.id.systemset_phone_layout);
		phone_cb = (CheckBox) findViewById(R.id.systemset_phone_cb);
		// These three rows keep no checkbox listener; the row's click handler flips the box and
		// then saves its new state through MConfiguration.
		phone_cb.setChecked(MConfiguration.getInstance().getCallType(act));
		phone_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phone_cb.setChecked(!phone_cb.isChecked());
				MConfiguration.getInstance().saveCallType(act, phone_cb.isChecked());
				
			}
		});
		
		
		
		phoneCard_layout = (LinearLayout) findViewById(R.id.phoneCard_layout);
		phoneCard_cb = (CheckBox) findViewById(R.id.phoneCard_cb);
		phoneCard_cb.setChecked(MConfiguration.getInstance().getPhoneCard(act));
		phoneCard_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				phoneCard_cb.setChecked(!phoneCard_cb.isChecked());
				MConfiguration.getInstance().savePhoneCard(act,phoneCard_cb.isChecked());
				
			}
		});
		
		
		// 点击排序
		sorder_layout = (LinearLayout) findViewById(R.id.systemset_sorder_layout);
		sorder_cb = (CheckBox) findViewById(R.id.systemset_sorder_cb);
		sorder_cb.setChecked(MConfiguration.getInstance().getGroupSorder(act));
		sorder_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sorder_cb.setChecked(!sorder_cb.isChecked());
				MConfiguration.getInstance().saveGroupSorder(act, sorder_cb.isChecked());
			}
		});
		
	
	// Dispatch is on msg.arg1 rather than msg.what: 1 and 2 both show the reply prompt toast, 3
	// shows the timeout toast, and other values are ignored.
	handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case 1:
				case 2:
					UIToolKit.showToastShort(UMSystemSetting_New.this,
							getString(R.string.set_reply_prompt));
					break;
				case 3:
					UIToolKit.showToastShort(UMSystemSetting_New.this,
							"设置超时");
					break;
				}
			};
		};

		
		pageTips_LinearLayout = (LinearLayout) findViewById(R.id.systemset_pageTips_layout);
		checkBox_pageTips = (CheckBox) findViewById(R.id.systemset_pageTips_cb);
		//初始化是否开启了新手引导
		if (config != null) {
			// readConfig refreshes config from storage before the box is seeded from
			// isOpenedPageTips.
			config.readConfig(context);
			checkBox_pageTips.setChecked(config.isOpenedPageTips); 
		}
		
		//监听，点击进行是否提示页面，所有提醒模块
		pageTips_LinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turning tips off only clears the flag; turning them on also resets every
				// shown-page flag to false so each guide page appears again. Either branch ends
				// with saveConfig, which writes the changed flags.
				if(checkBox_pageTips.isChecked()){//原来是选中
					checkBox_pageTips.setChecked(false);
					config.isOpenedPageTips = false;
					ActivateMainActivity.saveShowGuidePageStatus(false);
				} else {
					checkBox_pageTips.setChecked(true);
					config.isOpenedPageTips = true;
					resetIsHaveShownPages(false);
					ActivateMainActivity.saveShowGuidePageStatus(true);
				}
				config.saveConfig(context);
			}
		});
		
		
		
		
		systemset_pushwarn = (LinearLayout) findViewById(R.id.systemset_pushwarn);
		systemset_pushwarn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the context field, which holds this activity, to start the push warning
				// screen.
				Intent pushwarn = new Intent(UMSystemSetting_New.this.context, PushWarnActivity.class);
				UMSystemSetting_New.this.startActivity(pushwarn);
			}
		});
		
		
		emore_set_flowstatus = (LinearLayout)this.findViewById(R.id.emore_set_flowstatus);
		emore_set_flowstatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent flowIntent = new Intent(UMSystemSetting_New.this.context, FlowStatActivity2.class);
				UMSystemSetting_New.this.startActivity(flowIntent);
			}
		});
	}
	
	
	/**
	 * Opens the system Wi-Fi settings; a null context skips the launch.
	 */
	private void showNetSet(Context context){
		if(context!=null){
			Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			context.startActivity(intent);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		act = this;
		// Re-syncs the box with the codec actually in use. If this changes the box's state, its
		// listener runs and rewrites speechMode, the codec and the stored "speechMode" to match.
		cb_flow.setChecked(myApp.audio.getCodecType()==Protocol_audio.CodecType.CODEC1);
		super.onResume();
	}
	/**
	 * A null or empty connection name falls back to the no_network string, so the label is never
	 * blank.
	 */
	private String getNetName(){
		String net= MobileToolKit.getCurrrentConnectionName(this);
		if(net==null||net.length()==0||net.equals(""))				
			net=this.getString(R.string.no_network);
		return net;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only CALLMETHODDIALOG builds a dialog; any other id returns null.
		switch (id) {
			case CALLMETHODDIALOG:
				dialog = this.buildCallMethodDialog(this);
				break;
			default:
				break;
		}
		return dialog;
	}
	
	/**
	 * 默认拨号方式选择
	 */
	private Dialog buildCallMethodDialog(Context context) {
		// 装载通话方式选择 布局文件
		View changeCallMethodView = LayoutInflater.from(this).inflate(R.layout.changecallmethod, null);
		// 默认拨打方式单选按钮选择
		RadioGroup callMethodRadioGroup = (RadioGroup) changeCallMethodView.findViewById(R.id.callmethod_radioGroup);
		// The radio button is preselected from myApp.defaultWay: 0 selects networkPhone and 2
		// selects phone.
		RadioButton radioButton = null;
		// 根据当前设置选中默认拨打方式
		switch (myApp.defaultWay) {
		case 0:
			radioButton = (RadioButton) changeCallMethodView.findViewById(R.id.networkPhone);
			break;
		case 2:
			radioButton = (RadioButton) changeCallMethodView.findViewById(R.id.phone);
			break;
		}
		radioButton.setChecked(true);
		//对对话框进行设置
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.default_call_method);
		builder.setView(changeCallMethodView);
		builder.setNegativeButton(R.string.cancel, null);
		// The listener is attached after the preselection, so opening the dialog saves nothing. A
		// pick updates the label, sets defaultWay to 0 for network or 2 for phone, stores it as
		// "defaultWay" and closes the dialog through its managed id.
		callMethodRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.networkPhone) {
					text_callmethod.setText(getString(R.string.default_call_colon)
							+ getString(R.string.umcall_network_phone));
					myApp.defaultWay = 0;
				} else if (checkedId == R.id.phone) {
					text_callmethod.setText(getString(R.string.default_call_colon)
							+ getString(R.string.phone));
					myApp.defaultWay = 2;
				}
				SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("defaultWay", myApp.defaultWay);
				editor.commit();
				dismissDialog(CALLMETHODDIALOG);
			}
		});
		return builder.create();
	}
	
	/**
	 * Shows the single-choice voice dialog with index 0 preselected when b is true and index 1
	 * otherwise. A pick only sets cb_flow, whose listener switches the codec and saves speechMode.
	 * Picking the option that is already current changes no state and just dismisses the dialog.
	 */
	public void selectVoiceType(final boolean b){
		  String[] items = { "流量优先", "音质优先" };  
		  int selected = b ? 0 : 1;  
		new AlertDialog.Builder(this)  
	          .setTitle("选择语音方式")  
	          .setSingleChoiceItems(items, selected,new DialogInterface.OnClickListener() {  
	              public void onClick(DialogInterface dialog, int which) {  
	                  switch (which) {  
	                  case 0: //流量优先
	                	  cb_flow.setChecked(true);
	                      break;  
	                  case 1://音质优先
	                	  cb_flow.setChecked(false);
	                      break;
	                  }

	                  dialog.dismiss();  
	              }  
	          }).show();  
		
	}

	private void showIsDirectlyTip(int tag) {
		String checkTip = "";
		// Tag 1 explains unchecking and tag 2 explains checking; any other tag leaves the message
		// empty.
		if (tag == 1) {
			checkTip = "取消后,若对方离线或者非UM用户,直接拨打普通电话";
		} else if(tag == 2){
			checkTip = "勾选后,若对方离线或者非UM用户,将弹出是否拨打普通电话的提示框";
		}
		new AlertDialog.Builder(this)
		.setTitle(R.string.prompt)
		.setMessage(checkTip)
		.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						return;
					}
				})
		.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Confirm inverts myApp.isTipDirectlyDial and stores it; Cancel returns
						// without changing anything.
						myApp.isTipDirectlyDial = !myApp.isTipDirectlyDial;
						directlyDialCheckBox.setChecked(!myApp.isTipDirectlyDial);
						SharedPreferences sp = getSharedPreferences("UM2config", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("isDirectlyDial", myApp.isTipDirectlyDial);
						editor.putString("isDirectlyDial", myApp.isTipDirectlyDial+"==");
						editor.commit();
					}
				}).show();
	}
	
	// 设置密码
	private void JumpToEnterpriseModifyPwd() {
		// The user's own key is looked up as a staff phone within the current organization. If no
		// record is found, a toast is shown and this settings screen is finished. Otherwise
		// ModifyPassword opens in user-password mode with that key as "id".
		String myPhone = DataManager.getInstance().mySelf().key();
		if(StaffInforBeanDao.queryOneByPhone(myPhone,getCurOrgid_Base())==null){
			UIToolKit.showToastShort(context, "数据异常！");
			finish();
			return;
		}
		Intent next = new Intent(context,ModifyPassword.class);
		next.putExtra("mode", ModifyPassword.TAG_USER_PWD);
		next.putExtra("id", DataManager.getInstance().mySelf().key());
		context.startActivity(next);
	}
	
	/**
	 * 重新设置新手引导提示的标签
	 */
	private void resetIsHaveShownPages(boolean flag){
		// All five shown-page flags get the same value; the caller passes false so every guide
		// counts as unseen. Nothing is saved here, and the caller's saveConfig writes the flags
		// out.
		if (config != null) {
			config.isHaveShownMainpageLeftTips = flag;
			config.isHaveShownMainpageRightTips = flag;
			config.isHaveShownAddressBookTips = flag;
			config.isHaveShownWorkPanelTips = flag;
			config.isHaveShownMessageTips = flag;
		}
	}
}
