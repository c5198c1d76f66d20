/*
 * Builds the popup menu on the first click from the given texts and keeps it on the activity, so
 * later clicks reuse the same menu. Each click shows it as a drop-down below the tapped view.
 */
package cn.beldano.umlx.ui.login;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.umlx.ui.notepad.LXActivityLog;
import cn.beldano.umlx.ui.notepad.LXActivityNotePad;

import java.util.ArrayList;
import java.util.List;

/**
 * The "more" menu of LXActivityLogin: its entries open the notepad and the work logs, in that
 * order.
 */
class MoreClickListener implements View.OnClickListener {
	LXActivityLogin activity;
	String[] texts;

	MoreClickListener(LXActivityLogin activity, String[] texts) {
		this.activity = activity;
		this.texts = texts;
	}

	@Override
	public void onClick(View v) {
		if (activity.moreDialog == null) {
			List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>();
			for (String t : texts) {
				data.add(new PopupMenu.MenuBean(t));
			}
			activity.moreDialog = new PopupMenu(activity, data);
			activity.moreDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					activity.moreDialog.dismiss();
					// Position 0 opens the notepad and every other position opens the logs, so any
					// entries after the second also lead to the logs.
					Class<?> target = position == 0 ? LXActivityNotePad.class : LXActivityLog.class;
					activity.startActivity(new Intent(activity, target));
				}
			});
		}
		activity.moreDialog.showAsDropDown(v);
	}
}
