/*
 * Describes one picture file: its name, source and destination paths, md5, and flags for camera
 * origin and thumbnail use. Three constructors cover source-plus-destination, the same with a
 * thumbnail flag, and destination only. md5 is set only through setMd5, since no constructor takes
 * it.
 */
package cn.beldano.enterprise.db.bean;

public class PicInfoBean {
	
	/**
	 * String fields start as "" so any a constructor skips read "" rather than null; for example
	 * the three-argument constructor leaves srcPath and md5 at "".
	 */
	private String name = "";
	
	private String desPath = "";
	
	private String md5 = "";
	
	private String srcPath = "";
	
	private boolean isCameraPic = false;
	
	private boolean mBThumbnail = false;

	
	
	/**
	 * Leaves mBThumbnail at false, so callers needing a thumbnail must use the five-argument form
	 * or setBThumbnail.
	 */
	public PicInfoBean(String srcPath, String desPath, String fName, boolean isCameraPic) {
		super();
		this.srcPath = srcPath;
		this.desPath = desPath;
		this.name = fName;
		this.isCameraPic = isCameraPic;
	}
	
	public PicInfoBean(String srcPath, String desPath, String fName, boolean isCameraPic, boolean isThumbnail) {
		super();
		this.srcPath = srcPath;
		this.desPath = desPath;
		this.name = fName;
		this.isCameraPic = isCameraPic;
		this.mBThumbnail = isThumbnail;
	}
	
	
	/**
	 * Takes no source path, so srcPath stays "" until setSrcPath is called.
	 */
	public PicInfoBean(String desPath, String fName, boolean isCameraPic) {
		super();
		this.name = fName;
		this.desPath = desPath;
		this.isCameraPic =isCameraPic;
	}
	
	
	/**
	 * Accessor names drop the m prefix of the field they read and write.
	 */
	public boolean isBThumbnail() {
		return mBThumbnail;
	}

	public void setBThumbnail(boolean mBThumbnail) {
		this.mBThumbnail = mBThumbnail;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesPath() {
		return desPath;
	}
	public void setDesPath(String desPath) {
		this.desPath = desPath;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public boolean isCameraPic() {
		return isCameraPic;
	}

	public void setCameraPic(boolean isCameraPic) {
		this.isCameraPic = isCameraPic;
	}
	
	
}
