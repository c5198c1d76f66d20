/*
 * Routes each 0x8b frame to the handler for its sub-type. parse reads the shared header only to
 * log it, then passes the whole unchanged array to one of eight handler objects, each of which
 * decodes the frame again from byte 0. The handlers are public fields, so callers register
 * listeners on them and call their send methods through this object.
 */
package cn.beldano.enterprise.protocol.callmeeting;

import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EProtocol_CallmeetingBus implements I_umProtocol{
	public static final String TAG="EProtocol_CallmeetingBus";
	public EProtocol_CreateMeetingRoom createroom=new EProtocol_CreateMeetingRoom();
	public EProtocol_CallmeetingInvite invite=new EProtocol_CallmeetingInvite();
	public EProtocol_GetCallMeetingInfor getcallmeetinginfor=new EProtocol_GetCallMeetingInfor();
	public EProtocol_CallMeetingHeartbeat heartbeat=new EProtocol_CallMeetingHeartbeat();
	public EProtocol_CallMeetingAudio audio=new EProtocol_CallMeetingAudio();
	public EProtocol_QuitCallMeeting quit_meeting=new EProtocol_QuitCallMeeting();
	public EProtocol_StopCallMeeting stop_meeting=new EProtocol_StopCallMeeting();
	public EProtocol_CallMeetingMessage  message=new EProtocol_CallMeetingMessage();

	@Override
	public byte type() {
		return (byte)0x8b;
	}
	

	@Override
	public boolean parse(byte[] b, int msglength) {
		if(b[0]!=type())
			return false;
		// Any exception from decoding or from a handler's listeners is printed and swallowed. Each
		// handler's own return value is ignored, so every frame starting with 0x8b yields true.
		try {
			ByteBuffer buff = ByteBuffer.wrap(b,0,msglength);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			int pId = buff.get();
				// The header is pid | roomid u32 | umid u32 | sub-type, as the sub-handlers read it.
				int roomid = buff.getInt();
				int umid = buff.getInt();
				
				int type = buff.get();
				Logger.i("protocol","CallMeeeting Protocol Bus to:"+type+" where pid="  +pId+ " roomid="+roomid+" and umid="+umid );
				// Sub-types outside 0 to 20 match no case and are dropped without any callback.
				switch (type) {
				case 0:// 创建会议
					createroom.parse(b, msglength);
					break;
				case 1://邀请成员
				case 2://回应邀请
				case 3://接到邀请
				case 4://新的成员
					invite.parse(b, msglength);
					break;
				case 5://会议消息
				case 6://保存接收的会议消息
					message.parse(b, msglength);
					break;
				case 7://主动结束
				case 8://接到结束的通知
					stop_meeting.parse(b, msglength);
					break;
				case 9://主动离开
				case 10://别人离开
					quit_meeting.parse(b, msglength);
					break;
				case 11://刷新成员状态
					heartbeat.parse(b, msglength);
					break;
				case 12://查询会议信息
					getcallmeetinginfor.parse(b, msglength);
					break;
				case 13://发送语音数据
				case 14://接收语音数据
				case 15://发送视频数据
				case 16://接收视频数据
				case 17://发送语音状态
				case 18://接到发送语音状态
				case 19:
				case 20:
					audio.parse(b, msglength);
					break;
		
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	

}
