/*
 * Asks the server for note-pad changes since a point in time (protocol byte 122, sub-type 1) and
 * turns each note in the reply into a NotePadBean for every registered NoteUpdateListener. The
 * parameterless getUpdate uses the newest lastDate stored in the local note table. The other
 * overload takes a caller-supplied time and, for 0, also resets the stored last-request time.
 * Dates travel as OLE-style doubles and become epoch milliseconds on receipt. setLastRequest and
 * getLastRequest keep one long in the app's shared preferences under spTag.
 */
package cn.beldano.umlx.protocol.notepad;

import android.content.SharedPreferences;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.config.DBWorker;

import com.afinal.FinalDb;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * ÈÕÖ¾£ºÉêÇëÐÐÎªÍ¬²½ ÌáÐÑ£ºÕÒÈÎÎñµÄÍ¬²½
 * 
 */
public class LXProtocol_NotePadUpdate implements I_umProtocol{

	/**
	 * ·þÎñ¶Ë
	 */
	public final static String TAGS="LXProtocol_NotePadUpdate" ;
	/**
	 * ÏûÏ¢Ê¶±ð°û
	 */
	public final static byte TAG = 1 ;
	/**
	 * Shared-preferences key for the last request time.
	 */
	public static String spTag = "NotePadUpdateLastDate";

