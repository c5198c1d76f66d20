/*
 * Popup window that shows a list of strings as a white full-width ListView over a translucent
 * background. Clicks on rows go to whatever listener setOnItemClickListener sets.
 */
package cn.beldano.enterprise.toolkit.imager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * The pop-up list shown over a picture (save to album, cancel). Each ItemData is one row.
 */
public class PopupImager extends PopupWindow {

	/**
	 * Holds one row's label. toString returns the text because ArrayAdapter labels each row with
	 * toString.
	 */
	public static class ItemData {
		private String text;

		public ItemData(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private ListView listView;

	public PopupImager(Context context, List<ItemData> data) {
		super(context);
		listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new ArrayAdapter<ItemData>(context, android.R.layout.simple_list_item_1,
				new ArrayList<ItemData>(data)));
		setContentView(listView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable, together with the background drawable below, let a tap
		// outside close the window. 0x80000000 is black at half alpha.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x80000000));
	}

	/**
	 * The position passed to the listener is the index in the data list given to the constructor.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
}
