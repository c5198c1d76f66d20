package cn.beldano.um3.data;

import java.io.Serializable;

/**
 * A recommended app from the server's list (type 50): its title, description, download address,
 * icon bytes and list version; image is the local icon file name.
 */
public class Recommend implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	private String detail;
	private String urlStr;
	private byte[] imgbyte;
	private int version;
	private String image;

	public Recommend() {
	}

	/** A page to open in the browser: its title and address. */
	public Recommend(String title, String urlStr) {
		this.title = title;
		this.urlStr = urlStr;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getUrlStr() {
		return urlStr;
	}

	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
	}

	public byte[] getImgbyte() {
		return imgbyte;
	}

	public void setImgbyte(byte[] imgbyte) {
		this.imgbyte = imgbyte;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
