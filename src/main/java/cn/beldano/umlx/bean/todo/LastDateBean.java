package cn.beldano.umlx.bean.todo;

import com.afinal.annotation.sqlite.Id;

/**
 * Last sync time of one kind of data: key is the kind followed by the orgid (e.g. "staff394"),
 * time is epoch milliseconds.
 */
public class LastDateBean {

	@Id
	private String key;
	private int umid;
	private int orgid;
	private long time;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getUmid() {
		return umid;
	}

	public void setUmid(int umid) {
		this.umid = umid;
	}

	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
