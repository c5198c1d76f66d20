/*
 * Collects a new staff member's name, mobile number and sort number, checks them, and submits them
 * through app.enterprise.editStaff.AddStaff while showing a progress dialog and arming a 15-second
 * timeout message. The activity registers itself as the edit-staff listener in onResume and
 * removes itself in onPause. onModifyStaffResponse cancels the timeout and posts a message to
 * mHandler. The handler shows a toast and then either closes the screen on success or leaves it
 * open on failure. On timeout it offers a retry that repeats the save click.
 */
package cn.beldano.enterprise.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class AddStaffFromInput extends BaseActivity implements Protocol_EditStaff.ModifyStaffListener{
	
	/**
	 * Set to this in onCreate and onResume and cleared in onPause; a null value stops the save
	 * click and the timeout prompt from showing dialogs on a paused screen.
	 */
	private AddStaffFromInput act;
	
	private ProgressDialog mProgressDialog = null;
	
	private TitlePanel tp;
	
	private EditText et_name,et_mobile,et_sort;
	
	private String clsName = getMyName();
	
	private StaffInfoBean bean;
	
	/**
	 * Static copy of the staff just submitted; the response callback reads it to store the
	 * returned umid, because the bean field is cleared right after submitting.
	 */
	public static StaffInfoBean lastStaff;
	
	/**
	 * Group id taken from the "groupid" extra and stored as the new staff member's group number.
	 */
	private String no = "";
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@SuppressWarnings("static-access")
		@SuppressLint("SuspiciousIndentation")
		@Override
		public void handleMessage(Message msg) {
			// what 1 is success (toast, then finish), 2 is failure (toast only, so the form stays
			// for editing), and 3 is the 15-second timeout armed by the save click.
			switch (msg.what) {
			case 1:
					String tips = msg.obj.toString();
					if(StringToolKit.notBlank(tips)){
						UIToolKit.showToastShort(context, tips);
					}
					finish();
				break;
			case 2:
						String tips1 = msg.obj.toString();
						if(StringToolKit.notBlank(tips1)){
							UIToolKit.showToastShort(context, tips1);
						}
						
				break;
			case 3:
				// 请求超时
				mHandler.removeMessages(3);
				// Dismiss the spinner before asking whether to retry.
				if(mProgressDialog!=null)mProgressDialog.dismiss();
				setTimeOutBuildShow();
			default:
				break;
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_addstafffrominput);
		act = this;
		no = getIntent().getStringExtra("groupid");
		init();
		setAction();
	}

	

	

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		addProtocol();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
		removeProtocol();
	}
	
	private void addProtocol() {
		app.enterprise.editStaff.event.put(clsName, this);
	}

	private void removeProtocol() {
		app.enterprise.editStaff.event.remove(clsName);
	}

	@SuppressLint("SetTextI18n")
	private void setAction() {
		// Prefill the sort field with the second element of the array from getStaffNoMax.
		long[] maxno = NewEditStaffActivity.getStaffNoMax();
		et_sort.setText(""+maxno[1]);
		tp.right.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("SuspiciousIndentation")
			@Override
			public void onClick(View arg0) {
				// Only connection state 2 allows saving; any other value shows the no-network
				// message. The checks then run in order (name, mobile present, mobile format, sort
				// number) and stop at the first failure.
				if(app.connNotificationState != 2) {
					UIToolKit.showToastShort(context, getString(R.string.no_net_contect));
					}else {
					if(StringToolKit.isBlank(et_name.getText().toString())) {
						UIToolKit.showToastShort(context, "请填写姓名");
					}else {
						String phoneStr = et_mobile.getText().toString();
						if(StringToolKit.isBlank(phoneStr)) {
							UIToolKit.showToastShort(context, "请填写手机");
						}else {
							if(!StringToolKit.isMoblieNumber(phoneStr)) {
								UIToolKit.showToastShort(context, "手机号码格式不对");
							}else {
								if(StringToolKit.isBlank(et_sort.getText().toString())) {
									UIToolKit.showToastShort(context, "请填写排序编号");
								}else {
									bean = new StaffInfoBean();
									bean.setEnterpriseId(MyApp.myApp.company.getOrgId());
									bean.setName(et_name.getText().toString());
									bean.setPhone(et_mobile.getText().toString());
									// The sort number is stored in the remark field.
									bean.setRemark(et_sort.getText().toString());
									bean.setGroupNo(no);
									
									lastStaff = bean;
											
									if(mProgressDialog == null){
										mProgressDialog = new ProgressDialog(context);
									}
									mProgressDialog.setTitle("提示");
									mProgressDialog.setMessage("正在创建用户...");
									app.enterprise.editStaff.AddStaff(bean);
									bean = null;
									// The dialog is shown only while the screen is in the
									// foreground, but the request and the timeout are sent either
									// way.
									if(act != null){
										mProgressDialog.show();	
									}
									// If no response cancels it within 15000 ms, message 3
									// dismisses the dialog and offers a retry.
									mHandler.sendEmptyMessageDelayed(3, 15000);
								}
									
							}
						}
					}
				}
			}
		});
	}

	private void init() {
		tp = new TitlePanel(act);
		tp.doLeft(true);
		tp.setRightTitle("保存");
		tp.setTtile("手动输入手机号");
		et_name = (EditText) findViewById(R.id.et_name);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_sort = (EditText) findViewById(R.id.et_sort);
	}
	
	private void setTimeOutBuildShow(){
		if(act != null){
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("提示");
			b.setMessage("操作超时，是否重试？");
			b.setNegativeButton("取消", null);
			b.setNeutralButton("重试", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retry re-runs the whole save click, so the fields are validated again and a
					// new request is sent with a fresh timeout.
					tp.right.performClick();
				}
			});
			b.show();	
		}
	}

	@Override
	public void onModifyStaffResponse(int type,int result, int orgid, int version,int umid) {
		
		// Cancel the pending timeout first so the retry prompt cannot appear after a reply has
		// arrived.
		mHandler.removeMessages(3);
		StaffInfoBean bean = AddStaffFromInput.lastStaff;
		
		Message msg = new Message();
		
		if(mProgressDialog!=null)mProgressDialog.dismiss();;
		// Result 0 is success and stores umid on lastStaff; 102 means the phone number already
		// exists; any other result is a generic failure.
		if(result==0){
			msg.what=1;
			msg.obj = "添加成功";
			bean.setUmid(umid);
		}else if(result == 102){
			msg.what=2;
			msg.obj="已存在相同的手机号";
		}else{
			msg.what=2;
			msg.obj="添加失败";
		}
		// Toasts and finish are left to mHandler rather than run inside the callback.
		mHandler.sendMessage(msg);
	}

}
