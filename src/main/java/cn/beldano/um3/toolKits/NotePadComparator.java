/*
 * Orders notepad entries newest first by the text form of their last date, then by title in
 * reverse order.
 */
package cn.beldano.um3.toolKits;

import cn.beldano.umlx.bean.notepad.NotePadBean;

import java.util.Comparator;

public class NotePadComparator implements Comparator<NotePadBean> {

	@Override
	public int compare(NotePadBean lhs, NotePadBean rhs) {
		String lhstr = lhs.getLastDate() + "" ;
		String rhstr = rhs.getLastDate() + "";
		// The swapped operands give descending text order, so date text "b" sorts before "a";
		// equal dates fall back to titles.
		int flag = rhstr.compareTo(lhstr);
		if(flag == 0){
			flag = rhs.getTitle().compareTo(lhs.getTitle());
		}
		return flag;
	}
	
}
