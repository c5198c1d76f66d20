/*
 * An Android screen that changes either the signed-in user's own password or, for an
 * administrator, a sub-account's password. onCreate reads the mode and target id from the
 * launching intent. The title panel's save button validates the fields for that mode, shows a
 * progress dialog, sends the request and queues a 15-second timeout. Replies come back through
 * listener callbacks that onResume registers in the protocol event maps, and they are posted as
 * messages to the handler hd. hd dismisses the dialog and, on success, updates the stored
 * password, resets the saved login flags and finishes.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_ModifyPassword;
import cn.beldano.um3.protocol.tax.Protocol_Tax_Login;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 * 修改密码
 * 
 * @describe: 修改密码
 */
public class ModifyPassword extends BaseActivity implements
		Protocol_ModifyPassword.ModifyPwdListener, Protocol_Tax_Login.TaxLoginListener {

	/**
	 * Set in onCreate and onResume and cleared in onPause and onDestroy, so it is non-null only
	 * while this screen is in the foreground.
	 */
	public static ModifyPassword act;
	/** 管理员修改用户密码 */
	public static int TAG_ADMIN_PWD = 0;
	/** 默认密码 */
	public static int TAG_DEFAULT_PWD = 1;
	/** 用户修改用户密码 */
	public static int TAG_USER_PWD = 2;
	/** 管理员修改子账号密码 */
	public static int TAG_ADMIN_MUSER = 3;
	/** 用户自己修改自己密码 */
	public static int TAG_Myself_USER = 4;
	
	private EditText ip_old, ip_new;
	// 标题栏
	private TitlePanel tp;
	// 模式，id;
	private int mode;
	/**
	 * Account id passed unchanged to ModifyUserPwd as the account whose password is changed.
	 */
	private String id;
	// 原密码校验结果
	public boolean pswChecked = false;
	/**
	 * Each icon is visible only while its field has text, and holding a finger on it reveals that
	 * field's text.
	 */
	private ImageView old_pwd_mask, new_pwd_mask;
	
	private RelativeLayout oldPanel;
	private ProgressDialog pd;
    /**
     * These preference handles are filled and used only in the handler's success branch.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private SharedPreferences sp_ishavepass;
    private SharedPreferences.Editor editor_ishavepass;
    private InputMethodManager imm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		//取得从上个页面传过来的数据
		mode = getIntent().getIntExtra("mode", -1);
		
		// getIntExtra returns -1 when "mode" is absent, so a missing mode goes to the error branch
		// and closes the screen.
		if (mode > -1) {
			id = getIntent().getStringExtra("id");
			
			layout(R.layout.activity_modifypassword);
			ip_old = (EditText) load(R.id.input_old);
			ip_new = (EditText) load(R.id.input_new);
			old_pwd_mask = (ImageView) load(R.id.old_pwd_mask);
			new_pwd_mask = (ImageView) load(R.id.new_pwd_mask);
			setEditTextListener();
			
			oldPanel = (RelativeLayout) load(R.id.oldPanel);
			
			// 指定操作单个用户密码模式
			if(mode == TAG_ADMIN_MUSER){
				// In sub-account mode no original password is asked for, so oldPwd is sent as an
				// empty string.
				hide(ip_old);
				hide(oldPanel);
			}
			
			init();
			ip_old.requestFocus();
			input(ip_old, true);
			
			initMask();
		}else {
			UIToolKit.showToastShort(context, "数据异常！");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		addProtocol();
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard from whichever view has focus before the screen leaves the
		// foreground.
		View mView = getCurrentFocus();
		if (mView != null) {
			if (imm == null)
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
		}
		act = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Listeners stay registered while the screen is paused and are removed only here.
		removeProtocol();
		act = null;
		super.onDestroy();
	}

	/**
	 * Builds the title bar and attaches the save handler. Only modes 4 and 3 get past validation,
	 * and every other mode is refused with a no-permission toast.
	 */
	public void init() {
		// 绑定按钮
		tp = new TitlePanel(this);
		tp.setTtile("修改密码");
		tp.setRightTitle("保存");
		tp.setPaddingRight(10);
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//原密码
				final String oldPwd = ip_old.getText().toString().trim();
				//新密码
				String newPwd = ip_new.getText().toString().trim();

				// 只有用户自己修改密码和管理员修改子账号密码方式可用
				if (mode == TAG_Myself_USER || mode == TAG_ADMIN_MUSER) {

					//自己修改自己密码方式非空验证。
					if (mode == TAG_Myself_USER) {
						// Only self-change mode requires the original password.
						if (StringToolKit.isBlank(oldPwd)) {
							UIToolKit.showToastShort(context,"请输入原密码");
							ip_old.requestFocus();
							return;
						}
					}
					
					// 验证新密码非空
					if (StringToolKit.isBlank(newPwd)) {
						UIToolKit.showToastShort(context,"请输入新密码");
						ip_new.requestFocus();
						return;
					}
					
					// 验证新密码长度
					if (newPwd.length() < 6 || newPwd.length() > 16) {
						UIToolKit.showToastShort(context,"密码长度为6-16位，请重新设置！");
						ip_new.requestFocus();
						return;
					}
					
					// Rejects a password made only of digits and one with no digit at all. For
					// example, "123456" fails the first test, "abcdefg" fails the second, and
					// "abc123" passes.
					if(TextUtils.isDigitsOnly(newPwd) || !newPwd.matches(".*[0-9].*")){
						UIToolKit.showToastShort(context, "密码必须为数字和字母组合，请重新设置密码！");
						return;
					}
				} else {
					UIToolKit.showToastShort(context, "没有权限！");
					return;
				}
				
				pd = new ProgressDialog(context);
				pd.setTitle("提示");
				pd.setMessage("正在修改密码...");
				pd.show();
				
				// 执行修改用户
				app.enterprise.modifyPassword.ModifyUserPwd(id, oldPwd, newPwd);
				
				// Timeout message 2 fires after 15 s unless reply cases -1, 1 or 3 remove it
				// first.
				hd.sendEmptyMessageDelayed(2, 15000);
			}
		});
	}

	/**
	 * Runs on every resume, and put under the same key replaces the earlier entry instead of
	 * adding another.
	 */
	private void addProtocol(){
		app.enterprise.tax_login.event.put(clsName, this);
		app.enterprise.modifyPassword.event.put(clsName, this);
	}
	private void removeProtocol(){
		app.enterprise.modifyPassword.event.remove(clsName);
		app.enterprise.tax_login.event.remove(clsName);
	}
	
	/**
	 * Simple class name used as this screen's key in both protocol event maps.
	 */
	private String clsName = this.getClass().getSimpleName();
	@Override
	public void onModifyPwdResponse(int type, int result, String userId) {
		if (type != -1) {
			if (result == 0) {
				String newpwd = ip_new.getText().toString().trim();
				if (mode == TAG_Myself_USER) {
					//重置保存的最后一次登录的账号密码
					app.setString("LastLoginAccountPwd", newpwd);
				}
				hd.obtainMessage(1).sendToTarget();
			}else if (result == 3) {
				hd.obtainMessage(3).sendToTarget();
			} else {
				hd.obtainMessage(-1).sendToTarget();
			}
		} else {
			hd.obtainMessage(-1).sendToTarget();
		}
	}
	
	/**
	 * 监听输入框修改
	 */
	private void setEditTextListener() {

		// The text before each edit is kept in temp. If an edit leaves Chinese characters in the
		// field, the text is put back to temp and the cursor is moved to the end.
		ip_old.addTextChangedListener(new TextWatcher() {
			String temp = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				String strcontent = s.toString();
				// 如果含有汉字
				if (StringToolKit.isContainsChinese(strcontent)) {
					strcontent = temp;
					ip_old.setText(temp);
					int index = ip_old.getText().toString().length();
					if (index >= 0) {  
						ip_old.setSelection(index);
					}
				}

				// After a revert, strcontent holds the earlier text, so the mask icon follows what
				// the field shows.
				if (strcontent.length() > 0) {
					show(old_pwd_mask);
				} else {
					hide(old_pwd_mask);
				}
			}
		});

		ip_new.addTextChangedListener(new TextWatcher() {
			String temp = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				 String strcontent = s.toString();
				// 如果含有汉字
				 if (StringToolKit.isContainsChinese(strcontent)) {
					strcontent = temp;
					ip_new.setText(temp);
					int index = ip_new.getText().toString().length();
					if (index >= 0) {  
						ip_new.setSelection(index);
					}
				}

				if (strcontent.length() > 0) {
					show(new_pwd_mask);
				} else {
					hide(new_pwd_mask);
				}
			}
		});
	}
	
	private void initMask() {
		
		// Returning true consumes the whole gesture, which makes sure the ACTION_UP that hides the
		// text again reaches this listener.
		old_pwd_mask.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					setPasswordVisibility(ip_old, true);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					setPasswordVisibility(ip_old, false);
				}
				return true;
			}
		});

		new_pwd_mask.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					setPasswordVisibility(ip_new, true);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					setPasswordVisibility(ip_new, false);
				}
				return true;
			}
		});
	}
	
	 /**
	  * Looks up local EnterpriseInfoBean rows for the organisation and writes the new password
	  * into the first one. Nothing changes if no row matches or the password is empty.
	  */
	 private void resetPwd(int orgid, String newpwd) {
	        List<EnterpriseInfoBean> list = MyApp.db.findAllByWhere(EnterpriseInfoBean.class, "orgId=" + orgid);
	        if (list.size() > 0 && newpwd.length()>0) {
	            EnterpriseInfoBean einfor = list.get(0);
	            einfor.setUserPwd(newpwd);
	            MyApp.db.update(einfor);
	        }
	    }

	/**
	 * Every message first dismisses the progress dialog, whatever its code.
	 */
	private Handler hd = new Handler() {

		public void handleMessage(Message msg) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			switch (msg.what) {
			case -1:
				hd.removeMessages(2);
				UIToolKit.showToastShort(context, "修改失败！");
				break;
			// On success the timeout is cancelled and the local record is updated when an orgid
			// above 0 is known. It also sets "islogin" to false and stores "ishavepass" as true
			// for sub-account mode and false otherwise, then closes the screen.
			case 1:
				hd.removeMessages(2);
				int orgid = 0;
                if (MyApp.myApp != null) {
                    orgid = MyApp.myApp.getOrgid();
                }
                if (orgid > 0) { // 改变本地存储的密码
                    resetPwd(orgid, ip_new.getText().toString().trim());
                }
				UIToolKit.showToastShort(context, "修改成功！");
				//退出重新登录
				sp = getSharedPreferences("restartlogin.txt", MODE_PRIVATE);
		        editor = sp.edit();
                editor.putBoolean("islogin", false);
                editor.commit();
                sp_ishavepass = getSharedPreferences("ishavepass.txt", MODE_PRIVATE);
                editor_ishavepass = sp_ishavepass.edit();
                if(mode == TAG_ADMIN_MUSER){
                	editor_ishavepass.putBoolean("ishavepass", true);
                	editor_ishavepass.commit();
                }else{
                	editor_ishavepass.putBoolean("ishavepass", false);
                	editor_ishavepass.commit();
                }
				finish();
				break;
			case 0:
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			// Sent only by the delayed call in the save handler, so it arrives only when no reply
			// removed it within 15 s.
			case 2:
				UIToolKit.showToastShort(context, "网络响应超时！");
				break;
			// Posted both by a modify reply with result 3 and by a failed tax login. Focus returns
			// to the original-password field.
			case 3:
				hd.removeMessages(2);
				UIToolKit.showToastShort(context, "原密码错误！");
				ip_old.requestFocus();
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onTaxLoginResponse(int type, int isSuccess, EnterpriseInfoBean info, String token, int haveApp) {
		// A result of 0 marks the original password as checked. Any other value clears the flag
		// and shows the wrong-password message through hd.
		if(isSuccess == 0){
			pswChecked = true;
		}else{
			pswChecked = false;
			hd.obtainMessage(3).sendToTarget();	
		}
	}
}
