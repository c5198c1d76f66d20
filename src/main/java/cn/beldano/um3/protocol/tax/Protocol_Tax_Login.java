/*
 * Covers tax-account login under the Enterprise protocol code. TaxLogin builds a sub-command 0x0c
 * request with credentials and a JSON block of device details, and always sends it over UDP. It
 * also sends it over TCP unless the caller asks for the buffer back. parse reads the login reply
 * into an EnterpriseInfoBean and passes it to every TaxLoginListener, or passes only the failure
 * code when the result is non-zero. On success it also calls the heartbeat three times and feeds
 * any trailing JSON to ProtocolUtil.parseJson.
 */
package cn.beldano.um3.protocol.tax;

import android.util.Log;

import cn.beldano.enterprise.toolkit.InstallationUtil;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseInfoBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.protocol.ProtocolUtil;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONObject;

public class Protocol_Tax_Login implements I_umProtocol {



    public interface TaxLoginListener {
        void onTaxLoginResponse(int type, int result, EnterpriseInfoBean bean, String umheadzip_md5, int usertype);

    }

    /**
     * Every registered listener is called on each reply, whether success or failure.
     */
    public HashMap<String, TaxLoginListener> event = new HashMap<String, TaxLoginListener>(2);

    @Override
    public byte type() {
        return Defines.Enterprise;
    }

    public static byte MODE_TAX_LOGIN_SUB = 0x12;

    @Override
    public boolean parse(byte[] msg, int lenth) {
        // Unlike the tax-info parser, this one does not check the first byte; it skips it and
        // reads umid, a sub-mode byte and the result.
        try {
            ByteBuffer buff = ByteBuffer.wrap(msg, 0, lenth);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.get();
            int myumid = buff.getInt();
            int type = buff.get();

            int result = buff.get();
            Logger.i("protocol", " result:" + result);
            String tax_token = null;
            String jsonstr = "";

            // A failure result notifies listeners with a null bean and usertype 1, then returns
            // false.
            if (result != 0) {
                for (TaxLoginListener e : event.values()) {
                    e.onTaxLoginResponse(type, result, null, null, 1);
                }
                return false;
            }
            int usertype = buff.get();

            Logger.i("protocol", "usertype:" + usertype + " myumid:" + myumid);

            int orgid = buff.getInt();
            int version = buff.getInt();
            EnterpriseInfoBean bean = new EnterpriseInfoBean();


            // Name and short-name lengths are unsigned bytes; a zero length leaves the array null,
            // and the bean then gets "".
            int nameSize = buff.get() & 0xFF;
            byte[] nameArgs = null;
            if (nameSize > 0) {
                nameArgs = new byte[nameSize];
                buff.get(nameArgs);
            }


            int shortSize = buff.get() & 0xFF;
            byte[] shortArgs = null;
            if (shortSize > 0) {
                shortArgs = new byte[shortSize];
                buff.get(shortArgs);
            }


            byte serverType = buff.get();
            // The IP length is read as a signed byte, and the URL and JSON lengths as signed
            // shorts; only lengths above zero allocate arrays.
            int ipSize = buff.get();
            byte[] ipArgs = null;
            if (ipSize > 0) {
                ipArgs = new byte[ipSize];
                buff.get(ipArgs);
            }

            int port = buff.getInt();

            int urlSize = buff.getShort();
            byte[] urlArrByte = null;
            if (urlSize > 0) {
                urlArrByte = new byte[urlSize];
                buff.get(urlArrByte);
            }

            // The extra block has a four-byte length; its text becomes the bean's remark.
            int exSize = buff.getInt();
            byte[] exArgs = null;
            if (exSize > 0) {
                exArgs = new byte[exSize];
                buff.get(exArgs);
            }

            // The JSON block is optional. When present, its text is stored in the bean and also
            // parsed by ProtocolUtil with mode 2.
            if (buff.remaining() > 0) {
                // optional trailing JSON block
                int jsonsize = buff.getShort();
                byte[] jsonByte = new byte[jsonsize];
                buff.get(jsonByte);
                jsonstr = new String(jsonByte);
                ProtocolUtil.parseJson(jsonstr, 2);
            }


            bean.setOrgId(orgid);
            bean.setVersion(version);
            bean.setUmid(myumid);
            bean.setJsonstr(jsonstr);
            bean.setUserType(usertype);
            bean.setName(nameSize > 0 ? new String(nameArgs) : "");
            bean.setShortname(shortSize > 0 ? new String(shortArgs) : "");
            bean.setDiyServer(serverType == 1);
            bean.setServerIp(ipSize > 0 ? new String(ipArgs) : "");
            bean.setServerPort(port + "");
            bean.setRemark(exSize > 0 ? new String(exArgs) : "");

            // The URL field is passed to listeners as the umheadzip_md5 argument; it stays null
            // when its length is 0.
            if (urlSize > 0) {
                tax_token = new String(urlArrByte);
            }


            Logger.e("...myself..uuid..." + UMService.mySelfDeviceUUID);


            // Three heartbeat calls are made before any listener sees the successful login.
            MyApp.myApp.heartbeat.HeartBeat();
            MyApp.myApp.heartbeat.HeartBeat();
            MyApp.myApp.heartbeat.HeartBeat();

            for (TaxLoginListener e : event.values()) {
                Log.i("bean", "bean-->: " + bean.toString());
                e.onTaxLoginResponse(type, 0, bean, tax_token, usertype);
            }
        } catch (Exception e) {
            // Decoding errors are printed and swallowed, so listeners are not called and the
            // method still returns true.
            e.printStackTrace();
        }
        return true;
    }


