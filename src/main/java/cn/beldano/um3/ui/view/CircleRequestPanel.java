package cn.beldano.um3.ui.view;

import android.view.View;
import android.widget.TextView;

import cn.beldano.umlxe.R;

/**
 * A request to join one of the user's circles: the request row with the circle named, and the
 * circle request states (1 agreed, 2 refused, 8 waiting for an answer).
 */
public class CircleRequestPanel extends MessageRequestPanel {

	private View row;
	private TextView circle;

	public CircleRequestPanel(View v) {
		super(v);
		row = v;
	}

	/** Looks up the circle line. */
	public void init() {
		circle = (TextView) row.findViewById(R.id.circle);
	}

	public void setCicle(String circleName, String circleId) {
		circle.setText("申请加入圈子：" + circleName + "(" + circleId + ")");
	}

	@Override
	public void setStatus(int state) {
		status.setVisibility(View.VISIBLE);
		status.setText(state == 1 ? "已同意" : state == 2 ? "已拒绝" : state == 8 ? "等待验证" : "");
	}
}
