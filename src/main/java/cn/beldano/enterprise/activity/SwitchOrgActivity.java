/*
 * Logs in with an AccountBean passed as the "account" extra and, on success, switches the whole
 * app to that account's organisation. onCreate drops the current connection and calls loginAction,
 * which checks the title and sends the tax login request. onTaxLoginResponse handles the reply,
 * which arrives while the activity is registered in tax_login's event map between onResume and
 * onPause. On success it saves the org, user ids, enterprise row and last-login settings, and
 * opens the per-org database. Every outcome is passed to the handler hd, which shows the result,
 * restarts MainActivity on success and finishes this screen.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.beldano.enterprise.db.bean.AccountBean;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.db.dao.LoginAccountUtil;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.tax.Protocol_Tax_Login;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.config.db.DBUpdate;
import cn.beldano.umlx.ui.todo.WarningService;
import cn.beldano.umlxe.R;

import java.util.List;

public class SwitchOrgActivity extends BaseActivity implements Protocol_Tax_Login.TaxLoginListener {
	
	private static final String TAG = "SwitchOrgActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_org);
		act = this;
		clsName = this.getClass().getSimpleName();
		this.bean = (AccountBean) getIntent().getSerializableExtra("account");
		// The current connection is dropped and the logged-in flag cleared before the new login;
		// onPause and each failure case in hd set the flag back to true.
		Core.getInstance().cleanSocket(false);
		MyApp.isAlreadyLogin = false;
		loginAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity under its simple class name so tax_login can call
		// onTaxLoginResponse; onPause removes the same key.
		addProtocol();
		act = this;
	}
	
	private void addProtocol(){
		MyApp.myApp.enterprise.tax_login.event.put(clsName, this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyApp.isAlreadyLogin = true;
		removeProtocol();
		act = null;
	}
	
	private void removeProtocol(){
		MyApp.myApp.enterprise.tax_login.event.remove(clsName);
	}
	
	private void loginAction() {
		if (!MobileToolKit.isNetworkConnected(context)) {
			UIToolKit.showToastShort(context, "无法连接至服务器，请检查网络或重试！");
			finish();
			return;
		}
		
			// Arms a 15-second (15 000 ms) timeout as message 1; every failure branch below
			// removes it, and onTaxLoginResponse removes it as soon as a response arrives.
			hd.sendEmptyMessageDelayed(1, 1000*15);
			try {
				if (!bean.getTitle().contains("@")) {
					hd.sendEmptyMessage(2);// 登录失败
					hd.removeMessages(1);
					return;
				}
				// The title has the form name@orgid, e.g. "name@1024" gives account[0] = "name"
				// and org id 1024. With no org part after the "@" or a non-numeric one, the index or
				// parse exception is caught and ends as message 2.
				account = bean.getTitle().split("@");
				if (account[1].equals("")) {
					hd.sendEmptyMessage(2);// 登录失败
					hd.removeMessages(1);
					return;
				}
				// The org id goes first and the name part as the account; the outcome is handled
				// in onTaxLoginResponse.
				app.enterprise.tax_login.TaxLogin(Integer.parseInt(account[1]),
						0, 5, account[0],
						bean.getPassword(), "", false, 0);
			} catch (Exception e) {
				hd.sendEmptyMessage(2);// 登录失败
				hd.removeMessages(1);
				e.printStackTrace();
			}
		
	}
	
	/**
	 * Message codes: 0 success with the EnterpriseInfoBean in msg.obj, 1 timeout, 2 general
	 * failure, 3 rejected credentials; each case finishes this activity.
	 */
	Handler hd = new Handler(){
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage: " + msg.what);
			switch (msg.what) {
			//登录成功
			case 0:
				hd.removeMessages(0);
				EnterpriseInfoBean b = (EnterpriseInfoBean)msg.obj;
				if (b != null) {					
					// Credentials and org settings are stored only when a bean arrived; the sync
					// start and the switch to MainActivity below run either way.
					LoginAccountUtil.saveAccount(bean.getTitle(), bean.getPassword(), bean.getCompany());
					if(MyApp.myApp == null){
						MyApp.myApp = new MyApp();
					}
					MyApp.myApp.company = b;
					
					MConfiguration.getInstance().saveLoginOrgid(MyApp.myApp, b.getOrgId());
					MConfiguration.getInstance().saveLoginOrgName(MyApp.myApp, b.getShortname());
				}
				
				GetServerDataReq.getInstance(context).request(account[0]);
				
				//开始同步数据操作
				Core.getInstance().startSynData();
				WarningService.startWarnningService(context);
				
				// frist lets this instance finish the running MainActivity at most once before
				// starting a fresh one.
				if(MainActivity.act!=null&&frist){
					frist = false;
					MainActivity.act.finish();
					MainActivity.act = null;
				}				
				startActivity(new Intent(context, MainActivity.class));
				finish();
				break;

			//登录超时
			case 1:
				MyApp.isAlreadyLogin = true;
				UIToolKit.showToastShort(context, "登录超时");
				finish();
				break;
				
			case 2:
				MyApp.isAlreadyLogin = true;
				UIToolKit.showToastShort(context, "登录失败");
				finish();
				break;
				
			case 3:
				MyApp.isAlreadyLogin = true;
				UIToolKit.showToastShort(context, "登录失败,用户名或密码错误");
				// After a credential rejection, the saved entry for this title is deleted.
				LoginAccountUtil.deleteOne(bean.getTitle());
				finish();
				break;

			default:
				break;
			}
		};
	};
	private AccountBean bean;
	private String[] account;
	private boolean frist = true;

	private SwitchOrgActivity act;
	private String clsName = "";

	@Override
	public void onTaxLoginResponse(int type, int result, EnterpriseInfoBean eib,
			String tokenUrl, int usertype) {
		Log.i(TAG, "onTaxLoginResponse: " + type + "##result-->" + result);
		/**
		 * type 登录方式
		 * result 结果
		 * EnterpriseInfoBean 返回对象
		 */
		hd.removeMessages(1);
		// Any response cancels the timeout, but only type 12 goes on: result 0 with a non-null
		// bean leads to message 0, any other result to message 3, and a null bean with result 0
		// sends nothing.
		if (type == 12) {
			if (result == 0) {
				hd.removeMessages(1);
				if(eib != null) {
					//请求成功
					int curOrgid = eib.getOrgId();
					int curUmid = eib.getUmid();
					
					orgid = curOrgid;
					
					MConfiguration.getInstance().saveLoginOrgid(UMService.umService, curOrgid);
					MyApp.myApp.setLong("LastOrg",curOrgid);
					
					Core.getInstance().stopReconnect_E();
					
					// The first stored row for this org is deleted before the new bean is saved,
					// so a repeat login replaces it instead of adding one.
					List<EnterpriseInfoBean> list = MyApp.db.findAllByWhere(EnterpriseInfoBean.class, "orgId="+curOrgid);
					if (list.size() > 0) {
						EnterpriseInfoBean old_e = list.get(0);
						MyApp.db.deleteById(EnterpriseInfoBean.class, old_e.getId());
						MyApp.db.save(eib);
					} else {
						MyApp.db.save(eib);
					}
					
					MConfiguration.getInstance().setEnterpriseInfoBean(UMService.umService, eib);
					MyApp.myApp.company = eib;
					MyApp.myApp.isEnterprise = true; 
					int old_umid = DataManager.getInstance().mySelf().UMId();
					// When the new user id differs from the one DataManager holds, the previous
					// user's name and missed call and message counts are cleared before the new id
					// is stored.
					if (curUmid != old_umid) {
						MyApp.myApp.myName = "";
						MyApp.myApp.missedCallNum = 0;
						MyApp.myApp.missedMessageNum = 0;
					}
					DataManager.getInstance().mySelf().setUMId(UMService.umService, curUmid);
					MyApp.myApp.IMSI = MobileToolKit.getIMSI(MyApp.myApp);
					
					
					MyApp.myApp.saveConfigOthers(UMService.umService);
					
					MyApp.myApp.setLong("LastUmid", curUmid);
					MyApp.myApp.setLong("LastOrg", curOrgid);
					MyApp.myApp.setLong("LastLoginOrg", curOrgid);
					
					MyApp.myApp.setString("LastLoginAccount", bean.getTitle());
					MyApp.myApp.setString("LastLoginAccountPwd", bean.getPassword());
					MyApp.myApp.setString("lastloginCompany", eib.getShortname());
					
					// Opens the database for this org and user pair and then runs DBUpdate, after
					// the ids above have been saved.
					DBWorker.getInstance().initDB(curOrgid, curUmid);
					DBUpdate.getInstance().update();
					
					MyApp.isLogin = true;
					MyApp.isAlreadyLogin = true;
					MConfiguration.getInstance().setisAlreadyLogin(UMService.umService, true);
					
					// usertype 0 marks the user as enterprise admin; any other value clears the
					// flag.
					MyApp.myApp.isEnterpriseAdmin = usertype == 0? true:false;
					
					// The UI part of the success path continues in hd case 0, with eib as msg.obj.
					hd.obtainMessage(0,eib).sendToTarget();
				}

			} else {
				hd.sendEmptyMessage(3);// 登录失败
			}
		}

	}
}
