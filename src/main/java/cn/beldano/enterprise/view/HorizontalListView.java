/*
 * Lays out every adapter view in one row, left to right, and shifts them all by a scroll offset
 * that the gesture detector changes as the finger drags. fillViews rebuilds all children whenever
 * the adapter is set or reports a change, so each child's index equals its adapter position.
 * onLayout then measures and places them and recomputes the largest offset, which onScroll clamps
 * to.
 */
package cn.beldano.enterprise.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out from left to right (the picked members of a multi-select). It scrolls by
 * dragging and reports taps through the usual item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mScrollX = 0;
	private int mMaxScrollX = 0;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector see the moves and taps that follow it.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// distanceX is the previous point minus the current one, so dragging left grows
				// the offset, which is kept within 0..mMaxScrollX.
				mScrollX = Math.max(0, Math.min(mMaxScrollX, mScrollX + (int) dx));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Rect r = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(r);
					if (r.contains((int) e.getX(), (int) e.getY())) {
						// The child index serves as the position and the id source, which holds
						// because no views are recycled or skipped.
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// A new adapter starts scrolled back to the start.
		mScrollX = 0;
		fillViews();
	}

	private void fillViews() {
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			int w = child.getMeasuredWidth();
			child.layout(x - mScrollX, 0, x - mScrollX + w, child.getMeasuredHeight());
			x += w;
		}
		// Example: three children 100 px wide in a 250 px view give x = 300 and mMaxScrollX = 50.
		mMaxScrollX = Math.max(0, x - (right - left));
		// After items are removed, the old offset can exceed the new maximum; the children already
		// placed are shifted right by the difference instead of being laid out again.
		if (mScrollX > mMaxScrollX) {
			int delta = mScrollX - mMaxScrollX;
			mScrollX = mMaxScrollX;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetLeftAndRight(delta);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The non-short-circuit | makes both the detector and the normal dispatch see every event.
		return mGesture.onTouchEvent(ev) | super.dispatchTouchEvent(ev);
	}
}
