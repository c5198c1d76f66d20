package cn.beldano.um3.data;

import android.view.View;

/**
 * A recipient picked on the new-message and send-card screens: its umid (0 for a number that is
 * not a UM user yet), name, number (cell), the chip view that shows it, and the user state a
 * status query reported for it.
 */
public class EditBean {

	private int umid;
	private String name;
	private String cell;
	private View view;
	private int userstate;

	public EditBean(int umid, String name, String cell, View view) {
		this.umid = umid;
		this.name = name;
		this.cell = cell;
		this.view = view;
	}

	public int getUmid() {
		return umid;
	}

	public void setUmid(int umid) {
		this.umid = umid;
	}

	public String getName() {
		return name;
	}

	public String getCell() {
		return cell;
	}

	public View getView() {
		return view;
	}

	public int getUserstate() {
		return userstate;
	}

	public void setUserstate(int userstate) {
		this.userstate = userstate;
	}
}
