/*
 * Puts each row from the wrapped adapter inside a SwipeItemView. Every other ListAdapter call goes
 * straight to the wrapped adapter, including observer registration, so that adapter's data change
 * notices reach the list. The menu is built only when a new row view is created, and the creator
 * gets no position. A recycled row therefore keeps its menu, and only its content and position
 * change. setPosition runs on every getView, so a menu tap reports the position the row shows now,
 * not the one it was built for.
 */
package cn.beldano.enterprise.view.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the adapter given to a SwipeMenuListView: each row is the wrapped adapter's view inside a
 * SwipeItemView, with a menu that the list's SwipeMenuCreator fills. Everything else is the
 * wrapped adapter's.
 */
class SwipeMenuAdapter implements WrapperListAdapter {

	private final SwipeMenuListView listView;
	private final Context context;
	private final ListAdapter adapter;

	SwipeMenuAdapter(SwipeMenuListView listView, Context context, ListAdapter adapter) {
		this.listView = listView;
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeItemView item;
		// A first-time request has a null convertView, so it falls through to building a new row.
		if (convertView instanceof SwipeItemView) {
			item = (SwipeItemView) convertView;
			// The old inner content is handed back as the wrapped adapter's convertView.
			// setContentView swaps it only if the adapter returned another view, and it always
			// closes the menu.
			item.setContentView(adapter.getView(position, item.getContentView(), parent));
		} else {
			View content = adapter.getView(position, null, parent);
			SwipeMenu menu = new SwipeMenu(context);
			// With no creator the menu stays empty and measures 0 wide. Every drag is then clamped
			// to offset 0, so the row cannot slide.
			if (listView.menuCreator != null) {
				listView.menuCreator.create(menu);
			}
			item = new SwipeItemView(content, new SwipeMenuView(menu, listView),
					listView.getCloseInterpolator(), listView.getOpenInterpolator());
		}
		item.setPosition(position);
		return item;
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return adapter;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}
}
