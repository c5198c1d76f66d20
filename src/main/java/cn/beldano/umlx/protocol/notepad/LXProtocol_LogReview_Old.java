/*
 * Sends a review of a log entry to the server as a binary packet with protocol byte 123 and
 * sub-type 4, and turns the server's reply into callbacks. review builds a little-endian packet
 * from a LXLogReViewBean, the organisation id and the user's own UM id, and hands it to the TCP
 * sender. parse reads the reply and passes its result and message id to every listener in event.
 * The two methods share only the listener map and the protocol byte.
 */
package cn.beldano.umlx.protocol.notepad;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.LXLogReViewBean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 *   ÈÕÖ¾ÆÀÂÛ
 *   ¶©µ¥ºÅ£º
 *   ÕÊºÅ£º
 *   Ãû³Æ£ºÍ¨ÓÃ
 */
public class LXProtocol_LogReview_Old implements I_umProtocol{

	/**
	 * Sub-type byte written after the UM id in each outgoing review packet; parse reads this
	 * position but does not check it.
	 */
	public final static byte TYPE = 4 ;
	public final static String TAG="LXProtocol_LogReview_Old" ;
	
	/**
	 * Listeners are keyed by caller-chosen strings, and registering under an existing key replaces
	 * the earlier listener, so each key gets one callback per reply.
	 */
	public HashMap<String, LogReViewListener> event = new HashMap<String, LogReViewListener>(2) ;
	
	public LXProtocol_LogReview_Old()
	{
		
	}
	
	@Override
	public byte type() {
		return (byte)123 ;
	}

	@Override
	public boolean parse(byte[] b, int len) {
		
		if( b[0] != type() )
		{
			return false ;
		}
			
		try{
			Logger.d(TAG, "parse start.");
			ByteBuffer buff = ByteBuffer.wrap( b ) ;
			buff.order(ByteOrder.LITTLE_ENDIAN) ;
			
			// The reply is 15 little-endian bytes: protocol byte, org id, UM id, sub-type, message
			// id and result. A shorter array throws and is handled in the catch.
			byte pid = buff.get() ; 
			int orgId = buff.getInt() ;
			int umid = buff.getInt() ;
			byte type = buff.get() ;
			int msgId = buff.getInt() ; 
			byte result = buff.get() ;
			
			Logger.d(TAG, "pid="+pid+",orgId="+orgId+",umid="+umid+",type="+type+",msgId="+msgId+",result"+result);
			
			Iterator<String> it = event.keySet().iterator() ;
			while( it.hasNext() )
			{
				String key = it.next() ;
				event.get(key).onLogReView( result , msgId );
			}
			return true ;
		}
		catch(Exception e)
		{
			Logger.d(TAG, "parse get aerror.");
			e.printStackTrace(); 
			// On any read failure every listener still gets a callback, with result -1 and message
			// id 0, and parse returns false.
			Iterator<String> it = event.keySet().iterator() ;
			while( it.hasNext() )
			{
				String key = it.next() ;
				event.get(key).onLogReView( -1 , 0 );
			}
		}
		Logger.d(TAG, "parse end.");
		return false;
	}
	
	public void review( LXLogReViewBean data )
	{
		try{
			Logger.d(TAG, "review start.");
			Logger.d(TAG, ""+data.toSting());
			int orgid = MyApp.myApp.getOrgid() ;
			// User id and extension lengths are byte counts in the default charset. The review
			// length is first a character count, used only to test for emptiness, and is then
			// replaced by the encrypted length.
			int userLen = data.getUserId().getBytes().length ;
			int repLen = data.getReview().length() ;
			byte[] repArgs = null ;
			if( repLen > 0 )
			{
				repArgs = SimpleCrypto.encryptString( data.getReview()) ;
				repLen = repArgs.length ;
			}
			//Extension
			JSONObject obj = new JSONObject();
			obj.put("dailylogid", data.getRemark()) ;
			
			int exLen = obj.toString().getBytes().length ;
			int msgId = data.getMsgId() ;
			
			// Example: a 2-byte user id, a review that encrypts to 16 bytes and the 18-byte
			// extension {"dailylogid":"x"} give allSizse = 2+1+4+16+2+4+18 = 47 and len = 47+14 =
			// 61. The 14 is the header: protocol byte, org id, UM id, sub-type and the allSizse
			// field itself.
			int allSizse = userLen+1+4+repLen+2+4+
					exLen; 
			int len = allSizse+1+4+4+1+4 ;
			int umid = DataManager.getInstance().mySelf().UMId() ;
			ByteBuffer buff = ByteBuffer.allocate(len) ;
			buff.order(ByteOrder.LITTLE_ENDIAN) ;
			
			buff.put( type() ) ;
			buff.putInt( orgid ) ;
			buff.putInt( umid ) ;
			buff.put( TYPE ) ;
			buff.putInt( allSizse ) ;
			// The user id length goes out as a single byte and the review length as a short; each
			// is followed by its bytes only when it is nonzero.
			buff.put( (byte)userLen ) ;
			if( userLen > 0 )
				buff.put( data.getUserId().getBytes()) ;
			buff.putInt(msgId) ;
			buff.putShort( (short) repLen ) ;
			if( repLen > 0 )
				buff.put(repArgs) ;
			buff.putInt(exLen) ;
			if( exLen > 0 )
				buff.put(obj.toString().getBytes()) ;
			
			buff.flip(); 
			Logger.d(TAG, "review sending.");
			// Send failures are only logged and no listener is told, so parse is the only source
			// of callbacks.
			Core.getInstance().Tcp().sendData(buff.array(), 0 , buff.limit(), 2);
		}
		catch (Exception e)
		{
			Logger.d(TAG, "review get a error.");
			e.printStackTrace();
		}
		Logger.d(TAG, "review end.");
	}

	
	public interface LogReViewListener
	{
		/**
		 * 
		 * @param result 0代表成功,非0代表失败
		 * @param msgId 消息Id
		 */
		public void onLogReView( int result , int msgId ) ;
	}
}
