/*
 * Holds a member's umid, name, phone and company, and converts them to and from a colon-separated
 * string in the order umid:name:phone:company.
 */
package cn.beldano.um3.data.circle;

public class SteerMemberBean {
	
	private int umid;
	private String name;
	private String phone;
	private String company;
	
	/**
	 * A field left null by the no-argument constructor is written as the text "null": umid 7 with
	 * nothing else set gives "7:null:null:null".
	 */
	public String getContent(){
		String content = "";
		content +=getUmid() + ":";
		content +=getName()+ ":";
		content +=getPhone()+ ":";
		content +=getCompany();
		return content;
	}
	
	/**
	 * Does not read or change this instance. It builds a new bean from content, fills missing
	 * trailing fields with empty strings, and uses 0 for a non-numeric umid.
	 */
	public SteerMemberBean  parse(String content){
		
		SteerMemberBean smb = null;
		
		// split drops trailing empty strings, so "7:::" has length 1 and gives umid 7 with empty
		// fields. "::" has length 0, and a name containing ':' pushes the count past 4; both fall
		// to default and return null.
		String[]  contents = content.split(":");
		switch (contents.length) {
		case 1:
			int umid = 0;
			try {
				umid =  Integer.parseInt(contents[0]);
			} catch (Exception e) {
			}
			smb = new SteerMemberBean(umid, "", "", "");
			break;
		case 2:
			int umid1 = 0;
			try {
				umid1 =  Integer.parseInt(contents[0]);
			} catch (Exception e) {
			}
			smb = new SteerMemberBean(umid1, contents[1], "", "");
			break;
		case 3:
			int umid2 = 0;
			try {
				umid2 =  Integer.parseInt(contents[0]);
			} catch (Exception e) {
			}
			smb = new SteerMemberBean(umid2, contents[1], contents[2], "");
			break;
		case 4:
			int umid3 = 0;
			try {
				umid3 =  Integer.parseInt(contents[0]);
			} catch (Exception e) {
			}
			smb = new SteerMemberBean(umid3, contents[1], contents[2], contents[3]);
			break;
		default:
			break;
		}
		
		return smb;		
	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public int getUmid() {
		return umid;
	}

	public void setUmid(int umid) {
		this.umid = umid;
	}
	
	public SteerMemberBean(){
		
	}
	
	public SteerMemberBean(int umid,String name,String phone,String company){
		setUmid(umid);
		setName(name);
		setPhone(phone);
		setCompany(company);
	}

}
