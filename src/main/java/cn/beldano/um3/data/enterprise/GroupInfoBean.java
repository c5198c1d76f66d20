/*
 * Holds one department in two layers: the columns FinalDb stores, and @Transient fields that link
 * nodes into an in-memory tree with a parent, child departments, staff and selection state. copyIn
 * lets an existing tree node take new stored values without losing those links. The class builds
 * no tree itself; callers fill the lists and set parentGroup.
 */
package cn.beldano.um3.data.enterprise;

import com.afinal.annotation.sqlite.Id;
import com.afinal.annotation.sqlite.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One department of an organisation, stored by FinalDb. no is its number and parentNode the
 * number of the department above it ("" at the top). The @Transient fields hold the tree that
 * the selection screens build in memory.
 */
public class GroupInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private int id;
	private int enterpriseId;
	private String no = "";
	private String parentNode = "";
	private String name = "";
	private String remark = "";
	private int type;
	private int authoritytype;
	private int editType;
	private int version;
	private int memberCount;
	private int sequenceIndex;
	@Transient
	private boolean selected;
	@Transient
	private int selectedCount;
	@Transient
	private GroupInfoBean parentGroup;
	/**
	 * The lists start empty and have no setters, so callers add to the live lists the getters
	 * return; they are not null for an object built with new.
	 */
	@Transient
	private List<GroupInfoBean> childGroupsList = new ArrayList<GroupInfoBean>();
	@Transient
	private List<StaffInfoBean> staffList = new ArrayList<StaffInfoBean>();

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getEnterpriseId() {
		return enterpriseId;
	}
	public void setEnterpriseId(int enterpriseId) {
		this.enterpriseId = enterpriseId;
	}
	public String getNo() {
		return no;
	}
	public void setNo(String no) {
		this.no = no;
	}
	public String getParentNode() {
		return parentNode;
	}
	public void setParentNode(String parentNode) {
		this.parentNode = parentNode;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setAuthoritytype(int authoritytype) {
		this.authoritytype = authoritytype;
	}
	public int getEditType() {
		return editType;
	}
	public void setEditType(int editType) {
		this.editType = editType;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getMemberCount() {
		return memberCount;
	}
	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}
	public void setSequenceIndex(int sequenceIndex) {
		this.sequenceIndex = sequenceIndex;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public int getSelectedCount() {
		return selectedCount;
	}
	public void setSelectedCount(int selectedCount) {
		this.selectedCount = selectedCount;
	}
	public GroupInfoBean getParentGroup() {
		return parentGroup;
	}
	public void setParentGroup(GroupInfoBean parentGroup) {
		this.parentGroup = parentGroup;
	}
	public List<GroupInfoBean> getChildGroupsList() {
		return childGroupsList;
	}
	public List<StaffInfoBean> getStaffList() {
		return staffList;
	}

	/**
	 * Takes over every stored field of bean except the local row id.
	 */
	public void copyIn(GroupInfoBean bean) {
		// id and the @Transient fields are left alone, so the node keeps its row key and its place
		// in the tree; a changed parentNode is copied, but parentGroup is not moved to match it.
		enterpriseId = bean.enterpriseId;
		no = bean.no;
		parentNode = bean.parentNode;
		name = bean.name;
		remark = bean.remark;
		type = bean.type;
		authoritytype = bean.authoritytype;
		editType = bean.editType;
		version = bean.version;
		memberCount = bean.memberCount;
		sequenceIndex = bean.sequenceIndex;
	}
}
