package cn.beldano.enterprise.db.bean;

/**
 * What ResetLoginPassword sends: the account (UM number or phone), the org number and the new
 * password.
 */
public class ResetPasswordBean {
	private String userAccount;
	private String enterpriseNumber;
	private String newPassWord;

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getEnterpriseNumber() {
		return enterpriseNumber;
	}

	public void setEnterpriseNumber(String enterpriseNumber) {
		this.enterpriseNumber = enterpriseNumber;
	}

	public String getNewPassWord() {
		return newPassWord;
	}

	public void setNewPassWord(String newPassWord) {
		this.newPassWord = newPassWord;
	}
}
