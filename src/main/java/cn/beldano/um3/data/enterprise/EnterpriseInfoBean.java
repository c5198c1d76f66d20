/*
 * Holds one organisation account as plain fields with accessors and no logic of its own: the
 * organisation's ids and names, the creator's contact details, the passwords, the notice name,
 * status and version numbers, and a separate server address. Each setter replaces its field as
 * given, so a null passed in replaces the "" start value and reaches whoever reads the field next.
 */
package cn.beldano.um3.data.enterprise;

import com.afinal.annotation.sqlite.Id;
import java.io.Serializable;

/**
 * An organisation the user belongs to (MyApp.company), stored by FinalDb by orgId. Strings start
 * as "" because registration writes getBytes() of each of them.
 */
public class EnterpriseInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private int id;
	private int orgId;
	private String name = "";
	private String shortname = "";
	private int umid;
	private String pwd = "";
	private String userPwd = "";
	private String controlPwd = "";
	private String createName = "";
	private String createPhone = "";
	private String createTel = "";
	/**
	 * This class has no setter for noticeName, so through these accessors it keeps its start
	 * value; only code that writes the field directly can change it.
	 */
	private String noticeName = "通知"; // the default notice name (MyApp.getNoticeName)
	private String remark = "";
	private String extraInfo = "";
	private String jsonstr = "";
	private int userType;
	private int userstatus;
	private int version;
	/**
	 * diyServer, serverIp and serverPort are independent fields: setting the flag neither checks
	 * nor fills the address, and the port is kept as text, so any caller that needs a number must
	 * parse it itself.
	 */
	private boolean autoLogin;
	private boolean diyServer;
	private String serverIp = "";
	private String serverPort = "";

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOrgId() {
		return orgId;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getShortname() {
		return shortname;
	}
	public void setShortname(String shortname) {
		this.shortname = shortname;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public String getUserPwd() {
		return userPwd;
	}
	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}
	public String getControlPwd() {
		return controlPwd;
	}
	public void setControlPwd(String controlPwd) {
		this.controlPwd = controlPwd;
	}
	public String getCreateName() {
		return createName;
	}
	public void setCreateName(String createName) {
		this.createName = createName;
	}
	public String getCreatePhone() {
		return createPhone;
	}
	public void setCreatePhone(String createPhone) {
		this.createPhone = createPhone;
	}
	public String getCreateTel() {
		return createTel;
	}
	public void setCreateTel(String createTel) {
		this.createTel = createTel;
	}
	public String getNoticeName() {
		return noticeName;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getExtraInfo() {
		return extraInfo;
	}
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
	public String getJsonstr() {
		return jsonstr;
	}
	public void setJsonstr(String jsonstr) {
		this.jsonstr = jsonstr;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}
	public int getUserstatus() {
		return userstatus;
	}
	public void setUserstatus(int userstatus) {
		this.userstatus = userstatus;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
	public boolean getDiyServer() {
		return diyServer;
	}
	public void setDiyServer(boolean diyServer) {
		this.diyServer = diyServer;
	}
	public String getServerIp() {
		return serverIp;
	}
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}
	public String getServerPort() {
		return serverPort;
	}
	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}
}
