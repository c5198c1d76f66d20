/*
 * Shows live rooms from the local database on three swipeable pages, filled from rows with status
 * 1, 0 and 2, leaving out rows whose edittype is 2 or whose createumid equals umid. onCreate sets
 * act, builds the views in initview, registers this activity with app.live.queryLive under the key
 * "LiveMainActivity", starts a query and only then attaches click listeners, because those
 * listeners use views that initview finds. A query response posts message 1 to hd, which re-reads
 * the three lists and rebuilds their adapters. Pull-down refresh queries again and arms a 15
 * second timeout (message 2). Pull-up refresh pages the current tab in steps of 20 rows and ends
 * with message 3.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.LiveMainAdapter;
import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.enterprise.protocol.Protocol_QueryLive;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView.OnFooterRefreshListener;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LiveMainActivity extends BaseActivity implements
		OnHeaderRefreshListener, OnFooterRefreshListener, Protocol_QueryLive.QueryLiveListener {

	/**
	 * Shared static handle to the running instance, used as the Context for intents, adapters and
	 * the title panel; it is set in onCreate before initview, and again in onPause and onResume.
	 */
	public static LiveMainActivity act;


	private TitlePanel tp;

	private List<View> viewList = new ArrayList<View>(3);
	private MyPagerAdapter myAdapter;
	private ViewPager viewpager;
	private LayoutInflater mInflater;
	private TextView tab_doing, tab_todo, tab_done;
	private ImageView tab_line;

	private View v1, v2, v3;
	private PullToRefreshView pv_livedoing, pv_livetodo, pv_livedone;
	private ListView lv_livedoing, lv_livetodo, lv_livedone;
	private TextView tv_emptydoing, tv_emptytodo, tv_emptydone;
	
	/**
	 * Set when a pull-down or pull-up starts and cleared by the matching completion method, so
	 * each refresh is finished at most once even if both a reply and a timeout arrive.
	 */
	private boolean isPullToRefreshing;
	private boolean isFootToRefreshing;

	private List<LiveDetailBean> listdoing, listtodo, listdone;
	private LiveMainAdapter adapter1, adapter2, adapter3;

	private ImageView add;

	/**
	 * Width of one tab in pixels, a third of the screen width, used to slide the underline between
	 * tabs.
	 */
	private int offset = 0;
	/**
	 * Index of the selected page; onFooterRefresh reads it to decide which list to page.
	 */
	private int currIndex = 0;

	/**
	 * Page counters for each list, starting at 1 and passed to LiveMainAdapter; onFooterRefresh
	 * raises one only while its list has more than counter times 20 rows.
	 */
	private int pulldoingcount = 1;
	private int pulltodocount = 1;
	private int pulldonecount = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_main);
		// Must come before initview, which hands act to TitlePanel and to LiveMainAdapter.
		act = this;
		initview();
		// Registering before the query is sent lets its response reach GetQueryLiveResponse;
		// onDestroy removes the same key.
		app.live.queryLive.event.put("LiveMainActivity", this);
		// The empty strings are the first-load form of the query, the same one onHeaderRefresh
		// sends when the local table has no rows.
		app.live.queryLive.queryLive(3, "", "", 3);
		setAction();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		act = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = LiveMainActivity.this;
	}

	@Override
	protected void onDestroy() {
		// Removing the listener before teardown stops later query responses from posting to this
		// activity's handler.
		app.live.queryLive.event.remove("LiveMainActivity");
		super.onDestroy();
	}

	/** QueryLive has stored the rooms; message 1 reloads the lists. */
	@Override
	public void GetQueryLiveResponse(List<LiveDetailBean> detailBeans) {
		// The detailBeans argument is not read, because the lists are re-read from the database;
		// hd is created along with the activity on the main thread, so the refresh in message 1
		// runs there.
		hd.sendEmptyMessage(1);
	}

	private void setAction() {

		// The title panel's right-hand view opens LiveListCreatedActivity.
		tp.right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent createor = new Intent(act,
						LiveListCreatedActivity.class);
				startActivity(createor);
			}
		});

		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent add = new Intent(act, CreateLiveActivity.class);
				startActivity(add);
			}
		});

		lv_livedoing.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LiveDetailBean bean = listdoing.get(position);
				Intent live = new Intent(act, LiveDetailActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("livebean", bean);
				live.putExtras(bd);
				startActivity(live);

			}
		});

		lv_livetodo.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LiveDetailBean bean = listtodo.get(position);
				Intent live = new Intent(act, LiveDetailActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("livebean", bean);
				live.putExtras(bd);
				startActivity(live);
			}
		});

		lv_livedone.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LiveDetailBean bean = listdone.get(position);
				Intent live = new Intent(act, LiveDetailActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("livebean", bean);
				live.putExtras(bd);
				startActivity(live);
			}
		});

		// Tab clicks only move the pager; highlighting and the underline are left to
		// MyOnPageChangeListener.onPageSelected.
		tab_doing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewpager.setCurrentItem(0);
			}
		});

		tab_todo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewpager.setCurrentItem(1);
			}
		});

		tab_done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewpager.setCurrentItem(2);
			}
		});

	}

	private void initview() {

		tp = new TitlePanel(act);
		tp.setTtile("直播");
		tp.setRightTitle("我的直播");
		add = (ImageView) findViewById(R.id.iv_add);

		tab_doing = (TextView) findViewById(R.id.tab_doing);
		// The first tab starts highlighted, to match the pager's initial item 0.
		tab_doing.setTextColor(Color.parseColor("#29a6ff"));
		tab_todo = (TextView) findViewById(R.id.tab_todo);
		tab_done = (TextView) findViewById(R.id.tab_done);

		tab_line = (ImageView) findViewById(R.id.tab_line);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// Example: with a 1080 px wide screen the offset is 360, so moving to tab 2 slides the
		// underline to x = 720.
		offset = (screenW / 3);

		viewpager = (ViewPager) findViewById(R.id.viewpager);

		if (mInflater == null) {
			mInflater = LayoutInflater.from(act);
		}

		// The pages are inflated with no parent; MyPagerAdapter attaches them to the pager.
		v1 = mInflater.inflate(R.layout.activity_live_doing, null);
		v2 = mInflater.inflate(R.layout.activity_live_todo, null);
		v3 = mInflater.inflate(R.layout.activity_live_done, null);

		viewList.add(v1);
		viewList.add(v2);
		viewList.add(v3);

		pv_livedoing = (PullToRefreshView) v1.findViewById(R.id.pv_livedoing);
		pv_livetodo = (PullToRefreshView) v2.findViewById(R.id.pv_livetodo);
		pv_livedone = (PullToRefreshView) v3.findViewById(R.id.pv_livedone);

		// All three pull views report to this activity, so the refresh callbacks act on all pages
		// or on the page chosen by currIndex rather than on the view argument.
		pv_livedoing.setOnHeaderRefreshListener(this);
		pv_livedoing.setOnFooterRefreshListener(this);
		pv_livedoing.setEnablePullLoadMoreDataStatus(true);

		pv_livetodo.setOnHeaderRefreshListener(this);
		pv_livetodo.setOnFooterRefreshListener(this);
		pv_livetodo.setEnablePullLoadMoreDataStatus(true);

		pv_livedone.setOnHeaderRefreshListener(this);
		pv_livedone.setOnFooterRefreshListener(this);
		pv_livedone.setEnablePullLoadMoreDataStatus(true);

		myAdapter = new MyPagerAdapter(viewList);
		viewpager.setAdapter(myAdapter);
		viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
		viewpager.setCurrentItem(0);

		lv_livedoing = (ListView) v1.findViewById(R.id.lv_livedoing);
		lv_livetodo = (ListView) v2.findViewById(R.id.lv_livetodo);
		lv_livedone = (ListView) v3.findViewById(R.id.lv_livedone);

		tv_emptydoing = (TextView) v1.findViewById(R.id.tv_emptydoing);
		tv_emptytodo = (TextView) v2.findViewById(R.id.tv_emptytodo);
		tv_emptydone = (TextView) v3.findViewById(R.id.tv_emptydone);

		// umid is concatenated straight into each where clause; the same three queries are
		// repeated in hd's message 1.
		listdoing = MyApp.db.findAllByWhere(LiveDetailBean.class, "status = 1 and edittype <>2 and createumid <>" + umid);

		listtodo = MyApp.db.findAllByWhere(LiveDetailBean.class, "status = 0 and edittype <>2 and createumid <>" + umid);

		listdone = MyApp.db.findAllByWhere(LiveDetailBean.class, "status = 2 and edittype <>2 and createumid <>" + umid);

		// A list that is null or empty leaves its ListView without an adapter and shows the empty
		// label instead.
		if (listdoing != null && listdoing.size() > 0) {
			adapter1 = new LiveMainAdapter(act, listdoing, pulldoingcount);
			lv_livedoing.setAdapter(adapter1);
			tv_emptydoing.setVisibility(View.GONE);
		} else {
			tv_emptydoing.setVisibility(View.VISIBLE);
		}

		if (listtodo != null && listtodo.size() > 0) {
			adapter2 = new LiveMainAdapter(act, listtodo, pulltodocount);
			lv_livetodo.setAdapter(adapter2);
			tv_emptytodo.setVisibility(View.GONE);
		} else {
			tv_emptytodo.setVisibility(View.VISIBLE);
		}

		if (listdone != null && listdone.size() > 0) {
			adapter3 = new LiveMainAdapter(act, listdone, pulldonecount);
			lv_livedone.setAdapter(adapter3);
			tv_emptydone.setVisibility(View.GONE);
		} else {
			tv_emptydone.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Without this flag, pullToRefreshComolete would ignore both the reply and the timeout.
		isPullToRefreshing = true;
		List<LiveDetailBean> list = MyApp.db.findAll(LiveDetailBean.class);
		String time = "";
		// 本地无数据时按首次加载查询
		if (list != null && !list.isEmpty()) {
			// TimeComparator sorts newest first, so element 0 has the latest editdate, which
			// becomes the second query argument.
			Collections.sort(list, new TimeComparator());
			time = list.get(0).getEditdate();
		}
		app.live.queryLive.queryLive(3, time, "", 3);
		// If message 1 comes back first it clears isPullToRefreshing, so this delayed message 2
		// then does nothing; otherwise it ends the refresh as timed out after 15 seconds.
		hd.sendEmptyMessageDelayed(2, 15000);
	}

	/**
	 * Orders beans by editdate converted with String2long, largest first: -1 when the first is
	 * newer, 1 when older and 0 on a tie.
	 */
	private class TimeComparator implements Comparator {
		public int compare(Object c1, Object c2) {
			LiveDetailBean cMsg1 = (LiveDetailBean) c1;
			LiveDetailBean cMsg2 = (LiveDetailBean) c2;
			long time1 = StringToolKit.String2long(cMsg1.getEditdate());
			long time2 = StringToolKit.String2long(cMsg2.getEditdate());
			if (time1 > time2)

				return -1;
			else if (time1 < time2)
				return 1;
			else
				return 0;
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		isFootToRefreshing = true;

		// Only the list on the selected page is paged; data is not re-queried, and the list
		// already in memory is re-bound.
		switch (currIndex) {
		case 0:
			if (listdoing != null && listdoing.size() > 0) {
				adapter1 = new LiveMainAdapter(act, listdoing, pulldoingcount);
				lv_livedoing.setAdapter(adapter1);
				tv_emptydoing.setVisibility(View.GONE);
			} else {
				tv_emptydoing.setVisibility(View.VISIBLE);
			}
			// Example with 45 rows: the counter goes 1 to 2 (45 > 20), then 2 to 3 (45 > 40), then
			// 45 > 60 fails and the pull-up is ended at once.
			if (listdoing.size() > pulldoingcount * 20) {
				pulldoingcount++;
				if (adapter1 != null) {
					adapter1.setList(listdoing, pulldoingcount);
					adapter1.notifyDataSetChanged();
				} else {
					adapter1 = new LiveMainAdapter(act, listdoing,
							pulldoingcount);
					lv_livedoing.setAdapter(adapter1);
				}
			} else {
				footToRefreshComolete(false);
			}

			break;
		case 1:

			if (listtodo != null && listtodo.size() > 0) {
				adapter2 = new LiveMainAdapter(act, listtodo, pulltodocount);
				lv_livetodo.setAdapter(adapter2);
				tv_emptytodo.setVisibility(View.GONE);
			} else {
				tv_emptytodo.setVisibility(View.VISIBLE);
			}
			if (listtodo.size() > pulltodocount * 20) {
				pulltodocount++;
				if (adapter2 != null) {
					adapter2.setList(listtodo, pulltodocount);
					adapter2.notifyDataSetChanged();
				} else {
					adapter2 = new LiveMainAdapter(act, listtodo,
							pulltodocount);
					lv_livetodo.setAdapter(adapter2);
				}
			} else {
				footToRefreshComolete(false);
			}

			break;
		case 2:
			if (listdone != null && listdone.size() > 0) {
				adapter3 = new LiveMainAdapter(act, listdone, pulldonecount);
				lv_livedone.setAdapter(adapter3);
				tv_emptydone.setVisibility(View.GONE);
			} else {
				tv_emptydone.setVisibility(View.VISIBLE);
			}
			if (listdone.size() > pulldonecount * 20) {
				pulldonecount++;
				if (adapter3 != null) {
					adapter3.setList(listdone, pulldonecount);
					adapter3.notifyDataSetChanged();
				} else {
					adapter3 = new LiveMainAdapter(act, listdone,
							pulldonecount);
					lv_livedone.setAdapter(adapter3);
				}
			} else {
				footToRefreshComolete(false);
			}
			break;
		}
		// Message 3 ends the pull-up; if the else branch already ended it, the cleared flag makes
		// this second call do nothing.
		hd.sendEmptyMessage(3);

	}

	/**
	 * Finishes the header refresh on all three pull views, not only the one pulled, because any
	 * page may have started it; the flag check stops a second finish.
	 */
	private void pullToRefreshComolete(boolean isTimeOut) {
		if (isPullToRefreshing) {
			isPullToRefreshing = false;
			if (pv_livedoing != null) {
				if (isTimeOut) {
					pv_livedoing.onHeaderRefreshTimeout();
				} else {
					pv_livedoing.onHeaderRefreshComplete();
				}
			}
			if (pv_livetodo != null) {
				if (isTimeOut) {
					pv_livetodo.onHeaderRefreshTimeout();
				} else {
					pv_livetodo.onHeaderRefreshComplete();
				}
			}
			if (pv_livedone != null) {
				if (isTimeOut) {
					pv_livedone.onHeaderRefreshTimeout();
				} else {
					pv_livedone.onHeaderRefreshComplete();
				}
			}
		}
	}

	/**
	 * Same pattern as pullToRefreshComolete for the footer, using the TimeOut or Complete
	 * callbacks on all three views.
	 */
	private void footToRefreshComolete(boolean isTimeOut) {
		if (isFootToRefreshing) {
			isFootToRefreshing = false;
			if (pv_livedoing != null) {
				if (isTimeOut) {
					pv_livedoing.onFooterRefreshTimeOut();
				} else {
					pv_livedoing.onFooterRefreshComplete();
				}
			}
			if (pv_livetodo != null) {
				if (isTimeOut) {
					pv_livetodo.onFooterRefreshTimeOut();
				} else {
					pv_livetodo.onFooterRefreshComplete();
				}
			}
			if (pv_livedone != null) {
				if (isTimeOut) {
					pv_livedone.onFooterRefreshTimeOut();
				} else {
					pv_livedone.onFooterRefreshComplete();
				}
			}
		}
	}

	/**
	 * Serves the fixed page views and uses each view itself as the page key, so isViewFromObject
	 * is an identity check.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private List mListViews;

		public MyPagerAdapter(List mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view is inserted at index 0 of the pager and returned as its key.
			container.addView((View) mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageSelected(int arg0) {
			// The start x is taken from currIndex before it is updated, so the underline slides
			// from the old tab to the new one; example with offset 360 going from 0 to 2: 0 to
			// 720.
			Animation animation = new TranslateAnimation(currIndex * offset,
					arg0 * offset, 0, 0);
			currIndex = arg0;

			animation.setFillAfter(true);// 设为true，动画结束后保持结束时的位置，而不是滑动开始之前的位置
			animation.setDuration(300);
			tab_line.startAnimation(animation);
			currIndex = arg0;
			// All tabs are greyed first, then only the selected one is recoloured, so exactly one
			// tab stays highlighted for positions 0 to 2.
			tab_doing.setTextColor(Color.GRAY);
			tab_done.setTextColor(Color.GRAY);
			tab_todo.setTextColor(Color.GRAY);

			switch (arg0) {
			case 0:
				tab_doing.setTextColor(Color.parseColor("#29a6ff"));
				break;
			case 1:
				tab_todo.setTextColor(Color.parseColor("#29a6ff"));
				break;
			case 2:
				tab_done.setTextColor(Color.parseColor("#29a6ff"));
				break;
			default:
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * Message codes: 1 is a query reply that reloads the lists and ends the pull-down normally, 2
	 * is the pull-down timeout and 3 ends a pull-up.
	 */
	public Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pullToRefreshComolete(false);
				// The fresh lists are pushed into the current adapters, or new adapters are
				// created when none exist yet, keeping each page counter.
				listdoing = MyApp.db.findAllByWhere(LiveDetailBean.class, "status = 1 and edittype <>2 and createumid <>" + umid);
				listtodo = MyApp.db.findAllByWhere(LiveDetailBean.class, "status = 0 and edittype <>2 and createumid <>" + umid);
				listdone = MyApp.db.findAllByWhere(LiveDetailBean.class, "status = 2 and edittype <>2 and createumid <>" + umid);
				
				if (adapter1 != null) {
					adapter1.setList(listdoing,pulldoingcount);
					adapter1.notifyDataSetChanged();
				} else {
					adapter1 = new LiveMainAdapter(act, listdoing,pulldoingcount);
					lv_livedoing.setAdapter(adapter1);
				}
				if (adapter2 != null) {
					adapter2.setList(listtodo,pulltodocount);
					adapter2.notifyDataSetChanged();
				} else {
					adapter2 = new LiveMainAdapter(act, listtodo,pulltodocount);
					lv_livetodo.setAdapter(adapter2);
				}
				if (adapter3 != null) {
					adapter3.setList(listdone,pulldonecount);
					adapter3.notifyDataSetChanged();
				} else {
					adapter3 = new LiveMainAdapter(act, listdone,pulldonecount);
					lv_livedone.setAdapter(adapter3);
				}
				
				// Each non-empty list then gets a fresh adapter with its current counter and its
				// empty label is hidden; an empty or null list shows the label.
				if (listdoing != null && listdoing.size() > 0) {
					adapter1 = new LiveMainAdapter(act, listdoing, pulldoingcount);
					lv_livedoing.setAdapter(adapter1);
					tv_emptydoing.setVisibility(View.GONE);
				} else {
					tv_emptydoing.setVisibility(View.VISIBLE);
				}

				if (listtodo != null && listtodo.size() > 0) {
					adapter2 = new LiveMainAdapter(act, listtodo, pulltodocount);
					lv_livetodo.setAdapter(adapter2);
					tv_emptytodo.setVisibility(View.GONE);
				} else {
					tv_emptytodo.setVisibility(View.VISIBLE);
				}

				if (listdone != null && listdone.size() > 0) {
					adapter3 = new LiveMainAdapter(act, listdone, pulldonecount);
					lv_livedone.setAdapter(adapter3);
					tv_emptydone.setVisibility(View.GONE);
				} else {
					tv_emptydone.setVisibility(View.VISIBLE);
				}

				break;
			case 2:
				// Passing true makes the pull views use their timeout callback instead of the
				// normal completion.
				pullToRefreshComolete(true);
				break;
			case 3:
				footToRefreshComolete(false);
				break;
			}
		}
	};

}
