/*
 * Integer state codes 0 through 10 for a file transfer. They run from idle through connecting,
 * authenticating and transferring to finished, cancelled or error, with extra states for getting
 * file info, offline, online connecting and waiting.
 */
package cn.beldano.enterprise.protocol.file.constant;

public class FileTransStatus {
    public final static int FTS_Idle = 0;
    public final static int FTS_Connecting = 1;
    public  final static int FTS_Authenticating = 2;
    public final static int FTS_Transfering = 3;
    public final  static  int FTS_Finished = 4;
    public final static int FTS_Cancel = 5;
    public final static int FTS_Error = 6;
    public final static int FTS_GetFileInfoing = 7;
    public final static int FTS_ToOffline = 8;
    public final static int FTS_OnLineConnecting =9;
    public final static int FTS_Wait = 10;



}
