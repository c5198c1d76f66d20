/*
 * Holds one progress report on a to-do job as a plain data object. The full constructor sets every
 * field except id, and the no-argument constructor leaves every int and long at 0 and every string
 * null. There is no toString, so printing an instance gives only the default class-name-and-hash
 * form.
 */
package cn.beldano.umlx.bean.todo;

import com.afinal.annotation.sqlite.Id;

import java.io.Serializable;

/**
 * 
 * @Description: 待办执行情况汇报数据Bean
 */
public class LXToDoCommitDetailBean implements Serializable {

	/**
	 * Primary key of the stored row; neither constructor sets it, so it reads 0 until setId is
	 * called.
	 */
	@Id
	private int id;
	
	private int orgid;//单位ID
	private int jobid;//代办任务ID
	private int umid;//收信人ID
	private String userid;//收信人帐号
	private String msg;//执行情况汇报
	private int completionrate;//完成率
	private long committedate;//执行情况提交时间
	/**
	 * Only 0 and 1 are described, yet the setter accepts and stores any int.
	 */
	private int isdailylog; //是否是日志 1是日志 0非日志
	private String extra;//保留字段

	
	public int getOrgid() {
		return orgid;
	}
	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
	/**
	 * Takes orgid first and copies each argument as given; the explicit super() call adds nothing,
	 * since Object's constructor runs in any case.
	 */
	public LXToDoCommitDetailBean(int orgid, int jobid, int umid,
								  String userid, String msg, int completionrate, long committedate,
								  int isdailylog, String extra) {
		super();
		this.orgid = orgid;
		this.jobid = jobid;
		this.umid = umid;
		this.userid = userid;
		this.msg = msg;
		this.completionrate = completionrate;
		this.committedate = committedate;
		this.isdailylog = isdailylog;
		this.extra = extra;
	}

	public LXToDoCommitDetailBean() {
		super();
	}

	public int getJobid() {
		return jobid;
	}
	public void setJobid(int jobid) {
		this.jobid = jobid;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getCompletionrate() {
		return completionrate;
	}
	public void setCompletionrate(int completionrate) {
		this.completionrate = completionrate;
	}
	public long getCommittedate() {
		return committedate;
	}
	public void setCommittedate(long committedate) {
		this.committedate = committedate;
	}
	public int getIsdailylog() {
		return isdailylog;
	}
	public void setIsdailylog(int isdailylog) {
		this.isdailylog = isdailylog;
	}
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	

}
