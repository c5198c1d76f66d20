/*
 * Holds one public-number message for FinalDb, with accessors that store values unchecked. Its
 * fields are the ids, link, caption, introduction, picture link, ordering, organisation, sender
 * fields and send date.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

/**
 * One message of a public number, stored by FinalDb.
 */
public class PublicNumberMsgBean {

	/**
	 * FinalDb's row key, kept apart from the String publicinfoid.
	 */
	@Id
	private int id;
	private String publicinfoid;
	private String url;
	private String caption;
	private String introduction;
	private String picurl;
	/**
	 * orderorder is text, so comparing two values as Strings puts "10" before "9".
	 */
	private String orderorder;
	private int orgid;
	/**
	 * sendpublicnumberid is a String while sendumid is an int.
	 */
	private String sendpublicnumberid;
	private String sendpublicnumbername;
	private int sendumid;
	/**
	 * senddate is a String rather than a long, unlike the date fields of AgendaBean, so its format
	 * is whatever the setter was given.
	 */
	private String senddate;

	public String getPublicinfoid() {
		return publicinfoid;
	}
	public void setPublicinfoid(String publicinfoid) {
		this.publicinfoid = publicinfoid;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public String getIntroduction() {
		return introduction;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}
	public void setOrderorder(String orderorder) {
		this.orderorder = orderorder;
	}
	public int getOrgid() {
		return orgid;
	}
	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
	public String getSendpublicnumberid() {
		return sendpublicnumberid;
	}
	public void setSendpublicnumberid(String sendpublicnumberid) {
		this.sendpublicnumberid = sendpublicnumberid;
	}
	public void setSendpublicnumbername(String sendpublicnumbername) {
		this.sendpublicnumbername = sendpublicnumbername;
	}
	public void setSendumid(int sendumid) {
		this.sendumid = sendumid;
	}
	public String getSenddate() {
		return senddate;
	}
	public void setSenddate(String senddate) {
		this.senddate = senddate;
	}
}