	/**
	 * ¸üÐÂÊÂ¼þ¼àÌýÆ÷ : µ±Óû§±à¼­ÊÂ¼þ£¬ÈçÐÂÔö¡¢É¾³ý¡¢ÐÞ¸ÄµÄÊ±ºò£¬·þÎñ¶Ë·¢ËÍ´ò°ü¹ýÀ´
	 */
	public HashMap<String, NoteUpdateListener> event = new HashMap<String, NoteUpdateListener>(2) ;
	
	
	@Override
	public byte type() {
		return (byte)122 ;
	}
/**
	 * 包结构：pid + umid + tag + date + allCount + count +
	 *      count * [ msgId + createDate + lastDate + eType + msgType + title + content + remark ]
	 */
	@Override
	public boolean parse(byte[] b, int len) {
		if( b[0] != type() )
		{
			return false ;
		}else
		{
			try{
				ByteBuffer buff = ByteBuffer.wrap( b ) ;
				buff.order(ByteOrder.LITTLE_ENDIAN) ;
				
				// The header is 18 bytes: protocol byte, UM id, sub-type, an 8-byte date, the
				// total count and the number of entries in this packet. allCount is only logged.
				byte pid = buff.get() ; int umid = buff.getInt() ; 
				byte type = buff.get() ; long date = buff.getLong() ;
				short allCount  = buff.getShort();
				short count = buff.getShort() ;
				
				Logger.d(TAGS,"allCount:"+allCount+",count:"+count);
				
				// count is a signed short, so a negative value runs no iterations.
				for(int i = 0  ; i < count ; i ++  )
				{
					int msgId = buff.getInt() ;
					double createDate_d = buff.getDouble() ;
					double lastDate_d = buff.getDouble() ;
					// Both dates arrive as OLE-style doubles and are converted here to epoch
					// milliseconds.
					long lastDate = StringToolKit.OLEtoUTC(lastDate_d).getTime() ;
					long createDate = StringToolKit.OLEtoUTC(createDate_d).getTime() ;
					byte eType = buff.get() ;
					byte msgType = buff.get() ;
					// The title length is an unsigned byte; zero reads no title bytes.
					int titleLen = buff.get() & 0xFF ;
					String title = "" ; 
					if( titleLen > 0 )
					{
						byte[] titleArgs = new byte[ titleLen ] ;
						buff.get( titleArgs ) ;
						title = new String( titleArgs ) ;
					}
					int contentLen = buff.getInt() ;
					String content = "" ; 
					if( contentLen > 0 )
					{
						// Checking remaining first throws before an array is allocated for a
						// length larger than the packet holds. A length of zero or less reads
						// nothing.
						if( contentLen > buff.remaining() )
						{
							throw new BufferUnderflowException() ;
						}
						byte[] contentArgs = new byte[ contentLen ] ;
						buff.get( contentArgs ) ;
						content = new String( contentArgs ) ;
					}
					int exLen = buff.getInt() ;
					String remark = "" ;
					if( exLen > 0  )
					{
						if( exLen > buff.remaining() )
						{
							throw new BufferUnderflowException() ;
						}
						byte[] exArgs = new byte[ exLen ] ;
						buff.get(exArgs) ;
						remark = new String( exArgs ) ;
					}
					Logger.d(TAGS, "get "+("pid="+pid+",umid="+umid+",type="+type+",date="+date+",msgId="+msgId+",createData="+createDate+",lastDate="+lastDate+",eType="+eType+",msgType="+msgType+",title="+title+",content="+content+",remark="+remark ) ) ; 
                    
                    
					NotePadBean bean = new NotePadBean() ;
                    bean.setMsgId(msgId) ;
                    Logger.i( "createDate:"+createDate+",lastDate"+lastDate+" lastdate_d:"+lastDate_d);
                    bean.setCreateDate(createDate) ;
                    bean.setLastDate(lastDate) ;
                    // The bean's type takes the message type, while the entry's eType goes to
                    // listeners separately. localStatus true means that if a listener stores the
                    // bean, the edit protocol's localStatus 0 query skips it.
                    bean.setType(msgType) ;
                    bean.setTitle(title) ;
                    bean.setContent(content) ;
                   bean.setRemark(remark) ;
				   bean.setLocalStatus(true);
					
					Iterator<String> it = event.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						// Listeners get one call per entry, each with the header date. If a later
						// entry fails to read, the calls already made stand and the remaining
						// entries are dropped.
						event.get(key).onNoteUpdate(eType,  date , bean);
					}
					
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// Returns false on every path, including after listeners have been notified.
		return false;
	}
	
	public void getUpdate(){
		Logger.i(TAGS, "getUpdate start.");
		int len= 1+4 + 1 + 8 ;
		int umid=DataManager.getInstance().mySelf().UMId();
		// Uses the newest stored note's lastDate, or 0 when there are no notes.
		long lastdate = getLastDateFromDB() ;
		
		try{
			double lastdate_d = StringToolKit.UTCtoOLE( lastdate) ;
			
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put(TAG);
			buff.putDouble( lastdate_d );
			buff.flip();

			Logger.i(TAGS, "getUpdate send data lastdate_d "+lastdate_d+" lastdate:"+lastdate );
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2); // ·¢ËÍ³öÈ¥
		}
		catch(Exception e){
			Logger.i(TAGS, "getUpdate get a error.");
			e.printStackTrace();
		}
		Logger.i(TAGS, "getUpdate end.");
	}
	public void getUpdate(long time){
		// A time of 0 also clears the stored last-request time; a negative time sends 0.0 without
		// clearing it.
		if(time==0){
			setLastRequest(0);
		}
		Logger.i(TAGS, "getUpdate start.");
		int len= 1+4 + 1 + 8 ;
		int umid=DataManager.getInstance().mySelf().UMId();
		double lastdate_d = 0 ;
		if(time>0){
			// Positive times are converted with OLELong2Double, whereas the other overload uses
			// UTCtoOLE.
			lastdate_d = StringToolKit.OLELong2Double(time);
		}
		
		try{
			
			
			ByteBuffer buff = ByteBuffer.allocate(len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put(TAG);
			buff.putDouble( lastdate_d );
			buff.flip();

			Logger.i(TAGS, "getUpdate send data..."+lastdate_d+"  umid:"+umid);
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2); // ·¢ËÍ³öÈ¥
			
		}
		catch(Exception e){
			Logger.i(TAGS, "getUpdate get a error.");
			e.printStackTrace();
		}
		Logger.i(TAGS, "getUpdate end.");
	}
	
	/**
	 * ¼Ç¼ÖÕÖ¹Ê±¼ä
	 * @param date
	 */
	public static void setLastRequest( long date )
	{
		Logger.i(TAGS, "setLastRequest:"+ date );
		// commit writes synchronously before returning, so a getLastRequest that follows sees the
		// new value.
		SharedPreferences.Editor editor = MyApp.myApp.sp.edit();
		editor.putLong(spTag, date);
		editor.commit() ; //×¢ÒâÊÇcommit¶ø²»ÊÇapply
	}
	
	public static long getLastRequest()
	{
		
		// Returns 0 when nothing has been stored.
		long lastRequest = MyApp.myApp.sp.getLong(spTag,0) ;
		Logger.i(TAGS, "getLastRequest:"+ lastRequest );
		return lastRequest ;
	}
	
	
	private long getLastDateFromDB()   {
		if( MyApp.myApp != null )
		{
			// Opens the database through DBWorker when the shared handle is not set yet.
			FinalDb db = null;
			if (MyApp.db != null) {
				db = MyApp.db;
			} else {
				db = DBWorker.getInstance().initAfinalDB(MyApp.myApp);
			}

			// Loads every note sorted by newest lastDate first, then reads only the first note's
			// lastDate.
			List<NotePadBean> list = db.findAll(NotePadBean.class, "lastDate desc");
			if (list.size() > 0) {
				NotePadBean note = list.get(0);
				if (note != null) {
					Logger.O("note!=null getLastDateFromDB:"+ note.getLastDate() );
					return note.getLastDate();
				}
			}
		}
		// Also returns 0 when the app object is not set.
		return 0 ;
	}
	
	/**
	 * ¸üÐÂÊÂ¼þList
	 */
	public interface NoteUpdateListener{ 
		
		/**
		 * etype is the entry's own type byte, date is the reply header's date and noteBean is the
		 * decoded note with localStatus true.
		 */
		public void onNoteUpdate( int etype ,long date , NotePadBean noteBean );
	}
	
}
