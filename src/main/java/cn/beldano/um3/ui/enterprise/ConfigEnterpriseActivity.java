/*
 * Lets the user fill in an organisation form and submit it as a register or modify request, and
 * stores a newly registered organisation in the local database. onCreate reads the "type" extra to
 * pick create mode, inflates the layout, binds the form and title bar, and styles the containers
 * for that mode. The activity adds itself to app.enterprise.register.event under registerKey in
 * onResume and removes itself in onDestroy. Pressing save copies the fields into the bean through
 * collectForm, shows the progress dialog and sends the request. onRegisterResponse reports the
 * outcome through ConfigHandler, which dismisses the dialog and either shows an error toast or
 * finishes.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_ERegister;
import cn.beldano.um3.protocol.enterprise.Protocol_ERegister.RegisterListener;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

/**
 * 维护组织
 */
public class ConfigEnterpriseActivity extends BaseActivity implements RegisterListener{

	TitlePanel titleBar;
	ScrollView scrollView;
	LinearLayout mainLayout;
	ConfigForm form;
	
	EnterpriseInfoBean enterprise;
	ProgressDialog progressDialog;
	
	/**
	 * Starts in create mode; onCreate overwrites it from the "type" extra, which defaults to true
	 * when the extra is absent.
	 */
	boolean createMode = true;
	//register data
	int userId = DataManager.getInstance().mySelf().UMId();
	/**
	 * Key for this activity's entry in the register event map; register and unregister must use
	 * the same value.
	 */
	String registerKey = getMyName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createMode = getIntent().getBooleanExtra("type", true);
		if(createMode){
			// A fresh bean is made only in create mode, so in the other mode enterprise stays
			// null.
			enterprise = new EnterpriseInfoBean();
		}
		else {
			initEmpty();
		}
		// The layout must be inflated before initViews, because every view lookup there searches
		// it.
		layout(R.layout.activity_config_enterprise);
		initViews();
		// One listener serves both the scroll view and its inner layout, so a touch on either
		// hides the keyboard.
		ConfigTouchListener touchListener = new ConfigTouchListener(this);
		scrollView.setOnTouchListener(touchListener);
		mainLayout.setOnTouchListener(touchListener);
		// Keeps the soft keyboard closed when the screen opens, even though the form starts with
		// edit fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onResume() {
		// The listener is added on every resume but removed only in onDestroy, so responses still
		// arrive while the screen is paused.
		register();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		unregister();
		super.onDestroy();
	}
	
	/**
	 * Copies every field into the bean as text, including the server address and port when the
	 * own-server box is unchecked. When enterprise is null it does nothing, so the request then
	 * goes out with whatever the bean is.
	 */
	final void collectForm(){
		if(enterprise != null){
			String name = Text(form.nameEdit);
			String shortname = Text(form.shortNameEdit);
			String controlPwd = Text(form.controlPwdEdit);
			String userPwd = Text(form.userPwdEdit);
			boolean diyServer = form.diyServerCheck.isChecked();
			String serverIp = Text(form.serverIpEdit);
			String serverPort = Text(form.serverPortEdit);
			//collect data
			enterprise.setName(name);
			enterprise.setShortname(shortname);
			enterprise.setControlPwd(controlPwd);
			enterprise.setUserPwd(userPwd);
			enterprise.setDiyServer(diyServer);
			enterprise.setServerIp(serverIp);
			enterprise.setServerPort(serverPort);
		}
	}

	//only for updating
	private void initEmpty() {}
	
	/**
	 * Create mode uses the bottom and list backgrounds and hides both dividers; the other mode
	 * uses the middle and top backgrounds, shows the dividers and prefills the fields. Both modes
	 * get the same save button.
	 */
	private void initViews(){
		scrollView = (ScrollView) view(R.id.main);
		mainLayout = (LinearLayout) view(R.id.layout_main);
		form = new ConfigForm(this);
		titleBar = new TitlePanel(this);
		if(createMode){
			titleBar.setTtile("创建组织通讯录");
		
			background(form.topContainer, R.drawable.x_bg_bottom_others);
			hide(form.topDivider);
			
			background(form.bottomContainer, R.drawable.goble_list_bg);
			hide(form.bottomDivider);
		}
		else{
			background(form.topContainer, R.drawable.x_bg_middle_others);
			show(form.topDivider);
			
			background(form.bottomContainer, R.drawable.x_bg_top_others);
			show(form.bottomDivider);
			
			titleBar.setTtile("维护组织通讯录");
			
			//fill with sample data
			form.nameEdit.setText("演示组织");
			form.shortNameEdit.setText("演示");
			form.serverIpEdit.setText("server.example");
			form.serverPortEdit.setText("8080");
			form.controlPwdEdit.setText("CONTROL_PWD");
			form.userPwdEdit.setText("USER_PWD");
		}
		
		titleBar.setRightTitle("保存");
		titleBar.doRight(true);
		titleBar.right.setOnClickListener(new ConfigClickListener(this));
		//监听自定义服务器设置开关
		form.diyServerCheck.setOnCheckedChangeListener(new ConfigCheckedListener(this));
		
		// Built once here; the save click shows it and ConfigHandler dismisses it.
		progressDialog = new ProgressDialog(context);
	}

	public void register() {
		app.enterprise.register.event.put(registerKey, this);
	}

	public void unregister() {
		app.enterprise.register.event.remove(registerKey);
	}
	
	/**
	 * Created while the activity is constructed, so its messages run on that thread's looper,
	 * which is where UI changes are allowed.
	 */
	Handler handler = new ConfigHandler(this);

	/**
	 * Only MODE_REGISTER answers are handled. A result of 0 stores the server's orgid and version
	 * on the bean, then saves it. For example, result 0 followed by a good save sends message 1,
	 * which shows "创建成功" and closes the screen. A database exception sends message 0 with its text
	 * and returns, so the success message is not sent. Any other result sends the failure text.
	 */
	@Override
	public void onRegisterResponse(int type, int result, int registerId, int orgid,
			int version) {
		Logger.debug("onRegisterResponse");
		Logger.log("data:"+type+","+result+","+orgid+","+version);
		
		if(type==Protocol_ERegister.MODE_REGISTER){//企业通讯录
			
			if(result == 0){
				
				//add org Id
				enterprise.setOrgId(orgid);
				enterprise.setVersion(version);
				
				//save into database
				try{
					EnterpriseDB.getDB(context).save(enterprise);
				}
				catch(Exception e){
					handler.obtainMessage(0, "数据库异常！").sendToTarget();
					return;
				}
				handler.obtainMessage(1).sendToTarget();
			}
			else{
				handler.obtainMessage(0, "创建企业失败！").sendToTarget();
			}
			
		}
		else{
			//nothing to do
		}
		
		
	}

	/** The form's views, bound from activity_config_enterprise. */
	static class ConfigForm {
		EditText nameEdit, shortNameEdit, controlPwdEdit, userPwdEdit, serverIpEdit, serverPortEdit;
		CheckBox diyServerCheck;
		View topContainer, topDivider, bottomContainer, bottomDivider;

		/**
		 * Must run after the layout is inflated; each view is found by its id in that layout.
		 */
		ConfigForm(BaseActivity act) {
			nameEdit = (EditText) act.view(R.id.et_fullname);
			shortNameEdit = (EditText) act.view(R.id.et_shortname);
			controlPwdEdit = (EditText) act.view(R.id.et_admin_pwd);
			userPwdEdit = (EditText) act.view(R.id.et_common_pwd);
			diyServerCheck = (CheckBox) act.view(R.id.cb_diy_server);
			serverIpEdit = (EditText) act.view(R.id.et_server_ip);
			serverPortEdit = (EditText) act.view(R.id.et_server_port);
			topContainer = act.view(R.id.top_container);
			topDivider = act.view(R.id.top_divider);
			bottomContainer = act.view(R.id.bottom_container);
			bottomDivider = act.view(R.id.bottom_divider);
		}
	}

	/** A touch outside the fields hides the soft keyboard. */
	static class ConfigTouchListener implements View.OnTouchListener {
		final Activity act;

		ConfigTouchListener(Activity act) {
			this.act = act;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Hides the keyboard for the window of the touched view. Returning false leaves the
			// event unconsumed, so the scroll view still scrolls.
			InputMethodManager imm = (InputMethodManager) act.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			return false;
		}
	}

	/** "保存" collects the form and sends it: register in create mode, modify otherwise. */
	static class ConfigClickListener implements View.OnClickListener {
		final ConfigEnterpriseActivity act;

		ConfigClickListener(ConfigEnterpriseActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// The form is collected before the request is sent, so the request carries the current
			// field values.
			act.collectForm();
			act.progressDialog.show();
			if (act.createMode) {
				act.app.enterprise.register.registerEnterprise(act.userId, act.enterprise);
			} else {
				act.app.enterprise.register.modifyEnterprise(act.userId, act.enterprise);
			}
		}
	}

	/** The own-server switch shows or hides the address fields. */
	static class ConfigCheckedListener implements CompoundButton.OnCheckedChangeListener {
		final ConfigEnterpriseActivity act;

		ConfigCheckedListener(ConfigEnterpriseActivity act) {
			this.act = act;
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Both address fields follow the box together.
			if (checked) {
				act.show(act.form.serverIpEdit);
				act.show(act.form.serverPortEdit);
			} else {
				act.hide(act.form.serverIpEdit);
				act.hide(act.form.serverPortEdit);
			}
		}
	}

	/** 0: an error text in obj; 1: the organisation was saved. */
	static class ConfigHandler extends Handler {
		final ConfigEnterpriseActivity act;

		ConfigHandler(ConfigEnterpriseActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message dismisses the dialog first, whatever its outcome.
			if (act.progressDialog != null) {
				act.progressDialog.dismiss();
			}
			// Only what 0 is treated as an error; "" + msg.obj shows a null obj as "null". Any
			// other what is treated as success.
			if (msg.what == 0) {
				UIToolKit.showToastShort(act, "" + msg.obj);
			} else {
				UIToolKit.showToastShort(act, act.createMode ? "创建成功" : "保存成功");
				act.finish();
			}
		}
	}
}
