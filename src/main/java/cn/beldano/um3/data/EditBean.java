package cn.beldano.um3.data;

import android.view.View;

/**
 * A recipient picked on the new-message screen, with the view that shows it.
 */
public class EditBean {

	private int umid;
	private String name;
	private String number;
	private View view;

	public EditBean(int umid, String name, String number, View view) {
		this.umid = umid;
		this.name = name;
		this.number = number;
		this.view = view;
	}

	public int getUmid() {
		return umid;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public View getView() {
		return view;
	}

	/**
	 * 0 UM用户在线，1 UM用户离线，2 非UM用户 (umid 0)。
	 */
	public int getStatus() {
		if (umid <= 0) {
			return 2;
		}
		UMer u = DataManager.getInstance().getUmerByUmid(umid);
		return u != null && u.status() == 0 ? 0 : 1;
	}
}
