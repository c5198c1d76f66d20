/*
 * Hosts a content view at full width with a fixed-width delete area placed past its right edge,
 * and reveals that area by scrolling the whole row horizontally. Touches arrive through
 * onRequireTouchEvent. Moves drag the offset between 0 and the holder width, and release snaps it
 * open or shut with a Scroller animation that computeScroll plays out frame by frame.
 */
package cn.beldano.enterprise.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import cn.beldano.umlxe.R;

/**
 * A list row that slides left to show its delete area (the view with id "holder"). The list
 * (ListViewCompat) passes the row's touches here; the listener hears when the row opens (2),
 * closes (0) or starts moving (1).
 */
public class SlideView extends LinearLayout {

	public interface OnSlideListener {
		int SLIDE_STATUS_OFF = 0;
		int SLIDE_STATUS_START_SCROLL = 1;
		int SLIDE_STATUS_ON = 2;

		void onSlide(View view, int status);
	}

	private static final int HOLDER_WIDTH_DP = 80;

	private final FrameLayout mViewContent;
	private final Scroller mScroller;
	private final int mHolderWidth;
	private OnSlideListener mOnSlideListener;
	private int mLastX = 0;
	private int mLastY = 0;

	public SlideView(Context context) {
		this(context, null);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mScroller = new Scroller(context);
		// Converts 80 dp to pixels; at density 2 the holder is 160 px wide.
		mHolderWidth = Math.round(HOLDER_WIDTH_DP * context.getResources().getDisplayMetrics().density);
		mViewContent = new FrameLayout(context);
		addView(mViewContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		FrameLayout holder = new FrameLayout(context);
		holder.setId(R.id.holder);
		holder.setBackgroundColor(Color.RED);
		TextView delete = new TextView(context);
		delete.setText("删除");
		delete.setTextColor(Color.WHITE);
		delete.setGravity(Gravity.CENTER);
		holder.addView(delete, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(holder, new LinearLayout.LayoutParams(mHolderWidth, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		mViewContent.getLayoutParams().width = width;
		// Example: a 1080 px slot measures the children across 1240 px with a 160 px holder, but
		// the row reports only 1080, which leaves the holder outside its bounds until scrolled.
		super.onMeasure(MeasureSpec.makeMeasureSpec(width + mHolderWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		setMeasuredDimension(width, getMeasuredHeight());
	}

	public void setContentView(View view) {
		mViewContent.removeAllViews();
		mViewContent.addView(view);
	}

	public void setOnSlideListener(OnSlideListener listener) {
		mOnSlideListener = listener;
	}

	/** Closes the row. */
	public void shrink() {
		if (getScrollX() != 0) {
			smoothScrollTo(0);
		}
	}

	public void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int scrollX = getScrollX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any running snap, so the drag starts from where the row is now.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, OnSlideListener.SLIDE_STATUS_START_SCROLL);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = x - mLastX;
			int deltaY = y - mLastY;
			// Moves that are not clearly horizontal are left alone: deltaX 10 with deltaY 6 is
			// ignored, since 10 is less than 12.
			if (Math.abs(deltaX) < Math.abs(deltaY) * 2) {
				break;
			}
			// Moving the finger left makes deltaX negative and the scroll grow; the result stays
			// between 0 and the holder width.
			int newScrollX = Math.max(0, Math.min(scrollX - deltaX, mHolderWidth));
			scrollTo(newScrollX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The row opens only past three quarters of the holder: with 160 px, a release at 121
			// px snaps open and one at 120 px closes.
			int target = (scrollX - mHolderWidth * 0.75 > 0) ? mHolderWidth : 0;
			smoothScrollTo(target);
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, target == 0 ? OnSlideListener.SLIDE_STATUS_OFF
						: OnSlideListener.SLIDE_STATUS_ON);
			}
			break;
		default:
			break;
		}
		// Stored for every event, down included, so each move is measured from the event before
		// it.
		mLastX = x;
		mLastY = y;
	}

	private void smoothScrollTo(int destX) {
		int scrollX = getScrollX();
		// The duration is 3 ms per pixel, so closing from 160 px takes 480 ms.
		mScroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 3);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
