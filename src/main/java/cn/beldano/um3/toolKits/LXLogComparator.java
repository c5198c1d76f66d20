/*
 * Orders log entries newest first by the text form of their creation date, then by title in
 * reverse order.
 */
package cn.beldano.um3.toolKits;

import cn.beldano.umlx.bean.notepad.LXLogBean;

import java.util.Comparator;

public class LXLogComparator implements Comparator<LXLogBean> {

	@Override
	public int compare(LXLogBean lhs, LXLogBean rhs) {
		String lhstr = lhs.getCreateDate() + "" ;
		String rhstr = rhs.getCreateDate() + "";
		// The swapped operands give descending text order, so date text "b" sorts before "a";
		// equal dates fall back to titles.
		int flag = rhstr.compareTo(lhstr);
		if(flag == 0){
			flag = rhs.getTitle().compareTo(lhs.getTitle());
		}
		return flag;
	}

}
