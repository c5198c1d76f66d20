package cn.beldano.um3.ui.enterprise;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.protocol.enterprise.LoginListener;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringUtil;
import cn.beldano.um3.toolKits.ToastUtil;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.List;

/**登录组织通信录ver3
 */
@Deprecated
public class EnterpriseLogin_Ver3 extends BaseActivity implements LoginListener{

	LoginVer3Form loginForm;
	TitleBar titleBar;
	
	FinalDb db;
	
	ProgressDialog progressDialog;
	
	int index;
	//register data
	int userId = DataManager.getInstance().getAccount().getUserId();
	String token = DataManager.getInstance().getAccount().getToken();
	
	int orgId=-1;
	EnterpriseSimpleBean enterprise = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = EnterpriseDB.getDB(context);
		
		enterprise = (EnterpriseSimpleBean) getIntent().getSerializableExtra("ORG");
		index = getIntent().getIntExtra("index", 0);
		if(enterprise != null){
			setContentLayout(R.layout.activity_enterpriselogin_ver3);
			initViews();
		}
		else{
			ToastUtil.show(context, "组织数据异常");
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		register();
		bindListeners();
		
		setViewEnabled((View) loginForm.passwordEdit, true);
	}
	
	@Override
	protected void onDestroy() {
		unregister();
		handler.removeMessages(ERROR);
		handler.removeMessages(ONCREATE);
		handler.removeMessages(SUCCESS);
		handler.removeMessages(PASSWORD_WRONG);
		super.onDestroy();
	}

	private void initViews(){
		appContext = MyApp.appContext;
		loginForm = new LoginVer3Form(this,this);
		titleBar = new TitleBar(this);
		titleBar.setTitle("" + enterprise.getShortName());
						
		handler.obtainMessage(ONCREATE).sendToTarget();

	}
	
	public void bindListeners() {
		loginForm.loginButton.setOnClickListener(new LoginVer3ClickListener(this));
	}

	void dismissProgress(){
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	
	String tag = getClass().getSimpleName();

	public void register() {
		appContext.modules.login.activities.put(tag, this);
	}


	public void unregister() {
		appContext.modules.login.activities.remove(tag);
	}


	static final int ERROR = -1;
	static final int ONCREATE = 1;
	static final int SUCCESS = 2;
	static final int PASSWORD_WRONG = 3;
	Handler handler = new LoginVer3Handler(this);

	@Override
	public void onLoginResponse(int type, int result, EnterpriseInfoBean info) {
		Logger.log(context,"onLoginResponse:type:"+type+",result:"+result);
		if(type == 3){
			if(result == 0){
				if(info == null){
					handler.obtainMessage(ERROR,"数据异常").sendToTarget();
				}
				else{
					Logger.log(context,""+info.toString());
					//本地数据
					List<EnterpriseInfoBean> list =  db.findAllByWhere(EnterpriseInfoBean.class, "orgId="+info.getOrgId());
					Logger.log(context,"本地数据长度:"+list.size());
					
					boolean loginAuto = loginForm.autoLoginCheck.isChecked();
					boolean rememberPwd = loginForm.rememberCheck.isChecked();
					//一旦自动登录，则密码默认记住
					if(loginAuto){
						rememberPwd = true;
					}
					String password = loginForm.passwordEdit.getText().toString();
					info.setAutoLogin(loginAuto);
					Logger.log(context,"是否自动登录:"+loginAuto);
					Logger.log(context,"是否记住密码:"+rememberPwd);
					if(StringUtil.isNotEmpty(password)){
						if(rememberPwd){
							info.setPwd(password);
						}
						else{
							info.setPwd("");
						}
					}
					else{
						Logger.log(context, "--登录完成得到密码为空,无法进行记住密码操作");
					}
					
					if(list.size() > 0){
						EnterpriseInfoBean data = list.get(0);
						db.deleteById(EnterpriseInfoBean.class, data.getId());
						db.save(info);
					}
					else{
						db.save(info);
						Logger.log(context, "保存新企业");
					}
					
					
					//set company data
					appContext.company = info;
					
					Logger.log(context,"登录完成！");
					handler.obtainMessage(SUCCESS).sendToTarget();
				}
			}
			else{
				handler.obtainMessage(ERROR,"登录失败").sendToTarget();
			}
		}
		
		
	}
	
	
	
}
