/*
 * Shows tag beans as rows, each with a name and a check image, and keeps the user's checked tags
 * in a separate list of number-and-name pairs. A row's image starts checked when its tag number
 * already appears in that list, and a tap on the image toggles the tag's entry in it. The caller
 * passes any prior selection to the constructor and reads the current one back through
 * GetLablenoAndLablename, which returns the same list object that the rows change.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmLableBean;
import cn.beldano.enterprise.db.bean.CrmLableNoAndLableName;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

/**
 * 标签选择 BaseAdapter适配器
 */
public class SelectTagAdapter extends BaseAdapter {

	private ArrayList<CrmLableBean> list;

	private Context context;

	/**
	 * Checked tags, matched to rows by tag number only; a row counts as checked when any entry
	 * carries its number.
	 */
	private  ArrayList<CrmLableNoAndLableName> nonamelist;

	public SelectTagAdapter(ArrayList<CrmLableBean> list, Context context,ArrayList<CrmLableNoAndLableName> nonamelist) {
		this.list = list;
		this.context = context;
		this.nonamelist = nonamelist;
		// A null or empty list is replaced with a new one, so the loops and the click handler
		// never see null; an empty list passed in is not the one that gets filled.
		if(nonamelist == null || nonamelist.size() == 0){
			this.nonamelist = new ArrayList<CrmLableNoAndLableName>();
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CrmLableBean getItem(int pos) {
		return list == null ? null : list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// One pair object is made each time a row is built, and that row's handler reuses it; it
		// is filled and added only when a tap finds no matching entry.
		final CrmLableNoAndLableName noname= new CrmLableNoAndLableName();
		CrmLableBean bean=getItem(pos);
		View view = LayoutInflater.from(context).inflate(R.layout.crmtagitem, null);
		TextView tv_tag = (TextView) view.findViewById(R.id.tv_tag);
		final String lablename=bean.getLablename();
		final String lableno=bean.getLableno();

		final ImageView checkImage=(ImageView) view.findViewById(R.id.checkImage);
		checkImage.setBackgroundResource(R.drawable.invite_check_bg);
		for (int j=0; j<nonamelist.size();j++){
			if (lableno.equals(nonamelist.get(j).getLableno())){
				checkImage.setBackgroundResource(R.drawable.invite_check_checked_bg);
				break;
			}

		}
		checkImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// already selected: deselect and remove
				for (int j=0; j<nonamelist.size();j++){
					if (lableno.equals(nonamelist.get(j).getLableno())) {
						checkImage.setBackgroundResource(R.drawable.invite_check_bg);
						nonamelist.remove(nonamelist.get(j));
						// Returning right after the remove stops the loop from reading the
						// shortened list and skips the add below.
						return;
					}
				}
				// not yet selected: select and add
				checkImage.setBackgroundResource(R.drawable.invite_check_checked_bg);
				noname.setLableno(lableno);
				noname.setLablename(lablename);
				nonamelist.add(noname);
			}
		});

		tv_tag.setText(lablename);
		return view;
	}

	public ArrayList<CrmLableNoAndLableName> GetLablenoAndLablename(){
		return nonamelist;
	}


}
