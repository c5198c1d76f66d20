/*
 * Integer codes for the direction of a transfer: unknown 0, upload 1, download 2.
 */
package cn.beldano.enterprise.protocol.file.constant;

public class FileTransMode {
    //定义文件传输类型
    public static final int FTM_UnKnown = 0;
    public static final int FTM_UpLoad = 1;
    public static final int FTM_Download = 2;

}
