/*
 * Sorts circle members by the lowercase pinyin of their names, using one Im converter; any pair
 * that isn't two CircleMember objects compares equal.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.toolKits.Im;

import java.util.Comparator;

public class CircleMemberComparator implements Comparator<Object> {
	
	private Im im=null;
	
	public CircleMemberComparator() {
		im=new Im();
	}
	
	@Override
	public int compare(Object c0, Object c1) {
		if(c0 instanceof CircleMember && c1 instanceof CircleMember)
		return im.strToPinYin(((CircleMember)c0).getName()).toLowerCase()
				.compareTo(im.strToPinYin(((CircleMember)c1).getName()).toLowerCase());
		else return 0;
	}
}
