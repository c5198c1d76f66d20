/*
 * Holds one search hit as Strings: contact name, organisation name, address, phone, distance,
 * coordinates, region and trade.
 */
package cn.beldano.enterprise.db.bean;

import java.io.Serializable;

/**
 * One customer found by the CRM search (H:searchcustomer).
 */
public class CrmSearchCustomer implements Serializable {

	/**
	 * Pinned at 1, so serialized hits stay readable when fields are added.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All fields start null, so a hit that lacks a value returns null from its getter.
	 */
	private String linkman;
	private String orgname;
	private String orgaddress;
	private String phone;
	/**
	 * distance, lat and lng are stored as unparsed text, so they need parsing before any
	 * arithmetic.
	 */
	private String distance;
	private String lat;
	private String lng;
	private String orgregion;
	private String orgtrade;

	public String getLinkman() {
		return linkman;
	}
	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}
	public String getOrgname() {
		return orgname;
	}
	public void setOrgname(String orgname) {
		this.orgname = orgname;
	}
	public String getOrgaddress() {
		return orgaddress;
	}
	public void setOrgaddress(String orgaddress) {
		this.orgaddress = orgaddress;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public void setOrgregion(String orgregion) {
		this.orgregion = orgregion;
	}
	public void setOrgtrade(String orgtrade) {
		this.orgtrade = orgtrade;
	}
}
