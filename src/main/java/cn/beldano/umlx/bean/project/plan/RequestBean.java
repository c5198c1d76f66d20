package cn.beldano.umlx.bean.project.plan;

import com.afinal.annotation.sqlite.Id;

/**
 * Last request date of a list, one row per key, user, organisation and project (afinal table).
 * date holds the raw bits of an OLE double (ProjectPlanDataUtils.double2Long).
 */
public class RequestBean {

	@Id
	private int id;
	private String key;
	private String userId;
	private int orgId;
	private int projectId;
	private long date;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
