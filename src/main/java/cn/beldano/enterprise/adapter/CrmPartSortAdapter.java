/*
 * Shows CRM members grouped by company, with a company header on the first row of each group. The
 * constructor sorts the caller's list by the first pinyin letter of each company. varietySort then
 * copies members into `list` one company group at a time, with blank companies pooled under "其他".
 * getView binds each row from `list`. setHeaderIsShow shows the header only when a row's
 * normalized company differs from the row before it, which matches the grouping varietySort
 * builds.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CrmPartSortAdapter extends BaseAdapter{

	private Context mContext;
	public ArrayList<CrmMember> list=new ArrayList<CrmMember>();
	public ArrayList<CrmMember> templist;
	private HashMap<Integer, String> letterEachPosition = new HashMap<Integer, String>(128);
    public HashMap<String, Integer> alphaIndexer;
    public List<String> tagList = new ArrayList<String>();
    
public CrmPartSortAdapter(Context mContext,ArrayList<CrmMember> mlist) {
		super();
		this.mContext = mContext;
		// Collections.sort reorders the caller's list in place, and templist then refers to that
		// same list object. Within one first letter, members keep their input order because the
		// comparator returns 0 and the sort is stable.
		Collections.sort(mlist, new CrmMemberComparator());
		templist=mlist;
		varietySort(templist);
	}

/**
 * Works in two passes. The first builds tagList of distinct companies in first-seen sorted order.
 * The second appends, for each tag, every member whose company matches it. Example: companies [B,
 * "", A, B] give tagList [B, 其他, A] and list [B, B, "", A]. Each member matches exactly one tag,
 * so it is added once, and the cost is tags times members.
 */
private void varietySort(ArrayList<CrmMember> templist) {
	for (int i = 0; i < templist.size(); i++){
    	if (templist.get(i).getCompany() == null || templist.get(i).getCompany().equals("")) {
			if (!tagList.contains("其他")) {
				tagList.add("其他");
			}
		} else if(!tagList.contains(templist.get(i).getCompany())){
			tagList.add(templist.get(i).getCompany());
    	}
    }
	
	for (int i = 0; i < tagList.size(); i++) {
		for (int j = 0; j < templist.size(); j++) {
			String key = tagList.get(i);
			String name = templist.get(j).getCompany();
			if (name == null || name.equals("")) {
				if (key.equals("其他")) {
					list.add(templist.get(j));
				}
			}else {
				if (name.equals(key))
				list.add(templist.get(j));
			}
			
		}
	}
}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CrmMember getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View v, ViewGroup arg2) {
		CrmMember crm = getItem(position);
		ViewHolder viewHolder;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.crmitem,null);
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		viewHolder.name.setText(crm.getUmname());
		viewHolder.part.setText(crm.getCompany());
		viewHolder.position.setText(crm.getJob());
		viewHolder.iconPanel.setIcon(crm.getUmname());
		// Visibility must be set on every bind, because a recycled row keeps whatever header state
		// its previous position left.
		setHeaderIsShow(position,viewHolder.str_title);
		return v;
	}
	
	static class ViewHolder extends BasePanel{
		TextView name;
		TextView part;
		TextView position;
		TextView str_title;
		IconPanel iconPanel;
		
		public ViewHolder(View mView) {
			super(mView);
			init();
		}

		public void init() {
			name=(TextView) load(R.id.tv_name);
			part=(TextView) load(R.id.tv_part);
			position=(TextView) load(R.id.tv_position);
			str_title=(TextView) load(R.id.tv_str);
			iconPanel = new IconPanel(mView);
		}
	}
	
	/**
	 * At position 0, list.get(-1) throws, and preStr falls back to "". Null and "" are both mapped
	 * to "其他" so that blank-company rows share one header, as in varietySort.
	 */
	private void setHeaderIsShow(int pos, TextView view) {
		String nowStr,preStr;
		nowStr=list.get(pos).getCompany();
		try {
			preStr=list.get(pos-1).getCompany();
		} catch (Exception e) {
			preStr="";
			e.printStackTrace();
		}
		if (nowStr==null || nowStr.equals("")) {
			nowStr="其他";
		}
		if (preStr==null || preStr.equals("")) {
			preStr="其他";
		}
		if(pos==0){
			view.setVisibility(View.VISIBLE);
			view.setText(nowStr);
		}else {
			if (!preStr.equals(nowStr)) {
				view.setVisibility(View.VISIBLE);
				view.setText(nowStr);
			}else {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Orders members by the uppercased first character of their company's pinyin. A conversion
	 * that throws, or that yields an empty string (substring fails), maps to "#". A–Z letters sort
	 * before other characters, and otherwise the order goes by character code. Example: "A…"
	 * against "#" gives letter1 true and letter2 false, so the result is -1.
	 */
	private class CrmMemberComparator implements Comparator {
		@Override
		public int compare(Object c1, Object c2) {

			Im im = new Im();
			String char1, char2;
			try {
				char1 = im.strToPinYin(((CrmMember) c1).getCompany())
						.substring(0, 1).toUpperCase();
			} catch (Exception e) {
				char1 = "#";
				e.printStackTrace();
			}
			try {
				char2 = im.strToPinYin(((CrmMember) c2).getCompany())
						.substring(0, 1).toUpperCase();
			} catch (Exception e) {
				char2 = "#";
				e.printStackTrace();
			}

			if (char2.charAt(0) != char1.charAt(0)) {
				boolean letter1 = 'A' <= char1.charAt(0) && 'Z' >= char1.charAt(0);
				boolean letter2 = 'A' <= char2.charAt(0) && 'Z' >= char2.charAt(0);
				if (letter1 != letter2) {
					return letter1 ? -1 : 1;
				}
				return (char1.charAt(0) > char2.charAt(0)) ? 1 : -1;
			} else {
				return 0;
			}
		}

	}

}
