/*
 * Fetches recommended customers through the CrmHttpRequest singleton once per creation, showing a
 * "搜索中..." progress dialog, and lists them. Results arrive through onCrmHttpRequest, which is
 * reachable only while the activity is registered in CrmHttpRequest.event under its simple class
 * name, between onResume and onPause. A successful result is stored in list and bound through
 * messageHandler. Tapping a row opens AddCrmCardActivity with that customer.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.SearchCrmAdapter;
import cn.beldano.enterprise.db.bean.CrmSearchCustomer;
import cn.beldano.enterprise.http.CrmHttpRequest;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class CrmRecommendActivity extends BaseActivity implements CrmHttpRequest.CrmHttpListener{
	private String clsName = null;
	private CrmRecommendActivity act;
	private TitlePanel titlePanel;

	private ArrayList<CrmSearchCustomer> list;//搜索结果集合;
  	private ListView lv_crm;
	private SearchCrmAdapter adapter;
	private ProgressDialog mProgressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_recommend_activity);
		// clsName is the key this activity uses in CrmHttpRequest.event.
		clsName = getClass().getSimpleName();
		act = this;
		initview();
		setAction();
		// Sent once per creation, not on each resume. The answer comes back through
		// onCrmHttpRequest.
		CrmHttpRequest.getInstance().requestRecommend();
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(context);
		}
		
		mProgressDialog.setTitle(null);
		mProgressDialog.setMessage("搜索中...");
		if(act != null){
			mProgressDialog.show();
		}
	}
	private void setAction(){
		
		
		lv_crm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private CrmSearchCustomer bean = null;
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				// The position indexes the same list that the adapter was built from.
				bean = list.get(position);
				Intent i = new Intent(context, AddCrmCardActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("crmsearchbean", bean);
				i.putExtras(bd);
				startActivity(i);
				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration lasts only while resumed, so callbacks reach only the visible activity.
		addProtocol();
		act = this;
	}
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
		removeProtocol();
	}
	
	private void removeProtocol() {
		CrmHttpRequest.event.remove(clsName);
	}

	private void addProtocol() {
		CrmHttpRequest.event.put(clsName, this);
	}
	
	private void initview(){
		titlePanel = new TitlePanel(act);
		titlePanel.setTtile("推荐");
		lv_crm = (ListView) findViewById(R.id.lv_crm);
	}
	/**
	 * Message 0 creates the adapter over list the first time and only notifies it on later
	 * messages.
	 */
	Handler messageHandler = new Handler() {  
        public void handleMessage(Message msg) {   
            switch (msg.what) {   
            case 0:
                if(adapter != null){
                	adapter.notifyDataSetChanged();
                }else{
                	adapter = new SearchCrmAdapter(list, context);
                	lv_crm.setAdapter(adapter);
                }
            	break;
            default:   
    			break;   
            }   
        }
    }; 
	@Override
	public void onCrmHttpRequest(int status, int curcount,
			ArrayList<CrmSearchCustomer> list) {
		// The dialog is dismissed for every status, including failures.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		// Only status 100 keeps the result. Binding is handed to messageHandler so that the
		// ListView is updated from the handler's thread.
		if(status == 100){
			this.list = list;
			messageHandler.sendEmptyMessage(0);
		}
	
	}
	
	
	
}
