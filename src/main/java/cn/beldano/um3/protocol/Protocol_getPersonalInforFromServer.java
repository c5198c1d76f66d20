/*
 * Requests a user's profile text or avatar over TCP and decodes the reply for listeners.
 * getPersonalInfor(umid, type, version) sends a 10-byte request for type 0 (profile) or 1
 * (avatar). parse reads umid, info type and result. On success it also reads a version and payload
 * size, then either decrypts and splits the profile or turns the avatar bytes into a Bitmap, and
 * calls the matching handler in ehMap. On failure, info type 0 gets a null profile and any other
 * type gets a null icon.
 */
package cn.beldano.um3.protocol;

import android.graphics.Bitmap;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_getPersonalInforFromServer implements I_umProtocol{

	@Override
	public byte type() {
		return Defines.getPersonalInforFromServer;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type())
			return false;

		// Unlike the body below, these header reads sit outside any try. A frame shorter than 7
		// bytes throws BufferUnderflowException out of parse to its caller.
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		byte type = buff.get();
		
		int umid = buff.getInt();
		
		// Info type 0 is the profile and 1 is the avatar. On success, any other value notifies no
		// listener.
		int infortype = buff.get();	
		
		byte result = buff.get();
		
		Logger.i("protocol", "个人信息 协议信息:\n type:"+type+"=="+"result:"+result);
		
		if(result == 0){
			
			// Version and size are present only when the result is 0.
			int version = buff.getInt();
			int size = buff.getInt();
			
			if(infortype == 0){//个人信息
				
				Logger.i("个人信息");
				
				PersonalInfor mpersonalInfor = null;
				
				try {
					// A size outside 0..remaining is turned into an exception caught below.
					// Listeners are then still notified, with a null profile.
					if(size < 0 || size > buff.remaining()){
						throw new BufferUnderflowException();
					}
					byte[] contentArr = new byte[size];
					buff.get(contentArr);
					
					String str = SimpleCrypto.decryptToString(contentArr);
					
					// The decrypted text holds colon-separated fields, and a colon inside a field
					// travels as "^#". For example, "Tom^#Jr:M" splits into ["Tom^#Jr","M"],
					// giving name "Tom:Jr" and sex "M".
					String[] strs = str.split(":");
					
					int len = strs.length;
					
					mpersonalInfor = new PersonalInfor();

					// There are 15 slots, so fields missing from the text stay null and their
					// setters receive null. More than 15 fields throws inside the loop; the
					// exception is caught and listeners get a PersonalInfor with no fields set.
					String[] newStrs = new String[15];
					
					for(int i=0;i<len;i++){
						strs[i] = strs[i].replace("^#", ":");
						newStrs[i] = strs[i];
					}
					
					mpersonalInfor.setVersion(version);
					
					if(newStrs != null && strs.length > 0){
						mpersonalInfor.setName(newStrs[0]);
						mpersonalInfor.setSex(newStrs[1]);
						mpersonalInfor.setJob(newStrs[2]);
						mpersonalInfor.setCompany(newStrs[3]);
						mpersonalInfor.setAddress(newStrs[4]);
						mpersonalInfor.setMobile(newStrs[5]);
						mpersonalInfor.setPhone(newStrs[6]);
						mpersonalInfor.setEmail(newStrs[7]);
						mpersonalInfor.setRemark(newStrs[8]);
						mpersonalInfor.setPersonalSite(newStrs[10]);
						mpersonalInfor.setFax(newStrs[11]);
						mpersonalInfor.setAge(newStrs[12]);
						mpersonalInfor.setNickname(newStrs[13]);
						
						// Field 9 is the only one converted to a number. The profession is set
						// only when that field is all digits; otherwise it keeps PersonalInfor's
						// default.
						if(newStrs[9] != null && StringToolKit.isOnlyNum(newStrs[9])){
							int pid = Integer.parseInt(newStrs[9]);
							mpersonalInfor.setProfession(pid);
						}
						
					}
					
					Logger.i("protocol","mpersonalInfor beantostring:"+mpersonalInfor.beantoString());
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				// Runs after any caught exception as well, so listeners may get a partly filled or
				// null profile.
				for(EventHandler listener : ehMap.values()){
					listener.onGetPersonalInforFromServer(umid,result, mpersonalInfor);
				}
				
			}else if(infortype == 1){ //头像信息
				
				Logger.i("---------------------头像信息,size:"+size);
				
				// An avatar whose size is zero or larger than the remaining bytes is reported as
				// result 0 with a null bitmap.
				if(size > 0 && size <= buff.remaining()){
					
					byte[] iconByte = new byte[size];
					buff.get(iconByte);
					Bitmap bm = PictureToolKit.byte2Bitmap(iconByte);
					
					for(EventHandler listener : ehMap.values()){
						listener.onGetPersonalIcon(umid,result, bm);
					}
				}else{
					
					for(EventHandler listener : ehMap.values()){
						listener.onGetPersonalIcon(umid,0, null);
					}
				}
			}
		}else{
			
			Logger.e("个人信息协议，失败！");
			
			for(EventHandler listener : ehMap.values()){
				
				if(infortype == 0){
					listener.onGetPersonalInforFromServer(umid,result, null);
				}else{
					listener.onGetPersonalIcon(umid,result, null);
				}
			}
		}
		
		return true;
	}

	// 只读取自己的 UMId，不发送请求
	public void getPersonalInfor(int infortype,int version) throws Exception{
		int umid = DataManager.getInstance().mySelf().UMId();
	}
	
	public void getPersonalInfor(int umid,int type,int version) throws Exception{
		
		Logger.v("getPersonalInfor infor type:"+type);
		
		// Only types 0 and 1 are sent: type 1 + UMId 4 + type 1 + version 4 = 10 bytes
		// over TCP.
		if(type == 0 || type == 1){
			
			ByteBuffer buff = ByteBuffer.allocate(10);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(type());
			buff.putInt(umid);
			buff.put((byte)type);
			buff.putInt(version);
			//使用TCP发送请求
			Core.getInstance().Tcp().sendData(buff.array(), 0, 10, 6);
			
			Logger.v("protocol","protocol getpersonalInfor send type:"+type);
		}
	}
	
	//-----------------------------event part----------------------------------------------------------------
	public HashMap<String,EventHandler> ehMap = new HashMap<String,EventHandler>(2);
	
	public interface EventHandler{
		public void onGetPersonalInforFromServer(int umid,int result,PersonalInfor infor);
		public void onGetPersonalIcon(int umid,int result,Bitmap iconBm);
	}
}
