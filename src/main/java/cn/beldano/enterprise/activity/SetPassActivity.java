/*
 * Lets the user set a new password or skip the step, then closes with RESULT_OK. A password that
 * passes checkPwd is sent to the server with the staff number and the stored old password, and
 * message 2 is posted to fire a timeout after 15 seconds. The listener registered in onResume
 * receives the reply, cancels the timeout and, on success, saves the new password in app storage
 * before closing. The "don't remind me" toggle is written to configuration only when the activity
 * pauses.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_ModifyPassword;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class SetPassActivity extends BaseActivity implements View.OnClickListener,
		Protocol_ModifyPassword.ModifyPwdListener {

	private SetPassActivity act;
	private EditText pass;
	private TitlePanel tp;
	private Button btn_sure;
	private TextView tv_showaccount;
	private TextView tv_tip;
	private ImageView pwd_mask;
	private int mode;
	private String clsName = null;
	private ProgressDialog pd;
	private View rootView = null;
	/**
	 * Set by tapping tv_tip; it is written to configuration in onPause only while it is true.
	 */
	private boolean isTip = false;

	private Handler hd = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// Message 1 is the success path: it hides the keyboard, toasts and closes with
				// RESULT_OK. Message 2 is the timeout posted after sending, and message 3 reports
				// a missing staff record, a failed send or a non-zero result.
				imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
				UIToolKit.showToastShort(context, "修改成功！");
				setResult(RESULT_OK);
				finish();
			}
				break;
			case 2:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				UIToolKit.showToastShort(context, "网络响应超时！");
				break;
			case 3:
				UIToolKit.showToastShort(context, "数据异常！");
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(context).inflate(R.layout.set_pass_activity, null);
		setContentView(rootView);
		act = this;
		clsName = this.getClass().getSimpleName();
		initview();
		setAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		addProtocol();
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
		// Only true is saved, so turning the toggle back off before leaving writes nothing.
		if (isTip)
			MConfiguration.getInstance().setPassTip(context, isTip);
	}

	private void removeProtocol() {
		app.enterprise.modifyPassword.event.remove(clsName);
	}

	private void addProtocol() {
		app.enterprise.modifyPassword.event.put(clsName, this);
	}

	private void setAction() {
		tp.right.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
		tv_tip.setOnClickListener(this);
		pwd_mask.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					// The password is shown while the eye icon is held and hidden again on
					// release; returning true consumes the touch.
					setPasswordVisibility(pass, true);
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					setPasswordVisibility(pass, false);
				}
				return true;
			}
		});
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("设置密码");
		tp.setRightTitle("跳过");
		// tp.doLeft(false) is called here, and the right button is relabelled "跳过" to skip the
		// step; skipping also closes with RESULT_OK.
		tp.doLeft(false);
		tv_tip = (TextView) findViewById(R.id.tv_tip);
		pass = (EditText) findViewById(R.id.input_pwd);
		pwd_mask = (ImageView) findViewById(R.id.pwd_mask);
		tv_showaccount = (TextView) findViewById(R.id.tv_showaccount);
		tv_showaccount.setText("帐号：" + app.getString("LastLoginAccount") + "("
				+ MyApp.myApp.company.getShortname() + ")");
		btn_sure = (Button) findViewById(R.id.btn_sure);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.titlebar_right_button) {
			setResult(RESULT_OK);
			finish();
		} else if (id == R.id.btn_sure) {
			if (checkPwd()) {
				pd = new ProgressDialog(context);
				pd.setTitle("提示");
				pd.setMessage("正在修改密码...");
				pd.show();

				int umid = DataManager.getInstance().mySelf().UMId();
				// The staff record for the current user in the current organisation supplies the
				// staff number the request needs; without a record the dialog closes and message 3
				// shows the data error.
				StaffInfoBean s = StaffInforBeanDao.queryOneByUmid(umid, getCurOrgid_Base());
				if (null == s) {
					pd.dismiss();
					hd.obtainMessage(3).sendToTarget();
					return;
				}
				// A null staff number is sent as an empty string; the old password is the one
				// stored at the last login.
				app.enterprise.modifyPassword.ModifyUserPwd(s.getStaffNo() != null ? s.getStaffNo() : "", 
						app.getString("LastLoginAccountPwd"),pass.getText()
						.toString());

				// If no response arrives within 15 seconds, message 2 dismisses the dialog and
				// shows a timeout toast.
				hd.sendEmptyMessageDelayed(2, 15000);				
			}
		} else if (id == R.id.tv_tip) {
			if (!isTip) { // 需要弹出提示
				Drawable drawable = getResources().getDrawable(
						R.drawable.btn_check_s);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_tip.setCompoundDrawables(drawable, null, null, null);

			} else { // 不需要弹出提示
				Drawable drawable = getResources().getDrawable(
						R.drawable.btn_check_n);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_tip.setCompoundDrawables(drawable, null, null, null);
			}
			// The icon is switched first, using the old value, and then the flag is flipped, so
			// the checked icon matches isTip being true.
			isTip = !isTip;
		}
	}

	private boolean checkPwd() {
		// The length must be between 6 and 16. The password must also contain a digit and must not
		// consist only of digits. For example, "123456" and "abcdef" are both rejected, and
		// "abc123" is accepted.
		if (pass.getText().toString().length() < 6
				|| pass.getText().toString().length() > 16) {
			UIToolKit.showToastShort(context, "密码长度为6-16位，请重新设置！");
		} else if (TextUtils.isDigitsOnly(pass.getText().toString()) || !pass.getText().toString().matches(".*\\d.*")) {
			UIToolKit.showToastShort(context, "密码必须为数字和字母组合，请重新设置密码！");
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onModifyPwdResponse(int type, int result, String userId) {
		// a response arrived, so the pending timeout must not fire
		hd.removeMessages(2);
		if (pd != null)
			if (pd.isShowing()) {
				pd.dismiss();
			}
		// A type of -1 means the request was not sent. Otherwise a result of 0 means success, and
		// the new password then replaces the stored one so later logins use it.
		if (type == -1) { // 发送失败
			hd.obtainMessage(3).sendToTarget();
		} else {
			if (result == 0) {
				String newpwd = pass.getText().toString();
				app.setString("LastLoginAccountPwd", newpwd);
				hd.obtainMessage(1).sendToTarget();
			} else {
				hd.obtainMessage(3).sendToTarget();
			}
		}
	}

}
