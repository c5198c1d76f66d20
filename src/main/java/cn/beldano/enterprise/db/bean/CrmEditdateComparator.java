/*
 * Orders CrmPersonBean objects by editdate, smallest first, using Long.compare so large values do
 * not overflow as a subtraction would.
 */
package cn.beldano.enterprise.db.bean;

import java.util.Comparator;

public class CrmEditdateComparator implements Comparator<CrmPersonBean> {

	@Override
	public int compare(CrmPersonBean p1, CrmPersonBean p2) {
		return Long.compare(p1.getEditdate(), p2.getEditdate());
	}

}
