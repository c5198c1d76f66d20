/*
 * Plain data holder for one device record: an organisation id, a umid, a uuid string, a name and
 * an integer platform. Each value is read and written through its getter and setter with no
 * checks.
 */
package cn.beldano.enterprise.db.bean;

public class DeviceBean {

	private int orgid;
	private int umid;
	private String uuid;
	private String Name;
	private int platform;
	public int getOrgid() {
		return orgid;
	}
	public int getPlatform() {
		return platform;
	}
	public void setPlatform(int platform) {
		this.platform = platform;
	}
	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	
	
}
