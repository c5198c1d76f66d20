/*
 * Fitting, dragging and pinching all change one shared matrix, so a pinch builds on the current
 * drag and a drag on the current pinch. A refit from setScreen_W or setScreen_H replaces the
 * matrix, and taps go back to IconViewActivity through its mHandler.
 */
package cn.beldano.um3.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import cn.beldano.um3.ui.message.IconViewActivity;

/**
 * The picture of IconViewActivity: fitted to the screen area it is given, moved by dragging,
 * zoomed by pinching; a tap shows or hides the screen's title.
 */
public class DragImageView extends ImageView {

	private IconViewActivity mActivity;
	private int screen_W, screen_H;
	private final Matrix matrix = new Matrix();
	private GestureDetector gesture;
	private ScaleGestureDetector scale;

	public DragImageView(Context context) {
		this(context, null);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The matrix scale type is what makes setImageMatrix take effect.
		setScaleType(ScaleType.MATRIX);
		gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Scroll distances are the previous position minus the current one, so they are
				// negated to move the picture with the finger.
				matrix.postTranslate(-dx, -dy);
				setImageMatrix(matrix);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mActivity != null) {
					mActivity.mHandler.sendEmptyMessage(0);
				}
				return true;
			}
		});
		scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setmActivity(IconViewActivity activity) {
		mActivity = activity;
	}

	public void setScreen_W(int w) {
		screen_W = w;
		fit();
	}

	public void setScreen_H(int h) {
		screen_H = h;
		fit();
	}

	/** Scales the picture to the screen width and centres it in the given area. */
	private void fit() {
		Drawable d = getDrawable();
		// Nothing happens until a drawable is set and both screen sizes are positive, so the fit
		// applies only after both setters have run.
		if (d == null || screen_W <= 0 || screen_H <= 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		// The smaller ratio fits both sides. A 540x400 picture in a 1080x1600 area gives min(2, 4)
		// = 2, so it becomes 1080x800 and is moved down by (1600 - 800) / 2 = 400.
		float s = Math.min((float) screen_W / d.getIntrinsicWidth(), (float) screen_H / d.getIntrinsicHeight());
		matrix.setScale(s, s);
		matrix.postTranslate((screen_W - d.getIntrinsicWidth() * s) / 2, (screen_H - d.getIntrinsicHeight() * s) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, and returning true keeps the gesture's later events
		// coming here.
		scale.onTouchEvent(event);
		gesture.onTouchEvent(event);
		return true;
	}
}
