/*
 * Checks that a VoiceEditText in a bare Robolectric activity keeps typed text, and that a touch at
 * its bottom-right corner, after focus and a draw, opens an iFlytek RecognizerDialog where none
 * was open before.
 */
package com.beldano.mytextedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.iflytek.cloud.ui.RecognizerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A voice input field: typing fills it, and a touch on its voice button opens the recogniser. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEditTextTest {

	@Test
	public void typingWorksAndTheVoiceButtonOpensTheRecogniser() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		VoiceEditText field = new VoiceEditText(a);
		a.setContentView(field);
		// Gives the field 480 by 100 pixel bounds, so the touch at 478,98 lands two pixels inside
		// its bottom-right corner.
		field.layout(0, 0, 480, 100);
		field.setText("会议纪要");
		assertEquals("会议纪要", field.getText().toString());

		field.requestFocus();
		field.draw(new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888)));
		// Shows that focus and drawing alone open no dialog, so the dialog checked below comes
		// from the touch.
		assertNull(ShadowDialog.getLatestDialog());
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with no ACTION_UP, so the dialog must open on the press
		// itself.
		field.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 478, 98, 0));
		assertTrue(ShadowDialog.getLatestDialog() instanceof RecognizerDialog);
	}
}
