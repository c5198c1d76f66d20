/*
 * Describes one file by its name, total size and two time fields, kept as plain values with
 * accessors.
 */
package cn.beldano.enterprise.db.bean;

public class FileInfoBean {

	private String name;
	private long totalSize;
	/**
	 * The times are Strings, not longs, so their format is whatever the setter was given and they
	 * sort as text.
	 */
	private String createTime;
	private String lastModifiedTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

}
