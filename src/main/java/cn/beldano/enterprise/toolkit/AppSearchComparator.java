/*
 * Sorts tax beans by descending isAdd, then by ascending orderid, subtracting the integers for
 * each key.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.business.lytax.bean.UMTaxBean;

import java.util.Comparator;

/**
 * 搜索排序比较器类
 * 按已添加到最近使用的方式排前面
 * 如果未添加过, 按照应用的orderid排序
 */
public class AppSearchComparator implements Comparator<UMTaxBean> {

	public AppSearchComparator() {
		super();
	}

	@Override
	public int compare(UMTaxBean data0, UMTaxBean data1) {
		// 判断是否添加到最近使用
		int flag = data1.getIsAdd() - data0.getIsAdd();
		/*
		  如果两个应用有相同的状态,
		  即都添加到最近使用 或都没有添加到最近使用 ,则按orderid排序
		 */
		if(flag == 0) {
			// Ties fall back to ascending orderid: orderid 3 against 7 gives -4, so 3 sorts first.
			flag = data0.getOrderid() - data1.getOrderid();
		}
		return flag;
	}
	
}
