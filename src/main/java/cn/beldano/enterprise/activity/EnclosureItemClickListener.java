package cn.beldano.enterprise.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on an enclosure row of a record being written does nothing (the row is only removed by
 * its swipe menu).
 */
public class EnclosureItemClickListener implements AdapterView.OnItemClickListener {
	private AddCrmRecordActivity activity;

	public EnclosureItemClickListener(AddCrmRecordActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
