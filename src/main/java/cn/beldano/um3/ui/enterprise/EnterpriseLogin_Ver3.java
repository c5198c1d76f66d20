/*
 * Login screen for one organisation, passed in as the serializable "ORG" extra. On creation it
 * posts ONCREATE, which fills in a password saved in the local FinalDb for that orgId. Pressing
 * login disables the button, shows a progress dialog and sends the login through
 * app.enterprise.login. onLoginResponse handles answers of type 3. On success it writes the
 * returned info to the database in place of any stored row for that orgId, sets app.company and
 * posts SUCCESS, and the handler then returns RESULT_OK to the caller. The listener is registered
 * under the class's simple name, from onResume until onDestroy.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.os.Message;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.protocol.enterprise.Protocol_ELogin.LoginListener;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.List;

/**登录组织通信录ver3
 */
@Deprecated
public class EnterpriseLogin_Ver3 extends BaseActivity implements LoginListener{

	LoginVer3Form loginForm;
	TitlePanel titleBar;
	
	/**
	 * Opened in onCreate and shared by the response handling and the ONCREATE prefill.
	 */
	FinalDb db;
	
	ProgressDialog progressDialog;
	
	int index;
	//register data
	int userId = DataManager.getInstance().mySelf().UMId();
	String token = MyApp.myApp.token;
	
	int orgId=-1;
	EnterpriseSimpleBean enterprise = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = EnterpriseDB.getDB(context);
		
		enterprise = (EnterpriseSimpleBean) getIntent().getSerializableExtra("ORG");
		index = getIntent().getIntExtra("index", 0);
		// Without a usable "ORG" bean, no layout is inflated and the screen closes after a toast.
		if(enterprise != null){
			layout(R.layout.activity_enterpriselogin_ver3);
			initViews();
		}
		else{
			UIToolKit.showToastShort(context, "组织数据异常");
			finish();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The click listener is rebuilt on each resume, and the password field is enabled again.
		register();
		bindListeners();
		
		loginForm.passwordEdit.setEnabled(true);
	}
	
	@Override
	protected void onDestroy() {
		unregister();
		// Drops every pending message code, so the handler does not touch the views after the
		// activity is gone.
		handler.removeMessages(ERROR);
		handler.removeMessages(ONCREATE);
		handler.removeMessages(SUCCESS);
		handler.removeMessages(PASSWORD_WRONG);
		super.onDestroy();
	}

	private void initViews(){
		loginForm = new LoginVer3Form(this,this);
		titleBar = new TitlePanel(this);
		titleBar.setTtile("" + enterprise.getShortName());
						
		// Posting the prefill defers it until onCreate has returned and the views exist.
		handler.obtainMessage(ONCREATE).sendToTarget();

	}
	
	public void bindListeners() {
		loginForm.loginButton.setOnClickListener(new LoginVer3ClickListener(this));
	}

	void dismissProgress(){
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	
	/**
	 * Key in the login event map; register and unregister must use the same value.
	 */
	String tag = getClass().getSimpleName();

	public void register() {
		app.enterprise.login.event.put(tag, this);
	}


	public void unregister() {
		app.enterprise.login.event.remove(tag);
	}


	/**
	 * Message codes for LoginVer3Handler; ERROR and PASSWORD_WRONG share one recovery path.
	 */
	static final int ERROR = -1;
	static final int ONCREATE = 1;
	static final int SUCCESS = 2;
	static final int PASSWORD_WRONG = 3;
	Handler handler = new LoginVer3Handler(this);

	/**
	 * Only type 3 is handled. For result 0 with info, a ticked auto-login forces remember on. A
	 * non-blank password is then stored as pwd, or "" when remember is off; a blank password
	 * leaves pwd unchanged. For example, auto-login on, remember off and the password "abc" give
	 * autoLogin true and pwd "abc".
	 */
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
					if(StringToolKit.notBlank(password)){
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
					
					// Deletes the first stored row for this orgId by its id before saving, so the
					// new info takes its place.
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
					app.company = info;
					
					Logger.log(context,"登录完成！");
					handler.obtainMessage(SUCCESS).sendToTarget();
				}
			}
			else{
				handler.obtainMessage(ERROR,"登录失败").sendToTarget();
			}
		}
		
		
	}
	
	
	

	/** The login form's views, bound from activity_enterpriselogin_ver3. */
	static class LoginVer3Form {
		TextView orgIdText;
		EditText passwordEdit;
		Button loginButton;
		CheckBox autoLoginCheck, rememberCheck;

		/**
		 * Binds the form views by id; the layout must already be inflated.
		 */
		LoginVer3Form(BaseActivity act, EnterpriseLogin_Ver3 owner) {
			orgIdText = (TextView) act.view(R.id.tv_orgid);
			passwordEdit = (EditText) act.view(R.id.et_password);
			loginButton = (Button) act.view(R.id.btn_login);
			autoLoginCheck = (CheckBox) act.view(R.id.cb_autologin);
			rememberCheck = (CheckBox) act.view(R.id.cb_remember);
		}
	}

	/** ONCREATE fills in a remembered password; ERROR shows obj; SUCCESS closes the screen. */
	static class LoginVer3Handler extends Handler {
		final EnterpriseLogin_Ver3 act;

		LoginVer3Handler(EnterpriseLogin_Ver3 act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ONCREATE:
				// Reads the first stored row for this organisation and fills in its user password.
				// The remember box is ticked only when that password is not blank. If no row is
				// found, nothing changes.
				List<EnterpriseInfoBean> saved = act.db.findAllByWhere(EnterpriseInfoBean.class,
						"orgId=" + act.enterprise.getOrgId());
				if (saved != null && saved.size() > 0) {
					EnterpriseInfoBean e = saved.get(0);
					act.loginForm.passwordEdit.setText(e.getUserPwd());
					act.loginForm.rememberCheck.setChecked(StringToolKit.notBlank(e.getUserPwd()));
				}
				break;
			case ERROR:
			case PASSWORD_WRONG:
				act.dismissProgress();
				act.loginForm.loginButton.setEnabled(true);
				// ERROR shows the text carried in obj; PASSWORD_WRONG shows a fixed text. Both
				// re-enable the button so the user can try again.
				UIToolKit.showToastShort(act, msg.what == ERROR ? "" + msg.obj : "密码错误");
				break;
			case SUCCESS:
				act.dismissProgress();
				UIToolKit.showToastShort(act, "登录成功");
				// RESULT_OK tells the calling screen that the login went through.
				act.setResult(RESULT_OK);
				act.finish();
				break;
			}
		}
	}

	/** "登录" sends the sub-account login (0x57 mode 3) with the typed password. */
	static class LoginVer3ClickListener implements View.OnClickListener {
		final EnterpriseLogin_Ver3 act;

		LoginVer3ClickListener(EnterpriseLogin_Ver3 act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			String pwd = act.loginForm.passwordEdit.getText().toString();
			// The button stays disabled until an ERROR or PASSWORD_WRONG message re-enables it, or
			// SUCCESS closes the screen.
			act.loginForm.loginButton.setEnabled(false);
			// Each click creates a new dialog and keeps it in the field, so dismissProgress closes
			// the latest one.
			act.progressDialog = ProgressDialog.show(act, null, "正在登录...");
			// The user id is passed twice, once as a number and once as its decimal text.
			act.app.enterprise.login.sendDiyLogin(act.userId, act.enterprise.getOrgId(), "" + act.userId, pwd);
		}
	}
}
