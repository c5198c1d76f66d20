/*
 * Feeds an expandable list with two levels of plain text rows: group rows come from one list, and
 * child rows come from a parallel list of lists read at the same group position. Both kinds of row
 * go through one shared builder. It reuses a recycled TextView when one is given, then sets its
 * text and density-scaled padding, with children indented further than groups.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Provinces as groups with their cities as children, each shown as its text.
 */
public class ProvinceCityAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<Object> provinces;
	/**
	 * Must hold one inner list per province, in the same order, because a group with no matching
	 * entry makes getChildrenCount and getChild throw for that position.
	 */
	private List<List<Object>> cities;

	public ProvinceCityAdapter(Context context, List<Object> provinces, List<List<Object>> cities) {
		this.context = context;
		this.provinces = provinces;
		this.cities = cities;
	}

	@Override
	public int getGroupCount() {
		return provinces.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return cities.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return provinces.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return cities.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Padding is 10 dp in pixels and the left side is that times indent, so at density 2.0 a group
	 * row gets 20 px on the left and a child row 60.
	 */
	private View text(Object value, View convertView, int indent) {
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad * indent, pad, pad, pad);
		tv.setText(String.valueOf(value));
		return tv;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return text(getGroup(groupPosition), convertView, 1);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return text(getChild(groupPosition, childPosition), convertView, 3);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
