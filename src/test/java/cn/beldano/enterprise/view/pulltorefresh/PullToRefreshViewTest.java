/*
 * Checks that PullToRefreshView starts a header refresh only when the header is dragged out past
 * its full height, and that it returns to its pull state once the refresh is reported complete.
 * The view is built by hand around a two-row list, laid out at 480 × 800, and driven by the touch
 * sequences that pull sends.
 */
package cn.beldano.enterprise.view.pulltorefresh;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshViewTest {

	private PullToRefreshView view;
	private int refreshes;

	/**
	 * Presses at y = 20, moves halfway and then the full distance, and lets go there, with every
	 * event at time 0.
	 */
	private void pull(int distance) {
		long t = 0;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 20 + distance / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 20 + distance, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 20 + distance, 0));
	}

	@Test
	public void refreshesOnlyWhenTheHeaderWasPulledFullyOut() {
		view = new PullToRefreshView(RuntimeEnvironment.getApplication());
		ListView list = new ListView(view.getContext());
		list.setAdapter(new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		view.addView(list);
		// Called by hand because the view is built in code rather than inflated. Measure and
		// layout follow so the header has a height to read.
		view.onFinishInflate();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		view.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView v) {
				refreshes++;
			}
		});
		int header = view.getHeaderView().getMeasuredHeight();

		// Half the header's height is too short a pull, so no refresh starts.
		pull(header / 2);
		assertEquals(0, refreshes);
		assertEquals(PullToRefreshView.PULL_TO_REFRESH, view.mHeaderState);

		pull(header * 3);
		assertEquals(1, refreshes);
		assertEquals(PullToRefreshView.REFRESHING, view.mHeaderState);

		view.onHeaderRefreshComplete();
		assertEquals(PullToRefreshView.PULL_TO_REFRESH, view.mHeaderState);
	}
}
