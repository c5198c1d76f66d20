/*
 * Lets the user search CRM customers by organisation name and area, then opens the first match for
 * adding as a contact. The activity puts itself into CrmManager.listeners under its simple class
 * name in onResume and takes itself out in onPause, so search results reach it only while it is in
 * the foreground. The OK button starts the search and shows a progress dialog. onSearchResult
 * dismisses the dialog and posts a message to MyHandler, which either opens AddCrmCardActivity
 * with the first customer or shows a "no customer found" toast.
 */
package cn.beldano.version_enterprise.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.crm.CrmManager;
import cn.beldano.version_enterprise.crm.SearchResultListener;
import cn.beldano.version_enterprise.db.bean.CrmSearchCustomer;
import cn.beldano.version_enterprise.view.AreaDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/*
 * 
 *   企业版中按条件精确搜索客户的界面
 * 
 */
public class AccurateSearchCrmActivity extends BaseActivity implements	OnClickListener, SearchResultListener {
	private AccurateSearchCrmActivity activity;
	private TitleBar titleBar;
	
	private RelativeLayout areaLayout;
	private Button okButton;
	private EditText orgNameEdit;
	
	TextView areaText;
	AreaDialog mAreaDialog;
	String area;

	private String className = null;
	private ProgressDialog progressDialog = null;
	CrmSearchCustomer customer;
	/**
	 * Created during construction, so it posts to the main thread; it holds the activity only
	 * through a weak reference.
	 */
	Handler handler = new MyHandler(AccurateSearchCrmActivity.this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accurate_searchcrm_acitivity);
		activity = this;
		className = this.getClass().getSimpleName();
		this.initViews();
		this.bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activity = this;
		registerActivity();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterActivity();
		// While this is null the OK button does not show the progress dialog.
		activity = null;
	}

	private void unregisterActivity() {
		// The key is the simple class name, so another instance of this class registering under
		// the same key would replace this one.
		CrmManager.listeners.remove(className);
	}

	private void registerActivity() {
		CrmManager.listeners.put(className, this);
	}

	private void bindListeners() {
		areaLayout.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	private void initViews() {
		titleBar = new TitleBar(activity);
		titleBar.setTitle("筛选搜客户");

		areaLayout = (RelativeLayout) this.findViewById(R.id.rl_area);
		areaText = (TextView)  this.findViewById(R.id.tv_area);
		okButton = (Button) this.findViewById(R.id.btn_ok);
		orgNameEdit = (EditText)  this.findViewById(R.id.et_orgname);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_area:
			// A new area dialog is built on every tap on the area row.
			mAreaDialog = new AreaDialog(context);
			mAreaDialog.getView().setOnClickListener(new AreaClickListener(this));
			mAreaDialog.show();
			break;

		case R.id.btn_ok:
			
			// Passes the area exactly as shown in areaText, and an empty third argument; the
			// outcome arrives later through onSearchResult.
			CrmManager.getInstance().searchCustomers(orgNameEdit.getText().toString(),areaText.getText().toString(),"");

			// The same dialog is reused on later taps; only its message is reset.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
			}
			progressDialog.setTitle(null);
			progressDialog.setMessage("搜索中...");
			if(activity!=null){
				progressDialog.show();
			}
			break;

		default:
			break;
		}

	}

	
	@Override
	public void onSearchResult(int code, int pageindex,
			ArrayList<CrmSearchCustomer> customers) {
		
		// Dismissed for every result code, including failures.
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		// Only code 100 is handled; any other code closes the dialog without telling the user
		// anything.
		if(code==100){
			
			if(customers==null||customers.size()==0){
				// A null or empty list posts message 1 (toast); UI work is routed through the
				// handler rather than done here.
				handler.sendEmptyMessage(1);
				return;
			}
			
			// Only the first match is kept; message 0 passes it on under "crmsearchbean", the key
			// AddCrmCardActivity reads.
			customer = customers.get(0);
			handler.sendEmptyMessage(0);
			
		}
	}

	
	static class MyHandler extends Handler {
		WeakReference<AccurateSearchCrmActivity> mActivity;
		MyHandler(AccurateSearchCrmActivity activity) {
			mActivity = new WeakReference<AccurateSearchCrmActivity>(activity);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			// If the activity has already been collected, the message is dropped.
			AccurateSearchCrmActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			
			switch (msg.what) {
			
			case 0:

				Intent intent = new Intent();
				intent.putExtra("crmsearchbean", theActivity.customer);
				intent.setClass(theActivity.context,
						AddCrmCardActivity.class);
				theActivity.startActivity(intent);

				break;
				
			case 1:
				
				ToastUtils.show(theActivity.context, "没有搜到相关的客户");
				break;
				
			}
		};
	}
	
}
