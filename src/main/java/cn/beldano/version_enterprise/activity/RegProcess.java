/*
 * Runs a two-step registration screen: step 1 takes the organization name and type, step 2 takes
 * the creator's name and password, and without the add-company extra it opens at step 2 and
 * registers a fixed team name with type 8. In onCreate it adds itself to three protocol listener
 * maps under one tag, and onDestroy removes it from all three. Type lists come from the type
 * protocol callback, which rewrites the database cache, and clicking the type field falls back to
 * that cache. Submitting queues a 15-second timeout that the register callback cancels; on success
 * a completion message is delayed 5 seconds, or sent at once when the avatar-save callback
 * arrives.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.callback.AvatarSaveListener;
import cn.beldano.um3.protocol.callback.EnterpriseRegisterListener;
import cn.beldano.um3.protocol.callback.EnterpriseTypeListener;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.dao.SettingsStore;
import cn.beldano.version_enterprise.db.bean.EnterpriseTypeBean;
import cn.beldano.version_enterprise.db.bean.ImgInfoBean;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import cn.beldano.version_enterprise.view.TypePopupWindow;
import cn.beldano.version_enterprise.view.TypeSelectListener;

import java.util.ArrayList;
import java.util.List;

public class RegProcess extends BaseActivity implements View.OnClickListener, AvatarSaveListener, EnterpriseRegisterListener, EnterpriseTypeListener {


	private TitleBar titleBar;

	private LinearLayout orgInfoLayout, passwordLayout;
	private RelativeLayout orgTypeLayout;
	EditText companyNameInput, passwordInput;
	TextView typeInput;
	private TextView arrowView;
	private ImageView pwdMaskView;
	private Button orgTypeButton, passwordButton, statusButton;

	private EditText createNameInput;

	/**
	 * 1 创建组织信息输入页
	 * <br>
	 * 2 姓名密码页
	 */
	private int step;
	/**
	 * Written into the registration extra info only when addCompany is true; otherwise
	 * ORG_TYPE_FAMILY is sent.
	 */
	int orgType;
	/**
	 * 登录手机号
	 */
	String createPhone;
	/**
	 * Re-read from SettingsStore on each resume and passed to register as the target id.
	 */
	int orgId;
	private final String tag = "RegProcess";
	private Dialog progressDialog = null;
	/**
	 * Sent as the org type when addCompany is false; onTypesLoaded also drops a trailing type with
	 * this value.
	 */
	private final static int ORG_TYPE_FAMILY = 8;
	private boolean addCompany = true;

	/**
	 * True between onResume and onPause; showProgress opens the dialog only while it is true.
	 */
	boolean resumed = false;

	private final String successMessage = "注册完成，请添加部门、成员";

	Handler handler = new ProcessHandler(this);

	/**
	 * Only cached when non-null, so a save callback without a bitmap still posts the completion
	 * message.
	 */
	Bitmap avatar = null;

	private final int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

		bindListeners();

		Intent intent = getIntent();
		// A missing extra counts as true, so a plain launch starts at step 1.
		addCompany = intent.getBooleanExtra(KEY_ADD_COMPANY, true);
		if(addCompany){
			showStep(1);
		}else {
			showStep(2);
		}

		// Registered before any request is sent, so callbacks for those requests can reach this
		// activity.
		GlobalState.protocols.enterpriseProtocol.listeners.put(tag, this);
		GlobalState.protocols.logoProtocol.listeners.put(tag, this);

		if (addCompany) {
			GlobalState.protocols.typeProtocol.listeners.put(tag, this);
			GlobalState.protocols.typeProtocol.requestTypes();
			// The type request gets two seconds before message 1 is handled; without addCompany no
			// types are requested and message 1 goes out at once.
			handler.sendEmptyMessageDelayed(1,2000);
		} else {
			handler.sendEmptyMessage(1);
		}

	}

	private void initViews() {
		setContentLayout(R.layout.new_register_process);
		titleBar = new TitleBar(this);
		titleBar.setTitle("注册");
		titleBar.showLeftButton(true);
		titleBar.showRightButton(false);

		orgInfoLayout = (LinearLayout) findViewById(R.id.orgInfoLayout);
		orgTypeLayout = (RelativeLayout) findViewById(R.id.orgTypeLayout);
		passwordLayout = (LinearLayout) findViewById(R.id.passwordLayout);
		typeInput = (TextView) findViewById(R.id.typeInput);
		arrowView = (TextView) findViewById(R.id.arrow);
		companyNameInput = (EditText) findViewById(R.id.company_name);
		passwordInput = (EditText) findViewById(R.id.input_pwd);
		createNameInput = (EditText) findViewById(R.id.createName);
		pwdMaskView = (ImageView) findViewById(R.id.pwd_mask);
		orgTypeButton = (Button) findViewById(R.id.orgTypeBtn);
		passwordButton = (Button) findViewById(R.id.passwordBtn);
		statusButton = (Button) findViewById(R.id.statusbtn);
	}

	private void bindListeners() {
		titleBar.leftButton.setOnClickListener(this);
		orgTypeButton.setOnClickListener(this);
		passwordButton.setOnClickListener(this);
		statusButton.setOnClickListener(this);
		typeInput.setOnClickListener(this);
		arrowView.setOnClickListener(this);

		pwdMaskView.setOnTouchListener(new Pwd_mask_touch_listener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;

		// Refreshed on every resume, so submitRegister uses the phone and id stored most recently.
		createPhone = SettingsStore.getInstance().getPhone();
		orgId = SettingsStore.getInstance().getOrgId();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalState.protocols.enterpriseProtocol.listeners.remove(tag);
		GlobalState.protocols.typeProtocol.listeners.remove(tag);
		GlobalState.protocols.logoProtocol.listeners.remove(tag);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.arrow:
			case R.id.typeInput:
				// Uses the in-memory list first, then reloads cached rows with a non-empty name
				// sorted by type ascending; a toast shows when both are empty.
				if (typeList != null && typeList.size() > 0) {
					showTypePopup(typeList, true);
				} else {
					if (typeList != null) {
						typeList.clear();
					}
					typeList = MyApp.db.findAllByWhere(EnterpriseTypeBean.class,
							"enterpriseName is not null and enterpriseName <> ''"
									, " enterpriseType asc");
					if (typeList != null && typeList.size() > 0) {
						showTypePopup(typeList, true);
					} else {
						ToastUtils.showText(this, "当前没有组织类型！");
					}
				}
				break;
			case R.id.titlebar_left_button:
				// At step 2 with addCompany, Back returns to step 1; without addCompany step 2 is
				// the first screen, so Back closes the activity.
				if (step > 1) {
					if(addCompany){
						showStep(--step);
					}else{
						finish();
					}
				} else {
					finish();
				}
				break;

			case R.id.orgTypeBtn:
			case R.id.passwordBtn:
			case R.id.statusbtn:
				// All three buttons share this path: each step is validated first, step 1 advances
				// to step 2, and step 2 submits.
				if (validateStep(step)) {
					if (step == 2) {
						showProgress("正在注册...");
						submitRegister();
						Message msg = Message.obtain();
						msg.what = 11;
						msg.obj = "网络超时！";
						// Message 11 carries the timeout text and fires after 15 seconds unless
						// onRegisterResult removes it first.
						handler.sendMessageDelayed(msg, 15000);
					} else {
						showStep(++step);
					}

				}
				break;

			default:
				break;
		}
	}

	private void submitRegister() {
		EnterpriseInfoBean org = new EnterpriseInfoBean();

		String company_name = companyNameInput.getText().toString();
		// Without addCompany, both name and short name are the fixed team label and the typed
		// company name is ignored.
		org.setName(addCompany ? company_name : "我的团队");
		org.setShortname(!addCompany ? "我的团队" : company_name);
		org.setCreatePhone(createPhone);
		org.setControlPwd(passwordInput.getText().toString());// 密码
		org.setCreateName(createNameInput.getText().toString());
		// Builds the JSON by string concatenation with the type quoted as a string, e.g. orgType 3
		// gives {"orgtype":"3","email":""}.
		org.setExtraInfo("{\"orgtype\":\"" + (addCompany ? orgType : ORG_TYPE_FAMILY)
				+ "\",\"email\":\"" + "" + "\"}");

		GlobalState.protocols.enterpriseProtocol.register(orgId, org);
	}

	private void runInBackground(int version, int orgId) {
		TaskRunner.execute(new BackgroundTask(this, version, orgId));
	}

	@Override
	public void onRegisterResult(int caller, final int res, int orgId,
	                             final int version, final int err) {

		// Cancelling the pending timeout first keeps the timeout text from appearing after a real
		// result.
		handler.removeMessages(11);

		// Result 0 is success, 2 is a duplicate name, and any other value is a general failure;
		// messages 12 and 13 carry their texts.
		if (res == 0) {//注册组织成功
			runInBackground(version, orgId);
			//5秒后提示注册完成
			Message msg = Message.obtain();
			msg.what = 10;
			msg.arg1 = orgId;
			msg.arg2 = version;
			msg.obj = successMessage;

			// The completion message waits 5 seconds; onAvatarSaved replaces it with an immediate
			// one if it arrives sooner.
			handler.sendMessageDelayed(msg, 5 * 1000);

		}else if(res == 2){//组织重名
			handler.obtainMessage(12, "组织重名，请重试！").sendToTarget();
		} else {
			handler.obtainMessage(13,"创建组织失败！").sendToTarget();
		}
	}

	@Override
	public void onAvatarSaved(int orgId, int version, int requestId, int flag, int res, int err) {
		if (res == 0) {
			if (avatar != null) {
				// The cache key joins id and version, e.g. orgId 42 and version 3 give "42_3".
				MyApp.putBitmap(orgId + "_" + version, avatar);
			}
		}

		if (handler != null) {
			// Removes the delayed completion message so it is not delivered a second time, then
			// posts it at once whatever res was.
			handler.removeMessages(10);
			handler.obtainMessage(10,orgId,version,successMessage).sendToTarget();
		}
	}

	List<ImgInfoBean> avatarList;

	/**
	 * Looks up 36 drawables by name, userpic_0 through userpic_35, through the package's resource
	 * identifiers.
	 */
	final void loadAvatars(){
		Resources resources = getResources();
		String pkgName = getPackageName();

		avatarList = new ArrayList<ImgInfoBean>(36);
		for(int i = 0; i < 36; i++){
			ImgInfoBean ii = new ImgInfoBean();
			ii.setDrawable(resources.getDrawable(resources.getIdentifier(
					"userpic_" + i, "drawable", pkgName)));
			avatarList.add(ii);
		}
	}

	/**
	 * 校验当前步骤的输入
	 *
	 * @param step
	 * @return 输入有效时返回true
	 */
	private boolean validateStep(int step) {

		switch (step) {
			case 1:
				String company_name = companyNameInput.getText().toString();
				if(DateRangeUtils.isEmpty(typeInput.getText().toString())
						||DateRangeUtils.isEmpty(company_name)){
					ToastUtils.showText(this, "请输入组织信息！");
					return false;
				}
				break;
			case 2:

				String createName = createNameInput.getText().toString();
				if (DateRangeUtils.isEmpty(createName)) {
					ToastUtils.showText(this, "请输入姓名！");
					return false;
				}
				String pwd = passwordInput.getText().toString();
				// Length must be 6 to 16 inclusive, e.g. "abc12" with 5 characters is rejected.
				if (DateRangeUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 16) {
					ToastUtils.showText(this, "密码长度为6-16位，请重新设置！");
					return false;
				} else if (TextUtils.isDigitsOnly(pwd) || !pwd.matches(".*\\d.*")) {
					ToastUtils.showText(this, "密码必须为数字和字母组合，请重新设置密码！");
					return false;
				}

				break;

			default:
				break;
		}

		return true;
	}

	private void showStep(int step) {
		// The stored step drives the Back and Next handling in onClick; statusButton stays hidden
		// at both steps.
		this.step = step;

		switch (step) {
			case 1:
				titleBar.setTitle("创建组织/团队");
				orgInfoLayout.setVisibility(View.VISIBLE);
				passwordLayout.setVisibility(View.GONE);
				statusButton.setVisibility(View.GONE);
				break;

			case 2:
				titleBar.setTitle("姓名密码");
				orgInfoLayout.setVisibility(View.GONE);
				passwordLayout.setVisibility(View.VISIBLE);
				statusButton.setVisibility(View.GONE);
				break;


		}
	}

	@Override
	public void onTypesLoaded(int requestId, int code, List<EnterpriseTypeBean> typeList) {
		if (code == 0)//获取组织类型成功
		{
			int size = typeList == null ? 0 : typeList.size();
			if (size > 0) {
				// Only the last entry is checked, and it is dropped when its type is 8 or its name
				// is "个人".
				EnterpriseTypeBean lastBean = typeList.get(size - 1);
				if (lastBean != null && (lastBean.getEnterpriseType() == 8 ||
						"个人".equals(lastBean.getEnterpriseName()))){
					typeList.remove(lastBean);//移除个人组织
				}
				// Posted before the database rewrite, so the handler receives the list already
				// trimmed of that entry.
				handler.obtainMessage(0,typeList).sendToTarget();

				// Deletes with the same filter that onClick reads with, then saves each entry, so
				// the cache holds only this response.
				MyApp.db.deleteByWhere(EnterpriseTypeBean.class, "enterpriseName is not null and enterpriseName <> ''");
				for (EnterpriseTypeBean ans : typeList){
					MyApp.db.save(ans);
				}
			}
		}
	}

	/**
	 * Rebuilds the popup with click false, so it reappears only if it was already open.
	 */
	private void showTypeList(List<EnterpriseTypeBean> typeList){
		this.typeList = typeList;

		showTypePopup(this.typeList, false);
	}

	/**
	 * 重新创建类型弹窗，按之前的显示状态和是否点击决定是否弹出
	 * @param typeList
	 */
	private void showTypePopup(List<EnterpriseTypeBean> typeList, boolean click) {
		boolean isShowing = typePopup != null && typePopup.showing;
		if (isShowing) {
			typePopup.dismissPopup();
			typePopup = null;
		}
		typePopup = new TypePopupWindow(this, typeList, orgTypeLayout.getWidth());
		typePopup.setOnTypeSelectListener(typeSelectListener);
		// A data refresh (click false) reshows only an open popup, while a click opens a closed
		// one; clicking while open leaves it dismissed, so the field toggles.
		if((isShowing && !click) || (!isShowing && click)){
			typePopup.setPopupWidth(orgTypeLayout.getWidth());
			typePopup.showBelow(orgTypeLayout);
		}
	}

	private TypePopupWindow typePopup;
	private List<EnterpriseTypeBean> typeList = null;
	private TypeSelectListener typeSelectListener = new TypeSelectListenerImpl(this);
	/**
	 * 仅在resumed状态下显示进度框
	 * @param msg
	 */
	private void showProgress(String msg){
		// The dialog is created once and reused; the tip text is set only for a non-empty message.
		if(resumed){
			if(progressDialog == null){
				progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
				progressDialog.setContentView(R.layout.fullscreenprogressbar);
			}
			if(progressDialog != null && !progressDialog.isShowing()){
				progressDialog.show();

				if(DateRangeUtils.isNotEmpty(msg)){
					TextView tv = (TextView)progressDialog.findViewById(R.id.progressTip);
					if(tv != null){
						tv.setText(msg);
					}
				}
			}
		}
	}

	final void dismissProgress(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * Intent extra read in onCreate to choose between the full flow and the step-2-only flow.
	 */
	private final static String KEY_ADD_COMPANY = "addCompanyName";
}
