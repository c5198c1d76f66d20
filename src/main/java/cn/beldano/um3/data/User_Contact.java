package cn.beldano.um3.data;

/**
 * A contact kept on the server (network address book): name, group and its numbers joined by
 * "^#" in tel.
 */
public class User_Contact {

	private int id;
	private String name = "";
	private String groupname = "";
	private String tel = "";
	private String number = "";
	private String type = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	/**
	 * Numbers joined by "^#", e.g. "13800000000^#02100000000".
	 */
	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
