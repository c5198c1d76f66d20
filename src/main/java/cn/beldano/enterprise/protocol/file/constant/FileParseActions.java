/*
 * Integer action codes 0 through 12, each distinct. They name the steps a file-transfer parser
 * handles: login and logout replies, ask, upload and download with their data steps, cancel and
 * error, then online connect, transfer, transfer data and logout.
 */
package cn.beldano.enterprise.protocol.file.constant;

public class  FileParseActions {
    public static final int FPA_Login          = 0; //应答登陆
    public static final int FPA_Logout         = 1; //应答注销
    public static final int FPA_Ask            = 2;
    public static final int FPA_UpLoad         = 3;
    public static final int FPA_UpData         = 4;
    public static final int FPA_DownLoad       = 5;
    public static final int FPA_DownData       = 6;
    public static final int FPA_Cancel         =7;
    public static  final  int   FPA_Error = 8   ;
    public static  final  int  FPA_OnLineConnect =9;
    public static  final  int  FPA_OnLineTrans  =10;
    public static  final  int  FPA_OnLineTransData =11;
    public static  final  int FPA_OnLineLogout = 12;
}
