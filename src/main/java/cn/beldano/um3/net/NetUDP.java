/*
 * A UDP client that sends packed payloads on pooled threads and runs a blocking receive loop as a
 * Runnable on the same thread pool. setIP stores the default destination and starts the loop once;
 * every sendData overload ends in the five-argument version, which counts upload bytes, packs the
 * data through the shared UmPackager and sends it over the shared socket. Each received datagram
 * goes first to the optional agent, and only reaches the handler unpacked if there is no agent or
 * the agent returns 0. Failures are reported through onError with one of the NETUDP_ codes, and
 * DisConnect stops the loop by closing the socket.
 */
package cn.beldano.um3.net;

import android.util.Log;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Locale;

public class NetUDP implements Runnable {
    /**
     * When true, both directions log the raw and the packed bytes as hex.
     */
    private boolean debug_network = false;
    public static interface EventHandler{
    	public void onConnected();
        public void onReceive(byte[] data, int len);
    	public void onDisConnected();
    	public void onError(int err, String errStr, Exception e,Object sender);
    }
    

    
    /**
     * Shared by the send tasks and the receive loop; it is null after DisConnect and is recreated
     * under the lock on this object.
     */
    public DatagramSocket socket;
	public NetUDP.EventHandler handler;
	/**
	 * Gets the first look at every datagram; a nonzero return from its onReceive means the
	 * datagram was consumed and the handler never sees it.
	 */
	public AgentManager agent;
    
    public String address = "";
    public int port = 0;
   
    /**
     * Keeps the receive loop from being started twice; it is cleared by DisConnect and by the
     * loop's finally block.
     */
    private boolean isRunning;
    
	public static final int NETUDP_EXCEPTION = 512;
	public static final int NETUDP_SOCKETERROR 	= 513;
	public static final int NETUDP_IOERROR		= 514;
	public static final int NETUDP_HOSTNOTFOUND = 515;

    
    /**
     * Calling this again while the loop runs only changes the default destination; onConnected,
     * which clears the packer cache, fires only when the loop is started here.
     */
    public void setIP(String IP,int pt)
    {
    	this.address = IP;
    	this.port = pt;
    	if(this.socket==null){
    		try {			
				socket = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
			}
    	}
    	if(!this.isRunning){
			this.isRunning = true;
			ThreadPool.runMethod(this);
        	this.onConnected();
		}
    	
    }
 
    public boolean isConnected(){
    	return socket != null && !socket.isClosed() && socket.isConnected();
    }
    
	/**
	 * Returns at once. Packing and sending happen on a pooled thread, so failures reach onError
	 * instead of being thrown to the caller.
	 */
	public void sendData(final byte[] data, final int offset, final int length, final String add, final int pt) throws Exception {
		
		ThreadPool.runMethod(new Runnable()
        {
			public void run()
			{
				// The unpacked length is counted before packing, so bytes are counted even when
				// packing or sending later fails.
				MyApp.myApp.flowInfo.monthUp += length;
		    	MyApp.myApp.flowInfo.totalUp += length;
		    	if(MyApp.getNetName().equals("mobile")){
		    		MyApp.myApp.flowInfo.monthMobileUp += length;
		    		MyApp.myApp.flowInfo.totalMobileUp += length;
		    	}else if(MyApp.getNetName().equals("WIFI")){
		    		MyApp.myApp.flowInfo.monthWifiUp += length;
		    		MyApp.myApp.flowInfo.totalWifiUp += length;
		    	}
		    	byte[] sendData = new byte[0];
		        try {
		        	sendData = packer.pack(data, offset, length);
				} catch (Exception e) {
					onError(NETUDP_EXCEPTION, e.toString(), e, NetUDP.this);
					return;
				}
				if (debug_network) {
					Log.d("network", "UDP SEND RAW:" + SimpleCrypto.toHex(data, length));
					Log.d("network", "UDP SEND:" + SimpleCrypto.toHex(sendData));
				}
				try {
			        // 如果彻底关闭了socket使用之前先new 之后才能正常使用。
					if (add.equals("") || pt == 0) {
						Logger.w("-- NetUDP sendData address is " + add + " portis:" + pt + "!--");
					} else {
						// receive thread is not running; start it.
						if(!isRunning) {
							Logger.w("-- NetUDP sendData but receiv thread is NOT RUNNING!--");
							isRunning = true;
							ThreadPool.runMethod(NetUDP.this); 
						}
						SocketAddress address = new InetSocketAddress(add,pt);
						DatagramPacket packet = new DatagramPacket(sendData, sendData.length,address);
				        DatagramSocket s;
				        // The same lock guards the receive loop's socket recreation, so only one
				        // new socket is made; the send then uses the local copy.
				        synchronized (NetUDP.this) {
				        	if(socket == null){
				        		Logger.w("-- NetUDP sendData socket is null!--");
				        		socket = new DatagramSocket();
				        	}
				        	s = socket;
				        }
				        s.send(packet);

					}
				} catch (SocketException e) {
					String str;
					str = e.toString();
					 // The exception text is matched case-insensitively. An unresolved host and an
					 // unreachable network both map to NETUDP_HOSTNOTFOUND, and every other socket
					 // error maps to NETUDP_SOCKETERROR.
					 if(str.toLowerCase(Locale.getDefault()).indexOf("host is unresolved")!=-1){
			        	onError(NETUDP_HOSTNOTFOUND, e.toString(), e,NetUDP.this);
			        }
			        else if(str.toLowerCase(Locale.getDefault()).indexOf("network is unreachable")!=-1){
			        	onError(NETUDP_HOSTNOTFOUND, e.toString(), e,NetUDP.this);
			        }
					else onError(NETUDP_SOCKETERROR, e.toString(), e,NetUDP.this);
				} catch (IOException e) {
					onError(NETUDP_IOERROR, e.toString(), e,NetUDP.this);
				} catch (NullPointerException e) {	
					onError(NETUDP_IOERROR, e.toString(), e,NetUDP.this);
				}
			}
        });
	}
	
