/*
 * Orders circles by last message date, newest first, and breaks ties by comparing circle names.
 */
package cn.beldano.um3.toolKits;

import cn.beldano.um3.data.circle.CircleBean;

import java.util.Comparator;

public class CircleComparator implements Comparator<Object> {
	@Override
	public int compare(Object cirMsg1, Object cirMsg2) {
		CircleBean c1 = (CircleBean) cirMsg1;
		CircleBean c2 = (CircleBean) cirMsg2;
		int flag  = (int) (c2.getLastmsgdate() - c1.getLastmsgdate());

		if(flag ==0){
			flag = c1.getCircleName().compareTo(c2.getCircleName());
		}
		return flag;
	}
}
