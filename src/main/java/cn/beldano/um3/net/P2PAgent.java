/*
 * Tries to open a direct UDP path to the peer in toUmid over the NetUDP socket taken from
 * AgentManager. StartWithAM moves to Trying and starts a loop that runs once a second. Each tick
 * asks the server (protocol 6) for the peer's address, sends Hi to every candidate address and
 * announces this device's LAN address. Any candidate that has received 3 or more Replies is
 * promoted to ready and reported to AgentManager; 15 ticks end the attempt through Stop. onReceive
 * parses 0xc9 datagrams, learns sender addresses, answers each Hi with a Reply that echoes the
 * Hi's payload, and counts Replies. Once ready, the loop only sends heartbeats and sendData
 * targets the ready address.
 */
package cn.beldano.um3.net;

import android.util.Log;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.net.AgentManager.AgentInterface;
import cn.beldano.um3.net.AgentManager.AgentStatu;
import cn.beldano.um3.protocol.Protocol_queryOtherIP;
import cn.beldano.um3.protocol.Protocol_queryOtherIP.EventHandler;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;

public class P2PAgent implements AgentInterface,EventHandler {
	
	NetUDP udp=null;
	/**
	 * A candidate peer endpoint. recvcnt counts Replies credited to this entry, and sentcnt counts
	 * Hi messages sent after the first Reply.
	 */
	class AddrPack{
		public String ip="unset";
		public int port=0;
		
		public int sentcnt=0;
		public int recvcnt=0;
		
		public AddrPack(String addr,int p){
			this.ip=addr;
			this.port=p;
		}
		
		/**
		 * hasAddr relies on this to treat two entries with the same ip and port as duplicates.
		 */
		public boolean equals(AddrPack add){
			return add.ip.equals(this.ip)&&add.port==this.port;
		}
		
		@Override
		public String toString() {
			return ip+":"+Integer.toString(this.port);
		}
	}
	
	
	
	AgentManager am=null;
	/**
	 * Holds all negotiation state; setting statu back to AgentisUnavailable also ends the worker
	 * loop.
	 */
	class P2PContext{
		public AgentStatu statu=AgentStatu.AgentisUnavailable;
		public int toUmid=0;
		public ArrayList<AddrPack> addrs=new ArrayList<AddrPack>();
		
		public AddrPack readyAddress=new AddrPack("unset",0);
		/**
		 * Counts worker ticks while Trying; the attempt is stopped at 15.
		 */
		public int timeCount=0;
		
		public void ClearAll(){
			this.statu=AgentStatu.AgentisUnavailable;
			toUmid=0;
			addrs.clear();
			readyAddress=new AddrPack("unset",0);
			this.timeCount=0;
		}
		
		public boolean hasAddr(AddrPack addr){
			for(AddrPack a:this.addrs){
				if(a.equals(addr))
					return true;
			}
			return false;
		}
	}
	P2PContext context=new P2PContext();
	int weight=0;

	
	/**
	 * First byte of every message. The layout is this byte, the sender umid (int), the target umid
	 * (int), a subtype byte, then the payload, all little-endian.
	 */
	public static final byte P2PMessage=(byte)0xc9;
	
	public static final byte P2PMessage_Hi=1;
	public static final byte P2PMessage_Reply=2;
	public static final byte P2PMessage_LocalAddress=3;
	public static final byte P2PMessage_HeartBeat=4;
	
	/**
	 * Passed to am.onError when a P2P message cannot be sent.
	 */
	public static final int P2PErrorCode=-25; //-0x19
	
	AddrPack local=new AddrPack("",0);
	/**
	 * Registers under the name "p2p" with protocol 6 so its address answers reach onGetOtherIp;
	 * ReleaseAll removes the registration.
	 */
	public P2PAgent(){
		Log.i("p2p", "P2PAgent create");
		Protocol_queryOtherIP qip=(Protocol_queryOtherIP)Core.getInstance().getProtocol((byte) 6);
		if(qip!=null){
			qip.ehMap.put(this.getName(), this);
		}
	}
	
	@Override
	public void sendData(byte[] data, int start, int length) throws Exception {
		if(this.context.statu==AgentStatu.AgentisReady){
			Log.i("p2p","p2p is ready, send to readyAddr:"+this.context.readyAddress.ip+":"+this.context.readyAddress.port);
			this.udp.sendData(data,start,length,this.context.readyAddress.ip,this.context.readyAddress.port);
		}
		else{
			Log.i("p2p","p2p is not ready. just send to default address");
			this.udp.sendData(data,start,length);
		}
		
	}

