/*
 * Keeps a TextView square by measuring it under its width constraint in both directions and by
 * passing the new width as the height whenever its size changes.
 */
package cn.beldano.enterprise.calendar.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Square text view
 * 
 */
public class SquareTextView extends TextView {
	public SquareTextView(Context context) {
		super(context);
	}

	public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec from the parent is ignored, and the height is measured under the width's
		// constraint.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, w, oldw, oldh);
	}
}
