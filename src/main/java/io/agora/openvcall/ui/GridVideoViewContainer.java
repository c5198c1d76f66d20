/*
 * A GridView whose adapter returns the SurfaceViews themselves instead of inflating rows.
 * initViewContainer rebuilds items from a uid-to-view map with the local view first, then picks
 * one or two columns and notifies the adapter; getView resizes each view so the rows fill the
 * grid's height.
 */
package io.agora.openvcall.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The grid of video views of a channel, the local user's first: one column for one or two
 * views, two for more.
 */
public class GridVideoViewContainer extends GridView {

    /** One cell: whose video it is and the view it is shown in. */
    public static class UserItem {
        public int mUid;
        public SurfaceView mView;

        UserItem(int uid, SurfaceView view) {
            this.mUid = uid;
            this.mView = view;
        }
    }

    private final List<UserItem> items = new ArrayList<UserItem>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The uid serves as the row id.
            return items.get(position).mUid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SurfaceView view = items.get(position).mView;
            // A view can have only one parent, so one still attached elsewhere is detached first;
            // a view already in this grid is left where it is.
            if (view.getParent() instanceof ViewGroup && view.getParent() != parent) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Up to two items share one column, each getting an equal share of the height; more
            // use two columns with (n + 1) / 2 rows, e.g. a 1200 px grid with 3 items has 2 rows
            // of 600 px.
            int height = items.size() > 2 ? parent.getHeight() / ((items.size() + 1) / 2) : parent.getHeight() / items.size();
            // At least 1 px, since the height is 0 before the grid is laid out.
            view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(height, 1)));
            return view;
        }
    };

    public GridVideoViewContainer(Context context) {
        super(context);
        setAdapter(adapter);
    }

    public GridVideoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    /** Shows the views of uids, the one of localUid first. */
    public void initViewContainer(Context context, int localUid, HashMap<Integer, SurfaceView> uids) {
        items.clear();
        // A local uid missing from the map is simply not shown.
        SurfaceView local = uids.get(localUid);
        if (local != null) {
            items.add(new UserItem(localUid, local));
        }
        for (Map.Entry<Integer, SurfaceView> e : uids.entrySet()) {
            // The Integer key is unboxed, so this compares uid values, not references.
            if (e.getKey() != localUid) {
                items.add(new UserItem(e.getKey(), e.getValue()));
            }
        }
        // Matches the row count getView uses: one column for up to two items, two for more.
        setNumColumns(items.size() > 2 ? 2 : 1);
        adapter.notifyDataSetChanged();
    }

    public UserItem getItem(int position) {
        return items.get(position);
    }
}