	@Override
	public AgentStatu getStatu() {
		return this.context.statu;
	}

	@Override
	public int StartWithAM(AgentManager am,int weight) {
		
		if(this.context.statu!=AgentStatu.AgentisUnavailable){
			Log.i("p2p", "StartP2P on statu:"+this.context.statu);
			return 0;
		}
		this.am=am;
		this.udp=am.udp;
		this.weight=weight;
		this.context.toUmid=am.toUmid;
		this.context.statu=AgentStatu.AgentisTrying;
		this.context.timeCount=0;
		
		this.local=new AddrPack("",0);
		this.local.ip=this.getLocalIpAddress();
		this.local.port=this.udp.socket.getLocalPort();
		
		
		// The worker ends when the state returns to Unavailable through Stop or ReleaseAll, and
		// also on any exception.
		ThreadPool.runMethod( new Thread(){
			public void run(){
				super.run();
				try{
					while(P2PAgent.this.context.statu!=AgentStatu.AgentisUnavailable){
						P2PAgent.this.P2PThreadMain();
						Log.i("p2p", "p2p agent is running..");
						this.sleep(1000);
					}
					Log.w("p2p", "p2p agent is stoped.");
				}catch(Exception e){
					e.printStackTrace();
					Log.e("p2p", "there is error in P2P Thread."+e.toString());
				}
			}
		});
		return 1;
	}

	@Override
	public int Stop() {
		this.context.ClearAll();
		return 0;
	}
	
