/*
 * Decodes incoming enterprise personal messages and builds the matching outgoing ones, using
 * little-endian binary packets whose text and extra-info block are encrypted with SimpleCrypto.
 * parse reads the fields in wire order, decrypts, and hands the result to every listener in ehMap.
 * When at least one listener returns true, it sends a receipt through MyApp's enterprise
 * sendReply. sendEPMessage writes the outbound form, and the static isSendToOneOfMyDevice flag
 * decides whether its JSON tail names a target device.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.MessageActivity_Ver3;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Protocol_EnterprisePersonalMsg implements I_umProtocol  {

	/**
	 * Static, so every instance shares it; when true and MessageActivity_Ver3.curDeviceUuid is
	 * non-empty, sendEPMessage adds a one-entry "uuidlist" to the JSON.
	 */
	public static boolean isSendToOneOfMyDevice = false;
	
	private Protocol_Enterprise protocol_enterprise;
	/**
	 * Listeners keyed by string; parse calls each value and combines their boolean answers to
	 * decide on the receipt.
	 */
	public HashMap<String, IEReceivePesonalMsg> ehMap = new HashMap<String, IEReceivePesonalMsg>(2);
	
	@Override
	public byte type() {
		return Defines.Enterprise;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean parse(byte[] msg, int length) {

		// Returns false for a foreign leading byte or an extra block longer than what remains; any
		// exception is caught and still yields true.
		if(msg[0] != this.type()) return false;
		Logger.e("企业个人消息...");
		int fromUmid,toumid,message_type;
		Date messagetime = new Date();
		String txt,msgtxtid;
		try{
			// Wrapping with length caps reads at that length, so a short packet raises
			// BufferUnderflowException, which the catch below absorbs without calling listeners.
			ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();//type
			fromUmid = buff.getInt();//from
			buff.get();//always is 20
			int orgid = buff.getInt();//orgid
			toumid = buff.getInt();

			//msg_guid
			byte[] guidbyte = new byte[16];
			buff.get(guidbyte);
			// The string form is used for the receipt; listeners get the raw 16 bytes.
			msgtxtid = Common.UuidFromByte(guidbyte).toString();
			
			//msg
			int txtsize = buff.getInt();
			// Checked before allocating so a negative or oversized count fails as an underflow
			// instead of a huge array.
			if(txtsize < 0 || txtsize > buff.remaining()) throw new BufferUnderflowException();
			byte[] txtArr = new byte[txtsize];
			buff.get(txtArr);
			txtArr = SimpleCrypto.decrypt(txtArr);
			txt = new String(txtArr, "UTF-8");
			// Read as a signed byte, so wire values above 127 arrive negative.
			message_type =  buff.get();
			
			//messagetime
			messagetime = StringToolKit.OLEtoUTC(buff.getDouble());
			//attr
			int total_size = buff.getInt();
			ArrayList<String> extraInfos = new ArrayList<String>();
			
			// Zero or negative sizes skip the block and leave extraInfos empty.
			if(total_size > 0) {
				
				if(buff.remaining()>=total_size){
					
					byte[] cryp_info = new byte[total_size];
					buff.get(cryp_info);
					// The decrypted block is a run of [int32 length][UTF-8 bytes] records, the
					// layout sendEPMessage builds; ["ab"] is 02 00 00 00 61 62.
					ByteBuffer exbuff = ByteBuffer.wrap(SimpleCrypto.decrypt(cryp_info));
					exbuff.order(ByteOrder.LITTLE_ENDIAN);
					
					while(exbuff.remaining()>=4){
						int size = exbuff.getInt();
						// A truncated trailing record ends the loop; records read before it are
						// kept.
						if(exbuff.remaining()<size)break;
						byte[] info_bytes = new byte[size];
						exbuff.get(info_bytes);
						String info = new String(info_bytes,"UTF-8");
						extraInfos.add(info);
					}
					
				}else return false;

				
			}
			// Signed one-byte length; the uuid bytes are decoded with the platform default
			// charset.
			int uuidSize = buff.get();
			String uuid = "";
			if(uuidSize > 0){
				byte[] uuidBytes = new byte[uuidSize];
				buff.get(uuidBytes);
				uuid = new String(uuidBytes);
			}
			
			//json数据
			int jsonlength = buff.getShort();//2bytes
			String jsonstr = "";
			if(jsonlength > 0){
				byte[] jsonBytes = new byte[jsonlength];
				buff.get(jsonBytes);
				jsonstr = new String(jsonBytes);
			}
			int sign = 0;
			// sign stays 0 without JSON; JSON lacking "sign" makes getInt throw, dropping the
			// message in the catch.
			if(jsonstr.length()>0){
				JSONObject funcJsonObject = new JSONObject(jsonstr);
				sign = funcJsonObject.getInt("sign");
			}
			if(ehMap.size() >0 ){
				boolean isSave = false;//有监听者返回真时才发送回执
				// Every listener is called, even after one has returned true.
				for(IEReceivePesonalMsg msg1:ehMap.values()){
					if(msg1.onReceiveEPesonalMessage(orgid, fromUmid, toumid, guidbyte, txt, message_type, messagetime, extraInfos, uuid, sign)){
						isSave = true;
					};
				}
				if(isSave){
					MyApp.myApp.enterprise.sendReply.sendEPMessageReply(fromUmid, msgtxtid, 0);
				}
			}
			
	    } catch(Exception e) {
			e.printStackTrace();
	    }
		
		
		
	
		return true;
	}

	/**
	 * Throws encoding, encryption and buffer errors to the caller; a null entry in extraInfos is
	 * written as a zero-length record, which parse reads back as an empty string.
	 */
	public void sendEPMessage(int toUmid, UUID uuid, String txt, byte msgType,ArrayList<String> extraInfos, int sign) 
			throws Exception {

		int orgid = MyApp.myApp.getOrgid(); // 登录者当前企业的orgid
		byte[] bTxt = txt.getBytes("UTF-8");
		bTxt = SimpleCrypto.encrypt(bTxt);
		int iTxtSize = bTxt.length;

		// 将多条extraInfo变成一个二进制对象
		byte[] cryp_info = null;
		if (extraInfos != null && extraInfos.size() > 0) {
			// Fixed 64 KB staging area; extras whose 4-byte prefixes plus bytes exceed it make
			// putInt or put throw BufferOverflowException.
			ByteBuffer exbuff = ByteBuffer.allocate(65536);
			exbuff.order(ByteOrder.LITTLE_ENDIAN);
			for (String info : extraInfos) {
				if (info != null) {
					byte[] info_bytes = info.getBytes("UTF-8");
					exbuff.putInt(info_bytes.length);
					exbuff.put(info_bytes);
				} else {
					exbuff.putInt(0);
				}
			}

			// flip sets the limit to the bytes written, so only that part is copied and encrypted.
			exbuff.flip();

			cryp_info = new byte[exbuff.limit()];
			System.arraycopy(exbuff.array(), 0, cryp_info, 0, exbuff.limit());
			cryp_info = SimpleCrypto.encrypt(cryp_info);
		}

		// Zero tells the receiver there is no extra block.
		int iTotalSize = cryp_info == null ? 0 : cryp_info.length;
		
		JSONObject json = new JSONObject();
		if(isSendToOneOfMyDevice){
			String deviceUuid = MessageActivity_Ver3.curDeviceUuid;
			if(deviceUuid != null && deviceUuid.length() > 0){
				JSONObject json1 = new JSONObject();
				json1.put("uuid", deviceUuid);
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(json1);
				json.put("uuidlist", jsonArray);
			}
		}
			json.put("sign", sign);
		String jString = json.toString();
		// Measured in the default charset, the same bytes written below, and stored as a short.
		int jLen = jString.getBytes().length;// 2bytes 使用短整型保存

		// Counts bytes after the 10-byte header: orgid 4 + toUmid 4 + guid 16 + text size 4 = 28,
		// then text, type 1, extra size 4, extras, JSON length 2, JSON; 16 bytes of ciphertext, no
		// extras and 10 bytes of JSON give 61.
		int allsize = 28+ iTxtSize + 1+4+iTotalSize+2+jLen;//包头之后的字节长度
		
		// The extra 10 bytes are the header: type 1, umid 4, the 0x14 byte 1, allsize 4.
		ByteBuffer buff = ByteBuffer.allocate(allsize + 10);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(this.type());// 1 byte
		buff.putInt(DataManager.getInstance().mySelf().UMId());// 4 bytes
		buff.put((byte) 0x14); // 20
		buff.putInt(allsize);// 4bytes//包的长度
		buff.putInt(orgid);// 4 bytes
		buff.putInt(toUmid);// 4 bytes 要发送给谁

		buff.put(Common.UuidToByte(uuid));// 16 bytes
		buff.putInt(iTxtSize);
		buff.put(bTxt);
		buff.put(msgType);// 1
		buff.putInt(iTotalSize);
		if (iTotalSize > 0) {
			buff.put(cryp_info);
		}
		buff.putShort((short) jLen);
		buff.put(jString.getBytes());
		
		buff.flip();
		// After flip the limit is allsize + 10; 3 is the send priority.
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),
				3);// 优先级
		Logger.i("protocol","Protocol_EnterpriseSendPersonalMsg>>>>>>>>>>>end end ");
	}

	public interface IEReceivePesonalMsg{
		/**
		 * @param orgid 企业号
		 * @param fromumid 发送者
		 * @param toumid 接收者
		 * @param msg_guid 消息id
		 * @param message 消息内容
		 * @param message_type 消息类型
		 * @param messagetime 消息时间
		 * @param extraInfos 扩展信息
		 * @param uuid 设备uuid
		 * @param sign 签名字段
		 * @return 真表示已存储成功，将发送回执
		 */
		abstract public boolean onReceiveEPesonalMessage(int orgid,int fromumid,int toumid, byte[] msg_guid, String message,
			int message_type, Date messagetime,ArrayList<String> extraInfos,String uuid, int sign);
	}

}
