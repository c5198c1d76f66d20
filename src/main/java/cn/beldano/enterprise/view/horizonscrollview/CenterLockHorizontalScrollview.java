package cn.beldano.enterprise.view.horizonscrollview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip of the views of an adapter (the path of departments the user went down).
 * After setAdapter it scrolls so that the last item, the current level, is centred where the
 * strip allows. Inside a ViewPager (setVp) it keeps the pager from taking its drags.
 */
public class CenterLockHorizontalScrollview extends HorizontalScrollView {

	private final LinearLayout layout;
	private ViewPager vp;

	public CenterLockHorizontalScrollview(Context context) {
		this(context, null);
	}

	public CenterLockHorizontalScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		addView(layout);
	}

	public void setAdapter(Context context, Adapter adapter) {
		layout.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			layout.addView(adapter.getView(i, null, layout));
		}
		post(new Runnable() {
			@Override
			public void run() {
				int count = layout.getChildCount();
				if (count > 0) {
					View last = layout.getChildAt(count - 1);
					smoothScrollTo(last.getLeft() + last.getWidth() / 2 - getWidth() / 2, 0);
				}
			}
		});
	}

	public void setVp(ViewPager vp) {
		this.vp = vp;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (vp != null) {
			int action = ev.getAction();
			vp.requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP
					&& action != MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
}
