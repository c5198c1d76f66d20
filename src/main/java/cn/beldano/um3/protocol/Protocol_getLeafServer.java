/*
 * Asks the main server, over the main TCP link, which leaf server to use, then switches the client
 * to it. getLeafServer closes the main link, points it at one of three configured server addresses
 * and sends a 5-byte request. parse reads the returned IP and port, stores them in MyApp, closes
 * both TCP links, retargets UDP to the leaf server and notifies listeners. serverAddressCount
 * chooses the address modulo 3, so whoever changes that counter drives which server is tried.
 */
package cn.beldano.um3.protocol;

import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class Protocol_getLeafServer implements I_umProtocol{

	@Override
	public byte type() {
		return Defines.GetLeafServer;
	}

	@Override
	public boolean parse(byte[] msg, int length) {
		if(msg[0] != type())
			return false;
		Logger.t("protocol getleafserver parse");
		try{
			
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			
			buff.get(); 
			
			// Reply layout, little-endian: type byte, 4-byte IP length, IP text as UTF-8, 4-byte
			// port.
			int ipLength = buff.getInt();
			
			// The length must be 0 to 200 and fit in the remaining bytes, so a bad frame neither
			// allocates a large array nor underflows. Such a frame returns false, whereas decode
			// errors further on are caught and return true.
			if(ipLength < 0 || ipLength > 200 || ipLength > buff.remaining()){
				return false;
			}
			
			byte[] byteArr = new byte[ipLength];
			
			buff.get(byteArr);

			String leafServerIP = new String(byteArr, "UTF-8");
			
			// The port follows the IP text. The IP is copied into all three leafServerAdd slots,
			// so any index taken modulo 3 picks the leaf server.
			int leafServerPort = buff.getInt();
			
			//将从服务器获得的数据保存起来
			MyApp.myApp.leafServerAdd = new String[]{leafServerIP, leafServerIP, leafServerIP};
			MyApp.myApp.leafServerPort = leafServerPort;
			
			Logger.t("getleafserver: "+MyApp.myApp.leafServerAdd[0]+" sendData port:"+MyApp.myApp.leafServerPort+"  count:"+MyApp.myApp.serverAddressCount%3);
			
			//断开到主服务的链接
			Core.getInstance().mainTcp().Close();
			// Both TCP links are closed before UDP is retargeted and listeners are told the new
			// address.
			Core.getInstance().Tcp().Close();
			//重设 Leaf服务的链接IP地址和UDP端口 
			Core.getInstance().Udp().setIP(leafServerIP, leafServerPort);
			
			//通知
			if(ehMap.size()>0){
				for(EventHandler e : ehMap.values()){
					e.onGetLeafServer(leafServerIP,leafServerPort);   
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}

	public void getLeafServer() throws Exception {
		// 5 bytes: type 1 + own UMId 4.
		ByteBuffer buff = ByteBuffer.allocate(5);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.put(type());
		buff.putInt(DataManager.getInstance().mySelf().UMId());
		
		Core.getInstance().mainTcp().Close();
		// The main link is closed and then re-addressed to serverAddress[serverAddressCount % 3].
		// For example, a count of 4 selects index 1.
		Core.getInstance().mainTcp().setAddressAndPort(MyApp.myApp.serverAddress[MyApp.myApp.serverAddressCount%3], MyApp.myApp.serverPort)
		.sendData(buff.array(), 0,5, 6);
		
		Logger.t("Reconnect: protocol getleafserver send ");
		Logger.i("Reconnect", "protocol getleafserver send ");
	}
	
	//------ --------------------- event -- start --------------------------------//
	public HashMap<String,EventHandler> ehMap = new HashMap<String,EventHandler>(2);
	
	public interface EventHandler{
		/**
		 * 获取 leaf服务器IP地址
		 * @param leafServerIP
		 * @param leafServerPort
		 */
		public void onGetLeafServer(String leafServerIP, int leafServerPort);
	}
	
	//------------------------------------------------------------------------------------------------
}
