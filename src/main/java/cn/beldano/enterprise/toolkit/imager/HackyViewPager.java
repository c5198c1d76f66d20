/*
 * Wraps the support ViewPager so that errors the parent class raises while deciding whether to
 * intercept a touch can't crash the app.
 */
package cn.beldano.enterprise.toolkit.imager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 应用了相册的ViewPager
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}
	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 忽略父类在触摸拦截时抛出的异常
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves the event to the child views, as if the pager had chosen not
			// to intercept it.
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}
}
