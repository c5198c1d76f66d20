package cn.beldano.enterprise.db.bean;

import java.io.Serializable;

/**
 * One login account ("phone@orgid") as LoginAccountUtil keeps them in the prefs JSON, or one
 * organisation offered in an account list. The account popups show a delete mark where
 * isDelshow is set, which the saved-login constructors do.
 */
public class AccountBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title = "";
	private String password = "";
	private String company = "";
	private long loginTime;
	private int icon;
	private boolean iconshow = true;
	public boolean isDelshow;

	public AccountBean() {
	}

	public AccountBean(String title, String password, String company) {
		this(title, password, company, 0L);
	}

	public AccountBean(String title, String password, String company, long loginTime) {
		this.title = title;
		this.password = password;
		this.company = company;
		this.loginTime = loginTime;
		this.isDelshow = true;
	}

	public AccountBean(String title, String company, boolean iconshow) {
		this.title = title;
		this.company = company;
		this.iconshow = iconshow;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public long getLoginTime() {
		return loginTime;
	}
	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}
	public int getIcon() {
		return icon;
	}
	public boolean isIconshow() {
		return iconshow;
	}
}
