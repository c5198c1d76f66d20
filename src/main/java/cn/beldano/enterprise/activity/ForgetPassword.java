/*
 * Runs a forgot-password screen. The user enters a phone number and an org id, requests an SMS
 * verification code, types the code, and after a successful activation is sent to
 * ResetPassActivity with the phone, code, org id and company name. Protocol callbacks are
 * forwarded as numbered messages to messageHandler, which does all view updates. A phone number
 * that passes the mobile check starts an enterprise lookup whose results fill a PasswordPop
 * dropdown for picking the org id. A Timer counts down 60 seconds before the code button is
 * re-enabled, and delayed messages 3 and 4 act as timeouts that the matching responses remove.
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
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.AccountBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.view.PasswordPop;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.protocol.Protocol_GetVerificationCode;
import cn.beldano.um3.protocol.Protocol_VerificationCodeActivate;
import cn.beldano.um3.protocol.enterprise.Protocol_GetEnterprise;
import cn.beldano.um3.protocol.enterprise.Protocol_forgetPassword;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ForgetPassword extends BaseActivity implements View.OnClickListener,Protocol_GetEnterprise.EnterpriseListListener,Protocol_forgetPassword.ForgetPasswordListener,Protocol_GetVerificationCode.EventHandler,Protocol_VerificationCodeActivate.EventHandler{

    /**
     * Set in onCreate and onResume and cleared in onDestroy, so it refers to this screen while it
     * exists.
     */
    public static ForgetPassword act = null;
    private String account;
    /**
     * True only between onResume and onPause; while it is false, messageHandler drops every
     * message and showProgress shows nothing.
     */
    private boolean isActivityAlive = false;
    private Dialog progressBar = null;
    private final String TAG = "ForgetPassword";
    private View rootView = null;
    private LinearLayout ln_popwidth, orgid_layout;
    private String clsName = null;
    private EditText phoneInput,orgidInput;
    private TextView validateCode,input_code;
    private TitlePanel titlePanel;

    private String companyname = "";
    private ImageView orgidArrow;
    private Button okButton;



	/**
	 * The what codes are: 0 enterprise list, 1 toggle dropdown, 2 forget-password reply, 3
	 * activation timeout, 4 code-request timeout, 5 code-request reply, 6 countdown tick, 7
	 * countdown end, 8 code read from SMS, 9 activation result; a message dropped while paused is
	 * lost, not retried.
	 */
	private Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
          if(!isActivityAlive)
        	return;
          switch(msg.what)
          {
          case 0:
        	  // Rebuilds the dropdown at the current width of ln_popwidth, then the simulated
        	  // arrow click posts message 1, which opens it 100 ms later.
        	  refreshAccountList((List<EnterpriseSimpleBean>)msg.obj);
        	  initPopWindow(orgDataList, ln_popwidth.getWidth());
        	  orgidArrow.performClick();
        	  break;
          case 1:
        	  // popwindow stays null until the first enterprise list arrives, so arrow clicks
        	  // before that do nothing.
        	  if(popwindow == null)
        		  break;
        	  if(popwindow.isShow)
        		  popwindow.dismiss();
        	  else
        	  {
        		  // The width is read again on every show, so the dropdown follows the current
        		  // layout width.
        		  popwindow.setMenuWidth(ln_popwidth.getWidth());
        		  popwindow.showAsDropDown(phoneInput, -10, 0);
        	  }
        	  break;
             // forget password response
          case 2: {
              dismissProgressbar();
              // Removes the pending timeout message 3, so no timeout toast follows an actual
              // reply.
              removeMessages(3);
              String tip = null;
              // arg1 carries retCode; codes 1 to 4 share one message, and any other code leaves
              // tip null so no toast is shown.
              switch(msg.arg1){
                   case 0:{
                     tip = "已发送短信到您的手机，请查收";
                   }break;
                   case 1:
                   case 2:
                   case 3:
                   case 4:{
                    tip= "您输入的手机号或组织号不正确";
                   }break;
              }
              if(StringToolKit.notBlank(tip))
                   UIToolKit.showToastShort(context , tip);
          } break;
             case 3: {
                 dismissProgressbar();
                 UIToolKit.showToastShort(context, "验证超时！");
             }break;
             case 4: {
                  removeMessages(4);
                  UIToolKit.showToastShort(context, "获取验证码超时！");
                  validateCode.setEnabled(true);
                  validateCode.setText("获取验证码");
             }break;
             case 5:{
            	 // The reply came in, so the 15 second timeout posted by onClick is removed before
            	 // it can re-enable the button.
            	 removeMessages(4);
                 // obj is the boxed retCode from onGetVerificationCode; 0 means sent and 1 means
                 // failed.
                 switch((Integer)msg.obj){
                 case 0:
                	 // count is 60 only when no countdown is running, because cancleTimer,
                	 // startCodeTimer and the end of the countdown all reset it; so the first
                	 // success starts the timer, and a later success during a countdown only
                	 // refreshes the label.
                	 if(count == 60){
                		 startCodeTimer();
                		 validateCode.setEnabled(false);                	//设置不可点击
                		 UIToolKit.showToastShort(context, "验证码已发送，请注意查收！");
                		 validateCode.setText(60+"秒后获取");
                		 
                	 }else{
                		 validateCode.setText(count+"秒后获取");
                	 }
                	 break;
                 case 1:
                	 UIToolKit.showToastShort(context, "获取验证码失败！");
                	 validateCode.setEnabled(true);			
                	 break;
                 }
            	 break;
             }
            case 6:
                validateCode.setText(count + "秒后获取");
                break;
            case 7:
                validateCode.setText("获取验证码");
                validateCode.setEnabled(true); //设置可点击
                break;
            case 8:
                // obj is the four-character code that getCode cut out of the newest SMS.
                input_code.setText((String) msg.obj);
                validateCode.setEnabled(false);
                validateCode.setText("已获取");
                break;
        //验证码激活的结果
        case 9: {
            String tipstr = (String)msg.obj;
            if(StringToolKit.notBlank(tipstr))
                UIToolKit.showToastShort(context, tipstr);

            // arg1 is the activation result and arg2 the umid; on success the umid and phone are
            // saved to MConfiguration before ResetPassActivity starts, and this screen is not
            // finished.
            if(msg.arg1==0){
                //验证成功，到 重置密码的地方吧。
                MConfiguration.getInstance().saveRegisterUmid(msg.arg2);
                MConfiguration.getInstance().saveRegisterPhone(phoneInput.getText().toString());
                Intent intent = new Intent(context , ResetPassActivity.class);
                intent.putExtra("phone", phoneInput.getText().toString());
                intent.putExtra("code", input_code.getText().toString());
                intent.putExtra("orgid", orgidInput.getText().toString());
                intent.putExtra("companyname", companyname);
                startActivity(intent);
            }else{
                validateCode.setEnabled(true);			//设置可点击
                validateCode.setText("获取验证码");
            }

        }break;
          default:
        	break;
          }
        }
    };
    
    private PasswordPop popwindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForgetPassword.act = this;
        clsName = this.getClass().getSimpleName();
        account = this.getIntent().getStringExtra("account");
        initPageAndViews();
        // Listeners are attached after initPageAndViews, so the setText calls that prefill the
        // account do not fire the TextWatcher; initPageAndViews starts the lookup itself instead.
        setViewsListener();
        // The forget-password and enterprise listeners stay registered from onCreate to onDestroy
        // under TAG, while the code and activation handlers are registered under the class simple
        // name only between onResume and onPause.
        app.forgetPassword.event.put(TAG, this);
        app.enterprise.getEnterprise.event.put(TAG,this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForgetPassword.act = this;
        isActivityAlive = true;
        app.getVerificationCode.ehMap.put(clsName, this);
        app.VerificationCodeActivate.ehMap.put(clsName, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityAlive = false;
        app.getVerificationCode.ehMap.remove(clsName);
        app.VerificationCodeActivate.ehMap.remove(clsName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.forgetPassword.event.remove(TAG);
        app.enterprise.getEnterprise.event.remove(TAG);
        // Stops the countdown so no timer task keeps posting to the handler after the screen is
        // gone.
        cancleTimer();
        ForgetPassword.act = null;
    }

    private void initPageAndViews() {
        rootView = LayoutInflater.from(context).inflate(R.layout.forget_password, null);
		setContentView(rootView);

        titlePanel = new TitlePanel(this);
        titlePanel.setTtile("忘记密码");
        titlePanel.doLeft(true);
        titlePanel.doRight(false);

        validateCode = (TextView)load(R.id.validateCode);
        input_code = (TextView)load(R.id.input_code);
        ln_popwidth = (LinearLayout)load(R.id.ln_popwidth);
        orgid_layout = (LinearLayout)load(R.id.orgid_layout);

        phoneInput = (EditText)findViewById(R.id.phoneInput);
        orgidInput = (EditText)findViewById(R.id.orgid_input);

        orgidArrow = (ImageView)findViewById(R.id.orgidArrow);
        okButton = (Button)findViewById(R.id.okButton);

        // An account such as "p@12" puts "p" in the phone field and "12" in the org id field;
        // without an "@" and with a number that isMoblieNumber accepts, an enterprise lookup is
        // started to offer org ids.
        if(account != null && !account.equals("")){
        	String[] accountStr = account.split("@");
			if(accountStr[0] != null && !accountStr[0].equals(""))
				phoneInput.setText(accountStr[0]);
			
        	if(accountStr.length > 1)
        	{
        		if(!accountStr[1].equals(""))
        		{
        			orgidInput.setText(accountStr[1]);
        		}
        	}
        	else
        	{
        		if(StringToolKit.isMoblieNumber(accountStr[0]))
        		{
        			hideSoftInput();
        			app.enterprise.getEnterprise.getLoginAccounts(accountStr[0]);
        		}
        	}
        }
    }

    private void setViewsListener() {
        phoneInput.setOnClickListener(this);
        orgidArrow.setOnClickListener(this);
        okButton.setOnClickListener(this);
		validateCode.setOnClickListener(this);
        phoneInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String aStr = s.toString();
				// Every edit that yields a valid mobile number starts a new lookup, and clearing
				// the phone field also clears the org id.
				if(StringToolKit.isMoblieNumber(aStr))
				{
					hideSoftInput();
					app.enterprise.getEnterprise.getLoginAccounts(aStr);
				}

                else if(StringToolKit.isBlank(aStr))
				{
					orgidInput.setText("");
				}
			}
		});
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.titlebar_left_button){
			Intent intent = new Intent(ForgetPassword.this,LoginEnterprise.class);
			startActivity(intent);
			finish();
		}else if(id == R.id.validateCode){
			String pNum = phoneInput.getText().toString();
			if(StringToolKit.isMoblieNumber(pNum)){
				// An org id that is blank, non-numeric or "0" parses to 0 and is rejected before
				// any request is sent.
				if(orgidOf(orgidInput.getText().toString()) != 0){
					validateCode.setEnabled(false);
					validateCode.setText("正在获取");
					// If no reply (message 5) arrives within 15 seconds, message 4 shows a timeout
					// and re-enables the button.
					messageHandler.sendEmptyMessageDelayed(4, 15000);
					app.getVerificationCode.getVerificationCode(pNum, orgidOf(orgidInput.getText().toString()));
				}else{
					UIToolKit.showToastShort(ForgetPassword.this, "组织号不能为空！");
				}
			}else{
				UIToolKit.showToastShort(ForgetPassword.this, "请输入正确的手机号！");
			}
		}else if(id == R.id.phoneInput){

		}else if(id == R.id.orgidArrow){
			hideSoftInput();
			// The dropdown toggle runs through message 1 after 100 ms, once hideSoftInput has been
			// called.
			messageHandler.sendEmptyMessageDelayed(1, 100);
		}else if(id == R.id.okButton){
			String phone = phoneInput.getText().toString();
            int orgid = 0;
            if(!StringToolKit.isMoblieNumber(phone)){
                UIToolKit.showToastShort(context, "请输入正确的手机号！");
                return ;
            }
            orgid = orgidOf(orgidInput.getText().toString());
            // A blank or non-numeric org id leaves 0, and 0 counts as missing, so an entered "0" is
            // rejected too.
            if(orgid==0){
                UIToolKit.showToastShort(context , "请输入组织号！");
                return ;
            }
			// The code is trimmed both here and when it is sent, so whitespace alone counts as
			// empty.
			if(input_code.getText().toString().trim().equals("")){
				UIToolKit.showToastShort(context, "请输入正确的验证码！");
			    return ;
            }
            if(!MobileToolKit.isNetworkConnected(context)){
                UIToolKit.showToastShort(context, "请检查网络设置！");
                return;
            }
            // onVerificationCodeActivate removes this 10 second timeout and hides the progress
            // dialog.
            messageHandler.sendEmptyMessageDelayed(3, 10000);   //验证码激活的超时机制
            showProgress("正在验证...");
            app.VerificationCodeActivate.verificationCodeActivate(phone , input_code.getText().toString().trim() , 4 ,"" , orgid);
            // Stops the code countdown and resets count to 60 once activation has been requested.
            cancleTimer();
		}
	}
	

	
	private void registerSmsObserver(){
		if(smsContentObserver == null){
			smsContentObserver = new SMSContentObserver(messageHandler, this, 8);
		}
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,smsContentObserver);
	}
	
	private void unRegisterSmsObserver(){
		if(smsContentObserver != null){
			getContentResolver().unregisterContentObserver(smsContentObserver);
		}
	}
	
	/**
	 * Takes the four characters right after the first full-width colon; for "abc：1234x" the index
	 * is 3, the length 9 is at least 3 + 5, and "1234" is returned. Fewer than four characters
	 * after the colon, or no colon, gives null, and four blank characters give "".
	 */
	private String getCode(String msgInfo){
		int index = msgInfo.indexOf("：");			//先找到中文的冒号
		if (index < 0 || msgInfo.length() < index + 5) {
			return null;
		}
		String code = msgInfo.substring(index+1, index+5);
		if(StringToolKit.isBlank(code)){
			code = "";
		}
		return code;
	}
	
	private SMSContentObserver smsContentObserver = null;
	
	/**
	 * On any change in the watched SMS content, reads only the newest inbox row and posts its
	 * extracted code to the handler under mMsgCode.
	 */
	private class SMSContentObserver extends ContentObserver{
		private Uri uri = Uri.parse("content://sms/inbox");
		private Handler mHandler;
		private Context mContext;
		private ContentResolver mResolver;
		private int mMsgCode;
		
		public SMSContentObserver(Handler handler) {
			super(handler);
			mHandler = handler;
		}
		
		public SMSContentObserver(Handler handler,Context context,int msgCode){
			super(handler);
			mHandler = handler;
			mContext = context;
			this.mMsgCode = msgCode;
			this.mResolver = mContext.getContentResolver();
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			String[] proj = new String[]{"_id","address","body","type"};
			// Sorting by date descending makes the first row the most recent message.
			Cursor cursor = mResolver.query(uri, proj, null, null, "date desc");
			if(cursor != null){
				if(cursor.moveToFirst()){
					String msgBody = cursor.getString(cursor.getColumnIndex("body"));
					cursor.getInt(cursor.getColumnIndex("_id"));
					cursor.getString(cursor.getColumnIndex("address"));
					cursor.getString(cursor.getColumnIndex("type"));
					
					Message msg = Message.obtain();
					msg.what = mMsgCode;
					msg.obj = getCode(msgBody);
					// getCode returns null when no code could be cut out, and then nothing is
					// posted.
					if (msg.obj != null) {
						mHandler.sendMessage(msg);
					}
				}
			}
			
			
		}
	}
	
	/**
	 * The org id typed or passed in, or 0 when it is blank or not a number that fits an int.
	 */
	private int orgidOf(String orgidStr){
		try {
			return Integer.parseInt(orgidStr);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Timer mTimer = null;
	/**
	 * Shared by the timer thread and the UI thread; it is changed under the lock on the activity,
	 * and volatile lets the handler read fresh values.
	 */
	private volatile int count = 60;
	
	/**
	 * 取消定时器
	 */
	private synchronized void cancleTimer(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		count = 60;
	}
	
	/**
	 * 启动定时器
	 */
	private synchronized void startCodeTimer(){
		if(mTimer == null){
			mTimer = new Timer();
		}
		count = 60;
		final Timer timer = mTimer;
		// The first tick comes after 1 s, then one every second: 60 ticks take count from 60 to 0
		// and post 6, and the 61st resets it to 60, cancels this task and posts 7.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized(ForgetPassword.this){
				// After cancleTimer has cleared or replaced mTimer, a leftover task returns
				// without touching count.
				if(mTimer != timer)
					return;
				if(count > 0){
					count--;
					messageHandler.sendEmptyMessage(6);
				}else{
					count = 60;
					// Cancels only this TimerTask; the Timer object stays in mTimer and can be
					// reused by startCodeTimer.
					this.cancel();
					messageHandler.sendEmptyMessage(7);
				}
				}
			}
		}, 1000, 1000);
	}

	/**
	 * A picked dropdown entry fills the org id field with its title and keeps its company for the
	 * ResetPassActivity intent.
	 */
	private PasswordPop.IWindowClick windowClick = new PasswordPop.IWindowClick() {
		
		@Override
        public void onWindowClick(AccountBean bean) {
			if(bean == null)
				return;
        	orgidInput.setText(bean.getTitle());
         	companyname = bean.getCompany();
        }
	};
	
	/**
	 * A showing popup is dismissed before it is replaced; a hidden one is simply replaced.
	 */
	private void initPopWindow(List<AccountBean> data, int width){
		if(null!=popwindow&&popwindow.isShow){
			popwindow.dismiss();
            popwindow = null;
		}
		
		popwindow = new PasswordPop(context, data, width);
		popwindow.setWindowClickListener(windowClick);
	}
	
	private List<AccountBean> orgDataList = null;
	private void refreshAccountList(List<EnterpriseSimpleBean> beans)
	{
		// The list is created once with room for 8 entries and cleared on each refresh; each entry
		// uses the org id as a string and the short name.
		if(orgDataList == null)
			orgDataList = new ArrayList<AccountBean>(8);
		orgDataList.clear();
		for(EnterpriseSimpleBean data: beans)
			orgDataList.add(new AccountBean(""+data.getOrgId(), data.getShortName(),false));
	}

    /**
     * The fullscreen dialog is built lazily once; the tip text is set only when the dialog is
     * being shown again.
     */
    private void showProgress(String info){
        if(isActivityAlive){
            if(progressBar == null){
                progressBar = new Dialog(ForgetPassword.this, R.style.Dialog_Fullscreen);
                progressBar.setContentView(R.layout.fullscreenprogressbar);
            }
            if(progressBar != null && !progressBar.isShowing()){
                progressBar.show();
                if(StringToolKit.notBlank(info)){
                    TextView tip = (TextView)progressBar.findViewById(R.id.progressTip);
                    if(tip != null)
                        tip.setText(info);
                }
            }
        }
    }
    private void dismissProgressbar(){
        if(progressBar != null && progressBar.isShowing())
            progressBar.dismiss();
    }
	
	@Override
	public void onEnterpriseListResponse(int type, int result,
			List<EnterpriseSimpleBean> bean, int totalsize) {
		// Only a successful, non-empty list is forwarded; failures leave the dropdown as it was.
		if(result == 0 && bean != null && totalsize > 0)
		{
			messageHandler.obtainMessage(0, bean).sendToTarget();
		}
		
	}

	 
	 
	 /*
	  * 隐藏输入法
	  */
	 private void hideSoftInput()
	 {
		 // Does nothing when imm is null; otherwise hides the keyboard for the decor view's
		 // window.
		 if(imm != null)
			{
				View v = getWindow().getDecorView();
				if(v != null)
				{
					IBinder windowToken = v.getWindowToken();
					
					imm.hideSoftInputFromWindow(windowToken, 0);
				}
			}
	 }


	@Override
	public void onGetPasswordResponse(int retCode, int orgId,
                                      String phoneNumber) {
		// Forwarded as message 2 with retCode in arg1, orgId in arg2 and the phone number in obj.
		messageHandler.obtainMessage(2, retCode, orgId, phoneNumber).sendToTarget();
        //onGetPassword回调过来
	}

    @Override
    public void onVerificationCodeActivate(int result, int umid) {
        // Removes the 10 second timeout first; results 0 to 3 get their own tip, and any other
        // result keeps the unknown-error tip.
        messageHandler.removeMessages(3);
        dismissProgressbar();

        String tipInfo = "未知错误！";
        switch(result){
            case 0:{
                tipInfo = "验证成功！";
            }break;
            case 1:{
                tipInfo = "验证失败！";
            }break;
            case 2:{
                tipInfo = "验证码不存在！";
            }break;
            case 3:{
                tipInfo = "验证码已过期！";
            }break;
        }
        messageHandler.obtainMessage(9, result,umid, tipInfo).sendToTarget();
    }

    @Override
	public void onGetVerificationCode(int retCode) {
		// retCode is boxed into obj, and case 5 reads it back by casting to Integer.
		Message msg = new Message();
		msg.what = 5;
		msg.obj = retCode;
		messageHandler.sendMessage(msg);
	}

}
