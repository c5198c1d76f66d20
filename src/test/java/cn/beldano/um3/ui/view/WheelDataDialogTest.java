/*
 * Opens WheelDataDialog on 31 January 2015 with flag 7, moves the month wheel and reads the
 * listener's result.
 */
package cn.beldano.um3.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.su.wheelview.WheelView;

import cn.beldano.umlxe.R;

/** The date wheel returns the date picked; the day wheel follows the length of the month. */
@RunWith(RobolectricTestRunner.class)
public class WheelDataDialogTest {

	@Test
	public void pickerReturnsTheChosenDate() {
		// A one-element array, so the anonymous listener can write its result back.
		final String[] picked = new String[1];
		WheelDataDialog d = new WheelDataDialog(RuntimeEnvironment.getApplication(), new InputDialog.OnFinishListener() {
			@Override
			public void Finish(int flag, String result, long timeRange) {
				picked[0] = flag + ":" + result;
			}
		}, 7);
		// Starting on the 31st means the day has to be clamped when the month changes.
		d.setData("2015-01-31");
		d.show();
		Dialog shown = ShadowDialog.getLatestDialog();
		((WheelView) shown.findViewById(R.id.month)).setCurrentItem(1); // February
		shown.findViewById(R.id.btn_sure).performClick();
		// February 2015 has 28 days, so day 31 becomes 28, and the flag comes back as 7.
		assertEquals("7:2015-02-28", picked[0]);
	}
}
