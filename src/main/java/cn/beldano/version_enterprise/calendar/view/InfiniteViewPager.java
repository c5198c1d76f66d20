/*
 * Makes a ViewPager seem endless by mapping logical items onto raw positions far into the
 * adapter's range and back again. setCurrentItem adds getOffsetAmount to the item wrapped by the
 * adapter's count. For a CalendarPagerAdapter the offset is non-zero, and getCurrentItem reduces
 * the raw position modulo its real count. Every touch event also goes to a gesture detector.
 */
package cn.beldano.version_enterprise.calendar.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.beldano.version_enterprise.calendar.calendar.CalendarPagerAdapter;

/**
 * A simple infinite ViewPager
 *
 *
 */
public class InfiniteViewPager extends ViewPager implements View.OnTouchListener {

    public static boolean loopEnabled = false;
    private GestureDetectorCompat gestureDetector;

    public InfiniteViewPager(Context context) {
        super(context);
        gestureDetector = new GestureDetectorCompat(context, new PagerGestureListener(this, this));
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetectorCompat(context, new PagerGestureListener(this, this));
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Jumping to item 0 lands on the offset, and the count check avoids a modulo by zero.
        if (adapter != null && adapter.getCount() > 0)
            setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Needs an adapter with a non-zero count. With a real count of 7 the offset is 700, so
        // item 3 goes to raw position 703 when getCount() exceeds 3.
        super.setCurrentItem(getOffsetAmount() + (item % getAdapter().getCount()), smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        int position = super.getCurrentItem();
        // Raw position 703 with a real count of 7 reads back as 3.
        if (getAdapter() instanceof CalendarPagerAdapter)
            return position % ((CalendarPagerAdapter) getAdapter()).getRealCount();
        else
            return super.getCurrentItem();
    }

    // Starts 100 rounds in, so the pager can also scroll backwards from the first item
    private int getOffsetAmount() {
        if (getAdapter() instanceof CalendarPagerAdapter)
            return ((CalendarPagerAdapter) getAdapter()).getRealCount() * 100;
        else
            return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            gestureDetector.onTouchEvent(motionEvent);
            return super.onTouchEvent(motionEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
