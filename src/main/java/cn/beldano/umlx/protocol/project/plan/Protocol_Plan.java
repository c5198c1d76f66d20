/*
 * Routes every incoming 0x7C packet to one of six plan sub-protocols by the type byte in its
 * header. parse checks the command byte and reads the header prefix (command 1, orgid 4, umid 4,
 * type 1). It then passes the untouched data and len to the matching handler, which re-reads the
 * packet from the start. The handler instances are public fields, so callers register listeners
 * and send requests through these same objects.
 */
package cn.beldano.umlx.protocol.project.plan;

import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol_Plan implements I_umProtocol {

    public Protocol_ManagerPlan managerPlan=new Protocol_ManagerPlan();//协议定义:项目计划增删改
    public Protocol_GetMyPlan getMyplan = new Protocol_GetMyPlan(); //协议定义:获取我的项目列表"
    public Protocol_GetMyViewPlan getMyviewplan = new Protocol_GetMyViewPlan();//协议定义:获取我查阅的项目列表
    public Protocol_GetProcessDetail getProgressdetail = new Protocol_GetProcessDetail();//协议定义:获取项目详情
    public Protocol_CommitExecutedPlan commitExecuteplan= new Protocol_CommitExecutedPlan();//协议定义:"提交项目执行日志",
    public Protocol_CommitViewPlan commitViewplan=new Protocol_CommitViewPlan();//协议定义:"查阅项目执行日志"

    @Override
    public byte type() {
        return (byte) 0x7C;// 124
    }

    @Override
    public boolean parse(byte[] data, int len) {

        /** buf[0] type **/
        if (data[0] != type())
            return false;

        try {
            ByteBuffer buff = ByteBuffer.wrap(data, 0, len);
            buff.order(ByteOrder.LITTLE_ENDIAN);

            int pId = buff.get(); // 1 byte
            int orgid = buff.getInt();
            int umid = buff.getInt(); // 4bytes
            // Offset 9 holds the sub-type that selects the handler below.
            int type = buff.get(); //
            Logger.i("protocol", "Plan Protocol Bus" + " to:" + type + " where pid="+pId+" and umid=" + umid + " orgid:" + orgid
            );

            // Values 0 to 5 map to handlers, and any other type is ignored. The method still
            // returns true, and handler return values are discarded, so a false from a failed
            // sub-parse does not reach the caller.
            switch (type) {
                case 0:
                    //协议定义:项目计划增删改
                    managerPlan.parse(data,len);
                    break;
                case 1:
                    //协议定义:获取我的项目列表"
                    getMyplan.parse(data,len);
                    break;
                case 2:
                    //协议定义:获取我查阅的项目列表
                    getMyviewplan.parse(data,len);
                    break;
                case 3:
                    //协议定义:获取项目详情
                    getProgressdetail.parse(data,len);
                    break;
                case 4:
                    //协议定义:"提交项目执行日志",
                    commitExecuteplan.parse(data,len);
                    break;
                case 5:
                    //协议定义:"查阅项目执行日志"
                    commitViewplan.parse(data,len);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
