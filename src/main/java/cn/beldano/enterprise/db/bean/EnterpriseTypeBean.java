/*
 * Holds one organisation type as an int enterpriseType code and its enterpriseName, with extraInfo
 * and umid as further Strings.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

/**
 * One organisation type offered at registration, stored by FinalDb.
 */
public class EnterpriseTypeBean {

	@Id
	private int id;
	private int enterpriseType;
	private String enterpriseName;
	private String extraInfo;
	/**
	 * umid is a String here, not an int as in other beans of this package.
	 */
	private String umid;

	public int getEnterpriseType() {
		return enterpriseType;
	}
	public void setEnterpriseType(int enterpriseType) {
		this.enterpriseType = enterpriseType;
	}
	public String getEnterpriseName() {
		return enterpriseName;
	}
	public void setEnterpriseName(String enterpriseName) {
		this.enterpriseName = enterpriseName;
	}
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
	public void setUmid(String umid) {
		this.umid = umid;
	}
}
