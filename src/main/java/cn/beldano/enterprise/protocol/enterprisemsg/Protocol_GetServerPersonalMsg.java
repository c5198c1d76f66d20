/*
 * Requests a page of one-to-one chat history with a given user over TCP and decodes the reply into
 * ServerPersonalMsgBean objects. sendGetServerPersonalMsg builds a JSON query and wraps it in a
 * little-endian packet with type byte 0x57 and business type 0x1d. parse unpacks a reply with the
 * same header layout and passes the decoded list to every listener in ehMap. Listeners must be
 * registered before the reply arrives, because parse keeps nothing.
 */
package cn.beldano.enterprise.protocol.enterprisemsg;

import cn.beldano.enterprise.db.bean.ServerPersonalMsgBean;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 向服务器获取个人聊天数据
 */
public class Protocol_GetServerPersonalMsg implements I_umProtocol {

	/* 单元概要 */
	//向服务器获取个人聊天数据

	/* 内部类在外部调用的接口 */
	//获取服务器个人聊天数据 接口
	public		static		interface		IGetServerPesonalMsg	{
		/**
		 * 返回服务器个人聊天数据
		 * @param msgList
		 */
		public 	abstract 	void 		OnGetServerPesonalMsg(List<ServerPersonalMsgBean> msgList);
	}//end IGetServerPesonalMsg

	/* 全局变量 */
	//协议监听集合
	public 		HashMap<String,IGetServerPesonalMsg>		ehMap = new HashMap<String,IGetServerPesonalMsg>(2);
	
	/* 重写函数 */

	@Override
	public byte type()			{
		// Protocol_GetServerCircleMsg returns the same byte, so the first-byte check in parse
		// cannot tell the two replies apart, and the business-type byte is skipped unread.
		return (byte) 0x57;
	}

