/*
 * Lists the organisations linked to the phone number of the last-login account so the user can
 * switch to one. On create, a loading dialog is shown and the phone part of the saved account is
 * sent to getEnterprise.getLoginAccounts. The reply reaches onEnterpriseListResponse while the
 * activity is registered under TAG between onResume and onPause. It builds one AccountBean per
 * organisation, filling in saved passwords, and hd then shows the list or reports failure and
 * closes. Tapping a row starts SwitchOrgActivity with that account.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.SwitchShanghuiAdapter;
import cn.beldano.enterprise.db.bean.AccountBean;
import cn.beldano.enterprise.db.dao.LoginAccountUtil;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.protocol.enterprise.Protocol_GetEnterprise;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 切换商会
 */
public class SwitchShangHuiActivity extends BaseActivity implements Protocol_GetEnterprise.EnterpriseListListener {
	
	private static final String TAG = "SwitchShangHuiActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_sh);
		act = this;
		initview();
		setAction();
		loadDataByPhone();
	}

	/**
	 * 根据电话号码查询商会
	 */
	private void loadDataByPhone() {
		// The dialog closes only when hd receives a message. That happens when a response comes
		// back, or at once with a failure message if the saved last-login account lacks the form
		// phone@orgid with a valid mobile number.
		showLoadingDialog();
		
		String lastLoginAccount = app.getString("LastLoginAccount");
		Log.i(TAG, "lastLoginAccount-->: " + lastLoginAccount);
		//根据id查询保存的账号
		String[] account = LoginAccountUtil.query(lastLoginAccount);
		if (account != null) {
			// The saved title must split into exactly two parts around "@", the first passing
			// isMoblieNumber; for example "a@b@c" gives three parts and falls through to message
			// 1.
			String[] phoneOrgid = account[0].split("@");
			if(phoneOrgid != null && phoneOrgid.length == 2 && StringToolKit.isMoblieNumber(phoneOrgid[0])){
				app.enterprise.getEnterprise.getLoginAccounts(phoneOrgid[0]);
				return;
			}
		}
		hd.sendEmptyMessage(1);
		
		
	}
	
	
	Handler hd  = new Handler(){
		public void handleMessage(Message msg) {
			// Every message closes the loading dialog first.
			dismissLoadingDialog();
			switch (msg.what) {
			
			//联网搜索成功，显示到列表
			case 0:
				// The adapter keeps saveaccountlist, which onEnterpriseListResponse refills in
				// place, so later responses need only notifyDataSetChanged.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new SwitchShanghuiAdapter(saveaccountlist, context);
					lv_crm.setAdapter(adapter);
				}
				break;
			//联网搜索失败
			case 1:
				UIToolKit.showToastShort(SwitchShangHuiActivity.this, "数据加载失败");
				finish();
				break;
			}
		};
	};
	
	
	

	//联网搜索弹框
	private ProgressDialog mProgressDialog = null;
	private SwitchShangHuiActivity act;

	//显示联网搜索框
	public void showLoadingDialog(){
		
		// The dialog is built once and reused; show is skipped while it is already visible.
		if(mProgressDialog == null){ 
			mProgressDialog = new ProgressDialog(this,R.style.Theme_AppCompat_Light_Dialog_Alert);
	        mProgressDialog.setTitle(null);
	        mProgressDialog.setMessage("搜索中...");  
		}
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
	        mProgressDialog.show();
        }
        
      };
      //消失
      public void dismissLoadingDialog(){
    	  if(mProgressDialog != null && mProgressDialog.isShowing()){
    		  mProgressDialog.dismiss();
    	  }
      }
	
	private void setAction() {
		lv_crm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				// Switches to the selected organisation: SwitchOrgActivity logs in with the account.
				AccountBean bean = saveaccountlist.get(position); 
				Intent i = new Intent(context,SwitchOrgActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("account", bean);
				i.putExtras(bd);
				startActivity(i);
				
			}
		});
		
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		addProtocol();
		act = this;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
		removeProtocol();
	}
	
	//移除监听
	private void removeProtocol() {
		app.enterprise.getEnterprise.event.remove(TAG);

	}
	
	//添加监听
	private void addProtocol(){
		// Registers this activity as the enterprise-list listener under TAG; onPause removes the
		// same key.
		app.enterprise.getEnterprise.event.put(TAG, this);
	}

	private TitlePanel tp;
	private ListView lv_crm;
	private SwitchShanghuiAdapter adapter;
	private List<AccountBean> saveaccountlist;

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("切换商会");
		lv_crm = (ListView) findViewById(R.id.lv_crm);
	}
	
	@Override
	public void onEnterpriseListResponse(int type, int result, List<EnterpriseSimpleBean> bean, int totalsize) {
		// Only result 0 with a non-null list and a positive totalsize fills the list; anything
		// else sends message 1, which closes the screen.
		if (result == 0 && bean != null && totalsize > 0) {
			Log.i(TAG, ": "+ bean.toString());
			// Clearing instead of replacing keeps the same list object the adapter already holds.
			if (saveaccountlist == null) {
				saveaccountlist = new ArrayList<AccountBean>();
			}else{
				saveaccountlist.clear();
			}
			if (bean != null && bean.size() > 0) {
				for (EnterpriseSimpleBean esb : bean) {					
					AccountBean accountBean = new AccountBean();
					// Each org reuses the part before "@" of the last-login account: for "p@5" and
					// org 9 the title becomes "p@9".
					String accountName = app.getString("LastLoginAccount").split("@")[0] + "@" + esb.getOrgId();
					accountBean.setTitle(accountName);	
					accountBean.setCompany(esb.getShortName());
					//根据id查询保存的账号
					String[] query = LoginAccountUtil.query(accountName);
					// A saved account for that title supplies its password from query[1] and its
					// login time, parsed as a long, from query[3]; a title with no saved entry
					// gets neither.
					if (query != null && query.length > 0) {
						accountBean.setPassword(query[1]);
						Log.i("TAG", "query[3]: " + query[3]);
						accountBean.setLoginTime(Long.parseLong(query[3]));
					}
					saveaccountlist.add(accountBean);
				}
			}
			hd.sendEmptyMessage(0);
		} else {
			hd.sendEmptyMessage(1);
		}
		
	}
}
