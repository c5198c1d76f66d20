/*
 * Lists the live broadcasts the current user created, read from the local database (createumid
 * equal to umid, edittype other than 2), and reloads them when the server answers a start or end
 * of a live. onCreate registers the activity in adminLive.event under "LiveListCreatedActivity"
 * and onDestroy removes it, so OnAdminLiveResponse reaches it only while it exists. A successful
 * response saves the status and posts message 0 to hd, which queries again and updates the adapter
 * or the empty view. Tapping an item opens LiveDetailActivity, and the title's right button and
 * the empty view's add icon open CreateLiveActivity.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.LiveListCreatedAdapter;
import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.enterprise.protocol.Protocol_AdminLive;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class LiveListCreatedActivity extends BaseActivity implements Protocol_AdminLive.AdminLiveListener {

	/**
	 * Static handle set in onCreate and used as the Context for Intents and the adapter.
	 */
	public static LiveListCreatedActivity act;
	
	private TitlePanel tp;
	private LiveListCreatedAdapter adapter;
	private List<LiveDetailBean> list;
	private ListView lv_live;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_list_created);
		act = this;
		initview();
		setAction();
		MyApp.myApp.live.adminLive.event.put("LiveListCreatedActivity", this);
	}

	@Override
	protected void onDestroy() {
		MyApp.myApp.live.adminLive.event.remove("LiveListCreatedActivity");
		super.onDestroy();
	}

	/** The server took my start (1) or end (2) of a live: its status is kept and the list reloads (message 0). */
	@Override
	public void OnAdminLiveResponse(int result, int status, String roomid) {
		// A nonzero result is ignored, leaving the stored status and the list unchanged.
		if (result == 0) {
			LiveRoomActivity.saveStatus(status, roomid);
			// hd is created with the activity on its main thread, so the reload and view changes
			// run there whatever thread calls this listener.
			hd.sendEmptyMessage(0);
		}
	}
	
	private void setAction() {
		lv_live.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes list, and hd replaces list together with the adapter's copy.
				LiveDetailBean bean = list.get(position);
				Intent live= new Intent(act, LiveDetailActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("livebean", bean);
				live.putExtras(bd);
				startActivity(live);
			}
		});
		
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("我的直播");
		tp.setRightTitle("创建直播");
		tp.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent create = new Intent(act, CreateLiveActivity.class);
				startActivity(create);
			}
		});
		lv_live = (ListView) findViewById(R.id.lv_live);
		list = MyApp.db.findAllByWhere(LiveDetailBean.class, "createumid =" + umid + " and edittype <> 2");
		// An empty or null result gets no adapter, only the add view as the list's empty view; hd
		// creates the adapter later if needed.
		if (list != null && list.size() > 0) {
			adapter = new LiveListCreatedAdapter(act, list);
			lv_live.setAdapter(adapter);
		}else {
			View v = LayoutInflater.from(context).inflate(R.layout.linearlayout_live_add, null);
			ImageView imageView = (ImageView) v.findViewById(R.id.iv_add);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent add = new Intent(act, CreateLiveActivity.class);
					startActivity(add);
				}
			});
			setEmptyView(lv_live, v);
        }
	}

	public Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Same query as initview.
				list= MyApp.db.findAllByWhere(LiveDetailBean.class, "createumid =" + umid + " and edittype <> 2");
				// The empty view is set or replaced each time the reload finds no rows, and
				// ListView hides it on its own once the adapter has rows.
				if (list == null || list.size() == 0) {
					View v = LayoutInflater.from(context).inflate(R.layout.linearlayout_live_add, null);
					ImageView imageView = (ImageView) v.findViewById(R.id.iv_add);
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent add = new Intent(act, CreateLiveActivity.class);
							startActivity(add);
						}
					});
					setEmptyView(lv_live, v);
				}
				// adapter is null here when the page opened with no rows; it is then created with
				// the new list, which may itself be empty or null.
				if (adapter != null) {
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}else {
					adapter = new LiveListCreatedAdapter(act, list);
					lv_live.setAdapter(adapter);
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 设置空view
	 */
	public static void setEmptyView(ListView lv,View v){
		// On the first call, wraps v in a full-size FrameLayout, adds it to the group returned by
		// getParentView and registers it as lv's empty view. Later calls reuse that FrameLayout
		// and only replace its child, so a second empty reload swaps in the fresh add view without
		// adding another layer.
		if (lv.getEmptyView()==null) {
			FrameLayout rootLayout = new FrameLayout(lv.getContext());
			rootLayout.setLayoutParams(new FrameLayout.LayoutParams
					(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			v.setLayoutParams(new FrameLayout.LayoutParams
					(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			rootLayout.addView(v);
			v.setVisibility(View.VISIBLE);
			getParentView((ViewGroup) lv.getParent()).addView(rootLayout);
			lv.setEmptyView(rootLayout);
		}else{
			FrameLayout rl = (FrameLayout) lv.getEmptyView();
			rl.removeAllViews();
			rl.setVisibility(View.VISIBLE);
			rl.addView(v);
		}
	}

	private static ViewGroup getParentView(ViewGroup tempVg){
		// Returns the parent of tempVg when that parent is a ViewGroup, otherwise tempVg itself,
		// so the wrapper goes at most one level above lv's parent.
		if (tempVg.getParent()!=null && tempVg.getParent() instanceof ViewGroup) {
			tempVg = (ViewGroup) tempVg.getParent();
			getParentView(tempVg);
		}
		return tempVg;
	}
}
