/*
 * Lays out three fixed-size views in a FlowLayout built on a plain Application and checks where
 * the wrap happens.
 */
package cn.beldano.um3.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowLayoutTest {

	/** Three 40x20 chips in 100 px: two fit on the first line, the third starts the second. */
	@Test
	public void chipsWrapToTheNextLine() {
		FlowLayout fl = new FlowLayout(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			fl.addView(new View(RuntimeEnvironment.getApplication()), new ViewGroup.MarginLayoutParams(40, 20));
		}
		fl.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		fl.layout(0, 0, 100, fl.getMeasuredHeight());
		// Two rows of 20 px each: 20 + 20 = 40.
		assertEquals(40, fl.getMeasuredHeight());
		assertEquals(40, fl.getChildAt(1).getLeft());
		// Two chips take 40 + 40 = 80 px of the 100, and a third would need 120, so it starts at x
		// 0 one row down.
		assertEquals(0, fl.getChildAt(2).getLeft());
		assertEquals(20, fl.getChildAt(2).getTop());
	}
}
