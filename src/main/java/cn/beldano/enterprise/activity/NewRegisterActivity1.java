/*
 * Runs the first step of phone verification, shared by registration, forgotten password and quick
 * login, with the mode chosen by intent extras. The user enters a phone number and requests a code
 * through app.getVerificationCode, then submits the code for checking through
 * app.enterprise.newRegisterCheckVerificationCode. Both protocol callbacks post messages to mHd,
 * so all UI changes happen in its handleMessage. Messages that arrive while the activity is paused
 * are queued in pendingMsgs and replayed in onResume. A Timer posts one tick per second for a
 * 60-second resend countdown. A passed check leads to password reset, quick login or the second
 * registration screen.
 */
package cn.beldano.enterprise.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.protocol.Protocol_GetVerificationCode;
import cn.beldano.um3.protocol.enterprise.Protocol_NewRegisterCheckVerificationCode;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UserAgreementActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewRegisterActivity1 extends BaseActivity implements View.OnClickListener,Protocol_GetVerificationCode.EventHandler,Protocol_NewRegisterCheckVerificationCode.EventHandler{


	private static final String TAG = "NewRegisterActivity1";
	private static final String GetCodeString = "获取验证码";
	/**
	 * Static handle to the live instance: set in onCreate and cleared in onDestroy.
	 */
	public static NewRegisterActivity1 act = null;
	private TitlePanel titlePanel;
	private EditText phoneEt;
	private EditText codeEt;
	private TextView getCodeTv;
	private TextView tv_bmxy; //报名须知
	private TextView tv_fwtk; //服务条款
	private Button nextBtn;
	/**
	 * Comes from the intent and defaults to 0. It goes with every code check and onward intent,
	 * but is sent with a code request only in plain registration mode.
	 */
	private int orgid;
	private String phone;
	private Dialog progressBar = null;
	private boolean isForgetPassword;//是否是忘记密码
	private boolean isFastLogin; //是否是快捷登录
	
	/**
	 * Key under which this activity puts itself into both protocol handler maps. Removal in
	 * removeProtocol uses the same key, so the two must match.
	 */
	private final String Tag ="NewRegisterActivity1";
	
	/**
	 * True only between onResume and onPause. handleMessage and showProgress both check it.
	 */
	private boolean isActivityAlive = false;
	private boolean isNeedCheckPhone; //是否需要检查手机存在与否的标记
	private String loginName = "";
	public String loginPhone = "";
	/**
	 * Set together with loginPhone in fastLogin, just before the quick-login request is sent.
	 */
	public boolean fastloginFlag = false;//免登的快捷登录标志
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_info1);
		act = this;
		
		orgid = getIntent().getIntExtra("orgid", 0);
		phone = getIntent().getStringExtra("phone");
		isForgetPassword = getIntent().getBooleanExtra("isForget", false);
		isFastLogin = getIntent().getBooleanExtra("isFastLogin", false);
		isNeedCheckPhone = getIntent().getBooleanExtra("isNeedCheckPhone", false);
		initView();
		String pNumSIM =MobileToolKit.getNativePhoneNumber(this);
		if(StringToolKit.notBlank(pNumSIM)){
			// A number read from the SIM replaces any phone passed in the intent.
			phoneEt.setText(StringToolKit.remove86(pNumSIM));
		}
		setViewsListener();
	}
	
	protected void onResume() {
		super.onResume();
		isActivityAlive = true;
		// isActivityAlive is set first, so replayed messages are handled now rather than queued
		// again.
		for (Message m : pendingMsgs) {
			mHd.sendMessage(m);
		}
		pendingMsgs.clear();
		addProtocol();
		// Clears the code field on every resume, including a return from a later screen.
		codeEt.setText("");
	}
	
	private void addProtocol(){
		app.getVerificationCode.ehMap.put(Tag, this);
		app.enterprise.newRegisterCheckVerificationCode.event.put(Tag, this);
	}
	
	protected void onPause() {
		super.onPause();
		isActivityAlive = false;
		// Handlers are removed on pause and re-added on resume, so these two calls must stay
		// paired.
		removeProtocol();
	}
	
	private void removeProtocol(){
		app.getVerificationCode.ehMap.remove(Tag);
		app.enterprise.newRegisterCheckVerificationCode.event.remove(Tag);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown thread so it no longer posts ticks to mHd after the activity is
		// gone.
		cancleTimer();
		act = null;
	}
	
	private void initView(){
		titlePanel = new TitlePanel(this);
		// Forgot-password is checked first, so it wins if both mode flags are set.
		if(isForgetPassword){
			titlePanel.setTtile("忘记密码(1/2)");
		}else if(isFastLogin){
			titlePanel.setTtile("快捷登录");
		}else{
			titlePanel.setTtile("注册(1/2)");
		}
		titlePanel.doLeft(true);
		titlePanel.doRight(false);
		
		phoneEt = (EditText) findViewById(R.id.input_phone);
		codeEt = (EditText) findViewById(R.id.input_code);
		getCodeTv = (TextView) findViewById(R.id.validateCode);
		tv_fwtk =(TextView) findViewById(R.id.tv_fwtk);
		tv_bmxy =(TextView) findViewById(R.id.tv_bmxy);
		nextBtn = (Button) findViewById(R.id.nextBtn);

		LinearLayout ll_tip = (LinearLayout)findViewById(R.id.ll_tip);
		// The tip row is shown only in plain registration mode.
		if(isForgetPassword){
			ll_tip.setVisibility(View.GONE);
		}else if(isFastLogin){
			nextBtn.setText("登录");
			if(isNeedCheckPhone){
				//手机需要检查，就显示检测提示
				ll_tip.setVisibility(View.GONE);
				findViewById(R.id.tv_checkPhone).setVisibility(View.VISIBLE);
			}else{
				ll_tip.setVisibility(View.GONE);
			}
		}else{
			ll_tip.setVisibility(View.VISIBLE);
		}

		if (phone != null && phone.length() > 0) {
			phoneEt.setText(phone);
		}
	}
	
	private void setViewsListener(){
		getCodeTv.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		tv_fwtk.setOnClickListener(this);
		tv_bmxy.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_left_button:
			startActivity(new Intent(this,LoginEnterprise.class));
			finish();
			break;
		case R.id.validateCode:
			String pNum = phoneEt.getText().toString();
			// For a valid number, the phone field and the button are locked while the request
			// runs. A 15-second timeout (message 5) is queued; onGetVerificationCode removes it
			// when a result arrives.
			if(StringToolKit.isMoblieNumber(pNum)){
				phoneEt.setEnabled(false);
				getCodeTv.setEnabled(false);
				getCodeTv.setText("正在获取");
				showProgress("正在获取...");
				// 获取验证码超时
				mHd.sendEmptyMessageDelayed(5, 15*1000);
				// These modes request the code with orgid 0 instead of the organisation id.
				if(isForgetPassword || isFastLogin ||isNeedCheckPhone){
					app.getVerificationCode.getVerificationCode(pNum, 0);
				}else{
					app.getVerificationCode.getVerificationCode(pNum, orgid);
				}
			}else{
				UIToolKit.showToastShort(this, "请输入正确的手机号！");
			}
			break;
		case R.id.nextBtn:
			
			String phone = phoneEt.getText().toString();
			// Checks run in order: valid phone, non-blank code, digits only. The first failure
			// shows a toast and returns before any request is sent.
			if (!StringToolKit.isMoblieNumber(phone)) {
				UIToolKit.showToastShort(this, "手机号码错误请重新输入！");
				return;
			}
			String code = codeEt.getText().toString();
			if (StringToolKit.isBlank(code)) {
				UIToolKit.showToastShort(this, "验证码不可为空！");
				return;
			}
			if(!StringToolKit.isOnlyNum(code)){
				UIToolKit.showToastShort(this, "请输入数字验证码！");
				return;
			}
			
			app.enterprise.newRegisterCheckVerificationCode.checkVerificationCode(phone, code,orgid);
			// The countdown stops once the code is submitted. A 15-second verification timeout
			// (message 4) follows, which OnGetVerificationCodeResponse removes.
			cancleTimer();
			showProgress("正在验证...");
			// 验证超时
			mHd.sendEmptyMessageDelayed(4, 15*1000);
			break;
		case R.id.tv_fwtk:
			//服务条款
			startActivity(new Intent(NewRegisterActivity1.this, UserAgreementActivity.class));
			break;
		case R.id.tv_bmxy:
			//报名须知
			startActivity(new Intent(NewRegisterActivity1.this, UserAgreementActivity.class));
			break;
		}
	}


	/**
	 * 快捷登录
	 */
	public void fastLogin(String phone){
		Log.i("NewRegisterActivity1", "isFastLogin: -->"+isFastLogin);
		try{
			loginPhone = phone;
			fastloginFlag = true;
			// Sends the login request with the current code field. Any exception is printed and
			// swallowed, so the screen stays as it is.
			app.enterprise.tax_login.TaxLogin(this.orgid, 0, 7, phone, codeEt.getText().toString(), "", false, 0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds copies made with Message.obtain(msg), because the Looper recycles the original once
	 * handleMessage returns.
	 */
	private final List<Message> pendingMsgs = new ArrayList<Message>();

	public Handler mHd = new Handler() {
		
		public void handleMessage(Message msg) {
			// Countdown ticks that arrive while the activity is paused are dropped, as count keeps
			// decreasing in the timer thread. Other messages are kept and handled on resume.
			if (!isActivityAlive) {
				if (msg.what != 0 || count == 60)
					pendingMsgs.add(Message.obtain(msg));
				return;
			}
			
			// Every handled message closes the progress dialog, countdown ticks included.
			dismissProgressbar();
			
			switch (msg.what) {
			// Message 0 is both the "code sent" result from onGetVerificationCode and the timer
			// tick. count == 60 marks the first one, which starts the countdown. Later ticks show
			// the remaining count, e.g. count 59 gives "59秒后获取".
			case 0:
				if(count == 60){
					startCodeTimer();
					getCodeTv.setEnabled(false);
					UIToolKit.showToastShort(NewRegisterActivity1.this, "验证码已发送，请注意查收！");
					getCodeTv.setText("60秒后获取");
					
				}else{
					getCodeTv.setText(count+"秒后获取");
				}
				break;
			// Code request failed: unlock the phone field and the request button.
			case 1:
				UIToolKit.showToastShort(NewRegisterActivity1.this, "获取验证码失败！");
				phoneEt.setEnabled(true);
				getCodeTv.setEnabled(true);
				getCodeTv.setText("获取验证码");
				break;
				//从短信中读取到了验证码
			case MSG_CODE:
				codeEt.setText((String)msg.obj);
				getCodeTv.setEnabled(false);
				getCodeTv.setText("已获取");
				
				break;
			// Posted by OnGetVerificationCodeResponse with the check result in arg1 and a toast
			// text in obj. Only result 0 moves on, and the mode flags choose where.
			case 3:
				String tip = (String) msg.obj;
				if(StringToolKit.notBlank(tip))
					UIToolKit.showToastShort(NewRegisterActivity1.this, tip);
				
				if(msg.arg1 == 0){
					if(isForgetPassword){
						Intent intent = new Intent(NewRegisterActivity1.this, ResetPassActivity1.class);  
						intent.putExtra("code", codeEt.getText().toString());
						intent.putExtra("orgid", orgid);
						intent.putExtra("phone", phoneEt.getText().toString());			
						startActivity(intent);  
					}else if(isFastLogin){
						fastLogin(phoneEt.getText().toString());
					}else{
						//第二步注册
						Intent intent = new Intent(NewRegisterActivity1.this, NewRegisterActivity2.class);  
						// The code text becomes an int extra. nextBtn checked it was digits only
						// before the check was sent.
						intent.putExtra("autoid", Integer.parseInt(codeEt.getText().toString()));
						intent.putExtra("orgid", orgid);
						intent.putExtra("phone", phoneEt.getText().toString()); 
						Log.i(TAG, "Response1: -->"+jsonResult);
						intent.putExtra("jsonResult", jsonResult);
						startActivity(intent);  
					}
				}else{
					phoneEt.setEnabled(true);
					getCodeTv.setEnabled(true);
					getCodeTv.setText("获取验证码");
				}
				break;
				
			// Messages 4, 5 and 6 mean check timeout, request timeout and countdown finished. Each
			// one unlocks the phone field and the button.
			case 4:
				UIToolKit.showToastShort(NewRegisterActivity1.this, "验证超时！");
				phoneEt.setEnabled(true);
				getCodeTv.setEnabled(true);
				getCodeTv.setText("获取验证码");
				break;
			case 5:
				UIToolKit.showToastShort(NewRegisterActivity1.this, "获取验证码超时！");
				phoneEt.setEnabled(true);
				getCodeTv.setEnabled(true);
				getCodeTv.setText("获取验证码");
				break;
			case 6:
				phoneEt.setEnabled(true);
				getCodeTv.setEnabled(true);
				getCodeTv.setText("获取验证码");
				break;
			// Same hand-off to the second registration screen as the registration branch of
			// message 3.
			case 7:
				//第二步注册
				Intent intent = new Intent(NewRegisterActivity1.this, NewRegisterActivity2.class);  
				intent.putExtra("autoid", Integer.parseInt(codeEt.getText().toString()));
				intent.putExtra("orgid", orgid);
				intent.putExtra("phone", phoneEt.getText().toString()); 
				Log.i(TAG, "Response1: -->"+jsonResult);
				intent.putExtra("jsonResult", jsonResult);
				startActivity(intent);
				break;
			case 9:
				// obj must be an Integer. 41, 42 and 43 map to missing, wrong and expired code;
				// any other value shows nothing.
				int result = (Integer)msg.obj;
				if(result==41)
					UIToolKit.showToastShort(NewRegisterActivity1.this, "验证码不存在");
				else if(result==42)
					UIToolKit.showToastShort(NewRegisterActivity1.this, "验证码错误");				
				else if(result==43)
					UIToolKit.showToastShort(NewRegisterActivity1.this, "验证码超时");
				break;
			case 10:
				phoneEt.setEnabled(true);
				getCodeTv.setEnabled(true);
				getCodeTv.setText("获取验证码");
				UIToolKit.showToastShort(NewRegisterActivity1.this, "您已存在该组织中，请直接登录！");
				// Message 10 unlocks the controls and tells the user they already belong to the
				// organisation.
				break;
			}
		};
	};


	/**
	 * The request result is used directly as the message code, so 0 starts the countdown, 1
	 * reports failure and 10 reports existing membership.
	 */
	public void onGetVerificationCode(int result) {
		Log.i(TAG, "result: "+result);
		mHd.removeMessages(5);
		mHd.sendEmptyMessage(result);
	}

	private String jsonResult = "";
	@Override
	public void OnGetVerificationCodeResponse(int result, String jsonArr) {
		Log.i(TAG, "Response: -->" + result+"\njsonResult-->"+jsonResult);
		mHd.removeMessages(4);
		String tipInfo = "未知错误！";
		switch(result){
		case 0:
			// 验证通过，继续下一步
			tipInfo = "";
			jsonResult = jsonArr;
			Log.i(TAG, "Response: -->" + jsonResult);
			break;
		case 1:
			tipInfo = "验证码错误！";
			break;
		case 2:
			tipInfo = "验证码过期！";
			break;
		}
		mHd.obtainMessage(3,result,umid,tipInfo).sendToTarget();
	}
	
	/**
	 * 注册一个短信监听
	 */
	private void registerSmsObserver() {
		if (null == smsContentObserver) {
			smsContentObserver = new SMSContentObserver(mHd, this, MSG_CODE);
		}
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,
				smsContentObserver);
	}
	/**
	 * 取消监听
	 */
	private void unRegisterSmsObserver() {
		if (null != smsContentObserver) {
			getContentResolver().unregisterContentObserver(smsContentObserver);
		}
	}

	private SMSContentObserver smsContentObserver = null;
	private final int MSG_CODE = 0x02;

	/**
	 * Watches the SMS provider and forwards a code from the newest inbox message to mHd under
	 * mMsgCode.
	 */
	private class SMSContentObserver extends ContentObserver {

		private Uri uri = Uri.parse("content://sms/inbox");
		private Handler mHandler = null;
		private Context mContext = null;
		private int mMsgCode = -1;
		private ContentResolver mResolver;


		public SMSContentObserver(Handler handler) {
			super(handler);
			mHandler = handler;
		}

		/**
		 * Keeps the context's ContentResolver, which onChange uses to query the inbox.
		 */
		public SMSContentObserver(Handler handler, Context context, int msgcode) {
			super(handler);
			mHandler = handler;
			mContext = context;
			mMsgCode = msgcode;
			mResolver = mContext.getContentResolver();
		}

		@Override
		public void onChange(boolean selfChange) {

			Log.i(TAG, "onChange: ");
			// 创建一个Cursor对象
			Cursor cursor = mResolver.query(uri, null, null,
					null, "date desc");
			if (null == cursor) {
				return;
			}
			if (cursor.moveToFirst()) {
				String smsbody = cursor.getString(cursor.getColumnIndex("body"));
				Log.i(TAG, "msgBody: "+smsbody);
				int smsId = cursor.getInt(cursor.getColumnIndex("_id"));
				String address = cursor.getString(cursor
						.getColumnIndex("address"));
				String smstype = cursor.getString(cursor.getColumnIndex("type"));
				Message msg = Message.obtain();
				msg.what = mMsgCode;
				msg.obj = getCode(smsbody);
				// A message is posted only when getCode finds a code.
				if (msg.obj != null) {
					mHandler.sendMessage(msg);
				}
			}
		}


	};

	private String getCode(String msgInfo) {
		int index = msgInfo.indexOf("：");
		// Takes the four characters after the first full-width colon. With no colon, or fewer
		// than four characters after it, there is no code: null.
		if (index < 0 || msgInfo.length() < index + 5) {
			return null;
		}
		// Example: in "验证码：1234。" the colon is at index 3, and substring(4, 8) returns "1234".
		String code = msgInfo.substring(index+1, index+5);
		if(StringToolKit.isBlank(code)){
			code = "";
		}
		return code;
	}
	/**
	 * Does nothing while paused. One dialog is reused; text is set only when it is shown, so a
	 * call while it is already showing keeps the old text.
	 */
	private void showProgress(String info){
		if(!isActivityAlive)
			return;
		if(progressBar == null){
			progressBar = new Dialog(this, R.style.Dialog_Fullscreen);
			progressBar.setContentView(R.layout.fullscreenprogressbar);
		}
		if(progressBar != null && !progressBar.isShowing()){
			progressBar.show();
			if(StringToolKit.notBlank(info)){
				TextView tip = (TextView) progressBar.findViewById(R.id.progressTip);
				if(tip != null)
					tip.setText(info);
			}
		}
	}
	private void dismissProgressbar(){
		if(progressBar != null && progressBar.isShowing()){
			progressBar.dismiss();
		}
	}

	private Timer mTimer = null;
	/**
	 * Written by the timer thread and read in handleMessage. 60 means no countdown is running.
	 */
	private int count = 60;
	/**
	 * Resetting count to 60 makes the next "code sent" message start a fresh countdown.
	 */
	private void cancleTimer(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		count = 60;
	}

	private void startCodeTimer(){
		if(mTimer == null){
			mTimer = new Timer();
		}
		count = 60;
		// First run after one second, then once a second. It posts 60 ticks (count 59 down to 0).
		// The next run resets count, cancels the task and posts message 6.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(count >0){
					count --;
					mHd.sendEmptyMessage(0);
				}else{
					count = 60;
					cancel();
					mHd.sendEmptyMessage(6);
				}
			}
		}, 1000, 1000);
	}

}
