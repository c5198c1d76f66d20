/*
 * Carries one chunk of a file upload or download: where in the file the chunk starts, the packet
 * id of the request or response, the chunk's byte count and payload, and running totals. Fields
 * are set and read only through accessors, with no checks linking them, so whoever fills the
 * object must keep packSize, data and curTotalSize consistent.
 */
package cn.beldano.version_enterprise.db.bean;

public class FileUpDownDataBean {

//    文件中开始传输的位置
    private long startPos = 0;

//    请求/响应的包id
    private int packId;

//    数据包中数据的大小
    private int packSize;

    private long totalSize;

//    当前已经传输的数据大小
    private long curTotalSize;

//    数据包
    private byte[] data;

//    数据包是否已经结束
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

    /**
     * The array is stored as passed, not copied, so later changes made by the caller show through
     * getData.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public int getFinish() {
        return finish;
    }

    /**
     * finish starts at 1, so an object whose setFinish is never called reports its packet as
     * ended.
     */
    public void setFinish(int finish) {
        this.finish = finish;
    }
}
