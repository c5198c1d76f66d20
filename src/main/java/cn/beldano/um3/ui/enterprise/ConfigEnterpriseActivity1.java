/*
 * Lets the user create a new organization or edit the current one, chosen by the boolean intent
 * extra "type" (true, the default, means create). onCreate reads that flag, binds the form through
 * Panel, then either pre-fills the contact name or copies MyApp.myApp.company into the fields. The
 * save button copies the fields into bean, validates them and sends a register or modify request
 * through app.enterprise.register. This activity gets the reply because onResume puts it in that
 * object's event map under cName and onDestroy removes it. onRegisterResponse stores the result
 * with FinalDb and posts messages to hd, which closes the progress dialog and shows a toast or a
 * result dialog.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxModifyPassword;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_ERegister;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.List;

public class ConfigEnterpriseActivity1 extends BaseActivity implements Protocol_ERegister.RegisterListener{
	/**
	 * Both hold the organization id from the last successful create and stay -1 until one
	 * succeeds; being static, the value outlives this screen.
	 */
	public static int createOrgidAddressTag = -1;
	public static int createOrgidMoreTag = -1;
	/**
	 * True for create, false for edit; it must be set before init() because the title, the tip
	 * image and Panel all branch on it.
	 */
	boolean isNew = true;
	EnterpriseInfoBean bean;
	TitlePanel tp;
	Panel p;
	ProgressDialog pd;
	/**
	 * These initializers run when the activity object is built, before onCreate; phone is read
	 * again in onCreate, and cName is the key under which addProtocol registers this listener.
	 */
	FinalDb db = DBWorker.getInstance().initAfinalDB(context);
	int umid = DataManager.getInstance().mySelf().UMId();
	String phone = DataManager.getInstance().mySelf().key();//取得自己的手机号
	String cName = getMyName();
	private ImageView imageTip;
	LinearLayout layout_main;
	ScrollView main;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!app.isActivated){
			app.isActivated=true;
		};
		isNew = getIntent().getBooleanExtra("type", true);
		phone = DataManager.getInstance().mySelf().key();
		layout(R.layout.activity_config_enterprise1);
		init();
		// Runs after init(), so the Panel watchers are already attached when these fields are
		// filled.
		if(isNew){
			bean = new EnterpriseInfoBean();
			String myname = app.myName;
			setText(p.admin, myname);
		}else {
			bean = MyApp.myApp.company;
			buildData();
		}
		// Returns false so the touch is not consumed and the scroll view can still scroll.
		View.OnTouchListener otl = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				input(v, false);		
				return false;
			}
		};
		main.setOnTouchListener(otl);
		layout_main.setOnTouchListener(otl);
		//键盘
		getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	@Override
	protected void onResume() {
		// The listener is removed only in onDestroy, so replies that arrive while the screen is
		// paused still reach onRegisterResponse.
		addProtocol();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		removeProtocol();
		super.onDestroy();
	}
	/**
	 * 获取数据建立对象
	 */
	private void getData(){
		// Copies every field into bean, blank ones included, so a cleared field overwrites the old
		// value; validation happens afterwards in the save handler.
		if (bean!=null) {
			String  full = Text(p.full_name);// 全称
			String shortname = Text(p.short_name);//简称
			String adminPwd = Text(p.admin_pwd);//管理员维护密码
			String common = Text(p.common_pwd);//业务员登陆默认密码
			// In edit mode an empty default password field means keeping the stored one: it falls
			// back to the value saved per org id, which buildData also shows as the hint.
			if (!isNew && StringToolKit.isBlank(common)) common = UIToolKit.getUserPassWord(bean.getOrgId());
			String admin = Text(p.admin);//联系人
			// This local phone shadows the field of the same name, which holds the user's own
			// number.
			String phone = Text(p.phone);// 联系电话（必填）		
			String tel = Text(p.tel);// 联系电话(财务负责人， 座机)
			bean.setName(full);
			bean.setShortname(shortname);
			bean.setControlPwd(adminPwd);
			bean.setUserPwd(common);
			bean.setCreateName(admin);
			bean.setCreatePhone(phone);
			bean.setCreateTel(tel);
		}
	}
	/**
	 * Runs after init() has attached the mirroring watcher. The short name is set before the full
	 * name, so the first watcher call sees it and mirroring stays off while it is there.
	 */
	private void buildData(){
		if (bean!=null) {
			setText(p.short_name, bean.getShortname());
			setText(p.full_name, bean.getName());
			setText(p.phone, phone);
			setText(p.companyId, bean.getOrgId()+"");
			String admin = bean.getCreateName();//联系人
			String tel = bean.getCreateTel();
			// The remark holds colon-separated extras, and only the first two are used: part 0 as
			// the contact name and part 1 as the landline, when the bean's own values are blank.
			// For remark "Li:0101" with a blank contact, the contact field shows "Li". Slots past
			// the parts present stay null.
			String []exStr = new String[5];
			String[] getex = bean.getRemark().split(":");
			int len = getex.length;
			for (int i = 0; i <len && i < exStr.length ; i++) {
				exStr[i] = getex[i]; 
			}
			setTextHint(p.common_pwd, UIToolKit.getUserPassWord(bean.getOrgId()));
			setText(p.admin,cStr(admin, exStr[0]));
			setText(p.tel, cStr(tel, exStr[1]));
		}
	}
	/**
	 * Returns str1 unless it is blank, then str2 unless that is blank, and otherwise an empty
	 * string; cStr("", "Li") gives "Li".
	 */
	public String cStr(String str1,String str2){
		if (!StringToolKit.notBlank(str1)) {
			if (StringToolKit.notBlank(str2)) {
				str1=str2;
			}else {
				str1="";
			}
		} 
		return str1;
	}
	private void init(){
		main = (ScrollView) load(R.id.main);
		layout_main = (LinearLayout) load(R.id.layout_main);
		// Panel's constructor binds the views and attaches the watchers, so it must come after
		// layout() and before any setText call on its fields.
		p = new Panel();
		tp = new TitlePanel(this);
		if(isNew){
			tp.setTtile("创建组织");
		}else {
			tp.setTtile("维护组织");
		}
		tp.setRightTitle("保存");
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getData runs first, so the checks below see the current field contents.
				getData();
				Logger.i("data"+bean.toString());
				if(StringToolKit.isBlank(bean.getName())){
					UIToolKit.showToastShort(context, "请输入组织全称");
				}
				else if(StringToolKit.isBlank(bean.getShortname())){
					UIToolKit.showToastShort(context, "请输入组织简称");
				}else if(StringToolKit.isBlank(bean.getCreateName())){
					UIToolKit.showToastShort(context, "请输入联系人姓名");
				}else{
					// Password rules apply only when creating: the admin password is required with
					// at least six characters, and a blank default member password becomes
					// "123456" while a shorter non-blank one is rejected. In edit mode the admin
					// password field is hidden and these checks are skipped.
					if (isNew) {
						//管理员维护密码
						if(StringToolKit.isBlank(bean.getControlPwd())){
							UIToolKit.showToastShort(context, "请输入管理员维护密码");
							return;
						}
						if (bean.getControlPwd().length()<6) {
							UIToolKit.showToastShort(context, "管理员维护密码不得少于6位");
							return;
						}
						String userPwd = bean.getUserPwd();
					    //成员默认登录密码
						if (StringToolKit.isBlank(userPwd)) {
							bean.setUserPwd("123456");
						}else {
							if (userPwd.length()>0 && userPwd.length()<6) {
								UIToolKit.showToastShort(context, "成员默认登录密码不得少于6位");
								return;	
							}
						}
					}
					// The progress dialog stays up until hd handles the reply.
					if (isNew) {
						pd.setMessage("正在注册组织“"+bean.getName()+"”...");
						pd.show();
						app.enterprise.register.registerEnterprise(umid,bean);
					} else {
						pd.setMessage("正在编辑组织“"+bean.getName()+"”...");
						pd.show();
						// Kept for the result Intent sent when the edit succeeds.
						savedEnterpriseShortName=bean.getShortname();
						app.enterprise.register.modifyEnterprise(umid, bean);
					}
					
				}
			}
		});
		setText(p.phone, phone);//联系电话（必填）
		pd = new ProgressDialog(context);
		imageTip=(ImageView) this.findViewById(R.id.createorg_tip);
		if(isNew){
			imageTip.setVisibility(View.VISIBLE);
		}else{
			imageTip.setVisibility(View.GONE);
		}
	}
	public void addProtocol(){
		app.enterprise.register.event.put(cName, this);
	}
	public void removeProtocol(){
		app.enterprise.register.event.remove(cName);
	}
	@Override
	public void onRegisterResponse(int type, int result, int umid, int Orgid,
			int Version) {
		Logger.v("onRegisterResponse");
		Logger.i("data>>type:"+type+",result:"+result+",Orgid:"+Orgid+",Version:"+Version);
		if(isNew){
			// Result 0 is success and 2 is a duplicate name; any other value is reported as a
			// generic failure.
			if(result==0){
				bean.setOrgId(Orgid);
				bean.setVersion(Version);
				try {
					// If this save throws, the error toast is posted, and message 1 with the
					// success dialog is still posted after it.
					db.save(bean);
				} catch (Exception e) {
					hd.obtainMessage(0,"数据库异常！").sendToTarget();
				}
				createOrgidAddressTag = Orgid;
				createOrgidMoreTag = Orgid;
				hd.obtainMessage(1).sendToTarget();
			}else if(result==2){
				hd.obtainMessage(0,"组织重名，请重试").sendToTarget();
			}else {
				hd.obtainMessage(0,"创建组织失败！").sendToTarget();	
			}
		}else{
			if(result == 0){
				bean.setOrgId(Orgid);
				bean.setVersion(Version);
				// The default member password is stored locally by org id before the database
				// write, so getData and buildData can fall back to it later.
				UIToolKit.saveUserPassWord(bean.getOrgId(), bean.getUserPwd());

				// Looks up the stored row for this org id and copies its id onto bean, so update()
				// rewrites that row instead of adding a second one; with no row found the bean is
				// inserted.
				List<EnterpriseInfoBean> blist = db.findAllByWhere(EnterpriseInfoBean.class, "orgId=="+bean.getOrgId());
				if(blist.size()>0){
					try {
						bean.setId(blist.get(0).getId());
						db.update(bean);
					} catch (Exception e) {
						hd.obtainMessage(0,"数据库异常！").sendToTarget();
					}
				}else {
					db.save(bean);
				}
				hd.obtainMessage(2, savedEnterpriseShortName).sendToTarget();
			}else if(result==2){
				hd.obtainMessage(0,"组织重名，请重试").sendToTarget();
			}else {
				hd.obtainMessage(0,"编辑组织失败！").sendToTarget();	
			}
		}
	}
	/**
	 * Message 0 shows msg.obj as a toast, 1 shows the new organization number and 2 confirms an
	 * edit; each case first dismisses the progress dialog. Built without a Looper argument, it
	 * delivers on the thread that created the activity.
	 */
	Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			input(getCurrentFocus(), false);
			switch(msg.what){
			case 0:
				if(pd!=null)pd.dismiss();
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			case 1:
				if(pd!=null)pd.dismiss();
				AlertDialog.Builder i = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
				i.setTitle("提示");
				i.setMessage("注册成功,组织号为:"+bean.getOrgId()+" .\n请登录组织,创建部门添加成员,进行移动办公.");
				// The OK button only closes the dialog; the activity stays open after a create.
				i.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				i.show();
				break;
			case 2:
				if(pd!=null)pd.dismiss();
				final String enterpriseShortName = msg.obj.toString();
				AlertDialog.Builder builder_edit = new AlertDialog.Builder(context);
				builder_edit.setTitle("提示");
				builder_edit.setMessage("修改成功！");
				builder_edit.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent mIntent = new Intent();
						mIntent.putExtra("enterpriseShortName", enterpriseShortName);
						// Returns result code 1022 with the saved short name to the caller and
						// closes this screen.
						setResult(1022, mIntent);
						finish();
					}
				});
				builder_edit.show();
				break;
			}
		}
	};
	/**
	 * Binds the form views. Its constructor also sets up the edit-mode differences: the id row is
	 * shown, the admin password field is hidden, and tapping the password row opens a password
	 * change screen instead of editing in place.
	 */
	public class Panel {
		public FrameLayout pwd_panel;
		public RelativeLayout id_panel,short_panel;
		public FrameLayout repwd_panel;
		public EditText admin_pwd;
		public ImageView admin_mask;
		public ImageView common_mask;
		public EditText common_pwd;
		public EditText full_name,short_name,phone,tel,admin,companyId;
		public Panel(){
			init();
			EditTextListner(full_name, short_name);
			if(isNew==true){
				hide(id_panel);
				background(short_panel, R.drawable.x_bg_bottom_others);
			}
			else{
				show(admin_mask);
				background(admin_mask, R.drawable.addressbook_circle_arrow);
				setPasswordVisibility(common_pwd, true);
				setText(admin_pwd, "");
				hide(admin_pwd);
				hide(common_mask);
				pwd_panel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String phone = DataManager.getInstance().mySelf().key();
						StaffInfoBean bean = StaffInforBeanDao.queryOneByPhone(phone, getCurOrgid_Base());
						if(bean!=null){
							// The standard build opens ModifyPassword. The tax build opens
							// TaxModifyPassword only when the current organization is
							// app.taxOrgId, and otherwise the tap does nothing.
							if(MyApp.isTaxVersion == false){
								Intent next = new Intent(context,ModifyPassword.class);
								next.putExtra("mode", ModifyPassword.TAG_USER_PWD);
								next.putExtra("id", bean.getStaffNo());
								context.startActivity(next);
							}else{
								//专用版管理员密码修改
								if(getCurOrgid_Base()==app.taxOrgId){
									Intent next = new Intent(context,TaxModifyPassword.class);
									next.putExtra("mode", TaxModifyPassword.TAG_ADMIN_PWD);
									next.putExtra("id", bean.getStaffNo());
									context.startActivity(next);
								}
							}
							
						}else
							UIToolKit.showToastShort(context, "本地数据异常");
						
					}
				});
			}
			// Organization id and phone are display-only in both modes.
			companyId.setEnabled(false);
			companyId.setFocusable(false);
			phone.setEnabled(false);
			phone.setFocusable(false);
		}
		public void init(){
			short_panel = (RelativeLayout) load(R.id.short_panel);
			id_panel= (RelativeLayout) load(R.id.id_panel);
			pwd_panel = (FrameLayout) load(R.id.pwd_panel);
			repwd_panel = (FrameLayout) load(R.id.repwd_panel);
			full_name = (EditText) load(R.id.et_fullname);
			short_name = (EditText) load(R.id.et_shortname);
			companyId = (EditText) load(R.id.et_company_id);
			admin = (EditText) load(R.id.et_admin);
			phone = (EditText) load(R.id.et_phone);
			tel= (EditText) load(R.id.et_tel);
			admin_pwd= (EditText) load(R.id.et_admin_pwd);
			common_pwd = (EditText) load(R.id.et_common_pwd);			
			admin_mask = ((ImageView) load(R.id.admin_pwd_mask));
			common_mask = ((ImageView) load(R.id.common_pwd_mask));		
			// Holding the mask reveals the admin password and releasing it hides the password
			// again, only when creating. Returning true consumes the DOWN event, which is what
			// lets the matching UP reach this listener.
			admin_mask.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(isNew){
						if(event.getAction()==MotionEvent.ACTION_DOWN){
							setPasswordVisibility(admin_pwd, true);
						}
						else if(event.getAction()==MotionEvent.ACTION_UP){
							setPasswordVisibility(admin_pwd, false);
						}
					}
					return true;
				}
			});
			common_mask.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						setPasswordVisibility(common_pwd, true);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP){
						setPasswordVisibility(common_pwd, false);
					}
					return true;
				}
			});
			// temp keeps the text from before each change so afterTextChanged can restore it.
			admin_pwd.addTextChangedListener(new TextWatcher() {
				String temp="";
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}	
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					temp = s.toString();
				}				
				@Override
				public void afterTextChanged(Editable s) {
					if(isNew==true){
						String source = s.toString();
						// Text containing Chinese characters is rejected by restoring the previous
						// text and moving the cursor to its end; the mask icon is then shown only
						// while the field is non-empty.
						if (StringToolKit.isContainsChinese(source)) {
							source = temp;
							admin_pwd.setText(temp);
							int index = admin_pwd.getText().toString().length();
							if (index >= 0) {
								admin_pwd.setSelection(index);
							}
						}
						if(source.length()>0){
							show(admin_mask);
						}else{
							if(isNew==true)
								hide(admin_mask);
						}
					}
				}
			});
			common_pwd.addTextChangedListener(new TextWatcher() {			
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
					// The common mask is shown only in create mode, but it is hidden on empty text
					// in both modes.
					String source = s.toString();
					if(source.length()>0){
						if(isNew==true)
							show(common_mask);
					}else{
							hide(common_mask);
					}
				}
			});
		}
	}
	/**
	 * 保存之后的公司简称
	 */
	private String savedEnterpriseShortName = "";
	/**
	 * Mirrors edit1 (full name) into edit2 (short name) until the short name holds its own text.
	 * flag marks the first change: if edit2 already has text then, mirroring is turned off, and
	 * emptying edit2 and then editing edit1 turns it back on. While mirroring is on, every edit1
	 * change replaces edit2, manual edits to it included; typing "A" then "AB" into an empty form
	 * leaves the short name "AB".
	 */
	private void EditTextListner(final EditText edit1, final EditText edit2){
		Logger.e("EditTextListner>>>>>>>>>>>");
		if(edit1!=null&&edit2!=null){
			edit1.addTextChangedListener(new TextWatcher() {
				int flag = 0;
				boolean isSetText = true;
				String str1 = "";
				String str2 = "";
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					str1 = edit1.getText().toString();
					str2 = edit2.getText().toString();
					if (flag == 0) {
						flag++;
						if(str2.length() > 0){
							isSetText = false;
						}else{
							edit2.setText(str1);
						}
					}else {
						if (isSetText) {
							edit2.setText(str1);
						}else{
							if(str2.length() == 0){
								edit2.setText(str1);
								isSetText = true;
							}
						}
					}
				}
			});   
		}
	}
	/**
	 * A hint shows only while the field is empty, so the password hint from buildData stays
	 * visible until the user types.
	 */
	private void setTextHint(TextView tv,String text){
		if(tv!=null)
			tv.setHint(text);
			
	}
}
