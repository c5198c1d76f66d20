/*
 * A RelativeLayout that inflates calendar_arc_menu and wires its ArcLayout of items, a touchable
 * control area and a hint image. XML attributes set the arc's start and end angles and the item
 * size. addItem adds each view to the ArcLayout and wraps its click listener together with this
 * menu, while the package-level helpers build the item scale-and-fade animation and the control's
 * 45 degree rotation, and collapse the items.
 */
package cn.beldano.enterprise.calendar.arcmenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.beldano.umlxe.R;

public class ArcMenu extends RelativeLayout {

    /**
     * Item layout containing menu item views.
     */
    ArcLayout itemLayout;

    /**
     * Menu main control.
     */
    ViewGroup controlLayout;

    /**
     * Menu main control hint.
     */
    ImageView controlHint;

    public ArcMenu(Context context) {
        super(context);
        // With no AttributeSet, applyAttributes is skipped, so the arc and child size keep
        // whatever ArcLayout starts with.
        initView(context);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
        applyAttributes(attrs);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.calendar_arc_menu, this);

        itemLayout = (ArcLayout) findViewById(R.id.item_layout);

        controlLayout = (ViewGroup) findViewById(R.id.control_layout);
        controlLayout.setClickable(true);
        // The touch listener receives this menu instance.
        controlLayout.setOnTouchListener(new ControlTouchListener(this));

        controlHint = (ImageView) findViewById(R.id.control_hint);
    }

    private void applyAttributes(AttributeSet attrs) {
        if(null != attrs) {
            // The menu reads the ArcLayout styleable, so the same fromDegrees, toDegrees and
            // childSize attributes apply when declared on the menu.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ArcLayout, 0, 0);
            // The default is a 90 degree arc, from 270 to 360.
            float fromDegrees = a.getFloat(R.styleable.ArcLayout_fromDegrees, 270.0f);
            float toDegrees = a.getFloat(R.styleable.ArcLayout_toDegrees, 360.0f);

            itemLayout.setArc(fromDegrees, toDegrees);

            // The item size falls back to the layout's current child size.
            int childSize = a.getDimensionPixelSize(R.styleable.ArcLayout_childSize,
                    itemLayout.getChildSize());
            itemLayout.setChildSize(childSize);

            // Recycle only after the last read; the TypedArray must not be used afterwards.
            a.recycle();
        }
    }

    /**
     * Add item to ArcMenu.
     * @param view Item view instance.
     * @param listener Item click listener.
     */
    public void addItem(View view, OnClickListener listener) {
        itemLayout.addView(view);
        // The caller's listener is not set directly; ItemClickListener receives both it and this
        // menu.
        view.setOnClickListener(wrapClickListener(listener));
    }

    private OnClickListener wrapClickListener(final OnClickListener listener) {
        return new ItemClickListener(this, listener);
    }

	final Animation animateItem(View view, boolean shown, long duration) {
        Animation animation = createScaleFadeAnimation(duration, shown);
        view.setAnimation(animation);

        return animation;
    }

    final void collapse() {
        int childCount = itemLayout.getChildCount();
        // Clearing each item's animation drops the fill-after end state, which would otherwise
        // leave items scaled and fully transparent, before the layout is switched to collapsed.
        for(int i = 0; i < childCount; i++) {
            itemLayout.getChildAt(i).clearAnimation();
        }

        itemLayout.switchState(false);
    }

    private static Animation createScaleFadeAnimation(long duration, boolean shown) {
        AnimationSet animationSet = new AnimationSet(true);

        // Shown scales 1 to 2, hidden 1 to 0, both about the view's centre; either way alpha goes
        // 1 to 0, so the item fades out.
        float toScale = shown ? 2.0f : 0.0f;
        Animation scale = new ScaleAnimation(1.0f, toScale, 1.0f, toScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animationSet.addAnimation(scale);

        Animation alpha = new AlphaAnimation(1.0f, 0.0f);
        animationSet.addAnimation(alpha);

        animationSet.setDuration(duration);
        // The set was built with shareInterpolator true, so this interpolator and the duration
        // apply to both scale and alpha.
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setFillAfter(true);

        return animationSet;
    }

    static Animation createRotateAnimation(boolean shown) {
        // Shown rotates from 45 back to 0 degrees, hidden from 0 to 45, about the centre in 100
        // ms, keeping the end angle.
        int fromDegree = shown ? 45 : 0;
        int toDegree = shown ? 0 : 45;
        RotateAnimation mRotateAnimation = new RotateAnimation(fromDegree, toDegree,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setStartOffset(0);
        mRotateAnimation.setDuration(100);
        mRotateAnimation.setInterpolator(new DecelerateInterpolator());
        mRotateAnimation.setFillAfter(true);

        return mRotateAnimation;
    }
}
