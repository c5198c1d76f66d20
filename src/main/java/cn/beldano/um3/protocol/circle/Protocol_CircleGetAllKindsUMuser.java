/*
 * Requests a list of users from the server and decodes the reply into MayKnowBean objects for
 * registered listeners. RequestSubmit sends a fixed little-endian request for group 2 at version
 * 0. When the reply arrives, parse walks count records, each a block of semicolon-separated text
 * followed by an icon block. It then hands the whole list to every handler in ehMap at once.
 */
package cn.beldano.um3.protocol.circle;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.circle.MayKnowBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Protocol_CircleGetAllKindsUMuser implements I_umProtocol {
	/**
	 * Listeners are keyed by string, and parse passes the same list to each one, so registering
	 * under a key that is already present replaces the earlier handler.
	 */
	public HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);
	public static interface EventHandler {
		public void onGetAllKindsUMuserResponsed(List<Object> dlist); 
	}
	public byte type() {
		return Defines.CircleGetAllKindsUMuser;
	}
	@Override
	public boolean parse(byte[] msg, int length) {
		boolean needSetMonitor = true;
		// A message whose first byte is another protocol's type is left alone and reported with
		// false; a matching one returns true even when it holds zero records.
		if (msg[0] != type()) return needSetMonitor = false;
		else {
			//1,parse
			Logger.i("CircleGetAllKindsUMuser Response start.");
			ByteBuffer buff = ByteBuffer.wrap( msg, 0,length );
			buff.order(ByteOrder.LITTLE_ENDIAN);
			byte type = buff.get();
			int umId = buff.getInt();
			int groupId = buff.getInt();
			byte result = buff.get();
			int version = buff.getInt();
			// count drives the record loop, while allsize is only logged, so decoding relies on
			// count and the per-record sizes.
			int count = buff.getInt();
			int allsize = buff.getInt();
			Logger.d("Type:" + type 
					+ "|umId:" + umId
							+ "|groupId:" + groupId
									+ "|result:" + result
											+ "|version:" + version
													+"|count:" + count
															+"|allsize:"+allsize
			);
			List<Object> dlist = new ArrayList<Object>();
			for(int i=0;i<count;i++){
				int rowSize = buff.getInt();
				// A non-positive rowSize is logged and nothing more is read for it, so the next
				// pass reads the following 4 bytes as the next rowSize.
				if( rowSize > 0 ){
					byte[] data = readBytes(buff, rowSize);
					String userString = new String(data);
					// Pre-filling six empty strings lets short rows through: for the text "a;b;c"
					// only user[0..2] are set and user[3..5] stay empty, while fields past the
					// sixth are dropped.
					String[] user=new String[6];
					user[0]="";
					user[1]="";
					user[2]="";
					user[3]="";
					user[4]="";
					user[5]="";
					String[] userTemp=userString.split(";");
					int userTempSize = userTemp.length;
					for(int j=0;j<user.length;j++){
						if(j<userTempSize){
							user[j]=userTemp[j];
						}
					}
					// the icon bytes are read but not used
					int picSize = buff.getInt();
					byte[] pic = readBytes(buff, picSize);

					// The bean is built from fields 1 to 5; field 0 of the row is not passed on.
					MayKnowBean mkb = new MayKnowBean(user[1], user[2], user[3], user[4], user[5]);
					dlist.add(mkb);
					Logger.e("--------------------");
				}
				else{
					Logger.w("rowSize:" + rowSize);
				}
			}

			if(ehMap.size()>0){
				for (Map.Entry<String, EventHandler> entry:ehMap.entrySet())
				{
					entry.getValue().onGetAllKindsUMuserResponsed(dlist);
				}
			}
			Logger.i("CircleGetAllKindsUMuser Response finish.");
		}

		return needSetMonitor;
	}

	/**
	 * Rejects negative or oversized lengths before allocating, so a bad size throws
	 * BufferUnderflowException out of parse and no array of that size is created.
	 */
	private static byte[] readBytes(ByteBuffer buff, int size) {
		if (size < 0 || size > buff.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bytes = new byte[size];
		buff.get(bytes);
		return bytes;
	}

	public void RequestSubmit() throws Exception{
		Logger.i("CircleGetAllKindsUMuser Request Submit start.");
		int groupId = 2;
		int version = 0;
		int umid = DataManager.getInstance().mySelf().UMId();
		Logger.d("groupId:" + groupId 
				+"|version:" +version
						+"|umid:" + umid
		);
		// 13 bytes = type(1) + umid(4) + groupId(4) + version(4).
		ByteBuffer buff = ByteBuffer.allocate( 13 );
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(umid);
		buff.putInt(groupId);
		buff.putInt(version);
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		Logger.i("CircleGetAllKindsUMuser Request Submit finish.");
	}
}
