/*
 * Holds one CRM message entry as plain fields behind accessors: umid, crmuserid, packid, text,
 * three timestamps, an address with coordinates, and two int flags. Unlike several beans in this
 * package, it is not Serializable.
 */
package cn.beldano.enterprise.db.bean;

public class CrmMessageDetail {

	private int umid;
	private String crmuserid;
	private String packid;
	private String msg;
	private long createdate;
	private long editdate;
	/**
	 * runtime is a long like createdate and editdate, and nothing here orders the three.
	 */
	private long runtime;
	private String address;
	/**
	 * The coordinates default to 0.0, which cannot be told apart from a real point at 0 latitude
	 * or longitude.
	 */
	private double longitude;
	private double latitude;
	/**
	 * iswarn is an int rather than a boolean, so any value can be stored.
	 */
	private int iswarn;
	private int edittype;

	public int getUmid() {
		return umid;
	}

	public void setUmid(int umid) {
		this.umid = umid;
	}

	public String getCrmuserid() {
		return crmuserid;
	}

	public void setCrmuserid(String crmuserid) {
		this.crmuserid = crmuserid;
	}

	public String getPackid() {
		return packid;
	}

	public void setPackid(String packid) {
		this.packid = packid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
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

	public long getRuntime() {
		return runtime;
	}

	public void setRuntime(long runtime) {
		this.runtime = runtime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getIswarn() {
		return iswarn;
	}

	public void setIswarn(int iswarn) {
		this.iswarn = iswarn;
	}

	public int getEdittype() {
		return edittype;
	}

	public void setEdittype(int edittype) {
		this.edittype = edittype;
	}

}
