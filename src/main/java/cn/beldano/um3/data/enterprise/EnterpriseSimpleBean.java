/*
 * Carries the few fields of one organisation entry with plain accessors and no logic; id is the
 * @Id key column FinalDb uses, kept apart from orgId, and every string starts as "" so a freshly
 * built entry reads back no nulls.
 */
package cn.beldano.um3.data.enterprise;

import com.afinal.annotation.sqlite.Id;
import java.io.Serializable;

/**
 * Short form of an organisation as the organisation lists show it, stored by FinalDb by orgId.
 * remark carries the organisation type as text.
 */
public class EnterpriseSimpleBean implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private int id;
	private int orgId;
	private String shortName = "";
	private String orgName = "";
	private String createName = "";
	private int createUmid;
	private String remark = "";
	/**
	 * version starts at 0 and is only set from outside; nothing here compares or raises it.
	 */
	private int version;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOrgId() {
		return orgId;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public String getCreateName() {
		return createName;
	}
	public void setCreateName(String createName) {
		this.createName = createName;
	}
	public void setCreateUmid(int createUmid) {
		this.createUmid = createUmid;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
