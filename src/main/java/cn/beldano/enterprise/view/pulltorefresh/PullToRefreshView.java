package cn.beldano.enterprise.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vertical layout around one list (or scroll view) that adds a header above it and a footer
 * below it. Pulling the list down past its top shows the header; released once the header is
 * fully out, it refreshes and calls OnHeaderRefreshListener. Pulling up past the list's end does
 * the same with the footer and OnFooterRefreshListener. The owner ends a refresh with
 * on{Header,Footer}RefreshComplete or, when no answer came, on{Header,Footer}RefreshTimeout.
 */
public class PullToRefreshView extends LinearLayout {

	/** Header or footer hidden or being pulled, not far enough to refresh yet. */
	public static final int PULL_TO_REFRESH = 2;
	/** Pulled far enough: releasing now starts a refresh. */
	public static final int RELEASE_TO_REFRESH = 3;
	public static final int REFRESHING = 4;

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	/** Header state, one of the constants above. */
	public int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	private int mPullState = PULL_NONE;
	private int mLastMotionY;

	private boolean mEnablePullTorefresh = true;
	private boolean mEnablePullLoadMoreDataStatus = true;

	private LinearLayout mHeaderView;
	private LinearLayout mFooterView;
	private TextView mHeaderTextView;
	private TextView mHeaderUpdateTextView;
	private TextView mFooterTextView;
	private ProgressBar mHeaderProgressBar;
	private ProgressBar mFooterProgressBar;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;

	private AdapterView<?> mAdapterView;
	private ScrollView mScrollView;

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		int minHeight = (int) (60 * getResources().getDisplayMetrics().density);

		mHeaderView = new LinearLayout(getContext());
		mHeaderView.setOrientation(VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setMinimumHeight(minHeight);
		mHeaderProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderTextView = new TextView(getContext());
		mHeaderUpdateTextView = new TextView(getContext());
		mHeaderUpdateTextView.setVisibility(View.GONE);
		mHeaderView.addView(mHeaderProgressBar);
		mHeaderView.addView(mHeaderTextView);
		mHeaderView.addView(mHeaderUpdateTextView);
		mHeaderTextView.setText("下拉刷新");
		mHeaderView.measure(0, 0);
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, 0, params);

