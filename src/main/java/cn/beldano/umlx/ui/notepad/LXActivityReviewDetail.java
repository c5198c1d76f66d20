/*
 * Shows who has reviewed one log entry. onCreate reads the log id from the intent, loads that
 * LXLogBean from the local database, sets up the list and asks app.logBus.reviewList for the
 * reviewers of the log's dailylogid. The listener is registered under getMyName() in onResume and
 * removed in onDestroy. When onLogReView reports a non-null list for the same dailylogid, it posts
 * message 0 to hd. hd then reruns init, which reloads the reviewer rows from the database and
 * refreshes the adapter and the count in the title.
 */
package cn.beldano.umlx.ui.notepad;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogReViewBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogReViewList;
import cn.beldano.umlx.ui.adapter.DailyLogReviewAdapter;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志查阅人员列表
 */
public class LXActivityReviewDetail extends BaseActivity implements LXProtocol_LogReViewList.LogReViewListListener
{
	/**
	 * Points at the live instance; set in onCreate and cleared in onDestroy only if it still
	 * refers to this one.
	 */
	public static LXActivityReviewDetail act;
	int id = -1;
	TitlePanel tp;
	Panel p;

	String TITLE = "查阅人员";
	/**
	 * True until the first update call, which empties the list before adding to it.
	 */
	boolean isNew = false;
	DailyLogReviewAdapter adapter;
	public List<LXLogReViewBean> data;
	LXLogBean log;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing extra gives -1, which leads to the "解析数据错误" toast and finish.
		id = getIntent().getIntExtra("id", -1);
		if(id>-1){
			// If the log is not in the local database, the screen closes with "加载数据错误".
			log = MyApp.db.findById(id, LXLogBean.class);
			if(log != null){
				isNew = true;
				data = new ArrayList<LXLogReViewBean>();
				this.layout(R.layout.lx_activity_review_detail);
				tp = new TitlePanel(this);
				p = new Panel(this);
				act = this;
				init();
				// The reply arrives through onLogReView, using the event map entry that onResume
				// adds.
				app.logBus.reviewList.getReViewList(log.getDailylogid());
			}else{
				UIToolKit.showToastShort(this, "加载数据错误！");
				finish();
			}
			
		}else{
			UIToolKit.showToastShort(this, "解析数据错误！");
			finish();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		addProtocol();
		// Reloads from the database each time the screen comes back, so on first show init runs
		// both here and in onCreate.
		init();
	}
	
	@Override
	protected void onDestroy()
	{
		removeProtocol();
		// Only clears the static if it still points here, so a newer instance stays reachable.
		if (act == this)
		{
			act = null;
		}
		super.onDestroy();
	}
	public void addProtocol(){
		app.logBus.reviewList.event.put(this.getMyName(), this);
	}
	public void removeProtocol(){
		app.logBus.reviewList.event.remove(this.getMyName());
	}
	
	private void init(){
		Logger.i("init ");
		// Clearing first means each call shows exactly the current database rows, not rows
		// appended to earlier ones.
		data.clear();
		// Rows from 123/7 carry the log's dailylogid (their msgId is always 0).
		List<LXLogReViewBean> listDataReview = MyApp.db.findAllByWhere(LXLogReViewBean.class, "orgId==" + getCurOrgid_Base() + " and dailylogId==" + DatabaseUtils.sqlEscapeString(log.getDailylogid()));
		if (listDataReview != null)
		{
			
			data.addAll(listDataReview);
		}
		buildData();
	}
	
	public void buildData(){
		Logger.i("buildData");
		if (adapter != null)
		{
			
			adapter.notifyDataSetChanged();
		}else{
			// The adapter wraps the same data list, so later clear/addAll plus
			// notifyDataSetChanged is enough to refresh the view.
			adapter = new DailyLogReviewAdapter(this,0, data);
			p.list.setAdapter(adapter);
		}
		// For example, three reviewer rows give the title "查阅人员(3)".
		tp.setTtile(TITLE + "(" + adapter.getCount() +")");
	}
	
	public void update(LXLogReViewBean bean){
		Logger.i("update bean");
		if(isNew){
			Logger.i("clear data");
			data.clear();
			isNew = false;
		}
		Logger.i("add data");
		// The first call drops whatever init loaded; later calls append, and each one refreshes
		// the list.
		data.add(bean);
		buildData();
	}
	
	public class Panel extends BasePanel{
		
		ListView list = this.loadList(R.id.list);		
		
		public Panel(Activity act)
		{
			super(act);
		}
		
	}

	@Override
	public void onLogReView(String strDailyLogId, List<LXLogReViewBean> listReview)
	{
		if(listReview!=null){
			// Replies for other logs are ignored.
			if(strDailyLogId.equals(log.getDailylogid())){
				// listReview itself is not used; the handler rereads the stored rows through init
				// on the thread that owns hd.
				hd.obtainMessage(0, listReview).sendToTarget();
			}
		}
		
	}

	public Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			// 0: the list for this log was stored; show it.
			if (msg.what == 0)
				init();
		}
	};
	
	
	
}
