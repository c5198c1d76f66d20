/*
 * A database record for one frequently used contact: it stores a staff user id and a count through
 * afinal's SQLite annotations.
 */
package cn.beldano.um3.data.enterprise;

import com.afinal.annotation.sqlite.Id;
import com.afinal.annotation.sqlite.Transient;

public class CommonContactPersonBean 
{
	@Id
	private int id;		//自增ID
	private int umid;	//通讯录员工用户名
	
	private int count;
	@Transient
	private StaffInfoBean staff;	//员工信息
	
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

	public int getCount() {
		return count;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public StaffInfoBean getStaff() {
		return staff;
	}
	
	public void setStaff(StaffInfoBean staff) {
		this.staff = staff;
	}
}
