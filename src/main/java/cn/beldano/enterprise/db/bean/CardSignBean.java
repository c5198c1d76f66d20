/*
 * A mutable pair of two strings, a key and a value, set through the constructor or the setters
 * with no checks.
 */
package cn.beldano.enterprise.db.bean;

public class CardSignBean {
	private String signkey;
	private String signvluae;
	/**
	 * Leaves both fields null.
	 */
	public CardSignBean() {		
	}
	public CardSignBean(String signkey, String signvluae) {
		this.signkey = signkey;
		this.signvluae = signvluae;
	}
	public String getSignkey() {
		return signkey;
	}
	public void setSignkey(String signkey) {
		this.signkey = signkey;
	}
	public String getSignvluae() {
		return signvluae;
	}
	public void setSignvluae(String signvluae) {
		this.signvluae = signvluae;
	}
}
