/*
 * Holds one public number's orgid, id, name, image uri and unread count for FinalDb, with plain
 * accessors that store values unchecked.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

/**
 * One public number (an organisation's broadcast account), stored by FinalDb.
 */
public class PublicNumberBean {

	/**
	 * FinalDb's row key, distinct from the String publicnumberid.
	 */
	@Id
	private int id;
	private int orgid;
	private String publicnumberid;
	private String publicnumbername;
	private String imageuri;
	/**
	 * unread is an unchecked int: nothing here stops it going below 0, and it reads 0 until set.
	 */
	private int unread;

	public int getOrgid() {
		return orgid;
	}
	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
	public String getPublicnumberid() {
		return publicnumberid;
	}
	public void setPublicnumberid(String publicnumberid) {
		this.publicnumberid = publicnumberid;
	}
	public String getPublicnumbername() {
		return publicnumbername;
	}
	public void setPublicnumbername(String publicnumbername) {
		this.publicnumbername = publicnumbername;
	}
	public String getImageuri() {
		return imageuri;
	}
	public void setImageuri(String imageuri) {
		this.imageuri = imageuri;
	}
	public int getUnread() {
		return unread;
	}
	public void setUnread(int unread) {
		this.unread = unread;
	}
}
