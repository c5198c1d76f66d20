package cn.beldano.business.lytax.bean;

import java.io.Serializable;

/**
 * One published news entry as the server hands it for showing or editing (read by Gson), and as
 * the edit screen gets it under "data".
 */
public class UMTplPublish implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String content;
	private String submitter;
	private String editor;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getSubmitter() {
		return submitter;
	}

	public String getEditor() {
		return editor;
	}
}
