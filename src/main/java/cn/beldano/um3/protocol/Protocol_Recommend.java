/*
 * Decodes the server's recommended-app reply and sends the request for it. getRecommendApp writes
 * a six-byte little-endian request over TCP: the message type, the user's own UMId and the
 * requested type. parse reads the reply header, then reads each app in turn. Each app has a
 * length-prefixed text record split on semicolons into title, detail and URL, then a
 * length-prefixed image, then a version int when the echoed type is 2. The registered
 * EventHandlers in ehMap are told of each outcome.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Protocol_Recommend implements I_umProtocol{

	public static interface EventHandler
	{
		void onGetRecommendApp(int result, List<Object> list,Recommend rec);
	}
	
	/**
	 * Listeners keyed by string; every one is called for each decoded outcome. The capacity of 2
	 * is only a sizing hint.
	 */
	public HashMap<String, EventHandler> ehMap = new HashMap<String, Protocol_Recommend.EventHandler>(2);
	
	@Override
	public byte type() {
		return Defines.Recommend;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		
		// A message whose first byte belongs to another protocol is rejected so other parsers can
		// try it. From here on, parse returns true even if decoding fails.
		if(msg[0]!=type())
			return false;
		
		Logger.i("protocol","=========推荐应用的接收");
		int result;
		byte type;
		int umid;
		List<Object> list = new ArrayList<Object>();
		Recommend rec=null;
		
		try {
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			// Skips the type byte already checked. The header is type(1), umid(4), request
			// type(1), result(1), app count(1).
			buff.get();
			umid = buff.getInt();
			type= buff.get();
			result = buff.get();
			
			// appcount is a signed byte, so a count above 127 reads as negative and the item loop
			// below runs zero times.
			byte appcount=buff.get();//应用的个数

			Logger.i("protocol","=========推荐应用的接收appcount:"+appcount);
			
			if(result==0){//获取精品推荐应用成功
				
				// With zero apps, parsing ends before the total-size int is read, so such a reply
				// may stop right after the header.
				if(appcount==0){
					if(ehMap.size()>0){
						for (Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();iter.hasNext();)
						{
							Map.Entry<String, EventHandler> entry = iter.next();
							entry.getValue().onGetRecommendApp(result, null, null);
						}
					}
					return true;
				}
				
				
				// allSize only chooses the branch below; the item reads are not bounded by its
				// value.
				int allSize = buff.getInt();
				
				Logger.i("protocol", "getRecommendApp 获取精品推荐的应用成功,====数据量："+allSize);

				if(allSize==0){
					if(ehMap.size()>0){
						for (Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();iter.hasNext();)
						{
							Map.Entry<String, EventHandler> entry = iter.next();
							entry.getValue().onGetRecommendApp(result, null, null);
						}
					}
				}else if(allSize>0){
					
					int count= appcount;
					System.out.println("cpunt=="+count+"==appcount=="+appcount);
					for(int i = 0;i<count;i++){
						int size = buff.getInt();
						// Throws BufferUnderflowException before allocating if the length is
						// negative or exceeds what is left. The catch below absorbs it, and no
						// handler is called for that item or any after it.
						checkLength(buff, size);
						
						byte[] b = new byte[size];
						buff.get(b);
						
						rec=new Recommend();
						String info = new String(b, 0, b.length);
						// A limit of -1 keeps trailing empty fields, so "a;b;" splits into three
						// parts with an empty URL rather than two.
						String infoSpiltRes[]=info.split(";", -1);
						if(infoSpiltRes!=null){
							rec.setTitle(infoSpiltRes[0]);
							rec.setDetail(infoSpiltRes[1]);
							rec.setUrlStr(infoSpiltRes[2]);
							
					
						}
						
						int size2=buff.getInt();
						checkLength(buff, size2);
						byte[] br = new byte[size2];
						buff.get(br);
						rec.setImgbyte(br);
						// Only type 2 replies carry a trailing 4-byte version per item; other
						// types go straight on to the next item's length prefix.
						if(type==2){
							int version= buff.getInt();
							rec.setVersion(version);
							Logger.O("============>>>version:"+version);
						}
						list.add(rec);
					
						// Handlers run once per item, each time with the shared, growing list and
						// the item just read. With three apps, each handler sees list sizes 1, 2
						// and 3.
						if(ehMap.size()>0){
						for (Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();iter.hasNext();)
						{
							Map.Entry<String, EventHandler> entry = iter.next();
							entry.getValue().onGetRecommendApp(result, list,rec);
						}
					}
					}
				}
			}else
			{
				Logger.i("mylog", "getRecommendApp 获取精品推荐的应用失败");
				if(ehMap.size()>0){
					for (Iterator<Map.Entry<String, EventHandler>> iter = ehMap.entrySet().iterator();iter.hasNext();)
					{
						Map.Entry<String, EventHandler> entry = iter.next();
						entry.getValue().onGetRecommendApp(result, null, null);
					}
				}
			}
			
		} catch (Exception e) {
			// A short or malformed buffer ends here. Handlers keep the items they were already
			// given, and no failure callback follows.
			e.printStackTrace();
		}
		
		return true;
	}

	private static void checkLength(ByteBuffer buff, int size) {
		if (size < 0 || size > buff.remaining()) {
			throw new BufferUnderflowException();
		}
	}
	/**
	 * 获取推荐应用的信息//2	返回应用标题、介绍、地址、应用图像、版本号
	 * @throws Exception
	 */
	public void getRecommendApp( int type) throws Exception
	{
		// 1 type byte + 4 UMId bytes + 1 requested-type byte.
		ByteBuffer buff = ByteBuffer.allocate(1 + 4 + 1);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		buff.put(type());	
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.put((byte) type);

		buff.flip();
		Log.i("mylog","getRecommendApp 获取精品推荐的应用");
		Core.getInstance().Tcp().sendData(buff.array(),0,buff.limit(),2);
	}
	
	
}
