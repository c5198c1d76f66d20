package cn.beldano.um3.data;

import com.afinal.annotation.sqlite.Id;

/**
 * Avatar state of one umid in one org: whether the server may be asked for a newer avatar.
 */
public class IconBean {

	@Id
	private int id;
	private int umid;
	private int orgid;
	/** 0 全部, 1 最近修改 (GetGrouperIconList) */
	private int type;
	private boolean canUpdate;
	private long updateTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean getCanUpdate() {
		return canUpdate;
	}

	public void setCanUpdate(boolean canUpdate) {
		this.canUpdate = canUpdate;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
}
