/*
 * Validates an "account@org" entry and a new password, then sends a reset request through
 * app.enterprise.modifyPassword, shows a progress dialog and queues a delayed message 2 on
 * handler. The activity is put into the listener map in onResume and removed in onPause, so it is
 * only registered while in the foreground. onModifyPwdResponse turns each reply into message 0 for
 * success or 1 for failure, carrying the text to show.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import cn.beldano.um3.protocol.enterprise.Protocol_ModifyPassword;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.db.bean.ResetPasswordBean;

/**
 * Password reset screen. The account field takes "account@org"; results come back through
 * onModifyPwdResponse and are posted to handler.
 */
public class ResetLoginPassword extends BaseActivity implements View.OnClickListener , Protocol_ModifyPassword.ModifyPwdListener{

	private TitlePanel titleBar;
	private EditText accountEdit;
	private EditText passwordEdit;

	Context appContext;
	
	ProgressDialog progressDialog;
	
	private ResetPasswordBean resetBean;
	
	/**
	 * Created when the activity is constructed, so it already exists when onClick or the response
	 * callback uses it.
	 */
	Handler handler = new ResetHandler(ResetLoginPassword.this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = this.getApplicationContext();

		initViews();
		
		addListeners();
	}

	private void initViews(){
		
		layout(R.layout.reset_enterprise_login_password);
		
		if (titleBar == null)
			titleBar = new TitlePanel(this);
		
		titleBar.setTtile("重置密码");
		titleBar.setRightTitle("完成");
		
		accountEdit = (EditText) findViewById(R.id.enterprise_resetpwd_name);
		passwordEdit = (EditText) findViewById(R.id.enterprise_resetpwd_value);
	}

	private void addListeners() {
		if (titleBar != null){
			titleBar.left.setOnClickListener(this);
			titleBar.right.setOnClickListener(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The same key is used in onPause, so the entry added here is the one removed there.
		app.enterprise.modifyPassword.event.put(getName(ResetLoginPassword.class), this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		app.enterprise.modifyPassword.event.remove(getName(ResetLoginPassword.class));
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.titlebar_left_button:
			navigateTo(LoginEnterprise.class);
			break;
		case R.id.titlebar_right_button:

			// Null means at least one field failed validation and already shows a red hint, so no
			// request is sent.
			resetBean = buildResetRequest();
			if(resetBean != null){

				// Validation guarantees an 8-digit number starting with 8, at most 89999999, so
				// parseInt cannot overflow int.
				app.enterprise.modifyPassword.ResetPassword(
						resetBean.getUserAccount(), 
						Integer.parseInt(resetBean.getEnterpriseNumber()), 
						"", 
						resetBean.getNewPassWord());
				// The field may still be null here; showProgress creates the dialog and stores it
				// back into progressDialog.
				showProgress(progressDialog,"正在修改密码");
				// Message 2 is queued 15000 ms later whatever the reply; the response callback
				// posts 0 or 1 separately.
				handler.sendEmptyMessageDelayed(2, 15000);
			}
			break;
		default:
			break;
		}
	}

	private void navigateTo(Class<?> clz) {
		Intent intent = new Intent(this, clz);
		startActivity(intent);
		finish();
	}

	private ResetPasswordBean buildResetRequest(){
		
		ResetPasswordBean bean = new ResetPasswordBean();
		int error = 0;
		
		String account = accountEdit.getText().toString();
		// Exactly one '@' is required: "1234567@80000001" passes, while "a@b@c" or text without
		// '@' falls to the account error. The -1 limit keeps a trailing empty part, so "1234567@"
		// gives frags[1] = "" and fails the length check.
		if(account.contains("@") && account.indexOf("@")==account.lastIndexOf("@")){
			String[] frags = account.split("@", -1);
			if(StringToolKit.isOnlyNum(frags[0])
					&& frags[0].length()>=7 && frags[0].length()<=11)
				bean.setUserAccount(frags[0]);
			else{
				++error;
				showError(accountEdit,"UM号/手机号格式不正确");
			}
			// The org number must be all digits, 8 characters long and start with "8".
			if(StringToolKit.isOnlyNum(frags[1]) && frags[1].length()==8 && frags[1].startsWith("8"))
				bean.setEnterpriseNumber(frags[1]);
			else{
				++error;
				// Both account errors write to accountEdit, so this hint overwrites the previous
				// one when both parts are bad.
				showError(accountEdit,"组织号格式不正确");
			}
		} else {
			++error;
			showError(accountEdit,"帐号格式不正确");
		}

		String pwd = passwordEdit.getText().toString();
		// Only a minimum of 6 characters is enforced; there is no upper limit.
		if(pwd.length()<6){
			++error;
			showError(passwordEdit,"密码格式不正确");
		}
		else
			bean.setNewPassWord(pwd);

		if(error==0)
			return bean;
		return null;
	}

	private void showError(EditText view, String msg){
		// Clearing the text lets the red hint become visible.
		view.setText("");
		view.setHint(msg);
		view.setHintTextColor(Color.RED);
	}

	private void showProgress(ProgressDialog dlg, String msg){
		// The new dialog is also stored in the field, so later calls reuse it.
		if(dlg==null)
			dlg = progressDialog = new ProgressDialog(this);
		dlg.setMessage(msg);
		dlg.show();
	}

	private void dismissProgress(ProgressDialog dlg){
		if(dlg!=null)
			dlg.dismiss();
	}

	@Override
	public void onModifyPwdResponse(int i, int j, String k) {
		
		// i == -1 is treated as failure regardless of j; otherwise j == 0 means success.
		if (i != -1){
			
			if (j == 0 ) {
				handler.obtainMessage(0, "密码修改成功！").sendToTarget();
			} else {
				handler.obtainMessage(1, "密码修改失败！").sendToTarget();
			}
		}else{
			handler.obtainMessage(1, "密码修改失败！").sendToTarget();
		}
	}
}
