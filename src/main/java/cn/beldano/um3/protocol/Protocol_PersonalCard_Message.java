/*
 * Encodes and decodes personal-card frames, where the byte after the two ids picks a sub-type.
 * Sub-types 0 and 3 carry an encrypted caption and an encrypted colon-separated info string, 1
 * carries a caption only, and 2 carries a one-byte reply. parse decodes the sub-type, fills a
 * PersonalInfor for 0 and 3, and calls every handler in ehMap with the fields that apply.
 * sendPersonalCardMessageToServer writes the same layouts and sends them over Core's TCP channel.
 */
package cn.beldano.um3.protocol;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Protocol_PersonalCard_Message implements I_umProtocol {

	// Message Type:
	// 0 PersonalCard Message:[PersonalCard Caption] [Infor]
	// 1 [caption]
	// 2 Reply Message
	// 3 PersonalCard Message:[PersonalCard Caption] [Infor]
	public interface EventHandler
	{
		/**
		 * caption is null for sub-type 2, inforList is null except for sub-types 0 and 3, and
		 * replay is 0 unless the sub-type is 2.
		 */
		void onGetSendPersonalCardMessage(int messageType,int fromumid,int txtid, String caption,PersonalInfor inforList, int replay);
	}
	public HashMap<String, Protocol_PersonalCard_Message.EventHandler> ehMap=new HashMap<String, Protocol_PersonalCard_Message.EventHandler>(2);
	
	@Override
	public boolean parse(byte[] msg, int length) {
		if (msg[0]!=type()) return false;
		Logger.e("------>Protocol_PersonalCard_Message----> parse begin");
		ByteBuffer buff = ByteBuffer.wrap(msg,0,length);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        byte type = buff.get();
        int fromumid=buff.getInt();
        int toumid=buff.getInt();
        // Read as a signed byte, so values above 127 come through negative and fall to the default
        // case.
        int messagetype=buff.get();
        int txtid=0;
        String caption="";
        PersonalInfor mpersonalInfor=null;
        Logger.i("protocol", "Protocol_PersonalCard_Message 开始解析======");
        switch (messagetype) {
        case 0:
        case 3:
            //Message Type: [MessageType] [txtid] [[PersonalCard Caption]] [[Infor]]
        	txtid=buff.getInt();
        	// Failures inside this block are printed, and the handlers below are still called with
        	// whatever caption and mpersonalInfor held when it failed (at first "" and null).
        	try {
        	// The caption length is an unsigned byte, read as 0 to 255.
        	int size=buff.get()&0xFF;
        	byte[] captionByte=new byte[size];
        	buff.get(captionByte);
        		caption=SimpleCrypto.decryptToString(captionByte);
        		size=buff.getInt();
        		if (size < 0 || size > buff.remaining()) {
        			throw new java.nio.BufferUnderflowException();
        		}
        		captionByte=new byte[size];
        		buff.get(captionByte);
        		String decryptedInfo=SimpleCrypto.decryptToString(captionByte);
        		// Example: "Ann:F:Engineer" fills parts[0] to parts[2] and leaves parts[3] to
        		// parts[14] empty, while "a::b" keeps the empty middle field.
        		String[] splitStr=decryptedInfo.split(":", 15);
        		mpersonalInfor=new PersonalInfor();
        		int version = 0;
            	// The info holds up to 15 fields separated by ':'. Missing trailing fields become
            	// "". Any text past the fifteenth ':' stays in the last field.
            	String[] parts=new String[15];
            	for (int i = 0; i < splitStr.length; i++) {
            		parts[i]=splitStr[i];
				}
            	for (int i = 0; i < parts.length; i++) {
            		if(parts[i]==null){
            			parts[i]="";
            		}
				}
            	// version is always 0 here, since nothing in the frame sets it.
            	mpersonalInfor.setVersion(version);
            	if(parts!=null&&splitStr.length>0){
            	mpersonalInfor.setName(parts[0]);
            	mpersonalInfor.setSex(parts[1]);
            	mpersonalInfor.setJob(parts[2]);
            	mpersonalInfor.setCompany(parts[3]);
            	mpersonalInfor.setAddress(parts[4]);
            	mpersonalInfor.setMobile(parts[5]);
            	mpersonalInfor.setPhone(parts[6]);
            	mpersonalInfor.setEmail(parts[7]);
            	mpersonalInfor.setRemark(parts[8]);
            	// Profession is set only when the field is non-empty and StringToolKit.isOnlyNum
            	// accepts it; if parseInt still throws, the catch below leaves the later fields
            	// unset.
            	if(parts[9]!=null&&parts[9].length()>0&&StringToolKit.isOnlyNum(parts[9])){
            		Integer integer=Integer.parseInt(parts[9]);
            		mpersonalInfor.setProfession(integer);
            	}
            	mpersonalInfor.setPersonalSite(parts[10]);
            	mpersonalInfor.setFax(parts[11]);
            	mpersonalInfor.setAge(parts[12]);
            	mpersonalInfor.setNickname(parts[13]);
            	mpersonalInfor.setLocation(parts[14]);
            	}
        	} catch (Exception e) {
				e.printStackTrace();
			}
        	// Every registered handler gets the same PersonalInfor instance and a reply value of
        	// 0.
        	if (ehMap.size()>0){
        		 Iterator<Map.Entry<String, Protocol_PersonalCard_Message.EventHandler>> iter = ehMap.entrySet().iterator();
        		 while(iter.hasNext()){
        			iter.next().getValue().onGetSendPersonalCardMessage(messagetype,fromumid,txtid,caption,mpersonalInfor, 0);
        		 }
        		
        	}
        	break;
        	
        case 1:
        	// Unlike sub-types 0 and 3, these reads sit outside any try, so a frame cut short
        	// throws BufferUnderflowException out of parse. Only a decryption failure is caught,
        	// and it leaves caption empty.
        	txtid=buff.getInt();
        	int sizeLightUp=buff.get()&0xFF;
        	byte[] captionByteLightUp=new byte[sizeLightUp];
        	buff.get(captionByteLightUp);
        	try {
				caption=SimpleCrypto.decryptToString(captionByteLightUp);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	if (ehMap.size()>0){
        		 Iterator<Map.Entry<String, Protocol_PersonalCard_Message.EventHandler>> iter = ehMap.entrySet().iterator();
        		 while(iter.hasNext()){
        			iter.next().getValue().onGetSendPersonalCardMessage(messagetype,fromumid,txtid,caption,null, 0);
        		 }
        		
        	}
        	break;
        case 2:
        	txtid=buff.getInt();
        	// The reply byte is sign-extended, so a sent value of 200 arrives as -56.
        	int replay=buff.get();
        	if (ehMap.size()>0){
    			 Iterator<Map.Entry<String, Protocol_PersonalCard_Message.EventHandler>> iter = ehMap.entrySet().iterator();
    			 while(iter.hasNext()){
    				iter.next().getValue().onGetSendPersonalCardMessage(messagetype,fromumid,txtid,null,null, replay);
    			 }
    			
    		}
        	break;
        // Unknown sub-types are ignored, but parse still returns true, so the frame counts as
        // handled.
        default:
        	break;
        }
        return true;
	}

	@Override
	public byte type() {
		return Defines.personalCardMessage;
	}
	//Message Type:
	// 0 PersonalCard Message:[PersonalCard Caption] [Infor]
	// 1 [PersonalCard Caption]
	// 2 Reply Message: [replay]
	// 3 PersonalCard Message:[PersonalCard Caption] [Infor]
	public void sendPersonalCardMessageToServer(int toumid,int messagetype,int txtid,String caption,String content, int replay){
		// Sends one frame whose layout follows messagetype, and any other value sends nothing.
		// Errors are logged and printed, never thrown to the caller.
		Logger.O("sendPersonalCardMessageToServer toumid:"+toumid+" messagetype:"+messagetype+" txtid:"+txtid+" caption:"+caption+" content:"+content+" replay;"+replay);
		switch (messagetype) {
		case 0:
		// Message Type: [MessageType] [txtid] [[PersonalCard Caption]] [[Infor]]	
		case 3:
		try {
			byte[] inforbyte=SimpleCrypto.encryptString(content);
			int inforsize=inforbyte.length;
			byte[] captionbyte=SimpleCrypto.encryptString(caption);
			int captionsize=captionbyte.length;
			// 19 bytes cover the type, two ids, sub-type, txtid, the one-byte caption length and
			// the 4-byte info length; for example, a 32-byte caption and 64-byte info need 115
			// bytes.
			ByteBuffer buff = ByteBuffer.allocate(19+inforsize+captionsize);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(this.type());
			buff.putInt(DataManager.getInstance().mySelf().UMId());
			buff.putInt(toumid);
			buff.put((byte)messagetype);
			buff.putInt(txtid);
			// Only the low byte of the length is sent, so the encrypted caption must be at most
			// 255 bytes for the receiver to read it back.
			buff.put((byte)captionsize);
			buff.put(captionbyte);
			buff.putInt(inforsize);
			buff.put(inforbyte);
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
		} catch (Exception e) {
			Log.e("protocol", "sendPersonalCardMessageToServer");
			e.printStackTrace();
		}
		break;
		case 1:
			try {
				byte[] captionbyte=SimpleCrypto.encryptString(caption);
				int captionsize=captionbyte.length;
				// 15 = 1+4+4+1+4+1, the common header plus the caption length byte.
				ByteBuffer buff = ByteBuffer.allocate(15+captionsize);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.put(this.type());
				buff.putInt(DataManager.getInstance().mySelf().UMId());
				buff.putInt(toumid);
				buff.put((byte)messagetype);
				buff.putInt(txtid);
				buff.put((byte)captionsize);
				buff.put(captionbyte);
				buff.flip();
				Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
				} catch (Exception e) {
					Log.e("protocol", "sendPersonalCardMessageToServer");
					e.printStackTrace();
				}
			break;
		case 2:
			try {
				// The reply frame is fixed at 15 bytes: the header, txtid and the reply truncated
				// to one byte.
				ByteBuffer buff = ByteBuffer.allocate(15);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				buff.put(this.type());
				buff.putInt(DataManager.getInstance().mySelf().UMId());
				buff.putInt(toumid);
				buff.put((byte)messagetype);
				buff.putInt(txtid);
				buff.put((byte)replay);
				buff.flip();
				Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
				} catch (Exception e) {
					Log.e("protocol", "sendPersonalCardMessageToServer");
					e.printStackTrace();
				}
			break;

		default:
			break;
		}
		Log.i("protocol", "sendPersonalCardMessageToServer======");
	}
}
