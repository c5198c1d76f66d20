/*
 * Square image view with rounded corners and an optional centred text on top. onMeasure forces
 * equal sides, and onDraw clips only the image to a rounded rectangle of radius roundx; the text
 * is drawn after the clip is lifted.
 */
package cn.beldano.enterprise.toolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Square ImageView with rounded corners that can draw a short text (the last character of a
 * name) over its background when there is no head picture.
 */
public class SquareCircularCornerImageView extends ImageView {

	/**
	 * Corner radius in pixels, used for both x and y. It is 10 until setRoundx changes it.
	 */
	private float roundx = 10;
	private String text = "";
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();
	private final RectF rect = new RectF();

	public SquareCircularCornerImageView(Context context) {
		super(context);
		init();
	}

	public SquareCircularCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SquareCircularCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setRoundx(float roundx) {
		this.roundx = roundx;
		invalidate();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Uses the smaller side. If that is 0, the larger side is used instead: a measure of 200
		// by 0 becomes 200 by 200, not 0 by 0.
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		if (size == 0) {
			size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		}
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(rect, roundx, roundx, Path.Direction.CW);
		// The clip is saved and restored around the image drawing only, so the text below is not
		// clipped.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (text.length() > 0) {
			// Text size follows the height: a 100 px view gives 40 px text.
			textPaint.setTextSize(getHeight() / 2.5f);
			// ascent is negative and descent positive, so subtracting half their sum moves the
			// baseline down until the glyphs sit centred on the middle line.
			float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
			canvas.drawText(text, getWidth() / 2f, y, textPaint);
		}
	}
}
