/*
 * Bundles one CrmMessageDetail with its review, enclosure and warn lists so they can be passed
 * around together.
 */
package cn.beldano.version_enterprise.db.bean;

import java.util.ArrayList;

public class CrmAllMessageBean {

	private CrmMessageDetail crmMessageDetail;

    /**
     * All four fields start null until set. The setters keep the caller's list objects, so later
     * changes to those lists show through the getters.
     */
    private ArrayList<CrmReviewBean> reviewlist;
    
    private ArrayList<CrmEnclosureBean> enclosurelist;
    
    private ArrayList<CrmWarnBean> warnlist;

	public CrmMessageDetail getCrmMessageDetail() {
		return crmMessageDetail;
	}

	public void setCrmMessageDetail(CrmMessageDetail crmMessageDetail) {
		this.crmMessageDetail = crmMessageDetail;
	}

	public ArrayList<CrmEnclosureBean> getEnclosurelist() {
		return enclosurelist;
	}

	public void setEnclosurelist(ArrayList<CrmEnclosureBean> enclosurelist) {
		this.enclosurelist = enclosurelist;
	}

	public ArrayList<CrmReviewBean> getReviewlist() {
		return reviewlist;
	}

	public void setReviewlist(ArrayList<CrmReviewBean> reviewlist) {
		this.reviewlist = reviewlist;
	}

	public ArrayList<CrmWarnBean> getWarnlist() {
		return warnlist;
	}

	public void setWarnlist(ArrayList<CrmWarnBean> warnlist) {
		this.warnlist = warnlist;
	}
    
    
	
}
