/*
 * Builds and reads protocol 0x85 packets, which list a company's modules; all fields are
 * little-endian. GetMoreModule sends org id, user id, a request type, an id, an input type and a
 * one-byte-length text, then an OLE date: 0 in search mode, otherwise the newest lastdate stored
 * for that org. parse reads the reply header and, on result 0, a count byte followed by that many
 * records in fixed field order. It builds a UMTaxBean for each record and hands every listener in
 * ehMap the list, the total and the number of records not marked with DeleteTag. getLastDate and
 * setLastDate keep a separate per-org timestamp through MyApp.
 */
package cn.beldano.umlx.protocol.more;

import android.util.Log;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.config.DBWorker;

import com.afinal.FinalDb;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 获取企业的插件包
 */
public class Protocol_GetMoreModule implements I_umProtocol {
	
	/**
	 * 协议调用接口
	 */
	public interface IGetMoreModule {
		public abstract void onGetMoreModule(int state, List<UMTaxBean> ar,
				int allCount,int needShowCount);
	}
	
	private static final String TAG = "Protocol_GetMoreModule";
	public  HashMap<String, IGetMoreModule> ehMap = new HashMap<String, IGetMoreModule>(2);
	private final int DeleteTag = 2;

	

	@Override
	public byte type() {
		return (byte) 0x85;
	}

