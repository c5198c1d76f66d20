/*
 * Describes one file attached to a work log as a FinalDb row that can also travel as a
 * Serializable extra; it carries the log's dailylogid string together with the file's md5, name,
 * path, size and type.
 */
package cn.beldano.umlx.bean.notepad;

import com.afinal.annotation.sqlite.Id;
import java.io.Serializable;

/**
 * One file attached to a work log, stored by FinalDb. enclosuretype 0 is a picture;
 * localstatus 0 marks a file not yet uploaded.
 */
public class LXLogEnclosureBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * FinalDb row key; the class has no getter or setter for it, so only the store touches it.
	 */
	@Id
	private int id;
	/**
	 * Strings start empty rather than null, so readers can call string methods on them before any
	 * setter runs.
	 */
	private String dailylogid = "";
	private String enclosuremd5 = "";
	private String enclosurename = "";
	private String enclosurepath = "";
	/**
	 * Kept as a long so sizes beyond the int range still fit.
	 */
	private long enclosuresize;
	private int enclosuretype;
	private int localstatus;
	private boolean uploadStatus;

	public String getDailylogid() {
		return dailylogid;
	}
	public void setDailylogid(String dailylogid) {
		this.dailylogid = dailylogid;
	}
	public String getEnclosuremd5() {
		return enclosuremd5;
	}
	public void setEnclosuremd5(String enclosuremd5) {
		this.enclosuremd5 = enclosuremd5;
	}
	public String getEnclosurename() {
		return enclosurename;
	}
	public void setEnclosurename(String enclosurename) {
		this.enclosurename = enclosurename;
	}
	public String getEnclosurepath() {
		return enclosurepath;
	}
	public void setEnclosurepath(String enclosurepath) {
		this.enclosurepath = enclosurepath;
	}
	public long getEnclosuresize() {
		return enclosuresize;
	}
	public void setEnclosuresize(long enclosuresize) {
		this.enclosuresize = enclosuresize;
	}
	public int getEnclosuretype() {
		return enclosuretype;
	}
	public void setEnclosuretype(int enclosuretype) {
		this.enclosuretype = enclosuretype;
	}
	public int getLocalstatus() {
		return localstatus;
	}
	public void setLocalstatus(int localstatus) {
		this.localstatus = localstatus;
	}
	public boolean isUploadStatus() {
		return uploadStatus;
	}
	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
}
