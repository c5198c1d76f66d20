package cn.beldano.um3.data;

import java.io.Serializable;

/**
 * A personal card: the profile a user keeps on the server (type 81/82) and sends to others (type
 * 83). On the wire its fields travel as one colon-separated text in the order name, sex, job,
 * company, address, mobile, phone, email, remark, profession, site, fax, age, nickname; a colon
 * inside a field is written as "^#".
 */
public class PersonalInfor implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Profession names; a card's profession is an index into this list. */
	public static final String[] pArgs = { "IT/互联网", "金融", "教育", "医疗", "政府/公共事业", "制造业", "房地产",
			"贸易/零售", "媒体/广告", "法律", "交通/物流", "能源", "农业", "服务业", "学生", "其他" };
	private String name;
	private String sex;
	private String job;
	private String company;
	private String address;
	private String mobile;
	private String phone;
	private String email;
	private String remark;
	private int profession;
	private String personalSite;
	private String two_dimension_code;
	private String fax;
	private String age;
	private String nickname;
	private String location;
	private String photoType;
	private String photo;
	private int version;
	/**
	 * Kept on this device only (PersonalInfor_Edit_New/_New2 edit them); the type 81/82 text does
	 * not carry them. birthday is in milliseconds, 0 when not set.
	 */
	private long birthday;
	private String department;
	private String idCard;
	private String signature;
	private String bloodType;

	/** The card as an SMS text: the filled-in fields, one per line. */
	public static String getSMSContent(PersonalInfor p) {
		StringBuilder sb = new StringBuilder();
		line(sb, "姓名", p.name);
		line(sb, "手机", p.mobile);
		line(sb, "电话", p.phone);
		line(sb, "公司", p.company);
		line(sb, "职位", p.job);
		line(sb, "邮箱", p.email);
		line(sb, "地址", p.address);
		return sb.toString();
	}

	private static void line(StringBuilder sb, String label, String value) {
		if (value != null && value.trim().length() > 0) {
			sb.append(label).append(":").append(value).append("\n");
		}
	}

	private static String field(String s) {
		return s == null ? "" : s.replace(":", "^#");
	}

	/** The fields in wire order, colon-separated, for logs and the server. */
	public String beantoString() {
		return field(name) + ":" + field(sex) + ":" + field(job) + ":" + field(company) + ":"
				+ field(address) + ":" + field(mobile) + ":" + field(phone) + ":" + field(email) + ":"
				+ field(remark) + ":" + profession + ":" + field(personalSite) + ":" + field(fax) + ":"
				+ field(age) + ":" + field(nickname);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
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

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getProfession() {
		return profession;
	}

	public void setProfession(int profession) {
		this.profession = profession;
	}

	public String getPersonalSite() {
		return personalSite;
	}

	public void setPersonalSite(String personalSite) {
		this.personalSite = personalSite;
	}

	public String getTwo_dimension_code() {
		return two_dimension_code;
	}

	public void setTwo_dimension_code(String two_dimension_code) {
		this.two_dimension_code = two_dimension_code;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPhotoType() {
		return photoType;
	}

	public void setPhotoType(String photoType) {
		this.photoType = photoType;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getBirthday() {
		return birthday;
	}

	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getBloodType() {
		return bloodType;
	}

	public void setBloodType(String bloodType) {
		this.bloodType = bloodType;
	}

	/** A date as yyyy-MM-dd; "" for 0 (not set). */
	public static String formatDate(long date) {
		return date <= 0 ? "" : cn.beldano.um3.toolKits.StringToolKit.Long2WordYear(date);
	}
}
