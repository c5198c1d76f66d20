/*
 * Wraps a PopupWindow holding a four-column grid built from a list of icon and title pairs. The
 * caller supplies the click and dismiss listeners at construction. It then shows the menu under an
 * anchor view and may close it with dismiss.
 */
package cn.beldano.enterprise.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * The grid of actions that drops down under a tab's title bar (send to many, new group,
 * notice...). The item listener gets the position in the order the data was given.
 */
public class PopGridMenu {

	/**
	 * One grid cell's drawable resource id and label.
	 */
	public static class MenuBean {
		private int icon;
		private String title;

		public MenuBean(int icon, String title) {
			this.icon = icon;
			this.title = title;
		}

		public int getIcon() {
			return icon;
		}

		public String getTitle() {
			return title;
		}
	}

	private final PopupWindow menu;

	public PopGridMenu(final Context context, final List<MenuBean> data, AdapterView.OnItemClickListener click,
			PopupWindow.OnDismissListener dismiss) {
		GridView grid = new GridView(context);
		grid.setNumColumns(4);
		grid.setBackgroundColor(Color.WHITE);
		grid.setGravity(Gravity.CENTER);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// A null list gives an empty grid rather than an exception.
				return data == null ? 0 : data.size();
			}

			@Override
			public Object getItem(int position) {
				return data.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The id equals the position, so the listener's id and position arguments match.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored, so each call builds a new cell.
				LinearLayout cell = new LinearLayout(context);
				cell.setOrientation(LinearLayout.VERTICAL);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, 20, 0, 20);
				ImageView icon = new ImageView(context);
				icon.setImageResource(data.get(position).getIcon());
				TextView title = new TextView(context);
				title.setText(data.get(position).getTitle());
				title.setGravity(Gravity.CENTER);
				cell.addView(icon);
				cell.addView(title);
				return cell;
			}
		});
		grid.setOnItemClickListener(click);
		// The last argument makes the popup focusable, so it takes key and touch input, back
		// included.
		menu = new PopupWindow(grid, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// A background drawable must be set for outside touches and back to dismiss the popup; a
		// transparent one keeps it invisible.
		menu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		menu.setOutsideTouchable(true);
		menu.setOnDismissListener(dismiss);
	}

	public void showAsDropDown(View anchor) {
		menu.showAsDropDown(anchor);
	}

	public void dismiss() {
		// The guard makes a call while the menu is hidden harmless.
		if (menu.isShowing()) {
			menu.dismiss();
		}
	}
}
