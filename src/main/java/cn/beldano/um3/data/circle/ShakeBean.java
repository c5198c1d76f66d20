package cn.beldano.um3.data.circle;

import java.io.Serializable;

/**
 * One person found by a shake (0x54): umid, the ":"-joined card text (name:phone:sex:area:company),
 * the distance in metres and the seconds since that person shook.
 */
public class ShakeBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int umid;
	private String name;
	private int juli;
	private int datetime;
	private ShakeUser user;

	public ShakeBean(int umid, String name, int juli, int datetime) {
		this.umid = umid;
		this.name = name == null ? "" : name;
		this.juli = juli;
		this.datetime = datetime;
		this.user = new ShakeUser(this.name);
	}

	public int getUmid() {
		return umid;
	}

	public String getName() {
		return name;
	}

	public int getJuli() {
		return juli;
	}

	public ShakeUser getUser() {
		return user;
	}

	/** The fields of the card text. */
	public static class ShakeUser implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name = "";
		private String phone = "";
		private String sex = "";
		private String area = "";
		private String company = "";

		public ShakeUser(String info) {
			String[] f = info.split(":", -1);
			if (f.length > 0) name = f[0];
			if (f.length > 1) phone = f[1];
			if (f.length > 2) sex = f[2];
			if (f.length > 3) area = f[3];
			if (f.length > 4) company = f[4];
		}

		public String getName() {
			return name;
		}

		public String getPhone() {
			return phone;
		}

		public String getSex() {
			return sex;
		}

		public String getArea() {
			return area;
		}

		public String getCompany() {
			return company;
		}
	}
}
