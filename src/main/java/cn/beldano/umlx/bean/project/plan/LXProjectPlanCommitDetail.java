/*
 * Holds one daily status submission for a plan as a plain data object, with a getter and setter
 * per field and no logic beyond toString. With no explicit constructor, only the no-argument
 * default exists, so every field has to be filled through setters after creation.
 */
package cn.beldano.umlx.bean.project.plan;

import com.afinal.annotation.sqlite.Id;

import java.io.Serializable;

/**
 * @Description: 计划每日状态提交记录
 */
public class LXProjectPlanCommitDetail implements Serializable{

	/**
	 * Primary key of the stored row; it stays 0 until setId is called.
	 */
	@Id
	private int id;

	private int projectid;//计划ID
	private int orgid;//模板所属单位/0为官方。
	private int isdailylog;//是否保存其为当天日志（0 不保存 1 保存）
	private String userid;//提交人
	
	
	private String sname;//每日状态名(暂时不提供，默认提交人名称)
	
	private String smsg;//每日状态体
	
	private long committedate;//状态提交日期
	
	private String datasource;//传入内容JSON转String <LXProjectPlanTask>

	/**
	 * Unlike the list fields in the plan bean, this one has no empty-string default, so a new
	 * instance returns null here until the setter runs.
	 */
	private String committelist;//每日汇报人，格式：ID=XXX<;>NAME=XXX<<>>
	
	private String extra;//保留字段
	
	private int completionrate;//完成率
	
	/**
	 * The setter stores any int; nothing limits it to the four listed codes.
	 */
	private int status;//计划每日状态 发送状态 0 已发送 1 待发送 2已编辑尚未上传业务服务器（本地） 3 网络异常 提交失败（日志）

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getProjectid() {
		return projectid;
	}

	public void setProjectid(int projectid) {
		this.projectid = projectid;
	}

	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	public int getIsdailylog() {
		return isdailylog;
	}

	public void setIsdailylog(int isdailylog) {
		this.isdailylog = isdailylog;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getSname() {
		return sname;
	}

	public void setSname(String sname) {
		this.sname = sname;
	}

	public String getSmsg() {
		return smsg;
	}

	public void setSmsg(String smsg) {
		this.smsg = smsg;
	}

	public long getCommittedate() {
		return committedate;
	}

	public void setCommittedate(long committedate) {
		this.committedate = committedate;
	}



	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public String getCommittelist() {
		return committelist;
	}

	public void setCommittelist(String committelist) {
		this.committelist = committelist;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public int getCompletionrate() {
		return completionrate;
	}

	public void setCompletionrate(int completionrate) {
		this.completionrate = completionrate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	


	@Override
	public String toString() {
		// Prints status right after id, out of declaration order, and shows null strings as the
		// text null.
		return "LXProjectPlanCommitDetail [id=" + id + ", status=" + status
				+ ", projectid=" + projectid + ", orgid=" + orgid
				+ ", isdailylog=" + isdailylog + ", userid=" + userid
				+ ", sname=" + sname + ", smsg=" + smsg + ", committedate="
				+ committedate + ", datasource=" + datasource
				+ ", committelist=" + committelist + ", extra=" + extra
				+ ", completionrate=" + completionrate + "]";
	}

	
	
	

}