    public ByteBuffer TaxLogin(int orgid,int umid, int accounttype,
                               String username, String password, String extra,boolean isReturnDataToSimpleTcp,int firstlogin) throws Exception {

        // An 11-character, digits-only username is also recorded as MyApp's loginphone.
        if (username.length() == 11 && StringToolKit.isOnlyNum(username)) {
            if (MyApp.myApp != null) {
                MyApp.myApp.loginphone = username;
            }
        }
        byte[] username_byte = username.getBytes();
        byte[] pwd_byte = password.getBytes();


        JSONObject exjson = new JSONObject();
        // Sets the device UUID and name on UMService as statics, so they are set as a side effect
        // of every login request.
        UMService.mySelfDeviceUUID = InstallationUtil.id(MyApp.myApp);
        UMService.mySelfDeviceName = MobileToolKit.getMobileModel(MyApp.myApp);
        exjson.put("uuid", UMService.mySelfDeviceUUID);
        exjson.put("platform", 0x33);
        exjson.put("version", MyApp.myApp.versionCode);
        exjson.put("mac", MobileToolKit.getMacAddress());
        exjson.put("name", UMService.mySelfDeviceName);
        exjson.put("firstlogin", firstlogin);
        exjson.put("qita", MobileToolKit.getMobileInfo(MyApp.myApp));

        String s = exjson.toString();
        byte[] extraByte = s.getBytes();
        int extraLen = extraByte.length;

        // allsize = orgid(4) + accounttype(1) + len(1) + username + len(1) + password +
        // extraLen(4) + JSON. An 11-byte username, a 6-byte password and a 200-byte JSON give 228
        // bytes, and length is 238.
        int allsize = 6 + username_byte.length + 1 + pwd_byte.length + 4 + extraLen;

        // 第一个字节存储 协议类型 ,然后UM
        int length = 10 + allsize;


        Logger.i("protocol", "accountType:" + accounttype + " username:"
                + username + " orgid:" + orgid+" extra:" + s);
        ByteBuffer buff = ByteBuffer.allocate(length);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.put(type());
        buff.putInt(umid);
        // 0x0c is the login sub-command; the next field gives the payload size that follows.
        buff.put((byte)0x0c);
        buff.putInt(allsize);

        buff.putInt(orgid);
        buff.put((byte) accounttype);

        buff.put((byte) username_byte.length);
        buff.put(username_byte);
        buff.put((byte) pwd_byte.length);
        buff.put(pwd_byte);

        buff.putInt(extraLen);
        if (extraLen > 0)
            buff.put(extraByte);

        buff.flip();
        // The packet is always sent over UDP first.
        Core.getInstance().Udp().sendData(buff.array(), 0, buff.limit());
        // When false, the packet also goes over TCP and the method returns null. Otherwise the
        // flipped buffer is returned so the caller can send it another way.
        if(!isReturnDataToSimpleTcp) {
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
            buff = null;
        }
        return buff;
    }
}
