package cn.beldano.business.lytax;

import cn.beldano.um3.data.enterprise.StaffInfoBean;

/**
 * Brings a staff entry shown in a list up to date with a newer copy of the same staff: the fields
 * the organisation keeps are copied over, while the list's own state (selection, online status,
 * group, pinyin) stays.
 */
public class StaffMerger {

	public static void merge(StaffInfoBean from, StaffInfoBean to) {
		if (from == null || to == null) {
			return;
		}
		to.setUmid(from.getUmid());
		to.setEnterpriseId(from.getEnterpriseId());
		to.setGroupNo(from.getGroupNo());
		to.setStaffNo(from.getStaffNo());
		to.setName(from.getName());
		to.setPhone(from.getPhone());
		to.setTel(from.getTel());
		to.setJob(from.getJob());
		to.setPwd(from.getPwd());
		to.setEmail(from.getEmail());
		to.setAddress(from.getAddress());
		to.setScompany(from.getScompany());
		to.setRemark(from.getRemark());
		to.setType(from.getType());
		to.setEditType(from.getEditType());
		to.setPhonevisible(from.getPhonevisible());
		to.setStatus(from.getStatus());
	}
}
