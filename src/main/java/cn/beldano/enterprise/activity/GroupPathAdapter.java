/*
 * Renders the breadcrumb of departments, with row 0 as the root, and sends a tap back to the
 * activity's showGroup. The path list is held by reference, so changes to it show once the adapter
 * is notified.
 */
package cn.beldano.enterprise.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 * The department path above the address book: the root first, then each department opened; a
 * tap shows that level.
 */
public class GroupPathAdapter extends BaseAdapter {
	private AddressbookEMultiLevel activity;
	private List<GroupInfoBean> path;

	public GroupPathAdapter(AddressbookEMultiLevel activity, List<GroupInfoBean> path) {
		this.activity = activity;
		this.path = path;
	}

	@Override
	public int getCount() {
		return path.size();
	}

	@Override
	public Object getItem(int position) {
		return path.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the layout parameters of the XML root are not applied.
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_multilevel_detail_title, null);
		}
		LinearLayout lineTitle = (LinearLayout) convertView.findViewById(R.id.line_title_btn);
		TextView btn = (TextView) convertView.findViewById(R.id.title_btn);
		ImageView point = (ImageView) convertView.findViewById(R.id.title_point);
		ImageView backImg = (ImageView) convertView.findViewById(R.id.backImg);
		final GroupInfoBean g = path.get(position);
		// Both branches set the text, point and backImg, because a recycled row may have been of
		// the other kind.
		if (position == 0) {
			btn.setText("");
			point.setVisibility(View.GONE);
			backImg.setVisibility(View.VISIBLE);
			backImg.setImageResource(R.drawable.multilevel_root_bg);
		} else {
			btn.setText(g.getName());
			// Resource id 0 removes the background of the title strip on non-root rows.
			lineTitle.setBackgroundResource(0);
			point.setVisibility(View.VISIBLE);
			backImg.setVisibility(View.GONE);
		}
		// A new listener is bound on each call and captures this row's position and group, so a
		// recycled view never keeps an old target.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position == 0) {
					// The root row passes null and true to showGroup; the other rows pass their
					// department and false.
					activity.showGroup(null, true);
				} else {
					activity.showGroup(g, false);
				}
			}
		});
		return convertView;
	}
}
