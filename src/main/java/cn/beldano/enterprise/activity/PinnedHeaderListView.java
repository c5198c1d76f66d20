/*
 * Draws one header view over the list and moves it according to what the adapter reports for the
 * first visible row. setPinnedHeader stores the view and requests layout, and onMeasure then
 * measures it with the list's own specs. onLayout puts it at the top and calls
 * controlPinnedHeader, which asks the adapter for a state, lets the adapter fill the header, and
 * then sets headerVisible or shifts the header up. dispatchDraw reads headerVisible. Once a header
 * is set, an adapter must be set before layout, because pinnedAdapter is used without a null
 * check.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {
	private View headerView;
	private PinnedHeaderAdapter pinnedAdapter;
	private int headerWidth;
	private int headerHeight;
	/**
	 * Written by controlPinnedHeader and read by dispatchDraw; it stays true until the adapter
	 * reports state 0.
	 */
	private boolean headerVisible = true;
	
	
	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeader(View header){
		headerView = header;
		requestLayout();
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any non-null adapter passed here must implement PinnedHeaderAdapter, or the cast throws
		// ClassCastException.
		pinnedAdapter = (PinnedHeaderAdapter)adapter;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			// Applies the state again after every layout, because the line above has just reset
			// the header to the top.
			controlPinnedHeader(getFirstVisiblePosition());
		}
	}

	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerView != null && headerVisible) {
			// Drawn after super.dispatchDraw, so it covers the rows beneath it.
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
	
	public void controlPinnedHeader(int pos){
		if (headerView == null) {
			return;
		}
		
		// 0: hidden, 1: visible, 2: pushed up by the next section
		switch (pinnedAdapter.getPinnedHeaderState(pos)) {
		case 0: {
			headerVisible = false;
			break;
		}
		case 1: {
			pinnedAdapter.configurePinnedHeader(headerView, pos, 0);
			headerVisible = true;
			headerView.layout(0, 0, headerWidth, headerHeight);
			break;
		}
		case 2: {
			pinnedAdapter.configurePinnedHeader(headerView, pos, 0);
			headerVisible = true;
			View firstView = getChildAt(0);
			if (firstView != null) {
				int bottom = firstView.getBottom();
				int height = headerView.getHeight();
				int y;
				// Example: a first row whose bottom is at 30 and a header of height 50 give y =
				// -20, so the header spans -20 to 30 and its bottom edge follows that row upward.
				// Once bottom is 50 or more, y stays 0.
				if (bottom < height) {
					y = bottom - height;
				} else {
					y = 0;
				}
				// The header is laid out again only when its offset has changed.
				if (headerView.getTop() != y) {
					headerView.layout(0, y, headerWidth, headerHeight + y);
				}
			}		
			
			
			break;
		}
		
		}
	}
	
	/**
	 * What the list's adapter tells about the header at a first visible position.
	 */
	public interface PinnedHeaderAdapter {
		/** 0: hidden, 1: visible, 2: pushed up by the next section. */
		int getPinnedHeaderState(int position);

		/**
		 * Called with the header and the position before the header is shown in states 1 and 2;
		 * this class always passes 0 as alpha.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}
}
