/*
 * Holds the byte codes of the protocol: ten A_ codes with a name table for printing them, one
 * command code per packet type, and a small audio state enum. Each protocol class returns one of
 * these command codes from type(), checks it against the first byte of a received packet in parse,
 * and writes it as the first byte of every packet it builds. Changing a value here therefore
 * changes both the bytes sent and the packets recognised.
 */
package cn.beldano.um3.protocol;

public class Defines {

    /**
     * Both flags are compile-time constants, so the compiler copies their values into any class
     * that reads them. After changing one, every such class must be recompiled or it keeps the old
     * value.
     */
    public final static boolean USEGlobalMSGID = true;
    public final static boolean USE64BitMSGID = false;

    /**
     * A_ codes run from 1 to 10 without gaps; that order is what lets A_MSG below be indexed
     * directly by a code.
     */
    public final static byte A_Pray = 1;
    public final static byte A_Agree = 2;
    public final static byte A_Refuse = 3;
    public final static byte A_Busy = 4;
    public final static byte A_Stop = 5;
    public final static byte A_Data = 6;
    public final static byte A_PrayBack = 7;
    public final static byte A_StopBack = 8;
    public final static byte A_Data_Spx = 9;
    public final static byte A_Device_Error = 10;

    /**
     * Name table indexed by A_ code: slot 0 is the placeholder for an unknown value and slot n
     * names code n, so A_MSG[A_Data] is "A_Data" (index 6). A new code needs its name added at the
     * same index, and any index outside 0..10 throws ArrayIndexOutOfBoundsException.
     */
    public static String A_MSG[] ={
            "A_Undefine",
            "A_Pray",
            "A_Agree",
            "A_Refuse",
            "A_Busy",
            "A_Stop",
            "A_Data",
            "A_PrayBack",
            "A_StopBack",
            "A_Data_Spx",
            "A_Device_Error"
    };

    //--------------------------------------------基本定义
    public final static byte Regist 		= 1;
    public final static byte QueryIP 		= 2;
    public final static byte HeartBeat 	= 3;
    public final static byte Audio 		= 5;
    public final static byte SMSReply 	= 7;
    public final static byte QueryOtherIP 	= 6;
    public final static byte Login			= 8;
    public final static byte TempLogin		=9;
    public final static byte SendChangedUserList = 10;
    public final static byte QueryAllUserStatus = 11;
    public final static byte QueryPartUserStatus = 12;
    public final static byte QueryTelByUMid = (byte)13;
    public final static byte Message		= 14;
    public final static byte Reply			= 15;
    public final static byte CCReply		= 16;
    public final static byte Call			= 17;
    public final static byte SendCallInfo	= 18;
    public final static byte SendPush		=19;
    public final static byte GetSystemMessage	= 20;
    public final static byte PushReply		= 21;
    public final static byte GetStatusChanged 	= 22;
    public final static byte RegistAgain		= 23;
    public final static byte RefreshPushCode	= 24;
    public final static byte NeedTCP		= 25;
    public final static byte Activate		= 26;
    public final static byte CloseTCP		= 28;
    public final static byte NatChecker		= 29;
    public final static byte Update		= 30;
    public final static byte SetNameOrPassword 	= 31;
    public final static byte CircleGetAllKindsUMuser	= 32;
    public final static byte Logout			= 35;
    public final static byte OfflineMessage = 34;
    public final static byte OfflineCall = 37;
    public final static byte ChinaRegist = 38;
    public final static byte passwordLogin = 39;
    public final static byte VoIPCall = 40;
    public final static byte VoIPRecharge = 41;
    public final static byte VoIPRegister = 42;
    public final static byte VoIPBalance = 43;
    //--------------------------------------------自动上传服务器
    public final static byte UpToServer     = 60;
    public final static byte DownFromServer     = 61;
    public final static byte ContactRepairToServer     = 63;
    public final static byte getContactCountFromServer     = 64;

    //---------------------------------------------企信新定义
    public final static byte getPersonalInforFromServer    = 81;
    public final static byte savePersonalInforToServer    = 82;
    public final static byte	 personalCardMessage	 = 83;
    /**
     * 0x8d is 141, above the byte maximum of 127, so the cast stores it as -115. A received first
     * byte compared as a signed byte matches, but an unsigned int value such as 141 does not
     * unless it is masked with 0xFF.
     */
    public final static byte personalCardRelative = (byte) 0x8d;
    //----------------------------------------------呼吁定义
    public final static byte Enterprise 		= 87;
    public final static byte iconStack = 86;
    public final static byte ENotice = 89;
    //-----------------------------------------------公众厅定义
    public final static byte ForgetPassword 		= (byte) 0x91;
    public final static byte GetEnyerprisePage 		= (byte) 0x88;
    public final static byte SetEnyerprisePage 		= (byte) 0x87;
    public final static byte TaxGetInfor 		= (byte) 0x82;
    public final static byte TaxNotice 		= (byte) 0x83;
    public final static byte ManageModel 		= (byte) 0x84;
    public final static byte GetMoreModule 		= (byte) 0x85;
    public final static byte GetMoreModuleIco 		= (byte) 0x86;
    public final static byte GetGroupNotice 		= (byte) 0x8a;
    public final static byte CreateExperGroup 		= (byte) 0x8f;
    //------------------------------------------------
    public final static byte GetVerificatonCode 		= 52;
    public final static byte Recommend			= 50;
    public final static byte RecommendStatistics	= 51;
    public final static byte VerificatonCodeActivate = 53;
    public final static byte ApplyForAddedInCircle = 98; // 申请加入圈子
    public final static byte LXLogin = 121;
    public final static byte LXGetServer = 120;
    public final static byte LXLogBus = 123;
    public final static byte LXNotePadBus = 122;
    public final static byte ProjectPlan = 124;
    public final static byte ToDo = 125;
    public final static byte FtpInfo = 126;
    public final static byte voipmeet = (byte) 0x92;
    public final static byte CallMeeting = (byte) 0x8b;//电话会议
    //---------------------------------------------圈子定义
//	 图腾摇一摇
    public final static byte circleShake=84;
//	 获得图腾
    public final static byte circleSave=91;
//	 修复圈子成员
    public final static byte repairCircleMember=92;
//	 发送获得圈子信息
    public final static byte getCirclesInfor=93;
//	 根据圈子id获得其中的所有成员
    public final static byte getOneCircleAllMember=94;
//	查询圈子资料
    public final static byte queryCircleInfor=95;
//    是否加入圈子
    public final static byte quitCircle=96;
//    修改圈子资料
    public final static byte CircleExchangeInfor=97;
//    重命名圈子
    public final static byte CircleReName=99;

    //---------------------------------------------陌生卡片
    public final static byte GetStrangerCarte=100;
    //---------------------------------------------广播消息
    public final static byte BoardcastMessage = 85;


    /**
     * 0x95 is stored as -107, while 0x70 (112) and 0x66 (102) below fit in a byte and stay
     * positive.
     */
    public static final byte live = (byte) 0x95;
    public static final byte canclecircle = (byte) 0x70;

    //以访问路由的方式获得叶子服务器的id号
    public static final byte GetLeafServer = (byte) 0x66;

    /**
     * Three audio states whose ordinals are 0, 1 and 2 in the order listed, so reordering the
     * constants changes any value taken from ordinal().
     */
    public static enum AudioStatu{
        Audio_Start,
        Audio_Stop,
        Audio_Connecting
    }

}
