/*
 * Runs the sign-up screen, which registers either a personal account or an organization. The radio
 * group and the two switch labels set isOrgan and show one set of input rows. The register button
 * checks those rows, builds an EnterpriseInfoBean, sends it, shows a progress dialog and posts a
 * 15-second timeout message. The register and type-query callbacks are kept in maps under this
 * activity's name from onResume until onDestroy, and they hand all UI work to mHandler.
 * Organization types are loaded from the local FinalDb first, seeded with seven defaults when it
 * has none, then replaced by the server's list when it arrives.
 */
package cn.beldano.enterprise.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.EnterpriseTypeAdapter;
import cn.beldano.enterprise.db.bean.EnterpriseTypeBean;
import cn.beldano.enterprise.view.MyCustomDialog;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_ERegister;
import cn.beldano.um3.protocol.enterprise.Protocol_GetEnterpriseType;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UserAgreementActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegisterEnterprise extends BaseActivity implements
		View.OnClickListener, Protocol_ERegister.RegisterListener, GestureDetector.OnGestureListener,
		Protocol_GetEnterpriseType.GetEnterpriseTypeListener 
{
	/**
	 * Message codes for mHandler. PROBLEM_FLAG is the timeout posted after each register send. OK,
	 * FAIL and NAME_REPEAT come from onRegisterResponse, and each one clears any pending timeout.
	 * LISTVIEW_REFRESH carries the server's type list.
	 */
	private static final int PROBLEM_FLAG = -1;
	private static final int OK_FLAG = 0;
	private static final int FAIL_FLAG = 1;
	private static final int NAME_REPEAT_FLAG = 2;
	private static final int LISTVIEW_REFRESH = 3;

	// 类型_企业
	private TextView type_enterprise;
	// 全称_企业
	private EditText enterprise_fullname;
	// 简称_企业
	private EditText enterprise_shortname;
	// 管理员_企业
	private EditText enterprise_admin;
	// 手机号码_企业
	private EditText enterprise_phone;
	// 电子邮箱_企业
	private EditText enterprise_email;
	// 密码_企业
	private EditText enterprise_admin_pwd;
	// 注册页_提示：是要创建组织机构？还是要注册个人？(点中“组织机构”)
	private ImageView reg_org_tip;
	// 勾选，同意信息使用协议
	private CheckBox mCheckBox;
	private Context mContext = RegisterEnterprise.this;
	private ListView ListView_CustomDialog = null;
	private Dialog myCustomDialog = null;
	/**
	 * Always replaced as a whole, never changed in place. The type dialog's adapter and its item
	 * click both index into whichever list is current.
	 */
	private List<EnterpriseTypeBean> listViewData;// 本地、网络中获取的企业类型
	private EnterpriseTypeAdapter myTypeAdapter;
	/**
	 * Numeric code of the type picked in the dialog, or 0 until a pick is made. It goes into the
	 * organization's extraInfo JSON; the personal path writes 8 instead.
	 */
	private int temp_selected_enterprise_type = 0;// 当前选择的企业类型.
	/**
	 * Chooses the success path in mHandler. When true, the enterprise session is exited and
	 * LoginEnterprise is started without finishing this screen. When false, the bean is returned
	 * with result code 257 and this screen finishes.
	 */
	public static boolean isJumpOnExpering=false;
	private GestureDetector gestureDetector;
	private RelativeLayout short_panel;
	private RelativeLayout organ_leixing;
	private RelativeLayout organ_name;
	private RelativeLayout organ_phone;
	private RelativeLayout organ_mima;
	private RelativeLayout gr_name;
	private RelativeLayout gr_phone;
	private RelativeLayout gr_mima;
	private RadioGroup twogroup;
	private RadioButton personal;
	private RadioButton organization;
	private EditText et_gr_name;
	private EditText et_gr_phone;
	private EditText et_gr_mima;
	private Button register;
	private TextView tv_person;
	private TextView tv_org;

	/**
	 * Selects type rows whose name is neither null nor empty. Used both to read the cached types
	 * and to delete them before the server list is written back.
	 */
	private final String Query_EType_String = "enterpriseName is not null and enterpriseName <> ''";

	private int local_enterpriseType_size;

	/**
	 * Built during construction, before onCreate runs. Type caching and saving the registered bean
	 * both go through it, and the null checks below skip that caching when it is null.
	 */
	private FinalDb finalDB = DBWorker.getInstance().initAfinalDB(context);
	private TitlePanel titlePanel;
	/**
	 * Key under which this activity is put into both protocols' event maps. addProtocol and
	 * removeProtocol must use the same key.
	 */
	private String currentActivityName = this.getMyName();
	/**
	 * Mirrors the checkbox through its change listener. Both validators refuse to build a bean
	 * while this is false.
	 */
	private boolean isAgree = true;//默认勾上同意"服务及隐私协议"
	private ImageView pwd_observer;
	/**
	 * Decides which validator the register button runs. Both the radio listener and the tv_person
	 * / tv_org clicks keep it in step with the visible rows.
	 */
	private boolean isOrgan = false;
	private TextView userAgreement;
	/**
	 * Last full-name and admin-name text that was within the length limit. It is restored when an
	 * edit goes over the limit.
	 */
	private String fullname_save = "";// 用于限制企业名称的字数
	private String admin_save = "";// 用于限制管理员名称的字数
	private ImageView gr_pwd_observer;

	/**
	 * Bean of the most recent register request, set only after validation passes.
	 * onRegisterResponse adds the server ids to it, and on success it is passed to LoginEnterprise
	 * as "enterpriseInfo".
	 */
	private EnterpriseInfoBean enterpriseInfoBean;

	// 进度条
	private ProgressDialog mProgressDialog;

	private TextView tv_gr_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receives every touch through dispatchTouchEvent, so a fling anywhere can hide the
		// keyboard. The steps below run in order: views are looked up, then listeners are attached
		// to them, then listViewData is filled before the type dialog can be opened.
		gestureDetector=new GestureDetector(this);
		// 初始化页面、内容、响应
		initPageAndViews();
		// 注册事件
		setViewsListener();
		// 查询组织类型
		getEnterpriseType();

	}

	/**
	 * Sets the layout before any findViewById call, because the lookups here and in init depend on
	 * it. The title panel is created only once, even if this method runs again.
	 */
	private void initPageAndViews()
	{
		// 设置页面
		layout(R.layout.register_enterprise);
		// 标题
		if (titlePanel==null) 
		{
			titlePanel=new TitlePanel(this);
		}
		
		titlePanel.setTtile("注册");
		titlePanel.setRightTitle("完成");
		titlePanel.doRight(false);
		// 45dp is converted to pixels, so the right button has the same physical size on every
		// screen density.
		titlePanel.right.setWidth(UIToolKit.dip2px(mContext, 45));
		titlePanel.right.setHeight(UIToolKit.dip2px(mContext, 45));

		// 内容
		init();
		// 2----输入框
		type_enterprise = (TextView) findViewById(R.id.type_enterprise);
		enterprise_fullname = (EditText) findViewById(R.id.enterprise_fullname);
		enterprise_shortname = (EditText) findViewById(R.id.enterprise_shortname);
		enterprise_admin = (EditText) findViewById(R.id.enterprise_admin);
		enterprise_phone = (EditText) findViewById(R.id.enterprise_phone);
		enterprise_email = (EditText) findViewById(R.id.enterprise_email);
		enterprise_admin_pwd = (EditText) findViewById(R.id.enterprise_admin_pwd);

		reg_org_tip = (ImageView) findViewById(R.id.reg_org_tip);

		mCheckBox = (CheckBox) findViewById(R.id.agree_conceal);

		userAgreement = (TextView) findViewById(R.id.user_agreement);
		userAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_gr_name = (TextView) findViewById(R.id.tv_gr_name);
		//设置EditText获取焦点，中转TextView获取焦点
		tv_gr_name.requestFocus();

	}

	/**
	 * Looks up the row containers, the mode switches, the personal-mode fields, the register
	 * button and the two password-eye icons. It must run after the layout is set, or the lookups
	 * find nothing.
	 */
	private void init()
	{
		//1.1,2组织类型，机构简称
		organ_leixing = (RelativeLayout) findViewById(R.id.organ_leixing);
		short_panel = (RelativeLayout) findViewById(R.id.short_panel);
		//1.2,组织机构行
		organ_name = (RelativeLayout) findViewById(R.id.organ_name);
		organ_phone = (RelativeLayout) findViewById(R.id.organ_phone);
		organ_mima = (RelativeLayout) findViewById(R.id.organ_mima);
		//2.1个人行
		gr_name = (RelativeLayout) findViewById(R.id.gr_name);
		gr_phone = (RelativeLayout) findViewById(R.id.gr_phone);
		gr_mima = (RelativeLayout) findViewById(R.id.gr_mima);
		//3,选择，个人或者组织机构
		twogroup = (RadioGroup) findViewById(R.id.rg_twogroup);
		personal = (RadioButton) findViewById(R.id.rb_personal);
		organization = (RadioButton) findViewById(R.id.rb_organization);
		//4,个人信息
		et_gr_name = (EditText) findViewById(R.id.et_gr_name);
		et_gr_phone = (EditText) findViewById(R.id.et_gr_phone);
		et_gr_mima = (EditText) findViewById(R.id.et_gr_mima);
		//5,注册按钮及切换文字
		register = (Button) findViewById(R.id.register);
		tv_person = (TextView) findViewById(R.id.tv_person);
		tv_org= (TextView) findViewById(R.id.tv_org);
		pwd_observer = (ImageView) findViewById(R.id.pwd_observer);
		gr_pwd_observer = (ImageView) findViewById(R.id.gr_pwd_observer);
	}
	
	/**
	 * Starts in personal mode. The personal button is checked before the change listener is
	 * attached, so this first check does not fire it; isOrgan's default of false matches this
	 * state.
	 */
	private void setViewsListener() {
		if (titlePanel!=null) {
			titlePanel.left.setOnClickListener(this);
			titlePanel.right.setOnClickListener(this);
		}
		register.setOnClickListener(this);
		twogroup.check(personal.getId());
		showPersonal();
		hideOgran();
		twogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int id) {
				
				if (id==R.id.rb_personal) {
					reg_org_tip.setBackgroundResource(R.drawable.enter_bg_registorg_tip1);
					isOrgan =false;
					showPersonal();
					hideOgran();
				}else if (id==R.id.rb_organization) {
					reg_org_tip.setBackgroundResource(R.drawable.enter_bg_registorg_tip2);
					isOrgan =true;
					showOrgan();
					hidePersonal();
					
				}
			}
		});
		tv_person.setOnClickListener(this);
		tv_org.setOnClickListener(this);
		// Press-and-hold reveal: the password shows on ACTION_DOWN and is hidden again on
		// ACTION_UP. Returning true consumes the gesture, so the UP event is delivered to this
		// listener.
		pwd_observer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //显示控件内容
                	setPasswordVisibility(enterprise_admin_pwd, true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //隐藏控件内容
                	setPasswordVisibility(enterprise_admin_pwd, false);
                }
                return true;
            }
		});
		gr_pwd_observer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//显示控件内容
					setPasswordVisibility(et_gr_mima, true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					//隐藏控件内容
					setPasswordVisibility(et_gr_mima, false);
				}
				return true;
			}
		});
		type_enterprise.setOnClickListener(this);
		userAgreement.setOnClickListener(this);
		// Copies the full name into the short-name field as it is typed (see setEditTextListner).
		setEditTextListner(enterprise_fullname, enterprise_shortname);
		// Caps the full-name and admin-name fields; this watcher is added after the mirroring
		// watcher on the full-name field.
		EditLengthListener();//限制输入字数.
		// 默认勾上同意"服务及隐私协议"，所以在这里写监听同意按钮.
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				isAgree = arg1;
			}
		});
	}
	/**
	 * showOrgan is always paired with hidePersonal, and showPersonal with hideOgran. GONE removes
	 * a row from the layout, so the hidden mode leaves no blank space.
	 */
	public void showOrgan() {
		//两个Linearlayout的显示
		organ_leixing.setVisibility(View.VISIBLE);
		short_panel.setVisibility(View.VISIBLE);
		//组织机构行
		organ_name.setVisibility(View.VISIBLE);
		organ_phone.setVisibility(View.VISIBLE);
		organ_mima.setVisibility(View.VISIBLE);
	}
	public void showPersonal() {
		//个人行
		gr_name.setVisibility(View.VISIBLE);
		gr_phone.setVisibility(View.VISIBLE);
		gr_mima.setVisibility(View.VISIBLE);
	}
	public void hidePersonal() {
		//个人行
		gr_name.setVisibility(View.GONE);
		gr_phone.setVisibility(View.GONE);
		gr_mima.setVisibility(View.GONE);
	}
	public void hideOgran() {
		//两个Linearlayout的隐藏
		organ_leixing.setVisibility(View.GONE);
		short_panel.setVisibility(View.GONE);
		//组织机构行
		organ_name.setVisibility(View.GONE);
		organ_phone.setVisibility(View.GONE);
		organ_mima.setVisibility(View.GONE);
	}
	@Override
	protected void onResume() {
		// Registers both response listeners each time the screen comes back to the front. They are
		// removed only in onDestroy, so responses still arrive while the screen is paused.
		addProtocol();
		hideSoftInput();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		removeProtocol();
		super.onDestroy();
	}

	@Override
	public void onClick(View mView) {
		int i = mView.getId();
		// Back goes to LoginEnterprise and finishes this screen.
		if (i == R.id.titlebar_left_button) {
			// 返回登录页面
			jumpToAnotherActivity(LoginEnterprise.class);
		} else if (i == R.id.tv_person) {
			isOrgan =false;
			showPersonal();
			hideOgran();
			// Checking the radio button also fires onCheckedChanged. That repeats the mode switch
			// and also swaps the tip image, which this branch does not do itself.
			twogroup.check(personal.getId());

		} else if (i == R.id.tv_org) {
			isOrgan =true;
			showOrgan();
			hidePersonal();
			twogroup.check(organization.getId());

		} else if (i == R.id.register) {
			//组织机构方式注册
			if (isOrgan) {
				//注册，给服务器监听.
				EnterpriseInfoBean built = inputCorrectReturnEnterpriseBean();
				// The keyboard is hidden whether or not validation passed.
				hideSoftInput();
				// isAgree follows the checkbox, so an unchecked box has already produced the
				// agreement toast inside the validator. A valid form is sent only when the box is
				// checked.
				if (built != null && mCheckBox.isChecked())
				{
					enterpriseInfoBean = built;
					app.enterprise.register.registerEnterprise(0,enterpriseInfoBean);
					Logger.i("send Enterprise register....");
					if (mProgressDialog == null)
					{
						// Created once with empty text and then reused. Each send sets the message
						// to the organization name and shows the dialog again.
						mProgressDialog = ProgressDialog.show(this, "", "");
					}
					// Keeps the back key from closing the dialog while the organization request is
					// pending.
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage("正在注册\""
							+ enterpriseInfoBean.getName() + "\"");
					mProgressDialog.show();
					// If no response message reaches mHandler within 15000 ms, the PROBLEM_FLAG
					// case shows the network-timeout toast. removeMessages in the response cases
					// cancels every pending timeout, including extra ones queued by repeated taps.
					mHandler.sendEmptyMessageDelayed(PROBLEM_FLAG, 15000);
				}
			}else {//个人方式注册
				EnterpriseInfoBean built = inputCorrectReturnEnterpriseBeanAtPersonal();
				hideSoftInput();
				if (built != null && mCheckBox.isChecked())
				{
					enterpriseInfoBean = built;
					app.enterprise.register.registerEnterprise(0,enterpriseInfoBean);
					Logger.i("send Enterprise register....");
					if (mProgressDialog == null)
					{
						mProgressDialog = ProgressDialog.show(this, "", "");
					}
					mProgressDialog.setMessage("正在注册\""
							+ enterpriseInfoBean.getName() + "\"");
					mProgressDialog.show();
					mHandler.sendEmptyMessageDelayed(PROBLEM_FLAG, 15000);
				}
			}	
		} else if (i == R.id.type_enterprise) {
			initEnterpriseDialog();
		} else if (i == R.id.user_agreement) {
			Intent intent = new Intent(this, UserAgreementActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Checks the name, then the phone, then the password, then agreement. The first failure shows
	 * one toast and the method returns null. The organization name and short name are fixed to the
	 * default team name. Reaching the bean-building branch means no check failed, so
	 * unCompletedFlag is 0 there.
	 */
	private EnterpriseInfoBean inputCorrectReturnEnterpriseBeanAtPersonal() {
		EnterpriseInfoBean eBean = null;
		int unCompletedFlag = 0;
		//组织机构的名称用户不用填写，默认是我的团队.
		String fullname = "我的团队";
		String shortname = fullname;
		
		String admin = et_gr_name.getText().toString();
		if (StringToolKit.isBlank(admin)) {
			unCompletedFlag++;
			UIToolKit.showToastShort(mContext, "姓名为空");
		} else {
			String phone = et_gr_phone.getText().toString();
			if (StringToolKit.isBlank(phone)) {
				unCompletedFlag++;
				UIToolKit.showToastShort(mContext, "手机号码为空");
			} else if (!StringToolKit.isMoblieNumber(phone)) {
				unCompletedFlag++;
				UIToolKit.showToastShort(mContext, "手机号码格式不对");
			} else {
					String admin_pwd = et_gr_mima.getText().toString();
					if (StringToolKit.isBlank(admin_pwd)) {
						unCompletedFlag++;
						UIToolKit.showToastShort(mContext, "密码为空");
					} else if (admin_pwd.length() < 6 || admin_pwd.length() > 16) {
						unCompletedFlag++;
						UIToolKit.showToastShort(mContext, "密码长度为6～16位");
					} else if (!isAgree) {
						unCompletedFlag++;
						UIToolKit.showToastShort(mContext, "未同意\"服务及隐私协议\"");
					} else {
						if (unCompletedFlag < 1) {
							eBean = new EnterpriseInfoBean();
							eBean.setName(fullname);
							eBean.setShortname(shortname);
							eBean.setCreateName(admin);
							eBean.setCreatePhone(phone);
							eBean.setControlPwd(admin_pwd);
							String email = "";
							int orgtype = 8;
							// Gives {"orgtype":"8","email":""}, the same JSON shape the
							// organization path builds.
							StringBuilder strbuilder = new StringBuilder();
							strbuilder.append("{\"orgtype\":\"");
							strbuilder.append(orgtype);
							strbuilder.append("\",\"email\":\"");
							strbuilder.append(email);
							strbuilder.append("\"}");
							eBean.setExtraInfo(strbuilder.toString());

						} else {
							return null;
						}
					}
			}
		}

		return eBean;
	}

	/**
	 * Finishing after the start removes this screen from the back stack.
	 */
	private void jumpToAnotherActivity(Class<?> mClass) {
		startActivity(new Intent(this, mClass));
		finish();
	}
	/**
	 * Copies changingEdit's text into relatedEdit until the user has given relatedEdit its own
	 * text. On the first change, a non-empty related field turns copying off; otherwise the first
	 * change copies. While copying is on, each later change overwrites the related field,
	 * including anything typed there. When copying is off, it turns back on the first time a
	 * change finds the related field empty. Example: with short name empty, typing "A" then "B"
	 * gives a short name of "A" then "AB".
	 */
	private void setEditTextListner(final EditText changingEdit,
			final EditText relatedEdit) {
		if (changingEdit != null && relatedEdit != null) {
			changingEdit.addTextChangedListener(new TextWatcher() {
				// 用flag来判断，是按软件初始化输入过程，还是手动输入过程.
				int flag = 0;
				boolean isSetText = true;
				private String str1 = "";
				private String str2 = "";

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					str1 = changingEdit.getText().toString();
					str2 = relatedEdit.getText().toString();
					if (flag == 0) {
						flag++;
						if (str2.length() > 0) {
							isSetText = false;
						} else {
							relatedEdit.setText(str1);
						}
					} else {
						if (isSetText) {
							relatedEdit.setText(str1);
						} else {
							if (str2.length() == 0) {
								relatedEdit.setText(str1);
								isSetText = true;
							}
						}
					}
				}
			});
		}
	}
	/**
	 * The dialog is built once and then only shown again. Its view callback looks up the list and
	 * fills it when listViewData has entries, and shows the no-types toast otherwise.
	 */
	private void initEnterpriseDialog() {
		// 1.初始化布局，设置ListView相关
		if (myCustomDialog == null) {
			myCustomDialog = new MyCustomDialog(mContext,
					R.layout.register_enterprise_listviewdialog,
					R.style.MyCustomDialog, new MyCustomDialog.DialogCallBack() {

						@Override
						public void setView(View mView) {
							ListView_CustomDialog = (ListView) mView
									.findViewById(R.id.dialog_listView);
							if (listViewData != null
									&& listViewData.size() > 0) {
								initDialogListView();
							} else {
								UIToolKit.showToastShort(mContext, "暂时没有组织类型");
							}
						}
					});

		}
		myCustomDialog.setCanceledOnTouchOutside(true);
		myCustomDialog.show();
	}

	/**
	 * A tapped item puts its name into type_enterprise, which the organization validator checks
	 * for blank, and its code into temp_selected_enterprise_type, which goes into extraInfo.
	 */
	private void initDialogListView() {
		myTypeAdapter = new EnterpriseTypeAdapter(mContext, listViewData);
		ListView_CustomDialog.setAdapter(myTypeAdapter);
		ListView_CustomDialog
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						type_enterprise.setText(listViewData.get(position)
								.getEnterpriseName());
						temp_selected_enterprise_type = listViewData
								.get(position).getEnterpriseType();
						myCustomDialog.dismiss();
					}
				});
	}
	/**
	 * 处理用户输入值，<br>
	 * 返回用于创建企业的Bean
	 */
	private EnterpriseInfoBean inputCorrectReturnEnterpriseBean() {
		// Checks run in order: type, full name, admin name, phone, email, password, agreement.
		// Each failure shows a single toast and leads to a null return, so the user sees one
		// problem at a time.
		EnterpriseInfoBean eBean = null;
		int unCompletedFlag = 0;
		// Reads the text that a dialog item click sets, so this check is how the form requires a
		// type choice.
		String type = type_enterprise.getText().toString();
		Logger.i("register", "type" + type);
		if (StringToolKit.isBlank(type)) {
			unCompletedFlag++;
			UIToolKit.showToastShort(mContext, "请选择组织类型");
		} else {
			// 简称输入框的内容不使用，简称取自全称
			enterprise_shortname.getText().toString();
			// 全称
			String fullname = enterprise_fullname.getText().toString();
			if (StringToolKit.isBlank(fullname)) {
				unCompletedFlag++;
				UIToolKit.showToastShort(mContext, "名称为空");
			} else {
				String admin = enterprise_admin.getText().toString();
				if (StringToolKit.isBlank(admin)) {
					unCompletedFlag++;
					UIToolKit.showToastShort(mContext, "姓名为空");
				} else {
					String phone = enterprise_phone.getText().toString();
					if (StringToolKit.isBlank(phone)) {
						unCompletedFlag++;
						UIToolKit.showToastShort(mContext, "手机号码为空");
					} else if (!StringToolKit.isMoblieNumber(phone)) {
						unCompletedFlag++;
						UIToolKit.showToastShort(mContext, "手机号码格式不对");
					} else {
						String email = enterprise_email.getText().toString();
						if (StringToolKit.isBlank(email)) {
							unCompletedFlag++;
							UIToolKit.showToastShort(mContext, "电子邮箱为空");
						} else if (!StringToolKit.isEmail(email)) {
							unCompletedFlag++;
							UIToolKit.showToastShort(mContext, "邮箱格式不对");
						} else {
							String admin_pwd = enterprise_admin_pwd.getText().toString();
							if (StringToolKit.isBlank(admin_pwd)) {
								unCompletedFlag++;
								UIToolKit.showToastShort(mContext, "密码为空");
							} else if (admin_pwd.length() < 6 || admin_pwd.length() > 16) {
								unCompletedFlag++;
								UIToolKit.showToastShort(mContext, "密码长度为6～16位");
							} else if (!isAgree) {
								unCompletedFlag++;
								UIToolKit.showToastShort(mContext, "未同意\"服务及隐私协议\"");
							} else {
								if (unCompletedFlag < 1) {
									eBean = new EnterpriseInfoBean();
									eBean.setName(fullname);
									// 简称最多取全称的前7个字
									String shortname;
									// Example: the 11-char name 北京市某某科技有限公司 becomes the short name
									// 北京市某某科技. Names of 7 chars or fewer are used whole.
									if (fullname.length() > 7) {
										shortname = fullname.substring(0, 7);
									} else {
										shortname = fullname;
									}
									eBean.setShortname(shortname);
									eBean.setCreateName(admin);
									eBean.setCreatePhone(phone);
									eBean.setControlPwd(admin_pwd);
									// With type code 5 picked, the JSON begins
									// {"orgtype":"5","email":" and continues with the typed email.
									eBean.setExtraInfo("{\"orgtype\":\""+ temp_selected_enterprise_type +"\",\"email\":\""+ email+"\"}");
								} else {
									return null;
								}

							}
						}

					}
				}

			}
		}

		return eBean;
	}

	/**
	 * Adds this activity as a listener in both protocols' event maps; removeProtocol takes it out
	 * of both under the same key.
	 */
	public void addProtocol() 
	{
		app.enterprise.register.event.put(currentActivityName, this);
		app.enterprise.getEnterpriseType.event.put(currentActivityName, this);
	}
	
	public void removeProtocol() 
	{
		app.enterprise.register.event.remove(currentActivityName);
		app.enterprise.getEnterpriseType.event.remove(currentActivityName);
	}

	/**
	 * Result 0 means success, 2 means a duplicate name, and any other value is a failure. The ids
	 * are written into enterpriseInfoBean, which is the bean of the most recent register request sent.
	 */
	@Override
	public void onRegisterResponse(int type, int result,int umid,int Orgid,int version) {
		// No views are touched here; every outcome is posted to mHandler. On success the bean is
		// saved with its server ids. A save exception is reported as a failure, and no success
		// message is sent. A response that comes after the timeout toast is still handled
		// normally.
		if (result==0)
		{
			//给bean添加服务器端的umid,orgid等内容
			enterpriseInfoBean.setUmid(umid);
			enterpriseInfoBean.setOrgId(Orgid);
			enterpriseInfoBean.setVersion(version);
			try {
				finalDB.save(enterpriseInfoBean);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(FAIL_FLAG,"数据库异常！").sendToTarget();
				return;
			}
			mHandler.obtainMessage(OK_FLAG,"注册组织成功！").sendToTarget();
		}
		else if (result == 2)
		{
			mHandler.obtainMessage(NAME_REPEAT_FLAG, "组织重名，请重试").sendToTarget();
		}
		else {
			mHandler.obtainMessage(FAIL_FLAG,"创建组织失败！").sendToTarget();
		}
	}
	/**
	 * Built with no Looper argument, so it runs on the thread that constructs the activity. Every
	 * message, including LISTVIEW_REFRESH, first dismisses the progress dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
			switch (msg.what) 
			{
			case PROBLEM_FLAG:
				UIToolKit.showToastShort(mContext,"网络超时");
				break;
			case OK_FLAG:
				mHandler.removeMessages(PROBLEM_FLAG);
				UIToolKit.showToastShort(mContext,msg.obj.toString());
				// In this branch the screen stays on the back stack under the newly started
				// LoginEnterprise.
				if (isJumpOnExpering)
				{
					MobileToolKit.exitEnterprise(mContext, null);
					Intent mIntent = new Intent();
					mIntent.putExtra("enterpriseInfo", enterpriseInfoBean);
					mIntent.setClass(RegisterEnterprise.this, LoginEnterprise.class);
					startActivity(mIntent);
				}
				else
				{
					Intent mIntent = new Intent();
					mIntent.putExtra("enterpriseInfo", enterpriseInfoBean);
					mIntent.setClass(RegisterEnterprise.this, LoginEnterprise.class);
					// Code 257 tells the caller that registration succeeded; the bean is in the
					// "enterpriseInfo" extra.
					setResult(257, mIntent);
					finish();
				}
				break;
			case FAIL_FLAG:
				mHandler.removeMessages(PROBLEM_FLAG);
				UIToolKit.showToastShort(mContext,msg.obj.toString());
				break;
			case NAME_REPEAT_FLAG:
				mHandler.removeMessages(PROBLEM_FLAG);
				UIToolKit.showToastShort(mContext,msg.obj.toString());
				break;
				
			// A dialog that already has an adapter gets one over the new list. A dialog built later
			// reads listViewData itself.
			case LISTVIEW_REFRESH:
				// The message object always comes from onGetTypeResponse. Replacing listViewData
				// makes the dialog's item click index the same list as the new adapter.
				listViewData = (List<EnterpriseTypeBean>) msg.obj;
				if (ListView_CustomDialog != null && myTypeAdapter != null) {
					myTypeAdapter = new EnterpriseTypeAdapter(mContext, listViewData);
					ListView_CustomDialog.setAdapter(myTypeAdapter);
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Acts only when result is 0 and the list is not empty; otherwise the local types stay. Types
	 * are de-duplicated by code, and a later bean with the same code replaces an earlier one. The
	 * new list is sent to mHandler, and the cached rows are deleted and rewritten from it.
	 * Example: (企业,0), (商会,4), (企业2,0) gives two entries, with 企业2 under code 0. The order follows
	 * HashMap iteration, not the server's order.
	 */
	@Override
	public void onGetTypeResponse(int type, int result, List<EnterpriseTypeBean> getTypeList) 
	{
		if (result == 0)
		{
			int online_EType_size = getTypeList.size();
			if (online_EType_size > 0)
			{
				List<EnterpriseTypeBean> onLineDataList = new ArrayList<EnterpriseTypeBean>(online_EType_size);
				// 按类型去重
				HashMap<Integer, EnterpriseTypeBean> mapData = new HashMap<Integer, EnterpriseTypeBean>(online_EType_size);
				for (EnterpriseTypeBean bean : getTypeList) 
				{
					mapData.put(bean.getEnterpriseType(), bean);
				}

				for (EnterpriseTypeBean b : mapData.values()) 
				{
					onLineDataList.add(b);
				}

				// 通知更新数据
				mHandler.obtainMessage(LISTVIEW_REFRESH, onLineDataList).sendToTarget();
				// 更新本地数据库
				if (finalDB != null) 
				{
					finalDB.deleteByWhere(EnterpriseTypeBean.class,Query_EType_String);
					for (EnterpriseTypeBean bean : onLineDataList) 
					{
						finalDB.save(bean);
					}
				}
			}
		}
	}
	/**
	 * A failed or empty read seeds the seven default types and saves them. The server query is
	 * sent in every case, even when finalDB is null. In that case listViewData stays null until
	 * the server answers, and the dialog shows the no-types toast.
	 */
	private void getEnterpriseType() 
	{
		List<EnterpriseTypeBean> mList = null;
		if (finalDB != null) 
		{
			
			try 
			{
				mList = finalDB.findAllByWhere(EnterpriseTypeBean.class,Query_EType_String);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			if (mList == null || mList.size() <= 0) 
			{
				// 如若本地没有组织机构的类型。
				listViewData = initLocalEnterpriseType();
				local_enterpriseType_size = listViewData.size();
				if (listViewData != null && local_enterpriseType_size > 0) 
				{
					for (EnterpriseTypeBean bean : listViewData) 
					{
						finalDB.save(bean);
					}
				}
			} 
			else 
			{
				listViewData = mList;
				local_enterpriseType_size = mList.size();

				Logger.i("local_enterpriseType_size",
						local_enterpriseType_size + "");
			}
		}
		// 向服务器查询组织类型
		app.enterprise.getEnterpriseType.queryEnterpriseType();
	}
	
	private InputMethodManager inputManager = null;
	
	/**
	 * 隐藏键盘
	 */
	private void hideSoftInput() 
	{
		if (inputManager == null) {
			inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		View mView = getWindow().getCurrentFocus();
		if (mView != null) 
		{
			inputManager.hideSoftInputFromWindow(mView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * The order added here is the order shown in the dialog when the defaults are used.
	 */
	private List<EnterpriseTypeBean> initLocalEnterpriseType()
 {
		List<EnterpriseTypeBean> templist = new ArrayList<EnterpriseTypeBean>();
		// 0-->企业，5-->行政事业，4-->商会， 3-->协会，1-->校友会，6-->部门， 7-->其他
		templist.add(getETypeBean("企业", 0));
		templist.add(getETypeBean("行政事业", 5));
		templist.add(getETypeBean("商会", 4));
		templist.add(getETypeBean("协会", 3));
		templist.add(getETypeBean("校友会", 1));
		templist.add(getETypeBean("部门", 6));
		templist.add(getETypeBean("其他", 7));
		return templist;
	}
	private EnterpriseTypeBean getETypeBean(String name, int type) 
	{
		EnterpriseTypeBean etype = new EnterpriseTypeBean();
		etype.setEnterpriseName(name);
		etype.setEnterpriseType(type);
		return etype;
	}
	/**
	 * Caps the full name at 24 and the admin name at 16, as counted by StringToolKit.getWordCount.
	 * An edit that goes over restores the last accepted text. That setText fires the watcher
	 * again, and the restored text is accepted. On the full-name field it also fires the mirroring
	 * watcher, which may copy the restored text into the short name.
	 */
	private void EditLengthListener()
	{
		//限制企业名称字数
		if (enterprise_fullname != null)
		{
			enterprise_fullname.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) 
				{
				}

				@Override
				public void afterTextChanged(Editable arg0) 
				{
					String fullNameStr = enterprise_fullname.getText().toString();
					if(StringToolKit.getWordCount(fullNameStr) <= 24)
					{
						fullname_save = fullNameStr;
					}
					else
					{
						enterprise_fullname.setText(fullname_save);
					}
				}
			});
		}
		//限制管理员名称的字数
		if (enterprise_admin != null)
		{
			enterprise_admin.addTextChangedListener(new TextWatcher() 
			{

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) 
				{
				}

				@Override
				public void afterTextChanged(Editable arg0) 
				{
					String adminStr = enterprise_admin.getText().toString();
					if(StringToolKit.getWordCount(adminStr) <= 16)
					{
						admin_save = adminStr;
					}
					else
					{
						enterprise_admin.setText(admin_save);
					}
				}
			});
		}
	}

	/**
	 * Returns false and takes no action, as do the other empty gesture callbacks below; only
	 * onFling does anything.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's result is ignored, so every touch still goes through normal dispatch to
		// the views.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		// Hides the keyboard after a fling. When no view has focus, getCurrentFocus returns null,
		// and the exception that follows is caught here.
		if(imm!=null)
		{
			try
			{
				imm.hideSoftInputFromWindow( getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}
	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
}
