/*
 * Holds one staff member as the stored columns plus in-memory state: selection, the owning
 * department node and two cached pinyin strings derived from the name. The pinyin pair is computed
 * lazily in getPinyin and getFirstPinyin, and setName clears both caches so they follow the name.
 * Apart from that, every accessor just reads or replaces its field.
 */
package cn.beldano.um3.data.enterprise;

import cn.beldano.um3.toolKits.Im;
import com.afinal.annotation.sqlite.Id;
import com.afinal.annotation.sqlite.Transient;
import java.io.Serializable;
import java.util.Locale;

/**
 * One member of an organisation's staff, stored by FinalDb (columns are the field names) and
 * passed between screens as an extra. Strings start as "" because the protocol writers call
 * getBytes() on them. The fields marked @Transient only live in memory.
 */
public class StaffInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private int id;
	private int umid;
	private int enterpriseId;
	private String groupNo = "";
	private String staffNo = "";
	private String name = "";
	private String phone = "";
	private String tel = "";
	private String job = "";
	private String pwd = "";
	private String email = "";
	private String address = "";
	private String scompany = "";
	private String remark = "";
	private String lable = "";
	/**
	 * type is the only number that starts at 1 rather than 0, so an object built with new reads
	 * type 1 until it is set.
	 */
	private int type = 1;
	private int editType;
	private int deleteTag;
	private int version;
	private int authoritytype;
	private int phonevisible;
	private int status;
	private int staffIndex;
	/**
	 * online is an int kept beside the two booleans pcOnline and phoneOnline; none of their
	 * setters updates the others.
	 */
	private int online;
	private boolean pcOnline;
	private boolean phoneOnline;
	@Transient
	private boolean selected;
	@Transient
	private GroupInfoBean parentGroup;
	@Transient
	private String pinyin;
	@Transient
	private String firstPinyin;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public int getEnterpriseId() {
		return enterpriseId;
	}
	public void setEnterpriseId(int enterpriseId) {
		this.enterpriseId = enterpriseId;
	}
	public String getGroupNo() {
		return groupNo;
	}
	public void setGroupNo(String groupNo) {
		this.groupNo = groupNo;
	}
	public String getStaffNo() {
		return staffNo;
	}
	public void setStaffNo(String staffNo) {
		this.staffNo = staffNo;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
		// Clearing both caches makes the next getPinyin or getFirstPinyin work them out again from
		// the new name; without it they would keep the old name's letters.
		this.pinyin = null;
		this.firstPinyin = null;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getScompany() {
		return scompany;
	}
	public void setScompany(String scompany) {
		this.scompany = scompany;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getLable() {
		return lable;
	}
	public void setLable(String lable) {
		this.lable = lable;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getEditType() {
		return editType;
	}
	public void setEditType(int editType) {
		this.editType = editType;
	}
	public void setDeleteTag(int deleteTag) {
		this.deleteTag = deleteTag;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public void setAuthoritytype(int authoritytype) {
		this.authoritytype = authoritytype;
	}
	public int getPhonevisible() {
		return phonevisible;
	}
	public void setPhonevisible(int phonevisible) {
		this.phonevisible = phonevisible;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setStaffIndex(int staffIndex) {
		this.staffIndex = staffIndex;
	}
	public int getOnline() {
		return online;
	}
	public void setOnline(int online) {
		this.online = online;
	}
	public boolean isPcOnline() {
		return pcOnline;
	}
	public void setPcOnline(boolean pcOnline) {
		this.pcOnline = pcOnline;
	}
	public boolean isPhoneOnline() {
		return phoneOnline;
	}
	public void setPhoneOnline(boolean phoneOnline) {
		this.phoneOnline = phoneOnline;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public GroupInfoBean getParentGroup() {
		return parentGroup;
	}
	public void setParentGroup(GroupInfoBean parentGroup) {
		this.parentGroup = parentGroup;
	}

	/**
	 * The upper-case pinyin of the name, worked out once on first use.
	 */
	public String getPinyin() {
		if (pinyin == null) {
			// Upper-casing with Locale.US keeps the result independent of the device language; the
			// cache is not synchronised, so two threads calling at once may each compute it.
			pinyin = new Im().strToPinYin(name).toUpperCase(Locale.US);
		}
		return pinyin;
	}

	/**
	 * The first letter of getPinyin(), or "" for an empty name.
	 */
	public String getFirstPinyin() {
		if (firstPinyin == null) {
			String p = getPinyin();
			// For a pinyin of "ZHANGSAN" this stores "Z"; an empty pinyin stores "", which is not
			// null, so it is not worked out again.
			firstPinyin = p.length() > 0 ? p.substring(0, 1) : "";
		}
		return firstPinyin;
	}
}
