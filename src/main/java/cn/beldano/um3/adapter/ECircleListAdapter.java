/*
 * Adapts a list of CircleBean items into rows for the ECircleList screen, reusing one Panel holder
 * per row through the view tag. Each row shows a fixed circle icon, the circle name, an own marker
 * when the user type is 1, and an unread count only when that count is above zero. Panel picks the
 * row background from the row's place in the list: a single row, the last row, or any other row.
 */
package cn.beldano.um3.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.ui.circle.ECircleList;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class ECircleListAdapter extends BaseAdapter {
    private List<CircleBean> data = null;
    private ECircleList act;

    public ECircleListAdapter(ECircleList act, List<CircleBean> data) {
        this.act = act;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int pos) {
        return data == null ? null : data.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        Panel p;
        // Recycled views are assumed to carry a Panel, since every row uses the same layout.
        if (convertView == null) {

            convertView = LayoutInflater.from(act).inflate(R.layout.ecirclelist_item, null);

            p = new Panel(convertView);

            convertView.setTag(p);
        } else {

            p = (Panel) convertView.getTag();
        }
        CircleBean c = data.get(pos);
        if (c != null) {
            // Passes the last index, not the count, so setPanel can tell the final row.
            p.setPanel(pos, data.size() - 1);
            p.setOwnTag(c.getUserType() == 1);
            p.icon.setIcon(R.drawable.orginfo_circle);
            p.setContent(c.getCircleName());
            // The badge is hidden explicitly for zero counts, as a recycled row may still show an
            // earlier count.
            if (c.getUnreadmsgcount() > 0) {
                p.setUnRead("" + c.getUnreadmsgcount());
            } else {
                p.hide(p.unRead);
            }
        }
        return convertView;
    }

    private class Panel extends BasePanel {
        IconPanel icon;
        private TextView unRead;
        private TextView content;
        private LinearLayout panel;
        private View ownTag;

        public Panel(View v) {
            super(v);
            init();

            hide(unRead);
        }

        /**
         * size is the last index: with more than one row the last gets the bottom background and
         * every other row the top one; a single row (size 0) gets goble_list_bg.
         */
        public void setPanel(int position, int size) {
            if (size > 0) {
                int res = R.drawable.x_bg_top_others;
                if (position == size) {
                    res = R.drawable.x_bg_bottom_others;
                } else if (position == 0) {
                    res = R.drawable.x_bg_top_others;
                }
                panel.setBackgroundResource(res);
            } else if (size == 0) {
                panel.setBackgroundResource(R.drawable.goble_list_bg);
            }
        }

        public void init() {
            unRead = (TextView) load(R.id.unreadNum_message);
            content = (TextView) load(R.id.content_message);
            ownTag = load(R.id.own);
            icon = new IconPanel(mView);
            panel = (LinearLayout) load(R.id.ecircle_main_item_panel);
        }

        public void setUnRead(String text) {
            text(unRead, text);
            show(unRead);
        }


        public void setContent(String text) {
            content.setText(text);
        }

        /**
         * The own marker is optional in the layout, so a null view is skipped.
         */
        private void setOwnTag(boolean isShow) {
            if (ownTag != null) {
                ownTag.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        }
    }
}
