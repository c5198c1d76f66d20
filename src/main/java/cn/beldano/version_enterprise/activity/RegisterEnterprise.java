/*
 * Registration screen that creates either a personal team or an organization, switching between
 * two sets of form fields. On the register button, the build method for the current mode checks
 * the inputs. If they pass, the bean is kept in pendingEnterprise, sent with
 * EnterpriseRequestSender.sendRegister, and a progress dialog is shown. Replies come in through
 * onRegisterEnterprise, which saves the bean with FinalDb and posts a result code to
 * RegisterHandler; the callbacks are registered under sessionKey in onResume and removed in
 * onDestroy. Enterprise types are loaded from the local table or a built-in list at creation, then
 * SessionRegistry.sendRequest is called; onEnterpriseTypeList removes duplicate types and rewrites
 * the stored rows.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.protocol.EnterpriseRequestSender;
import app.protocol.SessionRegistry;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.callback.EnterpriseRegisterListener;
import cn.beldano.um3.protocol.callback.EnterpriseTypeListener;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UserAgreementActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.config.ConfigManager;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.EnterpriseTypeAdapter;
import cn.beldano.version_enterprise.db.bean.EnterpriseTypeBean;
import cn.beldano.version_enterprise.view.TypeSelectDialog;

import com.afinal.FinalDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegisterEnterprise extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener, EnterpriseRegisterListener,EnterpriseTypeListener {
	/**
	 * Holds this activity for the toast, dialog and adapter calls below.
	 */
	Context context = this;
	private RelativeLayout typeLayout;
	private RelativeLayout shortPanel;
	private RelativeLayout nameLayout;
	private RelativeLayout phoneLayout;
	private RelativeLayout passwordLayout;
	private RelativeLayout personNameLayout;
	private RelativeLayout personPhoneLayout;
	private RelativeLayout personPasswordLayout;

	private TextView personNameView;
	private RadioGroup typeRadioGroup;
	private RadioButton personRadio;
	private RadioButton orgRadio;

	private EditText personNameEdit;
	private EditText personPhoneEdit;
	EditText personPasswordEdit;

	/** 开关按钮 **/
	private ImageView pwdToggle;
	private ImageView personPwdToggle;

	private Button registerButton;
	private GestureDetector gestureDetector;
	private TextView personTab;
	private TextView orgTab;
	private TitleBar titleBar;
	
	Dialog typeDialog = null;
	// 组织类型
	ListView typeListView = null;
	EnterpriseTypeAdapter typeAdapter;  
	// 个人或组织
	boolean isOrganization = false;
	
	// 创建类型
	TextView typeText;
	// 组织全名 
	EditText orgFullnameEdit;
	// 管理员姓名
	EditText adminEdit;
	// 电话
	private EditText phoneEdit;
	// 邮箱
	private EditText emailEdit;
	// 管理员密码
	EditText adminPwdEdit;
	ImageView orgTipIcon;
	// 注册的组织
	EnterpriseInfoBean pendingEnterprise;
	ProgressDialog progressDialog;
	// 获取所有类型
	List<EnterpriseTypeBean> typeList;
	private int typeCount;
	//本地企业类型数据过滤条件
	private final String enterpriseNameFilter = "enterpriseName is not null and enterpriseName <> ''";
	/**
	 * Set during construction, before onCreate runs, from activityContext. The type methods check
	 * it for null, but onRegisterEnterprise uses it directly.
	 */
	private FinalDb db = ConfigManager.getInstance().getFinalDb(activityContext);
	private CheckBox agreeCheck;
	private TextView agreementText;
	/**
	 * Both build methods refuse to build while this is false. The register branch also requires
	 * agreeCheck to be checked.
	 */
	boolean agreed = true;
	String orgNameText = "";
	String adminNameText = "";

	private InputMethodManager inputMethodManager = null;
	public static boolean sFlag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is its own gesture listener; dispatchTouchEvent feeds it every touch so
		// that onFling can close the keyboard.
		gestureDetector = new GestureDetector(this);
		
		// Must run before bindListeners, which attaches listeners to the views found here.
		initViews();

		bindListeners();
		// 获取所有类型
		loadEnterpriseTypes();

	}
	

	private void initViews() {
		setContentLayout( R.layout.register_enterprise);

		if (titleBar == null) {
			titleBar = new TitleBar(this);
		}
		titleBar.setTitle("注册");
		// 完成按钮设置
		titleBar.setRightText("完成");
		// The right button is hidden but still sized, and it still gets a click listener.
		titleBar.setRightButtonVisible(false);
		titleBar.rightButton.setWidth(ToastUtils.dipToPx(context, 45.0F));
		titleBar.rightButton.setHeight(ToastUtils.dipToPx(context, 45.0F));

		initOrgViews();
		
		typeText = (TextView) findViewById(R.id.type_enterprise);
		orgFullnameEdit = (EditText) findViewById(R.id.enterprise_fullname);
		orgShortnameEdit = (EditText) findViewById(R.id.enterprise_shortname);
		adminEdit = (EditText) findViewById(R.id.enterprise_admin);
		phoneEdit = (EditText) findViewById(R.id.enterprise_phone);
		emailEdit = (EditText) findViewById(R.id.enterprise_email);
		adminPwdEdit = (EditText) findViewById(R.id.enterprise_admin_pwd);
		orgTipIcon = (ImageView) findViewById(R.id.reg_org_tip);
		agreeCheck = (CheckBox) findViewById(R.id.agree_conceal);
		agreementText = (TextView) findViewById(R.id.user_agreement);
		agreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		personNameView = (TextView) findViewById(R.id.tv_gr_name);
		personNameView.requestFocus();

	}
	private void initOrgViews(){
		typeLayout = (RelativeLayout) findViewById(R.id.organ_leixing);
		 shortPanel = (RelativeLayout) findViewById(R.id.short_panel);
		 nameLayout = (RelativeLayout) findViewById(R.id.organ_name);
		 phoneLayout = (RelativeLayout) findViewById(R.id.organ_phone);
		 passwordLayout = (RelativeLayout) findViewById(R.id.organ_mima);
		 personNameLayout = (RelativeLayout) findViewById(R.id.gr_name);
		 personPhoneLayout = (RelativeLayout) findViewById(R.id.gr_phone);
		 personPasswordLayout = (RelativeLayout) findViewById(R.id.gr_mima);

		typeRadioGroup = (RadioGroup) findViewById(R.id.rg_twogroup);
		personRadio = (RadioButton) findViewById(R.id.rb_personal);
		orgRadio = (RadioButton) findViewById(R.id.rb_organization);

		personNameEdit = (EditText) findViewById(R.id.et_gr_name);
		personPhoneEdit = (EditText) findViewById(R.id.et_gr_phone);
		personPasswordEdit = (EditText) findViewById(R.id.et_gr_mima);

		registerButton = (Button) findViewById(R.id.register);

		personTab = (TextView) findViewById(R.id.tv_person);
		orgTab = (TextView) findViewById(R.id.tv_org);

		pwdToggle = (ImageView) findViewById(R.id.pwd_observer);
		personPwdToggle = (ImageView) findViewById(R.id.gr_pwd_observer);

	}
	private void bindListeners() {
		if (titleBar != null) {
			titleBar.leftButton.setOnClickListener(this);
			titleBar.rightButton.setOnClickListener(this);
		}
		registerButton.setOnClickListener(this);
		// Starts in personal mode, which matches the default isOrganization = false.
		typeRadioGroup.check(personRadio.getId());
		showPersonFields();
		hideOrgFields();
		typeRadioGroup
				.setOnCheckedChangeListener(new AccountTypeCheckListener(this));
		personTab.setOnClickListener(this);
		orgTab.setOnClickListener(this);
		pwdToggle.setOnTouchListener(new PasswordToggleTouchListener(this));
		personPwdToggle.setOnTouchListener(new GrPasswordToggleTouchListener(this));

		typeText.setOnClickListener(this);
		agreementText.setOnClickListener(this);

		// 相互关联
		linkTextWatcher(orgFullnameEdit, orgShortnameEdit);
		// 监听
		addTextWatchers();
		agreeCheck.setOnCheckedChangeListener(new AgreeCheckListener(this));

	}

	// 设置组织所需填项
	public void showOrgFields() {
		typeLayout.setVisibility(View.VISIBLE);
		shortPanel.setVisibility(View.VISIBLE);
		nameLayout.setVisibility(View.VISIBLE);
		phoneLayout.setVisibility(View.VISIBLE);
		passwordLayout.setVisibility(View.VISIBLE);
	}

	// 设置个人所需填项
	public void showPersonFields() {
		personNameLayout.setVisibility(View.VISIBLE);
		personPhoneLayout.setVisibility(View.VISIBLE);
		personPasswordLayout.setVisibility(View.VISIBLE);
	}

	// 隐藏个人所需填项
	public void hidePersonFields() {
		personNameLayout.setVisibility(View.GONE);
		personPhoneLayout.setVisibility(View.GONE);
		personPasswordLayout.setVisibility(View.GONE);
	}

	// 隐藏组织所需填项
	public void hideOrgFields() {
		typeLayout.setVisibility(View.GONE);
		shortPanel.setVisibility(View.GONE);
		nameLayout.setVisibility(View.GONE);
		phoneLayout.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		registerSession();
		hideKeyboard();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterSession();
		super.onDestroy();
	}

	// 监听
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_left_button:
			// The back button opens the login screen and closes this one.
			startActivityAndFinish(LoginEnterprise.class);
			break;
		case R.id.tv_person:
			// isOrganization decides which build method the register button uses; checking the
			// radio button keeps the radio group in step with the tab.
			isOrganization = false;
			showPersonFields();
			hideOrgFields();
			typeRadioGroup.check(personRadio.getId());
			break;
		case R.id.tv_org:
			isOrganization = true;
			showOrgFields();
			hidePersonFields();
			typeRadioGroup.check(orgRadio.getId());
			break;

		case R.id.type_enterprise:
			showTypeDialog();
			break;
		case R.id.user_agreement:
			startActivity(new Intent(this, UserAgreementActivity.class));
			break;
		case R.id.register:	
			if(isOrganization){//组织 注册
				EnterpriseInfoBean built = buildOrgEnterprise();
				hideKeyboard();
				// A null result means a check failed and a toast was already shown. An unchecked
				// agreement box skips registration without any message.
				if (built != null && agreeCheck.isChecked()) {
					pendingEnterprise = built;
					EnterpriseRequestSender.sendRegister(0, pendingEnterprise);
					Logger.log("send Enterprise register....");
					// The dialog is created once and reused. ProgressDialog.show already displays
					// it, and the message is then replaced with the name being registered.
					if(progressDialog == null)
						progressDialog = ProgressDialog.show(this, "", "");
					// Only the organization branch makes the dialog non-cancelable.
					progressDialog.setCancelable(false);
					progressDialog.setMessage("正在注册\""
							+ pendingEnterprise.getName() + "\"");
					progressDialog.show();
					// Posts what -1 to the handler 15 * 1000 = 15000 ms later.
					handler.sendEmptyMessageDelayed(-1, 15 * 1000);
				}
			}else{//个人注册
				EnterpriseInfoBean built = buildDefaultEnterprise();
				hideKeyboard();
				if(built != null && agreeCheck.isChecked()){
					pendingEnterprise = built;
					EnterpriseRequestSender.sendRegister(0, pendingEnterprise);
					Logger.log("send Enterprise register....");
					if(progressDialog == null){
						progressDialog = ProgressDialog.show(this,"", "");
					}
					progressDialog.setMessage("正在注册\"" + pendingEnterprise.getName() + "\"");
					progressDialog.show();
					handler.sendEmptyMessageDelayed(-1, 15 * 1000);
				}
			}
			break;
		default:
			break;
		}
	}
	//构建个人组织 创建数据  
	private EnterpriseInfoBean buildDefaultEnterprise() {
		// Checks run in this order: name, phone present, phone format, password present, password
		// length, agreement. The first failure shows a toast and returns null. The team name is
		// fixed and has 4 characters, so the 7-character cut keeps it whole. The extra info
		// becomes {"orgtype":"8","email":""}.
		String name = "我的团队";
		EnterpriseInfoBean eib = null;
		String enterpriseName = personNameEdit.getText().toString();
		if (DateRangeUtils.isEmpty(enterpriseName)) {
			ToastUtils.showToast(context, "姓名为空");
			return null;
		}
		String adminPhone = personPhoneEdit.getText().toString();// 手机号
		if (DateRangeUtils.isEmpty(adminPhone)) {
			ToastUtils.showToast(context, "手机号码为空");
			return null;
		}
		if(!DateRangeUtils.isMobile(adminPhone)){
			ToastUtils.showToast(context, "手机号码格式不对");
			return null;
		}
		String adminPwd = personPasswordEdit.getText().toString();// 密码
		if (DateRangeUtils.isEmpty(adminPwd)) {
			ToastUtils.showToast(context, "密码为空");
			return null;
		}
		// The bounds are inclusive: 5 characters is rejected, 6 and 16 are accepted, 17 is
		// rejected.
		if (adminPwd.length() < 6 || adminPwd.length() > 16) {
			ToastUtils.showToast(context, "密码长度为6～16位");
			return null;
		}
		if (!agreed) {
			ToastUtils.showToast(context, "未同意\"服务及隐私协议\"");
			return null;
		}
		String orgtype = 8 + "";
		String email = "";//默认没有邮箱
		eib = new EnterpriseInfoBean();
		name = "我的团队";
		eib.setName(name);
		eib.setShortname(name.length()>7?(name.substring(0,7)):(name));
		eib.setCreateName(enterpriseName);
		eib.setCreatePhone(adminPhone);
		eib.setControlPwd(adminPwd);
		eib.setExtraInfo("{\"orgtype\":\"" + orgtype + "\",\"email\":\""+ email + "\"}");
		return eib;
	}
	private void startActivityAndFinish(Class<?> clazz) {
		startActivity(new Intent(this, clazz));
		finish();
	}



	/**
	 * Does nothing if either field is null.
	 */
	private void linkTextWatcher(EditText name, EditText shortname) {
		if (name != null && shortname != null) {
			name.addTextChangedListener(new ShortnameWatcher(
					this, name, shortname));
		}
	}

	


	private void showTypeDialog() {

		// The dialog is built once with a TypeSelectListener and reused on later taps.
		if (null == typeDialog) {
			typeDialog = new TypeSelectDialog(context,
					R.layout.register_enterprise_listviewdialog,
					R.style.MyCustomDialog, new TypeSelectListener(this));
		}
		typeDialog.setCanceledOnTouchOutside(true);
		typeDialog.show();
	}
	// 刷新类型列表
	final void refreshTypeList() {
		// Removes the last entry of the shared typeList on every call, so repeated calls shrink it
		// further. An empty list throws, because size() - 1 is -1. typeListView must be non-null
		// by the time this runs.
		typeList.remove(typeList.size() - 1);
		typeAdapter = new EnterpriseTypeAdapter(context, typeList);
		//刷新List
		typeListView.setAdapter(typeAdapter);
		typeListView.setOnItemClickListener(new TypeItemClickListener(this));
	}
	/**
	 * Starts at 0, which is also the id of the default type 企业, and is written into the
	 * organization's extra info.
	 */
	int orgTypeId = 0;

	// 构建组织注册数据
	private EnterpriseInfoBean buildOrgEnterprise() {
		EnterpriseInfoBean enterpriseInfoBean = null;
		// The type label must hold some text; the checks then run in the order: full name, admin
		// name, phone, email, password, agreement.
		String type =typeText.getText().toString();
		Logger.log("song", "type"+type);
		if (DateRangeUtils.isEmpty(type)) {
			ToastUtils.showToast(context, "请选择组织类型");
			return null;
		}
		orgShortnameEdit.getText().toString();
		String fullName = orgFullnameEdit.getText().toString();
		if (DateRangeUtils.isEmpty(fullName)) {
			ToastUtils.showToast(context, "名称为空");
			return null;
		}
		String adminName = adminEdit.getText().toString();// 姓名
		if (DateRangeUtils.isEmpty(adminName)) {
			ToastUtils.showToast(context, "姓名为空");
			return null;
		}
		String adminPhone = phoneEdit.getText().toString();// 手机号
		if (DateRangeUtils.isEmpty(adminPhone)) {
			ToastUtils.showToast(context, "手机号码为空");
			return null;
		}
		if (!DateRangeUtils.isMobile(adminPhone)) {
			ToastUtils.showToast(context, "手机号码格式不对");
			return null;
		}

		String email = emailEdit.getText().toString();
		if (DateRangeUtils.isEmpty(email)) {
			ToastUtils.showToast(context, "电子邮箱为空");
			return null;
		}

		if (!DateRangeUtils.isEmail(email)) {
			ToastUtils.showToast(context, "邮箱格式不对");
			return null;
		}
		
		String adminPwd = adminPwdEdit.getText().toString();// 密码
		if (DateRangeUtils.isEmpty(adminPwd)) {
			ToastUtils.showToast(context, "密码为空");
			return null;
		}
		if (adminPwd.length() < 6 || adminPwd.length() > 16) {
			ToastUtils.showToast(context, "密码长度为6～16位");
			return null;
		}
		if (!agreed) {
			ToastUtils.showToast(context, "未同意\"服务及隐私协议\"");
			return null;
		}
		enterpriseInfoBean = new EnterpriseInfoBean();
		enterpriseInfoBean.setName(fullName);
		// Keeps the first 7 characters: a 10-character name is sent with a 7-character short name.
		enterpriseInfoBean.setShortname(fullName.length() > 7 ? fullName.substring(0, 7) : fullName);
		enterpriseInfoBean.setCreateName(adminName);
		enterpriseInfoBean.setCreatePhone(adminPhone);
		enterpriseInfoBean.setControlPwd(adminPwd);
		// With orgTypeId 3, this produces {"orgtype":"3","email":"<entered email>"}.
		enterpriseInfoBean.setExtraInfo("{\"orgtype\":\""+ orgTypeId + "\",\"email\":\"" + email + "\"}");
		return enterpriseInfoBean;
	}

	// 会话Key
	private String sessionKey = getSessionKey();
    // 注册 服务器返回信息  
	public void registerSession() {
		// Adds this activity to both listener maps. Because onResume calls this each time, put
		// replaces the entry under the same key rather than adding a second one.
		EnterpriseRequestSender.listeners.put(sessionKey, this);
		SessionRegistry.listeners.put(sessionKey, this);
	}

	public void unregisterSession() {
		EnterpriseRequestSender.listeners.remove(sessionKey);
		SessionRegistry.listeners.remove(sessionKey);
	}

	@Override
	public void onRegisterEnterprise(int cmdId, int resultCode, int newUmid, int orgId,
			int version) {
		// On code 0, the server ids are copied onto pendingEnterprise before it is saved. If the
		// save throws, what 1 is posted, and what 0 is still posted after it. Code 2 posts what 2,
		// and any other code posts what 1.
		if (resultCode == 0) {//注册成功 保存到本地 
			pendingEnterprise.setUmid(newUmid);
			pendingEnterprise.setOrgId(orgId);
			pendingEnterprise.setVersion(version);
			try {
				db.save(pendingEnterprise);
			} catch (Exception e) {
				e.printStackTrace();
				handler.obtainMessage(1, "数据库异常！").sendToTarget();
			}
			handler.obtainMessage(0, "注册组织成功！").sendToTarget();
		} else if (resultCode == 2) {//组织重名
			handler.obtainMessage(2, "组织重名，请重试").sendToTarget();
		} else {
			handler.obtainMessage(1, "创建组织失败！").sendToTarget();
		}

	}
	 // 同服务器返回 结果显示
	Handler handler = new RegisterHandler(this);
	   // 返回结果
	@Override
	public void onEnterpriseTypeList(int operation, int resultCode,
			List<EnterpriseTypeBean> type) {
		// Removes duplicates by getEnterpriseType: for [0:a, 0:b, 3:c], the map keeps b for 0 and
		// c for 3. Order follows HashMap iteration, not the server's order. The new list replaces
		// typeList, what 3 is posted, and only then are named rows deleted and the new list saved.
		if (resultCode == 0) {
			int size = type.size();
			if (size > 0) {
				// 去除重复数据
				List<EnterpriseTypeBean> typeList = new ArrayList<EnterpriseTypeBean>(
						size);
				// 使用Map去除重复数据
				HashMap<Integer, EnterpriseTypeBean> list = new HashMap<Integer, EnterpriseTypeBean>(
						size);
				for (EnterpriseTypeBean data : type) {
					list.put(data.getEnterpriseType(), data);
				}
				for (EnterpriseTypeBean bean : list.values()) {
					typeList.add(bean);
				}
				this.typeList = typeList;
				// 向指定线程所绑定的消息队列对象发送一条空消息（即只含消息码what）
				
				handler.sendEmptyMessage(3);
				if (db != null) {
					// 清除数据库中原来的数据
					db.deleteByWhere(EnterpriseTypeBean.class,enterpriseNameFilter);
					// 更新
					for (EnterpriseTypeBean data : typeList) {
						db.save(data);
					}
				}
			}

		}
	}
	/**
	 * Uses the cached named rows if any are present. If the query throws or finds nothing, the
	 * seven defaults are used and saved. SessionRegistry.sendRequest is called even when db is
	 * null, and typeList then stays unset.
	 */
	private void loadEnterpriseTypes() {
		if (db != null) {
			List<EnterpriseTypeBean> list = null;
			try {
				list = db.findAllByWhere(EnterpriseTypeBean.class,enterpriseNameFilter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (list != null && list.size() > 0) {
				typeList = list;
				typeCount = list.size();
				Logger.log("local_enterpriseType_size", typeCount + "");
			}else {
				typeList = defaultEnterpriseTypes();
				typeCount = typeList.size();
				// defaultEnterpriseTypes always returns a new list of seven, so this condition
				// holds.
				if (typeList != null && typeCount > 0) {
					for(EnterpriseTypeBean data: typeList){
						db.save(data);
					}
				}
				
			}
		}
		SessionRegistry.sendRequest();
	}
	/**
	 * Gets the input manager on first use and hides the keyboard only when some view has focus.
	 */
	private void hideKeyboard(){
		if(inputMethodManager == null){
			inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		
		View currentFocus = this.getWindow().getCurrentFocus();//获取当前焦点   
		if(currentFocus != null){
			//关闭 输入法  
			inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
		}
	}
	// 默认类型
	private List<EnterpriseTypeBean> defaultEnterpriseTypes() {
		// Type ids 0, 5, 4, 3, 1, 6 and 7. The id 8, used for personal registration, is not in
		// this list.
		List<EnterpriseTypeBean> defaultType = new ArrayList<EnterpriseTypeBean>();
		defaultType.add(createEnterpriseType("企业", 0));
		defaultType.add(createEnterpriseType("行政事业", 5));
		defaultType.add(createEnterpriseType("商会", 4));
		defaultType.add(createEnterpriseType("协会", 3));
		defaultType.add(createEnterpriseType("校友会", 1));
		defaultType.add(createEnterpriseType("部门", 6));
		defaultType.add(createEnterpriseType("其他", 7));
		return defaultType;
	}
	private EnterpriseTypeBean createEnterpriseType(String name,int type){
		EnterpriseTypeBean bean = new EnterpriseTypeBean();
		bean.setEnterpriseName(name);
		bean.setEnterpriseType(type);
		return bean;
	}
	//输入名称时更新文本框中的简称
	private EditText orgShortnameEdit;
	/**
	 * Each watcher is added only if its field was found; both watchers get this activity.
	 */
	private void addTextWatchers() {
		if(orgFullnameEdit != null){
			orgFullnameEdit.addTextChangedListener(new FullnameWatcher(this));
		}
		if(adminEdit != null){
			adminEdit.addTextChangedListener(new AdminWatcher(this));
		}
	}
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Lets the detector see the event first, then dispatches it normally. The detector's
		// result is ignored, so touches are never consumed here.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Uses inputManager, not this class's inputMethodManager. A null getCurrentFocus() throws
		// inside the try, and the exception is printed. Returns false, so the fling is not
		// consumed.
		if(inputManager != null){
			try {
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
				} catch (Exception re) {
				re.printStackTrace();
				}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {//长按
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
