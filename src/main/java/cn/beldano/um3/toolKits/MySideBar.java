/*
 * Draws a fixed column of index labels by splitting the view's height into equal cells, and maps
 * touch positions back to those same cells. choose holds the highlighted cell from a down or move
 * until the next up or cancel; onDraw paints it blue and the rest dark gray. count and letterAt
 * shift every index by one when showSearch is set, so drawing and touch handling agree on the
 * layout.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index down the side of a contact list. Touching or sliding over it reports the
 * letter under the finger (once per change) to the listener. With showSearch the column starts
 * with "搜", which callers take as "go to the search box".
 */
public class MySideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private static final String SEARCH = "搜";

	public boolean showSearch = false;

	private OnTouchingLetterChangedListener listener;
	/**
	 * -1 means no cell is highlighted.
	 */
	private int choose = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MySideBar(Context context) {
		super(context);
	}

	public MySideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	private int count() {
		return LETTERS.length + (showSearch ? 1 : 0);
	}

	private String letterAt(int index) {
		if (showSearch) {
			return index == 0 ? SEARCH : LETTERS[index - 1];
		}
		return LETTERS[index];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = count();
		// cell is the height per label: 540 px over 27 labels gives 20 px. The text size is 80% of
		// the cell or of the width, whichever is smaller, so labels also fit a narrow bar.
		float cell = (float) getHeight() / n;
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < n; i++) {
			paint.setColor(i == choose ? Color.BLUE : Color.DKGRAY);
			// The baseline sits 80% of the way down each cell, keeping the glyph inside its own
			// slot.
			canvas.drawText(letterAt(i), getWidth() / 2f, cell * i + cell * 0.8f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int n = count();
		// The finger's y as a fraction of the height, times the count, picks the cell: y=270 on a
		// 540 px bar with 27 labels gives 13, which is "M". Clamping covers a finger dragged above
		// or below the view.
		int index = (int) (event.getY() / getHeight() * n);
		if (index < 0) {
			index = 0;
		} else if (index >= n) {
			index = n - 1;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Only a change of cell notifies, so sliding within one letter does not repeat the
			// callback.
			if (index != choose) {
				choose = index;
				if (listener != null) {
					listener.onTouchingLetterChanged(letterAt(index));
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			invalidate();
			return true;
		}
		// Other actions are consumed as well.
		return true;
	}
}
