/*
 * Callback for a click on a log attachment, carrying the clicked attachment, the full attachment
 * list, their string forms, the position and a type code.
 */
package cn.beldano.umlx.ui.adapter;

import android.view.View;

import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;

import java.util.ArrayList;

public interface PicDownloadListener {
	public void myOnClick(View arg0, LXLogEnclosureBean enclosure, ArrayList<LXLogEnclosureBean> enclosures, ArrayList<String> stringEnclosures, int position, int type);
}
