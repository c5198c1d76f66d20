package cn.beldano.http;

/**
 * One fetched page: the address asked for, the HTTP status and the body text.
 */
public class WebPage {
	private String url;
	private int status;
	private String html;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}
