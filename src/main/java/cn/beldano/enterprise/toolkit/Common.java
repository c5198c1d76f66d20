/*
 * Static helpers that convert UUIDs to and from 16-byte arrays in the shared byte order, widen a
 * byte to its unsigned value and turn dp into pixels.
 */
package cn.beldano.enterprise.toolkit;

import android.content.Context;
import android.util.TypedValue;

import cn.beldano.um3.toolKits.Logger;

import com.beldano.um.utils.UmLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class Common {
	
	/** UUID二进制byte[]互转时的byte order. */
	public static ByteOrder UUIDByteOrder = ByteOrder.BIG_ENDIAN;
	
	/**
     * 将UUID转成byte[].
     * @param uuid
     * @return
     * @see UUIDByteOrder
     */
    public static byte[] UuidToByte(UUID uuid) {
    	// A null UUID yields sixteen zero bytes, because the wrapped array is returned unwritten.
    	ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
    	bb.order(UUIDByteOrder);
    	
    	if(uuid != null) {
	    	bb.putLong(uuid.getMostSignificantBits());
	    	bb.putLong(uuid.getLeastSignificantBits());
    	}
    	else {
    		UmLog.w("UUID to bytes: uuid is null.");
    	}
    	
    	return bb.array();
    }
    
    /**
     * 将byte[]转成UUID. 如果byte[]长度不足, 缺少的long值按0处理.
     * @param b
     * @return
     * @see UUIDByteOrder
     */
    public static UUID UuidFromByte(byte[] b) {
    	// Reads from the array's start. A 12-byte input gives the high long from bytes 0 to 7 and
    	// a low long of 0, and bytes past the sixteenth are ignored.
    	ByteBuffer bb = ByteBuffer.wrap(b);
    	bb.order(UUIDByteOrder);
    	
    	long l1 = 0,  l2 =0;

    	if(bb.remaining() >= 8) 
    		l1 = bb.getLong();
    	else
    		Logger.w("UUID From Byte, but the byte buffer's length is not enough when read the first long value.");
    	if(bb.remaining() >= 8)
    		l2 = bb.getLong();
    	else
    		Logger.w("UUID From Byte, but the byte buffer's length is not enough when read the second long value.");
    	
    	
    	return new UUID(l1, l2);
    }

    public static int unsignedToBytes(byte b){
		// Masks off sign extension, so byte -1 becomes 255.
		return b & 0xFF;
	}
    
    /**
     * 根据手机的分辨率从dp单位转成px单位
     */
    public static int dp2px(int dp, Context context) {
        // The float result is truncated, so at density 1.5, 3 dp (4.5 px) becomes 4.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        		context.getResources().getDisplayMetrics());
    }
}
