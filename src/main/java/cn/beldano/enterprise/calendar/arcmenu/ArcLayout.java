/*
 * Lays its children out as equal-sized squares along a circular arc around the view's centre, or
 * stacks them all on the centre when collapsed. The radius and the view's square size both come
 * from onMeasure, which derives the radius from the arc span, the child count and childSize.
 * onLayout and switchState reuse that stored radius and the same angle stepping, so a measure pass
 * must run before either. switchState flips the expanded flag and requests a new layout,
 * optionally animating each child between the centre and its spot on the arc.
 */
package cn.beldano.enterprise.calendar.arcmenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.beldano.umlxe.R;

public class ArcLayout extends ViewGroup {
	
    /**
     * Width and height in pixels of every child; negative values from XML are clamped to 0 and
     * rejected by setChildSize.
     */
    private int childSize = 0;
    private int padding = 5;
    private int margin = 10;
    /**
     * Angles in degrees on screen coordinates where y grows downward, so 270 points straight up
     * and 360 points right, giving the upper-right quarter by default.
     */
    private float startAngle = 270;
    private float endAngle = 360;
    /**
     * Set in onMeasure and read by onLayout and switchState.
     */
    private int radius;
    private boolean expanded = false;
    
	public ArcLayout(Context context) {
		super(context);
	}

	public ArcLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.ArcLayout, 0, 0);
			startAngle = a.getFloat(R.styleable.ArcLayout_fromDegrees, 270);
			endAngle = a.getFloat(R.styleable.ArcLayout_toDegrees, 360);
			childSize = a.getDimensionPixelSize(R.styleable.ArcLayout_childSize, 0);
			childSize = Math.max(childSize, 0);
			a.recycle();
		}
	}
    
    private static int computeRadius(final float arc, final int number, final int childSize, final int padding,
            final int minRadius) {
        int radius = minRadius;
        if (number < 2) {
            return radius;
        }

        final float perDegree = arc / (number - 1);

        // Adjacent child centres on radius r are 2r·sin(step/2) apart; setting that to
        // childSize+padding gives r. Example: 90° arc, 4 children, childSize 60, padding 5: step
        // 30°, 65/2 = 32 by integer division, 32/sin(15°) ≈ 123.6, cast to 123, above the minimum
        // so 123 is returned.
        radius = (int)((childSize + padding) / 2 / Math.sin(Math.toRadians(perDegree / 2)));
        return Math.max(radius, minRadius);
    }

    /**
     * 根据圆的方程求x,y
     * 
     * @param centerX
     * @param centerY
     * @param radius
     * @param degree 当前角度
     * @param size
     * @return
     */
    private static Rect computeChildRect(final int centerX, final int centerY, final int radius, final float degree,
            final int size) {

        // Example: centre (165,165), radius 123, degree 270, size 60 gives a child centre near
        // (165,42) and the rect (135,12,195,72); size/2 uses integer division.
        final double childCenterX = centerX + radius * Math.cos(Math.toRadians(degree));
        final double childCenterY = centerY + radius * Math.sin(Math.toRadians(degree));
        return new Rect((int)(childCenterX - size / 2), (int)(childCenterY - size / 2),
                (int)(childCenterX + size / 2), (int)(childCenterY + size / 2));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	//角度，子数量，子按钮大小，padding，最小半径
        this.radius = computeRadius(Math.abs(endAngle - startAngle), getChildCount(), childSize, padding, 100);
        // Room for a child on each side of the diameter plus padding and both margins; radius 123
        // with childSize 60 gives 246+60+5+20 = 331.
        final int size = radius * 2 + childSize + padding + margin * 2;

        setMeasuredDimension(size, size);

        //子数量
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int centerX = getWidth() / 2;
        final int centerY = getHeight() / 2;

        // 展开时使用半径，否则为0
        final int layoutRadius = expanded ? radius : 0;
        final int childCount = getChildCount();

        // Steps so the first child sits on startAngle and the last on endAngle.
        final float perDegree = (endAngle - startAngle) / (childCount - 1);
        float current = startAngle;
        //遍历子按钮，按圆周布局
        for (int i = 0; i < childCount; i++) {
            final Rect rect = computeChildRect(centerX, centerY, layoutRadius, current, childSize);
            current += perDegree;
            getChildAt(i).layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }
    
    /**
     * 设置各个子child按钮的大小
     * @param childSize
     */
    public void setChildSize(int childSize) {
        // Ignores negative sizes and unchanged values so no needless layout is requested.
        if (this.childSize == childSize || childSize < 0) { return; }

        this.childSize = childSize;
        requestLayout();
    }
    
    /**
     * 获得各个子child按钮的大小
     * 
     * @return
     */
    public int getChildSize() {
        return childSize;
    }

    /**
     * Sets the arc the children are laid along; an unchanged arc requests no layout.
     */
    public void setArc(float fromDegrees, float toDegrees) {
        if (startAngle == fromDegrees && endAngle == toDegrees) { return; }

        startAngle = fromDegrees;
        endAngle = toDegrees;
        requestLayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Expands or collapses the arc. With showAnimation each child moves between the centre and
     * its place on the arc.
     */
    public void switchState(final boolean showAnimation) {
        if (showAnimation) {
            final int centerX = getWidth() / 2;
            final int centerY = getHeight() / 2;
            final int childCount = getChildCount();
            final float perDegree = (endAngle - startAngle) / (childCount - 1);
            float current = startAngle;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                final Rect rect = computeChildRect(centerX, centerY, radius, current, childSize);
                current += perDegree;
                // Offset from the child's arc position back to the centre.
                int dx = centerX - (rect.left + rect.right) / 2;
                int dy = centerY - (rect.top + rect.bottom) / 2;
                // Translations are relative to where the following layout puts the child: when
                // collapsing it starts at its arc spot and slides to the centre, when expanding it
                // starts at the centre and slides out.
                android.view.animation.Animation animation = expanded
                        ? new android.view.animation.TranslateAnimation(-dx, 0, -dy, 0)
                        : new android.view.animation.TranslateAnimation(dx, 0, dy, 0);
                animation.setDuration(300);
                child.startAnimation(animation);
            }
        }
        // The flag flips after the animations start, so they were chosen from the old state;
        // requestLayout then moves the children to their new rects.
        expanded = !expanded;
        requestLayout();
        invalidate();
    }
}
