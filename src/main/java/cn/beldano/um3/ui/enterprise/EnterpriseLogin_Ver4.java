package cn.beldano.um3.ui.enterprise;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import cn.beldano.http.HttpCallback;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.tax.LoginTaxListener;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringUtil;
import cn.beldano.um3.toolKits.ToastUtil;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.List;

/**登录组织通信录ver4
 */

public class EnterpriseLogin_Ver4 extends BaseActivity implements LoginTaxListener{

	LoginVer4Form loginForm;
	TitleBar titleBar;
	FinalDb db;
	ProgressDialog progressDialog;
	
	int index;
	//register data
	int userId = DataManager.getInstance().getAccount().getUserId();
	String token = DataManager.getInstance().getAccount().getToken();
	String tokenUrl;
	
	int orgId=-1;
	EnterpriseSimpleBean enterprise = null;
	String createPwd = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = EnterpriseDB.getDB(context);
		
		enterprise = (EnterpriseSimpleBean) getIntent().getSerializableExtra("ORG");
		index = getIntent().getIntExtra("index", 0);
		createPwd = getIntent().getStringExtra("createpwd");
		Logger.info("createpwd>>>createpwd set:"+(createPwd != null));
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
		loginForm = new LoginVer4Form(this,this);
		
		titleBar = new TitleBar(this);
		//orgId
		loginForm.orgIdText.setText("组织号："+enterprise.getOrgId());
		titleBar.setTitle("" + enterprise.getShortName());
						
		handler.obtainMessage(ONCREATE).sendToTarget();
	}
	
	public void bindListeners() {
		loginForm.loginButton.setOnClickListener(new LoginVer4ClickListener(this));
	}

	void dismissProgress(){
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	
	String tag = getClass().getSimpleName();

	public void register() {
		appContext.modules.loginVer4.activities.put(tag, this);
		appContext.http.addCallback(context, responseListener);
	}


	public void unregister() {
		appContext.modules.loginVer4.activities.remove(tag);
		appContext.http.removeCallback(context);
	}


	static final int ERROR = -1;
	static final int ONCREATE = 1;
	static final int SUCCESS = 2;
	static final int PASSWORD_WRONG = 3;	
	Handler handler = new LoginVer4Handler(this);

	HttpCallback responseListener = new LoginVer4ResponseListener(this);

	@Override
	public void onTaxLoginResponse(int type, int result, EnterpriseInfoBean info,String tokenUrl,int firstLogin) {
		
		Logger.log("EnteriseLgin_Ver4","EnteriseLgin_Ver4 onTaxLoginResponse type:"+type+" result:"+result+" tokenUrl:"+tokenUrl+" eib null:"+(info==null));
		
		if(type == 12){
			
			if(result == 0){
				if(info == null){
					handler.obtainMessage(ERROR,"数据异常").sendToTarget();
				}
				else{
					Logger.log("login", "EnteriseLgin_Ver4>>>>>>>>>>>>>>>>>>showEnterprise:");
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
					info.setUserPwd(rememberPwd ? password : "");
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
					
					info.setUserPwd(password);
					//set company data
					appContext.company = info;
					if(tokenUrl!=null && tokenUrl.length()>0)
						this.tokenUrl = tokenUrl;
					
					Logger.log(context,"登录完成！showEnterprise:");
					handler.obtainMessage(SUCCESS).sendToTarget();
				}
			}
			else{
				handler.obtainMessage(ERROR,result+"").sendToTarget();
			}
		}
		
		
	}

	//remove the organization's locally stored data
	private void deleteLocalOrg(int orgId){
		if(db == null){
			db = MyApp.finalDb;
		}
		db.deleteByWhere(EnterpriseSimpleBean.class, "orgId=="+orgId);
		db.deleteByWhere(EnterpriseInfoBean.class, "orgId=="+orgId);
		db.deleteByWhere(StaffInfoBean.class, "enterpriseId=="+orgId);
	}
	
}
