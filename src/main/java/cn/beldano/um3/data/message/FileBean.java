/*
 * Plain holder for one file or folder entry, with only getters and setters and no checks. Name and
 * path start as empty strings rather than null, and lastTime starts at 0. isFloder is public, so
 * it can be set directly as well as through setFloder, and both read the same field.
 */
package cn.beldano.um3.data.message;

import java.io.File;

public class FileBean  {
	private  int fileType;
	private  String file_name="";
	private  int childcount;
	private  String path="";
	
	private  long lastTime=0;
	private  long filesize;
	public  boolean isFloder=false;
	private  boolean isCheck=false;
	/**
	 * Stays null unless setParent is called.
	 */
	private  File parent=null;
	
	public int getFileType() {
		return fileType;
	}
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	public String getFile_name() {
		return file_name;
	}
	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}
	public int getChildcount() {
		return childcount;
	}
	public void setChildcount(int childcount) {
		this.childcount = childcount;
	}
	public long getLastTime() {
		return lastTime;
	}
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
	public boolean isFloder() {
		return isFloder;
	}
	public void setFloder(boolean isFloder) {
		this.isFloder = isFloder;
	}
	public boolean isCheck() {
		return isCheck;
	}
	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public long getFilesize() {
		return filesize;
	}
	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
	public File getParent() {
		return parent;
	}
	public void setParent(File parent) {
		this.parent = parent;
	}
}
