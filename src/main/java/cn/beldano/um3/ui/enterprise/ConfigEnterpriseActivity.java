package cn.beldano.um3.ui.enterprise;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.enterprise.RegisterListener;
import cn.beldano.um3.protocol.enterprise.RegisterType;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

/**
 * 维护组织
 */
public class ConfigEnterpriseActivity extends BaseActivity implements RegisterListener{

	TitleBar titleBar;
	ScrollView scrollView;
	LinearLayout mainLayout;
	ConfigForm form;
	
	EnterpriseInfoBean enterprise;
	ProgressDialog progressDialog;
	
	boolean createMode = true;
	//register data
	int userId = DataManager.getInstance().getAccount().getUserId();
	String registerKey = getKey();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createMode = getIntent().getBooleanExtra("type", true);
		if(createMode){
			enterprise = new EnterpriseInfoBean();
		}
		else {
			initEmpty();
		}
		setContentLayout(R.layout.activity_config_enterprise);
		initViews();
		ConfigTouchListener touchListener = new ConfigTouchListener(this);
		scrollView.setOnTouchListener(touchListener);
		mainLayout.setOnTouchListener(touchListener);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onResume() {
		register();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		unregister();
		super.onDestroy();
	}
	
	final void collectForm(){
		if(enterprise != null){
			String name = getText(form.nameEdit);
			String shortname = getText(form.shortNameEdit);
			String controlPwd = getText(form.controlPwdEdit);
			String userPwd = getText(form.userPwdEdit);
			boolean diyServer = form.diyServerCheck.isChecked();
			String serverIp = getText(form.serverIpEdit);
			String serverPort = getText(form.serverPortEdit);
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
	
	private void initViews(){
		scrollView = (ScrollView) findView(R.id.main);
		mainLayout = (LinearLayout) findView(R.id.layout_main);
		form = new ConfigForm(this);
		titleBar = new TitleBar(this);
		if(createMode){
			titleBar.setTitle("创建组织通讯录");
		
			setViewBackground(form.topContainer, R.drawable.x_bg_bottom_others);
			hide(form.topDivider);
			
			setViewBackground(form.bottomContainer, R.drawable.goble_list_bg);
			hide(form.bottomDivider);
		}
		else{
			setViewBackground(form.topContainer, R.drawable.x_bg_middle_others);
			show(form.topDivider);
			
			setViewBackground(form.bottomContainer, R.drawable.x_bg_top_others);
			show(form.bottomDivider);
			
			titleBar.setTitle("维护组织通讯录");
			
			//fill with sample data
			form.nameEdit.setText("演示组织");
			form.shortNameEdit.setText("演示");
			form.serverIpEdit.setText("server.example");
			form.serverPortEdit.setText("8080");
			form.controlPwdEdit.setText("CONTROL_PWD");
			form.userPwdEdit.setText("USER_PWD");
		}
		
		titleBar.setRightText("保存");
		titleBar.rightButton.setOnClickListener(new ConfigClickListener(this));
		//监听自定义服务器设置开关
		form.diyServerCheck.setOnCheckedChangeListener(new ConfigCheckedListener(this));
		
		progressDialog = new ProgressDialog(context);
	}

	public void register() {
		appContext.modules.config.activities.put(registerKey, this);
	}

	public void unregister() {
		appContext.modules.config.activities.remove(registerKey);
	}
	
	Handler handler = new ConfigHandler(this);

	@Override
	public void onRegisterResponse(int type, int result, int registerId, int orgid,
			int version) {
		Logger.debug("onRegisterResponse");
		Logger.log("data:"+type+","+result+","+orgid+","+version);
		
		if(type==RegisterType.ENTERPRISE){//企业通讯录
			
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
					
				}
				handler.obtainMessage(1).sendToTarget();
			}
			else{
				handler.obtainMessage(0, "创建企业失败！").sendToTarget();
			}
			
		}
		else if(type==RegisterType.SYSTEM){
			//nothing to do
		}
		
		
	}
}
