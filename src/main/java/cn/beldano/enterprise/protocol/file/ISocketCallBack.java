/*
 * Socket events for the owner; the uploader restarts its timeout on connect and each packet, and
 * fails on any error event.
 */
package cn.beldano.enterprise.protocol.file;

public interface ISocketCallBack {
	public void onConnected(FileSocket ft);
	public void onReceivePacket(FileSocket ft,byte[] data);
	public void onReceiveError(FileSocket ft,String errorInfo);
	public void onSendDataError(FileSocket ft,int packid);
	public void onSendDataSuccess(FileSocket ft,int packid);
	public void onConnectError(FileSocket ft,String errorInfo);
}