		mFooterView = new LinearLayout(getContext());
		mFooterView.setOrientation(HORIZONTAL);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setMinimumHeight(minHeight);
		mFooterProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterTextView = new TextView(getContext());
		mFooterTextView.setText("上拉加载更多");
		mFooterView.addView(mFooterProgressBar);
		mFooterView.addView(mFooterTextView);
		mFooterView.measure(0, 0);
		mFooterViewHeight = mFooterView.getMeasuredHeight();
	}

	/**
	 * The footer goes after the children from the layout, and the first list or scroll view
	 * among them becomes the content that is watched for its top and end.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
		findContentView();
	}

	private void findContentView() {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) v;
				return;
			}
			if (v instanceof ScrollView) {
				mScrollView = (ScrollView) v;
				return;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isRefreshViewScroll(y - mLastMotionY)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			// A touch that no child took (below a short list) comes here without the intercept.
			if (mPullState == PULL_NONE) {
				isRefreshViewScroll(deltaY);
			}
			if (mPullState == PULL_DOWN) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP) {
				footerPrepareToRefresh(deltaY);
			}
			mLastMotionY = y;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN) {
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else if (mPullState == PULL_UP) {
				if (Math.abs(topMargin) >= mHeaderViewHeight + mFooterViewHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			mPullState = PULL_NONE;
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Whether a move of deltaY pixels pulls the header (content at its top, moving down) or the
	 * footer (content at its end, moving up). Nothing is pulled while a refresh runs.
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING) {
			return false;
		}
		if (mAdapterView != null) {
			if (deltaY > 0 && mEnablePullTorefresh) {
				View child = mAdapterView.getChildAt(0);
				if (child == null || (mAdapterView.getFirstVisiblePosition() == 0
						&& child.getTop() >= mAdapterView.getPaddingTop())) {
					mPullState = PULL_DOWN;
					return true;
				}
			} else if (deltaY < 0 && mEnablePullLoadMoreDataStatus) {
				View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
				if (last != null && last.getBottom() <= mAdapterView.getHeight()
						&& mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1) {
					mPullState = PULL_UP;
					return true;
				}
			}
		}
		if (mScrollView != null) {
			View child = mScrollView.getChildAt(0);
			if (deltaY > 0 && mEnablePullTorefresh && mScrollView.getScrollY() == 0) {
				mPullState = PULL_DOWN;
				return true;
			} else if (deltaY < 0 && mEnablePullLoadMoreDataStatus && child != null
					&& child.getMeasuredHeight() <= mScrollView.getHeight() + mScrollView.getScrollY()) {
				mPullState = PULL_UP;
				return true;
			}
		}
		return false;
	}

	/** Half of the finger's move goes to the header. */
	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		float newTopMargin = params.topMargin + deltaY * 0.5f;
		// No pulling the header down again once the pull turned upwards, and the other way round.
		if (deltaY > 0 && mPullState == PULL_UP && Math.abs(params.topMargin) <= mHeaderViewHeight) {
			return params.topMargin;
		}
		if (deltaY < 0 && mPullState == PULL_DOWN && Math.abs(params.topMargin) >= mHeaderViewHeight) {
			return params.topMargin;
		}
		params.topMargin = (int) newTopMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
		return params.topMargin;
	}

	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderTextView.setText("松开后刷新");
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && newTopMargin > -mHeaderViewHeight) {
			mHeaderTextView.setText("下拉刷新");
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	private void footerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (Math.abs(newTopMargin) >= mHeaderViewHeight + mFooterViewHeight
				&& mFooterState != RELEASE_TO_REFRESH) {
			mFooterTextView.setText("松开后加载");
			mFooterState = RELEASE_TO_REFRESH;
		} else if (Math.abs(newTopMargin) < mHeaderViewHeight + mFooterViewHeight) {
			mFooterTextView.setText("上拉加载更多");
			mFooterState = PULL_TO_REFRESH;
		}
	}

	/** Shows the header as refreshing and calls the header listener. */
	public void headerRefreshing() {
		mHeaderState = REFRESHING;
		setHeaderTopMargin(0);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText("正在刷新...");
		notifyHeaderRefresh();
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText("加载中...");
		notifyFooterRefresh();
	}

	protected void notifyHeaderRefresh() {
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	protected void notifyFooterRefresh() {
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void resetHeader() {
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderTextView.setText("下拉刷新");
		mHeaderState = PULL_TO_REFRESH;
	}

	private void resetFooter() {
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterTextView.setText("上拉加载更多");
		mFooterState = PULL_TO_REFRESH;
	}

	/** Ends a header refresh and notes the time in the header. */
	public void onHeaderRefreshComplete() {
		resetHeader();
		mHeaderUpdateTextView.setText("最近更新: "
				+ new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
		mHeaderUpdateTextView.setVisibility(View.VISIBLE);
	}

	/** Ends a header refresh that got no answer; the time of the last update stays. */
	public void onHeaderRefreshTimeout() {
		resetHeader();
	}

	public void onFooterRefreshComplete() {
		resetFooter();
	}

	public void onFooterRefreshTimeOut() {
		resetFooter();
	}

	/** Watches this list for its top and end when it is not a direct child of this layout. */
	public void setExpandnableListView(ExpandableListView listView) {
		mAdapterView = listView;
	}

	public void setEnablePullTorefresh(boolean enable) {
		mEnablePullTorefresh = enable;
	}

	public void setEnablePullLoadMoreDataStatus(boolean enable) {
		mEnablePullLoadMoreDataStatus = enable;
	}

	public View getHeaderView() {
		return mHeaderView;
	}

	public View getFooterView() {
		return mFooterView;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}
}
