/*
 * Runs the client side of multi-party meeting voice for messages whose first byte is type().
 * parse() reads a little-endian header (type byte, room id, umid, member-type byte) and branches
 * on the member type: it plays received audio frames, starts or stops capture on control messages,
 * and passes results to every listener in event. Control requests are built here and sent over
 * TCP, while audio goes over UDP. StartAudio and StopAudio change status and the device under
 * statusLock. The device hands captured samples to onRecordData, which splits them into chunks,
 * runs each through codec.se and sends the packet; stopTimeStamp, refreshed by each received
 * frame, drives a 10-second no-audio timeout.
 */
package cn.beldano.enterprise.protocol.callmeeting;

import android.util.Log;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.NativeAudio;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 多方语音通话协议
 */
public class EProtocol_CallMeetingAudio implements I_umProtocol, AudioDevice.EventHandler {

	/** 事件接口 */
	public HashMap<String, ICallMeetingAudio> event = new HashMap<String, ICallMeetingAudio>();

	/**
	 * Listeners are keyed by string in event and called in map order on the thread that runs parse
	 * or onRecordData; onCallMeetingAudio gets -1 as result for local device failures.
	 */
	public interface ICallMeetingAudio{
		void onCallMeetingAudio(int msgid,int roomid,int result,int umid,int type,String jsonStr);
		void timeoutStop();
		void onGetFlowUp(int size);
	}
	
	/**
	 * Optional sink that receives raw captured samples, for example for a level display; it may be
	 * null.
	 */
	private IRecordDataToView iRecordData;
	public interface IRecordDataToView{
		void onRecordDataToView(short[] data,int size);
	}
	
	public void setiRecordData(IRecordDataToView iRecordData){
		this.iRecordData = iRecordData;
	}
	
	@Override
	public byte type() {
		return -117;
	}

	public enum RoleType{
		CallerRole,//主叫角色
		ResponseRole,//被叫角色
		UnkownRole};//未知角色
	/**
	 * Only StartAudio and StopAudio change this, both under statusLock; onRecordData reads it
	 * without the lock.
	 */
	private Defines.AudioStatu status = Defines.AudioStatu.Audio_Stop;
	private final Object statusLock = new Object();
	private AudioDevice audioDevice = null;
	private NativeAudio codec = null;
	/**
	 * aid counts outgoing audio packets and wraps as a signed byte; bid holds the header byte of
	 * the last received packet and is sent back in each outgoing packet.
	 */
	private byte aid;
	private byte bid;
	private int preAid;
	private int toUmid = 0;
	private int roomid = 0;
	private int receivesgid = 0;
	private ResendPray resendThread;
	
	private final int FRAME_SIZE = 160;
	private int sessionID = 0;
	
	private RoleType roleType = RoleType.UnkownRole;
	
	/** 是否为对方呼入 */
	public boolean isIncoming = false;
	public static final int InitDevice_Error = 33;
	public float infoQuality;
	
