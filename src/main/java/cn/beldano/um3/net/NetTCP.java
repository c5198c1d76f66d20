/*
 * Wraps one TCP connection whose packets are framed by UmPackager. connectServer connects on a new
 * thread. On success onConnected sets isrunning, clears the packager's cache and submits run to
 * the pool. run reads raw chunks and passes them to onReceive, which unpacks whole packets and
 * delivers each to handler.onReceive as its own pool task. sendData packs and writes on the
 * caller's thread and adds byte counts to MyApp's traffic totals. disConnect clears isrunning; the
 * read and send paths check it so a locally closed link is not reported as an error.
 */
package cn.beldano.um3.net;

import android.util.Log;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.SimpleCrypto;
import cn.beldano.um3.toolKits.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * 本类是对异步Socket的封装,连接到服务器后，通过sendData发送数据可以接受到服务器的返回信息。
 */
public class NetTCP implements Runnable
{
	/**
	 * Passed as errorCode to EventHandler.onError; specific SocketException subclasses get their
	 * own codes, and anything else falls back to the generic ones.
	 */
	public final static int NETTCP_EXCEPTION=0x100;
	public final static int NETTCP_HOSTNOTFOUND=0x101;
	public final static int NETTCP_SOCKETERROR=0x102;
	public final static int NETTCP_IOERROR=0x103;
	
	public final static int NETTCP_SOCKET_BindException=0x104;
	public final static int NETTCP_SOCKET_ConnectException=0x105;
	public final static int NETTCP_SOCKET_NoRouteToHostException=0x106;
	public final static int NETTCP_SOCKET_PortUnreachableException=0x107;
	public final static int NETTCP_SOCKET_TimeoutException=0x108;
	
	private UmPackager packer;
	private boolean debug_network=false;
	/**
	 * Callbacks arrive on different threads: the connect thread (onConnected, connect errors), the
	 * read thread (onDisConnected, read errors), the caller's thread (send errors) and pool tasks
	 * (onReceive).
	 */
	public interface EventHandler
	{
		void onConnected();
		
		void onDisConnected();
		
		/**
		 *  接收到消息后
		 * @param data
		 * @param len
		 */
		void onReceive(byte[] data,int len);
		
		/**
		 *  发生异常时
		 * @param errstr 异常内容
		 */
		void onError(int errorCode, String errstr, Exception e,Object netTCP);
		
	}
	
	/**
	 * The constructor's fresh Socket is unconnected, so this is false until connectServer
	 * succeeds; disConnect nulls the field, which also gives false.
	 */
	public boolean isConnected()
	{
		if(socket==null||socket.isClosed())
			return false;
		if(socket.isConnected())
			return true;
		return false;
	}
	
	public void connectServer(final String add,final int pt)
	{
		Log.i("netTCP", "netTCP connectServer address:"+add+":"+pt);
		address=add;
		port=pt;
		// address and port are stored first so run can reconnect to them; any previous connection
		// is closed before the new one opens.
		if(isConnected())
			disConnect();
		new Thread(){
			@Override
			public void run() {
				try
				{
					MyApp.myApp.serverAddressCount++;
					socket=new Socket();
					socket.connect(new InetSocketAddress(address, port),15000);
					onConnected();
				}
				catch(BindException e)
				{
					onError(NETTCP_SOCKET_BindException,e.toString(),e,NetTCP.this);
				}
				catch(ConnectException e)
				{
					onError(NETTCP_SOCKET_ConnectException,e.toString(),e,NetTCP.this);
				}
				catch(NoRouteToHostException e)
				{
					onError(NETTCP_SOCKET_NoRouteToHostException,e.toString(),e,NetTCP.this);
				}
				catch(PortUnreachableException e)
				{
					onError(NETTCP_SOCKET_PortUnreachableException,e.toString(),e,NetTCP.this);
				}
				catch(SocketException e)
				{
					String err = e.toString();
					// Unresolved host and unreachable network both map to NETTCP_HOSTNOTFOUND by
					// matching the exception text; other socket errors get NETTCP_SOCKETERROR.
					if(err.indexOf("Host is unresolved")!=-1)
						onError(NETTCP_HOSTNOTFOUND,e.toString(),e,NetTCP.this);
					else if(err.toLowerCase(Locale.getDefault()).indexOf("network is unreachable")!=-1)
						onError(NETTCP_HOSTNOTFOUND,e.toString(),e,NetTCP.this);
					else
						onError(NETTCP_SOCKETERROR,e.toString(),e,NetTCP.this); 
				}
				catch(SocketTimeoutException e)
				{
					onError(NETTCP_SOCKET_TimeoutException,e.toString(),e,NetTCP.this);
				}
				catch(IOException e)
				{
					onError(NETTCP_IOERROR,e.toString(),e,NetTCP.this);
				}
				catch(Exception e)
				{
					onError(NETTCP_EXCEPTION,e.toString(),e,NetTCP.this);
				}
				catch(Error e)
				{
					// Wrapped because onError takes an Exception.
					Exception err=new Exception(e);
					onError(NETTCP_EXCEPTION,err.toString(),err,NetTCP.this);
				}
			}
		}.start();
	}
	
