/*
 * Customer search screen. The search button sends the typed text to CrmManager.searchCustomer and
 * shows a progress dialog. The reply comes back through onSearchResult: it dismisses the dialog
 * and, for code 100, stores the list and posts message 0 to handler. The title bar's right image
 * opens AccurateSearchCrmActivity. Text changes and item clicks go to separate listener classes
 * that receive this activity. The activity is keyed in CrmManager.activityMap by its simple class
 * name only between onResume and onPause, so results reach it only while it is in the foreground.
 */
package cn.beldano.version_enterprise.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.CrmCustomerAdapter;
import cn.beldano.version_enterprise.manager.CrmManager;
import cn.beldano.version_enterprise.manager.SearchResultListener;
import cn.beldano.version_enterprise.db.bean.CrmSearchCustomer;

import java.util.ArrayList;

public class CrmSearchActivity extends BaseActivity implements View.OnClickListener,SearchResultListener{

	private TitleBar titleBar;
	/**
	 * Only assigned in onCreate and never cleared, so the check before showing the dialog always
	 * passes after creation.
	 */
	private CrmSearchActivity activity;
	ListView listView;
	CrmCustomerAdapter adapter;
	/**
	 * Each successful result replaces the whole list; failed results leave the previous list in
	 * place.
	 */
	ArrayList<CrmSearchCustomer> customers;
	private LinearLayout resultLayout;
	private EditText searchInput;
	private ImageView searchButton;
	private ImageView emptyImage;
	private EditText orgNameInput;
	private String activityTag = null;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Message 0 is the only message this class sends to handler.
	 */
	Handler handler = new SearchHandler2(this);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_crm_activity);
		this.activity = this;
		activityTag = this.getClass().getSimpleName();
		this.initViews();
		this.initListeners();
	}
	
	private void initListeners() {
		searchButton.setOnClickListener(this);
		titleBar.rightImage.setOnClickListener(this);
		searchInput.addTextChangedListener(new SearchTextWatcher3(this));
		
		listView.setOnItemClickListener(new SearchItemClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.register();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.unregister();
	}
	
	private void unregister(){
		CrmManager.activityMap.remove(activityTag);
	}
	
	private void register(){
		CrmManager.activityMap.put(activityTag, this);
	}

	private void initViews(){
		titleBar = new TitleBar(activity);
		titleBar.setTitle("搜客户");
		titleBar.setRightImage(R.drawable.selection);
		resultLayout = (LinearLayout)this.findViewById(R.id.rl_center);
		searchInput = (EditText)this.findViewById(R.id.et_search);
		searchButton = (ImageView)this.findViewById(R.id.btn_search);
		emptyImage = (ImageView)this.findViewById(R.id.iv_search_nocrm);
		listView = (ListView)this.findViewById(R.id.lv_crm);
		// The list shows emptyImage whenever its adapter has no rows or no adapter is set yet.
		listView.setEmptyView(emptyImage);
		orgNameInput = (EditText)this.findViewById(R.id.et_orgname);
		searchButton.requestFocus();
	}
	
	private void setResultVisible(boolean isVisible){
		if(isVisible){
			resultLayout.setVisibility(View.VISIBLE);
		}else{
			resultLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSearchResult(int resultCode, int ownerId,ArrayList<CrmSearchCustomer> customers) {
		// The dialog is dismissed for every result code, so a failed search also ends the progress
		// display.
		if(progressDialog != null)  progressDialog.dismiss();
		if(resultCode == 100){
			this.customers = customers;
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onClick(View view) {
		// Ids other than the two cases fall through and do nothing.
		switch (view.getId()) {
			case R.id.titlebar_right_img:
				Intent intent = new Intent(context, AccurateSearchCrmActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_search:
				// The raw text is sent as typed, including an empty string; the request is sent
				// before the dialog is created.
				CrmManager.getInstance().searchCustomer(searchInput.getText().toString());
				// The dialog is created on the first search and reused for later searches.
				if(progressDialog == null) progressDialog = new ProgressDialog(this.context);
				progressDialog.setTitle(null);
				progressDialog.setMessage("搜索中...");
				if(activity != null) progressDialog.show();
				// The "no customer" picture is assigned only once a search has been started, so
				// before the first search the empty view shows whatever the layout gives it.
				emptyImage.setImageResource(R.drawable.search_no_crm);
				break;
		}
	}
	
}
