/*
 * Password-recovery screen that takes a phone number and an organisation number and sends a
 * forgetPassword request. In onCreate it registers itself under the tag "ForgetPassword" with the
 * enterprise and org-query protocols, and it unregisters in onDestroy. Protocol callbacks and
 * delayed UI actions are passed as messages to ForgetPasswordHandler. The codes are 0 for a
 * received organisation list, 1 after the arrow tap, 2 for the recovery result and 3 for a
 * 10-second timeout after submitting.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.protocol.listener.EnterpriseListListener;
import cn.beldano.um3.protocol.listener.ForgetPasswordListener;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.NetworkUtil;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.bean.AccountBean;
import cn.beldano.version_enterprise.view.AccountPopup;
import cn.beldano.version_enterprise.view.AccountPopupListener;

import java.util.ArrayList;
import java.util.List;

public class ForgetPassword extends BaseActivity implements View.OnClickListener ,ForgetPasswordListener,EnterpriseListListener {

	public static ForgetPassword instance = null;
	EditText phoneInput;
	EditText orgIdInput;
	
	ImageView orgArrow;
	private TitleBar titleBar;
	private Button okButton;
	private LinearLayout orgLayout;
	AccountPopup accountPopup;
	LinearLayout popWidthLayout;
	private Dialog progressDialog = null;
	/**
	 * Kept true between onResume and onPause; showProgress checks it so it only shows the dialog
	 * while the screen is in the foreground.
	 */
	boolean isVisible = false;
	private final String tag = "ForgetPassword";
	private View rootView = null ;
	private Handler handler = new ForgetPasswordHandler(this);
	
	/**
	 * Reacts to a choice made in the account popup; it is attached to each new AccountPopup.
	 */
	private AccountPopupListener popupListener = new AccountSelectListener(this) ;
	
	List<AccountBean> accounts = null ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		initViews();
		bindListeners();
		app.enterpriseProtocol.listeners.put(tag, this);
		app.protocols.orgQuery.listeners.put(tag, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.enterpriseProtocol.listeners.remove(tag);
		app.protocols.orgQuery.listeners.remove(tag);
		instance = null;
	}

	private void initViews() {
		rootView = LayoutInflater.from(ctx).inflate(R.layout.forget_password, null);
		setContentView(rootView);
		titleBar = new TitleBar(this);
		titleBar.setTitle("忘记密码");
		titleBar.setLeftButtonVisible(true);
		titleBar.setRightButtonVisible(false);

		popWidthLayout = (LinearLayout) findView(R.id.ln_popwidth);
		orgLayout = (LinearLayout) findView(R.id.orgid_layout);
		
		phoneInput = (EditText) findViewById(R.id.phoneInput);
		orgIdInput = (EditText) findViewById(R.id.orgid_input);
		orgArrow = (ImageView) findViewById(R.id.orgidArrow);

		okButton = (Button) findViewById(R.id.okButton);

	
	}

	private void bindListeners() {
		phoneInput.setOnClickListener(this);
		orgArrow.setOnClickListener(this);
		okButton.setOnClickListener(this);
		phoneInput.addTextChangedListener(new PhoneTextWatcher(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_left_button:
			Intent intent = new Intent(this, LoginEnterprise.class);
			startActivity(intent);
			finish();
			break;
		case R.id.orgidArrow:
			
			hideKeyboard();
			// The keyboard is hidden first, and message 1 is posted 100 ms later, so the handler
			// acts only after the keyboard has started to close.
			handler.sendEmptyMessageDelayed(1, 100);
			break;
		case R.id.okButton:
			String phoneNO = phoneInput.getText().toString();
			if(!DateRangeUtils.isPhoneNumber(phoneNO)){
				ToastUtils.show(ctx, "请输入正确的手机号！");
				return ;
			}
			String orgIdStr = orgIdInput.getText().toString();
			// An empty or non-numeric organisation number becomes 0 and is rejected with the same
			// prompt as a missing one. For example, "" and "12a" both end here, while "1024" goes
			// on.
			int orgId = 0;
			if (DateRangeUtils.isEmpty(orgIdStr)) {
				orgId = 0;
			} else {
				try {
					orgId = Integer.parseInt(orgIdStr);
				} catch (NumberFormatException e) {
					orgId = 0;
				}
			}
			if(orgId==0){
				ToastUtils.show(ctx, "请输入组织号！");
				return ;
			}
			if (!NetworkUtil.isAvailable(ctx)) {
				ToastUtils.show(ctx, "请检查网络设置！");
				return;
			}
			showProgress("");
			// Message 3 is scheduled before the request is sent, so it arrives after 10 seconds
			// unless the handler removes it.
			handler.sendEmptyMessageDelayed(3, 10000);
			app.enterpriseProtocol.forgetPassword(orgId, phoneNO);
				
			
			break;
		}
	}
	
	/**
	 * Dismisses a popup that is still showing, then creates a fresh AccountPopup with the given
	 * list and selected index and attaches popupListener; the arrow is updated from the accounts
	 * field, not from the argument.
	 */
	private void showAccountPopup(List<AccountBean> accounts ,int selected){
		
		if(accountPopup != null && accountPopup.showing){
			accountPopup.dismiss();
			accountPopup = null ;
		}
		
		accountPopup = new AccountPopup(ctx, accounts, selected) ;
		accountPopup.setListener(popupListener);
		
		updateArrowVisibility() ;
	}

	private void updateArrowVisibility() {
		if(this.accounts != null && accounts.size()>0){
			orgArrow.setVisibility(View.VISIBLE);
			orgArrow.setImageResource(R.drawable.login_arrow);
		}else{
			// INVISIBLE rather than GONE, so the arrow keeps its space in the layout when there
			// are no accounts.
			orgArrow.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reuses the accounts list, creating it on first use, and refills it with one AccountBean per
	 * organisation: the org id as a string, the short name and false.
	 */
	private void loadAccounts(List<EnterpriseSimpleBean> orgs) {
		if(this.accounts == null)
			this.accounts = new ArrayList<AccountBean>(8) ;
		
		this.accounts.clear();
		
		for(EnterpriseSimpleBean esb :orgs){
			
			AccountBean ab = new AccountBean("" + esb.getOrgId(),esb.getShortName(),false) ;
			
			accounts.add(ab);
		}
		
	}
	
	private void showProgress(String msg) {

		// The dialog is created on first use and reused afterwards. The tip text is set only for a
		// non-empty message, so the empty string passed on submit leaves the layout's own text.
		if (isVisible) {
			if (progressDialog == null) {
				progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
				progressDialog.setContentView(R.layout.fullscreenprogressbar);
			}
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
				
				if(DateRangeUtils.isNotEmpty(msg)){
					TextView tips = (TextView) progressDialog.findViewById(R.id.progressTip);
					if(tips != null){
						tips.setText(msg);
					}
				}
				
			}
		} 
	}

	final void dismissProgress() {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	
		
	}

	@Override
	public void onEnterpriseList(int cmdIndex, int result, List<EnterpriseSimpleBean> enterprises,
			int count) {
		// Only a successful, non-empty result is passed on, as message 0 carrying the list;
		// failures and empty lists are dropped.
		if(result == 0 && enterprises!=null && count>0){
			handler.obtainMessage(0,enterprises).sendToTarget();
		}
		
	}
	

	final void hideKeyboard() {
		if (inputManager != null) {
			View v = getWindow().getDecorView();
			if (v != null)
				inputManager.hideSoftInputFromWindow(v.getWindowToken(),
						0);
		}
	}

	@Override
	public void onForgetPassword(int code, int result, String extra) {
		// Forwards the callback as message 2 with code and result in arg1 and arg2 and extra as
		// obj, so the handler processes it.
		handler.obtainMessage(2,code,result,extra).sendToTarget();
		
	}
}