	public void disConnect()
	{
		try
		{
			// Cleared first so the read loop and sendData stay silent about exceptions caused by
			// this close.
			isrunning=false;
			if(null!=socket)
			{
				// If a shutdown call throws, the rest of the block is skipped, but finally still
				// clears the field.
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			}
		}catch(Exception e)
		{
				e.printStackTrace();
		}finally
		{
				socket=null;
		}
			
	}
	
	public void sendData(byte[] data,int start,int length) throws Exception
	{
		// Out-of-range slices are logged and dropped without an exception, e.g. start 4 and length
		// 10 on an 8-byte array.
		if(start+length>data.length)
		{
			Logger.t("length is over data's MAX LENGTH");
			return;
		}
		// Counts use the unpacked length and are added before the write, so failed sends are
		// counted too.
		MyApp.myApp.flowInfo.monthUp+=length;
		MyApp.myApp.flowInfo.totalUp+=length;
		
		if(MyApp.getNetName().equals("mobile"))
		{
			MyApp.myApp.flowInfo.monthMobileUp+=length;
			MyApp.myApp.flowInfo.totalMobileUp+=length;
		}
		else if(MyApp.getNetName().equals("WIFI"))
		{
			MyApp.myApp.flowInfo.monthWifiUp+=length;
			MyApp.myApp.flowInfo.totalWifiUp+=length;
		}
			
		byte[] temp;
		try
		{
			//这里进行封包
			temp=packer.pack(data,start,length);
			if(debug_network)
			{
				Log.d("network", "TCP SEND RAW:"+SimpleCrypto.toHex(data, length));
				Log.d("network", "TCP SEND:"+SimpleCrypto.toHex(temp));
			}
			
			{
				OutputStream os=socket.getOutputStream();
				os.write(temp, 0, temp.length);
				os.flush();
			}
			
			if (data[0]=='W' && length>5){
				Logger.t("send data:"+data[0]+","+data[5]+" success");
			}else{
				Logger.t("send data:"+data[0]+" success");
			}
			
		}catch(IOException e)
		{
			// As in run(), a link closed by disConnect() is not reported. Otherwise the handler is
			// notified first, then the exception is rethrown to the caller.
			if(isrunning)
				onError(NETTCP_IOERROR, e.toString(), e,this);
			throw e;
		}catch(Exception e)
		{
			if(isrunning)
				onError(NETTCP_EXCEPTION, e.toString(), e,this);
			throw e;
		}	
	}
	
