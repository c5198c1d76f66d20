/*
 * Searches for customers near the current location and lists them. Each search calls
 * CrmManager.searchNearby with longitude and latitude from MyApp.locationInfo, the search box text
 * and searchRadius, and shows a progress dialog. Results come back through onSearchResult, and
 * CrmManager can reach this activity only while it sits in listenerMap, between onResume and
 * onPause. onSearchResult hands the work to handler, which stores the results in CrmManager,
 * rebuilds the adapter from CrmManager.getData() and closes the dialog a second later.
 */
package cn.beldano.version_enterprise.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.CrmCustomerAdapter;
import cn.beldano.version_enterprise.manager.CrmManager;
import cn.beldano.version_enterprise.manager.SearchResultListener;
import cn.beldano.version_enterprise.db.bean.CrmSearchCustomer;

import java.util.ArrayList;

public class CrmNearbyActivity extends BaseActivity implements OnClickListener, SearchResultListener{
	
	/**
	 * Set to this in onCreate and onResume and cleared in onPause; the progress dialog is shown
	 * only while it is non-null.
	 */
	private CrmNearbyActivity activity;
	private TitleBar titleBar;
	ListView listView;
	CrmCustomerAdapter adapter;
	/**
	 * Public static holding the latest successful result; the item click reads its rows from this
	 * by position.
	 */
	public static ArrayList<CrmSearchCustomer> searchResults;
	ArrayList<CrmSearchCustomer> resultCache;
	private LinearLayout centerLayout;
	/**
	 * Public static, "500" by default, and read at every search call.
	 */
	public static String searchRadius="500";
	private EditText searchInput;
	private ImageView searchButton;
	private String activityName = null;
	boolean firstLoad = true;
	ProgressDialog progressDialog = null;
	private int unusedState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_nearby_activity);
		activity = CrmNearbyActivity.this;
		activityName = getClass().getSimpleName();
		initViews();
		bindListeners();
		// The first search is issued here, before onResume adds this activity to listenerMap.
		CrmManager.getInstance().searchNearby(MyApp.locationInfo.getLongitude()+"", MyApp.locationInfo.getLatitude()+"", "",searchRadius);
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(p);
		}
		progressDialog.setTitle(null);
		progressDialog.setMessage("搜索中...");
		if (activity!=null) {
			progressDialog.show();
		}
	}
	
	private void bindListeners() {
		searchButton.setOnClickListener(this);
		titleBar.rightImage.setOnClickListener(this);
		searchInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Swaps the search button image between the empty-text and non-empty-text states.
				if (searchInput.getText().toString().equals("")) {
					searchButton.setImageResource(R.drawable.background_crm_getmorebutton);
				}else {
					searchButton.setImageResource(R.drawable.background_crm_bluebutton);
				}
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the details for the row's customer, passed as "crminfor" together with
				// "activity_name" set to "Nearby".
				CrmSearchCustomer crm = searchResults.get(position);
				Intent intent = new Intent(p,CrmDetailInforActivity.class);
				intent.putExtra("crminfor", crm);
				intent.putExtra("activity_name", "Nearby");
				startActivity(intent);
			}
		});
		
	}

	protected void onResume() {
        super.onResume();
        // Registering on resume and unregistering on pause means CrmManager calls back only a
        // screen in front; the map key is the simple class name, so a second instance would
        // replace the first.
        registerActivity();
        activity=this;

    }	
	 @Override
	    protected void onPause() {
	        super.onPause();
	        activity=null;
	        unregisterActivity();
	    }
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // Dismisses a still-showing dialog so it does not outlive the window, then stops location
		 // updates on CrmActivity's helper when that activity exists.
		 if (progressDialog != null && progressDialog.isShowing()) {
			 progressDialog.dismiss();
		 }
		 if (CrmActivity.instance!=null) {
			 CrmActivity.instance.locationHelper.stopLocation();
		}
	 }
	 private void unregisterActivity() {
			CrmManager.listenerMap.remove(activityName);
		}
		private void registerActivity() {
			CrmManager.listenerMap.put(activityName, this);
		}
	private void initViews() {
		titleBar = new TitleBar(activity);
		titleBar.setTitle("周边");
		titleBar.setRightImage(R.drawable.selection);
		listView = (ListView) findViewById(R.id.lv_crm);
		centerLayout = (LinearLayout) findViewById(R.id.rl_center);
		searchInput = (EditText) findViewById(R.id.et_search);
		searchButton = (ImageView) findViewById(R.id.btn_search);
		searchButton.requestFocus();
		// adapter is still null here; the list gets a real adapter when handler message 0 handles
		// the first result.
		listView.setAdapter(adapter);
	}
	private void setLoadingVisible(boolean b) {
		if(b){
			centerLayout.setVisibility(View.VISIBLE);
		}
		else {
			centerLayout.setVisibility(View.GONE);
		}
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Searches again with the current text after any returned request, whatever the request or
		// result code. Android delivers this before onResume, while activity is still null from
		// onPause, so show() is skipped here.
		CrmManager.getInstance().searchNearby(MyApp.locationInfo.getLongitude()+"", MyApp.locationInfo.getLatitude()+"", searchInput.getText().toString(),searchRadius);
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(p);
		}
		progressDialog.setTitle(null);
		progressDialog.setMessage("搜索中...");
		if (activity!=null) {
			progressDialog.show();
		}
	}
	@Override
	public void onSearchResult(int retcode, int location, ArrayList<CrmSearchCustomer> result) {
		// Even a search whose retcode is not 100 closes the dialog one second later. Only
		// retcode 100 replaces the list.
		if (progressDialog!=null) {
			handler.sendEmptyMessageDelayed(1, 1000);
		}
		if(retcode == 100){
			// Only the first successful result goes into resultCache; later searches update
			// searchResults alone.
			if (firstLoad) {
				firstLoad = false;
				resultCache = result;
			}
			searchResults = result;
			handler.sendEmptyMessage(0);
		} 
	}	
    /**
     * Created as a field on the main thread with no Looper given, so handleMessage runs there and
     * can touch views whatever thread delivered the result.
     */
    Handler handler = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg) {
	    		switch (msg.what) {
				case 0:
					// Mode 0 for an empty search box and 1 otherwise goes to updateData with
					// searchResults; the adapter then shows CrmManager.getData(), not
					// searchResults directly.
					if (searchInput.getText().toString().equals("")) {
						CrmManager.getInstance().updateData(searchResults, 0);
					}else {
						CrmManager.getInstance().updateData(searchResults, 1);
					}
					adapter = new CrmCustomerAdapter(p,CrmManager.getInstance().getData(),0);
					listView.setAdapter(adapter);
					setLoadingVisible(false);
					break;
				case 1:
					// Dismisses only an open dialog, since several results can each queue a
					// message 1.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				}
	    	}
    	};
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_search:
				CrmManager.getInstance().searchNearby(MyApp.locationInfo.getLongitude()+"",MyApp.locationInfo.getLatitude()+"", searchInput.getText().toString(),searchRadius);
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(p);
				}
				progressDialog.setTitle(null);
				progressDialog.setMessage("搜索中...");
				if (activity!=null) {
					progressDialog.show();
				}
				break;
			case R.id.titlebar_right_img:
				// The distance chooser's return arrives in onActivityResult, which searches again.
				startActivityForResult(new Intent(p,SelectDistanceActivity.class), JUSTNODETYPE);
				break;
			}	
		}
}
