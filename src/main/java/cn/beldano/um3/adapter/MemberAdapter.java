/*
 * Shows circle members as multiple-choice system rows. setMode decides whether a check box
 * appears, and outside mode 1 the box reflects each member's selected flag.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import cn.beldano.um3.data.circle.CircleMember;

import java.util.List;

/**
 * Circle_MemberBoard's members in list order. Mode 1 browses; in modes 2 (edit) and 3 (delete)
 * each row shows whether the member is selected.
 */
public class MemberAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Public and held by reference; every element must be a CircleMember, because getView casts
	 * it.
	 */
	public List<Object> members;
	/**
	 * Starts at 1, so no check boxes appear until setMode changes the mode.
	 */
	private int mode = 1;

	public MemberAdapter(Context context, List<Object> members) {
		this.context = context;
		this.members = members;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return members == null ? 0 : members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
		}
		CircleMember member = (CircleMember) members.get(position);
		CheckedTextView tv = (CheckedTextView) convertView;
		tv.setText(member.getName());
		if (mode == 1) {
			// Mode 1 removes the check mark drawable entirely.
			tv.setCheckMarkDrawable(null);
		} else {
			// Every mode other than 1, not just 2 and 3, draws the on or off box from isSelected.
			tv.setCheckMarkDrawable(member.isSelected() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
		}
		return convertView;
	}
}
