package cn.beldano.enterprise.activity;

/**
 * A member was edited (ReceiveEditStaff: "editType", "orgid", "userid"): the address book
 * (AddressbookEMultiLevel, EnterpriseAddressbook or EnterpriseAddressbook_Ver1) takes it over and
 * refreshes, as it does for any staff data (StaffDataListener).
 */
public class EditStaffDataListener extends StaffDataListener {

	public EditStaffDataListener(AddressbookEMultiLevel activity) {
		super(activity);
	}

	public EditStaffDataListener(EnterpriseAddressbook activity) {
		super(activity);
	}

	public EditStaffDataListener(EnterpriseAddressbook_Ver1 activity) {
		super(activity);
	}
}
