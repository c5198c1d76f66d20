package cn.beldano.enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.zxing.MipcaActivityCapture;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.enterprise.Enterprise_AddFromContact;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class NewAddStaffActivity extends BaseActivity {
	private TitlePanel tp;
	private NewAddStaffActivity act;
	private RelativeLayout contact_add, input_add, scan_add, invate,
			selectGroup,code_scan;
	private TextView tv_part;
	private GroupInfoBean group;
	private PopupWindow pop;
	private TextView companyname, org, account, pass, tv_iknow,getPwd;

	public static final String FirstTAG = "isFirstLogin";

	public static final String GroupTAG = "firstLoginGroupNo";

	/**
	 * Request code for the department picker; it is also sent as the picker's "fromWhichActivity"
	 * extra and matched again in onActivityResult.
	 */
	private int TAG = 4101;

	/**
	 * Static, so once the popup is dismissed it stays dismissed for every later instance of this
	 * screen in the same process.
	 */
	public static boolean isClick;
	private boolean isFirstLogin = false;
	/**
	 * Kept as the anchor the popup is shown against in onWindowFocusChanged.
	 */
	private View rootView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		 rootView = LayoutInflater.from(context).inflate(R.layout.activity_staff_add,null);
		 setContentView(rootView);

		act = this;
		group = (GroupInfoBean) this.getIntent().getSerializableExtra(
				"groupbean");
		isFirstLogin = this.getIntent().getBooleanExtra("isFirstLogin", false);	
		
		init();
		setAction();
		if (isFirstLogin)
			UIToolKit
					.showToastLong(act, "添加部门、成员，一起协同办公");

	}

	private void setAction() {
		contact_add.setOnClickListener(clickEvent);
		input_add.setOnClickListener(clickEvent);
		scan_add.setOnClickListener(clickEvent);
		invate.setOnClickListener(clickEvent);
		selectGroup.setOnClickListener(clickEvent);
		code_scan.setOnClickListener(clickEvent);
		getPwd.setOnClickListener(clickEvent);
		tv_iknow.setOnClickListener(clickEvent);
	}

	private void init() {
		tp = new TitlePanel(act);
		tp.doLeft(true);
		tp.setTtile("添加成员");
		contact_add = (RelativeLayout) findViewById(R.id.rl_contact);
		input_add = (RelativeLayout) findViewById(R.id.rl_input);
		scan_add = (RelativeLayout) findViewById(R.id.rl_scan);
		invate = (RelativeLayout) findViewById(R.id.rl_invate);

		selectGroup = (RelativeLayout) this.findViewById(R.id.rl_part);
		code_scan = (RelativeLayout) findViewById(R.id.code_scan);
		tv_part = (TextView) findViewById(R.id.tv_part);
		getPwd = (TextView) this.findViewById(R.id.getPwd);
		// Shows the preset department name, or a prompt when the screen was opened without one.
		tv_part.setText(group != null ? group.getName() : "选择部门");
		if (isFirstLogin) {
			tp.doLeft(false);
			tp.doRight(true);
			tp.setRightTitle("跳过");
			tp.right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, MainActivity.class));
					finish();
					act = null;
				}
			});
		}
		

		// The popup content is inflated apart from the page so it can cover the whole screen as a
		// focusable overlay; its views are looked up on v, not on the activity.
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.reg_success_iknow, null);
		pop = new PopupWindow(context);
		pop.setContentView(v);

		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setAnimationStyle(-1);
		pop.setFocusable(true);

		companyname = (TextView) v.findViewById(R.id.companyname);
		org = (TextView) v.findViewById(R.id.org);

		account = (TextView) v.findViewById(R.id.account);
		pass = (TextView) v.findViewById(R.id.pass);
		tv_iknow = (TextView) v.findViewById(R.id.tv_iknow);

		companyname.setText("名称：" + MyApp.myApp.company.getShortname());
		org.setText("组织号：" + MyApp.myApp.company.getOrgId());

		// Shows only the part before the first "@", so "user@corp" gives "user"; an account
		// without "@" is shown whole.
		account.setText("帐号：" + app.getString("LastLoginAccount").split("@")[0]);
		pass.setText("密码：" + app.getString("LastLoginAccountPwd"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the self-reference that the skip handler clears.
		act = this;
	}

	@Override
	protected void onDestroy() {
		// Dismisses the popup before the window goes away so it is not left attached to a
		// destroyed activity.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		super.onDestroy();
	}

	// On first login, keep the account popup shown until the user dismisses it
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isFirstLogin) {
			if (isClick) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			} else if (!pop.isShowing()) {
				// 17 is the centring gravity; each time focus returns, the popup is shown again
				// unless it is already visible.
				pop.showAtLocation(rootView, 17, 0, 0);
			}
		}
	}

	private View.OnClickListener clickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.tv_iknow) {
				isClick = true;
				pop.dismiss();
			} else if (id == R.id.rl_contact) {
				Intent i = new Intent();
				i.setClass(context, Enterprise_AddFromContact.class);
				i.putExtra("newaddstaffactivity", 1);
				// An empty string stands for no department in the contact, input and QR launches,
				// while the card scan passes the group object itself.
				i.putExtra("gNo", group == null ? "" : group.getNo());
				startActivity(i);
			} else if (id == R.id.rl_input) {
				Intent i = new Intent();
				i.setClass(NewAddStaffActivity.this, AddStaffFromInput.class);
				i.putExtra("groupid", group == null ? "" : group.getNo());
				startActivity(i);
			} else if (id == R.id.rl_scan) {
				Intent i = new Intent();
				i.setClass(NewAddStaffActivity.this, PersonCardCameraActivity.class);
				i.putExtra("fromactivityto", 2);
				i.putExtra("groupInfoBean", group);
				startActivity(i);
			} else if (id == R.id.rl_invate) {
				String msg = getResources().getString(R.string.invite_sms);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/*");
				i.putExtra(Intent.EXTRA_SUBJECT, "");
				i.putExtra(Intent.EXTRA_TEXT, msg);
				// Opens a chooser with the invite text from resources and an empty subject.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(i, "发送到"));
			} else if (id == R.id.rl_part) {
				Intent i = new Intent();
				i.setClass(NewAddStaffActivity.this, EnterpriseGroupSelect.class);
				i.putExtra("EnterpriseGroupSelect", group);
				i.putExtra("fromWhichActivity", TAG);
				startActivityForResult(i, TAG);
			} else if (id == R.id.code_scan) {
				Intent i = new Intent(context,MipcaActivityCapture.class);
				i.putExtra(FirstTAG, true);
				i.putExtra(GroupTAG, group == null ? "" : group.getNo());
				startActivity(i);
			} else if (id == R.id.getPwd) {
				showPwdTip();
			}
			
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply from the department picker that carries data replaces the group;
		// a cancelled pick keeps the old one.
		if (data != null && requestCode == TAG && resultCode == RESULT_OK) {
			group = (GroupInfoBean) data
					.getSerializableExtra("EnterpriseGroupSelect");
			tv_part.setText(group != null ? group.getName() : "选择部门");
		}

	}
	
	/**
	 * UIToolKit derives the initial password from the current org id, so the tip matches the org
	 * the user is signed in to.
	 */
	private void showPwdTip(){
		new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog)
		.setTitle("提示")
		.setMessage("所有添加成员的初始密码为"+UIToolKit.getUserPassWord(MyApp.myApp.getOrgid())+"，如需修改请到应用页的维护组织进行设置")
		.setNegativeButton("知道了", null)
		.show();
	}



}
