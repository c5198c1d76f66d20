/*
 * Shows the current organisation's enterprise circles from the local CircleDB as a multi-select
 * list and returns the chosen ones to the caller. On each resume the list is rebuilt from the
 * database with earlier ticks kept, the activity registers itself with app.getcircleList and asks
 * the server for the list. A server reply is written to the database, and myhandle then rebuilds
 * the list on the main thread. onPause unregisters and closes the database, which updateAdapter
 * reopens. The confirm button returns the selected ids and names as a JSON string and finishes
 * with RESULT_OK.
 */
package cn.beldano.um3.ui.circle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.adapter.CircleListSelectAdapter;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.protocol.circle.Protocol_GetCirclesInfor;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleListSelectActivity extends BaseActivity implements Protocol_GetCirclesInfor.EventHandler{

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is alive.
	 */
	public static CircleListSelectActivity mAct;

	private TitlePanel tp;

	private ListView mCircleList;
	private TextView mTextBuild;

	/**
	 * Shared with the adapter by reference, so it is only changed in place (clear, addAll) and
	 * never reassigned.
	 */
	private List<CircleBean> mCircleListData = new ArrayList<CircleBean>();
	private CircleListSelectAdapter mCircleListSelectAdapter;
	private CircleDB mCircleDB = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecirclelist_discuss);
		mAct = this;
		
		tp = new TitlePanel(this);
		tp.setTtile("选择群组");
		
		tp.setRightTitle("确定");
		tp.right.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					//这里返回选择的群列表
					JSONArray jsonArray = exportJson();
					// The array is also empty when exportJson hit an error, so that case shows the
					// same prompt.
					if(jsonArray.length() <= 0){
						UIToolKit.showToastShort(context, "请先选择群组");
					}else{
						Intent retIntent = new Intent(context, Circle_Name.class);
						JSONObject json = new JSONObject();
						json.put("grouplist", jsonArray);
						// Result shape, e.g. two ticked circles give
						// {"grouplist":[{"groupid":5,"groupname":"A"},{"groupid":9,"groupname":"B"}]}
						// in the "groups" extra.
						retIntent.putExtra("groups", json.toString());
						setResult(RESULT_OK, retIntent);
						finish();
					}
				} catch (Exception e) {
					UIToolKit.showToastShort(context, "群组数据解析出错");
					e.printStackTrace();
				}
			}
			
		});
		
		mCircleList = (ListView) findViewById(R.id.ecircleList_message);
		mCircleList.setEmptyView(findViewById(R.id.ecirclenodata_tip));
		mTextBuild = (TextView) findViewById(R.id.tv_build);

		mTextBuild.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mulselect = new Intent(context, Circle_Name.class);
				mulselect.putExtra("mode", false);
				mulselect.putExtra("isnew", true);
				startActivity(mulselect);
			}
		});

		mCircleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int item,
					long arg3) {
				// The model flag and the row's checkbox are flipped directly, with no
				// notifyDataSetChanged; this relies on the adapter storing a ViewHolder as each
				// row's tag.
				CircleBean cb = mCircleListData.get(item);
				cb.setSelected(!cb.isSelected());
				CircleListSelectAdapter.ViewHolder viewHolder = (CircleListSelectAdapter.ViewHolder) v.getTag();
				viewHolder.mCheckBox.setChecked(cb.isSelected());
			}
		});

		// The adapter and database are set up before the company check, so an early finish still
		// leaves them created.
		initAdapter();
		if (app.company == null) {
			UIToolKit.showToastShort(CircleListSelectActivity.this, "数据错误");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// The local list is shown first, and the handler is registered before the request is sent
		// so the reply finds a listener.
		updateAdapter();
		addProtocol();
		loadCirlceListInfo();
	}

	@Override
	protected void onDestroy() {
		mAct = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
		if (mCircleDB != null) {
			mCircleDB.close();
		}
	}

	@Override
	public void onGetCirclesInfroFromServer(int info, int rCount,
			List<CircleBean> cb_list) {
		try{
			// Only non-empty replies reach the database, which is opened and closed around the
			// insert.
			if(cb_list != null && rCount > 0){
				mCircleDB.open();
				mCircleDB.insertMoreData(cb_list);
				mCircleDB.close();
			}
			
			// A refresh is triggered only when the first item has big type 1; it goes through
			// myhandle so the list and adapter change on the thread that created the handler.
			if(cb_list != null && cb_list.get(0) != null && cb_list.get(0).getBigType() == 1){
				myhandle.obtainMessage(0).sendToTarget();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	private void addProtocol() {
		// Must use the same key that removeProtocol removes.
		app.getcircleList.ehMap.put("ECircleList", this);
	}

	private void removeProtocol() {
		app.getcircleList.ehMap.remove("ECircleList");
	}

	// 获取企业群列表信息
	private void loadCirlceListInfo() {
		if (app.isEnterprise) {
			try {
				// Runs only for enterprise accounts; failures are logged and the locally stored
				// list stays on screen.
				app.getcircleList.getCirclesInfroFromServer(1, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initAdapter(){
		mCircleDB = new CircleDB(context);
		mCircleDB.open();
		mCircleListSelectAdapter = new CircleListSelectAdapter(this, 0, mCircleListData);
		mCircleList.setAdapter(mCircleListSelectAdapter);
	}

	private void updateAdapter(){
		mCircleDB.open();
		// Ticks are remembered by circle id and matched with contains (equals), e.g. ticked ids 5
		// and 9 with a fresh query returning 5 and 7 leave only 5 ticked.
		List<Object> selectedIds = new ArrayList<Object>();
		for(CircleBean old : mCircleListData){
			if(old.isSelected()){
				selectedIds.add(old.getCircleid());
			}
		}
		mCircleListData.clear();
		// Only circles of the current organisation are listed. The backing list is cleared first,
		// so selections are carried over by circle id.
		List<CircleBean> list = mCircleDB.queryAllEnterpriseCircleData(getCurOrgid_Base());
		if(list != null && list.size() > 0){
			for(CircleBean bean : list){
				if(selectedIds.contains(bean.getCircleid())){
					bean.setSelected(true);
				}
			}
			mCircleListData.addAll(list);
		}
		// Called even when the query is empty, so the empty view is shown.
		mCircleListSelectAdapter.notifyDataSetChanged();
	}

	public Handler myhandle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				updateAdapter();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Collects ticked circles in list order; on an exception the entries gathered so far are
	 * returned.
	 */
	private JSONArray exportJson(){
		JSONArray jsonArray = new JSONArray();
		try {
			if(mCircleListData != null && mCircleListData.size() > 0){
				for(int i = 0; i < mCircleListData.size(); i++){
					if(mCircleListData.get(i).isSelected()){
						JSONObject subJson = new JSONObject();
						subJson.put("groupid", mCircleListData.get(i).getCircleid());
						subJson.put("groupname", mCircleListData.get(i).getCircleName());
						jsonArray.put(subJson);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonArray;
	}
}
