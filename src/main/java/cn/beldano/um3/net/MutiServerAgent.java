/*
 * Asks the connected server for a session and a list of addresses, measures the round-trip delay
 * to each, and offers the fastest to the manager as the send path. StartWithAM resets the shared
 * MSContext and polls ThreadMain on the thread pool every threadTime ms while the state is trying.
 * ThreadMain keeps sending session-open requests until onReceive stores a session ID and the
 * address list, and from then on it probes every address with Hi messages. Replies add up delay
 * for each address, and every third round ThreadMain averages it, picks a ready address and calls
 * SetReadyAgent. Stop sends session-close to every address and clears the context.
 */
package cn.beldano.um3.net;

import android.util.Log;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.net.AgentManager.AgentInterface;
import cn.beldano.um3.net.AgentManager.AgentStatu;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class MutiServerAgent implements AgentInterface {

	public static final int MutiServerErrorCode = -26;
	/**
	 * Marker byte at the start of every message of this protocol; onReceive claims only datagrams
	 * that begin with it.
	 */
	public static final byte MSMessage = (byte) 0xCA;
	public static final byte MSMessage_Session_Open = 0x00;
	public static final byte MSMessage_Session_Close = 0x01;
	public static final byte MSMessage_Hi = 0x02;
	public static final byte MSMessage_Reply = 0x03;
	
	NetUDP udp = null;
	int weight = 0;
	AgentManager am = null;

	@Override
	public int ReleaseAll() {
		Stop();
		udp =null;
		weight = 0;
		am = null;
		return 0;
	}

	@Override
	public AgentStatu getStatu() {
		return context.statu;
	}

	@Override
	public int getWeight() {
		return weight;
	}

	/**
	 * One address from the server's list, with the delay summed from replies, the reply count
	 * since the last averaging round, and an optional socket of its own.
	 */
	class AddrPack{
		public String ip = "unset";
		public int port = 0;
		public long delay = -1;
		public int receiveCount = 0;
		public NetUDP udp = null;
		
		public AddrPack(String addr,int p){
			ip = addr;
			port = p;
			udp = null;
		}
		
		/**
		 * This overloads equals instead of overriding Object.equals, so only explicit calls such
		 * as hasAddr and the reply lookup use it.
		 */
		public boolean equals(AddrPack add){
			return add.ip.equals(ip) && add.port == port;
		}
		public String toString(){
			return ip+":"+Integer.toString(port);
		}

		/**
		 *  创建UDP收发包
		 */
		public void StartUDP(){
			if(port != 0){
				if(am !=null){
					udp = new NetUDP(am, 0);
					udp.agent = am;
					udp.setIP(ip, port);
				}
			}
		}
		/**
		 * Clears the agent and handler links before dropping the socket.
		 */
		public void StopUDP(){
			if(udp != null){
				udp.DisConnect();
				udp.agent =null;
				udp.handler = null;
				udp = null;
			}
		}
	}
	
	/**
	 * Holds all state for one run, which ClearAll resets; statu both keeps the polling loop going
	 * and decides whether onReceive handles anything.
	 */
	class MSContext{
		public AgentStatu statu = AgentStatu.AgentisUnavailable;
		public int toUmid = 0;
		public ArrayList<AddrPack> addrs = new ArrayList<AddrPack>();
		public AddrPack readyAddress = new AddrPack("unset",0);
		public int timeCount = 0;
		public int sessionID = 0;
		public int threadTime = 100;
		public void ClearAll(){
			statu = AgentStatu.AgentisUnavailable;
			toUmid = 0;
			for (AddrPack a : addrs) {
				a.StopUDP();
			}
			addrs.clear();
			readyAddress = new AddrPack("unset",0);
			// Starting the best delay at Long.MAX_VALUE lets any positive measured mean beat it.
			readyAddress.delay = Long.MAX_VALUE;
			timeCount = 0;
			sessionID = 0;
			threadTime = 100;
		}
		
		public boolean hasAddr(AddrPack addr){
			for (AddrPack a : addrs) {
				if(a.equals(addr)){
					return true;
				}
			}
			return false;
		}
	}
	MSContext context = new MSContext();

	private void ThreadMain(){
		// Session phase: an open is sent every round, and the sixteenth unanswered one (timeCount
		// 15) ends the attempt, about 1.6 s at the default 100 ms period.
		if(context.sessionID == 0){
			SendSessionOpen(new AddrPack(udp.address,udp.port));
			if(context.timeCount >= 15){ // 打开会话超时，不等了
				Stop();
			}
			context.timeCount++;
		}else{
			// Hi每个地址都发
			int index = 0;
			// Each Hi carries the address's index so that a reply can name the address it
			// measured.
			for (AddrPack a : context.addrs) {
				SendHi(a,index);
				index++;
			}
			
			SendCount++;
			if(SendCount%3 == 0){ // 每隔3次分析一次
				// Turns the summed delay into a mean. A new address starts at -1, so replies of 40
				// and 60 give (-1+40+60)/2 = 49. That mean then starts the next round's sum, and
				// an address with no replies keeps its value.
				for (AddrPack add : context.addrs) {
					if(add.receiveCount>0){
						add.delay = add.delay /add.receiveCount;
						add.receiveCount = 0;
					}
				}	
				
				if(context.statu != AgentStatu.AgentisReady){
					for (AddrPack a : context.addrs) {
						Log.i("ms", "a.delay "+a.delay+":context.readyAddress.delay:"+context.readyAddress.delay);
						// Each pick lowers the bar, so with means 49 and 30 the loop ends on 30
						// whichever comes first.
						if(a.delay >0 && a.delay < context.readyAddress.delay){
							context.readyAddress = a;
							context.statu = AgentStatu.AgentisReady;
							Log.i("ms", "context.statu = AgentStatu.AgentisReady;");
							MyApp.myApp.audio.multiserverIp = context.readyAddress.ip+":"+context.readyAddress.port+" \ntime:"+context.readyAddress.delay/1000;
						}
					}
					
					// After this the polling loop in StartWithAM ends, because statu is no longer
					// trying.
					if(context.readyAddress != null && context.statu == AgentStatu.AgentisReady){
						am.SetReadyAgent(this);
					}
				}
			}
			
			// SendCount 达到10次仍未就绪，就关闭了吧
			if(SendCount >= 10 && context.statu!= AgentStatu.AgentisReady){
				SendCount = 0;
				Stop();
			}			
		}
	}
	
	int SendCount;
	/**
	 * Goes to the server's own address and port with no payload, through the shared socket because
	 * this AddrPack has no socket of its own.
	 */
	private void SendSessionOpen(AddrPack addr){
		SendCommonMsg(MSMessage_Session_Open,null, 0, 0, addr);
	}
	private void SendSessionClose(AddrPack addr){
		// The payload is the 4-byte little-endian session ID.
		ByteBuffer buff = ByteBuffer.allocate(16);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putInt(context.sessionID);
		((Buffer) buff).flip();
		SendCommonMsg(MSMessage_Session_Close,buff.array(), 0, buff.limit(), addr);
	}
	private void SendHi(AddrPack addr,int index){
		// The Hi payload is the session ID, the sender's current time in milliseconds and the
		// address index, 16 of the 24 allocated bytes.
		ByteBuffer buff = ByteBuffer.allocate(24);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putInt(context.sessionID);
		buff.putLong(System.currentTimeMillis());
		buff.putInt(index);
		((Buffer) buff).flip();
		
		SendCommonMsg(MSMessage_Hi,buff.array(), 0, buff.limit(), addr);
	}
	/**
	 * Echoes the session ID, the elapsed time worked out from a Hi's timestamp and the Hi's index,
	 * so the prober can credit the right address.
	 */
	private void SendReply(AddrPack addr,long time_elipse,int index){
		ByteBuffer buff = ByteBuffer.allocate(24);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putInt(context.sessionID);
		buff.putLong(time_elipse);
		buff.putInt(index);
		((Buffer) buff).flip();
		
		SendCommonMsg(MSMessage_Reply,buff.array(), 0, buff.limit(), addr);
	}
	
	/**
	 * The header is the marker byte, the local ID, the target ID (both 4-byte little-endian) and
	 * the sub-type, 10 bytes in all, which leaves 246 of the 256 bytes for the payload. Send
	 * failures go to the manager's onError instead of being thrown.
	 */
	private void SendCommonMsg(byte msgtype,byte[] message, int start, int length,AddrPack addr){
		Log.v("ms", "SendCommonMsg[T:"+msgtype+"  M:"+message+"]to:"+addr.toString());
		ByteBuffer buff = ByteBuffer.allocate(256);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(MSMessage);
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		buff.putInt(context.toUmid);
		buff.put(msgtype);
		if(message != null){
			buff.put(message, start, length);
		}
		((Buffer) buff).flip();	
		
		try {
			if(addr.udp != null){
				addr.udp.sendData(buff.array(), 0, buff.limit(), addr.ip, addr.port);
			}else{
				udp.sendData(buff.array(), 0, buff.limit(), addr.ip, addr.port);
			}			
		} catch (Exception e) {
			am.onError(MutiServerErrorCode,e.toString(), e, this);
		}
		
	}
	
	@Override
	public int StartWithAM(AgentManager am, int weight) {
		// Refuses to restart while trying or ready; it returns 1 only when it launches a new
		// polling thread.
		if(context.statu != AgentStatu.AgentisUnavailable){
			Log.i("ms", "StartP2P on statu:"+context.statu);
			return 0;
		} 

		context.ClearAll();
		this.am = am;
		this.udp = am.udp;
		this.weight = weight;
		context.toUmid = am.toUmid;
		context.statu = AgentStatu.AgentisTrying;
		context.timeCount = 0;
		
		ThreadPool.runMethod(new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					SendCount = 0;
					// Runs until statu leaves trying, either because an address became ready or
					// because Stop reset it through ClearAll.
					while(context.statu == AgentStatu.AgentisTrying){
						ThreadMain();
						Log.i("ms", "MS agent is running..");
						sleep(context.threadTime);
					}
					Log.w("ms", "MS agent is stoped:"+context.statu);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ms", "there is error in MS Thread."+e.toString());
				}
			}
		});
		
		return 1;
	}

	@Override
	public int Stop() {
		// Each address is told the session is closing before ClearAll empties the list; afterwards
		// statu is unavailable, so onReceive ignores further messages.
		for (AddrPack addr : context.addrs) {
			SendSessionClose(addr);
			addr.StopUDP();
		}
		context.ClearAll();
		return 0;
	}

	@Override
	public void sendData(byte[] buf, int start, int len) throws Exception {
		// Once ready, data goes to the chosen address and uses that address's own socket when it
		// has one; before that it goes to the shared socket's default address.
		if(context.statu == AgentStatu.AgentisReady){
			Log.i("ms", "ms is ready, send to readyAddr:"+context.readyAddress.ip+":"+context.readyAddress.port);
			if(context.readyAddress != null && context.readyAddress.udp != null){
				context.readyAddress.udp.sendData(buf, start, len, context.readyAddress.ip, context.readyAddress.port);
			}else{
				udp.sendData(buf, start, len, context.readyAddress.ip, context.readyAddress.port);
			}
		}
		else{
			Log.i("ms", "ms is not ready. just send to default address");
			udp.sendData(buf, start, len );
		}
	}

	/**
	 * A packet counts as the server's when its port matches and its source equals any address that
	 * the server's host name resolves to.
	 */
	private boolean isFromServer(DatagramPacket pack){
		if(udp == null || udp.address == null || pack.getPort() != udp.port){
			return false;
		}
		try {
			for (InetAddress a : InetAddress.getAllByName(udp.address)) {
				if(a.equals(pack.getAddress())){
					return true;
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int onReceive(byte[] data, int len, DatagramPacket pack) {
		if(context.statu == AgentStatu.AgentisUnavailable){
			return 0;
		}

		AddrPack fromAddr = new AddrPack(pack.getAddress().getHostAddress(),pack.getPort());
		if(len > 0){
			if(data[0] == MSMessage){  // 是MS 消息
				Log.i("ms", "recvfrom:"+fromAddr.toString());
				ByteBuffer buff = ByteBuffer.wrap(data, 0, len); 
				buff.order(ByteOrder.LITTLE_ENDIAN);
				try {
				
				// 提取前缀
				byte type = buff.get();
				int fromumid = buff.getInt();
				int toumid = buff.getInt();
				
				byte subMsgType = buff.get();
				Log.i("ms", "type:"+type+
						"=fromumid"+fromumid+
						"=toumid"+toumid+
						"=subMsgType"+subMsgType);
				switch (subMsgType) {
				case MSMessage_Hi:
				{
					int sid = buff.getInt();
					long sentTime = buff.getLong();
					// The absolute value keeps the elapsed time non-negative when the receiver's
					// clock is behind the sender's.
					long time_elipse = Math.abs(System.currentTimeMillis() - sentTime);
					int index = 0;
					// Hi messages without an index leave it at 0.
					if(buff.hasRemaining()){
						index = buff.getInt();
					}
					Log.i("ms", "MSMessage_Hi: sid"+sid+" time_elipse"+time_elipse+" index:"+index);
					
					SendReply(fromAddr,time_elipse,index);
				}
					break;
				case MSMessage_Reply:
				{
					int sid = buff.getInt();
					// A reply that carries another session's ID is dropped and does not touch any
					// delay.
					if(sid != context.sessionID){
						Log.i("ms", "MSMessage_Reply for other session:"+sid);
						break;
					}
					long time_elipse = buff.getLong();
					int index = 0;
					if(buff.hasRemaining()){ // 最新版本的mutiserver会返回index
						index = buff.getInt();
						Log.i("yxbtest", "index:"+index);
					}else{
						// 旧版本不返回index。只能查询了，这里的时间是不准的。先处理吧
						for (index = 0; index < context.addrs.size(); index++) {
							if(fromAddr.equals(context.addrs.get(index))){
								break;
							}
						}
						Log.i("yxbtest", "index2:"+index);
					}
					
					Log.i("ms", "MSMessage_Reply: sid"+sid+" time_elipse"+time_elipse+" index:"+index);
					if(index < context.addrs.size()){
						context.addrs.get(index).receiveCount++;
						context.addrs.get(index).delay += time_elipse;					
					}
				}
					break;
				case MSMessage_Session_Open:
				{
					// Only the first open reply is taken, and only when it comes from the server's
					// address and port.
					if(context.sessionID != 0 || !isFromServer(pack)){ // 只接受服务器对本次打开会话的回复
						Log.i("ms", "MSMessage_Session_Open ignored from:"+fromAddr.toString());
						break;
					}
					int newSessionID = buff.getInt();
					Log.i("ms", "context.sessionID:"+newSessionID);
					
					context.timeCount = 0;

					if(newSessionID == 0){ // 太忙了。没有ip地址给我了。这次失败了
						Stop();
						break;
					}
							
					// The list is one unsigned count byte, then for each entry an unsigned length
					// byte, that many UTF-8 address bytes and a 4-byte little-endian port; a
					// zero-length entry has no port field.
					int serversCount = buff.get() & 0xFF;
					Log.i("ms", "serversCount:"+serversCount);
					for (int si = 0; si < serversCount; si++) {
						int size = buff.get() & 0xFF;
						if(size == 0){ // 长度为0
							continue;
						}
						byte[] ipportByteArray = new byte[size];
						buff.get(ipportByteArray);
						int portInt = buff.getInt();
						
						String ipString = "";
						try {
							ipString = new String(ipportByteArray,"UTF-8");
							Log.i("ms","IP:"+ipString+"port:"+portInt);
							AddrPack addr = new AddrPack(ipString, portInt);
							// A duplicate address is skipped so each address gets only one socket.
							if(context.hasAddr(addr) == false ){
								addr.StartUDP();
								context.addrs.add(addr);
								Log.i("ms","addrs add:"+addr.toString());
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					// Set only after the whole list has been read, so a truncated list that
					// underflows leaves sessionID at 0 and the next poll sends another open.
					context.sessionID = newSessionID;
				}
					break;
				default:
					Log.i("ms","unresolved MS message:"+subMsgType);
					break;
				}
				} catch (BufferUnderflowException e) {
					Log.w("ms", "incomplete MS message from:"+fromAddr.toString());
				}
				return 1;
			}
		}		
		return 0;
	}

	@Override
	public String getName() {
		return "multiserver";
	}

}
