/*
 * Orders project plan beans by the hour and minute of their creation time in the default time
 * zone, ignoring date and seconds. A 09:30 plan sorts before a 14:05 one whatever day each was
 * made, and two plans in the same minute compare equal.
 */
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
			} else if (t1[1] == t2[1]) {
				return 0;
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
		// HOUR_OF_DAY is the 24-hour field, so 13:05 gives {13, 5} and 01:05 gives {1, 5}.
		return new int[]{cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)};
	}

}
