/*
 * Describes one picture: its name, source and destination paths, an MD5 string and whether it came
 * from the camera. The two constructors differ only in whether srcPath is given, and neither sets
 * md5, which keeps its initial "" until setMd5 is called.
 */
package cn.beldano.version_enterprise.db.bean;

public class PicInfoBean {
	private String name = "";
	private String desPath = "";
	private String md5 = "";
	private String srcPath = "";
	private boolean isCameraPic = false;
	public PicInfoBean(String srcpath,String path,String name,boolean cameraFlag){
		this.srcPath = srcpath;
		this.desPath = path;
		this.name = name;
		this.isCameraPic = cameraFlag;
	}
	/**
	 * srcPath keeps its initial "" here, so getSrcPath returns that rather than null for pictures
	 * built with this constructor.
	 */
	public PicInfoBean(String path,String name,boolean cameraFlag){
		this.name = name;
		this.desPath = path;
		this.isCameraPic = cameraFlag;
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
