package cn.beldano.um3.toolKits;

import cn.beldano.um3.data.enterprise.StaffInfoBean;

import java.util.Comparator;

/**
 * Lower online value first; within the same value, numeric remark, then name. A blank or
 * non-numeric remark counts as 0, as a staff member without an order gets "0".
 */
public class StaffComparator implements Comparator<StaffInfoBean> {

	@Override
	public int compare(StaffInfoBean s1, StaffInfoBean s2) {
		int f = 0;

		if (s1.getOnline() == s2.getOnline()) {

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

				// A remark that fails to parse counts as 0.
				f = index_1 - index_2;
				if (f == 0) {
					f = s1.getName().compareTo(s2.getName());
				}
			}

		} else {
			f = s1.getOnline() - s2.getOnline();
		}
		return f;
	}
}
