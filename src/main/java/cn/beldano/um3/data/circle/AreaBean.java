/*
 * Holds one row of the area table: its own serial number, name, parent serial number and level.
 * AreaDB writes these fields in insertMoreData and fills them from cursors in QueryProvince.
 */
package cn.beldano.um3.data.circle;

public class AreaBean {

	private int serialno;
	private String sname;
	/**
	 * AreaDB.QueryCityById matches a row's fserialno against the requested id.
	 */
	private int fserialno;
	/**
	 * QueryProvince and isExistData treat a value of 0 here as a province row.
	 */
	private int leveltype;
	public int getSerialno() {
		return serialno;
	}
	public void setSerialno(int serialno) {
		this.serialno = serialno;
	}
	public String getSname() {
		return sname;
	}
	public void setSname(String sname) {
		this.sname = sname;
	}
	public int getFserialno() {
		return fserialno;
	}
	public void setFserialno(int fserialno) {
		this.fserialno = fserialno;
	}
	public int getLeveltype() {
		return leveltype;
	}
	public void setLeveltype(int leveltype) {
		this.leveltype = leveltype;
	}
}
