/*
 * Lays out a list row as two children side by side: the content view, and the menu directly to its
 * right. The single offset field shifts both children left at once. onSwipe sets offset straight
 * from finger moves, clamped between 0 and the menu width. On release, one of two Scrollers
 * animates offset to the menu width or to 0, and computeScroll feeds each animation step back into
 * setOffset. state changes when an animation starts, so isOpen is true from the start of opening.
 * onSwipe needs ACTION_DOWN before any move, because moves are measured from downX.
 */
package cn.beldano.enterprise.view.swipemenulistview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.Scroller;

/**
 * One row of a SwipeMenuListView: the adapter's view, with its SwipeMenuView to the right of
 * it. Dragging the row to the left moves the menu in; released past half the menu's width the
 * menu opens fully, otherwise it closes.
 */
class SwipeItemView extends ViewGroup {

	private static final int STATE_CLOSE = 0;
	private static final int STATE_OPEN = 1;

	private View contentView;
	private final SwipeMenuView menuView;
	private final Scroller scroller;
	private final Scroller closeScroller;
	private int state = STATE_CLOSE;
	private float downX;
	/** How far the row is moved to the left, 0 to the menu's width. */
	private int offset;

	SwipeItemView(View contentView, SwipeMenuView menuView, Interpolator closeInterpolator,
			Interpolator openInterpolator) {
		super(contentView.getContext());
		this.contentView = contentView;
		this.menuView = menuView;
		menuView.setItemView(this);
		// There are separate Scrollers for opening and closing so each can use its own
		// interpolator. Starting one animation force-finishes the other.
		scroller = openInterpolator != null ? new Scroller(getContext(), openInterpolator) : new Scroller(getContext());
		closeScroller = closeInterpolator != null ? new Scroller(getContext(), closeInterpolator)
				: new Scroller(getContext());
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(contentView);
		addView(menuView);
	}

	View getContentView() {
		return contentView;
	}

	/** Puts another content view in (a recycled row) and closes the menu at once. */
	void setContentView(View view) {
		if (view != contentView) {
			removeView(contentView);
			contentView = view;
			// The new view goes in at index 0, so the child order stays content first, menu
			// second.
			addView(contentView, 0);
		}
		// Stops any animation still running on a recycled row. Without this, a later frame would
		// reapply the old row's offset to new content.
		scroller.forceFinished(true);
		closeScroller.forceFinished(true);
		state = STATE_CLOSE;
		setOffset(0);
	}

	void setPosition(int position) {
		menuView.setPosition(position);
	}

	boolean isOpen() {
		return state == STATE_OPEN;
	}

	void onSwipe(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves left. If the menu is already open and 200 px wide, a
			// 50 px move to the right gives -50 + 200 = 150.
			int dis = (int) (downX - event.getX());
			if (state == STATE_OPEN) {
				dis += menuView.getWidth();
			}
			setOffset(Math.max(0, Math.min(dis, menuView.getWidth())));
			break;
		case MotionEvent.ACTION_UP:
			// With a 200 px menu, an offset of 101 opens the menu and an offset of 100 closes it.
			if (offset > menuView.getWidth() / 2) {
				smoothOpenMenu();
			} else {
				smoothCloseMenu();
			}
			break;
		}
	}

	void smoothOpenMenu() {
		state = STATE_OPEN;
		closeScroller.forceFinished(true);
		scroller.startScroll(offset, 0, menuView.getWidth() - offset, 0, 350);
		postInvalidate();
	}

	void smoothCloseMenu() {
		state = STATE_CLOSE;
		scroller.forceFinished(true);
		closeScroller.startScroll(offset, 0, -offset, 0, 350);
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		// Runs while the row draws. Each animation start finishes the other Scroller, so at most
		// one of them is still running here.
		if (scroller.computeScrollOffset()) {
			setOffset(scroller.getCurrX());
			postInvalidate();
		} else if (closeScroller.computeScrollOffset()) {
			setOffset(closeScroller.getCurrX());
			postInvalidate();
		}
	}

	private void setOffset(int offset) {
		this.offset = offset;
		// Offset is applied only in onLayout, so a new layout pass is needed.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = contentView.getMeasuredWidth();
		}
		int height = contentView.getMeasuredHeight();
		// With an unspecified width, the menu takes the sum of its buttons' widths. Its height is
		// forced to the content's height.
		menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// For example, width 720 and offset 200 place the content at -200..520 and a 200 px menu
		// at 520..720.
		contentView.layout(-offset, 0, width - offset, height);
		menuView.layout(width - offset, 0, width - offset + menuView.getMeasuredWidth(), height);
	}
}
