/*
 * Makes a few pages of a wrapped PagerAdapter look like an almost endless row by reporting
 * Integer.MAX_VALUE pages and folding every virtual position back with position % getRealCount()
 * before delegating. With 3 real pages, virtual position 7 becomes real page 1. The remaining
 * calls pass straight to the wrapped adapter, so the pager holds that adapter's own page objects.
 */
package cn.beldano.enterprise.calendar.calendar;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a PagerAdapter of a few pages so that an InfiniteViewPager can swipe through them for
 * ever: page n is the wrapped page n % getRealCount().
 */
public class InfinitePagerAdapter extends PagerAdapter {

	private final PagerAdapter adapter;

	public InfinitePagerAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int getCount() {
		// An empty wrapped adapter reports 0 here, so the pager asks for no pages and the modulo
		// in instantiateItem and destroyItem never divides by zero.
		return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
	}

	public int getRealCount() {
		return adapter.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return adapter.instantiateItem(container, position % getRealCount());
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Uses the same fold as instantiateItem, so a page goes back to the real index it was made
		// for.
		adapter.destroyItem(container, position % getRealCount(), object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		adapter.finishUpdate(container);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public void restoreState(Parcelable bundle, ClassLoader classLoader) {
		adapter.restoreState(bundle, classLoader);
	}

	@Override
	public Parcelable saveState() {
		return adapter.saveState();
	}

	@Override
	public void startUpdate(ViewGroup container) {
		adapter.startUpdate(container);
	}

	@Override
	public int getItemPosition(Object object) {
		return adapter.getItemPosition(object);
	}

	@Override
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
		super.notifyDataSetChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}
}
