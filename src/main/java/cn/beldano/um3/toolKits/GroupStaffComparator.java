package cn.beldano.um3.toolKits;

import cn.beldano.um3.data.enterprise.StaffInfoBean;

import java.util.Comparator;

/**
 * Orders staff by online value ascending, then by numeric remark, then by name. Any pair where
 * either side is not a StaffInfoBean compares as equal.
 */
public class GroupStaffComparator implements Comparator<Object> {

	@Override
	public int compare(Object staffone, Object stafftwo) {
		int f = 0;
		if (staffone instanceof StaffInfoBean && stafftwo instanceof StaffInfoBean) {
			StaffInfoBean s1 = (StaffInfoBean) staffone;
			StaffInfoBean s2 = (StaffInfoBean) stafftwo;

			if (s1.getOnline() == s2.getOnline()) {

				// Two blank remarks skip the remark order and compare by name only.
				if( StringToolKit.isBlank(s1.getRemark()) && StringToolKit.isBlank(s2.getRemark())){
					f = s1.getName().compareTo(s2.getName());
				}else {
					int index_1 =0,index_2 =0;
					try {
						index_1 = Integer.parseInt(s1.getRemark());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						index_2 = Integer.parseInt(s2.getRemark());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A blank or unparsable remark counts as 0, so remarks "3" and "x"
					// compare as 3 against 0.
					f = index_1 - index_2;
					if (f == 0) {
						f = s1.getName().compareTo(s2.getName());
					}
				}
			} else {
				f = s1.getOnline() - s2.getOnline();
			}
		}
		return f;
	}
}
