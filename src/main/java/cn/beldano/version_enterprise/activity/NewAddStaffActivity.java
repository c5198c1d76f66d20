/*
 * Offers the ways to add staff to a department: from contacts, by manual input, by QR scan, by
 * invitation, or by first picking a department. The chosen department arrives as the "groupbean"
 * extra or, later, from LXPartActivity through onActivityResult, and every option except manual
 * input and department selection is refused while no department is set. On a first login the back
 * button is hidden, a skip button leads to NewHomeActivity, and a full-screen popup shows the
 * organisation name, org id, last login account and stored password until "tv_iknow" is pressed. A
 * static flag records that dismissal, and onWindowFocusChanged shows or hides the popup to match
 * it.
 */
package cn.beldano.version_enterprise.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

public class NewAddStaffActivity extends BaseActivity {
	TitleBar titleBar;
	NewAddStaffActivity activity;
	GroupInfoBean group;
	private RelativeLayout contactLayout,inputLayout,scanLayout,inviteLayout,partLayout,codeScanLayout;
	   private TextView partText,getPwdText,companyNameText,orgText,accountText,passText,knowText;
	
	/**
	 * Request code used when starting LXPartActivity; onActivityResult accepts a department only
	 * for this code with RESULT_OK.
	 */
	int partRequestCode = 4101;
	private boolean firstLogin = false;
	 private View rootView = null;
	 PopupWindow successPopup ;
	/**
	 * Static, so once any instance records the dismissal, later instances in the same process no
	 * longer show the first-login popup.
	 */
	public static boolean guideDismissed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(context).inflate(R.layout.activity_staff_add, null);
		setContentView(rootView);
		
		activity = this;
		
		group = (GroupInfoBean) this.getIntent().getSerializableExtra("groupbean");
		firstLogin = getIntent().getBooleanExtra("isFirstLogin", false);
		initViews();
		
		bindClicks();
		
