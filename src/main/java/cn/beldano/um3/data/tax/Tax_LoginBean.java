/*
 * A login record mapped by afinal with id as its key. It stores the login type, the username and
 * password, the remember flag and an update time as a long, and it exposes a getter and setter for
 * each. It has no logic or validation.
 */
package cn.beldano.um3.data.tax;

import com.afinal.annotation.sqlite.Id;

public class Tax_LoginBean {
	
	/**
	 * 主键
	 */
	@Id
	private int id;
	/**
	 * 登录类型
	 */
	private int loginStyle;
	/**
	 * 用户名
	 */
	private String username;
	/**
	 * 密码
	 */
	private String password;
	/**
	 * 是否保存账号和密码
	 */
	private int rememberType;
	
	/**
	 * 更新时间
	 */
	private long updatetime;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getLoginStyle() {
		return loginStyle;
	}
	public void setLoginStyle(int loginStyle) {
		this.loginStyle = loginStyle;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getRememberType() {
		return rememberType;
	}
	public void setRememberType(int rememberType) {
		this.rememberType = rememberType;
	}
	
	
	public long getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}
	/**
	 * id and updatetime stay at 0 here, so callers must set them separately.
	 */
	public Tax_LoginBean(int loginStyle, String username, String password, int rememberType) {
		super();
		this.loginStyle = loginStyle;
		this.username = username;
		this.password = password;
		this.rememberType = rememberType;
	}
	public Tax_LoginBean() {
		super();
	}
	
	
	
}
