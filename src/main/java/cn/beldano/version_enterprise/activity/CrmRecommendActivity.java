/*
 * Shows a list of recommended customers. On creation it sets up the title bar and list, asks the
 * CrmManager singleton for recommendations, and shows a "searching" progress dialog. Between
 * onResume and onPause the activity is entered in CrmManager.activityMap. The answer arrives
 * through onSearchResult, which closes the dialog and, for result code 100, keeps the list and
 * posts message 0 to handler for display.
 */
package cn.beldano.version_enterprise.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.CrmCustomerAdapter;
import cn.beldano.version_enterprise.manager.CrmManager;
import cn.beldano.version_enterprise.manager.SearchResultListener;
import cn.beldano.version_enterprise.db.bean.CrmSearchCustomer;

import java.util.ArrayList;

public class CrmRecommendActivity extends BaseActivity implements SearchResultListener {
	
	
	private TitleBar titleBar;
	/**
	 * Holds this from onCreate or onResume until onPause, and null after that; the dialog is shown
	 * only while it is set.
	 */
	private CrmRecommendActivity foregroundActivity;
	ListView listView;
	CrmCustomerAdapter adapter;
	ArrayList<CrmSearchCustomer> customers;
	private String activityTag = null;
	private ProgressDialog progressDialog = null;
	
	Handler handler = new RecommendHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.crm_recommend_activity);
		// The simple class name is the map key, so two live instances share one entry: the later
		// put replaces the earlier, and either one's pause removes it.
		activityTag = getClass().getSimpleName();
		foregroundActivity = this;
		this.initViews();
		this.initListeners();
		// The request goes out before the dialog exists, and onSearchResult null-checks
		// progressDialog before dismissing it.
		CrmManager.getInstance().requestRecommend();
		if(progressDialog == null) progressDialog = new ProgressDialog(this.context);
		progressDialog.setTitle(null);
		progressDialog.setMessage("搜索中...");
		if(foregroundActivity != null) progressDialog.show();
	}
	
	private void initListeners() {
		listView.setOnItemClickListener(new RecommendItemClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.register();
		this.foregroundActivity = this;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.foregroundActivity = null;
		this.unregister();
	}
	
	private void unregister(){
		CrmManager.activityMap.remove(activityTag);
	}
	
	private void register(){
		CrmManager.activityMap.put(activityTag, this);
	}
	
	private void initViews(){
		// Runs after foregroundActivity is assigned in onCreate, so TitleBar receives this
		// activity rather than null.
		titleBar = new TitleBar(foregroundActivity);
		titleBar.setTitle("推荐");
		listView = (ListView)this.findViewById(R.id.lv_crm);
	}

	@Override
	public void onSearchResult(int resultCode, int ownerId,ArrayList<CrmSearchCustomer> customers) {
		if(progressDialog != null)  progressDialog.dismiss();
		// Any other code only dismisses the dialog and leaves customers and the handler untouched.
		if(resultCode == 100){
			this.customers = customers;
			handler.sendEmptyMessage(0);
		}
	}

}
