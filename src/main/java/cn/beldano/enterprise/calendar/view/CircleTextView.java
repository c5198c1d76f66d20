/*
 * Draws a filled circle behind a TextView's text. Measuring squares the view to its larger side,
 * setBackgroundColor recolours the circle's paint instead of the real background, and draw paints
 * the circle before the superclass draws, so the text sits on top.
 */
package cn.beldano.enterprise.calendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.widget.TextView;

public class CircleTextView extends TextView {

    private Paint paint = new Paint();
    PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public CircleTextView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An 80 by 40 measurement becomes 80 by 80, so the circle's diameter fits in both
        // directions.
        int d = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(d, d);
    }

    @Override
    public void setBackgroundColor(int color) {
        // No invalidate is called here, so the new colour shows at the next redraw.
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, Math.max(getWidth(), getHeight()) / 2, paint);
        super.draw(canvas);
    }

}
