/*
 * Serializable contact record holding a name, an id, three UMer entries plus a default one, a
 * weight and two arrays of short positions. getUmerBytel finds which of the three entries has a
 * given key.
 */
package cn.beldano.um3.data;

import java.io.Serializable;

public class User implements Serializable{
	/**
	 * Fixed so that serialized User objects stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 6421299716166966131L;
	private String name = "";
	private int id = 0;
	private UMer umer1 = new UMer();
	private UMer umer2 = new UMer();
	private UMer umer3 = new UMer();
	private UMer defaultUmer = new UMer();
	private int usertype;
	private Object user_Infor;
	private long weight = 0;
    private short [] similar_namepos =  null;
	private short []similar_numpos= null;
	
	public short[] getSimilar_namepos() {
		return similar_namepos;
	}
	public void setSimilar_namepos(short[] similar_namepos) {
		this.similar_namepos = similar_namepos;
	}
	public short[] getSimilar_numpos() {
		return similar_numpos;
	}
	public void setSimilar_numpos(short[] similar_numpos) {
		this.similar_numpos = similar_numpos;
	}
	public long getWeight() {
		return weight;
	}
	public void setWeight(long weight) {
		this.weight = weight;
	}
	public String name() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int id() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public UMer umer1() {
		return umer1;
	}
	public void setUmer1(UMer umer1) {
		this.umer1 = umer1;
	}
	public UMer umer2() {
		return umer2;
	}
	public void setUmer2(UMer umer2) {
		this.umer2 = umer2;
	}
	public UMer umer3() {
		return umer3;
	}
	public void setUmer3(UMer umer3) {
		this.umer3 = umer3;
	}
	public UMer defaultUmer() {
		return defaultUmer;
	}
	public void setDefaultUmer(UMer defaultUmer) {
		this.defaultUmer = defaultUmer;
	}
	
	/**
	 * Compares tel with the keys of umer1, umer2 and umer3 in that order, skipping null entries,
	 * and returns the first match; defaultUmer is not checked. For example, keys "a", "b", "b"
	 * with tel "b" give umer2, while no match or a null tel gives null.
	 */
	public UMer getUmerBytel(String tel) {
		UMer umer = null;
		if (umer1 != null && umer1.key().equals(tel))
			umer = umer1;
		else if (umer2 != null && umer2.key().equals(tel))
			umer = umer2;
		else if (umer3 != null && umer3.key().equals(tel))
			umer = umer3;
		return umer;
	}

	public int getUsertype() {
		return usertype;
	}
	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}
	public Object getUser_Infor() {
		return user_Infor;
	}
	public void setUser_Infor(Object user_Infor) {
		this.user_Infor = user_Infor;
	}
	
}