	@Override
	public boolean parse(byte[] buf, int datalen)			{
		if (buf[ 0 ] != type()) {
			return false;
		}

		// The header is read as type byte, umid int, business-type byte, length int and orgid int,
		// all discarded, followed by the JSON length.
		ByteBuffer buff = ByteBuffer.wrap(buf, 0, datalen);
		buff.order(ByteOrder.LITTLE_ENDIAN); // 按小端解析包
		buff.get(); // type
		buff.getInt(); // umid
		buff.get(); // 包类型
		buff.getInt(); // 包长度
		buff.getInt(); // orgid
		// 获取json数据
		int jsonLen = buff.getShort() & 0xFFFF;

		String jsonStr = "";
		// jsonLen is read as an unsigned 16-bit value. An empty body returns true and calls no
		// listener.
		if (jsonLen > 0) {
			byte[] tempArray = new byte[ jsonLen ];
			buff.get(tempArray);

			try {
				jsonStr = new String(tempArray, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
		}

		if (jsonStr.length() <= 0) {
			return true;
		}

		// 解析json
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			int result = jsonObject.getInt("result");

			String msg = "";

			// A non-zero result or an empty msg array returns true with no callback, while a
			// missing result or msg key throws and returns false.
			if (result == 0) {
				msg = jsonObject.getString("msg");
				if (msg != null && msg.length() > 0) {

					JSONArray msgJsonArray = jsonObject.getJSONArray("msg");
					int msglenth = (msgJsonArray == null) ? 0 : msgJsonArray
							.length();

					if (msglenth > 0) {

						List<ServerPersonalMsgBean> dataList = null;
						dataList = new ArrayList<ServerPersonalMsgBean>( msglenth );

						for (int i = 0; i < msglenth; i++) {
							ServerPersonalMsgBean bean = new ServerPersonalMsgBean();

							JSONObject oneMsg = msgJsonArray.getJSONObject(i);
							bean.setMsgType((byte) Integer.parseInt(oneMsg
									.getString("msgtype")));
							// Braces are stripped and the text is lowercased, so "{AB12-CD}" is
							// stored as "ab12-cd".
							bean.setMsgGuid( oneMsg.getString("guid").replace("{", "").replace("}", "").toLowerCase() );
							bean.setMsgText(oneMsg.getString("msgtxt"));
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							// The time is parsed in the device's default time zone, and one bad
							// sendtime fails the whole reply.
							Date sendTime = simpleDateFormat
									.parse(oneMsg.getString("sendtime"));
							long sendTimel = sendTime.getTime();
							bean.setMsgTime(sendTimel);

							bean.setMsgFromUmid(Integer.parseInt(oneMsg
									.getString("fromumid")));
							// toumid, status, sign and uuid are all required here, unlike the
							// group reply where status is optional; a missing key throws and fails
							// every message in the reply, and no msgid is read.
							bean.setMsgToUmid(Integer.parseInt(oneMsg
									.getString("toumid")));
							bean.setMsgStatus(oneMsg.getInt("status"));
							bean.setSign( oneMsg.getInt("sign") );
							bean.setMsgDeviceUUid( oneMsg.getString("uuid") );

							
							// The values of every key of every ex object go into one flat list in
							// keys() order, and the key names are lost.
							if (oneMsg.has("ex")) {
								// 解析扩展数据
								JSONArray exArray = oneMsg
										.getJSONArray("ex");
								int exLen = (exArray == null) ? 0 : exArray
										.length();

								if (exLen > 0) {
									ArrayList<String> extraInfoList = new ArrayList<String>(
											exLen);

									for (int j = 0; j < exLen; j++) {
										JSONObject oneEx = exArray
												.getJSONObject(j);
										Iterator<String> iter = oneEx.keys();

										while (iter.hasNext()) {
											extraInfoList.add(oneEx.getString(
													iter.next()));
										}
									}

									bean.setMsgExtraInfos(extraInfoList);
								}
							}

							dataList.add(bean);
						}

						// All listeners share one list instance.
						if ( dataList != null && dataList.size()>0 )
							for (IGetServerPesonalMsg msg1 : ehMap.values()) {
								msg1.OnGetServerPesonalMsg(dataList);
							}
					}// end if(msglenth>0)
				}// end if(msg!=null && msg.length()>0)
			}// end if 0 result
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}// end try -- catch

		return true;
	}

	/* 接口函数 */

	/**
	 * 包发类协议：向服务器获取个人聊天数据<br>
	 * @param toumid 请求消息的用户名ID
	 * @throws Exception
	 */
	public			void		sendGetServerPersonalMsg( int toumid ) throws Exception
	{ 
		// 默认值是这些
		this.sendGetServerPersonalMsg( toumid , 0 , 20 , 0 ) ;
	}

	/**
	 * 包发类协议：向服务器获取个人聊天数据<br>
	 * @param toumid 请求消息的用户名ID
	 * @param start  从第几条开始
	 * @param toGetCount 要请求的消息条数
	 * @param startdate 起始时间（毫秒），为 0 时不填
	 * @throws Exception
	 */
	public			void		sendGetServerPersonalMsg( int toumid , int start , int toGetCount , long startdate ) throws Exception
	{

		// When MyApp.myApp is null, nothing is sent and no error is raised.
		if (MyApp.myApp == null) {
			return;
		}
		int orgid = MyApp.myApp.getOrgid();
		StringBuilder jStr = new StringBuilder("") ;
		jStr.append("{") ;
		jStr.append("\"start\":").append( start ).append(",");
		jStr.append("\"count\":").append( toGetCount ).append(",");
		// A startdate of 0 sends an empty string, and toumid comes last. Example: toumid 7 with
		// the defaults gives {"start":0,"count":20,"startdate":"","toumid":7}.
		jStr.append("\"startdate\":\"");
		if ( startdate == 0 )
			jStr.append("");
		else
			jStr.append( new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( new Date(startdate)) );
		jStr.append("\",");

		jStr.append("\"toumid\":").append(toumid);
		jStr.append("}");

		byte[] jBytes = jStr.toString().getBytes();
		int jsonSize = jBytes.length;
		// Only orgid, the short length and the JSON count toward the length field; a 46-byte JSON
		// gives allsize 52 and a 62-byte packet including the 10-byte header.
		int allsize = 4 + 2 + jsonSize; // 4表示 orgid，2表示 数据长度（short型数据长度）

		// 分配数据空间
		ByteBuffer buff = ByteBuffer.allocate( 1 + 4 + 1 + 4 + allsize);

		// 开始写包
		buff.order(ByteOrder.LITTLE_ENDIAN);
		// The business type written after umid is 0x1d, where the group request writes 0x1e.
		buff.put( type() ); // 包标示符
        buff.putInt(DataManager.getInstance().mySelf().UMId());

		// 业务包类型
		buff.put((byte) 0x1d);
		// 数据长度
		buff.putInt(allsize);
		// orgid
		buff.putInt(orgid);

		// Written as a signed short but read back as unsigned in parse, so lengths up to 65535
		// bytes round-trip.
		buff.putShort((short) jsonSize); // json长度

		buff.put(jBytes); // json数据

		buff.flip();
        Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 6);
		Logger.i("protocol", "\u53d1\u9001\u83b7\u53d6\u670d\u52a1\u5668\u4e2a\u4eba\u6d88\u606f\u8bf7\u6c42 Protocol_GetServerPersonalMsg >>>>>>>>>>> end ");
	}

}
