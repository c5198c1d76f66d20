/*
 * Builds staff-lookup requests for an enterprise and decodes the server's reply into StaffInfoBean
 * records. getStaff packs a little-endian request and passes it to the core TCP sender. parse
 * reads the reply header, then reads one record at a time and calls every listener in event once
 * per record. The event map is the only state the two paths share. A parse failure calls each
 * listener once with flag -1 and a null bean, after any records already delivered.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 企业成员协议类
 *
 */


 public class Protocol_GetStaff implements I_umProtocol {

    public interface StaffListener {
        /**
         * count is the number of records still to come after this one, so the last record of a
         * reply arrives with count 0.
         */
        void onStaffResponse(int flag, int orgId, int version, StaffInfoBean bean, int count);
    }

    /**
     * Listeners keyed by a name chosen by the registering code; putting a second listener under
     * the same key replaces the first.
     */
    public HashMap<String, StaffListener> event = new HashMap<>();

    /**
     * Mode byte written after umid in getStaff; parse reads the reply's own mode byte only for
     * logging.
     */
    public static byte MODE_FIND_STAFF = 7;

    @Override
    public byte type() {
        return Defines.Enterprise;
    }

    @Override
    public boolean parse(byte[] msg, int length) {
        // Frames whose first byte is not the enterprise protocol id are rejected with false before
        // any listener is called.
        if (msg[0] != type()) {
            return false;
        }

        Logger.d("Protocol_GetStaff data parse start");
        try {
            // Only the first length bytes are readable; reading past them throws
            // BufferUnderflowException, which the catch below turns into the failure callback.
            ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
            buff.order(ByteOrder.LITTLE_ENDIAN);

            @SuppressWarnings("unused")
            byte pid = buff.get();
            int umid = buff.getInt();
            int type = buff.get();
            int result = buff.get();
            int orgid = buff.getInt();
            int version = buff.getInt();
            int total = buff.getInt();
            // Count is an unsigned byte, so the loop runs for 0..255 records.
            int count = buff.get() & 0xFF;

            Logger.i("get Protocol_GetStaff info" +
                    " type=" + type +
                    ",umid=" + umid +
                    ",result=" + result +
                    ",orgid=" + orgid +
                    ",version=" + version +
                    ",total=" + total +
                    ",count=" + count);

            while (count > 0) {
                Logger.v("now get count node:" + count);

                count--;

                StaffInfoBean bean = new StaffInfoBean();

                // Each record is a 4-byte umid, then six strings (department, staff number, name,
                // phone, tel, job), each prefixed by an unsigned one-byte length of 0..255, then a
                // type byte and a 4-byte remark length.
                int s_umid = buff.getInt();

                int deptNosize = buff.get() & 0xFF;
                byte[] deptNoArgs = new byte[deptNosize];
                buff.get(deptNoArgs);

                int noSize = buff.get() & 0xFF;
                byte[] noArgs = new byte[noSize];
                buff.get(noArgs);

                int nameSize = buff.get() & 0xFF;
                byte[] nameArgs = new byte[nameSize];
                buff.get(nameArgs);

                int phonesize = buff.get() & 0xFF;
                byte[] phoneArgs = new byte[phonesize];
                buff.get(phoneArgs);

                int telsize = buff.get() & 0xFF;
                byte[] telArgs = new byte[telsize];
                buff.get(telArgs);

                int jobSize = buff.get() & 0xFF;
                byte[] jobArgs = new byte[jobSize];
                buff.get(jobArgs);

                int userType = buff.get();

                // Remark bytes are read only for lengths 1..10239; for 0, negative or 10240 and
                // up, no bytes are consumed and the remark becomes "0".
                int exSize = buff.getInt();
                if (exSize > 0 && exSize < 1024*10) {
                    Logger.v("exSize:" + exSize);

                    byte[] exArgs = new byte[exSize];
                    buff.get(exArgs);

                    bean.setRemark(new String(exArgs));
                } else {
                    bean.setRemark("0");
                }

                bean.setUmid(s_umid);
                // All strings are decoded with the platform default charset.
                bean.setStaffNo(new String(noArgs));
                bean.setGroupNo(new String(deptNoArgs));
                bean.setName(new String(nameArgs));
                bean.setPhone(new String(phoneArgs));
                bean.setTel(new String(telArgs));
                bean.setJob(new String(jobArgs));
                bean.setType(userType);

                // count is already decremented here, so a reply with 3 records calls each listener
                // with 2, then 1, then 0.
                for (String key : event.keySet()) {
                    Logger.i("get staff callback to [" + key + "]");
                    event.get(key).onStaffResponse(result, orgid, version, bean, count);
                }
            }
        } catch (Exception e) {
            for (String key : event.keySet()) {
                event.get(key).onStaffResponse(-1, 0, 0, null, -1);
            }

            Logger.e("Protocol_GetStaff data parse get exception:");

            e.printStackTrace();
            return false;
        }

        Logger.d("Protocol_GetStaff data parse end");
        return true;
    }

    /**
     * Frame is type byte, umid, mode 7, a 4-byte body length, then the body: orgid, a one-byte
     * group length, the group bytes and a trailing 4-byte zero. For groupNo "A1", len = 5+4+2 = 11
     * and length = 1+4+1+4+11 = 21.
     */
    public void getStaff(int umid, int orgid, String groupNo) {
        Logger.i("Protocol_GetStaff send start umid:" + umid + " orgid:" + orgid + " groupNo:" + groupNo);

        try {
            // A null groupNo throws here; the catch only logs, so nothing is sent and no listener
            // is told.
            int gNo_len = groupNo.getBytes().length;
            int len = 5 + 4 + gNo_len;
            int length = 1 + 4 + 1 + 4 + len;

            ByteBuffer buff = ByteBuffer.allocate(length);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put(type());
            buff.putInt(umid);
            buff.put(MODE_FIND_STAFF);
            buff.putInt(len);

            buff.putInt(orgid);
            // The group length is stored in one byte, so it can hold only 0..255.
            buff.put((byte) gNo_len);
            buff.put(groupNo.getBytes());
            buff.putInt(0);

            buff.flip();
            // Sends bytes 0..limit of the frame through the core TCP connection; errors are logged
            // but not reported to listeners.
            Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
            Logger.i("Protocol_GetStaff send data");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i("Protocol_GetStaff send get a exception");
        }

        Logger.i("Protocol_GetStaff send end");
    }
}
