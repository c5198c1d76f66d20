/*
 * Looks up the circle header's text views once from the activity, then fills them from plain
 * strings and adds a fixed prefix and suffix.
 */
package cn.beldano.um3.ui.view;

import android.app.Activity;
import android.widget.TextView;

import cn.beldano.umlxe.R;

/**
 * The header of a circle's page: its kind, name, number, member count and introduction.
 */
public class CirclePanel {

	public TextView type;
	public TextView name;
	public TextView id;
	public TextView count;
	public TextView remark;

	/**
	 * Build this after the activity's layout is set; otherwise every lookup gives null and
	 * setValue cannot set the texts.
	 */
	public CirclePanel(Activity act) {
		type = (TextView) act.findViewById(R.id.circle_panel_type);
		name = (TextView) act.findViewById(R.id.circle_panel_name);
		id = (TextView) act.findViewById(R.id.circle_panel_id);
		count = (TextView) act.findViewById(R.id.circle_panel_count);
		remark = (TextView) act.findViewById(R.id.circle_panel_remark);
	}

	/**
	 * Given id "1001" and count "12", the views read 圈号:1001 and 12人.
	 */
	public void setValue(String typeText, String circleName, String circleId, String userCount) {
		type.setText(typeText);
		name.setText(circleName);
		id.setText("圈号:" + circleId);
		count.setText(userCount + "人");
	}
}
