/*
 * Tax service login screen: it prefills the form from a saved account, validates the input, sends
 * the login through the app's tax_login protocol object and receives the reply as a
 * Protocol_Tax_Login.TaxLoginListener. Replies are forwarded to LoginHandler as messages: what 0
 * on success carrying the enterprise bean, what 1 on failure, and what 2 posted as a 30-second
 * timeout. Saved accounts are Tax_LoginBean rows in the enterprise FinalDb; enterprise records go
 * to that database and to MyApp.db. The activity sits in the protocol event map only between
 * onResume and onPause, and the HTTP listener is set from onResume until onDestroy.
 */
package cn.beldano.um3.ui.tax;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.http.HTTPUtils;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.data.tax.Tax_LoginBean;
import cn.beldano.um3.protocol.tax.Protocol_Tax_Login;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.Collections;
import java.util.List;

public class Tax_Login extends BaseActivity implements Protocol_Tax_Login.TaxLoginListener{	
	TitlePanel titleBar;
	HTTPUtils.HTTPListener loginListener = new TaxHttpCallback(this);
	ProgressDialog progressDialog;

	FinalDb db;
	
	TextView loginStyleText;
	EditText usernameEdit,passwordEdit;
	Button clearButton;
	LinearLayout userNameLayout;
	LinearLayout accountTypeLayout;
	Button loginButton;
	CheckBox rememberCheckBox,autoLoginCheckBox;
	
	/**
	 * The chosen type plus one as an index into loginStyleNames (1 is QQ, 4 is Email); zero means
	 * no type has been chosen yet, which doLogin rejects.
	 */
	int loginStyle;
	/**
	 * Copied from the input boxes only once doLogin's checks pass; saveLoginRecord and
	 * saveEnterprise read these fields, not the edit boxes.
	 */
	String username,password;
	
	final String[] loginStyleNames = {
			"QQ",
			"纳税人识别号",
			"手机",
			"Email",
		};
	final String styleOne = "1";
	final String styleTwo = "2";
	
