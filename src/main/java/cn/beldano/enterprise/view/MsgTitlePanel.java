package cn.beldano.enterprise.view;

import android.app.Activity;
import android.view.View;

import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

/**
 * The title bar of the message tab: the shared title bar with the + (grid menu) and scan images
 * shown, the view the tab's grid menu drops down from, and the organisation's short name under
 * the title.
 */
public class MsgTitlePanel extends TitlePanel {

	public View title_msg;

	public MsgTitlePanel(Activity act) {
		super(act);
		title_msg = act.findViewById(R.id.title_msg);
		if (title_msg == null) {
			title_msg = main;
		}
		setRightImg(R.drawable.title_add);
		setRightImg1(R.drawable.scan_img_blue);
	}

	public void setlittleTtile(String littleTitle) {
		boolean show = littleTitle != null && littleTitle.length() > 0;
		setLittleTitleIsShow(show);
		if (show) {
			setLittleTitleText(littleTitle);
		}
	}
}