		if(firstLogin){
			ToastUtils.showLongToast(activity, "添加部门、成员，一起协同办公");
		}

		
	}
	
	private void bindClicks() {
		contactLayout.setOnClickListener(clickListener);
		inputLayout.setOnClickListener(clickListener);
		scanLayout.setOnClickListener(clickListener);
		inviteLayout.setOnClickListener(clickListener);
		partLayout.setOnClickListener(clickListener);
		codeScanLayout.setOnClickListener(clickListener);
		getPwdText.setOnClickListener(clickListener);
		knowText.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch(v.getId()) {
			case R.id.rl_contact:
				// The refusal toast names whatever text the title bar's left button currently
				// shows as the place to pick a department.
				if(group == null){
					ToastUtils.showToast(activity, "请在"+titleBar.leftButton.getText().toString()+"选择部门");
					return;
				}
				intent.setClass(activity,
						LXAddStaffByContactActivity.class);
				// This option passes the group id as a string built with String.valueOf, while the
				// scan and invite options put getId() into the extra directly, so each target
				// activity reads the type it was given.
				intent.putExtra("groupId",String.valueOf(group.getId()));
				intent.putExtra("selectType", "instapp");
				startActivity(intent);
				break;
			// Manual input is the one add option that does not require a department to be chosen
			// first.
			case R.id.rl_input:
				intent.setClass(activity,
						LXAddStaffByInputActivity.class);
				startActivity(intent);
				break;
			case R.id.rl_scan:
				if(group == null){
					ToastUtils.showToast(activity, "请在"+titleBar.leftButton.getText().toString()+"选择部门");
					return;
				}
				intent.setClass(activity,
						LXScanQR.class);
				intent.putExtra("groupId",group.getId());
				startActivity(intent);
				break;
			case R.id.rl_invate:
				if(group == null){
					ToastUtils.showToast(activity, "请在"+titleBar.leftButton.getText().toString()+"选择部门");
					return;
				}
				intent.setClass(activity,
						LXAddStaffByInviteActivity.class);
				intent.putExtra("groupId",group.getId());
				startActivity(intent);
				break;
			case R.id.code_scan:
				if(group == null){
					ToastUtils.showToast(activity, "请在"+titleBar.leftButton.getText().toString()+"选择部门");
					return;
				}
				intent.setClass(activity,
						LXScanQR.class);
				intent.putExtra("groupId",group.getId());
				startActivity(intent);
				break;
			case R.id.rl_part: // 选择部门
				intent.setClass(activity, LXPartActivity.class);
				startActivityForResult(intent, partRequestCode);
				break;
			case R.id.getPwd:
				showInitPasswordDialog();
				break;
			case R.id.tv_iknow:
				if (successPopup != null && successPopup.isShowing()) {
							successPopup.dismiss();
						}
				// Set even if the popup was not showing, so the popup stays hidden on later focus
				// changes.
				guideDismissed=true;
				break;
			}
		}
	};
	private void initViews(){
		titleBar = new TitleBar(activity);
		titleBar.setLeftButtonVisible(true);
		titleBar.setTitle("添加成员");
		contactLayout = (RelativeLayout) findViewById(R.id.rl_contact);
		inputLayout = (RelativeLayout) findViewById(R.id.rl_input);
		scanLayout = (RelativeLayout)findViewById(R.id.rl_scan);
		inviteLayout = (RelativeLayout)findViewById(R.id.rl_invate);
		partLayout = (RelativeLayout)findViewById(R.id.rl_part);
		codeScanLayout = (RelativeLayout)findViewById(R.id.code_scan);
		partText = (TextView)findViewById(R.id.tv_part);
		getPwdText = (TextView)findViewById(R.id.getPwd);
		// Shows the preselected department's name, or the "选择部门" prompt when no group was passed
		// in.
		partText.setText(group != null ? group.getName() : "选择部门");
		
		if(firstLogin){
			// On a first login the back button is replaced by a skip button that opens the home
			// screen and finishes this one.
			titleBar.setLeftButtonVisible(false);
			titleBar.setRightButtonVisible(true);
			titleBar.setRightButtonText("跳过");
			titleBar.rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(NewAddStaffActivity.this, NewHomeActivity.class);
					startActivity(intent);
					activity.finish();
				}
			});
		}
		
		
		
		
		 // The popup is built for every launch, but only onWindowFocusChanged ever shows it, and
		 // only on a first login.
		 LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View __root = inflater.inflate(R.layout.reg_success_iknow, null);
			successPopup = new PopupWindow(context);
			successPopup.setContentView(__root);
			
			successPopup.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			successPopup.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			// 设置PopupWindow外部区域是否可触摸
			successPopup.setBackgroundDrawable(new BitmapDrawable());// 当点击别处时就会隐藏
			successPopup.setAnimationStyle(-1);// 设置动画

			successPopup.setFocusable(true);
		 
		  companyNameText= (TextView)__root.findViewById(R.id.companyname);
		  orgText = (TextView)__root.findViewById(R.id.org);
		  accountText = (TextView)__root.findViewById(R.id.account);
		  passText = (TextView)__root.findViewById(R.id.pass);
		  knowText = (TextView)__root.findViewById(R.id.tv_iknow);
		  companyNameText.setText("名称："+ MyApp.instance.enterpriseInfo.getShortname());
		  orgText.setText("组织号："+MyApp.instance.enterpriseInfo.getOrgId());
		  // Shows only the part of the stored account before the first "@", e.g. "abc@xyz" becomes
		  // "abc".
		  accountText.setText("帐号：" +app.getPreference("LastLoginAccount").split("@")[0]);
		  passText.setText("密码："+app.getPreference("LastLoginAccountPwd"));
	}
	@Override
	protected void onResume() {
		super.onResume();
		activity = this;

	}
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// The popup is shown here rather than in onCreate because showAtLocation needs rootView to
    	// be attached to a window, which has happened by the time the window gains focus.
    	if(firstLogin){
			if(guideDismissed){
				if(successPopup.isShowing()){
					successPopup.dismiss();
				}
			}
			else{
				if(!successPopup.isShowing()){
					successPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
				}
			}
    	}
    	
    }
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		if(arg2 != null && arg0 == partRequestCode && arg1 == RESULT_OK){
			// The returned group replaces the current one; if the extra is absent the group
			// becomes null and the prompt text is shown again.
			group = (GroupInfoBean) arg2.getSerializableExtra("EnterpriseGroupSelect");
			partText.setText(group != null ? group.getName() : "选择部门");
		}
	}
	 final void showInitPasswordDialog() {
			// The initial password shown comes from ToastUtils.getInitialPassword applied to the
			// app's current phone number.
			new AlertDialog.Builder(context).setTitle("提示").setMessage(
					"所有添加成员的初始密码为" + ToastUtils.getInitialPassword(MyApp.instance.getPhone()) + "，如需修改请到应用页的维护组织进行设置" ).setNegativeButton("知道了", null)
					.show();
		}
}
