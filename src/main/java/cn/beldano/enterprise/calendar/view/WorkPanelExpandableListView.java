/*
 * An ExpandableListView that differs from the platform class only when detaching from its window:
 * an IllegalArgumentException thrown during the superclass's detach is caught and discarded.
 */
package cn.beldano.enterprise.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class WorkPanelExpandableListView extends ExpandableListView
{

    public WorkPanelExpandableListView(Context context)
    {
        super(context);
    }

    public WorkPanelExpandableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WorkPanelExpandableListView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public WorkPanelExpandableListView(Context context, AttributeSet attrs,
            int defStyle, int indicator)
    {
        super(context, attrs, defStyle, indicator);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        try
        {
            // Catching the exception keeps it from reaching whatever removed the view, and no
            // logging or recovery takes place.
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException cause)
        {
            
        }
    }
}
