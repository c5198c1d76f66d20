/*
 * Sorts project plans newest first by comparing createdate strings in reverse order, then sname in
 * reverse when the dates are equal.
 */
package cn.beldano.umlx.ui.project.plan;

import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;

import java.util.Comparator;

public  class ComparatorLXProjectPlan implements  Comparator<LXProjectPlanBean>{

	@Override
    public int compare(LXProjectPlanBean lhs, LXProjectPlanBean rhs) {
		String lhstr = "";
		String rhstr = "";
    	// Appending to "" turns a null date into the text "null" instead of throwing.
    	lhstr+=lhs.getCreatedate();
    	rhstr+=rhs.getCreatedate();
    	int flag =rhstr.compareTo(lhstr); 
    	if(flag==0){
    		flag = rhs.getSname().compareTo(lhs.getSname());
    		
    	}
    	
        return flag;
    }

	
	
	
}
