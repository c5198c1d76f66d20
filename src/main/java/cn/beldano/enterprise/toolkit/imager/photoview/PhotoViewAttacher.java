/*
 * Attaches to one ImageView, takes over its touch events and drives its image matrix. The shown
 * matrix is mBaseMatrix, which fits the drawable centred inside the padding, followed by
 * mSuppMatrix, which holds the user's zoom and pan; applyMatrix joins them into mDrawMatrix and
 * sets it on the view. Pinch, double tap and drag change only mSuppMatrix. update rebuilds the
 * base and clears the zoom; it runs at construction and whenever the view changes size. Taps and
 * long presses go to listeners set by the caller.
 */
package cn.beldano.enterprise.toolkit.imager.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: pinch to scale, drag to move, double tap to zoom in or back,
 * single tap reported as a photo tap (relative x and y in the picture), long press passed on.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	/**
	 * Pinch zoom is kept between 1, the fitted size, and this value.
	 */
	private static final float MAX_SCALE = 3f;

	private final ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private OnPhotoTapListener mPhotoTapListener;
	private View.OnLongClickListener mLongClickListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		// This replaces any touch listener the view had. The scale type must be MATRIX, or
		// setImageMatrix has no effect.
		mImageView.setOnTouchListener(this);
		mImageView.addOnLayoutChangeListener(this);
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mPhotoTapListener != null) {
					RectF r = getDisplayRect();
					// A tap inside the shown picture reports fractions of its width and height.
					// For example, a tap at x 150 on a picture drawn from 100 to 300 gives 0.25. A
					// tap outside the picture, or with no drawable, reports 0, 0.
					if (r != null && r.contains(e.getX(), e.getY())) {
						mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - r.left) / r.width(),
								(e.getY() - r.top) / r.height());
					} else {
						mPhotoTapListener.onPhotoTap(mImageView, 0, 0);
					}
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above 1.01 resets to the fitted view. Otherwise the tap doubles the
				// size around the tap point.
				if (getScale() > 1.01f) {
					mSuppMatrix.reset();
				} else {
					mSuppMatrix.postScale(2f, 2f, e.getX(), e.getY());
				}
				applyMatrix();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Dragging moves the picture only while it is zoomed in. dx and dy are the
				// distances from the previous event to this one, so they are negated to make the
				// picture follow the finger.
				if (getScale() > 1.01f) {
					mSuppMatrix.postTranslate(-dx, -dy);
					applyMatrix();
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mLongClickListener != null) {
					mLongClickListener.onLongClick(mImageView);
				}
			}
		});
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// The factor is clamped so the total zoom stays between 1 and MAX_SCALE.
						// At zoom 2.5 a factor of 1.5 would give 3.75, so f becomes 3 / 2.5 = 1.2
						// and the zoom ends at exactly 3.
						float f = detector.getScaleFactor();
						float s = getScale() * f;
						if (s < 1f) {
							f = 1f / getScale();
						} else if (s > MAX_SCALE) {
							f = MAX_SCALE / getScale();
						}
						mSuppMatrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
						applyMatrix();
						return true;
					}
				});
		// The view may not be laid out yet. In that case the base stays identity, and the later
		// change in size calls update again.
		update();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mLongClickListener = listener;
	}

	/** Fits the current drawable into the view again and drops any zoom. */
	public void update() {
		Drawable d = mImageView.getDrawable();
		// Padding is left out because ImageView applies the padding offset itself when drawing.
		int vw = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		int vh = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		// Without a drawable, a laid-out view or a positive intrinsic size, the base stays
		// identity. A ColorDrawable, for one, reports -1.
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// CENTER scales evenly so the whole picture fits, then centres it. A 400 by 200 image
			// in a 200 by 200 view is scaled by 0.5 and moved down 50.
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/**
	 * Reads only the x scale of mSuppMatrix, so 1 means fitted. Every scale here uses the same
	 * factor for x and y, so y matches.
	 */
	private float getScale() {
		float[] v = new float[9];
		mSuppMatrix.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	/**
	 * The drawable's intrinsic bounds mapped through mDrawMatrix, which is where the picture is
	 * drawn. Null when there is no drawable.
	 */
	private RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.mapRect(r);
		return r;
	}

	private void applyMatrix() {
		// The base comes first and the user part second, so zoom and pan act in view coordinates
		// after the fit.
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDrawMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Both detectors get every event, the scale detector first. Returning true takes the whole
		// gesture, so the view's own touch handling never runs.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom) {
		// Only a change in width or height refits the picture. A move that keeps the same size
		// keeps the current zoom.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			update();
		}
	}
}
