/*
 * Second step of a forgotten-password flow: the user enters one new password, which is sent with
 * the phone, code and organisation id from the launching Intent. The activity is registered as a
 * verification-code callback only while resumed. Each request first arms a ten-second timeout on
 * mHd, and the button stays disabled until the answer or the timeout arrives. On success it opens
 * the login screen prefilled with the phone and new password, then finishes.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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

public class ResetPassActivity1 extends BaseActivity implements Protocol_VerificationCodeActivate.EventHandler {
	
	private String clsName = null;
	
	private Button okButton;
	private ImageView new_pwd_mask;
	private TitlePanel tp;
	private ResetPassActivity1 act;
	private EditText input_new;
	
	private static final String TAG = "ResetPassActivity1";
	private String phone,code;
	/**
	 * Read as an int extra; it is 0 when the Intent carries none.
	 */
	private int orgid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_pass_reset);
		act=this;
		clsName = getClass().getSimpleName();
		phone=getIntent().getStringExtra("phone");
		code=getIntent().getStringExtra("code");
		orgid=getIntent().getIntExtra("orgid", 0);
		
		Log.i(TAG, "phone-->"+phone+"\n"
				+"orgid-->"+orgid);
		
		initview();
		setAction();
	}
	@Override
	protected void onResume() {
		super.onResume();
		app.VerificationCodeActivate.ehMap.put(this.clsName, this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		app.VerificationCodeActivate.ehMap.remove(this.clsName);
	}
	
	private void setAction(){
		
		new_pwd_mask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same press-to-reveal behaviour as the two-field screen; returning true keeps
				// ACTION_UP delivered here.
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
				String passnew= input_new.getText().toString();
				// Checked in order: 6 to 16 characters, then not only digits. "123456" is rejected
				// and "a12345" is accepted. There is no confirmation field on this screen.
				if(passnew.length()<6){
					UIToolKit.showToastShort(context, "密码为6~16位数字与字母组合，请重新设置！");
					return;
				}
				if(passnew.length()>16){
					UIToolKit.showToastShort(context, "密码为6~16位数字与字母组合，请重新设置！");
					return;
				}
				if(StringToolKit.isOnlyNum(passnew)){
					UIToolKit.showToastShort(context, "密码为6~16位数字与字母组合，请重新设置！");
					return;
				}
				// If no callback arrives within 10000 ms, mHd's case 0 re-enables the button and
				// shows a timeout toast.
				mHd.sendEmptyMessageDelayed(0, 10000);
				app.VerificationCodeActivate.verificationCodeActivate(phone, code, 3, passnew,orgid);
				okButton.setEnabled(false);
				
			}
		});
	}
	private void initview(){
		tp=new TitlePanel(act);
		tp.setTtile("忘记密码(2/2)");
		input_new=(EditText) this.findViewById(R.id.et_pwd);
		okButton =(Button) this.findViewById(R.id.nextBtn);
		new_pwd_mask=(ImageView) this.findViewById(R.id.iv_mask);
	}
	@Override
	public void onVerificationCodeActivate(int serverackid,int umid) {
		// The timeout is cancelled and the result is handled right here rather than through mHd. 0
		// is success; anything else re-enables the button.
		mHd.removeMessages(0);
		if(serverackid == 0){
			//成功
			UIToolKit.showToastShort(context,"密码重置成功，请重新登录！");
			Intent i=new Intent(context, LoginEnterprise.class);
			i.putExtra("isNewRegister", false);//是否注册
			i.putExtra("umid", umid);
			i.putExtra("phone", phone);
			// No organisation name is known in this flow, so an empty name is passed.
			i.putExtra("orgName", "");
			i.putExtra("orgid", orgid);
			i.putExtra("password", input_new.getText().toString());
			startActivity(i);
			finish();
		}else{
			okButton.setEnabled(true);
			UIToolKit.showToastShort(context,"修改密码失败！");
		}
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
			default:
				break;
			}
		}
	};
}
