/*
 * Draws a custom string over this text view. The view's own text is made transparent and only sets
 * the width to fill. The last character of the custom string is right-aligned to that width, and
 * the other characters are spread evenly from the left edge. Text size and colour come from fields
 * set through the overridden setters, not from the TextView's own styling. Drawing is triggered
 * from onDraw.
 */
package cn.beldano.um3.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class DiyTextView extends TextView {

	/**
	 * Holds the canvas from the latest onDraw; drawDiyText draws onto it, so it must run only
	 * after onDraw has stored one.
	 */
	Canvas canvas = null;
	/**
	 * Pixel size handed to Paint.setTextSize; the overridden getter and setter touch only this
	 * field, so the TextView's own text size is left unchanged.
	 */
	private float fontSize = 24;
	/**
	 * Must be in a form Color.parseColor accepts, such as "#rrggbb"; anything else makes
	 * drawDiyText throw IllegalArgumentException.
	 */
	private String colorHex = "#4c4c4c";
	private String diyString = "";

	public DiyTextView(Context paramContext) {
		super(paramContext);
	}

	public DiyTextView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	public DiyTextView(Context paramContext, AttributeSet paramAttributeSet,
			int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
	}

	@Override
	public float getTextSize() {
		return this.fontSize;
	}

	@Override
	public void setTextSize(float paramFloat) {
		this.fontSize = paramFloat;
	}

	public String getDiyString() {
		return diyString;
	}

	public void setDiyString(String diyString) {
		this.diyString = diyString;
	}

	public void setColor(String color) {
		this.colorHex = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.canvas = canvas;
		
		drawDiyText();
	}

	public void drawDiyText() {
		if (this.isEmpty(getDiyString())) {
			return;
		}

		float f = getTextSize();
		if (f > 12)
		{
			
			Context context = getContext();
			switch (context.getApplicationContext().getResources()
					.getDisplayMetrics().densityDpi)

			{
			case DisplayMetrics.DENSITY_HIGH:
				fontSize = 20;
				break;

			case DisplayMetrics.DENSITY_MEDIUM:
				fontSize = 18;
				break;

			case DisplayMetrics.DENSITY_LOW:
				fontSize = 16;
				break;
			default:
				break;
			}

			
			fontSize = f;
		}

		// Colour 0 is fully transparent, so the text super.onDraw paints stays invisible and only
		// fixes the width measured below.
		setTextColor(0);

		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		paint.setColor(Color.parseColor(this.colorHex));
		paint.setAntiAlias(true);

		float f1 = paint.measureText(getText().toString());
		float f2 = getBaselineOffset(fontSize);
		String strMid = getPrefix();

		String enderStr = getEnder();
		float f3 = paint.measureText(enderStr);
		// Drawing the last character at f1 - f3 puts its right edge exactly at f1, the end of the
		// measured text.
		this.canvas.drawText(enderStr, f1 - f3, f2, paint);

		String headerStr = getHeader();
		float f4 = paint.measureText(headerStr);

		int strLeng = strMid.length();
		if (strLeng > 0) {
			// A one-character prefix draws just the first character at x = 0 and skips spacing; a
			// one-character custom string has an empty prefix, leaving only the last character
			// drawn.
			if (strLeng <= 1) {
				this.canvas.drawText(headerStr, 0, f2, paint);
				return;
			}
			// Example: f1 = 100, f4 = f3 = 10 and a five-character prefix give avlD = 80 / 4 = 20,
			// so characters land at x = 0, 20, 40, 60, 80.
			float avlD = (f1 - f4 - f3) / (strLeng - 1);
			for (int i = 0; i < strLeng; i++) {

				String cStr = strMid.substring(i, i + 1);
				this.canvas.drawText(cStr, i * avlD, f2, paint);
			}
		}
	}

	/**
	 * Returns all but the last character; an empty string comes back unchanged.
	 */
	public String getPrefix() {
		String str = getDiyString();
		int i = str.length();
		if (i > 0) {
			str = str.substring(0, i - 1);
		}
		return str;
	}

	public String getMiddle() {
		String str = getDiyString();
		int i = str.length();
		if (i > 0) {
			// Drops the first and last characters; for one or two characters the bounds become
			// substring(1, 1), giving "".
			str = str.substring(1, Math.max(1, i - 1));
		}
		return str;
	}

	public String getHeader() {

		String str = getDiyString();

		int i = str.length();
		if (i > 0) {
			str = str.substring(0, 1);
		}

		return str;

	}

	public String getEnder() {
		String str = getDiyString();
		int i = str.length();
		if (i > 0) {
			str = str.substring(i - 1, i);
		}
		return str;
	}

	/**
	 * True for null or an empty string; whitespace counts as content.
	 */
	public boolean isEmpty(String paramString) {

		if ((paramString == null) || (paramString.equals(""))
				|| (paramString.length() == 0)) {
			return true;
		}

		return false;
	}

	/**
	 * The result is the text height from ascent to descent, less half the gap between top and
	 * ascent. Example: top = -30, ascent = -26, descent = 7 gives a gap of 4 and an offset of 33 -
	 * 2 = 31. A size of 0 keeps the Paint's default text size.
	 */
	public static float getBaselineOffset(float paramFloat) {

		Paint paint = new Paint();

		if (paramFloat != 0) {
			paint.setTextSize(paramFloat);
		}
		Paint.FontMetrics metrics = paint.getFontMetrics();

		float f1 = metrics.ascent - metrics.top;
		float f2 = (metrics.descent - metrics.ascent) - f1 / 2;

		return f2;
	}

}
