/*
 * Sends password-change and password-reset requests for an enterprise member and reports the
 * server's answer to registered listeners. The public entry points each fix a mode byte and
 * delegate to ModifyPassword or ResetPassword. ModifyPassword takes the organization id from the
 * app, while ResetPassword takes it from the caller. Both build the same little-endian frame and
 * pass it to the core TCP sender. parse decodes the reply and calls every listener in event. A
 * failure in parse or in either send method calls each listener with -1, -1 and an empty user id.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 修改密码
 *
 */
public class Protocol_ModifyPassword implements I_umProtocol {

    /**
     * Mode values are written as the single mode byte of the request and come back as editType in
     * the reply.
     */
    public static int MODE_ADMIN = 0;
    public static int MODE_NORMAL = 1;
    public static int MODE_USER = 2;
    /**
     * Command byte placed after umid in every request this class sends.
     */
    public static byte TYPE = 9;
    public static String TAG = "Protocol_ModifyPassword";
    int umid = DataManager.getInstance().mySelf().UMId();
    /**
     * Listeners keyed by a caller-chosen name; a repeated key replaces the earlier listener.
     */
    public HashMap<String,ModifyPwdListener> event = new HashMap<String, ModifyPwdListener>();
    public interface ModifyPwdListener{
        /**
         * editType and result of -1 together with an empty userId mean parsing or sending failed.
         */
        void onModifyPwdResponse(int editType,int result,String userId);
    }
    @Override
    public byte type() {
        return Defines.Enterprise;
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        if(msg[0] != this.type()){
            return false;
        }
        Logger.v("Protocol_ModifyPassword parse data start");
        try{
            // Reply layout is protocol byte, umid, type byte, orgId, a one-byte user id length and
            // its bytes, edit type byte and result byte.
            ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            int pid = buff.get();
            int umid = buff.getInt();
            int type = buff.get();
            int orgId = buff.getInt();
            // The length is read as a signed byte; a value above 127 becomes negative, new byte[]
            // then throws, and the catch reports failure.
            int userIdLen = buff.get();
            byte[] userIdArgs = new byte[userIdLen];
            buff.get(userIdArgs);
            String userId = new String(userIdArgs);
            int editType = buff.get();
            int result = buff.get();
            Logger.i("parse>>" + "pid="+pid+",umid="+umid+",type="+type+
                    ",orgId="+orgId+",userId="+userId+",editType="+editType+",result="+result);
            //回调
            Logger.v("Protocol_ModifyPassword parse data callback");

            for (String keyset:event.keySet()){
                event.get(keyset).onModifyPwdResponse(editType, result, userId);
            }
        }catch(Exception e){
            Logger.e("Protocol_ModifyPassword parse data get exception:");
            e.printStackTrace();
            // Listeners already called in the try block are not called again, since the exception
            // can only come before the loop.
            for (String keyset:event.keySet()){
                event.get(keyset).onModifyPwdResponse(-1, -1, "");
            }
            Logger.v("Protocol_ModifyPassword parse data end");
            return false;
        }

        return true;

    }

    /**
     * 修改通讯令牌密码
     * @param userId
     * @param oldPwd
     * @param newPwd
     */
    public void ModifyTokenPwd(String userId,String oldPwd,String newPwd){
        // Uses MODE_ADMIN, so the mode byte sent is 0.
        ModifyPassword(MODE_ADMIN, userId, oldPwd, newPwd);
    }

    /**
     * 修改此成员密码
     * @param userId
     * @param oldPwd
     * @param newPwd
     */
    public void ModifyNormalPwd(String userId,String oldPwd,String newPwd){
        ModifyPassword(MODE_NORMAL, userId, oldPwd, newPwd);
    }

    public void ModifyUserPwd(String userId,String oldPwd,String newPwd){
        ModifyPassword(MODE_USER, userId, oldPwd, newPwd);
    }
    /**
     * 忘记密码
     * @param userId
     * @param enterpriseNumber
     * @param newPwd
     */
    public void ResetPassword(String userId,int enterpriseNumber,String oldPwd,String newPwd){
        // Always sends MODE_USER and takes the organization id from the caller instead of the
        // app's stored one.
        ResetPassword(MODE_USER, userId, enterpriseNumber, oldPwd, newPwd);
    }

