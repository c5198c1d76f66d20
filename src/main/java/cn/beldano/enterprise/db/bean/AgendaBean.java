/*
 * Holds one agenda entry as plain fields behind getters and setters, none of which checks or
 * converts what it stores.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;
import java.io.Serializable;

/**
 * One agenda entry, stored by FinalDb. agendaId is the server's schedule id; status 1 marks a
 * deleted entry and type 0 one never synced.
 */
public class AgendaBean implements Serializable {

	/**
	 * Fixed at 1, so serialization does not derive the UID from the field list. A copy written
	 * before fields were added still loads, with the new fields at 0, false or null. Changing this
	 * value makes such copies unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * FinalDb's key for the row, kept apart from localId (an int) and agendaId (a String).
	 */
	@Id
	private int id;
	private int localId;
	private String agendaId;
	private int orgid;
	private int createumid;
	private long createdate;
	private long editdate;
	private long startdate;
	/**
	 * Nothing here keeps startdate at or before enddate, and every date field reads 0 until it is
	 * set.
	 */
	private long enddate;
	/**
	 * Starts as "", so getSmsg on a fresh entry returns an empty string, whereas the other String
	 * fields start null.
	 */
	private String smsg = "";
	private int status;
	private String extra1;
	private int extra2;
	private int important;
	private String committelist;
	private String warnTips;
	private int warnStatus;
	private int type;
	/**
	 * A boolean, so an entry that never had it set reads false.
	 */
	private boolean localStatus;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getLocalId() {
		return localId;
	}
	public void setLocalId(int localId) {
		this.localId = localId;
	}
	public String getAgendaId() {
		return agendaId;
	}
	public void setAgendaId(String agendaId) {
		this.agendaId = agendaId;
	}
	public int getOrgid() {
		return orgid;
	}
	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
	public int getCreateumid() {
		return createumid;
	}
	public void setCreateumid(int createumid) {
		this.createumid = createumid;
	}
	public long getCreatedate() {
		return createdate;
	}
	public void setCreatedate(long createdate) {
		this.createdate = createdate;
	}
	public long getEditdate() {
		return editdate;
	}
	public void setEditdate(long editdate) {
		this.editdate = editdate;
	}
	public long getStartdate() {
		return startdate;
	}
	public void setStartdate(long startdate) {
		this.startdate = startdate;
	}
	public long getEnddate() {
		return enddate;
	}
	public void setEnddate(long enddate) {
		this.enddate = enddate;
	}
	public String getSmsg() {
		return smsg;
	}
	public void setSmsg(String smsg) {
		this.smsg = smsg;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getExtra1() {
		return extra1;
	}
	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}
	public int getExtra2() {
		return extra2;
	}
	public void setExtra2(int extra2) {
		this.extra2 = extra2;
	}
	public int getImportant() {
		return important;
	}
	public void setImportant(int important) {
		this.important = important;
	}
	public String getCommittelist() {
		return committelist;
	}
	public void setCommittelist(String committelist) {
		this.committelist = committelist;
	}
	public String getWarnTips() {
		return warnTips;
	}
	public void setWarnTips(String warnTips) {
		this.warnTips = warnTips;
	}
	public void setWarnStatus(int warnStatus) {
		this.warnStatus = warnStatus;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public boolean isLocalStatus() {
		return localStatus;
	}
	public void setLocalStatus(boolean localStatus) {
		this.localStatus = localStatus;
	}
}
