package cn.beldano.business.lytax.bean;

import java.io.Serializable;

/**
 * A notice posted to chosen taxpayers, as the admin detail and admin list replies hold it (read
 * by Gson): userList is the taxpayers' phones joined by ':'; editMode 3 edits it through
 * TaxTplUploadActivity, 4 through TaxTplUploadListActivity, posting to editUrl.
 */
public class UMTplAdminDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String type;
	private String taxType;
	private String insType;
	private String content;
	private String date;
	private String userList;
	private int editMode;
	private String editUrl;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getTaxType() {
		return taxType;
	}

	public String getInsType() {
		return insType;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public String getUserList() {
		return userList;
	}

	public int getEditMode() {
		return editMode;
	}

	public String getEditUrl() {
		return editUrl;
	}
}
