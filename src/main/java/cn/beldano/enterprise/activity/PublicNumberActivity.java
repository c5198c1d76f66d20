/*
 * Shows the messages stored locally for one public number, chosen by the publicid extra, and opens
 * a tapped message's url in the web browser screen. onCreate reads the title and the message list
 * from MyApp.db, builds the list, wires item clicks and the pull-up footer, then calls
 * PublicNumberBeanDao.updateClearunreadById for orgid and publicid. Pulling the footer starts a
 * background request for the organisation's messages, but the list on screen changes only when
 * message 1 reaches hd. The handler, initview and the click listener all share the list field.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.adapter.PublicNumberAdatper;
import cn.beldano.enterprise.db.bean.PublicNumberBean;
import cn.beldano.enterprise.db.bean.PublicNumberMsgBean;
import cn.beldano.enterprise.db.dao.PublicNumberBeanDao;
import cn.beldano.enterprise.http.PublicNumberMessageHttpRequest;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshMsgView;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class PublicNumberActivity extends BaseActivity implements
		PullToRefreshMsgView.OnFooterRefreshListener {
	/**
	 * Set to this in onCreate and onResume and cleared in onPause, so it is null whenever this
	 * screen is paused.
	 */
	public static PublicNumberActivity act = null;
	private String clsName = null;
	private TitlePanel tp;
	private String publicid;
	private String publicname="";
	private ArrayList<PublicNumberMsgBean> list;
	private ArrayList<PublicNumberBean> publiclist;
	private ListView lv_public;
	private PublicNumberAdatper adapter;
	/**
	 * Message 1 re-reads the rows of publicid from the local database and installs a new adapter
	 * over them, so list and the adapter always hold the same rows; any other code is ignored.
	 */
	public Handler hd = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				list=(ArrayList<PublicNumberMsgBean>) MyApp.db
				.findAllByWhere(PublicNumberMsgBean.class,
						"sendpublicnumberid=" + quoted(publicid));
				if (adapter!=null) {
					adapter = new PublicNumberAdatper(list, context);
					lv_public.setAdapter(adapter);
					return;
				}
				adapter = new PublicNumberAdatper(list, context);				
				lv_public.setAdapter(adapter);				
				break;
			default:
				break;
			}
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_number);
		act = this;
		clsName = this.getClass().getSimpleName();
		publicid = getIntent().getStringExtra("publicid");
		publicname=getIntent().getStringExtra("publicname");
		
		// The title comes from a stored record matching the inherited orgid and this public number
		// id (SQLite accepts == as =), and the intent extra is kept when no record exists.
		publiclist=(ArrayList<PublicNumberBean>) MyApp.db.findAllByWhere(PublicNumberBean.class, new StringBuffer("orgid=")
		.append(orgid).append(" and publicnumberid==").append(quoted(publicid)).toString());
		if (publiclist!=null&&publiclist.size()>0) {
			publicname=publiclist.get(0).getPublicnumbername();
		}
		initview();
		setAction();
		
		
		PublicNumberBeanDao.updateClearunreadById(orgid, publicid);
	}

	/**
	 * Escapes and single-quotes a value for inlining into a where clause, so a'b becomes 'a''b'; a
	 * null id becomes the text null and is quoted instead of throwing.
	 */
	private static String quoted(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
/**
 * PullToRefreshView 下拉刷新 控件绑定
 */
	private PullToRefreshMsgView mPullToRefreshView;
	private void  setPullToRefreshView(){
		 mPullToRefreshView = (PullToRefreshMsgView)findViewById(R.id.pull_refresh_content);
         //加载监听器
		 mPullToRefreshView.setOnFooterRefreshListener(this);
         //设置是否可以下拉刷新
		 mPullToRefreshView.setEnablePullTorefresh(true);
         //设置是否可以上拉加载
		 mPullToRefreshView.setEnablePullLoadMoreDataStatus(true);
         //设置是否显示底布局
		 mPullToRefreshView.setvisiblemFooterView(true);
	}
	@Override
	protected void onResume() {
		super.onResume();
		act = this;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
	}
	
	private void setAction() {
		lv_public.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// pos indexes list directly, which holds because every adapter is built from this
				// same list.
				PublicNumberMsgBean bean=list.get(pos);
				
				UMTaxBean umTaxBean = new UMTaxBean();
				umTaxBean.setSCaption(bean.getCaption());
				umTaxBean.setEditmode(0);
				Recommend recommend = new Recommend();
				recommend.setTitle(bean.getCaption());
				recommend.setUrlStr(bean.getUrl());
				// The caption and url reach the web screen inside two extras, Recommend and bean.
				Intent web = new Intent(context,UMWebBowser.class);
				web.putExtra("Recommend", recommend);
				web.putExtra("bean", umTaxBean);
				context.startActivity(web);
			
			}
		});
	}

	/**
	 * Relies on act already being this, set in onCreate before this call, for the title panel.
	 */
	private void initview() {
		tp=new TitlePanel(act);
		tp.setTtile(publicname);
		lv_public=(ListView) findViewById(R.id.lv_public);
		list=(ArrayList<PublicNumberMsgBean>) MyApp.db
				.findAllByWhere(PublicNumberMsgBean.class,
						"sendpublicnumberid=" + quoted(publicid));	
		adapter=new PublicNumberAdatper(list, context);		
		lv_public.setAdapter(adapter);					
		// Scrolls the list to its last row.
		lv_public.setSelection(adapter.getCount()-1);
		setPullToRefreshView();
	}

	@Override
	public void onFooterRefresh(PullToRefreshMsgView view) {
		// The network request runs off the main thread, and a failure is only printed.
		ThreadPool.runMethod(new Runnable() {
			
			@Override
			public void run() {
				try {
					PublicNumberMessageHttpRequest.getInstance().requestPublicNumberMessageint(orgid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The footer closes after a fixed 3000 ms, whether or not the request has finished or
		// succeeded.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 3000);
	}
}