	@Override
	public boolean parse(byte[] data, int length) {

		if (data[0] != type())
			return false;

		try {
			ByteBuffer buff = ByteBuffer.wrap(data, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			byte protocolID = buff.get();
			int orgid = buff.getInt();
			int umid = buff.getInt();
			byte type = buff.get();
			byte result = buff.get();
			int allcount = 0;//获取出来的数量（包括删除的）
			int countNoDelete = 0;//不包括删除的
			if (result == 0) {
				// The count byte is signed, so values 0x80 to 0xFF give a negative count that
				// matches neither branch, and no listener is called.
				allcount = buff.get();
				Logger.i("protocol","onGetMoreModule 获取更多的应用成功 allcount："+allcount+" orgid:"+orgid+" result:"+result);
				if(allcount==0){
					for (IGetMoreModule eh : ehMap.values()) {
						eh.onGetMoreModule(result, null, allcount,countNoDelete);
					}
				}else if (allcount>0) {
					List<UMTaxBean> applist = new ArrayList<UMTaxBean>(allcount);
					byte[] array_byte;
					for(int i = 0 ; i < allcount ; i++){
					
						// Fields such as umid2, LUNAME, publicnamelen, level, platform and islogin
						// are read only to move past them. Dropping any read shifts every later
						// field.
						byte tagNum = buff.get();
						int umid2 = buff.getInt();
						array_byte = new byte[Common.unsignedToBytes(buff.get())];   //语言版本
						buff.get(array_byte);
						String LUNAME = new String(array_byte);
						// A signed short; a negative length throws when the array is made, and the
						// catch below drops the whole reply without any callback.
						array_byte = new byte[buff.getShort()];          //模块名称
						buff.get(array_byte);
						String UMNAME = new String(array_byte);
						array_byte = new byte[Common.unsignedToBytes(buff.get())]; //APP地址  http地址
						buff.get(array_byte);
						String APKURL = new String(array_byte);
						int jpgsize = buff.getInt();
						// A bad image length is turned into BufferUnderflowException so it reaches
						// the same catch instead of failing the allocation.
						if (jpgsize < 0 || jpgsize > buff.remaining())
							throw new BufferUnderflowException();
						byte[] jpgnamebyte = new byte[jpgsize];
						buff.get(jpgnamebyte);
						String jpgmd5 = new String(jpgnamebyte);
						byte publicnamelen = buff.get();
						int Versioncode = buff.getInt() ;       //版本号  
						double datetime = buff.getDouble();     //修改时间
						int level = buff.getInt();
						int platform = buff.get(); 				//暂时未使用  
						byte islogin = buff.get();
						
						array_byte = new byte[Common.unsignedToBytes(buff.get())];   //描述名称 
						buff.get(array_byte);
						String Description = new String(array_byte);
						int sendType = buff.get();//0H5  1 客户端
						int editmode = buff.get();
						
						array_byte = new byte[buff.getShort()];
						buff.get(array_byte);
						String editurl = new String(array_byte);
						
						int istatus = 0;//本地的删除标签
						
						// The status byte is read only while bytes remain; otherwise it stays 0.
						if(buff.remaining()>0){
							istatus = buff.get();
						}
						
						long lastdate = StringToolKit
								.OLEtoUTC(datetime).getTime();

						
						UMTaxBean u = new UMTaxBean();
						u.setSCaption(UMNAME);
						u.setSMemo(Description);
						u.setSUrl(APKURL);
						u.setDatetime(datetime);
						u.setSendType(sendType);
						u.setEditmode(editmode);
						u.setEditurl(editurl);
						u.setOrgid(orgid);
						u.setLocalShowState(istatus);
						u.setImageMd5(jpgmd5);
						u.setLastdate(lastdate);
						// The bean takes the header umid, not the per-record umid2.
						u.setUmid(umid);
						// For statuses 0, 2 and 1, allcount is 3 and countNoDelete is 2.
						if(istatus!=DeleteTag) countNoDelete++;
						applist.add(u);
					}
					Log.i("mylog", "applist:" + applist.toString());
					for (IGetMoreModule eh : ehMap.values()) {
						eh.onGetMoreModule(result, applist, allcount,countNoDelete);
					}
					
				}
			} else {
				Log.i("mylog", "applist: null");
				for (IGetMoreModule eh : ehMap.values()) {
					eh.onGetMoreModule(result, null, allcount,countNoDelete);
				}
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns true for any 0x85 packet, even one whose records failed to parse.
		return true;
	}

	/**
	 *type == 0 获取更多的模块<br>
	 *type != 0 获取单个模块<br>
	 * @param orgid 
	 * @param id queryid
	 * @param accountname 用户输入的文字
	 * @throws Exception
	 */
	public void GetMoreModule(int orgid,int umid,byte type,int id,double time ,
			int inputtype,String accountname, boolean isRearchModel) throws Exception {
		Logger.i("GetMoreModule","request start");
		byte[] accountNameByte = accountname.getBytes();
		int len = accountNameByte.length;
		// 24 bytes plus the text: type 1, orgid 4, umid 4, type 1, id 4, inputtype 1, length 1,
		// date 8.
		ByteBuffer buff = ByteBuffer.allocate(1 + 4 + 4 + 1 + 4 + 8 + 1 + 1 + len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(orgid);
		buff.putInt(umid);
		buff.put(type);  //0：获取的是所有模块 0x01：获取单个模块
		buff.putInt(id);
		buff.put((byte) inputtype);
		// The length field is one byte, so the text must fit in 255 bytes for the length to match
		// the bytes that follow.
		buff.put((byte) len);//用户输入文字的长度  
		buff.put(accountNameByte);

		//若是搜索时不需要传，只传输入框内的字符
		if (!isRearchModel) {		
			long last=getLastDateFromDB(orgid);
			double lasttime = 0;
			if(last>0) lasttime = StringToolKit
					.UTCtoOLE(last);
			// A negative converted date is sent as 0 instead.
			if(lasttime<0)
				lasttime=0;
			buff.putDouble(lasttime);
		}else{
			buff.putDouble(0);
		}
		

		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0,
				buff.limit(), 2);
		Logger.i("GetMoreModule","request end");
	}
	
	/**
	 * @Description 取得时间戳DB
	 * @param orgid
	 * @return
	 */
	public static double getLastDate(int orgid){
		return MyApp.myApp.getLastTime(TAG, 0, orgid);
	}
	
	/**
	 * @Description 设置时间戳DB
	 * @param orgid
	 */
	public static void setLastDate(double date, int orgid){
		Logger.O(TAG + "setLastDate date:" + date + " orgid:" + orgid);
		// Stores only a later date, or 0, which resets it: with 100 stored, 90 is ignored and 0 is
		// written.
		if (getLastDate(orgid) < date || date == 0) {
			MyApp.myApp.setLastTime(TAG, 0, orgid, date);
		}
	}
	
	private long getLastDateFromDB(int orgid){
		long l=0;
		// Returns 0 without touching the database when the app is not set or orgid is not
		// positive. It falls back to DBWorker's database when MyApp.db is null, and any query
		// error also yields 0.
		if(MyApp.myApp!=null&&orgid>0){
			FinalDb db = MyApp.db;
			if(db==null) db = DBWorker.getInstance().initAfinalDB(MyApp.myApp);
			try {
				List<UMTaxBean> liByDB = db.findAllByWhere(UMTaxBean.class, "orgId="+orgid, "lastdate desc");
				if(liByDB.size()>0){
					UMTaxBean bean = liByDB.get(0);
					if(bean!=null) l = bean.getLastdate();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return l;
	}
	

}