    /**
     * Body is orgId, user id length and bytes, mode, old password length and bytes, new password
     * length and bytes. For userId "u1", old "ab" and new "xyz", len = 5+2+1+1+2+1+3 = 15 and
     * length = 1+4+1+15+4 = 25.
     */
    public void ModifyPassword(int mode,String userId,String oldPwd,String newPwd){
        try{
            Logger.v("Protocol_ModifyPassword send start...");
            int orgId = MyApp.myApp.getOrgid();
            // umid is looked up on each call, so the frame carries the current member's id.
            int umid = DataManager.getInstance().mySelf().UMId();
            int userIdLen = userId.getBytes().length;
            int oldPwdLen = oldPwd.getBytes().length;
            int newPwdLen = newPwd.getBytes().length;
            int len = 5 + userIdLen + 1
                    + 1 + oldPwdLen + 1 + newPwdLen;
            int length = 1 + 4 + 1 + len + 4;

            ByteBuffer buff = ByteBuffer.allocate(length);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(this.type());
            buff.putInt(umid);
            buff.put(TYPE);
            buff.putInt(len);

            buff.putInt(orgId);
            // Each length is cast to one byte, so each field can hold only 0..255 bytes.
            buff.put((byte)userIdLen);
            buff.put(userId.getBytes());
            buff.put((byte)mode);
            buff.put((byte)oldPwdLen);
            // An empty old password sends just its zero length byte.
            if(oldPwdLen > 0){
                buff.put(oldPwd.getBytes());
            }
            buff.put((byte)newPwdLen);
            buff.put(newPwd.getBytes());
            buff.flip();
            Logger.v("Protocol_ModifyPassword send data...\numid="+umid+",orgId="+orgId+
                    ",userId="+userId);
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);

        }catch(Exception e){
            Logger.v("Protocol_ModifyPassword get exception:");
            e.printStackTrace();
            for (String keyset:event.keySet()){
                event.get(keyset).onModifyPwdResponse(-1, -1, "");
            }
        }
        
        
        Logger.v("Protocol_ModifyPassword send end");
    }
    /**
     * Builds the same frame as ModifyPassword; the only difference is that orgId comes from
     * enterpriseNumber.
     */
    public void ResetPassword(int mode,String userId,int enterpriseNumber,String oldPwd,String newPwd){
        try{
            Logger.v("Protocol_ModifyPassword send start...");
            int orgId = enterpriseNumber;
            int umid = DataManager.getInstance().mySelf().UMId();
            int userIdLen = userId.getBytes().length;
            int oldPwdLen = oldPwd.getBytes().length;
            int newPwdLen = newPwd.getBytes().length;
            int len = 5 + userIdLen + 1
                    + 1 + oldPwdLen + 1 + newPwdLen;
            int length = 1 + 4 + 1 + len + 4;

            ByteBuffer buff = ByteBuffer.allocate(length);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(this.type());
            buff.putInt(umid);
            buff.put(TYPE);
            buff.putInt(len);

            buff.putInt(orgId);
            buff.put((byte)userIdLen);
            buff.put(userId.getBytes());
            buff.put((byte)mode);
            buff.put((byte)oldPwdLen);
            if(oldPwdLen > 0){
                buff.put(oldPwd.getBytes());
            }
            buff.put((byte)newPwdLen);
            buff.put(newPwd.getBytes());
            buff.flip();
            Logger.v("Protocol_ModifyPassword send data...\numid="+umid+",orgId="+orgId+
                    ",userId="+userId);
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);

        }catch(Exception e){
            Logger.v("Protocol_ModifyPassword get exception:");
            e.printStackTrace();
            for (String keyset:event.keySet()){
                event.get(keyset).onModifyPwdResponse(-1, -1, "");
            }
        }

        Logger.v("Protocol_ModifyPassword send end");
    }

}
