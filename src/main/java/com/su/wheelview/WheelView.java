/*
 * Draws a vertical picker: the adapter's strings are stacked one item height apart around
 * currentItem, the current one black with the label after it, and two light grey lines frame the
 * middle row. setCurrentItem is the one place the index changes: setAdapter clamps through it and
 * dragging steps through it, and it wraps for a cyclic wheel and notifies listeners with the old
 * and new index. onTouchEvent adds the finger's vertical travel to scrollOffset, which onDraw adds
 * to every row, and turns each half item height of travel into one step. All sizes come from
 * TEXT_SIZE: rows are twice that tall and five rows are asked for.
 */
package com.su.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: shows the adapter's items around the current one, which is drawn in
 * the middle with the label after it. Dragging moves the current item one step for each item
 * height; a cyclic wheel runs on from the last item to the first.
 */
public class WheelView extends View {
    /**
     * Five rows are measured, but onDraw also draws one more above and one below (i runs from -3
     * to 3), so rows shifted in by scrollOffset are already painted.
     */
    private static final int VISIBLE_ITEMS = 5;

    /** Text size of the items in pixels. */
    public int TEXT_SIZE = 24;

    private NewWheelAdapter adapter;
    /**
     * Kept within 0..count-1 by setCurrentItem and setAdapter while the adapter has items; with a
     * null or empty adapter it keeps its last value.
     */
    private int currentItem;
    private boolean cyclic;
    private String label;
    /**
     * Called in the order added; a listener added twice is called twice per change.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Y of the previous touch event, so each move adds only the travel since then.
     */
    private float lastY;
    /**
     * Pixel shift of all rows for the drag in progress, positive downwards; the move handling
     * keeps it within about half a row and lift or cancel resets it to 0.
     */
    private float scrollOffset;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NewWheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * Sets the items. When the new adapter is shorter, the current item moves to its last item and
     * the listeners are told.
     */
    public void setAdapter(NewWheelAdapter adapter) {
        this.adapter = adapter;
        // A null adapter counts as empty, which leaves currentItem as it was.
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // Only a shorter adapter moves the index: currentItem 7 with a new count of 5 becomes 4,
        // and listeners get (7, 4).
        if (count > 0 && currentItem >= count) {
            setCurrentItem(count - 1);
        }
        // The measured width depends on the adapter's longest item, so layout runs again.
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public String getLabel() {
        return label;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes index the current item and tells the listeners when it changed. Out of range, a cyclic
     * wheel wraps round and any other wheel ignores the call.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // The double modulo keeps negative indices in range: with 12 items, -1 gives ((-1 %
            // 12) + 12) % 12 = 11, and 13 gives 1.
            index = ((index % count) + count) % count;
        }
        // Setting the index it already has does nothing and sends no event.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // Iterates over a copy, so a listener may add or remove listeners from inside
            // onChanged.
            for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                l.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    private int itemHeight() {
        // With the default TEXT_SIZE of 24 a row is 48 px tall.
        return TEXT_SIZE * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        itemPaint.setTextSize(TEXT_SIZE);
        // Width is counted in widths of the digit 0: the longest item, at least 2, plus 2; a
        // longest item of 4 characters gives 6 digit widths.
        int chars = adapter == null ? 2 : Math.max(adapter.getMaximumLength(), 2);
        int width = (int) (itemPaint.measureText("0") * (chars + 2)) + (label == null ? 0 : (int) itemPaint.measureText(label + " "));
        // The height asks for five rows, 240 px at the default text size; resolveSize lets the
        // parent's measure specs limit or override both values.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        int h = itemHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        itemPaint.setTextSize(TEXT_SIZE);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = currentItem + i;
            // Outside the adapter a plain wheel leaves the row blank, while a cyclic one wraps the
            // same way setCurrentItem does.
            if (index < 0 || index >= count) {
                if (!cyclic) {
                    continue;
                }
                index = ((index % count) + count) % count;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            if (i == 0 && label != null) {
                text = text + label;
            }
            itemPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            // Baseline is the row centre plus i rows plus the drag offset, lowered by a third of
            // the text size; a 240 px view with TEXT_SIZE 24 puts row 1 at 120 + 48 + 0 + 8 = 176.
            float y = centerY + i * h + scrollOffset + TEXT_SIZE / 3f;
            canvas.drawText(text, x, y, itemPaint);
        }
        itemPaint.setColor(Color.LTGRAY);
        // The two lines lie half a row above and below the centre, around the current item's row.
        canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, itemPaint);
        canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, itemPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled wheel, or one without an adapter, does not consume the touch, so it goes to
        // other handlers.
        if (!isEnabled() || adapter == null) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = event.getY();
            // Keeps parents such as scrolling containers from taking the gesture while the wheel
            // is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        case MotionEvent.ACTION_MOVE:
            scrollOffset += event.getY() - lastY;
            lastY = event.getY();
            int h = itemHeight();
            // Dragging down brings the earlier items into the middle.
            while (scrollOffset > h / 2f) {
                int before = currentItem;
                setCurrentItem(currentItem - 1);
                // A refused step (the end of a non-cyclic wheel) zeroes the offset so the loop
                // stops; otherwise one row is taken off, e.g. with h 48 an offset of 30 steps back
                // and becomes -18.
                scrollOffset = before == currentItem ? 0 : scrollOffset - h;
            }
            while (scrollOffset < -h / 2f) {
                int before = currentItem;
                setCurrentItem(currentItem + 1);
                // Mirror of the loop above: with h 48 an offset of -30 steps forward and becomes
                // 18.
                scrollOffset = before == currentItem ? 0 : scrollOffset + h;
            }
            invalidate();
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Lifting or cancelling snaps the rows back onto the current item at once, without
            // animation.
            scrollOffset = 0;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