	private void P2PThreadMain(){
		// Once ready, each tick only sends a heartbeat to the ready address.
		if(this.context.statu==AgentStatu.AgentisReady){
			SendHeartBeat(this.context.readyAddress);
			return;
		}
		
		if(this.context.statu!=AgentStatu.AgentisTrying)
			return;
		
		Protocol_queryOtherIP qip=(Protocol_queryOtherIP)Core.getInstance().getProtocol((byte) 6);
		if(qip!=null){
			try{
				// The answer arrives later through onGetOtherIp, so any address it adds is first
				// tried on a following tick.
				qip.queryOtherIP(this.context.toUmid);
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
		for(int i=0;i<this.context.addrs.size();i++){
			AddrPack addr=this.context.addrs.get(i);
			
			Log.i("p2p","SendHi:["+i+"]"+"addr:"+addr.toString());
			// The index i is the Hi payload, and the peer echoes it back in its Reply. For
			// example, a Hi to addrs[2] carries 2, and a Reply carrying 2 increments
			// addrs.get(2).recvcnt.
			SendHi(i,addr);
			
		}
		
		Log.i("p2p", "local addr:"+local.toString());
		SendLocalAddress(this.local);
		
		// Every entry with 3 or more Replies is promoted in turn, so the last such entry in the
		// list becomes readyAddress.
		for(int i=0;i<this.context.addrs.size();i++){
			AddrPack addr=this.context.addrs.get(i);
			if(addr.recvcnt>=3){
				this.context.readyAddress=addr;
				this.context.statu=AgentStatu.AgentisReady;
				this.am.SetReadyAgent(this);
			}
		}
		
		// With the 1-second sleep, 15 ticks is about 15 seconds; Stop clears all candidates too.
		this.context.timeCount++;
		
		if(this.context.timeCount>=15){
			this.Stop();
		}
	}
		
    /**
     * Returns the first non-loopback address without a ':' (that is, an IPv4 address), or "" when
     * none is found; SendLocalAddress skips "".
     */
    public String getLocalIpAddress() {   
        try {   
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {   
                NetworkInterface intf = en.nextElement();   
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {   
                    InetAddress inetAddress = enumIpAddr.nextElement();   
                    if (!inetAddress.isLoopbackAddress()&&!inetAddress.getHostAddress().toString().contains(":")) {   
                        return inetAddress.getHostAddress().toString();   
                    }   
                }   
            }   
        	Log.e("p2p","can't find local IP");
        } catch (SocketException ex){   
        	Log.e("p2p", ex.toString());
        }   
        return "";   
    }
    
    
    /**
     * The message is 1+4+4+1+4 = 14 bytes. After flip the limit is 14, so only those bytes of the
     * 32-byte array are sent.
     */
    private void SendCommonMsg(byte msgtype,int message,AddrPack addr){
    	Log.v("p2p", "SendCommonMsg[T:"+msgtype+"  M:"+message+"]"+"to:"+addr.toString());
    	ByteBuffer buff=ByteBuffer.allocate(32);
	    buff.order(ByteOrder.LITTLE_ENDIAN);
	    buff.put(P2PMessage);
	    buff.putInt(DataManager.getInstance().mySelf().UMId());
	    buff.putInt(this.context.toUmid);
	    buff.put(msgtype);
	    buff.putInt(message);
	    buff.flip();
	   
	    try {
	    	this.udp.sendData(buff.array(),0,buff.limit(),addr.ip,addr.port);
		} catch (Exception e) {
			//can't send data
			this.am.onError(P2PErrorCode, e.toString(), e, this);
			e.printStackTrace();
		}       
    }
  //type=1 sentNumber
    private void SendHi(int message,AddrPack addr){
    	Log.v("p2p","P2P Hi to:"+this.context.toUmid+" myUmid:"+DataManager.getInstance().mySelf().UMId());
    	//如果recvcnt不等于0，则开始计数sentcnt
    	if(addr.recvcnt>0){
    		addr.sentcnt++;
    		if(addr.sentcnt>=100){
    			addr.recvcnt=1;
    			addr.sentcnt=1;
    		}
    	}
    	
    	
    	SendCommonMsg(P2PMessage_Hi,message,addr);
    }
  //type=2 recvNumber
    private void SendReply(int message,AddrPack addr){
    	Log.v("p2p","P2P Reply to:"+this.context.toUmid+" myUmid:"+DataManager.getInstance().mySelf().UMId());
    	SendCommonMsg(P2PMessage_Reply,message,addr);
    }
    
    private void SendHeartBeat(AddrPack addr){
    	Log.v("p2p","P2P HeartBeat to:"+this.context.toUmid+" myUmid:"+DataManager.getInstance().mySelf().UMId());
    	SendCommonMsg(P2PMessage_HeartBeat,0,addr);
    }
    
    
    /**
     * Unlike the other messages, this is sent through this.sendData, so it goes to the ready
     * address or the NetUDP default destination rather than to the candidates. The IP and port
     * follow the 10-byte little-endian header in big-endian order, 16 bytes in all. The port is
     * cast to short and unmasked by the receiver.
     */
    private void SendLocalAddress(AddrPack localaddr){
    	Log.v("p2p","P2P Address to:"+this.context.toUmid+" myUmid:"+DataManager.getInstance().mySelf().UMId());
    	Log.i("p2p","local:"+localaddr.toString());
    	if(localaddr.ip.length()==0)
    		return;
    	ByteBuffer buff=ByteBuffer.allocate(128);
	    buff.order(ByteOrder.LITTLE_ENDIAN);
	    buff.put(P2PMessage);
	    buff.putInt(DataManager.getInstance().mySelf().UMId());
	    buff.putInt(this.context.toUmid);
	    buff.put(P2PMessage_LocalAddress);
	    
	    buff.order(ByteOrder.BIG_ENDIAN);
	    buff.putInt((int)ipStrToLong(localaddr.ip));
	    buff.putShort((short)localaddr.port);
	    buff.order(ByteOrder.LITTLE_ENDIAN);
	    buff.flip();
	    try {
			this.sendData(buff.array(),0,buff.limit());
		} catch (Exception e) {
			//can't send data
			this.am.onError(P2PErrorCode, e.toString(), e, this);
			e.printStackTrace();
		}
    }
    
    private String iplongToIp(long ipaddress){
    	StringBuffer sb = new StringBuffer("");
    	sb.append(String.valueOf((ipaddress >>> 24) & 0xFF));
    	sb.append(".");
    	sb.append(String.valueOf((ipaddress & 0x00FFFFFF) >>> 16));
    	sb.append(".");
    	sb.append(String.valueOf((ipaddress & 0x0000FFFF) >>> 8));
    	sb.append(".");
    	sb.append(String.valueOf(ipaddress & 0x000000FF));
    	return sb.toString();
    }
    
    private long ipStrToLong(String ipaddress) { 
        long[] ip = new long[4]; 
        // 先找到IP地址字符串中.的位置 
        int position1 = ipaddress.indexOf("."); 
        int position2 = ipaddress.indexOf(".", position1 + 1); 
        int position3 = ipaddress.indexOf(".", position2 + 1); 
        // 将每个.之间的字符串转换成整型 
        ip[0] = Long.parseLong(ipaddress.substring(0, position1)); 
        ip[1] = Long.parseLong(ipaddress.substring(position1 + 1, position2)); 
        ip[2] = Long.parseLong(ipaddress.substring(position2 + 1, position3)); 
        ip[3] = Long.parseLong(ipaddress.substring(position3 + 1)); 
        return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3]; 
    }
	
	
	
	@Override
	public int onReceive(byte[] data, int len,DatagramPacket pack) {
		if(this.context.statu==AgentStatu.AgentisUnavailable)
			return 0;
		
		AddrPack fromAddr=new AddrPack(pack.getAddress().getHostAddress(),pack.getPort());
		
		if(len>0&&data[0]==P2PMessage){
			Log.i("p2p","recvfrom:"+fromAddr.toString());
			
			// 10 bytes is the header without a payload; shorter messages are consumed and ignored.
			if(len<10)
				return 1;
			ByteBuffer buff=ByteBuffer.wrap(data,0,len);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.get();
			int fromumid=buff.getInt();
			int toumid=buff.getInt();
			byte p2pMsgType=buff.get();
			
			Log.v("p2p","P2PMsg:"+p2pMsgType);
			
			// Only messages from the expected peer to this device are handled.
			if(fromumid!=this.context.toUmid||toumid!=DataManager.getInstance().mySelf().UMId()){
				Log.i("p2p", "but the message is not to me. return.");
				return 1;
			}
			
			switch(p2pMsgType){
			case P2PMessage_Hi:
				// A Hi from an unknown endpoint adds that endpoint as a candidate, since it shows
				// a source address the peer can actually send from.
				if(!this.context.hasAddr(fromAddr)){
					this.context.addrs.add(fromAddr);
					Log.i("p2p", "addrs add:"+fromAddr.toString());
				}
				
				if(buff.remaining()<4)
					break;
				int hiMessage=buff.getInt();
				SendReply(hiMessage,fromAddr);
				break;
			case P2PMessage_Reply:
				if(!this.context.hasAddr(fromAddr)){
					this.context.addrs.add(fromAddr);
					Log.i("p2p", "addrs add:"+fromAddr.toString());
				}
				
				if(buff.remaining()<4)
					break;
				int repMessage=buff.getInt();
				
				// The echoed value is an index into this side's own addrs, which is the index sent
				// in the Hi.
				if(repMessage<this.context.addrs.size()){
					AddrPack pack1=this.context.addrs.get(repMessage);
					pack1.recvcnt++;
				}
				
				break;
			case P2PMessage_HeartBeat:
				Log.i("p2p","get heart beat from:"+fromAddr.toString());
				break;
			case P2PMessage_LocalAddress:
				// Matches the big-endian order that SendLocalAddress uses for the address and
				// port.
				buff.order(ByteOrder.BIG_ENDIAN);
				try{
					long lip=buff.getInt();
					int lport=buff.getShort();
					buff.order(ByteOrder.LITTLE_ENDIAN);
					// getShort is signed, so port 50000 reads as -15536, and masking with 0xffff
					// restores 50000.
					if(lport<0){ //it is unsigned!
						Log.i("p2p", "lport:"+Integer.toHexString(lport));
						lport=lport&0xffff;
					}
						
					
					String lipstr=iplongToIp(lip);
					AddrPack laddr=new AddrPack(lipstr,lport);
					
					Log.i("p2p","get local Addr:"+laddr.toString());
					
					if(!this.context.hasAddr(laddr)){
						this.context.addrs.add(laddr);
						Log.i("p2p", "addrs add:"+laddr.toString());
					}
						
				}catch(Exception e){
					e.printStackTrace();
					return 1;
				}
				break;
			default:
				Log.i("p2p", "unresolved p2p message:"+p2pMsgType);
				break;
			}
			
			
			
			return 1;
		}
		return 0;
		
	}

	@Override
	public void onGetOtherIp(int umid, String ip, int port) {
		if(umid!=this.context.toUmid){
			Log.i("p2p", "get ["+umid+"] address");
			return;
		}
		if(ip==null&&port==0){
			
			return;
		}
			
		AddrPack addr=new AddrPack(ip,port);
		Log.i("p2p", "get ["+umid+"] address:"+addr.toString());
		if(this.context.statu==AgentStatu.AgentisUnavailable)
			return;
		
		if(!this.context.hasAddr(addr)){
			this.context.addrs.add(addr);
			Log.i("p2p", "addrs add:"+addr.toString());
		}
			
		
	}
	
	
	

	@Override
	public int getWeight() {
		return this.weight;
	}

	@Override
	public int ReleaseAll() {
		this.context.ClearAll();
		this.udp=null;
		Protocol_queryOtherIP qip=(Protocol_queryOtherIP)Core.getInstance().getProtocol((byte) 6);
		if(qip!=null){
			qip.ehMap.remove(this.getName());
		}
		
		return 0;
	}



	@Override
	public String getName() {
		return "p2p";
	}

}
