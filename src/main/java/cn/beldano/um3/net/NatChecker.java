/*
 * Classifies the local NAT by sending STUN binding requests from one unconnected UDP socket to a
 * list of public servers. Test runs the checks in order. test1_udp_enabled finds the first server
 * that answers with a mapped address, and stores that server in cur_stun and its reply's
 * attributes in msgs; the later tests read both. Next, a reply to a change-IP-and-port request
 * means full cone. Failing that, the mapped addresses seen from the primary and the changed
 * address are compared to detect a symmetric NAT. Failing that, a change-port request separates
 * restricted from port restricted.
 */
package cn.beldano.um3.net;

import cn.beldano.enterprise.toolkit.ThreadPool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class NatChecker {

	/**
	 * Code of the latest result, shared by all instances: 0 unknown or in progress, 1 UDP
	 * unsupported, 2 symmetric, 3 full cone, 4 restricted, 5 port restricted.
	 */
	public static int natType=0;
	/**
	 * 超时反应时间 
	 */
	public int TimeOut=3000;
	public interface EventListener
	{
	    void onGetNatType(NatType nt,Exception err);
	}
	
	public enum NatType
	{
	    UNKOWN,
	    UDP_Unsupported,
	    NAT_Symmitric,
	    NAT_FullCone,
	    NAT_Restricted,
	    NAT_Restricted_Port
	    
	}
	
	public  class Address
	{
		public String ip;
		public int port;
		
		public Address(String i,int p)
		{
		    ip = i;
		    port = p;
		}
		public String toString()
		{
		    return ip +":"+Integer.toString(port);
		}
	}
	/**
	 * STUN指令集 
	 *
	 */
	public  class StunCmd
	{
		/**
		 * Attribute types double as indexes into the 12-slot arrays built by onResponse; slot 0
		 * instead holds the reply's message type as a decimal string, e.g. "257" for 0x0101.
		 */
		public final static short MsgType = 0x0000;

		public final static short MAPPED_ADDRESS = 0x0001; //公网IP：端口
		public final static short RESPONSE_ADDRESS = 0x0002;
		public final static short CHANGE_REQUEST = 0x0003; //4个字节
		public final static short SOURCE_ADDRESS = 0x0004;
		public final static short CHANGED_ADDRESS = 0x0005;
		public final static short USERNAME = 0x0006;
		public final static short PASSWORD = 0x0007;
		public final static short MESSAGE_INTEGRITY = 0x0008;
		public final static short ERROR_CODE = 0x0009;
		public final static short UNKNOWN_ATTRIBUTES = 0x000A;
		public final static short REFLECTED_FROM = 0x000B;
	}
	
	/**
	 * Attributes of the reply accepted by test1_udp_enabled; test2, test3 and test4 read
	 * MAPPED_ADDRESS and CHANGED_ADDRESS from here.
	 */
	private Object[] msgs=new Object[12];
	/**
	 * 当前正在使用的stun服务器
	 */
	private Address cur_stun = null;
	private ArrayList<Address> pub_stuns;
	/**
	 * Null when creation failed; each send then throws, every test1 attempt fails and Test reports
	 * UDP_Unsupported.
	 */
	public 	DatagramSocket socket;
	
	private String LogTab="natchecker";
	public EventListener eh;
	public NatChecker(EventListener eh)
	{
	    this.eh=eh;
	    try {
			socket=new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
			socket=null;
		}
		// Tried in order, up to five attempts each with a TimeOut-ms wait, so with no answers
		// test1 can block about 9 × 5 × 3 s = 135 s.
		pub_stuns=new ArrayList<NatChecker.Address>();
		pub_stuns.add(new Address("stun.xten.com",3478));
        pub_stuns.add(new Address("stun.iptel.org",3478));
        pub_stuns.add(new Address("stun01.sipphone.com",3478));
        pub_stuns.add(new Address("stun.iptel.org",3478));
        pub_stuns.add(new Address("stun.ekiga.net",3478));
        pub_stuns.add(new Address("stun.softjoys.com",3478));
        pub_stuns.add(new Address("stun.voipbuster.com",3478));
        pub_stuns.add(new Address("stun.voxgratia.org",3478));
        pub_stuns.add(new Address("stunserver.org",3478));
        
        
	}
	/**
	 * Blocks the caller for the whole sequence. natType and cur_stun are reset so values from an
	 * earlier run are not reused. test3 and test4 copy test1's mapped address, which only the else
	 * branch guarantees exists.
	 */
	public NatType Test()
	{
	    NatType myNt=NatType.UNKOWN;
	    natType=0;
	    cur_stun=null;
	   if(this.test1_udp_enabled()==null)
		{
		    myNt= NatType.UDP_Unsupported;
		    natType=1;
		}
		else
		{
			if(test3_fullclone())
			{
			    myNt=NatType.NAT_FullCone;
			    natType=3;
			}
			else if(this.test2_symmetric())
			{
			    myNt= NatType.NAT_Symmitric;
			    natType=2;
			}
			else
			{
			    if(this.test4_restricted())
			    {
			        myNt=NatType.NAT_Restricted;
			        natType=4;
			    }
			    else
			    {
			        myNt=NatType.NAT_Restricted_Port;
			        natType=5;
			    }
			}
		}
	    
	    if(eh!=null)
			eh.onGetNatType(myNt, null);
	    
		return myNt;
	}
	
	/**
	 * The result reaches the caller only through the listener and natType.
	 */
	public void TestInThread()
	{
	    ThreadPool.runMethod(new Runnable() {
		
		@Override
		public void run() {
		
		    Test();
		}
	    });
	}
	
	private String iplongToIp( long ipaddress)
    { 
            StringBuffer sb = new StringBuffer(""); 
            //直接右移24位 
            sb.append(String.valueOf((ipaddress >>> 24) & 0xff)); 
            sb.append("."); 
            //将高8位置0，然后右移16位 
            sb.append(String.valueOf((ipaddress & 0x00ffffff) >>> 16)); 
            sb.append("."); 
            //将高16位置0，然后右移8位 
            sb.append(String.valueOf((ipaddress & 0x0000ffff) >>> 8)); 
            sb.append("."); 
            //将高24位置0 
            sb.append(String.valueOf((ipaddress & 0x000000ff))); 
            return sb.toString(); 
            
    }
	
	private void sendData(byte[] buff,int len,Address addr) throws Exception
	{
		SocketAddress socketaddress=new InetSocketAddress(addr.ip,addr.port);
		DatagramPacket packet=new DatagramPacket(buff, len,socketaddress);  
		socket.send(packet);
	}
	
	/**
	 * Expects a 2-byte type, a 2-byte length and a 16-byte transaction ID, then type-length-value
	 * attributes read up to the end of the received bytes. Types outside 0..11, including those
	 * read as negative shorts, are dropped, and zero-length values stay null. A zero length field
	 * leaves every slot null.
	 */
	private Object[] onResponse(byte[] buff,int len)
	{
		Object[] msgs=new Object[12];
		ByteBuffer bb = ByteBuffer.wrap(buff, 0, len);
		
		bb.order(ByteOrder.BIG_ENDIAN);
		
		short stunmsgtype = bb.getShort();    
		
		short msglength = bb.getShort();
		
		if(msglength!=0)
		{
			msgs[0]=Short.toString(stunmsgtype);
			byte[] transID = new byte[16]; 
			bb.get(transID);
			while(bb.remaining() > 0)
			{
				short msgt = bb.getShort();
				short msgl = bb.getShort();
				byte[] msg=null;
				if(msgl>0)
				{
					msg = new byte[msgl]; 
					bb.get(msg);
				}
				if(msgt>=0&&msgt<12)
					msgs[msgt]=msg;
			}
		}
		return msgs;
	}
	
	private Address test1_udp_enabled()
	{
		ByteBuffer bb=ByteBuffer.allocate(20);
		
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putShort((short)0x0001);//Message Type
		bb.putShort((short)0);//Message Length
		bb.put("1234567890123456".getBytes());
		bb.flip();
	
		for(Address stun_addr:pub_stuns)
		{
			byte[] buff=new byte[1024];
			cur_stun=null;
			for(int i=0;i<5;i++)
			{
				try
				{
					sendData(bb.array(), bb.limit(), stun_addr);
					SocketAddress address=new InetSocketAddress(stun_addr.ip,stun_addr.port);
					DatagramPacket packet=new DatagramPacket(buff, buff.length,address);
					//等待响应
					socket.setSoTimeout(TimeOut);
					socket.receive(packet);
					msgs=this.onResponse(buff,packet.getLength());
					// A missing or shorter-than-8-byte mapped address throws here, so that reply
					// counts as a failed attempt and the loop resends.
					ByteBuffer bf1=ByteBuffer.wrap((byte[])msgs[StunCmd.MAPPED_ADDRESS]);
					
					bf1.getShort();//跳过前2字节
					bf1.getShort();//端口
					bf1.getInt();//IP
					
					cur_stun=stun_addr;
					break;
				}
				catch(Exception e)
				{
					
				}	
			}
			
			if(cur_stun!=null)
				break;
		}
	
		return this.cur_stun;
	}
	
	private boolean test2_symmetric()
	{
		ByteBuffer bb=ByteBuffer.allocate(20);		
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putShort((short)0x0001);//Message Type
		bb.putShort((short)0);//Message Length
		bb.put("1234567890123456".getBytes());
		bb.flip();
		// Without a changed address from test1 this test cannot run and reports not symmetric.
		if(msgs[StunCmd.CHANGED_ADDRESS]!=null)
		{
			ByteBuffer msgbuff=ByteBuffer.wrap((byte[])msgs[StunCmd.CHANGED_ADDRESS]);
			msgbuff.getShort();
			// Masked to unsigned so ports above 32767 stay positive; a raw short of -1 gives
			// 65535.
			int nat_conn_wanport=msgbuff.getShort() & 0xFFFF;
			
			int nat_ip=msgbuff.getInt();
			String nat_addr=iplongToIp(nat_ip);
			
			for(int i=0;i<5;i++)
			{
				 try{
					 byte[] buff=new byte[1024];
					 sendData(bb.array(), bb.limit(), new Address(nat_addr,nat_conn_wanport));
					 									 
					 SocketAddress address=new InetSocketAddress(nat_addr,nat_conn_wanport);
					 DatagramPacket packet=new DatagramPacket(buff, buff.length,address);

					 socket.setSoTimeout(TimeOut);
					 socket.receive(packet);
					
					 Object[] tmsgs=onResponse(buff,packet.getLength());
					 short type=Short.parseShort((String)tmsgs[0]);
					 
					//type=0x0101，也就是257时比较两次映射地址，否则不是对称型
					 if(type==0x0101)
					 {
						 ByteBuffer bf1=ByteBuffer.wrap((byte[])msgs[StunCmd.MAPPED_ADDRESS]);
						 ByteBuffer bf2=ByteBuffer.wrap((byte[])tmsgs[StunCmd.MAPPED_ADDRESS]);
						 
						 bf1.getShort();//跳过前2字节
						 short port1=bf1.getShort();
						 int ip1 = bf1.getInt();
						
						 bf2.getShort();//跳过前2字节
						 short port2=bf2.getShort();
						 int ip2 = bf2.getInt();
						
						 // Equal port and IP means the NAT kept one mapping for both destinations;
						 // any difference falls through to true.
						 if(port1==port2&&ip1==ip2)
							return false;
					
						 
					 }
					 else
					 {
						 return false;
					 }
				
					 return true;
				 }catch(Exception e)
				 {
					
				 }
			}
		}
		
		return false;
	}
	
	private boolean test3_fullclone()
	{
		// Exactly 40 bytes: a 20-byte header, RESPONSE_ADDRESS carrying test1's 8-byte mapped
		// address, and a 4-byte CHANGE_REQUEST. The copied value must be 8 bytes for this layout
		// to hold.
		ByteBuffer bb=ByteBuffer.allocate(40);
		
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putShort((short)0x0001);//Message Type  固定以常量1来指代binding request
		bb.putShort((short)20);//Message Length
		bb.put("1234567890123456".getBytes());
		bb.putShort((short)0x0002);//Message Type RESPONSE_ADDRESS
		bb.putShort((short)8);//Message Length
		bb.put((byte[])msgs[StunCmd.MAPPED_ADDRESS]);
		bb.putShort((short)0x0003);//Message Type CHANGE_REQUEST
		bb.putShort((short)4);//Message Length
		bb.put((byte)0x00);
		bb.put((byte)0x00);
		bb.put((byte)0x00);
		// 0x06 sets both the change-IP (0x04) and change-port (0x02) bits, so the server should
		// answer from its other address and port.
		bb.put((byte) 0x06);
		
		bb.flip();
	
		for(int i=0;i<5;i++)
		{
			try
			{
				byte[] buff=new byte[1024];	
				sendData(bb.array(), bb.limit(), cur_stun);
				
				// receive() replaces the packet's address with the sender's, and the socket is
				// unconnected, so replies from any source arrive. Replies from the primary server
				// address are skipped; any other reply within TimeOut means full cone.
				SocketAddress address=new InetSocketAddress(0);
				DatagramPacket packet=new DatagramPacket(buff, buff.length,address);

				socket.setSoTimeout(TimeOut);
				
				SocketAddress primary=new InetSocketAddress(cur_stun.ip,cur_stun.port);

				socket.receive(packet);
				while(primary.equals(packet.getSocketAddress()))
				{
					// receive shrinks the packet length to the last datagram, so it is restored
					// before waiting again; a timeout while skipping ends this attempt through the
					// catch.
					packet.setLength(buff.length);
					socket.receive(packet);
				}

					return true;
			}
			catch(Exception e)
			{

			}	
		}
		
		return false;
	
	}
	
	private boolean test4_restricted()
	{
		ByteBuffer bb=ByteBuffer.allocate(40);
		
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putShort((short)0x0001);//Message Type  固定以常量1来指代binding request
		bb.putShort((short)20);//Message Length
		bb.put("1234567890123456".getBytes());
		bb.putShort((short)0x0002);//Message Type RESPONSE_ADDRESS
		bb.putShort((short)8);//Message Length
		bb.put((byte[])msgs[StunCmd.MAPPED_ADDRESS]);
		bb.putShort((short)0x0003);//Message Type CHANGE_REQUEST
		bb.putShort((short)4);//Message Length
		bb.put((byte)0x00);
		bb.put((byte)0x00);
		bb.put((byte)0x00);
		// 0x02 sets only the change-port bit, so the reply should come from the primary IP on
		// another port.
		bb.put((byte) 0x02);
		
		bb.flip();
	
		for(int i=0;i<5;i++)
		{
			try
			{
				byte[] buff=new byte[1024];	
				sendData(bb.array(), bb.limit(), cur_stun);
				
				SocketAddress address=new InetSocketAddress(cur_stun.ip, cur_stun.port);
				DatagramPacket packet=new DatagramPacket(buff, buff.length,address);

				socket.setSoTimeout(TimeOut);
				

				// Any datagram arriving within TimeOut counts, whatever its source, because the
				// packet's address does not filter the unconnected socket. Five timeouts mean port
				// restricted.
				socket.receive(packet);

					return true;
			}
			catch(Exception e)
			{

			}	
		}
		
		return false;
	
	}
}
