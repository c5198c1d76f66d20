/*
 * Lists the organizations that the registering phone number has logged in to before, and lets the
 * user log in to one, create or add an organization, or search for one. On each resume the
 * activity registers itself under Tag as the enterprise-list listener and requests the accounts
 * for the stored phone number. A successful reply is posted to mHd, which draws it through
 * refreshOrgList only while the activity is resumed. Picking an item asks for confirmation and
 * then opens LoginEnterprise with a "phone@orgId" account string.
 */
package cn.beldano.enterprise.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.RegisterOrgListAdapter;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.protocol.enterprise.Protocol_GetEnterprise;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class RegOrgInfo extends BaseActivity implements  View.OnClickListener, Protocol_GetEnterprise.EnterpriseListListener{
	/**
	 * Set in onCreate and cleared in onDestroy; the confirmation dialog uses it as its context,
	 * and other screens can use it to finish this one.
	 */
	public static RegOrgInfo act=null;
	private TitlePanel tp;
	private TextView registerTip, noCompanyTip,search,create_new_org,no_add_org, search_add_org;
	private ListView orgList;
	private String phoneNum;
	private final String Tag="RegOrgInfo";
	/**
	 * True only between onResume and onPause, so late list replies are dropped instead of touching
	 * a paused screen.
	 */
	private boolean isActivityAlive = false;
	/**
	 * UI线程
	 */
	private Handler mHd = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!isActivityAlive)
				return;
			switch (msg.what) {
			/**
			 * 获取同一用户登录过的组织列表
			 */
			case 0:
				refreshOrgList((List<EnterpriseSimpleBean>) msg.obj);
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		initPageAndViews();
		setViewsListener();
	}

	private void initPageAndViews() {
		layout(R.layout.new_register_org_info);
		tp= new TitlePanel(this);
		tp.setTtile("选择组织");
		tp.doLeft(true);
		tp.setRightTitle("退出");
		tp.doRight(false);

		registerTip=(TextView)findViewById(R.id.registerCompanyTip);
		orgList=(ListView)findViewById(R.id.orgList);
		noCompanyTip=(TextView)findViewById(R.id.noCompanyTip);
		search=(TextView)findViewById(R.id.search);
		create_new_org=(TextView)findViewById(R.id.create_new_org);
		no_add_org=(TextView)findViewById(R.id.no_add_org);
		search_add_org = (TextView) findViewById(R.id.search_add_org);
	}
	private void setViewsListener() {
		tp.left.setOnClickListener(this);
		tp.right.setOnClickListener(this);
		noCompanyTip.setOnClickListener(this);
		search.setOnClickListener(this);
		create_new_org.setOnClickListener(this);
		no_add_org.setOnClickListener(this);
		search_add_org.setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		isActivityAlive = true;
		phoneNum=MConfiguration.getInstance().getRegisterPhone();
		umid=MConfiguration.getInstance().getRegisterUmid();
		// Registration must come before the request so the reply can reach
		// onEnterpriseListResponse.
		app.enterprise.getEnterprise.event.put(Tag, this);
		app.enterprise.getEnterprise.getLoginAccounts(phoneNum);
	}
	@Override
	protected void onPause() {
		super.onPause();
		isActivityAlive = false;
		// Pairs with the registration in onResume, so a paused activity gets no list callbacks.
		app.enterprise.getEnterprise.event.remove(Tag);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		act = null;
	}

	@Override
	public void onClick(final View mView) {
		int id = mView.getId();
		/**
		 * 后退到上一页面
		 */
		if (id == R.id.titlebar_left_button) {
			// Back reopens RegInfo explicitly, because the item flow may already have finished
			// RegInfo.
			startActivity(new Intent(RegOrgInfo.this,RegInfo.class));
			finish();
		}
		/**
		 * 创建新组织或添加现有组织点击事件
		 */
		else if (id == R.id.create_new_org || id == R.id.no_add_org) {
			Intent regIntent=new Intent(this,RegProcess.class);
			// Only no_add_org sets addCompanyName to false; create_new_org sends no extra, so
			// RegProcess applies its own default.
			if(mView.getId() == R.id.no_add_org){
				regIntent.putExtra("addCompanyName", false);
			}
			startActivity(regIntent);
		}
		/**
		 * 根据关键词搜索组织
		 */
		else if (id == R.id.search_add_org) {
			Intent searchIntent = new Intent(this,SearchAddOrgActivity.class);
			startActivity(searchIntent);
		}
		// 右侧按钮和搜索框点击时不做处理
	}
	private void refreshOrgList(final List <EnterpriseSimpleBean> data){
		// An empty list shows the no-company tip; a null list does not arrive from
		// onEnterpriseListResponse, which filters it out.
		if(data==null||data.size()==0){
			orgList.setVisibility(View.GONE);
			noCompanyTip.setVisibility(View.VISIBLE);
		}else{
			if(orgList==null)
				orgList=(ListView)findViewById(R.id.orgList);
			RegisterOrgListAdapter orgAdapter=new RegisterOrgListAdapter(data,this);
			orgList.setAdapter(orgAdapter);
			// Sizes the list from its children, so it must run after setAdapter.
			UIToolKit.setListViewHeightBasedOnChildren(orgList);
			orgList.setVisibility(View.VISIBLE);
			noCompanyTip.setVisibility(View.GONE);
			registerTip.setVisibility(View.VISIBLE);
			orgList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {

					// The click position indexes the same list given to the adapter, so the two
					// stay in step.
					final EnterpriseSimpleBean e=data.get(position);

					if(e!=null){

						SysDialogToolKit.ShowInfoBuilder(act, "提示","确定登录“"+e.getShortName()+"”?", "确定", "", "取消", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,final int which) {
								// Phone 123 and org id 45 give the account string "123@45".
								String loginStr=phoneNum+"@"+e.getOrgId();
								Intent data=new Intent();
								data.putExtra("selectAccount",loginStr);
								data.setClass(RegOrgInfo.this, LoginEnterprise.class);
								startActivity(data);
								finish();
								// RegInfo is finished as well, so Back from the login screen skips
								// the registration pages.
								if(RegInfo.act!=null){
									RegInfo.act.finish();
								}
							}
						}, null, null);

					}

				}

			});
		}
	}
	@Override
	public void onEnterpriseListResponse(int type, int result,
			List<EnterpriseSimpleBean> bean, int totalsize) {
		// Only result 0 with a non-null list is forwarded; any failure leaves the current list as
		// it is.
		if(result==0){
			if(bean!=null){
				mHd.obtainMessage(0, bean).sendToTarget();
			}
		}
	}

}
