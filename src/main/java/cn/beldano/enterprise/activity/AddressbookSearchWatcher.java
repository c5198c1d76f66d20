/*
 * Drives the local search as the text changes; only afterTextChanged acts. Blank text brings the
 * pager back and hides both result panels. Otherwise the hits go to the handler, whose message 2
 * puts the result list in place of the pager.
 */
package cn.beldano.enterprise.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.ContactSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the staff index as the text changes and hands the hits to the handler (message 2);
 * empty text shows the pager again.
 */
public class AddressbookSearchWatcher implements TextWatcher {
	private AddressbookVPMain activity;

	public AddressbookSearchWatcher(AddressbookVPMain activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String keyword = s.toString().trim();
		if (keyword.length() == 0) {
			activity.viewPager.setVisibility(View.VISIBLE);
			activity.searchPanel1.setVisibility(View.GONE);
			activity.searchPanel2.setVisibility(View.GONE);
			return;
		}
		List<StaffInfoBean> found = new ArrayList<StaffInfoBean>();
		ContactSearch search = activity.enterpriseSearch;
		// With no index, found stays empty, and the handler then shows the no-result panel.
		if (search != null) {
			try {
				// Each hit's user_data is cast to StaffInfoBean. A failed search or cast is only
				// logged, and the hits gathered so far are still sent.
				for (ContactSearch.Contact c : search.search(keyword, 0)) {
					found.add((StaffInfoBean) c.user_data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Results are posted rather than shown here, so that all result display goes through the
		// handler.
		activity.handler.obtainMessage(2, found).sendToTarget();
	}
}
