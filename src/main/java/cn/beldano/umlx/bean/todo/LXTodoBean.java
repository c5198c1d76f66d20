/*
 * Holds one to-do item as a plain data object for the afinal SQLite layer, plus a selection flag
 * that @Transient keeps out of the table. Fields are read and written through unchecked getters
 * and setters. getEntityString builds a short debug line from the name, unit, job id, warn and
 * haswarn values, status and edittype.
 */
package cn.beldano.umlx.bean.todo;

import com.afinal.annotation.sqlite.Id;
import com.afinal.annotation.sqlite.Transient;

import java.io.Serializable;

/**
 * @Description: 代办信息bean 数据库层级bean
 */
public class LXTodoBean implements Serializable {

	/**
	 * Primary key of the stored row, separate from jobid; the full constructor sets jobid but
	 * never this field.
	 */
	@Id
	private int id;
	private int jobid;                  // 本地待办JobID
	private int orgid;                  // 待办所属单位
	private int createumid;             // 创建者  
	private String sname;               // 待办名称，默认值：发信人的userid
	/**
	 * Filled by the constructor parameter named msg, not one named smsg.
	 */
	private String smsg;                // 待办内容
	
	private long startdate;				// 日程开始时间
	private long enddate;				// 日程结束时间
	
	
	private String datasource;          // 传入内容JSON转String <LXProjectTaskAttachment>
	private String committelist;        // 接收评审人名单 格式：UserID=XXX<;>Name=XXX<<>>...
	private int status;                 // 待办任务状态 1 执行 2 关闭 
	private long createdate;            // 创建时间
	private long editdate;              // 最后编辑时间
	private int edittype;               // 编辑状态 0:正常 1:新增 2:编辑 3:删除
	private int important;              // 0普通1重要2紧急3重要紧急
	/**
	 * The full constructor sets the three warn values but not haswarn1 to haswarn3, which start at
	 * 0 and change only through their own setters.
	 */
	private int warn1;
	private int warn2;
	private int warn3;
	private int haswarn1;
	private int haswarn2;
	private int haswarn3;

	/**
	 * Kept out of the table by the afinal annotation, so every newly built instance starts false.
	 * Because this is an annotation and not the Java transient keyword, Java serialization still
	 * carries the flag.
	 */
	@Transient
	private boolean isSelected = false; // 待办选中状态 
	private String extra;               // 保留字段
	
	public LXTodoBean() {
		super();
	}
	/**
	 * Parameter order differs from field order: extra, msg and orgid come last, and msg is stored
	 * in smsg. id and the haswarn fields are not parameters and stay 0.
	 */
	public LXTodoBean(int jobid, int createumid, String sname, long startdate,
					  long enddate, String datasource, String committelist, int status,
					  long createdate, long editdate, int edittype, int important,
					  int warn1, int warn2, int warn3, String extra,String msg,int orgid) {
		super();
		this.jobid = jobid;
		this.createumid = createumid;
		this.sname = sname;
		this.startdate = startdate;
		this.enddate = enddate;
		this.datasource = datasource;
		this.committelist = committelist;
		this.status = status;
		this.createdate = createdate;
		this.editdate = editdate;
		this.edittype = edittype;
		this.important = important;
		this.warn1 = warn1;
		this.warn2 = warn2;
		this.warn3 = warn3;
		this.extra = extra;
		this.smsg = msg;
		this.orgid = orgid;
	}
	public int getJobid() {
		return jobid;
	}
	public void setJobid(int jobid) {
		this.jobid = jobid;
	}
	
	public int getCreateumid() {
		return createumid;
	}
	public void setCreateumid(int createumid) {
		this.createumid = createumid;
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
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getEdittype() {
		return edittype;
	}
	public void setEdittype(int edittype) {
		this.edittype = edittype;
	}
	public int getImportant() {
		return important;
	}
	public void setImportant(int important) {
		this.important = important;
	}
	public int getWarn1() {
		return warn1;
	}
	public void setWarn1(int warn1) {
		this.warn1 = warn1;
	}
	public int getWarn2() {
		return warn2;
	}
	public void setWarn2(int warn2) {
		this.warn2 = warn2;
	}
	public int getWarn3() {
		return warn3;
	}
	public void setWarn3(int warn3) {
		this.warn3 = warn3;
	}
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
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
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOrgid() {
		return orgid;
	}
	public void setOrgid(int orgid) {
		this.orgid = orgid;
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
	/**
	 * Appends a single concatenation to an empty string, with a space only after the first comma.
	 * A bean with sname A, orgid 3, jobid 7 and all other listed ints 0 gives [getSname:A,
	 * getOrgid:3,getJobid:7,getWarn1:0,…,getEdittype:0]. A null name prints as null.
	 */
	public String getEntityString(){
		String entity = "";
		
		
		entity += "[getSname:"+getSname()+", getOrgid:"+getOrgid()+",getJobid:"+getJobid()+",getWarn1:"+getWarn1()+",getWarn2:"+getWarn2()+",getWarn3:"+getWarn3()+",getHasWarn1:"+getHaswarn1()+",getHasWarn2:"+getHaswarn2()+",getHasWarn3:"+getHaswarn3()+",getStatus:"+getStatus()+",getEdittype:"+getEdittype()+"]";
		
		return entity;
	}
	public int getHaswarn1() {
		return haswarn1;
	}
	public void setHaswarn1(int haswarn1) {
		this.haswarn1 = haswarn1;
	}
	public int getHaswarn2() {
		return haswarn2;
	}
	public void setHaswarn2(int haswarn2) {
		this.haswarn2 = haswarn2;
	}
	public int getHaswarn3() {
		return haswarn3;
	}
	public void setHaswarn3(int haswarn3) {
		this.haswarn3 = haswarn3;
	}
	/**
	 * Named for a boolean property called selected, so the pair is isSelected and setSelected
	 * rather than a get-prefixed form.
	 */
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

}