	Tax_LoginBean lastLoginBean;
	String tokenUrl;
	Handler handler = new LoginHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tax_login);
		db = EnterpriseDB.getDB(context);
		
		initProgressDialog();
		titleBar = new TitlePanel(this);
		titleBar.setTtile("登录");
		// Saved accounts are sorted with LoginBeanComparator, and the first row after sorting
		// prefills the form; with no rows, nothing is prefilled and lastLoginBean stays null.
		List<Tax_LoginBean> blist = loadBeans();
		if (blist != null) {
			if (blist.size() > 0) {
				Collections.sort(blist, new LoginBeanComparator(this));
			}
		}
		if (blist != null) {
			if (blist.size() > 0) {
				lastLoginBean = blist.get(0);
			}
		}
		
		clearButton = (Button)load(R.id.btn_clear);
		clearButton.setOnClickListener(new ClearButtonListener(this));
		
		initViews();
		MyApp.myApp.enterprise.tax_login.event.put("Tax_Login",this);
	}

	@Override
	protected void onResume() {		
		Logger.log("tax", "滴滴  token:"+ MyApp.myApp.token);
		MyApp.myApp.enterprise.tax_login.event.put("Tax_Login", Tax_Login.this);
		HTTPUtils.getInstance().setListener(context, loginListener);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		HTTPUtils.getInstance().removeListener(context);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The entry is removed on pause and put back in onResume, so the activity is absent from
		// the event map while paused.
		MyApp.myApp.enterprise.tax_login.event.remove("Tax_Login");		
		super.onPause();
	}

	private void initViews() {
		loginStyleText = (TextView) findViewById(R.id.login_style);
		rememberCheckBox = (CheckBox)load(R.id.checkbox);
		autoLoginCheckBox = (CheckBox)load(R.id.auto);
		usernameEdit = (EditText)load(R.id.username);
		passwordEdit = (EditText)load(R.id.password);
		loginButton = (Button)load(R.id.btn_login);
		accountTypeLayout = (LinearLayout)load(R.id.account_type_linelayout);
		userNameLayout = (LinearLayout)load(R.id.user_name_linelayout);
		
		if (lastLoginBean != null) {
			loginStyle = lastLoginBean.getLoginStyle();
			// The stored style must lie in 1..4, because it is shifted down by one to index the
			// four names; for example, style 2 shows the second name.
			loginStyleText.setText(loginStyleNames[lastLoginBean
					.getLoginStyle() - 1]);
			
			usernameEdit.setText(lastLoginBean.getUsername());
			passwordEdit.setText(lastLoginBean.getPassword());
			// Only a remember type of 1 ticks the box; the username and password fields are filled
			// from the saved row regardless.
			if(lastLoginBean.getRememberType()==1){
				rememberCheckBox.setChecked(true);
			}
		}
		
		
		loginStyleText.setOnClickListener(new LoginStyleClickListener(this));
		
		loginButton.setOnClickListener(new LoginButtonListener(this));
		
		usernameEdit.addTextChangedListener(new UsernameTextWatcher(this));
	}
	
	/**
	 * 执行登陆逻辑
	 */
	final void doLogin(){
		if(loginStyle <= 0){
			UIToolKit.showToastShort(context, "请先选择类型");
			return;
		}
		String u = usernameEdit.getText().toString();
		String p = passwordEdit.getText().toString();

		// Empty strings are rejected, but input made only of spaces passes.
		if(u.length()==0 || p.length()==0){
			UIToolKit.showToastShort(context, "用户名或密码不能为空");
			return;
		}
		
		username=u;
		password=p;
		
		progressDialog.show();
		// The tax organisation id and the current user's UMId are sent along with the style and
		// the credentials. An exception here is only printed, and the 30-second timeout message is
		// still scheduled afterwards.
		int customerLabel = MyApp.myApp.taxOrgId;
		try{
			Logger.debug("Tax_Login  tax_login>>>>>>>>>>>>>>>>>>>>","entrance TaxLogin username:");
			int umid = DataManager.getInstance().mySelf().UMId();
			MyApp.myApp.enterprise.tax_login.TaxLogin(customerLabel, umid, loginStyle, u, p, "", false, 0);
		}catch(Exception e){
			e.printStackTrace();
		}	
		
		
		// 30秒后发送超时消息
		handler.sendEmptyMessageDelayed(2, 30000);
		
		
	}
	
	void saveBean(int itype, String user,String pass,int remembertype){
		// Nothing is written when the remember type is 0, so an unticked login leaves no row.
		if (remembertype != 0) {
			Logger.log("Tax_Login", "saveBean username:" + user + " logintype:"
					+ itype);
			Tax_LoginBean tempbean = new Tax_LoginBean(itype, user,
					pass, remembertype);
			tempbean.setUpdatetime(System.currentTimeMillis());
			db.save(tempbean);
		}
	}
	private void deleteBean(String username, int itype) {
		Logger.log("Tax_Login", "deleteBean username:" + username
				+ " logintype:" + itype);
		// Rows are matched on the escaped username and the login style, and every matching row is
		// removed.
		db.deleteByWhere(Tax_LoginBean.class, "username=='" + escapeSql(username)+"' and loginStyle==" + itype);
	}

	List<Tax_LoginBean> findBeans(String username, int itype) {
		Logger.log("Tax_Login", "getbean username:" + username + " logintype:"
				+ itype);
		List<Tax_LoginBean> blist = db.findAllByWhere(Tax_LoginBean.class,
				"username=='" + escapeSql(username) + "' and loginStyle==" + itype);
		if (blist != null) {
			Logger.log("Tax_Login", "blist.size:" + blist.size());
		}
		return blist;
	}

	/**
	 * 转义SQL条件中字符串值的单引号
	 */
	private static String escapeSql(String value) {
		// Each single quote is doubled so the value stays inside the quoted literal; for example,
		// O'Neil becomes O''Neil. A null value becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}

	private void updateBean(Tax_LoginBean tempbean, long lastTime) {
		Logger.log("Tax_Login", "updateBean username:" + tempbean.getUsername()
				+ " logintype:" + loginStyle + " lasttime:" + lastTime);
		// Only the timestamp changes; the password is written back exactly as the bean already
		// holds it.
		tempbean.setUpdatetime(lastTime);
		Logger.log("Tax_Login",
				"updateBean  lasttime:" + tempbean.getUpdatetime());
		db.update(tempbean);
	}
	private List<Tax_LoginBean> loadBeans(){
		// Fetches all rows with updatetime passed as the ordering column, then logs each one with
		// the password masked.
		List<Tax_LoginBean> blist = db.findAllByWhere(Tax_LoginBean.class, null,"updatetime");
		if(blist!=null){
			for(int i=0;i<blist.size();i++){
				Tax_LoginBean b = blist.get(i);
				Logger.log("Tax_Login" , "Tax_Login "+b.getLoginStyle()+" name:"+b.getUsername()+" pwd:***"+"\n time:"+b.getUpdatetime()+" isremeber:"+b.getRememberType());
			}
		}
		return blist;
	}
	
	// ====================================================================
	@Override
	public void onTaxLoginResponse(int loginStyle, int sign, EnterpriseInfoBean bean, String tokenUrl, int bls) {
		Logger.log("tax", "onTaxLoginResponse type:" + loginStyle + " result:" + sign+ " tokenUrl:" +tokenUrl);
		// Every reply, success or failure, first cancels the pending timeout message.
		handler.removeMessages(2);
		if(sign == 0){		// 登陆成功
			// The login record is saved on the callback's thread before the success message is
			// sent.
			saveLoginRecord();
			Message msg = handler.obtainMessage();
			msg.what = 0;
			msg.obj = bean;
			// A null or empty tokenUrl keeps the value stored from an earlier reply.
			if (tokenUrl != null&&tokenUrl.length()> 0){
				this.tokenUrl = tokenUrl;
			}
			msg.sendToTarget();
		} else {
			handler.obtainMessage(1).sendToTarget();
		}
	}

	// ====================================================================
	
	/**
	 * 初始化进度条
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在登录...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	
	/**
	 * 清空输入
	 */
	final void clearInputs(){
		usernameEdit.setText("");
		passwordEdit.setText("");
		rememberCheckBox.setChecked(false);
	}

	/**
	 * 将密码填入输入框并勾选记住密码
	 */
	void fillPassword(String password){
		// Ticking remember here means a following successful login stores or refreshes the account
		// row.
		passwordEdit.setText(password);
		rememberCheckBox.setChecked(true);
	}
	
	
	/**
	 * 保存登录记录至数据库，未勾选记住密码时删除已有记录
	 */
	private void saveLoginRecord(){
		int remember_flag; //记住密码标志位
		
		if(rememberCheckBox.isChecked()){
			remember_flag = 1;
		} else {
			remember_flag = 0;
		}
		
		// There are three outcomes. A stored row with remember ticked only gets a new timestamp. A
		// stored row with remember unticked is deleted. With no stored row, saveBean runs, and it
		// writes only when remember is ticked.
		List<Tax_LoginBean> blist = findBeans(username, this.loginStyle); 
		if (blist != null && blist.size() > 0) {
			Logger.log("Tax_Login", "isremember:" + remember_flag
					+ " list.size():" + blist.size());
			if (remember_flag == 1) {
				updateBean(blist.get(0), System.currentTimeMillis());
				return;
			} else {
				deleteBean(username, loginStyle);
			}
		} else {

			saveBean(loginStyle, username, password, remember_flag);
		}
	}
	
	void saveEnterprise(EnterpriseInfoBean e) {
		if (e != null) {
			Logger.log(context, e.toString());

			List<EnterpriseInfoBean> list = db.findAllByWhere(
					EnterpriseInfoBean.class, "orgId=" + e.getOrgId());

			Logger.log(context, "本地数据长度:" + list.size());
			// Auto login is always cleared. The password is kept only when remember is ticked and
			// is blanked otherwise; if the login password is blank, the bean's own value is left
			// as received.
			e.setAutoLogin(false);
			if (StringToolKit.notBlank(password)) {
				if (rememberCheckBox.isChecked()) {
					e.setPwd(password);
				} else {
					e.setPwd("");
				}
			} else {
				Logger.log(context, "--登录完成得到密码为空,无法进行记住密码操作");
			}

			// An existing row for the same orgId is replaced by deleting the first match by id and
			// then saving the new bean.
			if (list.size() > 0) {
				EnterpriseInfoBean olde = list.get(0);
				db.deleteById(EnterpriseInfoBean.class, olde.getId());
				db.save(e);
			} else {
				// 保存
				db.save(e);
				Logger.log(context, "保存新企业");
			}
			Logger.log(context, "登录完成！");
		}
	}
	
	/**
	 * Copies four fields into MyApp.db, not the enterprise database. If a row for this orgId
	 * exists, it keeps its id and is updated; otherwise a new row is inserted. Any exception,
	 * including one from a null ent, is printed and then ignored.
	 */
	final void saveEnterpriseSimple(EnterpriseInfoBean ent) {
		try {
			EnterpriseSimpleBean esb = new EnterpriseSimpleBean();
			esb.setOrgId(ent.getOrgId());
			esb.setVersion(ent.getVersion());
			esb.setShortName(ent.getShortname());
			esb.setRemark(ent.getRemark());

			List<EnterpriseSimpleBean> list = MyApp.db.findAllByWhere(
					EnterpriseSimpleBean.class, "orgId==" + esb.getOrgId());
			if (list.size() == 0) {
				MyApp.db.save(esb);
				Logger.log("save " + esb.toString());
			} else {
				esb.setId(list.get(0).getId());
				MyApp.db.update(esb);
				Logger.log("update " + esb.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
