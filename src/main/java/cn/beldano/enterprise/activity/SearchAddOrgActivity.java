/*
 * Searches organisations using the typed text plus the registered phone number, and lists the
 * results. The search button starts the request through the SearchOrgHttpRequest singleton. The
 * answer arrives in onSearchOrgHttpRequest, which stores the list and posts to hd, so the list or
 * the empty-state view is updated in handleMessage. The activity sits in
 * SearchOrgHttpRequest.event only while resumed. Tapping a result whose user status is 2 opens the
 * apply screen for that organisation.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.beldano.enterprise.adapter.SearchAddOrgAdapter;
import cn.beldano.enterprise.db.config.MConfiguration;
import cn.beldano.enterprise.http.SearchOrgHttpRequest;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.beldano.mytextedit.SearchEditText;

import java.util.ArrayList;
import java.util.List;

public class SearchAddOrgActivity extends BaseActivity implements View.OnClickListener, SearchOrgHttpRequest.SearchOrgHttpListener {
	
	private TitlePanel tp;
	private SearchAddOrgActivity act;
	private ImageView btn_search;
	private ListView lv_org;
	private SearchEditText et_search;
	/**
	 * Holds the last successful result. The adapter is built on it and item clicks index into it,
	 * so it should only be replaced together with a new adapter, as case 0 does.
	 */
	private List<EnterpriseInfoBean> list;
	private SearchAddOrgAdapter adapter;
	private RelativeLayout rl_no_org;
	
	private String clsName;
	
	private String phoneNum;
	
	private Handler hd = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Rebuilds the adapter from list on every result rather than updating the existing
			// one.
			case 0://有数据
				lv_org.setVisibility(View.VISIBLE);
				rl_no_org.setVisibility(View.GONE);
				adapter = new SearchAddOrgAdapter(list, context);
				lv_org.setAdapter(adapter);
				break;
			case 1://搜索出现异常 、为空
				lv_org.setVisibility(View.GONE);
				rl_no_org.setVisibility(View.VISIBLE);
				// obj carries the error code: 101 and 102 each get their own message, and any
				// other code gets a generic one.
				if((Integer)msg.obj == 101){
					UIToolKit.showToastShort(context, "操作异常");
				}else if((Integer)msg.obj == 102){
					UIToolKit.showToastShort(context, "结果为空");
				}else {
					UIToolKit.showToastShort(context, "条件不对");
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		setContentView(R.layout.activity_addorg_search);
		clsName = getClass().getSimpleName();
		// Read once in onCreate and sent with every search.
		phoneNum=MConfiguration.getInstance().getRegisterPhone();
		initView();
		setAction();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		addProtocol();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// act is cleared while paused and set again in onResume.
		act = null;
		removeProtocol();
	}
	private void removeProtocol(){
		SearchOrgHttpRequest.event.remove(clsName);
	}
	
	private void addProtocol(){
		SearchOrgHttpRequest.event.put(clsName, this);
	}
	
	private void setAction() {
		btn_search.setOnClickListener(this);
		
		lv_org.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				EnterpriseInfoBean bean=list.get(position);
				// Only entries with status 2 react; a tap on any other status does nothing.
				if(bean.getUserstatus()==2){
					//此机构用户可申请加入。跳转、
					Intent intent=new Intent(context, ApplyToOrgActivity.class);
					intent.putExtra("name", bean.getName());
					intent.putExtra("orgid", bean.getOrgId());
					startActivity(intent);
				}
			}
		});
	}
	private void initView() {
		tp = new TitlePanel(act);
		tp.setTtile("搜索组织");
		btn_search = (ImageView) findViewById(R.id.btn_search);
		et_search = (SearchEditText) findViewById(R.id.et_search);
		lv_org = (ListView) findViewById(R.id.lv_org);
		rl_no_org = (RelativeLayout) findViewById(R.id.rl_no_org);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_search) {// 搜索
			SearchOrgHttpRequest.getInstance().requestonSearchOrg(et_search.getText().toString(), phoneNum);
			// 隐藏软键
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides the keyboard using the window token of the view that currently has focus.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏
		}
	}
	@Override
	public void onSearchOrgHttpRequest(int errorcode,
			ArrayList<EnterpriseInfoBean> list) {
		// 100 is the success code. Any other code is forwarded as message 1 with the code in obj.
		if (errorcode == 100) {
			this.list = list;
			hd.sendEmptyMessage(0);
		} else {// 异常
			Message msg = new Message();
			msg.what = 1;
			msg.obj = errorcode;
			hd.sendMessage(msg);
		}
	}
}
