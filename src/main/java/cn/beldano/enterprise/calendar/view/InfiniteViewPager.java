/*
 * Wraps ViewPager so that page positions are shifted into the middle of the adapter's range, which
 * lets the user swipe both ways from the first page, and feeds every touch to a gesture detector.
 * When the adapter is an InfinitePagerAdapter, setCurrentItem adds an offset of 100 times the real
 * page count and getCurrentItem reduces the stored position modulo that count, so callers only see
 * real positions. Vertical drags act on the shared CaldroidActivity.act instance: a downward pull
 * on a non-main page reloads the calendar, and an upward drag on the main page opens the one-week
 * view. A timestamp kept in the listener links these two actions.
 */
package cn.beldano.enterprise.calendar.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.beldano.enterprise.calendar.CaldroidActivity;
import cn.beldano.enterprise.calendar.calendar.InfinitePagerAdapter;
import cn.beldano.umlxe.R;

public class InfiniteViewPager extends ViewPager implements View.OnTouchListener {

	private GestureDetectorCompat mGestureDetector;
    /**
     * Set to true when a downward pull starts a calendar reload; it is static and public so other
     * classes can read it.
     */
    public static boolean isViewpagerScrollInitCaldroid = false;

    public InfiniteViewPager(Context context) {
        super(context);
        // Both constructors build the detector, so onTouchEvent and onTouch can always pass events
        // to it.
        mGestureDetector = new GestureDetectorCompat(context,
                new MyFragmentGestureListener(this));
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetectorCompat(context,
                new MyFragmentGestureListener(this));
    }

    /**
     * Override setAdapter and set the current item to the offset computed based on the actual position
     * @param adapter
     */
    @Override
    public void setAdapter(PagerAdapter adapter){
        super.setAdapter(adapter);
        // An empty adapter is skipped because setCurrentItem takes the item modulo the adapter
        // count, and a count of zero would throw.
        if (adapter != null && adapter.getCount() > 0)
            setCurrentItem(0);
    }

    /**
     * Override the set current item. The position is passed into the super as the original position plus the offset.
     * @param item
     */
    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // With a plain adapter the offset is 0, so for a count of 5 an item of 7 becomes page 2.
        // The adapter must be set and non-empty before this is called.
        super.setCurrentItem(getOffsetAmount() + (item % getAdapter().getCount()), smoothScroll);
    }

    /**
     * Override the getCurrent Item. This position is the actual item position which is the offset position modulo the actualCount
     */
    @Override
    public int getCurrentItem() {
        int position = super.getCurrentItem();
        if (getAdapter() instanceof InfinitePagerAdapter) {
            // The offset is a multiple of the real count, so it drops out here: with a real count
            // of 12, a stored position of 1203 gives 3.
            return position % ((InfinitePagerAdapter) getAdapter()).getRealCount();
        }
        return super.getCurrentItem();
    }

    /**
     * Helper method to get the offset amount which will be added to the original position.
     */
    private int getOffsetAmount() {
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infAdapter = (InfinitePagerAdapter) getAdapter();

            // A multiple of the real count keeps the offset page aligned with page 0, and 100
            // copies leave room to swipe backwards.
            return infAdapter.getRealCount() * 100 ;

        } else {

            return 0;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {  
    	boolean b=false;
    		try{
    			// The detector sees the event before the pager handles it. If either call throws,
    			// the exception is printed and false is returned.
    			mGestureDetector.onTouchEvent(event);
    			b=super.onTouchEvent(event);  
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		return b;
         
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Used when this pager is registered as the touch listener of another view, so that view's
        // drags are checked for the same gestures.
        return mGestureDetector.onTouchEvent(event);
    }
    
    /**
     * gestureHandled limits each gesture to at most one reload or week-view action, and onDown
     * clears it when a new touch begins.
     */
    class MyFragmentGestureListener extends GestureDetector.SimpleOnGestureListener {

        private long timeDelay = 0;
        private boolean gestureHandled = false;
        private View mView;

        public MyFragmentGestureListener(View view) {
            mView = view;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            gestureHandled = false;
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        	if (CaldroidActivity.act != null) {
        		if (!CaldroidActivity.act.isCalendarMainPage) {
					// A downward pull means the finger moved less than 30 px sideways and more
					// than 20 px down; screen y grows downward.
					if (Math.abs(e2.getX() - 
        					e1.getX()) < 30 && (e2.getY() - e1.getY()) > 20 ) {
						// The calendar pager's current item selects the page view, and the reload
						// only fires when that page's list is scrolled to its top.
						int num = CaldroidActivity.act.calendarViewPager.getCurrentItem();
						View mViewDef = CaldroidActivity.act.pagerViews.get(num);
						ListView mListView = mViewDef.findViewById(R.id.calendarListView);
 	
						int mPosition = mListView.getFirstVisiblePosition(); 
						if (mPosition == 0 && !gestureHandled) {
							gestureHandled = true;
							isViewpagerScrollInitCaldroid = true;
							//刷新数据
							CaldroidActivity.act.initCaldroid(false, false, true, true, false);
							// Records when the reload happened, so an upward drag in the next two
							// seconds does not also open the week view.
							timeDelay = System.currentTimeMillis();//点击刷新后 并且滑动上滑两秒之内不再请求了LoadOneWeek
						}
						
						
					}
				}else{
					if (CaldroidActivity.act.isCalendarMainPage) {
						if (Math.abs(e2.getX() - 
	        					e1.getX()) < 20 && (e2.getY() - e1.getY()) < -30 && !gestureHandled) {
							gestureHandled = true;
							// For example, a drag 1500 ms after a reload is skipped and timeDelay
							// is reset to 0, so the next drag opens the view; a drag after 2500 ms
							// opens it at once.
							if (!(System.currentTimeMillis()-timeDelay < 2*1000)) {
								CaldroidActivity.act.initOneWeekFragment(false, false, true, true);
							}else {
								timeDelay = 0;
							}
						}
					}
				}

        	}
            // Returning false means the detector never consumes the event, so horizontal paging
            // still works.
            return false;
        }

    }
}
