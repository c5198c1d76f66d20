package cn.beldano.umlx.config;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The lines shown by DebugActivity, one row each.
 */
public class LogAdapter extends ArrayAdapter<String> {

	public LogAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
	}
}
