package cn.beldano.um3.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.umlxe.R;

/**
 * One row of the circle list: the circle's kind and name (tapping it opens the circle's board),
 * its member count, the owner mark and the chat button (more).
 */
public class CircleListViewItem {

	public View icon;
	public View more;
	private TextView type;
	private TextView name;
	private TextView count;
	private ImageView own;
	private View line;

	public CircleListViewItem(View v) {
		icon = v.findViewById(R.id.circle_item_info);
		more = v.findViewById(R.id.circle_item_more);
		type = (TextView) v.findViewById(R.id.circle_item_type);
		name = (TextView) v.findViewById(R.id.circle_item_name);
		count = (TextView) v.findViewById(R.id.circle_item_count);
		own = (ImageView) v.findViewById(R.id.circle_item_own);
		line = v.findViewById(R.id.circle_item_line);
	}

	public void setValue(String typeText, String circleName) {
		type.setText(typeText);
		name.setText(circleName);
	}

	public void setCount(String text) {
		count.setText(text);
	}

	public void Own(boolean isOwn) {
		own.setVisibility(isOwn ? View.VISIBLE : View.GONE);
	}

	/** Row position and the last index: the last row draws no separator below it. */
	public void setPanel(int position, int last) {
		line.setVisibility(position == last ? View.GONE : View.VISIBLE);
	}
}
