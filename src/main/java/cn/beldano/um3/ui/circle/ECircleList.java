/*
 * Lists the current organization's enterprise circles, read from a local CircleDB cache and
 * refreshed when the server answers. On each resume the activity rebuilds the adapter from the
 * database, registers itself under the key "ECircleList" with the circle-list protocol and the
 * icon loader, and asks the server for circle info. On pause it unregisters and closes the
 * database. Server results are saved into the database in the callback, then a message to myhandle
 * re-reads the database and refreshes the list. Tapping a row opens the chat screen; the title
 * button and the build text both open circle creation.
 */
package cn.beldano.um3.ui.circle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.Circle_Chat;
import cn.beldano.um3.adapter.ECircleListAdapter;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.protocol.circle.Protocol_GetCirclesInfor;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class ECircleList extends BaseActivity implements Protocol_GetCirclesInfor.EventHandler,IconLoader.IconListener{

	private TitlePanel tp;
	private ListView ecircleList;
	private RelativeLayout noDataTipsImg;
	private ECircleListAdapter adapter;
	private List<CircleBean> circleListData = null;
	private CircleDB mCircleDB = null;
	private int orgId;
	private TextView tv_build;
	/**
	 * Static handle to the live instance, set in onCreate and onResume and cleared in onDestroy.
	 */
	public static ECircleList elistAct;
	/**
	 * Only what == 0 does anything: it reloads the list from the database, letting the server
	 * callback trigger the UI refresh through this handler.
	 */
	public Handler myhandle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				updateAdapter();
				break;
			default:
				
				break;

			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ecirclelist_discuss);
		elistAct = this;
		tp = new TitlePanel(elistAct);
		tp.setTtile("群组");
		tp.setRightImg(R.drawable.create_msg_group);
		tp.rightImg.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mulselect = new Intent(context, Circle_Name.class);//创建群组选择群组成员
				mulselect.putExtra("mode", false);
				mulselect.putExtra("isnew", true);
				startActivity(mulselect);
			}
		});
		ecircleList = (ListView) findViewById(R.id.ecircleList_message);
		noDataTipsImg = (RelativeLayout) findViewById(R.id.ecirclenodata_tip);
		// The no-data tip shows whenever the adapter has no rows.
		ecircleList.setEmptyView(noDataTipsImg);
		tv_build=(TextView) findViewById(R.id.tv_build);
		tv_build.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mulselect = new Intent(context, Circle_Name.class);//创建群组选择群组成员
				mulselect.putExtra("mode", false);
				mulselect.putExtra("isnew", true);
				startActivity(mulselect);
			}
		});
		ecircleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The click position indexes circleListData directly; this works because the
				// adapter was built on this same list object.
				CircleBean cb = circleListData.get(arg2);
				Logger.log("onItemClick>>cb null:" + (cb == null));
				Intent next = new Intent();
				if (cb != null) {
					next.setClass(context, Circle_Chat.class);
					next.putExtra("circleid", cb.getCircleid());
					next.putExtra("circlename", cb.getCircleName());
					next.putExtra("circleversion", cb.getVersion());
					next.putExtra("circletype", cb.getCircletype());
					next.putExtra("usertype", cb.getUserType());
					// Circles of type 5 also get mode set to false.
					if(cb.getCircletype() == 5)
						next.putExtra("mode", false);
					
					// The logbean extra from the launching intent is passed on unchanged.
					next.putExtra("logbean", getIntent().getSerializableExtra("logbean"));
					startActivity(next);
				}
			}
		});
		// Without a company the screen shows an error toast and finishes, after the listeners
		// above are already set.
		if (app.company == null) {
			UIToolKit.showToastShort(elistAct, "数据错误");
			this.finish();
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		elistAct = this;
		initAdapter();
		addProtocol();
		loadECirlceInfo();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.elistAct = null;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here means server and icon callbacks stop reaching this screen while it is
		// paused.
		removeProtocol();
		if(mCircleDB != null)
			mCircleDB.close();
	}
	@Override
	public void onUMIconSuccess(int umid) {

	}
	@Override
	public void onGetCirclesInfroFromServer(int result, int circlecount,
			List<CircleBean> circleList) {
		try {
			// New circles are saved only when the list is non-null and the count is positive.
			if(circleList != null && circlecount > 0){
				mCircleDB.open();
				mCircleDB.insertMoreData(circleList);
				mCircleDB.close();
			}
			// The refresh runs only when the first circle's big type is 1; any exception in this
			// block is printed and dropped, so no refresh follows.
			if (circleList != null && circleList.get(0) != null&&circleList.get(0).getBigType()==1) {
				myhandle.obtainMessage(0).sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addProtocol(){
		// Registering under a fixed key replaces any earlier entry with the same key, so repeated
		// resumes do not add duplicates.
		app.getcircleList.ehMap.put("ECircleList", this);
		app.iconLoader.event.put("ECircleList",this);
	}
	private void removeProtocol(){
		app.getcircleList.ehMap.remove("ECircleList");
		app.iconLoader.event.remove("ECircleList");
		
	}
	private void loadECirlceInfo(){
		// Only enterprise sessions ask the server; otherwise the list shows only cached data.
		if (app.isEnterprise) {
			try {
				app.getcircleList.getCirclesInfroFromServer(1, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initAdapter(){
		// A fresh list and adapter are built on every resume, so the shown rows always come from
		// the database at that moment.
		circleListData = new ArrayList<CircleBean>();
		orgId = getCurOrgid_Base();
		// The database object is created once and reopened on each resume, because onPause closes
		// it.
		if(mCircleDB == null)
			mCircleDB = new CircleDB(context);
		mCircleDB.open();
		List<CircleBean> listData = mCircleDB.queryAllEnterpriseCircleData(orgId);
		if(listData != null && listData.size() > 0){
			circleListData.addAll(listData);
		}
		adapter = new ECircleListAdapter(this, circleListData);
		ecircleList.setAdapter(adapter);
	}
	private void updateAdapter(){
		// The same list instance the adapter holds is cleared and refilled, so
		// notifyDataSetChanged is enough to redraw.
		circleListData.clear();
		List<CircleBean> list = mCircleDB.queryAllEnterpriseCircleData(orgId);
		if(list != null && list.size() > 0){
			circleListData.addAll(list);
		}		
		adapter.notifyDataSetChanged();
	}
}
