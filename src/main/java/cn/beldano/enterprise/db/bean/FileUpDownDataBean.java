/*
 * Describes one chunk of a file transfer. It holds a start position, a chunk id and size, total
 * and running sizes as longs, the chunk's bytes and a finish int.
 */
package cn.beldano.enterprise.db.bean;

public class FileUpDownDataBean 
{
	/**
	 * startPos and the two sizes are longs, so offsets beyond the int range, about 2 GB, still
	 * fit, while packSize is an int.
	 */
	private long startPos = 0;
	private int packId;
	private int packSize;
	private long totalSize;
	private long curTotalSize;
	/**
	 * setData and getData pass the array reference itself, so writes to that array later change
	 * this bean's data too.
	 */
	private byte []data;
	/**
	 * finish starts at 1, not 0, until setFinish changes it.
	 */
	private int finish = 1;
	
	public long getStartPos() {
		return startPos;
	}
	public void setStartPos(long startPos) {
		this.startPos = startPos;
	}
	public int getPackId() {
		return packId;
	}
	public void setPackId(int packId) {
		this.packId = packId;
	}
	public int getPackSize() {
		return packSize;
	}
	public void setPackSize(int packSize) {
		this.packSize = packSize;
	}
	public long getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	public long getCurTotalSize() {
		return curTotalSize;
	}
	public void setCurTotalSize(long curTotalSize) {
		this.curTotalSize = curTotalSize;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public int getFinish() {
		return finish;
	}
	public void setFinish(int finish) {
		this.finish = finish;
	}
	
	
}
