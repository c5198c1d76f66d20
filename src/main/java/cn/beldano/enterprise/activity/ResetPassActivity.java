/*
 * Lets the user set a new password by typing it twice, then sends it with the phone number and
 * code from the launching Intent and reacts to the server's answer. onCreate reads the extras and
 * wires the views, and the activity is registered as a verification-code callback only between
 * onResume and onPause. A valid click arms a ten-second timeout message on mHd and disables the
 * button. The callback cancels that timeout and forwards the server result to mHd as message 1,
 * where success restarts the login screen and failure re-enables the button.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.beldano.um3.protocol.Protocol_VerificationCodeActivate;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class ResetPassActivity extends BaseActivity implements Protocol_VerificationCodeActivate.EventHandler {
	
	private String clsName = null;
	
	private Button okButton;
	private ImageView old_pwd_mask,new_pwd_mask;
	private TitlePanel tp;
	private ResetPassActivity act;
	private EditText input_old,input_new;
	
	/**
	 * Copied from the launching Intent's string extras. orgid must hold a decimal integer, because
	 * it is later passed through Integer.parseInt, which throws on null or non-numeric text.
	 */
	private String phone,code,orgid,companyname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pass_reset);
		act=this;
		clsName = getClass().getSimpleName();
		phone=getIntent().getStringExtra("phone");
		code=getIntent().getStringExtra("code");
		orgid=getIntent().getStringExtra("orgid");
		companyname=getIntent().getStringExtra("companyname");
		initview();
		setAction();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Keyed by the simple class name, so only one instance of this class can be registered at
		// a time; onPause removes it again.
		app.VerificationCodeActivate.ehMap.put(this.clsName, this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		app.VerificationCodeActivate.ehMap.remove(this.clsName);
	}
	
	private void setAction(){
		old_pwd_mask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Holding the mask shows the password and lifting the finger hides it. Returning
				// true for ACTION_DOWN is what keeps the following ACTION_UP coming to this
				// listener.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					setPasswordVisibility(input_old, true);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					setPasswordVisibility(input_old, false);
				}
				return true;
			}
		});
		
		new_pwd_mask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					setPasswordVisibility(input_new, true);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					setPasswordVisibility(input_new, false);
				}
				return true;
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//重设密码
				String passold= input_old.getText().toString();
				// Rules are checked in this order: length 6 to 16 inclusive, then not digits only.
				// For example, "12345678" fails the last check and "abc123" passes all three.
				if(passold.length()<6){
					UIToolKit.showToastShort(context, "密码为6~16位数字与字母组合，请重新设置！");
					return;
				}
				if(passold.length()>16){
					UIToolKit.showToastShort(context, "密码为6~16位数字与字母组合，请重新设置！");
					return;
				}
				
				if(StringToolKit.isOnlyNum(passold)){
					UIToolKit.showToastShort(context, "密码为6~16位数字与字母组合，请重新设置！");
					return;
				}
				
				String passnew= input_new.getText().toString();
				// The second field only has to equal the first; it is not validated on its own.
				if(!passnew.equals(passold)){
					UIToolKit.showToastShort(context, "两次密码不一致，请重新输入！");
				}else{
					// The timeout is armed before the request so that, if no answer comes within
					// 10000 ms, case 0 re-enables the button; the callback removes this message.
					mHd.sendEmptyMessageDelayed(0, 10000);
					app.VerificationCodeActivate.verificationCodeActivate(phone, code, 3, passnew,Integer.parseInt(orgid));
					okButton.setEnabled(false);
				}
			}
		});
	}
	private void initview(){
		tp=new TitlePanel(act);
		tp.setTtile("重置密码");
		input_old=(EditText) this.findViewById(R.id.input_old);
		input_new=(EditText) this.findViewById(R.id.input_new);
		okButton =(Button) this.findViewById(R.id.okButton);
		old_pwd_mask=(ImageView) this.findViewById(R.id.old_pwd_mask);
		new_pwd_mask=(ImageView) this.findViewById(R.id.new_pwd_mask);
	}
	@Override
	public void onVerificationCodeActivate(int serverackid,int umid) {
		// Cancels the pending timeout, then hands the result to mHd as what=1 with serverackid
		// boxed in obj, so the UI work runs in handleMessage.
		mHd.removeMessages(0);
		Message msg=mHd.obtainMessage();
		msg.what=1;
		msg.obj=Integer.valueOf(serverackid);
		msg.sendToTarget();
	}
	
	private Handler mHd = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
			{
				this.removeMessages(0);
				okButton.setEnabled(true);
				UIToolKit.showToastShort(context, "修改密码超时！");
			}
				break;
			case 1:
			{
				// 0 means success; any other value is shown as a failure and lets the user retry.
				int errorcode=(Integer)msg.obj;
				if(errorcode == 0){
					//成功
					if(LoginEnterprise.act1!=null){
						LoginEnterprise.act1.finish();
					}
					UIToolKit.showToastLong(context,"密码重置成功，请使用新密码重新登录！");
					Intent i=new Intent(context, LoginEnterprise.class);
					i.putExtra("isNewRegister", false);//是否注册
					i.putExtra("isUserExist", true);
					i.putExtra("umid", umid);
					i.putExtra("phone", phone);
					i.putExtra("orgName", companyname);
					i.putExtra("orgid", Integer.parseInt(orgid));
					i.putExtra("password", input_new.getText().toString());
					startActivity(i);
					
					if(ForgetPassword.act!=null)
						ForgetPassword.act.finish();
					finish();
				}else{
					okButton.setEnabled(true);
					UIToolKit.showToastShort(context,"修改密码错误！");
				}
			}
				break;
			default:
				break;
			}
		}
	};
}
