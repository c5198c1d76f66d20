/*
 * Lays out a MySideBar at fixed sizes and sends touches at chosen heights, recording each letter
 * its listener reports.
 */
package cn.beldano.um3.toolKits;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MySideBarTest {

	/**
	 * Touches at x 5 with time 0 and no modifier keys; the event is recycled once it has been
	 * dispatched.
	 */
	private static void touch(MySideBar bar, int action, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, 5, y, 0);
		bar.dispatchTouchEvent(e);
		e.recycle();
	}

	/** 27 rows of 10 px (#, A..Z); sliding reports each new letter once, "搜" leads with search. */
	@Test
	public void touchPositionPicksTheLetter() {
		MySideBar bar = new MySideBar(RuntimeEnvironment.getApplication());
		bar.layout(0, 0, 20, 270);
		final List<String> seen = new ArrayList<String>();
		bar.setOnTouchingLetterChangedListener(new MySideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				seen.add(s);
			}
		});
		// At y 15 the touch is in row 1 (15 / 10 = 1), which is A.
		touch(bar, MotionEvent.ACTION_DOWN, 15);
		// y 18 is still in row 1, so A is not reported a second time.
		touch(bar, MotionEvent.ACTION_MOVE, 18);
		// y 265 falls in row 26, which is Z.
		touch(bar, MotionEvent.ACTION_MOVE, 265);
		touch(bar, MotionEvent.ACTION_UP, 265);
		bar.showSearch = true;
		// With search shown there are 28 rows of 10 px, and y 5 falls in row 0, the search entry.
		bar.layout(0, 0, 20, 280);
		touch(bar, MotionEvent.ACTION_DOWN, 5);
		assertEquals("[A, Z, 搜]", seen.toString());
	}
}