    /**
     * Uses the destination stored by setIP.
     */
    public void sendData(byte[] data, int offset, int length) throws Exception{
    	sendData(data, offset, length, this.address, this.port);
    }
    
    public void sendData(byte[] data) throws Exception{
    	sendData(data,0,data.length);
    }
    
    public void sendData(String str,String add, int pt) throws Exception{
    	String send_msg=str;
    	// Strings are sent as their UTF-8 bytes.
    	byte[] b = send_msg.getBytes("UTF-8");
    	sendData(b,0,b.length, add, pt);
    }

    public void sendData(String str) throws Exception{
    	sendData(str, this.address, this.port);
    }
    
    /**
     * isRunning is cleared before the close, so the exception that close causes in the blocked
     * receive is not reported as an error. The socket is nulled so the next send or receive
     * creates a fresh one.
     */
    public void DisConnect(){
    	try{
    		this.isRunning = false;
    		if(this.socket != null)
    			this.socket.close();
    		
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			this.socket = null;
		}
    }

	/**
	 * The socket is created here, but the receive loop does not start until setIP or sendData. The
	 * handler is set first so a creation failure can still be reported.
	 */
	public NetUDP(EventHandler handler,int prot) {
        this.handler = handler;
        try {			
			socket = new DatagramSocket();
			this.isRunning = false;
		} catch (SocketException e) {
			onError(NETUDP_SOCKETERROR, e.toString(), e,this);
		}    
    }

	/**
	 * Shared by the send tasks and the receive loop.
	 */
	private UmPackager packer = new UmPackager();
	
	@Override
	public void run() {
		Log.v("mylog", "udp run "+ isRunning + this.address + this.port);
        try 
        {
        	// 让socket 阻塞在收数据，而不是不断的重建。
        	int max = 1024;
            // A datagram longer than 1024 bytes has its excess discarded by
            // DatagramSocket.receive.
            byte[] revdata = new byte[max];
            InetSocketAddress address = new InetSocketAddress(this.address,this.port);
            DatagramPacket packet = new DatagramPacket(revdata, max);
			this.isRunning = true;
            while(isRunning) {		
				synchronized (this) {
					if(this.socket == null){
						this.socket = new DatagramSocket();
					}
				}
				// Blocks until a datagram arrives; closing the socket ends the wait with a
				// SocketException, which ends the loop.
				this.socket.receive(packet);
				if(packet.getLength()>0) {
					if( this.agent !=null){
						// A 0 from the agent means the datagram is not the agent's message, so it
						// goes through the normal unpack path.
						if(this.agent.onReceive(revdata, packet.getLength(), packet)==0){
							this.onReceive(revdata, packet.getLength());
							// 应该每次收完消息后清空包里的数据，方便下次接收。
	                        // Android doc listed :
	                        // The length field is modified by receive(DatagramPacket) and is used to interpret the contents of the data buffer. 
							Arrays.fill(revdata, (byte)0);
							// Without resetting the length, a 100-byte datagram would leave the
							// packet length at 100, and a following 300-byte datagram would be cut
							// to 100 bytes.
							packet.setData(revdata, 0, revdata.length);

						}
					}else{
						this.onReceive(revdata, packet.getLength());
						// 应该每次收完消息后清空包里的数据，方便下次接收。
                        // Android doc listed :
                        // The length field is modified by receive(DatagramPacket) and is used to interpret the contents of the data buffer. 
						Arrays.fill(revdata, (byte)0);
						packet.setData(revdata, 0, revdata.length);
					}
				}
			}	 
		
		
		} catch (SocketException e) {
			// Errors are reported only while the loop is meant to be running, so a deliberate
			// DisConnect stays silent.
			if(this.isRunning)
				onError(NETUDP_SOCKETERROR, e.toString(), e,this);
        } catch (IOException e) {
        	if(this.isRunning)
        		onError(NETUDP_IOERROR, e.toString(), e,this);
        }finally{
			// Clearing the flag here lets a later setIP or sendData start a new loop.
			this.isRunning = false;
			Log.v("mylog", "udp run finised:"+ isRunning + this.address + this.port);
		}
	}
	/**
	 * The cache is cleared so no leftover bytes from an earlier session reach the next unpack.
	 */
	private void onConnected() {
		packer.clearCache();
		handler.onConnected();
	}
	
	private void onError(int err,String errStr,Exception e,Object sender){
		e.printStackTrace();
		if (handler != null)
			handler.onError(err,errStr,e,sender);
	}
	
	/**
	 * Each datagram is unpacked on its own: the cache is cleared first, so bytes never carry over
	 * between datagrams. A null or empty result is dropped, and exceptions are only printed.
	 */
	private void onReceive(byte[] data, int len) {
		try {
			packer.clearCache();
			packer.appendData(data, 0, len);
			byte[] out = packer.unpack(true);
			
			if (debug_network) {
				Log.d("network", "UDP RECV RAW:" + SimpleCrypto.toHex(data, len));
				Log.d("network", "UDP RECV:" + SimpleCrypto.toHex(out));
			}

			if (out != null && out.length > 0)
				handler.onReceive(out, out.length);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
