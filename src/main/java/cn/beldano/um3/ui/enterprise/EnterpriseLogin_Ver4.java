/*
 * Login screen for one organisation passed in the "ORG" extra, using the same layout and the same
 * form handling as the version 3 screen. Login goes through app.enterprise.tax_login. The activity
 * also registers an HTTP listener with HTTPUtils; registration happens in onResume and both
 * listeners are removed in onDestroy. Answers of type 12 are handled: on success the info is saved
 * locally, app.company is set, a non-empty token URL is kept, and SUCCESS returns RESULT_OK. Any
 * other result code is shown to the user as text.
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

import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.tax.Protocol_Tax_Login.TaxLoginListener;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.List;

/**登录组织通信录ver4
 */

public class EnterpriseLogin_Ver4 extends BaseActivity implements TaxLoginListener{

	LoginVer4Form loginForm;
	TitlePanel titleBar;
	FinalDb db;
	ProgressDialog progressDialog;
	
	int index;
	//register data
	int userId = DataManager.getInstance().mySelf().UMId();
	String token = MyApp.myApp.token;
	/**
	 * Starts null and is replaced only by a non-empty tokenUrl from a successful answer.
	 */
	String tokenUrl;
	
	int orgId=-1;
	EnterpriseSimpleBean enterprise = null;
	/**
	 * Overwritten in onCreate by the "createpwd" extra, which is null when absent. Only whether it
	 * was supplied is logged.
	 */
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
			// The version 3 layout is reused, which is why LoginVer4Form binds the same view ids.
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
		register();
		bindListeners();
		loginForm.passwordEdit.setEnabled(true);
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
		loginForm = new LoginVer4Form(this,this);
		
		titleBar = new TitlePanel(this);
		//orgId
		loginForm.orgIdText.setText("组织号："+enterprise.getOrgId());
		titleBar.setTtile("" + enterprise.getShortName());
						
		// Posting the prefill defers it until onCreate has returned and the views exist.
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

	/**
	 * Both listeners must be added together here and removed together in unregister. The HTTP
	 * listener is keyed by context.
	 */
	public void register() {
		app.enterprise.tax_login.event.put(tag, this);
		HTTPUtils.getInstance().setListener(context, responseListener);
	}


	public void unregister() {
		app.enterprise.tax_login.event.remove(tag);
		HTTPUtils.getInstance().removeListener(context);
	}


	/**
	 * Message codes for LoginVer4Handler; ERROR and PASSWORD_WRONG share one recovery path.
	 */
	static final int ERROR = -1;
	static final int ONCREATE = 1;
	static final int SUCCESS = 2;
	static final int PASSWORD_WRONG = 3;	
	Handler handler = new LoginVer4Handler(this);

	HTTPUtils.HTTPListener responseListener = new LoginVer4ResponseListener(this);

	/**
	 * Only type 12 is handled. With remember on (forced by auto-login), userPwd is saved as the
	 * typed password, which ONCREATE reads back next time; otherwise "" is saved. After the save,
	 * userPwd is set back to the typed password, so app.company holds it either way. For example,
	 * remember off and the password "abc" give a stored userPwd of "" while app.company holds
	 * "abc".
	 */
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
					
					info.setUserPwd(password);
					//set company data
					app.company = info;
					// An empty or null tokenUrl keeps the previous value.
					if(tokenUrl!=null && tokenUrl.length()>0)
						this.tokenUrl = tokenUrl;
					
					Logger.log(context,"登录完成！showEnterprise:");
					handler.obtainMessage(SUCCESS).sendToTarget();
				}
			}
			else{
				// The numeric result becomes the toast text; for example, result 5 shows "5".
				handler.obtainMessage(ERROR,result+"").sendToTarget();
			}
		}
		
		
	}

	//remove the organization's locally stored data
	private void deleteLocalOrg(int orgId){
		if(db == null){
			db = MyApp.db;
		}
		db.deleteByWhere(EnterpriseSimpleBean.class, "orgId=="+orgId);
		db.deleteByWhere(EnterpriseInfoBean.class, "orgId=="+orgId);
		db.deleteByWhere(StaffInfoBean.class, "enterpriseId=="+orgId);
	}
	

	/** The login form's views, bound from activity_enterpriselogin_ver3. */
	static class LoginVer4Form {
		TextView orgIdText;
		EditText passwordEdit;
		Button loginButton;
		CheckBox autoLoginCheck, rememberCheck;

		/**
		 * Binds the form views by id; the layout must already be inflated.
		 */
		LoginVer4Form(BaseActivity act, EnterpriseLogin_Ver4 owner) {
			orgIdText = (TextView) act.view(R.id.tv_orgid);
			passwordEdit = (EditText) act.view(R.id.et_password);
			loginButton = (Button) act.view(R.id.btn_login);
			autoLoginCheck = (CheckBox) act.view(R.id.cb_autologin);
			rememberCheck = (CheckBox) act.view(R.id.cb_remember);
		}
	}

	/** ONCREATE fills in a remembered password; ERROR shows obj; SUCCESS closes the screen. */
	static class LoginVer4Handler extends Handler {
		final EnterpriseLogin_Ver4 act;

		LoginVer4Handler(EnterpriseLogin_Ver4 act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ONCREATE:
				// Reads the first stored row for this organisation and restores its saved user
				// password. The remember box is ticked when that password is not blank; no row
				// means no change.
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
				// ERROR shows the text in obj, which is the server result code or a fixed failure
				// message.
				UIToolKit.showToastShort(act, msg.what == ERROR ? "" + msg.obj : "密码错误");
				break;
			case SUCCESS:
				act.dismissProgress();
				UIToolKit.showToastShort(act, "登录成功");
				act.setResult(RESULT_OK);
				act.finish();
				break;
			}
		}
	}

	/** "登录" sends the organisation login (0x57 mode 12) with the typed password. */
	static class LoginVer4ClickListener implements View.OnClickListener {
		final EnterpriseLogin_Ver4 act;

		LoginVer4ClickListener(EnterpriseLogin_Ver4 act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			String pwd = act.loginForm.passwordEdit.getText().toString();
			// The button stays disabled until an error message re-enables it or SUCCESS closes the
			// screen.
			act.loginForm.loginButton.setEnabled(false);
			act.progressDialog = ProgressDialog.show(act, null, "正在登录...");
			// An exception thrown while sending is turned into an ERROR message, which dismisses
			// the dialog and re-enables the button.
			try {
				act.app.enterprise.tax_login.TaxLogin(act.enterprise.getOrgId(), act.userId, 5,
						act.app.loginphone, pwd, "", false, 0);
			} catch (Exception e) {
				act.handler.obtainMessage(ERROR, "登录失败").sendToTarget();
			}
		}
	}

	/** The answer of the token URL requested after login is only logged. */
	static class LoginVer4ResponseListener implements HTTPUtils.HTTPListener {
		final EnterpriseLogin_Ver4 act;

		LoginVer4ResponseListener(EnterpriseLogin_Ver4 act) {
			this.act = act;
		}

		@Override
		public void onHttpListener(int flag, WebPage page) {
			// A null page is logged as "null"; the response is not otherwise used.
			Logger.log("EnteriseLgin_Ver4", "token answer:" + (page == null ? null : page.getHtml()));
		}
	}
}