	public RoleType getRoleType(){
		return roleType;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		// Returns false only for a foreign header byte; every other path, including unknown member
		// types and short JSON, reports the message as consumed.
		if (msg[0] != type()){
			return false;
		}
		
		ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.get();//协议头
		int mRoomid = buff.getInt();//房间ID
		int umid = buff.getInt();//UMID
		int type = buff.get();//语音消息成员类型
		Logger.v("protocol", "EProtocol_CallMeetingAudio parse data start type:"+type);
		switch(type){
		case 13:
			/** 申请发言 */
			{
				int meetingmsgId = buff.getInt();//MeetingMsgID
				int lenjson = buff.getShort();//长度
				// A declared JSON length larger than the bytes left ends parsing silently: no
				// listener is told.
				if(lenjson > buff.remaining()){
					return true;
				}
				String jsonStr="";
				if(lenjson>0){
					byte[] jsonArr = new byte[lenjson];
					buff.get(jsonArr);//jsonStr
					jsonStr = new String(jsonArr);
					Logger.v("protocol", " json data :"+jsonStr);
				}
				// Result 0 means the room granted the request, so this client announces itself as
				// the speaker before notifying listeners.
				int result = buff.get();//会议室发言许可
				if(result == 0){
					try {
						sendMyselfSpeakingNotice();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for (String key : event.keySet()) {
					event.get(key).onCallMeetingAudio(meetingmsgId, mRoomid, result, umid, type, jsonStr);
				}
			}
			break;
		case 14:
			//语音消息
			{
				// The int length is only tested for being positive; the frame reader works through
				// the rest of the buffer on its own.
				int len = buff.getInt();
				if(len>0){
					OnGetAudioFrameSpx(buff);
				}
			}
			break;
		case 16:
		case 17:
			//关闭录音线程，
		{
			// Capture stops before the body is checked, so a truncated stop message still halts
			// audio.
			StopAudio();
			int meetingmsgId = buff.getInt();//MeetingMsgID
			int lenjson = buff.getShort();//长度
			if(lenjson > buff.remaining()){
				return true;
			}
			String jsonStr="";
			if(lenjson>0){
				byte[] jsonArr = new byte[lenjson];
				buff.get(jsonArr);//jsonStr
				jsonStr = new String(jsonArr);
				Logger.v("protocol", " json data :"+jsonStr);
			}
			for (String key : event.keySet()) {
				event.get(key).onCallMeetingAudio(meetingmsgId, mRoomid, 0, umid, type, jsonStr);
			}
		}
			break;
		case 18:
		{
			int meetingmsgId = buff.getInt();//MeetingMsgID
			String jsonStr="";
			try {
				sendMyselfSpeakingNotice();
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (String key : event.keySet()) {
				event.get(key).onCallMeetingAudio(meetingmsgId,mRoomid, 0, umid, type, jsonStr);
			}
		}
			break;
		case 19:
			//静音操作
		{
			// The mute flag is set first because onRecordData checks it; capture keeps running but
			// sends nothing while muted.
			MyApp.myApp.callMeetingUtil.setSilenceState(true);//开启静音状态
			try {
				StartAudio();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			int meetingmsgId = buff.getInt();//MeetingMsgID
			int lenjson = buff.getShort();//长度
			if(lenjson > buff.remaining()){
				return true;
			}
			String jsonStr="";
			if(lenjson>0){
				byte[] jsonArr = new byte[lenjson];
				buff.get(jsonArr);//jsonStr
				jsonStr = new String(jsonArr);
				Logger.v("protocol", " json data :"+jsonStr);
			}
			for (String key : event.keySet()) {
				event.get(key).onCallMeetingAudio(meetingmsgId, mRoomid, 0, umid, type, jsonStr);
			}
		}
			break;
		case 20:
			/** 取消静音 */
		{
			// Unmuting clears the flag and calls StartAudio, which does nothing more than refresh
			// stopTimeStamp if audio is already running.
			MyApp.myApp.callMeetingUtil.setSilenceState(false);//关闭静音状态
			try {
				StartAudio();
			} catch (Exception e) {
				e.printStackTrace();
			}
			int meetingmsgId = buff.getInt();//MeetingMsgID
			String jsonStr="";
			for (String key : event.keySet()) {
				event.get(key).onCallMeetingAudio(meetingmsgId, mRoomid, 0, umid, type, jsonStr);
			}
		}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 申请发言
	 * @param roomid 房间ID
	 * */
	public void ApplySpeaking(int roomid,int msgid,String reason) throws Exception{
		this.roomid = roomid;
		int umid = DataManager.getInstance().mySelf().UMId();
		JSONObject json = new JSONObject();
		json.put("reason", reason);
		Logger.i("protocol", "ApplySpeaking jsonStr:"+json.toString()+"  reason:"+reason+" msgid:"+msgid);
		byte[] jsonArr = json.toString().getBytes();
		// 16 bytes of header: type 1 + room 4 + umid 4 + member type 1 + msgid 4 + JSON length 2,
		// then the JSON bytes.
		int len = jsonArr.length+16;
		ByteBuffer buff = ByteBuffer.allocate(len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(roomid);
		buff.putInt(umid);
		buff.put((byte) 13);
		buff.putInt(msgid);
		buff.putShort((short) jsonArr.length);
		buff.put(jsonArr);
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
	}
	
	/**
	 * 放弃发言
	 * @param roomid 房间ID
	 * */
	public void stopCallmeetingApply(int roomid,int msgid) throws Exception{
		int umid = DataManager.getInstance().mySelf().UMId();
		Logger.i("protocol", "stopCallmeetingApply  msgid:"+msgid);
		// 14 bytes: type 1 + room 4 + umid 4 + member type 1 + msgid 4.
		int len = 2+12;
		ByteBuffer buff = ByteBuffer.allocate(len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(roomid);
		buff.putInt(umid);
		buff.put((byte) 15);
		buff.putInt(msgid);
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
	}
	private void sendAudioMsg(int roomid,byte[] msgArr)throws Exception{
		int umid = DataManager.getInstance().mySelf().UMId();
		Logger.i("protocol", "stopCallmeetingApply "+" roomid:"+roomid);
		// 12 bytes: type 1 + room 4 + umid 4 + member type 1 + length 2, then the payload.
		int len = msgArr.length+12;
		ByteBuffer buff = ByteBuffer.allocate(len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(roomid);
		buff.putInt(umid);
		buff.put((byte) 14);
		buff.putShort((short) msgArr.length);
		buff.put(msgArr);
		buff.flip();
		Core.getInstance().Udp().sendData(buff.array(), 0, buff.limit());
	}
	
	private void OnGetAudioFrameSpx(ByteBuffer buff) {
		// Each received frame resets the no-audio timer that onRecordData checks against 10000 ms.
		stopTimeStamp = System.currentTimeMillis();//记录当前时间
		/*
		 * 获取对方发送的语音编码
		 */
		byte aid_help = buff.get(); //当前包头号
		buff.get();
		int mFrame = buff.get();
		// The masked header byte is in the range 0..255, so it always indexes timeSpaceArr; index
		// 0 starts a new array.
		int aid_tmp = (aid_help & 0xFF);
		if(aid_tmp==0)
		{
			timeSpaceArr = new long[256];
		}
		timeSpaceArr[aid_tmp]	= System.currentTimeMillis();
		preAid = aid_tmp;
		
		bid = aid_help;
		short[]result=new short[480];
		byte[] scodec = null;
		int playSize = 0;
		if(codec != null){
			// Each chunk is a signed length byte followed by that many bytes; the loop ends on a
			// length of zero or less, on too few bytes left, or after three chunks (3 × 160 = 480
			// samples). Example: chunk lengths 20, 20, 0 give playSize 320.
			while(mFrame>0&&mFrame<=buff.remaining()&&playSize<480){
				try{
					short[] playBuffer = new short[160];
					scodec = new byte[mFrame];//实际语音数据
					buff.get(scodec);
					codec.sd(scodec, playBuffer, mFrame);
					// Each chunk adds exactly FRAME_SIZE samples to result, whatever codec.sd
					// wrote.
					System.arraycopy(playBuffer, 0, result,playSize,FRAME_SIZE);
					playSize = playSize+FRAME_SIZE;
					mFrame = buff.get();
				}catch(Exception ex){
					ex.printStackTrace();
					break;
				}
			}
			
		}
		// With no codec, playSize stays 0 and an empty range is passed to the device.
		if(audioDevice != null && result != null){
			audioDevice.playdata(result, 0, playSize);
		}else{
		    Log.v("protocal audio", "=======audio or buffer is null: "+audioDevice+"\n"+result);
		}
	}
	public void StartAudio() throws Exception{
		synchronized (statusLock) {
			// Refreshing the timestamp here keeps a restart from tripping the 10-second timeout on
			// the first recorded buffer.
			stopTimeStamp = System.currentTimeMillis();//记录当前时间
			if(resendThread!=null){
				resendThread.isRunning = false;
				resendThread =null;
			}
			// A second call while already started only does the steps above; the codec is created
			// once and kept across stops.
			if(status != Defines.AudioStatu.Audio_Start){
				if(codec == null){
					codec = new NativeAudio();
					codec.ie(1);
					codec.id();
				}
				// If the device fails to initialise, status stays unchanged and the counters are
				// not reset.
				boolean result=initAudiodevice();
				if(result){
					aid = 0;
					bid = 0;
					silenceCount=0;
					audioDevice.start();
					status = Defines.AudioStatu.Audio_Start;
				}
			}
		}
	}
	public void StopAudio(){
		synchronized (statusLock) {
			Log.v("protocal audio", "stopAudio");
			try{
				// Stopping twice is a no-op. The role and the peer are reset, and the device is
				// released so the next StartAudio builds a new one.
				if(status != Defines.AudioStatu.Audio_Stop){
					status = Defines.AudioStatu.Audio_Stop;
					roleType = RoleType.UnkownRole;
					toUmid = 0;
					if(audioDevice != null){
						audioDevice.halt();
					}
					audioDevice=null;
					if(resendThread!=null){
						resendThread.isRunning=false;
						resendThread=null;
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	@Override
	public void onRecordData(short[] data, int size) {
		/** 遍历事件；10秒内无消息，发出通知 */
		if(status==Defines.AudioStatu.Audio_Start && !MyApp.myApp.callMeetingUtil.isSilenceState()){
			// RecordingThread.stopRunning clears the view callback, so there may be none.
			if(iRecordData!=null)
				iRecordData.onRecordDataToView(data, size);
			// Once no frame has arrived for over 10 s, each recorded buffer calls timeoutStop on
			// all listeners until a frame arrives or audio is restarted.
			if(System.currentTimeMillis() - stopTimeStamp > 10000){
				if(event.size() > 0){
					Iterator<Map.Entry<String, ICallMeetingAudio>> iter = event.entrySet().iterator();
					while(iter.hasNext()){
						Map.Entry<String, ICallMeetingAudio> entry = iter.next();
						entry.getValue().timeoutStop();
					}
				}
			}
			
			
			if(audioDevice!=null && audioDevice.isInit()){
				// Only buffers of exactly 480 samples are sent; any other size is dropped.
				if(size == 480){
					ByteBuffer buff = ByteBuffer.allocate(1024);
					buff.order(ByteOrder.LITTLE_ENDIAN);
					buff.put(type());
					buff.putInt(DataManager.getInstance().mySelf().UMId());
					buff.putInt(toUmid);
					buff.put((byte) 9);
					buff.put(aid);
					aid++;
					// Header: type 1 + own umid 4 + toUmid 4 + member type 1 + aid 1 + bid 1 = 12
					// bytes; three chunks of at most 1 + 200 bytes fit in the 1024-byte buffer.
					buff.put(bid);
					short[] in_short = new short[160];
					byte[] cbits=new byte[200];
					// Splits the 480 samples into three 160-sample chunks and encodes each with
					// codec.se into cbits.
					for(int i = 0;i <480; i+=160){
						System.arraycopy(data, i, in_short, 0, 160);
						int nbBits = codec.se(in_short, cbits);
						bitframecount++;
						if(bitframecount>100000){
							bitframecount=0;
						}
						// 静音帧每5帧丢弃一帧
						if(nbBits<10){
							// Chunks under 10 bytes are dropped when the shared counter is a
							// multiple of 5. For example, with bitframecount at 5, a 6-byte chunk
							// is skipped.
							if(bitframecount%5==0){
								continue;
							}
						}else{
							vadcount=0;
						}
						buff.put((byte) nbBits);
						buff.put(cbits,0,nbBits);
					}
					// A zero length byte ends the chunk list, which the receiver's loop relies on.
					buff.put((byte) 0);
					buff.flip();
					//上传计数
					if(event.size() > 0){
						// Listeners get the packet byte count before sending, so the count
						// includes packets that later fail to send.
						Iterator<Map.Entry<String, ICallMeetingAudio>> iter = event.entrySet().iterator();
						while(iter.hasNext()){
							Map.Entry<String, ICallMeetingAudio> entry = iter.next();
							entry.getValue().onGetFlowUp(buff.limit());
						}
					}
					try {
						Core.getInstance().Udp().sendData(buff.array(), 0, buff.limit());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Stops local audio, then sends the withdraw request up to three times, 200 ms apart, unless
	 * isRunning is cleared first.
	 */
	private class SendStop extends Thread{
		private int resendTime = 0;
		public int umid=0;
		public boolean isRunning=true;
		@Override
		public void run(){
			StopAudio();
			while(resendTime<3 && isRunning){
				try {
					stopCallmeetingApply(roomid,MyApp.myApp.callMeetingMsgId);
					sleep(200);
					resendTime++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		public void start(int toumid){
			this.umid=toumid;
			super.start();
		}
	}
	

	/**
	 * Polls every 100 ms while status is Audio_Connecting for an outgoing call to a known peer.
	 * When that ends, it removes its "ResendPray" entry and clears resendThread.
	 */
	private class ResendPray extends Thread{
		public boolean isRunning = true;
		@Override
		public void run(){
			isRunning=true;
			while(status == Defines.AudioStatu.Audio_Connecting && !isIncoming && toUmid != 0 && isRunning){
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isRunning=false;
			MyApp.myApp.reply.ehMap.remove("ResendPray");
			resendThread=null;
			Log.v("protocal audio","ResendPray end==============");
		}
	}
	SendStop sendStop;
	/**
	 * Runs the stop sequence on a new thread so the caller does not block on the resend delays.
	 */
	public void Stop(){
		Log.v("protocal audio", "debug protocol audio sendstop()"+toUmid);
		sendStop = new SendStop();
		sendStop.start(toUmid);
	}
	
	private boolean initAudiodevice() throws Exception{
		// A device is reused only while it is still running; otherwise a new one is built and
		// initialised.
		if(audioDevice==null || !audioDevice.isRunning()){
			audioDevice = new AudioDevice(this, MyApp.myApp);
			boolean result=audioDevice.init();
			// On failure, listeners get InitDevice_Error, the stop sequence starts, and false
			// returns to StartAudio.
			if(!result){
				onGetAudioMsg(toUmid, InitDevice_Error, receivesgid,roomid);
				Stop();
				audioDevice=null;
				return result;
			}
		}
		return true;
	}
	
	private long[] timeSpaceArr = new long[256];
	int bitframecount = 0;
	int vadcount = 0;
	private int silenceCount = 0;
	/**
	 * Last time a frame was received or audio was started; compared by onRecordData against 10000
	 * ms.
	 */
	private long stopTimeStamp = 0L;
	/**
	 * Reports a local event to every listener with result -1 and empty JSON.
	 */
	private void onGetAudioMsg(int fromUmid,int audiomsgType,int msgid,int roomid) {
		if(event.size() > 0){
			Iterator<Map.Entry<String, ICallMeetingAudio>> iter = event.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String, ICallMeetingAudio> entry = iter.next();
				entry.getValue().onCallMeetingAudio(msgid,roomid, -1, fromUmid, audiomsgType,"");
			}
		}
	}
	/**
	 * Uses the roomid stored by ApplySpeaking; a JSON failure still sends whatever fields were
	 * put.
	 */
	private void sendMyselfSpeakingNotice()throws Exception{
		int umid = DataManager.getInstance().mySelf().UMId();
		Logger.i("protocol", "sendMyselfSpeakingNotice "+" roomid:"+roomid+" name:"+MyApp.myApp.myName);
		JSONObject json = new JSONObject();
		try {
			json.put("username", MyApp.myApp.myName);
			json.put("umid", umid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		byte[] msgArr = json.toString().getBytes();
		// 12 bytes: type 1 + room 4 + umid 4 + member type 1 + length 2, then the JSON.
		int len = msgArr.length+12;
		ByteBuffer buff = ByteBuffer.allocate(len);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(roomid);
		buff.putInt(umid);
		buff.put((byte) 19);
		buff.putShort((short) msgArr.length);
		buff.put(msgArr);
		buff.flip();
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(), 2);
	}
}
