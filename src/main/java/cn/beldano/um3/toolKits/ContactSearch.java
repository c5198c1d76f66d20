/*
 * Wraps a native search library for contact lists identified by listID. Contact serializes itself
 * into little-endian byte blocks for the native add and modify calls, and parses the concatenated
 * blocks that the native search writes into its result buffer. user_data never crosses into native
 * code; it is kept in userdata_dict under the contact's gid and reattached to each search hit. The
 * constructor runs init for the list, and release frees it and clears the map.
 */
package cn.beldano.um3.toolKits;

import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ContactSearch {
    static
    {
        // Runs once when the class is first used, before any native method is called.
        System.loadLibrary("cs");
    }

    private int listID;
    public SparseArray<Object> userdata_dict;

    public ContactSearch(int listID)
    {
        this.listID = listID;
        init(listID);
        userdata_dict = new SparseArray<Object>();
    }

    public class Contact
    {
        public int gid = 0;
        public ArrayList<String> infos = new ArrayList<String>();
        public ArrayList<Long> weights = new ArrayList<Long>();
        public Object user_data;

        /**
         * The layout is an int gid, then for each info a long weight, an int byte count and the
         * UTF-16LE bytes padded to a multiple of 4, and finally END_FLAG. For example, "abc" is 6
         * bytes followed by 2 padding bytes. A missing weight is written as 0.
         */
        public int toBytes(byte[] buff, int start, int len) throws UnsupportedEncodingException {
            ByteBuffer bs = ByteBuffer.wrap(buff, start, len);
            bs.order(ByteOrder.LITTLE_ENDIAN);
            bs.putInt(gid);
            for(int i=0; i<infos.size(); i++) {
                String info = infos.get(i);
                Long weight = (long)0;
                if(i< weights.size())
                    weight = weights.get(i);
                bs.putLong(weight);
                byte[] str_unicode = info.getBytes("UTF-16LE");
                bs.putInt(str_unicode.length);
                bs.put(str_unicode);
                int resolve = str_unicode.length % 4; //分块对齐
                if(resolve != 0)
                    bs.position(bs.position()+(4-resolve));
            }
            bs.putLong(END_FLAG);
            bs.flip();
            // The buffer was wrapped at start, so flip makes the limit the absolute end index,
            // which equals the written size when start is 0.
            return bs.limit();
        }

        /**
         * Appends to infos and weights, so it should be called on a fresh Contact. It returns an
         * absolute index into data, which search uses as the next start.
         */
        public int fromBytes(byte[] data, int start, int len) throws UnsupportedEncodingException {
            ByteBuffer bs = ByteBuffer.wrap(data, start, len);
            bs.order(ByteOrder.LITTLE_ENDIAN);
            gid = bs.getInt();
            while(bs.remaining() > 0) {
                long weight = bs.getLong();
                // END_FLAG is reserved as a terminator, so a stored weight with that exact value
                // would end the record when read back.
                if(weight == END_FLAG)
                    break;
                weights.add(weight);
                int length = bs.getInt();
                byte[] buff = new byte[length];
                bs.get(buff);
                String str = new String(buff,"UTF-16LE");
                infos.add(str);
                int resolve = length % 4; //分块对齐
                if(resolve != 0)
                    bs.position(bs.position()+(4-resolve));
            }
            return bs.position();
        }
        @Override
        public String toString() {
            String str = ""+gid;
            for(int i=0; i<infos.size(); i++) {
                String info = infos.get(i);
                str += "|" + info;
                if(i<weights.size()) {
                    long weight = weights.get(i);
                    str += "|" + Long.toHexString(weight);
                }
            }
            if(user_data!=null)
                str += "|"+user_data;
            return str;
        }
    }

    static final long END_FLAG = 0x8000000000000000L;
    static final int BLOCK_BUFFER_SIZE = 4096;
    /**
     * 32768 bytes per contact. Data beyond that makes the ByteBuffer throw
     * BufferOverflowException.
     */
    static final int BLOCK_SIZE = BLOCK_BUFFER_SIZE * 8;

    public void add(Contact contact) throws UnsupportedEncodingException {
        byte[] item = new byte[BLOCK_SIZE];
        int len = contact.toBytes(item, 0, item.length);
        add(item, len, listID);
        // put replaces any earlier user_data stored under the same gid.
        userdata_dict.put(contact.gid, contact.user_data);
    }

    private native void add(byte[] data, int len, int listID);

    public void modify(Contact contact) throws UnsupportedEncodingException {
        byte[] item = new byte[BLOCK_SIZE];
        int len = contact.toBytes(item, 0, item.length);
        modify(item, len, listID);
        userdata_dict.put(contact.gid, contact.user_data);
    }

    private native void modify(byte[] data, int len, int listID);

    public void remove(Contact contact) {
        remove(contact.gid, listID);
        userdata_dict.remove(contact.gid);
    }

    private native void remove(int gid, int listID);

    public ArrayList<Contact> search(String str, int use_num) throws UnsupportedEncodingException {
        ArrayList<Contact> list = new ArrayList<Contact>();
        byte[] c_str = str.getBytes("UTF-8");
        // Room for 32 contact blocks, which is 1,048,576 bytes.
        byte[] result = new byte[BLOCK_SIZE * 32];
        // When use_num is 0 and the native check finds Han characters, the query is sent as
        // UTF-16LE with mode 2 instead of as UTF-8.
        if(use_num==0){
            byte[] uni_str = str.getBytes("UTF-16LE");
			int has_hanzi = hasHanzi(uni_str,uni_str.length);
            if(has_hanzi != 0)
            {
                c_str = uni_str;
                use_num = 2;
            }
        }
        int result_len = search(c_str, c_str.length, use_num, result, listID);
        int start = 0;
        // The loop walks the concatenated blocks until it reaches the byte count returned by the
        // native search.
        while(start < result_len) {
            Contact contact = new Contact();
            start = contact.fromBytes(result, start, result_len-start);
            contact.user_data = userdata_dict.get(contact.gid);
            list.add(contact);
        }
        return list;
    }

    private native int hasHanzi(byte[] data, int len);
    private native int search(byte[] str, int len, int useNum, byte[] result, int listID);

    public void release() {
        release(listID);
        userdata_dict.clear();
    }

    private native void init(int listID);
    private native void release(int listID);
}
