package cn.beldano.enterprise.calendar.calendar;

import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;

import java.util.Calendar;
import java.util.Comparator;

public class ProjectPlanCompare implements Comparator<LXProjectPlanBean> {

	@Override
	public int compare(LXProjectPlanBean obj1, LXProjectPlanBean obj2) {
		int[] t1 = getLongTimeHHmm(obj1.getCreatedate());
		int[] t2 = getLongTimeHHmm(obj2.getCreatedate());
		if (t1[0] > t2[0]) {
			return 1;
		} else if (t1[0] == t2[0]) {
			if (t1[1] > t2[1]) {
				return 1;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	private int[] getLongTimeHHmm(long longtime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(longtime);
		// HOUR is the 12-hour field, so 13:05 and 01:05 both give {1, 5}.
		return new int[]{cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE)};
	}

}
