/*
 * Changes only the notify hooks of PullToRefreshView, so each refresh reaches listeners that
 * receive this subclass. These listeners live in separate fields from the superclass's. Because
 * both hooks are overridden, a listener set through the superclass setters is never called.
 */
package cn.beldano.enterprise.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pull-to-refresh layout of the message and chat lists: pulls work as in
 * PullToRefreshView, but the listeners take this view, and the footer can be hidden.
 */
public class PullToRefreshMsgView extends PullToRefreshView {

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshMsgView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshMsgView view);
	}

	public PullToRefreshMsgView(Context context) {
		super(context);
	}

	public PullToRefreshMsgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	@Override
	protected void notifyHeaderRefresh() {
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	@Override
	protected void notifyFooterRefresh() {
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * GONE also frees the footer's space. The pull-up logic in the superclass does not check this
	 * visibility.
	 */
	public void setvisiblemFooterView(boolean visible) {
		getFooterView().setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
