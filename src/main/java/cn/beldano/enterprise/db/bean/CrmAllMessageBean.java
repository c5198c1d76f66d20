/*
 * Groups one CrmMessageDetail with three lists, of enclosures, reviews and warnings, so they can
 * be passed around as a single object.
 */
package cn.beldano.enterprise.db.bean;

import java.util.ArrayList;

public class CrmAllMessageBean {
	/**
	 * All four fields start null, and the getters return the stored reference unchanged, so a
	 * caller reading a list that was never set gets null.
	 */
	private CrmMessageDetail crmMessageDetail;
	private ArrayList<CrmEnclosureBean> enclosurelist;
	private ArrayList<CrmReviewBean> reviewlist;
	
	private ArrayList<CrmWarnBean> warnlist;
	

	

	public ArrayList<CrmWarnBean> getWarnlist() {
		return warnlist;
	}

	/**
	 * Each setter stores the given list itself rather than a copy, so later changes to that list
	 * show through this object.
	 */
	public void setWarnlist(ArrayList<CrmWarnBean> warnlist) {
		this.warnlist = warnlist;
	}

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
	
	


}
