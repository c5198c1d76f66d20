/*
 * Runs a one-to-one voice call over a little-endian packet format. parse decodes incoming control
 * and audio packets and drives the call state held in status, roleType, toUmid and sessionID, then
 * reports events to the listeners in ehMap. Pray starts an outgoing call and a ResendPray thread
 * that repeats the invite until it is answered. Stop starts a SendStop thread that repeats the
 * hang-up until it is acknowledged. onRecordData encodes microphone buffers with the selected
 * codec and sends them, while received frames are decoded and played through audioDevice.
 * StartAudio and StopAudio, both synchronized on the instance, move the call between connecting,
 * started and stopped.
 */
package cn.beldano.um3.protocol;

import cn.beldano.um3.broadcast.CallStateBroadcast;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.net.AgentManager;
import cn.beldano.um3.net.P2PAgent;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.NativeAudio;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlxe.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Protocol_audio implements I_umProtocol, AudioDevice.EventHandler {
	public enum RoleType{CallerRole,ResponseRole,UnkownRole};
	public enum CodecType{CODEC1,CODEC2};
	public String agentName;
	public String multiserverIp;
	//通知用户层
	public  HashMap<String, EventHandler> ehMap = new HashMap<String, EventHandler>(2);
	/**
	 * Pray sets a non-zero value here; incoming replies that carry ssID 0 are accepted as matching
	 * any session.
	 */
	private int sessionID;//首发侧生成一个sessionID，应答侧用此ID进行应答
	private Defines.AudioStatu status = Defines.AudioStatu.Audio_Stop;
	private AudioDevice audioDevice = null;
	private NativeAudio codec = null ;
	private int toUmid = 0;
	public AgentManager agent = null;
	public boolean isIncoming = false;
	public boolean isReceiveStopping = false;
	
	public int signalQualityImageID = R.drawable.net_general;
	private RoleType roleType = RoleType.UnkownRole;  //标识自己在通话中的角色
    public float infoQuality;    
	/**
	 * Time of the last call start or received frame; onRecordData calls timeoutStop once more than
	 * 20 000 ms pass without an update.
	 */
	private long stopTimeStamp = 0;
	/**
	 * Both frame numbers are bytes, so they wrap after 256 frames.
	 */
	private byte recvFrameId, sendFrameId;         //收到的对端帧号、自己发送的帧号
	/**
	 * Indexed by the unsigned frame number 0..255 and replaced by a fresh table when frame 0
	 * arrives, after getInfoQuality has scored the previous run.
	 */
	private long[] timeSpaceArr = new long[256];   //第i个元素保存收到第i帧数据的时间
	/**
	 * Index of the latest received frame; getInfoQuality scans only the indices below it.
	 */
	private int  preAid;      //此前一次接收数据帧的索引帧号                   
	/**
	 * Number of consecutive all-silent CODEC1 frames; every fifth one is not sent.
	 */
	private int silenceCount = 0;
    private final int FRAME_SIZE = 160; 
    public RoleType getRoleType(){ return roleType; }
    private CodecType codecType = CodecType.CODEC1;
    /**
     * Value that StopAudio restores, because OnGetAudioFrame may switch codecType to CODEC1 during
     * a call.
     */
    private CodecType oldCodecType = codecType;
    /**
     * Sets both fields, so the chosen codec survives the restore in StopAudio.
     */
    public void SetCodecType(CodecType _codecType)
    {
    	codecType = _codecType;
    	oldCodecType = codecType;
    }
    public CodecType getCodecType () {
    	return codecType;
    }
	public Protocol_audio()
	{
		super();
		roleType = RoleType.UnkownRole;
		sessionID = 0;
	}
	
	@Override
	public byte type() {
		return Defines.Audio;
	}

	int vadcount = 0 ;
	int bitframecount = 0 ;
	
	@Override
	public boolean parse(byte[] msg, int length) {
		// Returns false for packets of another protocol type or, below, for packets addressed to
		// someone other than the local user.
		if(msg[0] != type()) return false;
		ArrayList<String> extraInfos = new ArrayList<String>();
		int ssID = 0;
		try{
			// The header is the type byte, the sender and receiver ids as ints, and the
			// message-type byte. Control messages then carry the session id, the extension type
			// and a length-prefixed encrypted block, which is the same layout SendAudioMsg writes.
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			int fromumid = buff.getInt();
			int toumid = buff.getInt();
			if(toumid != DataManager.getInstance().mySelf().UMId()) return false;
			int audioMsgType = buff.get();
			//语音数据包不带sessionID和扩展信息
			if(buff.remaining()>=4 && (audioMsgType!=Defines.A_Data && audioMsgType!=Defines.A_Data_Spx) ){
				ssID = buff.getInt();
				Logger.i("protocal audio ", "ssID:"+ssID+" remaining:"+buff.remaining()+" audiotype:"+audioMsgType);
			}
			
			if(buff.remaining()>=8 && (audioMsgType!=Defines.A_Data && audioMsgType!=Defines.A_Data_Spx)){
				// The extension type is read only to skip it.
				buff.getInt();
				int total_size = buff.getInt();
				// A total_size of 0 means there are no extras, because SendAudioMsg writes 0 when
				// its list is empty.
				if(total_size>0 && buff.remaining()>=total_size){
					byte[] cryp_info = new byte[total_size];
					buff.get(cryp_info);
					ByteBuffer exbuff = ByteBuffer.wrap(SimpleCrypto.decrypt(cryp_info));
					exbuff.order(ByteOrder.LITTLE_ENDIAN);
					// The decrypted block is a series of int lengths, each followed by UTF-8
					// bytes; reading stops at the first entry that is cut short.
					while(exbuff.remaining() >= 4){
						//扩展数据的长度
						int size = exbuff.getInt();
						byte[] info_bytes = new byte[size];
						//剩余缓存区不够，说明出问题了
						if(exbuff.remaining() < size){
							break;
						}
						exbuff.get(info_bytes);
						String info = new String(info_bytes, "UTF-8");
						extraInfos.add(info);
					}
				}else if(total_size>0){	//报文出问题了
					Logger.w("received data length is less than extra info's size");
					return false;
				}
			}
			switch (audioMsgType) {
			case Defines.A_Pray: //发出通话邀请
				// the invite comes over UDP and TCP at once: one copy at a time, so the second sees the first's session
				synchronized (this) {
				//主叫方不接收邀请，回复忙
				if(roleType == RoleType.CallerRole){
					SendAudioMsg(fromumid,Defines.A_Busy,ssID);
				}
				else if(toUmid == fromumid && sessionID == ssID && ssID != 0){
					SendAudioMsg(fromumid,Defines.A_PrayBack,ssID);
					isIncoming=true;
					isReceiveStopping = false;
					stopTimeStamp = System.currentTimeMillis();
					if(status != Defines.AudioStatu.Audio_Stop) return true;
				}
				else if (status != Defines.AudioStatu.Audio_Stop || CallStateBroadcast.isOnACall) {
					SendAudioMsg(fromumid,Defines.A_Busy,ssID);
				}
				else{
					synchronized (status) {
						// The status is set to connecting before anything else, so duplicate
						// invites that arrive later take the branches above.
						status = Defines.AudioStatu.Audio_Connecting;//设置状态，防止重复进入
						this.roleType = RoleType.ResponseRole;
						sessionID = ssID;
					}
				    toUmid = fromumid;
					SendAudioMsg(toUmid,Defines.A_PrayBack, ssID);
					initAgentManager();
			        agent.StartAgents(toUmid);
			        isIncoming=true;
			        isReceiveStopping = false;
					// If the device cannot start, listeners get A_Device_Error, a hang-up is sent,
					// and the break leaves the switch.
					if(audioDevice == null){
						audioDevice = new AudioDevice(this, MyApp.myApp);
						boolean result = audioDevice.init();
						if(result == false){
							audioMsgType = Defines.A_Device_Error;
							this.onGetAudioMsg(fromumid, audioMsgType, length);
							this.Stop();
							this.audioDevice = null;
							break;
						}
					}
					// Recording starts before the user answers, but onRecordData sends only once
					// status is Audio_Start, so nothing goes out before Agree.
					audioDevice.start();//开始录音、播音功能
					onGetAudioMsg(fromumid, audioMsgType, length);
				}
				}
				break;
			case Defines.A_Agree: //同意通话
				if(toUmid == fromumid && status == Defines.AudioStatu.Audio_Connecting 
						&& (ssID == 0 || sessionID == ssID)){
					StartAudio(); //连接，开始合成器
					onGetAudioMsg(fromumid, audioMsgType, length);
				}
				break;
			case Defines.A_Refuse:  //通话请求响应
				// Listeners hear of a refusal only while the call is still connecting, but audio
				// is stopped for any matching session.
				if(ehMap.size() > 0 && fromumid == toUmid && status == Defines.AudioStatu.Audio_Connecting
						&& (ssID == 0 || sessionID == ssID))
					onGetAudioMsg(fromumid, audioMsgType, length);
				if(toUmid == fromumid && (ssID == 0 || sessionID == ssID)){
					StopAudio();
				}
				break;
			case Defines.A_Busy:  //通话请求响应  说明对方忙
				if(ehMap.size() > 0 && fromumid == toUmid && status == Defines.AudioStatu.Audio_Connecting
						&& (ssID == 0 || sessionID == ssID))
					onGetAudioMsg(fromumid, audioMsgType, length);
				if(toUmid == fromumid && (ssID == 0 || sessionID == ssID)){
					StopAudio();
				}
				break;
			case Defines.A_Stop: // 挂断通话
				Logger.i("protocal audio", "receive a_stop========  toumid "+toUmid +" fromumid:"+fromumid);
				// These flags are set even when the stop belongs to another peer or session.
				isReceiveStopping = true;
				isIncoming = false;
				if(ehMap.size() > 0 && status!=Defines.AudioStatu.Audio_Stop && fromumid == toUmid && (ssID == 0 || sessionID == ssID))
					onGetAudioMsg(fromumid, audioMsgType, length);
				if(toUmid == fromumid && (ssID == 0 || sessionID == ssID)){
					StopAudio();
				}
				// 挂断后发送stop的反馈包，让对方不要再发stop包
				Logger.v("收到语音停止包");
				// StopBack goes to every sender, whatever the session, so that the peer's SendStop
				// loop can end.
				SendAudioMsg(fromumid, Defines.A_StopBack, ssID);
				break;
			case Defines.A_Data:   //语音数据
				// A data frame that arrives while connecting counts as an implicit agree and is
				// reported to listeners as A_Agree rather than A_Data.
				if(toUmid == fromumid && status == Defines.AudioStatu.Audio_Connecting){//有可能没有收到同意包, 直接收到语音数据
					audioMsgType = Defines.A_Agree;
					StartAudio(); //连接，开始合成器
				}
				// The 10-byte header plus the frame number, the peer frame number and the mask
				// gives 13 bytes, the smallest data frame.
				if(length < 13) return false;//数据长度须大于12
				if(status == Defines.AudioStatu.Audio_Start){//解码收到的数据
					OnGetAudioFrame(buff);
					onGetAudioMsg(fromumid, audioMsgType, length);
				}else
					onGetAudioMsg(fromumid, audioMsgType, length);
				break;
			case Defines.A_PrayBack: //响应请求，接收端收到后可停止请求
				// PrayBack ends the invite resend loop; it is ignored when no resend thread is
				// running.
				if(toUmid == fromumid && resendThread != null && (ssID == 0 || sessionID == ssID)) {
					resendThread.isRunning = false;
					onGetAudioMsg(fromumid, audioMsgType, length);
				}
				break;
			case Defines.A_StopBack:  //停止包的反馈，收到后停止重发stop包
				Logger.v("收到语音停止反馈包");
				// The acknowledgement must come from the peer the current SendStop is targeting.
				if(sendStop != null && sendStop.umid == fromumid && (ssID == 0 || sessionID == ssID)){
					sendStop.isRunning = false;
					onGetAudioMsg(fromumid, audioMsgType, length);
				}
				break;
			case Defines.A_Data_Spx:   //speex编码的语音数据
				if(toUmid == fromumid && status == Defines.AudioStatu.Audio_Connecting){//有可能没有收到同意包, 直接收到语音数据
					audioMsgType = Defines.A_Agree;
					StartAudio(); //连接，开始合成器
				}
				if(status == Defines.AudioStatu.Audio_Start){//解码收到的数据
					OnGetAudioFrameSpx(buff);
				}
				onGetAudioMsg(fromumid, audioMsgType, length);
				break;
			default:
				break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	//初始化Agent, 
	private void initAgentManager() {
		// A new manager with a P2PAgent is created when there is none, or when the UDP transport
		// reports a different agent from ours.
		if(agent == null || Core.getInstance().Udp().agent != agent){
			agent = AgentManager.BindUDP(Core.getInstance().Udp());
			agent.AddAgent(new P2PAgent());
	    }
	}
	//按照speex方式来解码
	private void OnGetAudioFrameSpx(ByteBuffer buff){
		// The payload is the sender's frame number, a skipped byte, and then segments that each
		// start with a length byte; a length of 0 ends the list. Each segment decodes to
		// FRAME_SIZE samples, so pbuf holds at most three. Only plen samples are played.
		stopTimeStamp = System.currentTimeMillis();
		byte recvAid = buff.get(); //接收方收到数据所带帧号
		buff.get();
		int bufflen = buff.get();
		
		// The frame number is read as unsigned. Frame 0 starts a new run: the previous run is
		// scored and the arrival table is cleared.
		int intAid = 0xff & recvAid;
		if(intAid == 0){
        	getInfoQuality();
        	timeSpaceArr = new long[256];
        }
        timeSpaceArr[intAid] = System.currentTimeMillis();
        preAid = intAid;
        	
		recvFrameId = recvAid;
		short pbuf[]=new short[480];
		int plen=0;
		if(codec!=null){
			while(bufflen>0 && plen<pbuf.length)
			{
				//逐段解码，每段以长度字节开头，长度为0表示结束
				try{
					short sDecode[]=new short[FRAME_SIZE];
					byte[] tmpData = new byte[bufflen];
					
					buff.get(tmpData);
					codec.sd(tmpData,sDecode,bufflen);
					System.arraycopy(sDecode,0 , pbuf, plen,FRAME_SIZE );
					plen += FRAME_SIZE;
					
					bufflen = buff.get();
				}catch(Exception e){
					e.printStackTrace();
					break;
				}	
			}
		}
		if(audioDevice != null && pbuf != null)
		{
			audioDevice.playdata(pbuf,0,plen);
		}
		else {
			Logger.v("protocal audio","=======audio or buffer is null: " + audioDevice+ "\n"+pbuf);
		}
	}
	//按照普通方式解码
	private void OnGetAudioFrame(ByteBuffer buff){
		stopTimeStamp = System.currentTimeMillis();
		byte recvAid = buff.get(); //接收方收到数据所带帧号
		buff.get();
		// The low six bits flag the subframes that contain voice. Shifting left by 2 lines those
		// bits up with marks 0x80 down to 0x04.
		byte msk = buff.get(); //语音标识，每一位对应一个子帧是否有语音
 
		int intAid = 0xff & recvAid;
        if(intAid == 0){
        	getInfoQuality();
        	timeSpaceArr = new long[256];
        }
        timeSpaceArr[intAid] = System.currentTimeMillis();
        preAid = intAid;
        
        // A frame with no voice bits and fewer than 60 bytes left is dropped unplayed. A silent
        // frame carrying six 10-byte subframes still passes.
        if((msk&0x3f)==0 && buff.remaining()<60)
        	return ;

		if((msk&0xC0)==0)
		{
			codecType = CodecType.CODEC1;
		}
		msk =(byte) (msk<<2);

		recvFrameId = recvAid;
		short pbuf[]=new short[480];
		int plen=0;
		if(codec!=null)
		{
			int noQuiet = 1;
			try {
				byte mark = (byte) 0x80;
				// Each voiced subframe uses 10 bytes and decodes to 80 samples in its own slot.
				// Silent slots stay zero from the array allocation.
				for(int i=0;i<6;i++)
				{
					if((msk&mark)!=0)
					{
						//有语音
						short sDecode[]=new short[80];

						byte[] tmpData = new byte[10];
						buff.get(tmpData);
						codec.d(tmpData, sDecode, (short) 1);
						System.arraycopy(sDecode,  0, pbuf, plen,sDecode.length );
						plen += 80;
						noQuiet = (byte) 0;
					}
					else
					{
						//无语音
						plen += 80;
					}
					mark = (byte) ((mark&0xff)>>1);
				}
				// When no subframe had voice, the silent subframes are decoded instead, with flag
				// 0.
				if(noQuiet == 1)
				{ //全部是静音 返回静音解码
					mark = (byte) 0x80;
					plen=0;
					for(int i=0;i<6;i++)
					{
						if((msk&mark)==0)
						{
							//无语音
							short sDecode[]=new short[80];
							byte[] tmpData = new byte[10];
							buff.get(tmpData);
							codec.d(tmpData, sDecode, (short) 0);
							System.arraycopy(sDecode, 0 , pbuf, plen,sDecode.length );
							plen += 80;
						}
						else
						{
							plen += 80;
						}
						mark = (byte) ((mark&0xff)>>1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		//播放整帧数据
		if(audioDevice != null && pbuf != null)
		{
			// All 480 samples are played, whatever plen reached.
			audioDevice.playdata(pbuf,0,pbuf.length);
		}
		else {
			Logger.v("protocal audio","audio or buffer is null: " + audioDevice+ "\n"+pbuf);
		}
	}

	/**
	 * The score is half the share of frames 0..preAid-1 that were received, plus half of one minus
	 * the mean gap deviation over the largest deviation, with 60 ms expected per frame step.
	 * Example: preAid 4, with frames 0, 1 and 3 arriving at 0, 70 and 180 ms. Deviations are 10
	 * and 10, so max is 10 and the mean is 10, and the score is 0.375 plus 0, which gives net_bad.
	 */
	private void getInfoQuality(){
		//统计评估音频信息的质量
        int newInd, lastInd = 0;               //新包、旧包的序号
        int cha ;                          //新包、旧包到达时间与理想间隔的偏差
        int  max = 0, totalCha = 0;       //偏差的最大值    和 偏差的总和
        int minimum = 0, lessCha20 = 0; //收到的帧数  参与统计的间隔数
        
        for(int s = 0; s < preAid; s ++){
            if(timeSpaceArr[s] != 0)
                minimum++;
            if(timeSpaceArr[s] != 0 && s > 0){
                newInd = s;
                cha = (int)Math.abs(timeSpaceArr[newInd] - timeSpaceArr[lastInd] - (newInd - lastInd) * 60);    
                max = Math.max(max, cha);
                totalCha += cha;
                lessCha20++;
                lastInd = newInd;
            }
        }
        // This avoids dividing by zero. If every gap is exactly on time, max is 0 and the old
        // score is kept.
        if((preAid * lessCha20 * max * minimum) != 0){
        	//收包率与平均偏差各占一半权重
        	infoQuality = (float) ((float)minimum / preAid * 0.5 + (1 - (float)totalCha / lessCha20 / max) * 0.5);
        	if(infoQuality > 0.8){
        		signalQualityImageID = R.drawable.net_good;
        	}
        	else if(infoQuality < 0.6){
        		signalQualityImageID = R.drawable.net_bad;
        	}
        	else{
        		signalQualityImageID = R.drawable.net_general;
        	}
        }
	}
	
	private volatile ResendPray resendThread;
	/**
	 * A device failure reports type 10 to listeners in the caller role and then resets the role.
	 * Otherwise the invite is sent once directly and after that by the resend thread.
	 */
	public void Pray(int toumid) throws Exception {
		synchronized (this) {
			if(audioDevice == null){
				audioDevice = new AudioDevice(this, MyApp.myApp);
				boolean result = audioDevice.init();
				if(result == false){
					byte type = 10;
					isIncoming = false;
					this.roleType = RoleType.CallerRole;
					onGetAudioMsg(toumid, type,5);
					this.StopAudio();
					this.roleType = RoleType.UnkownRole;
					this.audioDevice = null;
					return ;
				}
			}
			status = Defines.AudioStatu.Audio_Connecting;
			toUmid = toumid;
			// The random product lies in [0, MAX_VALUE-1), so after the cast and +1 the id is
			// 1..MAX_VALUE-1. It is never 0, which replies use to mean any session, and it is
			// redrawn if it equals the previous session.
			int ssid = (int) (Math.random()*(Integer.MAX_VALUE-1))+1;
			while(ssid==sessionID){
				ssid = (int) (Math.random()*(Integer.MAX_VALUE-1))+1;
			}
			sessionID = ssid;
			MyApp.myApp.sendPush.sendPush(toumid, true);
			SendAudioMsg(toUmid,Defines.A_Pray, sessionID);
			isIncoming = false;
			roleType = RoleType.CallerRole;
			// At most one resend thread is started; a running one keeps going.
			if(resendThread == null){
				resendThread = new ResendPray();
				resendThread.start();
			}
			this.initAgentManager();
	        agent.StartAgents(toUmid);
	        audioDevice.start();
		}
	}
	/**
	 * Sends the invite every 100 ms while the call is connecting, is not incoming and has a
	 * target. PrayBack, StartAudio or StopAudio end it by clearing isRunning. It registers itself
	 * as a reply listener on every pass and removes itself on exit.
	 */
	private class ResendPray extends Thread implements Protocol_Reply.EventHandler{
		public volatile boolean isRunning = true;
		@Override
		public void run() {
			isRunning = true;
			while(status == Defines.AudioStatu.Audio_Connecting && !isIncoming && toUmid != 0 && isRunning){
				MyApp.myApp.reply.ehMap.put("ResendPray", this);
				try {
					SendAudioMsg(toUmid,Defines.A_Pray, sessionID);
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isRunning = false;
			MyApp.myApp.reply.ehMap.remove("ResendPray");
			// The field is cleared only if it still points to this thread, so a newer resend
			// thread is not lost.
			if(resendThread == this)
				resendThread = null;
			Logger.v("protocal audio", "ResendPray end==============");
		}
		@Override
		public void onReply(int umid, byte MsgType, byte exMsgType, int resultCode) {
		}
		
	}
	/**
	 * Answers with the current session id and starts audio; does nothing when no call is set up.
	 */
	public void Agree() throws Exception{
		Logger.v("protocal audio", "debug protocol audio agree"+ toUmid);
		if(status != Defines.AudioStatu.Audio_Stop){
			SendAudioMsg(toUmid,Defines.A_Agree, sessionID);
			StartAudio();
		}
	}
	private SendStop sendStop;
	/**
	 * Each call starts a new SendStop and replaces the reference that parse checks for
	 * acknowledgements.
	 */
	public void Stop() {
		Logger.v("protocal audio", "debug protocol audio sendstop()"+ toUmid);
		if(toUmid!=0){
			sendStop = new SendStop();
			sendStop.start(toUmid);
		}
		
	}
	/**
	 * Stops local audio first, then sends up to 15 stop packets 200 ms apart, about 3 seconds,
	 * until a matching A_StopBack clears isRunning.
	 */
	private class SendStop extends Thread {
		private int resendTime = 0;
		public int umid = 0;
		public boolean isRunning = true;
		@Override
		public void run() {
			StopAudio();
			while(resendTime<15 && isRunning && umid!=0){
				try {
					SendAudioMsg(umid,Defines.A_Stop,sessionID);
					sleep(200);
					resendTime++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		/**
		 * umid is set before the thread starts, so run reads the target.
		 */
		public void start(int toumid) {
			umid = toumid;
			super.start();
		}
	}
	protected void SendAudioMsg(int toUmid, byte msg,int ssID) throws Exception {
		SendAudioMsg(toUmid, msg, 0, new ArrayList<String>(), ssID);
	}
	/**
	 * Each extra string is written as an int length plus UTF-8 bytes, and null as length 0. The
	 * whole block is encrypted and its encrypted length is prefixed. A packet larger than the
	 * 1024-byte buffer makes put throw BufferOverflowException.
	 */
	protected void SendAudioMsg(int toUmid, byte msg, int extype, ArrayList<String> extraInfos,int ssID) throws Exception 
	{
		ByteBuffer buff = ByteBuffer.allocate(1024);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.putInt(toUmid);
		buff.put(msg);
		buff.putInt(ssID);
		
		buff.putInt(extype);
		if(extraInfos != null && extraInfos.size() > 0){
			//扩展包
			ByteBuffer exbuff = ByteBuffer.allocate(65536);
			exbuff.order(ByteOrder.LITTLE_ENDIAN);
			Iterator<String> iter = extraInfos.iterator();
			while(iter.hasNext()){
				String info = iter.next();
				if(info != null){
					byte[] info_bytes = info.getBytes("UTF-8"); 
					exbuff.putInt(info_bytes.length);
					exbuff.put(info_bytes);
				}
				else{
					exbuff.putInt(0);
				}
			}
			exbuff.flip();
			byte[] cryp_info = new byte[exbuff.limit()];
			System.arraycopy(exbuff.array(), 0, cryp_info, 0, exbuff.limit());
			cryp_info = SimpleCrypto.encrypt(cryp_info);
			
			buff.putInt(cryp_info.length);
			buff.put(cryp_info);
			
		}else{
			buff.putInt(0);	
		}
		buff.flip();
		
		// The agent manager is used only for the current call peer; other targets go over plain
		// UDP. Every control message also goes over TCP, which is why parse sees each one twice.
		if(agent != null && toUmid == this.toUmid)
		{
			agent.sendData(buff.array(), 0, buff.limit());
		}else
			Core.getInstance().Udp().sendData(buff.array(), 0, buff.limit());
		
		//同时通过tcp发送
		Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),1);
	}
	/**
	 * Ends the invite resend and does nothing more if audio has already started. The codec is
	 * created once and kept across calls. Frame counters are reset, and status becomes Audio_Start
	 * last so onRecordData sends only once the device is running.
	 */
	protected void StartAudio() throws Exception {
		synchronized (this) {
			stopTimeStamp = System.currentTimeMillis();
			// 停止Pray重发线程
			if (resendThread != null) {
				resendThread.isRunning = false;
				resendThread = null;
			}
			if (status != Defines.AudioStatu.Audio_Start) {
				if (codec == null) {
					codec = new NativeAudio();
					codec.ie(1);
					codec.id();
				}
				if (audioDevice == null) {
					audioDevice = new AudioDevice(this, MyApp.myApp);
					boolean result = audioDevice.init();
					if (result == false) {
						byte type = 10;
						onGetAudioMsg(toUmid, type, 5);
						// Stop here also tells the peer to hang up.
						this.Stop();
						this.audioDevice = null;
						return;
					}
				}
				sendFrameId = 0;
				recvFrameId = 0;
				silenceCount = 0;

				oldCodecType = codecType;
				audioDevice.start();
				status = Defines.AudioStatu.Audio_Start;
			}
		}
	}

	/**
	 * Does nothing when already stopped. It restores the codec choice and halts and drops the
	 * device so the next call builds a fresh one, while the codec object is kept.
	 */
	protected void StopAudio() {
		synchronized (this) {
			Logger.v("protocal audio", "stopAudio");
			try {
				if (status != Defines.AudioStatu.Audio_Stop) {
					status = Defines.AudioStatu.Audio_Stop;
					this.roleType = RoleType.UnkownRole;
					isIncoming = false;
					codecType = oldCodecType;
					if (audioDevice != null)
						audioDevice.halt();
					this.audioDevice = null;
					if (agent != null)
						agent.StopAgents();

					if (resendThread != null) {
						resendThread.isRunning = false;
						resendThread = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onRecordData(short audio_buffer[], int nSample)	{
		if(status == Defines.AudioStatu.Audio_Start){
			//超过20s未收到对端数据，通知超时
			if(MyApp.myApp.isSilenceState){//原话筒静音按钮状态
				for (int i = 0; i < nSample; i++) {
					audio_buffer[i] = 0;
				}
			}
			if(System.currentTimeMillis() - stopTimeStamp > 20 * 1000){
				Logger.i("network", "10 seconds hungup.");
			    if(ehMap.size() > 0){
			    	for(EventHandler listener : ehMap.values()){
			    		listener.timeoutStop();
			    	}
			    }
				stopTimeStamp = System.currentTimeMillis();	
			}
			if(audioDevice!=null && audioDevice.isInit()&&nSample==480){//录音器在启动状态才编码发送
				ByteBuffer buff = ByteBuffer.allocate(1024);
				buff.order(ByteOrder.LITTLE_ENDIAN);
				// Splits the buffer into six 80-sample subframes. codec.e returns 0 for a silent
				// subframe. Voiced subframes set mask bits 0x20 down to 0x01 on top of the fixed
				// 0x40. Only voiced subframes are sent when there is any voice.
				if(codecType == CodecType.CODEC1){
					short edata[]=new short[80];
					byte bits[]=new byte[10];
					int bitslen=0,bitslenSilence=0;
					byte mark=(byte) 0x20;   //当前子帧在语音标识中对应的位
					byte msk=(byte) 0x40;    //语音标识，有语音的子帧置位
					
					byte encodeData[]=new byte[60];
					byte encodeDataSilence[]=new byte[60];
					boolean isQuiet = true;//帧全为静音
		            
					for(int i=0;i<nSample;i=i+80)
			 		{
			 			System.arraycopy(audio_buffer, i, edata, 0, 80);
			 			int bytes = codec.e(edata, bits);
			 			if(bytes != 0){	
								System.arraycopy(bits, 0, encodeData, bitslen, 10);
								msk |= mark;
								bitslen+=10;
								isQuiet = false;
							}
							else{
								//静音子帧单独保存
								System.arraycopy(bits, 0, encodeDataSilence, bitslenSilence, 10);
								bitslenSilence+=10;
							}
							mark >>= 1;
						}
					
					// All-silent frames reset sendFrameId to 0. Silent payload is sent only while
					// silenceCount is below 5: counts 1 to 4 carry 60 bytes, 5 and 10 are skipped,
					// and 6 to 9 carry only the 13-byte header, which the receiver drops.
					if(isQuiet == true){
						sendFrameId = 0;
						//纯静音帧每第5帧不发送
						silenceCount++;
						if(silenceCount%5 == 0){
							return;//直接返回	
						}
					}else{
						silenceCount = 0;
					}
					
					buff.put(type());
					buff.putInt(DataManager.getInstance().mySelf().UMId());
					buff.putInt(toUmid);
					buff.put(Defines.A_Data);
					buff.put(sendFrameId);
					sendFrameId++;
					buff.put(recvFrameId);
					
					buff.put(msk);
					if(bitslen>0){
						buff.put(encodeData, 0, bitslen);
					}
					else if(bitslenSilence > 0 && silenceCount < 5)
					{
						//全静音帧情况下, 发送静音帧
						buff.put(encodeDataSilence, 0, bitslenSilence);
					}
					buff.flip();
				}
				else if(codecType == CodecType.CODEC2)
				{
					// Encodes three 160-sample segments, each written as a length byte and its
					// bytes. When bitframecount is a multiple of 5, a segment under 10 bytes is
					// left out, and a 0 byte closes the list.
					int i=0;
					buff.put(type());
					buff.putInt(DataManager.getInstance().mySelf().UMId());
					buff.putInt(toUmid);
					buff.put(Defines.A_Data_Spx);
					buff.put(sendFrameId);
					sendFrameId++;
					buff.put(recvFrameId);
					short[] in_short = new short[FRAME_SIZE];
					byte []cbits = new byte[200];
					for(;i<nSample; i = i + FRAME_SIZE )
					{
						System.arraycopy(audio_buffer, i, in_short, 0, FRAME_SIZE);
						int nbBits = codec.se(in_short, cbits);
						bitframecount++;
						if(bitframecount >100000) bitframecount = 0;
						if(nbBits < 10){
							//静音每5帧丢弃一帧
							if(bitframecount % 5 == 0)
							{
								continue;
							}		
						}else{
							vadcount = 0;
						}
						buff.put((byte) nbBits);
						buff.put(cbits,0, nbBits);
					}
					//标识结束
					buff.put((byte) 0);
					buff.flip();
				}
				
				//监控流量
				if(ehMap.size() > 0){
			    	for(EventHandler listener : ehMap.values()){
			    		listener.onGetFlowUp(buff.limit());
			    	}
			    }
				
				
				// Voice frames go only through the agent manager or UDP, never TCP.
				try {
					if(agent != null)
						agent.sendData(buff.array(), 0, buff.limit());
					else
					    Core.getInstance().Udp().sendData(buff.array(), 0, buff.limit());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each event is reported with the role held when it is dispatched.
	 */
	private void onGetAudioMsg(int fromUmid, int audiomsgType,int msgLen){
		if(ehMap.size() > 0){
	    	for(EventHandler listener : ehMap.values()){
	    		listener.onGetAudioMsg(fromUmid, audiomsgType,msgLen, roleType);
	    	}
	    }
	}
	public interface EventHandler{
    	public void onGetAudioMsg(int fromUmid, int audioMsgType,int msgLen, RoleType roleType);
    	/**
    	 * 音频通话时有音频流产生就调用该函数
    	 * 
    	 * **/
    	public void onGetFlowUp(int length);
    	/**
    	 * 长时间未收到对端数据包，被挂断 
    	 * 
    	 * **/
    	public void timeoutStop();
    }
}
