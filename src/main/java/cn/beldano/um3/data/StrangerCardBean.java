package cn.beldano.um3.data;

/**
 * The card of someone not in one's contacts, as the server gives it (type 100): name, post, sex,
 * company, address and mobile.
 */
public class StrangerCardBean {

	private int umid;
	private String name = "";
	private String post = "";
	/** 0 未知 */
	private int sex;
	private String company = "";
	private String address = "";
	private String cellphone = "";

	public int getUmid() {
		return umid;
	}

	public void setUmid(int umid) {
		this.umid = umid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPost() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}
}
