/*
 * Shows CRM members sorted by the first pinyin letter of their name, with a letter header where
 * the letter changes. The constructor sorts the caller's list in place and keeps it as `list`.
 * initSections then records each row's letter, the first row of each A–Z letter, and the letters
 * seen. getView binds each row and calls setHeaderIsShow, which compares the normalized letters of
 * adjacent rows.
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

public class CustomerAdapter extends BaseAdapter{

    private ArrayList<CrmMember> list;
    private Context mContext;
    
    private HashMap<Integer, String> letterEachPosition = new HashMap<Integer, String>(128);
    public HashMap<String, Integer> alphaIndexer;
    public List<String> tagList = new ArrayList<String>();

    public CustomerAdapter(Context mContext,ArrayList<CrmMember> crmlist){
        this.mContext = mContext;
        Collections.sort(crmlist, new CrmMemberComparator());
        this.list=crmlist;
        initSections();
    }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CrmMember getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CrmMember crm=getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.crmitem,null);		
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();  
		}
		
		viewHolder.name.setText(crm.getUmname());
		viewHolder.part.setText(crm.getCompany());
		viewHolder.position.setText(crm.getJob());
		viewHolder.iconPanel.setIcon(crm.getUmname());
		
		// The header must be reset on every bind because rows are recycled.
		setHeaderIsShow(position,viewHolder.str_title);		
		return convertView;
	}
	
	
	
    /**
     * Walks backwards, so the last put for a letter uses its smallest index and alphaIndexer maps
     * each A–Z letter to its first row. Example: rows 0 to 2 with letters A, B, B put B→2, then
     * B→1, then A→0. tagList ends up in reverse order of appearance, [B, A]. Rows whose pinyin is
     * null or empty get no letterEachPosition entry.
     */
    private void initSections() {
        alphaIndexer = new HashMap<String, Integer>();
        Im im=new Im();
        for (int i=list.size()-1;i>=0;i--){
        	String name = list.get(i).getUmname();
            String element = im.strToPinYin(name);
            if (element != null && element.length() > 0) {
                String letter = element.substring(0, 1).toUpperCase();
                // Non-letter first characters are stored too. isA_Z later folds them into "#".
                letterEachPosition.put(i, letter);
                if ('A' <= letter.charAt(0) && 'Z' >= letter.charAt(0)) {
                    alphaIndexer.put(letter, i); // 存放每个以字母开头条目的位置
                }
                if (!tagList.contains(letter)) {
                	tagList.add(letter);
                }
            }
        }
    }
		
	static class ViewHolder extends BasePanel{
		TextView name;
		TextView part;
		TextView position;
		TextView str_title;
		IconPanel iconPanel;
		public ViewHolder(View v) {
			super(v);
			init();
		}
		
		public void init(){
			name=(TextView) load(R.id.tv_name);
			part=(TextView) load(R.id.tv_part);
			position=(TextView) load(R.id.tv_position);
			str_title=(TextView) load(R.id.tv_str);
			iconPanel = new IconPanel(mView);
		}
	}
       
    /**
     * The header shows where the letter group differs from the row above. Missing or non A–Z
     * letters become "#". Row 0 always shows its header.
     */
    private void setHeaderIsShow(int pos, TextView view) {
		// For pos 0, letterEachPosition.get(-1) returns null rather than throwing, and isA_Z turns
		// that null into "#".
		if (letterEachPosition != null){
			String nowStr, preStr;
			nowStr = letterEachPosition.get(pos);
			nowStr = isA_Z(nowStr);
			preStr = letterEachPosition.get(pos-1);
			preStr = isA_Z(preStr);
			if(pos == 0 || !preStr.equals(nowStr)){
				view.setVisibility(View.VISIBLE);
				view.setText(nowStr);
			}else{
				view.setVisibility(View.GONE);
			}
		}
    }
	
	/**
	 * Returns the uppercased first character when it is A–Z, otherwise "#", including for null or
	 * empty input. Example: "b" gives "B" and "3" gives "#".
	 */
	private String isA_Z(String str) {
		String s=null;
		if (str != null && str.length() > 0) {
			s = str.substring(0, 1).toUpperCase();
			if ('A' <= s.charAt(0) && 'Z' >= s.charAt(0)) {
				return s;
			}
			else
				return "#";
		}
		return "#";
	}
	
	/**
	 * Compares the uppercased first pinyin character of each member name, and a failed conversion
	 * becomes "#". Non-letters sort before letters, and any two non-letters compare equal, so the
	 * "#" group heads the list. Two letters compare by character difference, for example 'C' - 'A'
	 * = 2, which is positive.
	 */
	private class CrmMemberComparator implements Comparator{
		
		public int compare(Object c1, Object c2) {
			Im im=new Im();
			String char1,char2;
			try {
				 char1=im.strToPinYin(((CrmMember) c1).getUmname()).substring(0, 1).toUpperCase();
			  } catch (Exception e) {
			   char1="#";
			   e.printStackTrace();
			  }
			  try {
			   char2=im.strToPinYin(((CrmMember) c2).getUmname()).substring(0, 1).toUpperCase();
			  } catch (Exception e) {
			   char2="#";
			   e.printStackTrace();
			  }

			  if ('A' > char1.charAt(0) || 'Z' < char1.charAt(0)) {
			   return ('A' > char2.charAt(0) || 'Z' < char2.charAt(0)) ? 0 : -1;
			  } else if ('A' > char2.charAt(0) || 'Z' < char2.charAt(0)) {
			   return 1;
			  } else {
			   return char1.charAt(0) - char2.charAt(0);
			  }
		}
		
	}
       
}
