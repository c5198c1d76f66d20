/*
 * Pairs a umid with a newumid string under an afinal @Id key, with a fixed serialVersionUID of 1
 * for serialization.
 */
package cn.beldano.enterprise.db.bean;

import com.afinal.annotation.sqlite.Id;

import java.io.Serializable;

public class TopMessageBean implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@Id
	private int id;
	/**
	 * Held as a String while umid is an int, so any comparison between them must convert one side.
	 */
	private String newumid;
	private int umid;

	public String getNewumid() {
		return newumid;
	}
	public void setNewumid(String newumid) {
		this.newumid = newumid;
	}
	public int getUmid() {
		return umid;
	}
	public void setUmid(int umid) {
		this.umid = umid;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}



}
