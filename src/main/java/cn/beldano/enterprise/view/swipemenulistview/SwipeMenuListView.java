/*
 * A ListView whose rows can slide sideways to show a menu. setAdapter wraps the caller's adapter
 * in a SwipeMenuAdapter. onTouchEvent sorts each gesture into a horizontal swipe, which it
 * forwards to the touched SwipeItemView, or a vertical scroll, which it leaves to the list.
 * touchedItem and touchedPosition persist across gestures so that one open row is tracked, and a
 * down elsewhere closes that row first.
 */
package cn.beldano.enterprise.view.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.beldano.enterprise.db.bean.DeviceBean;

public class SwipeMenuListView extends ListView {
	
	private int maxVerticalDistance = 5; // dp
	private int maxHorizontalDistance = 3; // dp

	private float downX; 			//点下时候的X
	private float downY;			//点下时候的Y
	private int swipeMode; 			//SWIPE_MODE_DEFAULT = 0//SWIPE_MODE_HORIZEN = 1// SWIPE_MODE_VERTICAL = 2://根据垂直的距离判断
	
	private Interpolator closeInterpolator;		//关Menu用的插值器
	private Interpolator openInterpolator;		//开Menu用的插值器

	SwipeItemView touchedItem;				//被点击的目标item
	private int touchedPosition; 			// 被点击的位置
	private OnSwipeListener swipeListener;	//滑动监听接口
	SwipeMenuCreator menuCreator;				//菜单生成器
	OnMenuItemClickListener menuItemClickListener;	//滑动菜单上子项的接口，带参数

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDefaults();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	public SwipeMenuListView(Context context) {
		super(context);
		initDefaults();
	}

	/**
	 * Must run once, after super: it overwrites the dp thresholds with pixels, so a second call
	 * would convert them again. At density 2, 3 dp becomes 6 px and 5 dp becomes 10 px.
	 */
	private void initDefaults() {
		maxHorizontalDistance = dpToPx(maxHorizontalDistance);
		maxVerticalDistance = dpToPx(maxVerticalDistance);
		swipeMode = 0;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The list keeps the wrapper, so getAdapter returns it rather than the adapter passed in.
		super.setAdapter(new SwipeMenuAdapter(this, getContext(), adapter));
	}

	public void setCloseInterpolator(Interpolator interpolator) {
		closeInterpolator = interpolator;
	}
	
	public void setOpenInterpolator(Interpolator interpolator) {
		openInterpolator = interpolator;
	}

	public Interpolator getOpenInterpolator() {
		return openInterpolator;
	}

	public Interpolator getCloseInterpolator() {
		return closeInterpolator;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
			
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// Without a tracked row, only a down can start a swipe; other events go straight to the
		// list.
		if (ev.getAction() != MotionEvent.ACTION_DOWN && touchedItem == null) {
			return super.onTouchEvent(ev);
		}
		ev.getActionMasked();
		switch (ev.getAction()) {
		
			case MotionEvent.ACTION_DOWN:
				int oldPosition = touchedPosition;
				downX = ev.getX();
				downY = ev.getY();
				swipeMode = 0;
				
				touchedPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
				
				// A down on the row whose menu is already open goes to that row in swipe mode, so
				// the list never sees it.
				if (touchedPosition == oldPosition && touchedItem != null && touchedItem.isOpen()) {
					swipeMode = 1;
					touchedItem.onSwipe(ev);
					return true;
				}
				
				View view = getChildAt(touchedPosition - getFirstVisiblePosition());
				
				// A down anywhere else only closes the open menu, and this gesture then stays a
				// plain list touch.
				if (touchedItem != null && touchedItem.isOpen()) {
					touchedItem.smoothCloseMenu();
					touchedItem = null;
					return super.onTouchEvent(ev);
				}
				touchedItem = null;
				// Device rows (the DeviceBean items of the message list) never swipe.
				if (touchedPosition != INVALID_POSITION
						&& getAdapter().getItem(touchedPosition) instanceof DeviceBean) {
					return super.onTouchEvent(ev);
				}
	
				if (view instanceof SwipeItemView) {
					touchedItem = (SwipeItemView) view;
				}
				if (touchedItem != null) {
					touchedItem.onSwipe(ev);
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				float dy = Math.abs((ev.getY() - downY));
				float dx = Math.abs((ev.getX() - downX));
				
				if (swipeMode == 1) {
					if (touchedItem != null) {
						touchedItem.onSwipe(ev);
					}
					// Drops the pressed highlight and passes the move on as a cancel, so the list
					// stops its own press and scroll tracking while the row moves.
					getSelector().setState(new int[] { 0 });
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					return true;
				} else if (swipeMode == 0) {
					// Vertical is tested first, so a move past both limits counts as a scroll. At
					// density 2, dx 8 px with dy 4 px picks horizontal; dy 12 px picks vertical
					// whatever dx is.
					if (Math.abs(dy) > maxVerticalDistance) {
						swipeMode = 2;
					} else if (dx > maxHorizontalDistance) {
						swipeMode = 1;
						if (swipeListener != null) {
							swipeListener.onSwipeStart(touchedPosition);
						}
					}
				}
				
				break;

			case MotionEvent.ACTION_UP:
				
				if (swipeMode == 1) {
					if (touchedItem != null) {
						touchedItem.onSwipe(ev);
						if (!touchedItem.isOpen()) {
							// A menu that ended closed stops being tracked; an open one stays
							// tracked for the next down.
							touchedPosition = -1;
							touchedItem = null;
						}
					}
					if (swipeListener != null) {
						swipeListener.onSwipeEnd(touchedPosition);
					}
					// Sent as a cancel, the up is not also taken as a click on the row.
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					return true;
				}
				break;
		}
	
		return super.onTouchEvent(ev);
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getContext().getResources().getDisplayMetrics());
	}
	
	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.menuItemClickListener = onMenuItemClickListener;
	}

	public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
		this.swipeListener = onSwipeListener;
	}

	/**
	 * Tap on button index of the menu of the row at position. Returning true keeps the menu open.
	 */
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/** A row's horizontal drag begins and ends; onSwipeEnd gets -1 when the row stayed closed. */
	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}
	
}
