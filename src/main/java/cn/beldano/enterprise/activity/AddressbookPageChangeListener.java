package cn.beldano.enterprise.activity;

import android.support.v4.view.ViewPager;

/**
 * Renames the title when another page of the address book is shown.
 */
public class AddressbookPageChangeListener implements ViewPager.OnPageChangeListener {
	private AddressbookVPMain activity;

	public AddressbookPageChangeListener(AddressbookVPMain activity) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int position) {
		activity.updateTitleBar(false);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
