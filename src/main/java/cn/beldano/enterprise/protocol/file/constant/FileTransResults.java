/*
 * Integer outcome codes for a file transfer, numbered 0 through 27 with no duplicates. Success,
 * cancel and failure each come as a pair ending in _S and _R. Codes 11 to 15 mark the step that
 * failed: login, upload, upload data, download or download data.
 */
package cn.beldano.enterprise.protocol.file.constant;

public class FileTransResults {
    public final  static  int FTR_Success_S = 0;
    public final  static  int FTR_Success_R = 1;
    public final  static  int FTR_Cancel_S = 2;
    public final  static  int FTR_Cancel_R = 3;
    public final  static  int FTR_TimeOut = 4;
    public final  static  int FTR_Failed_S = 5;
    public final  static  int FTR_Failed_R = 6;
    public final  static  int FTR_SendCancel = 7;
    public final  static  int FTR_ReceiveCancel = 8;
    public final  static  int FTR_Noexist = 9;
    public final  static int FTR_UnKnow = 10;
    public final  static  int FTR_Login = 11;//登陆失败
    public final  static  int FTR_UpLoad = 12;//上传失败
    public final  static  int FTR_UpData = 13;//上传数据失败
    public final  static  int FTR_DownLoad = 14; //下载失败
    public final  static  int FTR_DownData = 15;  //下载数据失败
    public final  static  int  FTR_ConnectID = 16;
    public  final  static  int  FTR_Server = 17;
    public  final static  int  FTR_ROpenFailed = 18;
    public final  static  int FTR_WOpenFailed = 19;
    public  final static  int  FTR_RepetTransfer = 20;
    public final static  int FTR_JsonEmpty = 21;
    public final static  int FTR_RemoteName =22;
    public final static  int FTR_WriteFailed = 23;
    /**
     * OnLineSuccess (24) is the one success code outside the 0 and 1 pair.
     */
    public final static  int FTR_OnLineSuccess = 24;
    public final  static  int FTR_Cancel = 25;
    public final  static  int FTR_ToOffLine = 26;
    public final  static  int  FTR_LocalNetWork = 27;

}
