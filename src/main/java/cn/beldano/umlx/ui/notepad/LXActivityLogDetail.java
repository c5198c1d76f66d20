/*
 * Shows one stored log with its attachments and comments, and for a colleague's log lets the user
 * like it or open the comment screen. onCreate fills the view from the intent's log and the local
 * attachment rows. onResume registers this screen with both review buses under getMyName(), shows
 * the stored comments and asks the server for the list; onPause unregisters. The listener methods
 * keep only replies for this log's id and post numbered messages to hd, which reloads the list or
 * shows a failure on the thread that created the activity.
 */
package cn.beldano.umlx.ui.notepad;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.bean.notepad.LXLogReViewBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogReView;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogReViewList;
import cn.beldano.umlx.ui.adapter.DailyLogReviewAdapter;
import cn.beldano.umlx.ui.adapter.DialyLogEnclosureAdapter;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志详情：LXActivityLogEdit_TYPE 1 my own log (edit), 2 a colleague's log (like, comment), with
 * the log as "data". Likes and comments go by 123/6 and are listed from 123/7.
 */
public class LXActivityLogDetail extends BaseActivity implements LXProtocol_LogReView.LogReViewListener,
		LXProtocol_LogReViewList.LogReViewListListener {

	/**
	 * Values of the LXActivityLogEdit.TYPE extra read in onCreate; when the extra is missing the
	 * screen treats the log as TYPE_OWN.
	 */
	public static final int TYPE_OWN = 1;
	public static final int TYPE_COLLEAGUE = 2;

	TitlePanel tp;
	Panel p;
	/**
	 * Starts as the intent's copy. loadReviews swaps it for the database row with the same id when
	 * one exists, so the counts shown come from that row.
	 */
	LXLogBean log;
	int type;
	/**
	 * Both lists are the objects handed to the adapters in onCreate, so they are cleared and
	 * refilled in place and never replaced.
	 */
	private List<LXLogEnclosureBean> enclosures = new ArrayList<LXLogEnclosureBean>();
	private List<LXLogReViewBean> reviews = new ArrayList<LXLogReViewBean>();
	private DialyLogEnclosureAdapter enclosureAdapter;
	private DailyLogReviewAdapter reviewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra(LXActivityLogEdit.TYPE, TYPE_OWN);
		log = (LXLogBean) getIntent().getSerializableExtra("data");
		// Without a log there is nothing to show; returning before layout keeps the view code
		// below from running on a screen that is finishing.
		if (log == null) {
			UIToolKit.showToastShort(context, "加载数据错误！");
			finish();
			return;
		}
		layout(R.layout.lx_activity_log_detail);
		tp = new TitlePanel(this);
		tp.setTtile("日志详情");
		p = new Panel(this);
		enclosureAdapter = new DialyLogEnclosureAdapter(this, 0, enclosures);
		p.mListEnclosure.setAdapter(enclosureAdapter);
		reviewAdapter = new DailyLogReviewAdapter(this, 0, reviews);
		p.mListReview.setAdapter(reviewAdapter);
		// An own log gets an edit button and loses the like and comment buttons; their listeners
		// are still set below, but the views stay hidden.
		if (type == TYPE_OWN) {
			tp.doRight(true);
			tp.setRightTitle("编辑");
			tp.right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent edit = new Intent(context, LXActivityLogEdit.class);
					edit.putExtra(LXActivityLogEdit.TYPE, LXActivityLogEdit.TYPE_EDIT);
					edit.putExtra("data", log);
					startActivity(edit);
					// The detail screen closes once the editor is started, so the editor takes its
					// place.
					finish();
				}
			});
			p.hide(p.mTextZan);
			p.hide(p.mTextReview);
		}
		p.mTextZan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A like is a review with empty text and reviewType 1, sent from the current user
				// (umid) to the log's author (log.getUmid()); the reply comes to onLogReView(int,
				// LXLogReViewBean).
				LXLogReViewBean zan = new LXLogReViewBean();
				zan.setOrgId(log.getOrgId());
				zan.setDailylogId(log.getDailylogid());
				zan.setReview("");
				zan.setReviewType(1);
				zan.setUmid(umid);
				zan.setToUmid(log.getUmid());
				app.logBus.review.review(zan);
			}
		});
		p.mTextReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent review = new Intent(context, LXActivityLogReview.class);
				review.putExtra(LXActivityLogReview.TYPE, LXActivityLogReview.TYPE_LOG_REVIEW_EDIT);
				// The comment screen is started without waiting for a result; new comments appear
				// when onResume reloads the list on return.
				review.putExtra("id", "" + log.getId());
				startActivity(review);
			}
		});
		p.mTextCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent list = new Intent(context, LXActivityReviewDetail.class);
				list.putExtra("id", log.getId());
				startActivity(list);
			}
		});
		showLog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replies are handled only between onResume and onPause, so any that arrive while the
		// screen is hidden are not shown.
		app.logBus.review.event.put(getMyName(), this);
		app.logBus.reviewList.event.put(getMyName(), this);
		// The stored comments are shown at once; the server's reply later posts message 0 and
		// loadReviews runs again.
		loadReviews();
		app.logBus.reviewList.getReViewList(log.getDailylogid());
	}

	@Override
	protected void onPause() {
		app.logBus.review.event.remove(getMyName());
		app.logBus.reviewList.event.remove(getMyName());
		super.onPause();
	}

	private void showLog() {
		// userId is used as the author's phone. The staff name for that phone in the log's
		// organisation is shown, and the raw userId when no name is found.
		String name = StaffInforBeanDao.queryNameByPhone(log.getUserId(), log.getOrgId());
		p.text(p.mTextName, StringToolKit.notBlank(name) ? name : log.getUserId());
		p.text(p.mTextDate, StringToolKit.Long2Word(log.getCreateDate()));
		p.text(p.mTextTitle, log.getTitle());
		p.text(p.mTextContent, log.getContent());
		if (StringToolKit.notBlank(log.getAddr())) {
			p.text(p.mTextLocation, log.getAddr());
		} else {
			p.hide(p.mTextLocation);
		}
		enclosures.clear();
		// sqlEscapeString quotes the id, e.g. {A1} becomes '{A1}', so ids with braces or quotes
		// still form a valid where clause.
		enclosures.addAll(MyApp.db.findAllByWhere(LXLogEnclosureBean.class,
				"dailylogid = " + DatabaseUtils.sqlEscapeString(log.getDailylogid())));
		enclosureAdapter.notifyDataSetChanged();
		// This runs after notifyDataSetChanged, so the list's height is set from the new rows.
		p.setListViewHeightBasedOnChildren(p.mListEnclosure);
	}

	/** Comments and likes of this log as stored from 123/7, with the counts of the log row. */
	private void loadReviews() {
		reviews.clear();
		// Only reviewType 2 rows are listed. Likes sent by this screen use reviewType 1, so they
		// appear only in the counts line.
		reviews.addAll(MyApp.db.findAllByWhere(LXLogReViewBean.class,
				"dailylogId = " + DatabaseUtils.sqlEscapeString(log.getDailylogid()) + " and reviewType = 2"));
		reviewAdapter.notifyDataSetChanged();
		p.setListViewHeightBasedOnChildren(p.mListReview);
		// The log row is read again by id, so the like and comment counts come from the database
		// rather than the intent's copy; if no row exists, the old copy is kept.
		LXLogBean stored = MyApp.db.findById(log.getId(), LXLogBean.class);
		if (stored != null) {
			log = stored;
		}
		p.text(p.mTextCount, "赞 " + log.getZancount() + "  点评 " + log.getPingcount());
	}

	@Override
	public void onLogReView(int result, LXLogReViewBean bean) {
		// Replies for other logs are ignored. For example, result 0 for this log posts 1, and the
		// list is requested again.
		if (bean != null && log.getDailylogid().equals(bean.getDailylogId())) {
			hd.sendEmptyMessage(result == 0 ? 1 : 2);
		}
	}

	@Override
	public void onLogReView(String dailyLogId, List<LXLogReViewBean> beans) {
		// The delivered beans are not read here; a match only makes loadReviews read the database
		// again.
		if (beans != null && log.getDailylogid().equals(dailyLogId)) {
			hd.sendEmptyMessage(0);
		}
	}

	/** 0 the list arrived, 1 a like was saved (the list is asked again), 2 it failed. */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The listener methods post here so that every view update runs on the thread that
			// created the activity.
			switch (msg.what) {
			case 0:
				loadReviews();
				break;
			case 1:
				// After a like is saved, the list is fetched again; when it arrives, message 0
				// redraws both the list and the counts.
				app.logBus.reviewList.getReViewList(log.getDailylogid());
				break;
			case 2:
				UIToolKit.showToastShort(context, "操作失败");
				break;
			}
		}
	};

	public class Panel extends BasePanel {
		TextView mTextName = loadText(R.id.name_text_activity_log_detail);
		TextView mTextDate = loadText(R.id.date_text_activity_log_detail);
		TextView mTextTitle = loadText(R.id.title_text_activity_log_detail);
		TextView mTextContent = loadText(R.id.content_text_activity_log_detail);
		TextView mTextLocation = loadText(R.id.location_text_activity_log_detail);
		ListView mListEnclosure = loadList(R.id.enclosure_list_activity_log_detail);
		TextView mTextCount = loadText(R.id.count_text_activity_log_detail);
		TextView mTextZan = loadText(R.id.zan_text_activity_log_detail);
		TextView mTextReview = loadText(R.id.review_text_activity_log_detail);
		ListView mListReview = loadList(R.id.review_list_activity_log_detail);

		public Panel(Activity act) {
			super(act);
		}
	}
}
