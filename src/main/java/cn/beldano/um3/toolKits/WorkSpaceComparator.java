/*
 * Sorts lists by the Long at index 2, largest first, so 5 precedes 3.
 */
package cn.beldano.um3.toolKits;

import java.util.Comparator;
import java.util.List;

public class WorkSpaceComparator implements Comparator<List<Object>>{

	@Override
	public int compare(List<Object> lhs, List<Object> rhs) {
		
		long a = (Long)lhs.get(2);
		long b = (Long)rhs.get(2);
		
		// Only the sign of b - a is returned.
		return b - a == 0?0:b-a > 0 ? 1 : -1;
	}

}
