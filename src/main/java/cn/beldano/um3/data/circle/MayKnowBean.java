package cn.beldano.um3.data.circle;

import java.io.Serializable;

/** One person the server thinks you may know (0x20): the fields of its row "x;umid;name;cell;area;company". */
public class MayKnowBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String umid;
	private String name;
	private String cell;
	private String area;
	private String company;

	public MayKnowBean(String umid, String name, String cell, String area, String company) {
		this.umid = umid;
		this.name = name;
		this.cell = cell;
		this.area = area;
		this.company = company;
	}

	public String getUmid() {
		return umid;
	}

	public String getName() {
		return name;
	}

	public String getCell() {
		return cell;
	}

	public String getArea() {
		return area;
	}
}
