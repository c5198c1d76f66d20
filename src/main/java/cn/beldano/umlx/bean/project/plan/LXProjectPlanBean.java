/*
 * Holds one plan record as a plain data object for the afinal SQLite layer: every field has a
 * matching getter and setter, and nothing here checks the numeric codes or list formats noted
 * beside the fields, so callers must keep them valid. The full constructor fills every field
 * except id and type, which stay 0 until their setters are called. toString prints every field for
 * logging.
 */
package cn.beldano.umlx.bean.project.plan;

import com.afinal.annotation.sqlite.Id;

import java.io.Serializable;

/**
 * @Description: Plan计划信息bean 数据库层级bean
 */
public class LXProjectPlanBean implements Serializable {

	/**
	 * Primary key of the stored row; neither constructor sets it, so it reads 0 until setId is
	 * called.
	 */
	@Id
	private int id;
	/**
	 * Not a parameter of the full constructor, so a bean built that way has type 0 until setType
	 * is called.
	 */
	private int type;//0：计划表  1：周工作计划表  2：周总结表  3：开工会表  4：月计划表 5：月总结表
	private int projectid;//所属Pro的id

	private int projecttype;//0:项目般计划 1：试探性计划  2：分析会报告

	private int orgid;//所属单位
	private int createumid;//创建者id

	private String sname;//计划名

	private String smsg;//消息体
	private long startdate;//日程开始时间

	private long enddate;//日程结束时间

	/**
	 * Kept as an already serialized JSON string that this class never parses, so whoever reads it
	 * must decode it into the attachment type named beside it.
	 */
	private String datasource;//传入内容JSON转String <LXProjectTaskAttachment>

	/**
	 * Starts as an empty string rather than null, but the full constructor overwrites it with
	 * whatever is passed, null included. Nothing here parses the format, so a value such as
	 * ID=5<;>NAME=A<<>>ID=6<;>NAME=B is stored and returned unchanged.
	 */
	private String committelist="";//收评人，格式：ID=XXX<;>NAME=XXX<<>>...

	/**
	 * Has the same empty default and format as committelist, but the two strings are independent,
	 * and editing one never changes the other.
	 */
	private String referlist="";//收评人(同意)，格式：ID=XXX<;>NAME=XXX<<>>...

	private int completionrate;//完成率

	private int status;//计划任务状态（开工日志召开状态）0：等待处理 1：执行中 2：待中止 3：等待关闭 4：已关闭

	private long createdate;//创建时间

	private long lasteditdate;//最后编辑日期

	/**
	 * Review state is held apart from status, and no code here keeps the two consistent, so
	 * callers must update each one themselves.
	 */
	private int referstatue;//评审状态 0:无评审 1:待评审 2:评审通过 3: 评审否决

	private String extra;//保留字段
	
	
	/**
	 * Leaves every int and long at 0 and the other strings null, while the two recipient lists
	 * keep their empty-string defaults.
	 */
	public LXProjectPlanBean(){
		
	}

    /**
     * Copies each argument into the field of the same name without checks; id and type are not
     * parameters.
     */
    public LXProjectPlanBean(int projectid,int projecttype, int orgid, int createumid, String sname, String smsg, long startdate, long enddate,
                             String datasource, String committelist, String referlist, int completionrate, int status, long createdate,
                             long lasteditdate, int referstatue, String extra) {
        this.projectid = projectid;
        this.projecttype = projecttype;
        this.orgid = orgid;
        this.createumid = createumid;
        this.sname = sname;
        this.smsg = smsg;
        this.startdate = startdate;
        this.enddate = enddate;
        this.datasource = datasource;
        this.committelist = committelist;
        this.referlist = referlist;
        this.completionrate = completionrate;
        this.status = status;
        this.createdate = createdate;
        this.lasteditdate = lasteditdate;
        this.referstatue = referstatue;
        this.extra = extra;
    }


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

    public int getProjecttype() {
        return projecttype;
    }

    public void setProjecttype(int projecttype) {
        this.projecttype = projecttype;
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

    public String getReferlist() {
        return referlist;
    }

    public void setReferlist(String referlist) {
        this.referlist = referlist;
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

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }

    public long getLasteditdate() {
        return lasteditdate;
    }

    public void setLasteditdate(long lasteditdate) {
        this.lasteditdate = lasteditdate;
    }

    public int getReferstatue() {
        return referstatue;
    }

    public void setReferstatue(int referstatue) {
        this.referstatue = referstatue;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Null strings appear as the text null, and long values such as datasource are printed in
        // full.
        return "LXProjectPlanBean [id=" + id + ", type=" + type + ", projectid=" + projectid
                + ", projecttype=" + projecttype + ", orgid=" + orgid + ", createumid=" + createumid
                + ", sname=" + sname + ", smsg=" + smsg + ", startdate=" + startdate + ", enddate="
                + enddate + ", datasource=" + datasource + ", committelist=" + committelist
                + ", referlist=" + referlist + ", completionrate=" + completionrate + ", status="
                + status + ", createdate=" + createdate + ", lasteditdate=" + lasteditdate
                + ", referstatue=" + referstatue + ", extra=" + extra + "]";
    }



}