	/**
	 * Exceptions from the three-argument form are printed and not passed to the caller, though the
	 * handler may already have been told.
	 */
	public void sendData(byte[] data) throws Exception
	{
		try {
			sendData(data,0,data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the byte-array overload, send failures propagate to the caller.
	 */
	public void sendData(String str) throws Exception
	{
		try
		{
			byte[] data=str.getBytes("UTF-8");			
			sendData(data,0,data.length);
		} catch (UnsupportedEncodingException e)
		{//转字节流场合不可能发生
			e.printStackTrace();
		}
	}
	
	public EventHandler handler;
	public Socket socket;
	public String address;
	public int port;
	private boolean isrunning;
	public NetTCP(EventHandler eh)
	{
		packer=new UmPackager();
		socket=new Socket();
		address="";
		port=0;
		handler=eh;
		isrunning=false;
	}
	
	@Override
	public void run()
	{
		int len;//取到的buffer长度
		byte[] buffer=new byte[32768];
		InputStream is=null;
		// Snapshot of the socket this loop serves; finally compares it so a newer connection
		// opened meanwhile is not torn down by this loop.
		Socket mySocket=socket;
		
		try
		{
			//socket为空时等待5秒，仍为空则重新连接
			if(socket == null){
				Logger.w("socket is null, reconnect after 5 sec.");
				Thread.sleep(5000);
				if(socket == null){
					Logger.i("socket is reconnectting..");
					// connectServer only starts a thread, so socket may still be null at the next
					// check, in which case the loop is skipped.
					connectServer(address, port);
				}
			}
			if(socket == null){
				is = null;
			}else{
				is=socket.getInputStream();
			}
			Log.v("mylog", "netTCP running");
			while(isrunning&&is!=null)
			{
						
				len=is.read(buffer);
				if(len>0)
					onReceive(buffer,len);
				else
					break;
				// A new array per read, so the one just handed to onReceive is not overwritten by
				// the next read.
				buffer=new byte[32768];
			}
			Log.v("mylog", "netTCP out");
			// The stream ended while still running: the server closed the connection. A local
			// disConnect() has cleared isrunning and is not reported.
			if(isrunning)
    			onDisConnected();
		}
        catch(SocketTimeoutException e)
        {
        	if(isrunning)
			{
        		onError(NETTCP_SOCKET_TimeoutException, e.toString(), e,this);
			}
        }
        catch(SocketException e)
        {
        		// Exceptions whose text contains "Socket closed" are never reported; others only
        		// while running.
        		if(e.toString().indexOf("Socket closed")==-1)
        		{
        			
        			if(isrunning)
        			{
        					onError(NETTCP_SOCKETERROR, e.toString(), e,this);
        			}
        		}
        }
		catch(IOException e)
		{
			if(isrunning)
			{
				onError(NETTCP_IOERROR, e.toString(), e,this);
			}
			// Unlike the other catches, this one drops the socket and always signals
			// disconnection, even after a local disConnect.
			socket = null;
			onDisConnected();
			
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		}
        catch(NullPointerException e)
        {
        	if(isrunning)
        	{
        		onError(NETTCP_IOERROR, e.toString(), e,this);
        	}
        } catch(Exception e)
        {
        	if(isrunning)
        	{
        		onError(NETTCP_EXCEPTION, e.toString(), e,this);
        	}
        }finally
        {
			try
			{
				if(is!=null)
					is.close();
				// Every exit closes the stream, and calls disConnect only while socket is still
				// the one this run started with.
				if(socket==mySocket)
					disConnect();
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	
	private void onConnected()
	{
		// Must be set before run is submitted, since the read loop exits at once while isrunning
		// is false.
		isrunning=true;
		// Discards bytes buffered from an earlier connection so they do not prefix the new stream.
		packer.clearCache();
		ThreadPool.runMethod(this);
		handler.onConnected();
	}
	
	private void onError(int errorCode, String errstr, Exception e,Object netTCP)
	{
		e.printStackTrace();
		handler.onError(errorCode, errstr, e,netTCP);
	}
	
	private void onDisConnected(){
		handler.onDisConnected();
		
	}
	
	/**
	 * A chunk may hold several packets or part of one; unpacking repeats until null, and any
	 * partial remainder stays in the packager for the next read.
	 */
	private void onReceive(byte[] data,int len)
	{
		{
			try{
				//将潜在可能的数据包粘贴加入到缓冲区,尝试着提取已有的数据包。
			 	packer.appendData(data, 0, len);
			 	while (true) {
			 		byte[] out = packer.unpack(true);
					if(debug_network)
					{
						Log.d("network", "TCP RECV RAW:"+SimpleCrypto.toHex(data, len));
						Log.d("network", "TCP RECV:"+SimpleCrypto.toHex(out));
					}
					//当缓冲区没有数据包或现有数据不足数据包的最低长度要求时，将放弃读取
					if (null == out) {
						return;
					}
													
					// Empty results are skipped but extraction continues; each packet becomes its
					// own pool task so the read thread does not wait on the handler.
					if (out.length > 0) {		//如果成功的获得一个数据包.
						ThreadPool.runMethod(new Process(out));
					
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Submitted to ThreadPool as a task, not started as a thread here.
	 */
	private class Process extends Thread{
		 byte[] _data = null;
		 public Process(byte[] data) {
			 _data = data;			 
		}
		 public void run(){
			 handler.onReceive(_data, _data.length);
		 }
	}

}
