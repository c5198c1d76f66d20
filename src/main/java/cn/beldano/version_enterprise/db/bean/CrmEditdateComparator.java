/*
 * Sorts CrmPersonBean objects by ascending editdate, and Long.compare avoids the overflow a
 * subtraction of two longs could hit.
 */
package cn.beldano.version_enterprise.db.bean;

import java.util.Comparator;

public class CrmEditdateComparator implements Comparator<CrmPersonBean>{

	@Override
	public int compare(CrmPersonBean p1, CrmPersonBean p2) {
		
		return Long.compare(p1.getEditdate(), p2.getEditdate());
	}
	
	

}
