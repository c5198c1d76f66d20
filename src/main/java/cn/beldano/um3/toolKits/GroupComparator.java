/*
 * Orders groups by the number held in their remark, and breaks ties by name.
 */
package cn.beldano.um3.toolKits;

import cn.beldano.um3.data.enterprise.GroupInfoBean;

import java.util.Comparator;

/**
	通讯录小组排序规则 1:按 编号排序 0-9	
						2:按 字顺     a-z
*/
public class GroupComparator implements Comparator<GroupInfoBean>{

	@Override
	public int compare(GroupInfoBean group1, GroupInfoBean group2) {
		int group1_index = 0;
		int group2_index = 0;
		try{
			// A remark that is not an integer counts as 0, so such groups sort among those
			// numbered 0.
			group1_index = Integer.parseInt(group1.getRemark());
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			group2_index = Integer.parseInt(group2.getRemark());
		}catch(Exception e){
			e.printStackTrace();
		}
		int flag = group1_index-group2_index;
		if(flag==0){//按名称排列
			// Equal numbers fall back to the natural String order of the names.
			flag = group1.getName().compareTo(group2.getName());
		}
		return flag;
	}

}
